/*
 * Feeds hand-built reply strings straight into the CommandParser and checks what lands in
 * GameConfig, the GameSession seat arrays and a GomokuBoard, without sending any request. Each
 * test starts from a parser taken from Online.start with responseCode reset, so every assertion
 * sees only what its own reply wrote. Seat records are built by seat(), and onlineBoard sets up a
 * two-seat table before building a board from Phone.canvas.
 */
package AlriRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import app.game.GameConfig;
import app.game.GameSession;
import app.game.model.Cell;
import app.net.CommandParser;
import gomoku.GomokuBoard;

/**
 * The rules under the hall and the game: seat lists into the session's two seat arrays, the
 * session's seat calls, the move and phrase blocks, and the in-game replies, from crafted replies.
 */
public class HallRulesTest {
    CommandParser parser;

    @Before
    public void parser() throws Exception {
        // Nothing here sends a request; the gateway is set all the same.
        parser = Online.start().messageHandler;
        // Resetting the code to "-1" lets a test tell a reply that set no code apart from one that
        // did.
        GameConfig.responseCode = "-1";
    }

    /** A seat record: seat, nickname, gender, head, level, group, hand. */
    static String seat(int seat, String nick, int head, boolean hand) {
        // Fields are packed with no separators: a two-digit seat, the padded nickname, gender "1",
        // a two-digit head, level "03", group "0", then "1" or "0" for the raised hand.
        return (seat < 10 ? "0" : "") + seat + Online.pad(nick) + "1" + (head < 10 ? "0" : "") + head + "03" + "0" + (hand ? "1" : "0");
    }

    @Test
    public void aSeatListFillsEvenSeatsIntoTheFirstArrayOddOnesIntoTheSecondAndEmptiesTheRest() {
        // Seat 7 lands in slotsB[3] and seat 12 in slotsA[6], so a seat goes to index seat/2 in
        // the array its parity picks.
        parser.handleCommand((byte) 5, "1" + seat(0, "ann", 5, false) + seat(7, "bo", 2, true) + seat(12, "cy", 9, false));
        GameSession s = GameConfig.session;
        // A reply with status "1" leaves 20 tables, i.e. seats 0 to 39 over the two arrays.
        assertEquals(20, s.tableCount);
        assertEquals("ann", s.slotsA[0].nickname);
        assertEquals("bo", s.slotsB[3].nickname);
        assertEquals("cy", s.slotsA[6].nickname);
        assertEquals(1, s.slotsB[3].gender);
        assertEquals(2, s.slotsB[3].head);
        assertEquals(3, s.slotsB[3].level);
        assertTrue(s.slotsB[3].handRaised);
        assertFalse(s.slotsA[0].handRaised);
        assertNull(s.slotsB[0]);
        assertNull(s.slotsA[3]);
        // The next list replaces both arrays: a seat it leaves out is empty; a seat past 39 is dropped.
        parser.handleCommand((byte) 6, "1tid" + Online.pad("41") + Online.pad("bo") + Online.pad("hi") + seat(7, "bo", 2, false) + seat(45, "zed", 1, true));
        // The type-6 reply carries a padded id, sender and "hi" before its seats, and that "hi"
        // becomes the head of the session's history.
        assertNull(s.slotsA[0]);
        assertNull(s.slotsA[6]);
        assertFalse(s.slotsB[3].handRaised);
        assertEquals("hi", s.peekHistory().first);
        s.removeFirstHistory();
    }

    @Test
    public void eachSeatReplySetsItsCodeAndATwoStartsTheGameWithTheEvenSeatFirst() {
        String[] memos = { "L6", "L7", "L8", "L9" };
        byte[] types = { 6, 8, 17, 18 };
        for (int i = 0; i < types.length; i++) {
            parser.handleCommand(types[i], "1" + seat(2, "ann", 5, false));
            assertEquals(memos[i], GameConfig.responseCode);
        }
        // Request 5 gives L5 only the first time after introShown is cleared (entering a room).
        parser.introShown = false;
        // Type 5 with status "1" sets L5 only while introShown is false, so the second identical
        // reply leaves "-1".
        parser.handleCommand((byte) 5, "1");
        assertEquals("L5", GameConfig.responseCode);
        GameConfig.responseCode = "-1";
        parser.handleCommand((byte) 5, "1");
        assertEquals("-1", GameConfig.responseCode);
        // A reply starting with "0" puts the two characters after it into responseCode, here "05".
        parser.handleCommand((byte) 6, "005");
        assertEquals("05", GameConfig.responseCode);
        for (int column = 2; column < 4; column++) {
            GameConfig.currentColumn = column;
            // With a status "2" reply, an even column gives playerMovesFirst true and an odd one
            // false.
            parser.handleCommand((byte) 17, "2" + seat(2, "ann", 5, false) + seat(3, "bo", 2, false));
            assertTrue(GameConfig.gameStartPending);
            assertEquals(column == 2, GameConfig.playerMovesFirst);
            GameConfig.gameStartPending = false;
        }
    }

    @Test
    public void sessionSeatCallsGoByParityAndRemoveByName() {
        parser.handleCommand((byte) 5, "1");
        GameSession s = GameConfig.session;
        Cell ann = new Cell("ann", (byte) 0, (byte) 1, (byte) 4, 0, (byte) 0, false);
        Cell bo = new Cell("bo", (byte) 1, (byte) 1, (byte) 6, 0, (byte) 0, false);
        // Seat 9 maps to slotsB[4] and seat 8 to slotsA[4].
        s.setSlot(ann, 9);
        s.setSlot(bo, 8);
        assertSame(ann, s.slotsB[4]);
        assertSame(bo, s.slotsA[4]);
        assertTrue(s.hasSlot(9) && s.hasSlot(8));
        assertFalse(s.hasSlot(10) || s.hasSlot(7));
        s.setSlotActive(9, true);
        assertTrue(ann.handRaised);
        assertFalse(s.isActive(8));
        s.setSlotActive(8, true);
        assertTrue(s.isActive(9));
        s.clearSlot(8);
        assertFalse(s.hasSlot(8));
        s.setSlot(bo, 2);
        s.setSlot(bo, 5);
        // Here removeSlot clears bo's seat 2 in slotsA, while slotsB[2] from seat 5 still holds bo
        // and ann is untouched.
        s.removeSlot("bo");
        assertNull(s.slotsA[1]);
        assertSame(bo, s.slotsB[2]);
        assertSame(ann, s.slotsB[4]);
    }

    /** An online board for the player at seat 1, the opponent's seat 0 moving first. */
    static GomokuBoard onlineBoard(CommandParser parser) {
        parser.handleCommand((byte) 5, "1" + seat(0, "ann", 5, false) + seat(1, "bo", 2, false));
        GameConfig.onlineMode = true;
        GameConfig.currentColumn = 1;
        // The player sits at odd seat 1, so the opponent at seat 0 holds the first move and myTurn
        // starts false.
        GameConfig.playerMovesFirst = false;
        return new GomokuBoard(Phone.canvas);
    }

    static boolean myTurn(GomokuBoard board) {
        return ((Boolean) Phone.get(board, "myTurn")).booleanValue();
    }

    @Test
    public void moveBlocksCarryAQueuedPhraseAndIncomingBlocksPlaceStonesAndQueuePhrases() {
        GomokuBoard board = onlineBoard(parser);
        // A move code is 'A', the two-digit column, the two-digit row, then 'B' when no phrase is
        // queued.
        assertEquals("A0312B", Phone.call(board, "buildMoveCode", (byte) 3, (byte) 12));
        Vector out = (Vector) Phone.get(board, "outgoingPhrases");
        out.addElement("2");
        // A queued phrase replaces the trailing 'B' and is taken off outgoingPhrases.
        assertEquals("A14002", Phone.call(board, "buildMoveCode", (byte) 14, (byte) 0));
        assertTrue(out.isEmpty());

        Vector in = (Vector) Phone.get(board, "pendingReplies");
        byte[][] cells = (byte[][]) Phone.get(board, "boardState");
        assertFalse(myTurn(board));
        Phone.call(board, "processMoveCode", "A0712B");
        // Cells are indexed [row][column], so "A0712B" fills cells[12][7] with the opponent's
        // value 1.
        assertEquals(1, cells[12][7]);
        assertTrue(myTurn(board));
        assertTrue(in.isEmpty());
        // The last character "3" goes to pendingReplies as a phrase, and this second opponent move
        // leaves myTurn false.
        Phone.call(board, "processMoveCode", "A08093");
        assertEquals(1, cells[9][8]);
        assertFalse(myTurn(board));
        // A block of C's places no stone; a leading digit queues that phrase, while a leading 'B'
        // queues nothing.
        Phone.call(board, "processMoveCode", "4CCCCC");
        Phone.call(board, "processMoveCode", "BCCCCC");
        assertArrayEquals(new Object[] { "3", "4" }, in.toArray());
        // A move on an occupied cell or off the board places nothing and keeps the turn.
        Phone.call(board, "processMoveCode", "A0712B");
        // Column 20 lies off the board, and cell 7,12 is already taken, so neither move hands over
        // the turn.
        Phone.call(board, "processMoveCode", "A2001B");
        assertFalse(myTurn(board));
    }

    @Test
    public void inGameRepliesQueueBlocksOrEndTheGame() {
        onlineBoard(parser);
        GameConfig.pendingBatches.removeAllElements();
        // After the status "1", each block has a three-digit length: "006" then "A0707B", "006"
        // then "1CCCCC".
        parser.handleCommand((byte) 28, "1006A0707B0061CCCCC");
        assertArrayEquals(new Object[] { "A0707B", "1CCCCC" }, GameConfig.pendingBatches.toArray());
        GameConfig.pendingBatches.removeAllElements();

        GameConfig.lastState = 0;
        // For a win, "2" is followed by score "015", gold "120" and level "02", then the padded
        // text and a last flag.
        parser.handleCommand((byte) 28, "201512002" + Online.pad("积分+10") + "1");
        assertEquals(1, GameConfig.gameResult);
        assertEquals(15, GameConfig.defaultCell.score);
        assertEquals(120, GameConfig.defaultCell.gold);
        assertEquals(2, GameConfig.defaultCell.level);
        assertEquals("积分+10", GameConfig.lastText);
        assertEquals(1, GameConfig.lastState);

        // A loss reply, "3", has no gold field: score "005", level "01", then the text, and
        // lastState becomes -1.
        parser.handleCommand((byte) 27, "300501" + Online.pad("积分-5") + "1");
        assertEquals(2, GameConfig.gameResult);
        assertEquals(5, GameConfig.defaultCell.score);
        assertEquals(1, GameConfig.defaultCell.level);
        assertEquals("积分-5", GameConfig.lastText);
        assertEquals(-1, GameConfig.lastState);

        // Statuses 4 and 5 set gameResult to 3 and 4, and status 6 sets only the code L16.
        parser.handleCommand((byte) 28, "4");
        assertEquals(3, GameConfig.gameResult);
        parser.handleCommand((byte) 29, "5");
        assertEquals(4, GameConfig.gameResult);
        parser.handleCommand((byte) 28, "6");
        assertEquals("L16", GameConfig.responseCode);
        parser.handleCommand((byte) 28, "002");
        assertEquals("02", GameConfig.responseCode);
        // Clearing the result keeps a finished game from carrying over into later tests.
        GameConfig.gameResult = 0;
    }
}
