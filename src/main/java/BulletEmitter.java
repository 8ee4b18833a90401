/**
 * Spawns bullets from a source whose position comes from an optional BulletPattern evaluated at
 * the given step, with the bullet layout chosen by patternType. One counter throttles firing: each
 * call that does not fire increments it, and the call where it equals interval builds the bullets
 * and resets it to zero. getSpawns is the BulletSource entry point and forwards to emit, which
 * returns null when nothing is spawned.
 */
public class BulletEmitter implements BulletSource {
   protected BulletPattern path;
   protected BulletEmitter parent;
   private int interval;
   private int offsetX;
   private int offsetY;
   private int counter = 0;
   public byte patternType = 0;
   
   private int velocityX;
   private int velocityY;

   private int phase;

   //for laser
   public BulletEmitter(int phase, int interval){
      this.phase = phase;
      this.interval = interval;
      this.patternType = 3;
   }

   public BulletEmitter(int x, int y, int interval, byte type){
      this(null, null);
      // Types 0 and 1 (and negative bytes) read x and y as spawn offsets; higher types read them
      // as bullet velocity instead.
      if (type <=1)
      {
         this.offsetX = x;
         this.offsetY = y;
         this.interval = interval;
         this.patternType = type;
      }
      else if (type >1)
      {
         this.velocityX = x;
         this.velocityY = y;
         this.interval = interval;
         this.patternType = type;
      }
   }

   protected BulletEmitter(BulletPattern path, BulletEmitter parent) {
      setPath(path);
      this.parent = parent;
   }

   protected BulletEmitter(BulletEmitter parent) {
      this(null, parent);
   }

   protected BulletEmitter() {
      this(null, null);
   }

   public void setPath(BulletPattern path) {
      this.path = path;
   }

   /**
    * Falls back to 0 without a path, so bullets then appear at their offsets alone.
    */
   public int getX(int step) {
      if (path != null) {
         return path.xAt(step);
      }

      return 0;
   }

   public int getY(int step) {
      if (path != null) {
         return path.yAt(step);
      }

      return 0;
   }

   public Bullet[] getSpawns(int step) {
      return emit(step);
   }

   public Bullet[] emit(int step) {
      // With interval 3, calls with counter 0, 1 and 2 return null, and the fourth call fires, so
      // a burst comes every interval+1 calls.
      if (patternType == 0)
      {
         if (counter == interval) {
            Bullet[] bullets = new Bullet[1];
            bullets[0] = new Bullet(getX(step) + this.offsetX, getY(step) + this.offsetY, 0, 3, 1);
            counter = 0;
            return bullets;
         } 
         else
         {
         counter++;
         return null;
         }
      }
      else if (patternType == 1)
      {
         // The full-interval check comes first, so with interval 0 both tests match and only the
         // axis burst is fired.
         if (counter == interval)
         {
            int x = getX(step) + this.offsetX;
            int y = getY(step) + this.offsetY;
            Bullet[] bullets = new Bullet[4];
            bullets[0] = new Bullet(x,y, 0, -5, 3);
            bullets[1] = new Bullet(x,y, 0, 5, 3);
            bullets[2] = new Bullet(x,y, -5, 0, 3);
            bullets[3] = new Bullet(x,y, 5, 0, 3);
            counter = 0;
            return bullets;
         }
         else if (counter == interval/2)
         {
            int x = getX(step) + this.offsetX;
            int y = getY(step) + this.offsetY;
            Bullet[] bullets = new Bullet[4];
            bullets[0] = new Bullet(x,y, 4, 4, 3);
            bullets[1] = new Bullet(x,y, -4, 4, 3);
            bullets[2] = new Bullet(x,y, 4, -4, 3);
            bullets[3] = new Bullet(x,y, -4, -4, 3);
            counter++;
            return bullets;
         }
         else
         {
            counter++;
            return null;
         }
      }
      else if (patternType == 2)
      {
         if  (counter == interval)
         {
            Bullet[] bullets = new Bullet[1];
            // Uses a fixed offset of 14 on both axes instead of the stored offsets, which stay
            // zero for this type.
            bullets[0] = new Bullet(getX(step)+14, getY(step)+14, velocityX, velocityY, 3);
            counter = 0;
            return bullets;
         } 
         else
         {
            counter++;
            return null;
         }
      }
      else if (patternType == 3)
      {
         if (counter == interval)
         {
            Bullet[] bullets = new Bullet[2];
            // Two parallel shots, 10 apart horizontally, start 30 below the source position.
            bullets[0] = new Bullet(Bullet.laserGreenImage, getX(step)+9, getY(step)+30, 0, 4);
            bullets[1] = new Bullet(Bullet.laserGreenImage, getX(step)+19, getY(step)+30, 0, 4);
            counter = 0;
            return bullets;
         }
         else
         {
            counter++;
            return null;
         }
      }
      else if (patternType == 5)
      {
      if (counter == interval) {
            Bullet[] bullets = new Bullet[2];
            bullets[0] = new Bullet(getX(step) + this.offsetX + 12, getY(step) + this.offsetY+20, 0, 3, 1);
            bullets[1] = new Bullet(getX(step) + this.offsetX + 38, getY(step) + this.offsetY+20, 0, 3, 1);
            counter = 0;
            return bullets;
         } 
         else
         {
         counter++;
         return null;
         }
      }
      // Any other type returns null without advancing the counter.
      return null;
   }
}
