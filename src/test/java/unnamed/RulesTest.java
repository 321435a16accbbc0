/*
 * Checks game rules directly on one booted new game: the data tables, damage formulas, level-up
 * sums, script flow and map bounds. Damage is tested by replacing GameCanvas.random with a Random
 * that returns chosen rolls in order, and the original is restored afterwards. Scripts are run
 * through scriptEngine, and the tests wait for mode 5 and state 18 before reading GameState
 * values. The tests run in name order and change the shared hero, so later tests begin from the
 * state earlier ones leave.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's rules, on a new game in the village: tables, damage, level-up, scripts, map edges. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void start() {
        bootToTitle();
        newGame();
    }

    @After
    public void noErrors() {
        assertEquals("", takeErrors());
    }

    @Test
    public void t1_tablesLoadEveryRowOfTheirFiles() {
        // A loader that reads a row wrongly throws and leaves the later rows empty (or off by a field).
        for (int i = 0; i < GameCanvas.itemNames.length; i++) {
            // Column 0 of each table row must equal the row index, so a shifted row shows here.
            assertEquals("item id column", i, GameCanvas.itemData[i][0]);
            assertTrue(GameCanvas.itemNames[i].length() > 0 && GameCanvas.itemDetails[i].length() > 0);
        }
        assertEquals(50, GameCanvas.itemNames.length);
        assertEquals("小还丹", GameCanvas.itemNames[33]); // type 4, heals 50
        assertEquals(4, GameCanvas.getStat(33, 2));
        assertEquals(50, GameCanvas.getStat(33, 7));
        for (int i = 0; i < Combatant.enemyCount; i++) {
            assertEquals("enemy id column", i, GameCanvas.enemyData[i][0]);
            // Every enemy must have its animation resource and an image.
            assertNotNull(Draw.class.getResourceAsStream("/action/" + Combatant.enemyAnimations[i] + ".an"));
            assertNotNull(Combatant.enemyImages[i]);
        }
        for (int i = 0; i < 4; i++) {
            // The first four rows of the enemy and NPC names are the four heroes.
            assertEquals("hero rows", Actor.heroNames[i], Combatant.enemyNames[i]);
            assertEquals("hero rows", Actor.heroNames[i], Actor.npcNames[i]);
        }
        assertEquals(180, GameCanvas.getStatBase(0, 2));
        assertEquals(30, Combatant.enemyRewards[4]);
        for (int i = 0; i < BattleScene.skillCount; i++) {
            assertEquals("skill id column", i, BattleScene.skillData[i][0]);
            assertNotNull(EffectSprite.skillTargets[i]);
        }
        assertTrue("skills the heroes learn", BattleScene.skillCount > 25);
        for (int i = 0; i < GameCanvas.npcIds.length; i++) {
            assertEquals("npc id column", i, GameCanvas.npcIds[i]);
            assertNotNull(Draw.class.getResourceAsStream("/action/" + Actor.npcRoles[i] + ".an"));
        }
        assertEquals(1, Actor.npcTypes[7]); // the slime touches
        assertEquals("消灭史莱姆", GameCanvas.missionNames[0]);
        assertNotNull(GameCanvas.missionDescriptions[GameCanvas.missionNames.length - 1]);
        // The second mission list is empty.
        assertEquals(0, GameCanvas.mission2Names.length);
        // beginGame's shop stock: ids 33..47 not marked off sale, priced at their id.
        assertEquals(14, GameCanvas.itemPrices.length);
        for (int i = 0; i < 14; i++) {
            assertEquals(33 + i, GameCanvas.shopItemIds[i]);
            assertEquals(33 + i, GameCanvas.itemPrices[i]);
        }
    }

    @Test
    public void t2_damageSums() {
        key(LSOFT); // the menu: nothing else draws random numbers meanwhile
        // Saved so that the finally block restores the game's own Random, and RSOFT closes the
        // menu even when an assert fails.
        Random random = GameCanvas.random;
        try {
            BattleScene b = canvas.battle;
            BattleScene.party = new Combatant[] {new Combatant(0)};
            // The null third slot leaves two enemies.
            b.enemies = new Combatant[] {new Combatant(4), new Combatant(4), null};
            int[] hero = GameCanvas.characterStats[0];
            hero[2] = 100; // attack
            hero[3] = 40; // defence
            hero[4] = 12; // critical chance in percent
            b.enemies[0].stats[3] = 40;
            b.enemies[0].stats[2] = b.enemies[1].stats[2] = 100;
            b.actorIndex = b.targetIndex = 0;
            // hero hits: attack * (100 + roll % 10)% - defence * (95 + roll % 6)%
            assertEquals(109 - 40, damage(0, 99, 9, 5));
            assertEquals(91 - 36, damage(0, 99, -9, -5));
            // A first roll of 12 at chance 12 is critical: 100 - 38 = 62, plus 62 × 4 / 5 = 49.
            assertEquals("critical adds 4/5", 62 + 62 * 4 / 5, damage(0, 12, 0, 0));
            hero[2] = 10;
            // Attack 10 no longer beats defence 38, so the fifth roll gives 10 + (-9 % 10) = 1, or
            // 10 + 9 = 19.
            assertEquals("too weak: 10 + roll % 10", 1, damage(0, 99, 0, 0, -9));
            assertEquals(19, damage(0, 99, 0, 0, 9));
            // enemy hits: its attack against the hero's defence, a quarter more when the indices meet
            assertEquals(109 - 40 - 10, damage(1, 5, 9));
            b.actorIndex = 1;
            assertEquals(109 - 40, damage(1, 5, 9));
            assertEquals(91 - 36, damage(1, -5, -9));
        } finally {
            GameCanvas.random = random;
            key(RSOFT);
        }
    }

    /** BattleScene.computeDamage(side, no skill) with the given random numbers. */
    static int damage(int side, final int... rolls) {
        // Only nextInt() is overridden; it returns rolls in order, and a call past the last one
        // throws.
        GameCanvas.random = new Random() {
            int next;

            public int nextInt() {
                return rolls[next++];
            }
        };
        // The result is read from battle.damage, where computeDamage leaves it.
        canvas.battle.computeDamage(side, false);
        return canvas.battle.damage;
    }

    @Test
    public void t3_levelUpSums() {
        // Pairs of level and expected cost, read two at a time; the costs do not rise with every
        // level.
        int[] costs = {0, 100, 1, 300, 5, 568, 9, 1300, 10, 2260, 18, 13300, 19, 15500, 20, 9000, 29, 170000, 30, 50000};
        for (int i = 0; i < costs.length; i += 2) {
            GameCanvas.characterStats[0][8] = costs[i];
            assertEquals("cost at level " + costs[i], costs[i + 1], canvas.computeUpgradeCost(0));
        }
        // level 4 -> 5 wearing 铁剑 (+8 attack): only the base grows, the sword's 8 stays on top
        GameCanvas.characterStats[0] = new int[] {1, 1, 1008, 1000, 1000, 0, 1000, 1000, 4, 1000, 1000};
        GameCanvas.equipment[0][0] = 39;
        canvas.levelUp(0);
        // Each base stat rises by 30 or 40 at this level, index 5 stays 0 and level goes from 4 to
        // 5; attack's 1000 base becomes 1040, plus the sword's 8.
        assertArrayEquals(new int[] {1040, 1030, 1048, 1030, 1040, 0, 1040, 1030, 5, 1030, 1030},
                GameCanvas.characterStats[0]);
        // After the level-up the bar stands at 0 of 520.
        assertArrayEquals(new long[] {0, 520}, GameCanvas.expBars[0]);
        assertTrue("level 5 skills", canvas.skillLearned[0][1] && canvas.skillLearned[0][3]);
        assertTrue(GameCanvas.skillMessage.contains(EffectSprite.skillNames[3]));
        GameCanvas.equipment[0][0] = -1;
        GameCanvas.characterStats[0][8] = 50;
        canvas.levelUp(0);
        canvas.levelUp(0);
        // At level 50, two more level-ups change nothing.
        assertEquals("50 is the highest level", 50, GameCanvas.characterStats[0][8]);
    }

    @Test
    public void t4_scriptBranchesJumpsCallsAndErrors() {
        assertEquals("values file order", 0, GameState.indexOf("ST"));
        // Value indices follow the order of the values file.
        assertEquals(6, GameState.indexOf("hunt"));
        canvas.scriptEngine.runScript("/t_flow.s");
        waitFor("script done", () -> GameState.mode == 5 && GameCanvas.state == 18);
        assertEquals(3, GameState.getValue("a"));
        assertEquals("if jumps to the label line, not to the words in another line", 0, GameState.getValue("r"));
        assertEquals("a called script ends at its end", 5, GameState.getValue("s"));
        assertEquals("a missing script is skipped, a missing label ends", 1, GameState.getValue("c"));
        // Names first set by a script are appended after the file's entries.
        assertTrue(GameState.indexOf("a") >= 7);
        // The missing script's read error is expected here, and the noErrors check that follows
        // needs the log empty afterwards.
        assertTrue(takeErrors().contains("Draw.readLines"));
    }

    @Test
    public void t5_eventWaitsForTheRunningScript() {
        // t_wait.s stops at a message in state 11; the event is started while it waits, and SELECT
        // lets both finish, so q reaches 2.
        canvas.scriptEngine.runScript("/t_wait.s");
        waitState(11);
        canvas.scriptEngine.runEvent("t_event.s");
        key(SELECT);
        waitFor("scripts done", () -> GameState.mode == 5 && GameCanvas.state == 18);
        assertEquals(2, GameState.getValue("q"));
    }

    @Test
    public void t6_mapEdges() {
        // The map is 320 wide and 480 high, whatever the two size arguments.
        GameMap field = new GameMap("/map2", 240, 320, true);
        assertEquals(320, field.width);
        assertEquals(480, field.height);
        // isPassable takes tile coordinates; row -1 and column -10 fall off the map rather than
        // wrapping to row 0.
        assertTrue("the road reaches the top row", field.isPassable(10, 0));
        assertFalse(field.isPassable(10, -1));
        assertFalse(field.isPassable(-10, 1)); // not row 0's road
        assertFalse(field.isPassable(10, 30));
        assertFalse(field.isPassable(20, 2));
        // isFreeAt takes pixels; y 480 is one past the last row.
        assertTrue(field.isFreeAt(170, 0));
        assertFalse(field.isFreeAt(170, -1));
        assertFalse(field.isFreeAt(-1, 40));
        assertFalse(field.isFreeAt(170, 480));
        // Events sit on their exact tiles only; column -10 does not reach the event at (10, 2).
        assertEquals("back.s", field.eventAt(10, 2));
        assertEquals("gate.s", field.eventAt(11, 27));
        assertNull(field.eventAt(-10, 3)); // not (10, 2)
        assertNull(field.eventAt(30, 1));
        assertNull(field.eventAt(10, 30));
        canvas.scriptEngine.runScript("/field.s");
        waitFor("field", () -> "/field.s".equals(canvas.mapName) && GameState.mode == 5 && GameCanvas.state == 18);
        Actor player = GameCanvas.player;
        player.posX = 164;
        player.posY = 24;
        player.setDirection(0);
        assertTrue(canvas.canMoveTo(player));
        player.posY = 23;
        // At y 24 the step up is allowed, but at 23 it is not.
        assertFalse("a sprite's height from the top edge", canvas.canMoveTo(player));
    }

    @Test
    public void t7_equipTakesTheCandidateUnderTheFocus() {
        GameCanvas.counts[39] = GameCanvas.counts[43] = 1; // 铁剑 and 钢剑 (level 5)
        int[] hero = GameCanvas.characterStats[0];
        // Level 1 is too low for 钢剑, which needs level 5.
        hero[8] = 1;
        int attack = hero[2];
        key(LSOFT);
        key(RIGHT);
        key(RIGHT);
        key(SELECT); // the equipment page
        key(SELECT); // weapon slot
        // RIGHT moves to the second candidate, 钢剑; equipping it at level 1 is refused, and the
        // slot and attack are left unchanged.
        key(RIGHT); // 钢剑
        key(SELECT);
        key(DOWN);
        key(SELECT); // equip
        assertEquals("等级不足无法装备", GameCanvas.dialogLines[0]);
        key(SELECT);
        assertEquals(-1, GameCanvas.equipment[0][0]);
        assertEquals(attack, hero[2]);
        hero[8] = 5;
        // At level 5 the same steps equip 钢剑, adding 12 attack.
        key(SELECT);
        key(DOWN);
        key(SELECT);
        assertEquals(43, GameCanvas.equipment[0][0]);
        assertEquals(attack + 12, hero[2]);
        // the focus left on the second armour, then a slot with one candidate: the first is taken
        GameCanvas.counts[8] = GameCanvas.counts[9] = GameCanvas.counts[12] = 1;
        key(RSOFT);
        key(RIGHT);
        key(SELECT);
        key(RIGHT);
        key(RSOFT);
        key(RIGHT);
        key(SELECT);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        // Slot 2's single candidate, id 12, is equipped, even though the focus was left on the
        // second item of the armour list.
        assertEquals(12, GameCanvas.equipment[0][2]);
    }

    @Test
    public void t8_wrapBreaksAtNewlines() {
        // A leading newline gives an empty first line, and each newline starts a new line.
        assertArrayEquals(new String[] {"", "甲", "乙"}, GameCanvas.wrapText("\n甲\n乙", 170));
    }
}
