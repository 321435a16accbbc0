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

    /** Reads a UTF-8 text resource as lines, without blank lines and lines starting with '#'. */
    public static String[] readLines(String path) {
        java.util.Vector lines = new java.util.Vector();
        try {
            java.io.InputStream in = Draw.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                buf.write(b);
            }
            in.close();
            String text = new String(buf.toByteArray(), "UTF-8");
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            logError(e);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The whitespace-separated integers of a line after its first word. */
    public static int[] numbers(String line) {
        java.util.Vector v = new java.util.Vector();
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end < 0) {
                end = line.length();
            }
            if (end > i) {
                try {
                    v.addElement(Integer.valueOf(line.substring(i, end)));
                } catch (NumberFormatException e) {
                }
            }
            i = end;
        }
        int[] result = new int[v.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = ((Integer) v.elementAt(k)).intValue();
        }
        return result;
    }
    public static Image loadImage(String path, String palette) throws java.io.IOException { return Image.createImage(path); }
}
