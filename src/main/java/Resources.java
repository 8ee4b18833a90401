/*
 * Static store for the game's sprites, background image, tone sounds and user-interface text.
 * loadResources fills the sprites first, then the background and sounds, and must run before code
 * such as the PlayerShip constructor reads playerSprite. playSound stops whatever sound it last
 * started before playing the new one, and remembers the new index so the next call can stop it.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Razred kjer se nalagajo resources
 */
public class Resources{

	// enemy & explosions
	public static Sprite explosionSprite,explosionSpriteAlt,playerSprite;
	/**
	 * Slots 0 to 16 are each filled by loadResources.
	 */
	public static Sprite enemySprites[] = new Sprite[17];
	public static Image  background;
	public static Sprite powerupSprite;
	/**
	 * playSound itself does not read this flag.
	 */
	public static boolean soundEnabled = true;
	/**
	 * The SOUND_ constants index the sounds array.
	 */
	public static final byte SOUND_GUN 		 = 0;
	public static final byte SOUND_ENEMY_CRASH = 1;
	public static final byte SOUND_ME_HIT = 2;
	public static final byte SOUND_BOSS = 3;
	public static final byte SOUND_GOODIE	 = 4;
	public static Sound[] sounds = new Sound[5];
	/**
	 * -1 means no sound has been started.
	 */
	public static byte currentSound = -1;

	// strings
	public static String gameOverText			= "Game Over";
	/**
	 * The text fields are not final, so they can be reassigned at run time.
	 */
	public static String levelCompleteText = "Fine livello";    	
	public static String loadingText      = "Caricamento ...";
	public static String topScoreText  = "Top Score";
	public static String hiscoresText = "Hiscores";
	public static String noHiscoreText = "Nessun hiscore!";
	public static String yourScoreText = "Tuo punteggio ... ";
	public static String playText   = "Gioca";
	public static String exitText	= "Esci";
	public static String helpText	= "Aiuto";
	public static String saveText       = "Salva";
	public static String continueText   = "Continua";
	public static String cancelText     = "Annulla";
	public static String infoText     = "Info";
	public static String nameLabelText  = "Nome: ";
	public static String scoreLabelText = "Score: ";
	/**
	 * Lines of the help text are separated by \n.
	 */
	public static String controlsHelpText	= "Usa tasto multifunzione o i tasti 2,4,6 e 8 per muoverti e 5 per sparare.\n# - suoni on/off\nSoftkey1 o * -pausa \nSoftkey 2 - vai al menu";
	public static String aboutText		= "Axion\n(c) 2002 Example Games\nwww.games.example";
	public static String licenseInfoText				= "License Info";
	public static String licenseExpiredText     = "Licenza scaduta. rieffettuare il download.";

	public static void loadResources(){
		explosionSprite = new Sprite("/ex-0.png",6);
		explosionSpriteAlt = new Sprite("/ex-1.png",8);
		// The player sprite is built with 3, matching frames 0 to 2 that PlayerShip draws.
		playerSprite	= new Sprite("/player.png",3);
		powerupSprite = new Sprite("/powerup.png",6); 

		enemySprites[0]  = new Sprite("/zvezda.png",1);
		enemySprites[1]  = new Sprite("/cannon.png",2);
		enemySprites[2]  = new Sprite("/emy1.png",1);
		enemySprites[3]  = new Sprite("/emy2.png",1);
		enemySprites[4]  = new Sprite("/emy3.png",1);
		enemySprites[5]  = new Sprite("/emy4.png",1);
		enemySprites[6]  = new Sprite("/emy5.png",1);
		enemySprites[7]  = new Sprite("/emy6.png",1);
		enemySprites[8]  = new Sprite("/emy7.png",1);
		enemySprites[9]  = new Sprite("/emy8.png",1);
		enemySprites[10] = new Sprite("/emy9.png",1);
		enemySprites[11] = new Sprite("/emy10.png",1);
		enemySprites[12] = new Sprite("/oss1.png",1);
		enemySprites[13] = new Sprite("/oss2.png",1);
		enemySprites[14] = new Sprite("/oss3.png",1);
		enemySprites[15] = new Sprite("/oss4.png",1);
		enemySprites[16] = new Sprite("/oss5.png",1);

		// bg
		try{
			background = Image.createImage("/bg.png"); 
			// This object only supplies a Class for getResourceAsStream; the paths start with "/",
			// so they resolve from the root whatever the class.
			Object obj = new Object();
			InputStream fis;
			byte[] data; 

			fis = obj.getClass().getResourceAsStream("/gun.ott"); 
			// Each sound has its own buffer size and is filled by a single read call.
			data	= new byte[32]; 
			fis.read(data); 
			fis.close();          
			// The bytes are handed to the Sound class as tone format.
			sounds[SOUND_GUN] = new Sound(data,Sound.FORMAT_TONE); 

			fis = obj.getClass().getResourceAsStream("/boss.ott"); 
			data	= new byte[30]; 
			fis.read(data); 
			fis.close();          
			sounds[SOUND_BOSS] = new Sound(data,Sound.FORMAT_TONE); 

			fis = obj.getClass().getResourceAsStream("/enemyCrash.ott"); 
			data	= new byte[18]; 
			fis.read(data); 
			fis.close();          
			sounds[SOUND_ENEMY_CRASH] = new Sound(data,Sound.FORMAT_TONE); 

			fis = obj.getClass().getResourceAsStream("/meHit.ott"); 
			data	= new byte[17]; 
			fis.read(data); 
			fis.close();          
			sounds[SOUND_ME_HIT] = new Sound(data,Sound.FORMAT_TONE);

			fis = obj.getClass().getResourceAsStream("/goodie.ott"); 
			data	= new byte[16]; 
			fis.read(data); 
			fis.close();          
			sounds[SOUND_GOODIE] = new Sound(data,Sound.FORMAT_TONE);
		}
		catch(Exception e){
			// Any exception ends loading, so every sound after the one that failed stays null.
			return;
		}   
	} 

	public static void playSound(byte sound){
		if(currentSound > -1){
			// Stops the previous sound so that two sounds never overlap.
			sounds[currentSound].stop(); // prekini predhodni zvok
		}
		// An index of -1 or out of range only stops the current sound and is recorded as current.
		if(sound > -1 && sound < sounds.length){
			sounds[sound].play(1);
		}
		currentSound = sound;
	}

}
