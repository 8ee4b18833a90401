import javax.microedition.lcdui.Graphics;

/**
 * Collected on contact: KIND_HEALTH heals the player, and any other kind becomes the player's
 * weapon, the PlayerShip mode of the same number.
 */
class Pickup extends Actor {
	public static final int KIND_FRONT = 0;
	public static final int KIND_DUAL = 1;
	public static final int KIND_LOW = 2;
	public static final int KIND_DUAL_LOW = 3;
	public static final int KIND_SIDE = 4;
	public static final int KIND_DUAL_SIDE = 5;
	public static final int KIND_HEALTH = 10;
	public int kind;
	private Sprite sprites;
	int frame;

	public Pickup(int _kind, int _x, int _y) {
		frame = 0;
		x = _x;
		y = _y;
		kind = _kind;
		sprites = Resources.powerupSprite;
		maxHealth = 1;
		priority = 0;
		width = sprites.getFrameWidth();
		height = sprites.getFrameHeight();
	}

	public void draw(Graphics g) {
		if (y - scrollOffset + height < 0 || y - scrollOffset > visibleRange)
			return;
		
		if (!isDead()) {
			sprites.drawFrame(frame, x, y - scrollOffset, g);
			// Advances every draw, unlike Actor's delayed animation.
			frame++;
			if (frame >= sprites.frameCount)
				frame = 0;
		}
	}

	/**
	 * Pickups stay where they are placed.
	 */
	public void update() {}

	public void hit()
	{
		takeDamage(1);
	}
}
