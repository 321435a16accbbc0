package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
        extends FullCanvas
        implements Renderable, Runnable {
    public Image bannerImage = null;
    public Image bgImage = null;
    int baseDelay = 200;
    boolean fadeOut = false;
    boolean confirmHeld = false;

    static byte prevState;
    public static byte state = -1;
    static boolean isBusy = false;
    static boolean isLocked = false;
    static boolean soundOn = false;

    Image cursorImage = null;

    public static boolean musicOn = true;

    public static boolean running = true;


    int cursor2;


    int actionIndex;

    int cursorY;

    int loadIndex;

    String saveName;
    String hudText;
    public static int selectedIndex2;

    static boolean showIntro = true;


    int offsetX;

    int offsetY;
    int slotCount;

    public static int camY;


    static int stepCount = 0;

    Dialog currentMap;

    static Actor player;

    static Vector actors = new Vector();

    static int cameraX;

    static int cameraY;
    String mapName;


    static boolean inputBlocked;
    int resetX;
    int resetY;

    int heroX;
    int cursor;
    byte heroFace;

    int anchorX;
    int anchorY;

    static int[][] characterStats = new int[4][11];

    static long[][] expBars = new long[4][2];

    boolean[][] flags;
    int gold;
    static byte[][] equipment = new byte[4][6];

    static int[] counts;

    static int[] itemCounts;

    static byte[] itemCurrency;

    static int[] keyList;

    int phase;

    Image[] tileImages;

    boolean isEnding;

    static int nextItemId = 0;

    GameState dialogBox;

    BattleScene battle;

    boolean pendingSave;

    boolean autoplay;

    int tick;

    static boolean keyPending = false;

    int lastKey;


    static Vector characters = new Vector();

    static Vector subList = new Vector();

    public static boolean hasSnapshot = false;


    static boolean inMenu = false;

    public static int[] counters;

    public static int[] extraCounters;

    public static boolean autoAttack = false;

    public static boolean isReady = true;

    public static boolean isDrawingOverlay = false;
    int savedScore;
    int idleTicks;

    /**
     * Resets the shared session state. After that it either builds a new game or loads a slot. The
     * vectors are cleared here because loadGame appends to them.
     */
    void beginGame(boolean continueGame, int slot) {
        autoAttack = false;
        inMenu = false;
        state = 2;
        stepCount = 0;
        this.dialogBox.continued = continueGame;
        characters.removeAllElements();
        subList.removeAllElements();
        cameraY = 0;
        cameraX = 0;
        int count = 0;
        int i;
        // Collects ids 33 to 47 whose stat 4 is zero. keyList keeps its previous contents when
        // none match.
        for (i = 33; i <= 47; i++) {
            if (getStat(i, 4) == 0) {
                itemCurrency[count] = (byte) i;
                count++;
            }
        }
        if (count > 0) {
            keyList = new int[count];
            for (i = 0; i < count; i++)
                keyList[i] = itemCurrency[i];
        }
        this.dialogBox.reset();
        if (!continueGame) {
            player = new Actor(0);
            player.actionState = 0;
            CharacterData hero = new CharacterData();
            hero.id = 0;
            characters.addElement(hero);
            subList.addElement(hero);
            pendingSave = false;
            autoplay = false;

            nextItemId = 1;


            for (i = 0; i < 4; i++) {
                // Index 0 mirrors 6 and index 1 mirrors 7, so current values start at their
                // maxima. Level (index 8) starts at 1.
                characterStats[i][6] = characterStats[i][0] = getStatBase(i, 2);


                characterStats[i][7] = characterStats[i][1] = getStatBase(i, 3);


                characterStats[i][2] = getStatBase(i, 4);


                characterStats[i][3] = getStatBase(i, 5);


                characterStats[i][4] = getStatBase(i, 6);


                characterStats[i][9] = getStatBase(i, 7);


                characterStats[i][10] = getStatBase(i, 8);
                characterStats[i][8] = 1;
                characterStats[i][5] = 0;
            }


            for (i = 0; i < expBars.length; i++) {
                expBars[i][0] = 0L;
                // expBars[i][1] is the requirement; it starts at 1 so it is never zero before the
                // first level-up.
                expBars[i][1] = 1L;
            }


            for (i = 0; i < 4; i++) {
                for (int j = 0; j < BattleScene.tickCount; j++)
                    this.battle.skillTable[i][j] = -1;
                this.battle.learnedCounts[i] = -1;
            }


            for (i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++)
                    equipment[i][j] = -1;
            }
            for (i = 0; i < 4; i++) {
                for (int j = 0; j < BattleScene.tickCount; j++)
                    this.flags[i][j] = false;
            }

            for (i = 0; i < counters.length; i++)
                counters[i] = 0;
            for (i = 0; i < extraCounters.length; i++) {
                extraCounters[i] = 0;
            }

            this.gold = 5500;

            counts = null;
            itemCounts = null;

            // Inventory arrays are reallocated at slotCount length. loadGame depends on this
            // length.
            counts = new int[this.slotCount];
            itemCounts = new int[this.slotCount];

            this.battle.learnSkill(0, (byte) 25, false);

            this.dialogBox.runScript("/start.s");
        } else {
            loadGame(slot);
        }

        this.dialogBox.activate();

        GameState.setValue("key", 1);

        GameState.setValue("isST", savedScore);


        // A positive savedScore skips the intro.
        if (savedScore > 0) {
            System.out.println("读档");


            showIntro = false;
        }
    }

    /**
     * Restores a slot written by saveGame, reading fields in exactly the written order. The
     * characters and subList vectors are appended to, not cleared, so the caller must empty them
     * first, as beginGame does. An empty or missing store only sets GameState.mode to 3. Any
     * exception is swallowed and leaves state partly loaded.
     */
    void loadGame(int slot) {
        try {
            RecordStore m_RecordStore =
                    RecordStore.openRecordStore(new StringBuffer().append("huanjing").append(slot).toString(), true);


            if (m_RecordStore.getNumRecords() > 0) {


                GameState.mode = 5;
                GameState.eventQueue.removeAllElements();
                Memory.collect();
                this.dialogBox.displayText = " ";
                refreshScreen();

                byte[] data = m_RecordStore.getRecord(1);


                ByteArrayInputStream byteArrayInputStream =
                        new ByteArrayInputStream(data);

                DataInputStream dataInputStream =
                        new DataInputStream(byteArrayInputStream);

                this.saveName = dataInputStream.readUTF();
                this.hudText = this.saveName;
                int count = dataInputStream.readInt();
                int i;
                for (i = 0; i < count; i++) {
                    CharacterData character = new CharacterData();
                    character.id = dataInputStream.readInt();
                    characters.addElement(character);
                }

                count = dataInputStream.readInt();
                for (i = 0; i < count; i++) {
                    CharacterData character = new CharacterData();
                    character.id = dataInputStream.readInt();
                    subList.addElement(character);
                }

                // The count comes from the save, not from GameState.valueCount, so a save holding
                // more values than the array can take throws and aborts the load.
                short storedValues = dataInputStream.readShort();

                for (i = 0; i < storedValues; i++)
                    GameState.values[i] = dataInputStream.readInt();

                // The first character in the party decides which actor the player becomes, so a
                // save with an empty party throws here.
                i = ((CharacterData) characters.elementAt(0)).id;


                player = new Actor(i);
                player.actionState = 0;


                cameraX = dataInputStream.readShort();


                cameraY = dataInputStream.readShort();


                player.posX = dataInputStream.readShort();


                player.posY = dataInputStream.readShort();


                player.facing = dataInputStream.readByte();


                this.resetX = cameraX;
                this.resetY = cameraY;


                this.mapName = dataInputStream.readUTF();


                this.gold = dataInputStream.readInt();


                // The counts array is read at its current length, which beginGame sets from
                // slotCount, so slotCount must match the value used when saving.
                for (i = 0; i < counts.length; i++)
                    counts[i] = dataInputStream.readInt();


                for (i = 0; i < 4; i++) {


                    for (int k = 0; k < 6; k++) {
                        equipment[i][k] = dataInputStream.readByte();
                    }

                    // Each skill byte is followed by its flag boolean, matching the interleaved
                    // order written in saveGame.
                    for (int j = 0; j < BattleScene.tickCount; j++) {
                        this.battle.skillTable[i][j] = dataInputStream.readByte();
                        this.flags[i][j] = dataInputStream.readBoolean();
                    }

                    this.battle.learnedCounts[i] = dataInputStream.readByte();


                    // saveGame writes characterStats[i].length ints and expBars[i].length longs,
                    // so these fixed 11 and 2 must stay equal to those array sizes.
                    for (int j = 0; j < 11; j++) {
                        characterStats[i][j] = dataInputStream.readInt();
                    }

                    for (int j = 0; j < 2; j++) {
                        expBars[i][j] = dataInputStream.readLong();
                    }
                }

                this.offsetX = dataInputStream.readInt();


                this.offsetY = dataInputStream.readInt();


                for (i = 0; i < counters.length; i++) {
                    counters[i] = dataInputStream.readInt();
                }
                for (i = 0; i < extraCounters.length; i++) {
                    extraCounters[i] = dataInputStream.readInt();
                }

                this.heroX = player.posX;
                this.cursor = player.posY;
                this.heroFace = player.facing;
                this.anchorX = this.offsetX;
                this.anchorY = this.offsetY;


                // The map script is run before the streams are closed. GameState.mode goes back to
                // 3 only after a successful read.
                this.dialogBox.runScript(this.mapName);


                dataInputStream.close();
                dataInputStream = null;
                byteArrayInputStream = null;
                data = null;
                m_RecordStore.closeRecordStore();
                m_RecordStore = null;
                Memory.collect();
                GameState.mode = 3;
            } else {
                GameState.mode = 3;
                m_RecordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same field order that loadGame reads back, one record per slot in the store
     * "huanjing" plus the slot number. Any change to a field's type, count or order must be made
     * in both methods, or older saves will misread from that point on. Slot 2 stores a completion
     * label in place of the HUD text. Any exception is only printed, and the "saved" message is
     * shown anyway.
     */
    public void saveGame(int slot) {
        System.out.println("sadsadsa");

        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();


            DataOutputStream dataOutputStream =
                    new DataOutputStream(byteArrayOutputStream);

            if (slot == 2) {
                // Completion percentage out of 92, using integer math; for example, 46 gives
                // "50%".
                dataOutputStream.writeUTF("完成度 " + GameState.getValue("ST") * 100 / 92 + "%");
            } else {
                dataOutputStream.writeUTF(this.hudText);
            }


            int size = characters.size();


            dataOutputStream.writeInt(size);
            int i;
            for (i = 0; i < size; i++) {
                dataOutputStream.writeInt(((CharacterData) characters.elementAt(i)).id);
            }


            size = subList.size();


            dataOutputStream.writeInt(size);
            for (i = 0; i < size; i++) {
                dataOutputStream.writeInt(((CharacterData) subList.elementAt(i)).id);
            }


            dataOutputStream.writeShort(GameState.valueCount);


            for (i = 0; i < GameState.valueCount; i++) {
                dataOutputStream.writeInt(GameState.values[i]);
            }


            // Positions are written as shorts, so values outside -32768 to 32767 wrap.
            dataOutputStream.writeShort(cameraX);


            dataOutputStream.writeShort(cameraY);


            dataOutputStream.writeShort(player.posX);


            dataOutputStream.writeShort(player.posY);


            dataOutputStream.writeByte(player.facing);


            dataOutputStream.writeUTF(this.mapName);


            dataOutputStream.writeInt(this.gold);


            for (i = 0; i < counts.length; i++) {
                dataOutputStream.writeInt(counts[i]);
            }


            for (i = 0; i < 4; i++) {


                for (int m = 0; m < 6; m++) {
                    dataOutputStream.writeByte(equipment[i][m]);
                }

                for (int j = 0; j < BattleScene.tickCount; j++) {
                    dataOutputStream.writeByte(this.battle.skillTable[i][j]);
                    dataOutputStream.writeBoolean(this.flags[i][j]);
                }
                dataOutputStream.writeByte(this.battle.learnedCounts[i]);


                for (int j = 0; j < (characterStats[i]).length; j++) {
                    dataOutputStream.writeInt(characterStats[i][j]);
                }


                for (int j = 0; j < (expBars[i]).length; j++) {
                    dataOutputStream.writeLong(expBars[i][j]);
                }
            }


            dataOutputStream.writeInt(this.offsetX);


            dataOutputStream.writeInt(this.offsetY);


            for (i = 0; i < counters.length; i++)
                dataOutputStream.writeInt(counters[i]);
            for (i = 0; i < extraCounters.length; i++) {
                dataOutputStream.writeInt(extraCounters[i]);
            }

            RecordStore m_RecordStore = RecordStore.openRecordStore(new StringBuffer().append("huanjing").append(slot).toString(), true);


            byte[] data = byteArrayOutputStream.toByteArray();


            // The store holds a single record: id 1 is overwritten when it exists, otherwise it is
            // created.
            if (m_RecordStore.getNumRecords() > 0) {
                m_RecordStore.setRecord(1, data, 0, data.length);
            } else {
                m_RecordStore.addRecord(data, 0, data.length);
            }


            m_RecordStore.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogBox.showMessage("游戏已保存", 800, true, false);
    }

    /**
     * Opening with create=true means checking a slot also creates an empty store for it. An
     * exception reports false.
     */
    boolean hasSave(int slot) {
        boolean isExist = false;
        try {
            RecordStore m_RecordStore = RecordStore.openRecordStore(new StringBuffer().append("huanjing").append(slot).toString(), true);


            if (m_RecordStore.getNumRecords() > 0) {
                isExist = true;
            } else {
                isExist = false;
            }


            m_RecordStore.closeRecordStore();
        } catch (Exception e) {
        }

        return isExist;
    }

    /**
     * Turning autoplay on adds 2 to the player's speed each time it is called, and turning it off
     * does not subtract it. Repeated calls accumulate.
     */
    public void setAutoPlay(boolean on) {
        if (on) {
            autoAttack = true;
            autoplay = true;
            this.idleTicks = 0;
            this.player.resetAction();
            this.player.speed += 2;
        } else {
            this.idleTicks = 0;


            autoAttack = false;
            autoplay = false;
            this.player.resetAction();
        }
    }

    /**
     * Cost of the next level, based on the level in characterStats[charIndex][8]. Fixed values sit
     * at levels 0, 1, 9, 19 and 29. Between them, the formulas use integer division and rise
     * steeply as the divisor shrinks. For example, level 5 gives 120*7/5+400 = 568, and level 18
     * gives 1200*21/2+700 = 13300. Level 51 makes the last divisor zero and throws
     * ArithmeticException, and higher levels give negative costs.
     */
    long computeUpgradeCost(int charIndex) {
        long cost;
        if (characterStats[charIndex][8] == 0) {
            cost = 100L;
        } else if (characterStats[charIndex][8] == 1) {
            cost = 300L;
        } else if (characterStats[charIndex][8] < 9) {
            cost = 120 * (characterStats[charIndex][8] + 2) / (10 - characterStats[charIndex][8]) + 400;
        } else if (characterStats[charIndex][8] == 9) {
            cost = 1300L;
        } else if (characterStats[charIndex][8] < 19) {
            cost = 1200 * (characterStats[charIndex][8] + 3) / (20 - characterStats[charIndex][8]) + 700;
        } else if (characterStats[charIndex][8] == 19) {
            cost = 15500L;


        } else if (characterStats[charIndex][8] < 29) {
            cost = 4000 * characterStats[charIndex][8] / (30 - characterStats[charIndex][8]) + 1000;
        } else if (characterStats[charIndex][8] == 29) {
            cost = 170000L;
        } else if (characterStats[charIndex][8] <= 49) {
            cost = 20000 * (characterStats[charIndex][8] + 10) / (50 - characterStats[charIndex][8]) + 10000;
        } else {
            cost = 80000 * (characterStats[charIndex][8] + 10) / (51 - characterStats[charIndex][8]) + 10000;


        }


        return cost;
    }


    /**
     * Equipment in slots 0 to 4 is removed before the stats are scaled and put back afterwards, so
     * only base stats grow. Slot 5 is not touched. Each stat is multiplied by bonus/base using
     * integer division, so growth truncates; for example, 50*104/100 = 52. From level 60 on, every
     * bonus stays 0, so the scaled stats become 0. Below level 40, a charIndex other than 0 to 5
     * also leaves them at 0.
     */
    void upgradeStat(int charIndex) {
        expBars[charIndex][1] = computeUpgradeCost(charIndex);
        expBars[charIndex][0] = 0L;
        characterStats[charIndex][8] = characterStats[charIndex][8] + 1;

        int[] bonus = new int[7];
        int i;
        for (i = 0; i < 5; i++) {
            addStats(charIndex, equipment[charIndex][i], -1);
        }
        int base = 100;

        if (characterStats[charIndex][8] < 40) {
            switch (charIndex) {
                case 0:
                    bonus[0] = 104;
                    bonus[1] = 103;
                    bonus[2] = 104;
                    bonus[3] = 103;
                    bonus[4] = 104;
                    bonus[5] = 103;
                    bonus[6] = 103;

                    break;
                case 1:
                case 2:
                    bonus[0] = 108;
                    bonus[1] = 103;
                    bonus[2] = 108;
                    bonus[3] = 104;
                    bonus[4] = 100;
                    bonus[5] = 101;
                    bonus[6] = 101;

                    break;
                case 3:
                    bonus[0] = 105;
                    bonus[1] = 105;
                    bonus[2] = 105;
                    bonus[3] = 105;


                    bonus[4] = 105;
                    bonus[5] = 105;
                    bonus[6] = 105;
                    break;
                case 4:
                    bonus[0] = 106;
                    bonus[1] = 103;
                    bonus[2] = 106;
                    bonus[3] = 103;
                    bonus[4] = 102;
                    bonus[5] = 104;
                    bonus[6] = 102;

                    break;
                case 5:
                    bonus[0] = 102;
                    bonus[1] = 108;
                    bonus[2] = 106;
                    bonus[3] = 102;
                    bonus[4] = 100;
                    bonus[5] = 110;
                    bonus[6] = 103;
                    break;
            }
        } else if (characterStats[charIndex][8] < 50) {
            for (int m = 0; m < 7; m++)
                bonus[m] = 101;
        } else if (characterStats[charIndex][8] < 60) {
            for (int m = 0; m < 7; m++)
                bonus[m] = 108;
            base = 105;
        }
        characterStats[charIndex][6] = characterStats[charIndex][6] * bonus[0] / base;
        characterStats[charIndex][7] = characterStats[charIndex][7] * bonus[1] / base;
        characterStats[charIndex][2] = characterStats[charIndex][2] * bonus[2] / base;
        characterStats[charIndex][3] = characterStats[charIndex][3] * bonus[3] / base;
        characterStats[charIndex][4] = characterStats[charIndex][4] * bonus[4] / base;
        characterStats[charIndex][9] = characterStats[charIndex][9] * bonus[5] / base;
        characterStats[charIndex][10] = characterStats[charIndex][10] * bonus[6] / base;

        for (i = 0; i < 5; i++) {
            addStats(charIndex, equipment[charIndex][i], 1);
        }
        // Current HP and MP (indices 0 and 1) are refilled to their new maxima (6 and 7).
        characterStats[charIndex][0] = characterStats[charIndex][6];
        characterStats[charIndex][1] = characterStats[charIndex][7];
        switch (charIndex) {
            case 0:
                if (characterStats[charIndex][8] == 5) {
                    this.battle.learnSkill(charIndex, (byte) 1, true);
                    this.battle.learnSkill(charIndex, (byte) 3, true);
                }
                if (characterStats[charIndex][8] == 10) {
                    this.battle.learnSkill(charIndex, (byte) 0, true);
                }
                break;
            case 1:
                if (characterStats[charIndex][8] == 5) {
                    this.battle.learnSkill(charIndex, (byte) 6, true);
                }
                if (characterStats[charIndex][8] == 10) {
                    this.battle.learnSkill(charIndex, (byte) 23, true);
                }
                break;
        }
    }


    /**
     * Camera and offsets are zeroed before and after resetScene. The player is re-added to actors
     * after the scene reset. The Dialog is created once, then reloaded in place for later maps.
     */
    boolean enterMap(String mapId) {
        this.dialogBox.commandQueue.removeAllElements();
        isDrawingOverlay = false;
        this.tick = 0;

        this.dialogBox.changePhase(4);

        cameraY = 0;
        cameraX = 0;
        this.offsetY = 0;
        this.offsetX = 0;

        resetScene();
        this.isEnding = false;
        cameraY = 0;
        cameraX = 0;
        this.phase = 0;
        this.autoplay = false;

        this.tick = 0;
        isReady = true;


        this.tileImages = null;

        this.mapName = GameState.scriptName;
        actors.addElement(player);


        if (this.currentMap == null) {
            this.currentMap = new Dialog(new StringBuffer().append("/map").append(mapId).toString(), 240, 320, true);
        } else {
            this.currentMap.load(new StringBuffer().append("/map").append(mapId).toString(), false);
        }
        player.onMapEntered();

        // Reapplies autoplay after the scene reset, because resetAction and the speed bonus are
        // tied to the new player state.
        if (isReady) {
            if (autoAttack) {
                setAutoPlay(true);
            }
        }
        this.dialogBox.changePhase(3);
        return true;
    }

    /**
     * Each press is queued and then processed right away.
     */
    public void keyPressed(int key) {
        KeyInput.press(key);


        KeyInput.update();
    }

    public void keyReleased(int key) {
        keyPending = true;
        this.lastKey = key;

        if (state == 3) {
            this.loadIndex = 0;
        }
    }


    /**
     * Confirm and back still work while input is blocked if state is 126. Direction and menu keys
     * do not get this exception.
     */
    public static boolean isFirePressed() {
        if (KeyInput.isDown(9, true) && (!inputBlocked ||
                state == 126)) {
            return true;
        }
        return false;
    }

    public static boolean isBackPressed() {
        if (KeyInput.isDown(10, true) && (!inputBlocked ||
                state == 126)) {
            return true;
        }
        return false;
    }

    /**
     * Keys 4 and 16 count as actions even while input is blocked.
     */
    public static boolean isAnyActionPressed() {
        if (isFirePressed() || KeyInput.isDown(4, true) || KeyInput.isDown(16, true)) {
            return true;
        }
        return false;
    }

    public static boolean isUpPressed() {
        if (!KeyInput.isDown(0, true) && !KeyInput.isDown(13, true)) return false;


        if (inputBlocked) {
            return false;
        }
        return true;
    }

    public static boolean isDownPressed() {
        if (!KeyInput.isDown(1, true) && !KeyInput.isDown(19, true)) return false;


        if (inputBlocked) {
            return false;
        }
        return true;
    }

    public static boolean isLeftPressed() {
        if (!KeyInput.isDown(2, true) && !KeyInput.isDown(15, true)) return false;


        if (inputBlocked) {
            return false;
        }
        return true;
    }

    public static boolean isRightPressed() {
        if (!KeyInput.isDown(3, true) && !KeyInput.isDown(17, true)) {
            return false;
        }


        if (inputBlocked) {
            return false;
        }
        return true;
    }

    public static boolean isMenuPressed() {
        if (KeyInput.isDown(20, true) && !inputBlocked) {
            return true;
        }
        return false;
    }
}
