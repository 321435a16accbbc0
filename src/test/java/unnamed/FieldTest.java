/*
 * Drives one booted game through field scenarios, each test starting where the previous one left
 * off, so the name order fixed on the class matters. start boots with sound on, begins a new game
 * and walks to the field, and it captures battle once. fight places the player under the slime
 * until a battle opens and totals that battle's rewards into money and exp. play presses keys on
 * each hero turn until the battle ends, and it gathers the result lines. ok answers a purchase
 * dialog and expects the failed-send message, and assertNothingBought checks both memory and the
 * settings record.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In the field, in this order on one boot (sound on): a battle won, one fled,
 * the trial gate, the mall, a battle lost with the revive refused, and the purchases inside a
 * battle. The billing stand-in answers unpaid throughout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * First dialog line that ok requires after every purchase confirmation; the game answers every
     * purchase with it in these tests.
     */
    static final String SEND_FAILED = "发送失败,请重试！";
    /**
     * Taken from canvas.battle once in start; every test reads battles through this one reference.
     */
    static BattleScene battle;
    /**
     * Reward totals written by fight for the battle just begun; t1 checks them against the result
     * pages and the gold.
     */
    static int money, exp;

    @BeforeClass
    public static void start() {
        boot();
        // State 33 is awaited before the sound choice; RIGHT then RSOFT answer it, and state 1
        // follows.
        waitState(33);
        key(RIGHT); // sound on
        key(RSOFT);
        waitState(1);
        newGame();
        // Read after newGame and before the first walk, so it is set before any battle starts.
        battle = canvas.battle;
        toField();
    }

    @After
    public void noErrors() {
        // Each test must leave the error log empty, so any error the game logs fails the test that
        // caused it.
        assertEquals("", takeErrors());
    }

    @Test
    public void t1_battleWonPaysAndLevelsUp() {
        assertEquals("南边野外", canvas.areaName);
        GameCanvas.characterStats[0][2] = 500; // a strong hero: every hit fells an enemy
        // Indices 0 and 6 both go to 2000 so the hero survives the fight; t5 later expects index 0
        // to equal index 6 after healing.
        GameCanvas.characterStats[0][0] = GameCanvas.characterStats[0][6] = 2000;
        fight();
        assertArrayEquals(new int[] {4, 5}, battle.enemyIds);
        assertEquals("battle track", "/zhandou.mid", GameCanvas.mediaPlayer.path);
        // With SELECT alone, each hero turn confirms the first command, and play confirms the
        // target list.
        List<String> pages = play(SELECT);
        assertTrue(pages.toString(), pages.contains("得到金钱：" + money));
        assertTrue(pages.toString(), pages.contains("经验：+" + exp));
        assertTrue(pages.toString(), pages.contains("升级至：2"));
        // Gold starts at 5500 on a new game, so this is the start gold plus exactly the rewards
        // that fight summed.
        assertEquals(5500 + money, canvas.gold);
        assertEquals(2, GameCanvas.characterStats[0][8]);
        // A single level-up leaves the experience bar at 0 of 300.
        assertArrayEquals(new long[] {0, 300}, GameCanvas.expBars[0]);
        assertEquals("/field.s", canvas.mapName);
        assertEquals("map track again", "/kaishi.mid", GameCanvas.mediaPlayer.path);
    }

    @Test
    public void t2_battleFled() {
        int gold = canvas.gold;
        fight();
        // DOWN moves to the second command, which flees and sets battle.escaped.
        play(DOWN, SELECT);
        assertTrue(battle.escaped);
        // Fleeing pays nothing: gold, level and experience bar all keep the values t1 left.
        assertEquals(gold, canvas.gold);
        assertEquals(2, GameCanvas.characterStats[0][8]);
        assertArrayEquals(new long[] {0, 300}, GameCanvas.expBars[0]);
        assertEquals("/field.s", canvas.mapName);
    }

    @Test
    public void t3_trialGateStaysShut() throws Exception {
        GameCanvas.player.posX = 164; // on the road south
        GameCanvas.player.posY = 400;
        // keyPressed with no release keeps DOWN held while waitState polls, so the player walks
        // until the gate raises state 118.
        access().keyPressed(DOWN);
        waitState(118);
        release(DOWN);
        key(LSOFT); // 激活
        assertEquals("正版激活", ok());
        assertEquals(0, GameState.getValue("isST"));
        // An unpaid answer leaves both the isST value and hasSeenTutorial unset.
        assertFalse(GameCanvas.hasSeenTutorial);
        key(SELECT);
        // SELECT dismisses the message, and holding UP steps off the gate so that walking down
        // triggers it again.
        hold(UP, 300);
        access().keyPressed(DOWN);
        waitState(118);
        release(DOWN);
        key(LSOFT);
        RequestDialog dialog = (RequestDialog) current();
        // The second time the dialog is cancelled rather than confirmed; the game must go back to
        // state 118 and show the canvas again.
        access().commandAction(dialog.cancelCommand, dialog);
        assertEquals("cancel goes back", 118, GameCanvas.state);
        assertSame(canvas, current());
        key(RSOFT);
        assertEquals(18, GameCanvas.state);
        assertNothingBought();
    }

    @Test
    public void t4_mallOffersStayUnpaid() throws Exception {
        // hasSeenTutorial is still false, so RSOFT opens nothing and the state stays 18.
        key(RSOFT);
        assertEquals("no mall in the trial", 18, GameCanvas.state);
        GameCanvas.hasSeenTutorial = true; // the full version's mall
        String[] offers = {"不遇敌", "双倍经验", "双倍金钱"};
        // Each offer is reached from a freshly opened mall: i presses of DOWN, SELECT, then ok
        // checks that the dialog title names that offer. For example, i = 2 presses DOWN twice and
        // expects 双倍金钱.
        for (int i = 0; i < 3; i++) {
            key(RSOFT);
            assertEquals(114, GameCanvas.state);
            assertArrayEquals(offers, canvas.storeMenu.items);
            for (int k = 0; k < i; k++) {
                key(DOWN);
            }
            key(SELECT);
            assertEquals(offers[i], ok());
            key(SELECT);
        }
        key('9');
        // Without a bought avoidEncounters unlock, the 9 key must leave the flag false.
        assertFalse("key 9 toggles nothing unbought", GameCanvas.avoidEncounters);
        assertNothingBought();
    }

    @Test
    public void t5_battleLostReviveRefused() {
        int gold = canvas.gold;
        fight();
        // Weakened after fight has started the battle: index 0 drops to 1 and index 3 to 0.
        GameCanvas.characterStats[0][0] = 1; // a weak hero
        GameCanvas.characterStats[0][3] = 0;
        // LEFT then SELECT on each hero turn until the party falls; play stops at state 116, where
        // the revive menu shows.
        play(LEFT, SELECT);
        assertEquals(116, GameCanvas.state);
        assertArrayEquals(new String[] {"即时复活", "退出游戏"}, canvas.reviveMenu.items);
        key(DOWN);
        // DOWN moves to the second entry, and state 11 then shows the defeat text.
        key(SELECT); // 退出游戏
        waitState(11);
        assertTrue(GameCanvas.dialogLines[0].startsWith("伊恩被打倒"));
        key(SELECT);
        waitFor("back in the village", () -> "/village.s".equals(canvas.mapName) && GameState.mode == 5
                && GameCanvas.state == 18);
        // Back in the village the hero's index 0 is restored to index 6.
        assertEquals("healed", GameCanvas.characterStats[0][6], GameCanvas.characterStats[0][0]);
        // Losing costs no gold.
        assertEquals(gold, canvas.gold);
    }

    @Test
    public void t6_battleShortcutAndReviveStayUnpaid() throws Exception {
        // t5 ended in the village, so the player must walk back to the field.
        toField();
        fight();
        // sceneState 1 is the point where the command menu takes keys.
        waitFor("hero's turn", () -> BattleScene.sceneState == 1);
        key(UP);
        key(UP);
        // Two presses of UP reach the entry that opens a purchase titled 灭; unpaid, it wins
        // nothing and every enemy stays alive.
        key(SELECT); // 作弊
        assertEquals("灭", ok());
        assertFalse(battle.victory);
        assertEquals(battle.enemyCount, battle.aliveEnemies);
        key(SELECT);
        // Dismissing the message returns to battle state 15.
        assertEquals(15, GameCanvas.state);
        GameCanvas.characterStats[0][0] = 1;
        GameCanvas.characterStats[0][3] = 0;
        play(LEFT, SELECT);
        // The first revive entry opens a purchase; after the unpaid answer the revive menu returns
        // at state 116.
        key(SELECT); // 即时复活
        assertEquals("即时复活", ok());
        key(SELECT);
        waitState(116);
        assertTrue("still fallen", BattleScene.party[0].dead);
        // The revive was not paid for, so the hero stays dead with index 0 at zero or below.
        assertTrue(GameCanvas.characterStats[0][0] <= 0);
        key(DOWN);
        // DOWN to the second entry leaves the battle as in t5.
        key(SELECT);
        waitState(11);
        key(SELECT);
        waitFor("back in the village", () -> "/village.s".equals(canvas.mapName) && GameState.mode == 5);
        assertNothingBought();
    }

    @Test
    public void t7_partyItemEndsTheTurnAndTakesOneUnit() {
        CharacterData amy = new CharacterData();
        amy.id = 1;
        GameCanvas.characters.addElement(amy);
        // A second hero with id 1 joins both lists, so the next battle has a party of two.
        GameCanvas.subList.addElement(amy);
        GameCanvas.counts[37] = 2; // 回春散: the whole party
        // t6 ended in the village, so the walk to the field is needed again.
        toField();
        fight();
        waitFor("a hero's turn", () -> BattleScene.sceneState == 1);
        key(RIGHT);
        key(SELECT); // 物品
        // Assumes id 37 is among the candidates; DOWN is pressed until the candidate under
        // usableItemIndex is 37.
        while (GameCanvas.candidates[canvas.usableItemIndex] != 37) {
            key(DOWN);
        }
        key(SELECT);
        // One unit of the two is taken, even though the item covers the whole party.
        assertEquals(1, GameCanvas.counts[37]);
        assertNotEquals("the turn is over", 18, BattleScene.sceneState);
        // The battle is finished with SELECT on every turn, so later code finds the map again.
        play(SELECT);
    }

    /** Walks the player down the village road onto the exit, then waits in the field. */
    static void toField() {
        // DOWN stays held across the map change and is released only once the field has loaded.
        access().keyPressed(DOWN);
        waitFor("field map", () -> "/field.s".equals(canvas.mapName));
        release(DOWN);
        // Mode 5 with state 18 is the condition these tests treat as the player being free to
        // move.
        waitFor("player free in the field", () -> GameState.mode == 5 && GameCanvas.state == 18);
    }

    /**
     * The slime (back after its minute away) at its start, the player just below it walking up into
     * it: the battle starts. Notes the enemies' money and experience.
     */
    static void fight() {
        Actor slime = canvas.scriptEngine.findActor("史莱姆");
        // Clearing elapsedTime and dating spawnTime 61 seconds back puts the slime past its minute
        // away; status 1 shows it is back.
        slime.elapsedTime = 0;
        slime.spawnTime = System.currentTimeMillis() - 61000;
        waitFor("slime back", () -> slime.status == 1);
        // Each try puts the slime at (48, 330) and the player 16 pixels below at (48, 346), facing
        // direction 0, and then holds UP for 150 ms. The test fails after 50 tries without state
        // 15.
        for (int i = 0; GameCanvas.state != 15; i++) {
            assertTrue("no battle", i < 50);
            slime.posX = GameCanvas.player.posX = 48;
            slime.posY = 330;
            GameCanvas.player.posY = 346;
            GameCanvas.player.setDirection(0);
            hold(UP, 150);
        }
        // Enemy data is read only after sceneState leaves 24.
        waitFor("battle loaded", () -> BattleScene.sceneState != 24);
        money = exp = 0;
        // Only the first enemyCount entries are summed, so unused slots in enemies are never read.
        for (int i = 0; i < battle.enemyCount; i++) {
            money += battle.enemies[i].moneyReward;
            exp += battle.enemies[i].expReward;
        }
    }

    /**
     * Plays until the battle is over (the map again, or the revive offer): on each hero turn the
     * command keys, a target list confirmed. Returns the result pages shown.
     */
    static List<String> play(int... command) {
        List<String> pages = new ArrayList<String>();
        // The test fails after one minute of polling rather than hanging.
        long end = System.currentTimeMillis() + 60000;
        // The loop stops at the revive menu (116), or once the player is out of battle with state
        // 18 and mode 5.
        while (GameCanvas.state != 116 && (GameCanvas.inBattle || GameCanvas.state != 18 || GameState.mode != 5)) {
            assertTrue("battle does not end", System.currentTimeMillis() < end);
            Menu menu = battle.commandMenu;
            // Command keys go only to an active command menu on a hero turn; in sceneState 2 a
            // SELECT confirms the target list.
            if (GameCanvas.state == 15 && BattleScene.sceneState == 1 && menu != null && menu.active) {
                for (int k : command) {
                    key(k);
                }
            } else if (GameCanvas.state == 15 && BattleScene.sceneState == 2) {
                key(SELECT);
            }
            Menu result = battle.resultDialog;
            if (result != null) {
                // The same result dialog is seen on many polls, so lines are kept in first-seen
                // order with repeats dropped.
                for (String line : result.items) {
                    if (!pages.contains(line)) {
                        pages.add(line);
                    }
                }
            }
            sleep(5);
        }
        return pages;
    }

    /** Presses OK on the purchase screen; returns its title once the unpaid answer is shown. */
    static String ok() {
        RequestDialog dialog = (RequestDialog) current();
        // The purchase screen is state 124; OK must lead straight to state 11 with SEND_FAILED and
        // the canvas shown again.
        assertEquals(124, GameCanvas.state);
        access().commandAction(dialog.okCommand, dialog);
        assertEquals(11, GameCanvas.state);
        assertEquals(SEND_FAILED, GameCanvas.dialogLines[0]);
        assertSame(canvas, current());
        // The title is read after the answer, so callers can tell which purchase was refused.
        return dialog.getTitle();
    }

    /** No unlock in memory or in the settings record. */
    static void assertNothingBought() throws Exception {
        assertFalse(GameCanvas.avoidBought);
        assertEquals(0, canvas.doubleExpBought);
        assertEquals(0, canvas.doubleGoldCount);
        assertEquals(0, GameState.getValue("isST"));
        // Opened without create, so the settings record must already exist; record 1 holds the
        // fields read below.
        RecordStore store = RecordStore.openRecordStore("GameSet_huanjing01", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The fields are read in the order they are stored: sound byte, score int, no-encounters
        // flag, double-exp byte, an unchecked boolean, and the double-gold int.
        assertEquals("sound on", 1, in.readByte());
        assertEquals("score", 0, in.readInt());
        assertFalse("no encounters", in.readBoolean());
        assertEquals("double exp", 0, in.readByte());
        in.readBoolean();
        assertEquals("double gold", 0, in.readInt());
    }
}
