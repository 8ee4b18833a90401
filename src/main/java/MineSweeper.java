import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MineSweeper Demo Code
 */
public class MineSweeper extends MIDlet implements Manager
{
	static final String APP_TITLE = "MineSweeper";
	static final String APP_HELP = "Welcome to the MineSweeper game!\nThe object of this game is to keep flag all the mines without touching any.  To flag a bomb press the 0 key, to see what's behind the cell just press the Fire (Select) key.  Use the Up, Down, Left, and Right keys to navigate through the" + "board.\n Happy searching! ";

	public static final Command EXIT = new Command("Exit", Command.STOP, 1);
	public static final Command HELP = new Command("Help", Command.HELP, 2);

	public static final Command MAIN = new Command("Main", Command.BACK, 3);
	public static final Command GAME = new Command("Game", Command.SCREEN, 4);
	public static final Command MORE_BOMBS = new Command("+ Bombs", Command.SCREEN, 4);
	public static final Command LESS_BOMBS = new Command("- Bombs", Command.SCREEN, 4);

	private MainScreen m_mainScreen = null;
	private Alert m_helpScreen = null;
	private Alert m_messageScreen = null;

	/**
	 * Created eagerly so loadData in startApp has a screen to restore into.
	 */
	private MineSweeperScreen m_sweeperScreen = new MineSweeperScreen();

	/**
	 * Called by the framework to notify the application that the user has requested to start the application.
	 */
	protected void startApp()
	{
		// the game screen is released while paused
		if (m_sweeperScreen == null) m_sweeperScreen = new MineSweeperScreen();
		// A saved game takes priority; a fresh board is only dealt when nothing could be restored.
		if (!loadData()) m_sweeperScreen.init();
		m_sweeperScreen.registerManager(this);
		// The splash screen sends MAIN to this manager after its delay, which builds the menu.
		Display.getDisplay(this).setCurrent(new SplashScreen(this, MAIN));
	}

	/**
	 * Called by the framework to notify the application that the application is to be paused. In the paused state the application should stop all
	 * background timer events and remove the GUI components from the device display. Resources should be released to avoid problems with other
	 * applications. The application may, if required, contact the server when in the paused state.
	 */
	protected void pauseApp()
	{
		// Save must happen before the screen is dropped, since saveData reads from it.
		saveData();
		m_sweeperScreen = null;
		m_mainScreen = null;
		m_helpScreen = null;
		m_messageScreen = null;
	}

	/**
	 * Called by the framework to notify the application that the application is shutting down.
	 *
	 * @param unconditional
	 *            set to true if the framework requires that the destruction of this MIDlet instance to be unconditional, or false if a conditional
	 *            destroy request is being made.
	 */
	protected void destroyApp(boolean unconditional)
	{
		pauseApp();
		notifyDestroyed();
	}

	public void displayMessage(String message)
	{
		if (m_messageScreen == null)
		{
			m_messageScreen = new Alert("Alert");
			m_messageScreen.setTimeout(Alert.FOREVER);
		}
		m_messageScreen.setString(message);
		Display.getDisplay(this).setCurrent(m_messageScreen);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Every other command, including ones forwarded by screens, is routed to displayScreen.
		if (c == EXIT) destroyApp(true);
		else displayScreen(c);
	}

	public void displayScreen(Command c)
	{
		// MORE_BOMBS and LESS_BOMBS redeal the board without switching away from the menu.
		if (c == GAME) Display.getDisplay(this).setCurrent(m_sweeperScreen);
		else if (c == MORE_BOMBS) m_sweeperScreen.addBomb();
		else if (c == LESS_BOMBS) m_sweeperScreen.removeBomb();
		else if (c == MAIN)
		{
			if (m_mainScreen == null)
			{
				m_mainScreen = new MainScreen();
				m_mainScreen.registerManager(this);
			}
			Display.getDisplay(this).setCurrent(m_mainScreen);
		}
		else if (c == HELP)
		{
			if (m_helpScreen == null)
			{
				m_helpScreen = new Alert("Help");
				m_helpScreen.setTimeout(Alert.FOREVER);
				m_helpScreen.setString(APP_HELP);
			}
			Display.getDisplay(this).setCurrent(m_helpScreen);
		}
	}

	private boolean loadData()
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(APP_TITLE, false);
			// An empty store counts as no saved game, so the caller deals a new board.
			if (recordStore.getNumRecords() == 0) return false;
			// Only record 1 is read; saveData writes exactly one record into a freshly created
			// store.
			m_sweeperScreen.init(recordStore.getRecord(1));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (recordStore != null) recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	private void saveData()
	{
		// Already saved when paused; the screen is gone until the next start.
		if (m_sweeperScreen == null) return;
		try
		{
			// Deleting first guarantees the next addRecord gets id 1; failure when no store exists
			// yet is expected.
			RecordStore.deleteRecordStore(APP_TITLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(APP_TITLE, true);
			byte[] b = m_sweeperScreen.toByteArray();
			recordStore.addRecord(b, 0, b.length);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


}
