package unnamed;

import javax.microedition.lcdui.Graphics;

/** One playing animation. */
public class AnimSprite {
    Animation animData;
    int frame, action, frameTick, frameDelay = 1;
    public AnimSprite(int id) {}
    void load(String anim, String image, String palette) {}
    void setAnimation(int action) {}
    void draw(Graphics g, int x, int y) {}
}
