package unnamed;

import javax.microedition.lcdui.Graphics;

/** One battle participant: a hero, an enemy or a projectile marker. */
public class Combatant {
    static int enemyCount;
    static String[] enemyNames, enemyTypes, enemyTitles;
    static int[] enemyRewards;
    static int markerBase = 100;
    static int[] defaultSkills = new int[10];
    int roleId;
    String name;
    int[] stats = new int[11];
    int expReward, moneyReward, markerType;
    boolean hasProjectile, dead, asleep, paralyzed, stunned, confused, actionDone;
    int[] statusTurns = new int[5], buffValues = new int[5], debuffValues = new int[5], itemBonus = new int[5];
    int posX, posY;
    Animation animData;
    int action, frame, frameTick;
    public Combatant(int id) {}
    void setAction(int action) {}
    void update() {}
    void draw(Graphics g) {}
    void release() {}
}
