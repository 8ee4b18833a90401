/**
 * Path that circles a rectangle on screen, starting at the origin: right along the top, down the
 * right side, left along the bottom, then up the left side. cycleLength is 2*top + 2*side - 4
 * because the four corners are shared. Example: top 5 and side 3 give a 12-tick cycle in which
 * indices 0-4 run along the top, 5-6 down, 7-10 along the bottom and 11 up. cycleIndex is
 * overwritten by each xAt or yAt call.
 */
public class LoopPattern extends BulletPattern {

	protected int originX;
	protected int originY;    
	protected int topLength;
	protected int sideLength;
	protected int cycleLength;
	protected int cycleIndex;

	public LoopPattern(int originX,int originY,int topLength,int sideLength, BulletEmitter source){    
		super(source);
		this.originX  = originX;
		this.originY  = originY;    
		this.topLength	= topLength;
		this.sideLength = sideLength;
		cycleLength = topLength * 2 + sideLength * 2 - 4;
	}

	public int xAt(int index){    
		cycleIndex = index % cycleLength;
		if(cycleIndex < topLength){
			return originX + cycleIndex;
		}
		if(cycleIndex < topLength + sideLength - 1){
			return originX + topLength - 1;
		}
		if(cycleIndex < 2 * topLength + sideLength - 2){
			return originX + topLength - 1 - (cycleIndex - (topLength + sideLength - 2));
		}
		return originX;
	}
	public int yAt(int index){    
		cycleIndex = index % cycleLength;
		if(cycleIndex < topLength){
			return originY;
		}
		if(cycleIndex < topLength + sideLength - 1){
			return originY + cycleIndex - topLength + 1;
		}
		if(cycleIndex <	2 * topLength + sideLength - 2){
			return originY + sideLength - 1;
		}
		return originY + sideLength - 1 - (cycleIndex - (2 * topLength + sideLength - 3));
	}
}
