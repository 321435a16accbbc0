package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static drawing, loading and small utility helpers. */
public class Draw {
    public static int textAnchor = Graphics.TOP | Graphics.LEFT;
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {}
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy) {}
    public static void drawText(Graphics g, String text, int x, int y, int color, int outline) {}
    public static void drawAnchoredText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {}
    public static void fillRect(Graphics g, int argb, int x, int y, int w, int h) {}
    public static int randomInt(int low, int high) { return low; }
    public static void logError(Exception e) {}
    public static void flush() {}
    public static void reset() {}
    public static void clearCache() {}
    public static Image loadImage(String path) throws java.io.IOException { return Image.createImage(path); }
    public static Image loadImage(String path, String palette) throws java.io.IOException { return Image.createImage(path); }
}
