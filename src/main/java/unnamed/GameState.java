package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * The script engine and the saved variable store.
 *
 * A script is a text resource read with Draw.readLines: one command per line, a command word and
 * its arguments separated by spaces; the last argument of a text command is the rest of the line.
 * Script and event names are resource names without the leading "/" (e.g. "village.s").
 *
 * <pre>
 * map ID                       enter map "/map" + ID (GameCanvas.enterMap); ends the loading screen
 * area NAME                    the area name shown on the map (and saved as the slot label)
 * player X Y DIR               place the player (DIR 0 up, 1 down, 2 left, 3 right); after loading
 *                              a save the saved place is kept instead
 * npc ID X Y DIR STATUS EVENT SCRIPT
 *                              place actor npc.tbd row ID; EVENT runs when spoken to, SCRIPT when
 *                              it touches the player ("-" for none); STATUS as in Actor
 * say NAME FACE SIDE TEXT      dialogue line (state 10); FACE = portrait /gameRes/FACE.p or "-",
 *                              SIDE left or right
 * message TEXT                 message box until confirmed (state 11)
 * intro TEXT                   typewriter intro (state 25), right soft key goes on
 * story TEXT                   story page (state 24), right soft key goes on
 * choose EVENT A|B|...         choice list (state 101); the answer goes to value optionIndex and
 *                              EVENT runs
 * pan DX DY STEP               move the camera by DX, DY pixels, STEP a frame (state 23)
 * travel STAGE                 stage-travel picture between two maps (GameCanvas.setupStage);
 *                              skipped after loading a save
 * task N                       task pop-up for main quest N (state 125)
 * quest N V                    main quest counter N = V (1 or 2 lists it on the quest page)
 * shop                         open the shop (state 109)
 * enemies ID ID ...            enemy ids of the next battle
 * battleback NAME              battle background /Ui/NAME.p
 * battleend SCRIPT             script run after the next battle is won
 * battleexp N                  experience of the next battle instead of the enemies' own
 * battle SLOT [COUNT]          start a battle: SLOT 0 = 2 or 3 enemies from the ids, otherwise
 *                              enemy SLOT leads COUNT enemies
 * gold N / item ID N / exp N   give money, items, experience (with a message)
 * heal                         restore HP and MP of the four heroes
 * join ID                      hero ID (0..3) joins the party (GameCanvas.characters and subList)
 * set NAME V / add NAME V      set or add to a value
 * if NAME V LABEL              go to LABEL when value NAME equals V
 * goto LABEL / label LABEL     jump / jump target
 * call SCRIPT                  run another script, then go on here
 * end                          end this script
 * trial                        trial gate: unless the game is activated (value isST), show the
 *                              activation screen (state 118) and end the script
 * </pre>
 *
 * Engine modes: 5 = the player is free (nothing runs), 3 = the script runs on, 4 = suspended (a
 * battle, a map change, a transition or a camera pan; whoever ends it calls setMode(3)). The
 * script runs in runFrame(), which the canvas calls every frame in states 0, 2, 15 and 18; commands
 * that show a screen (dialogue, message, story, choice, shop...) stop the run for that frame, and
 * it goes on when the canvas is back in one of those states.
 */
public class GameState {
    /** Saved values, addressed by slot; the names of the slots are in entries. */
    static int[] values = new int[256];
    /**
     * activate clears this many slots for a new game, which is every slot of values.
     */
    static short valueCount = 256;
    /**
     * The value names, slot = position. The names listed in "/values" come first, so their slots
     * are the same in every session (saves store the values by slot); other names get the next
     * free slot when first used.
     */
    static Vector entries = new Vector();
    static int mode;
    /** Resource path of the running script; GameCanvas.enterMap saves it as the map's script. */
    static String scriptName;
    /** Event scripts waiting for the running script to end (runEvent). */
    static Vector eventQueue = new Vector();
    /**
     * loadTotal is LOAD_FRAMES once activate has run; the bar grows one step per frame.
     */
    static int loadProgress, loadTotal = 1;
    static boolean loadingHidden;
    /** Frames the loading bar takes to fill. */
    static final int LOAD_FRAMES = 20;
    GameCanvas canvas;
    /**
     * Scripts waiting for a called script to end: {text, index, name} each, the last one resumes
     * first. Entering a map drops them.
     */
    Vector callerStack = new Vector();
    /** A saved game is being loaded: its map script keeps the saved place and skips the travel. */
    boolean continued;
    /** The running script, its lines joined by '\n'; " " when none runs. */
    String scriptText = " ";
    /** Offset in scriptText of the next command. */
    int scriptIndex;
    /** The loading screen (state 2) is up: the bar fills, then the script runs. */
    boolean loading;

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** The slot of a value name; a new name gets a slot of its own. */
    static int indexOf(String name) {
        if (entries.isEmpty()) {
            String[] names = Draw.readLines("/values");
            for (int i = 0; i < names.length; i++) {
                entries.addElement(names[i]);
            }
        }
        int index = entries.indexOf(name);
        // values has 256 slots, so the listed names and the new ones together must stay within
        // 256.
        if (index < 0) {
            index = entries.size();
            entries.addElement(name);
        }
        return index;
    }

    /** A value by name; 0 when never set. */
    static int getValue(String name) {
        return values[indexOf(name)];
    }

    static void setValue(String name, int value) {
        values[indexOf(name)] = value;
    }

    void setMode(int mode) {
        GameState.mode = mode;
    }

    /**
     * The per-frame tick: fills the loading bar while the loading screen is up, starts a waiting
     * event once the player is free, and runs the script while the mode is 3.
     */
    void runFrame() {
        // Until the bar is full the script does not run; after activate that takes 20 frames.
        if (loading && GameCanvas.state == 2) {
            if (loadProgress < loadTotal) {
                loadProgress++;
                return;
            }
            // There is no return here, so the script starts in the same frame the bar fills.
            loadingHidden = true;
            canvas.loadingSprite = null;
        }
        // A queued event starts only on the map screen with the player free, not over a menu or a
        // dialogue.
        if (mode == 5 && !eventQueue.isEmpty() && GameCanvas.state == 18) {
            startNextEvent();
        }
        // Commands run back to back within one frame until one of them has to wait or the mode
        // leaves 3.
        while (mode == 3) {
            String line = nextLine();
            if (line == null) {
                // A calling script resumes before any queued event starts; only when both are
                // empty does the run finish.
                if (!callerStack.isEmpty()) {
                    // back to the script that called the one that ended
                    Object[] caller = (Object[]) callerStack.lastElement();
                    callerStack.removeElementAt(callerStack.size() - 1);
                    scriptText = (String) caller[0];
                    scriptIndex = ((Integer) caller[1]).intValue();
                    scriptName = (String) caller[2];
                } else if (!eventQueue.isEmpty()) {
                    startNextEvent();
                } else {
                    finish();
                }
            } else if (!execute(line)) {
                break;
            }
        }
    }

    /** Nothing is left to run: the player is free, and a loading screen gives way to the map. */
    void finish() {
        // A single space counts as no script: nextLine returns null on it, and nextLineAhead trims
        // it to nothing.
        scriptText = " ";
        scriptIndex = 0;
        continued = false;
        if (loading) {
            loading = false;
            canvas.loadingSprite = null;
            GameCanvas.state = 18;
        }
        mode = 5;
    }

    void startNextEvent() {
        String name = (String) eventQueue.elementAt(0);
        eventQueue.removeElementAt(0);
        runScript("/" + name);
    }

    /** The next command of the running script, or null at its end. */
    String nextLine() {
        // Blank lines are skipped, and on return scriptIndex points past the line's newline.
        while (scriptIndex < scriptText.length()) {
            int end = scriptText.indexOf('\n', scriptIndex);
            if (end < 0) {
                end = scriptText.length();
            }
            String line = scriptText.substring(scriptIndex, end).trim();
            scriptIndex = end + 1;
            if (line.length() > 0) {
                return line;
            }
        }
        return null;
    }

    /**
     * Sets up a new game or a loaded one, after beginGame has queued its script: the loading
     * screen with a tip and the running hero, and for a new game all values back to 0.
     */
    void activate() {
        // A loaded game keeps the values its save brought in; a new one starts with all of them at
        // 0.
        if (!continued) {
            for (int i = 0; i < valueCount; i++) {
                values[i] = 0;
            }
        }
        loading = true;
        loadProgress = 0;
        loadTotal = LOAD_FRAMES;
        loadingHidden = false;
        GameCanvas.createRandomLabel();
        canvas.loadingSprite = new AnimSprite(3);
        canvas.loadingSprite.load(Actor.npcRoles[0], Actor.npcRoles[0], null);
        mode = 3;
    }

    /**
     * Runs the script at path now; a script already running goes on when it has ended (unless a
     * map is entered in between).
     */
    void runScript(String path) {
        String[] lines = Draw.readLines(path);
        // The caller is stacked only if commands remain, so a call on the last line does not leave
        // an empty resume.
        if (nextLineAhead()) {
            Object[] caller = {scriptText, new Integer(scriptIndex), scriptName};
            callerStack.addElement(caller);
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        scriptText = text.toString();
        scriptIndex = 0;
        scriptName = path;
        // In mode 4 the new script waits until whoever ends the suspension calls setMode(3).
        if (mode == 5) {
            mode = 3;
        }
    }

    /** Whether the running script has commands left. */
    boolean nextLineAhead() {
        // Math.min keeps substring in range once scriptIndex has run past the text.
        return scriptText.substring(Math.min(scriptIndex, scriptText.length())).trim().length() > 0;
    }

    /** Runs the event script name (a resource name) now if the player is free, else after the running script. */
    void runEvent(String name) {
        if (mode == 5) {
            runScript("/" + name);
        } else {
            eventQueue.addElement(name);
        }
    }

    /** The script name of the tile event at (col, row) of the current map, or null. */
    String eventAt(int col, int row) {
        return canvas.currentMap.eventAt(col, row);
    }

    Actor findActor(String name) {
        for (int i = 0; i < GameCanvas.actors.size(); i++) {
            Actor actor = (Actor) GameCanvas.actors.elementAt(i);
            if (actor.name.equals(name)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Message box (state 11) over the current screen, closed after ms milliseconds or, with ms 0,
     * by confirm. popup draws it as a box; noPrompt leaves out the blinking "press confirm" line.
     */
    void showMessage(String text, int ms, boolean popup, boolean noPrompt) {
        String[] lines = GameCanvas.wrapText(text, 180);
        canvas.hintPanel = new Menu(null, lines, 0, 0, lines.length, 1, 190);
        canvas.hintPanel.popup = popup;
        canvas.hintPanel.active = false;
        canvas.hintPanel.hidePrompt = noPrompt;
        canvas.hintPanel.centerOnScreen();
        GameCanvas.dialogLines = lines;
        canvas.cooldown = ms;
        canvas.elapsedTicks = 0;
        // If a message is already up, the state from before it is kept, so closing returns there
        // and not to state 11.
        if (GameCanvas.state != 11) {
            GameCanvas.prevState = GameCanvas.state;
        }
        GameCanvas.state = 11;
    }

    /** Changes the money by delta; with notify a message tells the gain. */
    void addMoney(int delta, boolean notify) {
        canvas.gold += delta;
        if (notify) {
            showMessage("\u83b7\u5f97\u91d1\u94b1 " + delta, 0, true, false);
        }
    }

    /** Adds count of item id to the bag; with notify a message tells the gain. */
    void addItem(int id, int count, boolean notify) {
        GameCanvas.counts[id] += count;
        if (notify) {
            showMessage("\u83b7\u5f97 " + GameCanvas.itemNames[id] + " x" + count, 0, true, false);
        }
    }

    /** Runs one command; false when the script must wait (a screen is up or the engine is suspended). */
    boolean execute(String line) {
        // n holds only the numbers of the line, in order, with names skipped. For "set gold 5",
        // n[0] is 5 while w[2] is "5".
        String[] w = words(line);
        String cmd = w[0];
        int[] n = Draw.numbers(line);
        if (cmd.equals("map")) {
            canvas.enterMap(w[1]);
            // Entering a map ends the loading screen at once, even if the bar is not full.
            if (loading) {
                loading = false;
                canvas.loadingSprite = null;
                GameCanvas.state = 18;
            }
        } else if (cmd.equals("area")) {
            canvas.areaName = rest(line, 1);
            GameCanvas.areaNameTimer = -60;
        } else if (cmd.equals("player")) {
            Actor player = GameCanvas.player;
            // The saved place wins over the script's coordinates, so a loaded game resumes where
            // it was saved.
            if (continued) {
                // loading a save: the saved place, camera and pan offset
                player.posX = canvas.heroX;
                player.posY = canvas.heroY;
                player.setDirection(canvas.heroFace);
                GameCanvas.cameraX = canvas.resetX;
                GameCanvas.cameraY = canvas.resetY;
                canvas.offsetX = canvas.anchorX;
                canvas.offsetY = canvas.anchorY;
            } else {
                player.posX = n[0];
                player.posY = n[1];
                player.setDirection(n[2]);
                canvas.centerCamera();
            }
            player.status = 0;
            player.updatePlace();
        } else if (cmd.equals("npc")) {
            Actor actor = new Actor(n[0]);
            actor.posX = n[1];
            actor.posY = n[2];
            actor.setDirection(n[3]);
            actor.defaultDir = n[3];
            actor.status = n[4];
            // The event stays a bare name because runEvent adds the "/". The touch script is
            // stored as a path.
            actor.event = w[6].equals("-") ? null : w[6];
            actor.script = w[7].equals("-") ? null : "/" + w[7];
            actor.updatePlace();
            GameCanvas.actors.addElement(actor);
        } else if (cmd.equals("say")) {
            canvas.speakerName = w[1];
            canvas.portraitImage = w[2].equals("-") ? null : GameCanvas.loadImage(w[2], 1, null);
            GameCanvas.portraitLeft = w[3].equals("left");
            GameCanvas.twoPortraits = false;
            GameCanvas.dialogLines = GameCanvas.wrapText(rest(line, 4), 210);
            canvas.lineIndex = 0;
            canvas.textPhase = 0;
            canvas.typedChars = 0;
            canvas.pageShown = false;
            canvas.blinkTimer = 0;
            GameCanvas.dialogActive = true;
            GameCanvas.state = 10;
            // Returning false stops this frame's run; the script goes on once the canvas is back
            // in a state that calls runFrame.
            return false;
        } else if (cmd.equals("message")) {
            showMessage(rest(line, 1), 0, true, false);
            return false;
        } else if (cmd.equals("intro")) {
            GameCanvas.introText = GameCanvas.wrapText(rest(line, 1), 190);
            canvas.introLine = 0;
            canvas.introChars = 0;
            canvas.introStep = 0;
            GameCanvas.prevState = GameCanvas.state;
            GameCanvas.state = 25;
            return false;
        } else if (cmd.equals("story")) {
            Font font = GameCanvas.defaultFont;
            GameCanvas.storyLabel = new Label(rest(line, 1), 200, 180, font.getHeight(), 1, font);
            GameCanvas.storyMode = 5;
            canvas.cooldown = 0;
            canvas.elapsedTicks = 0;
            GameCanvas.prevState = GameCanvas.state;
            GameCanvas.state = 24;
            return false;
        } else if (cmd.equals("choose")) {
            canvas.optionText = w[1];
            canvas.options = split(rest(line, 2), '|');
            canvas.showListMenu();
            return false;
        } else if (cmd.equals("pan")) {
            canvas.pendingDx = n[0];
            canvas.pendingDy = n[1];
            canvas.moveStep = n[2];
            // Mode 4 keeps later frames from running the script until the pan ends and calls
            // setMode(3).
            mode = 4;
            GameCanvas.state = 23;
            return false;
        } else if (cmd.equals("travel")) {
            // For a loaded save this falls through, so the script goes straight on.
            if (!continued) {
                canvas.stageIndex = n[0];
                canvas.setupStage();
                canvas.frozen = true;
                mode = 4;
                return false;
            }
        } else if (cmd.equals("task")) {
            String[] lines = GameCanvas.wrapText("\u63a5\u53d7\u4efb\u52a1\uff1a" + GameCanvas.missionNames[n[0]] + "\n"
                    + GameCanvas.missionDescriptions[n[0]] + "\n\uff08\u6309\u786e\u5b9a\u952e\u7ee7\u7eed\uff09", 180);
            canvas.gamePanel = new Menu(null, lines, 0, 0, lines.length, 1, 190);
            canvas.gamePanel.popup = true;
            canvas.gamePanel.active = false;
            canvas.gamePanel.centerOnScreen();
            GameCanvas.prevState = GameCanvas.state;
            GameCanvas.state = 125;
            return false;
        } else if (cmd.equals("quest")) {
            GameCanvas.counters[n[0]] = n[1];
        } else if (cmd.equals("shop")) {
            canvas.shop.open();
            return false;
        } else if (cmd.equals("enemies")) {
            // The whole number list becomes the ids; "enemies 4 7 9" gives {4, 7, 9}.
            canvas.battle.enemyIds = n;
        } else if (cmd.equals("battleback")) {
            canvas.battle.backgroundName = w[1];
        } else if (cmd.equals("battleend")) {
            canvas.battle.victoryScript = "/" + w[1];
        } else if (cmd.equals("battleexp")) {
            canvas.battle.fixedExp = n[0];
        } else if (cmd.equals("battle")) {
            // With slot 0 no count is read, so COUNT may be left out; any other slot needs it.
            if (n[0] != 0) {
                canvas.battle.enemyCount = n[1];
            }
            canvas.battle.enterBattle(n[0]);
            return false;
        } else if (cmd.equals("gold")) {
            addMoney(n[0], true);
            return false;
        } else if (cmd.equals("item")) {
            addItem(n[0], n[1], true);
            return false;
        } else if (cmd.equals("exp")) {
            for (int i = 0; i < GameCanvas.subList.size(); i++) {
                int hero = ((CharacterData) GameCanvas.subList.elementAt(i)).id;
                GameCanvas.expBars[hero][0] += n[0];
                if (GameCanvas.expBars[hero][0] >= GameCanvas.expBars[hero][1]) {
                    canvas.levelUp(hero);
                }
            }
            showMessage("\u83b7\u5f97\u7ecf\u9a8c " + n[0], 0, true, false);
            return false;
        } else if (cmd.equals("heal")) {
            // Columns 0 and 1 are restored from columns 6 and 7, for each of the four heroes,
            // whether or not they are in the party.
            for (int i = 0; i < 4; i++) {
                GameCanvas.characterStats[i][0] = GameCanvas.characterStats[i][6];
                GameCanvas.characterStats[i][1] = GameCanvas.characterStats[i][7];
            }
        } else if (cmd.equals("join")) {
            CharacterData hero = new CharacterData();
            hero.id = n[0];
            GameCanvas.characters.addElement(hero);
            GameCanvas.subList.addElement(hero);
        } else if (cmd.equals("set")) {
            setValue(w[1], n[0]);
        } else if (cmd.equals("add")) {
            setValue(w[1], getValue(w[1]) + n[0]);
        } else if (cmd.equals("if")) {
            // An unset value reads as 0, so "if NAME 0 LABEL" also jumps for a name never set.
            if (getValue(w[1]) == n[0]) {
                jump(w[3]);
            }
        } else if (cmd.equals("goto")) {
            jump(w[1]);
        } else if (cmd.equals("label")) {
            // only a jump target
        } else if (cmd.equals("call")) {
            runScript("/" + w[1]);
        } else if (cmd.equals("end")) {
            // Moving to the end makes nextLine return null, so a calling script or a queued event
            // goes on.
            scriptIndex = scriptText.length();
        } else if (cmd.equals("trial")) {
            // A value of 0 or below counts as not activated; the rest of the script is dropped.
            if (getValue("isST") <= 0) {
                scriptIndex = scriptText.length();
                GameCanvas.prevState = GameCanvas.state;
                GameCanvas.state = 118;
                return false;
            }
        } else {
            System.out.println("unknown script command: " + line);
        }
        // A command that suspended the engine, such as one entering a map, stops the run here.
        return mode == 3;
    }

    /** Goes on after the line "label name" of the running script. */
    void jump(String label) {
        // A match must start a line, so the same text inside another line is passed over. The
        // trailing newline keeps "label a" from matching "label ab". An unknown label ends the
        // script.
        int at = scriptText.indexOf("label " + label + "\n");
        while (at > 0 && scriptText.charAt(at - 1) != '\n') {
            at = scriptText.indexOf("label " + label + "\n", at + 1);
        }
        scriptIndex = at < 0 ? scriptText.length() : at;
    }

    /** The words of a line, split at spaces. */
    static String[] words(String line) {
        return split(line, ' ');
    }

    /** The line after its first count words. */
    static String rest(String line, int count) {
        // Runs of spaces count as one separator; rest("say Ann - left Hi there", 4) is "Hi there".
        int at = 0;
        for (int i = 0; i < count; i++) {
            at = line.indexOf(' ', at);
            while (at < line.length() && line.charAt(at) == ' ') {
                at++;
            }
        }
        return line.substring(at);
    }

    /** The pieces of text between separators, empty pieces left out. */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // The <= picks up the piece after the last separator; empty pieces are dropped, so "a||b"
        // gives {"a", "b"}.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                parts.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
