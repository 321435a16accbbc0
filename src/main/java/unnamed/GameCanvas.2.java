package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game loop thread, loads the static data tables and images at
 * construction, and persists settings in a record store.
 */
public class GameCanvas extends FullCanvas implements Renderable, Runnable
{
    public static int camX;
    public static int camY;
    int areaWidth = 200;
    public int menuTop = 47;
    boolean useTestNumber = false;
    public static byte state = -1;
    Image logoImage;
    Image spriteSheetB;
    static boolean paused = false;
    Image spriteSheetC;
    Image panelImage = null;
    Image[] frameImages;
    Image cursorImage = null;
    Image iconImage = null;
    static Image sharedImage;
    int frameCount = 0;
    public static boolean allowInput = true;
    static byte nextState = 0;
    Thread gameThread;
    public static MusicPlayer mediaPlayer;
    static byte hintStep;
    final int maxLevel;
    static int panelX;
    static int panelY;
    static int counter;
    static int defaultFrameDelay = 50;
    int posX;
    int cursorY;
    int selectIndex;
    int menuIndex;
    boolean autoRoute;
    boolean exitFlag;
    boolean gameStarted;
    int loadIndex;
    boolean scrollStopped;
    static boolean isFullScreen;
    static boolean isLoadingMap;
    static boolean isRaining;
    static boolean dirLeftPressed;
    String messageText;
    int dialogSide;
    boolean hasEnoughMoney;
    static boolean hasSeenTutorial = false;
    String gameCode;
    String channelCode;
    String productCode;
    String priceCode;
    String phoneDigits;
    String appId;
    String serialCode;
    static boolean isFirstRun = true;
    int purchaseCount;
    byte doubleExpBought;
    int doubleGoldCount;
    final String feeNotice;
    String smsContent;
    String sendNumber;
    String sendCommand;
    static String bgmPath;
    Image backImage;
    static Image arrowImage2;
    static Image backImage2;
    static Image enemyImage;
    final int maxMp;
    int maxHp;
    int curHp;
    static short[] npcIds;
    static int[][] enemyData;
    static short[][] itemData;
    int goldAmount;
    static byte minLevel = 9;
    static byte maxLevelCap = 15;
    static byte levelStep = 9;
    static int mode;
    Image menuSheet;
    Image arrowLeftImage;
    static String[] itemNames;
    static String[] equipNames;
    boolean[][] flags;
    int gold;
    int[][] rangeTable;
    int[][] rangeTable2;
    static int[] counts;
    static int[] itemCounts;
    static byte[] itemCurrency;
    static int[] itemPrices;
    boolean isSubMenuReady;
    boolean isLocked;
    GameState dialogBox;
    BattleScene battle;
    Resources resources;
    String statusLine;
    boolean isMessageShown;
    boolean pendingSave;
    boolean autoplay;
    int tick;
    int randomDelay;
    int baseDelay;
    int delayRange;
    static boolean keyPending = false;
    int lastKey;
    boolean isShopReady;
    int[][] slotPositions;
    int[][] slotSizes;
    static int baseX = 18;
    static int baseY = 40;
    static int dialogWidth = 203;
    static int dialogHeight = 238;
    int statCursor;
    int statOffset;
    String[] menuLabels;
    public static String[] missionNames;
    public static String[] missionDescriptions;
    public static String[] mission2Names;
    public static String[] mission2Descriptions;
    public static int[] counters;
    public static int[] extraCounters;
    public static boolean isAutoBattle = false;
    public boolean showHelp;
    public boolean showShop;
    int blinkTick;
    int savedScore;
    boolean isAlive;
    int idleTicks;
    int bgX1;
    int bgX2;
    public int stageIndex;
    public AnimSprite animSprite;
    int[][] positionTable;
    int scrollDx;
    int scrollDy;
    int critCount;
    int dodgeCount;
    int blockCount;
    int stunTime;
    int accelX;
    int accelY;
    int comboCount;
    int hitCount;
    boolean isWaiting;
    String tooltipText;
    int shakeOffset;
    public String serviceCode;
    public String feeCode;
    public String subCode;
    public String extCode;
    public int playerLevel;
    public String itemNameTitle;
    public String itemNotice;
    public String backText;

    /**
     * Sets defaults, then starts the game thread before the data tables are loaded, so the loop
     * can run while the loaders are still filling the static tables.
     */
    public GameCanvas()
    {
        maxLevel = 2;
        posX = 0;
        cursorY = 60;
        menuIndex = 0;
        loadIndex = 0;
        messageText = "";
        dialogSide = 0;
        hasEnoughMoney = false;
        gameCode = "12";
        channelCode = "CHANNEL_ID";
        productCode = "PRODUCT_ID";
        priceCode = "1000";
        phoneDigits = "000000000000";
        appId = "APP_ID";
        serialCode = "0000000000000000";
        purchaseCount = 1;
        feeNotice = "\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)";
        smsContent = "";
        sendNumber = "";
        sendCommand = "";
        gold = 500;
        rangeTable = new int[5][2];
        rangeTable2 = new int[5][2];
        isSubMenuReady = false;
        isLocked = false;
        isMessageShown = true;
        pendingSave = false;
        autoplay = false;
        tick = 0;
        randomDelay = 0;
        baseDelay = 50;
        delayRange = 30;
        lastKey = 0;
        slotPositions = new int[][] { { 0, 0}, { 31, 0}, { 71, 0}, { 102, 0}};
        slotSizes = new int[][] { { 30, 13}, { 41, 13}, { 31, 13}, { 42, 13}};
        statCursor = 0;
        statOffset = 0;
        menuLabels = new String[] {
            "\u8fd4\u56de\u6e38\u620f",
            "\u8bfb\u53d6\u8fdb\u5ea6",
            "\u50a8\u5b58\u8fdb\u5ea6",
            "\u58f0\u97f3\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9",
            "\u56de\u4e3b\u83dc\u5355"
        };
        showHelp = false;
        showShop = false;
        blinkTick = 0;
        savedScore = 0;
        isAlive = false;
        idleTicks = 20;
        bgX1 = 0;
        bgX2 = 0;
        stageIndex = 0;
        animSprite = null;
        positionTable = new int[][] { { 175, 235}, { 55, 145}, { 55, 55}};
        scrollDx = 0;
        scrollDy = 0;
        critCount = 0;
        dodgeCount = 0;
        blockCount = 0;
        stunTime = 0;
        accelX = 0;
        accelY = 0;
        comboCount = 0;
        hitCount = 0;
        isWaiting = false;
        tooltipText = "";
        shakeOffset = 0;
        serviceCode = "485";
        feeCode = "004";
        subCode = "00";
        extCode = "000";
        playerLevel = 2;
        itemNameTitle = "\u3010\u9053\u5177\u540d\u79f0\u6216\u4ea7\u54c1\u540d\u79f0\u3011";
        itemNotice = "*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002";
        backText = "0000-00000000";
        dialogBox = new GameState(this);
        battle = new BattleScene(this);
        resources = new Resources(this);
        panelX = 56;
        panelY = 96;
        baseX = 18;
        baseY = 40;
        dialogWidth = 203;
        dialogHeight = 238;
        // With dialogWidth 203, this is (203 >> 1) - 3 = 98, used as the starting and maximum HP
        // and MP.
        int halfWidth = (dialogWidth >> 1) - 3;
        maxMp = halfWidth;
        curHp = halfWidth;
        maxHp = halfWidth;
        // SMS billing parameters come from the MIDlet descriptor
        if (hasSeenTutorial) {
            try {
                if (useTestNumber) {
                    sendNumber = "13800000000";
                } else {
                    sendNumber = GameMidlet.readParam("SendNo");
                }
                sendCommand = GameMidlet.readParam("smsCMD");
                statusLine = GameMidlet.readParam("URL");
            } catch (Exception e) {
                Draw.logError(e);
            }
        }
        // The frame period in milliseconds starts at defaultFrameDelay, 50 ms, about 20 frames per
        // second.
        counter = defaultFrameDelay;
        gameThread = new Thread(this);
        gameThread.start();
        loadItemTable();
        loadNpcTable();
        loadEnemyTable();
        loadSkillTable();
        loadMissionTables();
        loadImages();
        loadRecord();
    }

    /**
     * Whole seconds since startTime, truncated; 2999 ms gives 2.
     */
    long elapsedSeconds(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    void loadRecord() {
        try {
            System.out.println("\u8bfb\u6863");
            // The store name must match the one saveRecord writes, or saved progress is never
            // found.
            RecordStore recordStore = RecordStore.openRecordStore("GameSet_huanjing01", true);
            if (recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // Fields are read in the exact order and width saveRecord writes them: byte, int,
                // boolean, byte, boolean, int; changing one side without the other misreads every
                // later field.
                hintStep = dis.readByte();
                savedScore = dis.readInt();
                System.out.println("\u8bfb\u6863" + savedScore);
                isAutoBattle = dis.readBoolean();
                doubleExpBought = dis.readByte();
                pendingSave = dis.readBoolean();
                doubleGoldCount = dis.readInt();
                System.out.println("\u8bfb\u6863isAddMoney=" + doubleGoldCount);
            } else {
                hintStep = 0;
            }
            recordStore.closeRecordStore();
            // hintStep is forced to zero after reading, so the playMusic branch below never runs
            // and the stored value is discarded.
            hintStep = 0;
            if (hintStep > 0) {
                playMusic(1);
            }
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    void saveRecord() {
        System.out.println("\u5b58\u6863");
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GameSet_huanjing01", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // After the first run, the stored score is always written as 1 instead of the current
            // value.
            if (!isFirstRun) {
                savedScore = 1;
            }
            System.out.println(savedScore + "]]]]]]]");
            // Write order and types must stay in step with loadRecord: byte, int, boolean, byte,
            // boolean, int.
            dos.writeByte(hintStep);
            dos.writeInt(savedScore);
            dos.writeBoolean(isAutoBattle);
            dos.writeByte(doubleExpBought);
            dos.writeBoolean(pendingSave);
            dos.writeInt(doubleGoldCount);
            System.out.println("\u5b58\u6863isAddMoney=" + doubleGoldCount);
            byte[] records = baos.toByteArray();
            // Only record 1 is used; the first save adds it and every later save overwrites it in
            // place.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, records, 0, records.length);
            } else {
                recordStore.addRecord(records, 0, records.length);
            }
            recordStore.closeRecordStore();
            baos.close();
            dos.close();
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    /**
     * Called when the application is sent to the background: pauses the game and stops the music.
     */
    protected void hideNotify() {
        System.out.println("asdsads");
        // States 126 and 124 are skipped so a second hide event does not overwrite nextState with
        // the pause state itself, which would lose the state to return to.
        if (state != 126 && state != 124 && !isAlive) {
            nextState = state;
            state = 126;
            // The player is stopped and dropped only when hintStep is nonzero; code that resumes
            // music must recreate it before use.
            if (hintStep != 0) {
                mediaPlayer.stop();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Called when the application returns to the foreground.
     */
    protected void showNotify() {
    }

    /**
     * Reads item.tbd: a count, then per item a short id, a name, maxLevelCap - 1 more shorts and a
     * second string. The resource must match this layout exactly.
     */
    void loadItemTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/item.tbd"));
            goldAmount = is.readInt();
            // Column 0 holds the id, so each row has maxLevelCap - 1 data values, 14 with the
            // default cap of 15.
            itemData = new short[goldAmount][maxLevelCap];
            itemNames = new String[goldAmount];
            equipNames = new String[goldAmount];
            counts = new int[goldAmount];
            itemCounts = new int[goldAmount];
            itemCurrency = new byte[goldAmount];
            itemPrices = new int[goldAmount];
            // If reading fails partway, the arrays keep their already allocated size and later
            // rows stay zero or null.
            for (int i = 0; i < goldAmount; i++) {
                itemData[i][0] = is.readShort();     // id
                itemNames[i] = is.readUTF();
                for (int j = 1; j < maxLevelCap; j++) {
                    itemData[i][j] = is.readShort();
                }
                equipNames[i] = is.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads npc.tbd: a count, then per NPC a short id, three strings and two bytes, filling the
     * Actor tables in parallel.
     */
    void loadNpcTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/npc.tbd"));
            int count = is.readInt();
            npcIds = new short[count];
            Actor.npcNames = new String[count];
            Actor.npcTitles = new String[count];
            Actor.npcRoles = new String[count];
            Actor.npcTypes = new byte[count];
            Actor.npcLevels = new byte[count];
            for (int i = 0; i < count; i++) {
                npcIds[i] = is.readShort();     // id
                Actor.npcNames[i] = is.readUTF();
                Actor.npcTitles[i] = is.readUTF();
                Actor.npcRoles[i] = is.readUTF();
                Actor.npcTypes[i] = is.readByte();
                Actor.npcLevels[i] = is.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads enemy.tbd: per enemy an int id, a name, minLevel - 1 ints, two strings and an int
     * reward.
     */
    void loadEnemyTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/enemy.tbd"));
            Combatant.enemyCount = is.readInt();
            // minLevel, 9, is used here as the row width, giving column 0 for the id plus 8 stats.
            enemyData = new int[Combatant.enemyCount][minLevel];
            Combatant.enemyNames = new String[Combatant.enemyCount];
            Combatant.enemyTypes = new String[Combatant.enemyCount];
            Combatant.enemyTitles = new String[Combatant.enemyCount];
            Combatant.enemyRewards = new int[Combatant.enemyCount];
            for (int i = 0; i < Combatant.enemyCount; i++) {
                enemyData[i][0] = is.readInt();          // id
                Combatant.enemyNames[i] = is.readUTF();
                for (int j = 1; j < minLevel; j++) {
                    enemyData[i][j] = is.readInt();
                }
                Combatant.enemyTypes[i] = is.readUTF();
                Combatant.enemyTitles[i] = is.readUTF();
                Combatant.enemyRewards[i] = is.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads skill.tbd: per skill a short id, a name, levelStep - 1 shorts and three strings.
     */
    void loadSkillTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
            BattleScene.skillCount = is.readInt();
            BattleScene.skillData = new short[BattleScene.skillCount][levelStep];
            // battle must already exist, because this writes into its skillTable; the constructor
            // creates it before calling this loader.
            battle.skillTable = new byte[4][BattleScene.skillCount];
            // Both tables have 4 rows with one column per skill, sized from the count in the file.
            flags = new boolean[4][BattleScene.skillCount];
            EffectSprite.skillNames = new String[BattleScene.skillCount];
            EffectSprite.skillDescriptions = new String[BattleScene.skillCount];
            EffectSprite.skillCategories = new String[BattleScene.skillCount];
            EffectSprite.skillTargets = new String[BattleScene.skillCount];
            for (int i = 0; i < BattleScene.skillCount; i++) {
                BattleScene.skillData[i][0] = is.readShort();   // id
                EffectSprite.skillNames[i] = is.readUTF();
                for (int j = 1; j < levelStep; j++) {
                    BattleScene.skillData[i][j] = is.readShort();
                }
                EffectSprite.skillDescriptions[i] = is.readUTF();
                EffectSprite.skillCategories[i] = is.readUTF();
                EffectSprite.skillTargets[i] = is.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads mission.tbd, then mission2.tbd; each holds a count followed by name and description
     * pairs.
     */
    void loadMissionTables() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/mission.tbd"));
            int count = is.readInt();
            missionNames = new String[count];
            missionDescriptions = new String[count];
            counters = new int[count];
            for (int i = 0; i < count; i++) {
                missionNames[i] = is.readUTF();
                missionDescriptions[i] = is.readUTF();
            }
            is = new DataInputStream(getClass().getResourceAsStream("/mission2.tbd"));
            int count2 = is.readInt();
            mission2Names = new String[count2];
            mission2Descriptions = new String[count2];
            extraCounters = new int[count2];
            for (int i = 0; i < count2; i++) {
                mission2Names[i] = is.readUTF();
                mission2Descriptions[i] = is.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads the images for the opening screen, then sets state 0 to hand control to the loop.
     */
    void loadImages() {
        logoImage = loadImage("logo", 6, null);
        backImage2 = loadImage("back", 0, null);
        enemyImage = loadImage("bgframe", 1, null);
        arrowLeftImage = loadImage("arrow_l", 1, null);
        mode = 0;
        bgmPath = "/kaishi.mid";
        state = 0;
    }

    /**
     * Releases the in-game images, then loads each menu image only if it is missing, so repeated
     * calls reuse the ones already loaded.
     */
    void resetLevelImages() {
        // Free transient images before loading the menu ones
        logoImage = null;
        spriteSheetB = null;
        panelImage = null;
        cursorImage = null;
        iconImage = null;
        frameImages = null;
        spriteSheetC = null;
        isShopReady = false;
        bgmPath = "/kaishi.mid";
        if (backImage == null) {
            backImage = loadImage("cover", 4, null);
        }
        if (menuSheet == null) {
            menuSheet = loadImage("option", 4, null);
        }
        if (arrowLeftImage == null) {
            arrowLeftImage = loadImage("arrow_l", 1, null);
        }
        if (enemyImage == null) {
            enemyImage = loadImage("bgframe", 1, null);
        }
        if (arrowImage2 == null) {
            arrowImage2 = loadImage("arrow_d", 1, null);
        }
        if (backImage2 == null) {
            backImage2 = loadImage("back", 0, null);
        }
        playMusic(1);
        mode = 0;
        scrollStopped = false;
        selectIndex = 0;
        // State changes to 1 only after every image is loaded and the music has started.
        state = 1;
    }

    /**
     * State is set to -1 first so the loop does nothing while the screen is rebuilt; a true flag
     * starts straight away with x, and a false flag resets the entries and progress before
     * starting fresh.
     */
    void enterState(boolean next, int x) {
        scrollStopped = false;
        state = -1;
        backImage = null;
        menuSheet = null;
        Draw.reset();
        if (next)
        {
            beginGame(next, x);
        } else {
            // A new list with starting capacity 90 replaces the previous entries.
            GameState.entries = new Vector(90);
            dialogBox.open(3);
            posX = 0;
            gameStarted = false;
            loadIndex = 0;
            beginGame(false, 0);
            mode = 0;
        }
    }

    /**
     * Game loop: logic, key handling, drawing, then sleep for the rest of the frame period.
     */
    public void run() {
        while (!exitFlag)
        {
            long begin = System.currentTimeMillis();
            try {
                updateLogic();
                // A pending key is handed to KeyInput once, then all per-frame direction and mode
                // flags are cleared so the key is never handled twice.
                if (keyPending) {
                    keyPending = false;
                    KeyInput.setLastKey(lastKey);
                    KeyInput.clearState();
                    autoRoute = false;
                    isRaining = false;
                    dirLeftPressed = false;
                    isLoadingMap = false;
                    isFullScreen = false;
                    lastKey = 0;
                }
                Draw.flush();
                updateState();
                refreshScreen();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long frameTime = System.currentTimeMillis() - begin;
            // Frames that take longer than the period run again at once with no sleep; a 30 ms
            // frame at 50 ms sleeps 20 ms.
            if (frameTime < counter) {
                try {
                    Thread.sleep(counter - frameTime);
                } catch (Exception e) {
                }
            }
        }
        // Reached only once exitFlag is set, so shutdown happens on this thread after the last
        // frame.
        GameMidlet.shutdown();
    }
}
