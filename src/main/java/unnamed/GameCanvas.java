package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that also runs as its own thread. Many fields are static, so their
 * values are shared by every instance and survive a new canvas being built.
 */
public class GameCanvas extends FullCanvas implements Renderable, Runnable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Static flag, so pausing one canvas instance pauses them all.
     */
    public static boolean paused;
    public Image logoImage = null;
    public Image spriteSheet = null;
    int logoTimer = 200;
    public boolean frozen = false;
    public int cursorIndex = 47;
    boolean fadeOut = false;
    int loadProgress = 0;
    boolean confirmHeld = false;
    /**
     * Holds a state value. It is a byte like state, so both share the -128..127 range.
     */
    static byte prevState;
    /**
     * Starts at -1, outside the range of any state value set later, so the first real state
     * assignment always registers as a change.
     */
    public static byte state = -1;
    int introStep = 0;
    /**
     * Static, so this flag is shared across instances and is not reset when a new canvas is
     * created.
     */
    static boolean isBusy = false;
    Image panelImage;
    Image frameImage;
    /**
     * Static and shared; a new canvas does not reset it.
     */
    static boolean isLocked = false;
    static boolean isHidden = false;
    Image cursorImage;
    /**
     * Three y positions, one per menu row, so any index into this must stay within 0..2.
     */
    int[] menuRowY = {35, 88, 140};
    Image iconImage = null;
    Image[] frameImages;
    Image titleImage = null;
    Image backgroundImage = null;
    public static boolean musicOn = true;
    public static int cameraHeight = 40;
    public static int cameraOffset = 0;
    long lastTickTime = 0L;
    static Image bannerImage;
    public static int mode = 0;
    static boolean isTracking = false;
    /**
     * Each row is a pair of ints, 33 rows in all. Some rows carry -1 as the second value, so code
     * reading that value must allow for a negative entry.
     */
    static int[][] mapTileData = {{1, 5}, {1, -1}, {2, 50}, {0, 105}, {2, 130}, {1, 5}, {1, -1}, {1, -1}, {1, -1}, {2, 110},
            {1, 30}, {1, -1}, {1, -1}, {1, 110}, {2, 100}, {0, 80}, {3, 10}, {3, -1}, {3, -1}, {2, 10}, {1, 80},
            {3, 100}, {0, 180}, {2, 100}, {0, 60}, {2, -1}, {2, -1}, {3, 45}, {1, 20}, {3, 30}, {3, -1}, {3, -1},
            {3, -1}};
    int sequenceIndex = 0;
    int sequenceTimer = 0;
    static boolean isTrackFailed = false;
    boolean isShopOpen = false;
    /**
     * Static loop flag that the game thread reads. Clearing it affects every instance at once.
     */
    public static boolean running = true;
    int menuCursor = 0;
    static byte nextState = 0;
    /**
     * Font.getFont takes face, style and size. Face 0 and style 0 are the system face in plain
     * style, and size 8 is the small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Size 0 is the medium font size.
     */
    public static final Font mediumFont = Font.getFont(0, 0, 0);
    /**
     * Size 16 is the large font size.
     */
    public static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Static fields initialise in the order they are written, so this must stay below smallFont.
     * Moved above it, smallFont would still be null and class loading would fail.
     */
    static final int fontHeight = GameCanvas.smallFont.getHeight();
    TextBox messageBox;
    Thread gameThread;
    public static MidMain midlet;
    /**
     * Five party slots, all starting at -1. That keeps them apart from any non-negative index and
     * from partySize, which starts at 0.
     */
    byte[] partySlots = {-1, -1, -1, -1, -1};
    byte partySize;
    byte stepSize = 1;
    static byte sceneIndex;
    byte facing;
    static byte battleState;
    int frameCount;
    /**
     * This final field has no initialiser, so every constructor must assign it exactly once or the
     * class will not compile.
     */
    final int frameLimit;
    static int scrollX;
    static int scrollY;
    // ARGB colours with a half-transparent alpha channel
    static int dimColor = -1996496005;
    /**
     * As hex this is 0x88000000: black with alpha 0x88, so a bit over half opaque.
     */
    static int shadowColor = -2013265920;
    static int highlightColor = -1996496004;
    static int fadeAlpha;
    static int textSpeed = 50;
    int cameraX;
    int cameraY;
    int targetX;
    int targetY;
    int dialogX;
    int dialogY;
    int boxWidth;
    int boxHeight;
    int textLines;
    byte selectedRow;
    byte selectedColumn;
    int scrollOffset;
    boolean showDialog;
    boolean showMenu;
    boolean showHint;
    boolean showMap;
    static boolean inBattle;
    boolean isWalking;
    boolean isTalking;
    boolean isWaiting;
    int waitTicks;
    boolean keyPressedFlag;
    boolean keyReleasedFlag;
    boolean keyRepeat;
    static boolean isLoadingMap;
    static boolean isRaining;
    static boolean isNight;
    static boolean isEventRunning;
    public static String playerName;
    String titleText;
    String messageText;
    String speakerName;
    String promptText;
    int messageIndex;
    String hintText;
    static String questText;
    String[] messageLines;
    String[] menuItems;
    static String[] equipNames;
    static String[] itemNames;
    /**
     * This runs once, at class load, with a wrap width of 210. It can only rely on static fields
     * declared above it, such as the fonts; fields declared lower are still at their defaults when
     * it runs.
     */
    static String[] sampleLines = wrapText("asdsadsadasdsadasdsadsadsadsadsadsadasdsadsadasdsadsadsadsadsadasdsadsadsadsadsa", 210);
    private boolean hasPlayed;
    static final String[] helpTexts = {"  \n\n\n\u6e38\u620f\u4ecb\u7ecd\uff1a\n\u80cc\u8d1f\u7740\u5e1d\u56fd\u7684\u547d\u8fd0\uff0c\u516c\u4e3b\u963f\u96c5\u5bfb\u627e\u5c01\u5370\u7740\u5de8\u5927\u529b\u91cf\u7684\u9ed1\u6697\u4e4b\u5251\uff0c\u9752\u6885\u7af9\u9a6c\u7684\u4f0a\u6069\u548c\u827e\u54aa\u627f\u8f7d\u7740\u5b88\u62a4\u5c01\u5370\u7684\u5bbf\u547d\u3002\u547d\u8fd0\u7684\u78b0\u649e\uff0c\u4f7f\u5f97\u4e16\u754c\u518d\u4e5f\u65e0\u6cd5\u5b89\u5b81\uff0c\u4e00\u573a\u6b63\u4e49\u4e0e\u90aa\u6076\u7684\u8f83\u91cf\u5373\u5c06\u5f00\u59cb\u3002\u8fd9\u4e00\u5207\uff0c\u90fd\u4ece\u90a3\u63a0\u8fc7\u5c0f\u6751\u5e84\u4e0a\u7a7a\u7684\u5de8\u5927\u9634\u5f71\u5f00\u59cb\u4e86\u3002\n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:\n\u4eba\u7269\u5f80\u4e0a\u79fb\u52a8 \n\n\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:\n\u4eba\u7269\u5f80\u4e0b\u79fb\u52a8\n\n\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:\n\u4eba\u7269\u5f80\u5de6\u79fb\u52a8\n\n\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:\n\u4eba\u7269\u5f80\u53f3\u79fb\u52a8\n\n\u6570\u5b57\u952e5/\u786e\u5b9a\u952e:\n\u5bf9\u8bdd\n\n0\u952e:\n\u6362\u4eba\n\n \u5de6\u8f6f\u952e:\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a \n\n\u53f3\u8f6f\u952e:\n\u53d6\u6d88 ",
            "    \n\n\u5173\u4e8e\uff1a\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u5236\u4f5c\n\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example \n\n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 "};
    static String mainQuestText = "\u6682\u65e0\u4efb\u52a1";
    static String sideQuestText = "\u6682\u65e0\u4efb\u52a1";
    static final String[] soundLabels = {"\u97f3\u6548\uff1a"};
    static final String[] onOffLabels = {"\u5173", "\u5f00"};
    /**
     * Two slots, one for each entry of slotNames; both stay null until they are filled.
     */
    static String[] saveInfo = new String[2];
    /**
     * Two entries, so a save-slot index must be 0 or 1.
     */
    static String[] slotNames = {"\u5b58\u6863\u4e00\uff1a", "\u5b58\u6863\u4e8c\uff1a"};
    static final String[] equipMenuLabels = {"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
    static final String[] itemMenuLabels = {"\u8d2d\u4e70\u9053\u5177", "\u5356\u51fa\u9053\u5177"};
    static final String[] shopActions = {"\u8d2d\u4e70", "\u8bf4\u660e", "\u53d6\u6d88"};
    static final String[] sellActions = {"\u5356\u51fa", "\u8bf4\u660e", "\u53d6\u6d88"};
    static final String[] equipActions = {"\u9009\u62e9\u88c5\u5907", "\u5378\u4e0b\u88c5\u5907"};
    static final String[] retreatErrors = {"\u64a4\u9000\u5931\u8d25\uff01", "\u65e0\u6cd5\u64a4\u9000\uff01"};
    static final String[] expBonusTexts = {"\u53cc\u500d\u6218\u6597\u7ecf\u9a8c\u5956\u52b1",
            "\u56db\u500d\u6218\u6597\u7ecf\u9a8c\u5956\u52b1"};
    static final String[] uiCoinTexts = {"\u5982\u4f55\u83b7\u5f97UI\u5e01", "UI\u5e01\u7684\u4f5c\u7528",
            "UI\u5e01\u6570\u91cf", "\u5df2\u53d1\u9001\u77ed\u4fe1", "\u8fd4\u56de"};
    static final String[] buyActions = {"\u8d2d\u4e70", "\u8bf4\u660e", "\u8fd4\u56de"};
    static final String[] elementMenuLabels = {"\u8d2d\u4e70\u5730\u4e4b\u6781", "\u8d2d\u4e70\u6c34\u4e4b\u6781",
            "\u8d2d\u4e70\u706b\u4e4b\u6781", "\u8d2d\u4e70\u91d1\u4e4b\u6781", "\u8d2d\u4e70\u5149\u4e4b\u6781",
            "\u8d2d\u4e70\u6697\u4e4b\u6781", "\u8bf4\u660e", "\u8fd4\u56de"};
    static final String[] enterActions = {"\u8fdb\u5165", "\u8bf4\u660e", "\u79bb\u5f00"};
    static final String[] smsExpTexts = {"\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5c06\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01",
            "\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5c06\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76844\u500d\uff01"};
    static final String[] smsResultTexts = {"\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f",
            "\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76844\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"};
    boolean smsSent;
    static boolean isConfirming = false;
    String equipText;
    String numberText;
    String infoText;
    String helpText;
    String priceText;
    String countText;
    String ownerText;
    static boolean firstRun = true;
    int listTop;
    int listSize;
    byte menuPage;
    byte menuRow;
    int itemCount;
    String valueText;
    /**
     * Final without an initialiser, so every constructor must assign it exactly once.
     */
    final String versionText;
    String[] infoLines;
    String unitText;
    String costText;
    String nameText;
    static String statusText;
    Image tileImage;
    Image leftPortrait;
    static Image enemyImage;
    static Image bossImage;
    Image rightPortrait;
    Image tileImage2;
    Image itemImage;
    Image heroImage;
    Image faceImage;
    static Image turnImage;
    static Image turnImage2;
    /**
     * Final without an initialiser, so every constructor must assign it exactly once.
     */
    final int maxHp;
    int originX;
    int originY;
    int mapWidth;
    int mapHeight;
    static short[] npcList;
    static int[][] enemyData;
    static short[][] itemData;
    int goldAmount;
    static byte mapColumns = 9;
    static byte mapRows = 15;
    static byte visibleRows = 9;
    static int expCap;
    Image shadowImage;
    Image cursorFrame;
    GameMap currentMap;
    static int activeCount = 0;
    static Actor player;
    /**
     * Raw Vector, so elements come out as Object and must be cast at each use.
     */
    static Vector actors = new Vector<>();
    static Vector npcs = new Vector<>();
    static int combo;
    static int shakeAmount;
    String stageName;
    static boolean inputBlocked;
    static boolean isTransition;
    String eventName;
    String idleLine;
    boolean moveBlocked;
    boolean isFlashing;
    boolean isSkipping;
    int anchorX;
    int anchorY;
    int baseDelay;
    int offsetX;
    int offsetY;
    int bgY;
    byte currentFrame;
    int frameOffset;
    int moveStep;
    static Random random = new Random();
    /**
     * Each group holds the same single name as the matching entry of heroSprites. The two arrays
     * must stay in the same order.
     */
    static final String[][] heroSpriteGroups = {{"r011"}, {"r0031"}, {"r0021"}};
    static final String[] heroSprites = {"r011", "r0031", "r0021"};
    /**
     * Both entries are the same name, and bossSpriteGroups mirrors them. Changing one array means
     * changing the other.
     */
    static final String[] bossSprites = {"r1_h", "r1_h"};
    static final String[][] bossSpriteGroups = {{"r1_h"}, {"r1_h"}};
    static String[] skillNames;
    static String[] skillInfo;
    /**
     * Plain 0xRRGGBB values with no alpha byte. For example 16711680 is 0xFF0000 and 16748838 is
     * 0xFF9126.
     */
    static int colorOrange = 16748838;
    static int colorGreen = 65280;
    static int colorBlue = 255;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorRed = 16711680;
    /**
     * The first dimension is 4, matching the four entries of heroNames. An index used here must
     * also be valid for heroExp and heroEquipment.
     */
    static int[][] heroStats = new int[4][11];
    /**
     * Two long values per hero. They use long, unlike the int stats, so large totals do not
     * overflow an int.
     */
    static long[][] heroExp = new long[4][2];
    boolean[][] visitedTiles;
    int tileCount;
    byte cursorRow;
    byte cursorColumn;
    int[][] slotPositions;
    int[][] slotSizes;
    /**
     * Six equipment bytes per hero, one row for each of the four heroes.
     */
    static byte[][] heroEquipment = new byte[4][6];
    byte[] inventory;
    byte inventorySize;
    static byte[] itemCounts;
    static int[] itemPrices;
    static int[] equipPrices;
    static byte[] equipCounts;
    static int[] skillCosts;
    static int[] skillPower;
    boolean isPlayerDead;
    boolean isGameOver;
    int tick;
    int tick2;
    Image[] characterFrames;
    Image pointerImage;
    boolean isMessageShown;
    int walkStep;
    int randomDelay;
    int explored;
    static int hoverIndex = 0;
    MenuList dialogBox;
    MenuList mainMenu;
    MenuList listMenu;
    MenuList optionMenu;
    MenuList confirmMenu;
    MenuList hintPanel;
    MenuList nameMenu;
    MenuList saveMenu;
    MenuList loadMenu;
    MenuList exitPanel;
    Resources resources;
    EventScript eventScript;
    Overlay overlay;
    /**
     * Static, so every canvas shares one cache. Entries stay in it until they are removed, even
     * across a new canvas.
     */
    public static Hashtable imageCache = new Hashtable<>();
    String rewardText;
    boolean isSoundMenu;
    boolean isHelpMenu;
    boolean isAboutMenu;
    int statusLine;
    int gameState;
    int statusTimer;
    int lastKey;
    static boolean isMusicPlaying = false;
    int colorIndex;
    /**
     * Six 0xRRGGBB colours with no alpha byte. The last one, 16777215, is 0xFFFFFF.
     */
    static int[] paletteColors = {11456494, 12879693, 16763955, 16685312, 15792546, 16777215};
    /**
     * This image loads during class initialisation, before any canvas exists. Any static state
     * that loadImage reads must be declared above this line, or it will still be null or zero.
     */
    public static Image borderImage = loadImage("border", 5, null);
    boolean needsRepaint;
    /**
     * Raw Vector, so each element needs a cast when it is read.
     */
    static Vector characters = new Vector<>();
    static Image titleBackground;
    static Image titleLogo;
    static Image menuFrameImage;
    static Image menuCursorImage;
    static Image buttonImage;
    static Image arrowImage;
    static Image arrowUpImage;
    static Image arrowDownImage;
    static Image hpBarImage;
    static Image mpBarImage;
    static Image expBarImage;
    static Image statusPanelImage;
    static Image faceFrameImage;
    static Image numberImage;
    static Image goldIconImage;
    static Image selectImage;
    static Image boxCornerImage;
    int[][] buttonPositions;
    int[][] buttonSizes;
    /**
     * Raw, static Vector. Events queued here persist across instances until they are removed.
     */
    static Vector pendingEvents = new Vector<>();
    static Image[] characterPortraits;
    /**
     * Holds one id, so only index 0 is valid.
     */
    static final int[] shopIds = {136215};
    /**
     * Four names, one per row of heroStats, heroExp and heroEquipment.
     */
    static String[] heroNames = {"\u4f0a\u6069", "\u827e\u54aa", "\u963f\u96c5", "\u675c\u514b"};
    static int baseX = 18;
    static int baseY = 40;
    static int dialogWidth = 203;
    static int dialogHeight = 238;
    static MenuList itemMenu;
    /**
     * Static, so one menu object is shared across all instances.
     */
    static MenuList memberMenu;
    static TextBox textBox;
    static int mainIndex = 0;
    static boolean isBattle = false;
    static boolean isVictory = false;
    static boolean isDefeat = false;
    static boolean isMenuActive = true;
    static int battleTurn = 0;
    static int battleRound = 0;
    int panelX;
    int panelY;
    Image popupImage;
    static boolean soundLoaded = false;
    static boolean soundPlaying = false;
    static boolean vibrationOn = false;
    String[] pageLines;
    public static String[] equipDescriptions;
    public static String[] itemDescriptions;
    public static String[] skillDescriptions;
    public static String[] weaponNames;
    public static String[] armorNames;
    public static String[] accessoryNames;
    public static int[] weaponPrices;
    public static int[] armorPrices;
    public static boolean tipShown = false;
    public static boolean tipsEnabled = true;
    /**
     * Eleven entries, so tipIndex must stay within 0..10.
     */
    public static String[] loadingTips = {"\u53ef\u4ee5\u4ece\u5934\u4e0a\u6709\u9ec4\u8272\u60ca\u53f9\u53f7\u7684\u4eba\u90a3\u91cc\u63a5\u5230\u652f\u7ebf\u4efb\u52a1\uff0c\u5b8c\u6210\u652f\u7ebf\u4efb\u52a1\u53ef\u4ee5\u5f97\u5230\u5f88\u591a\u989d\u5916\u7684\u5956\u52b1 \u3002",
            " \u4e00\u4e2a\u4eba\u7684\u5feb\u4e50\uff0c\u4e0d\u662f\u56e0\u4e3a\u4ed6\u62e5\u6709\u7684\u591a\uff0c\u800c\u662f\u56e0\u4e3a\u4ed6\u8ba1\u8f83\u7684\u5c11\u3002",
            " \u53ef\u4ee5\u4ece\u5934\u4e0a\u6709\u9ec4\u8272\u95ee\u53f7\u7684\u4eba \u90a3\u91cc\u5b8c\u6210\u652f\u7ebf\u4efb\u52a1\u3002",
            "\u60c5\u751f\u667a\u9694\u3002",
            "\u5f53\u6253\u4e0d\u8fc7\u67d0\u4e9b\u602a\u7269\u65f6\uff0c\u8bf7\u901a\u8fc7 \u53ca\u65f6\u4ece\u5546\u4eba\u5904\u8d2d\u4e70\u5e76\u66f4\u6362\u88c5\u5907\u6765\u63d0\u5347\u6218\u6597\u529b\u3002",
            " \u5f81\u670d\u4e16\u754c\uff0c \u5e76\u4e0d\u4f1f\u5927\uff0c\u4e00\u4e2a\u4eba\u80fd\u5f81\u670d\u81ea\u5df1\uff0c\u624d\u662f\u4e16\u754c\u4e0a\u6700\u4f1f\u5927\u7684\u4eba\u3002 ",
            " \u4ed4\u7ec6\u9605\u8bfb\u4efb\u52a1\u63d0\u793a\uff0c\u5c31\u77e5\u9053\u8be5\u53bb\u54ea\u91cc\u3002",
            "\u751f\u6c14\uff0c\u5c31\u662f\u62ff\u522b\u4eba\u7684\u8fc7\u9519\u6765\u60e9\u7f5a\u81ea\u5df1\u3002\u539f\u8c05\u522b\u4eba\uff0c\u5c31\u662f\u5584\u5f85\u81ea\u5df1\u3002",
            "\u6709\u4e9b\u602a\u7269\u7269\u9632\u4f4e\uff0c\u6709\u4e9b\u602a\u7269\u6cd5 \u9632\u4f4e\u3002\u53ef\u4ee5\u901a\u8fc7\u4e0d\u540c\u7c7b\u578b\u7684\u653b\u51fb\u6253\u51fb\u602a\u7269\u5f31\u70b9\u3002",
            "\u628a\u81ea\u5df1\u7684\u6b32\u671b\u964d\u5230\u6700\u4f4e\u70b9\uff0c\u628a\u81ea\u5df1\u7684\u7406\u6027\u5347\u534e\u5230\u6700\u9ad8\u70b9\uff0c\u5c31\u662f\u5723\u4eba\u3002",
            "1\u7ea7\u300110\u7ea7\u300115\u7ea7\u300120\u7ea7\u300125 \u7ea7\u5de6\u53f3\u53ef\u4ee5\u66f4\u6362\u4e00\u6b21\u88c5\u5907\u3002"};
    /**
     * Indexes loadingTips; it starts at 0, the first tip.
     */
    public static int tipIndex = 0;
    public static TextBox tipBox;
    public static TextBox infoBox;
    public static int tipX = 30;
    public static int tipY = 30;
    public static boolean isScrolling = false;
    public static boolean isScrollingUp = false;
    public static boolean isScrollingDown = false;
    /**
     * Starts at -60, which places the text above the top edge before any scrolling moves it.
     */
    public static int scrollTextY = -60;
    public static int scrollTextTimer = 0;
    public static boolean scrollDone = false;
    public static String leftSoftLabel = " ";
    public static String rightSoftLabel = " ";
    public static int popupX = 30;
    public static int popupY = 30;
    public static int popupHeight = 40;
    public static int popupMaxWidth = 200;
    public boolean buyMode;
    public boolean sellMode;
    public int shopIndex;
    public MenuList shopMenu;
    public MenuList shopActionMenu;
    int shopScroll;
    public static int shopPage = 0;
    public static boolean shopOpen = false;
    public static int shopSelection = 0;
    int buyCount;
    boolean isBuying;
    public Sprite animSprite;
    int animX;
    int animY;
    int animFrame;
    static boolean animPlaying;
    int animTimer;
    static String lastMessage;
    String rewardName;
    String rewardCount;
    String rewardGold;
    int rewardX;
    int rewardY;
    public int stageIndex;
    public Sprite effectSprite;
    public Image cachedImage;
    int[][] effectPositions;
    int effectX;
    int effectY;
    int effectFrame;
    int effectTimer;
    int damageValue;
    int damageX;
    int damageY;
    int damageTimer;
    int healValue;
    int healTimer;
    boolean showDamage;
    String damageText;
    int blockCount;
    public String titleSuffix;
    public String subtitle;
    public String copyrightText;
    public String buildText;
    public int creditIndex;
    public String creditLine;
    public String creditName;
    public String creditRole;
}
