package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation over an Animation: the action shown and its frame. The callers move the
 * frame on themselves (frame, frameTick, frameDelay), wrapping at the action's frame count.
 */
public class AnimSprite {
    Animation animData;
    /**
     * The callers advance frame against frameDelay; the default 1 is the fastest pace.
     */
    int frame, action, frameTick, frameDelay = 1;

    /** id is the action to start with. */
    public AnimSprite(int id) {
        action = id;
    }

    /** Loads the animation anim with the image image (and palette, or null) through the canvas cache. */
    void load(String anim, String image, String palette) {
        // A single palette is wrapped to match loadAnimation's one palette per image; null means
        // none.
        animData = GameCanvas.loadAnimation(anim, new String[]{image}, palette == null ? null : new String[]{palette});
    }

    /** Shows action; the frame starts again only when the action changes. */
    void setAnimation(int action) {
        // Calling this every tick with the same action does not restart the frames.
        if (this.action != action) {
            this.action = action;
            frame = 0;
            frameTick = 0;
        }
    }

    /** Draws the current frame with the sprite's origin at (x, y). */
    void draw(Graphics g, int x, int y) {
        animData.draw(g, action, frame, x, y);
    }
}
