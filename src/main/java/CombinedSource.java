/**
 * Emitter that merges two other emitters. setPath hands the same path to both children, so they
 * fire from one moving point. emit asks first, then second, for the same tick. If one yields null
 * it returns the other's array unchanged, if both do it returns null, and otherwise it returns a
 * new array with first's shots before second's; both children must be non-null for emit.
 */
public class CombinedSource extends BulletEmitter{

	protected BulletEmitter first;
	protected BulletEmitter second;
  
	public CombinedSource(BulletEmitter first,BulletEmitter second,BulletPattern path){    
		this.first	= first;
		this.second = second;
		setPath(path);
	}
  
	public CombinedSource(BulletEmitter first,BulletEmitter second){    
		this(first,second,null);
	}
    
	public void setPath(BulletPattern path){    
		this.path = path;
		if(first != null)	first.setPath(path);
		if(second != null) second.setPath(path);
	}
  
	public Bullet[] emit(int tickCount){	
		Bullet[] shotsFromFirst  = first.emit(tickCount);
		Bullet[] shotsFromSecond = second.emit(tickCount);
    
		if(shotsFromFirst == null && shotsFromSecond == null) return null;
    
		if(shotsFromFirst == null) return shotsFromSecond;
		if(shotsFromSecond == null) return shotsFromFirst;    
        
		Bullet[] result = new Bullet[shotsFromFirst.length + shotsFromSecond.length];
  
		System.arraycopy(shotsFromFirst,0,result,0,shotsFromFirst.length);
		System.arraycopy(shotsFromSecond,0,result,shotsFromFirst.length,shotsFromSecond.length);
    
		return result;
	}  
}
