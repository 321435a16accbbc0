package unnamed;

import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static drawing, loading and small utility helpers. */
public class Draw {
    /** Anchor for drawString in GameCanvas.drawOutlinedText; reset() puts it back to TOP|LEFT. */
    public static int textAnchor = Graphics.TOP | Graphics.LEFT;

    /** Rows of one translucent strip used by fillRect. */
    static final int STRIP_HEIGHT = 8;
    /** Translucent strips made by fillRect, keyed by colour and width; emptied by clearCache. */
    static Hashtable strips = new Hashtable();
    /**
     * One generator shared by all callers of randomInt.
     */
    static Random random = new Random();

    /**
     * The whole image at (x, y), top-left anchored, with a Sprite.TRANS_* transform. Like
     * drawRegion, it sets the clip to the rectangle it draws.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
    }

    /**
     * Graphics.drawRegion with the destination's top-left corner at (dx, dy). The clip is set to
     * the destination rectangle first and left there (as GameCanvas.drawImageClip does): callers
     * draw pieces outside the clip they last set, and set the clip again before their own drawing.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        // Transforms 4..7 turn the region a quarter, so it lands h wide and w high.
        if (transform >= 4) {
            g.setClip(dx, dy, h, w);
        } else {
            g.setClip(dx, dy, w, h);
        }
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Text in the default font and colour, outlined one pixel all round in outline. The clip is
     * left as the caller set it.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int outline) {
        drawOutlined(g, text, x, y, color, outline, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawText, with a Graphics anchor for the point (x, y). VCENTER is allowed too (it is
     * not for drawString): the text is then centred on y. No horizontal bit means LEFT.
     */
    public static void drawAnchoredText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        // drawString takes one horizontal and one vertical bit, so the anchor is split and each
        // half defaulted.
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        if ((anchor & Graphics.VCENTER) != 0) {
            // With a 16-pixel font, y moves up 8 and the text is drawn from its top.
            y -= GameCanvas.defaultFont.getHeight() >> 1;
            vertical = Graphics.TOP;
        }
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        if (vertical == 0) {
            vertical = Graphics.TOP;
        }
        drawOutlined(g, text, x, y, color, outline, horizontal | vertical);
    }

    static void drawOutlined(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        // The four offset copies draw the outline first; the text goes last so the outline does
        // not cover it.
        g.setFont(GameCanvas.defaultFont);
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills a rectangle with an ARGB colour, blending its alpha over what is drawn; the clip is set
     * to the rectangle. A strip of translucent pixels is made once per colour and width and drawn
     * down the rectangle as an image: drawImage blends (drawRGB does not in MicroEmulator, and
     * ignores the clip there).
     */
    public static void fillRect(Graphics g, int argb, int x, int y, int w, int h) {
        // The height is not in the key, since one strip is reused down any height. 0x80000000 at
        // width 240 gives the key "-2147483648,240".
        String key = argb + "," + w;
        Image strip = (Image) strips.get(key);
        if (strip == null) {
            // Each new colour and width holds w * 8 pixels, for example 1920 ints at width 240.
            int[] pixels = new int[w * STRIP_HEIGHT];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            strip = Image.createRGBImage(pixels, w, STRIP_HEIGHT, true);
            strips.put(key, strip);
        }
        // The clip cuts the last strip to the rectangle.
        g.setClip(x, y, w, h);
        // At h 20, strips go at rows 0, 8 and 16, and the clip keeps 4 rows of the last one.
        for (int row = 0; row < h; row += STRIP_HEIGHT) {
            g.drawImage(strip, x, y + row, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A random int in [low, high). */
    public static int randomInt(int low, int high) {
        // high must exceed low; equal bounds divide by zero. The >>> 1 clears the sign bit, so the
        // remainder is never negative. randomInt(0, 3) gives 0, 1 or 2.
        return low + (random.nextInt() >>> 1) % (high - low);
    }

    public static void logError(Exception e) {
        System.out.println("error: " + e);
        e.printStackTrace();
    }

    /** Called once a frame; nothing is held from one frame to the next. */
    public static void flush() {
    }

    /** Called when the screen changes: text drawing goes back to its default anchor. */
    public static void reset() {
        textAnchor = Graphics.TOP | Graphics.LEFT;
    }

    /** Drops the fill strips and asks for a garbage collection; callers have dropped their references. */
    public static void clearCache() {
        strips.clear();
        System.gc();
    }

    /** A `.p` image: a plain PNG resource. */
    public static Image loadImage(String path) throws java.io.IOException {
        return Image.createImage(path);
    }

    /** Reads a UTF-8 text resource as lines, without blank lines and lines starting with '#'. */
    public static String[] readLines(String path) {
        java.util.Vector lines = new java.util.Vector();
        try {
            // A missing resource gives a null stream. The exception that follows is logged, and an
            // empty array is returned.
            java.io.InputStream in = Draw.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            int b;
            // The whole file is read as bytes before decoding, so multi-byte UTF-8 characters are
            // never split.
            while ((b = in.read()) != -1) {
                buf.write(b);
            }
            in.close();
            String text = new String(buf.toByteArray(), "UTF-8");
            int start = 0;
            // The <= reads a last line with no trailing newline. trim also drops the '\r' of CRLF
            // files.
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
        // Starts at the first space, so a line with no space gives an empty array. "frame 0 16 32
        // 16 16 -8 -16" gives seven numbers, including the negatives.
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

    /**
     * A `.p` image with a `.pt` palette. The images are plain PNGs carrying their own colours, so
     * the palette is not read.
     */
    public static Image loadImage(String path, String palette) throws java.io.IOException {
        return Image.createImage(path);
    }
}
