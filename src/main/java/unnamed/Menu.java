package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dobetter.client.GameMidlet;

/**
 * A list or command menu: rows of text with a cursor, drawn as a plain list, a framed list, the
 * save/load slot list (slotMode) or a pop-up box (popup). update() moves the cursor and hands a
 * confirmed choice to GameCanvas.onMenuResult; updateList() only moves it (its callers test
 * confirm themselves); updateWheel() drives the battle's command cross.
 *
 * The message box (state 11, GameCanvas.hintPanel) is a Menu too: one row per wrapped line and no
 * cursor. GameState.showMessage builds it like this:
 * <pre>
 *     String[] lines = GameCanvas.wrapText(text, 180);
 *     hintPanel = new Menu(null, lines, 0, 0, lines.length, 1, 190);
 *     hintPanel.popup = true;
 *     hintPanel.active = false;      // no highlighted row, confirm is read by state 11
 *     hintPanel.centerOnScreen();
 * </pre>
 * drawPopup sets finished once the box is on screen, which lets drawFrame blink "按确定键继续"
 * under it (at y + getHeight() + 20); hidePrompt stays false unless the builder wants no prompt.
 * drawFrame draws the box only while GameCanvas.dialogLines is non-empty (it reads its length).
 */
public class Menu {
    /** Inner margin of the framed and pop-up boxes. */
    static final int PADDING = 8;
    static final int TEXT_COLOR = 15592619;
    static final int SELECTED_TEXT_COLOR = 0xffff00;
    static final int CURSOR_COLOR = 0x8c3c00;
    static final int SLOT_COLOR = 0x302010;

    String[] items;
    /**
     * visibleRows: rows shown at once; cursorOffset: how far the cursor reaches past the row
     * sides (negative is wider); customLayout: the caller places the rows itself every frame.
     */
    int x, y, width, visibleRows, columns, rowHeight, cursorOffset;
    int selectedIndex, scrollOffset;
    boolean popup, framed, slotMode, visible = true, customLayout, hidePrompt, finished, active;

    /** rows is the number of rows shown at once; the owner argument is not used. */
    public Menu(Object owner, String[] items, int x, int y, int rows, int columns, int width) {
        setup(owner, items, x, y, rows, columns, width, 0);
        active = true;
    }

    /** Refills the menu with new rows and geometry; the cursor stays where it was if still valid. */
    void setup(Object owner, String[] items, int x, int y, int rows, int columns, int width, int spacing) {
        // A null list becomes empty, so items.length is always safe to read.
        this.items = items == null ? new String[0] : items;
        this.x = x;
        this.y = y;
        this.visibleRows = rows;
        this.columns = columns;
        this.width = width;
        this.cursorOffset = spacing;
        this.rowHeight = defaultRowHeight();
        // Keeps the cursor inside a shorter new list. An empty list leaves it at 0.
        if (selectedIndex > this.items.length - 1) {
            selectedIndex = this.items.length > 0 ? this.items.length - 1 : 0;
        }
        // The cursor may now fall outside the window after new rows or a new visibleRows.
        scrollToSelected();
    }

    static int defaultRowHeight() {
        return GameCanvas.fontHeight + 6;
    }

    /** Shows the menu with the input focus. */
    void prepare() {
        visible = true;
        active = true;
        hidePrompt = false;
        finished = false;
    }

    /** Screen-centred layout of the framed menus; the slot list gets tall rows. */
    void layout() {
        if (slotMode) {
            // A slot row holds two lines of text. With fontHeight 16 the row is 48 pixels and its
            // box is 42.
            rowHeight = GameCanvas.fontHeight * 2 + 16;
        }
        centerOnScreen();
    }

    /** The compact rows of the battle lists and result pages. */
    void useBattleLayout() {
        rowHeight = 20;
        cursorOffset = -2;
    }

    void centerOnScreen() {
        // The screen is 240 x 320. A width of 190 gives x 25.
        x = (240 - width) / 2;
        y = (320 - getHeight()) / 2;
    }

    void activate() {
        active = true;
    }

    /** Up/down move the cursor; confirm hands the choice to the canvas. */
    void update() {
        // With no rows there is nothing to select, and moving would set the cursor to -1.
        if (!active || items.length == 0) {
            return;
        }
        moveCursor();
        if (GameCanvas.isAnyActionPressed()) {
            GameMidlet.instance.canvas.onMenuResult(this, 0, selectedIndex);
        }
    }

    /** Up/down only; the callers read confirm themselves. */
    void updateList() {
        if (!active || items.length == 0) {
            return;
        }
        moveCursor();
    }

    private void moveCursor() {
        if (GameCanvas.isUpPressed()) {
            // Up on the first row wraps to the last, and down on the last wraps to the first.
            selectedIndex = selectedIndex == 0 ? items.length - 1 : selectedIndex - 1;
            scrollToSelected();
        } else if (GameCanvas.isDownPressed()) {
            selectedIndex = selectedIndex == items.length - 1 ? 0 : selectedIndex + 1;
            scrollToSelected();
        }
    }

    /**
     * The battle command cross (BattleScene.drawCommandWheel): 0 centre (attack), 1 left (defend),
     * 2 up (skill), 3 right (item), 4 down (flee), 5 above the top arm, drawn only while
     * GameCanvas.running. A direction moves to that arm, the opposite direction back to the centre,
     * up from the top arm to 5. Confirm hands the command to the canvas like update().
     */
    void updateWheel() {
        // Unlike update(), this ignores active and the item count.
        if (GameCanvas.isUpPressed()) {
            if (selectedIndex == 4) {
                selectedIndex = 0;
            } else if (selectedIndex == 2 || selectedIndex == 5) {
                // Up from the top arm goes to 5 only while running. Otherwise it stays on 2, and
                // from 5 it drops back to 2 once running is cleared.
                selectedIndex = GameCanvas.running ? 5 : 2;
            } else {
                selectedIndex = 2;
            }
        } else if (GameCanvas.isDownPressed()) {
            if (selectedIndex == 5) {
                selectedIndex = 2;
            } else if (selectedIndex == 2) {
                selectedIndex = 0;
            } else {
                selectedIndex = 4;
            }
        } else if (GameCanvas.isLeftPressed()) {
            // Left from the right arm goes back to the centre. From any other position, up and
            // down included, it goes to the left arm.
            selectedIndex = selectedIndex == 3 ? 0 : 1;
        } else if (GameCanvas.isRightPressed()) {
            selectedIndex = selectedIndex == 1 ? 0 : 3;
        }
        if (GameCanvas.isAnyActionPressed()) {
            GameMidlet.instance.canvas.onMenuResult(this, 0, selectedIndex);
        }
    }

    int getSelected() {
        return selectedIndex;
    }

    void resetCursor() {
        selectedIndex = 0;
        scrollOffset = 0;
    }

    /** Scrolls just enough for the selected row to be among the visible ones. */
    void scrollToSelected() {
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (visibleRows > 0 && selectedIndex >= scrollOffset + visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /** Default geometry, set before a caller places the menu by hand. */
    void reset() {
        visibleRows = items.length;
        rowHeight = defaultRowHeight();
        cursorOffset = 0;
        customLayout = false;
    }

    /** Height of the rows shown, without the frame. */
    int getHeight() {
        // Counts at most visibleRows rows, and fewer when the list is shorter.
        return shownRows() * rowHeight;
    }

    private int shownRows() {
        return visibleRows < items.length ? visibleRows : items.length;
    }

    void draw(Graphics g) {
        if (!visible) {
            return;
        }
        if (popup) {
            drawPopup(g);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setFont(GameCanvas.defaultFont);
        if (framed) {
            GameCanvas.drawPanel(g, x - PADDING, y - PADDING, width + PADDING * 2, getHeight() + PADDING * 2);
        }
        if (slotMode) {
            drawSlots(g);
        } else {
            drawRows(g, framed);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * A box centred across the screen at y, widened to its widest row (the battle result pages wrap
     * their lines at 200 pixels in a 140-pixel menu).
     */
    void drawPopup(Graphics g) {
        if (!visible) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < items.length; i++) {
            // The width only ever grows, and it stays grown for later draws. A row 150 pixels wide
            // makes it 158, leaving 4 pixels each side.
            if (items[i] != null && GameCanvas.defaultFont.stringWidth(items[i]) + 8 > width) {
                width = GameCanvas.defaultFont.stringWidth(items[i]) + 8;
            }
        }
        // The box is re-centred on every draw, because the width may just have grown.
        x = (240 - width) / 2;
        g.setFont(GameCanvas.defaultFont);
        GameCanvas.drawPanel(g, x - PADDING, y - PADDING, width + PADDING * 2, getHeight() + PADDING * 2);
        drawRows(g, true);
        g.setClip(clipX, clipY, clipW, clipH);
        // Set only after a full draw, so the prompt under the box never shows before the box does.
        finished = true;
    }

    /**
     * The visible rows. In a box (framed or pop-up) the text is centred and the cursor is a filled
     * bar; a plain list has left-aligned text and a framed cursor.
     */
    private void drawRows(Graphics g, boolean boxed) {
        Font font = GameCanvas.defaultFont;
        int rows = shownRows();
        // A negative cursorOffset widens the clip past the row sides. With -2 and width 160 the
        // clip starts at x - 2 and is 164 wide.
        g.setClip(x + cursorOffset, y, width - cursorOffset * 2, rows * rowHeight);
        for (int row = 0; row < rows; row++) {
            int index = scrollOffset + row;
            if (index >= items.length) {
                break;
            }
            String text = items[index] == null ? "" : items[index];
            int rowY = y + row * rowHeight;
            boolean selected = active && index == selectedIndex;
            if (selected && boxed) {
                g.setColor(CURSOR_COLOR);
                // rowHeight - 1 leaves a one-pixel gap, so the bar does not touch the next row.
                g.fillRect(x + cursorOffset, rowY, width - cursorOffset * 2, rowHeight - 1);
            } else if (selected) {
                // Plain lists lie over what their page drew (icons, counts), so only a frame.
                g.setColor(SELECTED_TEXT_COLOR);
                g.drawRect(x + cursorOffset, rowY, width - cursorOffset * 2 - 1, rowHeight - 2);
            }
            int textX = boxed ? x + (width - font.stringWidth(text)) / 2 : x + 2;
            // Centres the text vertically in its row; the shadow goes one pixel down and to the
            // right.
            int textY = rowY + (rowHeight - font.getHeight()) / 2;
            g.setColor(0);
            g.drawString(text, textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
            g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
        drawScrollMarks(g, rows);
    }

    /** Small triangles at the right edge when rows are hidden above or below. */
    private void drawScrollMarks(Graphics g, int rows) {
        // The triangles reach outside the row clip (y - 1, bottom + 1), so the clip is opened to
        // the whole screen.
        g.setClip(0, 0, 240, 320);
        g.setColor(SELECTED_TEXT_COLOR);
        int markX = x + width - 6;
        if (scrollOffset > 0) {
            g.fillTriangle(markX, y - 1, markX - 4, y + 4, markX + 4, y + 4);
        }
        // Shown while rows remain below the window.
        if (scrollOffset + rows < items.length) {
            int bottom = y + rows * rowHeight;
            g.fillTriangle(markX, bottom + 1, markX - 4, bottom - 4, markX + 4, bottom - 4);
        }
    }

    /** The save/load slots: one box per slot, the chosen one highlighted. */
    private void drawSlots(Graphics g) {
        Font font = GameCanvas.defaultFont;
        int rows = shownRows();
        g.setClip(0, 0, 240, 320);
        for (int row = 0; row < rows; row++) {
            int index = scrollOffset + row;
            if (index >= items.length) {
                break;
            }
            String text = items[index] == null ? "" : items[index];
            // The +3 and -6 leave a 6-pixel gap between neighbouring slot boxes.
            int boxY = y + row * rowHeight + 3;
            int boxH = rowHeight - 6;
            boolean selected = active && index == selectedIndex;
            g.setColor(selected ? CURSOR_COLOR : SLOT_COLOR);
            g.fillRect(x, boxY, width, boxH);
            g.setColor(selected ? SELECTED_TEXT_COLOR : GameCanvas.colorOrange);
            g.drawRect(x, boxY, width - 1, boxH - 1);
            int textY = boxY + (boxH - font.getHeight()) / 2;
            g.setColor(0);
            g.drawString(text, x + 11, textY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
            g.drawString(text, x + 10, textY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
