/*
 * Tests MineSweeperImpl without any screen. Tests 1 to 3 each build a fixed 3x3 board as bytes
 * with board() and load it; the last test deals a random board. Each test then drives the board
 * with setCell and checks open counts, shown cell values, the bomb counter and the win or loss.
 * The listener given to the constructor records every setDone argument in results, so a test can
 * tell how many times and how the game ended.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The board rules under the MineSweeper screen: flood fill, win and loss, the saved board. */
public class MineSweeperImplTest {
    /**
     * JUnit makes a new instance for each test, so results and game start fresh every time.
     */
    final List<Boolean> results = new ArrayList<Boolean>();
    final MineSweeperImpl game = new MineSweeperImpl(new GameInterface() {
        public void displayCell(int row, int col, int value) {
        }

        public void setDone(boolean isSuccessful) {
            results.add(isSuccessful);
        }
    });

    /** A 3x3 board in the saved layout with one bomb, nothing opened. */
    static byte[] board(int bombRow, int bombCol) throws Exception {
        // Writes the header values, then the cells row by row. Each cell is its hidden value
        // followed by 11, the value getCell reports for a covered cell.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(3);
        out.writeInt(3);
        out.writeInt(1);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                // With the bomb at (0,0), cells (0,1), (1,0) and (1,1) get 1, and the other five
                // safe cells get 0.
                boolean near = Math.abs(r - bombRow) <= 1 && Math.abs(c - bombCol) <= 1;
                out.writeInt(r == bombRow && c == bombCol ? MineSweeperImpl.BOMB : near ? 1 : 0);
                out.writeInt(11);
            }
        return bytes.toByteArray();
    }

    @Test
    public void zeroCellFloodsTheBoardAndOpeningEverySafeCellWins() throws Exception {
        // Opening the 0 at (2,2) spreads to every safe cell: five zeros and three ones, so 8 cells
        // open at once.
        game.init(board(0, 0));
        game.setCell(2, 2, false);
        assertEquals(8, game.getOpenCellsCount());
        assertEquals(1, game.getCell(1, 1));
        assertTrue(game.isSuccessful());
        assertFalse(results.isEmpty());
        assertFalse(results.contains(false));
    }

    @Test
    public void numberCellOpensAloneAndABombLoses() throws Exception {
        // With the bomb in the centre, every other cell is a 1, so nothing floods.
        game.init(board(1, 1));
        game.setCell(0, 0, false);
        assertEquals(1, game.getOpenCellsCount());
        assertEquals(11, game.getCell(0, 1));
        assertFalse(game.isDone());
        // the bomb is opened with one safe cell left: still a loss
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                if (r + c < 4 && !(r == 1 && c == 1)) game.setCell(r, c, false);
        // The loop skips only (2,2), where r+c is 4, and the bomb. With (0,0) already open, that
        // makes 7.
        assertEquals(7, game.getOpenCellsCount());
        game.setCell(1, 1, false);
        assertTrue(game.isDone());
        assertFalse(game.isSuccessful());
        assertEquals(java.util.Collections.singletonList(false), results);
        // the end reveals the whole board
        assertEquals(1, game.getCell(2, 2));
    }

    @Test
    public void flagsCountDownAndOpeningAFlagReturnsIt() throws Exception {
        // The only bomb is flagged, so the counter drops from 1 to 0. Opening that flagged cell
        // shows its 1 and gives the flag back.
        game.init(board(1, 1));
        game.setCell(0, 0, true);
        assertEquals(0, game.getBombsLeft());
        game.setCell(0, 0, false);
        assertEquals(1, game.getCell(0, 0));
        assertEquals(1, game.getBombsLeft());
        // an opened cell takes no flag; off-board cells are ignored
        game.setCell(0, 0, true);
        game.setCell(5, -1, true);
        assertEquals(1, game.getBombsLeft());
    }

    @Test
    public void savedBoardReadsBackTheSame() throws Exception {
        // Deals a random board with 6 rows and 5 columns. Opening (3,3) may end the game, so
        // isDone is compared either way.
        game.init(6, 5, 7);
        game.setCell(0, 0, true);
        game.setCell(3, 3, false);
        byte[] saved = game.toByteArray();
        MineSweeperImpl restored = new MineSweeperImpl(null);
        restored.init(saved);
        assertEquals(6, restored.getRowCount());
        assertEquals(5, restored.getColCount());
        assertEquals(game.getBombsLeft(), restored.getBombsLeft());
        assertEquals(game.getOpenCellsCount(), restored.getOpenCellsCount());
        assertEquals(game.isDone(), restored.isDone());
        assertArrayEquals(saved, restored.toByteArray());
    }
}
