/**
 * Stationary path with constant x. With zero oscillation, y alternates between y and y - 1 as
 * Level.parity flips each frame, so the enemy jitters by one pixel; any other oscillation returns
 * y plus that constant.
 */
public class FixedPattern extends BulletPattern {

	protected int x;
  protected int y;
  protected int oscillation;
  protected int spread;
    
  public FixedPattern(int x,int y,int oscillation,int spread, BulletEmitter source){    
    super(source);
    this.spread = spread;
    this.x = x;
    this.y = y;
    this.oscillation = oscillation;
  }
  public FixedPattern(int x,int y){
   this(x,y,0,y,null);  
  }
  
  public int xAt(int tickCount){    
    return x;
  }
  
  public int yAt(int tickCount){
	if(oscillation == 0){	
	    return Level.parity ? y : y -1;
	}else {
	 return y + oscillation;	 
	}  
  }    
}
