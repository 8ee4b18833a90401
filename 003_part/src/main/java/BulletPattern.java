/* pot, ki je hkrati izvor strelov */
public abstract class BulletPattern  implements BulletSource{   
	/**
	 * Paired both ways: constructing a pattern registers it as the path of its source.
	 */
	protected BulletPattern2 source;

	protected BulletPattern(BulletPattern2 source){
		this.source = source;
		if(this.source != null)	this.source.setPath(this);
	}

	// metode podpise
	public abstract int xAt(int tickCount);
	public abstract int yAt(int tickCount);

	// implementacija
	public Bullet[] getShots(int tickCount){
		// Null means no shots this tick; a pattern without a source never fires.
		if(source != null) return source.emit(tickCount);
		else return null;
	}
}
