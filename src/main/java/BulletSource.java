/**
 * Supplies an enemy's position and any new bullets for a given scroll offset.
 */
public interface BulletSource {
	public abstract int getX(int delta);
	public abstract int getY(int delta);
	public abstract Bullet[] getSpawns(int delta);
}
