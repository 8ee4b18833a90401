/* pot, ki je hkrati izvor strelov */
public abstract class BulletPattern  implements BulletSource{   
	/**
	 * Paired both ways: constructing a pattern registers it as the path of its source.
	 */
	protected BulletEmitter source;

	protected BulletPattern(BulletEmitter source){
		this.source = source;
		if(this.source != null)	this.source.setPath(this);
	}

	// metode podpise
	public abstract int xAt(int tickCount);
	public abstract int yAt(int tickCount);

	// the path is the position an Enemy reads, and its source's shots are the spawns
	public int getX(int delta){
		return xAt(delta);
	}

	public int getY(int delta){
		return yAt(delta);
	}

	public Bullet[] getSpawns(int delta){
		return getShots(delta);
	}

	// implementacija
	public Bullet[] getShots(int tickCount){
		// Null means no shots this tick; a pattern without a source never fires.
		if(source != null) return source.emit(tickCount);
		else return null;
	}
}
