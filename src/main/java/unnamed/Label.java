package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text in a width x height box. Drawn with scrolling, the text moves up by offset
 * pixels: update() is one step, a negative offset lets the text rise into the box from below, and
 * text taller than the box keeps scrolling and starts again from below once it has left the box.
 */
public class Label {
    String text;
    String[] lines;
    int width, height, offset;
    int lineHeight, lineGap;
    Font font;
    /** Set when the text or width changed and the lines must be wrapped again. */
    private boolean dirty;

    public Label(String text, int width, int height, int lineHeight, int lineGap, Font font) {
        layout(text, width, height, lineHeight, lineGap, font);
    }

    /**
     * Re-initialises the label. Callers do this every frame with the same text, so only a new text
     * or width wraps the lines again, and only a new text puts the scroll back to the top.
     */
    void layout(String text, int width, int height, int lineHeight, int lineGap, Font font) {
        // The first call always wraps, because lines is still null even though this.text is not
        // yet set.
        if (lines == null || !text.equals(this.text)) {
            offset = 0;
            dirty = true;
        }
        if (width != this.width) {
            dirty = true;
        }
        this.text = text;
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.lineGap = lineGap;
        this.font = font;
        relayout();
    }

    /** layout(); with restartScroll the scroll also goes back to the top for the same text. */
    void setText(String text, int width, int height, int lineHeight, int lineGap, Font font, boolean restartScroll) {
        layout(text, width, height, lineHeight, lineGap, font);
        if (restartScroll) {
            offset = 0;
        }
    }

    /** One scroll step. */
    void update() {
        // A negative offset climbs back to 0 one pixel per step and then stops there when the text
        // fits the box.
        if (offset < 0) {
            offset++;
        } else if (textHeight() > height) {
            offset++;
            restart();
        }
    }

    /** Once the text has scrolled out of the top of the box it starts again from below. */
    void restart() {
        // Example: height 40, lineHeight 12, lineGap 2 and five lines give textHeight 70. When
        // offset reaches 71 it becomes -40, so the text rises in from the bottom edge again.
        if (offset > textHeight()) {
            offset = -height;
        }
    }

    /** Wraps the lines again if the text changed; otherwise nothing, so it can run every frame. */
    void relayout() {
        if (dirty) {
            lines = GameCanvas.wrapText(text, width);
            dirty = false;
        }
    }

    int textHeight() {
        // Each line takes lineHeight + lineGap, the last one included. Five lines at 12 + 2 give
        // 70.
        return lines == null ? 0 : lines.length * (lineHeight + lineGap);
    }

    /** Draws the lines clipped to the box at (x, y), with a one-pixel shadow. */
    void draw(Graphics g, int x, int y, int color, int shadow, boolean scroll) {
        if (lines == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // GameCanvas.wrapText lets a first line run up to one character past the width.
        g.setClip(x, y, width + font.charWidth('\u6c49') + 1, height);
        g.setFont(font);
        // Without scroll the offset is ignored and the first line sits at the top of the box.
        int top = scroll ? y - offset : y;
        for (int i = 0; i < lines.length; i++) {
            int lineY = top + i * (lineHeight + lineGap);
            // Lines wholly above or below the box are skipped. The clip would hide them anyway.
            if (lineY + lineHeight < y || lineY > y + height) {
                continue;
            }
            g.setColor(shadow);
            g.drawString(lines[i], x + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
            g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
        }
        // Puts back the caller's clip, which setClip replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
