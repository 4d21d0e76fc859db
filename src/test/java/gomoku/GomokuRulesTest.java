/*
 * Tests GomokuBoard's win detection and its CPU move choice by calling private members through
 * Phone.call and Phone.get. placePiece puts a stone for the player (mine true) or the CPU. winner
 * stays -1 until a line of five forms and is 0 when the player's stones win. findBestMove writes
 * its choice into aiX and aiY.
 */
package gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import AlriRex.Phone;
import app.game.GameConfig;

/** The five-in-a-row count and the CPU's choice of cell, on a fresh offline board. */
public class GomokuRulesTest {
    GomokuBoard board;

    @Before
    public void freshBoard() {
        Phone.start();
        GameConfig.onlineMode = false;
        // The player moves first, so the CPU places no opening stone.
        GameConfig.playerMovesFirst = true;
        board = new GomokuBoard(Phone.canvas);
    }

    void place(int x, int y, boolean mine) {
        // Coordinates go as bytes and the flag as a Boolean, to match the reflective call.
        Phone.call(board, "placePiece", (byte) x, (byte) y, Boolean.valueOf(mine));
    }

    byte winner() {
        return ((Byte) Phone.get(board, "winner")).byteValue();
    }

    @Test
    public void fiveJoinedFromBothSidesWinInEachDirection() {
        int[][] steps = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
        for (int[] d : steps) {
            // @Before runs once per test, so each direction needs its own fresh board here.
            freshBoard();
            // The middle stone comes last, joining a run of two on each side.
            int[] order = { 0, 1, 3, 4, 2 };
            for (int k = 0; k < 5; k++) {
                assertEquals(-1, winner());
                // The line is centred on (5,7). For the {1,-1} direction, y runs from 7 down to 3,
                // so every cell stays on the board.
                place(5 + d[0] * order[k], 7 + d[1] * order[k], true);
            }
            assertEquals("direction " + d[0] + "," + d[1], 0, winner());
            assertEquals(5, ((String[]) Phone.get(board, "winningLine")).length);
        }
    }

    @Test
    public void sixJoinedWinInEachDirectionAndMarkFiveOfTheirStones() {
        int[][] steps = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
        for (int[] d : steps) {
            freshBoard();
            // The last stone joins a run of three and a run of two.
            String run = "";
            // Cells 0 to 2 and 4 to 5 come first; cell 3 then joins them into a run of six.
            for (int k : new int[] { 0, 1, 2, 4, 5, 3 }) {
                place(5 + d[0] * k, 7 + d[1] * k, true);
                // Each cell is written as xxyy, the format the test expects in winningLine. The
                // trailing space keeps "contains" from matching across two cells.
                run += String.format("%02d%02d ", 5 + d[0] * k, 7 + d[1] * k);
            }
            assertEquals(0, winner());
            for (String cell : (String[]) Phone.get(board, "winningLine"))
                assertTrue(run, cell != null && run.contains(cell + " "));
        }
    }

    @Test
    public void fourOrABrokenLineDoNotWin() {
        // Row 0 gets x 0 to 3 and x 5, with a gap at 4. Column 0 gets y 1 to 4, four CPU stones.
        // Neither line reaches five.
        for (int x = 0; x < 4; x++)
            place(x, 0, true);
        place(5, 0, true);
        place(0, 1, false);
        for (int y = 2; y < 5; y++)
            place(0, y, false);
        assertEquals(-1, winner());
        // Filling the gap joins x 0 to 5 into six, which wins.
        place(4, 0, true);
        assertEquals(0, winner());
    }

    void cpuChooses() {
        // The board's own arrays are passed in, so the choice reflects the current position.
        Phone.call(board, "findBestMove", Phone.get(board, "whiteScores"), Phone.get(board, "blackScores"),
                Phone.get(board, "boardState"), Phone.get(board, "directions"), Phone.get(board, "oppColor"));
    }

    void assertChoice(int x, int y) {
        assertEquals(x, ((Byte) Phone.get(board, "aiX")).byteValue());
        assertEquals(y, ((Byte) Phone.get(board, "aiY")).byteValue());
    }

    @Test
    public void cpuTakesTheCellThatCompletesItsFive() {
        // The CPU has four in column 3, from y 4 to 7. The player blocks y 8, so (3,3) is the only
        // cell that completes five. The player's three at row 10 are a lesser threat.
        for (int y = 4; y < 8; y++)
            place(3, y, false);
        place(2, 8, false);
        place(3, 8, true);
        for (int x = 6; x < 9; x++)
            place(x, 10, true);
        cpuChooses();
        assertChoice(3, 3);
    }

    @Test
    public void cpuBlocksThePlayersFour() {
        // The player's four in row 2 are closed at x 5 by a CPU stone, so x 10 is the only open
        // end.
        for (int x = 6; x < 10; x++)
            place(x, 2, true);
        place(5, 2, false);
        place(12, 12, false);
        cpuChooses();
        assertChoice(10, 2);
        // Choosing a cell places no stone and decides no winner.
        assertFalse(winner() != -1);
        assertTrue(((byte[][]) Phone.get(board, "boardState"))[2][10] == 0);
    }
}
