package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {
    public static int selectedIndex;
    public static int selectedIndex2;
    public int cursorIndex = 47;
    static byte prevState;
    public static byte state = -1;
    static boolean soundOn = false;
    int[] menuOffsets = new int[]{35, 88, 140};
    Image[] frameImages;
    Image bannerImage = null;
    static Image bannerImage2;
    public static boolean running = true;
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    static final int fontHeight = defaultFont.getHeight();
    public static MidiPlayer mediaPlayer;
    static byte pageIndex;
    static byte hintStep;
    int cursor;
    static int tickCount;
    static int overlayColor = -1996496005;
    static int shadeColor = -2013265920;
    static int counter;
    static int defaultFrameDelay = 50;
    int cursor2;
    int menuCursor;
    static boolean inBattle;
    String[] options;
    static final String[] soundLabels = {"音效："};
    static String[] menuItems = new String[2];
    static boolean hasSeenTutorial = false;
    byte doubleExpBought;
    int doubleGoldCount;
    static String bgmPath;
    static Vector actors = new Vector();
    static Vector actors2 = new Vector();
    int actionIndex;
    static int colorWhite = 0xffffff, colorBlack = 0;
    static int[][] characterStats = new int[4][11];
    byte charIndex;
    byte selectedMove;
    static byte[][] equipment = new byte[4][6];
    static byte[] byteData;
    static int[] counts;
    static int[] itemCounts;
    Menu List;
    Menu confirmMenu;
    Menu nameMenu;
    Menu loadMenu;
    Menu exitPanel;
    Menu choiceMenu;
    BattleScene battle;
    public static Hashtable imageCache = new Hashtable();
    boolean isShopReady;
    static Vector characters = new Vector();
    static Image focusBorder, menuBackground, number0, number1, roleNames, statIconImage, panelBgImage, corn, cornSelected,
            portraitSheet, cornerIcons, arrowIcon, menuItem0, menuItem1,
            backgroundTile, arrowImage, buttonImage;
    static Image[] characterPortraits;
    static Menu itemMenu;
    static Menu memberMenu;
    static Label textBox;
    static boolean flagR = false;
    static boolean flagU = true;
    Image armIcon;
    public static boolean autoAttack = false;
    public static boolean bought = false;
    public boolean flagAe;
    public boolean flagAf;
    String leftText;
    String rightText;
    String centerText;
    int bgX1;
    int bgX2;

    /**
     * Applies item idSelected to party member characterSelected. Stat column 2 of an item is its
     * type. Types 4 and 5 add columns 7 and 8 as flat amounts. Types 6 and 7 treat them as
     * percentages of the member's maximum.
     */
    void applyItemEffect(int characterSelected, int idSelected) {
        System.out.println("类型：" + getStat(idSelected, 2));
        System.out.println("血量：" + getStat(idSelected, 7));
        if (getStat(idSelected, 2) == 4 || getStat(idSelected, 2) == 5) {
            characterStats[characterSelected][0] += getStat(idSelected, 7);
            characterStats[characterSelected][1] += getStat(idSelected, 8);
        }
        if (getStat(idSelected, 2) == 6 || getStat(idSelected, 2) == 7) {
            // Percent restore uses integer division, so it rounds down. For example, 30 with a max
            // HP of 250 gives 30*250/100 = 75.
            characterStats[characterSelected][0] += getStat(idSelected, 7) * characterStats[characterSelected][6] / 100;
            characterStats[characterSelected][1] += getStat(idSelected, 8) * characterStats[characterSelected][7] / 100;
        }
        // Current HP (0) and MP (1) are capped at their maximums (6 and 7), so an item never
        // overfills them.
        if (characterStats[characterSelected][0] > characterStats[characterSelected][6])
            characterStats[characterSelected][0] = characterStats[characterSelected][6];
        if (characterStats[characterSelected][1] > characterStats[characterSelected][7])
            characterStats[characterSelected][1] = characterStats[characterSelected][7];
        // Outside battle this returns to the menu state 7. Inside battle the state is left for the
        // battle flow to change.
        if (!inBattle) state = 7;
        // The count is decremented without a check, so callers must only offer items with
        // counts[idSelected] > 0.
        counts[idSelected]--;
        if (counts[idSelected] <= 0) {
            byteData = findEligibleIds();
            if (byteData != null) {
                // Once the last unit is used the eligible list shrinks, so selectedMove is clamped
                // to its new end. If the list becomes null, the index is left unchanged.
                if (selectedMove > byteData.length - 1) {
                    selectedMove = (byte) (byteData.length - 1);
                }
            }
        }
    }

    /**
     * Fills itemCounts with the owned count minus the equipped copies, giving the unequipped stock
     * per item. Only slots 0-4 of each member are scanned, and -1 or any negative value marks an
     * empty slot. The equipment array has 6 slots, but index 5 is never subtracted here.
     */
    void countRemaining() {
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = counts[i];
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                if (equipment[i][j] >= 0) {
                    itemCounts[equipment[i][j]]--;
                }
            }
        }
    }

    void releaseImages() {
        menuBackground = null;
        focusBorder = null;
        number0 = null;
        number1 = null;
        roleNames = null;
        statIconImage = null;
        buttonImage = null;
        panelBgImage = null;
        corn = null;
        cornSelected = null;
        portraitSheet = null;
        cornerIcons = null;
        arrowIcon = null;
        menuItem0 = null;
        menuItem1 = null;
        armIcon = null;
        backgroundTile = null;
        arrowImage = null;
        if (characterPortraits != null) {
            for (int i = 0; i < characterPortraits.length; i++) {
                characterPortraits[i] = null;
            }
            characterPortraits = null;
        }

        ResourceLoader.clearCache();
    }

    void loadImages2() {

        if (menuBackground == null) {
            menuBackground = loadImage("caidan", 4, null);
        }
        {
            if (focusBorder == null)
                focusBorder = loadImage("focusBorder", 4, null);
            if (number0 == null)
                number0 = loadImage("number0", 4, null);
            if (number1 == null)
                number1 = loadImage("number1", 4, null);
            if (roleNames == null)
                roleNames = loadImage("roleNames", 4, null);
            if (statIconImage == null)
                statIconImage = loadImage("state0", 4, null);
            if (buttonImage == null)
                buttonImage = loadImage("changerole", 4, null);
            if (panelBgImage == null)
                panelBgImage = loadImage("state1", 4, null);
            if (corn == null)
                corn = loadImage("corn", 4, null);
            if (cornSelected == null)
                cornSelected = loadImage("corn1", 4, null);
            if (portraitSheet == null)
                portraitSheet = loadImage("ren", 4, null);
            if (cornerIcons == null)
                cornerIcons = loadImage("pointer", 4, null);
            if (arrowIcon == null)
                arrowIcon = loadImage("opera", 4, null);
            if (menuItem0 == null)
                menuItem0 = loadImage("menuItem0", 4, null);
            if (menuItem1 == null)
                menuItem1 = loadImage("menuItem1", 4, null);
            if (backgroundTile == null)
                backgroundTile = loadImage("menuBg", 4, null);
            if (arrowImage == null)
                arrowImage = loadImage("c", 4, null);
            if (armIcon == null) {
                armIcon = loadImage("armicon", 1, null);
            }
            if (characterPortraits == null) {
                characterPortraits = new Image[4];
                for (int i = 0; i < characterPortraits.length; i++) {
                    characterPortraits[i] = loadImage("roleHead" + i, 4, null);
                }
            }
        }

        // The menus and text box are rebuilt on every call even when the images are already
        // loaded. The state is then forced to 7 with 18 recorded as the one to return to.
        itemMenu = new Menu(null, null, 0, 0, 1, 1, 10);
        memberMenu = new Menu(null, null, 0, 0, 1, 1, 10);
        textBox = new Label("                   ", 95, 165, defaultFont.getHeight(), 1, defaultFont);
        flagR = false;
        flagU = true;
        prevState = 18;
        state = 7;
        pageIndex = 0;
        charIndex = 0;
    }

    /**
     * 塞角色信息
     */
    void showNameMenu() {
        flagAe = false;
        for (int i = 0; i < 3; i++) {
            readSlotLabel(i);
        }

        String[] items = {menuItems[0], menuItems[1]};

        int PANEL_WIDTH = 215;
        nameMenu = new Menu(null, items, 0, 0, 3, 1, PANEL_WIDTH);
        nameMenu.slotMode = true;
        nameMenu.layout();
        nameMenu.prepare();
        nameMenu.resetCursor();
        nameMenu.framed = true;
        // The current state is saved so that back can return to it. showResumeMenu, showShopMenu
        // and showListMenu do not save it.
        prevState = state;
        state = 6;
    }

    /**
     * 显示音效设置菜单
     */
    void showHelpMenu() {
        confirmMenu = new Menu(null, soundLabels, 0, 0, 1, 1, 110);
        refreshSoundLabel();
        confirmMenu.framed = true;
        confirmMenu.layout();
        confirmMenu.prepare();
        confirmMenu.resetCursor();
        prevState = state;
        state = 33;
    }

    void enableHelp() {
        isShopReady = true;
        prevState = state;
        state = 33;
    }

    void showResumeMenu() {

        String[] menuItems = {("即时复活"), ("退出游戏")};

        choiceMenu = new Menu(null, menuItems, 0, 40, 2, 1, 100);
        choiceMenu.popup = true;
        choiceMenu.prepare();
        state = 116;
    }

    /**
     * 显示商城
     */
    void showShopMenu() {
        // The shop stays closed until the tutorial is seen, matching the blank right soft key in
        // state 18.
        if (!hasSeenTutorial) return;

        String[] items = new String[3];

        items[0] = "不遇敌";

        if (!bought) {
            items[0] = "不遇敌";
        } else {
            items[0] = "不遇敌已购买";
        }
        // Only the values 0 and 1 set a label. Any other value leaves the entry null.
        if (doubleExpBought == 0)
            items[1] = "双倍经验";
        else if (doubleExpBought == 1)
            items[1] = "双倍经验已购买";


        if (doubleGoldCount == 0)
            items[2] = "双倍金钱";
        else if (doubleGoldCount == 1)
            items[2] = "双倍金钱已购买";

        exitPanel = new Menu(null, items, 70, 40, items.length, 1, 100);
        exitPanel.popup = true;
        exitPanel.prepare();

        state = 114;
    }

    /**
     * 塞角色信息
     */
    void showRoleMenu() {
        flagAf = false;

        for (int i = 0; i < 3; i++) {
            readSlotLabel(i);
        }
        int PANEL_WIDTH = 215;
        if (prevState == 1) {
            loadMenu = new Menu(null, menuItems, 0, 0, 3, 1, PANEL_WIDTH);
        } else {
            loadMenu = new Menu(null, menuItems, 0, 0, 3, 1, PANEL_WIDTH);
        }

        loadMenu.framed = true;
        loadMenu.slotMode = true;
        loadMenu.layout();
        loadMenu.prepare();
        loadMenu.resetCursor();
        prevState = state;

        state = 5;
    }

    void showListMenu() {
        int MENU_PANEL_WIDTH = 130;
        List = new Menu(null, options, 0, 40, options.length, 1, MENU_PANEL_WIDTH);
        List.prepare();
        List.popup = true;
        state = 101;
    }

    /**
     * 列出当前角色可用于该类型栏位的物品编号（最多 8 个），没有则返回 null
     */
    byte[] findAvailableSlots(int type) {
        // Refreshed first so that items already worn by any member are excluded from the choice.
        countRemaining();

        byte[] result = null;
        // The list holds at most 8 entries. A ninth match would throw
        // ArrayIndexOutOfBoundsException.
        byte[] buffer = new byte[8];

        int count = 0;
        int activeCharId = ((CharacterData) characters.elementAt(charIndex)).roleId;

        for (int i = 0; i < counts.length; i++) {
            // Only items of type 3 or lower (equipment kinds) that are still unequipped are
            // considered.
            if (getStat(i, 2) <= 3 && itemCounts[i] > 0) {
                if (activeCharId == 4) {
                    // Role id 4 uses the same equipment as role 0.
                    activeCharId = 0;
                }
                // An item owner of 99 means any role can use it. Slot types 0-3 match the item
                // type directly. Slot type 4 matches items whose type is -1.
                if ((getStat(i, 1) == activeCharId || getStat(i, 1) == 99) && ((getStat(i, 2) == type && type < 4) || (getStat(i, 2) == -1 && type == 4))) {

                    buffer[count] = (byte) i;
                    count++;
                }
            }
        }
        // Returns null rather than an empty array when nothing matches, so callers must check for
        // null.
        if (count > 0) {
            result = new byte[count];

            for (int i = 0; i < count; i++) {
                result[i] = buffer[i];
            }
        }
        return result;
    }

    void applyTo(Actor actor, int eventVal) {
        actor.handleEvent(eventVal);
    }

    /**
     * 执行动作
     */
    void applyAction(Actor actor) {
        // If the actor is blocked, it turns once at random and retries a single time. If it is
        // still blocked, it keeps its previous status.
        if (canMoveTo(actor)) {
            actor.setActionStatus(actor.currentAction);
        } else {
            turnRandomly(actor, 1);
            if (canMoveTo(actor)) {
                actor.setActionStatus(actor.currentAction);
            }
        }
    }

    /**
     * Draws the sub-rectangle (sx, sy, sWidth, sHeight) of the image at (dx, dy) by clipping and
     * then shifting the whole image. The clip is left set afterwards, so later drawing must reset
     * it.
     */
    public static void drawImageClip(Graphics g, Image image, int dx, int dy, int sx, int sy, int sWidth, int sHeight) {

        g.setClip(dx, dy, sWidth, sHeight);
        g.drawImage(image, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Forces the paint to finish before returning, which is used when the caller needs the frame
     * shown immediately.
     */
    void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    void playMusic(int index) {

        // hintStep > 0 acts as the music-enabled switch. At 0, nothing stops or starts.
        if (hintStep > 0) {

            if (mediaPlayer != null) {
                // The previous player is stopped before a new one is made so that two tracks never
                // overlap.
                mediaPlayer.stop();
                mediaPlayer = null;
            }

            String path = null;
            switch (index) {
                case 2:
                    if (battle.playerFirst) {
                        path = "/zhandou.mid";
                    } else {
                        path = "/zhandou.mid";
                    }
                    break;
                case 1:
                    path = bgmPath;
                    break;

            }
            // Index 3 plays once (loop count 1). Every other index loops with -1. No case sets a
            // path for 3, so path stays null there.
            if (index == 3)
                mediaPlayer = new MidiPlayer(path, 1);
            else {
                System.out.println("--------------------" + path);
                mediaPlayer = new MidiPlayer(path, -1);
            }
            mediaPlayer.play();
        }
    }

    /**
     * 按类型拼出资源路径并读取图片；只有 type 3 的图片会放入缓存
     */
    public static Image loadImage(String path, int type, String index) {
        Image image = null;
        String key = null;
        String sNumName = null;

        if (path != null) {
            path = path.toLowerCase();
        }
        if (index != null) {
            index = index.toLowerCase();
        }

        try {

            switch (type) {
                case 0:
                    key = "/" + path + ".p";
                    break;
                case 2:
                    key = "/map" + path;
                    break;
                case 1:
                    key = "/gameRes/" + path + ".p";
                    break;
                case 3:
                    key = "/action/" + path + ".p";
                    break;
                case 4:
                    key = "/Ui/" + path + ".p";
                    break;
                case 5:
                    key = "/fightUi/" + path + ".p";
                    break;
                case 6:
                    key = "/logo/" + path + ".p";
                    break;
            }

            if (index != null) {
                switch (type) {
                    case 1:
                        sNumName = "/gameRes/" + index + ".pt";
                        break;
                    case 2:
                        sNumName = "/map" + index + ".pt";
                        break;
                    case 3:
                        sNumName = "/action/" + index + ".pt";
                        break;
                    case 0:
                        sNumName = "/" + index + ".pt";
                        break;
                    case 4:
                        // For type 4 an index replaces the key with a .pt name and leaves sNumName
                        // null, so the cache name ends in "null".
                        key = "/Ui/" + path + ".pt";
                        break;
                }
            }

            String name = null;

            if (index == null) {
                name = key;
            } else {
                name = key + sNumName;
            }

            // A key that is present but has a null value is reloaded and stored again. Fresh loads
            // are cached only for type 3 (action images); other types reload each call.
            if (imageCache.containsKey(name)) {
                image = (Image) imageCache.get(name);
                if (image == null) {
                    if (index == null) {
                        image = ResourceLoader.loadImage(key);
                    } else {
                        image = ResourceLoader.loadImage(key, sNumName);
                    }

                    imageCache.put(name, image);
                }
            } else {
                System.out.println(key + "  asdf fdfd ");
                if (index == null) {
                    image = ResourceLoader.loadImage(key);
                } else {
                    image = ResourceLoader.loadImage(key, sNumName);
                }

                if (type == 3) imageCache.put(name, image);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // On any failure a 2x2 blank image is returned, so callers never receive null from
            // this path.
            int order = 2;
            image = Image.createImage(order, 2);
        }

        return image;
    }

    static Animation loadAnimation(String path, String[] blockNames, String[] index) {
        Animation result;
        String key = "/action/" + path.toLowerCase() + ".an";

        // The cache key appends the index array's default toString, so identical contents in
        // different arrays are cached separately.
        if (imageCache.containsKey(new StringBuffer().append(key).append(index).toString())) {
            result = (Animation) imageCache.get(new StringBuffer().append(key).append(index).toString());
            // A cached animation whose frames were dropped has them reloaded from blockNames. This
            // relies on loadImage caching type 3 images.
            if (result.frames == null) {
                result.frames = new Image[blockNames.length];
                for (int i = 0; i < blockNames.length; i++) {
                    if (index == null) {
                        result.frames[i] = loadImage(blockNames[i], 3, null);
                    } else {
                        result.frames[i] = loadImage(blockNames[i], 3, index[i]);
                    }
                }
            }
        } else {
            result = Animation.load(key, blockNames, index);

            imageCache.put(new StringBuffer().append(key).append(index).toString(), result);
        }

        return result;
    }

    void clearView() {
        int i;

        // Each actor is released before the lists are emptied. actors2 entries are dropped without
        // release.
        for (i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).release();
        }

        actors.removeAllElements();
        actors2.removeAllElements();

        // Both the image and animation caches are cleared, so the next scene reloads everything.
        imageCache.clear();

        ResourceLoader.clearCache();
    }

    void drawYesNo(Graphics g) {
        leftText = rightText = null;
        // The 240x320 screen size is hard-coded here and in the soft-key layout.
        g.setClip(0, 0, 240, 320);
        int y = 320 - fontHeight;
        switch (state) {
            case 34:

                rightText = "是";
                leftText = "否";
                drawOutlinedText(g, leftText, 2, y - 5, 0xff00, 0, defaultFont);
                drawOutlinedText(g, rightText, 240 - defaultFont.stringWidth(rightText) - 2, y - 5, 0xff0000, 0, defaultFont);
                break;
        }
    }

    void drawSoftKeys(Graphics g) {
        int tempY;
        leftText = rightText = centerText = null;
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 33:
            case 101:
            case 108:
            case 109:
            case 111:
            case 112:
            case 126:
                rightText = "返回";
                break;
            case 7:
                rightText = "返回";
                break;
            case 15:
                if (BattleScene.sceneState == 2 || BattleScene.sceneState == 6 || BattleScene.sceneState == 18) {
                    rightText = "返回";
                } else {
                    rightText = null;
                }
                break;
            case 18:
                leftText = "菜单";
                rightText = "商城";
                if (!hasSeenTutorial) {
                    rightText = "";
                }

                if (bought) {
                    if (!autoAttack) centerText = "不遇敌已关闭";
                    else centerText = "不遇敌已开启";
                } else {
                    centerText = " ";
                }
                break;
            case 24:
            case 25:
                rightText = "继续";
                break;
            case 39:
                rightText = "返回";
                leftText = "确定";
                break;
            case 110:
            case 114:
            case 115:
                leftText = "确定";
                rightText = "返回";
                break;
            case 118:
                leftText = "激活";
                rightText = "取消";
                break;
            case 119:
                rightText = "继续";
                break;
        }
        tempY = 320 - fontHeight;
        // In battle the labels move up 35 pixels above the battle bar, except in the states that
        // use their own full-screen panels.
        if (inBattle && state != 126 && state != 110 && state != 114 && state != 115 && state != 39) {
            tempY = 320 - fontHeight - 35;
        }
        g.setColor(colorBlack);
        if (leftText != null)
            g.drawString(leftText, 2, tempY - 2, 20);
        // A black shadow is drawn first, one pixel right and down of the white text. A "返回" label
        // is shadowed only in states 114, 115 and 39, because elsewhere it is drawn by
        // drawBottomBar.
        if (rightText != null && (!rightText.equals("返回") || state == 114 || state == 115 || state == 39))
            g.drawString(rightText, 240 - defaultFont.stringWidth(rightText) - 2, tempY - 2, 20);
        g.setColor(colorWhite);
        if (leftText != null) {
            // Two outlined passes with offsets (0, -1) and (-1, 0) thicken the outline around the
            // label.
            drawOutlinedText(g, leftText, 3, tempY - 3, 0, -1, defaultFont);
            drawOutlinedText(g, leftText, 3, tempY - 3, -1, 0, defaultFont);
        }
        if (rightText != null) {
            if (rightText.equals("返回") && state != 110 && state != 114 && state != 115 && state != 39) {
                drawBottomBar(g);
            } else {
                drawOutlinedText(g, rightText, 240 - defaultFont.stringWidth(rightText) - 3, tempY - 3, 0, -1, defaultFont);
                drawOutlinedText(g, rightText, 240 - defaultFont.stringWidth(rightText) - 3, tempY - 3, -1, 0, defaultFont);
            }
        }
        if (centerText != null) {
            // Note the precedence: the expression is (240 - width) >> 1, which centres the text
            // horizontally.
            drawOutlinedText(g, centerText, 240 - defaultFont.stringWidth(centerText) >> 1, tempY - 3, -1, 0, defaultFont);
        }
    }

    void drawSides(Graphics g) {
        // The banner is drawn at two x positions, bgX1 and bgX2. This method does not move them.
        if (bannerImage2 == null) return;
        ResourceLoader.drawImage(g, bannerImage2, bgX1, 0, 0);

        ResourceLoader.drawImage(g, bannerImage2, bgX2, 0, 0);
    }
}
