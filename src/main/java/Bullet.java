/*
 * Projectile that moves by a fixed step each tick. The constructors set speed, damage, lifetime
 * and image either from a type code or from arguments. update advances the position and age, and
 * once age reaches lifetime it removes the bullet from both GameCanvas.playerBullets and
 * GameCanvas.enemyBullets. draw turns map y into screen y with Level.scrollY, and the images are
 * static and loaded once when the class initializes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Izstrelek
 */
public class Bullet{
	public int x, y;		// lokacija
	protected int dx, dy;	// premik
	public int width, height; //dimenzije
	protected int age;		// starost v krogih
	protected int lifetime; // zivljenjska doba v krogih
	public int damage;	// to be subtracted from health
	protected Image image;
	public int type = 0;

	protected static Image bulletImage,fireballImage;
	public static Image laserGreenImage,laserYellowImage;
	protected static Image plasmaUpImage,plasmaDownImage;

	static{
		// An IOException is swallowed, leaving the image that failed and every later one in this
		// block null.
		try{
			bulletImage = Image.createImage("/bullet.png");
			fireballImage	= Image.createImage("/fireball.png");      

			laserGreenImage	 = Image.createImage("/laser-green.png");  
			laserYellowImage = Image.createImage("/laser-yellow.png");
			plasmaUpImage		 = Image.createImage("/plasma-up.png");
			plasmaDownImage	 = Image.createImage("/plasma-down.png");
		}
		catch(IOException e){
		}
	}
	// tipi orozij
	public Bullet(int x, int y, int type){
		this.x = x;
		this.y = y;

		// Only codes 0 to 2 are handled here; any other code leaves motion, damage, lifetime and
		// image at their defaults.
		switch(type){

		case 0: // bullet
			dx		= 0;
			dy		= -8;
			damage = 5; 
			lifetime = 22; 
			image = bulletImage;
			width  = bulletImage.getWidth();
			height = bulletImage.getHeight(); 
			break;
		case 1: // plasma
			dx		= 0;
			dy		= -11;
			damage = 20; 
			lifetime = 20; 
			// dy was just set to -11, so this always picks plasmaUpImage.
			image = dy < 0 ? plasmaUpImage : plasmaDownImage;
			width  = image.getWidth();
			height = image.getHeight();
			break;            
		case 2: // laser
			dx		= 0;
			dy		= -18;
			damage = 10; 
			lifetime = 20; 
			image = laserYellowImage;
			width  = laserYellowImage.getWidth();
			height = laserYellowImage.getHeight(); 
			break;
		}    
		age = 0;       
		this.type = type;
	}

	/**
	 * Fixed damage 10 and lifetime 50, type recorded as 2; age keeps its default of 0.
	 */
	public Bullet(Image image, int x, int y, int dx, int dy){  
		this.x = x;
		this.y = y;
		this.dx	= dx;
		this.dy	= dy;
		damage = 10; 
		lifetime = 50; 
		this.image = image;
		width  = image.getWidth();
		height = image.getHeight();        
		type = 2;
	}

	protected Bullet(int x, int y, int dx, int dy, int type){
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;

		// Handles codes 0, 1 and 3; motion comes from the arguments, so plasma chooses its image
		// by the sign of dy.
		switch(type){
		case 0: // bullet
			damage = 5;
			lifetime = 50;
			image		 = bulletImage;
			width		 = bulletImage.getWidth();
			height	 = bulletImage.getHeight();        
			break;
		case 1: // plasma
			damage = 20;
			lifetime = 50;
			image			= dy < 0 ? plasmaUpImage : plasmaDownImage;
			width			= image.getWidth();
			height		= image.getHeight();
			break;
		case 3: // fireball
			damage = 5;
			lifetime = 12;
			image			= fireballImage;
			width  		= fireballImage.getWidth();
			height 		= fireballImage.getHeight();  
			break;
		}   
		age = 0;
		this.type = type;    
	}

	public boolean intersects(int x2, int y2, int w2, int h2){
		// Strict comparisons, so rectangles that only share an edge (for example x2 + w2 == x) do
		// not intersect.
		return (x2 + w2 > x)&&(y2 + h2 > y)&&(x2 < x + width)&&(y2 < y + height);
	}

	// update
	public void update(){
		x += dx;
		y += dy;
		age++;
		// Example: type 0 moves -8 per tick for 22 ticks, 176 pixels up, then is removed; removing
		// from both vectors covers whichever one holds it.
		if(age >= lifetime){
			GameCanvas.playerBullets.removeElement(this);
			GameCanvas.enemyBullets.removeElement(this);
		}
	}
	// draw
	public void draw(Graphics g){
		// Bullets live in map coordinates; subtracting scrollY gives the screen position.
		g.drawImage(image,x,y - Level.scrollY,Graphics.LEFT | Graphics.TOP);
	} 
}
