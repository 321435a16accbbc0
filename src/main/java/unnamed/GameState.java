package unnamed;

import java.util.Vector;

/** The script engine and the saved variable store. */
public class GameState {
    static int[] values = new int[256];
    static short valueCount = 256;
    static Vector entries = new Vector();
    static int mode;
    static String scriptName;
    static Vector eventQueue = new Vector();
    static int loadProgress, loadTotal = 1;
    static boolean loadingHidden;
    GameCanvas canvas;
    Vector commandQueue = new Vector();
    boolean continued;
    String scriptText = " ";
    int scriptIndex;
    public GameState(GameCanvas canvas) { this.canvas = canvas; }
    static int indexOf(String name) { return 0; }
    static int getValue(String name) { return 0; }
    static void setValue(String name, int value) {}
    void setMode(int mode) {}
    void reset() {}
    void activate() {}
    void runScript(String path) {}
    void runEvent(String name) {}
    String eventAt(int col, int row) { return null; }
    Actor findActor(String name) { return null; }
    void showMessage(String text, int ms, boolean a, boolean b) {}
    void addMoney(int delta, boolean quiet) {}
    void addItem(int id, int count, boolean quiet) {}
}
