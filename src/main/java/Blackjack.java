/*
 * Runs a single-player blackjack game on a MIDP device, with a menu screen, a payout table and a
 * game table drawn on three canvases. The MIDlet keeps all game state in fields: chips and bet,
 * two five-slot hands of suit and rank numbers, face-up flags per slot, and a ten-card shoe picked
 * fresh from a 52-card deck each round. Soft keys reach commandAction, which routes to deal, hit,
 * stand, insurance and navigation methods that also swap which commands are visible. Dealing,
 * hitting and the dealer's turn start an AnimationThread that turns cards over with pauses and
 * then calls evaluatePlayerHand or evaluateDealerHand, which pick the outcome and settle chips
 * through endRound. The canvases read these fields when painting, while the animation thread
 * writes them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the CommandListener for both the menu and game canvases; showStartCommands and
 * showDealCommands register it.
 */
public class Blackjack extends MIDlet implements CommandListener
{


	/**
	 * Each command is created once in the constructor and matched by identity in commandAction, so
	 * the same instances must be added and removed.
	 */
	private Command	againCommand;
	private Command	dealCommand;
	private Command	standCommand;
	private Command	hitCommand;
	private Command	quitCommand;
	private Command	yesCommand;
	private Command	noCommand;
	private Command	exitCommand;
	private Command	startCommand;

	private Display display;

	/**
	 * One canvas is current at a time: startApp and quitGame show the menu, startGame shows the
	 * table, and the menu and scoring canvases switch to each other on Fire.
	 */
	private GameCanvas gameCanvas;
	private ScoringCanvas scoringCanvas;
	private MenuCanvas menuCanvas;

	/**
	 * cardImage maps a card's suit number to these images; the constructor fills them from the
	 * sprite frames out of index order, so frame 1 becomes suit 2 and frame 2 becomes suit 1.
	 */
	private Image suitImage3;
	private Image suitImage1;
	private Image suitImage0;
	private Image suitImage2;
	private Image cardBackImage;
	private Image logoImage;

	/**
	 * The table is laid out in a 96 by 100 panel; each canvas places its panel by offsetX and
	 * offsetY.
	 */
	private final int panelWidth = 96;
	private final int panelHeight = 100;
	/**
	 * Static so the nested static canvas classes can read them directly; they are set in the
	 * Blackjack constructor from the game canvas size.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static int offsetX;
	private static int offsetY;
	private static int centerX;

	private final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * gameState holds one of these values; GameCanvas picks the bottom banner from it and
	 * AnimationThread picks which hand to reveal and which evaluation to run.
	 */
	private final int 	stateBetting = 0,
						stateInsurance = 1,
						statePlayerTurn = 2,
						stateDealerTurn = 3,
						stateWin = 4,
						stateLose = 5,
						statePush = 6,
						stateBroke = 7;

	/**
	 * Suit numbers 0 to 3 as built by buildDeck.
	 */
	private final int kindZero = 0, kindOne = 1, kindTwo = 2, kindThree = 3;

	/**
	 * Both arrays are indexed by a card's rank number 0 to 12; index 12 is the ace, the one entry
	 * valued 11, which handTotals uses to count aces and the insurance check tests as rank 12.
	 */
	private final String[] rankNames = {"2","3","4","5","6","7","8","9","10","J","Q","K","A"};
	private final int[] rankValues = {2,3,4,5,6,7,8,9,10,10,10,10,11};
	private final int insuranceLimit = 10;
	/**
	 * Colours are 0xRRGGBB values passed to Graphics.setColor.
	 */
	private final int buttonColor = 0xbb00;
	private final int feltColor = 0x6600;
	private final int redColor = 0xff0000;
	private final int orangeColor = 0xff9900;
	private final int yellowColor = 0xffff00;
	private final int whiteColor = 0xffffff;
	private final int blackColor = 0x000000;

	/**
	 * The bet is taken out of chips when it is placed, so payOut adds back bet times the
	 * multiplier: x2 returns the stake plus an equal win, x1 returns the stake, 0 leaves it lost.
	 */
	private int bet;
	private int chips;

	private int insuranceBet;			//possible side bet option

	/**
	 * Each slot is {suit, rank}; empty slots hold -1 and the length fields below count the filled
	 * front slots. Five slots is the hand limit kept by evaluatePlayerHand and by the dealer's
	 * four animation rounds.
	 */
	private int[][] dealerHand = new int[5][2];
	private int[][] playerHand = new int[5][2];		//player takes hits in this hand

	private int dealerHandLen = 0;
	private int playerHandLen = 0;
	/**
	 * handTotals replaces these with three-element arrays: [0] soft count, [1] hard count, [2] the
	 * total to show; a 0 in [0] or [1] means that count is bust or absent.
	 */
	private int[] dealerValues = new int[2];
	private int[] playerValues = new int[2];
	private String dealerText = "";
	private String playerText = "";
	/**
	 * playerTotal is fixed by dealerPlay before the dealer's turn and evaluateDealerHand compares
	 * against it; settleHand sets dealerTotal.
	 */
	private int dealerTotal = 0;
	private int playerTotal = 0;

	/**
	 * deck is the fixed 52-card list from buildDeck; shuffledCards is the round's shoe of 10
	 * distinct cards picked from it. Ten covers a round at its limits: 4 dealt, up to 3 player
	 * hits and up to 3 dealer draws.
	 */
	private int[][] deck = new int[52][2];
	private int[][] shuffledCards = new int[10][2];

	private Random random = new Random();
	/**
	 * A new thread is created for each deal, hit and dealer turn.
	 */
	private AnimationThread animator;

	/**
	 * AnimationThread sets these true one card at a time, and drawHand shows the card back while a
	 * flag is false.
	 */
	private boolean[] dealerRevealed = new boolean[5];
	private boolean[] playerRevealed = new boolean[5];

	private int cursor;
	/**
	 * Set true when an animation thread starts and cleared after its reveal pass; while set, Hit
	 * and Stand are ignored and the banner is blank.
	 */
	private boolean animating;
	/**
	 * Stops a later hit's animation from offering insurance a second time in the same round;
	 * resetRound clears it.
	 */
	private boolean insuranceOffered;
	private int gameState;
	/**
	 * Stays 0 unless a win sets 2, a two-card 21 sets 10, or a push sets 1.
	 */
	private int payoutMultiplier;
	private String resultText;


	/**
	 * Running x position of the card being drawn; drawHand resets it for each hand.
	 */
	private int textX;

	private int[] spareCards;
	/**
	 * Scratch values kept in fields: the last random deck index, the cards from the latest
	 * drawCards call, and the image cardImage picked.
	 */
	private int randomIndex;
	private int[][] drawnCards;
	private Image currentCardImage;

	/**
	 * Scratch counters refilled by each handTotals call.
	 */
	private int nonAceTotal;
	private int aceCount;

	/**
	 * Builds the display, canvases, layout offsets, images and commands, then calls newGame so the
	 * fields hold a ready game before startApp shows the menu.
	 */
	public Blackjack()
	{

		display = Display.getDisplay(this);

		gameCanvas = new GameCanvas(this);
		scoringCanvas = new ScoringCanvas(this);
		menuCanvas = new MenuCanvas(this);

		screenWidth = gameCanvas.getWidth();
		screenHeight = gameCanvas.getHeight();

		//centre the panel on the screen
		offsetX = (screenWidth - panelWidth) / 2;
		offsetY = (screenHeight - panelHeight) / 2;

		//double a negative vertical offset
		if (offsetY < 0) offsetY *= 2;

		//get the screen's centre point
		centerX = screenWidth / 2;

		// The six rectangles give the six frames taken by position below: four suit images, the
		// card back and the logo.
		SpriteSheet spriteSheet = new SpriteSheet("images", new int[][]
			{
				{0, 0, 12, 14}, {14, 0, 14, 14}, {30, 0, 12, 14}, {44, 0, 12, 14},{90, 0, 13, 27},{0, 20, 87, 7}
			});

		Image images[] = spriteSheet.getFrames();
		suitImage0 = images[0];
		suitImage2 = images[1];
		suitImage1 = images[2];
		suitImage3 = images[3];
		cardBackImage = images[4];
		logoImage = images[5];

		// Drops the local references; the frames in use stay reachable through the image fields.
		images = null;
		spriteSheet = null;


		/********************************** menu *************************************/


		againCommand = new Command("Again", Command.SCREEN, 1);
		dealCommand = new Command("Deal", Command.SCREEN, 1);
		standCommand = new Command("Stand", Command.SCREEN, 1);
		hitCommand = new Command("Hit", Command.SCREEN, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		yesCommand = new Command("Yes", Command.SCREEN, 1);
		noCommand = new Command("No", Command.SCREEN, 1);
		startCommand = new Command("Start", Command.SCREEN, 1);
		quitCommand = new Command("Quit", Command.SCREEN, 1);

		newGame();
	}

	/**
	 * Shows the menu with Start and Exit; the game canvas gets its commands only once Start is
	 * chosen.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		display.setCurrent(menuCanvas);
		showStartCommands();
	}

	public void pauseApp()
	{

	}

	public void destroyApp(boolean flag)
	{

	}

	/**
	 * Used by the animation thread and the game logic; Canvas.repaint only queues a repaint of the
	 * table.
	 */
	public void repaintGame()
	{
		gameCanvas.repaint();
	}


	/**
	 * Starts over with 20 chips and a bet of 1, so the betting banner shows 19 chips and a bet of
	 * 1.
	 */
	private void newGame()
	{
		chips = 20;
		bet = 1;
		buildDeck();
		resetRound();
		// the opening bet of 1 is taken from the chips, as playAgain takes each later one
		chips -= bet;
	}

	/**
	 * Card k gets suit k / 13 and rank k % 13; e.g. k = 25 is suit 1, rank 12, an ace.
	 */
	private void buildDeck()
	{
		int k = 0;
		for (int i = 0; i < 4; ++i)
		{
			for (int j = 0; j < 13; ++j)
			{
				//use suit, value containers to track each card in 'deck'
				deck[k][0] = i;
				deck[k][1] = j;
				++k;
			}
		}
	}

	/**
	 * Prepares a betting round: a new shoe, empty hands with every card face-down, cleared labels,
	 * bet back to 1 and no insurance. The caller takes the bet from chips.
	 */
	private void resetRound()
	{
		shuffleShoe();		//shuffle before each round

		for (int i = 0; i < 5; ++i)
		{
			playerHand[i][0] = -1;
			playerHand[i][1] = -1;
			dealerHand[i][0] = -1;
			dealerHand[i][1] = -1;
			playerRevealed[i] = false;
			dealerRevealed[i] = false;
		}

		dealerValues[1] = dealerValues[0] = 0;
		playerValues[1] = playerValues[0] = 0;

		dealerText = "";
		playerText = "";

		playerHandLen = 0;
		dealerHandLen = 0;

		animating = false;

		payoutMultiplier = 0;
		gameState = stateBetting;

		bet = 1;
		insuranceBet = 0;

		insuranceOffered = false;
		resultText = "";
	}

	/**
	 * Settles chips with the multiplier the evaluation already chose, then replaces Hit and Stand
	 * with Again and Quit.
	 */
	private void endRound()
	{
		payOut();

		hideHitStandCommands();
		showAgainCommands();

		repaintGame();
	}

	/**
	 * Removes count cards from the front of the shoe and returns them in a new array.
	 */
	private int[][] drawCards(int count)
	{
		drawnCards = new int[count][2];

		//takes cards from the front of the shoe
		for (int i = 0; i < count; ++i)
		{
			// The values are copied out before the shift, which overwrites row 0.
			drawnCards[i][0] = shuffledCards[0][0];
			drawnCards[i][1] = shuffledCards[0][1];

			//shift the remaining cards forward
			for (int j = 1; j < shuffledCards.length; ++j)
			{
				// Moves row references rather than copying values, so after a draw the last two
				// rows refer to the same pair.
				shuffledCards[j - 1] = shuffledCards[j];
			}
		}

		return drawnCards;
	}

	/**
	 * Picks 10 different deck positions at random and copies those cards into a new shoe, so the
	 * round's ten cards are distinct; deck itself is not reordered.
	 */
	private void shuffleShoe()
	{
		int deckSize = deck.length;
		shuffledCards = new int[10][2];	//create random cards container

		int[] useShuffleIndex = new int[10];

		//mark all slots as unused
		for (int i = 0; i < 10; ++i)
		{
			// -1 cannot equal a deck index 0 to 51, so unfilled slots are never counted as a match
			// below.
			useShuffleIndex[i] = -1;
		}

		//select 10 cards from 52 and put them in shuffledCards array
		for (int i = 0; i < 10; ++i)
		{
			// Repeats until the index is not yet among those picked; with at most 9 of 52 taken, a
			// repeat is rare.
			do
			{
				//use new array to ensure number is new

				randomIndex = Math.abs(random.nextInt()) % deckSize;
				//random index already used
			}
			while (countOccurrences(useShuffleIndex, randomIndex) >  0);

			shuffledCards[i][0] = deck[randomIndex][0];
			shuffledCards[i][1] = deck[randomIndex][1];

			useShuffleIndex[i] = randomIndex;
		}
	}

	/**
	 * Counts how often store appears in array; shuffleShoe only checks whether the count is above
	 * zero.
	 */
	private int countOccurrences(int[] array, int store)
	{
		int occurrences = 0;
		for (int i : array)
		{
			if (i == store) ++occurrences;
		}

		return occurrences;
	}


	//dealer command
	private void deal()
	{
		// Set before the animation starts, so the thread reveals the player's cards and then
		// evaluates them.
		gameState = statePlayerTurn;

		try
		{
			hideDealCommands();
			showHitStandCommands();

			drawnCards = drawCards(4);

			//assign dealer and player their cards alternately
			//use separate index for drawnCards array access

			int index = 0;
			// Taking cards two at a time gives the dealer cards 0 and 2 and the player cards 1 and
			// 3; once index reaches 4, slots 2 to 4 are cleared.
			for (int i = playerHandLen; i < 5; ++i)
			{
				if (index < drawnCards.length)
				{
					//assign dealer hand first
					dealerHand[i][0] = drawnCards[index][0];
					dealerHand[i][1] = drawnCards[index][1];

					playerHand[i][0] = drawnCards[index + 1][0];
					playerHand[i][1] = drawnCards[index + 1][1];

					index += 2;
				}
				else
				{
					//clear remaining slots
					dealerHand[i][0] = -1;
					dealerHand[i][1] = -1;

					playerHand[i][0] = -1;
					playerHand[i][1] = -1;
				}
			}

			// Only the dealer's first card starts face-up; the animation turns the player's two
			// over, and the dealer's second stays down until the dealer's turn.
			dealerRevealed[0] = true;
			dealerRevealed[1] = false;
			playerRevealed[0] = false;
			playerRevealed[1] = false;

			playerHandLen = 2;
			dealerHandLen = 2;

			//start animation thread
			animating = true;
			// One round: reveal the player's cards, evaluate them, then check for the insurance
			// offer.
			animator = new AnimationThread(this, 1);
			animator.start();

			repaintGame();
		}
		catch (Exception e)
		{
			log("ex: deal command\n" + e);
		}

	}


	//player hit method
	private void hit()
	{
		// Adds one face-down card to the next free player slot; the animation reveals it and
		// evaluatePlayerHand then decides bust, 21, five cards or play on.
		gameState = statePlayerTurn;

		try
		{
			//draw from shoe
			drawnCards = drawCards(1);

			//assign to player hand array
			playerHand[playerHandLen][0] = drawnCards[0][0];
			playerHand[playerHandLen][1] = drawnCards[0][1];

			++playerHandLen;

		}
		catch (Exception e)
		{
			log("ex: hit command\n" + e);
		}

		animating = true;
		animator = new AnimationThread(this, 1);
		animator.start();

		repaintGame();
	}


	//player stand method
	private void stand()
	{
		// The player's hand is not re-evaluated; dealerPlay takes the best total from the last
		// evaluation.
		dealerPlay();		//pass logic to play dealer's turn
	}


	//player reaction to dealer's 'insurance'
	private void takeInsurance()
	{
		gameState = statePlayerTurn;
		// Half the bet rounded down, at least 1; e.g. bet 5 gives 2 and bet 1 gives 1.
		insuranceBet = bet / 2;
		insuranceBet = (insuranceBet < 1) ? 1 : insuranceBet;
		// the side bet is taken from the chips, capped at what is left, as the main bet is
		if (insuranceBet > chips) insuranceBet = chips;
		chips -= insuranceBet;

		hideInsuranceCommands();
		showHitStandCommands();

		repaintGame();
	}

	/**
	 * With no side bet, a later dealer blackjack gives nothing back.
	 */
	private void declineInsurance()
	{
		gameState = statePlayerTurn;
		insuranceBet = 0;

		hideInsuranceCommands();
		showHitStandCommands();

		repaintGame();
	}

	//command methods
	private void playAgain()
	{
		// A broke player starts over with 20 chips; otherwise a new round places the default bet
		// of 1.
		if (gameState == stateBroke)
		{
			newGame();
		}
		else
		{
			resetRound();

			//place bet

			if (chips - bet < 0)
			{
				//bet is all possible chips
				bet = chips;
				chips = 0;
			}
			else
			{
				chips -= bet;
			}
		}

		hideAgainCommands();
		showDealCommands();
		repaintGame();
	}

	/**
	 * Called from the menu's Start; each start resets chips through newGame before the table is
	 * shown.
	 */
	private void startGame()
	{
		hideStartCommands();

		newGame();

		display.setCurrent(gameCanvas);

		showDealCommands();
	}

	/**
	 * Returns to the menu; the round's fields stay as they are until the next Start calls newGame.
	 */
	private void quitGame()
	{
		display.setCurrent(menuCanvas);

		hideAgainCommands();
		showStartCommands();
	}

	/**
	 * notifyDestroyed tells the platform the MIDlet has finished; destroyApp does no work here.
	 */
	private void exitApp()
	{
		animator = null;
		destroyApp(false);
		notifyDestroyed();
	}


	//result methods
	private void evaluatePlayerHand()
	{
		//update label with current value
		playerValues = handTotals(playerHand, playerHandLen);

		//show current total
		playerText = describeTotal(playerValues);

		//check for 21
		if((playerValues[0] == 21 || playerValues[1] == 21) && playerHandLen == 2)
		{
			//player blackjack
			gameState = stateWin;
			// A two-card 21 pays ten times the bet; e.g. bet 3 adds 30 chips in payOut, the 3
			// having been taken when it was placed.
			payoutMultiplier = 10;
			resultText = "Blackjack!";
			endRound();
		}
		else if((playerValues[0] == 21 || playerValues[1] == 21) && playerHandLen > 2)
		{
			//play 'out', might not win
			playerText = playerValues[2] + "";
			// A 21 with three or more cards ends the player's turn and lets the dealer play it
			// out.
			dealerPlay();
		}
		else if (playerValues[0] == 0 && playerValues[1] == 0)
		{
			//busted
			playerText = playerValues[2] + "";
			// Both counts zero means the hand is over 21 however aces are counted (a hand without
			// aces has only values[0]); the multiplier stays 0, so the bet is lost.
			gameState = stateLose;
			resultText = "Busted!";
			endRound();
		}
		else if (playerHandLen == 5)
		{
			// At the five-card limit the player stands on whatever total is left.
			playerText = playerValues[2] + "";		//final value -- ace (1) or (11)
			dealerPlay();
		}

		repaintGame();
	}

	private void evaluateDealerHand()
	{
		//calculate dealer value
		dealerValues = handTotals(dealerHand, dealerHandLen);

		//update label
		dealerText = describeTotal(dealerValues);

		//check for blackjack
		if((dealerValues[0] == 21 || dealerValues[1] == 21) && dealerHandLen == 2 && playerTotal != 21)
		{
			/**
			dealer blackjack -- lose
			 */
			gameState = stateLose;
			// A dealer two-card 21 is a loss unless the player's best total is also 21; then every
			// branch up to the last is skipped and settleHand calls a push.
			resultText = "Blackjack!";

			if (insuranceBet > 0)
			{
				// On a dealer blackjack with insurance the player gets back the side bet, and the
				// bet minus half of it. Example: bet 6, side bet 3 gives 3 + 6 - 3 = 6 chips back.
				chips = (chips + insuranceBet + bet) - bet / 2;
				checkBankrupt();
			}

			endRound();
		}
		else if((dealerValues[0] == 21 || dealerValues[1] == 21) && dealerHandLen > 2)
		{
			//play out dealer hand, calculate totals
			dealerText = dealerValues[2] + "";
			// Dealer reaches 21 with three or more cards; settleHand compares, so a player 21
			// pushes.
			settleHand();
		}
		else if (dealerValues[0] == 0 && dealerValues[1] == 0)
		{
			dealerText = dealerValues[2] + "";

			// Dealer bust pays double; a busted player hand already ended the round in
			// evaluatePlayerHand before dealerPlay.
			gameState = stateWin;
			payoutMultiplier = 2;
			resultText = "Dealer Bust!";
			endRound();
		}
		else if ((dealerValues[0] > playerTotal && dealerValues[0] < 21) || (dealerValues[1] > playerTotal && dealerValues[1] < 21))
		{
			dealerText = dealerValues[2] + "";
			// The dealer stops as soon as either count beats the player while under 21, even below
			// 17; e.g. dealer 16 against player 15 loses the bet.
			gameState = stateLose;
			resultText = "You Lose!";
			endRound();
		}
		else if ((dealerValues[0] < 17) && (dealerValues[1] < 17))
		{
			//must draw again
			if (dealerHandLen == 5)
			{
				//hand length at max
				dealerText = dealerValues[2] + "";

				//determine win, lose or push
				settleHand();
			}
		}
		else
		{
			//hand reaches 17
			dealerText = dealerValues[2] + "";
			// Either count at 17 or more ends drawing, so a soft 17 such as A,6 (values 17 and 7)
			// stands. With both counts below 17 and fewer than five cards nothing is settled, and
			// the animation's next round draws another card.
			settleHand();
		}

		repaintGame();
	}

	private void settleHand()
	{
		//store dealer's final result
		dealerTotal = bestTotal(dealerValues);
		// bestTotal takes the soft count unless it is bust; e.g. dealer K,6,A has values {0,17},
		// giving 17.
		dealerText = dealerTotal + "";


		//find winner
		if (playerTotal > dealerTotal)
		{
			// Higher total wins and pays 2x, equal totals push and return the bet (1x), lower
			// loses with the multiplier left at 0.
			gameState = stateWin;
			payoutMultiplier = 2;
			resultText = "Win!";
		}
		else if (dealerTotal > playerTotal)
		{
			gameState = stateLose;
			resultText = "You Lose!";
		}
		else
		{
			//push
			gameState = statePush;
			payoutMultiplier = 1;
			resultText = "Push!";
		}

		endRound();
	}

	/**
	 * Returns {soft, hard, shown} for the first handLen cards. Soft counts one ace as 11 and the
	 * others as 1; hard counts every ace as 1 and is 0 when there is no ace. Bust counts become 0,
	 * and a 21 on one count zeroes the other.
	 */
	private int[] handTotals(int[][] hand, int handLen)			//cards
	{
		nonAceTotal = 0;

		//returned array declaration
		int[] values = new int[3];

		//reset values
		values[2] = values[1] = values[0] = 0;

		//number of aces, which count as 11 or 1
		aceCount = 0;

		//calculate total for all non-ace cards
		for (int i = 0; i < handLen; ++i)
		{
			if (rankValues[hand[i][1]] == 11)
			{
				++aceCount;
			}
			else
			{
				nonAceTotal += rankValues[hand[i][1]];
			}
		}

		if (aceCount != 0)
		{
			values[0] = nonAceTotal + 11 + (aceCount - 1);
			for (int i = 0; i < aceCount; ++i)
			{
				// The loop leaves values[1] = nonAceTotal + aceCount; e.g. K,6,A gives soft 16 +
				// 11 = 27 and hard 16 + 1 = 17.
				values[1] = nonAceTotal + i + 1;
			}
		}
		else
		{
			values[0] = nonAceTotal;
			values[1] = 0;
		}


		// values[0] is the soft total (first ace counted as 11, the rest as 1) and values[1] the
		// hard total (every ace as 1); the soft total is shown while it is 21 or less, or when
		// there are no aces. Example: A,A,9 gives soft 21 and hard 11, so 21 is shown.
		if (values[0] >= values[1] && (values[0] < 22 || values[1] == 0))
		{
			values[2] = values[0];
		}
		else
		{
			// K,6,A: the soft 27 is over 21 and a hard count exists, so 17 is shown.
			values[2] = values[1];
		}

		// Zeroing after the shown total is chosen keeps [2] readable when both counts bust; e.g.
		// K,Q,5 gives {0, 0, 25}, so the bust label reads 25.
		values[0] = zeroIfBust(values[0]);

		values[1] = zeroIfBust(values[1]);

		// Clearing the other count at 21 stops describeTotal offering a choice such as "21 or 11".
		if (values[0] == 21)
		{
			values[1] = 0;
		}
		else if (values[1] == 21)
		{
			values[0] = 0;
		}

		return values;
	}

	/**
	 * One number when either count is 0, otherwise both; e.g. 7,A gives "18 or 8".
	 */
	private String describeTotal(int[] values)
	{
		return (values[0] == 0 || values[1] == 0) ? values[2] + "" : (values[0] + " or " + values[1]);
	}

	/**
	 * Uses the soft count while it is non-zero and larger than the hard count, else the hard
	 * count; a hand bust on both counts gives 0.
	 */
	private int bestTotal(int[] values)
	{
		return (values[0] != 0) ? (values[0] > values[1]) ? values[0] : values[1] : values[1];
	}

	/**
	 * 0 marks a bust count in the totals arrays.
	 */
	private int zeroIfBust(int value)
	{
		return (value > 21) ? 0 : value;
	}

	//finish game round
	private void payOut()
	{
		//add winnings
		chips += (bet * payoutMultiplier);

		// e.g. bet 4: a win adds 8 (stake back plus 4), a push adds 4, a loss adds nothing and may
		// leave the player broke.
		checkBankrupt();
	}

	/**
	 * At zero chips the round becomes stateBroke with a red banner, and the next Again calls
	 * newGame instead of placing a bet.
	 */
	private void checkBankrupt()
	{
		if (chips < 1)
		{
			//make player press 'again' option to get more chips
			//or quit -- makes a new game
			chips = bet = 0;
			gameState = stateBroke;
			gameCanvas.addCommand(againCommand);
		}

		repaintGame();
	}

	/**
	 * Starts a four-round animation: round 0 turns the dealer's hidden card over and rounds 1 to 3
	 * each draw one card, enough to reach five cards. playerTotal is fixed here for
	 * evaluateDealerHand.
	 */
	private void dealerPlay()
	{
		gameState = stateDealerTurn;
		hideHitStandCommands();

		//set label playerText to the best total
		playerTotal = bestTotal(playerValues);
		playerText = playerTotal + "";

		animating = true;
		animator = new AnimationThread(this, 4);
		animator.start();

		repaintGame();
	}


	/**
	 * Deal, insurance and navigation act whenever pressed; the show and hide helpers decide which
	 * of them are on screen.
	 */
	public void commandAction(Command command, Displayable screen)
	{
		if(command == againCommand)
		{
			playAgain();
		}
		else if(command == dealCommand)
		{
			deal();
		}
		// Hit and Stand wait until the cards on the table are turned over.
		else if(command == hitCommand && !animating)
		{
			hit();
		}
		else if(command == standCommand && !animating)
		{
			stand();
		}
		else if(command == yesCommand)
		{
			takeInsurance();
		}
		else if(command == noCommand)
		{
			declineInsurance();
		}
		else if (command == quitCommand)
		{
			quitGame();
		}
		else if (command == startCommand)
		{
			startGame();
		}
		else if (command == exitCommand)
		{
			exitApp();
		}
	}

	//general command methods
	private void hideInsuranceCommands()
	{
		gameCanvas.removeCommand(yesCommand);
		gameCanvas.removeCommand(noCommand);
	}

	private void showInsuranceCommands()
	{
		gameCanvas.addCommand(yesCommand);
		gameCanvas.addCommand(noCommand);
	}

	private void hideHitStandCommands()
	{
		gameCanvas.removeCommand(hitCommand);
		gameCanvas.removeCommand(standCommand);
	}

	private void showHitStandCommands()
	{
		gameCanvas.addCommand(hitCommand);
		gameCanvas.addCommand(standCommand);
	}

	private void hideDealCommands()
	{

		// Quit belongs to both the deal set and the again set, so each hide helper removes it and
		// each show helper adds it back.
		gameCanvas.removeCommand(quitCommand);
		gameCanvas.removeCommand(dealCommand);
	}

	private void showDealCommands()
	{
		gameCanvas.addCommand(dealCommand);
		gameCanvas.addCommand(quitCommand);

		// Routes the game canvas's commands to this MIDlet.
		gameCanvas.setCommandListener(this);
	}

	private void hideAgainCommands()
	{
		gameCanvas.removeCommand(quitCommand);
		gameCanvas.removeCommand(againCommand);
	}

	private void showAgainCommands()
	{
		gameCanvas.addCommand(againCommand);
		gameCanvas.addCommand(quitCommand);
	}

	private void hideStartCommands()
	{
		menuCanvas.removeCommand(exitCommand);
		menuCanvas.removeCommand(startCommand);
	}

	private void showStartCommands()
	{
		menuCanvas.addCommand(startCommand);
		menuCanvas.addCommand(exitCommand);
		menuCanvas.setCommandListener(this);
	}

	/**
	 * Prints every slot as index: suit,rank, including -1 pairs for empty slots.
	 */
	private void logHand(int[][] hand)
	{
		for (int i = 0; i < hand.length; ++i)
		{
			log(i + ": " + hand[i][0] + "," + hand[i][1]);
		}
	}

	/**
	 * Prints both hand lengths and each slot's face-up flags for player and dealer.
	 */
	private void logState()
	{
		log("playerHandLen: " + playerHandLen + "\tdealerHandLen: " + dealerHandLen);
		for (int i = 0; i < 5; ++i)
		{
			log(i + "\t " + playerRevealed[i] + "\t" + dealerRevealed[i]);
		}
	}


	/**
	 * Writes to standard output.
	 */
	public void log(String message)
	{
		System.out.println(message);
	}

	/**
	 * Draws the table from the MIDlet's fields and lets UP and DOWN change the bet while betting.
	 */
	static class GameCanvas extends Canvas
	{
		private final Blackjack owner;

		GameCanvas(Blackjack owner)
		{
			this.owner = owner;
		}

		/**
		 * Paints felt, three rounded areas (dealer at offsetY+3, player at +42, both 36 pixels
		 * high, and a 16-pixel banner at +81), both hands, then a banner chosen by gameState.
		 * Exceptions are caught and logged.
		 */
		public void paint(Graphics g)
		{
			try
			{
				//draw coloured rectangle
				g.setColor(owner.feltColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(owner.buttonColor);

				//draw dealer, player hand area and label area
				g.fillRoundRect(offsetX + 2, offsetY + 3, owner.panelWidth - 4, owner.panelHeight - 64, 3, 3);
				g.fillRoundRect(offsetX + 2, offsetY + 42, owner.panelWidth - 4, owner.panelHeight - 64, 3, 3);
				g.fillRoundRect(offsetX + 2, offsetY + 81, owner.panelWidth - 4, owner.panelHeight - 84, 3, 3);

				//draw player labels
				g.setFont(owner.plainFont);
				g.setColor(0x009900);
				g.drawString("Dealer", centerX, offsetY + 14, Graphics.TOP | Graphics.HCENTER);
				g.drawString("You", centerX, offsetY + 53, Graphics.TOP | Graphics.HCENTER);

				//draw dealer, player cards
				drawHand(g, owner.dealerHand, owner.dealerHandLen, owner.dealerRevealed, offsetY + 6);
				drawHand(g, owner.playerHand, owner.playerHandLen, owner.playerRevealed, offsetY + 45);

				//update main label
				if (owner.animating)
				{
					//blank the label while animating
					drawBanner(g, owner.whiteColor, owner.buttonColor, "");
				}
				else if (owner.gameState == owner.stateBetting)
				{
					g.setFont(owner.plainFont);
					drawBanner(g, owner.whiteColor, owner.buttonColor, "Place Bet");

					//draw money, bet
					g.setFont(owner.plainFont);
					// While betting, the chip stack is shown left in yellow and the bet right in
					// red.
					g.setColor(owner.yellowColor);
					g.drawString("$" + owner.chips, offsetX + 3, offsetY + 81, Graphics.TOP | Graphics.LEFT);

					g.setColor(owner.redColor);
					g.drawString("$" + owner.bet, offsetX + owner.panelWidth - 3, offsetY + 81, Graphics.TOP | Graphics.RIGHT);
				}
				else if (owner.gameState == owner.statePlayerTurn || owner.gameState == owner.stateDealerTurn)
				{
					//player choose hit or stand
					drawResultText(g, owner.whiteColor, owner.whiteColor);
				}
				else if (owner.gameState == owner.stateInsurance)
				{
					drawBanner(g, owner.blackColor, owner.yellowColor, owner.resultText);
				}
				else if (owner.gameState == owner.stateWin)
				{
					drawBanner(g, owner.blackColor, owner.yellowColor, owner.resultText);
					drawResultText(g, owner.redColor, owner.blackColor);
				}
				else if (owner.gameState == owner.stateLose)
				{
					drawBanner(g, owner.blackColor, owner.orangeColor, owner.resultText);
					drawResultText(g, owner.blackColor, owner.redColor);
				}
				else if (owner.gameState == owner.statePush)
				{
					drawBanner(g, owner.blackColor, owner.orangeColor, owner.resultText);
					drawResultText(g, owner.whiteColor, owner.whiteColor);
				}
				else if (owner.gameState == owner.stateBroke)
				{
					drawBanner(g, owner.whiteColor, owner.redColor, "Busted!");
					drawResultText(g, owner.redColor, owner.whiteColor);
				}

			}
			catch (Exception e)
			{
				owner.log("Exception in mainscreen paint:\n" + e);
			}
		}

		/**
		 * Draws len cards from x = offsetX+4 in 18-pixel steps, so the fifth card starts at
		 * offsetX+76 and ends at +92 inside the 96-pixel panel. Face-up cards show the suit image
		 * with the rank name below; face-down cards show the back image.
		 */
		private void drawHand(Graphics g, int[][] hand, int len, boolean[] revealed, int y)
		{
			g.setFont(owner.plainFont);
			Image cardImage;
			owner.textX = offsetX + 4;

			for (int i = 0; i < len; ++i)
			{
				if (hand != null)
				{
					g.setColor(owner.whiteColor);

					cardImage = cardImage(hand, i);

					if (cardImage != null)
					{
						if (revealed[i])
						{
							//show card
							drawCard(g, cardImage, owner.textX, y);

							g.setColor(owner.blackColor);
							// 8 is half the 16-pixel card width, centring the rank name on the
							// card.
							g.drawString(owner.rankNames[hand[i][1]], owner.textX + 8, y + 16, Graphics.TOP | Graphics.HCENTER);
						}
						else
						{
							//show back of card
							drawCard(g, owner.cardBackImage, owner.textX, y);
						}
					}
				}

				//advance to the next card position
				owner.textX += 18;
			}
		}

		//draw a card image at (x, y)
		private void drawCard(Graphics g, Image image, int x, int y)
		{
			// The fill uses the current colour; the white set in drawHand gives the card face
			// behind the image.
			g.fillRoundRect(x, y, 16, 30, 3, 3);
			g.drawImage(image, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Player total right-aligned and dealer total left-aligned on the banner row.
		 */
		private void drawResultText(Graphics g, int valueTextColor, int dealerTextColor)
		{
			//draws text at bottom to show totals for dealer and player
			//assumes font has been set in previous drawHand() or similar method

			g.setColor(valueTextColor);
			g.drawString(owner.playerText, offsetX + owner.panelWidth - 4, offsetY + 81, Graphics.TOP | Graphics.RIGHT);

			g.setColor(dealerTextColor);
			g.drawString(owner.dealerText, offsetX + 4, offsetY + 81, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Refills the banner area before drawing, covering anything painted there earlier in the
		 * frame.
		 */
		private void drawBanner(Graphics g, int textColor, int backgroundColor, String text)
		{
			//draw banner for user messages such as 'bet', 'you win' etc
			g.setColor(backgroundColor);
			g.fillRoundRect(offsetX + 2, offsetY + 81, owner.panelWidth - 4, owner.panelHeight - 84, 3, 3);

			g.setColor(textColor);
			g.drawString(text, centerX, offsetY + 81, Graphics.TOP | Graphics.HCENTER);
		}

		public void keyPressed(int keyCode)
		{
			int action = getGameAction(keyCode);

			if(action == GameCanvas.UP)
			{
				if (owner.gameState == owner.stateBetting)
				{
					// bet + 1 < 51 caps the bet at 50, and chips - 1 > -1 needs a chip left to
					// move; e.g. chips 19, bet 1, UP gives chips 18, bet 2.
					if (owner.bet + 1 < 51 && owner.chips - 1 > -1)
					{
						++owner.bet;
						--owner.chips;
						repaint();
					}
				}
			}
			else if(action == GameCanvas.DOWN)
			{
				if (owner.gameState == owner.stateBetting)
				{
					// DOWN moves a chip back but keeps the bet at least 1.
					if (owner.bet - 1 > 0)
					{
						--owner.bet;
						++owner.chips;
						repaint();
					}
				}
			}
		}


		/**
		 * Returns the suit image for slot i's suit number, or null for -1 or any other value,
		 * which drawHand then skips.
		 */
		private Image cardImage(int[][] hand, int i)
		{
			//set suit image for the card

			owner.currentCardImage = null;

			if (hand[i][0] == owner.kindThree)
			{
				owner.currentCardImage = owner.suitImage3;
			}
			else if (hand[i][0] == owner.kindZero)
			{
				owner.currentCardImage = owner.suitImage0;
			}
			else if (hand[i][0] == owner.kindOne)
			{
				owner.currentCardImage = owner.suitImage1;
			}
			else if (hand[i][0] == owner.kindTwo)
			{
				owner.currentCardImage = owner.suitImage2;
			}

			return owner.currentCardImage;
		}
	}

	/**
	 * Draws a fixed payout and rules table in two columns; Fire returns to the menu.
	 */
	static class ScoringCanvas extends Canvas
	{
		private final Blackjack owner;


		ScoringCanvas(Blackjack owner)
		{
			this.owner = owner;
		}

		private int labelX;
		private int valueX;
		private int rowY;

		public void paint(Graphics g)
		{
			g.setColor(owner.feltColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(owner.buttonColor);
			g.fillRoundRect(offsetX + 2, offsetY + 2, owner.panelWidth - 4, owner.panelHeight - 4, 8, 8);

			g.setColor(owner.whiteColor);

			// Labels start 6 pixels into the panel; values are right-aligned 4 pixels from its
			// right edge.
			labelX = offsetX + 6;
			valueX = offsetX + owner.panelWidth - 4;

			rowY = offsetY + 1;

			g.drawString("Blackjack", labelX, rowY, Graphics.TOP | Graphics.LEFT);
			g.drawString("High", labelX, rowY + 10, Graphics.TOP | Graphics.LEFT);
			g.drawString("Push", labelX, rowY + 20, Graphics.TOP | Graphics.LEFT);

			g.drawString("A", labelX, rowY + 35, Graphics.TOP | Graphics.LEFT);
			g.drawString("K,Q,J,10", labelX, rowY + 45, Graphics.TOP | Graphics.LEFT);
			g.drawString("9-2", labelX, rowY + 55, Graphics.TOP | Graphics.LEFT);

			g.drawString("Insurance", labelX, rowY + 70, Graphics.TOP | Graphics.LEFT);
			g.drawString("Dealer stand", labelX, rowY + 80, Graphics.TOP | Graphics.LEFT);


			g.setColor(owner.yellowColor);
			g.drawString("x10", valueX, rowY, Graphics.TOP | Graphics.RIGHT);
			g.drawString("x2", valueX, rowY + 10, Graphics.TOP | Graphics.RIGHT);
			g.drawString("x1", valueX, rowY + 20, Graphics.TOP | Graphics.RIGHT);

			g.drawString("11 or 1", valueX, rowY + 35, Graphics.TOP | Graphics.RIGHT);
			g.drawString("10", valueX, rowY + 45, Graphics.TOP | Graphics.RIGHT);
			g.drawString("9-2", valueX, rowY + 55, Graphics.TOP | Graphics.RIGHT);

			g.drawString("2:1", valueX, rowY + 70, Graphics.TOP | Graphics.RIGHT);
			g.drawString("17", valueX, rowY + 80, Graphics.TOP | Graphics.RIGHT);

			g.setColor(owner.feltColor);
			// Felt-coloured lines split the table into payouts, card values and rules.
			g.drawLine(labelX, rowY + 35, valueX, rowY + 35);
			g.drawLine(labelX, rowY + 70, valueX, rowY + 70);
		}

		public void keyPressed(int keyCode)
		{
			int action = getGameAction(keyCode);

			if (action == Canvas.FIRE)
			{
				owner.display.setCurrent(owner.menuCanvas);
			}
		}
	}

	/**
	 * Title screen with the logo and the four suit images; Fire opens the scoring table.
	 */
	static class MenuCanvas extends Canvas
	{
		private final Blackjack owner;
		MenuCanvas(Blackjack owner)
		{
			this.owner = owner;
		}

		/**
		 * Read once when the canvas is built.
		 */
		private final int width = this.getWidth();
		private final int height = this.getHeight();
		private int textX;
		private int cardX;

		public void paint(Graphics g)
		{
			g.setColor(owner.feltColor);
			g.fillRect(0, 0, width, height);

			g.setFont(owner.smallFont);

			textX = width / 2;

			g.drawImage(owner.logoImage, 5 + offsetX, 12 + offsetY, Graphics.TOP | Graphics.LEFT);

			g.setColor(owner.whiteColor);
			g.fillRoundRect(offsetX + 10 + 2, offsetY + 26, 72, 19, 3, 3);

			// Suit images are placed 16 pixels apart inside the white strip.
			cardX = offsetX + 10 + 6;
			g.drawImage(owner.suitImage3, cardX, offsetY + 28, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.suitImage0, cardX + 16, offsetY + 28, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.suitImage1, cardX + 16 * 2 , offsetY + 28, Graphics.TOP | Graphics.LEFT);
			g.drawImage(owner.suitImage2, cardX + 16 * 3, offsetY + 28, Graphics.TOP | Graphics.LEFT);

			//bottom banner
			g.setColor(owner.buttonColor);
			g.fillRoundRect(offsetX + 2, offsetY + 81, owner.panelWidth - 4, owner.panelHeight - 84, 3, 3);

			g.setColor(owner.yellowColor);
			g.drawString("Press Fire to", textX, offsetY + 50, Graphics.TOP | Graphics.HCENTER);
			g.drawString("view scoring", textX, offsetY + 60, Graphics.TOP | Graphics.HCENTER);

			g.drawString("www.cardgames.example", textX, offsetY + 83, Graphics.TOP | Graphics.HCENTER);
		}

		public void keyPressed(int keyCode)
		{
			int action = getGameAction(keyCode);

			if (action == Canvas.FIRE)
			{
				owner.display.setCurrent(owner.scoringCanvas);
			}
		}
	}


	/**
	 * Sleeps on its own thread between card reveals, calling repaintGame so each step is shown.
	 * Each round picks a hand from gameState, may draw a dealer card, turns cards over, then runs
	 * the matching evaluation, reading and writing the MIDlet's fields directly.
	 */
	static class AnimationThread extends Thread
	{
		private int rounds;
		private int cardCount;
		private boolean[] revealed;		//alias for the flags that need setting
		private final Blackjack owner;


		/**
		 * rounds is 1 for a deal or hit and 4 for the dealer's turn.
		 */
		public AnimationThread(Blackjack owner, int rounds)
		{
			this.owner = owner;
			this.rounds = rounds;
		}

		public void run()
		{
			// Once an evaluation ends the round, gameState is no longer stateDealerTurn, so the
			// remaining rounds draw no cards and run no evaluation.
			for (int k = 0; k < rounds; ++k)
			{
				if (owner.gameState == owner.statePlayerTurn ||
				    owner.gameState == owner.stateBetting ||
				    owner.gameState == owner.stateLose)
				{
					//draw player's cards
					cardCount = owner.playerHandLen;
					revealed = owner.playerRevealed;
				}
				else if (owner.gameState == owner.stateDealerTurn)
				{
					//draw dealer's cards

					if (k > 0)
					{
						//dealer draws another card after the first round
						owner.drawnCards = owner.drawCards(1);
						// The card goes into the next free dealer slot; rounds 1 to 3 take the
						// dealer from two cards to five.
						owner.dealerHand[owner.dealerHandLen][0] = owner.drawnCards[0][0];
						owner.dealerHand[owner.dealerHandLen][1] = owner.drawnCards[0][1];

						++owner.dealerHandLen;
						pause(500);
					}

					cardCount = owner.dealerHandLen;
					revealed = owner.dealerRevealed;
				}

				//turn face-down cards face-up one by one
				for (int i = 0; i < cardCount; ++i)
				{
					owner.repaintGame();

					// Only face-down cards cost a 350 ms pause; cards already up are redrawn
					// without delay.
					if (!revealed[i]) pause(350);

					revealed[i] = true;

					owner.repaintGame();
				}

				// Cleared before evaluating, so Hit and Stand respond once the player's cards are
				// shown.
				owner.animating = false;

				if (owner.gameState == owner.stateBetting)
				{
					owner.playerRevealed = revealed;
					owner.gameCanvas.addCommand(owner.dealCommand);
					owner.repaintGame();
				}
				else if (owner.gameState == owner.statePlayerTurn)
				{
					owner.playerRevealed = revealed;
					owner.evaluatePlayerHand();
					owner.repaintGame();
				}
				else if (owner.gameState == owner.stateDealerTurn)
				{
					// Holds the revealed dealer hand on screen for half a second before it is
					// judged.
					pause(500);

					owner.dealerRevealed = revealed;
					owner.evaluateDealerHand();
					owner.repaintGame();
				}

			}

			//round set-up done

			//check for insurance trigger, unless the round has already ended
			if ((owner.dealerHand[0][1] == 12) && !owner.insuranceOffered && owner.gameState == owner.statePlayerTurn)
			{
				//ace showing
				owner.gameState = owner.stateInsurance;
				// Rank 12 is the ace; the offer moves to stateInsurance and swaps Hit and Stand
				// for Yes and No until the player answers.
				owner.resultText = "Insurance?";
				owner.hideHitStandCommands();
				owner.showInsuranceCommands();
				owner.insuranceOffered = true;
			}
		}

		/**
		 * An interrupt ends the pause early.
		 */
		private void pause(long milliseconds)
		{
			try
			{
				Thread.sleep(milliseconds);
			}
			catch(InterruptedException k){}
		}
	}
}
