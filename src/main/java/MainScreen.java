/*
 * Start menu that offers three entries, with icons, and turns the chosen entry into the game,
 * more-bombs or less-bombs command before passing it to the registered manager. Any other command
 * goes to the manager unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class MainScreen extends List implements Displayer
{
	private Manager m_manager;

	public MainScreen()
	{
		super("Mine Sweeper", List.IMPLICIT);
		Image game, more, less;
		try
		{
			game = Image.createImage("/game.png");
			more = Image.createImage("/more.png");
			less = Image.createImage("/less.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// If any image fails to load, all three entries are shown without icons.
			game = more = less = null;
		}

		append("Play Game", game);
		append("More Bombs", more);
		append("Less Bombs", less);
		addCommand(MineSweeper.EXIT);
		addCommand(MineSweeper.HELP);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Only the list's own select command is mapped by the index of the chosen row.
		if (c == List.SELECT_COMMAND) switch (getSelectedIndex())
		{
			case 0:
				m_manager.commandAction(MineSweeper.GAME, d);
				break;
			case 1:
				m_manager.commandAction(MineSweeper.MORE_BOMBS, d);
				break;
			case 2:
				m_manager.commandAction(MineSweeper.LESS_BOMBS, d);
		}
		else m_manager.commandAction(c, d);
	}

	public void registerManager(Manager manager)
	{
		// Must be set before any command arrives, since every command is forwarded here.
		m_manager = manager;
	}

}
