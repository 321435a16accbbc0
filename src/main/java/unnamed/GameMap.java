package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map, loaded from a text resource ("/map" + id, read with Draw.readLines):
 *
 * <pre>
 * size columns rows tileWidth tileHeight
 * tiles name              tile images, GameCanvas.loadImage(name, 2) = "/map" + name
 * tile number flags...    flags of a tile number: block (not passable), front (drawn over actors)
 * row n n n ...           one line per map row, a tile number per column
 * event col row script    tile event: GameState.eventAt gives the script name
 * </pre>
 *
 * The tile image holds tileWidth x tileHeight cells, row-major, cell = tile number. The back layer
 * draws every tile, with tile 0 (the ground) in place of a front tile; the front layer draws the
 * front tiles over the actors. width and height are in pixels.
 */
public class GameMap {
    /**
     * width and height are in pixels, set by load as columns x tileWidth and rows x tileHeight;
     * for example, 20 columns of 16-pixel tiles give a width of 320.
     */
    int width, height, tileWidth, tileHeight, columns, rows, showTicks;
    /** The back layer drawn once into an image of the whole map; rebuilt by refresh(). */
    Image tileCache;
    /** The tile images; reloaded by refresh() when dropped. */
    Image tileSheet;
    /** Set when the caches must be rebuilt by refresh(). */
    boolean dirty;
    int viewWidth, viewHeight;
    /** View origin in map pixels (setOffset). */
    int offsetX, offsetY;
    String tileImageName;
    byte[] tiles;
    boolean[] blocking;
    boolean[] front;
    String[] events;

    public GameMap(String path, int viewWidth, int viewHeight, boolean create) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        load(path, create);
    }

    /**
     * Reads the map file in place of the current map. With create false the back-layer image is
     * kept when the new map has the same pixel size, otherwise a new one is made.
     */
    void load(String path, boolean create) {
        String[] lines = Draw.readLines(path);
        int row = 0;
        // The flags are rebuilt on every load, so a tile number the new file does not list is
        // neither blocking nor front.
        blocking = new boolean[256];
        front = new boolean[256];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int[] v = Draw.numbers(line);
            if (line.startsWith("size ")) {
                columns = v[0];
                rows = v[1];
                tileWidth = v[2];
                tileHeight = v[3];
                // The size line must come before any row or event line, because those index into
                // these arrays by columns.
                tiles = new byte[columns * rows];
                events = new String[columns * rows];
            } else if (line.startsWith("tiles ")) {
                tileImageName = line.substring(6).trim();
            } else if (line.startsWith("tile ")) {
                // A flag word may stand anywhere after the tile number; any other word is ignored.
                blocking[v[0]] = line.indexOf(" block") > 0;
                front[v[0]] = line.indexOf(" front") > 0;
            } else if (line.startsWith("row ")) {
                // Row lines fill map rows in file order. Numbers past columns are ignored, and
                // missing ones leave tile 0, the ground.
                for (int col = 0; col < columns && col < v.length; col++) {
                    tiles[row * columns + col] = (byte) v[col];
                }
                row++;
            } else if (line.startsWith("event ")) {
                // The script name is the last word of the line. Column 3, row 2 on a 20-column map
                // is cell 43.
                events[v[1] * columns + v[0]] = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        // The old image is reused only when it has the same pixel size; refresh then draws over
        // it, because dirty is set below.
        if (create || tileCache == null || tileCache.getWidth() != columns * tileWidth
                || tileCache.getHeight() != rows * tileHeight) {
            tileCache = null;
        }
        width = columns * tileWidth;
        height = rows * tileHeight;
        // The new map may name other tile images, so refresh must load them again.
        tileSheet = null;
        showTicks = 0;
        dirty = true;
        refresh();
    }

    /** The view origin in map pixels; the canvas passes -cameraX, -cameraY. */
    void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** The back layer, with the view's top-left corner at (x, y) on the screen. */
    void drawBack(Graphics g, int x, int y) {
        if (dirty || tileCache == null) {
            refresh();
        }
        // The whole-map image is shifted by the view origin, and the clip keeps it inside the
        // view.
        g.setClip(x, y, viewWidth, viewHeight);
        g.drawImage(tileCache, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /** The front tiles in view, drawn over the actors. */
    void drawFront(Graphics g, int x, int y) {
        if (dirty || tileSheet == null) {
            refresh();
        }
        g.setClip(x, y, viewWidth, viewHeight);
        // These are the visible cells, with the last one taken inclusive because it may be only
        // partly in view. With offsetX 40, 16-pixel tiles and a 176-pixel view, they are columns 2
        // to 13, clamped to the map edges.
        int firstCol = Math.max(0, offsetX / tileWidth);
        int firstRow = Math.max(0, offsetY / tileHeight);
        int lastCol = Math.min(columns - 1, (offsetX + viewWidth) / tileWidth);
        int lastRow = Math.min(rows - 1, (offsetY + viewHeight) / tileHeight);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int tile = tiles[r * columns + c];
                if (front[tile]) {
                    drawTile(g, tile, x + c * tileWidth - offsetX, y + r * tileHeight - offsetY);
                }
            }
        }
    }

    void drawTile(Graphics g, int tile, int x, int y) {
        // This is the number of cells in one row of the tile image. With 8 per row and 16-pixel
        // tiles, tile 13 sits at x 80, y 16.
        int perRow = tileSheet.getWidth() / tileWidth;
        g.drawRegion(tileSheet, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Whether the tile at (col, row) can be walked on; outside the map nothing can. */
    boolean isPassable(int col, int row) {
        return onMap(col, row) && !blocking[tiles[row * columns + col]];
    }

    /** Whether the map pixel (px, py) lies on a passable tile; false outside the map. */
    boolean isFreeAt(int px, int py) {
        // Integer division rounds toward zero, so a pixel at -5 would land in column 0 without
        // this check.
        if (px < 0 || py < 0) {
            return false;
        }
        return isPassable(px / tileWidth, py / tileHeight);
    }

    /** The script name of the tile event at (col, row), or null. */
    String eventAt(int col, int row) {
        return onMap(col, row) ? events[row * columns + col] : null;
    }

    boolean onMap(int col, int row) {
        return col >= 0 && row >= 0 && col < columns && row < rows;
    }

    /**
     * Rebuilds what was dropped or marked dirty: the tile images and the back-layer image of the
     * whole map (BattleScene frees both while a battle loads).
     */
    void refresh() {
        if (tileSheet == null) {
            tileSheet = GameCanvas.loadImage(tileImageName, 2, null);
        }
        if (tileCache == null) {
            // A new image is blank, so every tile must be drawn into it.
            tileCache = Image.createImage(width, height);
            dirty = true;
        }
        if (dirty) {
            Graphics g = tileCache.getGraphics();
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    int tile = tiles[r * columns + c];
                    // A front tile gets ground under it here; drawFront draws the tile itself over
                    // the actors.
                    drawTile(g, front[tile] ? 0 : tile, c * tileWidth, r * tileHeight);
                }
            }
            dirty = false;
        }
    }
}
