package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A word-wrapped text panel. */
public class Label {
    String text;
    String[] lines;
    int width, height, offset;
    public Label(String text, int width, int height, int lineHeight, int lineGap, Font font) {}
    void layout(String text, int width, int height, int lineHeight, int lineGap, Font font) {}
    void drawText(String text, int width, int height, int lineHeight, int lineGap, Font font, boolean flag) {}
    void update() {}
    void restart() {}
    void relayout() {}
    void draw(Graphics g, int x, int y, int color, int shadow, boolean scroll) {}
}
