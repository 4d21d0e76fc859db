/*
 * Exercises the offline main menu, the rules and about texts and the local gomoku game by sending
 * key codes to the headless MIDlet's canvas, then reading private fields by reflection and painted
 * pixels. Each test first asks for the main menu through GameConfig.selectedSlot and waits for
 * phase 1. Board tests open the game with fire from the menu, read boardState, the cursor and turn
 * fields through Phone.get, and lay stones with the private placePiece to set up wins and losses.
 */
package AlriRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.game.GameConfig;
import gomoku.GomokuBoard;

/** The offline jobs, by key presses on the MIDlet that the headless emulator started. */
public class OfflineJobsTest {
    /**
     * Key codes the canvas reads: the four arrows, fire and the right soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @Before
    public void toMainMenu() {
        Phone.start();
        // Slot 1 requests the main menu; waitPhase also waits until the loop has taken the request
        // and reset the slot to -1.
        GameConfig.selectedSlot = 1;
        Phone.waitPhase(1);
    }

    static int menuIndex() {
        // selectedIndex of whatever screen is showing; the menu and the text screens both have
        // one.
        return ((Integer) Phone.get(Phone.canvas.currentScreen, "selectedIndex")).intValue();
    }

    @Test
    public void mainMenuMovesOverSixEntriesAndWraps() {
        assertEquals(0, menuIndex());
        // The highlight is drawn behind entry i at y 71 + 19i.
        int highlight = Phone.pixel(Phone.screen(), 80, 76);
        assertNotEquals(highlight, Phone.pixel(Phone.screen(), 80, 76 + 19 * 5));
        // UP from entry 0 wraps to the last of six, index 5.
        Phone.press(UP);
        assertEquals(5, menuIndex());
        assertEquals(highlight, Phone.pixel(Phone.screen(), 80, 76 + 19 * 5));
        Phone.press(DOWN);
        assertEquals(0, menuIndex());
        // Three downs from 0 land on entry 3, the rules entry that later tests open.
        Phone.press(DOWN, 3);
        assertEquals(3, menuIndex());
    }

    @Test
    public void theGameGoesOnAfterThePlatformPausedAndResumedIt() throws Exception {
        // Pausing must end the canvas thread, and startApp must bring back a loop that still opens
        // and closes the rules screen.
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
        host.pauseApp();
        Phone.waitFor(() -> !((Thread) Phone.get(Phone.canvas, "thread")).isAlive(), 3000);
        host.startApp();
        Phone.press(DOWN, 3);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 13, 3000);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 1, 3000);
    }

    @Test
    public void rulesAndAboutScrollAndGoBack() {
        Phone.press(DOWN, 3);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 13, 3000);
        assertTrue(GameConfig.hint.startsWith("游戏规则"));
        // chatLines holds the rule text broken into lines; selectedIndex scrolls over them and
        // wraps at both ends.
        Vector lines = (Vector) Phone.get(Phone.canvas.currentScreen, "chatLines");
        assertTrue(lines.size() > 1);
        Phone.press(DOWN);
        assertEquals(1, menuIndex());
        Phone.press(UP, 2);
        assertEquals(lines.size() - 1, menuIndex());
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 1, 3000);

        // Four downs from 0 open entry 4, the about text.
        Phone.press(DOWN, 4);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 13, 3000);
        assertTrue(GameConfig.hint.indexOf("www.nova-games.example") > 0);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 1, 3000);
    }

    static GomokuBoard openBoard() {
        // Fire opens the board from the main menu's highlighted entry, so callers must leave the
        // highlight on the game entry.
        Phone.press(FIRE);
        Phone.waitFor(() -> Phone.canvas.currentScreen instanceof GomokuBoard, 3000);
        return (GomokuBoard) Phone.canvas.currentScreen;
    }

    static int stones(GomokuBoard board, int color) {
        int n = 0;
        // Counts the cells of every row of boardState whose byte equals color.
        for (byte[] row : (byte[][]) Phone.get(board, "boardState"))
            for (byte cell : row)
                if (cell == color)
                    n++;
        return n;
    }

    static byte field(GomokuBoard board, String name) {
        return ((Byte) Phone.get(board, name)).byteValue();
    }

    @Test
    public void localGameCursorStoneAndCpuAnswer() {
        GomokuBoard board = openBoard();
        // Phase 18 with onlineMode false is the game against the CPU.
        assertEquals(18, GameConfig.phase);
        assertFalse(GameConfig.onlineMode);
        byte mine = field(board, "myColor"), cpu = field(board, "oppColor");
        int cpuStones = stones(board, cpu);
        // The cursor starts at 7,7 and wraps at each edge.
        Phone.press(UP, 8);
        assertEquals(14, field(board, "cursorY"));
        Phone.press(DOWN);
        assertEquals(0, field(board, "cursorY"));
        Phone.press(RIGHT, 8);
        assertEquals(0, field(board, "cursorX"));
        Phone.press(LEFT);
        assertEquals(14, field(board, "cursorX"));
        Phone.press(FIRE);
        // boardState is indexed [y][x], so the stone at x 14, y 0 is cells[0][14].
        assertEquals(mine, ((byte[][]) Phone.get(board, "boardState"))[0][14]);
        // The CPU answers within the press's three-frame wait with exactly one stone and hands the
        // turn back.
        assertEquals(cpuStones + 1, stones(board, cpu));
        assertEquals(Boolean.TRUE, Phone.get(board, "myTurn"));
        Phone.press(RIGHT_SOFT);
        Phone.waitFor(() -> GameConfig.phase == 1, 3000);
    }

    @Test
    public void fiveInARowWinsBlinksAndFireStartsANewGame() {
        GomokuBoard board = openBoard();
        GameConfig.playerMovesFirst = true;
        // enter() restarts the game with the player moving first.
        board.enter();
        for (int x = 0; x < 4; x++)
            Phone.call(board, "placePiece", (byte) x, (byte) 12, Boolean.TRUE);
        // Moving the cursor to 4,12 makes fire complete five in a row.
        Phone.set(board, "cursorX", (byte) 4);
        Phone.set(board, "cursorY", (byte) 12);
        Phone.press(FIRE);
        assertEquals("你赢了！", Phone.get(board, "statusText"));
        assertEquals(5, ((String[]) Phone.get(board, "winningLine")).length);
        // The five winning stones blink: cell 2,12 shows the stone and the bare board in turns.
        boolean stone = false, bare = false;
        // Centre of cell 2,12: origin 28,36 plus 8 px per cell plus 4 gives 48,136.
        int stoneColor = Phone.pixel(Phone.screen(), 28 + 8 * 2 + 4, 36 + 8 * 12 + 4);
        // Fifteen samples 100 ms apart, about 1.5 s, must see both the stone colour and some other
        // colour.
        for (int i = 0; i < 15; i++) {
            int p = Phone.pixel(Phone.screen(), 28 + 8 * 2 + 4, 36 + 8 * 12 + 4);
            stone |= p == stoneColor;
            bare |= p != stoneColor;
            Phone.sleep(100);
        }
        assertTrue(stone && bare);
        Phone.press(FIRE);
        // Fire after a win starts a new game: winner back at -1 and none of the player's stones
        // left.
        assertEquals(-1, field(board, "winner"));
        assertTrue(stones(board, field(board, "myColor")) == 0);
    }

    @Test
    public void cpuCompletesItsFiveAndThePlayerLoses() {
        GomokuBoard board = openBoard();
        GameConfig.playerMovesFirst = true;
        board.enter();
        // Four CPU stones down column 9, rows 3..6; the fifth can only go at row 2 or row 7.
        for (int y = 3; y < 7; y++)
            Phone.call(board, "placePiece", (byte) 9, (byte) y, Boolean.FALSE);
        // Handing the turn over lets the CPU move; winner 1 is the CPU's win.
        Phone.set(board, "myTurn", Boolean.FALSE);
        Phone.waitFor(() -> field(board, "winner") == 1, 3000);
        assertEquals("你输了！", Phone.get(board, "statusText"));
        byte[][] cells = (byte[][]) Phone.get(board, "boardState");
        assertTrue(cells[2][9] == 2 || cells[7][9] == 2);
    }

    @Test
    public void aPlayerWhoWaitsFiftySecondsGetsAStonePlaced() {
        GomokuBoard board = openBoard();
        byte mine = field(board, "myColor");
        int before = stones(board, mine);
        // Backdating the turn start by 51 s, past 50 s, makes the game place a stone for the
        // player within 3 s.
        Phone.set(board, "turnStartTime", Long.valueOf(System.currentTimeMillis() - 51000));
        Phone.waitFor(() -> stones(board, mine) == before + 1, 3000);
    }
}
