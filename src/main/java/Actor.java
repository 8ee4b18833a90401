/*
 * Base class for scrolling game objects. It draws the actor's sprite at y minus the shared
 * scrollOffset and advances the animation on draw calls. When healthFrame is zero or more, a hit
 * animation is centred over the actor. The actor moves through phases 0 (not yet reached), 1 (in
 * play) and 2 (scrolled past), and reset restores health and phase 0.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	public static int visibleRange;
	public static int scrollSpeed;
	public static int scrollOffset;
	public static final int LAYER_BACK = 0;
	public static final int LAYER_MIDDLE = 1;
	public static final int LAYER_FRONT = 2;
	public boolean dead;
	private static final int ANIM_DELAY = 4;
	protected Sprite sprite;
	public int x;
	public int y;
	public int width;
	public int height;
	protected Sprite healthSprite;
	protected int healthFrame;
	protected int health;
	protected int maxHealth;
	public int priority;
	public int scoreValue;
	protected int phase;
	protected int frameIndex = 0;
	protected int frameTimer = ANIM_DELAY;

	public Actor() {
		dead = false;
	}

	public void draw(Graphics g) {
		// Skips drawing when the actor lies wholly above the top edge or starts below
		// visibleRange. Example: y 100, scrollOffset 50 and height 20 give a screen y of 50, so it
		// is drawn.
		if (y - scrollOffset + height < 0 || y - scrollOffset > visibleRange)	/* not visible */
			return;

		if (!isDead()) {
			sprite.drawFrame(frameIndex, x, y - scrollOffset, g);

			// With ANIM_DELAY 4, the frame advances on every fourth draw and wraps to 0.
			if (sprite.frameCount > 1) {
				frameTimer--;
				if (frameTimer == 0) {
					frameTimer = ANIM_DELAY;
					frameIndex++;
					if (frameIndex >= sprite.frameCount)
						frameIndex = 0;
				}
			}
		}
		// The overlay is drawn even after death, so a fatal explosion still plays out.
		if (healthFrame >= 0)
			healthSprite.drawFrame(healthFrame,
						x + width / 2 - healthSprite.getFrameWidth() / 2,
						y + height / 2 - healthSprite.getFrameHeight() / 2
							- scrollOffset, g);
	}

	public void takeDamage(int dmg) {
		health -= dmg;
		// A zero or negative dmg changes health but starts no overlay.
		if (dmg > 0) {
			if (health > 0)
				healthSprite = Resources.explosionSprite;
			else
				healthSprite = Resources.explosionSpriteAlt;
			resetHealthBar();
		}
	}

	protected void resetHealthBar()
	{
		healthFrame = 0;
	}

	public boolean isDead() {
		// dead latches once health reaches zero, and only reset clears it.
		if (health <= 0)
			dead = true;
		return dead;
	}

	public boolean isOnScreen() {
		return phase == 1;
	}

	public void updatePhase() {
		if (phase == 2)
			return;
		if (phase == 0) {
			// The actor enters play once its bottom edge reaches scrollOffset. It leaves play once
			// its top is more than 40 pixels past visibleRange.
			if (y + height >= scrollOffset)
				phase = 1;
		} else if (phase == 1 && y - scrollOffset > visibleRange + 40)
			phase = 2;
	}

	public abstract void update();

	public void reset() {
		health = maxHealth;
		healthFrame = -1;
		phase = 0;
		dead = false;
	}
}
