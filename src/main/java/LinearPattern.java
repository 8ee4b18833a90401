/**
 * Path that slides toward its start point. For tick t below steps the position is start + (steps -
 * t) * step, and from tick steps onward it stays at start. Example: stepX -1 with steps 40 gives x
 * = startX - 40 at tick 0 and x = startX at tick 40.
 */
public class LinearPattern extends BulletPattern {
	protected int steps;
  protected int startX;
  protected int startY;
  protected int stepX;  
  protected int stepY;  
  
  public LinearPattern(int startX,int startY, int stepX,int stepY,int steps,BulletEmitter bulletSource){    
    super(bulletSource);
    this.steps = steps; // how long should this pattern endure
    this.startX  = startX;
    this.startY  = startY;
    this.stepX	 = stepX;
    this.stepY	 = stepY;
  }
  
  public LinearPattern(int startX,int startY, int stepX,int stepY, int steps){    
    this(startX,startY,stepX,stepY,steps,null);
  }
  
  public int xAt(int tickCount){    
    return (tickCount < steps) ? (startX + (steps - tickCount) * stepX) : startX;
  }
  
  public int yAt(int tickCount){    
    return (tickCount < steps) ? (startY + (steps - tickCount) * stepY) : startY;
  }    
}
