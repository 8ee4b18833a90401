/*
 * Runs the Box MIDlet in MicroEmulator and plays levels through its commands and arrow keys. The
 * board is checked by reading the grid field, and the stored data by opening the "box" record
 * store directly. The store holds the current level in record 1 and the level count in record 2.
 * Each level n has three records: its text at 3n, a move string at 3n+1 and a saved move log at
 * 3n+2, so level 1 uses records 3 to 5. customLevel rewrites level 9's text to build small boards
 * that check one rule at a time. Before each test, the MIDlet is fetched again, since a restart
 * may have replaced it, and play returns to the menu.
 */
package com.ixbenix.yyh;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** AtomSOKO (Box) as MicroEmulator starts it, driven through its forms, commands and keys. */
public class BoxTest {
    /**
     * The width, 4, comes first, then twenty cells filled column by column, five per column. Cell
     * values are 0 empty, 1 pusher, 2 wall, 3 box and 4 goal; an occupied goal shows 5 under a box
     * and 6 under the pusher.
     */
    static final String LEVEL1 = "4.00204003340200000102";
    static Box box;

    @BeforeClass
    public static void startMidlet() throws Exception {
        box = (Box) start("com.ixbenix.yyh.Box");
        sync();
        Form menu = (Form) current();
        assertEquals("AtomSOKO", menu.getTitle());
        assertTrue(hasCommand("Start"));
        assertTrue(hasCommand("Go to level..."));
        assertTrue(hasCommand("How to play"));
        assertEquals(1, box.level);
    }

    @Before
    public void toMenu() {
        // A restart in an earlier test creates a new Box, so the field is refreshed from the
        // running MIDlet.
        box = (Box) org.microemu.MIDletBridge.getCurrentMIDlet();
        // From the game canvas, End Level returns to the menu form.
        if (current() instanceof Canvas) command("End Level ");
    }

    static int[][] grid() {
        int[][] g = (int[][]) get(box, "grid");
        int[][] copy = new int[g.length][];
        // Rows are cloned so a snapshot stays fixed however the game later changes its own arrays.
        for (int i = 0; i < g.length; i++) copy[i] = g[i].clone();
        return copy;
    }

    static String record(int id) throws Exception {
        // Opens the MIDlet's store without creating it. A record with no data reads as the empty
        // string.
        RecordStore store = RecordStore.openRecordStore("box", false);
        byte[] data = store.getRecord(id);
        return data == null ? "" : new String(data);
    }

    static void goTo(String level) {
        command("Go to level...");
        // The level is typed on the event thread before OK reads it.
        onEventThread(() -> ((TextField) get(box, "levelField")).setString(level));
        command("OK");
    }

    /** Presses the arrow keys a move log spells: 1/5 left, 2/6 right, 3/7 up, 4/8 down. */
    static void play(String moves) {
        int[] actions = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
        // For example, '8' gives 7 % 4 = 3, which is DOWN, and '5' gives 4 % 4 = 0, which is LEFT.
        for (char c : moves.toCharArray()) action(actions[(c - '1') % 4]);
    }

    /** Writes a level of our own into the store's slot for level 9, and goes there. */
    static void customLevel(String text) throws Exception {
        RecordStore store = RecordStore.openRecordStore("box", false);
        // Level 9's text lives at 3 × 9 = 27.
        store.setRecord(27, text.getBytes(), 0, text.length());
        goTo("9");
    }

    @Test
    public void levelTextIsReadIntoTheGridAndTheStoreKeepsItsLayout() throws Exception {
        // Record 1 holds the current level as digits.
        assertTrue(record(1).matches("[0-9]+"));
        assertEquals("10", record(2));
        assertEquals(LEVEL1, record(3));
        // Level 1's moves. The solving test replays them without the leading 1.
        assertEquals("14411367224531824523323311888", record(4));
        assertEquals("", record(5));
        // Record 31 is level 10's move string, which is empty.
        assertEquals("", record(3 * 10 + 1));
        goTo("1");
        // The grid is indexed column first, so the pusher is at grid[3][2], on the right edge.
        assertArrayEquals(new int[][] {{0, 0, 2, 0, 4}, {0, 0, 3, 3, 4}, {0, 2, 0, 0, 0}, {0, 0, 1, 0, 2}}, grid());
    }

    @Test
    public void arrowsMoveAndPushAndTheLastBoxOnAGoalWins() throws Exception {
        goTo("1");
        int[][] start = grid();
        action(Canvas.RIGHT); // the board's edge
        assertArrayEquals(start, grid());
        action(Canvas.LEFT);
        // After LEFT, the pusher stands at [2][2]. UP meets the wall at [2][1]. LEFT would push
        // the box at [1][2] into the wall at [0][2]. So neither move changes the grid.
        int[][] left = grid();
        action(Canvas.UP); // a wall
        action(Canvas.LEFT); // a box against a wall
        assertArrayEquals(left, grid());
        // The last box reaching a goal sets solved while the level stays 1. Fire then moves on to
        // level 2 with an empty log.
        play("4411367224531824523323311888");
        assertTrue(box.solved);
        assertEquals(1, box.level);
        action(Canvas.FIRE);
        assertFalse(box.solved);
        assertEquals(2, box.level);
        assertEquals("", box.moveLog);
    }

    @Test
    public void pushesOntoAndOffGoalsAndUndoPullsTheBoxBack() throws Exception {
        // one line: pusher, box, goal, goal, box, box
        customLevel("6.134433");
        int[][] start = grid();
        action(Canvas.RIGHT);
        // The box lands on the first goal (5), and the pusher takes its old cell.
        assertArrayEquals(new int[][] {{0}, {1}, {5}, {4}, {3}, {3}}, grid());
        assertFalse(box.solved);
        action(Canvas.RIGHT); // off one goal onto the next
        assertArrayEquals(new int[][] {{0}, {0}, {6}, {5}, {3}, {3}}, grid());
        action(Canvas.RIGHT); // two boxes in a row stop it
        assertArrayEquals(new int[][] {{0}, {0}, {6}, {5}, {3}, {3}}, grid());
        // Each push right is logged as 6; the blocked third push adds nothing.
        assertEquals("66", box.moveLog);
        command("Undo");
        assertArrayEquals(new int[][] {{0}, {1}, {5}, {4}, {3}, {3}}, grid());
        command("Undo");
        assertArrayEquals(start, grid());
        assertEquals("", box.moveLog);
        action(Canvas.RIGHT);
        action(Canvas.LEFT); // a plain step, undone without the box
        command("Undo");
        // Undoing a plain step moves only the pusher back, and the box stays on its goal.
        assertArrayEquals(new int[][] {{0}, {1}, {5}, {4}, {3}, {3}}, grid());
        command("Restart level");
        assertArrayEquals(start, grid());
    }

    @Test
    public void saveLoadAndLoadAnswer() throws Exception {
        goTo("1");
        int[][] start = grid();
        // Moves left, then down twice. Save writes exactly that log to record 5, level 1's save
        // slot.
        play("144");
        int[][] moved = grid();
        command("Save");
        assertEquals("144", record(5));
        command("Restart level");
        command("Load");
        assertArrayEquals(moved, grid());
        assertEquals("144", box.moveLog);
        // Load Answer leaves the board at its start, unsolved.
        command("Load Answer");
        assertArrayEquals(start, grid());
        assertFalse(box.solved);

        // on a landscape screen level 1 is turned a quarter: a saved record replays as it was played
        int width = (Integer) get(box, "screenW"), height = (Integer) get(box, "screenH");
        set(box, "screenW", 220);
        set(box, "screenH", 176);
        // 220 wide by 176 high is landscape, so the restarted level is transposed. The saved log
        // "322" (up, right, right) must replay to the same grid after Load.
        try {
            command("Restart level");
            assertTrue(box.transposed);
            play("322");
            assertEquals("322", box.moveLog);
            moved = grid();
            command("Save");
            command("Restart level");
            command("Load");
            assertArrayEquals(moved, grid());
        } finally {
            set(box, "screenW", width);
            set(box, "screenH", height);
        }
    }

    @Test
    public void aStepOntoAGoalAfterALoadedPushDoesNotWin() throws Exception {
        // pusher, box; box, goal; goal, empty: the loaded push fills one goal
        customLevel("3.133440");
        // The push right moves the box at [1][0] onto the goal at [2][0]. After Load, DOWN steps
        // the pusher from [1][0] onto the goal at [1][1], while the box at [0][1] is still off any
        // goal.
        play("6");
        command("Save");
        command("Restart level");
        command("Load");
        action(Canvas.DOWN); // onto the other goal, while a box is still off its goal
        assertEquals(6, grid()[1][1]);
        assertFalse(box.solved);
    }

    @Test
    public void endLevelAndExitStoreTheLevelForTheNextStart() throws Exception {
        // End Level writes the level to record 1 at once.
        goTo("3");
        command("End Level ");
        assertTrue(current() instanceof Form);
        assertEquals("3", record(1));
        // Setting the level directly and then destroying the MIDlet checks that exiting stores it
        // too, not only End Level.
        box.level = 4;
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        box = (Box) restart();
        assertEquals(4, box.level);
        // Start keeps the stored level.
        command("Start");
        assertEquals(4, box.level);
    }

    @Test
    public void goToLevelTakesOneToTheCountAndCancelReturns() throws Exception {
        goTo("5");
        assertEquals(5, box.level);
        command("End Level ");
        // An empty entry, 0 and 11 (one past the count of 10 in record 2) keep the level form
        // open. Cancel returns to the menu with level 5 unchanged.
        for (String bad : Arrays.asList("", "0", "11")) {
            goTo(bad);
            assertEquals(bad, "--LEVEL--", current().getTitle());
            command("Cancel");
            assertEquals("AtomSOKO", current().getTitle());
            assertEquals(5, box.level);
        }
    }

    @Test
    public void howToPlayShowsTheHelp() throws Exception {
        command("How to play");
        assertEquals("--HELP-- ", current().getTitle());
        command("OK");
        assertEquals("AtomSOKO", current().getTitle());
    }
}
