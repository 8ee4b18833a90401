/*
 * Holds the mine board as two grids. The hidden one stores a bomb marker or a neighbour-bomb count
 * for each cell, and the visible one stores what the player has revealed, flagged or not yet seen.
 * One of the init methods must run before anything else, because the grids are created there.
 * Opening goes through setCell, which flood-fills outward from zero-count cells, reports every
 * changed cell to the GameInterface, and ends the game on a bomb or once all safe cells are open.
 * toByteArray and init(byte[]) write and read the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class MineSweeperImpl
{

	/**
	 * Values 0 to 8 are neighbour counts, and 9, 10 and 11 follow them, so every cell value
	 * indexes a 12-entry icon table.
	 */
	public static final int BOMB = 9;
	private static final int FLAG_BOMB = 10;
	private static final int UNKNOWN = 11;

	private final GameInterface m_display;
	private int m_maxRow;
	private int m_maxCol;
	private int m_maxBomb;

	private int[][] m_gameGrid;
	private int[][] m_visibleGrid;
	private int m_openCellsCount = 0;
	private int m_flagCount = 0;
	private boolean m_isDone = false;

	public MineSweeperImpl(GameInterface display)
	{
		m_display = display;
	}

	public int getBombsLeft()
	{
		// Flags are not limited, so this goes negative when more cells are flagged than there are
		// bombs.
		return m_maxBomb - m_flagCount;
	}

	public int getCell(int row, int col)
	{
		return m_visibleGrid[row][col];
	}

	public int getColCount()
	{
		return m_maxCol;
	}

	public int getOpenCellsCount()
	{
		return m_openCellsCount;
	}

	public int getRowCount()
	{
		return m_maxRow;
	}

	public void init(int maxRow, int maxCol, int maxBomb)
	{
		// Arrays are reallocated only when the size changes; otherwise they are reused and cleared
		// below.
		if (m_maxRow != maxRow || m_maxCol != maxCol)
		{
			m_gameGrid = new int[maxRow][maxCol];
			m_visibleGrid = new int[maxRow][maxCol];
		}
		m_maxRow = maxRow;
		m_maxCol = maxCol;
		m_maxBomb = maxBomb;
		m_openCellsCount = 0;
		m_isDone = false;
		m_flagCount = 0;
		for (int i = 0; i < m_maxRow; i++)
		{
			for (int k = 0; k < m_maxCol; k++)
			{
				m_gameGrid[i][k] = 0;
				m_visibleGrid[i][k] = UNKNOWN;
			}
		}

		Random rnd = new Random();
		// Only newly placed bombs advance n, so repeated random picks are retried; maxBomb must
		// not exceed rows times cols or the loop never ends.
		for (int n = 0; n < m_maxBomb;)
		{
			int row = Math.abs(rnd.nextInt()) % m_maxRow;
			int col = Math.abs(rnd.nextInt()) % m_maxCol;
			if (m_gameGrid[row][col] != BOMB)
			{
				m_gameGrid[row][col] = BOMB;
				n++;
				// Each neighbour of a new bomb gains one, and updateCell skips off-board cells and
				// other bombs. For example, a bomb at (0,0) on a 3x3 board raises (0,1), (1,0) and
				// (1,1).
				updateCell(row - 1, col - 1);
				updateCell(row - 1, col);
				updateCell(row - 1, col + 1);
				updateCell(row, col - 1);
				updateCell(row, col + 1);
				updateCell(row + 1, col - 1);
				updateCell(row + 1, col);
				updateCell(row + 1, col + 1);
			}
		}
	}

	public void init(byte[] data)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			try
			{
				DataInputStream dis = new DataInputStream(bais);
				// Fields are read in the order toByteArray writes them: done flag, open count,
				// flag count, rows, cols, bombs, then a game and visible value for each cell, row
				// by row.
				m_isDone = dis.readBoolean();
				m_openCellsCount = dis.readInt();
				m_flagCount = dis.readInt();
				m_maxRow = dis.readInt();
				m_maxCol = dis.readInt();
				m_maxBomb = dis.readInt();
				m_gameGrid = new int[m_maxRow][m_maxCol];
				m_visibleGrid = new int[m_maxRow][m_maxCol];
				for (int i = 0; i < m_maxRow; i++)
				{
					for (int k = 0; k < m_maxCol; k++)
					{
						m_gameGrid[i][k] = dis.readInt();
						m_visibleGrid[i][k] = dis.readInt();
					}
				}
				dis.close();
			}
			catch (Exception e)
			{
				// A read failure is only printed, leaving the fields partly restored.
				e.printStackTrace();
			}
			bais.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isDone()
	{
		return m_isDone;
	}

	public boolean isSuccessful()
	{
		// For example, on a 9x9 board with 10 bombs, success needs 71 opened safe cells once the
		// game has ended.
		return m_isDone && (m_openCellsCount == m_maxRow * m_maxCol - m_maxBomb);
	}

	private void setCell(int row, int col)
	{
		// Revealed cells are left alone, which is what stops the flood fill from recursing
		// forever.
		if (m_visibleGrid[row][col] == UNKNOWN || m_visibleGrid[row][col] == FLAG_BOMB)
		{
			// Opening a flagged cell drops its flag from the count, in the flood fill too.
			if (m_visibleGrid[row][col] == FLAG_BOMB) m_flagCount--;
			m_visibleGrid[row][col] = m_gameGrid[row][col];
			// Only safe cells count as open, so an opened bomb never completes the board.
			if (m_gameGrid[row][col] != BOMB) m_openCellsCount++;
			m_display.displayCell(row, col, m_visibleGrid[row][col]);

			// A zero cell opens every in-bound neighbour; neighbours with a count open but do not
			// spread further.
			if (m_gameGrid[row][col] == 0)
			{
				if (row > 0)
				{
					if (col > 0) setCell(row - 1, col - 1);
					if (col < m_maxCol - 1) setCell(row - 1, col + 1);
					setCell(row - 1, col);
				}
				if (row < m_maxRow - 1)
				{
					if (col > 0) setCell(row + 1, col - 1);
					if (col < m_maxCol - 1) setCell(row + 1, col + 1);
					setCell(row + 1, col);
				}
				if (col > 0) setCell(row, col - 1);
				if (col < m_maxCol - 1) setCell(row, col + 1);
			}
			else if (m_gameGrid[row][col] == BOMB) setDone();

			// Opening the last safe cell ends the game as a win, once: the flood fill's enclosing
			// calls find it done.
			if (!m_isDone && m_openCellsCount == m_maxRow * m_maxCol - m_maxBomb) setDone();
		}
	}

	/**
	 * Public entry point. Positions off the board are ignored, marking toggles a cell between
	 * unknown and flagged, and revealed cells never change.
	 */
	public void setCell(int row, int col, boolean markAsBomb)
	{
		if (row >= 0 && row < m_maxRow && col >= 0 && col < m_maxCol)
		{
			if (markAsBomb)
			{
				if (m_visibleGrid[row][col] == UNKNOWN)
				{
					m_visibleGrid[row][col] = FLAG_BOMB;
					m_display.displayCell(row, col, m_visibleGrid[row][col]);
					m_flagCount++;
				}
				else if (m_visibleGrid[row][col] == FLAG_BOMB)
				{
					m_visibleGrid[row][col] = UNKNOWN;
					m_display.displayCell(row, col, m_visibleGrid[row][col]);
					m_flagCount--;
				}
			}
			else if (m_visibleGrid[row][col] == UNKNOWN || m_visibleGrid[row][col] == FLAG_BOMB) setCell(row, col);
		}
	}

	/**
	 * Reveals the whole board, overwriting flags, and then reports the outcome once.
	 */
	private void setDone()
	{
		m_isDone = true;
		for (int row = 0; row < m_maxRow; row++)
		{
			for (int col = 0; col < m_maxCol; col++)
			{
				// Afterwards every visible cell equals its game cell, so later setCell calls do
				// nothing.
				m_visibleGrid[row][col] = m_gameGrid[row][col];
				m_display.displayCell(row, col, m_visibleGrid[row][col]);
			}
		}
		m_display.setDone(isSuccessful());
	}

	public byte[] toByteArray()
	{
		byte[] data = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeBoolean(m_isDone);
				dos.writeInt(m_openCellsCount);
				dos.writeInt(m_flagCount);
				dos.writeInt(m_maxRow);
				dos.writeInt(m_maxCol);
				dos.writeInt(m_maxBomb);
				for (int i = 0; i < m_maxRow; i++)
				{
					for (int k = 0; k < m_maxCol; k++)
					{
						dos.writeInt(m_gameGrid[i][k]);
						dos.writeInt(m_visibleGrid[i][k]);
					}
				}
				// The buffer is taken before closing; if any write fails, null is returned.
				data = baos.toByteArray();
				dos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			baos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

	private void updateCell(int row, int col)
	{
		// Bomb cells keep the value BOMB instead of a count.
		if (row >= 0 && row < m_maxRow && col >= 0 && col < m_maxCol && m_gameGrid[row][col] != BOMB) m_gameGrid[row][col]++;
	}
}
