public class Oscillator extends BulletPattern {
	protected int xPos;
	protected int yPos;
	protected int threshold;
	protected int range;
	byte dirX = 0;
	byte dirY = 0;

	public Oscillator(int x, int y, int thresh, int h, BulletPattern2 bp) {
		super(bp);
		xPos = x;
		yPos = y;
		threshold = thresh;
		range = h;
	}

	public Oscillator(int x, int y, int thresh, int h) {
		this(x, y, thresh, h, null);
	}

	/**
	 * Above 6, digit gives a fixed triangle wave: with range 20, digit 30 gives _t 30, so xPos +
	 * 10. Otherwise each call moves one pixel, bouncing between 10 and screenWidth - 31.
	 */
	public int xAt(int digit) {
		/* sweep back and forth within range around the start position */
		if (digit > 6) {
			int _t = digit % (2 * range);
			if (_t <= range)
				return xPos + _t;
			else
				return xPos + range - (_t - range);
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
	 * Above 6, y rises toward yPos and holds once digit reaches threshold. Otherwise it bounces
	 * one pixel per call.
	 */
	public int yAt(int digit) {
		if (digit > 6) {
			if (digit < threshold)
				return digit + (yPos - threshold);
			else
				return yPos;
		}
		if (dirY == 0) {
			if (yPos == 200) {
				yPos = digit + (yPos - threshold);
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
