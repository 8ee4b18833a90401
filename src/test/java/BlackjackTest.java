/*
 * Plays the Blackjack MIDlet under MicroEmulator through its canvases' key actions and commands,
 * checking chips, bets and results after each round. The MIDlet is used as a Blackjack directly,
 * but its private state is read and written by field name. stack rigs the deck by replacing
 * shuffledCards, settle waits for the dealing animation, and toMenu returns to the menu before
 * each test. exitEndsTheMidlet restarts the MIDlet, so toMenu fetches the current instance each
 * time.
 */
import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Blackjack MIDlet as MicroEmulator starts it, driven through its canvases and commands. */
public class BlackjackTest {
    /**
     * Rank indexes, with TWO at 0 and each higher rank one more, so TEN is 8, KING 11 and ACE 12.
     * The second entry of each card holds its rank.
     */
    static final int TEN = 8, NINE = 7, SEVEN = 5, SIX = 4, FIVE = 3, TWO = 0, KING = 11, ACE = 12;
    /**
     * Values of the gameState field that the tests check.
     */
    static final int WIN = 4, PUSH = 6, BROKE = 7, INSURANCE = 1;

    static Blackjack game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = (Blackjack) start("Blackjack");
    }

    @Before
    public void toMenu() throws Exception {
        game = (Blackjack) org.microemu.MIDletBridge.getCurrentMIDlet();
        // A finished round offers Quit, which leads back to the menu.
        if (hasCommand("Quit")) command("Quit");
        waitForScreen(Blackjack.MenuCanvas.class, 2000);
    }

    static int num(String field) {
        return (Integer) get(game, field);
    }

    /** Puts these ranks on top of the shoe: dealer, player, dealer, player, then the hits. */
    static void stack(int... ranks) {
        int[][] shoe = new int[10][];
        // Builds a ten-card shoe from the given ranks in order, padded with twos; the first
        // entries cycle 0 to 3. For example, stack(TEN, ACE, SIX, KING) gives the dealer ten and
        // six and the player ace and king.
        for (int i = 0; i < 10; i++) shoe[i] = new int[] {i % 4, i < ranks.length ? ranks[i] : TWO};
        set(game, "shuffledCards", shoe);
    }

    /** Waits until the card animation has finished and its results are on screen. */
    static void settle() throws Exception {
        waitFor("the animation", 15000, () -> {
            // The animation is over once the animator field is null or its thread has ended;
            // settle waits up to 15 s for that.
            Thread t = (Thread) get(game, "animator");
            return t == null || !t.isAlive();
        });
        sync();
    }

    /** Deals from a stacked shoe and stands on the player's two cards. */
    static void dealAndStand(int... ranks) throws Exception {
        stack(ranks);
        command("Deal");
        settle();
        command("Stand");
        settle();
    }

    static void newGame() throws Exception {
        command("Start");
        waitForScreen(Blackjack.GameCanvas.class, 2000);
    }

    @Test
    public void menuFireShowsScoringAndFireAgainTheMenu() throws Exception {
        // FIRE on the menu opens the scoring screen, and FIRE there returns to the menu.
        action(Canvas.FIRE);
        waitForScreen(Blackjack.ScoringCanvas.class, 2000);
        action(Canvas.FIRE);
        waitForScreen(Blackjack.MenuCanvas.class, 2000);
        assertTrue(hasCommand("Start"));
        assertTrue(hasCommand("Exit"));
    }

    @Test
    public void startGivesTwentyChipsAndUpDownMoveChipsIntoTheBet() throws Exception {
        newGame();
        // the opening bet of 1 is already taken
        assertEquals(19, num("chips"));
        assertEquals(1, num("bet"));
        // DOWN cannot lower the bet below 1. UP moves one chip at a time from chips to bet,
        // stopping at 20 when the chips run out.
        action(Canvas.DOWN);
        assertEquals(1, num("bet"));
        for (int i = 0; i < 30; i++) action(Canvas.UP);
        assertEquals(20, num("bet"));
        assertEquals(0, num("chips"));
        action(Canvas.DOWN);
        assertEquals(19, num("bet"));
        assertEquals(1, num("chips"));
        // with more chips the bet stops at 50
        set(game, "chips", 100);
        for (int i = 0; i < 60; i++) action(Canvas.UP);
        assertEquals(50, num("bet"));
    }

    @Test
    public void dealHitAndStandPlayARoundToItsResult() throws Exception {
        newGame();
        // chance deals the cards; only an ace showing for the dealer (insurance, tested below) is kept out
        int[][] shoe = (int[][]) get(game, "shuffledCards");
        if (shoe[0][1] == ACE) shoe[0][1] = KING;
        command("Deal");
        settle();
        int[][] hand = (int[][]) get(game, "playerHand");
        // Both dealt player cards hold a real rank.
        assertTrue(hand[0][1] >= 0 && hand[1][1] >= 0);
        // Hits until playerValues[2] reaches 15 or Hit is no longer offered.
        while (hasCommand("Hit") && ((int[]) get(game, "playerValues"))[2] < 15) {
            command("Hit");
            settle();
        }
        if (hasCommand("Stand")) {
            command("Stand");
            settle();
        }
        String result = (String) get(game, "resultText");
        assertTrue(result, Arrays.asList("Win!", "You Lose!", "Push!", "Blackjack!", "Dealer Bust!", "Busted!").contains(result));
        assertTrue(hasCommand("Again"));
        assertTrue(hasCommand("Quit"));
        int state = num("gameState");
        // Expected chips are the 19 left after the bet of 1. A win adds payoutMultiplier times the
        // bet, a push returns the bet, and a loss adds nothing.
        int expected = 19 + 1 * (state == WIN ? num("payoutMultiplier") : state == PUSH ? 1 : 0);
        assertEquals(expected, num("chips"));
    }

    @Test
    public void handsArePaidAsTheCodeComputesThem() throws Exception {
        newGame();
        // dealer 10+9 stands on 19; the player hits 16 to 21, which plays out and wins
        stack(TEN, TEN, NINE, SIX, FIVE);
        command("Deal");
        // Hit and Stand do nothing while the dealt cards are still being turned over
        command("Hit");
        command("Stand");
        settle();
        // Still two cards totalling 16, so the early Hit was ignored.
        assertEquals("16", get(game, "playerText"));
        assertEquals(2, num("playerHandLen"));
        command("Hit");
        settle();
        assertEquals("Win!", get(game, "resultText"));
        assertEquals("19", get(game, "dealerText"));
        assertEquals(19 + 2, num("chips"));

        // Again takes the next bet of 1 at once, so 21 chips become 20 before the deal.
        command("Again");
        assertEquals(20, num("chips"));
        stack(TEN, ACE, SIX, KING);
        command("Deal");
        settle();
        assertEquals("Blackjack!", get(game, "resultText"));
        // A player blackjack on a bet of 1 pays 10 here.
        assertEquals(20 + 10, num("chips"));

        command("Again");
        // dealer 10+6 draws a king and busts
        dealAndStand(TEN, TEN, SIX, NINE, KING);
        assertEquals("Dealer Bust!", get(game, "resultText"));
        // Again leaves 29 chips, and the win pays 2, giving 31. The next Again leaves 30, and the
        // push returns 1.
        assertEquals(29 + 2, num("chips"));

        command("Again");
        dealAndStand(TEN, TEN, NINE, NINE);
        assertEquals("Push!", get(game, "resultText"));
        assertEquals(30 + 1, num("chips"));
    }

    @Test
    public void insuranceChangesWhatADealerBlackjackCosts() throws Exception {
        newGame();
        // Five UPs raise the bet from 1 to 6, leaving 14 chips.
        for (int i = 0; i < 5; i++) action(Canvas.UP);
        stack(ACE, TEN, KING, SEVEN, TWO);
        command("Deal");
        settle();
        assertEquals(INSURANCE, num("gameState"));
        assertEquals("Insurance?", get(game, "resultText"));
        assertTrue(hasCommand("Yes"));
        assertFalse(hasCommand("Hit"));
        command("Yes");
        // The side bet of 3 comes out of the 14 chips.
        assertEquals(3, num("insuranceBet"));
        assertEquals(14 - 3, num("chips"));
        command("Stand");
        settle();
        assertEquals("Blackjack!", get(game, "resultText"));
        // 14 chips left after a bet of 6: the insured loss gives back the side bet and 6 - 3
        assertEquals(14 + 6 - 3, num("chips"));

        command("Again");
        int chips = num("chips");
        stack(ACE, TEN, KING, SEVEN, TWO);
        command("Deal");
        settle();
        command("No");
        command("Stand");
        settle();
        assertEquals("Blackjack!", get(game, "resultText"));
        // Without insurance the dealer blackjack costs the whole bet, which Again had already
        // taken, so chips do not move.
        assertEquals(chips, num("chips"));

        // without a dealer blackjack the side bet is lost: dealer A+7, player 10+9 wins
        command("Again");
        chips = num("chips");
        stack(ACE, TEN, SEVEN, NINE);
        command("Deal");
        settle();
        command("Yes");
        command("Stand");
        settle();
        assertEquals("Win!", get(game, "resultText"));
        // The side bet of 1 is lost, and the win still pays 2.
        assertEquals(chips - 1 + 2, num("chips"));

        // a player blackjack ends the round at once: no insurance is offered after it
        command("Again");
        chips = num("chips");
        // The dealer shows ace and seven; the player's ace and king pay 10 at once.
        stack(ACE, ACE, SEVEN, KING);
        command("Deal");
        settle();
        assertEquals(WIN, num("gameState"));
        assertFalse(hasCommand("Yes"));
        assertTrue(hasCommand("Again"));
        assertEquals(chips + 10, num("chips"));
    }

    @Test
    public void againTakesTheBetAndABrokePlayerStartsANewGame() throws Exception {
        newGame();
        // Thirty UPs put all 20 chips into the bet. Losing it leaves 0 chips and the BROKE state,
        // and Again then starts a fresh game with 19 chips and a bet of 1.
        for (int i = 0; i < 30; i++) action(Canvas.UP);
        dealAndStand(TEN, TEN, NINE, SIX);
        assertEquals("You Lose!", get(game, "resultText"));
        assertEquals(BROKE, num("gameState"));
        assertEquals(0, num("chips"));
        command("Again");
        assertEquals(19, num("chips"));
        assertEquals(1, num("bet"));
        assertTrue(hasCommand("Deal"));

        dealAndStand(TEN, TEN, NINE, SIX);
        // A loss with chips left keeps 19, because the bet was taken at the start. The next Again
        // takes 1 more.
        assertEquals(19, num("chips"));
        command("Again");
        assertEquals(18, num("chips"));
        assertEquals(1, num("bet"));
        command("Quit");
        waitForScreen(Blackjack.MenuCanvas.class, 2000);
        assertTrue(hasCommand("Start"));
    }

    @Test
    public void handTotalsCountAcesAsElevenOrOne() throws Exception {
        // handTotals and describeTotal are private and are reached by reflection. Each case fills
        // a five-card hand in which only ranks are set.
        Method totals = Blackjack.class.getDeclaredMethod("handTotals", int[][].class, int.class);
        totals.setAccessible(true);
        Method describe = Blackjack.class.getDeclaredMethod("describeTotal", int[].class);
        describe.setAccessible(true);
        Object[][] cases = {
            {new int[] {ACE, NINE}, "20 or 10"},
            {new int[] {ACE, ACE, NINE}, "21"},
            {new int[] {ACE, KING}, "21"},
            {new int[] {ACE, NINE, FIVE}, "15"},
            {new int[] {KING, TEN, FIVE}, "25"},
        };
        for (Object[] c : cases) {
            int[] ranks = (int[]) c[0];
            int[][] hand = new int[5][2];
            for (int i = 0; i < ranks.length; i++) hand[i][1] = ranks[i];
            int[] values = (int[]) totals.invoke(game, hand, ranks.length);
            assertEquals(Arrays.toString(ranks), c[1], describe.invoke(game, values));
        }
        int[][] bust = {{0, KING}, {0, TEN}, {0, FIVE}};
        // The bust hand of 25 gives 0 in both of the first two totals.
        int[] values = (int[]) totals.invoke(game, bust, 3);
        assertEquals(0, values[0]);
        assertEquals(0, values[1]);
    }

    @Test
    public void aMissingSheetGivesBlankFrames() {
        setStatic("SpriteSheet", "sheet", null); // no sheet read yet, as at the first start
        SpriteSheet sheet = new SpriteSheet("no-such-sheet", new int[][] {{0, 0, 4, 4}});
        // A sheet that cannot be read still yields one frame per rectangle.
        assertEquals(1, sheet.getLoadedCount());
        assertEquals(5, sheet.getFrames()[0].getWidth());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Blackjack running = game;
        command("Exit");
        waitFor("the MIDlet to end", 3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != running);
        // Restarts the MIDlet so that the tests run after this one find it running again.
        restart();
    }
}
