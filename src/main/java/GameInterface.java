/**
 * Callback through which game logic reports cell changes and game end.
 */
public interface GameInterface
{
	void displayCell(int row, int col, int value);

	void setDone(boolean isSuccessful);
}
