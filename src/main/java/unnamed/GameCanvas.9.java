package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {
    public static int frameTimer;
    public static int pauseTimer;
    
    public Image bannerImage = null;
    public Image bgImage = null;
    boolean fadeOut = false;
    boolean confirmHeld = false;
    
    static byte prevState;
    public static byte state = -1;
    static boolean isBusy = false;
    static boolean isLocked = false;
    
    static boolean soundOn = false;

    int[] menuOffsets = {35, 88, 140};

    Image cursorImage = null;
    Image iconImage = null;

    public static boolean running = true;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static byte pageIndex; // UI index
    int cursor2;
    static int checksum = -1996496005;
    static int counter;
    int actionIndex;
    int blinkTimer;
    int cooldown;
    int elapsedTicks;
    int lineIndex;
    boolean isLoaded;
    int loadIndex;
    String[] dialogLines;
    

    private boolean hasPlayed;
    static Image frameTile;
    
    Dialog currentMap;
    static Actor player; 
    static Vector actors2 = new Vector();

    int cursor;
    static Random random = new Random();
    static String[] itemNames;
    static String[] equipNames;
    static int[][] characterStats = new int[4][11];
    byte charIndex;
    static byte[][] equipment = new byte[4][6];
    byte[] availableItems;
    static int[] itemCounts;
    GameState dialogBox;
    BattleScene battle;
    static Vector characters = new Vector();
    static String[] memberNames = {"伊恩", "艾咪", "阿雅", "杜克"};
    static int baseY = 40;
    
    // 物品和角色列表控件 
    static ListView itemMenu;
    static ListView memberMenu;   
    
    // 弹出信息框 
    static TextBox textBox;
    
    
    static int mainIndex = 0;
    
    static boolean pageActive = false;
    static boolean selectingItem = false;
    static boolean selectingSlot = false;
    static boolean showMainQuests = true;
    static int hoverIndex = 0;
    static int slotChoice = 0;
    int statCursor;
    int statOffset;
    public static String[] missionNames;
    public static String[] missionDescriptions;
    public static String[] activeQuests;
    public static String[] mission2Names;
    public static String[] mission2Descriptions;
    public static String[] selectedQuests;
    public static  int[] counters;
    
    public static  int[] extraCounters;
    public static int nameIndex = 0;
    public static TextBox hud;
    public Panel panel;

    

    // Applies keyboard navigation across the menu pages.
    void handleInput() {
        if (!pageActive) {
            if (isLeftPressed()) {
                // Page indices run 0..5 and wrap at both ends: left from 0 goes to 5, right from 5
                // goes to 0. Page 0 has no inner mode, so the action key only activates pages 1 to
                // 5.
                pageIndex = pageIndex == 0 ? 5 : --pageIndex;
                refreshMenu();
            } else if (isRightPressed()) {
                pageIndex = pageIndex == 5 ? 0 : ++pageIndex;
                refreshMenu();
            } else if (isAnyActionPressed() && pageIndex != 0) {
                pageActive = true;
                refreshMenu();
            } else if (isBackPressed()) {
                releaseImages();
                state = 18;
                // flip each actor's stored time between a timestamp and an elapsed span
                for (int idx = 0; idx < actors2.size(); idx++) {
                    Actor npc = (Actor) actors2.elementAt(idx);
                    // Applying this twice returns the original value, so the same expression both
                    // stops and resumes an actor's timer. Every path that leaves or re-enters this
                    // state must apply it exactly once per actor, or the stored value ends up as a
                    // timestamp where a span is expected, or the reverse.
                    npc.frozenSince = System.currentTimeMillis() - npc.frozenSince;
                }
            }

            switch (pageIndex) {
                case 0:
                case 1:
                case 2:
                    // Pages 0 to 2 show one party member at a time, so this key cycles charIndex
                    // through the party. It wraps back to 0 on reaching characters.size(), which
                    // keeps it a valid index for elementAt.
                    if (KeyInput.isPressed(11, true)) {
                        ++charIndex;
                        if (charIndex == characters.size()) {
                            charIndex = 0;
                        }
                    }
                    break;
            }
        } else {
            if (isBackPressed()) {
                // Back unwinds one level at a time: first the slot choice, then the item choice,
                // and only then does it leave the page. mainIndex is reset on every back press.
                mainIndex = 0;
                if (selectingItem) {
                    if (selectingSlot) {
                        selectingSlot = false;
                    } else {
                        selectingItem = false;
                    }
                } else {
                    pageActive = false;
                }
                if (pageIndex == 2) {
                    // Leaving or backing out of page 2 resets the skill list scroll, so reopening
                    // it starts at the top.
                    statOffset = 0;
                    statCursor = 0;
                }
            }

            switch (pageIndex) {
                case 1: // equipment page
                    if (!selectingItem) {
                        // choose target slot
                        if (isLeftPressed()) {
                            // hoverIndex wraps over 0..3, so only the first four of the six
                            // equipment columns per member are reachable here.
                            hoverIndex = hoverIndex < 1 ? 3 : --hoverIndex;
                            refreshMenu();
                        }
                        if (isRightPressed()) {
                            hoverIndex = hoverIndex > 2 ? 0 : ++hoverIndex;
                            refreshMenu();
                        }
                        if (isAnyActionPressed()) {
                            selectingItem = true;
                            refreshMenu();
                        }
                        break;
                    }

                    if (selectingSlot) {
                        if (isUpPressed()) {
                            // slotChoice wraps over 0..2, matching the three cases below: 0
                            // unequips, 1 equips the selected list item, 2 cancels.
                            slotChoice = slotChoice < 1 ? 2 : --slotChoice;
                        }
                        if (isDownPressed()) {
                            slotChoice = slotChoice > 1 ? 0 : ++slotChoice;
                        }
                        if (isAnyActionPressed()) {
                            selectingSlot = false;
                            // equipment and characterStats are indexed by memberId, not by party
                            // position. charIndex only selects an entry in characters.
                            int memberId = ((CharacterData) characters.elementAt(charIndex)).memberId;
                            switch (slotChoice) {
                                case 0:
                                    if (equipment[memberId][hoverIndex] != -1) {
                                        // The old item's stats are removed before the slot is
                                        // cleared, so the member's totals never still count an
                                        // item that is no longer worn.
                                        addStats(memberId, equipment[memberId][hoverIndex], -1);
                                        equipment[memberId][hoverIndex] = -1;
                                    } else {
                                        dialogBox.showMessage("无装备可卸下", 0, true, false);
                                    }
                                    break;
                                case 1:
                                    if (availableItems != null) {
                                        // The equip check compares stat 8 of the member with
                                        // property 6 of the item. When it fails, nothing changes.
                                        if (characterStats[memberId][8] >= getStat(availableItems[itemMenu.selectedIndex], 6)) {
                                            if (equipment[memberId][hoverIndex] != -1) {
                                                addStats(memberId, equipment[memberId][hoverIndex], -1);
                                                equipment[memberId][hoverIndex] = -1;
                                            }
                                            // This call runs after the slot may already have been
                                            // set to -1 above. It passes itemMenu.selectedIndex as
                                            // the third argument, while the calls around it pass 1
                                            // and -1.
                                            addStats(memberId, equipment[memberId][hoverIndex], itemMenu.selectedIndex);
                                            equipment[memberId][hoverIndex] = availableItems[itemMenu.selectedIndex];
                                            addStats(memberId, availableItems[itemMenu.selectedIndex], 1);
                                        } else {
                                            dialogBox.showMessage("等级不足无法装备", 0, true, false);
                                        }
                                        break;
                                    } else {
                                        selectingSlot = false;
                                    }
                                    break;
                                case 2:
                                    selectingSlot = false;
                                    break;
                            }
                            // After any choice, the candidate list is rebuilt so the counts and
                            // the unequip entry stay current. The list always holds at least the
                            // unequip entry, which is why itemMenu.open never receives an empty
                            // array.
                            availableItems = findAvailableSlots(hoverIndex);
                            if (availableItems != null) {
                                // The list holds one more entry than the number of candidates.
                                // Index 0 is the unequip entry, so candidate i appears at position
                                // i+1. For example, two candidates give "卸下装备", "name*count",
                                // "name*count".
                                String[] list = new String[availableItems.length + 1];
                                for (int i = 0; i < list.length - 1; i++) {
                                    if (i == 0) {
                                        list[0] = "卸下装备";
                                    }
                                    list[i + 1] = new StringBuffer().append(itemNames[availableItems[i]]).append("*").append(itemCounts[availableItems[i]]).toString();
                                }
                                itemMenu.open(null, list, 24, 22, 4, 1, 75, 2);
                            } else {
                                String[] list = new String[1];
                                list[0] = "卸下装备";
                                itemMenu.open(null, list, 24, 22, 4, 1, 75, 2);
                            }
                        }
                        break;
                    }

                    // While an item is being chosen but no slot choice is open, the item menu is
                    // reset and the stats text is redrawn on every call. Pressing action then
                    // opens the three-way choice with the first option selected.
                    itemMenu.reset();
                    refreshMenu();
                    if (isAnyActionPressed()) {
                        selectingSlot = true;
                        slotChoice = 0;
                    }
                    break;
                    
                case 2: {
                    int memberId = ((CharacterData) characters.elementAt(charIndex)).memberId;
                    if (isUpPressed()) {
                        if (statCursor == 0) {
                            // Moving up from the first entry wraps to the last entry,
                            // learnedCounts[memberId]. The scroll offset jumps to that entry's
                            // page of four. For example, a count of 9 gives offset 2.
                            statOffset = battle.learnedCounts[memberId] / 4;
                        } else if (statCursor % 4 == 0 && statOffset >= 0) {
                            statOffset--;
                        }
                        statCursor--;
                        // statCursor ranges over 0..learnedCounts[memberId] inclusive, which is
                        // one more position than the count.
                        statCursor = statCursor < 0 ? battle.learnedCounts[memberId] : statCursor;
                        refreshMenu();
                    } else if (isDownPressed()) {
                        if (statCursor == battle.learnedCounts[memberId]) {
                            // Moving down from the last entry wraps to 0 and resets the scroll.
                            // Crossing a multiple of four advances the scroll by one page.
                            statOffset = 0;
                        } else if ((statCursor + 1) % 4 == 0) {
                            statOffset++;
                        }
                        statCursor++;
                        statCursor = statCursor > battle.learnedCounts[memberId] ? 0 : statCursor;
                        refreshMenu();
                    }
                    break;
                }
                case 3: // item page
                    if (!selectingItem) {
                        itemMenu.handleKeys();
                        if (isAnyActionPressed()) {
                            byte[] bagItems = findEligibleIds();
                            // Item id 49 is refused before the target picker opens, and the method
                            // returns at once, so no member list is shown.
                            if (bagItems != null && bagItems[itemMenu.selectedIndex] == 49) {// 不能使用的物品
                                dialogBox.showMessage("任务物品，不能使用", 0, true, false);
                                return;
                            }
                            selectingItem = true;
                            // The target picker lists party members in party order, named through
                            // memberId.
                            String[] list = new String[characters.size()];
                            for (int idx = 0; idx < characters.size(); idx++) {
                                list[idx] = memberNames[((CharacterData) characters.elementAt(idx)).memberId];
                            }
                            memberMenu.open(null, list, 5, 5, 1, 1, 5, 50);
                        }
                        break;
                    }

                    memberMenu.handleKeys();
                    if (isAnyActionPressed()) {
                        // The effect goes to the member at charIndex, not to the entry picked in
                        // memberMenu. When the bag is empty, the item mode stays active and only
                        // the message is shown.
                        int memberId = ((CharacterData) characters.elementAt(charIndex)).memberId;
                        byte[] bagItems = findEligibleIds();
                        if (bagItems == null) {
                            dialogBox.showMessage("穷人，包里没有道具可以吃了。", 0, true, false);
                            break;
                        }
                        byte selectedItem = bagItems[itemMenu.selectedIndex];
                        applyItemEffect(memberId, selectedItem);
                        selectingItem = false;
                        refreshMenu();
                        dialogBox.showMessage(new StringBuffer().append(memberNames[memberId]).append("使用了").append(itemNames[selectedItem]).toString(), 0, true, false);
                    }
                    break;
                case 4: // quest page
                    if (isLeftPressed()) {
                        showMainQuests = true;
                        refreshMenu();
                    } else if (isRightPressed()) {
                        showMainQuests = false;
                        refreshMenu();
                    }
                    itemMenu.handleKeys();
                    break;
                case 5:
                    if (isUpPressed()) {
                        // The main menu options wrap over 0..5, one for each case in the switch
                        // below.
                        mainIndex = mainIndex == 0 ? 5 : --mainIndex;
                    } else if (isDownPressed()) {
                        mainIndex = mainIndex == 5 ? 0 : ++mainIndex;
                    } else if (isAnyActionPressed()) {
                        switch (mainIndex) {
                            case 0: 
                                releaseImages();
                                state = 18;
                                for (int idx = 0; idx < actors2.size(); idx++) {
                                    Actor npc = (Actor) actors2.elementAt(idx);
                                    npc.frozenSince = System.currentTimeMillis() - npc.frozenSince;
                                }
                                break;
                            case 1:
                                showRoleMenu();
                                break;
                            case 2:
                                showNameMenu();
                                // This path also toggles every actor's stored time, just like the
                                // back key. Whatever undoes it must toggle them once more.
                                for (int idx = 0; idx < actors2.size(); idx++) {
                                    Actor npc = (Actor) actors2.elementAt(idx);
                                    npc.frozenSince = System.currentTimeMillis() - npc.frozenSince;
                                }
                                break;
                            case 3:
                                enableHelp();
                                break;
                            case 4:
                                dialogLines = wrapText(helpTexts[0], 120);
                                actionIndex = 0;
                                isLoaded = false;
                                loadIndex = 0;
                                state = 4;
                                hasPlayed = false;
                                break;
                            case 5:
                                // The state is saved before switching to 39 so that it can be
                                // restored on return.
                                prevState = state;
                                state = 39;
                                break;
                        }
                    }
                    break;
            }
        }
    }
    
    public static void createRandomLabel() {
        // Math.abs is applied after the %, so the result always lies in 0..tipTexts.length-1.
        // Integer.MIN_VALUE cannot reach abs here because the remainder is already smaller in
        // magnitude than the length.
        nameIndex = Math.abs(random.nextInt() % tipTexts.length);
        hud = null;
        hud = new TextBox(tipTexts[nameIndex],200, 150, defaultFont.getHeight(),1, defaultFont);
    }

    /**
     * Rebuilds the menu contents and the side text for the current page. It must run after any
     * change to pageIndex, hoverIndex, selectingItem or showMainQuests, since drawing reads what
     * it opens.
     */
    void refreshMenu() {

        switch (pageIndex) {
            case 1: // 装备选择页面
                if (!selectingItem) {
                    int memberId = ((CharacterData) characters.elementAt(charIndex)).memberId;
                    // 动态绘制出装备的属性
                    if (equipment[memberId][hoverIndex] != -1) {
                        textBox.show(equipNames[equipment[memberId][hoverIndex]],70, 50, defaultFont.getHeight(),1, defaultFont);
                    } else {
                        textBox.show(" ",70, 50, defaultFont.getHeight(),1, defaultFont);
                    }
                    // This list has the same layout as the one in handleInput: unequip first, then
                    // the candidates shifted by one.
                    availableItems = findAvailableSlots(hoverIndex);
                    if (availableItems != null) {
                        String[] list = new String[availableItems.length + 1];
                        for (int i = 0; i < list.length - 1; i++) {
                            if (i == 0) {
                                list[0] = "卸下装备";
                            }
                            list[i + 1] = new StringBuffer().append(itemNames[availableItems[i]]).append("*").append(itemCounts[availableItems[i]]).toString();
                        }
                        itemMenu.open(null, list, 24, 22, 4, 1, 75, 2);
                    } else {
                        String[] list = new String[1];
                        list[0] = "卸下装备";
                        itemMenu.open(null, list, 24, 22, 4, 1, 75, 2);
                    }
                }

                if (selectingItem) {
                    availableItems = findAvailableSlots(hoverIndex);
                    if (availableItems != null) {
                        // The candidate array is indexed directly with itemMenu.selectedIndex
                        // here, even though the menu has the unequip entry at position 0.
                        textBox.show(equipNames[availableItems[itemMenu.selectedIndex]], 70, 50, defaultFont.getHeight(),1, defaultFont);
                    }
                }
                break;
            case 3: // item page
                // An empty bag still opens a one-entry menu, so itemMenu always has a valid
                // selection.
                byte[] bagItems = findEligibleIds();
                if (bagItems != null) {
                    String[] tmpList = new String[bagItems.length];
                    for (int i = 0; i < tmpList.length; i++) {
                        tmpList[i] =  itemNames[bagItems[i]];
                    }
                    itemMenu.open(null, tmpList, 15, baseY + 102, 4, 1, 78, 2);
                } else {
                    String[] tmpList = {"没有道具"};
                    itemMenu.open(null, tmpList, 15, baseY + 102, 4, 1, 78, 2);
                }
                textBox.show("   ",70, 50, defaultFont.getHeight(),1, defaultFont);
                break;
            case 4: // quest page
                selectedQuests = null;
                if (showMainQuests) {
                    int count = 0;
                    // Any nonzero counter counts toward the size of the list. The name loop below
                    // only fills entries whose value is 1 or 2, so any other nonzero value would
                    // leave a null slot at the end.
                    for (int i = 0; i < counters.length; i++) {
                        if (counters[i] != 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        String[] list = new String[1];
                        list[0] = "没有任务";
                        itemMenu.open(null, list, 22, 5, 7, 1, 80, 0);
                        break;
                    }
                    else {
                        String[] list = new String[count];
                        int filled = 0;
                        for (int i = 0; i < counters.length; i++) {
                            if (counters[i] == 1) {
                                list[filled] = missionNames[i];
                                filled++;
                            }
                            if (counters[i] == 2) {
                                list[filled] = missionNames[i];
                                filled++;
                            }
                        }

                        // The descriptions follow the same filter and order as the names, so an
                        // index into itemMenu also selects the matching description.
                        activeQuests = null;
                        activeQuests = new String[count];
                        int descIndex = 0;
                        for (int i = 0; i < counters.length; i++) {
                            if (counters[i] != 0) {
                                activeQuests[descIndex] = missionDescriptions[i];
                                descIndex++;
                            }
                        }
                        itemMenu.open(null, list, 22, 5, 7, 1, 80, 0);
                        // The selection starts on the last listed quest.
                        itemMenu.selectedIndex = count - 1;
                        itemMenu.scrollToSelected();
                    }
                } else {
                    int count = 0;
                    for (int i = 0; i < extraCounters.length; i++) {
                        if (extraCounters[i] != 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        String[] list = new String[1];
                        list[0] = "没有任务";
                        itemMenu.open(null, list, 22, 5, 7, 1, 80, 0);
                    }  else {
                        String[] list = new String[count];
                        int filled = 0;
                        for (int i = 0; i < extraCounters.length; i++) {
                            if (extraCounters[i] == 1) {
                                list[filled] = mission2Names[i];
                                filled++;
                            }
                            if (extraCounters[i] == 2) {
                                list[filled] = mission2Names[i];
                                filled++;
                            }
                        }
                        // The side quest branch mirrors the main one, using extraCounters and the
                        // mission2 arrays, and fills selectedQuests instead of activeQuests.
                        selectedQuests = null;
                        selectedQuests = new String[count];
                        int descIndex = 0;
                        for (int i = 0; i < extraCounters.length; i++) {
                            if (extraCounters[i] != 0) {
                                selectedQuests[descIndex] = mission2Descriptions[i];
                                descIndex++;
                            }
                        }
                        itemMenu.open(null, list, 22, 5, 7, 1, 80, 0);
                        itemMenu.selectedIndex = count - 1;
                        itemMenu.scrollToSelected();
                    }
                }
                break;
            case 5:
                // Entering the main page always resets the highlighted option to the first one.
                mainIndex = 0;
                break;
        }
    }

    // Probes the map around the player; returns 0/1 (up/down) when facing 2 or 3,
    // 2/3 (left/right) when facing 0 or 1, and -1 if no side is free.
    int getCollisionSide() {
        int farBefore = 0;
        int nearBefore = 0;
        int farAfter = 0;
        int nearAfter = 0;
        int centerFarBefore = 0;
        int centerNearBefore = 0;
        int centerFarAfter = 0;
        int centerNearAfter = 0;
        int reach = 32;
        // Facing values 0 and 1 probe along a row, facing 2 and 3 probe along a column, and any
        // other value returns -1. A side counts as free only when both the near point (reach/2 =
        // 16 px) and the far point (reach = 32 px) are free, on both the center line and the
        // offset line.
        if (player.facing != 0 && player.facing != 1) {
            if (player.facing != 2 && player.facing != 3) {
                return -1;
            }
            boolean sideFarUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.facing == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 - reach);
            boolean sideNearUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.facing == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 - reach / 2);
            boolean sideFarDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.facing == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 + reach);
            boolean sideNearDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.facing == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 + reach / 2);
            boolean centerFarUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - reach);
            boolean centerNearUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - reach / 2);
            boolean centerFarDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + reach);
            boolean centerNearDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + reach / 2);
            // Up is tested before down, so when both are free, 0 wins. Likewise left (2) wins over
            // right (3) below.
            if (sideFarUp && centerFarUp && sideNearUp && centerNearUp) {
                return 0;
            }
            if (sideFarDown && centerFarDown && sideNearDown && centerNearDown) {
                return 1;
            }
            return -1;
        }
        // Facing 0 offsets the row by -16 px in y and facing 1 by +16 px, both measured from the
        // sprite's center.
        boolean rowFarLeft = currentMap.isFreeAt(player.posX + player.sprite.width / 2 - reach, player.posY + player.sprite.height / 2 - (player.facing == 0 ? reach / 2 : -reach / 2));
        boolean rowNearLeft = currentMap.isFreeAt(player.posX + player.sprite.width / 2 - reach / 2, player.posY + player.sprite.height / 2 - (player.facing == 0 ? reach / 2 : -reach / 2));
        boolean rowFarRight = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + reach, player.posY + player.sprite.height / 2 - (player.facing == 0 ? reach / 2 : -reach / 2));
        boolean rowNearRight = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + reach / 2, player.posY + player.sprite.height / 2 - (player.facing == 0 ? reach / 2 : -reach / 2));
        boolean centerFarLeft = currentMap.isFreeAt(player.posX + player.sprite.width / 2 - reach, player.posY + player.sprite.height / 2);
        boolean centerNearLeft = currentMap.isFreeAt(player.posX + player.sprite.width / 2 - reach / 2, player.posY + player.sprite.height / 2);
        boolean centerFarRight = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + reach, player.posY + player.sprite.height / 2);
        boolean centerNearRight = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + reach / 2, player.posY + player.sprite.height / 2);
        if (rowFarLeft && centerFarLeft && rowNearLeft && centerNearLeft) {
            return 2;
        }
        if (rowFarRight && centerFarRight && rowNearRight && centerNearRight) {
            return 3;
        }
        return -1;
    }

    public void openMainMenu() {
        loadImages2();
        pageIndex = 5;
        refreshMenu();
    }

    static void drawTiledBorder(Graphics g, Image src, int x, int y, int width, int height, boolean flag) {
        // The source image holds two tiles side by side: the corner on the left and the edge on
        // the right. Each tile is half the image wide.
        int tileWidth = src.getWidth() / 2;
        int tileHeight = src.getHeight();
        // Nothing is drawn unless the box is larger than one tile in both directions. The edge
        // loops start at 1, and integer division leaves any remainder uncovered until the corners
        // are drawn over the ends.
        if (width > tileWidth && height > tileHeight) {
            for (int i = 1; i < width / tileWidth; i++) {
                //上下边
                Draw.drawRegion(g, src, tileWidth, 0, tileWidth, tileHeight, 0, x + tileWidth * i, y);
                Draw.drawRegion(g, src, tileWidth, 0, tileWidth, tileHeight, 3, x + tileWidth * i, y + height - tileHeight);
            }
            for (int i = 1; i < height / tileHeight; i++) {
                //左右边
                Draw.drawRegion(g, src, tileWidth, 0, tileWidth, tileHeight, 6, x, y + tileHeight * i);
                Draw.drawRegion(g, src, tileWidth, 0, tileWidth, tileHeight, 5, x + width - tileWidth, y + tileHeight * i);
            }
            //四个角
            Draw.drawRegion(g, src, 0, 0, tileWidth, tileHeight, 0, x, y);
            Draw.drawRegion(g, src, 0, 0, tileWidth, tileHeight, 2, x + width - tileWidth, y);
            Draw.drawRegion(g, src, 0, 0, tileWidth, tileHeight, 1, x, y + height - tileHeight);
            Draw.drawRegion(g, src, 0, 0, tileWidth, tileHeight, 3, x + width - tileWidth, y + height - tileHeight);
            // The extra frameTile pieces are placed at the two bottom corners, the second one
            // drawn with transform 2.
            if (flag) {
                Draw.drawRegion(g, frameTile, 0, 0, frameTile.getWidth(), frameTile.getHeight(), 0, x, y + height - frameTile.getHeight());
                Draw.drawRegion(g, frameTile, 0, 0, frameTile.getWidth(), frameTile.getHeight(), 2, x + width - frameTile.getWidth(), y + height - frameTile.getHeight());
            }
        }
    }

}
