/*
 * Drives the MineSweeper MIDlet end to end in MicroEmulator through the emu.Emulator helpers. The
 * MIDlet starts once for the class and waits past the splash to the main menu. Each test then
 * picks menu items, presses keys, taps the board and issues commands. The game state behind the
 * screen is read by reflection (m_game, m_gameGrid, and the cursor and layout fields) and checked
 * against what the input should have done. The MIDlet and its screens carry over from one test to
 * the next, so each test first finds its way back to the menu with play() or the Main command.
 */
import static emu.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MineSweeper MIDlet as MicroEmulator starts it, driven through its screens. */
public class MineSweeperTest {
    /**
     * Replaced whenever a test restarts the MIDlet, so later reflective calls such as pauseApp
     * reach the running instance.
     */
    static MineSweeper midlet;

    @BeforeClass
    public static void startSplashThenMenu() throws Exception {
        // The splash must show within 2 seconds and then give way to the menu within 8.
        midlet = (MineSweeper) start("MineSweeper");
        waitForScreen(SplashScreen.class, 2000);
        MainScreen menu = waitForScreen(MainScreen.class, 8000);
        assertEquals(3, menu.size());
        assertEquals("Play Game", menu.getString(0));
        assertEquals("More Bombs", menu.getString(1));
        assertEquals("Less Bombs", menu.getString(2));
        assertTrue(hasCommand("Exit"));
        assertTrue(hasCommand("Help"));
    }

    static void menu(int index) throws Exception {
        MainScreen menu = waitForScreen(MainScreen.class, 8000);
        // The selection and the SELECT_COMMAND run on the event thread, the way a real key press
        // would deliver them.
        onEventThread(() -> {
            menu.setSelectedIndex(index, true);
            display().commandAction(List.SELECT_COMMAND, menu);
        });
    }

    static MineSweeperScreen play() throws Exception {
        // Any other screen, such as a board left by an earlier test, is first taken back to the
        // menu.
        if (!(current() instanceof MainScreen)) command("Main");
        menu(0);
        return (MineSweeperScreen) current();
    }

    static MineSweeperImpl game(MineSweeperScreen screen) {
        // Reads the screen's own game object. Later asserts keep using it even after Reset.
        return (MineSweeperImpl) get(screen, "m_game");
    }

    static int[][] hidden(MineSweeperImpl game) {
        return (int[][]) get(game, "m_gameGrid");
    }

    static int bombs(MineSweeperImpl game) {
        int n = 0;
        for (int[] row : hidden(game)) for (int v : row) if (v == MineSweeperImpl.BOMB) n++;
        return n;
    }

    /** Moves the cursor from the top-left corner to the cell with the arrow keys. */
    static void moveTo(int row, int col) {
        // Assumes the cursor starts at (0,0).
        for (int i = 0; i < row; i++) action(Canvas.DOWN);
        for (int i = 0; i < col; i++) action(Canvas.RIGHT);
    }

    @Test
    public void playOpensFlagsAndEndsWithTryAgainOrWellDone() throws Exception {
        MineSweeperScreen screen = play();
        command("Reset");
        MineSweeperImpl game = game(screen);
        int[][] grid = hidden(game);
        int bombRow = -1, bombCol = -1, safeRow = -1, safeCol = -1;
        // The scan keeps the last bomb found and the first safe cell with a number above 0. A
        // numbered cell is chosen so that Fire opens it alone, with no flood.
        for (int r = 0; r < grid.length; r++)
            for (int c = 0; c < grid[r].length; c++)
                if (grid[r][c] == MineSweeperImpl.BOMB) { bombRow = r; bombCol = c; }
                else if (safeRow < 0 && grid[r][c] > 0) { safeRow = r; safeCol = c; }

        // the cursor moves with the arrows and stops at the edges
        action(Canvas.UP);
        // From the top-left corner, UP and LEFT have nowhere to go, so the row stays 0.
        action(Canvas.LEFT);
        assertEquals(0, get(screen, "m_row"));
        moveTo(safeRow, safeCol);
        assertEquals(safeRow, get(screen, "m_row"));
        assertEquals(safeCol, get(screen, "m_col"));

        // key 0 flags and unflags: the bomb counter follows
        int left = game.getBombsLeft();
        // A flagged cell shows 10 and a covered one shows 11.
        key(Canvas.KEY_NUM0);
        assertEquals(10, game.getCell(safeRow, safeCol));
        assertEquals(left - 1, game.getBombsLeft());
        key(Canvas.KEY_NUM0);
        assertEquals(11, game.getCell(safeRow, safeCol));
        assertEquals(left, game.getBombsLeft());

        // Fire opens the cell under the cursor: a number opens only itself
        action(Canvas.FIRE);
        assertEquals(grid[safeRow][safeCol], game.getCell(safeRow, safeCol));
        assertEquals(1, game.getOpenCellsCount());

        // a tap on the board opens the cell under it: a bomb ends the game
        int cell = (Integer) get(screen, "m_cellSize");
        // Aims one pixel inside the top-left corner of the bomb's cell, in screen coordinates
        // built from the layout fields.
        int x = (Integer) get(screen, "m_leftOffset") + bombCol * cell + 1;
        int y = (Integer) get(screen, "m_topOffset") + bombRow * cell + 1;
        tap(x, y);
        assertEquals(bombRow, get(screen, "m_row"));
        assertEquals(bombCol, get(screen, "m_col"));
        assertTrue(game.isDone());
        assertEquals("TRY AGAIN", get(screen, "m_message"));

        // Reset deals a new board; opening every safe cell wins
        command("Reset");
        // Reset keeps the same game object but deals new bombs, so the hidden grid must be read
        // again.
        assertFalse(game.isDone());
        assertEquals(0, game.getOpenCellsCount());
        grid = hidden(game);
        for (int r = 0; r < grid.length; r++)
            for (int c = 0; c < grid[r].length; c++)
                if (grid[r][c] != MineSweeperImpl.BOMB && !game.isDone()) game.setCell(r, c, false);
        assertTrue(game.isSuccessful());
        // The screen's message follows the result the game reports through setDone.
        assertEquals("WELL DONE", get(screen, "m_message"));
    }

    @Test
    public void moreAndLessBombsRedealWithinLimits() throws Exception {
        MineSweeperScreen screen = play();
        MineSweeperImpl game = game(screen);
        command("Main");
        // Menu items 1 and 2 redeal at once. Every bomb count is therefore read from a fresh
        // hidden grid with nothing open.
        int before = bombs(game);
        menu(1);
        assertEquals(before + 1, bombs(game));
        assertEquals(0, game.getOpenCellsCount());
        int cells = game.getRowCount() * game.getColCount();
        // Pressing More once per cell goes past any limit. The count must stop at cells/4 by
        // integer division, for example 7 for 30 cells.
        for (int i = 0; i < cells; i++) menu(1);
        assertEquals(cells / 4, bombs(game));
        // Pressing Less the same number of times must stop at one bomb.
        for (int i = 0; i < cells; i++) menu(2);
        assertEquals(1, bombs(game));
        assertTrue(current() instanceof MainScreen);
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        if (!(current() instanceof MainScreen)) command("Main");
        command("Help");
        Alert help = (Alert) current();
        assertEquals(MineSweeper.APP_HELP, help.getString());
        // FOREVER keeps the alert up until its dismiss command arrives.
        assertEquals(Alert.FOREVER, help.getTimeout());
        display().commandAction(Alert.DISMISS_COMMAND, help);
        waitForScreen(MainScreen.class, 2000);
    }

    @Test
    public void exitSavesTheBoardAndTheNextStartRestoresIt() throws Exception {
        MineSweeperScreen screen = play();
        // Opens the cell under the cursor so the saved board has an opened cell in it.
        action(Canvas.FIRE);
        byte[] saved = screen.toByteArray();
        command("Main");
        command("Exit");
        // restart brings up a new MIDlet instance, which must read back the board that the exit
        // stored.
        MineSweeper next = (MineSweeper) restart();
        assertNotSame(midlet, next);
        midlet = next;
        waitForScreen(MainScreen.class, 8000);
        MineSweeperScreen restored = play();
        assertArrayEquals(saved, restored.toByteArray());

        // a pause saves, and the exit after it keeps that save
        command("Main");
        // pauseApp is called by reflection on the event thread. The board has not changed since
        // the snapshot, so the save must equal it.
        onEventThread(() -> call(midlet, "pauseApp"));
        command("Exit");
        midlet = (MineSweeper) restart();
        waitForScreen(MainScreen.class, 8000);
        assertArrayEquals(saved, play().toByteArray());
    }
}
