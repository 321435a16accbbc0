package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {
    public static int selectedIndex2 = 0;

    static Image                portraitSheet;

    static Image                cornerIcons;

    static Image                dotImage;

    int[]                       menuOffsets         = new int[] { 15 + 20, 68 + 20, 120 + 20 };

    public static boolean       running             = true;

    static final int            fontHeight          = GameCanvas.fontImage.getHeight();

    static byte[][]             equipment           = new byte[4][6];


    int cursor;

    int[][]                     rangeTable;

    byte charIndex;

    byte[]                      equipOptions;

    byte                        pageState;

    int cursor2;

    static byte                 pageIndex;

    int                         actionIndex;

    static int tickCount;

    static int                  checksum            = -1996496005;




    static int colorOrange = 0xFF9126;

    static int[][]              characterStats      = new int[4][11];


    int gold;

    static long[][]             expBars             = new long[4][2];

    static Vector               partyMembers        = new Vector();

    static Image                focusBorder;

    static Image                frameSkin;

    static Image                corn;

    static Image                cornSelected;

    static Image                tabImage;

    static Image                activeTabImage;

    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int corner = 6;
        int segment = 8;
        // Sixteen pixels are held back for the two 8-px end caps before counting 8-px edge
        // segments. For height 238: rows = 222 / 8 = 27, rowRest = 238 - 216 - 16 = 6.
        int rows = (height - 16) / segment;
        int rowRest = 0;
        // rows * segment already excludes the 16 reserved pixels, so this test is always true for
        // positive sizes; rowRest is what decides whether a short segment is drawn.
        if(rows * segment < height) {
            rowRest = height - rows * segment - 16;
        }

        int cols = (width - 16) / segment;
        int colRest = 0;
        if(cols * segment < width) {
            colRest = width - cols * segment - 16;
        }

        int tileWidth = backgroundTile.getWidth();
        int tileHeight = backgroundTile.getHeight();
        // Background tiles are laid edge to edge from (x, y); restX and restY are the leftover
        // strip when the size is not a multiple of the tile, drawn as a cropped tile.
        int tilesX = width / tileWidth;
        int tilesY = height / tileHeight;
        int restX = 0;
        int restY = 0;
        if(tileWidth * tilesX < width) {
            restX = width - tileWidth * tilesX;
        }

        if(tileHeight * tilesY < height) {
            restY = height - tileHeight * tilesY;
        }

        // The bottom-right corner piece is needed only when both a right and a bottom remainder
        // exist.
        if(restY != 0 && restX != 0) {
            DrawUtil.drawRegion(graphics, backgroundTile, 0, 0, restX, restY, 0, tileWidth * tilesX + x, tileHeight * tilesY + y);
        }

        // The right-hand column of cropped tiles is only drawn when restY is nonzero, so with
        // restX > 0 and restY == 0 that column stays unpainted.
        if(restY != 0) {
            for(int i = 0; i < tilesY; ++i) {
                DrawUtil.drawRegion(graphics, backgroundTile, 0, 0, restX, tileHeight, 0, tileWidth * tilesX + x, tileHeight * i + y);
            }
        }

        for(int i = 0; i < tilesX; ++i) {
            if(restY != 0) {
                DrawUtil.drawRegion(graphics, backgroundTile, 0, 0, tileWidth, restY, 0, x + tileWidth * i, y + tileHeight * tilesY);
            }

            for(int j = 0; j < tilesY; ++j) {
                DrawUtil.drawImage(graphics, backgroundTile, x + tileWidth * i, y + tileHeight * j, 0);
            }
        }

        // Side edges use the same 6x8 source strip; transform 2 mirrors it for the right side, and
        // the short remainder piece goes after the full segments.
        if(rowRest != 0) {
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, rowRest, 0, x, y + segment * rows + 8);
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, rowRest, 2, x + width - corner, y + segment * rows + 8);
        }

        for(int i = 0; i < rows; ++i) {
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, segment, 0, x, y + segment * i + 8);
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, segment, 2, x + width - corner, y + segment * i + 8);
        }

        // Transforms 5 and 7 rotate the vertical edge strip so it serves as the top and bottom
        // edges.
        if(colRest != 0) {
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, colRest, 5, x + segment * cols + 8, y);
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, colRest, 7, x + segment * cols + 8, y + height - corner);
        }

        for(int i = 0; i < cols; ++i) {
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, segment, 5, x + segment * i + 8, y);
            DrawUtil.drawRegion(graphics, frameSkin, 47, 26, corner, segment, 7, x + segment * i + 8, y + height - corner);
        }

        // Small 8x8 corners come first, then the large 47x46 ornaments, which overhang the box by
        // 6 px and cover them, then the 56x26 centre crest halves mirrored about width / 2.
        DrawUtil.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 0, x, y);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 1, x, y + height - 8);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 2, x + width - 8, y);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 3, x + width - 8, y + height - 8);
        DrawUtil.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 0, x - 6, y - 6);
        DrawUtil.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 1, x - 6, y + height - 40);
        DrawUtil.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 2, x + width - 40, y - 6);
        DrawUtil.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 3, x + width - 40, y + height - 40);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 0, x + width / 2 - 56, y - 19);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 2, x + width / 2, y - 19);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 1, x + width / 2 - 56, y + height - 7);
        DrawUtil.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 3, x + width / 2, y + height - 7);
    }

    private void drawTabs(Graphics graphics, int x, int y) {
        int gap = 1;
        int tabWidth = tabImage.getWidth() / 6;
        int activeWidth = activeTabImage.getWidth() / 6;
        // Maps tab position to its cell in the tab sheets; both sheets hold six equal-width cells.
        int[] order = new int[] { 1, 2, 3, 4, 0, 5 };
        for(int i = 0; i < 6; ++i) {
            if(i == GameCanvas.pageIndex) {
                // The last active tab takes whatever width is left in the sheet, so a sheet width
                // not divisible by 6 is not cut short.
                if(i != 5) {
                    DrawUtil.drawRegion(graphics, activeTabImage, activeWidth * order[i], 0, activeWidth, activeTabImage.getHeight(), 0, x + (tabWidth + gap) * i, y + tabImage.getHeight() - activeTabImage.getHeight());
                }
                else {
                    DrawUtil.drawRegion(graphics, activeTabImage, activeWidth * i, 0, activeTabImage.getWidth() - activeWidth * i, activeTabImage.getHeight(), 0, x + (tabWidth + gap) * i, y + tabImage.getHeight() - activeTabImage.getHeight());
                }
            }
            else if(i < GameCanvas.pageIndex) {
                DrawUtil.drawRegion(graphics, tabImage, tabWidth * order[i], 0, tabWidth, tabImage.getHeight(), 0, x + (tabWidth + gap) * i, y);
            }
            else {
                DrawUtil.drawRegion(graphics, tabImage, tabWidth * order[i], 0, tabWidth, tabImage.getHeight(), 0, x + (tabWidth + gap) * (i - 1) + activeWidth + gap, y);
            }
        }
    }

    public static void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        DrawUtil.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 0, x, y);
        DrawUtil.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 2, width + x - 14, y);
        DrawUtil.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 1, x, y + height - 14);
        DrawUtil.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 3, width + x - 14, y + height - 14);

        int remainderW = 0;
        // Edges run between 14-px corners, so 28 px are taken off before counting 8-px segments.
        // For width 108: 80 / 8 = 10, remainder 0.
        int segmentsW = (width - 28) / 8;
        if(segmentsW * 8 < width - 28) {
            remainderW = width - 28 - segmentsW * 8;
        }

        if(remainderW != 0) {
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, remainderW, 4, 0, x + 14 + segmentsW * 8, y);
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, remainderW, 4, 1, x + 14 + segmentsW * 8, y + height - 4);
        }

        for(int i = 0; i < segmentsW; ++i) {
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 0, x + 14 + 8 * i, y);
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 1, x + 14 + 8 * i, y + height - 4);
        }

        int remainderH = 0;
        int segmentsH = (height - 28) / 8;
        if(segmentsH * 8 < height - 28) {
            remainderH = height - 28 - segmentsH * 8;
        }

        if(remainderH != 0) {
            // Vertical edges reuse the 8x4 horizontal strip rotated by transforms 6 and 5, which
            // is why the remainder is passed as the source width.
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, remainderH, 4, 6, x, y + 14 + 8 * segmentsH);
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, remainderH, 4, 5, x + width - 4, y + 14 + 8 * segmentsH);
        }

        for(int i = 0; i < segmentsH; ++i) {
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 6, x, y + 14 + 8 * i);
            DrawUtil.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 5, x + width - 4, y + 14 + 8 * i);
        }

    }

    private void drawBeveledBox(Graphics graphics, Image image, int x, int y, int width, int height) {
        DrawUtil.drawRegion(graphics, image, 0, 0, 7, 7, 0, x, y);
        DrawUtil.drawRegion(graphics, image, 0, 0, 7, 7, 2, width + x - 7, y);
        DrawUtil.drawRegion(graphics, image, 7, 0, 7, 4, 0, (width >> 1) + x - 4, y);
        DrawUtil.drawRegion(graphics, image, 0, 7, 7, 7, 0, x, y + height - 7);
        DrawUtil.drawRegion(graphics, image, 0, 7, 7, 7, 2, width + x - 7, y + height - 7);
        DrawUtil.drawRegion(graphics, image, 7, 4, 7, 4, 0, (width >> 1) + x - 4, y + height - 4);
        // Each half of the top and bottom edge is filled with 2-px steps between the 7-px corner
        // and the centre notch. For width 25: span = (18 >> 1) - 7 = 2, count = 1, rest = 0.
        int span = (width - 7 >> 1) - 7;
        int rest = 0;
        int count = span / 2;
        // An odd span gets one extra step drawn 1 px wide so the gap closes exactly.
        if(count * 2 < span) {
            ++count;
            rest = 1;
        }

        for(int i = 0; i < count; ++i) {
            if(i == count - 1 && rest != 0) {
                DrawUtil.drawRegion(graphics, image, 12, 8, rest, 2, 0, x + 7 + i * 2, y + 2);
                DrawUtil.drawRegion(graphics, image, 12, 8, rest, 2, 0, x + (width >> 1) + 3 + i * 2, y + 2);
                DrawUtil.drawRegion(graphics, image, 10, 13, rest, 2, 0, x + 7 + i * 2, y + height - 5);
                DrawUtil.drawRegion(graphics, image, 10, 13, rest, 2, 0, x + (width >> 1) + 3 + i * 2, y + height - 5);
            }
            else {
                DrawUtil.drawRegion(graphics, image, 12, 8, 2, 2, 0, x + 7 + i * 2, y + 2);
                DrawUtil.drawRegion(graphics, image, 12, 8, 2, 2, 0, x + (width >> 1) + 3 + i * 2, y + 2);
                DrawUtil.drawRegion(graphics, image, 10, 13, 2, 2, 0, x + 7 + i * 2, y + height - 5);
                DrawUtil.drawRegion(graphics, image, 10, 13, 2, 2, 0, x + (width >> 1) + 3 + i * 2, y + height - 5);
            }
        }
        // Left and right edges are filled in two halves: one from y + 7 down, one starting at the
        // vertical middle, using separate source pieces.
        int midY = (height >> 1) + y;
        int halfSpan = (height >> 1) - 7;
        rest = 0;
        count = halfSpan / 2;
        if(count * 2 < halfSpan) {
            count += 1;
            rest = 1;
        }

        for(int i = 0; i < count; ++i) {
            if(i == count - 1 && rest != 0) {
                DrawUtil.drawRegion(graphics, image, 7, 11, 3, rest, 0, x, y + 7 + i * 2);
                DrawUtil.drawRegion(graphics, image, 7, 11, 3, rest, 2, x + width - 3, y + 7 + i * 2);
                DrawUtil.drawRegion(graphics, image, 7, 13, 3, rest, 0, x, midY + i * 2);
                DrawUtil.drawRegion(graphics, image, 7, 13, 3, rest, 2, x + width - 3, midY + i * 2);
            }
            else {
                DrawUtil.drawRegion(graphics, image, 7, 11, 3, 2, 0, x, y + 7 + i * 2);
                DrawUtil.drawRegion(graphics, image, 7, 11, 3, 2, 2, x + width - 3, y + 7 + i * 2);
                DrawUtil.drawRegion(graphics, image, 7, 13, 3, 2, 0, x, midY + i * 2);
                DrawUtil.drawRegion(graphics, image, 7, 13, 3, 2, 2, x + width - 3, midY + i * 2);
            }
        }
    }

    static int                baseX               = 18;
    static int                baseY               = 40;
    static int                dialogWidth         = 203;
    static int                dialogHeight        = 238;
    
    void paintMain(Graphics graphics) {
        drawFrame(graphics, baseX, baseY, dialogWidth, dialogHeight); // 子窗口背景
        this.drawTabs(graphics, baseX + 13, baseY + 178 + 20); // 标签背景
        if(pageIndex < 3) {
            int roleId = ((PartyMember) partyMembers.elementAt(charIndex)).roleId;
            // The second test is redundant here, so this branch covers every level below 5; each
            // later range starts where the previous one ends, so exactly one title is picked.
            if(characterStats[roleId][8] < 5 && characterStats[roleId][8] < 10) {
                tooltipText = "菜鸟";
            }
            else if(characterStats[roleId][8] >= 5 && characterStats[roleId][8] < 10) {
                tooltipText = "继承人";
            }
            else if(characterStats[roleId][8] >= 10 && characterStats[roleId][8] < 20) {
                tooltipText = "统治者";
            }
            else if(characterStats[roleId][8] >= 20) {
                tooltipText = "目空一切";
            }

            // Clip confines the title text to its area on the header; the clip is widened again
            // before the exp bar is filled.
            graphics.setClip(baseX + 80, baseY + 18, 100, 50);
            DrawUtil.drawText(graphics, tooltipText, baseX + 100, baseY + 23, 0xFF0000, 0);
            DrawUtil.drawImage(graphics, portraitSheet1[roleId], baseX + 13, baseY + 13, 0);
            DrawUtil.drawRegion(graphics, roleNames, 30 * roleId, 0, 30, roleNames.getHeight(), 0, baseX + 85, baseY + 10);
            DrawUtil.drawRegion(graphics, roleNames, 0x78, 0, 19, roleNames.getHeight(), 0, baseX + 125, baseY + 9);
            drawNumber(graphics, number1, characterStats[roleId][8], baseX + 150, baseY + 11, 4);
            DrawUtil.drawRegion(graphics, panelBgImage, 0, 0, 31, panelBgImage.getHeight(), 0, baseX + 75, baseY + 38);
            int offset = drawNumber(graphics, number1, characterStats[roleId][0], baseX + 110, baseY + 40, 4);
            DrawUtil.drawImage(graphics, arrowIcon, baseX + 110 + offset, baseY + 38, 0);
            drawNumber(graphics, number1, characterStats[roleId][6], baseX + 110 + offset + 7, baseY + 40, 4);
            DrawUtil.drawRegion(graphics, panelBgImage, 31, 0, 32, panelBgImage.getHeight(), 0, baseX + 75, baseY + 52);
            offset = drawNumber(graphics, number1, characterStats[roleId][1], baseX + 110, baseY + 54, 4);
            DrawUtil.drawImage(graphics, arrowIcon, baseX + 110 + offset, baseY + 52, 0);
            drawNumber(graphics, number1, characterStats[roleId][7], baseX + 110 + offset + 7, baseY + 54, 4);
            // The exp bar is left off the page with index 1, and the stat column is left off the
            // page with index 2.
            if(pageIndex != 1) {
                DrawUtil.drawRegion(graphics, panelBgImage, 63, 0, 31, panelBgImage.getHeight(), 0, baseX + 111, baseY + 65);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(GameCanvas.colorOrange);
                graphics.fillRect(baseX + 80, baseY + 80, 100, 14);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0x5C & 0xFF, 0, 15 & 0xFF);
                graphics.fillRect(baseX + 82, baseY + 82, 96, 10);
                // Scaled by 1000 before dividing so the fill keeps sub-unit precision in long
                // arithmetic: 250 of 1000 exp gives 250 per mille, 76 * 250 / 1000 = 19 px. A zero
                // in expBars[roleId][1] throws ArithmeticException.
                int barWidth = (int) (76L * (GameCanvas.expBars[roleId][0] * 1000L / GameCanvas.expBars[roleId][1]) / 1000L);
                graphics.setColor(45 & 0xFF, 197 & 0xFF, 240 & 0xFF);
                // Clip is 76 px wide starting 1 px left of the fill, so the fill can never pass
                // the 76-px width whatever the ratio.
                graphics.setClip(baseX + 81, baseY + 82, 76, 10);
                graphics.fillRect(baseX + 82, baseY + 82, barWidth, 10);
            }

            graphics.setClip(baseX + 80, baseY + 80, 100, 30);
            DrawUtil.drawImage(graphics, buttonImage, baseX + 55, baseY + 35 + 180, 0);
            if(pageIndex != 2) {
                DrawUtil.drawRegion(graphics, statIconImage, 0, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 15 + 75);
                drawNumber(graphics, number1, characterStats[roleId][2], baseX + 41, baseY + 15 + 77, 4);
                DrawUtil.drawRegion(graphics, statIconImage, 27, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 19 + 90);
                drawNumber(graphics, number1, characterStats[roleId][9], baseX + 41, baseY + 19 + 92, 4);
                DrawUtil.drawRegion(graphics, statIconImage, 54, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 23 + 105);
                drawNumber(graphics, number1, characterStats[roleId][3], baseX + 41, baseY + 23 + 107, 4);
                DrawUtil.drawRegion(graphics, statIconImage, 81, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 27 + 120);
                drawNumber(graphics, number1, characterStats[roleId][10], baseX + 41, baseY + 27 + 122, 4);
                DrawUtil.drawRegion(graphics, statIconImage, 108, 0, 26, statIconImage.getHeight(), 0, baseX + 11, baseY + 31 + 135);
                drawNumber(graphics, number1, characterStats[roleId][4], baseX + 41, baseY + 31 + 137, 4);
            }
        }

        // pageIndex selects one of six pages; values outside 0..5 draw only the shared frame and
        // tabs.
        switch(pageIndex) {
        case 0: {
            drawEquipPage(graphics);
            break;
        }
        case 1: {
            drawInventoryPage(graphics);
            break;
        }
        case 2: {
            drawStatusPage(graphics);
            break;
        }
        case 3: {
            drawSkillPage(graphics);
            break;
        }
        case 4: {
            drawSettingsPage(graphics);
            break;
        }
        case 5: {
            drawMagicPage(graphics);
        }
        }
    }

    public void drawEquipPage(Graphics graphics) {
        int roleId = ((PartyMember) partyMembers.elementAt(charIndex)).roleId;
        drawBorder(graphics, baseX + 70, baseY + 100, 108, 91);
        // The portrait sheet holds four equal-width frames, one per roleId, which assumes roleId
        // lies in 0..3 to match the four-row stat arrays.
        DrawUtil.drawRegion(graphics, portraitSheet, roleId * (portraitSheet.getWidth() >> 2), 0, portraitSheet.getWidth() >> 2, portraitSheet.getHeight(), 0, baseX + 111, baseY + 100 + 21);
        DrawUtil.drawImage(graphics, cornerIcons, baseX + 107, baseY + 100 + 15, 0);
        DrawUtil.drawImage(graphics, cornerIcons, baseX + 133, baseY + 100 + 15, 5);
        DrawUtil.drawImage(graphics, cornerIcons, baseX + 133, baseY + 100 + 51, 3);
        DrawUtil.drawImage(graphics, cornerIcons, baseX + 107, baseY + 100 + 51, 6);
        drawBeveledBox(graphics, focusBorder, baseX + 79, baseY + 100 + 8, 25, 25);
        drawBeveledBox(graphics, focusBorder, baseX + 143, baseY + 100 + 8, 25, 25);
        drawBeveledBox(graphics, focusBorder, baseX + 79, baseY + 141, 25, 25);
        drawBeveledBox(graphics, focusBorder, baseX + 143, baseY + 141, 25, 25);
        DrawUtil.drawImage(graphics, corn, baseX + 87, baseY + 100 + 71, 0);
        DrawUtil.drawImage(graphics, cornSelected, baseX + 115, baseY + 100 + 69, 0);
        drawNumber(graphics, number1, gold, baseX + 131, baseY + 100 + 71, 5);
        // Clip reset to the full 240x320 screen so earlier clipping does not cut off the slot
        // icons.
        graphics.setClip(0, 0, 240, 320);
        int iconWidth = 16;
        int iconHeight = 16;
        int iconColumns = cursorIcon.getWidth() / iconWidth;
        // rangeTable rows 0..3 hold the top-left corners of the four slots; the arrays are
        // rewritten on every paint for the current page layout.
        rangeTable[0][0] = baseX + 83;
        rangeTable[0][1] = baseY + 100 + 11;
        rangeTable[1][0] = baseX + 147;
        rangeTable[1][1] = baseY + 100 + 11;
        rangeTable[2][0] = baseX + 83;
        rangeTable[2][1] = baseY + 100 + 45;
        rangeTable[3][0] = baseX + 147;
        rangeTable[3][1] = baseY + 100 + 45;
        for(int i = 0; i < 4; ++i) {
            // A negative equipment id means the slot is empty and nothing is drawn.
            if(GameCanvas.equipment[roleId][i] >= 0) {
                // Item id picks a 16x16 cell in row-major order: with 8 columns, id 13 comes from
                // column 5, row 1.
                drawImageClip(graphics, cursorIcon, rangeTable[i][0], rangeTable[i][1], iconWidth * (GameCanvas.equipment[roleId][i] % iconColumns), iconHeight * (GameCanvas.equipment[roleId][i] / iconColumns), iconWidth, iconHeight);
            }
        }

    }

    private void drawInventoryPage(Graphics graphics) {
        int roleId = ((PartyMember) partyMembers.elementAt(charIndex)).roleId;
        drawBorder(graphics, baseX + 78, baseY + 30 + 40, 107, 121);
        int padding = 4;
        int iconWidth = 16;
        int iconHeight = 16;
        int iconColumns = cursorIcon.getWidth() / iconWidth;
        rangeTable[0][0] = baseX + 89;
        rangeTable[0][1] = baseY + 83;
        rangeTable[1][0] = baseX + 89 + 23;
        rangeTable[1][1] = baseY + 83;
        rangeTable[2][0] = baseX + 89 + 46;
        rangeTable[2][1] = baseY + 83;
        rangeTable[3][0] = baseX + 89 + 69;
        rangeTable[3][1] = baseY + 83;
        for(int i = 0; i < 4; ++i) {
            drawTiledBorder(graphics, dotImage, rangeTable[i][0] - (padding >> 1), rangeTable[i][1] - (padding >> 1), iconWidth + padding, iconWidth + padding, false);
            // The focus box is drawn before the item icon so the icon stays on top.
            if(pageIndex == 1 && GameCanvas.hoverIndex == i) {
                drawBeveledBox(graphics, focusBorder, rangeTable[i][0] - 3, rangeTable[i][1] - 4, 22, 24);
            }

            if(GameCanvas.equipment[roleId][i] >= 0) {
                drawImageClip(graphics, cursorIcon, rangeTable[i][0], rangeTable[i][1], iconWidth * (GameCanvas.equipment[roleId][i] % iconColumns), iconHeight * (GameCanvas.equipment[roleId][i] / iconColumns), iconWidth, iconHeight);
            }
        }

        if(!isBattle) {
            int cellSize = 16;
            int gridX = baseX + 88;
            int gridY = baseY + 111;
            int columns = cursorIcon.getWidth() / cellSize;
            for(int i = 0; i < 4; ++i) {
                // Fills equipOptions for each of the four rows; a null result marks every cell in
                // that row with the same filler icon.
                equipOptions = findAvailableSlots(i);
                for(int j = 0; j < 5; ++j) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(GameCanvas.colorOrange);
                    graphics.drawRect(baseX + 88 + j * 17, baseY + 30 + 80 + i * 17, 17, 17);
                    if(equipOptions != null) {
                        // With pageState of 4 or more, cells of a row with options are left with
                        // only their outline.
                        if(pageState < 4) {
                            if(j < equipOptions.length) {
                                drawImageClip(graphics, cursorIcon, gridX + 1 + j * 17, gridY + i * 17, cellSize * (equipOptions[j] % columns), cellSize * (equipOptions[j] / columns), cellSize, cellSize);
                            }
                            else {
                                // The cell at column 4, y 0x60 of the icon sheet marks a grid cell
                                // with no option.
                                drawImageClip(graphics, cursorIcon, gridX + 1 + j * 17, gridY + i * 17, cellSize * 4, 0x60, cellSize, cellSize);
                            }
                        }
                    }
                    else {
                        drawImageClip(graphics, cursorIcon, gridX + 1 + j * 17, gridY + i * 17, cellSize * 4, 0x60, cellSize, cellSize);
                    }
                }
            }
        }
        else {
            drawPlaceholder(graphics, 20);
        }
    }

    String                    tooltipText;

    static boolean            isBattle            = false;

    static int                hoverIndex          = 0;

    static boolean            soundOn             = false;

    static Image              statIconImage;

    static Image              panelBgImage;

    public static int    camY;

    static Image              backgroundTile;

    static Image              arrowIcon;

    Overlay overlay;

    static Image              number1;

    static Image[]            portraitSheet1;

    static Image              buttonImage;

    static Image              roleNames;

    Image                     cursorIcon;

}
