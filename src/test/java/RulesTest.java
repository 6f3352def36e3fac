/*
 * Calls the game's own classes by reflection inside one running game to pin down the rules the
 * jobs rest on: text wrapping and markup, message splitting, packed table decoding, bag and shop
 * arithmetic, quests, the track code for each state, and the save record. The game starts once for
 * the whole class, so the tests share its bag, gold and quest state. The bag test therefore
 * compares against values it reads first. Tests that raise a message press FIRE until
 * pendingMessage is empty, so the next test starts with no message showing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the game's own classes in a running game: text wrapping
 * and markup, message parts, the packed tables, the bag and the shop's prices, quests, music per
 * state and the save record.
 */
public class RulesTest {
    static Game g;

    @BeforeClass
    public static void start() throws Exception {
        g = Game.start();
        g.newGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        g.stop();
    }

    /**
     * Builds a TextPanel with the game's Battle font so that widths match what the game draws; the
     * constructor is private, so setAccessible is needed.
     */
    static Object panel(String text, int width, int start) throws Exception {
        Constructor<?> c = g.type("TextPanel").getDeclaredConstructor(String.class, Font.class, int.class, int.class);
        c.setAccessible(true);
        return c.newInstance(text, g.statics("Battle", "font"), width, start);
    }

    /**
     * Invokes a static method of XConnection, looked up by its exact parameter types, with a null
     * receiver.
     */
    static Object xc(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = g.type("XConnection").getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Each entry of lineRanges is the int array for one wrapped line.
     */
    int[] line(Object panel, int i) throws Exception {
        return (int[]) ((Vector<?>) Game.field(panel, "lineRanges")).elementAt(i);
    }

    @Test
    public void textWrapsAtSlashesAndWidthAndKeepsMarkupOutOfTheLines() throws Exception {
        Font font = (Font) g.statics("Battle", "font");
        int w = font.charWidth('一');
        assertEquals(0, Game.field(panel("", 100, 0), "lineCount"));
        assertEquals(2, Game.field(panel("一二/三", 100, 0), "lineCount"));
        // The width is exactly two of these glyphs in the font, so the result depends on that
        // width and not on fixed pixels.
        Object p = panel("#一二三#四", 2 * w, 0);
        assertEquals(2, Game.field(p, "lineCount"));
        assertArrayEquals(new int[] { 0, 3, 0, 0 }, line(p, 0));
        assertArrayEquals(new int[] { 3, 3, 1, 1 }, line(p, 1));
        Object turn = panel("D你好", 100, 1);
        assertArrayEquals(new int[] { 1, 2, 0, 0 }, line(turn, 0));
        assertEquals("D你好", Game.field(turn, "text"));
    }

    @Test
    public void messagesSplitIntoPartsAndDialogsIntoPages() throws Exception {
        Class<?>[] t = { String.class, Font.class, int.class, int.class };
        Object font = g.statics("Battle", "font");
        // $ separates parts: three pieces give three parts, and the last one holds 丁戊.
        Object[] parts = (Object[]) xc("splitParts", t, "甲乙$丙$丁戊", font, 100, 0);
        assertEquals(3, parts.length);
        assertEquals("丁戊", Game.field(parts[2], "text"));
        assertEquals("丙", Game.field(((Object[]) xc("splitParts", t, "甲$乙$丙", font, 100, 0))[2], "text"));
        assertEquals("丙", Game.field(((Object[][]) xc("splitLines", t, "甲@乙@丙", font, 100, 1))[2][0], "text"));
        // In splitLines, @ separates pages and $ separates the parts within a page, so one @ gives
        // two pages, with two parts on the first.
        Object[] pages = (Object[]) xc("splitLines", t, "A甲乙$B丙@A丁", font, 100, 1);
        assertEquals(2, pages.length);
        assertEquals(2, ((Object[]) pages[0]).length);
        assertEquals(2, xc("countChar", new Class<?>[] { String.class, char.class }, "a@b@c", '@'));
    }

    @Test
    public void packedTablesDecodeAsTheirSourcesWrite() throws Exception {
        Class<?>[] t = { String.class, int.class };
        // loadShortTable takes a resource path and a table index within it; rows can differ in
        // length, as the empty frames[0] shows.
        short[][] levels = (short[][]) xc("loadShortTable", t, "/data_game", 28);
        assertEquals(20, levels.length);
        assertArrayEquals(new short[] { 12, 2, 30, 30, 40, 5, 1, 1, 1, 10, 10, 10 }, levels[0]);
        short[][] maps = (short[][]) xc("loadShortTable", t, "/data_game", 26);
        assertArrayEquals(new short[] { 320, 400, 0, 0, 0, 0, 1 }, maps[0]);
        short[][] frames = (short[][]) xc("loadShortTable", t, "/data_menu", 22);
        assertEquals(93, frames.length);
        assertEquals(0, frames[0].length);
        assertArrayEquals(new short[] { 0, 0, 0, 0 }, frames[6]);
        short[][] zones = (short[][]) xc("loadShortTable", t, "/data_game", 15);
        assertEquals(60, zones.length);
        assertEquals(-1, zones[1][0]);
        Class<?>[] r = { byte[].class, int.class, int.class };
        // The expected values put the first byte lowest and take the sign from the third: bytes FE
        // FF FF make 0xFFFFFE, which as a signed 24-bit value is -2.
        assertEquals(1, xc("readBigEndian", r, new byte[] { 1, 0, 0 }, 0, 3));
        assertEquals(-2, xc("readBigEndian", r, new byte[] { -2, -1, -1 }, 0, 3));
    }

    /**
     * Looks the id up in row 0 of bagItems and returns the count in the same column of row 1; an
     * absent id or an empty bag gives 0.
     */
    short count(int id) throws Exception {
        short[][] bag = (short[][]) g.get("bagItems");
        for (int i = 0; bag != null && i < bag[0].length; i++) {
            if (bag[0][i] == id) {
                return bag[1][i];
            }
        }
        return 0;
    }

    @Test
    public void bagStacksItemsCountsMoneyAndShopPricesHold() throws Exception {
        int gold = g.i("gold");
        short potions = count(26);
        // Called with 2, addItem raises the count of item 26 by one, while id 1050 raises gold by
        // 50 instead of entering the bag.
        g.call("addItem", 26, 2);
        assertEquals(potions + 1, count(26));
        g.call("addItem", 1050, 2);
        assertEquals(gold + 50, g.i("gold"));
        // Ids 0 and 38 never appear in the bag in these calls, and gold is unchanged after 38.
        g.call("addItem", 0, 1);
        assertEquals(0, count(0));
        g.call("addItem", 38, 1);
        assertEquals(0, count(38));
        assertEquals(gold + 50, g.i("gold"));
        // Called with 1, item 26 costs 20: gold drops from base + 50 to base + 30 while the count
        // still rises.
        g.call("addItem", 26, 1);
        assertEquals(gold + 30, g.i("gold"));
        assertEquals(potions + 2, count(26));
        g.call("addItem", 41, 2);
        int columns = ((short[][]) g.get("bagItems"))[0].length;
        // Using item 41 brings gold from base + 30 to base + 65 and removes its column from the
        // bag.
        g.call("useItem", 41, 1);
        assertEquals(gold + 65, g.i("gold"));
        assertEquals(columns - 1, ((short[][]) g.get("bagItems"))[0].length);
        g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
    }

    @Test
    public void questsAreOfferedThenCompletedAndTakeWhatTheyAsked() throws Exception {
        g.call("addItem", 20, 2);
        // Sets the private offeredQuest field directly so that runEvent(-1) offers quest 0.
        Game.find(g.canvas.getClass(), "offeredQuest").set(g.canvas, 0);
        g.call("runEvent", -1);
        // Row 0 of the log holds quest 0; row 1 goes from 0 when the quest is offered to 1 when it
        // is completed.
        assertEquals("[[0], [0]]", Arrays.deepToString((int[][]) g.get("questLog")));
        assertEquals("找到药草，交给村长。", g.s("banner.text"));
        g.call("runEvent", 0);
        assertEquals("[[0], [1]]", Arrays.deepToString((int[][]) g.get("questLog")));
        // Completing the quest takes both units of item 20 added above, and eventId falls back to
        // -1.
        assertEquals(0, count(20));
        assertEquals(-1, g.i("eventId"));
        g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
    }

    @Test
    public void eachStateNamesItsTrack() throws Exception {
        assertEquals(0, g.call("getStageCode", 0));
        assertEquals(2, g.call("getStageCode", 7));
        assertEquals(2, g.call("getStageCode", 8));
        assertEquals(1, g.call("getStageCode", 10));
        assertEquals(0, g.call("getStageCode", 13));
        // The code for state 4 is checked only after previousState is confirmed as 7, a state that
        // also gives 2.
        assertEquals(7, g.i("previousState"));
        assertEquals(2, g.call("getStageCode", 4));
    }

    @Test
    public void saveRecordHoldsLevelDateGoldAndPlaces() throws Exception {
        // Slot 2 is chosen, so the record is named ciLing_2.
        Game.find(g.canvas.getClass(), "selectedSlot").set(g.canvas, 2);
        g.call("saveGame");
        byte[] record = (byte[]) xc("readRecord", new Class<?>[] { String.class }, "ciLing_2");
        // The record is read as ints. v[0] holds the record's own length in ints, and the same
        // value must appear in savedSlots[2]. Positions are stored divided by 8, so x 160 would be
        // kept as 20, and v[3] is checked only for the range 1 to 12.
        int[] v = (int[]) xc("bytesToInts", new Class<?>[] { byte[].class, int.class }, record, record.length / 4);
        assertEquals(record.length / 4, v[0]);
        assertEquals(g.i("currentLevel"), v[1]);
        assertTrue(v[3] >= 1 && v[3] <= 12);
        assertEquals(g.i("gold"), v[8]);
        assertEquals(g.i("heroes.0.posX") / 8, v[27]);
        assertEquals(g.i("heroes.0.posY") / 8, v[28]);
        assertEquals(v[0], ((int[]) g.get("savedSlots"))[2]);
    }
}
