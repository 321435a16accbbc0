package unnamed;

import javax.microedition.lcdui.Graphics;

/** A list or command menu. */
public class Menu {
    String[] items;
    int x, y, width, visibleRows, columns, rowHeight, cursorOffset;
    int selectedIndex, scrollOffset;
    boolean popup, framed, slotMode, visible = true, customLayout, closed, finished, active;
    public Menu(Object owner, String[] items, int x, int y, int rows, int columns, int width) {}
    void setup(Object owner, String[] items, int x, int y, int rows, int columns, int width, int spacing) {}
    void prepare() {}
    void layout() {}
    void useBattleLayout() {}
    void centerOnScreen() {}
    void activate() {}
    void update() {}
    void updateWheel() {}
    void updateList() {}
    int getSelected() { return selectedIndex; }
    void resetCursor() {}
    void scrollToSelected() {}
    void reset() {}
    int getHeight() { return 0; }
    void draw(Graphics g) {}
    void drawPopup(Graphics g) {}
}
