package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One battle participant: a hero, an enemy or a projectile marker, told apart by the id.
 * <ul>
 * <li>0..3: a hero (CharacterData id). Its stats are GameCanvas.characterStats[id].</li>
 * <li>4..markerBase-1: an enemy, row id of enemy.tbd. Its stats are copied from the row.</li>
 * <li>markerBase + markerType - 1: the projectile of a combatant whose markerType is set.</li>
 * </ul>
 * Heroes and enemies use the sprite named by their enemy.tbd row (enemyAnimations = animation,
 * enemyImages = image); a marker uses "marker" + (markerType - 1) for both.
 */
public class Combatant {
    // enemy.tbd, filled by GameCanvas.loadEnemyTable. Row layout (GameCanvas.enemyData): col 1 gold,
    // 2 HP, 3 MP, 4 attack, 5 defence, 6 speed, 7 magic attack, 8 magic defence; enemyRewards is
    // the experience.
    static int enemyCount;
    static String[] enemyNames, enemyAnimations, enemyImages;
    static int[] enemyRewards;
    /**
     * Enemy rows must stay below markerBase, where marker ids begin.
     */
    static int markerBase = 100;
    // Skill an ordinary enemy casts on about 29% of its turns, by roleId (enemy.tbd row).
    static int[] defaultSkills = {0, 0, 0, 0, 12, 16, 20, 21, 22, 24};
    // Projectile type (markerType, from 1; 0 = none) by enemy.tbd row.
    static int[] markerTypes = {0, 0, 2, 0, 0, 1, 0, 0, 0, 0};
    // Ticks each animation frame stays on screen.
    static final int FRAME_TICKS = 2;

    int roleId;
    String name;
    // 0 HP, 1 MP, 2 attack, 3 defence, 4 speed, 5 rage, 6 max HP, 7 max MP, 8 level,
    // 9 magic attack, 10 magic defence
    int[] stats = new int[11];
    int expReward, moneyReward, markerType;
    boolean hasProjectile, dead, asleep, paralyzed, stunned, confused, actionDone;
    // statusTurns 0..2 time the buffs in buffValues, 3..6 paralysis, stun, sleep and confusion
    int[] statusTurns = new int[7], buffValues = new int[5], debuffValues = new int[5], itemBonus = new int[5];
    // Position of the sprite's foot centre
    int posX, posY;
    // 8 actions: 0 idle, 1 run in, 2 run back, 3 attack, 4 cast, 5 hurt, 6 die, 7 special
    Animation animData;
    int action, frame, frameTick;

    public Combatant(int id) {
        roleId = id;
        String sprite;
        String image;
        if (id >= markerBase) {
            // The id past markerBase picks the sprite: markerType 2 is id 101, "marker1".
            sprite = "marker" + (id - markerBase);
            image = sprite;
        } else {
            sprite = enemyAnimations[id];
            image = enemyImages[id];
            markerType = markerTypes[id];
            hasProjectile = markerType > 0;
            if (id < 4) {
                name = Actor.heroNames[id];
                // The same array, not a copy: HP lost in battle stays in characterStats.
                stats = GameCanvas.characterStats[id];
            } else {
                int[] row = GameCanvas.enemyData[id];
                name = enemyNames[id];
                // HP and MP start full, since current and max come from the same column.
                stats[0] = stats[6] = row[2];
                stats[1] = stats[7] = row[3];
                stats[2] = row[4];
                stats[3] = row[5];
                stats[4] = row[6];
                stats[9] = row[7];
                stats[10] = row[8];
                // Every enemy is level 1.
                stats[8] = 1;
                moneyReward = row[1];
                expReward = enemyRewards[id];
            }
        }
        animData = GameCanvas.loadAnimation(sprite, new String[]{image}, null);
    }

    /** Starts an action from its first frame. */
    void setAction(int action) {
        this.action = action;
        frame = 0;
        frameTick = 0;
        actionDone = false;
    }

    /**
     * Advances the animation by one tick. Idle and running loop; every other action stops on its
     * last frame and sets actionDone, which the battle waits for.
     */
    void update() {
        // Pre-increment: with FRAME_TICKS 2 the frame moves on every second call.
        if (++frameTick < FRAME_TICKS) {
            return;
        }
        frameTick = 0;
        if (frame < animData.actions[action].frameCount - 1) {
            frame++;
        } else if (action <= 2) {
            frame = 0;
        } else {
            // The frame stays on the last index, so the final pose keeps drawing. actionDone stays
            // true until setAction.
            actionDone = true;
        }
    }

    void draw(Graphics g) {
        animData.draw(g, action, frame, posX, posY);
    }

    void release() {
        animData = null;
    }
}
