package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data: frames cut from the images of an animation, grouped into actions. Loaded from a
 * text file, one record per line:
 *
 * <pre>
 * size width height baseY
 * frame image sx sy w h dx dy
 * action frameId frameId ...
 * </pre>
 *
 * A frame draws the region (sx, sy, w, h) of images[image] at (dx, dy) from the sprite's origin;
 * that rectangle is also its bounds, its hit box and its body box. Frames and actions are numbered
 * in the order they appear.
 */
public class Animation {
    static class Box {
        int x, y, width, height;
    }

    static class Frame {
        int image, sx, sy;
        Box bounds = new Box();
        /**
         * hitBox and bodyBox are the same object as bounds, so a change to one changes all three.
         */
        Box hitBox = bounds;
        Box bodyBox = bounds;
    }

    static class Action {
        short frameCount;
        short[] frameIds;
    }

    Image[] images;
    Frame[] frames;
    Action[] actions;
    int width, height, baseY;

    static Animation load(String path, String[] imageNames, String[] palettes) {
        Animation anim = new Animation();
        String[] lines = Draw.readLines(path);
        int frameCount = 0;
        int actionCount = 0;
        // The first pass counts records so the arrays are sized exactly. The second pass fills
        // them in file order, which gives the numbering.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("frame ")) {
                frameCount++;
            } else if (lines[i].startsWith("action ")) {
                actionCount++;
            }
        }
        anim.frames = new Frame[frameCount];
        anim.actions = new Action[actionCount];
        frameCount = 0;
        actionCount = 0;
        for (int i = 0; i < lines.length; i++) {
            // The first word is skipped: "size 32 48 40" gives width 32, height 48, baseY 40.
            int[] v = Draw.numbers(lines[i]);
            if (lines[i].startsWith("size ")) {
                anim.width = v[0];
                anim.height = v[1];
                anim.baseY = v[2];
            } else if (lines[i].startsWith("frame ")) {
                Frame f = new Frame();
                f.image = v[0];
                f.sx = v[1];
                f.sy = v[2];
                f.bounds.width = v[3];
                f.bounds.height = v[4];
                f.bounds.x = v[5];
                f.bounds.y = v[6];
                anim.frames[frameCount++] = f;
            } else if (lines[i].startsWith("action ")) {
                Action a = new Action();
                // Every number after the word is a frame id: "action 0 1 2" is a three-frame
                // action.
                a.frameCount = (short) v.length;
                a.frameIds = new short[v.length];
                for (int j = 0; j < v.length; j++) {
                    a.frameIds[j] = (short) v[j];
                }
                anim.actions[actionCount++] = a;
            }
        }
        // frame.image indexes this array. When palettes is given, it needs an entry for every
        // image name.
        anim.images = new Image[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            anim.images[i] = GameCanvas.loadImage(imageNames[i], 3, palettes == null ? null : palettes[i]);
        }
        return anim;
    }

    /** Draws frame number frameId of action with its origin at (x, y); a missing frame draws nothing. */
    void draw(Graphics g, int action, int frame, int x, int y) {
        if (actions == null || action < 0 || action >= actions.length || actions[action].frameCount == 0) {
            return;
        }
        // The frame number wraps: frame 5 of a 4-frame action shows frame 1.
        Frame f = frames[actions[action].frameIds[frame % actions[action].frameCount]];
        Image img = images[f.image];
        // A region reaching past the image's edge is skipped; Graphics.drawRegion would throw
        // IllegalArgumentException for it.
        if (img != null && f.sx + f.bounds.width <= img.getWidth() && f.sy + f.bounds.height <= img.getHeight()) {
            Draw.drawRegion(g, img, f.sx, f.sy, f.bounds.width, f.bounds.height, 0, x + f.bounds.x, y + f.bounds.y);
        }
    }
}
