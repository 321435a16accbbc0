/*
 * Runs the whole game on one full-screen canvas. A thread started in the constructor loops
 * processInput, updateState and a synchronous repaint every framePeriod milliseconds, and all
 * three dispatch on the static byte state. Most game data sits in static fields shared with the
 * other classes: item, NPC, enemy, skill and mission tables read from .tbd resources, party stats,
 * equipment and inventory arrays, and the actors vector. Screens change by assigning state,
 * usually after saving the old value in prevState so that returnToPreviousState or a Back key can
 * restore it. Settings and each save slot go to record stores that are written and read field by
 * field in matching order, and purchases come back through handleResult, keyed by dirX.
 */
package unnamed;
import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {
    /**
     * Width and current height of each band that drawWipe uncovers. updateState pins them to 240
     * and 0 while transitionTimer is above 19, and drawWipe then grows the height by 2 per frame
     * until the bands meet.
     */
    public static int wipeWidth;
    public static int wipeHeight;
    /**
     * Set when the transition snapshot is drawn and cleared once drawWipe has uncovered all of it.
     * Below timer 19, drawFrame runs the wipe only while this is true; a frozen frame without it
     * draws nothing, because drawFrame returns early.
     */
    public static boolean hasSnapshot;
    /**
     * Full-screen 240x320 picture of the map, actors and front layer. It is made once when
     * transitionTimer hits 20 and dropped after the wipe or when the transition ends.
     */
    public Image snapshotImage = null;
    public Image spriteSheet = null;
    /**
     * processInput ignores every title-screen key while this is 96 or less; it starts at 200.
     */
    int titleProgress = 200;
    /**
     * True while the travel transition of state 18 plays. drawFrame then draws only the travel map
     * or the wipe and skips the soft keys, and updateState moves the travel sprite and clears this
     * flag when transitionTimer runs out.
     */
    public boolean frozen = false;
    /**
     * Countdown shared by the travel transition and the effect-mode-1 letterbox. setupStage and
     * the end of a transition set it to 80, and updateState lowers it by one per tick while
     * frozen.
     */
    public int transitionTimer = 47;
    /**
     * When true, the constructor uses a fixed send number instead of the SendNo parameter from the
     * MIDlet descriptor.
     */
    boolean useTestNumber = false;
    int loadProgress = 0;
    boolean confirmHeld = false;
    /**
     * State to come back to from an overlay. The show methods save the current state here before
     * switching, and returnToPreviousState and several Back handlers read it. The sound screen
     * treats 0 and -1 as having come from the splash.
     */
    static byte prevState;
    /**
     * Current screen; processInput, updateState and drawFrame each switch on it. It holds -1 from
     * class load until loadImages sets 0, and again while startGame rebuilds, so no state case
     * acts during those times.
     */
    public static byte state = -1;
    int introStep = 0;
    /**
     * Set when the player quits from the title; the pause screen 126 draws nothing while it is
     * true.
     */
    static boolean exiting = false;
    Image logoImage;
    Image frameImage;
    static boolean isLocked = false;
    static boolean isHidden = false;
    Image cursorImage;
    int[] menuRowY = {35, 88, 140};
    Image iconImage = null;
    Image[] frameImages;
    Image titleImage = null;
    Image backgroundImage = null;
    public static boolean musicOn = true;
    public static int cameraHeight = 40;
    public static int cameraOffset = 0;
    long lastTickTime = 0L;
    static Image bannerImage2;
    public static int effectMode = 0;
    static boolean cutsceneMode = false;
    /**
     * Scripted route for a status-12 actor while trackingActive is set. Each row holds a direction
     * and a setMotion distance, or -1 for a timed pause facing that direction. updateState walks
     * the rows in order through sequenceIndex.
     */
    static int[][] trackRoute = {{1, 5}, {1, -1}, {2, 50}, {0, 105}, {2, 130}, {1, 5}, {1, -1}, {1, -1}, {1, -1}, {2, 110},
            {1, 30}, {1, -1}, {1, -1}, {1, 110}, {2, 100}, {0, 80}, {3, 10}, {3, -1}, {3, -1}, {2, 10}, {1, 80},
            {3, 100}, {0, 180}, {2, 100}, {0, 60}, {2, -1}, {2, -1}, {3, 45}, {1, 20}, {3, 30}, {3, -1}, {3, -1},
            {3, -1}};
    /**
     * Current row of trackRoute. It returns to 0 after the last row, and drawActors also resets it
     * when a sight check ends.
     */
    int sequenceIndex = 0;
    /**
     * Enables the trackRoute walk and clears itself after the last row. drawActors runs passEvent
     * when a sight check is still pending after the walk has ended.
     */
    static boolean trackingActive = false;
    boolean isShopOpen = false;
    public static boolean running = true;
    int menuCursor = 0;
    /**
     * State saved by hideNotify when the game moves to the pause screen; Back on screen 126
     * restores it.
     */
    static byte nextState = 0;
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Static fields initialise in the order they are written, so this must stay below defaultFont.
     * Moved above it, defaultFont would still be null and class loading would fail.
     */

    static final int fontHeight = defaultFont.getHeight();
    /**
     * Label reused for the shop's item description. updateState calls its update every tick, and
     * drawFrame builds a new one only when the selected item's description string differs from the
     * one shown.
     */
    Label overlay;
    Thread gameThread;
    /**
     * Single music player. playMusic stops and replaces it, and the sound screen and hideNotify
     * set it to null when music is turned off, so it is null whenever music is off.
     */
    public static MusicPlayer mediaPlayer;
    byte[] partySlots = {-1, -1, -1, -1, -1};
    /**
     * Typing phase of the current dialog page, read by drawDialog. A confirm pressed mid-page
     * jumps it straight to 1 or 2, which shows the remaining lines at once.
     */
    byte textPhase;
    byte stepSize = 1;
    /**
     * Tab of the in-game menu, 0 to 5. handleInput wraps it left and right, openMainMenu starts on
     * 5, and drawTabs and paintMain draw from it.
     */
    static byte pageIndex;
    byte facing;
    /**
     * Music switch kept in the settings record: 0 is off and 1 is on. It also indexes the
     * two-entry onOffLabels, so only these two values are valid. playMusic does nothing at 0.
     */
    static byte soundSetting;
    int frameCount;
    static int scrollX;
    static int scrollY;
    // ARGB colours with a half-transparent alpha channel
    static int dimColor = -1996496005;
    static int shadowColor = -2013265920;
    static int highlightColor = -1996496004;
    static int fadeAlpha;
    static int textSpeed = 50;
    /**
     * Vertical offset in pixels of the scrolling text. It is 0 at the start and turns negative as
     * the text moves up 3 pixels per step.
     */
    int scrollLine;
    /**
     * Margin for help text opened from the title. That text is wrapped to 240 minus this value,
     * which is 180 pixels by default.
     */
    int textMargin;
    /**
     * Characters of the current dialog line shown so far. drawDialog adds one per frame and resets
     * the count between lines.
     */
    int typedChars;
    int targetY;
    int dialogX;
    /**
     * Counts from 0 to 4 in state 10 and moves the dialog's page arrow down by that many pixels.
     */
    int blinkTimer;
    /**
     * When positive, states 11 and 24 close by themselves once elapsedTicks reaches this many
     * milliseconds. At 0 or below, they wait for a key instead.
     */
    int cooldown;
    int boxHeight;
    /**
     * First dialog line of the page on screen. processInput advances it by two per page, and
     * returnToPreviousState resets it to 0.
     */
    int lineIndex;
    byte selectedRow;
    int scrollOffset;
    /**
     * Set by movePlayer when a blocked player is slid sideways along the side findFreeSide found,
     * and cleared by a direct move or by any key release.
     */
    boolean autoMoving;
    /**
     * True while the player pushes against an NPC of kind 2 or 3, as found by canMoveTo. Together
     * with facingNpc, it lets the fire key start that NPC's event.
     */
    boolean nearNpc;
    /**
     * True when an NPC walking into the player was stopped by the player. canMoveTo sets it
     * together with blockerName.
     */
    boolean facingNpc;
    boolean showMap;
    static boolean inBattle;
    /**
     * True once the whole page is visible. drawDialog then shows the arrow, and the next confirm
     * moves to the next page or closes the dialog.
     */
    boolean pageShown;
    /**
     * Ends the loop in run, after which the MIDlet shuts down; Back on the exit screen 34 sets it.
     */
    boolean exitFlag;
    boolean textFinished;
    /**
     * Scroll request for the text screens: 0 none, 1 up, 2 down. Up and down set it once
     * auto-scrolling has finished, and a key release clears it in state 3.
     */
    int scrollDirection;
    boolean keyPressedFlag;
    boolean keyReleasedFlag;
    boolean keyRepeat;
    /**
     * Direction flags set by processInput on the map and read by handleDirectionKeys on every
     * tick, so a held key keeps the player walking. run clears all four after each key release.
     */
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    public static String playerName;
    String titleText;
    String messageText;
    String speakerName;
    String promptText;
    int speakerSide;
    String hintText;
    static String questText;
    /**
     * Wrapped lines shown by the text screens in states 3 and 4.
     */
    String[] scrollLines;
    String[] menuItems;
    /**
     * Lines of the current dialog, read two at a time by drawDialog from lineIndex.
     */
    static String[] dialogLines;
    static String[] itemNames;
    /**
     * Intro lines for state 25, wrapped to 210 pixels during class initialisation; drawFrame types
     * them one character per frame.
     */
    static String[] introText = wrapText("asdsadsadasdsadasdsadsadsadsadsadsadasdsadsadasdsadsadsadsadsadasdsadsadsadsadsa", 210);
    /**
     * Where Back from a text screen goes: the title (state 1) when true, the in-game menu (state
     * 7) when false.
     */
    private boolean textFromTitle;
    /**
     * Texts for the scrolling text screens. Title entries 4 and 5 show index 0 and 1, and the
     * in-game help row shows index 0 wrapped to 120 pixels.
     */
    static final String[] helpTexts = {"  \n\n\n\u6e38\u620f\u4ecb\u7ecd\uff1a\n\u80cc\u8d1f\u7740\u5e1d\u56fd\u7684\u547d\u8fd0\uff0c\u516c\u4e3b\u963f\u96c5\u5bfb\u627e\u5c01\u5370\u7740\u5de8\u5927\u529b\u91cf\u7684\u9ed1\u6697\u4e4b\u5251\uff0c\u9752\u6885\u7af9\u9a6c\u7684\u4f0a\u6069\u548c\u827e\u54aa\u627f\u8f7d\u7740\u5b88\u62a4\u5c01\u5370\u7684\u5bbf\u547d\u3002\u547d\u8fd0\u7684\u78b0\u649e\uff0c\u4f7f\u5f97\u4e16\u754c\u518d\u4e5f\u65e0\u6cd5\u5b89\u5b81\uff0c\u4e00\u573a\u6b63\u4e49\u4e0e\u90aa\u6076\u7684\u8f83\u91cf\u5373\u5c06\u5f00\u59cb\u3002\u8fd9\u4e00\u5207\uff0c\u90fd\u4ece\u90a3\u63a0\u8fc7\u5c0f\u6751\u5e84\u4e0a\u7a7a\u7684\u5de8\u5927\u9634\u5f71\u5f00\u59cb\u4e86\u3002\n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:\n\u4eba\u7269\u5f80\u4e0a\u79fb\u52a8 \n\n\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:\n\u4eba\u7269\u5f80\u4e0b\u79fb\u52a8\n\n\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:\n\u4eba\u7269\u5f80\u5de6\u79fb\u52a8\n\n\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:\n\u4eba\u7269\u5f80\u53f3\u79fb\u52a8\n\n\u6570\u5b57\u952e5/\u786e\u5b9a\u952e:\n\u5bf9\u8bdd\n\n0\u952e:\n\u6362\u4eba\n\n \u5de6\u8f6f\u952e:\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a \n\n\u53f3\u8f6f\u952e:\n\u53d6\u6d88 ",
            "    \n\n\u5173\u4e8e\uff1a\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u5236\u4f5c\n\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example \n\n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 "};
    static String mainQuestText = "\u6682\u65e0\u4efb\u52a1";
    static String sideQuestText = "\u6682\u65e0\u4efb\u52a1";
    /**
     * The array reference is final, but updateSoundLabel and drawFrame overwrite its single
     * element before use.
     */
    static final String[] soundLabels = {"音效："};
    /**
     * Indexed by soundSetting, which must therefore stay 0 or 1.
     */
    static final String[] onOffLabels = {"\u5173", "\u5f00"};
    /**
     * Menu labels for the save and load lists. readSlotLabel fills each one with the slot name
     * plus the first string of that slot's record, or a no-save note.
     */
    static String[] slotLabels = new String[2];
    static String[] slotNames = {"\u5b58\u6863\u4e00\uff1a", "\u5b58\u6863\u4e8c\uff1a"};
    static final String[] equipMenuLabels = {"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
    static final String[] itemMenuLabels = {"\u8d2d\u4e70\u9053\u5177", "\u5356\u51fa\u9053\u5177"};
    static final String[] shopActions = {"\u8d2d\u4e70", "\u8bf4\u660e", "\u53d6\u6d88"};
    static final String[] sellActions = {"\u5356\u51fa", "\u8bf4\u660e", "\u53d6\u6d88"};
    static final String[] equipActions = {"\u9009\u62e9\u88c5\u5907", "\u5378\u4e0b\u88c5\u5907"};
    static final String[] escapeMessages = {"\u64a4\u9000\u5931\u8d25\uff01", "\u65e0\u6cd5\u64a4\u9000\uff01"};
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
    boolean moneyShort;
    static boolean hasSeenTutorial = false;
    String equipText;
    String numberText;
    String infoText;
    String helpText;
    String priceText;
    String countText;
    String ownerText;
    public static boolean firstRun = true;
    int listTop;
    int listSize;
    byte doubleExpBought;
    byte menuRow;
    int doubleGoldCount;
    String valueText;
    String[] infoLines;
    String unitText;
    String costText;
    String nameText;
    static String statusText;
    Image tileImage;
    Image leftPortrait;
    static Image arrowImage2;
    static Image bossImage;
    Image rightPortrait;
    Image tileImage2;
    Image itemImage;
    Image heroImage;
    Image faceImage;
    static Image frameTile;
    static Image turnImage2;
    int mapWidth;
    int mapHeight;
    static short[] npcList;
    static int[][] enemyData;
    static short[][] itemData;
    int itemTypeCount;
    static byte mapColumns = 9;
    static byte mapRows = 15;
    static byte visibleRows = 9;
    static int menuTimer;
    Image shadowImage;
    Image arrowLeftImage;
    GameMap currentMap;
    static int eventCounter = 0;
    /**
     * Actor the party walks as. beginGame and loadGame create it from the first party member, and
     * enterMap adds it back to actors after each map reset.
     */
    static Actor player;

    /**
     * Every actor on the current map, the player included. updateState moves them, the draw
     * methods draw them, canMoveTo tests against them, and clearView releases and empties them.
     */
    static Vector actors = new Vector();
    /**
     * Actors set aside with a time stamp; updateState returns each one to status 1 once more than
     * 60 seconds have passed.
     */
    static Vector waitingActors = new Vector();
    static int combo;
    static int shakeAmount;
    String stageName;
    /**
     * While true, the direction, menu and nine-key helpers report no key, and fire and back count
     * only on the pause screen.
     */
    static boolean inputBlocked;
    static boolean isTransition;
    /**
     * Name of the actor last found touching the player. Fire on the map runs that actor's event,
     * and outside mode 5 that actor's scripted walk is held.
     */
    String blockerName;
    String idleLine;
    boolean moveBlocked;
    /**
     * While set, drawFrame fills the screen white whenever flashTick is even, and updateState
     * counts flashTick down to 0 before clearing this flag.
     */
    boolean isFlashing;
    boolean isSkipping;
    int anchorX;
    int anchorY;
    int baseDelay;
    /**
     * Map offset kept in saves. The camera scroll of state 23 moves it together with cameraX and
     * cameraY.
     */
    int offsetX;
    int offsetY;
    int bgY;
    byte currentFrame;
    long frameOffset = 0L;
    int moveStep;
    /**
     * Shared generator for turns, step jitter and the choice of loading tip.
     */
    static Random random = new Random();
    static final String[][] heroSpriteGroups = {{"r011"}, {"r0031"}, {"r0021"}};
    static final String[] heroSprites = {"r011", "r0031", "r0021"};
    static final String[] bossSprites = {"r1_h", "r1_h"};
    static final String[][] bossSpriteGroups = {{"r1_h"}, {"r1_h"}};
    static String[] skillNames;
    static String[] itemDetails;
    /**
     * Colours packed as 0xRRGGBB integers for Graphics.setColor and Draw.drawText.
     */
    static int colorOrange = 16748838;
    static int colorGreen = 65280;
    static int colorBlue = 255;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorRed = 16711680;
    static int[][] heroStats = new int[4][11];
    /**
     * For each party member, [0] is the experience gained at the current level and [1] the amount
     * needed for the next. paintMain divides by [1], so it must stay above 0.
     */
    static long[][] expBars = new long[4][2];
    boolean[][] skillLearned;
    /**
     * Party money: the constructor sets 500, a new game 5500, and loading a save the stored value.
     */
    int gold;
    byte cursorRow;
    byte cursorColumn;
    int[][] slotPositions;
    int[][] slotSizes;
    static byte[][] heroEquipment = new byte[4][6];
    /**
     * Item ids the current member can put into the hovered slot, from findItemsForSlot, or null
     * when there are none. Several drawing and menu methods reassign it, so it reflects whichever
     * slot was looked up last.
     */
    byte[]                      equipOptions;
    byte                        pageState;
    static byte[] candidates;
    /**
     * Owned quantity per item id, sized to itemTypeCount. saveGame and loadGame write and read it
     * at its current length.
     */
    static int[] counts;
    static int[] equipPrices;
    /**
     * Item ids offered in the shop, filled by beginGame. Shop positions go through this array to
     * reach item ids.
     */
    static byte[] shopItemIds;
    /**
     * Price per shop position, parallel to shopItemIds.
     */
    static int[] itemPrices;
    static int[] skillPower;
    boolean isPlayerDead;
    int tick;
    int tick2;
    Image[] characterFrames;
    Image pointerImage;
    boolean isMessageShown;
    int walkStep;
    int randomDelay;
    int explored;
    static int hoverIndex = 0;
    /**
     * Script engine instance. The calls this class makes on it are setMode, runScript, runEvent,
     * runFrame and showMessage.
     */
    GameState scriptEngine;
    Menu mainMenu;
    Menu listMenu;
    Menu optionMenu;
    Menu soundMenu;
    Menu hintPanel;
    Menu nameMenu;
    Menu saveMenu;
    Menu loadMenu;
    Menu storeMenu;
    Shop shop;
    BattleScene eventScript;

    /**
     * Cache keyed by resource path. loadImage stores only type-3 images here and loadAnimation
     * stores animations. clearView, unloadLevel and the end of a travel transition empty it.
     */
    public static Hashtable imageCache = new Hashtable();
    String rewardText;
    boolean isSoundMenu;
    boolean isHelpMenu;
    boolean isAboutMenu;
    /**
     * Step counter of the walking player. movePlayer raises it on each step outside auto-play and
     * resets it once it passes stepInterval plus a jitter between -29 and 29.
     */
    int stepTimer;
    int stepJitter;
    int stepInterval;
    int stepJitterRange;
    static boolean isMusicPlaying = false;
    int colorIndex;
    static int[] paletteColors = {11456494, 12879693, 16763955, 16685312, 15792546, 16777215};
    /**
     * Panel frame used by drawPanel, loaded during class initialisation. This works because
     * imageCache is declared above it. Placed before the cache, loadImage would meet a null cache,
     * catch the exception and return a blank 2x2 image.
     */
    public static Image borderImage = loadImage("border", 5, null);
    /**
     * Chooses the form of the sound screen: the framed panel opened from the in-game menu when
     * true, the arrow menu opened from the title when false. Confirm leaves the screen only in the
     * panel form.
     */
    boolean settingsOpen;

    /**
     * Party members in order. loadGame builds the player from element 0, and the menu's charIndex
     * points into this list. subList is saved and loaded beside it.
     */
    static Vector characters = new Vector();
    static Image focusBorder;
    static Image                frameSkin;
    static Image number0;
    static Image menuCursorImage;
    static Image buttonImage;
    static Image arrowImage;
    static Image arrowUpImage;
    static Image arrowDownImage;
    static Image hpBarImage;
    static Image mpBarImage;
    static Image expBarImage;
    static Image statusPanelImage;
    static Image                tabImage;
    static Image                activeTabImage;
    static Image goldIconImage;
    static Image selectImage;
    static Image boxCornerImage;
    int[][] buttonPositions;
    int[][] buttonSizes;
    static Vector pendingEvents = new Vector<>();
    static Image[] characterPortraits;
    static final int[] shopIds = {136215};
    static String[] heroNames = {"\u4f0a\u6069", "\u827e\u54aa", "\u963f\u96c5", "\u675c\u514b"};
    /**
     * Position and size of the in-game menu window; the constructor assigns the same values again.
     */
    static int baseX = 18;
    static int baseY = 40;
    static int dialogWidth = 203;
    static int dialogHeight = 238;
    /**
     * Menus and text box of the in-game menu, created anew by initMainMenu each time the menu
     * opens.
     */
    static Menu itemMenu;
    static Menu memberMenu;
    static Label textBox;
    /**
     * Selected row, 0 to 5, of the system tab. It wraps up and down and is reset when the tab is
     * rebuilt or Back is pressed.
     */
    static int mainIndex = 0;
    /**
     * False while left and right switch tabs; true once the tab's content has taken the keys.
     */
    static boolean pageActive = false;
    static boolean isVictory = false;
    static boolean isDefeat = false;
    /**
     * Chooses which of the two quest lists the quest tab shows: left selects the first, right the
     * second.
     */
    static boolean showMainQuests = true;
    static int battleTurn = 0;
    static int battleRound = 0;
    static int panelX;
    static int panelY;
    Image armIcon;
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
    public static boolean avoidEncounters = false;
    public static boolean tipsEnabled = true;
    /**
     * Tips for the loading screen; createRandomLabel picks one at random.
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

    public static int tipIndex = 0;
    public static Label tipLabel;
    public static Label infoBox;
    public static int tipX = 30;
    public static int tipY = 30;
    public static boolean isScrolling = false;
    public static boolean isScrollingUp = false;
    public static boolean isScrollingDown = false;
    /**
     * Animation counter of the area-name label. drawFrame adds 2 per frame up to 500. A negative
     * value shifts the label right by that many pixels, so starting at -60 makes it slide in from
     * the right before it rises.
     */
    public static int areaNameTimer = -60;
    /**
     * Frames spent in state 18 with no key held; any key resets it. Past 50, the area name is held
     * on screen.
     */
    public static int idleFrames = 0;
    public static boolean scrollDone = false;
    public static String leftSoftLabel = " ";
    public static String rightSoftLabel = " ";
    public static int popupX = 30;
    public static int popupY = 30;
    public static int popupHeight = 40;
    public static int popupMaxWidth = 200;
    /**
     * True while the overwrite or load confirmation popup takes the keys of the save or load
     * screen.
     */
    public boolean overwriteConfirming;
    public boolean loadConfirming;
    public int shopIndex;
    public Menu overwriteMenu;
    public Menu loadConfirmMenu;
    int shopScroll;
    public static int storyMode = 0;
    /**
     * True while the quantity panel of the shop item list is open; left and right then change
     * buyCount.
     */
    public static boolean isDetailOpen = false;
    /**
     * Units to buy or sell in the quantity panel. It is reset to 0 when a trade finishes or the
     * item list closes.
     */
    public static int buyCount = 0;
    boolean isBuying;
    public AnimSprite travelSprite;
    int encounterMsgTick;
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
    /**
     * Travel leg for setupStage, 1 to 4, also passed as the sprite id to drawTransition.
     */
    public int stageIndex;
    /**
     * Backdrop of the travel transition. setupStage loads it and the end of the transition drops
     * it.
     */
    public Image travelMapImage;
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
    /**
     * Height of the top and bottom black bars in effect mode 1, and 0 in every other mode.
     */
    int letterboxHeight;
    /**
     * Codes passed unchanged to every purchase request that openRequest opens.
     */
    public String serviceCode;
    public String feeCode;
    public String subCode;
    public String extCode;
    public int playerLevel;
    public String itemNameTitle;
    public String creditName;
    public String creditRole;
    // Set and read by BattleScene only.
    static String skillMessage;
    static int inputDelay;
    boolean inputLocked;
    int menuMode;
    byte menuCharacter;
    boolean questAccepted;
    Object currentItem;
    Object lastEncounter;
    Object battleCache;
    Image spriteSheetB;
    static boolean paused = false;
    Image spriteSheetC;
    Image panelImage = null;
    public static boolean allowInput = true;
    final int maxLevel;
    /**
     * Target milliseconds per loop; run sleeps whatever is left of each frame. The timers treat a
     * value of 1 as defaultFrameDelay, which is 50.
     */
    static int framePeriod;
    static int defaultFrameDelay = 50;
    int menuIndex;
    boolean scrollStopped;
    String gameCode;
    String channelCode;
    String productCode;
    String priceCode;
    String phoneDigits;
    String appId;
    String serialCode;
    int purchaseCount;
    final String feeNotice;
    String smsContent;
    String sendNumber;
    String sendCommand;
    static String bgmPath;
    Image backImage;
    static Image backLabelImage;
    /**
     * Bar widths that the constructor sets to half the dialog width minus 3, which is 98 for a
     * width of 203.
     */
    final int maxMp;
    int maxHp;
    int curHp;
    static short[] npcIds;
    static byte enemyColumns = 9;
    static byte itemColumns = 15;
    static byte skillColumns = 9;
    Image menuSheet;
    int[][] slotCorners;
    int[][] rangeTable2;
    /**
     * Owned count minus the units the party wears in slots 0 to 4, recomputed by countRemaining.
     * The equip lists and the sell limit read it.
     */
    static int[] itemCounts;
    boolean isSubMenuReady;
    BattleScene battle;
    String statusLine;
    /**
     * Saved in the settings record after the no-encounter and experience flags; beginGame clears
     * it for a new game.
     */
    boolean pendingSave;
    boolean autoplay;
    /**
     * Set by keyReleased on the event thread and consumed by run, which then clears the key state
     * between frames.
     */
    static boolean keyPending = false;
    int lastKey;
    /**
     * Cursor and page of the skill tab: statCursor is the absolute skill slot and statOffset the
     * page of four on screen.
     */
    int statCursor;
    int statOffset;
    String[] menuLabels;
    /**
     * Quest names and descriptions from mission.tbd and mission2.tbd. counters and extraCounters
     * hold one value per quest: 0 hides it, and 1 or 2 list it.
     */
    public static String[] missionNames;
    public static String[] missionDescriptions;
    public static String[] mission2Names;
    public static String[] mission2Descriptions;
    public static int[] counters;
    public static int[] extraCounters;
    /**
     * Bought no-encounter option. It enables the nine key and the centre soft label and is kept in
     * the settings record.
     */
    public static boolean avoidBought = false;
    int blinkTick;
    /**
     * Settings value that beginGame copies into script value isST. saveRecord writes 1 here once
     * firstRun is false.
     */
    int savedScore;
    /**
     * Set by resumeGame after activation. While it is true, hideNotify no longer switches to the
     * pause screen.
     */
    boolean isAlive;
    int bgX1;
    int bgX2;
    /**
     * Three map points for the travel animation; setupStage picks a start and an end from them by
     * stageIndex.
     */
    int[][] positionTable;
    int travelStepX;
    int travelStepY;
    int travelStartY;
    int travelStartX;
    int travelEndX;
    int travelEndY;
    int travelRemainderX;
    int travelRemainderY;
    int comboCount;
    int hitCount;
    boolean isWaiting;
    String rankTitle;
    public String itemNotice;
    public String backText;
    public Image bgImage = null;
    static boolean showVirtualPad = false;
    static boolean showSmallPad = false;
    int[] menuOffsets = new int[]{35, 88, 140};
    static int tickCount;
    static int checksum = -1996496005;
    static int bgColor = -2013265920;
    int elapsedTicks;
    boolean locked;
    /**
     * Name of the actor whose scripted walk, when it ends, puts the script engine back into mode
     * 3.
     */
    String gameOverId;
    /**
     * Name of the actor whose blinking, when it ends, puts the script engine back into mode 3.
     */
    static String finishId;
    int menuChoice;
    int startY;
    String[] helpLines;
    /**
     * Scroll offset of the map and actors, 0 or negative. Drawing adds it to world positions, and
     * centerCamera sets it from the player, clamped to the map.
     */
    static int cameraX;
    static int cameraY;
    /**
     * While set, updateState counts the map's showTicks down and clears this flag at 0.
     */
    boolean showHint;
    int flashTick;
    /**
     * Camera shift still to make in state 23, in pixels. Positive values move the view by
     * subtracting from cameraX or cameraY.
     */
    int pendingDx;
    int pendingDy;
    public static boolean hideMap = false;
    int scrollIndex;
    int scrollPos;
    int scrollMax;
    int posX;
    int posY;
    static boolean soundOn = false;
    int cursor2;
    int actionIndex;
    int cursorY;
    /**
     * First string of a save record. loadGame also copies it into areaName, the map title that
     * drawFrame shows at the top right.
     */
    String saveName;
    String areaName;
    /**
     * Script name of the current map. It is saved, and loadGame runs it again to rebuild the map.
     */
    String mapName;
    int resetX;
    int resetY;
    int heroX;
    int heroY;
    byte heroFace;
    /**
     * For each party member, 11 stats. [0] and [1] are the current pools, capped by the maxima [6]
     * and [7]. [8] is the level, and [2], [3], [4], [9] and [10] are the other values that
     * equipment and levels raise.
     */
    static int[][] characterStats = new int[4][11];
    /**
     * For each party member, the item id in each of six slots, or -1 when empty. Slots 0 to 4 feed
     * applyItemBonus and countRemaining, and the menus show slots 0 to 3.
     */
    static byte[][] equipment = new byte[4][6];
    int phase;
    Image[] tileImages;
    boolean isEnding;
    static int nextItemId = 0;
    static Vector subList = new Vector();
    static boolean inMenu = false;
    public static boolean isReady = true;
    public static boolean hideWorld = false;
    public static final Font defaultFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int overlayColor = -2013265920;
    static int timer;
    int prevMenuIndex;
    String optionText;
    Image dialogBackground;
    Image portraitImage;
    Image dialogArrow;
    Image pauseImage;
    Menu subMenu;
    Menu reviveMenu;
    Menu gamePanel;
    static boolean dialogActive = false;
    public int pendingSlot;
    static int shadeColor = -2013265920;
    String[] options;
    /**
     * Index in characters of the member the menu shows. Key 11 cycles it, and the member picker of
     * the item tab sets it on every frame.
     */
    byte charIndex;
    byte usableItemIndex;
    static Image number1;
    static Image roleNames;
    static Image statIconImage;
    static Image hpMpExpLabelImage;
    static Image corn;
    static Image cornSelected;
    static Image portraitSheet;
    static Image cornerIcons;
    static Image arrowIcon;
    static Image backgroundTile;
    static Image                dotImage;
    String leftText;
    String rightText;
    String centerText;
    static boolean musicPlaying = false;
    Image menuImage = null;
    public static boolean active = true;
    static int volume = 50;
    int introTimer;
    int introChars;
    int introLine;
    /**
     * Label shown by story mode 5 in state 24.
     */
    public static Label storyLabel;
    public static int fadeTimer = 30;
    public static int storyTimer = 30;
    /**
     * When true, drawActors draws the sight and tracking circles of kind-12 actors and tests the
     * player against them. Each of the three outcomes turns it off.
     */
    public static boolean sightCheck = false;
    public static String caughtEvent = " ";
    public static String passEvent = " ";
    /**
     * Radii in pixels of the circle that catches the player and of the circle the player must not
     * leave.
     */
    public static int sightRadius = 40;
    public static int trackRadius = 200;
    public static byte pendingCommand = -1;
    Image[] images;
    Image splashImage = null;
    long lastTime = 0L;
    int frameCounter;
    int cursorX;
    int autoDirection;
    Image levelImage;
    Image leftPortraitDim;
    Image rightPortraitDim;
    String triggerName;
    /**
     * Tile index under the player's centre at the last step; a tile's script runs only when this
     * value changes.
     */
    int currentTile;
    Menu primaryMenu;
    Menu secondaryMenu;
    /**
     * Dialog portrait layout: one portrait on the left or the right, or two with the speaker
     * bright and the other dimmed.
     */
    static boolean portraitLeft = false;
    static boolean twoPortraits = false;
    public AnimSprite loadingSprite;
    static String[] memberNames = {"伊恩", "艾咪", "阿雅", "杜克"};
    /**
     * Nested selection in the menu. selectingItem opens an item or member list, and selectingSlot
     * opens the action popup on top of it. Back closes the innermost one first.
     */
    static boolean selectingItem = false;
    static boolean selectingSlot = false;
    static int slotChoice = 0;
    /**
     * Descriptions parallel to the current quest list of each kind, or null when that list is
     * empty.
     */
    public static String[] activeQuests;
    public static String[] selectedQuests;
    public AnimSprite panel;
    /**
     * Code of the pending purchase request. handleResult switches on it: 0 gold, 1 no encounters,
     * 2 full game, 3 revive, 4 win, 5 experience.
     */
    byte dirX;
    int nextDir;


    /**
     * Sets instance defaults, creates the script engine, battle and shop helpers, starts the game
     * thread, and then loads the data tables, the first images and the settings record. The thread
     * runs before the tables load, but state stays -1 until loadImages sets it to 0, so the loop's
     * state cases wait for the data.
     */
    public GameCanvas()
    {
        maxLevel = 2;
        scrollLine = 0;
        textMargin = 60;
        menuCursor = 0;
        scrollDirection = 0;
        messageText = "";
        speakerSide = 0;
        moneyShort = false;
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
        slotCorners = new int[5][2];
        rangeTable2 = new int[5][2];
        isSubMenuReady = false;
        isLocked = false;
        isMessageShown = true;
        pendingSave = false;
        autoplay = false;
        stepTimer = 0;
        stepJitter = 0;
        stepInterval = 50;
        stepJitterRange = 30;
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
        overwriteConfirming = false;
        loadConfirming = false;
        blinkTick = 0;
        savedScore = 0;
        isAlive = false;
        encounterMsgTick = 20;
        bgX1 = 0;
        bgX2 = 0;
        stageIndex = 0;
        travelSprite = null;
        positionTable = new int[][] { { 175, 235}, { 55, 145}, { 55, 55}};
        travelStepX = 0;
        travelStepY = 0;
        travelStartY = 0;
        travelStartX = 0;
        travelEndX = 0;
        travelEndY = 0;
        travelRemainderX = 0;
        travelRemainderY = 0;
        comboCount = 0;
        hitCount = 0;
        isWaiting = false;
        rankTitle = "";
        letterboxHeight = 0;
        serviceCode = "485";
        feeCode = "004";
        subCode = "00";
        extCode = "000";
        playerLevel = 2;
        itemNameTitle = "\u3010\u9053\u5177\u540d\u79f0\u6216\u4ea7\u54c1\u540d\u79f0\u3011";
        itemNotice = "*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002*******************(\u8fd9\u91cc\u7531cp\u6765\u586b\u5199\u9053\u5177\u6216\u8005\u6fc0\u6d3b\u8bf4\u660e)\u3002";
        backText = "0000-00000000";
        scriptEngine = new GameState(this);
        // battle must exist before loadSkillTable, which sizes battle.skillTable.
        battle = new BattleScene(this);
        shop = new Shop(this);
        panelX = 56;
        panelY = 96;
        baseX = 18;
        baseY = 40;
        dialogWidth = 203;
        dialogHeight = 238;
        // (203 >> 1) - 3 = 101 - 3 = 98.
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
        framePeriod = defaultFrameDelay;
        gameThread = new Thread(this);
        gameThread.start();
        // Tables load before images and settings; beginGame later needs the item, enemy, skill and
        // mission tables to be in place.
        loadItemTable();
        loadNpcTable();
        loadEnemyTable();
        loadSkillTable();
        loadMissionTables();
        loadImages();
        loadRecord();
    }

    /**
     * Whole seconds since startTime, truncated; updateState compares the result with the 60-second
     * wait of waitingActors.
     */
    long elapsedSeconds(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    /**
     * Reads the settings record from store GameSet_huanjing01 in saveRecord's order: a sound byte,
     * savedScore, avoidBought, doubleExpBought, pendingSave and doubleGoldCount. An empty store
     * changes only soundSetting. A failure is logged, and any fields not yet read keep their
     * values.
     */
    void loadRecord() {
        try {
            System.out.println("\u8bfb\u6863");
            RecordStore recordStore = RecordStore.openRecordStore("GameSet_huanjing01", true);
            // Record ids start at 1, and saveRecord adds a record only to an empty store, so the
            // single record is id 1.
            if (recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                soundSetting = dis.readByte();
                savedScore = dis.readInt();
                System.out.println("\u8bfb\u6863" + savedScore);
                avoidBought = dis.readBoolean();
                doubleExpBought = dis.readByte();
                pendingSave = dis.readBoolean();
                doubleGoldCount = dis.readInt();
                System.out.println("\u8bfb\u6863isAddMoney=" + doubleGoldCount);
            } else {
                soundSetting = 0;
            }
            recordStore.closeRecordStore();
            // soundSetting is forced to zero after reading, so the playMusic branch below never runs
            // and the stored value is discarded.
            soundSetting = 0;
            if (soundSetting > 0) {
                playMusic(1);
            }
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    /**
     * Writes the six settings fields in loadRecord's order, replacing record 1 or adding it to an
     * empty store. Once firstRun is false, savedScore is stored as 1.
     */
    void saveRecord() {
        System.out.println("\u5b58\u6863");
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GameSet_huanjing01", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (!firstRun) {
                savedScore = 1;
            }
            System.out.println(savedScore + "]]]]]]]");
            dos.writeByte(soundSetting);
            dos.writeInt(savedScore);
            dos.writeBoolean(avoidBought);
            dos.writeByte(doubleExpBought);
            dos.writeBoolean(pendingSave);
            dos.writeInt(doubleGoldCount);
            System.out.println("\u5b58\u6863isAddMoney=" + doubleGoldCount);
            byte[] records = baos.toByteArray();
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
    public void hideNotify() {
        // States 126 and 124 are skipped so that a second call keeps the state to resume in
        // nextState. After resumeGame sets isAlive, the game is not paused at all.
        System.out.println("asdsads");
        if (state != 126 && state != 124 && !isAlive) {
            nextState = state;
            state = 126;
            // The player is stopped and dropped only when soundSetting is nonzero; code that resumes
            // music must recreate it before use.
            if (soundSetting != 0) {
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
     * Reads item.tbd: a count, then per item a short id, a name, itemColumns - 1 more shorts and a
     * second string. The resource must match this layout exactly.
     */
    void loadItemTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/item.tbd"));
            // The count must match the records that follow. The read methods throw at the end of
            // the stream, which leaves later rows unread.
            itemTypeCount = is.readInt();
            // Column 0 holds the id, so each row has itemColumns - 1 data values, 14 with the
            // default of 15.
            itemData = new short[itemTypeCount][itemColumns];
            // All item arrays share this length, so one id indexes itemData, counts, itemCounts
            // and the name arrays alike.
            itemNames = new String[itemTypeCount];
            itemDetails = new String[itemTypeCount];
            counts = new int[itemTypeCount];
            itemCounts = new int[itemTypeCount];
            shopItemIds = new byte[itemTypeCount];
            itemPrices = new int[itemTypeCount];
            for (int i = 0; i < itemTypeCount; i++) {
                itemData[i][0] = is.readShort();     // id
                itemNames[i] = is.readUTF();
                for (int j = 1; j < itemColumns; j++) {
                    itemData[i][j] = is.readShort();
                }
                itemDetails[i] = is.readUTF();
            }
        } catch (Exception e) {
            // A missing resource makes the first read throw. The exception is printed, and the
            // item arrays keep their previous values, which are null on the first load.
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
     * Reads npc.tbd: a count, then for each NPC a short id, three strings and two bytes, stored at
     * the same index in npcIds and Actor's arrays. Errors are printed and stop the read.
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
     * Reads enemy.tbd: per enemy an int id, a name, enemyColumns - 1 ints, two strings and an int
     * reward.
     */
    void loadEnemyTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/enemy.tbd"));
            Combatant.enemyCount = is.readInt();
            // enemyColumns, 9, is used here as the row width, giving column 0 for the id plus 8 stats.
            enemyData = new int[Combatant.enemyCount][enemyColumns];
            Combatant.enemyNames = new String[Combatant.enemyCount];
            Combatant.enemyAnimations = new String[Combatant.enemyCount];
            Combatant.enemyImages = new String[Combatant.enemyCount];
            Combatant.enemyRewards = new int[Combatant.enemyCount];
            for (int i = 0; i < Combatant.enemyCount; i++) {
                // Rows 0 to 3 double as the starting stats of the four party members: beginGame
                // reads columns 2 to 8 of them through getStatBase.
                enemyData[i][0] = is.readInt();          // id
                Combatant.enemyNames[i] = is.readUTF();
                for (int j = 1; j < enemyColumns; j++) {
                    enemyData[i][j] = is.readInt();
                }
                Combatant.enemyAnimations[i] = is.readUTF();
                Combatant.enemyImages[i] = is.readUTF();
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
     * Reads skill.tbd: per skill a short id, a name, skillColumns - 1 shorts and three strings.
     */
    void loadSkillTable() {
        DataInputStream is = null;
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
            BattleScene.skillCount = is.readInt();
            BattleScene.skillData = new short[BattleScene.skillCount][skillColumns];
            // One row per party member. For a new game, beginGame fills skillTable with -1 and
            // skillLearned with false.
            battle.skillTable = new byte[4][BattleScene.skillCount];
            skillLearned = new boolean[4][BattleScene.skillCount];
            EffectSprite.skillNames = new String[BattleScene.skillCount];
            EffectSprite.skillDescriptions = new String[BattleScene.skillCount];
            EffectSprite.skillCategories = new String[BattleScene.skillCount];
            EffectSprite.skillTargets = new String[BattleScene.skillCount];
            for (int i = 0; i < BattleScene.skillCount; i++) {
                BattleScene.skillData[i][0] = is.readShort();   // id
                EffectSprite.skillNames[i] = is.readUTF();
                for (int j = 1; j < skillColumns; j++) {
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
     * Reads mission.tbd and then mission2.tbd. Each holds a count followed by name and description
     * pairs, and counters and extraCounters are sized to match. A failure in the first file skips
     * the second.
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
            // Closed here because is is reassigned next, and the finally block only sees the
            // second stream.
            is.close();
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
     * Loads the splash and shared frame images, selects the title music path and sets state 0,
     * which lets the game thread start the splash.
     */
    void loadImages() {
        logoImage = loadImage("logo", 6, null);
        backLabelImage = loadImage("back", 0, null);
        frameTile = loadImage("bgframe", 1, null);
        arrowLeftImage = loadImage("arrow_l", 1, null);
        menuTimer = 0;
        bgmPath = "/kaishi.mid";
        state = 0;
    }

    /**
     * Releases splash and in-game leftovers, loads whichever title images are missing, starts the
     * title music if sound is on, and enters state 1 with the first entry selected.
     */
    void openTitleScreen() {
        // Free transient images before loading the menu ones
        logoImage = null;
        spriteSheetB = null;
        panelImage = null;
        cursorImage = null;
        iconImage = null;
        frameImages = null;
        spriteSheetC = null;
        settingsOpen = false;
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
        if (frameTile == null) {
            frameTile = loadImage("bgframe", 1, null);
        }
        if (arrowImage2 == null) {
            arrowImage2 = loadImage("arrow_d", 1, null);
        }
        if (backLabelImage == null) {
            backLabelImage = loadImage("back", 0, null);
        }
        playMusic(1);
        menuTimer = 0;
        scrollStopped = false;
        menuIndex = 0;
        state = 1;
    }

    /**
     * State is set to -1 first so the loop does nothing while the screen is rebuilt; a true flag
     * starts straight away with saveSlot, and a false flag resets the entries and progress before
     * starting fresh.
     */
    void startGame(boolean fromSave, int saveSlot) {
        scrollStopped = false;
        state = -1;
        backImage = null;
        menuSheet = null;
        Draw.reset();
        if (fromSave)
        {
            beginGame(fromSave, saveSlot);
        } else {
            // A new game starts with an empty entries vector of capacity 90, and the script is set
            // to mode 3 before beginGame runs.
            GameState.entries = new Vector(90);
            scriptEngine.setMode(3);
            scrollLine = 0;
            textFinished = false;
            scrollDirection = 0;
            beginGame(false, 0);
            menuTimer = 0;
        }
    }

    /**
     * Game loop on its own thread. Each frame runs input, key cleanup, Draw.flush, the update and
     * a synchronous repaint, then sleeps to pad the frame to framePeriod. An exception inside a
     * frame is printed and the loop continues; once exitFlag is set, the MIDlet is shut down.
     */
    public void run() {
        while (!exitFlag)
        {
            long begin = System.currentTimeMillis();
            try {
                processInput();
                // keyReleased only marks keyPending; the reset happens here, between frames, so
                // all direction flags and the auto-move drop together.
                if (keyPending) {
                    keyPending = false;
                    KeyInput.setLastKey(lastKey);
                    KeyInput.clearState();
                    autoMoving = false;
                    leftPressed = false;
                    rightPressed = false;
                    downPressed = false;
                    upPressed = false;
                    lastKey = 0;
                }
                Draw.flush();
                updateState();
                refreshScreen();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A frame that takes longer than framePeriod gets no sleep, and the next frame starts
            // at once.
            long frameTime = System.currentTimeMillis() - begin;
            if (frameTime < framePeriod) {
                try {
                    Thread.sleep(framePeriod - frameTime);
                } catch (Exception e) {
                }
            }
        }
        GameMidlet.shutdown();
    }

   /**
    * Advances one tick of non-drawing logic: script frames, actor movement and AI, the banner
    * scroll, then per-state timers such as the travel transition and camera scroll, and finally
    * the hint, flash and notice counters.
    */
   void updateState() {
      // hasSeenTutorial turns true once script value ST passes 5 and isST is positive. Nothing in
      // this method sets it back.
      if (GameState.getValue("ST") > 5 && !hasSeenTutorial && GameState.values[GameState.indexOf("isST")] > 0) {
         hasSeenTutorial = true;
      }

      if (this.overlay != null) {
         this.overlay.update();
      }

      // Script frames run only on the splash (0), loading (2), battle (15) and map (18) states.
      switch (state) {
         case 0:
         case 2:
         case 15:
         case 18:
            this.scriptEngine.runFrame();
            break;
         default:
            break;
      }

      // Actor logic runs on states above 9 outside battle, except 11, 24, 33, 110, 114 and 115, so
      // actors freeze behind those screens.
      if (state > 9 && !inBattle && state != 114 && state != 115 && state != 110 && state != 24 && state != 11 && state != 33) {
         int i;
         // actors that have waited longer than 60 seconds become active again
         for (i = 0; i < waitingActors.size(); i++) {
            Actor actor = (Actor)waitingActors.elementAt(i);
            if (elapsedSeconds(actor.spawnTime + actor.elapsedTime) > 60L) {
               actor.status = 1;
               actor.elapsedTime = 0L;
               waitingActors.removeElementAt(i);
               actor = null;
            }
         }

         if (state != 33) {
            // menuTimer cycles 0, 1, 2, 3 on these screens.
            menuTimer = menuTimer < 3 ? menuTimer + 1 : 0;
         }

         // currentFrame cycles from 0 to frameCount - 1. A frameCount of 0 or 1 keeps it at 0.
         this.currentFrame = this.currentFrame < this.frameCount - 1 ? (byte)(this.currentFrame + 1) : 0;

         for (i = 0; i < actors.size(); i++) {
            ((Actor)actors.elementAt(i)).hasStepped = false;
         }

         // Held direction keys move the player only on the map in free-move mode 5, when the
         // player's status is not 4 and input is not blocked.
         if (state == 18 && GameState.mode == 5 && player.status != 4 && !inputBlocked) {
            this.handleDirectionKeys();
         }

         // The block's condition already required no battle, so this return skips the actor
         // updates and timers only if a battle began after that check, for example through a
         // script run by the player's move.
         if (inBattle) {
            return;
         }

         for (i = 0; i < actors.size(); i++) {
            Actor actor = (Actor)actors.elementAt(i);
            if (actor.isTimed) {
               // A framePeriod of 1 is treated as "use defaultFrameDelay" (50). The timer subtracts
               // that step while enough time remains, otherwise it clamps to 0 and ends the timed
               // phase.
               if (actor.timeLeft >= (framePeriod == 1 ? defaultFrameDelay : framePeriod)) {
                  actor.timeLeft -= framePeriod == 1 ? defaultFrameDelay : framePeriod;
               } else {
                  actor.timeLeft = 0;
                  actor.isTimed = false;
               }
            }

            if (actor.isAnimating) {
               // The post-increment compares the old value, so the walk runs walkLength + 2 times
               // before the else branches are reached.
               if (actor.stepsTaken++ <= actor.walkLength) {
                  if (actor.name == player.name) {
                     this.movePlayer(actor.walkDirection);
                  } else if (GameState.mode == 5 || actor.name != this.blockerName) {
                     actor.setDirection(actor.walkDirection);
                     if (this.canMoveTo(actor)) {
                        actor.turnAndMove(actor.direction);
                     } else if (actor.loops) {
                        // Moves the step count back by one so a blocked looping actor holds its
                        // place in the walk instead of advancing.
                        actor.stepsTaken--;
                     }
                  } else if (actor.loops) {
                     actor.stepsTaken--;
                  }
               } else if (actor.loops) {
                  actor.walkDirection = actor.nextWalkDirection(actor.walkDirection);
                  actor.stepsTaken = 0;
               } else {
                  if (actor.name == player.name) {
                  }

                  actor.isAnimating = false;
                  actor.animPos = 0;
                  // A scripted walk that ends on the actor named gameOverId hands control back to
                  // the script engine in mode 3.
                  if (actor.name.equals(this.gameOverId)) {
                     this.scriptEngine.setMode(3);
                  }
               }
            } else {
               // Status 1 is free roaming. An actor at its target moves there and acts; an actor
               // that has the player in range and in sight chases, but only in mode 5 without lock
               // or auto-play; otherwise it wanders.
               if (actor.status == 1 && !actor.isLocked) {
                  if (actor.isAtTarget()) {
                     actor.moveTo(actor.targetX, actor.targetY);
                     this.applyAction(actor);
                  } else if (actor.inRange(player) && actor.canSee(player) && GameState.mode == 5 && !this.locked && !this.autoplay) {
                     if (actor.chaseTick >= actor.chaseInterval) {
                        actor.chaseTick = 0;
                        // Every chaseInterval + 1 ticks the actor heads for the centre of the player's
                        // sprite. On the ticks in between, chaseTick only counts up.
                        actor.moveTo(player.posX + (player.sprite.width >> 1), player.posY + (player.sprite.height >> 1));
                     } else {
                        actor.chaseTick++;
                     }

                     this.applyAction(actor);
                  } else if (Draw.randomInt(0, 20) == 0) {
                     // This turn happens only when Draw.randomInt(0, 20) returns 0; on that tick
                     // the actor changes direction instead of moving.
                     actor.setDirection(Draw.randomInt(0, 4));
                  } else {
                     this.applyAction(actor);
                  }
               }

               // Status 6 moves every tick and turns randomly every turnInterval ticks.
               if (actor.status == 6 && actor.turnInterval > 0) {
                  this.applyAction(actor);
                  ++actor.turnTick;
                  if (actor.turnTick >= actor.turnInterval) {
                     actor.turnTick = 0;
                     this.turnRandomly(actor, 4);
                  }
               }

               // Status 10 tries to move on every tick with no turning of its own.
               if (actor.status == 10) {
                  this.applyAction(actor);
               }

               // Statuses 14 and 13 only look about, two or three ways. The walk/stand choice
               // below excludes them, so they are drawn standing.
               if (actor.status == 14 && actor.turnInterval > 0) {
                  this.alternateFacing(actor, 2);
               }

               if (actor.status == 13 && actor.turnInterval > 0) {
                  this.alternateFacing(actor, 3);
               }

               if (actor.status == 12 && trackingActive) {
                  System.out.println(this.sequenceIndex);
                  // Each row of trackRoute is {direction, distance}. A negative distance means
                  // "turn and wait" for 21 ticks of tick2 before moving to the next row. After the
                  // last row, the sequence resets and trackingActive is cleared.
                  actor.setDirection(trackRoute[this.sequenceIndex][0]);
                  if (trackRoute[this.sequenceIndex][1] < 0) {
                     if (this.tick2 > 20) {
                        if (this.sequenceIndex < trackRoute.length - 1) {
                           this.sequenceIndex++;
                        } else {
                           this.sequenceIndex = 0;
                           trackingActive = false;
                        }

                        this.tick2 = 0;
                     } else {
                        this.tick2++;
                     }
                  } else {
                     actor.setMotion(trackRoute[this.sequenceIndex][0], trackRoute[this.sequenceIndex][1]);
                     if (actor.isDone) {
                        if (this.sequenceIndex < trackRoute.length - 1) {
                           this.sequenceIndex++;
                        } else {
                           this.sequenceIndex = 0;
                           trackingActive = false;
                        }
                     }
                  }
               }
            }

            // remaining drops by one each time the last frame has been held for its full
            // frameTickMax. At 0, the actor returns to its default direction and first frame.
            if (actor.isBlinking) {
               if (actor.animPos == actor.sprite.actions[actor.animId].frameCount - 1) {
                  if (actor.frameTick == actor.frameTickMax) {
                     actor.remaining--;
                  }

                  if (actor.remaining <= 0) {
                     actor.isBlinking = false;
                     actor.animId = (byte)actor.defaultDir;
                     actor.direction = (byte)actor.defaultDir;
                     actor.animPos = 0;
                     if (actor.name.equals(finishId)) {
                        this.scriptEngine.setMode(3);
                     }
                  }
               }
            }

            // The draw/move choice uses hasStepped, which was set to false for every actor earlier
            // this tick. Only code that runs in between can make it true.
            if (actor.hasStepped && actor.status != 4 && actor.status != 13 && actor.status != 14) {
               actor.showWalking(actor.direction);
            } else {
               actor.showStanding(actor.direction);
            }

            actor = null;
         }
      }

      // two copies of the banner scroll left one after the other
      if (effectMode == 3) {
         this.bgX1--;
         this.bgX2--;
         // The copies move 1 pixel per tick, so these exact comparisons are met. Example: with a
         // 300-pixel banner, copy one at x -60 places copy two at x 240, and a copy at -300 is
         // placed just behind the other.
         if (this.bgX1 == 240 - bannerImage2.getWidth()) {
            this.bgX2 = 240;
         }

         if (this.bgX2 == 240 - bannerImage2.getWidth()) {
            this.bgX1 = 240;
         }

         if (this.bgX1 == 0 - bannerImage2.getWidth()) {
            this.bgX1 = this.bgX2 + bannerImage2.getWidth();
         }

         if (this.bgX2 == 0 - bannerImage2.getWidth()) {
            this.bgX2 = this.bgX1 + bannerImage2.getWidth();
         }
      }

      switch (state) {
         case 0:
            if (menuTimer < 40) {
               // The logo loads halfway through the 40-tick splash. At tick 40, the record is
               // loaded and the sound menu is shown.
               if (menuTimer == 20) {
                  this.logoImage = loadImage("hogense", 6, null);
               }

               ++menuTimer;
            } else {
               // showSoundMenu moves to state 33, so loading the settings and opening the sound
               // menu happen once, after the 40-tick splash.
               loadRecord();
               this.showSoundMenu();
            }
            break;
         case 1:
            // On the title, menuTimer runs from 0 to 10 and then back to 0; drawTitleScreen uses
            // it for the arrow bounce.
            if (menuTimer < 10) {
               ++menuTimer;
            } else {
               menuTimer = 0;
            }
            break;
         case 2:
            // The loading screen's counter climbs by 3 and wraps after passing 60.
            menuTimer += 3;
            if (menuTimer > 60) {
               menuTimer = 0;
            }
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 12:
         case 13:
         case 14:
         case 16:
         case 17:
         case 19:
         case 20:
         case 21:
         case 22:
         default:
            break;
         case 10:
            // blinkTimer steps 0, 1, 2, 3, 4 and then back to 0, so the page arrow bobs 4 pixels.
            if (state == 10 && this.blinkTimer++ > 3) {
               this.blinkTimer = 0;
            }
            break;
         case 11:
            // elapsedTicks adds the frame's milliseconds. Example: cooldown 800 with framePeriod
            // 50 closes the message after 16 ticks.
            this.elapsedTicks += framePeriod == 1 ? defaultFrameDelay : framePeriod;
            if (this.cooldown > 0 && this.elapsedTicks >= this.cooldown) {
               this.returnToPreviousState();
            }
            break;
         case 15:
            // Battle logic advances only while the state is 15.
            this.battle.updateBattleTick();
            break;
         case 18:
            if (this.frozen) {
               if (this.transitionTimer > 0) {
                  // transitionTimer counts down from 80 while frozen. Above 49 the travel sprite moves by
                  // one step, and at exactly 49 the remainder is added once. Below 20 the
                  // snapshot already exists.
                  if (this.transitionTimer > 49) {
                     this.posX += this.travelStepX;
                     this.posY += this.travelStepY;
                  }

                  if (this.transitionTimer == 49) {
                     if (this.travelRemainderX != 0) {
                        this.posX += this.travelRemainderX;
                     }

                     if (this.travelRemainderY != 0) {
                        this.posY += this.travelRemainderY;
                     }
                  }

                  // Until timer 19, the wipe is kept fully wide and zero tall, so drawWipe starts
                  // from nothing when the countdown goes below 19.
                  if (this.transitionTimer > 19) {
                     if (wipeWidth != 240) {
                        wipeWidth = 240;
                     }

                     if (wipeHeight != 0) {
                        wipeHeight = 0;
                     }
                  }

                  // The null check makes the snapshot once; drawWipe releases it when the wipe is
                  // done.
                  if (this.transitionTimer == 20 && this.snapshotImage == null) {
                     hasSnapshot = true;
                     this.snapshotImage = Image.createImage(240, 320);
                     Graphics g = this.snapshotImage.getGraphics();
                     if (!hideMap) {
                        if (this.currentMap != null) {
                           this.currentMap.drawBack(g, 0, 0);
                        }

                        if (effectMode == 2) {
                           Draw.fillRect(g, 1442775040, 0, 0, 240, 320);
                        }
                     }

                     this.drawActors(g);
                     if (!hideMap && this.currentMap != null) {
                        this.currentMap.drawFront(g, 0, 0);
                     }
                  }
               } else {
                  // At 0 the transition ends: scripts resume unless the engine is in free-move
                  // mode, the timer goes back to 80, and the travel images are dropped. Clearing
                  // imageCache also drops every cached animation and type-3 image.
                  System.out.println("重置");
                  if (GameState.mode != 5) {
                     this.scriptEngine.setMode(3);
                  }

                  this.frozen = false;
                  this.transitionTimer = 80;
                  this.travelMapImage = null;
                  this.snapshotImage = null;
                  if (this.travelSprite != null) {
                     System.out.println("回收");
                     imageCache.clear();
                     this.travelSprite = null;
                  }
               }

               --this.transitionTimer;
            }

            if (effectMode == 1) {
               // In mode 1, the letterbox grows by 8 per tick, capped at 30, while transitionTimer
               // stays above 75. After that the counter is reset to 80, so the bars stay at 30.
               if (this.transitionTimer > 75) {
                  this.letterboxHeight += 8;
                  if (this.letterboxHeight >= 30) {
                     this.letterboxHeight = 30;
                  }

                  System.out.println(this.letterboxHeight);
               } else {
                  this.transitionTimer = 80;
               }

               --this.transitionTimer;
            } else {
               this.letterboxHeight = 0;
            }
            break;
         case 23:
            // move the view by at most moveStep per tick until the pending offset is used up
            if (this.pendingDx == 0 && this.pendingDy == 0) {
               this.scriptEngine.setMode(3);
               state = 18;
            } else {
               // Example: pendingDx 10 with moveStep 4 shifts the view by 4, 4 and then 2 over
               // three ticks, subtracting each step from offsetX and cameraX.
               if (this.pendingDx > 0) {
                  if (this.pendingDx >= this.moveStep) {
                     this.pendingDx -= this.moveStep;
                     this.offsetX -= this.moveStep;
                     cameraX -= this.moveStep;
                  } else {
                     this.offsetX -= this.pendingDx;
                     cameraX -= this.pendingDx;
                     this.pendingDx = 0;
                  }
               }

               if (this.pendingDx < 0) {
                  if (this.pendingDx <= -this.moveStep) {
                     this.pendingDx += this.moveStep;
                     this.offsetX += this.moveStep;
                     cameraX += this.moveStep;
                  } else {
                     this.offsetX += this.pendingDx;
                     cameraX += this.pendingDx;
                     this.pendingDx = 0;
                  }
               }

               if (this.pendingDy > 0) {
                  if (this.pendingDy >= this.moveStep) {
                     this.pendingDy -= this.moveStep;
                     this.offsetY -= this.moveStep;
                     cameraY -= this.moveStep;
                  } else {
                     this.offsetY -= this.pendingDy;
                     cameraY -= this.pendingDy;
                     this.pendingDy = 0;
                  }
               }

               if (this.pendingDy < 0) {
                  if (this.pendingDy <= -this.moveStep) {
                     this.pendingDy += this.moveStep;
                     this.offsetY += this.moveStep;
                     cameraY += this.moveStep;
                  } else {
                     this.offsetY += this.pendingDy;
                     cameraY += this.pendingDy;
                     this.pendingDy = 0;
                  }
               }
            }
            break;
         case 24:
            this.elapsedTicks += framePeriod == 1 ? defaultFrameDelay : framePeriod;
            if (this.cooldown > 0 && this.elapsedTicks >= this.cooldown) {
               this.returnToPreviousState();
            }
            break;
         case 25:
            // introStep climbs to 20 and stops. drawFrame keeps the screen black until it reaches
            // 2.
            if (this.introStep < 20) {
               ++this.introStep;
            }

            this.elapsedTicks += framePeriod == 1 ? defaultFrameDelay : framePeriod;
      }

      // The map's showTicks counts down once per tick; at 0 the hint flag turns off.
      if (this.showHint) {
         if (this.currentMap.showTicks > 0) {
            --this.currentMap.showTicks;
         } else {
            this.showHint = false;
         }
      }

      if (this.isFlashing) {
         if (this.flashTick > 0) {
            --this.flashTick;
         } else {
            this.isFlashing = false;
         }
      }

      // encounterMsgTick climbs to 20 and stops. drawFrame shows the no-encounter toggle notice
      // while it is below 10, rising 4 pixels per tick.
      if (this.encounterMsgTick < 20) {
         ++this.encounterMsgTick;
      }
   }

   /**
    * Draws the text four times in outlineColor, offset one pixel in each direction, then once in
    * textColor on top. font only sizes the clip; the strings are drawn with g's current font, and
    * the clip stays set for the caller.
    */
   static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, Font font) {
      g.setClip(x - 1, y - 1, font.stringWidth(text) + 5, font.getHeight() + 5);
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(textColor);
      g.drawString(text, x, y, Draw.textAnchor);
   }

   void drawTitleScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int width = this.menuSheet.getWidth();
      // menuSheet is read as 7 equal rows, one per menu entry. menuIndex picks the row.
      int rowHeight = this.menuSheet.getHeight() / 7;
      // Shift binds more loosely than minus, so 240 - width >> 1 is (240 - width) / 2, which
      // centres the sheet. The same form centres text below.
      int left = 240 - width >> 1;
      int top = 266;
      int leftBase = left - 18 - 10;
      int rightBase = left + width + 15;
      int leftX;
      int rightX;
      // For menuTimer 0 to 4, the arrows are pushed out by menuTimer % 5; for 5 to 9, they are
      // pulled in by it, so they pulse by up to 4 pixels.
      if (menuTimer % 10 < 5) {
         leftX = leftBase - menuTimer % 5;
         rightX = rightBase + menuTimer % 5;
      } else {
         leftX = leftBase + menuTimer % 5;
         rightX = rightBase - menuTimer % 5;
      }

      g.setClip(0, 0, 240, 320);
      g.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Entry 2 is drawn as a green text label instead of a sheet row.
      if (this.menuIndex == 2) {
         g.setClip(0, top - 2, 240, 52);
         String label = "更多游戏";
         g.setColor(colorGreen);
         g.setFont(defaultFont);
         g.drawString(label, 240 - g.getFont().stringWidth(label) >> 1, top - 2, Graphics.TOP | Graphics.LEFT);
      } else {
         // (width - width) >> 1 is 0, so each sheet row is read from its left edge.
         Draw.drawRegion(g, this.menuSheet, width - width >> 1, this.menuIndex * rowHeight, width, rowHeight, 0, 240 - width >> 1, top - 2);
      }

      Draw.drawRegion(g, this.arrowLeftImage, 0, 0, this.arrowLeftImage.getWidth(), this.arrowLeftImage.getHeight(), 2, leftX, top + (rowHeight - this.arrowLeftImage.getHeight() >> 1));
      Draw.drawRegion(g, this.arrowLeftImage, 0, 0, this.arrowLeftImage.getWidth(), this.arrowLeftImage.getHeight(), 0, rightX, top + (rowHeight - this.arrowLeftImage.getHeight() >> 1));
   }

   /**
    * Plain screen for state 124: one line centred on black while a request is being sent.
    */
   void drawSendingScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(-1);
      g.drawString("发送中...", 240 - defaultFont.stringWidth("发送中...") >> 1, 320 - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws helpLines from y 20, shifted up by scrollIndex times scrollPos lines. Only lines that
    * fall between 20 and two lines above the bottom are drawn, and arrows appear while more text
    * lies in either direction.
    */
   void drawHelpScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(-1);

      for(int i = 0; i < this.helpLines.length; ++i) {
         int y = 20 + i * fontHeight - this.scrollIndex * fontHeight * this.scrollPos;
         if (y >= 20 && y <= 320 - (fontHeight << 1) - 4) {
            g.drawString(this.helpLines[i], 20, y, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.scrollPos < this.scrollMax) {
         Draw.drawRegion(g, arrowImage2, 0, 0, 13, 13, 0, 121, 320 - fontHeight);
      }

      if (this.scrollPos > 0) {
         Draw.drawRegion(g, arrowImage2, 0, 0, 13, 13, 1, 106, 320 - fontHeight);
      }

   }

   /**
    * Text screen for state 3: a full-screen panel whose text auto-scrolls upward and then responds
    * to up and down, with arrows showing where more text lies.
    */
   private void drawScrollingText(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int textX = 28;
      int clipTop = 30;
      int clipMargin = 63;
      drawPanel(g, 0, 0, 240, 320);
      int step = 3;
      if (!this.textFinished && !this.scrollStopped) {
         // Auto-scroll moves the text up 3px per frame until its bottom (rows of fontHeight + 4)
         // is above 257. After that, up/down input (scrollDirection) scrolls within those bounds.
         if (this.scrollLines.length * (fontHeight + 4) + this.scrollLine < 257) {
            this.textFinished = true;
         } else {
            this.scrollLine -= step;
         }
      }

      if (this.textFinished) {
         if (this.scrollDirection == 1 && this.scrollLine < 0) {
            this.scrollLine += step;
         }

         if (this.scrollDirection == 2 && this.scrollLines.length * (fontHeight + 4) + this.scrollLine >= 257) {
            this.scrollLine -= step;
         }
      }

      g.setColor(-1);
      // The clip runs from y 30 with height 257. The 257 in the checks is this height: the text
      // has cleared the clip once rows times (fontHeight + 4) plus scrollLine drops below it.
      g.setClip(0, clipTop, 240, 320 - clipMargin);

      for(int i = 0; i < this.scrollLines.length; ++i) {
         int y = i * (fontHeight + 4) + 30;
         g.drawString(this.scrollLines[i], textX, y + this.scrollLine, Graphics.TOP | Graphics.LEFT);
      }

      if (this.textFinished) {
         // An up arrow shows while the text is scrolled up; a down arrow shows while text still
         // lies below the clip.
         if (this.scrollLine < 0) {
            Draw.drawRegion(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 1, (240 - arrowImage2.getWidth()) / 2, 10);
         }

         if (this.scrollLines.length * (fontHeight + 4) + this.scrollLine >= 257) {
            Draw.drawImage(g, arrowImage2, (240 - arrowImage2.getWidth()) / 2, 300, 0);
         }
      }

   }

   /**
    * Text screen for state 4: the help text inside the menu window with the tab strip, clipped to
    * a 130-pixel band starting 30 pixels below the window top.
    */
   private void drawMenuList(Graphics g) {
      int step = 3;
      if (!this.textFinished && !this.scrollStopped) {
         if (this.scrollLines.length * (fontHeight + 4) + this.scrollLine < 30) {
            this.textFinished = true;
         } else {
            this.scrollLine -= step;
         }
      }

      // A list that has finished auto-scrolling is set straight back to offset 0, so it scrolls
      // again from the top. Because textFinished is then false, the block below that depends on it
      // does not run.
      if (this.textFinished) {
         this.textFinished = false;
         this.scrollLine = 0;
      }

      if (this.textFinished) {
         if (this.scrollDirection == 1 && this.scrollLine < 0) {
            this.scrollLine += step;
         }

         if (this.scrollDirection == 2 && this.scrollLines.length * (fontHeight + 4) + this.scrollLine >= 257) {
            this.scrollLine -= step;
         }
      }

      drawWindowFrame(g, baseX, baseY, dialogWidth, dialogHeight);
      drawTabs(g, 37, 248);
      g.setClip(0, 0, 240, 320);
      g.setClip(baseX, baseY + 30, dialogWidth, 130);
      g.setColor(colorYellow);

      for(int i = 0; i < this.scrollLines.length; ++i) {
         int y = i * (fontHeight + 4) + 30;
         g.drawString(this.scrollLines[i], 50, y + this.scrollLine, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Draws the back-label image at the bottom right, 17 pixels above the bottom edge, or 84 during
    * battle unless the game is paused.
    */
   static void drawBackLabel(Graphics g) {
      int bottom = 17;
      if (inBattle && state != 126) {
         bottom = 84;
      }

      g.setClip(0, 320 - bottom, 240, backLabelImage.getHeight());
      g.drawImage(backLabelImage, 240 - backLabelImage.getWidth() - 10, 320 - bottom, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Back leaves the text screen for the title or for a rebuilt in-game menu. Once auto-scrolling
    * has finished, up and down set scrollDirection, which keeps scrolling until a key release
    * clears it.
    */
   private void handleTextScreenKeys() {
      // Reads key 10 directly, so unlike isBackPressed it responds even while inputBlocked is set.
      if (KeyInput.isDown(10, true)) {
         Draw.reset();
         if (this.textFromTitle) {
            state = 1;
         } else {
            state = 7;
            this.refreshMenu();
         }
      }

      if (this.textFinished) {
         if (isUpPressed()) {
            this.scrollDirection = 1;
         } else if (isDownPressed()) {
            this.scrollDirection = 2;
         }
      }

   }

   /**
    * Splits text into lines no wider than maxWidth in defaultFont pixels and also breaks at
    * newlines. Text between braces takes no width. Each line is substring(start, i), so the
    * character that reaches the limit starts the next line. An empty text gives an empty array.
    */
   public static String[] wrapText(String text, int maxWidth) {
      int start = 0;
      int end = 0;
      int width = 0;
      boolean inBraces = false;
      int firstSkipped = 0;
      Vector lines = new Vector(90);

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '{') {
            inBraces = true;
         }

         // text inside braces takes no width, and the first measured character is skipped
         if (!inBraces) {
            if (firstSkipped == 0) {
               firstSkipped = 1;
            } else {
               width += defaultFont.charWidth(text.charAt(i));
            }
         }

         if (text.charAt(i) == '}') {
            inBraces = false;
         }

         // A break happens when the accumulated width reaches maxWidth or at a newline. The
         // newline stays at the start of the next line and is stripped in the copy loop below.
         if (width >= maxWidth || text.charAt(i) == '\n') {
            end = i;
            lines.addElement(new String(text.substring(start, end)));
            start = i;
            width = 0;
         }
      }

      // The tail from the last break is added, skipping a newline at its start. With no break at
      // all, end is 0 and the whole text becomes one line.
      if (end < text.length()) {
         if (text.charAt(end) == '\n') {
            ++end;
         }

         lines.addElement(new String(text.substring(end, text.length())));
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
         // A leading newline left from a break is stripped, except on the last line.
         if (i != lines.size() - 1 && result[i].startsWith("\n")) {
            result[i] = result[i].substring(1, result[i].length());
         }
      }

      return result;
   }

    /**
     * Resets world state and runs one script frame. For a new game it then builds the party and
     * runs /start.s; otherwise it loads the slot. It finally activates the script engine and
     * copies savedScore into script value isST.
     */
    void beginGame(boolean continueGame, int slot) {
        avoidEncounters = false;
        inMenu = false;
        state = 2;
        eventCounter = 0;
        this.scriptEngine.continued = continueGame;
        characters.removeAllElements();
        subList.removeAllElements();
        cameraY = 0;
        cameraX = 0;
        int count = 0;
        int i;
        // Collects ids 33 to 47 whose stat 4 is zero. itemPrices keeps its previous contents when
        // none match.
        for (i = 33; i <= 47; i++) {
            if (getStat(i, 4) == 0) {
                shopItemIds[count] = (byte) i;
                count++;
            }
        }
        if (count > 0) {
            // Each price entry is set to the matching item id itself.
            itemPrices = new int[count];
            for (i = 0; i < count; i++)
                itemPrices[i] = shopItemIds[i];
        }
        this.scriptEngine.runFrame();
        if (!continueGame) {
            // Actor(0) builds the first member's actor; only member 0 starts in characters and
            // subList.
            player = new Actor(0);
            player.actionState = 0;
            CharacterData hero = new CharacterData();
            hero.id = 0;
            characters.addElement(hero);
            subList.addElement(hero);
            pendingSave = false;
            autoplay = false;

            nextItemId = 1;


            // Base stats come from enemyData rows 0 to 3. Columns 2 and 3 fill both the current
            // pools and their maxima, and columns 4 to 8 fill the other stats. Each member starts
            // at level 1 with stat 5 at 0.
            for (i = 0; i < 4; i++) {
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


            // [1] starts at 1, which keeps the experience ratio in paintMain free of division by
            // zero.
            for (i = 0; i < expBars.length; i++) {
                expBars[i][0] = 0L;
                expBars[i][1] = 1L;
            }


            // -1 marks an empty skill slot. drawSkillPage stops listing at the first -1.
            for (i = 0; i < 4; i++) {
                for (int j = 0; j < BattleScene.skillCount; j++)
                    this.battle.skillTable[i][j] = -1;
                this.battle.lastSkillSlot[i] = -1;
            }


            for (i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++)
                    equipment[i][j] = -1;
            }
            for (i = 0; i < 4; i++) {
                for (int j = 0; j < BattleScene.skillCount; j++)
                    this.skillLearned[i][j] = false;
            }

            for (i = 0; i < counters.length; i++)
                counters[i] = 0;
            for (i = 0; i < extraCounters.length; i++) {
                extraCounters[i] = 0;
            }

            // A new game overrides the constructor's 500 with 5500.
            this.gold = 5500;

            counts = null;
            itemCounts = null;

            // Inventory arrays are reallocated at itemTypeCount length. loadGame depends on this
            // length.
            counts = new int[this.itemTypeCount];
            itemCounts = new int[this.itemTypeCount];

            // Member 0 starts knowing skill 25.
            this.battle.learnSkill(0, (byte) 25, false);

            this.scriptEngine.runScript("/start.s");
        } else {
            loadGame(slot);
        }

        this.scriptEngine.activate();

        GameState.setValue("key", 1);

        // Scripts read isST, and hasSeenTutorial in updateState checks it.
        GameState.setValue("isST", savedScore);


        if (savedScore > 0) {
            System.out.println("读档");


            firstRun = false;
        }
    }

    /**
     * Reads a save slot in the exact order saveGame writes it and rebuilds the party, script
     * values, player actor, camera, inventory, equipment, skills, stats, experience and quest
     * counters. It then runs the saved map's script. Any exception is swallowed, so a broken
     * record stops loading at the failing field.
     */
    void loadGame(int slot) {
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore(new StringBuffer().append("huanjing").append(slot).toString(), true);


            if (recordStore.getNumRecords() > 0) {


                // The script mode is set to 5 while the record is applied and to 3 at the end, in
                // both branches.
                GameState.mode = 5;
                GameState.eventQueue.removeAllElements();
                Draw.clearCache();
                this.scriptEngine.scriptText = " ";
                refreshScreen();

                byte[] data = recordStore.getRecord(1);


                ByteArrayInputStream byteArrayInputStream =
                        new ByteArrayInputStream(data);

                DataInputStream dataInputStream =
                        new DataInputStream(byteArrayInputStream);

                this.saveName = dataInputStream.readUTF();
                this.areaName = this.saveName;
                int count = dataInputStream.readInt();
                int i;
                // beginGame emptied characters and subList, so the saved ids are appended to empty
                // vectors.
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

                // GameState.values must be at least as long as this stored count, or the read
                // throws and the load stops partway.
                short storedValues = dataInputStream.readShort();

                for (i = 0; i < storedValues; i++)
                    GameState.values[i] = dataInputStream.readInt();

                // The player actor is built from the first saved party member.
                player = new Actor(((CharacterData) characters.elementAt(0)).id);
                player.actionState = 0;


                cameraX = dataInputStream.readShort();


                cameraY = dataInputStream.readShort();


                player.posX = dataInputStream.readShort();


                player.posY = dataInputStream.readShort();


                player.direction = dataInputStream.readByte();


                this.resetX = cameraX;
                this.resetY = cameraY;


                this.mapName = dataInputStream.readUTF();


                this.gold = dataInputStream.readInt();


                // The counts array is read at its current length, which beginGame sets from
                // itemTypeCount, so itemTypeCount must match the value used when saving.
                for (i = 0; i < counts.length; i++)
                    counts[i] = dataInputStream.readInt();


                // The skill loops read skillCount entries, so skill.tbd must have the same number
                // of skills as when the slot was saved.
                for (i = 0; i < 4; i++) {


                    for (int k = 0; k < 6; k++) {
                        equipment[i][k] = dataInputStream.readByte();
                    }

                    for (int j = 0; j < BattleScene.skillCount; j++) {
                        this.battle.skillTable[i][j] = dataInputStream.readByte();
                        this.skillLearned[i][j] = dataInputStream.readBoolean();
                    }

                    this.battle.lastSkillSlot[i] = dataInputStream.readByte();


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
                this.heroY = player.posY;
                this.heroFace = player.direction;
                this.anchorX = this.offsetX;
                this.anchorY = this.offsetY;


                // Running the map script rebuilds the map after all saved values are in place.
                this.scriptEngine.runScript(this.mapName);


                dataInputStream.close();
                dataInputStream = null;
                byteArrayInputStream = null;
                data = null;
                recordStore.closeRecordStore();
                recordStore = null;
                Draw.clearCache();
                GameState.mode = 3;
            } else {
                GameState.mode = 3;
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same field order that loadGame reads back, one record per slot in the store
     * "huanjing" plus the slot number. Any change to a field's type, count or order must be made
     * in both methods, or older saves will misread from that point on. Slot 2 stores a completion
     * label in place of the HUD text. Any exception is printed and the message says the save failed.
     */
    public void saveGame(int slot) {
        System.out.println("sadsadsa");
        String message = "游戏已保存";
        try {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();


            DataOutputStream dataOutputStream =
                    new DataOutputStream(byteArrayOutputStream);

            if (slot == 2) {
                // Completion is ST * 100 / 92 in integer maths; ST 46 gives 50.
                dataOutputStream.writeUTF("完成度 " + GameState.getValue("ST") * 100 / 92 + "%");
            } else {
                dataOutputStream.writeUTF(this.areaName);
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


            // valueCount is written as a short, and loadGame reads that many ints back.
            dataOutputStream.writeShort(GameState.valueCount);


            for (i = 0; i < GameState.valueCount; i++) {
                dataOutputStream.writeInt(GameState.values[i]);
            }


            // Camera and player positions are written as shorts, so values outside -32768 to 32767
            // do not survive a save.
            dataOutputStream.writeShort(cameraX);


            dataOutputStream.writeShort(cameraY);


            dataOutputStream.writeShort(player.posX);


            dataOutputStream.writeShort(player.posY);


            dataOutputStream.writeByte(player.direction);


            dataOutputStream.writeUTF(this.mapName);


            dataOutputStream.writeInt(this.gold);


            for (i = 0; i < counts.length; i++) {
                dataOutputStream.writeInt(counts[i]);
            }


            for (i = 0; i < 4; i++) {


                for (int m = 0; m < 6; m++) {
                    dataOutputStream.writeByte(equipment[i][m]);
                }

                for (int j = 0; j < BattleScene.skillCount; j++) {
                    dataOutputStream.writeByte(this.battle.skillTable[i][j]);
                    dataOutputStream.writeBoolean(this.skillLearned[i][j]);
                }
                dataOutputStream.writeByte(this.battle.lastSkillSlot[i]);


                // characterStats rows have 11 entries, the number loadGame reads back per member.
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

            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append("huanjing").append(slot).toString(), true);


            byte[] data = byteArrayOutputStream.toByteArray();


            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }


            recordStore.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            message = "存档失败";
        }

        // The result message shows for 800 in both the success and the failure case.
        scriptEngine.showMessage(message, 800, true, false);
    }

    /**
     * Opens the slot's store, creating it when absent, and reports whether it holds a record. Any
     * error counts as no save.
     */
    boolean hasSave(int slot) {
        boolean isExist = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append("huanjing").append(slot).toString(), true);


            if (recordStore.getNumRecords() > 0) {
                isExist = true;
            } else {
                isExist = false;
            }


            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        return isExist;
    }

    /**
     * Switches the no-encounter mode. Turning it on also resets the player's action and then
     * raises speed by 2; turning it off only resets the action. Both reset encounterMsgTick so
     * drawFrame shows the toggle notice.
     */
    public void setAutoPlay(boolean on) {
        if (on) {
            avoidEncounters = true;
            autoplay = true;
            this.encounterMsgTick = 0;
            this.player.resetAction();
            this.player.speed += 2;
        } else {
            this.encounterMsgTick = 0;


            avoidEncounters = false;
            autoplay = false;
            this.player.resetAction();
        }
    }

    /**
     * Experience needed for the next level, from the current level in stat 8, in bands with fixed
     * costs at levels 0, 1, 9, 19 and 29. Example: level 5 gives 120 * 7 / 5 + 400 = 568, and
     * level 25 gives 4000 * 25 / 5 + 1000 = 21000. levelUp calls this only below level 50, so
     * every divisor stays positive.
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
     * also leaves them at 0. Level 50 is the highest: there nothing changes.
     */
    void levelUp(int charIndex) {
        if (characterStats[charIndex][8] >= 50) return;
        // The cost comes from the level before the increment below.
        expBars[charIndex][1] = computeUpgradeCost(charIndex);
        expBars[charIndex][0] = 0L;
        characterStats[charIndex][8] = characterStats[charIndex][8] + 1;

        int[] bonus = new int[7];
        int i;
        for (i = 0; i < 5; i++) {
            applyItemBonus(charIndex, equipment[charIndex][i], -1);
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
            applyItemBonus(charIndex, equipment[charIndex][i], 1);
        }
        // Current pools are refilled to the new maxima.
        characterStats[charIndex][0] = characterStats[charIndex][6];
        characterStats[charIndex][1] = characterStats[charIndex][7];
        // Members 0 and 1 learn fixed skills on reaching levels 5 and 10.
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
     * Camera and offsets are zeroed before and after clearView. The player is re-added to actors
     * after the scene reset. The Dialog is created once, then reloaded in place for later maps.
     */
    boolean enterMap(String mapId) {
        // A map change drops any pending script call chain.
        this.scriptEngine.callerStack.removeAllElements();
        hideWorld = false;
        this.tick = 0;

        // Mode 4 holds scripts while the map loads; mode 3 at the end releases them.
        this.scriptEngine.setMode(4);

        cameraY = 0;
        cameraX = 0;
        this.offsetY = 0;
        this.offsetX = 0;

        clearView();
        this.isEnding = false;
        cameraY = 0;
        cameraX = 0;
        this.phase = 0;
        this.autoplay = false;

        this.tick = 0;
        isReady = true;


        this.tileImages = null;

        this.mapName = GameState.scriptName;
        // clearView emptied actors just above, so the player becomes the first actor of the new
        // map.
        actors.addElement(player);


        if (this.currentMap == null) {
            this.currentMap = new GameMap(new StringBuffer().append("/map").append(mapId).toString(), 240, 320, true);
        } else {
            this.currentMap.load(new StringBuffer().append("/map").append(mapId).toString(), false);
        }
        player.onMapEntered();

        // isReady was set true above, so this turns auto-play on whenever avoidEncounters is set.
        if (isReady) {
            if (avoidEncounters) {
                setAutoPlay(true);
            }
        }
        this.scriptEngine.setMode(3);
        return true;
    }

    /**
     * Runs on the event thread: records the key in KeyInput and updates its state at once, and
     * processInput on the game thread reads it.
     */
    public void keyPressed(int key) {
        KeyInput.press(key);


        KeyInput.update();
    }

    /**
     * Only marks the release; run clears all key state on its next loop.
     */
    public void keyReleased(int key) {
        keyPending = true;
        this.lastKey = key;

        if (state == 3) {
            this.scrollDirection = 0;
        }
    }


    /**
     * Key 9 counts when input is not blocked, and on the pause screen even when it is.
     */
    public static boolean isFirePressed() {
        if (KeyInput.isDown(9, true) && (!inputBlocked ||
                state == 126)) {
            return true;
        }
        return false;
    }

    /**
     * Key 10 counts when input is not blocked, and on the pause screen even when it is.
     */
    public static boolean isBackPressed() {
        if (KeyInput.isDown(10, true) && (!inputBlocked ||
                state == 126)) {
            return true;
        }
        return false;
    }

    /**
     * Fire, or key 4 or 16; blocked input blocks only the fire part.
     */
    public static boolean isAnyActionPressed() {
        if (isFirePressed() || KeyInput.isDown(4, true) || KeyInput.isDown(16, true)) {
            return true;
        }
        return false;
    }

    /**
     * Key 0 or 13; reports false while input is blocked. The other three direction helpers follow
     * the same pattern with their own key pairs.
     */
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

    /**
     * Key 20 when input is not blocked; on the map it opens the in-game menu.
     */
    public static boolean isMenuPressed() {
        if (KeyInput.isDown(20, true) && !inputBlocked) {
            return true;
        }
        return false;
    }

    /**
     * Key 21 when input is not blocked; on the map it toggles auto-play after purchase.
     */
    public static boolean isNinePressed() {
        if (KeyInput.isDown(21, true) && !inputBlocked) {
            return true;
        }
        return false;
    }

	/** Handles the pressed keys for the current screen state. */
	void processInput() {
		// With no key pressed in state 18, idleFrames counts idle frames; at exactly 50 the
		// ticker is moved to start just off the left edge by its own width. Any key in state 18
		// resets the delay to 0.
		if (!KeyInput.hasInput()) {
			if (state == 18) {
				idleFrames++;
				if (idleFrames == 50) {
					areaNameTimer = -defaultFont.stringWidth(areaName);
				}
			}
			return;
		}
		switch (state) {
			// Title: left and right wrap over 0 to 6, and action runs the selected entry. Example:
			// right from 1 goes to 3.
			case 1:
				if (titleProgress <= 96) {
					return;
				}
				// entry 2 is skipped while moving through the title menu
				if (isLeftPressed()) {
					prevMenuIndex = menuIndex;
					menuIndex--;
					if (menuIndex == 2) {
						menuIndex = 1;
					}
					if (menuIndex < 0) {
						menuIndex = 6;
					}
				} else if (isRightPressed()) {
					prevMenuIndex = menuIndex;
					menuIndex++;
					if (menuIndex == 2) {
						menuIndex = 3;
					}
					if (menuIndex > 6) {
						menuIndex = 0;
					}
				}
				if (isAnyActionPressed()) {
					switch (menuIndex) {
						case 0:
							startGame(false, 0);
							break;
						case 1:
							showLoadMenu();
							break;
						case 2:
							exiting = true;
							GameMidlet.instance.shutdown();
							GameMidlet.quit();
							break;
						case 3:
							showSoundMenu();
							break;
						case 4:
						case 5:
							// Entries 4 and 5 choose helpTexts[0] and helpTexts[1]; the text is
							// wrapped to 240 minus textMargin pixels, and textFromTitle marks that
							// state 3 was entered from the title.
							scrollLines = wrapText(helpTexts[menuIndex - 4], 240 - textMargin);
							scrollLine = 0;
							textFinished = false;
							scrollDirection = 0;
							textFromTitle = true;
							state = 3;
							break;
						case 6:
							state = 34;
							break;
						default:
							break;
					}
				}
				break;
			case 3:
			case 4:
				handleTextScreenKeys();
				break;
			case 5:
				// While the load confirmation is open it takes all keys; Back returns to the slot
				// list.
				if (loadConfirming) {
					loadConfirmMenu.update();
					if (isBackPressed()) {
						loadConfirming = false;
						loadMenu.activate();
					}
					break;
				}
				loadMenu.update();
				if (isBackPressed()) {
					state = prevState;
					// Returning to the in-game menu (state 7) needs openMainMenu so that menu is
					// active again.
					if (state == 7) {
						openMainMenu();
					}
				}
				break;
			case 6:
				// The overwrite popup takes the keys while open; Back leaves the save screen in
				// either case.
				if (overwriteConfirming) {
					overwriteMenu.update();
				} else {
					saveMenu.update();
				}
				if (isBackPressed()) {
					state = prevState;
					if (state == 7) {
						openMainMenu();
					}
				}
				break;
			case 7:
				handleInput();
				break;
			case 10:
				if (isAnyActionPressed()) {
					// Dialog paging: the first confirm reveals the current page of up to two
					// lines; the next confirm moves two lines on, or closes the dialog once fewer
					// than three lines remain from lineIndex. Example: 5 lines show as pages
					// starting at 0, 2 and 4, and the last page has textPhase 1.
					if (!pageShown) {
						pageShown = true;
						if (dialogLines.length - lineIndex >= 2) {
							textPhase = 2;
							break;
						}
						textPhase = 1;
						break;
					}
					if (lineIndex < dialogLines.length - 2) {
						pageShown = false;
						lineIndex += 2;
						textPhase = 0;
						typedChars = 0;
						break;
					}
					// Closing the dialog frees its images and returns to the map.
					prevState = 10;
					if (GameState.mode != 5) {
						scriptEngine.setMode(3);
					}
					dialogActive = false;
					dialogBackground = null;
					portraitImage = null;
					rightPortrait = null;
					dialogArrow = null;
					state = 18;
					System.gc();
				}
				break;
			case 11:
				// Untimed messages close on any action key.
				if (isAnyActionPressed() && cooldown <= 0) {
					returnToPreviousState();
				}
				break;
			case 15:
				battle.updateBattle();
				break;
			case 18:
				idleFrames = 0;
				// Map input acts only when sceneType is 5; in any other scene state 18 ignores
				// keys apart from resetting idleFrames.
				if (GameState.mode == 5) {
					if (isDownPressed()) {
						player.face(0);
						downPressed = true;
					}
					if (isUpPressed()) {
						player.face(1);
						upPressed = true;
					}
					if (isLeftPressed()) {
						player.face(2);
						leftPressed = true;
					}
					if (isRightPressed()) {
						player.face(3);
						rightPressed = true;
					}
					// The nine key toggles auto-play only after the option is bought. Without it,
					// the method returns, and the rest of this frame's map keys are ignored.
					if (isNinePressed()) {
						if (!avoidBought) {
							return;
						}
						if (avoidEncounters) {
							setAutoPlay(false);
						} else {
							setAutoPlay(true);
						}
					}
					// Opening the menu stamps each actor's elapsedTime with the current time;
					// leaving the menu turns it back into an elapsed span.
					if (isMenuPressed()) {
						openMainMenu();
						for (int index = 0; index < actors.size(); index++) {
							((Actor) actors.elementAt(index)).elapsedTime = System.currentTimeMillis();
						}
						state = 7;
					}
					// Back on the map opens the store, which stays closed until hasSeenTutorial is
					// set.
					if (isBackPressed()) {
						showShopMenu();
					}
					// Talking needs contact recorded by canMoveTo in either direction; the event
					// belongs to blockerName.
					if (isAnyActionPressed() && (facingNpc || nearNpc)) {
						Actor target = scriptEngine.findActor(blockerName);
						if (target != null) {
							// A waiting NPC (status 8) turns to direction 0 and switches to status
							// 5 when spoken to.
							if (target.status == 8 && target.name == blockerName) {
								target.face(0);
								target.status = 5;
							}
							if (target.event != null) {
								// In free-move mode, the NPC turns toward the player first, except
								// actors of kind 133.
								if (GameState.mode == 5 && target.kind != 133) {
									target.face(target.directionToward(player.tileX, player.tileY, player.direction));
								}
								scriptEngine.runEvent(target.event);
							}
						}
					}
				}
				break;
			case 24:
				if (isBackPressed() && cooldown <= 0) {
					returnToPreviousState();
				}
				break;
			case 25:
				if (isBackPressed()) {
					returnToPreviousState();
				}
				break;
			case 33:
				// Confirm (only in the panel form) and Back both leave the sound screen: to
				// prevState, or to the title through unloadLevel when the screen was opened from
				// the splash (0) or with no state (-1).
				if (isAnyActionPressed() && settingsOpen) {
					soundMenu = null;
					if (prevState != 0 && prevState != -1) {
						state = prevState;
						if (state == 7) {
							openMainMenu();
						}
					} else {
						unloadLevel(0);
					}
				}
				if (isBackPressed()) {
					soundMenu = null;
					if (prevState != 0 && prevState != -1) {
						state = prevState;
						if (state == 7) {
							openMainMenu();
						}
					} else {
						unloadLevel(0);
					}
				}
				// Right or down toggles between off and on; each change refreshes the label and
				// writes the settings record.
				if (isRightPressed() || isDownPressed()) {
					if (soundSetting < 1) {
						soundSetting++;
						if (soundSetting != 0) {
							playMusic(1);
						} else {
							mediaPlayer.reset();
							mediaPlayer.play();
						}
					} else {
						soundSetting = 0;
						mediaPlayer.stop();
						mediaPlayer = null;
					}
					updateSoundLabel();
					saveRecord();
				}
				// Left or up always ends at off, stopping and dropping the player.
				if (!isLeftPressed() && !isUpPressed()) {
					break;
				}
				if (soundSetting > 0) {
					soundSetting--;
					if (soundSetting > 0) {
						mediaPlayer.reset();
						mediaPlayer.play();
					} else {
						mediaPlayer.stop();
						mediaPlayer = null;
					}
				} else {
					// With the sound already off there may be no player to stop.
					if (mediaPlayer != null) mediaPlayer.stop();
					mediaPlayer = null;
				}
				updateSoundLabel();
				saveRecord();
				break;
			case 34:
				if (isBackPressed()) {
					// Back only sets exitFlag; confirm returns to the title.
					exitFlag = true;
				}
				if (isAnyActionPressed()) {
					state = 1;
				}
				break;
			case 39:
				// Back returns to the map and turns the actors' stamps back into elapsed spans.
				// Confirm unloads the level and goes to the title.
				if (isBackPressed()) {
					state = 18;
					for (int index = 0; index < actors.size(); index++) {
						Actor actor = (Actor) actors.elementAt(index);
						actor.elapsedTime = System.currentTimeMillis() - actor.elapsedTime;
					}
					pauseImage = null;
				}
				if (isAnyActionPressed()) {
					pauseImage = null;
					unloadLevel(0);
					state = 1;
					Draw.clearCache();
					playMusic(0);
				}
				break;
			case 101:
				listMenu.update();
				if (isBackPressed()) {
					listMenu = null;
					state = 18;
				}
				break;
			case 109:
				// Back from the shop mode list closes the shop.
				shop.modeMenu.update();
				if (isBackPressed()) {
					shop.modeMenu = null;
					state = 18;
				}
				break;
			case 111:
				// Back from the item tip returns to the item list in state 112.
				shop.tipMenu.update();
				if (isBackPressed()) {
					shop.tipMenu = null;
					shop.itemMenu.activate();
					state = 112;
				}
				break;
			case 112:
				// In the quantity panel, buyCount never goes below 0. When selling it is capped at
				// the unworn stock, and when buying at what gold covers. Example: gold 100 and
				// price 30 allow 3; a fourth press undoes itself and sets moneyShort.
				if (!isDetailOpen) {
					shop.itemMenu.update();
				} else {
					if (isLeftPressed()) {
						buyCount--;
						if (buyCount < 0) {
							buyCount = 0;
						}
					}
					if (isRightPressed()) {
						buyCount++;
						if (shop.mode != 0) {
							if (buyCount > itemCounts[shopItemIds[shop.itemIndex]]) {
								buyCount = itemCounts[shopItemIds[shop.itemIndex]];
							}
						} else if (gold - itemPrices[shop.itemIndex] * buyCount < 0) {
							buyCount--;
							moneyShort = true;
						}
					}
					// up and down are read but do nothing while choosing a quantity
					if (isDownPressed()) {}
					if (isUpPressed()) {}
					shop.itemMenu.update();
				}
				if (isBackPressed()) {
					shop.itemMenu = null;
					buyCount = 0;
					shop.modeMenu.activate();
					state = 109;
				}
				break;
			case 114:
				// Store rows: 0 no encounters, 1 double experience, 2 double gold. Each one opens
				// a purchase request, or a reminder when it is already owned.
				menuChoice = (byte) storeMenu.getSelected();
				if (isAnyActionPressed()) {
					if (menuChoice == 0) {
						if (!avoidBought) {
							openRequest((byte) 1, serviceCode, feeCode, subCode, extCode, playerLevel, "\u4e0d\u9047\u654c",
									"\u602a\u592a\u591a\uff0c\u8def\u592a\u8fdc,\u662f\u5426\u803d\u8bef\u4e86\u82f1\u96c4\u7684\u65f6\u95f4\uff1f\u53ea\u8981\u8d2d\u4e70\u6b64\u529f\u80fd\u5c31\u53ef\u4ee5\u907f\u5f00\u5730\u56fe\u4e2d\u7684\u5c0f\u602a\uff0c\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\u3002\u83b7\u5f97\u4e0d\u9047\u654c\u529f\u80fd\u3002",
									itemNameTitle);
						} else {
							state = 18;
							scriptEngine.showMessage("\u4e0d\u9047\u654c\u5df2\u83b7\u5f97\uff0c\u63099\u952e\u4f7f\u7528\uff01", 0, true,
									false);
						}
					} else if (menuChoice == 1) {
						if (doubleExpBought == 0) {
							openRequest((byte) 5, serviceCode, feeCode, subCode, extCode, playerLevel, "\u53cc\u500d\u7ecf\u9a8c",
									"\u4f53\u9a8c\u5347\u7ea7\u5feb\u611f!\u53cc\u500d\u7ecf\u9a8c\u7b49\u5f85\u60a8\u7684\u5f00\u542f!",
									itemNameTitle);
						} else {
							state = 18;
							scriptEngine.showMessage("\u53cc\u500d\u7ecf\u9a8c\u5df2\u8d2d\u4e70\uff01", 0, true, false);
						}
					} else if (menuChoice == 2) {
						if (doubleGoldCount < 1) {
							openRequest((byte) 0, serviceCode, feeCode, subCode, extCode, playerLevel, "\u53cc\u500d\u91d1\u94b1",
									"\u4f53\u9a8c\u5347\u7ea7\u5feb\u611f!\u53cc\u500d\u91d1\u94b1\u7b49\u5f85\u60a8\u7684\u5f00\u542f!",
									itemNameTitle);
						} else {
							state = 18;
							scriptEngine.showMessage("\u53cc\u500d\u91d1\u94b1\u5df2\u8d2d\u4e70\uff01", 0, true, false);
						}
					}
				}
				storeMenu.update();
				if (isBackPressed()) {
					storeMenu = null;
					state = 18;
				}
				break;
			case 116:
				if (isAnyActionPressed()) {
					// Row 0 revives the party, without a request when the tutorial flag is unset.
					// Row 1 leaves battle.
					switch (reviveMenu.getSelected()) {
						case 0:
							if (!hasSeenTutorial) {
								// Full revive copies slot 6 into slot 0 and slot 7 into slot 1 for
								// all four party members, without a purchase when
								// hasSeenTutorial is false.
								for (int member = 0; member < 4; member++) {
									characterStats[member][0] = characterStats[member][6];
									characterStats[member][1] = characterStats[member][7];
									System.out.println(member);
									System.out.println(characterStats[member][6]);
								}
								battle.resetBattleState();
								scriptEngine.showMessage("\u5168\u4f53\u590d\u6d3b\uff01", 0, true, false);
								break;
							}
							openRequest((byte) 3, serviceCode, feeCode, subCode, extCode, playerLevel, "\u5373\u65f6\u590d\u6d3b",
									"\u53ea\u5dee\u4e00\u70b9\u70b9\u5c31\u53ef\u4ee5\u80dc\u5229\uff01\u56de\u5230\u539f\u70b9\u518d\u91cd\u65b0\u6765\u8fc7\u5417\uff1f\u8fd8\u662f\u5524\u9192\u4f60\u7684\u961f\u5458\u7ad9\u8d77\u6765\uff01\u80dc\u5229\u5c31\u5728\u773c\u524d\uff0c\u7ee7\u7eed\u518d\u6218\uff01",
									itemNameTitle);
							break;
						case 1:
							state = 15;
							battle.exitBattle();
							reviveMenu = null;
							break;
						default:
							break;
					}
				}
				// reviveMenu may be null after row 1, hence the check.
				if (reviveMenu != null) {
					reviveMenu.update();
				}
				break;
			case 118:
				// The menu key opens the full-game activation request.
				if (isMenuPressed()) {
					openRequest((byte) 2, serviceCode, feeCode, subCode, extCode, playerLevel, "\u6b63\u7248\u6fc0\u6d3b",
							"\u9ed1\u5251\u9b54\u793a\u5f55\u5c31\u5728\u773c\u524d\uff0c\u5f00\u542f\u6240\u6709\u5173\u5361\u7ee7\u7eed\u4f53\u9a8c\u4f17\u591a\u7f8e\u7709\u7684\u9752\u7750\u548c\u7b2c\u4e00\u9ad8\u624b\u7684\u523a\u6fc0\u6218\u6597\u3002",
							itemNameTitle);
				}
				if (isBackPressed()) {
					state = 18;
				}
				break;
			case 119:
				// Back from the activation screen resumes the script.
				if (isBackPressed()) {
					state = prevState;
					scriptEngine.setMode(3);
				}
				break;
			case 125:
				if (isAnyActionPressed()) {
					returnToPreviousState();
				}
				break;
			case 126:
				if (isBackPressed()) {
					// When the saved state is 25, returnToPreviousState runs first, but state is
					// then overwritten with nextState anyway.
					if (nextState == 25) {
						introStep = 0;
						returnToPreviousState();
					}
					state = nextState;
					// Music resumes only when sound is on: the battle track in battle, otherwise
					// the current background music.
					if (soundSetting != 0) {
						if (inBattle) {
							playMusic(2);
							break;
						}
						playMusic(1);
					}
				}
				break;
			default:
				break;
		}
	}

	/** Reacts to a choice made in one of the menus. */
	void onMenuResult(Object source, int menuType, int choice) {
		switch (menuType) {
			case 0:
				// Shop mode 0 buys and any other mode sells; choosing one opens that mode's item
				// list.
				if (source == shop.modeMenu) {
					shop.mode = choice;
					shop.openItemList();
				} else if (source == shop.itemMenu) {
					// The first confirm on an item opens the quantity panel; the second buys or
					// sells buyCount units and closes it.
					shop.itemIndex = shop.itemMenu.getSelected();
					shop.tipMenu = null;
					state = 112;
					if (!isDetailOpen) {
						isDetailOpen = true;
					} else if (shop.mode == 0) {
						// Example: gold 100, price 30 and buyCount 3 pass this check and spend 90
						// as three separate addMoney calls.
						if (gold - itemPrices[shop.itemIndex] * buyCount < 0) {
							scriptEngine.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, true, false);
							isDetailOpen = false;
							buyCount = 0;
						} else {
							for (int i = 0; i < buyCount; i++) {
								scriptEngine.addMoney(-itemPrices[shop.itemIndex], false);
								scriptEngine.addItem(shopItemIds[shop.itemIndex], 1, false);
							}

							if (buyCount != 0) {
								scriptEngine.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 0, true, false);
							}
							isDetailOpen = false;
							buyCount = 0;
						}
					} else {
						// Selling pays the price per unit and lowers counts directly.
						for (int i = 0; i < buyCount; i++) {
							scriptEngine.addMoney(itemPrices[shop.itemIndex], false);
							counts[shopItemIds[shop.itemIndex]] -= 1;
						}

						if (buyCount != 0) {
							scriptEngine.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, true, false);
						}
						isDetailOpen = false;
						buyCount = 0;
					}

				} else if (source == loadMenu) {
					// An empty slot ignores confirm; a saved slot asks for confirmation first.
					if (hasSave(choice)) {
						pendingSlot = choice;
						loadConfirming = true;
						String[] loadConfirmOptions = { "读取", "取消" };
						loadConfirmMenu = new Menu(null, loadConfirmOptions, 0, 40,
								loadConfirmOptions.length, 1, 130);
						loadConfirmMenu.prepare();
						loadConfirmMenu.popup = true;
					}
				} else if (source == loadConfirmMenu) {
					// Images and actors are released before startGame so that nothing from the
					// menu or the old map stays behind while the save is applied.
					if (choice == 0) {
						releaseImages();
						loadMenu = null;
						clearView();
						startGame(true, pendingSlot);
					} else {
						loadConfirming = false;
						loadMenu.activate();
					}
				} else if (source == overwriteMenu) {
					if (choice == 0) {
						saveGame(saveMenu.selectedIndex);
						releaseImages();
					} else {
						overwriteConfirming = false;
						saveMenu.activate();
					}
				} else if (source == saveMenu) {
					// An empty slot is saved at once; a slot with a record asks before
					// overwriting. Record store errors are printed and leave the menu as it is.
					try {
						RecordStore saveStore = RecordStore.openRecordStore(
								new StringBuffer().append("huanjing").append(choice).toString(), true);
						int recordCount = saveStore.getNumRecords();
						saveStore.closeRecordStore();

						if (recordCount <= 0) {
							saveGame(choice);
							releaseImages();
						} else {
							overwriteConfirming = true;
							String[] overwriteOptions = { "确定覆盖存档", "取消覆盖存档" };
							overwriteMenu = new Menu(null, overwriteOptions, 0, 120, overwriteOptions.length, 1,
									130);
							overwriteMenu.prepare();
							overwriteMenu.popup = true;
						}
					} catch (RecordStoreFullException saveFullEx) {
						saveFullEx.printStackTrace();
					} catch (RecordStoreNotFoundException saveNotFoundEx) {
						saveNotFoundEx.printStackTrace();
					} catch (RecordStoreException saveEx) {
						saveEx.printStackTrace();
					}
				} else if (source == listMenu) {
					// A script list stores the chosen row in script value optionIndex and then
					// runs the optionText event.
					int selectedIndex = listMenu.getSelected();
					listMenu = null;
					state = 18;
					GameState.setValue("optionIndex", selectedIndex);
					scriptEngine.runEvent(optionText);
				} else if (source == battle.commandMenu) {
					battle.onMenuSelect(choice);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Closes a message or overlay. It reactivates the battle command menu if one exists, resumes
	 * scripts outside battle, and restores prevState together with the menu that state needs.
	 * After a shop trade, buying keeps the item list and selling reopens it; after a save, the
	 * game returns to the map.
	 */
	void returnToPreviousState() {
		if (battle.commandMenu != null) {
			battle.commandMenu.activate();
			battle.commandMenu.visible = true;
		}

		hintPanel = null;
		elapsedTicks = 0;
		if (!inBattle) {
			scriptEngine.setMode(3);
		}
		Draw.clearCache();

		if (prevState == 112) {
			if (shop.mode == 0) {
				state = 112;
				shop.itemMenu.activate();
				if (moneyShort) {
					moneyShort = false;
				}

			} else {
				shop.itemMenu = null;
				state = 109;
				shop.openItemList();
			}
		} else if (prevState == 6) {
			saveMenu = null;
			state = 18;
		} else {
			System.out.println(new StringBuffer().append("b_PreState").append(prevState).toString());
			state = prevState;
			if (prevState == 115) {
				subMenu.activate();
			}
			if (prevState == 125) {
				gamePanel.activate();
			}
			if (prevState == 111) {
				shop.tipMenu.activate();
			}
		}
		introStep = 0;
		lineIndex = 0;
	}

	/**
	 * Builds a slot's menu label from the first UTF string of its record, or a no-save note for an
	 * empty store. It also overwrites saveName. Any exception is swallowed, leaving the previous
	 * label.
	 */
	public void readSlotLabel(int slotIndex) {
		try {
			RecordStore recordStore = RecordStore
					.openRecordStore(new StringBuffer().append("huanjing").append(slotIndex).toString(), true);

			if (recordStore.getNumRecords() <= 0) {
				slotLabels[slotIndex] = new StringBuffer().append(slotNames[slotIndex]).append(" ")
						.append("没有存档").toString();
				recordStore.closeRecordStore();
			} else {
				byte[] recordBuffer = recordStore.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBuffer);
				DataInputStream dataStream = new DataInputStream(byteStream);

				saveName = dataStream.readUTF();

				slotLabels[slotIndex] = new StringBuffer().append(slotNames[slotIndex]).append("  ")
						.append(saveName).toString();

				dataStream.close();
				recordStore.closeRecordStore();
				byteStream.close();
				dataStream.close();

				byteStream = null;
				dataStream = null;
				recordBuffer = null;

				Draw.clearCache();
			}

		} catch (Exception readEx) {
		}

	}

    /**
     * Uses one consumable on a member. Types 4 and 5 add item columns 7 and 8 as flat amounts to
     * the two pools; types 6 and 7 add them as percentages of the maxima. Both are capped.
     * Example: column 7 = 30 on a type-6 item with a maximum of 200 restores 60.
     */
    void applyItemEffect(int characterSelected, int idSelected) {
        System.out.println("类型：" + getStat(idSelected, 2));
        System.out.println("血量：" + getStat(idSelected, 7));
        if (getStat(idSelected, 2) == 4 || getStat(idSelected, 2) == 5) {
            characterStats[characterSelected][0] += getStat(idSelected, 7);
            characterStats[characterSelected][1] += getStat(idSelected, 8);
        }
        if (getStat(idSelected, 2) == 6 || getStat(idSelected, 2) == 7) {
            characterStats[characterSelected][0] += getStat(idSelected, 7) * characterStats[characterSelected][6] / 100;
            characterStats[characterSelected][1] += getStat(idSelected, 8) * characterStats[characterSelected][7] / 100;
        }
        if (characterStats[characterSelected][0] > characterStats[characterSelected][6])
            characterStats[characterSelected][0] = characterStats[characterSelected][6];
        if (characterStats[characterSelected][1] > characterStats[characterSelected][7])
            characterStats[characterSelected][1] = characterStats[characterSelected][7];
        // Outside battle, the screen returns to the in-game menu.
        if (!inBattle) state = 7;
        // The item is used up even when the pools were already full.
        counts[idSelected]--;
        if (counts[idSelected] <= 0) {
            candidates = getUsableItems();
            if (candidates != null) {
                // Once the last unit is used the eligible list shrinks, so usableItemIndex is clamped
                // to its new end. If the list becomes null, the index is left unchanged.
                if (usableItemIndex > candidates.length - 1) {
                    usableItemIndex = (byte) (candidates.length - 1);
                }
            }
        }
    }

    /**
     * itemCounts becomes the owned count minus the units worn by all four members in slots 0 to 4;
     * slot 5 is not subtracted.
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

    /**
     * Drops every menu image so the next initMainMenu reloads them, then clears Draw's cache.
     */
    void releaseImages() {
        frameSkin = null;
        focusBorder = null;
        number0 = null;
        number1 = null;
        roleNames = null;
        statIconImage = null;
        buttonImage = null;
        hpMpExpLabelImage = null;
        corn = null;
        cornSelected = null;
        portraitSheet = null;
        cornerIcons = null;
        arrowIcon = null;
        tabImage = null;
        activeTabImage = null;
        armIcon = null;
        backgroundTile = null;
        dotImage = null;
        if (characterPortraits != null) {
            for (int i = 0; i < characterPortraits.length; i++) {
                characterPortraits[i] = null;
            }
            characterPortraits = null;
        }

        Draw.clearCache();
    }

    /**
     * Loads the missing menu images, creates fresh item and member menus and the text box, and
     * enters state 7 with prevState 18, tab 0 and the first member.
     */
    void initMainMenu() {

        if (frameSkin == null) {
            frameSkin = loadImage("caidan", 4, null);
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
            if (hpMpExpLabelImage == null)
                hpMpExpLabelImage = loadImage("state1", 4, null);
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
            if (tabImage == null)
                tabImage = loadImage("menuItem0", 4, null);
            if (activeTabImage == null)
                activeTabImage = loadImage("menuItem1", 4, null);
            if (backgroundTile == null)
                backgroundTile = loadImage("menuBg", 4, null);
            if (dotImage == null)
                dotImage = loadImage("c", 4, null);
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

        itemMenu = new Menu(null, null, 0, 0, 1, 1, 10);
        memberMenu = new Menu(null, null, 0, 0, 1, 1, 10);
        textBox = new Label("                   ", 95, 165, defaultFont.getHeight(), 1, defaultFont);
        pageActive = false;
        showMainQuests = true;
        prevState = 18;
        state = 7;
        pageIndex = 0;
        charIndex = 0;
    }

    /**
     * 显示存档菜单
     */
    void showSaveMenu() {
        overwriteConfirming = false;
        for (int i = 0; i < 3; i++) {
            readSlotLabel(i);
        }

        // Only the first two slots are listed.
        String[] items = {slotLabels[0], slotLabels[1]};

        int PANEL_WIDTH = 215;
        saveMenu = new Menu(null, items, 0, 0, 3, 1, PANEL_WIDTH);
        saveMenu.slotMode = true;
        saveMenu.layout();
        saveMenu.prepare();
        saveMenu.resetCursor();
        saveMenu.framed = true;
        // Back on the save screen returns to this state.
        prevState = state;
        state = 6;
    }

    /**
     * 显示音效设置菜单
     */
    void showSoundMenu() {
        soundMenu = new Menu(null, soundLabels, 0, 0, 1, 1, 110);
        updateSoundLabel();
        soundMenu.framed = true;
        soundMenu.layout();
        soundMenu.prepare();
        soundMenu.resetCursor();
        // Back and confirm on the sound screen return to this state, or go to the title when it is
        // 0 or -1.
        prevState = state;
        state = 33;
    }

    /**
     * Opens state 33 in the panel form without building soundMenu; drawFrame draws the panel
     * instead while settingsOpen is set.
     */
    void showSoundPanel() {
        settingsOpen = true;
        prevState = state;
        state = 33;
    }

    /**
     * Two-choice popup on state 116: processInput revives the party for row 0 and leaves battle
     * for row 1.
     */
    void showResumeMenu() {

        String[] menuItems = {("即时复活"), ("退出游戏")};

        reviveMenu = new Menu(null, menuItems, 0, 40, 2, 1, 100);
        reviveMenu.popup = true;
        reviveMenu.prepare();
        state = 116;
    }

    /**
     * 显示商城
     */
    void showShopMenu() {
        // The store opens only after hasSeenTutorial is set; the right soft key label stays blank
        // until then.
        if (!hasSeenTutorial) return;

        String[] items = new String[3];

        items[0] = "不遇敌";

        if (!avoidBought) {
            items[0] = "不遇敌";
        } else {
            items[0] = "不遇敌已购买";
        }
        if (doubleExpBought == 0)
            items[1] = "双倍经验";
        else if (doubleExpBought == 1)
            items[1] = "双倍经验已购买";


        if (doubleGoldCount == 0)
            items[2] = "双倍金钱";
        else if (doubleGoldCount == 1)
            items[2] = "双倍金钱已购买";

        storeMenu = new Menu(null, items, 70, 40, items.length, 1, 100);
        storeMenu.popup = true;
        storeMenu.prepare();

        state = 114;
    }

    /**
     * 显示读档菜单
     */
    void showLoadMenu() {
        loadConfirming = false;

        for (int i = 0; i < 3; i++) {
            readSlotLabel(i);
        }
        int PANEL_WIDTH = 215;
        if (prevState == 1) {
            loadMenu = new Menu(null, slotLabels, 0, 0, 3, 1, PANEL_WIDTH);
        } else {
            loadMenu = new Menu(null, slotLabels, 0, 0, 3, 1, PANEL_WIDTH);
        }

        loadMenu.framed = true;
        loadMenu.slotMode = true;
        loadMenu.layout();
        loadMenu.prepare();
        loadMenu.resetCursor();
        // Back on the load screen returns to this state, and reopens the in-game menu when that
        // state is 7.
        prevState = state;

        state = 5;
    }

    /**
     * Shows the options a script supplied as a popup on state 101; onMenuResult hands the choice
     * back to the script.
     */
    void showListMenu() {
        int MENU_PANEL_WIDTH = 130;
        listMenu = new Menu(null, options, 0, 40, options.length, 1, MENU_PANEL_WIDTH);
        listMenu.prepare();
        listMenu.popup = true;
        state = 101;
    }

    /**
     * 列出当前角色可用于该类型栏位的物品编号（最多 8 个），没有则返回 null
     */
    byte[] findItemsForSlot(int type) {
        countRemaining();

        byte[] result = null;
        // The list holds at most 8 entries; later matches are left out.
        byte[] buffer = new byte[8];

        int count = 0;
        int activeCharId = ((CharacterData) characters.elementAt(charIndex)).id;

        for (int i = 0; i < counts.length; i++) {
            if (getStat(i, 2) <= 3 && itemCounts[i] > 0 && count < buffer.length) {
                // A member id of 4 matches items made for id 0.
                if (activeCharId == 4) {
                    activeCharId = 0;
                }
                // Column 1 is the owner id, where 99 means anyone, and column 2 the slot type.
                // Types below 4 must match the slot, and slot 4 takes items of type -1.
                if ((getStat(i, 1) == activeCharId || getStat(i, 1) == 99) && ((getStat(i, 2) == type && type < 4) || (getStat(i, 2) == -1 && type == 4))) {

                    buffer[count] = (byte) i;
                    count++;
                }
            }
        }
        if (count > 0) {
            result = new byte[count];

            for (int i = 0; i < count; i++) {
                result[i] = buffer[i];
            }
        }
        return result;
    }

    void alternateFacing(Actor actor, int lookDirection) {
        actor.lookAbout(lookDirection);
    }

    /**
     * 执行动作
     */
    void applyAction(Actor actor) {
        if (canMoveTo(actor)) {
            actor.setActionStatus(actor.currentAction);
        } else {
            // turnRandomly with chance 1 always picks a new direction, so a blocked actor gets
            // exactly one more try facing elsewhere.
            turnRandomly(actor, 1);
            if (canMoveTo(actor)) {
                actor.setActionStatus(actor.currentAction);
            }
        }
    }

    /**
     * Draws the sWidth x sHeight region at (sx, sy) of image at (dx, dy) by clipping and
     * offsetting the whole image. The clip stays set afterwards.
     */
    public static void drawImageClip(Graphics g, Image image, int dx, int dy, int sx, int sy, int sWidth, int sHeight) {

        g.setClip(dx, dy, sWidth, sHeight);
        g.drawImage(image, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * serviceRepaints waits until paint has finished, so each loop draws exactly the state
     * updateState left.
     */
    void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    void playMusic(int index) {

        // soundSetting > 0 acts as the music-enabled switch. At 0, nothing stops or starts.
        if (soundSetting > 0) {

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer = null;
            }

            String path = null;
            // Index 2 is the battle track and 1 the current bgmPath; any other index leaves path
            // null. Index 3 passes 1 to MusicPlayer, and every other index passes -1.
            switch (index) {
                case 2:
                    if (battle.randomEncounter) {
                        path = "/zhandou.mid";
                    } else {
                        path = "/zhandou.mid";
                    }
                    break;
                case 1:
                    path = bgmPath;
                    break;

            }
            if (index == 3)
                mediaPlayer = new MusicPlayer(path, 1);
            else {
                System.out.println("--------------------" + path);
                mediaPlayer = new MusicPlayer(path, -1);
            }
            mediaPlayer.play();
        }
    }

    /**
     * 按类型拼出资源路径并读取图片；只有 type 3 的图片会放入缓存
     */
    public static Image loadImage(String path, int type, String paletteName) {
        Image image = null;
        String imagePath = null;
        String palettePath = null;

        if (path != null) {
            // Names are lower-cased, so resource file names must be lower case.
            path = path.toLowerCase();
        }
        if (paletteName != null) {
            paletteName = paletteName.toLowerCase();
        }

        try {

            // Type picks the folder: 0 root, 1 /gameRes/, 2 the /map prefix, 3 /action/, 4 /Ui/, 5
            // /fightUi/, 6 /logo/. Types 0 and 1 to 6 except 2 use the .p extension.
            switch (type) {
                case 0:
                    imagePath = "/" + path + ".p";
                    break;
                case 2:
                    imagePath = "/map" + path;
                    break;
                case 1:
                    imagePath = "/gameRes/" + path + ".p";
                    break;
                case 3:
                    imagePath = "/action/" + path + ".p";
                    break;
                case 4:
                    imagePath = "/Ui/" + path + ".p";
                    break;
                case 5:
                    imagePath = "/fightUi/" + path + ".p";
                    break;
                case 6:
                    imagePath = "/logo/" + path + ".p";
                    break;
            }

            if (paletteName != null) {
                switch (type) {
                    case 1:
                        palettePath = "/gameRes/" + paletteName + ".pt";
                        break;
                    case 2:
                        palettePath = "/map" + paletteName + ".pt";
                        break;
                    case 3:
                        palettePath = "/action/" + paletteName + ".pt";
                        break;
                    case 0:
                        palettePath = "/" + paletteName + ".pt";
                        break;
                    case 4:
                        // For type 4 the image path itself ends in .pt and palettePath stays
                        // null, so the cache key ends in "null".
                        imagePath = "/Ui/" + path + ".pt";
                        break;
                }
            }

            String cacheKey = null;

            if (paletteName == null) {
                cacheKey = imagePath;
            } else {
                cacheKey = imagePath + palettePath;
            }

            if (imageCache.containsKey(cacheKey)) {
                image = (Image) imageCache.get(cacheKey);
                if (image == null) {
                    if (paletteName == null) {
                        image = Draw.loadImage(imagePath);
                    } else {
                        image = Draw.loadImage(imagePath, palettePath);
                    }

                    imageCache.put(cacheKey, image);
                }
            } else {
                System.out.println(imagePath + "  asdf fdfd ");
                if (paletteName == null) {
                    image = Draw.loadImage(imagePath);
                } else {
                    image = Draw.loadImage(imagePath, palettePath);
                }

                if (type == 3) imageCache.put(cacheKey, image);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure yields a blank 2x2 image rather than null, so callers draw it without a
            // null check.
            image = Image.createImage(2, 2);
        }

        return image;
    }

    /**
     * Returns the .an animation for path, cached in imageCache. The key appends the index array
     * through its default toString, so a cached entry is found again only for the same array
     * object or for null. A cached animation whose images were dropped gets them reloaded as
     * type-3 images.
     */
    static Animation loadAnimation(String path, String[] blockNames, String[] index) {
        Animation result;
        String key = "/action/" + path.toLowerCase() + ".an";

        if (imageCache.containsKey(new StringBuffer().append(key).append(index).toString())) {
            result = (Animation) imageCache.get(new StringBuffer().append(key).append(index).toString());
            if (result.images == null) {
                result.images = new Image[blockNames.length];
                for (int i = 0; i < blockNames.length; i++) {
                    if (index == null) {
                        result.images[i] = loadImage(blockNames[i], 3, null);
                    } else {
                        result.images[i] = loadImage(blockNames[i], 3, index[i]);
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

        // Each actor is released before the lists are emptied. waitingActors entries are dropped without
        // release.
        for (i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).release();
        }

        actors.removeAllElements();
        waitingActors.removeAllElements();

        // Emptying imageCache also drops cached animations, which reload on their next use.
        imageCache.clear();

        Draw.clearCache();
    }

    /**
     * Only state 34 has labels; they are drawn in black, outlined in green on the left and red on
     * the right.
     */
    void drawYesNo(Graphics g) {
        leftText = rightText = null;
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

    /**
     * Chooses left, right and centre labels from the state and draws them at the bottom. A right
     * label equal to the back text is drawn as the back image on most screens.
     */
    void drawSoftKeys(Graphics g) {
        int labelY;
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

                // The centre label reports whether no encounters is on, but only after it has been
                // bought.
                if (avoidBought) {
                    if (!avoidEncounters) centerText = "不遇敌已关闭";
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
        labelY = 320 - fontHeight;
        // In battle, the labels sit 35 pixels higher, except in states 126, 110, 114, 115 and 39.
        if (inBattle && state != 126 && state != 110 && state != 114 && state != 115 && state != 39) {
            labelY = 320 - fontHeight - 35;
        }
        g.setColor(colorBlack);
        if (leftText != null)
            g.drawString(leftText, 2, labelY - 2, Graphics.TOP | Graphics.LEFT);
        // A black shadow is drawn first, one pixel right and down of the white text. A "返回" label
        // is shadowed only in states 114, 115 and 39, because elsewhere it is drawn by
        // drawBackLabel.
        if (rightText != null && (!rightText.equals("返回") || state == 114 || state == 115 || state == 39))
            g.drawString(rightText, 240 - defaultFont.stringWidth(rightText) - 2, labelY - 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(colorWhite);
        if (leftText != null) {
            // Drawn twice, first black-outlined white, then white-outlined black on top, for a
            // layered edge.
            drawOutlinedText(g, leftText, 3, labelY - 3, 0, -1, defaultFont);
            drawOutlinedText(g, leftText, 3, labelY - 3, -1, 0, defaultFont);
        }
        if (rightText != null) {
            if (rightText.equals("返回") && state != 110 && state != 114 && state != 115 && state != 39) {
                drawBackLabel(g);
            } else {
                drawOutlinedText(g, rightText, 240 - defaultFont.stringWidth(rightText) - 3, labelY - 3, 0, -1, defaultFont);
                drawOutlinedText(g, rightText, 240 - defaultFont.stringWidth(rightText) - 3, labelY - 3, -1, 0, defaultFont);
            }
        }
        if (centerText != null) {
            drawOutlinedText(g, centerText, 240 - defaultFont.stringWidth(centerText) >> 1, labelY - 3, -1, 0, defaultFont);
        }
    }

    /**
     * Draws the two banner copies at bgX1 and bgX2 for the scrolling background of effect mode 3.
     */
    void drawSides(Graphics g) {
        if (bannerImage2 == null) return;
        Draw.drawImage(g, bannerImage2, bgX1, 0, 0);

        Draw.drawImage(g, bannerImage2, bgX2, 0, 0);
    }

   /**
    * Draws actors in depth order and runs the sight test of kind-12 actors. In cutscene mode only
    * layers 0 and 64 are drawn, shifted by (-30, -60); otherwise kinds drawn by drawItems and
    * drawEvent, and kind 4, are skipped here.
    */
   void drawActors(Graphics graphics) {
      int[] sortKeys = new int[actors.size()];
      int[] order = new int[actors.size()];
      for (int i = 0; i < sortKeys.length; i++) {
         // Depth is the feet line, posY + sprite.baseY. Kind 7 is forced to -50, so it is drawn
         // first, under everyone.
         sortKeys[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).sprite.baseY;
         if (((Actor) actors.elementAt(i)).kind == 7) {
            sortKeys[i] = -50;
         }
         order[i] = i;
      }
      // selection sort by depth so that lower actors are drawn later
      for (int i = 0; i < actors.size() - 1; i++) {
         int minKey = sortKeys[i];
         int minIndex = order[i];
         int minPos = i;
         for (int j = i + 1; j < actors.size(); j++) {
            if (sortKeys[j] < minKey) {
               minKey = sortKeys[j];
               minIndex = order[j];
               minPos = j;
            }
         }
         sortKeys[minPos] = sortKeys[i];
         sortKeys[i] = minKey;
         order[minPos] = order[i];
         order[i] = minIndex;
      }
      for (int i = 0; i < order.length; i++) {
         Actor actor = (Actor) actors.elementAt(order[i]);
         if (cutsceneMode) {
            if ((actor.layer == 0 || actor.layer == 64) && isOnScreen(actor)) {
               actor.draw(graphics, actor.posX + cameraX - 30, actor.posY + cameraY - 60);
            }
         } else {
            if (actor.kind == 4 || actor.kind == 9 || actor.kind == 15 || actor.kind == 11 || actor.kind == 13 || actor.kind == 14) {
               continue;
            }
            if (isOnScreen(actor)) {
               actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
            }
         }
         if (sightCheck && actor.kind == 12) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawArc(actor.posX + actor.width / 2 + cameraX - sightRadius, actor.posY + actor.height / 2 + cameraY - sightRadius, sightRadius * 2, sightRadius * 2, 0, 360);
            graphics.drawArc(actor.posX + actor.width / 2 + cameraX - trackRadius, actor.posY + actor.height / 2 + cameraY - trackRadius, trackRadius * 2, trackRadius * 2, 0, 360);
            if (GameState.mode == 5) {
               // Squared distances avoid a square root. Example: with sightRadius 40, a focus
               // point 30 right and 20 down gives 900 + 400 = 1300, below 1600, so the player is
               // caught.
               if ((player.focusX - (actor.posX + actor.width / 2)) * (player.focusX - (actor.posX + actor.width / 2))
                     + (player.focusY - (actor.posY + actor.height / 2)) * (player.focusY - (actor.posY + actor.height / 2)) < sightRadius * sightRadius) {
                  sightCheck = false;
                  System.out.println("\u8fdb\u5165\u89c6\u7ebf");
                  scriptEngine.runEvent(caughtEvent);
                  passEvent = "";
                  passEvent = "";
                  sequenceIndex = 0;
                  // A caught player is moved to the fixed map point (482, 503).
                  player.posX = 482;
                  player.posY = 503;
                  player.setAction(1);
               } else if ((player.posX - (actor.posX + actor.width / 2)) * (player.posX - (actor.posX + actor.width / 2))
                     + (player.posY - (actor.posY + actor.height / 2)) * (player.posY - (actor.posY + actor.height / 2)) > trackRadius * trackRadius) {
                  // Leaving the tracking circle runs the same caught event; this test uses posX
                  // and posY rather than the focus point.
                  sightCheck = false;
                  System.out.println("\u8ddf\u8e2a\u5931\u8d25");
                  scriptEngine.runEvent(caughtEvent);
                  passEvent = "";
                  passEvent = "";
                  sequenceIndex = 0;
               } else if (!trackingActive) {
                  sightCheck = false;
                  scriptEngine.runEvent(passEvent);
                  passEvent = "";
                  passEvent = "";
                  sequenceIndex = 0;
               }
            }
         }
      }
   }

   /**
    * Draws kind 15 actors on every frame and kinds 9, 13 and 14 when on screen, in the order of
    * the actors vector, over the map's front layer.
    */
   void drawItems(Graphics graphics) {
      int[] sortKeys = new int[actors.size()];
      int[] order = new int[actors.size()];
      for (int i = 0; i < sortKeys.length; i++) {
         sortKeys[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).sprite.baseY;
         order[i] = i;
      }
      for (int i = 0; i < order.length; i++) {
         Actor actor = (Actor) actors.elementAt(order[i]);
         if (actor.kind == 15) {
            actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
         } else if (actor.kind == 9 || actor.kind == 14 || actor.kind == 13) {
            if (isOnScreen(actor)) {
               actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
            }
         }
      }
   }

   /**
    * Draws on-screen kind-11 actors after the map's front layer.
    */
   void drawEvent(Graphics graphics) {
      int[] sortKeys = new int[actors.size()];
      int[] order = new int[actors.size()];
      for (int i = 0; i < sortKeys.length; i++) {
         sortKeys[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).sprite.baseY;
         order[i] = i;
      }
      for (int i = 0; i < order.length; i++) {
         Actor actor = (Actor) actors.elementAt(order[i]);
         if (actor.kind == 11) {
            if (isOnScreen(actor)) {
               actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
            }
         }
      }
   }

   /**
    * All drawing goes through drawFrame.
    */
   public void paint(Graphics graphics) {
      drawFrame(graphics);
   }

   /**
    * Draws the travel map and the looping fxc sprite at (posX, posY). The sprite is created once
    * and advanced one frame per paint.
    */
   private void drawTransition(Graphics graphics, int spriteId) {
      if (travelSprite == null) {
         travelSprite = new AnimSprite(spriteId);
         travelSprite.load("fxc", "fxc", null);
      }
      travelSprite.setAnimation(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      Draw.drawImage(graphics, travelMapImage, 0, 0, 0);
      travelSprite.draw(graphics, posX, posY);
      travelSprite.frame++;
      if (travelSprite.frame > travelSprite.animData.actions[travelSprite.action].frameCount - 1) {
         travelSprite.frame = 0;
      }
   }

   /**
    * Paints one frame in layers: the map and actors for map-like states, the battle scene, the
    * state's own screen, soft keys, the flash and the no-encounter notice. Later layers cover
    * earlier ones.
    */
   public void drawFrame(Graphics graphics) {
      // During a switch into state 18, the transition takes over the whole frame and returns
      // early. Below transitionTimer 19 only the fade is drawn, and only while hasSnapshot is set.
      if (state == 18 && frozen) {
         if (transitionTimer < 19) {
            if (hasSnapshot) {
               drawWipe(graphics, 10);
            }
         } else {
            drawTransition(graphics, stageIndex);
         }
         return;
      }
      graphics.setFont(defaultFont);
      if (currentMap != null) {
         currentMap.setOffset(-cameraX, -cameraY);
      }
      switch (state) {
         case 1:
            drawTitleScreen(graphics);
            break;
         case 7:
         case 10:
         case 11:
         case 12:
         case 18:
         case 23:
         case 33:
         case 101:
         case 109:
         case 111:
         case 112:
         case 114:
         case 115:
         case 116:
         case 125:
            // The map is not drawn in battle, nor for a timed message opened from battle, so the
            // battle scene stays visible behind it.
            if (!inBattle && (prevState != 15 || state != 11)) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               if (cutsceneMode) {
                  drawActors(graphics);
               } else if (!hideWorld) {
                  if (!hideMap && currentMap != null) {
                     currentMap.drawBack(graphics, 0, 0);
                  }
                  if (effectMode == 3) {
                     drawSides(graphics);
                  }
                  drawActors(graphics);
                  if (!hideMap && currentMap != null) {
                     currentMap.drawFront(graphics, 0, 0);
                  }
                  drawEvent(graphics);
                  drawItems(graphics);
                  if (effectMode == 1) {
                     drawLetterbox(graphics);
                  }
               }
               if (areaName != null && !frozen) {
                  // The area name sits at the top right and slides left by at most 3 pixels. Once
                  // areaNameTimer passes 100 it rises by timer minus 100 until it reaches 500.
                  // When idleFrames is over 50 the timer is held at 80, so the label stays on
                  // screen.
                  drawOutlinedText(graphics, areaName, 240 - defaultFont.stringWidth(areaName) - (areaNameTimer < 3 ? areaNameTimer : 3), 2 - (areaNameTimer < 100 ? 0 : areaNameTimer - 100),
                        0, 16776960, defaultFont);
                  if (areaNameTimer < 500) {
                     areaNameTimer += 2;
                     if (idleFrames > 50 && areaNameTimer > 80) {
                        areaNameTimer = 80;
                     }
                  }
               }
            }
            break;
         default:
            break;
      }
      if (inBattle) {
         graphics.setClip(0, 0, 240, 320);
         battle.drawBattle(graphics);
      }
      switch (state) {
         case 0:
            drawSplash(graphics);
            break;
         case 2:
            drawLoadingScreen(graphics);
            break;
         case 3:
            drawScrollingText(graphics);
            break;
         case 4:
            drawMenuList(graphics);
            break;
         case 5:
            if (!loadConfirming) {
               loadMenu.draw(graphics);
               break;
            }
            loadConfirmMenu.draw(graphics);
            break;
         case 6:
            if (!overwriteConfirming) {
               saveMenu.draw(graphics);
               break;
            }
            overwriteMenu.draw(graphics);
            break;
         case 7:
            paintMain(graphics);
            break;
         case 10:
            if (effectMode == 1) {
               // With effect mode 1 the dialog slides in by letterboxHeight from x 260.
               drawDialog(graphics, 260 - letterboxHeight, 60);
               break;
            }
            drawDialog(graphics, 260, 60);
            break;
         case 11:
         case 12:
            if (prevState == 7) {
               paintMain(graphics);
            }
            // The hint panel is drawn only when there is dialog text.
            if (hintPanel != null && dialogLines.length > 0) {
               hintPanel.draw(graphics);
            }
            graphics.setClip(0, 0, 240, 320);
            if (hintPanel != null && !hintPanel.hidePrompt) {
               blinkTick++;
               // Once the panel has finished, the prompt shows for 8 of every 15 frames.
               if (blinkTick % 15 < 8 && hintPanel.finished) {
                  Draw.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed",
                        (240 - defaultFont.stringWidth("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed")) / 2,
                        hintPanel.y + hintPanel.getHeight() + 20, 16776960, 0);
               }
            }
            break;
         case 24:
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            // Story mode 0 fades over 15 frames, then shows the shaded box and counts storyTimer.
            // From its start of 30, about 571 frames pass before the screen closes by itself.
            if (storyMode == 0) {
               fadeTimer -= 2;
               if (fadeTimer < 0) {
                  fadeTimer = 0;
               }
               if (fadeTimer == 0) {
                  Draw.fillRect(graphics, 1711276032, 0, 40, 240, 220);
                  graphics.setClip(0, 40, 240, 220);
                  storyTimer++;
                  if (storyTimer > 600) {
                     returnToPreviousState();
                  }
               }
            } else if (storyMode == 5) {
               // Mode 5 lays out and relays the story label on every frame.
               storyLabel.layout(storyLabel.text, storyLabel.width, 180, defaultFont.getHeight(), 1, defaultFont);
               storyLabel.relayout();
               storyLabel.draw(graphics, 20, 70, 15592619, colorBlack, true);
            }
            graphics.setClip(0, 0, 240, 320);
            Draw.drawText(graphics, "\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7", 90, 10, 16776960, 0);
            break;
         case 25:
            {
               if (introStep < 2) {
                  graphics.setColor(0);
                  graphics.setClip(0, 0, 240, 320);
                  graphics.fillRect(0, 0, 240, 320);
                  break;
               }
               // Dialog-style layout: a 30-pixel box at y 80 with two text rows centred in it.
               int top = 80;
               int boxHeight = 30;
               int length = introText[introLine].length();
               int left = 25;
               int textTop = top + (boxHeight - (fontHeight + 2 << 1) >> 1) + 3;
               graphics.setClip(left - 1, textTop - 1, 240, 180);
               graphics.setColor(-1);
               // typewriter effect: reveal one more character per frame
               graphics.drawString(introText[introLine].substring(0, introChars), left, textTop + introLine * fontHeight, Graphics.TOP | Graphics.LEFT);
               if (introChars <= length - 1) {
                  introChars++;
               } else if (introLine < introText.length - 1) {
                  introLine++;
                  introChars = 0;
               }
               graphics.setClip(0, 0, 240, 320);
               Draw.drawText(graphics, "\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7", 90, 10, 16776960, 0);
               break;
            }
         case 33:
            {
               if (!settingsOpen) {
                  soundMenu.draw(graphics);
                  menuTimer++;
                  int arrowTop = 110;
                  int leftX = soundMenu.x - 30;
                  int rightX = soundMenu.x + soundMenu.width + 10;
                  // The arrows step 3 pixels out and in every 5 frames of menuTimer.
                  if (menuTimer % 10 < 5) {
                     leftX -= 3;
                     rightX += 3;
                  } else {
                     leftX += 3;
                     rightX -= 3;
                  }
                  Draw.drawRegion(graphics, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 2, leftX,
                        arrowTop + (100 - arrowLeftImage.getHeight() >> 1));
                  Draw.drawRegion(graphics, arrowLeftImage, 0, 0, arrowLeftImage.getWidth(), arrowLeftImage.getHeight(), 0, rightX,
                        arrowTop + (100 - arrowLeftImage.getHeight() >> 1));
                  break;
               }
               drawPanel(graphics, baseX, baseY, dialogWidth, dialogHeight);
               drawTabs(graphics, 37, 248);
               drawBorder(graphics, baseX + 22, baseY + 35, 150, 135);
               graphics.setClip(0, 0, 240, 320);
               // soundSetting indexes onOffLabels directly, so it must be 0 or 1 here.
               String value = new StringBuffer().append("").append(onOffLabels[soundSetting]).toString();
               soundLabels[0] = "\u58f0\u97f3\uff1a";
               Draw.drawText(graphics, new StringBuffer().append(soundLabels[0]).append(value).toString(), 86, 140, colorOrange, colorBlack);
               Draw.drawImage(graphics, arrowIcon, 64, 144, 0);
               Draw.drawImage(graphics, arrowIcon, 170, 144, 2);
               break;
            }
         case 34:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u786e\u8ba4\u9000\u51fa", 240 - defaultFont.stringWidth("\u786e\u8ba4\u9000\u51fa") >> 1,
                  160, 0);
            drawYesNo(graphics);
            break;
         case 39:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355",
                  240 - defaultFont.stringWidth("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355") >> 1, 160, 0);
            drawSoftKeys(graphics);
            break;
         case 101:
            if (listMenu != null) {
               listMenu.draw(graphics);
            }
            break;
         case 109:
            shop.modeMenu.draw(graphics);
            break;
         case 110:
            drawHelpScreen(graphics);
            break;
         case 111:
         case 112:
            {
               shop.itemMenu.draw(graphics);
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(colorYellow);
               String moneyText = new StringBuffer().append("\u5f53\u524d\u6301\u6709\u91d1\u94b1\uff1a").append(gold)
                     .toString();
               drawPanel(graphics, 30, 210, 180, 90);
               // Strings are compared by reference, so a new Label is built only when a different
               // description string is selected.
               if (overlay == null || itemDetails[shopItemIds[shop.itemMenu.selectedIndex]] != overlay.text) {
                  overlay = new Label(itemDetails[shopItemIds[shop.itemMenu.selectedIndex]], 150, 75, defaultFont.getHeight(), 1, defaultFont);
               }
               overlay.relayout();
               overlay.relayout();
               overlay.draw(graphics, 45, 218, 16776960, 0, false);
               // The quantity panel shows the item, the count, the total price and the gold on
               // hand.
               if (isDetailOpen) {
                  drawPanel(graphics, 27, 5, 195, 184);
                  graphics.setClip(27, 5, 183, 184);
                  Draw.drawText(graphics, itemNames[shopItemIds[shop.itemIndex]], 90, 30, colorYellow, 0);
                  Draw.drawText(graphics, new StringBuffer().append("\u6570\u91cf\uff1a").append(buyCount).toString(), 39, 50, colorYellow,
                        0);
                  Draw.drawText(graphics,
                        new StringBuffer().append("\u4ef7\u94b1\uff1a").append(buyCount * itemPrices[shop.itemIndex]).toString(),
                        39, 70, colorYellow, 0);
                  Draw.drawText(graphics, "\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6570\u91cf", 39, 110, 5043455, 0);
                  if (shop.mode == 0) {
                     Draw.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u8d2d\u4e70", 39, 130, 5043455, 0);
                  } else {
                     Draw.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u5356\u51fa", 39, 130, 5043455, 0);
                  }
                  Draw.drawText(graphics, moneyText, 39, 150, colorYellow, 0);
                  if (moneyShort) {
                     scriptEngine.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f", 0, true, false);
                  }
               }
               break;
            }
         case 114:
            if (storeMenu != null) {
               storeMenu.draw(graphics);
            }
            break;
         case 115:
            // subMenu.options is read before the null check that follows, so this state needs a
            // non-null subMenu.
            if (!subMenu.items[0].equals("\u5173\u95ed\u9047\u654c\u5f00\u5173")
                  && !subMenu.items[0].equals("\u5f00\u542f\u9047\u654c\u5f00\u5173")) {
               drawOutlinedText(graphics, hintText, 240 - defaultFont.stringWidth(hintText) >> 1, 320 - (fontHeight << 1) - 5, 0, 16776960, defaultFont);
            }
            if (subMenu != null) {
               subMenu.draw(graphics);
            }
            break;
         case 116:
            if (reviveMenu != null) {
               reviveMenu.draw(graphics);
            }
            break;
         case 118:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u8bd5\u73a9\u7ed3\u675f",
                  240 - defaultFont.stringWidth("\u6e38\u620f\u8bd5\u73a9\u7ed3\u675f") >> 1, 120, 0);
            graphics.drawString("\u5f00\u542f\u5168\u90e8\u5173\u5361",
                  240 - defaultFont.stringWidth("\u5f00\u542f\u5168\u90e8\u5173\u5361") >> 1, 140, 0);
            graphics.drawString("\u7ee7\u7eed\u4f53\u9a8c\u6e38\u620f",
                  240 - defaultFont.stringWidth("\u7ee7\u7eed\u4f53\u9a8c\u6e38\u620f") >> 1, 160, 0);
            graphics.drawString("\u4e50\u8da3\uff0c\u8bf7\u6fc0\u6d3b\uff01",
                  240 - defaultFont.stringWidth("\u4e50\u8da3\uff0c\u8bf7\u6fc0\u6d3b\uff01") >> 1, 180, 0);
            drawSoftKeys(graphics);
            break;
         case 119:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\uff01",
                  240 - defaultFont.stringWidth("\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\uff01")
                  >> 1, 160, 0);
            drawSoftKeys(graphics);
            break;
         case 124:
            drawSendingScreen(graphics);
            break;
         case 125:
            if (gamePanel != null) {
               gamePanel.draw(graphics);
            }
            break;
         case 126:
            if (!exiting) {
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               Draw.drawText(graphics, "\u6682\u505c\u4e2d", (240 - defaultFont.stringWidth("\u6682\u505c\u4e2d")) / 2, 160, colorBlack, colorWhite);
               Draw.drawText(graphics, "\u6309\u53f3\u8f6f\u952e\u8fd4\u56de",
                     (240 - defaultFont.stringWidth("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de")) / 2,
                     160 + defaultFont.getHeight() + 5, colorBlack, colorWhite);
            }
            break;
         default:
            break;
      }
      // Soft keys are skipped during the travel transition.
      if (!frozen) {
         drawSoftKeys(graphics);
      }
      if (isFlashing && flashTick % 2 == 0) {
         graphics.setColor(-1);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }
      // The notice rises 4 pixels per tick from y 160 during the first 10 ticks after a toggle.
      if (avoidEncounters && encounterMsgTick < 10) {
         graphics.setClip(0, 100, 240, 100);
         graphics.setColor(0);
         graphics.drawString("\u5f00\u542f\u4e0d\u9047\u654c",
               240 - defaultFont.stringWidth("\u5f00\u542f\u4e0d\u9047\u654c") >> 1, 160 - encounterMsgTick * 4, 0);
      } else if (!avoidEncounters && encounterMsgTick < 10) {
         graphics.setClip(0, 100, 240, 100);
         graphics.setColor(0);
         graphics.drawString("\u5173\u95ed\u4e0d\u9047\u654c",
               240 - defaultFont.stringWidth("\u5f00\u542f\u4e0d\u9047\u654c") >> 1, 160 - encounterMsgTick * 4, 0);
      }
   }

	// Reveals the stored snapshot in horizontal strips that grow each frame.
	private void drawWipe(Graphics g, int strips) {
		for (int j = 0; j < strips; j++) {
			// Each of the strips clips to a band starting at j*320/strips, wipeHeight pixels tall, so
			// the bands widen together until they meet. With 4 strips the bands start at 0, 80,
			// 160 and 240.
			g.setClip(0, (j * 320) / strips, wipeWidth, wipeHeight);
			g.drawImage(snapshotImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Example: with 10 strips the bands are 32 pixels tall, so the wipe takes 17 frames before
		// wipeHeight passes 32.
		wipeHeight += 2;
		// Once wipeHeight passes one band height (320 / strips) the whole screen is covered, so the
		// snapshot is dropped and the wipe resets for the next use.
		if (wipeHeight > 320 / strips) {
			snapshotImage = null;
			wipeHeight = 0;
			hasSnapshot = false;
		}
	}

	/**
	 * Black screen with a random tip, a bar filled to loadProgress out of loadTotal over 196
	 * pixels, and the loading sprite riding the end of the fill.
	 */
	void drawLoadingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (GameState.loadingHidden) {
			return;
		}

		if (tipLabel != null) {
			tipLabel.draw(g, 20, 40, 16753679, 0, false);
		}

		g.setClip(0, 171, 240, 80);

		// Example: progress 30 of 60 fills 98 pixels. loadTotal must be nonzero here.
		int fillWidth = ((196) * GameState.loadProgress) / GameState.loadTotal;

		g.setColor(colorWhite);
		g.drawRect(20, 190, 200, 19);

		g.setColor(colorOrange);
		g.fillRect(21, 191, fillWidth, 18);

		if (loadingSprite == null)
			return;

		loadingSprite.draw(g, 24 + fillWidth, 171);
		loadingSprite.frame++;

		if (loadingSprite.frame > loadingSprite.animData.actions[loadingSprite.action].frameCount - 1) {
			loadingSprite.frame = 0;
		}

	}

	/**
	 * Draws the portraits and speaker name, the dialog box at y top, the page arrow once the page
	 * is shown, and then the page text with the typing effect.
	 */
	void drawDialog(Graphics g, int top, int height) {
		if (portraitImage != null) {
			// With two portraits, speakerSide 0 shows the left one bright and the right one
			// dimmed, and 1 the reverse.
			if (twoPortraits) {
				if (speakerSide == 0) {
					Draw.drawImage(g, rightPortraitDim, 240 - rightPortraitDim.getWidth(), 320 - rightPortraitDim.getHeight(), 0);
					Draw.drawImage(g, portraitImage, 0, 320 - portraitImage.getHeight(), 2);
				} else {
					Draw.drawImage(g, leftPortraitDim, 0, 320 - leftPortraitDim.getHeight(), 2);
					Draw.drawImage(g, rightPortrait, 240 - rightPortrait.getWidth(), 320 - rightPortrait.getHeight(), 0);
				}
				if (speakerSide == 0) {
					drawOutlinedText(g, speakerName, 10 + portraitImage.getWidth(), top - 2 - fontHeight, colorWhite, 0, defaultFont);
				} else {
					drawOutlinedText(g, speakerName, 240 - rightPortrait.getWidth() - defaultFont.stringWidth(speakerName), top - 2 - fontHeight, colorWhite, 0, defaultFont);
				}
			} else if (portraitLeft) {
				Draw.drawImage(g, portraitImage, 0, 320 - portraitImage.getHeight() - 50, 2);
				// Names longer than two characters sit nearer the portrait's edge.
				if (speakerName.length() > 2) {
					drawOutlinedText(g, speakerName, portraitImage.getWidth() - 25, top - 2 - fontHeight, colorWhite, 0, defaultFont);
				} else {
					drawOutlinedText(g, speakerName, 10 + portraitImage.getWidth(), top - 2 - fontHeight, colorWhite, 0, defaultFont);
				}
			} else {
				Draw.drawImage(g, portraitImage, 240 - portraitImage.getWidth(), 320 - portraitImage.getHeight() - 50, 0);
				if (speakerName.length() > 2) {
					drawOutlinedText(g, speakerName, 0, top - 2 - fontHeight, colorWhite, 0, defaultFont);
				} else {
					drawOutlinedText(g, speakerName, 240 - portraitImage.getWidth() - defaultFont.stringWidth(speakerName), top - 2 - fontHeight, colorWhite, 0, defaultFont);
				}
			}
		} else {
			drawOutlinedText(g, speakerName, 10, top - 2 - fontHeight, colorWhite, 0, defaultFont);
		}
		g.setClip(7, top, 226, height);
		g.setColor(0);
		g.fillRect(7, top, 226, height);
		drawPanel(g, 0, top, 240, height);
		if (pageShown) {
			g.setClip(225, 300 + blinkTimer, arrowImage2.getWidth(), arrowImage2.getHeight());
			g.drawImage(arrowImage2, 225, 300 + blinkTimer, Graphics.TOP | Graphics.LEFT);
		}
		int textX = 10;
		// The two rows are centred in the box. Example: height 60 and fontHeight 14 give (60 - 32)
		// / 2 + 3 = 17 pixels below top.
		int textY = top + (height - (fontHeight + 2 << 1) >> 1) + 3;
		g.setClip(textX, textY, 240, 50);
		g.setColor(-1);
		// Phase 0 types the first line, phase 1 the second, phase 2 shows both in full.
		if (textPhase == 0) {
			int length = dialogLines[lineIndex].length();
			if (typedChars <= length - 1) {
				typedChars++;
				// (lineIndex - lineIndex) is 0, so the first line of the page sits at textY.
				g.drawString(dialogLines[lineIndex].substring(0, typedChars), textX, textY + (lineIndex - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				textPhase++;
				typedChars = 0;
			}
		}
		if (textPhase == 1) {
			g.drawString(dialogLines[lineIndex], textX, textY + (lineIndex - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT);
			if (dialogLines.length - lineIndex < 2) {
				pageShown = true;
				return;
			}
			int length = dialogLines[lineIndex + 1].length();
			if (typedChars <= length - 1) {
				typedChars++;
				g.drawString(dialogLines[lineIndex + 1].substring(0, typedChars), textX, textY + (lineIndex + 1 - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				textPhase++;
				typedChars = 0;
			}
		}
		if (textPhase == 2) {
			pageShown = true;
			// Phase 2 reads lineIndex + 1, so it needs two lines left. The check above keeps a
			// single trailing line from getting here.
			for (int line = 0; line < 2; line++) {
				g.drawString(dialogLines[lineIndex + line], textX, textY + (lineIndex + line - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Moves the player one step in direction. A tile's script runs when the centre enters a new
	 * tile in free-move mode; then the move is tried, and when it is blocked the player slides
	 * sideways if findFreeSide finds room.
	 */
	void movePlayer(int direction) {
		player.setDirection(direction);
		int centerX = player.posX + player.sprite.width / 2;
		int centerY = player.posY + player.sprite.height / 2;
		String tileScript = scriptEngine.eventAt(centerX / currentMap.tileWidth, centerY / currentMap.tileHeight);
		int tile = tileIndex(centerX, centerY);
		if (currentTile != tile && GameState.mode == 5 && tileScript != null) {
			scriptEngine.runScript(new StringBuffer().append("/").append(tileScript).toString());
		}
		currentTile = tile;
		player.inputDirection = direction;
		byte moveDirection = -1;
		if (canMoveTo(player)) {
			autoMoving = false;
			moveDirection = player.direction;
			player.setDirection(player.inputDirection);
		} else {
			// No sliding while touching an NPC or while locked.
			if (!nearNpc && !locked) {
				autoDirection = findFreeSide();
				autoMoving = true;
			} else {
				autoDirection = -1;
			}
			if (autoDirection == -1) {
				player.setDirection(player.inputDirection);
			} else {
				player.setDirection(autoDirection);
				if (canMoveTo(player)) {
					moveDirection = player.direction;
				}
			}
		}
		if (!autoplay && GameState.mode == 5) {
			stepTimer++;
			stepJitter = random.nextInt() % stepJitterRange;
			if (stepTimer > stepInterval + stepJitter) {
				stepTimer = 0;
			}
		}
		// moveDirection stays -1 when neither the direct move nor the side move fits, and the
		// player then only turns.
		if (moveDirection != -1) {
			stepPlayer(moveDirection);
		}
	}

	/**
	 * Only one direction moves per tick, checked in the order up, right, left, down.
	 */
	void handleDirectionKeys() {
		if (upPressed) {
			movePlayer(0);
		} else if (rightPressed) {
			movePlayer(3);
		} else if (leftPressed) {
			movePlayer(2);
		} else if (downPressed) {
			movePlayer(1);
		}
	}

	/**
	 * Tests whether actor can take one step of speed pixels in its direction: map bounds, every
	 * tile under the moved box, and then every other solid actor. Contact with the player records
	 * NPC contact or, once, fires a kind-1 trigger script.
	 */
	boolean canMoveTo(Actor actor) {
		if (actor.kind == 15) {
			return true;
		}

		// A locked player cannot move until something clears locked.
		if (actor == player && locked) {
			return false;
		}

		moveBlocked = false;
		int i = actor.posX;
		int j = actor.posY;
		switch (actor.direction) {
		default:
			break;
		case 0:
			j -= actor.speed;
			break;

		case 1:
			j += actor.speed;
			break;

		case 2:
			i -= actor.speed;
			break;

		case 3:
			i += actor.speed;
			break;
		}
		int width = actor.sprite.width;
		int height = actor.sprite.height;
		// The box must stay inside the map, and its top edge (y minus height) must stay above 0.
		if (i <= 0 || j - height <= 0 || i + width >= currentMap.width
				|| j + height >= currentMap.height) {
			return false;
		}

		int startCol = i / currentMap.tileWidth;
		int startRow = j / currentMap.tileHeight;
		int endCol = (i + actor.sprite.width) / currentMap.tileWidth;
		int endRow = (j + actor.sprite.height) / currentMap.tileHeight;
		// Every tile column and row the moved box touches must be passable; the loop reassigns
		// startCol and startRow from the step position.
		for (startCol = i / currentMap.tileWidth; startCol <= endCol; startCol++) {
			for (startRow = j / currentMap.tileHeight; startRow <= endRow; startRow++) {
				if (!currentMap.isPassable(startCol, startRow)) {
					if (actor == player) {
						nearNpc = false;
						facingNpc = false;
					}

					return false;
				}
			}

		}

		for (int k1 = 0; k1 < actors.size(); k1++) {
			Actor actor1 = (Actor) actors.elementAt(k1);
			if (actor1.equals(actor)) {
				continue;
			}

			// Kind 0 actors other than the player, and kinds 4, 5, 7, 9, 11, 13 and 14, never
			// block.
			if ((actor1.kind != 0 || actor1.equals(player))
					&& actor1.kind != 4 && actor1.kind != 5
					&& actor1.kind != 9 && actor1.kind != 13
					&& actor1.kind != 14 && actor1.kind != 11
					&& actor1.kind != 7) {
				// During auto-play, kind-1 actors neither block nor are blocked.
				if (actor1.kind == 1 && autoplay) {
					continue;
				}

				if (actor.kind == 1 && autoplay) {
					continue;
				}

				if (actor1.intersects(i, j, actor.sprite.width, actor.sprite.height)) {
					if (actor.equals(player)) {
						if (actor1.kind == 1 && !locked
								&& GameState.mode == 5
								&& !autoplay) {
							// locked stays set after the trigger, so the same contact does not run
							// the script again.
							locked = true;
							actor1.triggered = true;
							triggerName = actor1.name;
							scriptEngine.runScript(actor1.script);
						}

						if (actor1.kind == 2 || actor1.kind == 3) {
							nearNpc = true;
							blockerName = actor1.name;
						}

						return false;
					}

					// An NPC of kind 1, 2, 3 or 6 is stopped by any solid actor; when that actor
					// is the player, the contact is recorded or a kind-1 trigger fires.
					if (actor.kind == 1 || actor.kind == 3 || actor.kind == 6
							|| actor.kind == 2) {
						if (actor1.equals(player)) {
							if (actor.kind == 1 && !locked
									&& GameState.mode == 5
									&& !autoplay) {
								locked = true;
								actor.triggered = true;
								triggerName = actor.name;
								scriptEngine.runScript(actor.script);
							} else {
								facingNpc = true;
								blockerName = actor.name;
							}
						}

						return false;
					}
				}

			}
		}

		// A free step clears contact: the player's nearNpc, or both flags when the NPC last
		// recorded moves away.
		if (actor == player) {
			nearNpc = false;
		} else if (blockerName == actor.name) {
			facingNpc = false;
			nearNpc = false;
		}

		return true;
	}

	/**
	 * Rewrites the first sound menu item from soundSetting when the arrow menu exists.
	 */
	void updateSoundLabel() {
		String onOffText = new StringBuffer().append("").append(onOffLabels[soundSetting]).toString();
		soundLabels[0] = "\u58f0\u97f3\uff1a";
		if (soundMenu != null) {
			soundMenu.items[0] = new StringBuffer().append(soundLabels[0]).append(onOffText).toString();
		}
	}

	/**
	 * When random.nextInt() % chance is 0, picks a new direction from 0 to 3 different from the
	 * current one. Math.abs(Integer.MIN_VALUE) stays negative, but it is a multiple of 4, so the
	 * pick still lands in 0 to 3.
	 */
	void turnRandomly(Actor actor, int chance) {
		int direction = actor.direction;
		if (random.nextInt() % chance == 0) {
			for (; direction == actor.direction; direction = Math.abs(random.nextInt()) % 4) {}
		}
		actor.setDirection(direction);
	}

	/**
	 * Row-major tile index. Example: 16-pixel tiles with 30 columns put point (40, 50) in row 3,
	 * column 2, index 92.
	 */
	int tileIndex(int x, int y) {
		return y / currentMap.tileHeight * currentMap.columns + x / currentMap.tileWidth;
	}

	/**
	 * Sets the actor's bounds from the first frame of its current action, offset by its position.
	 */
	void loadSpriteBox(Actor actor) {
		short frameId = actor.sprite.actions[actor.action].frameIds[0];
		actor.boundsWidth = actor.sprite.frames[frameId].bounds.width;
		actor.boundsHeight = actor.sprite.frames[frameId].bounds.height;
		actor.boundsX = actor.posX + actor.sprite.frames[frameId].bounds.x;
		actor.boundsY = actor.posY + actor.sprite.frames[frameId].bounds.y;
	}

	/**
	 * Box overlap with the 240x320 view. cameraX and cameraY are 0 or negative, so their absolute
	 * values give the view's top-left.
	 */
	boolean isOnScreen(Actor actor) {
		loadSpriteBox(actor);
		if (actor.boundsX + actor.boundsWidth > Math.abs(cameraX) && actor.boundsY + actor.boundsHeight > Math.abs(cameraY)
				&& actor.boundsX < Math.abs(cameraX) + 240
				&& actor.boundsY < Math.abs(cameraY) + 320) {
			return true;
		}
		return false;
	}

	/**
	 * Centres the player, clamped to the map. Example: map width 480 and player centre x 400 give
	 * left 280, clamped to 240, so cameraX is -240. On maps narrower than the screen the lower
	 * clamp runs second, so they end at 0.
	 */
	void centerCamera() {
		int left = player.posX + player.sprite.width / 2 - 120;
		int topEdge = player.posY + player.sprite.height / 2 - 160;
		if (left > currentMap.width - 240) {
			left = currentMap.width - 240;
		}
		if (left < 0) {
			left = 0;
		}
		if (topEdge > currentMap.height - 320) {
			topEdge = currentMap.height - 320;
		}
		if (topEdge < 0) {
			topEdge = 0;
		}
		cameraX = -left;
		cameraY = -topEdge;
	}

	/**
	 * The camera follows after every step.
	 */
	void stepPlayer(int direction) {
		player.move(direction);
		centerCamera();
	}

	/**
	 * Modes 0 and 1 drop menus, map and images and reset the script engine; mode 0 also stops the
	 * music and opens the title. Other modes do nothing.
	 */
	void unloadLevel(int mode) {
		if (mode == 0 || mode == 1) {
			primaryMenu = null;
			secondaryMenu = null;
			shop.modeMenu = null;
			shop.itemMenu = null;
			shop.tipMenu = null;
			levelImage = null;
			areaName = null;
			currentMap = null;
			Draw.clearCache();
			if (mode == 0) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				openTitleScreen();
			}
			clearView();
			releaseImages();
			GameState.eventQueue.removeAllElements();
			scriptEngine.scriptIndex = 0;
			eventCounter = 0;
			scriptEngine.scriptText = " ";
			imageCache.clear();
		}
	}

	// Adds (sign > 0) or removes (sign < 0) the stat bonuses of an item to a character.
	static void applyItemBonus(int character, int item, int sign) {
		// Negative ids, meaning empty slots, and ids past the table are ignored, so callers may
		// pass -1.
		if (item >= 0 && item < counts.length) {
			// Columns 7 to 13 map to stats 6, 7, 2, 3, 4, 9 and 10. Only positive bonuses are
			// applied, so an item never lowers a stat when worn.
			if (getStat(item, 7) > 0) {
				characterStats[character][6] += sign * getStat(item, 7);
			}
			if (getStat(item, 8) > 0) {
				characterStats[character][7] += sign * getStat(item, 8);
			}
			if (getStat(item, 9) > 0) {
				characterStats[character][2] += sign * getStat(item, 9);
			}
			if (getStat(item, 10) > 0) {
				characterStats[character][3] += sign * getStat(item, 10);
			}
			if (getStat(item, 11) > 0) {
				characterStats[character][4] += sign * getStat(item, 11);
			}
			if (getStat(item, 12) > 0) {
				characterStats[character][9] += sign * getStat(item, 12);
			}
			if (getStat(item, 13) > 0) {
				characterStats[character][10] += sign * getStat(item, 13);
			}

			// Removing an item can lower a maximum below the current pool, so the pools are capped
			// again.
			if (characterStats[character][0] > characterStats[character][6]) {
				characterStats[character][0] = characterStats[character][6];
			}

			if (characterStats[character][1] > characterStats[character][7]) {
				characterStats[character][1] = characterStats[character][7];
			}
		}
	}

	/**
	 * Reads one column of an item's row; out-of-range ids throw.
	 */
	static int getStat(int item, int column) {
		return itemData[item][column];
	}

	/**
	 * Reads enemyData, whose rows 0 to 3 also hold party base stats.
	 */
	static int getStatBase(int row, int column) {
		return enemyData[row][column];
	}

	/**
	 * Items of a type above 3 with a count above 0, in id order, or null when there are none;
	 * callers must check for null.
	 */
	public static byte[] getUsableItems() {
		int found = 0;
		byte[] buffer = new byte[counts.length];
		for (int item = 0; item < counts.length; item++) {
			if (getStat(item, 2) > 3 && counts[item] > 0) {
				buffer[found] = (byte) item;
				found++;
			}
		}
		byte[] result;
		if (found > 0) {
			result = new byte[found];
			for (int k = 0; k < found; k++) {
				result[k] = buffer[k];
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Draws a non-negative long from a strip of ten equal glyphs. digits[0] ends as the leading
	 * digit and digits[1] as its place value. Example: 305 gives 3 with place 100, then 305 / 10 %
	 * 10 = 0 and 305 % 10 = 5. It returns the width drawn.
	 */
	public static int drawLargeNumber(Graphics g, Image img, long number, int x, int y, int dir) {
		if (number < 0L) {
			number = 0L;
		}

		int glyphWidth = img.getWidth() / 10;
		int textHeight = img.getHeight();
		int digitCount = 1;
		long[] digits = new long[2];
		digits[0] = number;
		digits[1] = 1L;

		while (digits[0] > 9L) {
			++digitCount;
			digits[0] /= 10L;
			digits[1] *= 10L;
		}

		for (int digit = 0; digit < digitCount; ++digit) {
			if (digit == 0) {
				drawImageClip(g, img, x, y, (int) digits[0] * glyphWidth, 0, glyphWidth, textHeight);
			} else {
				digits[1] /= 10L;
				drawImageClip(g, img, x + (glyphWidth * digit), y,
						(int) ((number / digits[1]) % 10L * glyphWidth), 0, glyphWidth,
						textHeight);
			}
		}

		return digitCount * glyphWidth;
	}

	public static int drawNumber(Graphics g, Image img, int number, int x, int y, int dir) {
		if (number < 0) {
			number = 0;
		}

		// Glyph starts and widths in this strip; glyphs are still placed img.getWidth() / 10
		// apart.
		int[] glyphOffsets = new int[]{0, 8, 15, 23, 31, 39, 47, 55, 63, 71};
		int[] glyphWidths = new int[]{8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 7};
		int glyphWidth = img.getWidth() / 10;
		int textHeight = img.getHeight();
		int digitCount = 1;
		int[] digits = new int[2];
		digits[0] = number;
		digits[1] = 1;

		while (digits[0] > 9) {
			++digitCount;
			digits[0] /= 10;
			digits[1] *= 10;
		}

		for (int digit = 0; digit < digitCount; ++digit) {
			if (digit == 0) {
				drawImageClip(g, img, x, y, glyphOffsets[digits[0]], 0, glyphWidths[digits[0]], textHeight);
			} else {
				digits[1] /= 10;
				drawImageClip(g, img, x + glyphWidth * digit, y, glyphOffsets[number / digits[1] % 10], 0,
						glyphWidths[number / digits[1] % 10], textHeight);
			}
		}

		return digitCount * glyphWidth;
	}

	/**
	 * Same layout as drawNumber for a smaller strip in which 1 starts at x 0 and 0 at x 53.
	 */
	public static int drawSmallNumber(Graphics g, Image img, int number, int x, int y, int dir) {
		if (number < 0) {
			number = 0;
		}

		int[] glyphOffsets = new int[]{53, 0, 5, 11, 17, 23, 29, 35,
				41, 47};
		int[] glyphWidths = new int[]{5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
		int glyphWidth = img.getWidth() / 10;
		int textHeight = img.getHeight();
		int digitCount = 1;
		int[] digits = new int[2];
		digits[0] = number;
		digits[1] = 1;

		while (digits[0] > 9) {
			++digitCount;
			digits[0] /= 10;
			digits[1] *= 10;
		}

		for (int digit = 0; digit < digitCount; ++digit) {
			if (digit == 0) {
				drawImageClip(g, img, x, y, glyphOffsets[digits[0]], 0, glyphWidths[digits[0]], textHeight);
			} else {
				digits[1] /= 10;
				drawImageClip(g, img, x + (glyphWidth * digit), y,
						glyphOffsets[(number / digits[1]) % 10], 0, glyphWidths[(number / digits[1]) % 10],
						textHeight);
			}
		}

		return digitCount * glyphWidth;
	}

    

    // Applies keyboard navigation across the menu pages.
    void handleInput() {
        if (!pageActive) {
            if (isLeftPressed()) {
                // Tabs wrap from 0 to 5 and from 5 to 0.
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
                for (int idx = 0; idx < actors.size(); idx++) {
                    Actor npc = (Actor) actors.elementAt(idx);
                    npc.elapsedTime = System.currentTimeMillis() - npc.elapsedTime;
                }
            }

            switch (pageIndex) {
                case 0:
                case 1:
                case 2:
                    // Key 11 cycles the shown member on tabs 0 to 2.
                    if (KeyInput.isDown(11, true)) {
                        ++charIndex;
                        if (charIndex == characters.size()) {
                            charIndex = 0;
                        }
                    }
                    break;
            }
        } else {
            if (isBackPressed()) {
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
                    statOffset = 0;
                    statCursor = 0;
                }
            }

            switch (pageIndex) {
                case 1: // equipment page
                    if (!selectingItem) {
                        // choose target slot
                        if (isLeftPressed()) {
                            // The hovered slot wraps over 0 to 3.
                            hoverIndex = hoverIndex < 1 ? 3 : --hoverIndex;
                            refreshMenu();
                        }
                        if (isRightPressed()) {
                            hoverIndex = hoverIndex > 2 ? 0 : ++hoverIndex;
                            refreshMenu();
                        }
                        if (isAnyActionPressed()) {
                            selectingItem = true;
                            // The list has one row more than the candidates (the unequip row), so
                            // a focus kept from another list may lie past the last candidate.
                            itemMenu.selectedIndex = 0;
                            refreshMenu();
                        }
                        break;
                    }

                    // Popup rows: 0 removes the worn item, 1 equips the focused candidate, 2
                    // cancels.
                    if (selectingSlot) {
                        if (isUpPressed()) {
                            slotChoice = slotChoice < 1 ? 2 : --slotChoice;
                        }
                        if (isDownPressed()) {
                            slotChoice = slotChoice > 1 ? 0 : ++slotChoice;
                        }
                        if (isAnyActionPressed()) {
                            selectingSlot = false;
                            int memberId = ((CharacterData) characters.elementAt(charIndex)).id;
                            switch (slotChoice) {
                                case 0:
                                    if (equipment[memberId][hoverIndex] != -1) {
                                        applyItemBonus(memberId, equipment[memberId][hoverIndex], -1);
                                        equipment[memberId][hoverIndex] = -1;
                                    } else {
                                        scriptEngine.showMessage("无装备可卸下", 0, true, false);
                                    }
                                    break;
                                case 1:
                                    if (equipOptions != null) {
                                        // Column 6 of an item is the level it needs.
                                        if (characterStats[memberId][8] >= getStat(equipOptions[itemMenu.selectedIndex], 6)) {
                                            if (equipment[memberId][hoverIndex] != -1) {
                                                applyItemBonus(memberId, equipment[memberId][hoverIndex], -1);
                                                equipment[memberId][hoverIndex] = -1;
                                            }
                                            // The slot is empty here (-1), so this removes nothing.
                                            applyItemBonus(memberId, equipment[memberId][hoverIndex], -1);
                                            equipment[memberId][hoverIndex] = equipOptions[itemMenu.selectedIndex];
                                            applyItemBonus(memberId, equipOptions[itemMenu.selectedIndex], 1);
                                            // The worn item may leave the candidates, so the
                                            // focus goes back to the first one.
                                            itemMenu.selectedIndex = 0;
                                        } else {
                                            scriptEngine.showMessage("等级不足无法装备", 0, true, false);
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
                            // The candidate list is rebuilt after any popup choice, since stock
                            // may have changed.
                            equipOptions = findItemsForSlot(hoverIndex);
                            if (equipOptions != null) {
                                String[] list = new String[equipOptions.length + 1];
                                for (int i = 0; i < list.length - 1; i++) {
                                    if (i == 0) {
                                        list[0] = "卸下装备";
                                    }
                                    list[i + 1] = new StringBuffer().append(itemNames[equipOptions[i]]).append("*").append(itemCounts[equipOptions[i]]).toString();
                                }
                                itemMenu.setup(null, list, 24, 22, 4, 1, 75, 2);
                            } else {
                                String[] list = new String[1];
                                list[0] = "卸下装备";
                                itemMenu.setup(null, list, 24, 22, 4, 1, 75, 2);
                            }
                        }
                        break;
                    }

                    // Left/right move the focus along the candidates, wrapping like the slot row.
                    if (equipOptions != null && isLeftPressed()) {
                        itemMenu.selectedIndex = itemMenu.selectedIndex < 1 ? equipOptions.length - 1 : itemMenu.selectedIndex - 1;
                    }
                    if (equipOptions != null && isRightPressed()) {
                        itemMenu.selectedIndex = itemMenu.selectedIndex >= equipOptions.length - 1 ? 0 : itemMenu.selectedIndex + 1;
                    }
                    itemMenu.reset();
                    refreshMenu();
                    if (isAnyActionPressed()) {
                        selectingSlot = true;
                        slotChoice = 0;
                    }
                    break;
                    
                case 2: {
                    int memberId = ((CharacterData) characters.elementAt(charIndex)).id;
                    if (isUpPressed()) {
                        if (statCursor == 0) {
                            // Moving up from the first entry wraps to the last entry,
                            // lastSkillSlot[memberId]. The scroll offset jumps to that entry's
                            // page of four. For example, a count of 9 gives offset 2.
                            statOffset = battle.lastSkillSlot[memberId] / 4;
                        } else if (statCursor % 4 == 0 && statOffset >= 0) {
                            statOffset--;
                        }
                        statCursor--;
                        // statCursor ranges over 0..lastSkillSlot[memberId] inclusive, which is
                        // one more position than the count.
                        statCursor = statCursor < 0 ? battle.lastSkillSlot[memberId] : statCursor;
                        refreshMenu();
                    } else if (isDownPressed()) {
                        // Moving down from the last slot wraps to the first page; passing a
                        // multiple of four opens the next page.
                        if (statCursor == battle.lastSkillSlot[memberId]) {
                            statOffset = 0;
                        } else if ((statCursor + 1) % 4 == 0) {
                            statOffset++;
                        }
                        statCursor++;
                        statCursor = statCursor > battle.lastSkillSlot[memberId] ? 0 : statCursor;
                        refreshMenu();
                    }
                    break;
                }
                case 3: // item page
                    if (!selectingItem) {
                        // Item 49 cannot be used from the bag.
                        itemMenu.updateList();
                        if (isAnyActionPressed()) {
                            byte[] bagItems = getUsableItems();
                            if (bagItems != null && bagItems[itemMenu.selectedIndex] == 49) {// 不能使用的物品
                                scriptEngine.showMessage("任务物品，不能使用", 0, true, false);
                                return;
                            }
                            selectingItem = true;
                            String[] list = new String[characters.size()];
                            for (int idx = 0; idx < characters.size(); idx++) {
                                list[idx] = memberNames[((CharacterData) characters.elementAt(idx)).id];
                            }
                            memberMenu.setup(null, list, 5, 5, 1, 1, 5, 50);
                        }
                        break;
                    }

                    memberMenu.updateList();
                    if (isAnyActionPressed()) {
                        // charIndex here is the member picked in the member list, because
                        // drawItemMenu copies memberMenu's selection into it on every frame.
                        int memberId = ((CharacterData) characters.elementAt(charIndex)).id;
                        byte[] bagItems = getUsableItems();
                        if (bagItems == null) {
                            scriptEngine.showMessage("穷人，包里没有道具可以吃了。", 0, true, false);
                            break;
                        }
                        byte selectedItem = bagItems[itemMenu.selectedIndex];
                        applyItemEffect(memberId, selectedItem);
                        selectingItem = false;
                        refreshMenu();
                        scriptEngine.showMessage(new StringBuffer().append(memberNames[memberId]).append("使用了").append(itemNames[selectedItem]).toString(), 0, true, false);
                    }
                    break;
                case 4: // quest page
                    // Left shows the first quest list and right the second.
                    if (isLeftPressed()) {
                        showMainQuests = true;
                        refreshMenu();
                    } else if (isRightPressed()) {
                        showMainQuests = false;
                        refreshMenu();
                    }
                    itemMenu.updateList();
                    break;
                case 5:
                    if (isUpPressed()) {
                        mainIndex = mainIndex == 0 ? 5 : --mainIndex;
                    } else if (isDownPressed()) {
                        mainIndex = mainIndex == 5 ? 0 : ++mainIndex;
                    } else if (isAnyActionPressed()) {
                        // System rows: 0 back to the map, 1 load, 2 save, 3 sound, 4 help text, 5
                        // return to title.
                        switch (mainIndex) {
                            case 0: 
                                releaseImages();
                                state = 18;
                                for (int idx = 0; idx < actors.size(); idx++) {
                                    Actor npc = (Actor) actors.elementAt(idx);
                                    npc.elapsedTime = System.currentTimeMillis() - npc.elapsedTime;
                                }
                                break;
                            case 1:
                                showLoadMenu();
                                break;
                            case 2:
                                showSaveMenu();
                                for (int idx = 0; idx < actors.size(); idx++) {
                                    Actor npc = (Actor) actors.elementAt(idx);
                                    npc.elapsedTime = System.currentTimeMillis() - npc.elapsedTime;
                                }
                                break;
                            case 3:
                                showSoundPanel();
                                break;
                            case 4:
                                // Help opened here is wrapped to 120 pixels and returns to the
                                // menu.
                                scrollLines = wrapText(helpTexts[0], 120);
                                scrollLine = 0;
                                textFinished = false;
                                scrollDirection = 0;
                                state = 4;
                                textFromTitle = false;
                                break;
                            case 5:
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
        // Math.abs is applied after the %, so the result always lies in 0..loadingTips.length-1.
        // Integer.MIN_VALUE cannot reach abs here because the remainder is already smaller in
        // magnitude than the length.
        tipIndex = Math.abs(random.nextInt() % loadingTips.length);
        tipLabel = null;
        tipLabel = new Label(loadingTips[tipIndex],200, 150, defaultFont.getHeight(),1, defaultFont);
    }

    /**
     * Rebuilds the data behind the current tab: equipment candidates and description on tab 1, the
     * usable item list on tab 3, the quest list with its descriptions on tab 4, and the row reset
     * on tab 5.
     */
    void refreshMenu() {

        switch (pageIndex) {
            case 1: // 装备选择页面
                if (!selectingItem) {
                    int memberId = ((CharacterData) characters.elementAt(charIndex)).id;
                    // 动态绘制出装备的属性
                    if (equipment[memberId][hoverIndex] != -1) {
                        textBox.layout(itemDetails[equipment[memberId][hoverIndex]],70, 50, defaultFont.getHeight(),1, defaultFont);
                    } else {
                        textBox.layout(" ",70, 50, defaultFont.getHeight(),1, defaultFont);
                    }
                    equipOptions = findItemsForSlot(hoverIndex);
                    if (equipOptions != null) {
                        String[] list = new String[equipOptions.length + 1];
                        for (int i = 0; i < list.length - 1; i++) {
                            if (i == 0) {
                                list[0] = "卸下装备";
                            }
                            list[i + 1] = new StringBuffer().append(itemNames[equipOptions[i]]).append("*").append(itemCounts[equipOptions[i]]).toString();
                        }
                        itemMenu.setup(null, list, 24, 22, 4, 1, 75, 2);
                    } else {
                        String[] list = new String[1];
                        list[0] = "卸下装备";
                        itemMenu.setup(null, list, 24, 22, 4, 1, 75, 2);
                    }
                }

                // While choosing, the description follows the focused candidate.
                if (selectingItem) {
                    equipOptions = findItemsForSlot(hoverIndex);
                    if (equipOptions != null) {
                        textBox.layout(itemDetails[equipOptions[itemMenu.selectedIndex]], 70, 50, defaultFont.getHeight(),1, defaultFont);
                    }
                }
                break;
            case 3: // item page
                byte[] bagItems = getUsableItems();
                if (bagItems != null) {
                    String[] tmpList = new String[bagItems.length];
                    for (int i = 0; i < tmpList.length; i++) {
                        tmpList[i] =  itemNames[bagItems[i]];
                    }
                    itemMenu.setup(null, tmpList, 15, baseY + 102, 4, 1, 78, 2);
                } else {
                    String[] tmpList = {"没有道具"};
                    itemMenu.setup(null, tmpList, 15, baseY + 102, 4, 1, 78, 2);
                }
                textBox.layout("   ",70, 50, defaultFont.getHeight(),1, defaultFont);
                break;
            case 4: // quest page
                selectedQuests = null;
                activeQuests = null;
                // Quest states 1 and 2 both list the quest.
                if (showMainQuests) {
                    int count = 0;
                    for (int i = 0; i < counters.length; i++) {
                        if (counters[i] != 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        String[] list = new String[1];
                        list[0] = "没有任务";
                        itemMenu.setup(null, list, 22, 5, 7, 1, 80, 0);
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

                        activeQuests = null;
                        activeQuests = new String[count];
                        int descIndex = 0;
                        for (int i = 0; i < counters.length; i++) {
                            if (counters[i] != 0) {
                                activeQuests[descIndex] = missionDescriptions[i];
                                descIndex++;
                            }
                        }
                        itemMenu.setup(null, list, 22, 5, 7, 1, 80, 0);
                        // The last entry of the list starts selected.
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
                        itemMenu.setup(null, list, 22, 5, 7, 1, 80, 0);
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
                        selectedQuests = null;
                        selectedQuests = new String[count];
                        int descIndex = 0;
                        for (int i = 0; i < extraCounters.length; i++) {
                            if (extraCounters[i] != 0) {
                                selectedQuests[descIndex] = mission2Descriptions[i];
                                descIndex++;
                            }
                        }
                        itemMenu.setup(null, list, 22, 5, 7, 1, 80, 0);
                        itemMenu.selectedIndex = count - 1;
                        itemMenu.scrollToSelected();
                    }
                }
                break;
            case 5:
                mainIndex = 0;
                break;
        }
    }

    // Probes the map around the player; returns 0/1 (up/down) when facing 2 or 3,
    // 2/3 (left/right) when facing 0 or 1, and -1 if no side is free.
    int findFreeSide() {
        // reach is 32 pixels; the near probes use half of it, 16.
        int reach = 32;
        if (player.direction != 0 && player.direction != 1) {
            if (player.direction != 2 && player.direction != 3) {
                return -1;
            }
            // Facing sideways, probes 16 and 32 pixels above and below, both on the centre line
            // and 16 pixels ahead.
            boolean sideFarUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 - reach);
            boolean sideNearUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 - reach / 2);
            boolean sideFarDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 + reach);
            boolean sideNearDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + (player.direction == 3 ? reach / 2 : -reach / 2), player.posY + player.sprite.height / 2 + reach / 2);
            boolean centerFarUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - reach);
            boolean centerNearUp = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - reach / 2);
            boolean centerFarDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + reach);
            boolean centerNearDown = currentMap.isFreeAt(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + reach / 2);
            // Up is preferred over down when both are free.
            if (sideFarUp && centerFarUp && sideNearUp && centerNearUp) {
                return 0;
            }
            if (sideFarDown && centerFarDown && sideNearDown && centerNearDown) {
                return 1;
            }
            return -1;
        }
        // Facing up or down, probes 16 and 32 pixels left and right, on the centre row and 16
        // pixels ahead; left is preferred.
        boolean rowFarLeft = currentMap.isFreeAt(player.posX + player.sprite.width / 2 - reach, player.posY + player.sprite.height / 2 - (player.direction == 0 ? reach / 2 : -reach / 2));
        boolean rowNearLeft = currentMap.isFreeAt(player.posX + player.sprite.width / 2 - reach / 2, player.posY + player.sprite.height / 2 - (player.direction == 0 ? reach / 2 : -reach / 2));
        boolean rowFarRight = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + reach, player.posY + player.sprite.height / 2 - (player.direction == 0 ? reach / 2 : -reach / 2));
        boolean rowNearRight = currentMap.isFreeAt(player.posX + player.sprite.width / 2 + reach / 2, player.posY + player.sprite.height / 2 - (player.direction == 0 ? reach / 2 : -reach / 2));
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

    /**
     * initMainMenu sets tab 0, and this switches straight to the system tab 5 and rebuilds it.
     */
    public void openMainMenu() {
        initMainMenu();
        pageIndex = 5;
        refreshMenu();
    }

    /**
     * src holds a corner tile in its left half and an edge tile in its right half. Edges repeat
     * between the corners, and nothing is drawn when the box is not larger than one tile. flag
     * adds frameTile pieces at the bottom corners.
     */
    static void drawTiledBorder(Graphics g, Image src, int x, int y, int width, int height, boolean flag) {
        int tileWidth = src.getWidth() / 2;
        int tileHeight = src.getHeight();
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
            if (flag) {
                Draw.drawRegion(g, frameTile, 0, 0, frameTile.getWidth(), frameTile.getHeight(), 0, x, y + height - frameTile.getHeight());
                Draw.drawRegion(g, frameTile, 0, 0, frameTile.getWidth(), frameTile.getHeight(), 2, x + width - frameTile.getWidth(), y + height - frameTile.getHeight());
            }
        }
    }

    /**
     * Fills the box with backgroundTile, including partial tiles at the right and bottom, then
     * draws frameSkin edges in 8-pixel pieces between 8-pixel corners, followed by large corner
     * and centre ornaments that overhang the box.
     */
    public static void drawWindowFrame(Graphics graphics, int x, int y, int width, int height) {
        int edgeThickness = 6;
        int segment = 8;
        // Example: width 203 gives 187 / 8 = 23 pieces and a last piece of 203 - 184 - 16 = 3
        // pixels; height 238 gives 27 pieces and 6 pixels.
        int rows = (height - 16) / segment;
        int rowRest = 0;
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

        // The bottom-right partial tile is drawn only when both a width and a height remainder
        // exist.
        if(restY != 0 && restX != 0) {
            Draw.drawRegion(graphics, backgroundTile, 0, 0, restX, restY, 0, tileWidth * tilesX + x, tileHeight * tilesY + y);
        }

        if(restY != 0) {
            for(int i = 0; i < tilesY; ++i) {
                Draw.drawRegion(graphics, backgroundTile, 0, 0, restX, tileHeight, 0, tileWidth * tilesX + x, tileHeight * i + y);
            }
        }

        for(int i = 0; i < tilesX; ++i) {
            if(restY != 0) {
                Draw.drawRegion(graphics, backgroundTile, 0, 0, tileWidth, restY, 0, x + tileWidth * i, y + tileHeight * tilesY);
            }

            for(int j = 0; j < tilesY; ++j) {
                Draw.drawImage(graphics, backgroundTile, x + tileWidth * i, y + tileHeight * j, 0);
            }
        }

        if(rowRest != 0) {
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, rowRest, 0, x, y + segment * rows + 8);
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, rowRest, 2, x + width - edgeThickness, y + segment * rows + 8);
        }

        for(int i = 0; i < rows; ++i) {
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, segment, 0, x, y + segment * i + 8);
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, segment, 2, x + width - edgeThickness, y + segment * i + 8);
        }

        if(colRest != 0) {
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, colRest, 5, x + segment * cols + 8, y);
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, colRest, 7, x + segment * cols + 8, y + height - edgeThickness);
        }

        for(int i = 0; i < cols; ++i) {
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, segment, 5, x + segment * i + 8, y);
            Draw.drawRegion(graphics, frameSkin, 47, 26, edgeThickness, segment, 7, x + segment * i + 8, y + height - edgeThickness);
        }

        Draw.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 0, x, y);
        Draw.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 1, x, y + height - 8);
        Draw.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 2, x + width - 8, y);
        Draw.drawRegion(graphics, frameSkin, 47, 38, 8, 8, 3, x + width - 8, y + height - 8);
        Draw.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 0, x - 6, y - 6);
        Draw.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 1, x - 6, y + height - 40);
        Draw.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 2, x + width - 40, y - 6);
        Draw.drawRegion(graphics, frameSkin, 0, 0, 47, 46, 3, x + width - 40, y + height - 40);
        Draw.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 0, x + width / 2 - 56, y - 19);
        Draw.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 2, x + width / 2, y - 19);
        Draw.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 1, x + width / 2 - 56, y + height - 7);
        Draw.drawRegion(graphics, frameSkin, 47, 0, 56, 26, 3, x + width / 2, y + height - 7);
    }

    /**
     * Six tabs cut from strips of six cells. The active tab comes from activeTabImage and is
     * bottom-aligned; tabs after it shift by the active tab's width.
     */
    private void drawTabs(Graphics graphics, int x, int y) {
        int gap = 1;
        int tabWidth = tabImage.getWidth() / 6;
        int activeWidth = activeTabImage.getWidth() / 6;
        // Maps tab index to strip cell: tab 0 uses cell 1 and tab 4 cell 0.
        int[] order = new int[] { 1, 2, 3, 4, 0, 5 };
        for(int i = 0; i < 6; ++i) {
            if(i == GameCanvas.pageIndex) {
                if(i != 5) {
                    Draw.drawRegion(graphics, activeTabImage, activeWidth * order[i], 0, activeWidth, activeTabImage.getHeight(), 0, x + (tabWidth + gap) * i, y + tabImage.getHeight() - activeTabImage.getHeight());
                }
                else {
                    Draw.drawRegion(graphics, activeTabImage, activeWidth * i, 0, activeTabImage.getWidth() - activeWidth * i, activeTabImage.getHeight(), 0, x + (tabWidth + gap) * i, y + tabImage.getHeight() - activeTabImage.getHeight());
                }
            }
            else if(i < GameCanvas.pageIndex) {
                Draw.drawRegion(graphics, tabImage, tabWidth * order[i], 0, tabWidth, tabImage.getHeight(), 0, x + (tabWidth + gap) * i, y);
            }
            else {
                Draw.drawRegion(graphics, tabImage, tabWidth * order[i], 0, tabWidth, tabImage.getHeight(), 0, x + (tabWidth + gap) * (i - 1) + activeWidth + gap, y);
            }
        }
    }

    /**
     * 14-pixel corners from frameSkin with 8x4 edge pieces and a shorter last piece.
     */
    public static void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        Draw.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 0, x, y);
        Draw.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 2, width + x - 14, y);
        Draw.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 1, x, y + height - 14);
        Draw.drawRegion(graphics, frameSkin, 55, 26, 14, 14, 3, width + x - 14, y + height - 14);

        int remainderW = 0;
        // Example: width 108 gives (108 - 28) / 8 = 10 pieces and no remainder.
        int segmentsW = (width - 28) / 8;
        if(segmentsW * 8 < width - 28) {
            remainderW = width - 28 - segmentsW * 8;
        }

        if(remainderW != 0) {
            Draw.drawRegion(graphics, frameSkin, 55, 41, remainderW, 4, 0, x + 14 + segmentsW * 8, y);
            Draw.drawRegion(graphics, frameSkin, 55, 41, remainderW, 4, 1, x + 14 + segmentsW * 8, y + height - 4);
        }

        for(int i = 0; i < segmentsW; ++i) {
            Draw.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 0, x + 14 + 8 * i, y);
            Draw.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 1, x + 14 + 8 * i, y + height - 4);
        }

        int remainderH = 0;
        int segmentsH = (height - 28) / 8;
        if(segmentsH * 8 < height - 28) {
            remainderH = height - 28 - segmentsH * 8;
        }

        if(remainderH != 0) {
            Draw.drawRegion(graphics, frameSkin, 55, 41, remainderH, 4, 6, x, y + 14 + 8 * segmentsH);
            Draw.drawRegion(graphics, frameSkin, 55, 41, remainderH, 4, 5, x + width - 4, y + 14 + 8 * segmentsH);
        }

        for(int i = 0; i < segmentsH; ++i) {
            Draw.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 6, x, y + 14 + 8 * i);
            Draw.drawRegion(graphics, frameSkin, 55, 41, 8, 4, 5, x + width - 4, y + 14 + 8 * i);
        }

    }

    /**
     * 7-pixel corners, a notch in the middle of the top and bottom, and 2-pixel dotted runs from
     * each corner toward the middle; an odd run ends with a 1-pixel piece.
     */
    private void drawBeveledBox(Graphics graphics, Image image, int x, int y, int width, int height) {
        Draw.drawRegion(graphics, image, 0, 0, 7, 7, 0, x, y);
        Draw.drawRegion(graphics, image, 0, 0, 7, 7, 2, width + x - 7, y);
        Draw.drawRegion(graphics, image, 7, 0, 7, 4, 0, (width >> 1) + x - 4, y);
        Draw.drawRegion(graphics, image, 0, 7, 7, 7, 0, x, y + height - 7);
        Draw.drawRegion(graphics, image, 0, 7, 7, 7, 2, width + x - 7, y + height - 7);
        Draw.drawRegion(graphics, image, 7, 4, 7, 4, 0, (width >> 1) + x - 4, y + height - 4);
        // Example: width 25 gives (18 >> 1) - 7 = 2, one dot on each half.
        int span = (width - 7 >> 1) - 7;
        int rest = 0;
        int count = span / 2;
        if(count * 2 < span) {
            ++count;
            rest = 1;
        }

        for(int i = 0; i < count; ++i) {
            if(i == count - 1 && rest != 0) {
                Draw.drawRegion(graphics, image, 12, 8, rest, 2, 0, x + 7 + i * 2, y + 2);
                Draw.drawRegion(graphics, image, 12, 8, rest, 2, 0, x + (width >> 1) + 3 + i * 2, y + 2);
                Draw.drawRegion(graphics, image, 10, 13, rest, 2, 0, x + 7 + i * 2, y + height - 5);
                Draw.drawRegion(graphics, image, 10, 13, rest, 2, 0, x + (width >> 1) + 3 + i * 2, y + height - 5);
            }
            else {
                Draw.drawRegion(graphics, image, 12, 8, 2, 2, 0, x + 7 + i * 2, y + 2);
                Draw.drawRegion(graphics, image, 12, 8, 2, 2, 0, x + (width >> 1) + 3 + i * 2, y + 2);
                Draw.drawRegion(graphics, image, 10, 13, 2, 2, 0, x + 7 + i * 2, y + height - 5);
                Draw.drawRegion(graphics, image, 10, 13, 2, 2, 0, x + (width >> 1) + 3 + i * 2, y + height - 5);
            }
        }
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
                Draw.drawRegion(graphics, image, 7, 11, 3, rest, 0, x, y + 7 + i * 2);
                Draw.drawRegion(graphics, image, 7, 11, 3, rest, 2, x + width - 3, y + 7 + i * 2);
                Draw.drawRegion(graphics, image, 7, 13, 3, rest, 0, x, midY + i * 2);
                Draw.drawRegion(graphics, image, 7, 13, 3, rest, 2, x + width - 3, midY + i * 2);
            }
            else {
                Draw.drawRegion(graphics, image, 7, 11, 3, 2, 0, x, y + 7 + i * 2);
                Draw.drawRegion(graphics, image, 7, 11, 3, 2, 2, x + width - 3, y + 7 + i * 2);
                Draw.drawRegion(graphics, image, 7, 13, 3, 2, 0, x, midY + i * 2);
                Draw.drawRegion(graphics, image, 7, 13, 3, 2, 2, x + width - 3, midY + i * 2);
            }
        }
    }
    
    /**
     * Draws the in-game menu: window, tabs, the member header on tabs 0 to 2, then the tab's own
     * page.
     */
    void paintMain(Graphics graphics) {
        drawWindowFrame(graphics, baseX, baseY, dialogWidth, dialogHeight); // 子窗口背景
        this.drawTabs(graphics, baseX + 13, baseY + 178 + 20); // 标签背景
        if(pageIndex < 3) {
            int roleId = ((CharacterData) characters.elementAt(charIndex)).id;
            // Rank by level: below 5, 5 to 9, 10 to 19, and 20 up.
            if(characterStats[roleId][8] < 5 && characterStats[roleId][8] < 10) {
                rankTitle = "菜鸟";
            }
            else if(characterStats[roleId][8] >= 5 && characterStats[roleId][8] < 10) {
                rankTitle = "继承人";
            }
            else if(characterStats[roleId][8] >= 10 && characterStats[roleId][8] < 20) {
                rankTitle = "统治者";
            }
            else if(characterStats[roleId][8] >= 20) {
                rankTitle = "目空一切";
            }

            graphics.setClip(baseX + 80, baseY + 18, 100, 50);
            Draw.drawText(graphics, rankTitle, baseX + 100, baseY + 23, 0xFF0000, 0);
            Draw.drawImage(graphics, characterPortraits[roleId], baseX + 13, baseY + 13, 0);
            Draw.drawRegion(graphics, roleNames, 30 * roleId, 0, 30, roleNames.getHeight(), 0, baseX + 85, baseY + 10);
            Draw.drawRegion(graphics, roleNames, 0x78, 0, 19, roleNames.getHeight(), 0, baseX + 125, baseY + 9);
            drawNumber(graphics, number1, characterStats[roleId][8], baseX + 150, baseY + 11, 4);
            Draw.drawRegion(graphics, hpMpExpLabelImage, 0, 0, 31, hpMpExpLabelImage.getHeight(), 0, baseX + 75, baseY + 38);
            int offset = drawNumber(graphics, number1, characterStats[roleId][0], baseX + 110, baseY + 40, 4);
            Draw.drawImage(graphics, arrowIcon, baseX + 110 + offset, baseY + 38, 0);
            drawNumber(graphics, number1, characterStats[roleId][6], baseX + 110 + offset + 7, baseY + 40, 4);
            Draw.drawRegion(graphics, hpMpExpLabelImage, 31, 0, 32, hpMpExpLabelImage.getHeight(), 0, baseX + 75, baseY + 52);
            offset = drawNumber(graphics, number1, characterStats[roleId][1], baseX + 110, baseY + 54, 4);
            Draw.drawImage(graphics, arrowIcon, baseX + 110 + offset, baseY + 52, 0);
            drawNumber(graphics, number1, characterStats[roleId][7], baseX + 110 + offset + 7, baseY + 54, 4);
            if(pageIndex != 1) {
                Draw.drawRegion(graphics, hpMpExpLabelImage, 63, 0, 31, hpMpExpLabelImage.getHeight(), 0, baseX + 111, baseY + 65);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(GameCanvas.colorOrange);
                graphics.fillRect(baseX + 80, baseY + 80, 100, 14);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0x5C & 0xFF, 0, 15 & 0xFF);
                graphics.fillRect(baseX + 82, baseY + 82, 96, 10);
                // Per-mille first to keep precision. Example: 50 of 200 gives 250, then 76 * 250 /
                // 1000 = 19 pixels. The 76-pixel clip keeps a ratio above one inside the bar.
                int barWidth = (int) (76L * (GameCanvas.expBars[roleId][0] * 1000L / GameCanvas.expBars[roleId][1]) / 1000L);
                graphics.setColor(45 & 0xFF, 197 & 0xFF, 240 & 0xFF);
                graphics.setClip(baseX + 81, baseY + 82, 76, 10);
                graphics.fillRect(baseX + 82, baseY + 82, barWidth, 10);
            }

            graphics.setClip(baseX + 80, baseY + 80, 100, 30);
            Draw.drawImage(graphics, buttonImage, baseX + 55, baseY + 35 + 180, 0);
            if(pageIndex != 2) {
                Draw.drawRegion(graphics, statIconImage, 0, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 15 + 75);
                drawNumber(graphics, number1, characterStats[roleId][2], baseX + 41, baseY + 15 + 77, 4);
                Draw.drawRegion(graphics, statIconImage, 27, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 19 + 90);
                drawNumber(graphics, number1, characterStats[roleId][9], baseX + 41, baseY + 19 + 92, 4);
                Draw.drawRegion(graphics, statIconImage, 54, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 23 + 105);
                drawNumber(graphics, number1, characterStats[roleId][3], baseX + 41, baseY + 23 + 107, 4);
                Draw.drawRegion(graphics, statIconImage, 81, 0, 27, statIconImage.getHeight(), 0, baseX + 11, baseY + 27 + 120);
                drawNumber(graphics, number1, characterStats[roleId][10], baseX + 41, baseY + 27 + 122, 4);
                Draw.drawRegion(graphics, statIconImage, 108, 0, 26, statIconImage.getHeight(), 0, baseX + 11, baseY + 31 + 135);
                drawNumber(graphics, number1, characterStats[roleId][4], baseX + 41, baseY + 31 + 137, 4);
            }
        }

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
            drawSkillPage(graphics);
            break;
        }
        case 3: {
            drawItemMenu(graphics);
            break;
        }
        case 4: {
            drawQuestMenu(graphics);
            break;
        }
        case 5: {
            drawMenuLabels(graphics);
        }
        }
    }

    /**
     * Tab 0: the member's portrait with the four worn items around it, the gold count and the slot
     * frames.
     */
    public void drawEquipPage(Graphics graphics) {
        int roleId = ((CharacterData) characters.elementAt(charIndex)).id;
        drawBorder(graphics, baseX + 70, baseY + 100, 108, 91);
        Draw.drawRegion(graphics, portraitSheet, roleId * (portraitSheet.getWidth() >> 2), 0, portraitSheet.getWidth() >> 2, portraitSheet.getHeight(), 0, baseX + 111, baseY + 100 + 21);
        Draw.drawImage(graphics, cornerIcons, baseX + 107, baseY + 100 + 15, 0);
        Draw.drawImage(graphics, cornerIcons, baseX + 133, baseY + 100 + 15, 5);
        Draw.drawImage(graphics, cornerIcons, baseX + 133, baseY + 100 + 51, 3);
        Draw.drawImage(graphics, cornerIcons, baseX + 107, baseY + 100 + 51, 6);
        drawBeveledBox(graphics, focusBorder, baseX + 79, baseY + 100 + 8, 25, 25);
        drawBeveledBox(graphics, focusBorder, baseX + 143, baseY + 100 + 8, 25, 25);
        drawBeveledBox(graphics, focusBorder, baseX + 79, baseY + 141, 25, 25);
        drawBeveledBox(graphics, focusBorder, baseX + 143, baseY + 141, 25, 25);
        Draw.drawImage(graphics, corn, baseX + 87, baseY + 100 + 71, 0);
        Draw.drawImage(graphics, cornSelected, baseX + 115, baseY + 100 + 69, 0);
        drawNumber(graphics, number1, gold, baseX + 131, baseY + 100 + 71, 5);
        graphics.setClip(0, 0, 240, 320);
        int iconWidth = 16;
        int iconHeight = 16;
        int iconColumns = armIcon.getWidth() / iconWidth;
        // slotCorners rows 0..3 hold the top-left corners of the four slots; the arrays are
        // rewritten on every paint for the current page layout.
        slotCorners[0][0] = baseX + 83;
        slotCorners[0][1] = baseY + 100 + 11;
        slotCorners[1][0] = baseX + 147;
        slotCorners[1][1] = baseY + 100 + 11;
        slotCorners[2][0] = baseX + 83;
        slotCorners[2][1] = baseY + 100 + 45;
        slotCorners[3][0] = baseX + 147;
        slotCorners[3][1] = baseY + 100 + 45;
        for(int i = 0; i < 4; ++i) {
            if(GameCanvas.equipment[roleId][i] >= 0) {
                // Icons are 16-pixel cells in reading order. Example: id 13 on an 8-column sheet
                // is column 5, row 1, at (80, 16).
                drawImageClip(graphics, armIcon, slotCorners[i][0], slotCorners[i][1], iconWidth * (GameCanvas.equipment[roleId][i] % iconColumns), iconHeight * (GameCanvas.equipment[roleId][i] / iconColumns), iconWidth, iconHeight);
            }
        }

    }

    /**
     * Tab 1: the four slots in a row with the hovered one framed. When the tab is not entered, a
     * 4x5 grid shows each slot's candidates; when entered, the equip panel is drawn.
     */
    private void drawInventoryPage(Graphics graphics) {
        int roleId = ((CharacterData) characters.elementAt(charIndex)).id;
        drawBorder(graphics, baseX + 78, baseY + 30 + 40, 107, 121);
        int padding = 4;
        int iconWidth = 16;
        int iconHeight = 16;
        int iconColumns = armIcon.getWidth() / iconWidth;
        slotCorners[0][0] = baseX + 89;
        slotCorners[0][1] = baseY + 83;
        slotCorners[1][0] = baseX + 89 + 23;
        slotCorners[1][1] = baseY + 83;
        slotCorners[2][0] = baseX + 89 + 46;
        slotCorners[2][1] = baseY + 83;
        slotCorners[3][0] = baseX + 89 + 69;
        slotCorners[3][1] = baseY + 83;
        for(int i = 0; i < 4; ++i) {
            drawTiledBorder(graphics, dotImage, slotCorners[i][0] - (padding >> 1), slotCorners[i][1] - (padding >> 1), iconWidth + padding, iconWidth + padding, false);
            if(pageIndex == 1 && GameCanvas.hoverIndex == i) {
                drawBeveledBox(graphics, focusBorder, slotCorners[i][0] - 3, slotCorners[i][1] - 4, 22, 24);
            }

            if(GameCanvas.equipment[roleId][i] >= 0) {
                drawImageClip(graphics, armIcon, slotCorners[i][0], slotCorners[i][1], iconWidth * (GameCanvas.equipment[roleId][i] % iconColumns), iconHeight * (GameCanvas.equipment[roleId][i] / iconColumns), iconWidth, iconHeight);
            }
        }

        if(!pageActive) {
            int cellSize = 16;
            int gridX = baseX + 88;
            int gridY = baseY + 111;
            int columns = armIcon.getWidth() / cellSize;
            for(int i = 0; i < 4; ++i) {
                // Each call overwrites equipOptions, leaving slot 3's list after the loop;
                // refreshMenu restores the hovered slot's list when the tab is entered.
                equipOptions = findItemsForSlot(i);
                for(int j = 0; j < 5; ++j) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(GameCanvas.colorOrange);
                    graphics.drawRect(baseX + 88 + j * 17, baseY + 30 + 80 + i * 17, 17, 17);
                    if(equipOptions != null) {
                        if(pageState < 4) {
                            if(j < equipOptions.length) {
                                drawImageClip(graphics, armIcon, gridX + 1 + j * 17, gridY + i * 17, cellSize * (equipOptions[j] % columns), cellSize * (equipOptions[j] / columns), cellSize, cellSize);
                            }
                            else {
                                // Unfilled cells show the icon at (64, 96) of the sheet.
                                drawImageClip(graphics, armIcon, gridX + 1 + j * 17, gridY + i * 17, cellSize * 4, 0x60, cellSize, cellSize);
                            }
                        }
                    }
                    else {
                        drawImageClip(graphics, armIcon, gridX + 1 + j * 17, gridY + i * 17, cellSize * 4, 0x60, cellSize, cellSize);
                    }
                }
            }
        }
        else {
            drawEquipPanel(graphics, 20);
        }
    }

    /**
     * Panel for the entered equipment tab: the candidate row with its focus while choosing,
     * otherwise the slot type and worn item name. It also shows the stock count, the description
     * and the action popup.
     */
    void drawEquipPanel(Graphics g, int pageIndex) {
        int cellSize = 16;
        int cellsX = 100;
        int iconY = 147;
        int cellsPerRow = armIcon.getWidth() / cellSize;
        for (int slotIndex = 0; 5 > slotIndex; slotIndex++) {
            g.setClip(0, 0, 240, 320);
            g.setColor(colorOrange);
            if (selectingItem) {
                g.drawRect(cellsX + slotIndex * (cellSize + 4),
                        baseY + (109 - 4), cellSize + 1, cellSize + 1);
                if (itemMenu.selectedIndex == slotIndex)
                    drawBeveledBox(g, focusBorder, cellsX - 2 + slotIndex
                            * (cellSize + 4), baseY + (106 - 4),
                            22, 24);
                if (equipOptions != null) {
                    if (pageState < 4) {
                        if (slotIndex < equipOptions.length)
                            drawImageClip(g, armIcon, cellsX + 1 + slotIndex
                                    * (cellSize + 4), iconY, equipOptions[slotIndex]
                                    % cellsPerRow * cellSize, equipOptions[slotIndex]
                                    / cellsPerRow * cellSize, cellSize, cellSize);
                        else
                            drawImageClip(g, armIcon, cellsX + 1 + slotIndex
                                    * (cellSize + 4), iconY, cellSize * 4, cellSize * 6,
                                    cellSize, cellSize);
                    }
                } else
                    drawImageClip(g, armIcon, cellsX + 1 + slotIndex
                            * (cellSize + 4), iconY, cellSize * 4, cellSize * 6,
                            cellSize, cellSize);
            }
        }

        if (!selectingItem) {
            String typeName = "";
            String itemName = "";
            int charKey = ((CharacterData) characters.elementAt(charIndex)).id;
            switch (hoverIndex) {
                case 0:
                    typeName = "\u6b66\u5668";
                    break;
                case 1:
                    typeName = "\u76d4\u7532";
                    break;
                case 2:
                    typeName = "\u9970\u54c1";
                    break;
                case 3:
                    typeName = "\u9774\u5b50";
                    break;
            }

            if (equipment[charKey][hoverIndex] != -1) {
                itemName = itemNames[equipment[charKey][hoverIndex]];
            }
            g.setClip(baseX + 86, baseY + 102, 100, 50);
            Draw.drawText(g, "\u7c7b\u578b:" + typeName, baseX + 86,
                    baseY + 102, -1, 0xff0000);
            if (!itemName.equals(""))
                Draw.drawText(g, "\u540d\u79f0:" + itemName,
                        baseX + 86, baseY + 102 + 18, -1, 0xff0000);
        }
        if (selectingItem) {
            g.setClip(baseX + 88, baseY + 125, 80, 30);
            if (equipOptions != null)
                Draw.drawText(g, "\u6570\u91cf:"
                        + itemCounts[equipOptions[itemMenu.selectedIndex]], baseX + 88,
                        baseY + 125 + 3, -1, 0);
        }
        if (pageActive) {
            g.setColor(-1);

            textBox.setText(textBox.text, 75, 40, GameCanvas.defaultFont
                    .getHeight(), 1, defaultFont, false);
            textBox.relayout();
            textBox.draw(g, baseX + 88, baseY + 145, 15592619, colorBlack,
                    true);
        }
        if (selectingSlot) {
            // The action popup moves right 15 pixels per slot.
            int boxX = 105 + hoverIndex * 15;
            int boxY = 125;
            int boxW = 60;
            int boxH = 90;
            String[] labels;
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

    /**
     * Lists up to four skills from page statOffset of the member's skillTable, stopping at the
     * first -1. When the tab is entered, it highlights statCursor and shows that skill's
     * description.
     */
    public void drawSkillPage(Graphics g) {
        int charKey = ((CharacterData) characters.elementAt(charIndex)).id;
        drawBorder(g, baseX + 12, baseY + 98, 168, 86);
        g.setClip(0, 0, 240, 320);
        g.setColor(252, 153, 0);
        g.drawLine(baseX + 100, baseY + 105, baseX + 100, baseY + 176);
        g.setColor(15592619);
        byte skillId;
        byte i;
        for (i = 0; i < 4; i++) {
            // i + statOffset * 4 must stay below skillCount.
            skillId = battle.skillTable[charKey][i + statOffset * 4];
            if (skillId < 0)
                break;
            Draw.drawText(g, EffectSprite.skillNames[skillId], baseX + 25,
                    baseY + 105 + 18 * i, colorOrange, 0);
        }

        if (pageActive) {

            g.setColor(15592619);
            for (i = 0; i < 4; i++) {
                skillId = battle.skillTable[charKey][i + statOffset * 4];
                if (skillId < 0)
                    break;
                if (statCursor == i + statOffset * 4) {
                    Draw.drawText(g, EffectSprite.skillNames[skillId], baseX + 25,
                            baseY + 105 + 18 * i, 15592619, colorBlack);
                    textBox.setText(EffectSprite.skillDescriptions[skillId], 160, 97,
                            defaultFont.getHeight(), 1, defaultFont, false);
                }
            }

            g.setColor(0xffec97);
            textBox.layout(textBox.text, 50, 70, defaultFont.getHeight(),
                    1, defaultFont);
            textBox.relayout();
            textBox.lines = wrapText(textBox.text, 50);
            textBox.draw(g, baseX + 115, baseY + 105, 15592619, 0, false);
        } else {
            itemMenu.active = false;
        }
    }

    /**
     * Six rows 28 pixels apart; the selected row is redrawn in a lighter colour while the tab is
     * entered.
     */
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
        if (pageActive) {
            Draw.drawText(g, menuLabels[mainIndex], baseX + 56, yOffset
                    + mainIndex * 28, 0xffffa2, 0);
        }
    }

    /**
     * Tab 3: up to five usable items with icon and count, scrolled with itemMenu. When entered, it
     * shows the description; while a member is picked, it shows the picker and that member's
     * pools.
     */
    public void drawItemMenu(Graphics g) {
        int cellSize = 16;
        int iconX = 57;
        int firstRowY = 126;
        int cellsPerRow = armIcon.getWidth() / cellSize;
        drawBorder(g, baseX + 23, baseY + 10, 145, 65);
        drawBorder(g, baseX + 23, baseY + 77, 145, 110);

        if (pageActive) {
            itemMenu.active = true;
        } else {
            itemMenu.active = false;
        }

        byte[] eligibleIds = getUsableItems();
        for (int i = 0; i < 5; i++) {
            if (eligibleIds != null && itemMenu.scrollOffset + i <= eligibleIds.length - 1) {
                // Item icons are taken one cell past the item id.
                drawImageClip(g, armIcon, iconX, firstRowY + i * 18,
                        (eligibleIds[itemMenu.scrollOffset + i] + 1) % cellsPerRow * 16, (eligibleIds[itemMenu.scrollOffset + i] + 1) / cellsPerRow
                        * 16, 16, 16);
                int count = counts[eligibleIds[itemMenu.scrollOffset + i]];
                // Counts below 10 shift one glyph right so they line up with two-digit counts.
                drawNumber(g, number0, count, 150 + (count < 10 ? number0.getWidth() / 10 : 0), 130 + 18 * i, 3);
                if (eligibleIds[itemMenu.scrollOffset + i] < 47)
                    g.fillRect(baseX + 15, baseY + 3 + 80 + 8 + 17 * i, 20, 20);

            }

        }
        itemMenu.visible = true;
        itemMenu.reset();
        if (eligibleIds != null)
            itemMenu.visibleRows = eligibleIds.length > 5 ? 5 : eligibleIds.length;
        itemMenu.rowHeight = 20;
        itemMenu.x = 80;
        itemMenu.y = 125;
        itemMenu.cursorOffset = -2;
        itemMenu.width = 90;
        itemMenu.draw(g);

        if (eligibleIds != null && pageActive) {

            textBox.layout(itemDetails[eligibleIds[itemMenu.selectedIndex]],
                    120, 50, defaultFont.getHeight(), 1, defaultFont);
            g.setColor(15592619);
            textBox.relayout();
            textBox.draw(g, 55, 58, 15592619, colorBlack, false);
        }

        if (selectingItem) {
            drawPanel(g, 40, 142, 160, 125);

            memberMenu.active = true;
            // Copies the picker's row into charIndex on every frame; handleInput applies the item
            // to that member.
            charIndex = (byte) memberMenu.selectedIndex;
            memberMenu.reset();
            memberMenu.visibleRows = 3;
            memberMenu.x = 75;
            memberMenu.y = 147;
            memberMenu.cursorOffset = -2;
            memberMenu.width = 90;
            memberMenu.draw(g);

            int memberId = ((CharacterData) characters.elementAt(memberMenu.selectedIndex)).id;
            if (characterStats[memberId][0] < 0)
                characterStats[memberId][0] = 0;
            drawOutlinedText(g, "\u751f\u547d\uff1a"
                    + characterStats[memberId][0] + "/"
                    + characterStats[memberId][6], baseX + 35, baseY + 100
                    + 7 + memberMenu.getHeight(), 0, 0xffff00, defaultFont);
            drawOutlinedText(g, "\u9b54\u6cd5\uff1a"
                    + characterStats[memberId][1] + "/"
                    + characterStats[memberId][7], baseX + 35, baseY + 100
                    + 5 + memberMenu.getHeight() + defaultFont.getHeight(),
                    0, 0xffff00, defaultFont);
        }

    }

    /**
     * Tab 4: headings for both quest lists. When entered, it shows the current list with the
     * selected quest's description.
     */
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
        if (pageActive) {
            g.setColor(255, 236, 151);
            if (showMainQuests)
                g.drawString("\u4e3b\u7ebf\u4efb\u52a1", baseX + 12 + 13, baseY
                        + 18, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString("\u652f\u7ebf\u4efb\u52a1", baseX + 106, baseY + 18,
                        Graphics.TOP | Graphics.LEFT);
            itemMenu.active = true;
            // The description arrays are parallel to the list, so the list index selects the
            // description.
            if (showMainQuests) {
                if (GameCanvas.activeQuests != null) {
                    textBox.setText(GameCanvas.activeQuests[itemMenu.selectedIndex],
                            160, 97, defaultFont.getHeight(), 1, defaultFont, false);
                } else {
                    textBox.layout("\u6ca1\u6709\u4efb\u52a1", 160, 97,
                            defaultFont.getHeight(), 1, defaultFont);
                }
            } else {
                if (GameCanvas.selectedQuests != null) {
                    textBox.setText(GameCanvas.selectedQuests[itemMenu.selectedIndex],
                            160, 97, defaultFont.getHeight(), 1, defaultFont, false);
                } else {
                    textBox.layout("\u6ca1\u6709\u4efb\u52a1", 160, 102,
                            defaultFont.getHeight(), 1, defaultFont);
                }
            }
            itemMenu.rowHeight = 20;
            itemMenu.visible = true;
            itemMenu.reset();
            itemMenu.visibleRows = 7;
            itemMenu.x = baseX + 20;
            itemMenu.y = baseY + 55;
            itemMenu.cursorOffset = -2;
            itemMenu.width = 80;
            itemMenu.draw(g);
            g.setColor(255, 236, 151);
            textBox.layout(textBox.text, 60, 126, defaultFont.getHeight(),
                    1, defaultFont);
            textBox.relayout();
            textBox.draw(g, baseX + 110, baseY + 55 - 2, 15592619, colorBlack,
                    true);
        } else {
            itemMenu.active = false;
        }

    }

    /**
     * Frame from borderImage: 15-pixel corners and 7-pixel edges in 9-pixel steps with a shorter
     * last step. Outside state 10, the inside is first cleared to black. Example: height 60 gives
     * 30 / 9 = 3 steps plus 3 pixels, so 4 pieces.
     */
    public static void drawPanel(Graphics g, int panelX, int panelY, int panelWidth, int panelHeight) {
        if(state != 10){
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            g.setColor(0);
            g.fillRect(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4);
        }
        int borderStep = 9;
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

    /**
     * Prepares the travel animation for stageIndex 1 to 4 as moves between the three points of
     * positionTable; other values keep the previous end points.
     */
    public void setupStage() {

        transitionTimer = 80;
        travelMapImage = loadImage("map-s", 1, null);

        // Example: stage 1 runs from (175, 235) to (55, 145), steps of -4 and -3 with no
        // remainder.
        switch (stageIndex) {
            case 1:
                travelStartX = positionTable[0][0];
                travelStartY = positionTable[0][1];
                travelEndX = positionTable[1][0];
                travelEndY = positionTable[1][1];
                break;
            case 2:
                travelStartX = positionTable[1][0];
                travelStartY = positionTable[1][1];
                travelEndX = positionTable[0][0];
                travelEndY = positionTable[0][1];
                break;
            case 3:
                travelStartX = positionTable[0][0];
                travelStartY = positionTable[0][1];
                travelEndX = positionTable[2][0];
                travelEndY = positionTable[2][1];
                break;
            case 4:
                travelStartX = positionTable[2][0];
                travelStartY = positionTable[2][1];
                travelEndX = positionTable[0][0];
                travelEndY = positionTable[0][1];
                break;
        }
        // split the distance into 30 steps plus a remainder
        travelStepX = (travelEndX - travelStartX) / 30;
        travelRemainderX = travelEndX - travelStartX - travelStepX * 30;
        travelStepY = (travelEndY - travelStartY) / 30;
        travelRemainderY = travelEndY - travelStartY - travelStepY * 30;
        posX = travelStartX; // start move from start pos
        posY = travelStartY;
    }

    public void drawLetterbox(Graphics g) // draw black panels top and bottom
    {
        g.setColor(0);
        // letterboxHeight is the bar height. At 0 both bars vanish.
        g.setClip(0, 0, 240, letterboxHeight);
        g.fillRect(0, 0, 240, letterboxHeight);

        g.setClip(0, 320 - letterboxHeight, 240, letterboxHeight);
        g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);

    }

    void drawSplash(Graphics g) {
        // For menuTimer below 21 the logo sits on white, and after that on black. The logo is
        // centered.
        if (menuTimer < 21) {
            g.setColor(colorWhite);
        } else {
            g.setColor(colorBlack);
        }

        g.fillRect(0, 0, 240, 320);
        if (logoImage != null)
            g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1,
                    320 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Marks the full game as activated, enters the success screen 119, and holds scripts in mode 4
     * until Back there resumes mode 3.
     */
    public void resumeGame() {
        isAlive = true;
        hasSeenTutorial = true;
        firstRun = false;
        state = 119;
        scriptEngine.setMode(4);

    }

    /**
     * Stores the request code in dirX and shows a RequestDialog with the given texts and codes,
     * with this canvas as its listener; the answer arrives in handleResult.
     */
    void openRequest(byte dirX, String title, String text, String cost, String label, int duration, String extra1, String extra2, String extra3) {
        this.dirX = dirX;
        RequestDialog dialog = new RequestDialog(GameMidlet.instance, this, title, text, cost, label, duration, extra1, extra2, extra3);
        dialog.setListener(this);
        GameMidlet.instance.show(dialog);

    }

    /**
     * Applies the outcome of the request in dirX. A success sets its flag, and purchases kept
     * across sessions are written to the settings record. A failure shows a retry message and
     * returns to the map or the battle.
     */
    public void handleResult(boolean success) {

        switch (dirX) {
            case 0: {
                // for gold charge

                if (success) {
                    state = 18;
                    doubleGoldCount = 1;
                    scriptEngine
                            .showMessage("\u91d1\u94b1\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d", 0, true, false);
                    saveRecord();

                } else {
                    state = 18;
                    scriptEngine.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 1: {
                // for no-battle mode
                if (success) {
                    state = 18;
                    avoidBought = true;
                    scriptEngine
                            .showMessage("\u4e0d\u9047\u654c\u5df2\u6fc0\u6d3b\uff0c9\u952e\u63a7\u5236\u5f00\u542f/\u5173\u95ed", 0, true, false);

                    saveRecord();

                } else {
                    state = 18;
                    scriptEngine.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 2: {
                // for full game charge
                if (success) {
                    state = 18;
                    scriptEngine.showMessage(
                            "\u6e38\u620f\u7248\u672c\u5df2\u7ecf\u6fc0\u6d3b\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f",
                            0, true, false);
                    // resumeGame replaces the state 18 set above with 119, and prevState 18 makes
                    // Back there return to the map.
                    resumeGame();

                    prevState = 18;
                    GameState.values[GameState.indexOf("isST")] = 1;
                    saveRecord();
                } else {
                    state = 18;
                    scriptEngine.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 3: {

                // for heal all charge
                if (success) {
                    int i = 0;
                    for (i = 0; i < 4; i++) {
                        int j = i;

                        characterStats[j][0] = characterStats[j][6];
                        characterStats[j][1] = characterStats[j][7];

                    }

                    // On success the state is left as it is; the party's pools are refilled and
                    // the battle state reset.
                    battle.resetBattleState();

                    scriptEngine.showMessage(
                            "\u5168\u4f53\u590d\u6d3b\uff01\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f\u3002", 0, true, false);
                } else {
                    state = 15;
                    scriptEngine.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 4: {
                // for win all charge

                if (success) {
                    // The battle stays on screen in state 15 so it can finish.
                    battle.forceBattleEnd();

                    state = 15;

                    scriptEngine.showMessage(
                            "\u654c\u65b9\u5168\u706d\uff01\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f\u3002",
                            0, true, false);
                } else {
                    state = 15;
                    scriptEngine.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
            case 5: {
                // for exp charge
                if (success) {
                    state = 18;
                    doubleExpBought = 1;
                    scriptEngine
                            .showMessage("\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d", 0, true, false);
                    saveRecord();
                } else {
                    state = 18;
                    scriptEngine.showMessage(
                            "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", 0, true, false);
                }
                break;
            }
        }
    }
}
