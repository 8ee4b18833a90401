import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Vsebina levelov
 */
class Level{
	public static int mapHeight;	 // visina map
	/**
	 * Shared by all code converting map y to screen y (y - scrollY).
	 */
	public static int scrollY;		// Premik 0 to (mapHeight - screenHeight)

	public Actor[] actors;	// vsebina
	protected int actorCount; // stevilo vsebine
	protected int pageCount;	// stevilo strani za vse vsebine
	protected int pageIndex;  // trenutna stran

	public Enemy boss;
	protected int viewWidth;
	protected int viewHeight;

	/**
	 * Flipped once per drawBackground call, so it toggles every drawn frame.
	 */
	public static boolean parity = true; //Ali je posodobitev liha ali soda
	private int bgY1, bgY2;	// parallax bg

	public Level(int viewWidth, int viewHeight){
		this.viewWidth	= viewWidth;
		this.viewHeight	= viewHeight;
		Actor.visibleRange  = viewHeight;
	}

	/**
	 * Nalozi level iz vira "/l" + levelIndex
	 */
	public void loadLevel(byte levelIndex){
		actors = null;
		// Drops the old actor array and asks for garbage collection before allocating the new
		// level.
		System.gc();    
		try{
			InputStream in  = getClass().getResourceAsStream("/l" + levelIndex);
			DataInputStream is = new DataInputStream(in);
			int i;
			mapHeight = is.readInt();              
			// Start scrolled to the bottom of the map.
			setScrollY(mapHeight - viewHeight);      
			actorCount = is.readInt();
			actors = new Actor[actorCount];
			for(i = 0; i < actorCount; i++){
				byte type = is.readByte();
				int x	 = is.readInt();
				int y 	 = is.readInt();  
				// Type 18 records are short: type, x, y, pickup type. All others carry size, life,
				// pattern, source and points too.
				if(type == 18){ // pickup
					byte pickupType = is.readByte();
					actors[i] =	 new Pickup(pickupType,x,y);
				}else{                        
					// Stored in the stream as height before width.
					int height	 = is.readInt();
					int width = is.readInt();
					int life   = is.readInt();
					byte pattern	= is.readByte();
					byte bulletSource = is.readByte();
					byte points	  = is.readByte();
					BulletPattern path = createPattern(x,y,pattern,bulletSource); /* faza nastavljanja premikanja enemije ali boss*/
					// Health from life and score from points; every enemy can hit the ship, by the
					// damage kept in the height slot.
					actors[i] = new Enemy(path,type,(byte)Enemy.STATE_USED,life,height,points);
					// Types 13 and above are bosses; if several exist, the last one read is kept.
					if(type >= 13){ // boss
						this.boss = (Enemy) actors[i];
					}
				}
			}
			// calculate pageCount
			pageCount = actorCount/10;
			// Ceiling division: 25 actors gives 3 pages of 10.
			if((actorCount % 10) != 0){
				pageCount++;
			}
			pageIndex = 0; // vedno skoci na prvo stran
			is.close();
			in.close();
		}
		catch(Exception e){
			// level is corrupt/not available
		}
	}

	private BulletPattern createPattern(int x,int y,byte pattern, byte bulletSource ){  
		BulletPattern result;  
		BulletEmitter bulletOrigin = null;        

		// izvor izstrelkov
		if(bulletSource == 4){       
			bulletOrigin =	new CombinedSource(
					new BulletEmitter(80,55,10,(byte) 0),
					new BulletEmitter(80,30,14,(byte) 1));      
		}
		else if(bulletSource == 10){
			bulletOrigin = null;

		}else if(bulletSource <= 1){
			bulletOrigin = new BulletEmitter(16,16,50,bulletSource);
		}else if(bulletSource != 2 && bulletSource != 3 && bulletSource != 5){
			bulletOrigin = new BulletEmitter(4,4,50,(byte) 2);
		}else{    
			bulletOrigin = new BulletEmitter(4,4,50,bulletSource);
		}
		// premikanje
		switch(pattern){
		case 0: // fixed
			result = new FixedPattern(x,y,0,y,bulletOrigin);
			break;
		case 1: // linear left
			// Using y as steps makes the enemy travel diagonally y steps and end at its given
			// start point.
			result = new LinearPattern(x,y,-1,1,y,bulletOrigin);
			break;
		case 2: // linear right
			result = new LinearPattern(x,y,1,1,y,bulletOrigin);
			break;
		case 3: // loop
			result = new LoopPattern(x,y,viewWidth - x,viewHeight/2,bulletOrigin);
			break;
		case 4: // wave
			result = new Oscillator(x,y,y,viewWidth - x,bulletOrigin);
			break;
		case 5: // fixed with offset
			result = new FixedPattern(x,y,1,y,bulletOrigin);
			break;
		default:
			result = new FixedPattern(x,y,0,y,bulletOrigin);
			break;
		}
		return result;
	}

	/*********************** DRAW MANAGEMENT ******************************/

	public void drawBackground(Graphics g){ // Background (parallax)
		if(Level.parity){
			bgY1++;
			bgY2++;
			// Two background copies stacked one view height apart wrap around to give continuous
			// scrolling, advancing one pixel every other frame.
			if(bgY1 > viewHeight){
				bgY1 = -viewHeight;
			}		
			if(bgY2 > viewHeight){
				bgY2 = -viewHeight;
			}	
		}        
		g.drawImage(Resources.background,0,bgY1,Graphics.LEFT | Graphics.TOP);
		g.drawImage(Resources.background,0,bgY2,Graphics.LEFT | Graphics.TOP);    
		Level.parity = !Level.parity; 
	}    
	public void drawActors(Graphics g){    
		Actor a;
		for(int i = 0; i < actorCount; i++){
			a = actors[i];
			if(a.isOnScreen()){
				a.draw(g);
			}
		}		
	}/*********************** DRAW MANAGEMENT ***************************/


	/*********************** UPDATE MANAGEMENT *************************/  
	public void updateAll(){
		for(int i = 0; i < actorCount; i++){
			actors[i].updatePhase();
		}
	}

	public void  updateVisible() {
		Actor a;
		for(int i = 0; i < actorCount; i++){
			a = actors[i];
			if(a.isOnScreen()){
				a.update();
			}
		}
	}
	/*********************** UPDATE MANAGEMENT *************************/ 

	public void resetActors(byte levelIndex){
		// Reset places the two background copies so one covers the view and the other sits just
		// above it.
		bgY1 = -viewHeight;
		bgY2 =	0;    
		for(int i = 0; i < actorCount; i++){
			Actor a = actors[i];
			a.reset();
			a.updatePhase();
		}
	}


	/*************************** ACCESSORS *************************************/

	public void setScrollY(int scrollY){
		// Actor keeps its own copy, so scroll must always be set through this method.
		Level.scrollY = scrollY;
		Actor.scrollOffset = scrollY;
	}
}
