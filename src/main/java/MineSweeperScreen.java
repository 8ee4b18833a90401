/*
 * Canvas that draws a MineSweeperImpl board and turns keys and taps into moves on it. Cells are
 * drawn into an off-screen image as the game reports them through displayCell. paint copies that
 * image, then adds the bomb counter, the end message and the highlighted icon under the cursor.
 * Board size comes from the screen size and the cell icon width, and the bomb count kept here is
 * applied at each init. Reset is handled here and every other command goes to the registered
 * manager, so registerManager must be called first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MineSweeperScreen extends Canvas implements Displayer, GameInterface
{

	protected final Image m_displayImage;
	protected final Graphics m_displayGraphics;

	/**
	 * Both tables are indexed directly by cell value 0 to 11 and filled once by loadImages.
	 */
	private static final Image[] m_icons = new Image[12];
	private static final Image[] m_moveIcons = new Image[12];

	private final MineSweeperImpl m_game;
	private CommandListener m_manager;

	private final int m_cellSize;
	private final int m_leftOffset;
	private final int m_topOffset;
	private int m_rowCount;
	private int m_colCount;
	private int m_bombCount;

	private int m_row = 0;
	private int m_col = 0;
	private String m_message = "";
	private Command m_resetCommand = new Command("Reset", Command.SCREEN, 2);

	private Font m_defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font m_titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public MineSweeperScreen()
	{
		super();

		m_displayImage = Image.createImage(getWidth(), getHeight());
		m_displayGraphics = m_displayImage.getGraphics();
		loadImages();

		// Cell size is the empty icon's width, so that icon must have loaded.
		m_cellSize = m_icons[0].getWidth();
		// Space for one title line and one small-font line is held back. For example, a height of
		// 208, font heights of 16 and 14, and 16-pixel cells give (208-30)/16 = 11 rows.
		m_rowCount = (getHeight() - m_titleFont.getHeight() - m_defaultFont.getHeight()) / m_cellSize;
		m_colCount = getWidth() / m_cellSize;
		m_bombCount = (m_rowCount + m_colCount) / 2;

		m_leftOffset = (getWidth() - m_colCount * m_cellSize) / 2;
		// The board starts one pixel below the text line that holds the bomb counter and message.
		m_topOffset = m_defaultFont.getHeight() + 1;

		m_game = new MineSweeperImpl(this);
		addCommand(MineSweeper.MAIN);
		addCommand(m_resetCommand);
		setCommandListener(this);
	}

	public void addBomb()
	{
		m_bombCount++;
		// The count is capped at a quarter of the cells; for example, 11x11 allows 121/4 = 30
		// bombs.
		if (m_bombCount > (m_rowCount * m_colCount / 4)) m_bombCount = m_rowCount * m_colCount / 4;
		init();
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == m_resetCommand) init();
		else m_manager.commandAction(c, d);
	}

	public void displayCell(int row, int col, int value)
	{
		// Drawing into the off-screen image keeps the cell across paints, and repaint schedules
		// the copy to the screen.
		showCell(m_displayGraphics, m_icons[m_game.getCell(row, col)], row, col);
		repaint();
	}

	public void init()
	{
		// Starts a new random board with the current size and bomb count, then redraws from
		// scratch.
		m_game.init(m_rowCount, m_colCount, m_bombCount);
		resetGame();
	}

	public void init(byte[] data)
	{
		m_game.init(data);
		resetGame();
	}

	protected void keyPressed(int keyCode)
	{
		// A 0 key toggles a flag first, and displayCell already repaints, so the flag still shows
		// when the second switch returns early.
		switch (keyCode)
		{
			case KEY_NUM0:
				m_game.setCell(m_row, m_col, true);
				break;
		}
		switch (getGameAction(keyCode))
		{
			case UP:
				if (m_row > 0) m_row--;
				break;
			case DOWN:
				if (m_row < m_game.getRowCount() - 1) m_row++;
				break;
			case LEFT:
				if (m_col > 0) m_col--;
				break;
			case RIGHT:
				if (m_col < m_game.getColCount() - 1) m_col++;
				break;
			case FIRE:
				m_game.setCell(m_row, m_col, false);
				break;
			// Keys with no game action leave the cursor alone and skip the repaint.
			default:
				return;
		}
		repaint();
	}

	protected void keyRepeated(int keyCode)
	{
		// Holding a key repeats the move or action.
		keyPressed(keyCode);
	}

	private static void loadImages()
	{
		try
		{
			m_icons[0] = Image.createImage("/empty.png");
			m_icons[1] = Image.createImage("/1.png");
			m_icons[2] = Image.createImage("/2.png");
			m_icons[3] = Image.createImage("/3.png");
			m_icons[4] = Image.createImage("/4.png");
			m_icons[5] = Image.createImage("/5.png");
			m_icons[6] = Image.createImage("/6.png");
			m_icons[7] = Image.createImage("/7.png");
			m_icons[8] = Image.createImage("/8.png");
			m_icons[9] = Image.createImage("/bomb.png");
			m_icons[10] = Image.createImage("/flag.png");
			m_icons[11] = Image.createImage("/unknown.png");

			m_moveIcons[0] = Image.createImage("/moveempty.png");
			m_moveIcons[1] = Image.createImage("/move1.png");
			m_moveIcons[2] = Image.createImage("/move2.png");
			m_moveIcons[3] = Image.createImage("/move3.png");
			m_moveIcons[4] = Image.createImage("/move4.png");
			m_moveIcons[5] = Image.createImage("/move5.png");
			m_moveIcons[6] = Image.createImage("/move6.png");
			m_moveIcons[7] = Image.createImage("/move7.png");
			m_moveIcons[8] = Image.createImage("/move8.png");
			m_moveIcons[9] = Image.createImage("/movebomb.png");
			m_moveIcons[10] = Image.createImage("/moveflag.png");
			// The unknown cell reuses the empty cursor icon, and any load failure is ignored,
			// leaving the later entries null.
			m_moveIcons[11] = Image.createImage("/moveempty.png");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Called when the screen has to repaint itself. May be called based on user-in enabling the repaint, or me calling repaint on the screen when my
	 * data needs to be updated. Might be called when the app comes back into the foreground, to get the current display's state. Implementors will
	 * have to perform their own updates in the paint routine.
	 *
	 * @param g
	 *            the Graphics context to display my content on.
	 */
	protected void paint(Graphics g)
	{
		// The board is drawn first so the text and cursor appear over it.
		g.drawImage(m_displayImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		g.setColor(0);
		g.setFont(m_defaultFont);
		g.drawString(m_message, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
		g.drawString("Bomb: " + m_game.getBombsLeft(), 0, 0, Graphics.TOP | Graphics.LEFT);

		// The cursor is drawn only on screen with the move icon, so moving it never has to erase
		// the off-screen image.
		showCell(g, m_moveIcons[m_game.getCell(m_row, m_col)], m_row, m_col);
	}

	protected void pointerReleased(int x, int y)
	{
		int row = (y - m_topOffset) / m_cellSize;
		// For example, with a top offset of 15, a left offset of 0 and 16-pixel cells, a tap at
		// (40,50) gives row 35/16 = 2 and col 2. Integer division truncates toward zero, so the x
		// and y tests below reject taps just above or left of the board that would otherwise map
		// to 0.
		int col = (x - m_leftOffset) / m_cellSize;
		// taps outside the board must not move the cursor off the grid
		if (y >= m_topOffset && row < m_game.getRowCount() && x >= m_leftOffset && col < m_game.getColCount())
		{
			m_row = row;
			m_col = col;
			m_game.setCell(m_row, m_col, false);
		}
		repaint();
	}

	public void registerManager(Manager manager)
	{
		m_manager = manager;
	}

	public void removeBomb()
	{
		m_bombCount--;
		// At least one bomb is always kept.
		if (m_bombCount < 1) m_bombCount = 1;
		init();
	}

	private void resetGame()
	{
		// The cursor returns to the top-left cell and the end message is cleared.
		m_row = m_col = 0;
		m_message = "";
		// A white fill, then every cell drawn from the visible grid, so boards restored by
		// init(byte[]) show their revealed and flagged cells.
		m_displayGraphics.setColor(0xFFFFFF);
		m_displayGraphics.fillRect(0, 0, getWidth(), getHeight());
		m_displayGraphics.setColor(0);
		for (int row = 0; row < m_game.getRowCount(); row++)
		{
			for (int col = 0; col < m_game.getColCount(); col++)
			{
				showCell(m_displayGraphics, m_icons[m_game.getCell(row, col)], row, col);
			}
		}
		repaint();
	}

	public void setDone(boolean isSuccessful)
	{
		if (isSuccessful) m_message = "WELL DONE";
		else m_message = "TRY AGAIN";
		// Pending repaints, including those queued by the board reveal, finish before another is
		// requested for the message.
		serviceRepaints();
		repaint();
	}

	private void showCell(Graphics g, Image img, int row, int col)
	{
		// Pixel position is the offset plus index times cell size, with the same mapping that
		// pointerReleased inverts.
		g.drawImage(img, m_leftOffset + col * m_cellSize, m_topOffset + row * m_cellSize, Graphics.LEFT | Graphics.TOP);
	}

	public byte[] toByteArray()
	{
		// Restored later through init(byte[]).
		return m_game.toByteArray();
	}
}
