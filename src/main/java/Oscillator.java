public class Oscillator extends BulletPattern {
	protected int xPos;
	protected int yPos;
	protected int threshold;
	protected int range;
	byte dirX = 0;
	byte dirY = 0;

	public Oscillator(int x, int y, int thresh, int h, BulletEmitter source) {
		super(source);
		xPos = x;
		yPos = y;
		threshold = thresh;
		range = h;
	}

	public Oscillator(int x, int y, int thresh, int h) {
		this(x, y, thresh, h, null);
	}

	/**
	 * Above 6, tickCount gives a fixed triangle wave: with range 20, tickCount 30 gives cycleIndex
	 * 30, so xPos + 10. Otherwise each call moves one pixel, bouncing between 10 and
	 * screenWidth - 31.
	 */
	public int xAt(int tickCount) {
		/* sweep back and forth within range around the start position */
		if (tickCount > 6) {
			int cycleIndex = tickCount % (2 * range);
			if (cycleIndex <= range)
				return xPos + cycleIndex;
			else
				return xPos + range - (cycleIndex - range);
		}
		if (dirX == 0) {
			if (xPos <= GameCanvas.screenWidth - 31) {
				xPos++;
				return xPos;
			} else {
				dirX = 1;
				xPos--;
				return xPos;
			}
		}

		if (xPos > 10) {
			xPos--;
			return xPos;
		} else {
			dirX = 0;
			xPos++;
			return xPos;
		}
	}

	/**
	 * Above 6, y rises toward yPos and holds once tickCount reaches threshold. Otherwise it bounces
	 * one pixel per call.
	 */
	public int yAt(int tickCount) {
		if (tickCount > 6) {
			if (tickCount < threshold)
				return tickCount + (yPos - threshold);
			else
				return yPos;
		}
		if (dirY == 0) {
			if (yPos == 200) {
				yPos = tickCount + (yPos - threshold);
				return yPos;
			}
			if (yPos <= GameCanvas.screenHeight - 29) {
				yPos++;
				return yPos;
			} else {
				dirY = 1;
				yPos--;
				return yPos;
			}
		}
		if (yPos > 10) {
			yPos--;
			return yPos;
		} else {
			dirY = 0;
			yPos++;
			return yPos;
		}
	}
}
