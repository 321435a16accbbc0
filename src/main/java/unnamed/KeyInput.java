package unnamed;

/**
 * Turns raw key codes into logical key indices. GameCanvas.keyPressed hands each raw key to
 * press() and update(); the game loop asks isDown(index, true) in processInput, and after a key
 * release it calls setLastKey() and clearState() once processInput has run, so a press is seen by
 * the next processInput even when the key went up before that frame.
 *
 * Logical indices: 0 up, 1 down, 2 left, 3 right (arrows); 13, 19, 15, 17 (keys 2, 8, 4, 6);
 * 4 centre/select; 16 key 5; 9 and 20 left soft key (confirm and menu); 10 right soft key (back);
 * 11 key 0; 21 key 9.
 */
public class KeyInput {
    /** Number of logical indices. */
    static final int COUNT = 22;

    static final int[] UP = {0};
    static final int[] DOWN = {1};
    static final int[] LEFT = {2};
    static final int[] RIGHT = {3};
    static final int[] SELECT = {4};
    /**
     * The left soft key sets two indices, so a check for confirm and a check for the menu both see
     * it.
     */
    static final int[] LEFT_SOFT = {9, 20};
    static final int[] RIGHT_SOFT = {10};
    static final int[] KEY_0 = {11};
    static final int[] KEY_2 = {13};
    static final int[] KEY_4 = {15};
    static final int[] KEY_5 = {16};
    static final int[] KEY_6 = {17};
    static final int[] KEY_8 = {19};
    static final int[] KEY_9 = {21};
    static final int[] NONE = {};

    /** Logical keys pressed and not yet consumed or cleared. */
    static boolean[] pressed = new boolean[COUNT];
    /** The raw key that set each pressed index, so consuming one index clears its siblings. */
    static int[] pressedBy = new int[COUNT];
    /** Raw key given to press() and not yet mapped by update(); 0 for none. */
    static int pendingKey;
    /** A key went down since the last clearState(). */
    static boolean keyDown;
    /** The raw key released last. */
    static int lastKey;

    /** The logical indices of a raw key code (MIDP codes as MicroEmulator sends them). */
    static int[] indicesOf(int rawKey) {
        switch (rawKey) {
            case -1:
                return UP;
            case -2:
                return DOWN;
            case -3:
                return LEFT;
            case -4:
                return RIGHT;
            case -5:
                return SELECT;
            case -6:
                return LEFT_SOFT;
            case -7:
                return RIGHT_SOFT;
            case '0':
                return KEY_0;
            case '2':
                return KEY_2;
            case '4':
                return KEY_4;
            case '5':
                return KEY_5;
            case '6':
                return KEY_6;
            case '8':
                return KEY_8;
            case '9':
                return KEY_9;
            default:
                return NONE;
        }
    }

    /** Records a raw key that went down. */
    public static synchronized void press(int rawKey) {
        // Only the latest raw key is kept; a second press before update() replaces the first.
        pendingKey = rawKey;
        keyDown = true;
    }

    /** Turns the pending raw key into pressed logical indices. */
    public static synchronized void update() {
        // With no pending key the code 0 maps to no index, so a spare call changes nothing.
        int[] indices = indicesOf(pendingKey);
        for (int i = 0; i < indices.length; i++) {
            pressed[indices[i]] = true;
            pressedBy[indices[i]] = pendingKey;
        }
        pendingKey = 0;
    }

    /** Forgets the press of the raw key that was released. */
    public static synchronized void setLastKey(int rawKey) {
        lastKey = rawKey;
        // Only the released key's indices are cleared; other keys held down stay pressed.
        release(indicesOf(rawKey));
    }

    /** Clears every logical key state after a release. */
    public static synchronized void clearState() {
        // pressedBy is left as it is; it is read only for an index that is pressed.
        for (int i = 0; i < COUNT; i++) {
            pressed[i] = false;
        }
        pendingKey = 0;
        keyDown = false;
    }

    /**
     * Whether logical key index is pressed. With consume the press is used up: every index of
     * the same key is cleared, so one press acts once.
     */
    public static synchronized boolean isDown(int index, boolean consume) {
        if (!pressed[index]) {
            return false;
        }
        if (consume) {
            // Consuming index 9 also clears 20, because both came from the same left soft key.
            release(indicesOf(pressedBy[index]));
        }
        return true;
    }

    /** Whether a key is down (pressed since the last release). */
    public static synchronized boolean hasInput() {
        return keyDown;
    }

    static void release(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pressed[indices[i]] = false;
        }
    }
}
