/*
 * MIDlet entry point. It builds the intro form with a splash image and five commands, loads
 * resources, loads the high-score table and creates the game canvas. commandAction handles each
 * menu choice. Play resets the level and score and starts the game. Help, Scores and About each
 * show a modal alert that returns to the intro, and Exit stops the game loop before telling the
 * platform the app is finished.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;

public class Axion extends MIDlet implements CommandListener {
	private Command exitCommand;
	private Command playCommand;
	private Command scoresCommand;
	private Command helpCommand;
	private Command aboutCommand;
	public Form intro;
	private GameCanvas gameCanvas;
	private Image introImage;
	public Display display;

	public Axion() {
		display = Display.getDisplay(this);
		// The last argument is priority, lower showing first.
		exitCommand = new Command(Resources.exitText, Command.EXIT, 1);
		playCommand = new Command(Resources.playText, Command.SCREEN, 2);
		helpCommand = new Command(Resources.helpText, Command.SCREEN, 3);
		scoresCommand = new Command(Resources.hiscoresText, Command.SCREEN, 4);
		aboutCommand = new Command(Resources.infoText, Command.SCREEN, 5);
		intro = new Form("Axion");

		try {
			// A missing image is ignored, and the form is built with introImage left null.
			introImage = Image.createImage("/intro.png");
		} catch (IOException ioe) {}

		intro.append(new ImageItem(null, introImage,
				ImageItem.LAYOUT_CENTER, null));
		intro.addCommand(playCommand);
		intro.addCommand(helpCommand);
		intro.addCommand(exitCommand);
		intro.addCommand(scoresCommand);
		intro.addCommand(aboutCommand);
		intro.setCommandListener(this);
		
		Resources.loadResources();
		// Loads the saved scores into memory here, so later calls to qualifies and getScoresText
		// read the in-memory list. The table keeps 5 entries, highest score first.
		ScoreForm.init("scorebase", 5, ScoreForm.ORDER_DESCENDING);
		// The canvas constructor starts its loop thread, which stays parked until Play is chosen.
		gameCanvas = new GameCanvas(this);
	}

	public void startApp() {
		/* Bring up the splash-screen */
		display.setCurrent(intro);
	}

	public void pauseApp() {
		gameCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		// Parks the game loop and shows the intro form; the loop thread itself is not stopped.
		gameCanvas.exitToIntro();
	}

	public void showIntro() {
		Display.getDisplay(this).setCurrent(intro);
	}

	public void commandAction(Command c, Displayable s) {
		Alert alrt = null;
		
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == playCommand) {
			display.setCurrent(gameCanvas);
			// level must be 1 before startGame, because nextLevel loads the current value and then
			// increments it.
			GameCanvas.level = 1;
			gameCanvas.score = 0;
			gameCanvas.startGame();
		} else if (c == helpCommand) {
			alrt = new Alert(Resources.helpText, Resources.controlsHelpText,
					null, null);
			alrt.setTimeout(Alert.FOREVER);
		} else if (c == scoresCommand) {
			String scoreText = ScoreForm.getScoresText();
			// getScoresText returns an empty string when no score is stored, so the placeholder
			// text is shown instead.
			if (scoreText == null || scoreText.length() == 0)
				scoreText = Resources.noHiscoreText;
			
			alrt = new Alert(Resources.hiscoresText, scoreText, null, null);
			alrt.setTimeout(Alert.FOREVER);
		} else if (c == aboutCommand) {
			alrt = new Alert(Resources.infoText, Resources.aboutText, null, null);
			alrt.setTimeout(Alert.FOREVER);
		}

		if (alrt != null) {
			final Alert shown = alrt;
			// FOREVER keeps the alert up until dismissed, then the intro form returns. Shown after
			// the events already queued, so a menu's own return to the intro does not cover it.
			display.callSerially(new Runnable() {
				public void run() {
					display.setCurrent(shown, intro);
				}
			});
		}
	}
}
