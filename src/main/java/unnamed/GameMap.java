package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A tile map. */
public class GameMap {
    int width, height, tileWidth, tileHeight, columns, rows, showTicks;
    Image tileCache, objectCache;
    boolean dirty;
    public GameMap(String path, int viewWidth, int viewHeight, boolean create) {}
    void load(String path, boolean create) {}
    void setOffset(int x, int y) {}
    void drawBack(Graphics g, int x, int y) {}
    void drawFront(Graphics g, int x, int y) {}
    boolean isPassable(int col, int row) { return true; }
    boolean isFreeAt(int px, int py) { return true; }
    void refresh() {}
}
