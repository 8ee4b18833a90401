/**
 * Enemy actor whose position and shots come from a BulletSource queried with the current
 * scrollOffset; spriteIndex counts from 1. On each update, while the enemy is alive and in play,
 * it moves to the source's position and adds any spawned bullets to the shared enemyBullets list.
 * Separately, each update steps the hit overlay one frame, and the overlay is set back to -1 after
 * its last frame.
 */
public class Enemy extends Actor {
	private BulletSource source;

	protected static final int STATE_NEW = 0;
	protected static final int STATE_USED = 1;
	public int state;

	public Enemy(BulletSource _source, byte spriteIndex,
			byte _state, int _maxHealth, int _priority, int _scoreValue) {
		sprite = Resources.enemySprites[spriteIndex - 1];
		source = _source;
		state = _state;
		maxHealth = _maxHealth;
		priority = _priority;
		scoreValue = _scoreValue;
		width = sprite.getFrameWidth();
		height = sprite.getFrameHeight();
		healthSprite = Resources.explosionSprite;
		healthFrame = -1;
		x = source.getX(scrollOffset);
		y = source.getY(scrollOffset);
	}

	public void update() {
		if (!isDead() && isOnScreen()) {
			x = source.getX(scrollOffset);
			y = source.getY(scrollOffset);
			Bullet spawns[] = source.getSpawns(scrollOffset);
			if (spawns != null) {
				for (int i = 0; i < spawns.length; i++)
				{
					// Shots go to enemyBullets, which are tested against the player.
					GameCanvas.enemyBullets.addElement(spawns[i]);
				}
			}
		}
		if (healthFrame >= 0) {
			healthFrame++;
			if (healthFrame >= healthSprite.frameCount)
				healthFrame = -1;
		}
	}
}
