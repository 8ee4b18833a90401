/*
 * Drives the Axion game MIDlet end to end under MicroEmulator and checks its game rules one object
 * at a time. The game's classes belong to the emulator, so the tests reach their fields, statics,
 * constructors and methods only by name: get, set, staticField, setStatic, call and make. All
 * tests run in name order, so every job test runs before every rules test. The job tests share one
 * running MIDlet: startMidlet launches it once, backToIntro brings back the intro form before each
 * test, and job5 restarts it. The rules tests build objects with make and call their methods
 * directly.
 */
import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Axion as MicroEmulator starts it from the suite (its classes loaded by the emulator, so they are
 * reached by reflection), played through its intro form, keys and score forms.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AxionTest {
    /**
     * Key code for the right soft key. On the game canvas it returns to the intro, which job6 and
     * backToIntro rely on.
     */
    static final int RIGHT_SOFT_KEY = -7;

    @BeforeClass
    public static void startMidlet() throws Exception {
        startInstrumented("Axion");
        // the tests play with the game loop unpaced (again after each restart: its classes are new)
        setStatic("GameCanvas", "speedLimit", 0);
        sync();
    }

    @Before
    public void backToIntro() throws Exception {
        // the game may still be ending (keys are ignored then) and show its score form later
        waitFor("the intro", 10000, () -> {
            // Each poll does one of two things. While the game canvas shows, it presses the right
            // soft key. On any other screen not titled Axion, it reads the MIDlet's intro field
            // and makes that form current. The wait ends, within ten seconds, once the intro's
            // title shows.
            if (current() instanceof Canvas) key(RIGHT_SOFT_KEY);
            else if (!"Axion".equals(current().getTitle())) display().setCurrent((Form) get(org.microemu.MIDletBridge.getCurrentMIDlet(), "intro"));
            sync();
            return "Axion".equals(current().getTitle());
        });
    }

    /**
     * Reads a static field of the game's GameCanvas class by name.
     */
    static Object game(String field) {
        return staticField("GameCanvas", field);
    }

    static Object ship() {
        return game("ship");
    }

    /**
     * Narrows any boxed number to int, so byte and short game fields compare as ints.
     */
    static int num(Object owner, String field) {
        return ((Number) get(owner, field)).intValue();
    }

    /** Play, once the game loop has parked (as it does behind the intro). */
    static Object play() throws Exception {
        // The loop thread comes from the MIDlet's gameCanvas field. Gioca is chosen only after
        // that thread reports Thread.State.WAITING, within five seconds.
        Thread loop = (Thread) get(get(org.microemu.MIDletBridge.getCurrentMIDlet(), "gameCanvas"), "loop");
        waitFor("the parked game loop", 5000, () -> loop.getState() == Thread.State.WAITING);
        command("Gioca");
        // GameCanvas.level reads 2 while the first level plays; job4 waits for 3 on the next
        // level. It is read as a Number, so its field type does not matter.
        waitFor("the level", 3000, () -> current() instanceof Canvas && Integer.valueOf(2).equals(((Number) game("level")).intValue()));
        return current();
    }

    static void waitForTop() throws Exception {
        // The map has reached its top once Level.scrollY drops below zero. The boss fights wait
        // for this.
        waitFor("the top of the map", 20000, () -> (Integer) staticField("Level", "scrollY") < 0);
    }

    /**
     * Goes through the display's press and release directly, so the key stays down for millis
     * milliseconds.
     */
    static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    /** Fires at the boss, from under it, until it dies. */
    static void killBoss() throws Exception {
        Object boss = get(game("arena"), "boss");
        // Presses 5 every 5 ms until the boss's dead flag is set or 20 seconds pass. The assert
        // after the loop tells the two outcomes apart.
        long end = System.currentTimeMillis() + 20000;
        while (!(Boolean) get(boss, "dead") && System.currentTimeMillis() < end) {
            key(Canvas.KEY_NUM5);
            Thread.sleep(5);
        }
        assertTrue("boss killed", (Boolean) get(boss, "dead"));
    }

    /** Chooses the intro's command from the soft Menu, whose own return to the intro is queued first. */
    static void alert(String command, String text) throws Exception {
        Form intro = (Form) current();
        for (Command c : commands(intro)) {
            // Setting the intro current and delivering the command happen in one event-thread
            // task, so they keep that order, and the alert the command opens is what ends up
            // current.
            if (c.getLabel().equals(command)) onEventThread(() -> {
                display().getDisplay().setCurrent(intro);
                display().commandAction(c, intro);
            });
        }
        // Waits two seconds for the Alert and compares its whole text. It then dismisses the alert
        // as a user would and waits for the intro to return.
        Alert a = waitForScreen(Alert.class, 2000);
        assertEquals(text, a.getString());
        display().commandAction(Alert.DISMISS_COMMAND, a);
        waitFor("the intro", 2000, () -> "Axion".equals(current().getTitle()));
    }

    @Test
    public void job1_introOffersPlayHelpScoresInfoExit() {
        assertEquals("Axion", current().getTitle());
        // The assert message names any label that is missing from the intro's commands.
        for (String c : new String[] {"Gioca", "Aiuto", "Hiscores", "Info", "Esci"}) assertTrue(c, hasCommand(c));
    }

    @Test
    public void job2_helpInfoAndEmptyHiscoresAlertsReturnToTheIntro() throws Exception {
        // The help and info alerts must match the game's Resources texts exactly. No score has
        // been saved in this run yet, so Hiscores shows the empty-table text.
        alert("Aiuto", (String) staticField("Resources", "controlsHelpText"));
        alert("Info", (String) staticField("Resources", "aboutText"));
        alert("Hiscores", "Nessun hiscore!");
    }

    @Test
    public void job3_playScrollsMovesFiresAndEnemiesFightBack() throws Exception {
        Object canvas = play();
        Object arena = game("arena");
        // The arena of the level just started holds 8 actors.
        assertEquals(8, ((Object[]) get(arena, "actors")).length);
        int shipY = num(ship(), "y");
        int maxShots = 0;
        // the map scrolls; enemies fire into the enemyBullets list as they come
        while ((Integer) staticField("Level", "scrollY") >= 0) {
            // Keeps the largest size sampled during the scroll, so a shot seen at any moment
            // counts.
            maxShots = Math.max(maxShots, ((Vector<?>) game("enemyBullets")).size());
        }
        assertTrue("enemies fired", maxShots > 0);
        // The ship's y falls as it is carried up with the map.
        assertTrue("ship flies on with the map", num(ship(), "y") < shipY);
        assertTrue("enemies killed", num(canvas, "score") > 0);
        assertTrue("ship hurt", num(ship(), "health") < 200);
        // the level's pickup turned the front gun into the dual one
        assertEquals(1, num(ship(), "weaponType"));
        // the linear enemy moves left along its path as the map scrolls (it started at x 100)
        Object linear = ((Object[]) get(arena, "actors"))[1];
        assertTrue(num(linear, "x") < 100);
        int x = num(ship(), "x");
        // The ship's x is read again after each hold, so each check compares against where the
        // previous move left it.
        hold(Canvas.KEY_NUM4, 60);
        assertTrue("moved left", num(ship(), "x") < x);
        x = num(ship(), "x");
        hold(-4, 60);
        assertTrue("moved right", num(ship(), "x") > x);
        int ammo = num(ship(), "ammo");
        key(Canvas.KEY_NUM5);
        // One press of 5 with the dual gun spends 2 ammo. rules_weaponModesSpendTheirAmmo shows
        // weapon 1 firing two shots for 2 ammo.
        assertEquals(ammo - 2, num(ship(), "ammo"));
    }

    @Test
    public void job4_killingTheBossCompletesTheLevelAndLoadsTheNext() throws Exception {
        Object canvas = play();
        waitForTop();
        int score = num(canvas, "score");
        killBoss();
        // The paused flag stays true while the level-complete text shows. The boss kill must add
        // at least 100 to the score taken at the map's top.
        waitFor("level complete", 2000, () -> (Boolean) get(canvas, "paused"));
        assertTrue(num(canvas, "score") >= score + 100);
        // The next level is running once level reads 3 and paused is clear, and the game is not
        // over.
        waitFor("level 2", 5000, () -> ((Number) game("level")).intValue() == 3 && !(Boolean) get(canvas, "paused"));
        assertFalse((Boolean) game("gameOver"));
    }

    @Test
    public void job5_gameOverByDeathOrAfterTheLastLevelShowsTheScoreForms() throws Exception {
        Object canvas = play();
        waitForTop();
        killBoss();
        // level 2's boss shoots the ship down where it waits
        waitFor("the ship to die", 20000, () -> (Boolean) game("gameOver"));
        int score = num(canvas, "score");
        // A score form appears because the table is still empty. Its second item is the TextField,
        // so the name is typed there on the event thread.
        Form form = waitForScreen(Form.class, 5000);
        assertEquals("Top Score", form.getTitle());
        assertTrue(hasCommand("Annulla"));
        onEventThread(() -> ((TextField) form.get(1)).setString("ace"));
        command("Salva");
        assertTrue(hasCommand("Continua"));
        // Salva writes exactly one record to the scorebase record store.
        RecordStore store = RecordStore.openRecordStore("scorebase", false);
        assertEquals(1, store.getNumRecords());
        command("Continua");
        assertEquals("Axion", current().getTitle());

        command("Esci");
        startAgain();
        // After Esci and a restart, the saved name and score still head the Hiscores alert.
        alert("Hiscores", "1. ace ... " + score + "\n");

        // a full table of better scores: the game over after the last level only shows the table
        for (int i = 0; i < 5; i++) call(midletClass("ScoreForm"), "addScore", "top" + i, 100000 + i);
        Object again = play();
        waitForTop();
        killBoss();
        waitFor("level complete", 2000, () -> (Boolean) get(again, "paused"));
        // while the level-complete text shows, the next level is made the last one
        setStatic("GameCanvas", "level", (byte) 10);
        // After the level-complete pause, the 10 written above becomes 11 as the next level loads
        // and runs.
        waitFor("level 10", 5000, () -> ((Number) game("level")).intValue() == 11 && !(Boolean) get(again, "paused"));
        waitForTop();
        killBoss();
        // With no qualifying score, the game goes straight to the Game Over table, which offers
        // Continua and no Salva.
        Form table = waitForScreen(Form.class, 8000);
        assertEquals("Game Over", table.getTitle());
        assertTrue(hasCommand("Continua"));
        assertFalse(hasCommand("Salva"));
    }

    /**
     * Repeats startMidlet's steps for a restart inside a test. job5 uses it so the tests after it
     * still get the unpaced loop.
     */
    static void startAgain() throws Exception {
        restart();
        setStatic("GameCanvas", "speedLimit", 0);
        sync();
    }

    @Test
    public void job6_pauseSoundAndBackToTheIntro() throws Exception {
        play();
        Object loop = get(current(), "loop");
        // The * key pauses the game: the loop's waiting flag is set and scrollY stays fixed for
        // 100 ms. Key code -6 resumes it.
        key(Canvas.KEY_STAR);
        assertTrue((Boolean) get(loop, "waiting"));
        int scroll = (Integer) staticField("Level", "scrollY");
        Thread.sleep(100);
        assertEquals(scroll, staticField("Level", "scrollY"));
        key(-6);
        assertFalse((Boolean) get(loop, "waiting"));
        boolean sound = (Boolean) staticField("Resources", "soundEnabled");
        // # toggles Resources.soundEnabled. The second press restores the setting, so later tests
        // see it unchanged.
        key(Canvas.KEY_POUND);
        assertEquals(!sound, staticField("Resources", "soundEnabled"));
        key(Canvas.KEY_POUND);
        key(RIGHT_SOFT_KEY);
        waitFor("the intro", 2000, () -> "Axion".equals(current().getTitle()));
        // Leaving for the intro leaves the loop waiting, which the next play depends on.
        assertTrue((Boolean) get(loop, "waiting"));
    }

    @Test
    public void job7_eachFrameTakesAtLeastTheSpeedLimit() throws Exception {
        // Frames are counted as the fall of scrollY over one second. With the limit at 100, fewer
        // than 30 must pass, and the finally block sets the limit back to 0 for the tests that
        // follow.
        setStatic("GameCanvas", "speedLimit", 100);
        try {
            play();
            int scroll = (Integer) staticField("Level", "scrollY");
            Thread.sleep(1000);
            int frames = scroll - (Integer) staticField("Level", "scrollY");
            assertTrue(frames + " frames in a second", frames > 0 && frames < 30);
        } finally {
            setStatic("GameCanvas", "speedLimit", 0);
        }
    }

    /** Builds one of the MIDlet's objects by class name, with the constructor of that many arguments. */
    static Object make(String className, Object... args) throws Exception {
        // Tries each declared constructor with the right number of arguments, private ones
        // included. newInstance throws IllegalArgumentException when the arguments do not fit the
        // parameter types, and then the next constructor is tried. An exception thrown inside the
        // constructor comes out as InvocationTargetException, which
        // rules_levelFileIsReadIntoActors catches.
        for (java.lang.reflect.Constructor<?> c : midletClass(className).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (IllegalArgumentException wrongTypes) {
                    // try the next constructor of that length
                }
            }
        }
        // No constructor of that argument count accepted the arguments.
        throw new IllegalArgumentException(className);
    }

    static int[] at(Object pattern, int tick) {
        return new int[] {(Integer) call(pattern, "xAt", tick), (Integer) call(pattern, "yAt", tick)};
    }

    static int shots(Object source) {
        // A null result from getSpawns means nothing fired and counts as zero shots.
        Object[] b = (Object[]) call(source, "getSpawns", 0);
        return b == null ? 0 : b.length;
    }

    @Test
    public void rules_patternsGiveTheirPaths() throws Exception {
        Object linear = make("LinearPattern", 10, 50, -1, 1, 20);
        assertArrayEquals(new int[] {-10, 70}, at(linear, 0));
        // From tick 0 to tick 25 the linear path moves 20 right and 20 up, from (-10, 70) to (10,
        // 50).
        assertArrayEquals(new int[] {10, 50}, at(linear, 25));
        Object loop = make("LoopPattern", 0, 0, 5, 3, null);
        // clockwise round the 5 x 3 rectangle, a cell a step, back at the start after 12 steps
        int[][] corners = {{2, 2, 0}, {4, 4, 0}, {5, 4, 1}, {6, 4, 2}, {7, 3, 2}, {10, 0, 2}, {11, 0, 1}, {12, 0, 0}};
        for (int[] c : corners) assertArrayEquals("step " + c[0], new int[] {c[1], c[2]}, at(loop, c[0]));
        // Step 15 is step 3 again, because the loop repeats every 12 steps.
        assertArrayEquals(at(loop, 3), at(loop, 15));
        assertArrayEquals(new int[] {7, 9}, at(make("FixedPattern", 7, 8, 1, 8, null), 99));
        Object wave = make("Oscillator", 10, 100, 100, 20, null);
        assertArrayEquals(new int[] {20, 30}, at(wave, 30));
        assertArrayEquals(new int[] {30, 100}, at(wave, 140));
    }

    @Test
    public void rules_sourcesEmitFromTheirPatternsPosition() throws Exception {
        Object single = make("BulletEmitter", 16, 16, 3, (byte) 0);
        // The FixedPattern takes the emitter as its source and places it, so getX reads 40 at
        // once. The emitter returns nothing on the first three calls; the fourth returns one
        // bullet at (56, 77) with damage 20.
        Object path = make("FixedPattern", 40, 60, 1, 60, single);
        assertEquals(40, call(single, "getX", 0));
        for (int i = 0; i < 3; i++) assertEquals(0, shots(path));
        Object[] shot = (Object[]) call(path, "getSpawns", 0);
        assertEquals(1, shot.length);
        assertEquals(56, get(shot[0], "x"));
        assertEquals(77, get(shot[0], "y"));
        assertEquals(20, get(shot[0], "damage"));

        Object burst = make("BulletEmitter", 0, 0, 4, (byte) 1);
        int[] counts = new int[5];
        for (int i = 0; i < 5; i++) counts[i] = shots(burst);
        // The burst emitter returns 4 bullets on the third and fifth calls and none in between.
        assertArrayEquals(new int[] {0, 0, 4, 0, 4}, counts);

        Object both = make("CombinedSource", make("BulletEmitter", 0, 0, 0, (byte) 0), make("BulletEmitter", 0, 0, 1, (byte) 0));
        // The pattern is built only to place both emitters through the combined source. The first
        // call yields 1 shot, the second 2, and getX gives the pattern's x of 3.
        make("FixedPattern", 3, 4, 0, 4, both);
        assertEquals(1, shots(both));
        assertEquals(2, shots(both));
        assertEquals(3, call(both, "getX", 0));
    }

    @Test
    public void rules_collisionsAndDamage() throws Exception {
        Object bullet = make("Bullet", 10, 10, 0);
        assertTrue((Boolean) call(bullet, "intersects", 5, 5, 6, 6));
        assertFalse((Boolean) call(bullet, "intersects", 0, 0, 10, 10));
        Object ship = make("PlayerShip", 176, 220);
        call(ship, "damage", 30);
        call(ship, "damage", 30); // blinking: ignored
        // 170 is 200 less the first 30 only. Later, heal(500) stops at the cap of 200.
        assertEquals(170, num(ship, "health"));
        assertEquals(0, call(ship, "getPoints"));
        Object other = make("PlayerShip", 176, 220);
        call(other, "damageAt", 150, 0, 0);
        call(other, "damageAt", 60, 0, 0); // no blinking after a shot
        assertTrue((Boolean) call(other, "isDead"));
        call(ship, "heal", 500);
        assertEquals(200, num(ship, "health"));
    }

    @Test
    public void rules_weaponModesSpendTheirAmmo() throws Exception {
        Object ship = make("PlayerShip", 176, 220);
        Vector<?> shots = (Vector<?>) game("playerBullets");
        // Fired shots collect in GameCanvas's shared playerBullets vector, so it is emptied before
        // counting.
        shots.clear();
        call(ship, "setWeapon", 1);
        // setWeapon refills ammo to the mode's capacity, 200 for mode 1. One fire spends 2 of it
        // and adds two shots.
        assertEquals(200, num(ship, "ammo"));
        call(ship, "fire");
        assertEquals(198, num(ship, "ammo"));
        assertEquals(2, shots.size());
        call(ship, "setWeapon", 3);
        set(ship, "ammo", 1);
        call(ship, "fire");
        call(ship, "fire");
        assertEquals(0, num(ship, "ammo"));
        // In mode 3 with 1 ammo, the first fire adds one shot and empties the ammo; the second
        // adds nothing. The capacity of 10 that mode 9 keeps is mode 3's.
        assertEquals(3, shots.size());
        call(ship, "setWeapon", 9); // unknown: keeps the last capacity
        assertEquals(10, num(ship, "ammo"));
        call(ship, "setWeapon", 4);
        call(ship, "fire");
        assertEquals(-18, get(shots.lastElement(), "dy"));
    }

    @Test
    public void rules_scoreTableKeepsTheBestFiveInOrder() throws Exception {
        Class<?> table = midletClass("ScoreForm");
        call(table, "init", "ruletable", 5, (byte) 2);
        int[] scores = {50, 80, 20, 80, 60, 70};
        for (int i = 0; i < scores.length; i++) call(table, "addScore", "p" + i, scores[i]);
        // Only five of the six scores are kept, so 20 drops out. Of the two 80s, the later p3
        // ranks above p1.
        assertEquals("1. p3 ... 80\n2. p1 ... 80\n3. p5 ... 70\n4. p4 ... 60\n5. p0 ... 50\n", call(table, "getScoresText"));
        assertTrue((Boolean) call(table, "qualifies", 50));
        // A score qualifies when it at least equals the lowest kept score of 50.
        assertFalse((Boolean) call(table, "qualifies", 49));
        assertEquals(5, RecordStore.openRecordStore("ruletable", false).getNumRecords());
        // init again reads the table back from its five stored records.
        call(table, "init", "ruletable", 5, (byte) 2);
        assertTrue(((String) call(table, "getScoresText")).startsWith("1. p"));
        assertEquals(5, ((String) call(table, "getScoresText")).split("\n").length);
        // a name whose letters take more than a byte each is stored whole
        call(table, "addScore", "Zo\u00eb", 90);
        call(table, "init", "ruletable", 5, (byte) 2);
        assertTrue((String) call(table, "getScoresText"), ((String) call(table, "getScoresText")).startsWith("1. Zo\u00eb ... 90\n"));
    }

    @Test
    public void rules_levelFileIsReadIntoActors() throws Exception {
        Object level = make("Level", 176, 220);
        call(level, "loadLevel", (byte) 1);
        assertEquals(700, staticField("Level", "mapHeight"));
        // scrollY starts at 480, which is mapHeight 700 less the 220 passed to Level.
        assertEquals(480, staticField("Level", "scrollY"));
        Object[] actors = (Object[]) get(level, "actors");
        assertEquals(8, actors.length);
        assertEquals(1, get(actors[0], "kind"));
        assertEquals(420, get(actors[0], "y"));
        Object enemy = actors[1];
        assertEquals(1, get(enemy, "state"));
        assertEquals(10, get(enemy, "maxHealth"));
        assertEquals(20, get(enemy, "priority"));
        assertEquals(10, get(enemy, "scoreValue"));
        // health comes from the record's life, the score from its points
        assertEquals(10, get(actors[3], "maxHealth"));
        assertEquals(15, get(actors[3], "scoreValue"));
        // The boss is the last of the 8 actors.
        assertSame(actors[7], get(level, "boss"));
        // an image that cannot be read is named
        try {
            make("Sprite", "/no-such.png", 1);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Reflection wraps the constructor's failure, so the path is looked for in the cause's
            // message.
            assertTrue(e.getCause().toString(), e.getCause().getMessage().contains("/no-such.png"));
        }
    }
}
