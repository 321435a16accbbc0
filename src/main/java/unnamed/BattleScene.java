/*
 * Runs a turn-based battle. BattleScene loads the scene over several frames, then advances a byte
 * state machine: updateBattleTick does the per-tick logic, updateBattle handles input, and
 * drawBattle paints each state. While sceneState is 0, living combatants' gauges rise by twice
 * their stat 4 each tick. The first to reach 300 acts: a member opens the command wheel or attacks
 * on auto, and an enemy decides through enemyAiTurn. Each action moves through approach, strike or
 * effect, and damage-number states, where drawEnemyHealth and drawPartyHealth change HP frame by
 * frame, until setState returns to 0 and the actor's gauge is cleared. Once battleOver is set,
 * settleBattle builds the result pages, updateResult shows them as timer counts down, and
 * exitBattle with cleanupBattle releases everything and returns to the map.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds each battle's data in instance fields, while sceneState, prevState, party, skillData and a
 * few flags are static, so every BattleScene shares them.
 */
public class BattleScene
{
  /**
   * Money switch read by settleBattle: 1 multiplies the coins won by 10 after any double-gold
   * factor; other values leave the amount unchanged.
   */
  int bonusMode = 0;
  /**
   * Current battle state, shared by every instance: 0 fills gauges, 1 shows the command wheel, 2
   * picks a target, 3 and 5 move a member to and from an enemy, 4 and 17 play a normal or special
   * strike, 6 and 18 show the skill and item menus, 7 and 13 play party and enemy skill effects, 8
   * and 9 apply damage to enemies and to the party, 10 to 12 run an enemy's approach, strike and
   * return, 14 is dialogue, 15 the result, 23 and 24 unloading and loading, and 25 an item effect.
   */
  static byte sceneState;
  /**
   * State that was current before the last setState. moveCursor uses it to tell whether targeting
   * came from the command wheel (1), the skill menu (6) or the item menu (18). States 8 and 9 use
   * it to choose how the finished action is closed.
   */
  static byte prevState;
  /**
   * When true, loadBattleStep builds a party of one from the first GameCanvas.subList entry
   * instead of one combatant per entry.
   */
  static boolean singlePlayer = false;
  /**
   * Home positions of the three enemy slots, as x then y. Enemies, their markers, the target
   * arrow, health bars and most skill effects are placed from these rows, so an enemy slot index
   * must stay in 0..2.
   */
  static int[][] enemyPositions = { { 94, 90 }, { 34, 110 }, { 154, 70 } };

  /**
   * Home positions of the three party slots. loadBattleStep indexes this table by member slot, so
   * a party larger than three would run past it.
   */
  static int[][] partyPositions = { { 146, 164 }, { 86, 204 }, { 206, 124 } };
  final int maxTicks = 300;
  static int skillCount;
  /**
   * Command wheel labels, in the order of the option numbers 0 to 6 handled by onMenuSelect.
   */
  static final String[] commandLabels = { "攻击", "防御", "技能", "道具", "逃跑", "作弊", "特技" };

  /**
   * Per role, the skill ids in menu order. Entries 0 through lastSkillSlot[role] are live;
   * learnSkill appends to them and forgetSkill shifts the later entries left.
   */
  byte[][] skillTable;

  /**
   * For each of four roles, the index of the last filled skillTable entry rather than a count. A
   * value of 0 means one skill, and a negative value makes getSkillNames return null, so the skill
   * menu is refused.
   */
  byte[] lastSkillSlot = new byte[4];
  /**
   * Column 2 of the current skill's skillData row, cached by loadActionFlags; that method lists
   * what each value means.
   */
  byte actionKind;
  /**
   * Skill id of the action in progress. It indexes skillData, the EffectSprite tables and the
   * effect switches. onMenuSelect sets it to 0 for a plain attack, so moveCursor's kind check then
   * reads skill 0's row.
   */
  int currentSkill;
  int menuCursor;
  /**
   * Slot of the combatant taking its turn. It indexes party while a member acts (states 1 to 7, 17
   * and 18) and enemies while an enemy acts (10 to 13), so its meaning follows sceneState.
   */
  int actorIndex;
  /**
   * Slot of the chosen target. Which array it indexes depends on the acting side and on
   * targetsOwnSide. Code that handles every target when targetsAll is set overwrites it slot by
   * slot.
   */
  int targetIndex;
  /**
   * Turn gauge for each party member, raised in state 0; the member acts at 300. The top bar draws
   * each marker 100 * gauge / 300 pixels along, and ending a turn sets the member's entry back to
   * 0.
   */
  int[] partyGauge;
  /**
   * Turn gauge for each of the three enemy slots. The gauges start at 0, 20 and 40, so enemies
   * with equal speed reach 300 on different ticks.
   */
  int[] enemyGauge;
  /**
   * Count of living members. drawPartyHealth lowers it on each death, and reaching 0 ends the
   * battle as a defeat.
   */
  int aliveParty;
  /**
   * Count of living enemies. Reaching 0 in drawEnemyHealth sets victory, and forceBattleEnd lowers
   * it for each enemy it kills.
   */
  int aliveEnemies;
  /**
   * Skill pool the stage enemy (roleId equal to stageId) picks from when its skillChance roll
   * succeeds. It needs at least one entry whenever skillChance is positive.
   */
  int[] randomSkills;
  int pickIndex;
  /**
   * Number of enemies in the battle, at most three because enemies has three slots. Random
   * encounters set it to 2 or 3; scripted battles keep whatever value was set before loading.
   */
  int enemyCount;
  /**
   * Item id granted on victory. Random encounters set it to -1, which makes settleBattle roll a
   * weighted drop instead.
   */
  int rewardIndex;
  /**
   * Number of times the stage enemy has used its low-HP heal this battle; maxSpecial caps it.
   */
  private int specialCount;
  /**
   * Percent chance, 1 to 100, that the stage enemy casts from randomSkills on a turn when it does
   * not heal; 0 turns this off.
   */
  int skillChance;
  /**
   * HP threshold, in percent of maximum, for the stage enemy's heal; scripted battles load it as
   * 50. Example: max HP 300 at 50 gives a threshold of 150.
   */
  int lowHpPercent;
  /**
   * Heal size for the stage enemy. It must be positive for the heal to fire, and computeDamage
   * uses it as the amount whenever an enemy heals.
   */
  int healAmount;
  /**
   * Selects the stage enemy's heal rule: 1 heals itself with skill 2, and 2 casts skill 4 when any
   * living enemy is low; other values skip the heal.
   */
  int specialMode;
  int maxSpecial;
  /**
   * Number of stage-enemy turns after which the battle ends by itself; 0 means no limit. setState
   * compares it with roundCount.
   */
  int roundLimit;
  /**
   * Turns taken by the stage enemy, counted in enemyAiTurn.
   */
  private int roundCount;
  /**
   * Experience awarded, when positive, in place of the summed expReward of the enemies.
   */
  int fixedExp;
  /**
   * Combatant id of the scripted battle's stage enemy, placed in slot 0; 0 for random encounters.
   * finishBattle treats stages 4 and 5 differently on defeat.
   */
  int stageId;
  /**
   * Amount produced by computeDamage. For a plain attack it is the final damage; for a skill it is
   * the skill power, which the health-drawing methods scale by stats on every frame.
   */
  int damage;
  /**
   * Frame counter. setState zeroes it and updateBattleTick adds 1 per tick in the live states.
   * Effects overwrite it with their frame, damage numbers rise with it, and in state 15 it holds
   * the result-page countdown.
   */
  private int timer;
  /**
   * Frame index at which the current skill or item effect counts as finished.
   */
  private int animLimit;
  /**
   * Ticks spent in the current movement state; a move that has not settled still ends after 25
   * ticks.
   */
  int actionTicks = 0;

  Image backgroundImage;
  /**
   * Vertical shift of the background image; endAction sets it back to 0.
   */
  int backgroundOffset = 0;
  /**
   * Combatant ids that random enemies are drawn from. It must be non-empty before a battle loads,
   * since its length is used as a modulus.
   */
  int[] enemyIds;
  int[] buffTimers = new int[5];
  /**
   * When set, the end of the opening dialogue hands the first move to the enemy side (state 13)
   * instead of opening the command wheel.
   */
  boolean isBossBattle = false;

  /**
   * True when the action aims at the actor's own side. It decides which array targetIndex reads
   * and where effects are anchored.
   */
  boolean targetsOwnSide;
  /**
   * Set for random encounters; only these battles can be fled.
   */
  boolean randomEncounter;
  /**
   * Set by a successful escape. When a battle ends without victory and this is set, cleanupBattle
   * runs no defeat script.
   */
  boolean escaped;
  /**
   * Set when aliveEnemies reaches 0 or by forceBattleEnd; settleBattle and finishBattle branch on
   * it.
   */
  boolean victory;
  /**
   * Special-attack flag. computeDamage triples the damage after the critical bonus, and state 3
   * continues to state 17 instead of 4.
   */
  boolean critMode = false;
  static int defaultDelay = 30;
  /**
   * Background colour flags. drawBattle picks black, then blue, then white, and clearBackground
   * makes it fill the screen with that colour instead of the background image. drawActionEffects
   * sets them each frame and resetFlags clears them.
   */
  boolean whiteBackground;
  boolean blackBackground;

  boolean tintBlue;

  boolean clearBackground;

  /**
   * Rolled by rollCritical for each plain party attack. A critical adds 80 percent damage and
   * makes state 4 flash white.
   */
  private boolean criticalHit;

  static boolean autoBattle;

  /**
   * Set for a heal, so the damage numbers add HP instead of removing it.
   */
  private boolean isHealing;

  /**
   * Set for a hit, so the damage numbers remove HP, play the hit spark and grant rage.
   */
  private boolean isDamaging;
  /**
   * Set when the skill's scope column is 2; health changes and effects then cover every living
   * combatant of a side.
   */
  private boolean targetsAll;
  /**
   * Set when one side is wiped out, by forceBattleEnd, or by the round limit. State 0 then waits
   * for death animations to finish and calls settleBattle.
   */
  boolean battleOver;

  /**
   * Auto mode: a member whose gauge fills attacks a random enemy without opening the command
   * wheel. The back key clears it in updateBattle.
   */
  boolean autoAttacking;
  /**
   * Rows by skill id. Columns read here: 0 (value 17 skips target choice), 1 (1 for stat 9/10
   * scaling), 2 (action kind), 3 (scope, 2 for all), 4 (magic cost), 5 (power) and 8 (rage cost).
   */
  static short[][] skillData;
  /**
   * Extra lines queued from elsewhere for the result. settleBattle copies them to bonusMessages as
   * the final page and empties the vector.
   */
  static Vector pendingMessages = new Vector(3);

  /**
   * Result pages built by settleBattle and shown by updateResult: bonus messages, reward lines
   * (money, item and experience) and level-up lines.
   */
  private String[] bonusMessages;
  private String[] rewardLines;
  private String[] levelUpLines;
  String pendingTitle;
  String pendingText;
  /**
   * Script path run after a won battle finishes unloading; it is cleared afterwards, so it runs
   * once.
   */
  String victoryScript;
  /**
   * Name of the background image, loaded in step 2 only when no background is held.
   */
  String backgroundName = "yewai";
  Menu commandMenu;
  Menu skillMenu;
  Menu itemMenu;
  Menu resultDialog;
  /**
   * Enemy combatants, always allocated with three slots. Only the first enemyCount slots are
   * filled, so loops stop at enemyCount rather than at the array length.
   */
  Combatant[] enemies;
  /**
   * Party combatants, static and rebuilt for each battle. cleanupBattle sets this to null, so
   * nothing may use it between cleanup and the next load.
   */
  static Combatant[] party;
  /**
   * Projectile sprite for each member, present only for members with hasProjectile; each use here
   * checks that flag first.
   */
  Combatant[] partyMarkers;
  /**
   * Projectile sprite for each enemy slot, present only for enemies with hasProjectile.
   */
  Combatant[] enemyMarkers;
  /**
   * Effect sprites for skills that show one sprite per slot or several at once; prepareSkillEffect
   * releases and rebuilds them for each skill.
   */
  EffectSprite[] effectGroup;
  /**
   * Single effect sprite for skills with one animation; state 25 reuses it for the item effect.
   */
  EffectSprite effect;
  /**
   * Hit spark drawn over a target while it takes damage; states 8 and 9 rewind it to frame 0 when
   * they end.
   */
  AnimSprite animPlayer;
  GameCanvas gameCanvas;
  static String[] characterNames = { "伊恩", "艾咪", "阿雅", "杜克" };
  /**
   * Set when the coming hit must not grant the attacker rage. consumeSkill sets it for skills that
   * cost rage and state 17 sets it for the special. drawEnemyHealth clears it after skipping the
   * gain once.
   */
  boolean skipRageGain = false;

  /**
   * Target point saved by prepareSkillEffect for skills 6, 14 and 26.
   */
  int originX;

  int originY;
  /**
   * Per-tick movement of skill 6's sprite toward its target, recomputed on each tick in
   * updateEffects.
   */
  int moveStepX;
  int moveStepY;
  /**
   * Battle images loaded in step 3 and set to null by cleanupBattle.
   */
  Image labelImage;
  Image focusedLabelImage;
  Image scheduleBar;
  Image numberFont;
  Image roleNames;
  Image stateIcons;
  Image separatorIcon;
  /**
   * The menu tile and frame images are static and load when the class initialises; loadBattleStep
   * reloads them if they have been set to null.
   */
  static Image menuBackground = GameCanvas.loadImage("menuBg", 4, null);
  static Image frameImage = GameCanvas.loadImage("caidan", 4, null);
  Image[] roleHeads;
  /**
   * The declaration continuing below also holds useSkillDamage, which computeDamage sets for
   * skills so that the health-drawing methods apply the stat formula on every frame.
   */
  static final int[][] pentagonPoints = { { 108, 63 }, { 145, 91 },
    { 132, 133 }, { 83, 133 }, { 70, 91 } }; static boolean useSkillDamage = false;
    static boolean menuOpened = false;

    /**
     * Digit strips for damage and heal numbers, drawn through GameCanvas.drawLargeNumber.
     */
    Image damageDigits;
    Image healDigits;

    /**
     * Step counter for loadBattleStep; enterBattle sets it to 0.
     */
    int loadStep;

    /**
     * Argument passed to loadBattleStep: 0 for a random encounter, otherwise the stage enemy id.
     */
    int pendingStage;
    /**
     * Step counter for cleanupBattle; exitBattle sets it to 0.
     */
    int exitStep;
    /**
     * Scroll position of the loading stripes, from 0 to 60.
     */
    int stripeOffset = 0;
    /**
     * Role ids in the order the status panels are drawn. Entry 0 is the front panel, and
     * drawPartyOrder swaps the acting member into it.
     */
    int[] partyOrder;
    int scrollY = 0;
    int spareCounter;
    /**
     * Per-skill tick counters for the multi-phase effects in updateEffects: subTick for skill 10,
     * phaseCounter for 11, hitCounter for 8 and phase for 13. endAction zeroes all of them.
     */
    int subTick;
    int phaseCounter;
    int hitCounter;
    int phase;
    /**
     * Skill menu row last shown, so updateSkillMenu rebuilds the description only when the
     * highlighted row changes.
     */
    int lastSkillIndex = 0;

    /**
     * Only stores the canvas; loadBattleStep creates every battle resource.
     */
    public BattleScene(GameCanvas gameCanvas)
    {
      this.gameCanvas = gameCanvas;
    }

    /**
     * Starts a battle. Canvas state 15 with sceneState 24 makes updateBattleTick call
     * loadBattleStep with slot once per tick. A slot of 0 gives a random encounter; any other
     * value is the stage enemy id.
     */
    void enterBattle(int slot)
    {
      this.pendingStage = slot;
      this.gameCanvas.scriptEngine.setMode(4);
      GameCanvas.inBattle = true;
      GameCanvas.state = 15;
      this.loadStep = 0;
      sceneState = 24;
    }

    // Loads the battle over several frames, one step per call.
    void loadBattleStep(int arg)
    {
      GameCanvas.wipeWidth = 0;
      GameCanvas.wipeHeight = 0;
      GameCanvas.inBattle = true;
      // Step 0 matches no branch, so the first call only advances the counter. Steps 1 to 6 each
      // do one piece of work.
      if (this.loadStep == 1)
      {
        // Drops the map's tile cache and sheet; step 3 of cleanupBattle marks the map dirty and
        // refreshes it on the way out.
        this.gameCanvas.currentMap.tileCache = null;
        this.gameCanvas.currentMap.tileSheet = null;
      }
      else if (this.loadStep == 2)
      {
        // Clears turn and flag state that the previous battle may have left set.
        this.actorIndex = 0;
        this.targetIndex = 0;
        this.isHealing = false;
        this.escaped = false;
        this.menuCursor = 0;
        this.isBossBattle = false;
        autoBattle = false;
        // cleanupBattle sets backgroundImage to null, so a new battle loads backgroundName here; a
        // background still held is kept.
        if (this.backgroundImage == null)
        {
          this.backgroundImage = GameCanvas.loadImage(this.backgroundName, 4, null);
        }

      }
      else if (this.loadStep == 3)
      {
        // Each image loads only when missing, so images that survive between battles are not
        // loaded again.
        if (this.damageDigits == null)
          this.damageDigits = GameCanvas.loadImage("number_5", 1, null);
        if (this.healDigits == null)
          this.healDigits = GameCanvas.loadImage("number_6", 1, null);
        if (frameImage == null)
          frameImage = GameCanvas.loadImage("caidan", 4, null);
        if (menuBackground == null)
          menuBackground = GameCanvas.loadImage("menuBg", 4, null);
        if (this.labelImage == null)
          this.labelImage = GameCanvas.loadImage("font1", 5, null);
        if (this.focusedLabelImage == null)
          this.focusedLabelImage = GameCanvas.loadImage("font2", 5, null);
        if (this.scheduleBar == null)
          this.scheduleBar = GameCanvas.loadImage("schedulebar", 5, null);
        if (this.numberFont == null)
          this.numberFont = GameCanvas.loadImage("number1", 5, null);
        if (this.roleNames == null)
          this.roleNames = GameCanvas.loadImage("rolenames", 4, null);
        if (this.stateIcons == null)
          this.stateIcons = GameCanvas.loadImage("state1", 5, null);
        if (this.separatorIcon == null)
          this.separatorIcon = GameCanvas.loadImage("opera", 5, null);
        if (this.roleHeads == null)
        {
          this.roleHeads = new Image[4];
          for (int idx = 0; idx < 4; idx++)
          {
            // Portraits are named rolehead0 to rolehead3, one per role id used by partyOrder.
            this.roleHeads[idx] = GameCanvas.loadImage(new StringBuffer().append("rolehead").append(idx).toString(), 5, null);
          }

        }

        // Hit spark used when a blow lands, created new for every battle.
        this.animPlayer = new AnimSprite(0);
        this.animPlayer.load("attack", "attack", null);
      }
      else if (this.loadStep == 4)
      {
        int size;
        // The party size is the subList length unless singlePlayer forces one member.
        if (!singlePlayer)
          size = GameCanvas.subList.size();
        else {
          size = 1;
        }

        this.partyGauge = new int[size];
        this.aliveParty = size;
        party = new Combatant[size];
        this.partyMarkers = new Combatant[size];
        for (int slot = 0; slot < size; slot++)
        {
          // Each member is built from the role id of the matching subList entry and placed at its
          // home slot.
          int charId = ((CharacterData)GameCanvas.subList.elementAt(slot)).id;
          party[slot] = new Combatant(charId);
          if (party[slot].hasProjectile)
          {
            // A member with a projectile gets a second Combatant from the marker range, with id
            // markerBase + markerType - 1.
            this.partyMarkers[slot] = new Combatant(Combatant.markerBase + party[slot].markerType - 1);
          }

          party[slot].posX = partyPositions[slot][0];
          party[slot].posY = partyPositions[slot][1];
        }

      } else if (this.loadStep == 5)
      {
        // arg 0 means a random encounter: no fixed item, no stage enemy, and 2 or 3 enemies, since
        // abs(nextInt() % 2) is 0 or 1.
        if (arg == 0) {
          this.rewardIndex = -1;
          this.stageId = 0;
          this.randomEncounter = true;
          this.enemyCount = (Math.abs(GameCanvas.random.nextInt() % 2) + 2);
        }
        else
        {
          // A scripted battle keeps the enemyCount already set and puts the stage enemy in slot 0;
          // the other slots still come from enemyIds.
          this.randomEncounter = false;
          this.stageId = arg;
          this.lowHpPercent = 50;
        }
        this.aliveEnemies = this.enemyCount;
        // Both arrays always have three slots; enemyCount decides how many are filled.
        this.enemies = new Combatant[3];
        this.enemyMarkers = new Combatant[3];
        for (int idx = 0; idx < this.enemyCount; idx++)
        {
          if ((idx == 0) && (!this.randomEncounter))
            this.enemies[0] = new Combatant(this.stageId);
          else
          {
            int abs = Math.abs(GameCanvas.random.nextInt() % this.enemyIds.length);
            this.enemies[idx] = new Combatant(this.enemyIds[abs]);
          }
          this.enemies[idx].posX = enemyPositions[idx][0];
          this.enemies[idx].posY = enemyPositions[idx][1];
          if (this.enemies[idx].hasProjectile)
          {
            this.enemyMarkers[idx] = new Combatant(Combatant.markerBase + this.enemies[idx].markerType - 1);
          }

        }

        // Starting gauges of 0, 20 and 40 keep enemies with equal speed from acting on the same
        // tick.
        this.enemyGauge = new int[3];
        for (int idx = 0; idx < 3; idx++)
        {
          this.enemyGauge[idx] = (20 * idx);
        }

      }
      else if (this.loadStep == 6)
      {
        // Starts the battle music, records the panel order and moves straight to state 0 without
        // setState, so timer and prevState keep their old values.
        this.gameCanvas.playMusic(2);

        this.partyOrder = new int[party.length];
        for (int idx = 0; idx < this.partyOrder.length; idx++)
        {
          this.partyOrder[idx] = party[idx].roleId;
        }
        sceneState = 0;
      }

      this.loadStep += 1;
    }

    void resetFlags()
    {
      this.whiteBackground = false;
      this.tintBlue = false;
      this.blackBackground = false;
      this.clearBackground = false;
    }

    void initCommandMenu()
    {
      this.commandMenu = new Menu(null, commandLabels, 200, 15, 6, 1, 50);
      this.commandMenu.setup(null, commandLabels, 200, 150, 6, 1, 40, -2);
      this.commandMenu.resetCursor();
    }

    /**
     * Paints one frame for the current sceneState. States 8, 9 and 25 also step animation and
     * change HP or state while drawing, so the draw and update calls together drive those states.
     */
    void drawBattle(Graphics graphics)
    {
      // Loading and unloading screen. Dark stripes scroll down 3 pixels a frame and wrap at 60,
      // the height of one light and one dark band, so seven bands cover the 320-pixel screen at
      // any offset.
      if ((sceneState == 24) || (sceneState == 23))
      {
        this.stripeOffset += 3;
        if (this.stripeOffset > 60)
          this.stripeOffset = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int row = 0; row < 7; row++)
        {
          graphics.setColor(0, 26, 42);
          graphics.fillRect(0, row * 60 - 60 + this.stripeOffset, 240, 30);
          graphics.setColor(14, 49, 68);
          graphics.fillRect(0, row * 60 - 30 + this.stripeOffset, 240, 30);
        }
        graphics.setColor(255, 164, 15);
        String loadingText = "载入中...";
        Draw.drawAnchoredText(graphics, loadingText, 240 - GameCanvas.defaultFont.stringWidth(loadingText), 320 - GameCanvas.fontHeight - 10, 16753679, 0, 2);
        return;
      }
      // The colour chosen here only takes effect when clearBackground is set; otherwise black and
      // the background image are painted over it.
      if (this.blackBackground)
        graphics.setColor(GameCanvas.colorBlack);
      else if (this.tintBlue)
        graphics.setColor(GameCanvas.colorBlue);
      else if (this.whiteBackground)
        graphics.setColor(GameCanvas.colorWhite);
      if (!this.clearBackground)
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.backgroundImage, 0, 0 + this.backgroundOffset, 0);
      }
      else
      {
        graphics.fillRect(0, 0, 240, 320);
      }
      graphics.setFont(GameCanvas.defaultFont);
      drawTopBar(graphics);
      // Maps the loop index to a slot to fix the drawing order: with three enemies the slots go 1,
      // 0, 2, and with two, 1 then 0.
      for (int idx = 0; idx < this.enemyCount; idx++)
      {
        int pos = 0;
        if (this.enemyCount == 3)
        {
          if (idx == 0)
            pos = 1;
          else if (idx == 2)
            pos = 2;
          else if (idx == 1)
            pos = 0;
        } else if (this.enemyCount == 2)
        {
          if (idx == 0)
            pos = 1;
          else if (idx == 1)
            pos = 0;
        }
        else pos = idx;
        // In state 11 the attacking enemy is skipped here and drawn after the party, so it appears
        // over its target.
        if ((sceneState != 11) || (pos != this.actorIndex))
        {
          // A dead enemy keeps being drawn until its death action reports actionDone.
          if ((!this.enemies[pos].dead) || (!this.enemies[pos].actionDone))
          {
            this.enemies[pos].draw(graphics);
          }

          if ((this.enemies[pos].hasProjectile) && (this.enemies[pos].action == 3))
          {
            this.enemyMarkers[pos].draw(graphics);
          }

        }

      }

      // With three members the slots are drawn in the order 2, 0, 1.
      for (int idx = 0; idx < party.length; idx++)
      {
        int pos = 0;
        if (party.length == 3)
        {
          if (idx == 0)
            pos = 2;
          else if (idx == 2)
            pos = 1;
          else if (idx == 1)
            pos = 0;
        }
        else {
          pos = idx;
        }
        // In state 11 the target member is also held back here and drawn just before the attacker.
        if ((sceneState != 11) || (pos != this.targetIndex))
        {
          party[pos].draw(graphics);
          // A member's projectile marker shows during its attack action 3 and its special action
          // 7.
          if ((party[pos].hasProjectile) && ((party[pos].action == 3) || (party[pos].action == 7)))
          {
            this.partyMarkers[pos].draw(graphics);
          }

        }

      }

      if (sceneState == 11)
      {
        party[this.targetIndex].draw(graphics);
        this.enemies[this.actorIndex].draw(graphics);
        if ((this.enemies[this.actorIndex].hasProjectile) && (this.enemies[this.actorIndex].action == 3))
        {
          this.enemyMarkers[this.actorIndex].draw(graphics);
        }

      }

      drawPartyOrder(graphics);
      switch (sceneState)
      {
      case 1:
        if (this.commandMenu != null)
          drawCommandWheel(graphics);
        break;
      case 4:
        // screen flash on a critical hit
        if ((this.criticalHit) && (this.timer < 5) && (this.timer % 3 == 1))
        {
          graphics.setColor(GameCanvas.colorWhite);
          graphics.setClip(0, 0, 240, 320);
          graphics.fillRect(0, 0, 240, 320);
        }
        break;
      case 6:
        drawSkillPanel(graphics);
        break;
      case 18:
        drawItemPanel(graphics);
        break;
      case 2:
        // The arrow is centred on the target's home x, just above the height of its first frame's
        // body box, on whichever side targetsOwnSide selects.
        if (this.targetsOwnSide)
        {
          GameCanvas.drawImageClip(graphics, GameCanvas.arrowImage2, partyPositions[this.targetIndex][0] - (GameCanvas.arrowImage2.getWidth() >> 1), partyPositions[this.targetIndex][1] - party[this.targetIndex].animData.frames[0].bodyBox.height - GameCanvas.arrowImage2.getHeight(), 0, 0, GameCanvas.arrowImage2.getWidth(), GameCanvas.arrowImage2.getHeight());
        }
        else {
          GameCanvas.drawImageClip(graphics, GameCanvas.arrowImage2, enemyPositions[this.targetIndex][0] - (GameCanvas.arrowImage2.getWidth() >> 1), enemyPositions[this.targetIndex][1] - this.enemies[this.targetIndex].animData.frames[0].bodyBox.height - GameCanvas.arrowImage2.getHeight(), 0, 0, GameCanvas.arrowImage2.getWidth(), GameCanvas.arrowImage2.getHeight());
        }

        break;
      case 7:
      case 13:
        drawActionEffects(graphics, sceneState);
        break;
      case 8:
        drawEnemyHealth(graphics);
        break;
      case 9:
        drawPartyHealth(graphics);
        break;
      case 25:
        // State 25 plays the item effect inside the draw call. The frame advances every frameDelay
        // + 1 frames, timer mirrors the frame, and on reaching animLimit the state returns to 0.
        if (this.effect.frame < this.animLimit)
        {
          if (this.effect.frameTick < this.effect.frameDelay)
            this.effect.frameTick += 1;
          else
          {
            this.effect.frameTick = 0;
            this.effect.frame += 1;
          }
          this.timer = this.effect.frame;
        }
        this.effect.draw(graphics);
        if (this.timer == this.animLimit)
          setState((byte)0);
        break;
      case 15:
        // updateResult builds the result dialog; here it is only forced visible and drawn.
        if (this.resultDialog != null)
        {
          this.resultDialog.visible = true;
          this.resultDialog.drawPopup(graphics);
        } break;
      default:
        break;
      }
      // While the player chooses an enemy, an info box shows the target's name and current HP
      // (stats[0]).
      if ((sceneState == 2) && (!this.targetsOwnSide))
      {
        drawOrnateFrameBox(graphics, 8, 250, 232, 70);
        graphics.setClip(0, 0, 240, 320);
        String nameText = new StringBuffer().append("名字：").append(this.enemies[this.targetIndex].name).toString();
        String hpText = new StringBuffer().append("当前生命：").append(this.enemies[this.targetIndex].stats[0]).toString();
        Draw.drawText(graphics, nameText, (240 - GameCanvas.defaultFont.stringWidth(nameText)) / 2, 260, 16776960, 0);
        Draw.drawText(graphics, hpText, (240 - GameCanvas.defaultFont.stringWidth(hpText)) / 2, 260 + GameCanvas.defaultFont.getHeight(), 16776960, 0);
      }
      // The auto-attack hint blinks: it shows while timer % 10 is below 5, five frames on and five
      // off.
      if ((this.autoAttacking) && (this.timer % 10 < 5))
      {
        String hint = "右软键取消自动攻击";
        GameCanvas.drawOutlinedText(graphics, hint, 240 - GameCanvas.defaultFont.stringWidth(hint) >> 1, 320 - GameCanvas.fontHeight - 32, -1, GameCanvas.colorBlue, GameCanvas.defaultFont);
      }
    }

    /**
     * Draws the skill menu frame, the list, the scrolling description overlay and the magic cost
     * of the highlighted skill.
     */
    void drawSkillPanel(Graphics graphics)
    {
      int centerX = 120;
      int centerY = 145;
      drawOrnateFrameBox(graphics, centerX - 79, centerY - 61, 167, 122);
      Draw.drawRegion(graphics, frameImage, 70, 27, 25, 13, 0, centerX - 5, centerY - 70);
      Draw.drawRegion(graphics, frameImage, 70, 27, 25, 13, 3, centerX - 5, centerY + 57);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(GameCanvas.colorOrange);
      graphics.fillRect(centerX + 7, centerY - 54, 2, 109);
      graphics.fillRect(centerX - 67, centerY - 28, 71, 2);
      graphics.fillRect(centerX - 67, centerY + 1, 71, 2);
      graphics.fillRect(centerX - 67, centerY + 28, 71, 2);
      if (this.skillMenu != null)
      {
        this.skillMenu.customLayout = true;
        this.skillMenu.x = 45;
        this.skillMenu.y = 95;
        this.skillMenu.cursorOffset = -2;
        this.skillMenu.visibleRows = 4;
        this.skillMenu.rowHeight = 20;
        this.skillMenu.draw(graphics);
        Label overlayLabel = this.gameCanvas.overlay;
        String overlayText = this.gameCanvas.overlay.text;
        int height = GameCanvas.defaultFont.getHeight();
        // The overlay is laid out again and restarted on every frame with its own text, then
        // stepped once and drawn to the right of the list.
        overlayLabel.layout(overlayText, 60, 90, height, 1, GameCanvas.defaultFont);
        this.gameCanvas.overlay.restart();
        this.gameCanvas.overlay.update();
        this.gameCanvas.overlay.draw(graphics, 132, 95, 15592619, 0, true);
        // The cost shown is column 4 of the skill that the highlighted row maps to for the acting
        // member's role.
        int magicCost = getSkillMpCost(this.skillTable[party[this.actorIndex].roleId][this.skillMenu.getSelected()]);
        GameCanvas.drawOutlinedText(graphics, new StringBuffer().append("魔耗:").append(magicCost).toString(), 130, 183, 0, 16776960, GameCanvas.defaultFont);
      }
    }

    /**
     * Draws the item menu inside the same frame as the skill panel, with the highlighted item's
     * description.
     */
    void drawItemPanel(Graphics graphics)
    {
      int centerX = 120;
      int centerY = 145;
      drawOrnateFrameBox(graphics, centerX - 79, centerY - 61, 167, 122);
      Draw.drawRegion(graphics, frameImage, 70, 27, 25, 13, 0, centerX - 5, centerY - 70);
      Draw.drawRegion(graphics, frameImage, 70, 27, 25, 13, 3, centerX - 5, centerY + 57);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(GameCanvas.colorOrange);
      graphics.fillRect(centerX + 7, centerY - 54, 2, 109);
      graphics.fillRect(centerX - 67, centerY - 28, 71, 2);
      graphics.fillRect(centerX - 67, centerY + 1, 71, 2);
      graphics.fillRect(centerX - 67, centerY + 28, 71, 2);
      if (this.itemMenu != null)
      {
        byte[] itemIds = GameCanvas.getUsableItems();
        this.itemMenu.customLayout = true;
        this.itemMenu.x = 40;
        this.itemMenu.y = 95;
        this.itemMenu.cursorOffset = -2;
        this.itemMenu.visibleRows = 4;
        this.itemMenu.rowHeight = 20;
        this.itemMenu.draw(graphics);
        // The overlay is created on first use, then laid out again each frame with the description
        // of the item at usableItemIndex, which updateItemUse keeps in step with the menu.
        if (this.gameCanvas.overlay == null)
        {
          String s = GameCanvas.itemDetails[itemIds[this.gameCanvas.usableItemIndex]];
          int height = GameCanvas.defaultFont.getHeight();
          this.gameCanvas.overlay = new Label(s, 60, 90, height, 1, GameCanvas.defaultFont);
        }
        Label overlayLabel = this.gameCanvas.overlay;
        String s = GameCanvas.itemDetails[itemIds[this.gameCanvas.usableItemIndex]];
        int height = GameCanvas.defaultFont.getHeight();
        overlayLabel.layout(s, 60, 90, height, 1, GameCanvas.defaultFont);
        this.gameCanvas.overlay.update();
        this.gameCanvas.overlay.draw(graphics, 132, 95, 15592619, 0, true);
      }
    }

    /**
     * Fills a w by h box with menuBackground tiles, trimming the last column and row, then draws
     * the corner pieces and 8-pixel edge pieces. Example: with a 20-pixel tile and w 46, tilesX is
     * 2 and the remaining 6 pixels are drawn from the left part of the tile.
     */
    public static void drawFrameBox(Graphics graphics, int x, int y, int w, int h)
    {
      int bgWidth = menuBackground.getWidth();
      int bgHeight = menuBackground.getHeight();
      int tilesX = w / bgWidth;
      int tilesY = h / bgHeight;
      int remX = 0; int remY = 0;
      if (bgWidth * tilesX < w)
        remX = w - bgWidth * tilesX;
      if (bgHeight * tilesY < h)
        remY = h - bgHeight * tilesY;
      // Bottom-right remainder piece, drawn only when both directions leave a remainder.
      if ((remY != 0) && (remX != 0))
      {
        Draw.drawRegion(graphics, menuBackground, 0, 0, remX, remY, 0, x + bgWidth * tilesX, y + bgHeight * tilesY);
      }
      // The right-hand column of partial tiles is drawn inside the remY check, so it appears only
      // when the height also leaves a remainder.
      if (remY != 0)
      {
        for (int row = 0; row < tilesY; row++)
        {
          Draw.drawRegion(graphics, menuBackground, 0, 0, remX, bgHeight, 0, x + bgWidth * tilesX, y + bgHeight * row);
        }
      }
      // Full tiles, plus a partial tile at the bottom of each column when the height leaves a
      // remainder.
      for (int col = 0; col < tilesX; col++)
      {
        if (remY != 0)
        {
          Draw.drawRegion(graphics, menuBackground, 0, 0, bgWidth, remY, 0, x + bgWidth * col, y + bgHeight * tilesY);
        }
        for (int row = 0; row < tilesY; row++)
        {
          Draw.drawImage(graphics, menuBackground, x + bgWidth * col, y + bgHeight * row, 0);
        }
      }
      // The four 14 by 14 corners come from one region of frameImage drawn with transform codes 0,
      // 2, 1 and 3. Each sits one pixel outside the box edge or 13 pixels in from the opposite
      // edge.
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 0, x - 1, y - 1);
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 2, w + x - 13, y - 1);
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 1, x - 1, y + h - 13);
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 3, w + x - 13, y + h - 13);
      // The top and bottom edges cover the width minus two 13-pixel corners, in 8-pixel pieces
      // plus one shorter piece. Example: w 46 leaves 20, giving two pieces and a 4-pixel remainder
      // at x + 29.
      int innerW = w - 26;
      int remW = 0; int countW = innerW / 8;
      if (countW * 8 < innerW)
        remW = innerW - countW * 8;
      if (remW != 0)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, remW, 4, 0, x + 13 + countW * 8, y);
        Draw.drawRegion(graphics, frameImage, 55, 41, remW, 4, 1, x + 13 + countW * 8, y + h - 4);
      }
      for (int tile = 0; tile < countW; tile++)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 0, x + 13 + tile * 8, y);
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 1, x + 13 + tile * 8, y + h - 4);
      }
      // The left and right edges repeat the same piece vertically, with transforms 6 and 5, over
      // the height minus 26.
      int innerH = h - 26;
      int remH = 0; int countH = innerH / 8;
      if (countH * 8 < innerH)
        remH = innerH - countH * 8;
      if (remH != 0)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, remH, 4, 6, x, y + 13 + countH * 8);
        Draw.drawRegion(graphics, frameImage, 55, 41, remH, 4, 5, x + w - 4, y + 13 + countH * 8);
      }
      for (int tileY = 0; tileY < countH; tileY++)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 6, x, y + 13 + tileY * 8);
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 5, x + w - 4, y + 13 + tileY * 8);
      }
    }

    /**
     * Draws the command wheel as five boxes around (120, 145): centre, left, top, right and
     * bottom. A sixth box appears above the top one while GameCanvas.running is set. The focused
     * box is then redrawn larger with its label from focusedLabelImage.
     */
    void drawCommandWheel(Graphics graphics)
    {
      int focus = this.commandMenu.selectedIndex;
      int centerX = 120;
      int centerY = 145;
      drawFrameBox(graphics, centerX - 23, centerY - 50, 46, 30);
      Draw.drawRegion(graphics, this.labelImage, 25, 24, 25, 13, 0, centerX - 12, centerY - 41);
      drawFrameBox(graphics, centerX - 23, centerY - 15, 46, 46);
      Draw.drawRegion(graphics, this.labelImage, 0, 0, 26, 12, 0, centerX - 13, centerY + 2);
      drawFrameBox(graphics, centerX - 58, centerY - 15, 30, 46);
      Draw.drawRegion(graphics, this.labelImage, 0, 12, 13, 25, 0, centerX - 49, centerY - 4);
      drawFrameBox(graphics, centerX + 28, centerY - 15, 30, 46);
      Draw.drawRegion(graphics, this.labelImage, 13, 12, 12, 25, 0, centerX + 37, centerY - 4);
      drawFrameBox(graphics, centerX - 23, centerY + 34, 46, 30);
      Draw.drawRegion(graphics, this.labelImage, 25, 12, 25, 12, 0, centerX - 12, centerY + 44);
      if (GameCanvas.running)
      {
        drawFrameBox(graphics, centerX - 23, centerY - 85, 46, 30);
        Draw.drawRegion(graphics, this.labelImage, 26, 0, 14, 12, 0, centerX - 6, centerY - 75);
      }
      // selectedIndex 0 to 5 focuses the centre, left, top, right, bottom and extra top box in
      // that order; 6 and above get no highlight.
      switch (focus)
      {
      case 0:
        drawFrameBox(graphics, centerX - 24, centerY - 16, 48, 48);
        Draw.drawRegion(graphics, this.focusedLabelImage, 0, 0, 30, 13, 0, centerX - 15, centerY + 2);
        break;
      case 1:
        drawFrameBox(graphics, centerX - 59, centerY - 16, 34, 48);
        Draw.drawRegion(graphics, this.focusedLabelImage, 0, 13, 15, 27, 0, centerX - 49, centerY - 5);
        break;
      case 2:
        drawFrameBox(graphics, centerX - 24, centerY - 51, 48, 34);
        Draw.drawRegion(graphics, this.focusedLabelImage, 28, 26, 30, 13, 0, centerX - 14, centerY - 40);
        break;
      case 3:
        drawFrameBox(graphics, centerX + 25, centerY - 16, 34, 48);
        Draw.drawRegion(graphics, this.focusedLabelImage, 15, 13, 14, 27, 0, centerX + 34, centerY - 5);
        break;
      case 4:
        drawFrameBox(graphics, centerX - 24, centerY + 33, 48, 34);
        Draw.drawRegion(graphics, this.focusedLabelImage, 29, 13, 29, 13, 0, centerX - 14, centerY + 43);
        break;
      case 5:
        drawFrameBox(graphics, centerX - 24, centerY - 86, 48, 34);
        Draw.drawRegion(graphics, this.focusedLabelImage, 31, 0, 15, 13, 0, centerX - 7, centerY - 75);
      }
    }

    /**
     * Applies the pending hit or heal to enemies while drawing the floating number, recoil, hit
     * spark and health bar. It runs once per frame in state 8. Frames before timer 8 each move HP
     * by one seventh of the amount, and later frames apply the remainder.
     */
    void drawEnemyHealth(Graphics graphics)
    {
      if (this.battleOver)
        return;
      for (int idx = 0; idx < this.enemyCount; idx++)
      {
        if (this.enemies[idx].dead)
          continue;
        // With targetsAll set, each living enemy becomes the target in turn within one call.
        if (this.targetsAll)
          this.targetIndex = idx;
        // The number is drawn 10 pixels left of the slot's home x and rises one pixel per frame,
        // starting 20 pixels above the top of the hit box.
        int x = enemyPositions[this.targetIndex][0] - 10;
        int y = enemyPositions[this.targetIndex][1] - this.enemies[this.targetIndex].animData.frames[0].hitBox.height;
        int dmg = this.damage;
        // For a skill, damage holds the power and is turned into HP loss here on every frame.
        // Magic skills (column 1 equal to 1) use the actor's stat 9 against the enemy's stat 10,
        // others stat 2 against stat 3, and the result is never below 1. Example: power 150, stat
        // 9 of 40 and stat 10 of 20 give 150 * 40 / 100 - 20 = 40.
        if (useSkillDamage)
        {
          if (getSkillData(this.currentSkill, 1) == 1)
            dmg = this.damage * GameCanvas.characterStats[party[this.actorIndex].roleId][9] / 100 - this.enemies[this.targetIndex].stats[10];
          else {
            dmg = this.damage * GameCanvas.characterStats[party[this.actorIndex].roleId][2] / 100 - this.enemies[this.targetIndex].stats[3];
          }
          if (dmg < 1)
            dmg = 1;
        }
        // HP moves in sevenths. Example: dmg 30 gives a step of 4, taken on each frame before
        // timer 8, and the late frame takes 30 - 28 = 2.
        int step = dmg / 7;
        if (this.isHealing)
          step = this.healAmount / 7;
        int barWidth;
        if (this.isDamaging)
        {
          GameCanvas.drawLargeNumber(graphics, this.damageDigits, dmg, x, y - this.timer - 20, 5);
        }
        if (this.isHealing)
        {
          GameCanvas.drawLargeNumber(graphics, this.healDigits, this.healAmount, x, y - this.timer - 20, 5);
        }
        // A heal on an enemy adds step on each early frame and healAmount - 7 * step afterwards.
        if (this.isHealing)
        {
          if (this.timer < 8)
            this.enemies[this.targetIndex].stats[0] += step;
          else
          {
            // After the stepped frames the remainder of healAmount is added. The result is then
            // clamped to the maximum in stats[6].
            this.enemies[this.targetIndex].stats[0] += this.healAmount - step * 7;
          }
          if (this.enemies[this.targetIndex].stats[0] > this.enemies[this.targetIndex].stats[6])
          {
            this.enemies[this.targetIndex].stats[0] = this.enemies[this.targetIndex].stats[6];
          }

        }

        if (this.isDamaging)
        {
          // A hit on a living, sleeping enemy only wakes it and grants the attacker rage (stat 5)
          // by nextItemId: +10 for 0, +15 for 1, +30 for 2, capped at 100. The enemy loses no HP.
          if ((!this.enemies[this.targetIndex].dead) && (this.enemies[this.targetIndex].asleep))
          {
            this.enemies[this.targetIndex].asleep = false;
            if (GameCanvas.nextItemId == 0)
              GameCanvas.characterStats[party[this.actorIndex].roleId][5] += 10;
            else if (GameCanvas.nextItemId == 1)
              GameCanvas.characterStats[party[this.actorIndex].roleId][5] += 15;
            else if (GameCanvas.nextItemId == 2)
              GameCanvas.characterStats[party[this.actorIndex].roleId][5] += 30;
            if (GameCanvas.characterStats[party[this.actorIndex].roleId][5] > 100)
            {
              GameCanvas.characterStats[party[this.actorIndex].roleId][5] = 100;
            }
          }
          else
          {
            if (this.timer < 8)
            {
              // Enemies other than role 9 recoil: x drops by 8 - timer and y by half of that, 36
              // and 16 pixels over frames 0 to 7, before they are put back home.
              if (this.enemies[this.targetIndex].roleId != 9)
              {
                this.enemies[this.targetIndex].posX = (this.enemies[this.targetIndex].posX - (8 - this.timer));
                this.enemies[this.targetIndex].posY = (this.enemies[this.targetIndex].posY - (8 - this.timer) / 2);
              }
              // The hit spark is drawn 10 pixels above the target and stops on the last frame of
              // its action 0.
              this.animPlayer.draw(graphics, this.enemies[this.targetIndex].posX, this.enemies[this.targetIndex].posY - 10);
              short frames = this.animPlayer.animData.actions[0].frameCount;
              if (this.animPlayer.frame < frames - 1)
              {
                if (this.animPlayer.frameTick < this.animPlayer.frameDelay)
                  this.animPlayer.frameTick += 1;
                else
                {
                  this.animPlayer.frameTick = 0;
                  this.animPlayer.frame += 1;
                }

              }

              this.enemies[this.targetIndex].stats[0] -= step;
            }
            else
            {
              // After the early frames the enemy returns to its home slot and takes the remainder
              // of the damage. The attacker gains rage unless skipRageGain is set; the flag is
              // cleared here, so only one gain is skipped.
              this.enemies[this.targetIndex].posX = enemyPositions[this.targetIndex][0];
              this.enemies[this.targetIndex].posY = enemyPositions[this.targetIndex][1];
              this.enemies[this.targetIndex].stats[0] -= dmg - step * 7;
              if (this.skipRageGain)
              {
                this.skipRageGain = false;
              }
              else
              {
                if (GameCanvas.nextItemId == 0)
                  GameCanvas.characterStats[party[this.actorIndex].roleId][5] += 10;
                else if (GameCanvas.nextItemId == 1)
                  GameCanvas.characterStats[party[this.actorIndex].roleId][5] += 15;
                else if (GameCanvas.nextItemId == 2)
                  GameCanvas.characterStats[party[this.actorIndex].roleId][5] += 30;
                if (GameCanvas.characterStats[party[this.actorIndex].roleId][5] > 100)
                {
                  GameCanvas.characterStats[party[this.actorIndex].roleId][5] = 100;
                }
              }
            }

            // An enemy dies once, when it is not yet dead and its HP is at most 0. Its HP is left
            // as it is, and aliveEnemies drops by one.
            if ((!this.enemies[this.targetIndex].dead) && (this.enemies[this.targetIndex].stats[0] <= 0))
            {
              this.enemies[this.targetIndex].dead = true;
              this.enemies[this.targetIndex].setAction(6);
              this.aliveEnemies -= 1;
            }

          }
          // The target switches to the hurt action 5 whenever it is not already in it. The end of
          // state 8 in updateBattleTick later sets dead targets to action 6.
          if (this.enemies[this.targetIndex].action != 5)
          {
            this.enemies[this.targetIndex].setAction(5);
          }

        }

        // The bar width scales the sprite width plus 10 by current over maximum HP. Example: width
        // 40 and 50 of 200 HP give 50 * 50 / 200 = 12 pixels.
        barWidth = (this.enemies[this.targetIndex].animData.width + 10) * this.enemies[this.targetIndex].stats[0] / this.enemies[this.targetIndex].stats[6];
        graphics.setColor(16776960);
        graphics.setClip(enemyPositions[this.targetIndex][0] - (this.enemies[this.targetIndex].animData.width >> 1) - 6, y - 8, this.enemies[this.targetIndex].animData.width + 12, 8);
        graphics.drawRoundRect(enemyPositions[this.targetIndex][0] - (this.enemies[this.targetIndex].animData.width >> 1) - 6, y - 8, this.enemies[this.targetIndex].animData.width + 11, 7, 3, 3);
        graphics.setColor(16711680);
        graphics.fillRoundRect(enemyPositions[this.targetIndex][0] - (this.enemies[this.targetIndex].animData.width >> 1) - 5, y - 7, barWidth, 6, 2, 2);
        // Victory is set as soon as the last enemy falls, and no further targets are handled.
        if (this.aliveEnemies <= 0)
        {
          this.victory = true;

          this.battleOver = true;

          return;
        }
        // Without targetsAll only the first living enemy is handled. With targetsAll every living
        // enemy becomes the target in turn.
        if (!this.targetsAll)
          return;
      }
    }

    /**
     * Party counterpart of drawEnemyHealth for state 9. It reads and writes HP in
     * GameCanvas.characterStats[roleId] instead of in the Combatant.
     */
    void drawPartyHealth(Graphics graphics)
    {
      if (this.battleOver)
        return;
      for (int idx = 0; idx < party.length; idx++)
      {
        if (party[idx].dead)
          continue;
        if (this.targetsAll)
          this.targetIndex = idx;
        // Numbers are placed 20 pixels left of the member's home x.
        int x = partyPositions[this.targetIndex][0] - 20;
        int y = partyPositions[this.targetIndex][1] - party[this.targetIndex].animData.frames[0].hitBox.height;
        int dmg = this.damage;
        if (useSkillDamage)
        {
          // A magic skill of kind 2 scales by the acting member's stat 9. Other magic uses the
          // enemy actor's stat 9 against the member's stat 10, and physical skills use the enemy's
          // stat 2 against the member's stat 3.
          if (getSkillData(this.currentSkill, 1) == 1)
          {
            if (getSkillData(this.currentSkill, 2) == 2)
              dmg = this.damage * GameCanvas.characterStats[party[this.actorIndex].roleId][9] / 100;
            else
              dmg = this.damage * this.enemies[this.actorIndex].stats[9] / 100 - GameCanvas.characterStats[party[this.targetIndex].roleId][10];
          }
          else {
            dmg = this.damage * this.enemies[this.actorIndex].stats[2] / 100 - GameCanvas.characterStats[party[this.targetIndex].roleId][3];
          }
          // A heal overrides the formula with the acting member's stat 9 percentage,
          // without defence.
          if (this.isHealing)
            dmg = this.damage * GameCanvas.characterStats[party[this.actorIndex].roleId][9] / 100;
          if (dmg < 1)
            dmg = 1;
        }
        // The same rule as for enemies: one seventh per early frame, the remainder later.
        int step = dmg / 7;
        if (this.isDamaging)
        {
          GameCanvas.drawLargeNumber(graphics, this.damageDigits, dmg, x, y - this.timer - 20, 5);
        }
        if (this.isHealing)
        {
          GameCanvas.drawLargeNumber(graphics, this.healDigits, dmg, x, y - this.timer - 20, 5);
        }
        if (this.isDamaging)
        {
          // A hit lands on a member who is dead or awake; a living, sleeping member is only woken,
          // as with enemies.
          if ((party[this.targetIndex].dead) || (!party[this.targetIndex].asleep))
          {
            if (this.timer < 8)
            {
              // Members recoil the other way, down and to the right, by the same 8 - timer
              // amounts.
              party[this.targetIndex].posX = (party[this.targetIndex].posX + (8 - this.timer));
              party[this.targetIndex].posY = (party[this.targetIndex].posY + (8 - this.timer) / 2);
              this.animPlayer.draw(graphics, party[this.targetIndex].posX - 5, party[this.targetIndex].posY - 10);
              short frames = this.animPlayer.animData.actions[0].frameCount;
              if (this.animPlayer.frame < frames - 1)
              {
                if (this.animPlayer.frameTick < this.animPlayer.frameDelay)
                  this.animPlayer.frameTick += 1;
                else
                {
                  this.animPlayer.frameTick = 0;
                  this.animPlayer.frame += 1;
                }
              }
              GameCanvas.characterStats[party[this.targetIndex].roleId][0] -= step;
            }
            else
            {
              party[this.targetIndex].posX = partyPositions[this.targetIndex][0];
              party[this.targetIndex].posY = partyPositions[this.targetIndex][1];
              // The late frame restores the home position, takes the remainder and grants the
              // struck member rage by nextItemId, capped at 100. skipRageGain does not apply on
              // this side.
              GameCanvas.characterStats[party[this.targetIndex].roleId][0] -= dmg - step * 7;
              if (GameCanvas.nextItemId == 0)
                GameCanvas.characterStats[party[this.targetIndex].roleId][5] += 10;
              else if (GameCanvas.nextItemId == 1)
                GameCanvas.characterStats[party[this.targetIndex].roleId][5] += 15;
              else if (GameCanvas.nextItemId == 2)
                GameCanvas.characterStats[party[this.targetIndex].roleId][5] += 30;
              if (GameCanvas.characterStats[party[this.targetIndex].roleId][5] > 100)
              {
                GameCanvas.characterStats[party[this.targetIndex].roleId][5] = 100;
              }
            }

            // On death HP is clamped to 0 and the member is put back home before action 6;
            // aliveParty drops by one.
            if ((!party[this.targetIndex].dead) && (GameCanvas.characterStats[party[this.targetIndex].roleId][0] <= 0))
            {
              party[this.targetIndex].posX = partyPositions[this.targetIndex][0];
              party[this.targetIndex].posY = partyPositions[this.targetIndex][1];
              GameCanvas.characterStats[party[this.targetIndex].roleId][0] = 0;
              party[this.targetIndex].dead = true;
              party[this.targetIndex].setAction(6);
              this.aliveParty -= 1;
            }

          }
          else
          {
            party[this.targetIndex].asleep = false;
          }
          // Living targets switch to the hurt action 5.
          if (!party[this.targetIndex].dead)
          {
            party[this.targetIndex].setAction(5);
          }

        }

        // A heal adds step on early frames and the remainder later, clamped to max HP (stat 6).
        if (this.isHealing)
        {
          if (this.timer < 8)
          {
            GameCanvas.characterStats[party[this.targetIndex].roleId][0] += step;
          }
          else {
            GameCanvas.characterStats[party[this.targetIndex].roleId][0] += dmg - step * 7;
          }
          if (GameCanvas.characterStats[party[this.targetIndex].roleId][0] > GameCanvas.characterStats[party[this.targetIndex].roleId][6])
          {
            GameCanvas.characterStats[party[this.targetIndex].roleId][0] = GameCanvas.characterStats[party[this.targetIndex].roleId][6];
          }

        }

        // When nobody is left the battle ends. victory stays false, so settleBattle takes the
        // defeat path.
        if (this.aliveParty <= 0)
        {
          this.aliveParty = 0;

          this.battleOver = true;

          return;
        }
        if (!this.targetsAll)
          return;
      }
    }

    /**
     * Sets up the animation for a skill. It computes the damage when the skill heals or hits,
     * drops cached effect files, releases the previous effect sprites, finds the target point,
     * then builds the sprites and animLimit. Callers set state 7 or 13 first, because sceneState
     * 13 marks an enemy caster.
     */
    void prepareSkillEffect(int skill)
    {
      // Both branches pass side 1 for an enemy caster and side 0 for a party caster. A buff with
      // neither flag leaves damage unchanged.
      if (this.isDamaging)
      {
        int side = 0;
        if (sceneState == 13)
          side = 1;
        computeDamage(side, true);
      }
      else if (this.isHealing)
      {
        int side = 0;
        if (sceneState == 13)
          side = 1;
        computeDamage(side, true);
      }
      // Every effect's image and animation are removed from imageCache by their /action/ path
      // before the new sprites are created.
      for (int idx = 0; idx < EffectSprite.animFiles.length; idx++)
      {
        GameCanvas.imageCache.remove(new StringBuffer().append("/action/").append(EffectSprite.imageFiles[idx]).append(".p").toString());
        GameCanvas.imageCache.remove(new StringBuffer().append("/action/").append(EffectSprite.animFiles[idx]).append(".an").toString());
      }
      // Sprites from the previous skill are released before new ones are made.
      if (this.effect != null)
      {
        this.effect.release();
        this.effect = null;
      }
      if (this.effectGroup != null)
      {
        for (int idx = 0; idx < this.effectGroup.length; idx++)
        {
          this.effectGroup[idx].release();
        }
        this.effectGroup = null;
      }
      // An all-target skill is anchored at slot 0.
      if (this.targetsAll)
        this.targetIndex = 0;
      int x;
      int y;
      // Anchor point: an enemy's own-side skill uses that enemy, raised by its hit box height, and
      // an enemy's attack uses the member's home point. A party own-side skill uses the member,
      // raised likewise, and a party attack uses the enemy's home point.
      if (sceneState == 13)
      {
        if (this.targetsOwnSide)
        {
          Combatant target = this.enemies[this.targetIndex];
          x = enemyPositions[this.targetIndex][0];
          y = enemyPositions[this.targetIndex][1] - target.animData.frames[0].hitBox.height;
        }
        else
        {
          x = partyPositions[this.targetIndex][0];
          y = partyPositions[this.targetIndex][1];
        }
      }
      else if (this.targetsOwnSide)
      {
        Combatant target = party[this.targetIndex];
        x = partyPositions[this.targetIndex][0];
        y = partyPositions[this.targetIndex][1] - target.animData.frames[0].hitBox.height;
      }
      else
      {
        x = enemyPositions[this.targetIndex][0];
        y = enemyPositions[this.targetIndex][1];
      }
      switch (skill)
      {
      // These skills put one sprite on each of the three slots of the side being hit: enemy slots
      // in state 7, party slots otherwise. drawActionEffects later shows only the slots with a
      // living combatant.
      case 0:
      case 5:
      case 12:
      case 15:
      case 19:
      case 24:
      case 27:
        this.effectGroup = new EffectSprite[3];
        for (int idx = 0; idx < 3; idx++)
        {
          this.effectGroup[idx] = new EffectSprite(skill, 0);
          this.effectGroup[idx].action = 0;
          if (sceneState == 7)
          {
            this.effectGroup[idx].posX = enemyPositions[idx][0];
            this.effectGroup[idx].posY = enemyPositions[idx][1];
          }
          else
          {
            this.effectGroup[idx].posX = partyPositions[idx][0];
            this.effectGroup[idx].posY = partyPositions[idx][1];
          }
        }
        // animLimit is the last frame index of action 0 of the first group sprite.
        this.animLimit = (this.effectGroup[0].animData.actions[0].frameCount - 1);
        break;
      case 1:
        // The single sprite is offset 5 pixels right and 20 down from the anchor.
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
        this.effect.action = 0;
        this.effect.posX = (x + 5);
        this.effect.posY = (y + 20);
        break;
      case 2:
      case 3:
      case 7:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 25:
      case 28:
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
        this.effect.action = 0;
        this.effect.posX = x;
        this.effect.posY = y;
        break;
      case 4:
        // Skill 4 places its group on the caster's own side: enemy slots when an enemy casts
        // (state 13), party slots otherwise.
        this.effectGroup = new EffectSprite[3];
        for (int idx = 0; idx < 3; idx++)
        {
          this.effectGroup[idx] = new EffectSprite(skill, 0);
          this.effectGroup[idx].action = 0;
          if (sceneState == 13)
          {
            this.effectGroup[idx].posX = enemyPositions[idx][0];
            this.effectGroup[idx].posY = enemyPositions[idx][1];
          }
          else
          {
            this.effectGroup[idx].posX = partyPositions[idx][0];
            this.effectGroup[idx].posY = partyPositions[idx][1];
          }
        }
        this.animLimit = (this.effectGroup[0].animData.actions[0].frameCount - 1);
        break;
      case 6:
        // Skill 6 runs for a fixed 44 ticks. Its sprite starts 60 pixels above the acting member,
        // and updateEffects moves it toward the target.
        if (this.effect == null)
          this.effect = new EffectSprite(6, 0);
        this.animLimit = 44;
        this.effect.posX = partyPositions[this.actorIndex][0];
        this.effect.posY = (partyPositions[this.actorIndex][1] - 60);
        this.originX = x;
        this.originY = y;
        break;
      case 8:
        // animLimit comes from action 1, the action updateEffects switches to after five ticks.
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.animLimit = (this.effect.animData.actions[1].frameCount - 1);
        this.effect.action = 0;
        // Placed 30 pixels right of enemy slot 0, whatever the target.
        this.effect.posX = (enemyPositions[0][0] + 30);
        this.effect.posY = enemyPositions[0][1];
        break;
      case 9:
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
        this.effect.action = 0;
        // Fixed at the screen point (120, 140).
        this.effect.posX = 120;
        this.effect.posY = 140;
        break;
      case 10:
        // Skill 10 shows a caster sprite above the acting member, then a second sprite at each
        // enemy slot; the animLimit of 3 set here is replaced by 5 below.
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.animLimit = 3;
        this.effect.posX = partyPositions[this.actorIndex][0];
        this.effect.posY = (partyPositions[this.actorIndex][1] - 30);
        this.effectGroup = new EffectSprite[3];
        for (int idx = 0; idx < 3; idx++)
        {
          this.effectGroup[idx] = new EffectSprite(skill, 1);
          this.effectGroup[idx].posX = (enemyPositions[idx][0] + 40);
          this.effectGroup[idx].posY = (enemyPositions[idx][1] - 10);
        }
        this.animLimit = 5;
        break;
      case 11:
        // Skill 11 starts at the acting enemy's slot, then plays a sprite on every enemy slot.
        // updateEffects lowers animLimit from 13 to 4 when the second phase starts.
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.effect.posX = enemyPositions[this.actorIndex][0];
        this.effect.posY = enemyPositions[this.actorIndex][1];
        this.effectGroup = new EffectSprite[3];
        for (int idx = 0; idx < 3; idx++)
        {
          this.effectGroup[idx] = new EffectSprite(skill, 1);
          this.effectGroup[idx].posX = enemyPositions[idx][0];
          this.effectGroup[idx].posY = enemyPositions[idx][1];
        }
        this.animLimit = 13;
        break;
      case 13:
        // Skill 13 loads another animation into the main sprite, then builds nine group sprites:
        // one per enemy slot and six at fixed screen points.
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.effect.load("feixie1", "m14_1", null);
        this.effect.posX = 120;
        this.effect.posY = 160;
        this.effectGroup = new EffectSprite[9];
        for (int idx = 0; idx < 3; idx++)
        {
          this.effectGroup[idx] = new EffectSprite(skill, 0);
          this.effectGroup[idx].posX = enemyPositions[idx][0];
          this.effectGroup[idx].posY = enemyPositions[idx][1];
        }
        this.effectGroup[3] = new EffectSprite(skill, 0);
        this.effectGroup[3].posX = 120;
        this.effectGroup[3].posY = 160;
        this.effectGroup[4] = new EffectSprite(skill, 0);
        this.effectGroup[4].posX = 60;
        this.effectGroup[4].posY = 220;
        this.effectGroup[5] = new EffectSprite(skill, 0);
        this.effectGroup[5].posX = 170;
        this.effectGroup[5].posY = 85;
        this.effectGroup[6] = new EffectSprite(skill, 0);
        this.effectGroup[6].posX = 140;
        this.effectGroup[6].posY = 135;
        this.effectGroup[7] = new EffectSprite(skill, 0);
        this.effectGroup[7].posX = 200;
        this.effectGroup[7].posY = 200;
        this.effectGroup[8] = new EffectSprite(skill, 0);
        this.effectGroup[8].posX = 100;
        this.effectGroup[8].posY = 200;
        this.animLimit = 9;
        break;
      case 14:
      case 26:
        // Skills 14 and 26 share effect 14, placed 56 pixels right of and 30 above the middle slot
        // on the side being hit: enemy slot 1 in state 7, party slot 1 otherwise.
        if (this.effect == null)
          this.effect = new EffectSprite(14, 0);
        this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
        this.originX = x;
        this.originY = y;
        if (sceneState == 7)
        {
          this.effect.posX = (enemyPositions[1][0] + 56);
          this.effect.posY = (enemyPositions[1][1] - 30);
          break;
        }
        this.effect.posX = (partyPositions[1][0] + 56);
        this.effect.posY = (partyPositions[1][1] - 30);
        break;
      case 23:
        if (this.effect == null)
          this.effect = new EffectSprite(skill, 0);
        this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
        this.effect.action = 0;
        // Offset 20 pixels right of and 20 above the anchor.
        this.effect.posX = (x + 20);
        this.effect.posY = (y - 20);
        break;
      default:
        break;
      }
    }

    /**
     * Steps the current skill's animation by one tick. Each branch copies the last stepped frame
     * into timer, and updateBattleTick adds 1 after this call, so timer passes animLimit once the
     * frame reaches it and endAction runs.
     */
    private void updateEffects()
    {
      switch (this.currentSkill)
      {
      case 0:
      case 4:
      case 5:
      case 12:
      case 15:
      case 19:
      case 24:
      case 27:
        // Group sprites stop at animLimit; timer ends up holding the frame of the last sprite
        // still moving.
        for (int idx = 0; idx < 3; idx++)
        {
          if (this.effectGroup[idx].frame >= this.animLimit)
            continue;
          if (this.effectGroup[idx].frameTick < this.effectGroup[idx].frameDelay)
            this.effectGroup[idx].frameTick += 1;
          else
          {
            this.effectGroup[idx].frameTick = 0;
            this.effectGroup[idx].frame += 1;
          }
          this.timer = this.effectGroup[idx].frame;
        }

        break;
      case 1:
      case 2:
      case 3:
      case 7:
      case 9:
      case 14:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 25:
      case 26:
      case 28:
        if (this.effect.frame < this.animLimit)
        {
          if (this.effect.frameTick < this.effect.frameDelay)
            this.effect.frameTick += 1;
          else
          {
            this.effect.frameTick = 0;
            this.effect.frame += 1;
          }
          this.timer = this.effect.frame;
        }
        break;
      case 6:
        // Skill 6 ignores frame delays and runs on the tick count. At timer 20 it jumps 50 pixels
        // up and switches to action 1, at 31 to action 3 and at 42 to action 2, ending after 44.
        this.effect.frame += 1;
        if (this.timer == 20)
        {
          this.effect.posY -= 50;

          this.effect.setAction(1);
        }

        if (this.timer == 31)
          this.effect.setAction(3);
        if (this.timer == 42)
        {
          this.effect.setAction(2);
        }

        if (this.effect.action != 1)
          break;
        // During action 1 the sprite moves an eleventh of the remaining offset each tick, toward a
        // point 55 pixels left of and 25 below the target. Example: 110 pixels still to go gives a
        // step of 10.
        this.moveStepX = ((enemyPositions[this.targetIndex][0] - this.effect.posX - 55) / 11);
        this.moveStepY = ((enemyPositions[this.targetIndex][1] - this.effect.posY + 25) / 11);
        this.effect.posX += this.moveStepX;
        this.effect.posY += this.moveStepY;
        break;
      case 8:
        // On its sixth tick skill 8 restarts from frame 0 in action 1.
        if (this.hitCounter == 5)
        {
          this.effect.frame = 0;
          this.effect.setAction(1);
        }
        if (this.effect.frame < this.animLimit)
        {
          if (this.effect.frameTick < this.effect.frameDelay)
            this.effect.frameTick += 1;
          else
          {
            this.effect.frameTick = 0;
            this.effect.frame += 1;
          }
          this.timer = this.effect.frame;
        }
        this.hitCounter += 1;
        break;
      case 10:
        // Skill 10: the caster sprite plays for the first three ticks, then the group sprites. At
        // subTick 15 the group rewinds to frame 0 and plays again.
        if (this.subTick < 3)
        {
          if (this.effect.frame < this.animLimit)
          {
            if (this.effect.frameTick < this.effect.frameDelay)
              this.effect.frameTick += 1;
            else
            {
              this.effect.frameTick = 0;
              this.effect.frame += 1;
            }
            this.timer = this.effect.frame;
          }
        }
        else {
          for (int idx = 0; idx < 3; idx++)
          {
            if (this.effectGroup[idx].frame >= this.animLimit)
              continue;
            if (this.effectGroup[idx].frameTick < this.effectGroup[idx].frameDelay)
              this.effectGroup[idx].frameTick += 1;
            else
            {
              this.effectGroup[idx].frameTick = 0;
              this.effectGroup[idx].frame += 1;
            }
            this.timer = this.effectGroup[idx].frame;
          }

        }

        if (this.subTick == 15)
        {
          for (int idx = 0; idx < 3; idx++)
          {
            this.effectGroup[idx].frame = 0;
          }
        }
        this.subTick += 1;
        break;
      case 11:
        // Skill 11: the caster sprite plays up to frame 7 for 26 ticks, then the group plays up to
        // frame 4, with animLimit set to 4 on tick 26 to match.
        if (this.phaseCounter == 26)
          this.animLimit = 4;
        if (this.phaseCounter < 26)
        {
          if (this.effect.frame < 7)
          {
            if (this.effect.frameTick < this.effect.frameDelay)
              this.effect.frameTick += 1;
            else
            {
              this.effect.frameTick = 0;
              this.effect.frame += 1;
            }
            this.timer = this.effect.frame;
          }
        }
        else
        {
          for (int idx = 0; idx < 3; idx++)
          {
            if (this.effectGroup[idx].frame >= 4)
              continue;
            if (this.effectGroup[idx].frameTick < this.effectGroup[idx].frameDelay)
              this.effectGroup[idx].frameTick += 1;
            else
            {
              this.effectGroup[idx].frameTick = 0;
              this.effectGroup[idx].frame += 1;
            }
            this.timer = this.effectGroup[idx].frame;
          }

        }

        this.phaseCounter += 1;
        break;
      case 13:
        // Skill 13 uses fixed delays. For 20 ticks the main sprite advances every third tick up to
        // frame 8, then all nine group sprites advance every fourth tick up to frame 4.
        if (this.phase < 20)
        {
          if (this.effect.frame < 8)
          {
            if (this.effect.frameTick < 2)
              this.effect.frameTick += 1;
            else
            {
              this.effect.frameTick = 0;
              this.effect.frame += 1;
            }
            this.timer = this.effect.frame;
          }
        }
        else {
          for (int idx = 0; idx < 9; idx++)
          {
            if (this.effectGroup[idx].frame >= 4)
              continue;
            if (this.effectGroup[idx].frameTick < 3)
              this.effectGroup[idx].frameTick += 1;
            else
            {
              this.effectGroup[idx].frameTick = 0;
              this.effectGroup[idx].frame += 1;
            }
            this.timer = this.effectGroup[idx].frame;
          }

        }

        this.phase += 1;
      }
    }

    /**
     * Ends a skill effect in state 7 or 13. It clears the effect counters and screen flags, then
     * moves on to the damage numbers or, for a buff, ends the turn.
     */
    void endAction(int kind)
    {
      this.subTick = 0;
      this.phaseCounter = 0;
      this.spareCounter = 0;
      this.hitCounter = 0;
      this.phase = 0;
      this.timer = 0;
      if (sceneState == 13)
      {
        if (this.targetsOwnSide)
        {
          Combatant target = this.enemies[this.targetIndex];
        }
        else
        {
          Combatant target = party[this.targetIndex];
        }
      }
      else if (this.targetsOwnSide)
      {
        Combatant target = party[this.targetIndex];
      }
      else
      {
        Combatant target = this.enemies[this.targetIndex];
      }
      // The screen offset and colour flags set during the effect are cleared before the next state
      // draws.
      this.backgroundOffset = 0;
      resetFlags();
      switch (kind)
      {
      // After a party skill, a heal shows the party numbers and a hit
      // shows the enemy numbers. A plain buff ends the turn and clears the actor's gauge.
      case 7:
        if (this.isHealing)
        {
          setState((byte)9);
        }
        else if (this.isDamaging)
        {
          setState((byte)8);
        }
        else {
          this.partyGauge[this.actorIndex] = 0;
          setState((byte)0);
        }
        break;
      case 13:
        // For an enemy caster, a heal shows the enemy numbers (8), and a hit or skill 22 shows the
        // party numbers (9). Anything else clears the enemy's gauge and returns to 0.
        if (this.isHealing)
        {
          setState((byte)8);
        }
        else if ((this.isDamaging) || (this.currentSkill == 22))
          setState((byte)9);
        else {
          this.enemyGauge[this.actorIndex] = 0;
          setState((byte)0);
        }
        break;
      default:
        break;
      }
    }

    /**
     * Draws the current skill's sprites in state 7 or 13. By default it replaces the scene with a
     * black fill during the effect; resetFlags in endAction brings the background back.
     */
    private void drawActionEffects(Graphics graphics, int kind)
    {
      this.clearBackground = true;
      this.blackBackground = true;
      switch (this.currentSkill)
      {
      case 0:
      case 5:
      case 12:
      case 15:
      case 19:
      case 24:
      case 27:
        // Group skills draw a sprite only at slots whose combatant is alive. The loop bounds
        // assume three or fewer combatants per side, matching the three entries in effectGroup.
        if (sceneState == 7)
        {
          for (int idx = 0; idx < this.enemyCount; idx++)
          {
            if (!this.enemies[idx].dead)
              this.effectGroup[idx].draw(graphics);
          }
        }
        else
        {
          for (int idx = 0; idx < party.length; idx++)
          {
            if (!party[idx].dead)
              this.effectGroup[idx].draw(graphics);
          }
        }
        break;
      case 4:
        // Skill 4 draws on the caster's own side, matching prepareSkillEffect.
        if (sceneState == 13)
        {
          for (int idx = 0; idx < this.enemyCount; idx++)
          {
            if (!this.enemies[idx].dead)
              this.effectGroup[idx].draw(graphics);
          }
        }
        else
        {
          for (int idx = 0; idx < party.length; idx++)
          {
            if (!party[idx].dead)
              this.effectGroup[idx].draw(graphics);
          }
        }
        break;
      case 1:
      case 2:
      case 3:
      case 6:
      case 7:
      case 8:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 25:
      case 28:
        this.effect.draw(graphics);
        break;
      case 9:
        this.effect.draw(graphics);
        // alternate the screen tint while the effect plays
        if (this.timer > 2)
        {
          // After frame 2 the fill alternates: black on even frames, blue on odd ones.
          this.clearBackground = true;
          if (this.timer % 2 == 0)
          {
            this.blackBackground = true;
            this.tintBlue = false;
          }
          else
          {
            this.tintBlue = true; this.blackBackground = false;
          }
        }
        break;
      case 10:
        // Skill 10 draws the caster sprite for three ticks, then the group on the side being hit.
        if (this.subTick < 3)
        {
          this.effect.draw(graphics);
        }
        else {
          if (sceneState == 7)
          {
            for (int idx = 0; idx < this.enemyCount; idx++)
            {
              if (!this.enemies[idx].dead)
                this.effectGroup[idx].draw(graphics);
            }
          }
          else
          {
            for (int idx = 0; idx < party.length; idx++)
            {
              if (!party[idx].dead)
                this.effectGroup[idx].draw(graphics);
            }
          }
        }

        break;
      case 11:
        if (this.phaseCounter < 26)
        {
          this.effect.draw(graphics);
        }
        else {
          if (sceneState == 7)
          {
            for (int idx = 0; idx < this.enemyCount; idx++)
            {
              if (!this.enemies[idx].dead)
                this.effectGroup[idx].draw(graphics);
            }
          }
          else
          {
            for (int idx = 0; idx < party.length; idx++)
            {
              if (!party[idx].dead)
                this.effectGroup[idx].draw(graphics);
            }
          }
        }

        break;
      case 13:
        // Skill 13 keeps the battle background visible. In its second phase it draws the six fixed
        // sprites whether or not the enemies live.
        this.clearBackground = false;
        this.blackBackground = false;
        if (this.phase < 20)
        {
          this.effect.draw(graphics);
        }
        else {
          for (int idx = 0; idx < this.enemyCount; idx++)
          {
            if (!this.enemies[idx].dead)
              this.effectGroup[idx].draw(graphics);
          }
          this.effectGroup[3].draw(graphics);
          this.effectGroup[4].draw(graphics);
          this.effectGroup[5].draw(graphics);
          this.effectGroup[6].draw(graphics);
          this.effectGroup[7].draw(graphics);
          this.effectGroup[8].draw(graphics);
        }

        break;
      case 14:
      case 26:
        this.blackBackground = true;
        this.clearBackground = true;
        this.effect.draw(graphics);
        break;
      default:
        break;
      }
    }

    /**
     * Draws the party status panels along the bottom from y 252, with level, HP, MP and rage taken
     * from characterStats. Panels are 50 pixels apart and 130 wide, so they overlap, and drawing
     * from the last slot down to slot 0 puts the front panel on top.
     */
    void drawPartyOrder(Graphics graphics)
    {
      int rowY = 252;
      // keep the acting member in front
      if ((sceneState == 1) && (this.partyOrder[0] != party[this.actorIndex].roleId))
      {
        // Example: partyOrder 0, 1, 2 with the acting member's role 2 becomes 2, 1, 0; only those
        // two entries are swapped.
        int found = 0;
        for (int pos = 0; pos < this.partyOrder.length; pos++)
        {
          if (this.partyOrder[pos] == party[this.actorIndex].roleId)
          {
            found = pos;
          }
        }
        int tmp = this.partyOrder[found];
        this.partyOrder[found] = this.partyOrder[0];
        this.partyOrder[0] = tmp;
      }
      for (int slot = this.partyOrder.length - 1; slot > -1; slot--)
      {
        int x = 50 * slot;
        drawOrnateFrameBox(graphics, x + 8, rowY, 130, 68);
        Draw.drawImage(graphics, this.roleHeads[this.partyOrder[slot]], x + 15, rowY + 7, 0);
        Draw.drawRegion(graphics, frameImage, 0, 0, 47, 46, 0, x, rowY - 8);
        Draw.drawRegion(graphics, this.roleNames, this.partyOrder[slot] * 30, 0, 30, this.roleNames.getHeight(), 0, x + 62, rowY + 7);
        Draw.drawRegion(graphics, this.roleNames, 120, 0, 19, this.roleNames.getHeight(), 0, x + 95, rowY + 7);
        // Stat 8 is drawn beside the role name as the level, then HP over max (stats 0 and 6), MP
        // over max (1 and 7) and rage (5). The HP and MP calls return the width drawn, which
        // places the separator and the maximum.
        GameCanvas.drawSmallNumber(graphics, this.numberFont, GameCanvas.characterStats[this.partyOrder[slot]][8], x + 117, rowY + 10, 4);
        Draw.drawRegion(graphics, this.stateIcons, 0, 0, 22, 10, 0, x + 62, rowY + 22);
        int hpWidth = GameCanvas.drawSmallNumber(graphics, this.numberFont, GameCanvas.characterStats[this.partyOrder[slot]][0], x + 87, rowY + 24, 5);
        Draw.drawImage(graphics, this.separatorIcon, x + 87 + hpWidth, rowY + 23, 0);
        GameCanvas.drawSmallNumber(graphics, this.numberFont, GameCanvas.characterStats[this.partyOrder[slot]][6], x + 87 + hpWidth + 5, rowY + 24, 5);
        Draw.drawRegion(graphics, this.stateIcons, 0, 10, 22, 11, 0, x + 62, rowY + 35);
        int mpWidth = GameCanvas.drawSmallNumber(graphics, this.numberFont, GameCanvas.characterStats[this.partyOrder[slot]][1], x + 87, rowY + 35, 5);
        Draw.drawImage(graphics, this.separatorIcon, x + 87 + mpWidth, rowY + 35, 0);
        GameCanvas.drawSmallNumber(graphics, this.numberFont, GameCanvas.characterStats[this.partyOrder[slot]][7], x + 87 + mpWidth + 5, rowY + 35, 5);
        Draw.drawRegion(graphics, this.stateIcons, 0, 21, 22, 11, 0, x + 62, rowY + 48);
        GameCanvas.drawSmallNumber(graphics, this.numberFont, GameCanvas.characterStats[this.partyOrder[slot]][5], x + 88, rowY + 48, 5);
        // Every panel except the front one gets an extra fill drawn over it.
        if (slot != 0)
        {
          Draw.fillRect(graphics, 1140850688, x + 8, rowY, 130, 68);
        }
      }
    }

    /**
     * Draws the turn-order bar from x 5 to 160, with a marker for each living combatant at its
     * gauge position.
     */
    void drawTopBar(Graphics graphics)
    {
      int left = 5; int right = 160;
      Draw.drawRegion(graphics, this.scheduleBar, 0, 0, this.scheduleBar.getWidth(), 16, 0, left, 10);
      Draw.drawRegion(graphics, this.scheduleBar, 0, 0, this.scheduleBar.getWidth(), 16, 2, right - this.scheduleBar.getWidth(), 10);
      int tailWidth = 0;
      // The middle is filled in 3-pixel slices, the last one cut to fit. Example: a 24-pixel end
      // piece leaves 107 pixels, giving 35 full slices and a 2-pixel tail, 36 slices in all.
      int segments = (right - left - this.scheduleBar.getWidth() * 2) / 3;
      if (segments * 3 < right - left - this.scheduleBar.getWidth() * 2)
      {
        tailWidth = right - left - this.scheduleBar.getWidth() * 2 - segments * 3;
        segments++;
      }
      for (int seg = 0; seg < segments; seg++)
      {
        if ((seg == segments - 1) && (tailWidth != 0))
        {
          Draw.drawRegion(graphics, this.scheduleBar, 24, 16, tailWidth, 5, 0, left + this.scheduleBar.getWidth() + seg * 3, 17);
        }
        else {
          Draw.drawRegion(graphics, this.scheduleBar, 24, 16, 3, 5, 0, left + this.scheduleBar.getWidth() + seg * 3, 17);
        }
      }
      // Enemy markers use a different icon for each slot and sit at y 5; party markers share one
      // icon at y 22. A gauge of 300 puts a marker 100 pixels past its zero position.
      for (int slot = 0; slot < this.enemyCount; slot++)
      {
        if (this.enemies[slot].dead) {
          continue;
        }
        switch (slot) {
        case 0:
          Draw.drawRegion(graphics, this.scheduleBar, 0, 28, 12, 12, 0, left + this.scheduleBar.getWidth() - 5 + 100 * this.enemyGauge[slot] / 300, 5);
          break;
        case 1:
          Draw.drawRegion(graphics, this.scheduleBar, 0, 16, 12, 12, 0, left + this.scheduleBar.getWidth() - 5 + 100 * this.enemyGauge[slot] / 300, 5);
          break;
        case 2:
          Draw.drawRegion(graphics, this.scheduleBar, 12, 16, 12, 12, 0, left + this.scheduleBar.getWidth() - 5 + 100 * this.enemyGauge[slot] / 300, 5);
        }
      }

      for (int slot = 0; slot < party.length; slot++)
      {
        if (party[slot].dead)
        {
          continue;
        }
        Draw.drawRegion(graphics, this.scheduleBar, 12, 28, 12, 12, 0, left + this.scheduleBar.getWidth() - 5 + 100 * this.partyGauge[slot] / 300, 22);
      }
    }

    // side 1 means an enemy is acting
    void computeDamage(int side, boolean useSkill)
    {
      // side 1 rolls against the party, taking the skill power or healAmount, or an enemy
      // physical hit. side 0 is the player acting.
      if (side == 1)
      {
        // An enemy skill stores the raw amount: healAmount for a heal, or the skill's power for a
        // hit. The health drawers scale it later.
        useSkillDamage = false;
        if (useSkill)
        {
          useSkillDamage = true;
          if (this.isHealing)
            this.damage = this.healAmount;
          else if (this.isDamaging)
            this.damage = getSkillPower(this.currentSkill);
        }
        else
        {
          // Enemy physical hit: the member's defence is scaled by 90 to 100 percent, since
          // nextInt() % 6 runs from -5 to 5.
          int defense = GameCanvas.characterStats[party[this.targetIndex].roleId][3] * (95 + GameCanvas.random.nextInt() % 6) / 100;
          // When the enemy's slot index equals the member's, defence is raised by a quarter.
          if (this.actorIndex == this.targetIndex)
            defense += defense / 4;
          // The enemy's attack is scaled by 91 to 109 percent. Example: attack 60 and defence 20
          // at the middle factors give 60 - 19 = 41.
          this.damage = (this.enemies[this.actorIndex].stats[2] * (100 + GameCanvas.random.nextInt() % 10) / 100 - defense);
        }
        // Damage of 0 or less becomes 10 plus nextInt() % 10, which is 1 to 19.
        if (this.damage <= 0)
          this.damage = (GameCanvas.random.nextInt() % 10 + 10);
      }
      else
      {
        useSkillDamage = false;
        if (useSkill)
        {
          // A party skill stores its power; the health drawers apply the stats on each frame.
          this.damage = getSkillPower(this.currentSkill);
          useSkillDamage = true;
        }
        else
        {
          // Plain attack: the critical is rolled first, then the attack is scaled by 91 to 109
          // percent and the enemy's defence by 90 to 100 percent. Example: attack 50 and defence
          // 20, at 100 and 95 percent, give 50 - 19 = 31.
          rollCritical();
          this.damage = (GameCanvas.characterStats[party[this.actorIndex].roleId][2] * (100 + GameCanvas.random.nextInt() % 10) / 100
            - this.enemies[this.targetIndex].stats[3] * (95 + GameCanvas.random.nextInt() % 6) / 100);
          if (this.damage <= 0)
            this.damage = (GameCanvas.random.nextInt() % 10 + 10);
          // A critical adds four fifths, so 31 becomes 55; critMode then triples it to 165.
          if (this.criticalHit)
            this.damage += this.damage * 4 / 5;
          if (this.critMode)
            this.damage *= 3;
        }
      }
    }

    void loadActionFlags()
    {
      // The flags are cleared first so that an earlier action's flags cannot carry into this
      // skill.
      this.targetsOwnSide = false;
      this.isHealing = false;
      this.isDamaging = false;
      this.actionKind = ((byte)getSkillData(this.currentSkill, 2));
      // Action kind from skill column 2. 0 sets no flag. 1 sets isDamaging. 2 and above set
      // targetsOwnSide, and 2 also sets isHealing.
      if (this.actionKind < 2)
      {
        if (this.actionKind == 1)
          this.isDamaging = true;
      }
      else
      {
        this.targetsOwnSide = true;
        if (this.actionKind == 2)
          this.isHealing = true;
      }
      // A scope column (3) of 2 means every combatant on the target side.
      this.targetsAll = (getSkillData(this.currentSkill, 3) == 2);
    }

    /**
     * Reads the given column of the skill's skillData row. Both indexes must be valid, since no
     * range check is made.
     */
    static int getSkillData(int skill, int column)
    {
      return skillData[skill][column];
    }

    /**
     * Column 4 is the magic cost, checked against and taken from stat 1.
     */
    int getSkillMpCost(int skill)
    {
      return getSkillData(skill, 4);
    }

    /**
     * Column 8 is the rage cost, checked against and taken from stat 5.
     */
    int getSkillRageCost(int skill)
    {
      return getSkillData(skill, 8);
    }

    /**
     * Column 5 is the power that computeDamage stores for skills.
     */
    int getSkillPower(int skill)
    {
      return getSkillData(skill, 5);
    }

    /**
     * Runs when a member's turn starts. Slots 0 to 2 are timed buffs on stats 2, 3 and 10: each
     * counts down, and at 0 its value is taken back off the stat and zeroed. Slots 3 to 6 drive
     * the paralysed, stunned, asleep and confused flags: a positive counter sets the flag and
     * counts down, and 0 clears it.
     */
    void tickPartyStatus(int member)
    {
      for (int slot = 0; slot < 7; slot++)
      {
        if (slot < 3)
        {
          if (party[member].statusTurns[slot] > 0)
            party[member].statusTurns[slot] -= 1;
          // Slot 2 maps to stat 10 through 8 + 2. Once the counter is zero, buffValues is 0 too,
          // so later turns subtract nothing.
          if (party[member].statusTurns[slot] == 0)
          {
            int statIdx;
            if (slot == 2)
              statIdx = 8;
            else
              statIdx = slot;
            GameCanvas.characterStats[party[member].roleId][statIdx + 2] -= party[member].buffValues[slot];
            party[member].buffValues[slot] = 0;
          }
        }
        else if (party[member].statusTurns[slot] > 0)
        {
          // Example: a counter of 2 keeps the flag set on this turn and the next; the third turn
          // clears it.
          party[member].statusTurns[slot] -= 1;
          switch (slot)
          {
          case 3:
            party[member].paralyzed = true;
            break;
          case 4:
            party[member].stunned = true;
            break;
          case 5:
            party[member].asleep = true;
            break;
          case 6:
            party[member].confused = true;
            break;
          default:
            break;
          }
        }
        else
        {
          switch (slot)
          {
          case 3:
            party[member].paralyzed = false;
            break;
          case 4:
            party[member].stunned = false;
            break;
          case 5:
            party[member].asleep = false;
            break;
          case 6:
            party[member].confused = false;
            break;
          default:
            break;
          }
        }
      }
    }

    /**
     * Enemy version of tickPartyStatus, working on the Combatant's own stats. Here a buff counter
     * is decremented while positive, and its value is removed on a turn when the counter is
     * already 0, one turn later than for members.
     */
    void tickEnemyStatus(int member)
    {
      for (int slot = 0; slot < 7; slot++)
      {
        if (slot < 3)
        {
          if (this.enemies[member].statusTurns[slot] > 0)
          {
            this.enemies[member].statusTurns[slot] -= 1;
          }
          else
          {
            this.enemies[member].stats[slot == 2 ? 10 : slot + 2] -= this.enemies[member].buffValues[slot];
            this.enemies[member].buffValues[slot] = 0;
          }
        }
        else if (this.enemies[member].statusTurns[slot] > 0)
        {
          this.enemies[member].statusTurns[slot] -= 1;
          switch (slot)
          {
          case 3:
            this.enemies[member].paralyzed = true;
            break;
          case 4:
            this.enemies[member].stunned = true;
            break;
          case 5:
            this.enemies[member].asleep = true;
            break;
          case 6:
            this.enemies[member].confused = true;
            break;
          default:
            break;
          }
        }
        else
        {
          switch (slot)
          {
          case 3:
            this.enemies[member].paralyzed = false;
            break;
          case 4:
            this.enemies[member].stunned = false;
            break;
          case 5:
            this.enemies[member].asleep = false;
            break;
          case 6:
            this.enemies[member].confused = false;
            break;
          default:
            break;
          }
        }
      }
    }

    /**
     * Drops the three battle menus and the Draw cache; called on escape, after a failed escape and
     * when leaving the battle.
     */
    void clearBattleUi()
    {
      this.skillMenu = null;
      this.commandMenu = null;
      this.itemMenu = null;
      Draw.clearCache();
    }

    /**
     * Sets targetIndex to the first living combatant of the chosen side, starting from slot 0. At
     * least one must be alive, because the search keeps wrapping until it finds one.
     */
    void selectNextTarget(boolean enemySide)
    {
      int searching = 1;
      int idx = 0;
      Combatant[] list;
      if (enemySide)
        list = this.enemies;
      else
        list = party;
      while (searching != 0)
      {
        if (!list[idx].dead)
        {
          this.targetIndex = idx;
          searching = 0;
          continue;
        }
        idx++;
        if (enemySide)
        {
          if (idx > this.enemyCount - 1)
            idx = 0;
          continue;
        }
        if (idx > party.length - 1)
          idx = 0;
      }
    }

    /**
     * Handles input for the interactive states, alongside the per-tick logic in updateBattleTick.
     * The back key also cancels auto attack here, in any state.
     */
    void updateBattle()
    {
      if ((this.autoAttacking) && (GameCanvas.isBackPressed()))
      {
        this.autoAttacking = false;
      }
      switch (sceneState)
      {
      case 1:
        if ((this.commandMenu != null) && (this.commandMenu.active))
          this.commandMenu.updateWheel();
        break;
      case 2:
        if (!this.targetsOwnSide)
        {
          moveCursor(this.enemies);
        }
        else
        {
          moveCursor(party);
        }
        break;
      case 6:
        updateSkillMenu();
        break;
      case 14:
        updateBattleDialog();
        break;
      case 15:
        // In the result state each call drops timer to the next page boundary below it: 55 becomes
        // 40, 30 becomes 20 and 10 becomes 0. updateResult reads these values as the next page or
        // the end.
        if (this.timer > 40)
          this.timer = 40;
        else if (this.timer > 20)
          this.timer = 20;
        else if (this.timer > 0)
          this.timer = 0;
        break;
      case 18:
        updateItemUse();
        break;
      default:
        break;
      }
    }

    /**
     * Item menu: back returns to the command wheel, the list follows the keys, and confirming
     * applies the highlighted usable item or opens target choice for it.
     */
    void updateItemUse()
    {
      if (GameCanvas.isBackPressed())
      {
        clearCurrentItem();
        setState((byte)1);
      }
      if (this.itemMenu != null)
      {
        this.itemMenu.updateList();
        this.gameCanvas.usableItemIndex = (byte)this.itemMenu.selectedIndex;
      }
      if (GameCanvas.isAnyActionPressed())
      {
        this.gameCanvas.inputLocked = false;
        // Confirming only acts on an item while menuMode is 0.
        if (this.gameCanvas.menuMode == 0)
        {
          this.targetsOwnSide = true;
          selectNextTarget(false);
          byte itemId = GameCanvas.getUsableItems()[this.gameCanvas.usableItemIndex];
          // Item 49, and any item whose column 2 is 9, is refused with a message and the menu
          // stays open.
          if (itemId == 49)
          {
            this.gameCanvas.scriptEngine.showMessage("任务物品，不能使用", 0, true, false);
            return;
          }
          if (GameCanvas.getStat(itemId, 2) == 9)
          {
            this.gameCanvas.scriptEngine.showMessage("战斗中无法使用", 0, true, false);
            return;
          }if (this.aliveParty > 1)
          {
            // With more than one member alive, items whose column 2 is 5 or 7 apply to every
            // member and end the turn at once. Other items go to target choice, where moveCursor
            // applies them.
            if ((GameCanvas.getStat(itemId, 2) != 5) && (GameCanvas.getStat(itemId, 2) != 7))
            {
              selectNextTarget(false);
              setState((byte)2);
            }
            else
            {
              for (int idx = 0; idx < party.length; idx++)
              {
                this.gameCanvas.applyItemEffect(party[idx].roleId, itemId);
              }
              // applyItemEffect takes a unit for each member; the party shares one.
              GameCanvas.counts[itemId] += party.length - 1;
              this.partyGauge[this.actorIndex] = 0;
              clearCurrentItem();
              setState((byte)0);
            }

          }
          else
          {
            System.out.println("asdfads");
            // With one member alive, the item is used on the member found by selectNextTarget, and
            // effect 3 plays on that member in state 25, which returns to 0 when the effect ends.
            this.gameCanvas.applyItemEffect(party[this.targetIndex].roleId, itemId);
            this.partyGauge[this.actorIndex] = 0;
            clearCurrentItem();
            this.effect = null;
            if (this.effect == null)
              this.effect = new EffectSprite(3, 0);
            this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
            this.effect.action = 0;
            this.effect.posX = party[this.targetIndex].posX;
            this.effect.posY = party[this.targetIndex].posY;
            this.timer = 0;
            setState((byte)25);
          }
        }
      }
    }

    /**
     * Rolls abs(nextInt() % 100), which is 0 to 99, and crits when the roll is at most stat 4.
     * Example: stat 4 of 9 gives a 10 percent chance.
     */
    void rollCritical()
    {
      this.criticalHit = false;
      if (Math.abs(GameCanvas.random.nextInt() % 100) <= GameCanvas.characterStats[party[this.actorIndex].roleId][4])
        this.criticalHit = true;
    }

    /**
     * Auto attack: picks random slots until a living enemy comes up, so at least one must be
     * alive. A projectile user goes to state 4; others walk in through state 3.
     */
    void startPlayerAttack()
    {
      this.targetIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyCount);
      while (this.enemies[this.targetIndex].dead)
      {
        this.targetIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyCount);
      }

      this.isDamaging = true;
      this.targetsOwnSide = false;
      this.targetsAll = false;
      if (party[this.actorIndex].hasProjectile)
      {
        setState((byte)4);
        party[this.actorIndex].setAction(3);
      }
      else
      {
        setState((byte)3);
        party[this.actorIndex].setAction(1);
      }
    }

    void onMenuSelect(int option)
    {
      switch (option)
      {
      // Attack: sets currentSkill 0 and the hit flags, then opens target choice on the first
      // living enemy.
      case 0:
        this.commandMenu.active = false;
        this.commandMenu.resetCursor();
        this.targetsOwnSide = false;
        this.isDamaging = true;
        this.isHealing = false;
        this.currentSkill = 0;
        this.targetsAll = false;
        selectNextTarget(true);
        setState((byte)2);
        break;
      case 1:
        // Defend only ends the turn by clearing the gauge.
        this.partyGauge[this.actorIndex] = 0;
        setState((byte)0);
        break;
      case 2:
        openSkillMenu(this.actorIndex);
        break;
      case 3:
        // Item: openItemList builds the member's list and enters state 18, then openItemMenu fills
        // GameCanvas.candidates, which moveCursor reads.
        openItemList(this.actorIndex);
        openItemMenu();
        break;
      case 4:
        int abs = Math.abs(GameCanvas.random.nextInt() % 100);
        // A battle that is not a random encounter cannot be fled and uses escapeMessages[1].
        // Otherwise a roll below 30 (30%) fails and uses up the turn, and the rest escape.
        if (!this.randomEncounter)
        {
          this.gameCanvas.scriptEngine.showMessage(GameCanvas.escapeMessages[1], 500, true, false);
        }
        else if (abs < 30)
        {
          this.gameCanvas.scriptEngine.showMessage(GameCanvas.escapeMessages[0], 500, true, false);
          this.partyGauge[this.actorIndex] = 0;
          clearBattleUi();
          setState((byte)0);
        }
        else
        {
          // A successful escape revives fallen members with a fifth of max HP and leaves through
          // exitBattle without a result screen.
          resetPartyHp();
          clearBattleUi();
          this.escaped = true;
          exitBattle();
          Draw.clearCache();
        }
        break;
      case 5:
        // Option 5 calls openRequest with the canvas's code fields when hasSeenTutorial is set;
        // otherwise forceBattleEnd wins the battle at once.
        if (GameCanvas.hasSeenTutorial)
        {
          this.gameCanvas.openRequest((byte)4, this.gameCanvas.serviceCode, this.gameCanvas.feeCode, this.gameCanvas.subCode, this.gameCanvas.extCode, this.gameCanvas.playerLevel, "灭", "通往胜利的路途太艰辛吗？使用终极技能吧，能够让你对付讨厌的拦路虎，激活终极技能。", this.gameCanvas.itemNameTitle);
        }
        else {
          forceBattleEnd();
        }
        break;
      case 6:
        // The special needs rage (stat 5) at exactly 100.
        if (GameCanvas.characterStats[party[this.actorIndex].roleId][5] != 100)
        {
          this.gameCanvas.scriptEngine.showMessage("能量不足", 0, true, false);
        }
        else
        {
          this.commandMenu.active = false;
          this.commandMenu.resetCursor();
          this.targetsOwnSide = false;
          this.isDamaging = true;
          this.targetsAll = false;
          this.critMode = true;
          selectNextTarget(true);
          // With more than one enemy alive the player chooses a target. With one left, the attack
          // starts at once: melee walks in with critMode set, and projectile users go to state 17
          // with critMode cleared.
          if (this.aliveEnemies > 1)
          {
            setState((byte)2);
          }
          else
          {
            this.commandMenu = null;
            if (party[this.actorIndex].hasProjectile)
            {
              this.critMode = false;
              setState((byte)17);
              party[this.actorIndex].setAction(7);
            }
            else
            {
              setState((byte)3);
              party[this.actorIndex].setAction(1);
            }
          }
        }
        break;
      default:
        break;
      }
    }

    /**
     * Moves the target cursor with up and down, then handles back and confirm. Up cycles 0, 2, 1
     * and down cycles 0, 1, 2. Dead slots are skipped unless the skill's kind (column 2) is 4, so
     * at least one slot must be selectable.
     */
    void moveCursor(Combatant[] targets)
    {
      if (GameCanvas.isUpPressed())
      {
        int flag = 1;
        while (flag != 0)
        {
          if (this.targetIndex == 0)
          {
            this.targetIndex = 2;
          }
          else if (this.targetIndex == 2)
          {
            this.targetIndex = 1;
          }
          else if (this.targetIndex == 1)
          {
            this.targetIndex = 0;
          }
          if (targets == this.enemies)
          {
            // On the enemy side, up clamps a slot past the last enemy to the last one, while down
            // wraps it to 0. Example: with two enemies at slot 0, up goes to 2 and is clamped to
            // 1.
            if (this.targetIndex > this.enemyCount - 1)
              this.targetIndex = (this.enemyCount - 1);
          }
          else if (this.targetIndex > targets.length - 1)
            this.targetIndex = 0;
          if ((!targets[this.targetIndex].dead) || ((byte)getSkillData(this.currentSkill, 2) == 4))
            flag = 0;
        }
      }
      if (GameCanvas.isDownPressed())
      {
        int flag = 1;
        while (flag != 0)
        {
          if (this.targetIndex == 0)
          {
            this.targetIndex = 1;
          }
          else if (this.targetIndex == 1)
          {
            this.targetIndex = 2;
          }
          else if (this.targetIndex == 2)
          {
            this.targetIndex = 0;
          }
          if (targets == this.enemies)
          {
            if (this.targetIndex > this.enemyCount - 1)
              this.targetIndex = 0;
          }
          else if (this.targetIndex > targets.length - 1)
            this.targetIndex = 0;
          if ((!targets[this.targetIndex].dead) || ((byte)getSkillData(this.currentSkill, 2) == 4))
            flag = 0;
        }
      }
      if (GameCanvas.isBackPressed())
      {
        // Back returns to the menu that opened targeting and restores its cursor; from the command
        // wheel it also drops a pending special.
        if (prevState == 6)
        {
          this.currentSkill = 0;
          this.skillMenu.active = true;
          this.skillMenu.resetCursor();
          setState((byte)6);
        }
        else if (prevState == 1)
        {
          if (this.critMode)
            this.critMode = false;
          this.commandMenu.resetCursor();
          this.commandMenu.active = true;
          setState((byte)1);
        } else if (prevState == 18)
        {
          setState((byte)18);
        }
      }
      if (GameCanvas.isAnyActionPressed())
      {
        // A kind 4 skill from the skill menu cannot target a living member; the message shows and
        // nothing else happens.
        if ((!targets[this.targetIndex].dead) && ((byte)getSkillData(this.currentSkill, 2) == 4) && (prevState == 6))
        {
          this.gameCanvas.scriptEngine.showMessage("这个同学还活着！", 1000, true, false);
          return;
        }
        // From the command wheel the damage is rolled now. Melee then walks in (state 3) and
        // projectiles fire (state 4); a special sends projectile users to state 17 instead.
        if (prevState == 1)
        {
          this.commandMenu = null;
          computeDamage(0, false);
          if (!this.critMode)
          {
            if (party[this.actorIndex].hasProjectile)
            {
              setState((byte)4);
              party[this.actorIndex].setAction(3);
            }
            else
            {
              setState((byte)3);
              party[this.actorIndex].setAction(1);
            }
          }
          else
          {
            this.commandMenu = null;
            if (party[this.actorIndex].hasProjectile)
            {
              this.critMode = false;
              setState((byte)17);
              party[this.actorIndex].setAction(7);
            }
            else
            {
              this.critMode = true;
              setState((byte)3);
              party[this.actorIndex].setAction(1);
            }
          }
        }
        else if (prevState == 6)
        {
          // From the skill menu the effect starts. consumeSkill pays the costs after
          // prepareSkillEffect has computed the damage.
          setState((byte)7);
          party[this.actorIndex].setAction(4);
          consumeSkill();
        }
        else if (prevState == 18)
        {
          // From the item menu, the item taken from GameCanvas.candidates goes to the chosen
          // member, and effect 3 plays in state 25.
          byte itemId = GameCanvas.candidates[this.gameCanvas.usableItemIndex];
          this.gameCanvas.applyItemEffect(party[this.targetIndex].roleId, itemId);
          this.partyGauge[this.actorIndex] = 0;
          clearCurrentItem();
          this.effect = null;
          if (this.effect == null)
            this.effect = new EffectSprite(3, 0);
          this.animLimit = (this.effect.animData.actions[0].frameCount - 1);
          this.effect.action = 0;
          this.effect.posX = party[this.targetIndex].posX;
          this.effect.posY = party[this.targetIndex].posY;
          this.timer = 0;
          setState((byte)25);
        }
      }
    }

    /**
     * Skill menu: confirming checks magic (stat 1 against column 4) and rage (stat 5 against
     * column 8), and a shortfall shows a message and deactivates the menu. A usable skill sets its
     * flags and then either starts at once or opens target choice.
     */
    void updateSkillMenu()
    {
      if (GameCanvas.isAnyActionPressed())
      {
        this.currentSkill = this.skillTable[party[this.actorIndex].roleId][this.skillMenu.getSelected()];
        if (GameCanvas.characterStats[party[this.actorIndex].roleId][1] < getSkillMpCost(this.currentSkill))
        {
          this.skillMenu.active = false;
          this.gameCanvas.scriptEngine.showMessage("法力不足，无法使用该技能！", 500, true, false);
        }
        else if (GameCanvas.characterStats[party[this.actorIndex].roleId][5] < getSkillRageCost(this.currentSkill))
        {
          this.skillMenu.active = false;
          this.gameCanvas.scriptEngine.showMessage("怒气不足，无法使用该技能！", 500, true, false);
        }
        else
        {
          loadActionFlags();
          this.skillMenu.active = false;
          this.skillMenu.resetCursor();
          // All-target skills skip target choice.
          if (this.targetsAll)
          {
            setState((byte)7);
            party[this.actorIndex].setAction(4);
            consumeSkill();
          }
          else if (!this.targetsOwnSide)
          {
            selectNextTarget(true);
            setState((byte)2);
          }
          else
          {
            selectNextTarget(false);
            if (party.length > 1)
            {
              // On the own side with several members, a skill whose column 0 is 17 is cast at once
              // on the first living member; other skills open target choice.
              if ((byte)getSkillData(this.currentSkill, 0) == 17)
              {
                setState((byte)7);
                party[this.actorIndex].setAction(4);
                consumeSkill();
                return;
              }

              setState((byte)2);
            } else {
              // A lone member cannot use a kind 4 skill, since the only possible target is the
              // caster.
              if ((byte)getSkillData(this.currentSkill, 2) == 4)
              {
                this.gameCanvas.scriptEngine.showMessage("自己复活自己！ 哦！ 怎么想的？", 1000, true, false);
                return;
              }
              setState((byte)7);
              party[this.actorIndex].setAction(4);
              consumeSkill();
            }
          }
          return;
        }
      }
      this.skillMenu.update();
      int selected = this.skillMenu.getSelected();
      // The description overlay is rebuilt only when the highlighted row changes, starting at
      // offset -150.
      if (this.lastSkillIndex != selected)
      {
        this.lastSkillIndex = selected;
        this.currentSkill = this.skillTable[party[this.actorIndex].roleId][this.lastSkillIndex];
        this.gameCanvas.overlay = new Label(EffectSprite.skillDescriptions[this.currentSkill], 100, 90, GameCanvas.defaultFont.getHeight(), 1, GameCanvas.defaultFont);
        this.gameCanvas.overlay.offset = -150;
      }
      // Back drops the skill menu and hint panel and returns to the command wheel.
      if (GameCanvas.isBackPressed())
      {
        this.gameCanvas.hintPanel = null;

        this.skillMenu = null;
        this.commandMenu.resetCursor();
        setState((byte)1);
        return;
      }
    }

    /**
     * Advances the battle dialogue two lines at a time. The first press completes the page
     * (textPhase 2 when two lines remain, otherwise 1), and the next press moves on. After the
     * last page, script mode 3 resumes and the command wheel opens, or an enemy skill turn starts
     * in a boss battle.
     */
    void updateBattleDialog()
    {
      if (GameCanvas.isAnyActionPressed())
      {
        if (!this.gameCanvas.pageShown)
        {
          this.gameCanvas.pageShown = true;
          if (GameCanvas.dialogLines.length - this.gameCanvas.lineIndex >= 2)
            this.gameCanvas.textPhase = 2;
          else
            this.gameCanvas.textPhase = 1;
        }
        else
        {
          this.gameCanvas.pageShown = false;
          this.gameCanvas.lineIndex += 2;
          this.gameCanvas.textPhase = 0;
          this.gameCanvas.typedChars = 0;
          if (this.gameCanvas.lineIndex >= GameCanvas.dialogLines.length)
          {
            GameCanvas.inputDelay = 15;
            this.gameCanvas.scriptEngine.setMode(3);
            setState((byte)1);
            if (this.isBossBattle)
              setState((byte)13);
            else
              initCommandMenu();
          }
        }
      }
    }

    /**
     * Builds GameCanvas.itemMenu from the usable item names, plus a blank text box, then enters
     * state 18. A null list leaves the state unchanged.
     */
    void openItemMenu()
    {
      GameCanvas.candidates = GameCanvas.getUsableItems();
      if (GameCanvas.candidates != null)
      {
        byte[] ids = GameCanvas.getUsableItems();
        if (ids != null)
        {
          String[] names = new String[ids.length];
          for (int pos = 0; pos < names.length; pos++)
          {
            names[pos] = GameCanvas.itemNames[ids[pos]];
          }
          GameCanvas.itemMenu = new Menu(null, null, 0, 0, 1, 1, 10);
          GameCanvas.itemMenu.setup(null, names, 15, GameCanvas.baseY + 102, 4, 1, 78, 2);
        }
        GameCanvas.textBox = new Label("                   ", 95, 165, GameCanvas.defaultFont.getHeight(), 1, GameCanvas.defaultFont);
        setState((byte)18);
      }
    }

    void clearCurrentItem()
    {
      this.gameCanvas.currentItem = null;
    }

    /**
     * Order matters: prepareSkillEffect computes the damage with the current flags before magic
     * and rage are paid. A rage cost also sets skipRageGain so the hit gives no rage back; the
     * menus are dropped afterwards.
     */
    void consumeSkill()
    {
      prepareSkillEffect(this.currentSkill);
      GameCanvas.characterStats[party[this.actorIndex].roleId][1] -= getSkillMpCost(this.currentSkill);
      GameCanvas.characterStats[party[this.actorIndex].roleId][5] -= getSkillData(this.currentSkill, 8);
      if (getSkillData(this.currentSkill, 8) > 0)
        this.skipRageGain = true;
      this.skillMenu = null;
      this.commandMenu = null;
      this.itemMenu = null;
    }

    /**
     * Chooses an enemy's action. The default target is a random living member, so at least one
     * must be alive. The stage enemy may heal or cast from randomSkills, and other enemies cast
     * their default skill on a low roll; otherwise the enemy attacks, from range or by walking in.
     */
    private void enemyAiTurn()
    {
      this.targetIndex = Math.abs(GameCanvas.random.nextInt() % party.length);
      while (party[this.targetIndex].dead)
      {
        this.targetIndex = Math.abs(GameCanvas.random.nextInt() % party.length);
      }
      int castSkill = 0;
      this.isHealing = false;
      if (this.enemies[this.actorIndex].roleId == this.stageId)
      {
        // Only the stage enemy's turns count toward roundLimit.
        this.roundCount += 1;
        if ((this.healAmount > 0) && (this.specialCount < this.maxSpecial))
        {
          // specialMode 1 casts skill 2 on itself below lowHpPercent of max HP. specialMode 2
          // casts skill 4 when any living enemy is below that percentage. Either way it is limited
          // to maxSpecial uses and needs healAmount > 0.
          if (this.specialMode == 1)
          {
            // Example: with max HP 300 and lowHpPercent 50, the enemy heals once its HP is below
            // 150.
            if (this.enemies[this.actorIndex].stats[0] < this.enemies[this.actorIndex].stats[6] * this.lowHpPercent / 100)
            {
              this.currentSkill = 2;
              castSkill = 1;
              this.isHealing = true;
              this.specialCount += 1;
            }
          }
          else if (this.specialMode == 2)
          {
            int idx = 0;
            while (idx < this.enemyCount)
            {
              if ((this.enemies[idx].dead) || (this.enemies[idx].stats[0] >= this.enemies[idx].stats[6] * this.lowHpPercent / 100))
              {
                idx++;
                continue;
              }
              this.currentSkill = 4;
              castSkill = 1;
              this.isHealing = true;
              this.specialCount += 1;
              break;
            }
          }
        }
        if (!this.isHealing)
        {
          // roll runs from 1 to 100, so a skillChance of 40 casts 40 times in 100.
          int roll = Math.abs(GameCanvas.random.nextInt() % 100) + 1;
          if ((this.skillChance > 0) && (roll <= this.skillChance))
          {
            this.pickIndex = Math.abs(GameCanvas.random.nextInt() % this.randomSkills.length);
            // A kind 4 pick is kept only while two or fewer enemies live. With more alive, the
            // pick is rolled again until it is not kind 4, so randomSkills then needs such an
            // entry.
            if (getSkillData(this.randomSkills[this.pickIndex], 2) != 4)
            {
              this.currentSkill = this.randomSkills[this.pickIndex];
            }
            else
            {
              if (this.aliveEnemies > 2)
              {
                while (getSkillData(this.randomSkills[this.pickIndex], 2) == 4)
                {
                  this.pickIndex = Math.abs(GameCanvas.random.nextInt() % this.randomSkills.length);
                }
              }
              this.currentSkill = this.randomSkills[this.pickIndex];
            }
            castSkill = 1;
          }
        }
      }
      else if (Math.abs(GameCanvas.random.nextInt() % 100) + 1 < 30)
      {
        // Other enemies cast when the 1 to 100 roll is below 30, which is 29 times in 100, using
        // their defaultSkills entry.
        this.currentSkill = Combatant.defaultSkills[this.enemies[this.actorIndex].roleId];
        castSkill = 1;
      }
      if (castSkill != 0)
      {
        // The damage is computed before loadActionFlags resets isHealing and isDamaging,
        // so it uses the flags set above.
        computeDamage(1, true);
        setState((byte)13);
        loadActionFlags();
        // Own-side skills retarget a random living enemy.
        if (this.targetsOwnSide)
        {
          this.targetIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyCount);
          while (this.enemies[this.targetIndex].dead)
          {
            this.targetIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyCount);
          }
        }
        prepareSkillEffect(this.currentSkill);
        this.enemies[this.actorIndex].setAction(4);
      }
      else
      {
        this.isDamaging = true;
        this.targetsAll = false;
        // Attacks roll damage first. Projectile users go to state 11; others walk in through state
        // 10.
        if (this.enemies[this.actorIndex].hasProjectile)
        {
          computeDamage(1, false);
          setState((byte)11);
          this.enemies[this.actorIndex].setAction(3);
        }
        else
        {
          computeDamage(1, false);
          setState((byte)10);
          this.enemies[this.actorIndex].setAction(1);
        }
      }
    }

    /**
     * Switches state. The exit step is keyed on the state before the current one, so it runs one
     * transition late: on the path 4, 8, 0 the projectile marker resets when state 8 is left. The
     * entry steps follow, then prevState and sceneState are updated and timer is zeroed.
     */
    void setState(byte next)
    {
      this.actionTicks = 0;
      switch (prevState)
      {
      case 4:
        if (party[this.actorIndex].hasProjectile)
          this.partyMarkers[this.actorIndex].frame = 0;
        break;
      case 6:
        this.gameCanvas.overlay = null;
        break;
      case 11:
        if (this.enemies[this.actorIndex].hasProjectile)
          this.enemyMarkers[this.actorIndex].frame = 0;
        break;
      case 12:
      case 13:
        // The round limit is checked on the first transition out of state 0 after an enemy return
        // (12) or skill effect (13) led straight to it.
        if ((sceneState == 0) && (this.roundLimit > 0) && (this.roundCount >= this.roundLimit))
          this.battleOver = true;
        break;
      default:
        break;
      }
      switch (next)
      {
      case 0:
        this.isHealing = false;
        break;
      case 1:
        this.targetIndex = 0;
        break;
      case 6:
        this.lastSkillIndex = 0;
        // Entering the skill menu reads skillMenu, so the menu must exist before this call;
        // openSkillMenu creates it first.
        this.currentSkill = this.skillTable[party[this.actorIndex].roleId][this.skillMenu.getSelected()];
        this.gameCanvas.overlay = new Label(EffectSprite.skillDescriptions[this.currentSkill], 100, 90, GameCanvas.defaultFont.getHeight(), 1, GameCanvas.defaultFont);
        this.gameCanvas.overlay.offset = -90;
        break;
      default:
        break;
      }
      prevState = sceneState;
      sceneState = next;
      this.timer = 0;
    }

    // Picks a drop item, weighted by each item's drop rate.
    private int rollDropItem()
    {
      // Each item with a nonzero drop weight (column 14) gets the range [start, start + weight).
      // Example: weights 10 and 30 give 0-9 and 10-39, total 40. The roll covers 0 to 40, so 40
      // falls in no range and gives -1 (no drop), as does a table with no weights.
      int result = -1;
      int count = 0;
      int total = 0;
      for (int item = 0; item < this.gameCanvas.itemTypeCount; item++)
      {
        if (GameCanvas.getStat(item, 14) != 0)
          count++;
      }
      int[][] ranges = new int[count][3];
      int filled = 0;
      for (int item = 0; item < this.gameCanvas.itemTypeCount; item++)
      {
        if (GameCanvas.getStat(item, 14) != 0)
        {
          ranges[filled][0] = item;
          ranges[filled][1] = total;
          ranges[filled][2] = total + GameCanvas.getStat(item, 14);
          filled++;
          total += GameCanvas.getStat(item, 14);
        }
      }
      int roll = Math.abs(GameCanvas.random.nextInt()) % (total + 1);
      for (int pos = 0; pos < filled; pos++)
      {
        if ((roll >= ranges[pos][1]) && (roll < ranges[pos][2]))
        {
          result = ranges[pos][0];
          break;
        }
      }
      return result;
    }

    /**
     * Clears every death flag and gives members at 0 HP or below a fifth of their max HP. Example:
     * max 250 gives 50.
     */
    void resetPartyHp()
    {
      for (int idx = 0; idx < party.length; idx++)
      {
        party[idx].dead = false;
        if (GameCanvas.characterStats[party[idx].roleId][0] <= 0)
          GameCanvas.characterStats[party[idx].roleId][0] = GameCanvas.characterStats[party[idx].roleId][6] / 5;
      }
    }

    /**
     * Resets the scene to state 0 and removes each member's buffs and item bonuses from stats 2, 3
     * and 10 before zeroing those tables.
     */
    void resetBattleState()
    {
      GameCanvas.state = 15;
      sceneState = 0;
      this.battleOver = false;
      this.autoAttacking = false;
      this.resultDialog = null;
      this.aliveParty = party.length;
      for (int idx = 0; idx < party.length; idx++)
      {
        party[idx].dead = false;
        party[idx].setAction(0);
        for (int slot = 0; slot < 3; slot++)
        {
          if (slot < 2)
          {
            GameCanvas.characterStats[party[idx].roleId][slot + 2] -= party[idx].buffValues[slot];
            GameCanvas.characterStats[party[idx].roleId][slot + 2] -= party[idx].itemBonus[slot];
          }
          else
          {
            GameCanvas.characterStats[party[idx].roleId][10] -= party[idx].buffValues[slot];
            GameCanvas.characterStats[party[idx].roleId][10] -= party[idx].itemBonus[slot];
          }
          System.out.println("asdfasdf  dafsdfasdf");
          party[idx].buffValues[slot] = 0;
          party[idx].itemBonus[slot] = 0;
          party[idx].statusTurns[slot] = 0;
          party[idx].debuffValues[slot] = 0;
        }
      }
      this.gameCanvas.lastEncounter = null;
    }

    void learnSkill(int role, byte skill, boolean notify)
    {
      if (!this.gameCanvas.skillLearned[role][skill])
      {
        // lastSkillSlot holds the index of the last filled slot, not a count, so the skill goes in
        // at count+1. A full table still marks the skill learned without adding it.
        int next = this.lastSkillSlot[role];
        next++;
        if (next < this.skillTable[role].length)
        {
          this.skillTable[role][next] = skill;
          this.lastSkillSlot[role]++;
        }
        this.gameCanvas.skillLearned[role][skill] = true;
        // Notices build up in GameCanvas.skillMessage, one per line, so several skills learned
        // together show as one message.
        if (notify)
        {
          if (GameCanvas.skillMessage != null)
          {
            GameCanvas.skillMessage = new StringBuffer().append(GameCanvas.skillMessage).append("\n").append(Actor.heroNames[role])
              .append("领悟了新技能—").append(EffectSprite.skillNames[skill]).toString();
          }
          else
          {
            GameCanvas.skillMessage = new StringBuffer().append(Actor.heroNames[role]).append("领悟了新技能—")
              .append(EffectSprite.skillNames[skill]).toString();
          }
        }
      }
    }

    /**
     * Removes a learned skill. Entries after it move one place left, the last array slot keeps its
     * old value, and lastSkillSlot drops by one. Example: 3, 5, 8, 2 without 5 becomes 3, 8, 2, 2.
     */
    void forgetSkill(int role, byte skill)
    {
      if (this.gameCanvas.skillLearned[role][skill])
      {
        int found = -1;
        for (int pos = 0; pos < this.skillTable[role].length; pos++)
        {
          if (skill == this.skillTable[role][pos])
          {
            found = pos;
            break;
          }
        }
        if (found > -1)
        {
          for (int pos = found; pos < this.skillTable[role].length; pos++)
          {
            if ((pos + 1 < this.skillTable[role].length) && (this.skillTable[role][pos] >= 0))
              this.skillTable[role][pos] = this.skillTable[role][pos + 1];
          }
          this.lastSkillSlot[role]--;
        }
        this.gameCanvas.skillLearned[role][skill] = false;
        return;
      }
    }

    /**
     * Enters the result state and builds its pages. On victory it awards experience and money,
     * adds an item and writes the reward, experience and level lines. timer then sets the page
     * count: 20 for one page, 40 for two, 60 for three. A defeat only sets timer to 20.
     */
    void settleBattle()
    {
      setState((byte)15);
      if (this.victory)
      {
        int exp = 0;
        // Experience is fixedExp when positive, otherwise the sum of the enemies' expReward.
        // doubleExpBought 1 doubles it and 2 multiplies it by 5.
        if (this.fixedExp > 0)
        {
          exp = this.fixedExp;
        }
        else
        {
          for (int idx = 0; idx < this.enemyCount; idx++)
          {
            exp += this.enemies[idx].expReward;
          }
        }
        switch (this.gameCanvas.doubleExpBought)
        {
        case 1:
          exp *= 2;
          break;
        case 2:
          exp *= 5;
          break;
        default:
          break;
        }
        // a fallen party member halves the experience
        for (int idx = 0; idx < party.length; idx++)
        {
          if (party[idx].dead)
          {
            exp /= 2;
            break;
          }
        }
        int money = 0;
        for (int idx = 0; idx < this.enemyCount; idx++)
        {
          money += this.enemies[idx].moneyReward;
        }
        // Money is the sum of the enemies' moneyReward, doubled or multiplied by 5 by
        // doubleGoldCount, then multiplied by 10 in bonusMode 1.
        if (this.gameCanvas.doubleGoldCount == 1)
          money *= 2;
        else if (this.gameCanvas.doubleGoldCount == 2)
          money *= 5;
        if (this.bonusMode == 1)
          money *= 10;
        this.gameCanvas.scriptEngine.addMoney(money, false);
        int line = 0;
        if (this.rewardIndex >= 0)
        {
          // A fixed reward adds one of rewardIndex, never past 99. The array leaves room for
          // money, the item and one line per party entry.
          this.rewardLines = new String[GameCanvas.subList.size() + 2];
          if (GameCanvas.counts[this.rewardIndex] < 99)
            GameCanvas.counts[this.rewardIndex] += 1;
          this.rewardLines[line++] = new StringBuffer().append("得到金钱：").append(money).toString();
          this.rewardLines[line++] = new StringBuffer().append("得到：").append(GameCanvas.itemNames[this.rewardIndex]).toString();
        }
        else
        {
          // Random drops roll chance and try a weighted drop when it is below 100; a stack already
          // at 99 reports that instead of adding.
          int chance = Draw.randomInt(1, 100);
          Draw.randomInt(5, 10);
          if (chance < 100)
          {
            this.rewardLines = new String[GameCanvas.subList.size() + 2];
            this.rewardLines[line++] = new StringBuffer().append("得到金钱：").append(money).toString();
            int drop = rollDropItem();
            if (drop >= 0)
            {
              if (GameCanvas.counts[drop] < 99)
              {
                GameCanvas.counts[drop] += 1;
                this.rewardLines[line++] = new StringBuffer().append("得到：").append(GameCanvas.itemNames[drop]).toString();
              }
              else
              {
                this.rewardLines[line++] = "所得物品数量已满";
              }
            }
          }
          else
          {
            this.rewardLines = new String[GameCanvas.subList.size() + 1];
            this.rewardLines[line++] = new StringBuffer().append("得到金钱：").append(money).toString();
          }
        }
        // A lone member gets one experience line. Otherwise each member gets a line, and members
        // at level 50 or above are told they are at the top level.
        if (party.length == 1)
        {
          this.rewardLines[line++] = new StringBuffer().append("经验：+").append(exp).toString();
        }
        else
        {
          for (int member = 0; member < party.length; member++)
          {
            if (GameCanvas.characterStats[party[member].roleId][8] < 50)
            {
              this.rewardLines[member + line] = new StringBuffer().append(party[member].name).append(" ").append("经验：")
                .append("+").append(exp).toString();
            }
            else
            {
              this.rewardLines[member + line] = new StringBuffer().append(party[member].name).append(" ")
                .append("已达最高等级").toString();
            }
          }
        }
        Vector vector = new Vector();
        GameCanvas.skillMessage = null;
        for (int member = 0; member < party.length; member++)
        {
          // Fallen members end with 10 HP and 10 MP and gain nothing.
          if (party[member].dead)
          {
            GameCanvas.characterStats[party[member].roleId][1] = 10;
            GameCanvas.characterStats[party[member].roleId][0] = 10;
          }
          else
          {
            int roleId = party[member].roleId;
            if (GameCanvas.characterStats[roleId][8] < 50)
            {
              // Experience is added in 500-point chunks so that several levels can be gained.
              // Example: 1230 gives +500, +500 and +230. A chunk that fills the bar strips every
              // member's buffs, calls levelUp and shows any skillMessage.
              int oldLevel = GameCanvas.characterStats[roleId][8];
              // experience is granted in chunks of 500 so several level-ups can happen
              for (int chunk = 0; chunk <= exp / 500; chunk++)
              {
                if (chunk == exp / 500)
                  GameCanvas.expBars[roleId][0] += exp % 500;
                else
                  GameCanvas.expBars[roleId][0] += 500L;
                if (GameCanvas.expBars[roleId][0] >= GameCanvas.expBars[roleId][1])
                {
                  for (int other = 0; other < party.length; other++)
                  {
                    for (int slot = 0; slot < 3; slot++)
                    {
                      int statIdx;
                      if (slot == 2)
                        statIdx = 8;
                      else
                        statIdx = slot;
                      GameCanvas.characterStats[party[other].roleId][statIdx + 2] -= party[other].buffValues[slot];
                      party[other].buffValues[slot] = 0;
                    }
                  }
                  this.gameCanvas.levelUp(roleId);
                  if (GameCanvas.skillMessage != null)
                  {
                    this.gameCanvas.scriptEngine.showMessage(GameCanvas.skillMessage, 1000, true, false);
                    GameCanvas.inputDelay = 15;
                  }
                }
                else if (GameCanvas.characterStats[roleId][0] > 1)
                {
                  // A chunk without a level-up restores part of HP and MP. HP below half of max
                  // gains 15 percent of max, up to half; MP below 40 percent gains 16 percent, up
                  // to 40 percent. Example: max HP 200 at 60 goes to 90, then to 100 on the next
                  // chunk. At 1 HP or less, HP and MP become 10 instead.
                  if (GameCanvas.characterStats[roleId][0] < GameCanvas.characterStats[roleId][6] / 2)
                  {
                    GameCanvas.characterStats[roleId][0] += GameCanvas.characterStats[roleId][6] * 3 / 20;
                    if (GameCanvas.characterStats[roleId][0] >= GameCanvas.characterStats[roleId][6] / 2)
                      GameCanvas.characterStats[roleId][0] = GameCanvas.characterStats[roleId][6] / 2;
                  }
                  if (GameCanvas.characterStats[roleId][1] < GameCanvas.characterStats[roleId][7] * 2 / 5)
                  {
                    GameCanvas.characterStats[roleId][1] += GameCanvas.characterStats[roleId][7] * 16 / 100;
                    if (GameCanvas.characterStats[roleId][1] >= GameCanvas.characterStats[roleId][7] * 2 / 5)
                      GameCanvas.characterStats[roleId][1] = GameCanvas.characterStats[roleId][7] * 2 / 5;
                  }
                }
                else
                {
                  GameCanvas.characterStats[roleId][1] = 10;
                  GameCanvas.characterStats[roleId][0] = 10;
                }
              }
              String prefix = "";
              // A level change adds a level-up line, prefixed with the member's name when the
              // party has more than one member.
              if (oldLevel < GameCanvas.characterStats[roleId][8])
              {
                if (party.length > 1)
                  prefix = new StringBuffer().append(party[member].name).append(" ").toString();
                vector.addElement(new StringBuffer().append(prefix).append("升级至：")
                  .append(GameCanvas.characterStats[roleId][8]).toString());
              }
            }
          }
        }
        // the result pages are shown while the timer counts down from 60, 40 or 20
        this.timer = 20;
        if (vector.size() > 0)
        {
          this.levelUpLines = new String[vector.size()];
          for (int idx = 0; idx < vector.size(); idx++)
          {
            this.levelUpLines[idx] = ((String)vector.elementAt(idx));
          }
          this.timer = 40;
        }
        // Queued messages become the third page, and the queue is emptied.
        if (pendingMessages.size() > 0)
        {
          this.bonusMessages = new String[pendingMessages.size()];
          for (int idx = 0; idx < pendingMessages.size(); idx++)
          {
            this.bonusMessages[idx] = ((String)pendingMessages.elementAt(idx));
          }
          this.timer = 60;
          pendingMessages.removeAllElements();
        }
        return;
      }
      this.timer = 20;
    }

    /**
     * Runs on each tick in state 15. At timer values 60, 40 and 20 it builds the page due at that
     * value: with all three lists, rewards, then level-ups, then bonus messages; with two, rewards
     * then level-ups; otherwise one page. It then counts down and calls finishBattle at 0.
     */
    void updateResult()
    {
      GameCanvas.inBattle = true;
      GameCanvas.wipeWidth = 0;
      GameCanvas.wipeHeight = 0;
      if (this.victory)
      {
        if ((this.bonusMessages != null) && (this.levelUpLines != null) && (this.rewardLines != null))
        {
          if (this.timer == 60)
            this.resultDialog = createResultMenu(this.rewardLines);
          else if (this.timer == 40)
            this.resultDialog = createResultMenu(this.levelUpLines);
          else if (this.timer == 20)
            this.resultDialog = createResultMenu(this.bonusMessages);
        }
        else if ((this.levelUpLines != null) && (this.rewardLines != null))
        {
          if (this.timer == 40)
            this.resultDialog = createResultMenu(this.rewardLines);
          else if (this.timer == 20)
            this.resultDialog = createResultMenu(this.levelUpLines);
        }
        else if (this.rewardLines != null)
        {
          if (this.timer == 20)
            this.resultDialog = createResultMenu(this.rewardLines);
        }
        else if (this.timer == 20)
        {
          // A victory with no reward lines shows a plain win page; a defeat shows the loss page.
          String[] lines = new String[1];
          lines[0] = "战斗胜利";
          this.resultDialog = createResultMenu(lines);
        }
      }
      else if (this.timer == 20)
      {
        String[] lines = new String[1];
        lines[0] = "战斗失败";
        this.resultDialog = createResultMenu(lines);
      }
      if (this.timer > 0)
      {
        this.timer -= 1;
      }
      else
      {
        this.timer = 0;
        finishBattle();
      }
    }

    /**
     * Leaves after the result. A win revives fallen members and exits. A loss after the tutorial,
     * outside stages 4 and 5, opens the resume menu. Any other loss exits, and cleanupBattle then
     * runs the defeat script.
     */
    void finishBattle()
    {
      if (this.victory)
      {
        resetPartyHp();
        exitBattle();
      }
      else if ((GameCanvas.hasSeenTutorial) && (this.stageId != 4) && (this.stageId != 5))
      {
        this.gameCanvas.showResumeMenu();
      }
      else
      {
        exitBattle();
      }
    }

    /**
     * Starts unloading: state 23 makes updateBattleTick call cleanupBattle on each tick, and step
     * 0 does nothing.
     */
    void exitBattle()
    {
      clearBattleUi();
      this.exitStep = 0;
      sceneState = 23;
    }

    // Tears the battle down over several frames, one step per call.
    void cleanupBattle()
    {
      // Step 1 releases sprites, images, menus and result pages, takes the buffs back off stats 2,
      // 3 and 10, and releases every combatant. party can be set to null here because
      // updateBattleTick skips its per-combatant update in states 15, 23 and 24.
      if (this.exitStep == 1)
      {
        this.gameCanvas.overlay = null;
        if (this.effect != null)
        {
          this.effect.release();
          this.effect = null;
        }
        if (this.effectGroup != null)
        {
          for (int idx = 0; idx < this.effectGroup.length; idx++)
          {
            this.effectGroup[idx].release();
          }
          this.effectGroup = null;
        }
        this.pendingTitle = null;
        this.pendingText = null;
        this.damageDigits = null;
        this.healDigits = null;
        this.scheduleBar = null;
        this.stateIcons = null;
        this.separatorIcon = null;
        this.numberFont = null;
        this.roleNames = null;
        this.labelImage = null;
        this.focusedLabelImage = null;
        for (int idx = 0; idx < 4; idx++)
        {
          this.roleHeads[idx] = null;
        }
        this.roleHeads = null;
        this.gameCanvas.battleCache = null;
        this.backgroundImage = null;
        this.resultDialog = null;
        this.commandMenu = null;
        this.skillMenu = null;
        this.itemMenu = null;
        this.bonusMessages = null;
        this.levelUpLines = null;
        this.rewardLines = null;
        this.pendingTitle = null;
        this.pendingText = null;
        this.partyGauge = null;
        this.enemyGauge = null;
        this.randomSkills = null;
        this.animPlayer = null;
        for (int idx = 0; idx < party.length; idx++)
        {
          for (int slot = 0; slot < 3; slot++)
          {
            int statIdx;
            if (slot == 2)
              statIdx = 8;
            else
              statIdx = slot;
            GameCanvas.characterStats[party[idx].roleId][statIdx + 2] -= party[idx].buffValues[slot];
            party[idx].buffValues[slot] = 0;
          }
        }
        for (int idx = 0; idx < party.length; idx++)
        {
          party[idx].release();
          if (party[idx].hasProjectile)
            this.partyMarkers[idx].release();
        }
        party = null;
        this.partyMarkers = null;
        for (int idx = 0; idx < this.enemyCount; idx++)
        {
          this.enemies[idx].release();
          if (this.enemies[idx].hasProjectile)
            this.enemyMarkers[idx].release();
        }
        this.enemies = null;
        this.enemyMarkers = null;
      }
      else if (this.exitStep == 2)
      {
        // The field monster that started the battle, if still roaming (status 1), is hidden
        // (status 4) and queued in waitingActors to come back later.
        if ((this.gameCanvas.locked) || (this.gameCanvas.questAccepted))
        {
          this.gameCanvas.questAccepted = false;
          this.gameCanvas.locked = false;
          Actor monster = this.gameCanvas.scriptEngine.findActor(this.gameCanvas.triggerName);
          this.gameCanvas.triggerName = null;
          if ((monster != null) && (monster.status == 1))
          {
            monster.status = 4;
            monster.active = false;
            monster.spawnTime = System.currentTimeMillis();
            GameCanvas.waitingActors.addElement(monster);
          }
        }
        GameCanvas.imageCache.clear();
      }
      else if (this.exitStep == 3)
      {
        // Step 3 refreshes the map whose tile cache loading dropped, and switches to the field
        // music.
        this.gameCanvas.currentMap.dirty = true;
        this.gameCanvas.currentMap.refresh();
        this.gameCanvas.playMusic(1);
      }
      else if (this.exitStep == 4)
      {
        this.gameCanvas.scriptEngine.setMode(3);
        // Victory runs victoryScript if one is set. Defeat without fleeing runs "/end.s". An escape
        // runs no script.
        if (this.victory)
        {
          if (this.victoryScript != null)
            this.gameCanvas.scriptEngine.runScript(this.victoryScript);
        }
        else if (!this.escaped)
        {
          this.gameCanvas.scriptEngine.runScript("/end.s");
        }
        this.victoryScript = null;
        GameCanvas.inBattle = false;
        this.autoAttacking = false;
        this.battleOver = false;
        // Stage settings such as skillChance, fixedExp, roundLimit and the heal fields are zeroed,
        // so a later battle only has what its own setup sets. GameCanvas.state 18 then leaves the
        // battle.
        this.skillChance = 0;
        this.specialCount = 0;
        this.fixedExp = 0;
        this.roundCount = 0;
        this.healAmount = 0;
        this.maxSpecial = 0;
        this.specialCount = 0;
        this.lowHpPercent = 0;
        this.specialMode = 0;
        this.roundLimit = 0;
        this.aliveParty = 0;
        this.aliveEnemies = 0;
        this.victory = false;
        GameCanvas.state = 18;
      }
      this.exitStep += 1;
    }

    /**
     * Returns the names of skillTable[charIdx] entries 0 through lastSkillSlot, or null when that
     * index is negative.
     */
    public String[] getSkillNames(int charIdx)
    {
      byte count = this.lastSkillSlot[charIdx];
      String[] names = null;
      if (count >= 0)
      {
        // The list has count+1 names because lastSkillSlot is the index of the last entry.
        names = new String[count + 1];
        for (int pos = 0; pos < count + 1; pos++)
        {
          names[pos] = EffectSprite.skillNames[this.skillTable[charIdx][pos]];
        }

      }

      return names;
    }

    /**
     * Opens the skill list for a member's role. Outside battle the list sits at y 228 under canvas
     * state 12; in battle it uses the battle layout and state 6. With no skills, a message is
     * shown.
     */
    void openSkillMenu(int member)
    {
      int memberRole = party[member].roleId;
      String[] names = getSkillNames(memberRole);
      if (names != null)
      {
        if (!GameCanvas.inBattle)
        {
          this.skillMenu = new Menu(null, names, 20, 228, 4, 1, 90);
          this.skillMenu.setup(null, names, 20, 228, 4, 1, 90, 2);
          this.gameCanvas.menuCharacter = (byte)memberRole;
          GameCanvas.state = 12;
        }
        else
        {
          this.skillMenu = new Menu(null, names, 10, 0, 4, 1, 90);
          this.skillMenu.setup(null, names, 10, 0, 4, 1, 90, 2);
          this.skillMenu.useBattleLayout();
          GameCanvas.state = 15;

          // setState(6) reads skillMenu.getSelected, so the menu is assigned before this call.
          setState((byte)6);
        }
        this.skillMenu.resetCursor();
        this.skillMenu.active = true;
        this.skillMenu.visible = true;
      }
      else
      {
        this.gameCanvas.scriptEngine.showMessage("无可用技能", 0, true, false);
      }
    }

    /**
     * Returns the same list as getSkillNames.
     */
    public String[] getAvailableSkills(int charIdx)
    {
      byte count = this.lastSkillSlot[charIdx];
      String[] names = null;
      if (count >= 0)
      {
        names = new String[count + 1];
        for (int pos = 0; pos < count + 1; pos++)
        {
          names[pos] = EffectSprite.skillNames[this.skillTable[charIdx][pos]];
        }

      }

      return names;
    }

    /**
     * Opens the item menu for a member. The Menu is constructed with the member's skill names,
     * then set up with the usable item names; in battle it enters state 18. With no usable items,
     * a message is shown.
     */
    void openItemList(int member)
    {
      this.gameCanvas.usableItemIndex = 0;
      int memberRole = party[member].roleId;
      String[] names = getAvailableSkills(memberRole);
      byte[] ids = GameCanvas.getUsableItems();
      String[] itemNames = null;
      if (ids != null)
      {
        itemNames = new String[ids.length];
        for (int pos = 0; pos < itemNames.length; pos++)
        {
          itemNames[pos] = GameCanvas.itemNames[ids[pos]];
        }

      }

      if (ids != null)
      {
        if (!GameCanvas.inBattle)
        {
          this.itemMenu = new Menu(null, names, 20, 228, 4, 1, 90);
          this.itemMenu.setup(null, itemNames, 10, 0, 4, 1, 90, 2);
          this.gameCanvas.menuCharacter = (byte)memberRole;
          GameCanvas.state = 12;
        }
        else
        {
          this.itemMenu = new Menu(null, names, 10, 0, 4, 1, 90);
          this.itemMenu.setup(null, itemNames, 10, 0, 4, 1, 90, 2);
          this.itemMenu.useBattleLayout();
          GameCanvas.state = 15;

          setState((byte)18);
        }
        this.itemMenu.resetCursor();
        this.itemMenu.active = true;
        this.itemMenu.visible = true;
      }
      else
      {
        this.gameCanvas.scriptEngine.showMessage("无可用物品", 0, true, false);
      }
    }

    /**
     * Flattens result text into lines at most 200 pixels wide. Null entries are skipped and wider
     * ones are split with GameCanvas.wrapText.
     */
    String[] wrapLines(String[] texts)
    {
      Vector vector = new Vector();
      for (int idx = 0; idx < texts.length; idx++)
      {
        if (texts[idx] == null)
          continue;
        if (GameCanvas.defaultFont.stringWidth(texts[idx]) > 200)
        {
          String[] parts = GameCanvas.wrapText(texts[idx], 200);
          for (int pos = 0; pos < parts.length; pos++)
            vector.addElement(parts[pos]);
        }
        else
        {
          vector.addElement(texts[idx]);
        }
      }

      String[] lines = new String[vector.size()];
      for (int idx = 0; idx < vector.size(); idx++)
      {
        lines[idx] = ((String)vector.elementAt(idx));
      }
      return lines;
    }

    /**
     * Builds an inactive, framed, centred menu showing the wrapped lines, one row per line.
     */
    Menu createResultMenu(String[] texts)
    {
      String[] lines = wrapLines(texts);
      Menu menu = new Menu(null, lines, 20, 20, lines.length, 1, 140);
      menu.useBattleLayout();
      menu.centerOnScreen();
      menu.visible = true;
      menu.framed = true;
      menu.active = false;
      return menu;
    }

    /**
     * Per-tick battle logic for the current state. Outside states 15, 23 and 24 it then updates
     * every combatant and steps timer.
     */
    void updateBattleTick()
    {
      Combatant combatant;
      switch (sceneState)
      {
      case 0:
        if (this.battleOver)
        {
          // After battleOver the scene waits: while members are alive, for every enemy's
          // actionDone; once the party is wiped, for every member's. Then settleBattle runs.
          boolean allDone = true;
          for (int idx = 0; idx < this.enemyCount; idx++)
          {
            if ((!this.enemies[idx].actionDone) && (this.aliveParty > 0))
            {
              allDone = false;
              break;
            }
          }

          for (int idx = 0; idx < party.length; idx++)
          {
            if ((!party[idx].actionDone) && (this.aliveParty < 1))
            {
              allDone = false;
              break;
            }
          }

          if (allDone)
            settleBattle();
          break;
        }

        // Members are checked first, and only one combatant acts per tick because each branch
        // returns or breaks. Example: stat 4 of 12 adds 24 per tick, so a gauge starting at 0
        // fills on the 13th tick at 312 and is clamped to 300.
        for (int idx = 0; idx < party.length; idx++)
        {
          combatant = party[idx];
          if (!combatant.dead)
          {
            if (combatant.action != 0)
              combatant.setAction(0);
            this.partyGauge[idx] += GameCanvas.characterStats[party[idx].roleId][4] * 2;
            if (this.partyGauge[idx] < 300)
              continue;
            this.partyGauge[idx] = 300;

            // Statuses tick as the turn starts, and the command wheel opens unless auto attack is
            // on.
            tickPartyStatus(idx);

            this.actorIndex = idx;
            if (!this.autoAttacking)
            {
              initCommandMenu();
              setState((byte)1);
            }
            else
            {
              startPlayerAttack();
            }
            return;
          }
        }

        for (int idx = 0; idx < this.enemyCount; idx++)
        {
          combatant = this.enemies[idx];
          if (combatant.dead)
            continue;
          if (combatant.action != 0)
            combatant.setAction(0);
          this.enemyGauge[idx] += combatant.stats[4] * 2;
          if (this.enemyGauge[idx] < 300) continue;
          this.enemyGauge[idx] = 300;

          tickEnemyStatus(idx);

          // A stunned, paralysed or sleeping enemy loses the turn and its gauge is reset; no later
          // enemy is checked this tick.
          if ((this.enemies[idx].stunned) || (this.enemies[idx].paralyzed) || (this.enemies[idx].asleep))
          {
            this.enemyGauge[idx] = 0;
            break;
          }
          this.actorIndex = idx;
          enemyAiTurn();
          break;
        }
        break;
      case 3:
      {
        this.actionTicks += 1;

        // Melee approach: x moves 20 per tick toward the enemy's x plus both hit box widths, and y
        // moves in proportion to the slot distance. Example: member 0 to enemy 0 has dx 52 and dy
        // 80 after the 6-pixel offset, so stepY is 80 * 20 / 64 = 25. The strike starts when both
        // axes settle or after 25 ticks.
        int speed = 20; int moveX = 1; int moveY = 1;
        int offset = this.enemies[this.targetIndex].animData.frames[0].hitBox.width + party[this.actorIndex].animData.frames[3].hitBox.width;
        if (party[this.actorIndex].posX > this.enemies[this.targetIndex].posX + offset + speed)
          party[this.actorIndex].posX -= speed;
        else if (party[this.actorIndex].posX < this.enemies[this.targetIndex].posX + offset - speed)
          party[this.actorIndex].posX += speed;
        else {
          party[this.actorIndex].posX = (this.enemies[this.targetIndex].posX + offset);
          moveX = 0;
        }

        int dist = Math.abs(enemyPositions[this.targetIndex][0] - partyPositions[this.actorIndex][0]) + 12;
        int stepY = Math.abs(enemyPositions[this.targetIndex][1] - partyPositions[this.actorIndex][1] - 6) * speed / (dist == 0 ? 2 : dist);
        if (party[this.actorIndex].posY > this.enemies[this.targetIndex].posY + 6 + stepY)
          party[this.actorIndex].posY -= stepY;
        else if (party[this.actorIndex].posY < this.enemies[this.targetIndex].posY + 6 - stepY)
          party[this.actorIndex].posY += stepY;
        else {
          party[this.actorIndex].posY = (this.enemies[this.targetIndex].posY + 6);
          moveY = 0;
        }
        if (((moveX != 0) || (moveY != 0)) && (this.actionTicks <= 25))
          break;
        // A special goes on to state 17 with action 7; a normal hit goes to state 4 with action 3.
        if (this.critMode)
        {
          setState((byte)17);
          party[this.actorIndex].setAction(7);
        }
        else {
          setState((byte)4);
          party[this.actorIndex].setAction(3);
        }
        break;
      }
      case 5:
      {
        // Walks back at 20 per tick, snapping home once within 20 pixels; then the turn ends and
        // the gauge is cleared.
        this.actionTicks += 1;
        int speed = 20;

        if (party[this.actorIndex].posX <= partyPositions[this.actorIndex][0] - speed)
          party[this.actorIndex].posX += speed;
        else if (party[this.actorIndex].posX >= partyPositions[this.actorIndex][0] + speed)
          party[this.actorIndex].posX -= speed;
        else {
          party[this.actorIndex].posX = partyPositions[this.actorIndex][0];
        }

        if (party[this.actorIndex].posY >= partyPositions[this.actorIndex][1] + speed)
          party[this.actorIndex].posY -= speed;
        else if (party[this.actorIndex].posY <= partyPositions[this.actorIndex][1] - speed)
          party[this.actorIndex].posY += speed;
        else {
          party[this.actorIndex].posY = partyPositions[this.actorIndex][1];
        }
        if (((party[this.actorIndex].posX != partyPositions[this.actorIndex][0]) || (party[this.actorIndex].posY != partyPositions[this.actorIndex][1])) && (this.actionTicks <= 25))
          break;
        setState((byte)0);
        this.partyGauge[this.actorIndex] = 0;

        party[this.actorIndex].setAction(0);
        break;
      }
      case 12:
      {
        this.actionTicks += 1;
        int speed = 20;

        // The enemy's return moves x leftward only: any x short of home plus 20 snaps to home.
        if (this.enemies[this.actorIndex].posX >= enemyPositions[this.actorIndex][0] + speed)
          this.enemies[this.actorIndex].posX -= speed;
        else {
          this.enemies[this.actorIndex].posX = enemyPositions[this.actorIndex][0];
        }

        if (this.enemies[this.actorIndex].posY >= enemyPositions[this.actorIndex][1] + speed)
          this.enemies[this.actorIndex].posY -= speed;
        else if (this.enemies[this.actorIndex].posY <= enemyPositions[this.actorIndex][1] - speed)
          this.enemies[this.actorIndex].posY += speed;
        else {
          this.enemies[this.actorIndex].posY = enemyPositions[this.actorIndex][1];
        }
        if (((this.enemies[this.actorIndex].posX != enemyPositions[this.actorIndex][0]) || (this.enemies[this.actorIndex].posY != enemyPositions[this.actorIndex][1])) && (this.actionTicks <= 25))
          break;
        setState((byte)0);
        this.enemyGauge[this.actorIndex] = 0;

        this.enemies[this.actorIndex].setAction(0);
        break;
      }
      case 11:
        // Projectile attack: the marker sits on the target's home point and advances every second
        // tick to its last frame. State 9 follows once both the attacker and the marker are done.
        if (this.enemies[this.actorIndex].hasProjectile)
        {
          if (!this.enemyMarkers[this.actorIndex].actionDone)
          {
            this.enemyMarkers[this.actorIndex].posX = partyPositions[this.targetIndex][0];
            this.enemyMarkers[this.actorIndex].posY = partyPositions[this.targetIndex][1];
            short frames = this.enemyMarkers[this.actorIndex].animData.actions[0].frameCount;
            if (this.enemyMarkers[this.actorIndex].frame < frames - 1)
            {
              if (this.enemyMarkers[this.actorIndex].frameTick < 1)
                this.enemyMarkers[this.actorIndex].frameTick += 1;
              else
              {
                this.enemyMarkers[this.actorIndex].frameTick = 0;
                this.enemyMarkers[this.actorIndex].frame += 1;
              }
            }
            else {
              this.enemyMarkers[this.actorIndex].actionDone = true;
            }
          }
          if ((this.enemies[this.actorIndex].actionDone) && (this.enemyMarkers[this.actorIndex].actionDone))
          {
            this.enemyMarkers[this.actorIndex].actionDone = false;
            setState((byte)9);
          }
          break;
        }

        if (this.enemies[this.actorIndex].actionDone)
          setState((byte)9);
        break;
      case 10:
      {
        // Enemy melee approach, mirroring state 3: the enemy stops to the left of the member by
        // both hit box widths and 6 pixels higher.
        this.actionTicks += 1;
        int speed = 20; int moveX = 1; int moveY = 1;
        int offset = this.enemies[this.actorIndex].animData.frames[0].hitBox.width + party[this.targetIndex].animData.frames[3].hitBox.width;
        if (this.enemies[this.actorIndex].posX > party[this.targetIndex].posX - offset + speed)
          this.enemies[this.actorIndex].posX -= speed;
        else if (this.enemies[this.actorIndex].posX < party[this.targetIndex].posX - offset - speed)
          this.enemies[this.actorIndex].posX += speed;
        else {
          this.enemies[this.actorIndex].posX = (party[this.targetIndex].posX - offset);
          moveX = 0;
        }

        int dist = Math.abs(enemyPositions[this.actorIndex][0] - partyPositions[this.targetIndex][0]) + 12;
        int stepY = Math.abs(enemyPositions[this.actorIndex][1] - partyPositions[this.targetIndex][1] - 6) * speed / (dist == 0 ? 2 : dist);
        if (this.enemies[this.actorIndex].posY > party[this.targetIndex].posY - 6 + stepY)
          this.enemies[this.actorIndex].posY -= stepY;
        else if (this.enemies[this.actorIndex].posY < party[this.targetIndex].posY - 6 - stepY)
          this.enemies[this.actorIndex].posY += stepY;
        else {
          this.enemies[this.actorIndex].posY = (party[this.targetIndex].posY - 6);
          moveY = 0;
        }
        if (((moveX != 0) || (moveY != 0)) && (this.actionTicks <= 25))
          break;
        setState((byte)11);
        this.enemies[this.actorIndex].setAction(3);

        break;
      }
      case 4:
        // Party projectile: the marker plays 20 pixels right of the enemy's home point, and state
        // 8 follows when both are done. Melee goes to 8 when the swing finishes.
        if (party[this.actorIndex].hasProjectile)
        {
          if (!this.partyMarkers[this.actorIndex].actionDone)
          {
            this.partyMarkers[this.actorIndex].posX = (enemyPositions[this.targetIndex][0] + 20);
            this.partyMarkers[this.actorIndex].posY = enemyPositions[this.targetIndex][1];
            short frames = this.partyMarkers[this.actorIndex].animData.actions[0].frameCount;
            if (this.partyMarkers[this.actorIndex].frame < frames - 1)
            {
              if (this.partyMarkers[this.actorIndex].frameTick < 1)
                this.partyMarkers[this.actorIndex].frameTick += 1;
              else
              {
                this.partyMarkers[this.actorIndex].frameTick = 0;
                this.partyMarkers[this.actorIndex].frame += 1;
              }
            }
            else {
              this.partyMarkers[this.actorIndex].actionDone = true;
            }
          }
          if ((party[this.actorIndex].actionDone) && (this.partyMarkers[this.actorIndex].actionDone))
          {
            this.partyMarkers[this.actorIndex].actionDone = false;
            setState((byte)8);
          }
        }
        else if (party[this.actorIndex].actionDone)
        {
          setState((byte)8);
        }break;
      case 7:
      case 13:
        // The effect runs while timer is at most animLimit; updateEffects explains how timer
        // follows the frames.
        if (this.timer <= this.animLimit)
        {
          updateEffects();
        }
        else {
          endAction(sceneState);
        }
        break;
      case 8:
      case 9:
        // At timer 8 the numbers finish, and prevState, the action that led here, decides the
        // exit. Skill turns end and clear the gauge, melee attackers walk back (state 5 or 12),
        // and projectile users end at once. Targets return to idle or to the death action.
        if (this.timer == 8)
        {
          this.animPlayer.frame = 0;
          switch (prevState)
          {
          case 7:
            party[this.actorIndex].setAction(0);
            if (!this.isHealing)
            {
              for (int idx = 0; idx < this.enemyCount; idx++)
              {
                if (!this.enemies[idx].dead)
                  this.enemies[idx].setAction(0);
              }
            }
            setState((byte)0);
            this.partyGauge[this.actorIndex] = 0;

            break;
          case 4:
            if (party[this.actorIndex].hasProjectile)
            {
              setState((byte)0);
              this.partyGauge[this.actorIndex] = 0;
              party[this.actorIndex].setAction(0);
            }
            else {
              setState((byte)5);
              party[this.actorIndex].setAction(2);
            }if (!this.enemies[this.targetIndex].dead)
            {
              this.enemies[this.targetIndex].setAction(0);
            }
            else this.enemies[this.targetIndex].setAction(6);
            break;
          case 17:
            this.critMode = false;
            if (party[this.actorIndex].hasProjectile)
            {
              setState((byte)0);
              this.partyGauge[this.actorIndex] = 0;
              party[this.actorIndex].setAction(0);
            }
            else {
              setState((byte)5);
              party[this.actorIndex].setAction(2);
            }if (!this.enemies[this.targetIndex].dead)
            {
              this.enemies[this.targetIndex].setAction(0);
            }
            else this.enemies[this.targetIndex].setAction(6);
            break;
          case 13:
            this.enemies[this.actorIndex].setAction(0);
            if (!this.isHealing)
            {
              if (party[this.targetIndex].dead)
                party[this.targetIndex].setAction(6);
              else {
                party[this.targetIndex].setAction(0);
              }
            }
            setState((byte)0);
            this.enemyGauge[this.actorIndex] = 0;

            break;
          case 11:
            if (this.enemies[this.actorIndex].hasProjectile)
            {
              setState((byte)0);
              this.enemyGauge[this.actorIndex] = 0;
              this.enemies[this.actorIndex].setAction(0);
            }
            else {
              setState((byte)12);
              this.enemies[this.actorIndex].setAction(2);
            }if (party[this.targetIndex].dead)
              party[this.targetIndex].setAction(6);
            else {
              party[this.targetIndex].setAction(0);
            }
            break;
          default:
            break;
          }
        }
        break;
      case 14:
        // Dialogue cursor blink counter, cycling from 0 to 4.
        if (this.gameCanvas.blinkTimer++ > 3)
          this.gameCanvas.blinkTimer = 0;
        break;
      case 15:
        updateResult();
        break;
      case 17:
        // During the special, rage is held at 0 and skipRageGain is set, so the hit gives none
        // back. The projectile marker loops and counts as done only once timer passes 9.
        GameCanvas.characterStats[party[this.actorIndex].roleId][5] = 0;
        this.skipRageGain = true;
        if (party[this.actorIndex].hasProjectile)
        {
          if (!this.partyMarkers[this.actorIndex].actionDone)
          {
            this.partyMarkers[this.actorIndex].posX = enemyPositions[this.targetIndex][0];
            this.partyMarkers[this.actorIndex].posY = (enemyPositions[this.targetIndex][1] - 10);
            short frames = this.partyMarkers[this.actorIndex].animData.actions[0].frameCount;
            if (this.partyMarkers[this.actorIndex].frame < frames - 1)
            {
              if (this.partyMarkers[this.actorIndex].frameTick < 1)
                this.partyMarkers[this.actorIndex].frameTick += 1;
              else
              {
                this.partyMarkers[this.actorIndex].frameTick = 0;
                this.partyMarkers[this.actorIndex].frame += 1;
              }
            }
            else
            {
              this.partyMarkers[this.actorIndex].frame = 0;
              if (this.timer > 9)
                this.partyMarkers[this.actorIndex].actionDone = true;
            }
          }
          if ((party[this.actorIndex].actionDone) && (this.partyMarkers[this.actorIndex].actionDone))
          {
            this.partyMarkers[this.actorIndex].actionDone = false;
            setState((byte)8);
          }
        }
        else if (party[this.actorIndex].actionDone)
        {
          setState((byte)8);
        }break;
      case 24:
        loadBattleStep(this.pendingStage);
        break;
      case 23:
        cleanupBattle();
        break;
      default:
        break;
      }if ((sceneState != 15) && (sceneState != 24) && (sceneState != 23))
      {
        // Combatants animate and timer advances only outside loading, unloading and the result,
        // the states in which party and enemies exist.
        for (int idx = 0; idx < party.length; idx++)
          party[idx].update();
        for (int idx = 0; idx < this.enemyCount; idx++)
          this.enemies[idx].update();
        this.timer += 1;
      }
    }

    /**
     * Same tiling and edges as drawFrameBox, but the top-left corner uses an 8 by 8 piece at x, y,
     * and a 47 by 46 ornament is drawn last at x - 8, y - 8 over that corner.
     */
    public static void drawOrnateFrameBox(Graphics graphics, int x, int y, int w, int h)
    {
      int bgWidth = menuBackground.getWidth();
      int bgHeight = menuBackground.getHeight();
      int tilesX = w / bgWidth;
      int tilesY = h / bgHeight;
      int remX = 0; int remY = 0;
      if (bgWidth * tilesX < w)
        remX = w - bgWidth * tilesX;
      if (bgHeight * tilesY < h)
        remY = h - bgHeight * tilesY;
      if ((remY != 0) && (remX != 0))
      {
        Draw.drawRegion(graphics, menuBackground, 0, 0, remX, remY, 0, x + bgWidth * tilesX, y + bgHeight * tilesY);
      }
      if (remY != 0)
      {
        for (int row = 0; row < tilesY; row++)
        {
          Draw.drawRegion(graphics, menuBackground, 0, 0, remX, bgHeight, 0, x + bgWidth * tilesX, y + bgHeight * row);
        }
      }
      for (int col = 0; col < tilesX; col++)
      {
        if (remY != 0)
        {
          Draw.drawRegion(graphics, menuBackground, 0, 0, bgWidth, remY, 0, x + bgWidth * col, y + bgHeight * tilesY);
        }
        for (int row = 0; row < tilesY; row++)
        {
          Draw.drawImage(graphics, menuBackground, x + bgWidth * col, y + bgHeight * row, 0);
        }
      }
      Draw.drawRegion(graphics, frameImage, 47, 38, 8, 8, 0, x, y);
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 2, w + x - 13, y - 1);
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 1, x - 1, y + h - 13);
      Draw.drawRegion(graphics, frameImage, 55, 26, 14, 14, 3, w + x - 13, y + h - 13);
      int innerW = w - 26;
      int remW = 0; int countW = innerW / 8;
      if (countW * 8 < innerW)
        remW = innerW - countW * 8;
      if (remW != 0)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, remW, 4, 0, x + 13 + countW * 8, y);
        Draw.drawRegion(graphics, frameImage, 55, 41, remW, 4, 1, x + 13 + countW * 8, y + h - 4);
      }
      for (int tile = 0; tile < countW; tile++)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 0, x + 13 + tile * 8, y);
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 1, x + 13 + tile * 8, y + h - 4);
      }
      int innerH = h - 26;
      int remH = 0; int countH = innerH / 8;
      if (countH * 8 < innerH)
        remH = innerH - countH * 8;
      if (remH != 0)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, remH, 4, 6, x, y + 13 + countH * 8);
        Draw.drawRegion(graphics, frameImage, 55, 41, remH, 4, 5, x + w - 4, y + 13 + countH * 8);
      }
      for (int tileY = 0; tileY < countH; tileY++)
      {
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 6, x, y + 13 + tileY * 8);
        Draw.drawRegion(graphics, frameImage, 55, 41, 8, 4, 5, x + w - 4, y + 13 + tileY * 8);
      }
      Draw.drawRegion(graphics, frameImage, 0, 0, 47, 46, 0, x - 8, y - 8);
    }

    /**
     * Wins the battle at once. Every living enemy is marked dead and given its death action, and
     * state 0 then waits for those actions to finish before calling settleBattle.
     */
    public void forceBattleEnd()
    {
      this.victory = true;
      this.battleOver = true;
      for (int idx = 0; idx < this.enemyCount; idx++)
      {
        if (!this.enemies[idx].dead)
        {
          this.enemies[idx].dead = true;
          this.enemies[idx].setAction(6);
          this.aliveEnemies -= 1;
        }
      }
      setState((byte)0);
    }
  }
