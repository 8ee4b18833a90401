/*
 * Full-screen game canvas driven by a single GameLoop thread. Each pass scrolls the level by one,
 * updates actors, bullets and the ship, resolves collisions, renders into an offscreen buffer and
 * repaints. Static fields (arena, ship, bullet lists, level, gameOver) hold state shared with the
 * other classes. park sets a waiting flag, and the loop blocks on its own monitor at the start of
 * its next pass until wake notifies it. A boss kill sets paused, which shows level-complete and
 * loads the next level, while game over leads to the score form.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas {
	/**
	 * Minimum length of one loop pass, in milliseconds.
	 */
	public static int speedLimit = 100;
	public static Axion game;
	public static Level arena;
	/**
	 * Level to load next; nextLevel increments it after loading, so during play it is one past the
	 * current level.
	 */
	public static byte level = 1;

	private static final byte maxLevel = 10;
	public static PlayerShip ship;

	public static Vector playerBullets;
	public static Vector enemyBullets;

	public static int screenWidth;
	public static int screenHeight;

	public int score;
	public static boolean gameOver;

	private boolean paused;
	private Font font;

	private Image buffer;
	private Graphics bufferGraphics;

	private GameLoop loop;

	public GameCanvas(Axion _game) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		game = _game;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Each frame is rendered into this buffer, and paint only adds status text and copies it
		// to the screen.
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		playerBullets = new Vector(20);
		enemyBullets = new Vector(20);
		arena = new Level(screenWidth, screenHeight);
		ship = new PlayerShip(screenWidth, screenHeight);
		// One loop thread lives for the whole app; it is parked before it starts and woken by
		// nextLevel.
		loop = new GameLoop(this);
		loop.waiting = true;
		loop.start();
	}

	protected synchronized void paint(Graphics g) {
		bufferGraphics.setFont(font);

		if (gameOver)
			bufferGraphics.drawString(Resources.gameOverText, 42, 80, Graphics.TOP | Graphics.LEFT);
		else if (paused) {
			bufferGraphics.drawString(Resources.levelCompleteText, 32, 70, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawString(Resources.loadingText, 20, 90, Graphics.TOP | Graphics.LEFT);
		}

		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Synchronized with paint, so a frame being drawn is not copied half-finished. Items drawn
	 * later cover earlier ones, so the ship, HUD and score sit on top.
	 */
	private synchronized void renderAll() {
		arena.drawBackground(bufferGraphics);
		arena.drawActors (bufferGraphics);

		for (int i = 0; i < playerBullets.size(); i++)
			((Bullet) playerBullets.elementAt(i)).draw(bufferGraphics);

		for (int i = 0; i < enemyBullets.size(); i++)
			((Bullet) enemyBullets.elementAt(i)).draw(bufferGraphics);

		ship.draw(bufferGraphics);
		ship.drawHud(bufferGraphics);
		drawScore(bufferGraphics);
	}

	private void drawScore(Graphics g) {
		g.setColor(0xFF8C00);
		g.drawString(String.valueOf(score), screenWidth - 3, 12,
			Graphics.TOP | Graphics.RIGHT);
	}

	private void updateWorld() {
		for (int i = 0; i < playerBullets.size(); i++)
			((Bullet) playerBullets.elementAt(i)).update();

		for (int i = 0; i < enemyBullets.size(); i++)
			((Bullet) enemyBullets.elementAt(i)).update();

		arena.updateVisible();
		ship.update();
	}

	/**
	 * playerBullets are tested against enemy actors, and enemyBullets, spawned by enemies, against
	 * the player.
	 */
	private void handleCollisions() {
		Bullet first = null;
		Bullet tmp = null;
		Bullet prev = null;
		Actor actor = null;
		Enemy enemy = null;

		for (int i = 0; i < arena.actorCount; i++) {
			actor = arena.actors[i];
			// Actors that are dead or not in play are skipped. Every actor that is not a Pickup is
			// treated as an Enemy.
			if (actor.dead || !actor.isOnScreen())
				continue;

			if (!(actor instanceof Pickup)) {
				enemy = (Enemy) actor;

				for (int j = 0; j < playerBullets.size(); j++) {
					Bullet b = (Bullet) playerBullets.elementAt(j);

					if (b.intersects(enemy.x, enemy.y, enemy.width, enemy.height)) {
						if (Resources.soundEnabled)
							Resources.playSound(Resources.SOUND_ENEMY_CRASH);

						playerBullets.removeElement(b);
						// Removing b shifts the later bullets down one place, so the same index is
						// checked again.
						j--;
						enemy.takeDamage(b.damage);
					}
				}

				// A ram only counts when enemy.state equals ship.speed. The ship's points, if
				// positive, damage the enemy, and the enemy's priority value is the damage dealt
				// to the ship.
				if (!enemy.isDead() && enemy.state == ship.speed &&
						ship.intersects(enemy.x, enemy.y, enemy.width, enemy.height)) {
					if (ship.getPoints() > 0)
						enemy.takeDamage(ship.getPoints());

					ship.damage(enemy.priority);

					if (Resources.soundEnabled)
						Resources.playSound(Resources.SOUND_ENEMY_CRASH);
				}

				// isDead sets dead, so later passes skip this enemy and its score is added only
				// once.
				if (enemy.isDead()) {
					score += enemy.scoreValue;
					// Killing the boss ends the level. paused sends the loop to the level-complete
					// path, and gameOver is also set if the ship died in the same pass.
					if (enemy == arena.boss) {
						gameOver = ship.isDead();
						paused = true;
					}
				}
			} else if (ship.intersects(actor.x, actor.y, actor.width, actor.height)) {
				if (Resources.soundEnabled)
					Resources.playSound(Resources.SOUND_GOODIE);

				if (((Pickup) actor).kind == Pickup.KIND_HEALTH)
					ship.heal(100);
				else
					ship.setWeapon(((Pickup) actor).kind);

				// Marking the pickup dead makes later passes skip it, so it is collected once.
				actor.dead = true;
			}
		}

		for (int i = 0; i < enemyBullets.size(); i++) {
			Bullet b = (Bullet) enemyBullets.elementAt(i);

			if (b.intersects(ship.x, ship.y, ship.width, ship.height)) {
				if (Resources.soundEnabled)
					Resources.playSound(Resources.SOUND_ME_HIT);

				enemyBullets.removeElement(b);
				// Same index step as for player bullets after a removal.
				i--;
				ship.damageAt(b.damage, b.x, b.y);
			}
		}
	}

	public void startGame() {
		nextLevel();
	}

	public void exitToIntro() {
		pause();
		game.showIntro();
	}

	public void pause() {
		loop.park();
	}

	public void resume() {
		loop.wake();
	}

	public void nextLevel() {
		// Parks the loop while bullets, level, actors and ship are rebuilt, and wakes it at the
		// end. Past maxLevel, only gameOver is set, and the loop then goes to the score screen.
		loop.park();
		if (level > maxLevel)
			gameOver = true;
		else {
			playerBullets.setSize(0);
			enemyBullets.setSize(0);
			arena.loadLevel(level);
			arena.resetActors(level);
			ship.reset();
			gameOver = false;
			paused = false;
		}
		// Incremented on both paths, so level always points to the next level to load.
		level++;
		loop.wake();
	}

	protected void keyPressed(int keyCode) {
		// Input is ignored on the level-complete and game-over screens.
		if (gameOver || paused)
			return;

		switch (keyCode) {
			case Canvas.KEY_NUM4:
			// Each action accepts a keypad digit or a negative device key code.
			case -3:
				ship.startLeft();
				break;
			case Canvas.KEY_NUM6:
			case -4:
				ship.startRight();
				break;
			case Canvas.KEY_NUM2:
			case -1:
				ship.startUp();
				break;
			case Canvas.KEY_NUM8:
			case -2:
				ship.startDown();
				break;
			case Canvas.KEY_STAR:
			case -6:
				// The star key toggles pause based on the loop's own waiting flag.
				if (loop.waiting)
					resume();
				else
					pause();
				break;
			case Canvas.KEY_POUND:
				Resources.soundEnabled = !Resources.soundEnabled;
				break;
			case -7:
				exitToIntro();
				break;
			case -5:
			case Canvas.KEY_NUM5:
				ship.fire();
				break;
		}
	}

	protected void keyReleased(int keyCode) {
		if (gameOver || paused)
			return;

		switch (keyCode) {
			case Canvas.KEY_NUM4:
			case -3:
				ship.stopLeft();
				break;
			case Canvas.KEY_NUM6:
			case -4:
				ship.stopRight();
				break;
			case Canvas.KEY_NUM2:
			case -1:
				ship.stopUp();
				break;
			case Canvas.KEY_NUM8:
			case -2:
				ship.stopDown();
				break;
		}
	}

	static class GameLoop extends Thread {
		private final GameCanvas canvas;
		/**
		 * When true, the loop blocks at the start of its next pass. park and wake change it under
		 * the loop's monitor.
		 */
		boolean waiting;

		GameLoop(GameCanvas c) {
			canvas = c;
		}

		public void run() {
			do {
				long passStart = System.currentTimeMillis();
				// Game-over path: wait while parked, draw the final frame, park, pause 2 seconds,
				// then show a ScoreForm. A qualifying score gets the name-entry form (focus 0),
				// and any other score gets the table (focus 1). Because the loop parked itself,
				// its next pass waits until a new game wakes it.
				if (gameOver) {
					synchronized (this) {
						if (waiting)
							try {
								wait();
							} catch (InterruptedException ie) {}
					}
					if (gameOver) {
						canvas.renderAll();
						canvas.loop.park();
						try {
							Thread.sleep(2000L);
						} catch (Exception _ex) {}

						ScoreForm s = null;
						if (ScoreForm.qualifies(canvas.score)) {
							s = new ScoreForm(game, game.intro, Resources.topScoreText, 0,
									canvas.score);
						} else {
							s = new ScoreForm(game, game.intro, Resources.gameOverText, 1,
									canvas.score);
						}
						GameCanvas.game.display.setCurrent(s);
					}
				} else {
					synchronized (this) {
						if (waiting) {
							try {
								wait();
							} catch (InterruptedException _ex) {}
						}
					}

					if (!canvas.paused) {
						// scrollY falls by one each pass while it is 0 or more. After it goes
						// negative, an empty ammo count switches the weapon back to MODE_FRONT.
						if (Level.scrollY >= 0)
							GameCanvas.arena.setScrollY(Level.scrollY - 1);
						else if (GameCanvas.ship.ammo == 0)
							ship.setWeapon(PlayerShip.MODE_FRONT);

						arena.updateAll();
						canvas.updateWorld();
						canvas.handleCollisions();
						canvas.renderAll();
					} else {
						// Level complete: draw, park, pause 2 seconds, then nextLevel rebuilds the
						// level and wakes the loop again.
						canvas.renderAll();
						canvas.loop.park();
						try {
							Thread.sleep(2000L);
						} catch (Exception _ex) {}

						canvas.nextLevel();
					}
					canvas.repaint();
					// Forces paint to run now, so the buffer is copied before the next pass draws
					// over it.
					canvas.serviceRepaints();
				}
				// Each pass takes at least speedLimit ms; a longer one is not slowed further.
				long rest = speedLimit - (System.currentTimeMillis() - passStart);
				if (rest > 0)
					try {
						Thread.sleep(rest);
					} catch (InterruptedException _ex) {}
			} while (true);
		}

		public synchronized void wake() {
			waiting = false;
			// Only the single loop thread waits on this monitor, so notify releases it from
			// wait().
			notify();
		}

		public synchronized void park() {
			waiting = true;
		}
	}
}
