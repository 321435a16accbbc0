/*
 * Plays one game through in name order. The static saved snapshot links the save, leave and load
 * tests. Record mirrors the save format: a single layout() walks every field, reading when in is
 * set and writing otherwise. Because of this, bytes() and a parse of a stored record follow one
 * field order. Record.of copies the live game values into a Record, so t6 can compare the saved
 * bytes with them. t8 compares the loaded game with the same snapshot, and t9 edits a parsed
 * record, stores it in the second slot and loads it through the menus.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One playthrough in this order: new game, walk, talk to the elder
 * (艾咪 joins), shop, in-game menu, save, back to the title, load; then the save record's layout both ways.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest {
    /**
     * Taken in t6 right after saving; t7 checks the player moved away from it, and t8 expects the
     * loaded game to match it byte for byte.
     */
    static Record saved;

    @BeforeClass
    public static void start() {
        bootToTitle();
    }

    @After
    public void noErrors() {
        assertEquals("", takeErrors());
    }

    @Test
    public void t1_newGameStoryToTheVillage() {
        key(SELECT);
        // SELECT on the title starts a new game: state 2 with a tip, then 25 with the intro; each
        // RSOFT skips ahead, through 24 to the village dialog at 10.
        waitState(2);
        assertNotNull("loading tip", GameCanvas.tipLabel);
        waitState(25);
        assertTrue(String.join("", GameCanvas.introText).startsWith("传说"));
        key(RSOFT);
        waitState(24);
        assertTrue(GameCanvas.storyLabel.text.startsWith("那一天"));
        key(RSOFT);
        waitState(10);
        assertEquals("/village.s", canvas.mapName);
        assertEquals("宁静村", canvas.areaName);
        assertEquals("伊恩", canvas.speakerName);
        // SELECT is pressed until the dialog leaves state 10.
        while (GameCanvas.state == 10) {
            key(SELECT);
        }
        waitFor("player free", () -> GameState.mode == 5 && GameCanvas.state == 18);
        // The start position (164, 200) and 5500 gold are the new-game values that FieldTest also
        // relies on.
        assertEquals(164, GameCanvas.player.posX);
        assertEquals(200, GameCanvas.player.posY);
        assertEquals(5500, canvas.gold);
    }

    @Test
    public void t2_walkStopsAtWallAndNpc() {
        canvas.scriptEngine.findActor("村民").status = 0; // the wandering villager stands aside
        // Walking right for 2.5 s ends at x 288 against the wall, facing direction 3.
        hold(RIGHT, 2500);
        assertEquals("stopped before the wall column", 288, GameCanvas.player.posX);
        assertEquals(200, GameCanvas.player.posY);
        assertEquals(3, GameCanvas.player.direction);
        assertEquals("camera follows to the map edge", -80, GameCanvas.cameraX);
        // x 96 puts the player in the elder's column; UP stops at y 148 with direction 0, and the
        // blocker is named.
        GameCanvas.player.posX = 96; // below the elder
        hold(UP, 2000);
        assertEquals("stopped under the elder", 148, GameCanvas.player.posY);
        assertEquals(0, GameCanvas.player.direction);
        assertTrue(canvas.nearNpc);
        assertEquals("村长", canvas.blockerName);
    }

    @Test
    public void t3_talkChooseAndQuestPage() {
        key(SELECT);
        assertEquals(10, GameCanvas.state);
        assertEquals("村长", canvas.speakerName);
        assertTrue(String.join("", GameCanvas.dialogLines).contains("史莱姆"));
        while (GameCanvas.state == 10) {
            key(SELECT);
        }
        // After the dialog, state 101 offers a choice, and SELECT takes the first entry.
        assertEquals(101, GameCanvas.state);
        assertArrayEquals(new String[] {"交给我吧", "我再想想"}, canvas.listMenu.items);
        key(SELECT);
        waitState(10);
        assertEquals("伊恩", canvas.speakerName);
        while (GameCanvas.state == 10) {
            key(SELECT);
        }
        assertEquals("艾咪加入了队伍！", GameCanvas.dialogLines[0]);
        // Record.ids turns each Vector of CharacterData into its ids, so both lists now hold
        // heroes 0 and 1.
        assertArrayEquals(new int[] {0, 1}, Record.ids(GameCanvas.characters));
        assertArrayEquals(new int[] {0, 1}, Record.ids(GameCanvas.subList));
        key(SELECT);
        // State 125 shows a panel whose items name the first mission.
        waitState(125);
        assertTrue(String.join("", canvas.gamePanel.items).contains(GameCanvas.missionNames[0]));
        key(SELECT);
        waitFor("player free", () -> GameState.mode == 5 && GameCanvas.state == 18);
        // Accepting the quest sets hunt to 1.
        assertEquals(1, GameState.getValue("hunt"));
        key(LSOFT);
        assertEquals(7, GameCanvas.state);
        key(LEFT);
        assertEquals(4, GameCanvas.pageIndex);
        assertArrayEquals(new String[] {"消灭史莱姆"}, GameCanvas.itemMenu.items);
        key(LEFT);
        key(LEFT); // the skill page
        // With two heroes, the 0 key moves charIndex to 1 and then back to 0.
        key('0');
        assertEquals("艾咪 shown", 1, canvas.charIndex);
        key('0');
        assertEquals(0, canvas.charIndex);
        key(RSOFT);
        assertEquals(18, GameCanvas.state);
    }

    @Test
    public void t4_shopBuySellTooLittleGold() {
        // Placed below the merchant, the player walks up until the merchant blocks the way.
        GameCanvas.player.posX = 256; // below the merchant
        GameCanvas.player.posY = 124;
        hold(UP, 1000);
        assertEquals("商人", canvas.blockerName);
        key(SELECT);
        while (GameCanvas.state == 10) {
            key(SELECT);
        }
        // State 109 is the buy-or-sell choice, and SELECT on the first entry opens the list in
        // state 112.
        assertEquals(109, GameCanvas.state);
        key(SELECT); // buy
        assertEquals(112, GameCanvas.state);
        // Each row is the name, two spaces and the price, which equals the item id.
        assertEquals("priced at its id", "小还丹  33", canvas.shop.itemMenu.items[0]);
        // Six presses of DOWN reach row 6, 铁剑 at 39.
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        assertEquals("铁剑  39", canvas.shop.itemMenu.items[6]);
        // The count box starts empty, and each RIGHT adds one unit: one sword costs 39, and two
        // 小还丹 cost 2 × 33 = 66.
        buy(1);
        assertEquals(5500 - 39, canvas.gold);
        assertEquals(1, GameCanvas.counts[39]);
        for (int i = 0; i < 6; i++) {
            key(UP);
        }
        buy(2);
        assertEquals(5500 - 39 - 66, canvas.gold);
        assertEquals(2, GameCanvas.counts[33]);

        // With 30 gold one unit at 33 is too much; the message appears on RIGHT, before any
        // confirmation. After that, gold and count are unchanged.
        canvas.gold = 30; // too little for 小还丹
        key(SELECT);
        key(RIGHT);
        waitState(11);
        assertTrue(GameCanvas.dialogLines[0].contains("钱不够"));
        key(SELECT);
        key(SELECT);
        assertEquals(30, canvas.gold);
        assertEquals(2, GameCanvas.counts[33]);
        // Gold is put back to its value before the failed purchase, so the later sums hold.
        canvas.gold = 5500 - 39 - 66;

        key(RSOFT);
        assertEquals(109, GameCanvas.state);
        key(DOWN);
        key(SELECT); // sell
        // The sell list shows owned items with their counts, priced as in the buy list.
        assertArrayEquals(new String[] {"小还丹*2  33", "铁剑*1  39"}, canvas.shop.itemMenu.items);
        // Selling one 小还丹 pays its full price of 33 and lowers its count from 2 to 1.
        key(SELECT);
        key(RIGHT);
        key(SELECT);
        waitState(11);
        assertEquals("卖出成功！", GameCanvas.dialogLines[0]);
        key(SELECT);
        assertEquals(112, GameCanvas.state);
        assertEquals("小还丹*1  33", canvas.shop.itemMenu.items[0]);
        assertEquals(5500 - 39 - 66 + 33, canvas.gold);
        assertEquals(1, GameCanvas.counts[33]);
        key(RSOFT);
        // Two RSOFT presses leave the shop and return to the map.
        key(RSOFT);
        assertEquals(18, GameCanvas.state);
    }

    /** On the shop list: opens the count box, right count times, confirms, reads the message. */
    static void buy(int count) {
        key(SELECT);
        for (int i = 0; i < count; i++) {
            key(RIGHT);
        }
        key(SELECT);
        waitState(11);
        assertEquals("购买成功！", GameCanvas.dialogLines[0]);
        key(SELECT);
        // Every purchase ends back on the list in state 112.
        assertEquals(112, GameCanvas.state);
    }

    @Test
    public void t5_menuEquipUnequipAndUseItem() {
        key(LSOFT);
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, GameCanvas.pageIndex);
        key(SELECT); // the page
        // In the weapon slot, DOWN on the first candidate moves slotChoice to 1, and SELECT equips
        // 铁剑, so attack goes from 28 to 28 + 8.
        key(SELECT); // weapon slot
        key(SELECT); // the first candidate
        key(DOWN);
        assertEquals(1, GameCanvas.slotChoice);
        key(SELECT); // equip
        assertEquals(39, GameCanvas.equipment[0][0]);
        assertEquals(28 + 8, GameCanvas.characterStats[0][2]);
        key(SELECT);
        // Two presses of SELECT then unequip it, giving slot -1 and attack 28; SELECT, DOWN,
        // SELECT equips it again.
        key(SELECT); // unequip
        assertEquals(-1, GameCanvas.equipment[0][0]);
        assertEquals(28, GameCanvas.characterStats[0][2]);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        // 铁剑 stays on through the save; t9 expects it on after loading slot two.
        assertEquals(36, GameCanvas.characterStats[0][2]);
        key(RSOFT);
        key(RSOFT);

        // A hero at 20 using 小还丹 ends at 20 + 50; the last unit left after selling is used up.
        GameCanvas.characterStats[0][0] = 20; // a hurt hero
        key(RIGHT);
        key(RIGHT);
        assertEquals(3, GameCanvas.pageIndex);
        assertArrayEquals(new String[] {"小还丹"}, GameCanvas.itemMenu.items);
        key(SELECT);
        key(SELECT);
        key(SELECT);
        assertEquals(11, GameCanvas.state);
        assertEquals("伊恩使用了小还丹", GameCanvas.dialogLines[0]);
        assertEquals(20 + 50, GameCanvas.characterStats[0][0]);
        assertEquals(0, GameCanvas.counts[33]);
        key(SELECT);
        // Dismissing the message returns to the menu in state 7.
        assertEquals(7, GameCanvas.state);
        key(RSOFT);
        key(RSOFT);
        assertEquals(18, GameCanvas.state);
    }

    @Test
    public void t6_saveToSlotOneWritesTheRecordLayout() throws Exception {
        key(LSOFT);
        key(SELECT); // the system page
        key(DOWN);
        key(DOWN);
        key(SELECT);
        // State 6 is the save list, and slot one is still empty.
        assertEquals(6, GameCanvas.state);
        assertEquals("存档一： 没有存档", canvas.saveMenu.items[0]);
        key(SELECT);
        waitState(11);
        assertEquals("游戏已保存", GameCanvas.dialogLines[0]);
        // Slot one lives in the store named huanjing0; the snapshot is taken right after saving,
        // before the player moves.
        byte[] record = readRecord(0);
        saved = Record.of(canvas);
        // An exact byte match fails on any difference in field order, width or value between the
        // game's writer and layout.
        assertArrayEquals("record = the layout over the game's values", saved.bytes(), record);
        waitFor("back on the map", () -> GameCanvas.state == 18);
    }

    @Test
    public void t7_returnToTitle() {
        // The position and gold are changed after saving, so t8 can show that loading drops them.
        hold(DOWN, 300); // the party moves on after saving
        assertNotEquals(saved.y, GameCanvas.player.posY);
        canvas.gold += 1000;
        key(LSOFT);
        key(SELECT);
        key(UP);
        // UP from the first entry wraps to mainIndex 5; SELECT goes to state 39, and SELECT again
        // reaches the title at state 1.
        assertEquals(5, GameCanvas.mainIndex);
        key(SELECT);
        assertEquals(39, GameCanvas.state);
        key(SELECT);
        assertEquals(1, GameCanvas.state);
        assertNull(canvas.currentMap);
        // Leaving clears the current map and all actors.
        assertTrue(GameCanvas.actors.isEmpty());
    }

    @Test
    public void t8_loadSlotFromTitle() throws Exception {
        key(RIGHT);
        // RIGHT on the title, then SELECT, opens the load list in state 5, and each slot names its
        // area.
        key(SELECT);
        assertEquals(5, GameCanvas.state);
        assertEquals("存档一：  宁静村", canvas.loadMenu.items[0]);
        key(SELECT);
        assertArrayEquals(new String[] {"读取", "取消"}, canvas.loadConfirmMenu.items);
        key(SELECT);
        waitFor("loaded map", () -> GameCanvas.state == 18 && GameState.mode == 5 && canvas.currentMap != null);
        // A new snapshot must equal saved exactly, so the later walk and the 1000 gold are gone.
        assertArrayEquals("the saved game, nothing from after", saved.bytes(), Record.of(canvas).bytes());
    }

    @Test
    public void t9_loadRecordWrittenToTheLayout() throws Exception {
        Record r = new Record();
        // Parsing slot one fills every field of r, including arrays sized from the counts in the
        // record.
        r.in = new DataInputStream(new ByteArrayInputStream(readRecord(0)));
        r.layout();
        // in must be cleared before bytes(), because layout reads whenever in is non-null.
        r.in = null;
        r.area = "测试";
        r.gold = 777;
        r.x = 200;
        r.y = 240;
        r.dir = 2;
        r.camX = -80;
        r.counts[20] = 5;
        r.stats[0][8] = 7;
        r.exp[0] = new long[] {10, 900};
        // The values array uses the order of the values file, so hunt is found by its index.
        r.values[GameState.indexOf("hunt")] = 2;
        r.counters[0] = 2;
        // huanjing1 is slot two, created if it does not exist; in a store that has no records yet,
        // addRecord gives id 1, which the loader reads.
        RecordStore store = RecordStore.openRecordStore("huanjing1", true);
        byte[] bytes = r.bytes();
        store.addRecord(bytes, 0, bytes.length);
        store.closeRecordStore();

        key(LSOFT);
        key(SELECT);
        key(DOWN);
        // From the map, the in-game menu reaches the load list in state 5.
        key(SELECT);
        assertEquals(5, GameCanvas.state);
        assertEquals("存档二：  测试", canvas.loadMenu.items[1]);
        key(DOWN);
        // DOWN selects slot two, and the two SELECT presses open it and confirm 读取.
        key(SELECT);
        key(SELECT);
        // Gold at 777 is the sign that the edited record, not slot one, was loaded.
        waitFor("loaded slot 2", () -> GameCanvas.state == 18 && GameState.mode == 5 && canvas.gold == 777);
        assertEquals(200, GameCanvas.player.posX);
        assertEquals(240, GameCanvas.player.posY);
        assertEquals(2, GameCanvas.player.direction);
        assertEquals(-80, GameCanvas.cameraX);
        assertEquals(5, GameCanvas.counts[20]);
        assertEquals(7, GameCanvas.characterStats[0][8]);
        assertArrayEquals(new long[] {10, 900}, GameCanvas.expBars[0]);
        assertEquals(2, GameState.getValue("hunt"));
        assertEquals(2, GameCanvas.counters[0]);
        // The equipment was never edited, so the sword comes across from slot one.
        assertEquals(39, GameCanvas.equipment[0][0]);
    }

    @Test
    public void t9b_newGameHasNoQuests() {
        key(LSOFT);
        key(SELECT);
        key(UP);
        key(SELECT);
        // These menu keys return to the title.
        key(SELECT); // back to the title
        // The title focus may have been left off the first entry; one LEFT moves it back before
        // newGame.
        if (canvas.menuIndex != 0) {
            key(LEFT);
        }
        newGame();
        key(LSOFT);
        key(LEFT);
        key(SELECT);
        assertArrayEquals(new String[] {"没有任务"}, GameCanvas.itemMenu.items);
        // Both the quest list and the text box must show the empty text, not the quest carried
        // over from the last game.
        assertEquals("not the last game's quest", "没有任务", GameCanvas.textBox.text);
    }

    static byte[] readRecord(int slot) throws Exception {
        // The store for a slot is huanjing plus its number, opened without create; the save is
        // always record 1.
        RecordStore store = RecordStore.openRecordStore("huanjing" + slot, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * A save record ("huanjing" + slot, record 1), field by field in the order that saveGame writes
     * and loadGame reads. layout() reads the fields from in, or writes them to out.
     */
    static final class Record {
        /**
         * In layout, a non-null in means reading; otherwise out must be set for writing.
         */
        DataInputStream in;
        DataOutputStream out;
        String area, map;
        int[] party, sub, values, counts, counters, extra;
        int camX, camY, x, y, dir, gold, offX, offY;
        /**
         * equip is fixed at 4 heroes by 6 slots; skills and learned are allocated by layout when
         * they are null, sized by skillCount.
         */
        byte[][] equip = new byte[4][6], skills;
        boolean[][] learned;
        byte[] last = new byte[4];
        /**
         * Each hero's row of 11 stats, and two longs of experience bar.
         */
        int[][] stats = new int[4][];
        long[][] exp = new long[4][2];

        static Record of(GameCanvas c) {
            Record r = new Record();
            r.area = c.areaName;
            r.party = ids(GameCanvas.characters);
            r.sub = ids(GameCanvas.subList);
            // Arrays are cloned so that the later walk and gold change in t7 cannot alter the
            // snapshot.
            r.values = GameState.values.clone();
            r.camX = GameCanvas.cameraX;
            r.camY = GameCanvas.cameraY;
            r.x = GameCanvas.player.posX;
            r.y = GameCanvas.player.posY;
            r.dir = GameCanvas.player.direction;
            r.map = c.mapName;
            r.gold = c.gold;
            r.counts = GameCanvas.counts.clone();
            for (int h = 0; h < 4; h++) {
                r.equip[h] = GameCanvas.equipment[h].clone();
                r.last[h] = c.battle.lastSkillSlot[h];
                r.stats[h] = GameCanvas.characterStats[h].clone();
                r.exp[h] = GameCanvas.expBars[h].clone();
            }
            r.skills = new byte[4][];
            r.learned = new boolean[4][];
            for (int h = 0; h < 4; h++) {
                r.skills[h] = c.battle.skillTable[h].clone();
                r.learned[h] = c.skillLearned[h].clone();
            }
            r.offX = c.offsetX;
            r.offY = c.offsetY;
            r.counters = GameCanvas.counters.clone();
            r.extra = GameCanvas.extraCounters.clone();
            return r;
        }

        static int[] ids(java.util.Vector party) {
            int[] ids = new int[party.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ((CharacterData) party.elementAt(i)).id;
            }
            return ids;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // out is set only for the length of one layout call, so a later call on this Record
            // writes nowhere unless in is set.
            out = new DataOutputStream(buffer);
            layout();
            out = null;
            return buffer.toByteArray();
        }

        /**
         * Each helper returns the value it reads or the value it just wrote, so every assignment
         * here is a no-op when writing. Counts come before arrays: party [0, 1] writes the int 2
         * and then 0 and 1. Reading, the count is read first and sizes the array. values takes a
         * short count; party and sub take int counts.
         */
        void layout() throws IOException {
            area = u(area);
            party = ints(party, i(party == null ? 0 : party.length));
            sub = ints(sub, i(sub == null ? 0 : sub.length));
            values = ints(values, s(values == null ? 0 : values.length));
            camX = s(camX);
            camY = s(camY);
            x = s(x);
            y = s(y);
            dir = b(dir);
            map = u(map);
            gold = i(gold);
            // counts, counters and extra are stored without a count, so their lengths come from
            // the game's arrays and must match when reading.
            counts = ints(counts, GameCanvas.counts.length); // no count: the item table's size
            if (skills == null) {
                skills = new byte[4][BattleScene.skillCount];
                learned = new boolean[4][BattleScene.skillCount];
            }
            for (int h = 0; h < 4; h++) {
                for (int k = 0; k < 6; k++) {
                    equip[h][k] = b(equip[h][k]);
                }
                for (int k = 0; k < BattleScene.skillCount; k++) {
                    skills[h][k] = b(skills[h][k]);
                    // booleans and longs have only write helpers, so the read side calls in
                    // directly.
                    learned[h][k] = in != null ? in.readBoolean() : z(learned[h][k]);
                }
                last[h] = b(last[h]);
                stats[h] = ints(stats[h], 11);
                for (int k = 0; k < 2; k++) {
                    exp[h][k] = in != null ? in.readLong() : l(exp[h][k]);
                }
            }
            offX = i(offX);
            offY = i(offY);
            counters = ints(counters, GameCanvas.counters.length);
            extra = ints(extra, GameCanvas.extraCounters.length);
            // When reading, the record must be used up exactly; a field added to one side alone
            // fails here.
            assertTrue("nothing after the last field", in == null || in.available() == 0);
        }

        int[] ints(int[] a, int n) throws IOException {
            int[] r = new int[n];
            for (int k = 0; k < n; k++) {
                // With a null source, n zeros are written; when reading, a is ignored and only n
                // matters.
                r[k] = i(a == null ? 0 : a[k]);
            }
            return r;
        }

        int i(int v) throws IOException {
            if (in != null) {
                return in.readInt();
            }
            out.writeInt(v);
            return v;
        }

        short s(int v) throws IOException {
            if (in != null) {
                return in.readShort();
            }
            out.writeShort(v);
            // Values outside 16 bits are cut when written: 40000 writes and returns -25536.
            return (short) v;
        }

        byte b(int v) throws IOException {
            if (in != null) {
                return in.readByte();
            }
            out.writeByte(v);
            // Bytes keep sign, so an empty slot of -1 round-trips as -1.
            return (byte) v;
        }

        String u(String v) throws IOException {
            if (in != null) {
                return in.readUTF();
            }
            out.writeUTF(v);
            return v;
        }

        boolean z(boolean v) throws IOException {
            out.writeBoolean(v);
            return v;
        }

        long l(long v) throws IOException {
            out.writeLong(v);
            return v;
        }
    }
}
