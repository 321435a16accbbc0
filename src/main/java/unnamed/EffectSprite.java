package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A skill's effect animation, and the skill tables. BattleScene positions it (posX, posY) and
 * advances frame and frameTick itself; draw shows frame `frame` of action `action`.
 */
public class EffectSprite {
    // skill.tbd strings, filled by GameCanvas.loadSkillTable
    static String[] skillNames, skillDescriptions, skillCategories, skillTargets;
    // Effect files: entry i is /action/animFiles[i].an with the image /action/imageFiles[i].p.
    // Variant 0 of skill s is "fx" + s; the other variants are "fx" + s + "_" + variant.
    static String[] animFiles = {"fx0", "fx1", "fx2", "fx3", "fx4", "fx5", "fx6", "fx7", "fx8", "fx9",
        "fx10", "fx11", "fx12", "fx13", "fx14", "fx15", "fx16", "fx17", "fx18", "fx19", "fx20", "fx21",
        "fx22", "fx23", "fx24", "fx25", "fx26", "fx27", "fx28", "fx10_1", "fx11_1"};
    /**
     * Parallel to animFiles: entry i is the image of animation i, so both arrays must keep the
     * same length.
     */
    static String[] imageFiles = {"fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx",
        "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx",
        "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx", "fx"};
    Animation animData;
    /**
     * BattleScene advances frame against frameDelay itself; the default 1 is the fastest pace.
     */
    int action, frame, frameTick, frameDelay = 1, posX, posY;

    public EffectSprite(int skill, int variant) {
        // Built the same way as the animFiles entries. A name not in the list loads nothing and
        // leaves animData null.
        String name = "fx" + skill;
        if (variant != 0) {
            name = name + "_" + variant;
        }
        // The first matching entry is loaded.
        for (int i = 0; i < animFiles.length; i++) {
            if (animFiles[i].equals(name)) {
                load(animFiles[i], imageFiles[i], null);
                break;
            }
        }
    }

    /** Loads the animation anim (/action/anim.an) drawn from the image /action/image.p. */
    void load(String anim, String image, String palette) {
        animData = GameCanvas.loadAnimation(anim, new String[]{image}, palette == null ? null : new String[]{palette});
        // A freshly loaded animation starts at its first frame.
        frame = 0;
        frameTick = 0;
    }

    /** Starts an action from its first frame. */
    void setAction(int action) {
        this.action = action;
        frame = 0;
        frameTick = 0;
    }

    void draw(Graphics g) {
        animData.draw(g, action, frame, posX, posY);
    }

    void release() {
        animData = null;
    }
}
