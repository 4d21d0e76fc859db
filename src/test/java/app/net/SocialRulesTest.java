/*
 * Tests how CommandParser handles chat replies (types 19, 21 and 22) and rank replies (types 23
 * and 24), how HistoryStack caps and counts chat lines, and how GraphicsUtils.drawRichText places
 * emoji icons. The parser writes into static GameConfig fields and the shared GameSession, so
 * freshState resets them before each test. The helpers pad and record build reply strings in the
 * same length-prefixed layout the parser reads.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import AlriRex.Phone;
import app.game.GameConfig;
import app.game.GameSession;
import app.game.HistoryStack;
import app.game.model.DetailedText;
import app.game.model.LabeledText;
import ui.draw.GraphicsUtils;

/** The rules the chat, bugle and ranking jobs rest on: chat records, the chat stack, emoji drawing, rank replies. */
public class SocialRulesTest {
    CommandParser parser;

    /**
     * The state under test is static and outlives each test, so it must be reset here: clearing
     * uniqueStack and emptying the session history keeps one test's pushes out of the next.
     */
    @Before
    public void freshState() {
        Phone.start();
        parser = new CommandParser(Phone.canvas);
        GameConfig.uniqueStack = null;
        GameConfig.session = GameSession.getInstance();
        while (GameConfig.session.peekHistory() != null)
            GameConfig.session.removeFirstHistory();
    }

    /**
     * Two-digit length prefix, then the text: "bo" gives "02bo". This only fits texts under 100
     * chars, which every caller here uses.
     */
    static String pad(String s) {
        return (s.length() < 10 ? "0" : "") + s.length() + s;
    }

    static String record(int id, int head, String sender, String text) {
        return pad("" + id) + (head < 10 ? "0" : "") + head + pad(sender) + "12:00:0" + id % 10 + pad(text);
    }

    /**
     * Index 0 is the newest entry on the chat stack.
     */
    static String text(int i) {
        return ((LabeledText) GameConfig.uniqueStack.items[i]).text;
    }

    @Test
    public void chatRecordsPushNewestFirstOncePerIdWithinCapacity() {
        GameConfig.pendingChat = "pending";
        String tid = "tid" + pad("7") + pad("bo") + pad("loud");
        // A leading "1" marks success. The two records come oldest first and are pushed in turn,
        // so id 2 ends on top and id 1 below it. The "/:2" code stays raw in the stored text.
        parser.handleCommand((byte) 21, "1" + tid + record(1, 4, "ann", "one/:2") + record(2, 5, "bo", "two"));
        assertEquals("L12", GameConfig.responseCode);
        assertEquals("", GameConfig.pendingChat);
        assertFalse(GameConfig.chatReady);
        assertEquals("loud", GameConfig.session.peekHistory().first);
        assertEquals("bo", GameConfig.session.peekHistory().third);
        LabeledText top = (LabeledText) GameConfig.uniqueStack.items[0];
        assertEquals("two", top.text);
        assertEquals("bo", top.sender);
        assertEquals("12:00:02", top.time);
        assertEquals(5, top.head);
        assertEquals("one/:2", text(1));
        // A record already held (same id) is not pushed again; update 22 keeps pendingChat.
        GameConfig.pendingChat = "pending";
        // Id 2 is already held, so only id 3 is new. The count goes from 2 to 3.
        parser.handleCommand((byte) 22, "1" + record(2, 5, "bo", "two again") + record(3, 6, "cy", "three"));
        assertEquals("L13", GameConfig.responseCode);
        assertEquals("pending", GameConfig.pendingChat);
        assertEquals(3, GameConfig.uniqueStack.count);
        assertEquals("three", text(0));
        assertEquals("two", text(1));
        // Past the capacity (chatHistorySize, 10) the oldest goes, and its lines leave the total.
        String many = "";
        // Eight new ids on top of three held make 11, one over the capacity of 10. Id 1 ("one/:2")
        // is dropped and "two" becomes the oldest, at index 9. Each short text takes one row, so
        // totalSize equals the count, 10.
        for (int id = 4; id <= 11; id++)
            many += record(id, 1, "dd", "x" + id);
        parser.handleCommand((byte) 22, "1" + many);
        assertEquals(10, GameConfig.uniqueStack.count);
        assertEquals("two", text(9));
        assertEquals(10, GameConfig.uniqueStack.totalSize);
        // Entering the chat parses one record the same way (19 sets responseCode L11).
        parser.handleCommand((byte) 19, "1" + record(12, 2, "ed", "hello"));
        assertEquals("L11", GameConfig.responseCode);
        assertEquals("hello", text(0));
        // A reply that does not start with "1" stores the two digits after the leading 0 as
        // responseCode.
        parser.handleCommand((byte) 21, "002");
        assertEquals("02", GameConfig.responseCode);
    }

    @Test
    public void stackCountsWrappedLinesAndDropsTheOldestWhenFull() {
        // The argument 3 is the capacity. totalSize adds up the wrapped row count of each entry at
        // the given width, 130 here.
        HistoryStack stack = new HistoryStack(3);
        String longText = "a long chat line that needs more than one row of the page";
        int longLines = GraphicsUtils.wrapText(longText, 130, GameConfig.defaultFont).size();
        assertTrue(longLines > 1);
        stack.push(new DetailedText(longText, "", "", (byte) 0, 0, "1", 130, GameConfig.defaultFont));
        stack.push(new DetailedText("b", "", "", (byte) 0, 0, "2", 130, GameConfig.defaultFont));
        stack.push(new DetailedText("c", "", "", (byte) 0, 0, "3", 130, GameConfig.defaultFont));
        assertEquals(longLines + 2, stack.totalSize);
        DetailedText d = new DetailedText("d", "", "", (byte) 0, 0, "4", 130, GameConfig.defaultFont);
        // The fourth push goes past the capacity and drops the oldest entry, the long text.
        // totalSize falls back to one row per entry, 3.
        stack.push(d);
        assertEquals(3, stack.count);
        assertEquals(3, stack.totalSize);
        assertSame(d, stack.items[0]);
        assertEquals("b", stack.items[2].text);
    }

    /**
     * Masks off the alpha byte so only RGB values are compared.
     */
    static int pixel(Image image, int x, int y) {
        return Phone.pixel(image, x, y) & 0xffffff;
    }

    /** Draws text at x 10, y 10 (icons 3 px higher) into a new image. */
    static Image draw(String text, Image emoji) {
        Image image = Image.createImage(176, 40);
        GraphicsUtils.drawRichText(image.getGraphics(), text, GameConfig.emojiCodes, emoji, 16, 16, 10, 10, GameConfig.defaultFont, 3, 0);
        return image;
    }

    @Test
    public void richTextPutsEachKnownCodesIconWhereItStands() throws Exception {
        Image emoji = Image.createImage("/res/pic/hall/emotion.png");
        int[] tile = new int[10];
        for (int i = 0; i < 10; i++)
            tile[i] = pixel(emoji, 16 * i + 8, 8);
        int ok = GameConfig.defaultFont.stringWidth("ok");
        // A code at the start, text, then a code: icon, text, icon.
        Image image = draw("/:3ok/:5", emoji);
        // An icon at x 10 covers x 10 to 25, so x 18 is its centre. At y 15 the point is inside
        // the icon.
        assertEquals(tile[3], pixel(image, 18, 15));
        // "ok" starts at x 26, right after the first icon, so x 30 shows text rather than icon 5.
        assertFalse(tile[5] == pixel(image, 26 + 4, 15));
        // The second icon starts at 26 + ok; adding 8 reaches its centre.
        assertEquals(tile[5], pixel(image, 26 + ok + 8, 15));
        // Codes in a row, and text first.
        image = draw("/:0/:1", emoji);
        assertEquals(tile[0], pixel(image, 18, 15));
        assertEquals(tile[1], pixel(image, 34, 15));
        assertEquals(tile[4], pixel(draw("ok/:4", emoji), 10 + ok + 8, 15));
        // "/:x" is no code and stays text, and the codes after it are still found.
        image = draw("/:x/:1/:2", emoji);
        // "/:x" is drawn as text, so the next icon starts after its width.
        int x = 10 + GameConfig.defaultFont.stringWidth("/:x");
        assertEquals(tile[1], pixel(image, x + 8, 15));
        assertEquals(tile[2], pixel(image, x + 16 + 8, 15));
        // Past maxIcons (3) a code stays text.
        image = draw("/:1/:1/:1/:2", emoji);
        assertEquals(tile[1], pixel(image, 10 + 32 + 8, 15));
        assertFalse(tile[2] == pixel(image, 10 + 48 + 8, 15));
        // A "/:" that ends the text is no code and stays text.
        assertFalse(tile[0] == pixel(draw("ok/:", emoji), 10 + ok + 8, 15));
    }

    @Test
    public void rankRepliesFillOwnRankAndTheListsAndKeepThemOnAnEmptyList() {
        // After the success flag and a tid header comes the own rank as four digits (0012). Each
        // record follows: head (2 digits), a length-prefixed name, then a one-digit length and
        // that many gold digits. "3130" gives 130, and "9123456789" gives a nine-digit value.
        String wealth = "1" + "tid" + pad("9") + pad("zed") + pad("hey") + "0012" + "04" + pad("ann") + "3130" + "11" + pad("bo") + "9123456789";
        parser.handleCommand((byte) 23, wealth);
        assertEquals("L14", GameConfig.responseCode);
        assertEquals(12, GameConfig.wealthRank);
        assertArrayEquals(new String[] { "ann", "bo" }, GameConfig.session.wealthNames);
        assertArrayEquals(new String[] { "130", "123456789" }, GameConfig.session.wealthGolds);
        assertArrayEquals(new byte[] { 4, 11 }, GameConfig.session.wealthHeads);
        assertEquals("9", GameConfig.session.peekHistory().second);
        assertEquals("zed", GameConfig.session.peekHistory().third);
        assertEquals("hey", GameConfig.session.peekHistory().first);
        GameConfig.pendingChat = "pending";
        // The level reply has the same layout: rank 0003, head 02, name cy, then "220" (2 digits,
        // "20").
        parser.handleCommand((byte) 24, "1" + "0003" + "02" + pad("cy") + "220");
        assertEquals("L15", GameConfig.responseCode);
        assertEquals(3, GameConfig.levelRank);
        assertArrayEquals(new String[] { "cy" }, GameConfig.session.levelNames);
        assertArrayEquals(new String[] { "20" }, GameConfig.session.levelScores);
        assertEquals("", GameConfig.pendingChat);
        // The wealth list is untouched by the level reply; an empty list keeps the last one.
        assertArrayEquals(new String[] { "ann", "bo" }, GameConfig.session.wealthNames);
        // Rank 1 with no records: the rank is updated but the wealth arrays keep their last
        // contents.
        parser.handleCommand((byte) 23, "10001");
        assertEquals(1, GameConfig.wealthRank);
        assertArrayEquals(new String[] { "ann", "bo" }, GameConfig.session.wealthNames);
        parser.handleCommand((byte) 24, "002");
        assertEquals("02", GameConfig.responseCode);
        // A record cut short throws (the canvas then says the connection failed).
        try {
            // "5130" announces five digits but only three follow, so reading past the end throws.
            parser.handleCommand((byte) 23, "1000104" + pad("ann") + "5130");
            // Reached only if the parser did not throw.
            throw new AssertionError("no exception");
        } catch (StringIndexOutOfBoundsException e) {
        }
    }
}
