package unnamed;

import javax.microedition.lcdui.Graphics;

/** A skill's effect animation, with the skill tables. */
public class EffectSprite {
    static String[] skillNames, skillDescriptions, skillCategories, skillTargets;
    static String[] animFiles = new String[0], imageFiles = new String[0];
    Animation animData;
    int action, frame, frameTick, frameDelay = 1, posX, posY;
    public EffectSprite(int skill, int variant) {}
    void load(String anim, String image, String palette) {}
    void setAction(int action) {}
    void draw(Graphics g) {}
    void release() {}
}
