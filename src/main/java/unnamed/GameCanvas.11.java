package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {

    static String[] itemNames;

    static String[] equipNames;
    static int screenPhase;

    int[][] positionTable;

    int tickDelay = 200;
    Image logoImage;
    Label overlay;
    int cursor;
    byte dirX;
    int loadIndex;
    int nextDir;
    static Vector characters = new Vector();
    public static int camY;

    public static int cursorX;
    public int cursorIndex = 47;
    static byte prevState;
    public static byte state = (byte) 255;
    byte doubleExpBought;
    static boolean soundOn = false;
    int doubleGoldCount;
    boolean isAlive;
    public static boolean running = true;
    public static final Font defaultFont;
    public Image cachedImage;
    public int stageIndex;

    static {
        defaultFont = Font.getFont(0, 0, 8);
    }

    static int checksum = -1996496005;
    int dodgeCount;
    int critCount;
    int blockCount;
    int stunTime;
    int posX;
    int posY;

    int accelX;
    int accelY;
    int scrollDx;
    int scrollDy;
    int shakeOffset;
    static int panelY;

    static int bgColor = 0x88000000;

    static int colorOrange = 0xff9126;
    static int colorWhite = 0xffffff;
    static int colorBlack = 0x000000;

    static boolean hasSeenTutorial = false;
    static boolean showIntro = true;
    static int[][] characterStats = new int[4][11];

    static byte[][] equipment = new byte[4][6];

    static int[] counts;

    static int[] itemCounts;

    GameState dialogBox;
    BattleScene battle;
    static Menu memberMenu;

    public static Image borderImage = loadImage("border", 5, null);

    static Image menuFrameImage;
    static Image numberImage;
    static int baseX = 18;
    static int baseY = 40;
    static int dialogHeight = 256 - 18;

    static Menu itemMenu;
    byte pageState;
    byte charIndex;
    static Label textBox;

    static int mainIndex = 0;
    static boolean panelFocused = false;

    static boolean selectingItem = false;
    static boolean selectingSlot = false;
    static boolean mainQuestTab = true;

    static int hoverIndex = 0;

    static int slotChoice = 0;

    int statCursor;
    int statOffset;

    Image armIcon;
    int cursorY;

    public static boolean bought = false;

    String[] menuLabels;
    byte[] equipOptions;
    public static String[] activeQuests;

    public static String[] selectedQuests;

    /**
     * Draws the equipment slot panel. armIcon is a sheet of 16px cells, and an icon index maps to
     * column index % cellsPerRow and row index / cellsPerRow. Empty or unavailable slots show the
     * fixed cell at column 4, row 6.
     */
    void drawEquipPanel(Graphics g, int pageIndex) {
        int cellSize = 16;
        int legendPosX = 100;
        int legendPosY = 147;
        int cellsPerRow = armIcon.getWidth() / cellSize;
        for (int slotIndex = 0; 5 > slotIndex; slotIndex++) {
            g.setClip(0, 0, 240, 320);
            g.setColor(colorOrange);
            if (selectingItem) {
                g.drawRect(legendPosX + slotIndex * (cellSize + 4),
                        baseY + (109 - 4), cellSize + 1, cellSize + 1);
                if (itemMenu.selected == slotIndex)
                    drawBeveledBox(g, menuFrameImage, legendPosX - 2 + slotIndex
                            * (cellSize + 4), baseY + (106 - 4),
                            22, 24);
                if (equipOptions != null) {
                    if (pageState < 4) {
                        if (slotIndex < equipOptions.length)
                            drawImageClip(g, armIcon, legendPosX + 1 + slotIndex
                                    * (cellSize + 4), legendPosY, equipOptions[slotIndex]
                                    % cellsPerRow * cellSize, equipOptions[slotIndex]
                                    / cellsPerRow * cellSize, cellSize, cellSize);
                        else
                            drawImageClip(g, armIcon, legendPosX + 1 + slotIndex
                                    * (cellSize + 4), legendPosY, cellSize * 4, cellSize * 6,
                                    cellSize, cellSize);
                    }
                } else
                    drawImageClip(g, armIcon, legendPosX + 1 + slotIndex
                            * (cellSize + 4), legendPosY, cellSize * 4, cellSize * 6,
                            cellSize, cellSize);
            }
        }

        if (!selectingItem) {
            String name = "";
            String prefix = "";
            int charKey = ((CharacterData) characters.elementAt(charIndex)).id;
            switch (hoverIndex) {
                case 0:
                    name = "\u6b66\u5668";
                    break;
                case 1:
                    name = "\u76d4\u7532";
                    break;
                case 2:
                    name = "\u9970\u54c1";
                    break;
                case 3:
                    name = "\u9774\u5b50";
                    break;
            }

            // -1 marks an empty slot. It must be checked before indexing itemNames, or the lookup
            // would throw.
            if (equipment[charKey][hoverIndex] != -1) {
                prefix = itemNames[equipment[charKey][hoverIndex]];
            }
            g.setClip(baseX + 86, baseY + 102, 100, 50);
            Draw.drawText(g, "\u7c7b\u578b:" + name, baseX + 86,
                    baseY + 102, -1, 0xff0000);
            if (!prefix.equals(""))
                Draw.drawText(g, "\u540d\u79f0:" + prefix,
                        baseX + 86, baseY + 102 + 18, -1, 0xff0000);
        }
        if (selectingItem) {
            g.setClip(baseX + 88, baseY + 125, 80, 30);
            // itemMenu.selected is used to index equipOptions. It is expected to stay below
            // equipOptions.length.
            if (equipOptions != null)
                Draw.drawText(g, "\u6570\u91cf:"
                        + itemCounts[equipOptions[itemMenu.selected]], baseX + 88,
                        baseY + 125 + 3, -1, 0);
        }
        if (panelFocused) {
            g.setColor(-1);

            textBox.drawText(textBox.text, 75, 40, GameCanvas.defaultFont
                    .getHeight(), 1, defaultFont, false);
            textBox.prepare();
            textBox.draw(g, baseX + 88, baseY + 145, 15592619, colorBlack,
                    true);
        }
        if (selectingSlot) {
            int boxX = 105 + hoverIndex * 15;
            int boxY = 125;
            int boxW = 60;
            int boxH = 90;
            String[] labels;
            // Without equipOptions there is nothing to equip, so that choice is dropped and
            // slotChoice indexes a 2-entry list.
            if (equipOptions != null)
                labels = new String[] {"\u5378\u4e0b", "\u88c5\u5907", "\u53d6\u6d88"};
            else
                labels = new String[] {"\u5378\u4e0b", "\u53d6\u6d88"};
            drawPanel(g, boxX, boxY, boxW, boxH);
            g.setClip(boxX, boxY, boxW, boxH);
            for (int i = 0; i < labels.length; i++) {
                if (slotChoice == i) {
                    g.setColor(colorWhite);
                    g.drawRect(boxX + 10 - 1, boxY + 12 + i * 22 - 1, boxW
                            - 10 - 9, 21);
                }
                g.setColor(colorOrange);
                g.fillRect(boxX + 10, boxY + 12 + i * 22, boxW - 10 - 10, 20);
                g.setColor(colorBlack);
                g.drawString(labels[i], boxX + 10, boxY + 13 + i * 22,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void drawEquipDetail(Graphics g) {
        int charKey = ((CharacterData) characters.elementAt(charIndex)).id;
        drawBorder(g, baseX + 12, baseY + 98, 168, 86);
        g.setClip(0, 0, 240, 320);
        g.setColor(252, 153, 0);
        g.drawLine(baseX + 100, baseY + 105, baseX + 100, baseY + 176);
        g.setColor(15592619);
        byte skillId;
        byte i;
        // statOffset pages the skill table 4 entries at a time. A negative id ends the list early.
        for (i = 0; i < 4; i++) {
            skillId = battle.skillTable[charKey][i + statOffset * 4];
            if (skillId < 0)
                break;
            Draw.drawText(g, EffectSprite.itemIcons[skillId], baseX + 25,
                    baseY + 105 + 18 * i, colorOrange, 0);
        }

        if (panelFocused) {

            g.setColor(15592619);
            for (i = 0; i < 4; i++) {
                skillId = battle.skillTable[charKey][i + statOffset * 4];
                if (skillId < 0)
                    break;
                if (statCursor == i + statOffset * 4) {
                    Draw.drawText(g, EffectSprite.itemIcons[skillId], baseX + 25,
                            baseY + 105 + 18 * i, 15592619, colorBlack);
                    textBox.drawText(EffectSprite.itemDescs[skillId], 160, 97,
                            defaultFont.getHeight(), 1, defaultFont, false);
                }
            }

            g.setColor(0xffec97);
            textBox.drawWrapped(textBox.text, 50, 70, defaultFont.getHeight(),
                    1, defaultFont);
            textBox.prepare();
            textBox.lines = wrapText(textBox.text, 50);
            textBox.draw(g, baseX + 115, baseY + 105, 15592619, 0, false);
        } else {
            itemMenu.focused = false;
        }
    }

    public void drawMenuLabels(Graphics g) {

        int yOffset = baseY + 17;
        for (int i = 0; i < 6; ++i) {
            drawBorder(g, baseX + 33, baseY + 12 + 28 * i, 125, 26);
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int i = 0; i < 6; i++) {
            Draw.drawText(g, menuLabels[i], baseX + 56, yOffset + i * 28,
                    0xed7800, 0);
        }
        if (panelFocused) {
            Draw.drawText(g, menuLabels[mainIndex], baseX + 56, yOffset
                    + mainIndex * 28, 0xffffa2, 0);
        }
    }

    public void drawItemMenu(Graphics g) {
        int cellSize = 16;
        int horzSpace = 16;
        int iconX = 57;
        int itemBaseY = baseY + dialogHeight - 100 - 14;
        int itemSpacing = 126;
        int cellsPerRow = armIcon.getWidth() / cellSize;
        drawBorder(g, baseX + 23, baseY + 10, 145, 65);
        drawBorder(g, baseX + 23, baseY + 77, 145, 110);

        if (panelFocused) {
            itemMenu.focused = true;
        } else {
            itemMenu.focused = false;
        }

        // eligibleIds may be null, in which case no rows are drawn and itemCount keeps the value
        // left by reset.
        byte[] eligibleIds = findEligibleIds();
        for (int i = 0; i < 5; i++) {
            // Shows at most 5 rows, starting at scrollOffset, and skips rows past the end of the
            // list.
            if (eligibleIds != null && itemMenu.scrollOffset + i <= eligibleIds.length - 1) {
                // The icon cell is id + 1, one cell after the id, unlike the equipment panel,
                // which uses the id itself.
                drawImageClip(g, armIcon, iconX, itemSpacing + i * 18,
                        (eligibleIds[itemMenu.scrollOffset + i] + 1) % cellsPerRow * 16, (eligibleIds[itemMenu.scrollOffset + i] + 1) / cellsPerRow
                        * 16, 16, 16);
                int count = counts[eligibleIds[itemMenu.scrollOffset + i]];
                // Counts below 10 are shifted right by one digit width so that single digits line
                // up with two-digit counts.
                drawNumber(g, numberImage, count, 150 + (count < 10 ? numberImage.getWidth() / 10 : 0), 130 + 18 * i, 3);
                if (eligibleIds[itemMenu.scrollOffset + i] < 47)
                    g.fillRect(baseX + 15, baseY + 3 + 80 + 8 + 17 * i, 20, 20);

            }

        }
        itemMenu.visible = true;
        itemMenu.reset();
        if (eligibleIds != null)
            itemMenu.itemCount = eligibleIds.length > 5 ? 5 : eligibleIds.length;
        itemMenu.lineSpacing = 20;
        itemMenu.left = 80;
        itemMenu.top = 125;
        itemMenu.cursorOffset = -2;
        itemMenu.width = 90;
        itemMenu.draw(g);

        if (eligibleIds != null && panelFocused) {

            textBox.drawWrapped(equipNames[eligibleIds[itemMenu.selected]],
                    120, 50, defaultFont.getHeight(), 1, defaultFont);
            g.setColor(15592619);
            textBox.prepare();
            textBox.draw(g, 55, 58, 15592619, colorBlack, false);
        }

        if (selectingItem) {
            drawPanel(g, 40, 142, 160, 125);

            memberMenu.focused = true;
            charIndex = (byte) memberMenu.selected;
            memberMenu.reset();
            memberMenu.itemCount = 3;
            memberMenu.left = 75;
            memberMenu.top = 147;
            memberMenu.cursorOffset = -2;
            memberMenu.width = 90;
            memberMenu.draw(g);

            int memberId = ((CharacterData) characters.elementAt(memberMenu.selected)).id;
            // Negative HP is clamped to 0 in the stored stats themselves, not only in what is
            // shown.
            if (characterStats[memberId][0] < 0)
                characterStats[memberId][0] = 0;
            drawOutlinedText(g, "\u751f\u547d\uff1a"
                    + characterStats[memberId][0] + "/"
                    + characterStats[memberId][6], baseX + 35, baseY + 100
                    + 7 + memberMenu.contentHeight(), 0, 0xffff00, defaultFont);
            drawOutlinedText(g, "\u9b54\u6cd5\uff1a"
                    + characterStats[memberId][1] + "/"
                    + characterStats[memberId][7], baseX + 35, baseY + 100
                    + 5 + memberMenu.contentHeight() + defaultFont.getHeight(),
                    0, 0xffff00, defaultFont);
        }

    }

    public void drawQuestMenu(Graphics g) {

        drawBorder(g, baseX + 12, baseY + 45, 170, 140);
        g.setClip(0, 0, 240, 320);
        // Main quest pane
        g.setColor(252, 153, 0);
        g.drawRect(baseX + 12, baseY + 18 - 3, 170, 25);
        g.drawLine(baseX + 100, baseY + 18, baseX + 100, baseY + 18 + 18);
        g.drawLine(baseX + 100, baseY + 18 + 32, baseX + 100, baseY + 180);
        g.setColor(252, 153, 0);
        g.drawString("\u4e3b\u7ebf\u4efb\u52a1", baseX + 12 + 13, baseY + 18,
                Graphics.TOP | Graphics.LEFT);
        g.drawString("\u652f\u7ebf\u4efb\u52a1", baseX + 106, baseY + 18,
                Graphics.TOP | Graphics.LEFT);
        if (panelFocused) {
            g.setColor(255, 236, 151);
            if (mainQuestTab)
                g.drawString("\u4e3b\u7ebf\u4efb\u52a1", baseX + 12 + 13, baseY
                        + 18, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString("\u652f\u7ebf\u4efb\u52a1", baseX + 106, baseY + 18,
                        Graphics.TOP | Graphics.LEFT);
            itemMenu.focused = true;
            if (mainQuestTab) {
                if (GameCanvas.activeQuests != null) {
                    // itemMenu.selected indexes the quest arrays directly, and the menu is sized
                    // to 7 rows regardless of array length.
                    textBox.drawText(GameCanvas.activeQuests[itemMenu.selected],
                            160, 97, defaultFont.getHeight(), 1, defaultFont, false);
                } else {
                    textBox.drawWrapped("\u6ca1\u6709\u4efb\u52a1", 160, 97,
                            defaultFont.getHeight(), 1, defaultFont);
                }
            } else {
                if (GameCanvas.selectedQuests != null) {
                    textBox.drawText(GameCanvas.selectedQuests[itemMenu.selected],
                            160, 97, defaultFont.getHeight(), 1, defaultFont, false);
                } else {
                    textBox.drawWrapped("\u6ca1\u6709\u4efb\u52a1", 160, 102,
                            defaultFont.getHeight(), 1, defaultFont);
                }
            }
            itemMenu.lineSpacing = 20;
            itemMenu.visible = true;
            itemMenu.reset();
            itemMenu.itemCount = 7;
            itemMenu.left = baseX + 20;
            itemMenu.top = baseY + 55;
            itemMenu.cursorOffset = -2;
            itemMenu.width = 80;
            itemMenu.draw(g);
            g.setColor(255, 236, 151);
            textBox.drawWrapped(textBox.text, 60, 126, defaultFont.getHeight(),
                    1, defaultFont);
            textBox.prepare();
            textBox.draw(g, baseX + 110, baseY + 55 - 2, 15592619, colorBlack,
                    true);
        } else {
            itemMenu.focused = false;
        }

    }

    /**
     * Draws a framed panel from slices of borderImage: a 15x15 corner at each corner and 9px edge
     * tiles between them. The 30 subtracted from each side is the two 15px corners. In state 10
     * the interior is not cleared, so whatever is under it stays visible.
     */
    public static void drawPanel(Graphics g, int panelX, int panelY, int panelWidth, int panelHeight) {
        if(state != 10){
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(0);
            g.fillRect(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4);
        }
        int borderStep = 9;
        // Edges are tiled in 9px steps, and a shorter last tile covers any leftover. For example,
        // panelHeight 125 leaves 95px, which is 10 full steps plus 5px, so 11 tiles are drawn with
        // the last one 5px tall.
        int vSteps = (panelHeight - 30) / borderStep;
        int vRemainder = 0;
        if (vSteps * borderStep < panelHeight - 30) {
            vRemainder = (panelHeight - 30) - vSteps * borderStep;
            vSteps += 1;
        }

        int hSteps = (panelWidth - 30) / borderStep;
        int hRemainder = 0;
        if (hSteps * borderStep < panelWidth - 30) {
            hRemainder = (panelWidth - 30) - hSteps * borderStep;
            hSteps += 1;
        }

        for (int i = 0; i < vSteps; ++i) {
            if (i == vSteps - 1 && vRemainder > 0) {
                // The last vertical tile uses only vRemainder rows so it never runs into the
                // bottom corner. Both sides draw the same slice, mirrored by the transform
                // argument.
                Draw.drawRegion(g, borderImage, 16, 7, 7, vRemainder, 2, panelX, panelY + 15 + borderStep * i);
                Draw.drawRegion(g, borderImage, 16, 7, 7, vRemainder, 0, panelX + panelWidth - 7, panelY + 15 + borderStep * i);
            } else {
                Draw.drawRegion(g, borderImage, 16, 7, 7, borderStep, 2, panelX, panelY + 15 + borderStep * i);
                Draw.drawRegion(g, borderImage, 16, 7, 7, borderStep, 0, panelX + panelWidth - 7, panelY + 15 + borderStep * i);

            }
        }
        for (int i = 0; i < hSteps; ++i) {
            if (i == hSteps - 1 && hRemainder > 0) {
                Draw.drawRegion(g, borderImage, 16, 0, hRemainder, 7, 0, panelX + 15 + borderStep * i, panelY);
                Draw.drawRegion(g, borderImage, 16, 0, hRemainder, 7, 3, panelX + 15 + borderStep * i, panelY + panelHeight - 7);
            } else {
                Draw.drawRegion(g, borderImage, 16, 0, borderStep, 7, 0, panelX + 15 + borderStep * i, panelY);
                Draw.drawRegion(g, borderImage, 16, 0, borderStep, 7, 3, panelX + 15 + borderStep * i, panelY + panelHeight - 7);
            }
        }
        // Draw corners of panel
        Draw.drawRegion(g, borderImage, 0, 0, 15, 15, 0, panelX, panelY);
        Draw.drawRegion(g, borderImage, 0, 0, 15, 15, 6, panelX, panelY + panelHeight - 15);
        Draw.drawRegion(g, borderImage, 0, 0, 15, 15, 5, panelX + panelWidth - 15, panelY);
        Draw.drawRegion(g, borderImage, 0, 0, 15, 15, 3, panelX + panelWidth - 15, panelY + panelHeight - 15);

    }

    public void setupStage() {

        cursorIndex = 80;
        cachedImage = loadImage("map-s", 1, null);

        // Each stage picks a start row and an end row from positionTable: stages 1 and 2 run
        // between rows 0 and 1 in opposite directions, and stages 3 and 4 between rows 0 and 2.
        // Any other stageIndex leaves the previous values in place.
        switch (stageIndex) {
            case 1:
                dodgeCount = positionTable[0][0];
                critCount = positionTable[0][1];
                blockCount = positionTable[1][0];
                stunTime = positionTable[1][1];
                break;
            case 2:
                dodgeCount = positionTable[1][0];
                critCount = positionTable[1][1];
                blockCount = positionTable[0][0];
                stunTime = positionTable[0][1];
                break;
            case 3:
                dodgeCount = positionTable[0][0];
                critCount = positionTable[0][1];
                blockCount = positionTable[2][0];
                stunTime = positionTable[2][1];
                break;
            case 4:
                dodgeCount = positionTable[2][0];
                critCount = positionTable[2][1];
                blockCount = positionTable[0][0];
                stunTime = positionTable[0][1];
                break;
        }
        // split the distance into 30 steps plus a remainder
        scrollDx = (blockCount - dodgeCount) / 30;
        accelX = blockCount - dodgeCount - scrollDx * 30;
        scrollDy = (stunTime - critCount) / 30;
        accelY = stunTime - critCount - scrollDy * 30;
        posX = dodgeCount; // start move from start pos
        posY = critCount;
    }

    public void drawLetterbox(Graphics g) // draw black panels top and bottom
    {
        g.setColor(0);
        // shakeOffset is the bar height. At 0 both bars vanish.
        g.setClip(0, 0, 240, shakeOffset);
        g.fillRect(0, 0, 240, shakeOffset);

        g.setClip(0, 320 - shakeOffset, 240, shakeOffset);
        g.fillRect(0, 320 - shakeOffset, 240, shakeOffset);

    }

    void drawSplash(Graphics g) {
        // For screenPhase below 21 the logo sits on white, and after that on black. The logo is
        // centered, and anchor 20 is TOP|LEFT.
        if (screenPhase < 21) {
            g.setColor(colorWhite);
        } else {
            g.setColor(colorBlack);
        }

        g.fillRect(0, 0, 240, 320);
        if (logoImage != null)
            g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1,
                    320 - logoImage.getHeight() >> 1, 20);
    }

    /**
     * Sets the flags that skip the tutorial and intro before entering state 119.
     */
    public void resumeGame() {
        isAlive = true;
        hasSeenTutorial = true;
        showIntro = false;
        state = 119;
        dialogBox.setScreen(4);

    }

    /**
     * dirX is kept on the canvas so that handleResult, which receives only a boolean, knows which
     * request it belongs to.
     */
    void openRequest(byte dirX, String title, String text, String cost, String label, int duration, String extra1, String extra2, String extra3) {
        this.dirX = dirX;
        RequestDialog dialog = new RequestDialog(GameMidlet.instance, this, title, text, cost, label, duration, extra1, extra2, extra3);
        dialog.setListener(this);
        GameMidlet.instance.show(dialog);

    }

    /**
     * Called with the outcome of the dialog opened by openRequest. dirX, stored when that dialog
     * was opened, picks which purchase is being settled. Every failure branch shows the same retry
     * message. Battle-time cases 3 and 4 return to state 15, while the others go to state 18.
     */
    public void handleResult(boolean success) {

        switch (dirX) {
            case 0: {
                // for gold charge

                if (success) {
                    state = 18;
                    doubleGoldCount = 1;
                    dialogBox
                            .showMessage("\u91d1\u94b1\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d", 0, true, false);
                    saveRecord();

                } else {
                    state = 18;
                    dialogBox.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 1: {
                // for no-battle mode
                if (success) {
                    state = 18;
                    bought = true;
                    dialogBox
                            .showMessage("\u4e0d\u9047\u654c\u5df2\u6fc0\u6d3b\uff0c9\u952e\u63a7\u5236\u5f00\u542f/\u5173\u95ed", 0, true, false);

                    saveRecord();

                } else {
                    state = 18;
                    dialogBox.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 2: {
                // for full game charge
                if (success) {
                    state = 18;
                    dialogBox.showMessage(
                            "\u6e38\u620f\u7248\u672c\u5df2\u7ecf\u6fc0\u6d3b\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f",
                            0, true, false);
                    // resumeGame sets state to 119, so prevState is set to 18 after it. The flag
                    // and the save come last so that the stored record includes the activation.
                    resumeGame();

                    prevState = 18;
                    GameState.flags[GameState.flagIndex("isST")] = 1;
                    saveRecord();
                } else {
                    state = 18;
                    dialogBox.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 3: {

                // for heal all charge
                if (success) {
                    // Restores HP and MP (indices 0 and 1) to their maxima (indices 6 and 7) for
                    // all four party slots. Unlike the other success branches, this one changes
                    // neither state nor the save.
                    int i = 0;
                    for (i = 0; i < 4; i++) {
                        int j = i;

                        characterStats[j][0] = characterStats[j][6];
                        characterStats[j][1] = characterStats[j][7];

                    }

                    battle.resetBattleState();

                    dialogBox.showMessage(
                            "\u5168\u4f53\u590d\u6d3b\uff01\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f\u3002", 0, true, false);
                } else {
                    state = 15;
                    dialogBox.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 4: {
                // for win all charge

                if (success) {
                    battle.forceBattleEnd();

                    state = 15;

                    dialogBox.showMessage(
                            "\u654c\u65b9\u5168\u706d\uff01\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f\u3002",
                            0, true, false);
                } else {
                    state = 15;
                    dialogBox.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 5: {
                // for exp charge
                if (success) {
                    state = 18;
                    doubleExpBought = 1;
                    dialogBox
                            .showMessage("\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d", 0, true, false);
                    saveRecord();
                } else {
                    state = 18;
                    dialogBox.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
        }
    }
}
