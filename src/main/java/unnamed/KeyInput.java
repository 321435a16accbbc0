package unnamed;

/** Turns raw key codes into logical key indices. */
public class KeyInput {
    public static void press(int rawKey) {}
    public static void update() {}
    public static void setLastKey(int rawKey) {}
    public static void clearState() {}
    public static boolean isDown(int index, boolean consume) { return false; }
    public static boolean hasInput() { return false; }
}
