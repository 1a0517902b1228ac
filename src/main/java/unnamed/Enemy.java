package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy. Its type's 26-byte header: [0] health, [1] shot tile, [2] death effect, [3] shot
 * damage, [4] ticks between shots (0 never fires), [5] shot speed, [6..21] the movement script,
 * four ScriptRunner steps of 4 bytes of which the wave's frame picks the first, [23] score, [25]
 * non-zero for eight direction frames and no body contact.
 */
public final class Enemy {
	
	/**
	 * Ticks before any enemy may fire, shared by all enemies.
	 */
	public static int spawnDelay = 0;
	
	public boolean alive = false;
	public boolean dropsItem = false;
	public boolean hitFlag = false;
	public ScriptRunner motion = new ScriptRunner();
	public Transform transform = new Transform();
	private SpriteSheet type;
	private short health;
	private short fireTimer;
	private Vec2 aim = new Vec2();
	
	/**
	 * header is the type's header; base plus offset is the point homing shots aim at; target is
	 * where the boss puts its position.
	 */
	public static final class Transform {
		public byte[] header;
		public Vec2 base;
		public Vec2 offset = new Vec2();
		public Vec2 target = new Vec2();
	}
	
	public void init(SpriteSheet entry, short frame) {
		type = entry;
		transform.header = entry.header;
		alive = true;
		health = entry.header[0];
		fireTimer = entry.header[4];
		motion.cursor.set((short)0, (short)0);
		// The hidden plane (frame -2) stands for the boss, whose position arrives in target.
		transform.base = frame < 0 ? transform.target : motion.cursor;
		if(frame >= 0) {
			// Each script step is 4 bytes from byte 6, so frame 2 starts at byte 14.
			motion.startPc = (short)(6 + 4 * frame);
			motion.setScript(entry.header);
		}
	}
	
	/**
	 * Moves by the script, ends once well off the screen, and fires at the player once the shared
	 * spawnDelay has run out.
	 */
	public void update() {
		motion.step();
		short x = (short)motion.cursor.x.intPart();
		short y = (short)motion.cursor.y.intPart();
		// The 40-pixel margin around 176 x 208 lets enemies start and move off-screen without
		// ending.
		if(x < -40 || x > 216 || y < -40 || y > 248) {
			alive = false;
			return;
		}
		// The timer counts only once spawnDelay is over and the type fires at all. It keeps
		// counting above the top edge, so an enemy fires on its first tick at y >= 0. With
		// header[4] at 5, shots come every 6 ticks.
		if(spawnDelay <= 0 && transform.header[4] > 0 && fireTimer-- <= 0 && y >= 0) {
			fireTimer = transform.header[4];
			aimAtPlayer(x, y);
			aim.normalize();
			aim.scale(transform.header[5]);
			GameScreen.instance.fireEnemyBullet(GameScreen.instance.levelData.tiles[transform.header[1]], x, y, transform.header[3], aim.x, aim.y);
		}
	}
	
	private void aimAtPlayer(short x, short y) {
		aim.setXY(GameScreen.player.posX, GameScreen.player.posY);
		aim.shift(x, y);
	}
	
	public void takeDamage(short damage) {
		health -= damage;
		// Checking alive keeps a hit on an already dead enemy from counting the kill twice.
		if(health <= 0 && alive) {
			alive = false;
			GameScreen.instance.onEnemyKilled(this);
		}
	}
	
	public void getBounds(int[] box) {
		Image image = type.frames[0];
		box[2] = image.getWidth();
		box[3] = image.getHeight();
		box[0] = motion.cursor.x.intPart() - (box[2] >> 1);
		box[1] = motion.cursor.y.intPart() - (box[3] >> 1);
	}
	
	/**
	 * Two images taking turns every 4 ticks, or the one of eight directions facing the player.
	 */
	public void render(Graphics g) {
		short x = (short)motion.cursor.x.intPart();
		short y = (short)motion.cursor.y.intPart();
		Image image;
		if(transform.header[25] != 0) {
			aimAtPlayer(x, y);
			// Sixteen directions map onto eight frames, two directions per frame.
			image = type.frames[GameScreen.directionIndex(aim) >> 1];
		} else {
			image = type.frames[(GameScreen.instance.frameTick >> 2) & 1];
		}
		g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
}
