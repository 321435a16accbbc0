package unnamed;

import javax.microedition.lcdui.Graphics;

/** A map actor: the player, an NPC or a map monster. */
public class Actor {
    static String[] npcNames, npcTitles, npcRoles;
    static byte[] npcTypes, npcLevels;
    static String[] heroNames = {"\u4f0a\u6069", "\u827e\u54aa", "\u963f\u96c5", "\u675c\u514b"};
    Animation sprite;
    String name, event, script;
    int posX, posY, width, height, focusX, focusY, tileX, tileY;
    int boundsX, boundsY, boundsWidth, boundsHeight;
    byte direction;
    int inputDirection, defaultDir;
    int kind, layer, status, actionState, currentAction, action, speed = 4;
    boolean triggered, isVisible, isLocked, active = true;
    long spawnTime, elapsedTime;
    boolean isAnimating, loops, isDone, isTimed, isBlinking;
    int frame, frameIndex, frameLimit, animPos, timeLeft, remaining, frameTick, frameTickMax;
    byte animId;
    int effectDuration, effectTick, hitStep, hitLimit, targetX, targetY;
    public Actor(int id) {}
    void setDirection(int dir) {}
    void face(int dir) {}
    int directionToward(int tx, int ty, int dir) { return dir; }
    void move(int dir) {}
    void moveTo(int x, int y) {}
    boolean isAtTarget() { return false; }
    void setMotion(int dir, int distance) {}
    void playAnim(int dir) {}
    int nextFrame(int frame) { return frame; }
    boolean inRange(Actor other) { return false; }
    boolean canSee(Actor other) { return false; }
    void drawDir(int dir) {}
    void moveDir(int dir) {}
    boolean intersects(int x, int y, int w, int h) { return false; }
    void setActionStatus(int status) {}
    void handleEvent(int event) {}
    void setAction(int action) {}
    void resetAction() {}
    void draw(Graphics g, int x, int y) {}
    void onMapEntered() {}
    void release() {}
}
