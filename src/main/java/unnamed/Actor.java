package unnamed;

import com.dobetter.client.GameMidlet;
import javax.microedition.lcdui.Graphics;

/**
 * A map actor: the player, an NPC or a map monster, made from row id of npc.tbd (name, title, role
 * = the sprite's animation and image name, type = kind, level).
 *
 * posX, posY is the top-left corner of the actor's box, sprite.width x sprite.height, in map
 * pixels; the sprite's frames are drawn from that corner. direction: 0 up, 1 down, 2 left, 3 right,
 * which is also the number of the sprite's walking action for that direction.
 *
 * The canvas runs the behaviour (GameCanvas.updateState) by status: 1 roams and chases the player
 * it sees, 4 is hidden (a beaten monster waiting to come back), 6 wanders, turning now and then,
 * 10 walks on, 12 follows the canvas's track, 13 and 14 stand looking about, 8 turns to the player
 * when spoken to (then 5). Every tick the canvas ends with showWalking (the actor stepped: walking
 * frames) or showStanding (it did not: standing frame).
 */
public class Actor {
    /**
     * Indexed by npc id and filled before any Actor is made; the constructor reads them unchecked.
     */
    static String[] npcNames, npcTitles, npcRoles;
    static byte[] npcTypes, npcLevels;
    static String[] heroNames = {"\u4f0a\u6069", "\u827e\u54aa", "\u963f\u96c5", "\u675c\u514b"};
    /** Distance in pixels, centre to centre, within which inRange holds. */
    static final int SIGHT = 80;
    /** Ticks a walking frame stays on screen. */
    static final int FRAME_TICKS = 3;
    /** face() order (0 down, 1 up, 2 left, 3 right) as directions. */
    static final byte[] FACE_DIRECTIONS = {1, 0, 2, 3};
    /** Direction as face() order. */
    static final int[] DIRECTION_FACES = {1, 0, 2, 3};
    /** Turn order of a looping scripted walk: up, right, down, left. */
    static final int[] NEXT_DIRECTION = {3, 2, 0, 1};

    int id;
    String role;
    Animation sprite;
    /** Actor name (npc.tbd); event = script name run when spoken to, script = run when it touches the player. */
    String name, event, script;
    int posX, posY, width, height, focusX, focusY, tileX, tileY;
    int boundsX, boundsY, boundsWidth, boundsHeight;
    byte direction;
    int inputDirection, defaultDir;
    /** kind = npc.tbd type (GameCanvas.canMoveTo: 1 touching runs script, 2/3 can be spoken to, 15 ghost). */
    int kind, layer, status, actionState, currentAction, action, speed = 4;
    boolean triggered, hasStepped, isLocked, active = true;
    long spawnTime, elapsedTime;
    boolean isAnimating, loops, isDone, isTimed, isBlinking;
    int walkDirection, stepsTaken, walkLength, animPos, timeLeft, remaining, frameTick, frameTickMax;
    byte animId;
    int turnInterval, turnTick, chaseTick, chaseInterval, targetX, targetY;
    /** Still walking to the point given to moveTo. */
    boolean heading;
    /** Pixels left of the stretch started by setMotion. */
    int motionLeft;

    public Actor(int id) {
        this.id = id;
        name = npcNames[id];
        role = npcRoles[id];
        kind = npcTypes[id];
        loadSprite();
        if (kind != 0) {
            // NPCs and monsters walk slower than the player and act on their walking action
            speed = 2;
            currentAction = 1;
        }
        turnInterval = 20;
        chaseInterval = 3;
        frameTickMax = FRAME_TICKS;
        spawnTime = System.currentTimeMillis();
    }

    void loadSprite() {
        // The role names both the animation and its image.
        sprite = GameCanvas.loadAnimation(role, new String[]{role}, null);
        width = sprite.width;
        height = sprite.height;
    }

    void setDirection(int dir) {
        direction = (byte) dir;
        // The walking action of a direction has the same number, so the action follows the turn.
        action = dir;
    }

    /** Turns the way given in face order: 0 down, 1 up, 2 left, 3 right. */
    void face(int dir) {
        setDirection(FACE_DIRECTIONS[dir]);
    }

    /**
     * The way to face (face order) to look at tile (tx, ty); on the same tile or a diagonal one,
     * the way opposite to dir (a direction), so two actors meeting face each other.
     */
    int directionToward(int tx, int ty, int dir) {
        int dx = tx - tileX;
        int dy = ty - tileY;
        // Equal distances cover the same tile and the exact diagonals. dir ^ 1 swaps 0 and 1 and 2
        // and 3 (the opposite way): dir 2, left, gives 3, right, which is face 3.
        if (Math.abs(dx) == Math.abs(dy)) {
            return DIRECTION_FACES[dir ^ 1];
        }
        // Ties were handled above, so the longer axis is always clear. The results are face order,
        // not direction numbers.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? 3 : 2;
        }
        return dy > 0 ? 0 : 1;
    }

    /** One step of speed pixels in dir; the caller has checked the way is free. */
    void move(int dir) {
        step(dir, speed);
    }

    /** Moves pixels in dir and marks the actor as having stepped this tick. */
    void step(int dir, int pixels) {
        switch (dir) {
            case 0:
                posY -= pixels;
                break;
            case 1:
                posY += pixels;
                break;
            case 2:
                posX -= pixels;
                break;
            case 3:
                posX += pixels;
                break;
        }
        // The canvas reads this at the end of the tick to choose walking or standing frames.
        hasStepped = true;
        updatePlace();
    }

    /** Keeps the focus point (the box's centre) and the tile under it up to date. */
    void updatePlace() {
        focusX = posX + width / 2;
        focusY = posY + height / 2;
        // With no canvas or map yet, only the focus moves; the tile keeps its last value.
        GameMap map = GameMidlet.instance == null || GameMidlet.instance.canvas == null
                ? null : GameMidlet.instance.canvas.currentMap;
        if (map != null) {
            // A focus of (50, 40) on 16 x 16 tiles is tile (3, 2).
            tileX = focusX / map.tileWidth;
            tileY = focusY / map.tileHeight;
        }
    }

    /** Heads for the point (x, y): faces it along the longer axis and keeps going until there. */
    void moveTo(int x, int y) {
        targetX = x;
        targetY = y;
        heading = true;
        // Centre to point, in direction numbers (unlike directionToward). An equal split turns up
        // or down.
        int dx = x - (posX + width / 2);
        int dy = y - (posY + height / 2);
        if (Math.abs(dx) > Math.abs(dy)) {
            setDirection(dx > 0 ? 3 : 2);
        } else {
            setDirection(dy > 0 ? 1 : 0);
        }
    }

    /**
     * Whether the actor is still on its way to the point given to moveTo; reaching it (within one
     * step) ends the way.
     */
    boolean isAtTarget() {
        // Arrived once both axes are within one step: at speed 2, a centre of (101, 99) reaches
        // (100, 100).
        if (heading && Math.abs(posX + width / 2 - targetX) <= speed && Math.abs(posY + height / 2 - targetY) <= speed) {
            heading = false;
        }
        return heading;
    }

    /**
     * Walks a stretch of distance pixels in dir, one step per call, without collision (the track of
     * a status-12 actor). isDone is set by the call that finishes it; the next call starts a new one.
     */
    void setMotion(int dir, int distance) {
        // A new stretch starts only after the last one ended. A different distance passed
        // mid-stretch is ignored.
        if (isDone || motionLeft <= 0) {
            isDone = false;
            motionLeft = distance;
        }
        setDirection(dir);
        // The last step is cut short so the stretch ends exactly: 10 pixels at speed 4 go 4, 4, 2.
        int pixels = motionLeft < speed ? motionLeft : speed;
        step(dir, pixels);
        motionLeft -= pixels;
        if (motionLeft <= 0) {
            isDone = true;
        }
    }

    /** One step of a scripted walk in dir (the canvas has checked the way). */
    void turnAndMove(int dir) {
        setDirection(dir);
        move(dir);
    }

    /** The direction a looping scripted walk takes after previousDirection: it turns clockwise. */
    int nextWalkDirection(int previousDirection) {
        return NEXT_DIRECTION[previousDirection];
    }

    /** Whether other's centre is within SIGHT pixels of this actor's centre. */
    boolean inRange(Actor other) {
        int dx = other.posX + other.width / 2 - (posX + width / 2);
        int dy = other.posY + other.height / 2 - (posY + height / 2);
        // Squared distances avoid a square root. dx 48, dy 64 gives 2304 + 4096 = 6400 = 80 * 80,
        // which is just in range.
        return dx * dx + dy * dy <= SIGHT * SIGHT;
    }

    /** Whether other's centre lies in front of this actor, within 45 degrees of its direction. */
    boolean canSee(Actor other) {
        int dx = other.posX + other.width / 2 - (posX + width / 2);
        int dy = other.posY + other.height / 2 - (posY + height / 2);
        switch (direction) {
            case 0:
                // Up is negative y. The 90-degree cone includes its edges, and an actor at the
                // same centre is never seen.
                return dy < 0 && Math.abs(dx) <= -dy;
            case 1:
                return dy > 0 && Math.abs(dx) <= dy;
            case 2:
                return dx < 0 && Math.abs(dy) <= -dx;
            default:
                return dx > 0 && Math.abs(dy) <= dx;
        }
    }

    /** The walking frames of dir: the actor stepped this tick (or plays its blink). */
    void showWalking(int dir) {
        action = dir;
        nextAnimFrame();
    }

    /** The standing frame of dir: the actor did not step this tick (a blink still plays). */
    void showStanding(int dir) {
        action = dir;
        if (isBlinking) {
            nextAnimFrame();
        } else {
            animPos = 0;
            frameTick = 0;
        }
    }

    /** Moves on to the next frame of the action shown once it has been up frameTickMax ticks. */
    void nextAnimFrame() {
        // During a blink the frames come from action animId instead of the facing action.
        Animation.Action shown = sprite.actions[isBlinking ? animId : action];
        if (frameTick < frameTickMax) {
            frameTick++;
        } else {
            frameTick = 0;
            // After the last frame it wraps to 0. An action with no frames stays at 0.
            animPos = animPos < shown.frameCount - 1 ? animPos + 1 : 0;
        }
    }

    /** Whether this actor's box overlaps the box (x, y, w, h); a hidden actor overlaps nothing. */
    boolean intersects(int x, int y, int w, int h) {
        // A hidden actor blocks nothing and is never touched.
        if (status == 4) {
            return false;
        }
        // Strict comparisons: boxes that only share an edge do not overlap. A box at x 0 and 16
        // wide misses one starting at x 16.
        return x < posX + width && posX < x + w && y < posY + height && posY < y + h;
    }

    /** Acts on its current action (GameCanvas.applyAction, when the way is free): 1 takes a step. */
    void setActionStatus(int actionStatus) {
        actionState = actionStatus;
        if (actionStatus == 1) {
            move(direction);
        }
    }

    /**
     * The look-about of a status 13/14 actor: every turnInterval ticks it turns between its
     * default direction and the direction given.
     */
    void lookAbout(int otherDirection) {
        // Pre-increment: with turnInterval 20 it turns on every 20th call.
        if (++turnTick >= turnInterval) {
            turnTick = 0;
            // Facing any other way than otherDirection, the first turn goes to otherDirection.
            setDirection(direction == otherDirection ? defaultDir : otherDirection);
        }
    }

    /** Shows action (a direction 0..3 also turns the actor) from its first frame. */
    void setAction(int action) {
        this.action = action;
        // Actions 4 and up are not walking actions and leave the facing as it is.
        if (action < 4) {
            direction = (byte) action;
        }
        animPos = 0;
        frameTick = 0;
    }

    /** Stops scripted walks and blinks and goes back to the standing frame. */
    void resetAction() {
        isAnimating = false;
        isBlinking = false;
        heading = false;
        stepsTaken = 0;
        animPos = 0;
        frameTick = 0;
        // Back to the walking action of the facing direction, at its first frame.
        action = direction;
    }

    /** Draws the actor with its box's top-left corner at screen point (x, y); hidden actors are not drawn. */
    void draw(Graphics g, int x, int y) {
        if (status == 4 || sprite == null) {
            return;
        }
        // Draw.drawRegion leaves the clip on the last region drawn, so the full 240 x 320 screen
        // is opened again first.
        g.setClip(0, 0, 240, 320);
        sprite.draw(g, isBlinking ? animId : action, animPos, x, y);
    }

    /** After the canvas has entered a map: the sprite again (the map change emptied the cache) and the tile. */
    void onMapEntered() {
        // release() dropped the sprite, so it is loaded again from the new cache.
        if (sprite == null) {
            loadSprite();
        }
        triggered = false;
        resetAction();
        updatePlace();
    }

    /** Drops the sprite; the canvas empties the animation cache after releasing its actors. */
    void release() {
        sprite = null;
    }
}
