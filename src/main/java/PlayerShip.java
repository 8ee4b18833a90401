/*
 * Player ship. reset centres it at the bottom of the map, and the start and stop methods record
 * held directions that update reads each tick to move it inside the screen and the scrolled view.
 * update also runs the post-hit blink timer and the explosion timer. fire adds Bullets to
 * GameCanvas.playerBullets according to the weapon mode and spends ammo. When health reaches zero
 * the alternate explosion plays, and GameCanvas.gameOver is set once that animation ends.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Igralec, vrsta plovila
 */
class PlayerShip{
	/**
	 * Horizontal and vertical states share NONE = 0, so a new ship starts idle on both axes.
	 */
	private static final int LEFT	= -1;
	private static final int RIGHT	=	1;
	private static final int NONE		=	0;
	private static final int UP			= -2;
	private static final int DOWN 		=	2;

	// weapon modes
	public static final int MODE_FRONT 			= 0; // front
	public static final int MODE_DUAL 			= 1;  // front  rockets
	public static final int MODE_LOW 				= 2; // low power plasma
	public static final int MODE_DUAL_LOW 	= 3;  // dual low power
	public static final int MODE_SIDE 			= 4; // side
	public static final int MODE_DUAL_SIDE	= 5; // side front combination

	public int x, y;			// lokacije
	public int width, height;

	private int spriteOffsetX, spriteOffsetY;	// offset animacija in sprajtov    
	private int frame;								// kader za sprajte
	private Sprite sprite;							// sprite za plovilo
	private Sprite explosionAnim;						
	private int horizontalState;					// stanja za premikanje levo, desno
	private int verticalState;						// gor dol

	private int weaponType;	
	public int ammo;	// streli	 
	private int maxAmmo;
	public int health; // zivljenje plovila

	/**
	 * Caps heal and scales the health bar in drawHud.
	 */
	private int maxHealth = 200;

	private int screenWidth, screenHeight;		// Razsezi ekrana

	public int speed;	// hitrost
	public int points; // Score

	/**
	 * -1 means not blinking; 0 to 29 counts the blink after a surviving hit, during which damage
	 * is ignored.
	 */
	private int blinkTimer; 	// timer utripanja po udarcu
	/**
	 * -1 means no explosion; otherwise it is the explosion frame being drawn.
	 */
	private int explodeTimer; // timer eksplozije

	public PlayerShip(int width, int height){     
		this.screenWidth  = width;
		this.screenHeight = height;
		sprite = Resources.playerSprite;
		this.width  = sprite.getFrameWidth();
		this.height = sprite.getFrameHeight();
		speed = 1;
		points = 20;
		explosionAnim = Resources.explosionSprite;		   	
		reset();
	}

	public boolean intersects(int x2, int y2, int w2, int h2){
		return (x2 + w2 > x)&&(y2 + h2 > y)&&(x2 < x + width)&&(y2 < y + height);
	}

	public void damage(int hurt){
		// Hits are ignored while blinking or already dead.
		if(blinkTimer == -1 && health > 0){
			health -= hurt;
			explodeTimer = 0;
			// Centres the explosion on the ship.
			spriteOffsetX = width/2;
			spriteOffsetY = height/2;
			// Only a hit the ship survives starts the blink.
			if(health <= 0) die(); else blinkTimer = 0;			  
		}
	}
	public void damageAt(int hurt,int x, int y){
		if(blinkTimer == -1 && health > 0){
			health -= hurt;
			explodeTimer = 0;
			// Places the explosion at the impact point relative to the ship. Unlike damage, this
			// does not start the blink, so a hit on the next tick still counts.
			spriteOffsetX = x - this.x;
			spriteOffsetY = y - this.y;
			if(health <= 0) die();
		}
	}
	private void die(){
		// Death switches to the alternate explosion; update() sets GameCanvas.gameOver only when this
		// animation finishes.
		explosionAnim = Resources.explosionSpriteAlt;
		spriteOffsetX = width/2;
		spriteOffsetY = height/2;
	}
	public boolean isDead(){
		return health <= 0;
	}
	public void heal (int health){
		// Example: health 190 healed by 30 is capped to 200.
		this.health += health;
		if(this.health > maxHealth){
			this.health = maxHealth;
		}
	}
	// vrni tocke 0 ce se utripa 
	public int getPoints(){
		// A negative blinkTimer means no recent hit.
		if(blinkTimer < 0) return points;
		else return 0;
	}
	public void update(){     
		// premikanje
		switch(horizontalState){
		case LEFT:
			moveLeft();
			break;
		case RIGHT:
			moveRight();
			break;
		}

		switch(verticalState){        
		case UP:
			moveUp();
			break;
		case NONE:
			// With no vertical input the ship drifts up one pixel per tick while scrollY is above
			// 6.
			if(Level.scrollY > 6) y--; // Plovi naprej tudi ko se ne premikas
			break;
		case DOWN:
			moveDown();
			break;
		}  

		// utripaj
		if(blinkTimer >= 0){
			blinkTimer++;
			// The blink lasts 30 ticks, after which hits land again.
			if( blinkTimer >= 30){
				blinkTimer = -1;	
			}
		}  
		if(explodeTimer >= 0){
			explodeTimer++;
			// The explosion runs through every frame of the current animation; the game-over flag
			// waits for the last frame.
			if(explodeTimer >= explosionAnim.frameCount){
				explodeTimer = -1;
				if(health <= 0) GameCanvas.gameOver = true;
			}
		}  
	}

	public void startLeft(){    
		horizontalState = LEFT;
		// Frame 1 is the left-leaning sprite, 2 the right-leaning one and 0 neutral.
		frame = 1;
	} 
	public void startRight(){
		horizontalState = RIGHT;
		frame = 2;
	}
	public void startUp(){
		verticalState = UP;
	}
	public void startDown(){
		verticalState = DOWN;
	}
	public void stopLeft(){    
		// Clears only if this direction is still active, so releasing left after pressing right
		// keeps the ship moving right.
		if(horizontalState == LEFT){
			horizontalState = NONE;
			frame = 0;
		}
	}    
	public void stopRight(){
		if(horizontalState == RIGHT){
			horizontalState = NONE;
			frame = 0;
		}
	}
	public void stopUp(){
		if(verticalState == UP){
			verticalState = NONE;
		}
	}
	public void stopDown(){
		if(verticalState == DOWN){
			verticalState = NONE;
		}
	} 
	private void moveLeft(){    
		x -= 2;
		if(x < 1) x = 1;
	} 
	private void moveRight(){    
		x += 2;
		// Keeps x between 1 and screenWidth - width - 1.
		if(x + width > screenWidth - 1) x = screenWidth - width - 1;
	}
	private void moveUp(){    
		y -= 3;
		// Up moves 3 pixels against 2 for down, and the top clamp is relative to the scrolled
		// view.
		if(y < Level.scrollY){
			y = Level.scrollY + 1;
		}
	}
	private void moveDown(){    
		y += 2;
		// Example: scrollY 100, screenHeight 208 and height 20 put the lowest allowed y at 287.
		if(y + height > Level.scrollY + screenHeight - 1){
			y = Level.scrollY + screenHeight - height - 1;
		}
	} 
	public void reset(){
		frame = 0;       
		x = (screenWidth - width) / 2;    
		// Depends on Level.mapHeight, so the level must be loaded before reset for the ship to
		// start at its bottom.
		y = Level.mapHeight - height;
		horizontalState = NONE;
		verticalState = NONE;
		setWeapon(MODE_FRONT);    
		health  = maxHealth;
		blinkTimer = -1;
		explodeTimer = -1;    
		explosionAnim = Resources.explosionSprite;
		spriteOffsetX = -1;
		spriteOffsetY = -1;
	} 
	public void setWeapon(int mode){
		weaponType = mode;
		// An unknown mode keeps the previous maxAmmo; every call refills ammo to the maximum.
		switch(weaponType){
		case MODE_FRONT:
			maxAmmo = 100;
			break;
		case MODE_DUAL:
			maxAmmo = 200;
			break;
		case  MODE_LOW:
			maxAmmo = 20;
			break;
		case MODE_DUAL_LOW:
			maxAmmo = 10;
			break;
		case MODE_SIDE:
			maxAmmo = 40;
			break;
		case MODE_DUAL_SIDE:
			maxAmmo = 20;
			break;
		}  
		ammo = maxAmmo;      
	} 

	/**
	 * Dual modes check ammo before each of their two shots, so with 1 ammo left only the left shot
	 * fires.
	 */
	public void fire(){
		switch(weaponType){
		case MODE_FRONT:
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 15,y, 0));
				ammo--;
			}
			break;
		case MODE_DUAL:
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 6,y + 4, 0)); // izstreli
				ammo--;
			}
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 24,y + 4, 0)); // izstreli
				ammo--;
			}
			break;
		case  MODE_LOW:
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 5,y, 1));
				ammo--;
			}
			break;
		case MODE_DUAL_LOW:
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 8,y + 4, 1));
				ammo--;
			}
			if(ammo > 0){ 	
				GameCanvas.playerBullets.addElement(new Bullet(x + 22,y + 4, 1));
				ammo--;
			}
			break;
		case MODE_SIDE:
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 6,y, 2));
				ammo--;
			}
			break;
		case MODE_DUAL_SIDE:
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 6,y + 4, 2));
				ammo--;
			}
			if(ammo > 0){ 
				GameCanvas.playerBullets.addElement(new Bullet(x + 24,y + 4, 2));
				ammo--;
			} 
			break;
		}
	}

	//DRAW
	public void draw(Graphics g){       
		// At -1, -1 % 3 is -1 so the ship is drawn; during the blink it is hidden on ticks 0, 3, 6
		// and so on, which makes it flicker.
		if(blinkTimer % 3 != 0 && health > 0){
			sprite.drawFrame(frame,x,y - Level.scrollY,g);
		}
		if(explodeTimer > -1){
			// The explosion frame is centred on the offset point, then shifted to screen
			// coordinates.
			explosionAnim.drawFrame(explodeTimer,x + spriteOffsetX - explosionAnim.getFrameWidth()/2,y + spriteOffsetY - explosionAnim.getFrameHeight()/2 - Level.scrollY,g);
		}    
	}

	public void drawHud(Graphics g){
		// health bar
		int width = health * (screenWidth - 4) / maxHealth;
		g.setColor(0xf7,0xef,0x00);
		g.fillRect(2,2,width,3);
		// ammo info
		width = ammo * (screenWidth - 4) / maxAmmo;
		g.setColor(0x00,0xe7,0xe7);
		g.fillRect(2,6,width,3);
	}   
}
