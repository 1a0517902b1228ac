package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's aircraft, built from the chosen profile. Profile bytes it reads: [0] energy limit,
 * [1] speed, [3 + fire level] the shot tile, [6] ticks between volleys, [7] bomb damage per tick,
 * [37 + aircraft] bomb limit. The 48 cells hold eight shot directions (x, y) per fire level.
 */
public final class Unit {
	
	public FixedNum posX = new FixedNum();
	public FixedNum posY = new FixedNum();
	
	/**
	 * Spare lives; below 0 the game is over.
	 */
	public byte lives;
	public int energy;
	public int bombs;
	public boolean bombPressed;
	
	/**
	 * Held keys: up, down, left, right.
	 */
	public boolean[] keys = new boolean[4];
	
	/**
	 * [2] fire level 0 to 2, [3] set with each fire-level purchase, [4] the chosen aircraft.
	 */
	public byte[] counters = new byte[5];
	
	/**
	 * Ticks left unhurt after a hit.
	 */
	public int hitTimer;
	public short contactDamage;
	public Template template;
	private Bullet[] homingShots = new Bullet[4];
	private int fireTimer;
	
	public void spawn(Template profile) {
		template = profile;
		// The aircraft picked on the menu; getMaxBombs and restore index by it.
		counters[4] = GameScreen.instance.menuIndex;
		contactDamage = profile.bytes[7];
		// Two spare lives, three in all. reset does not touch lives, so set them here before it
		// runs.
		lives = 2;
	}
	
	/**
	 * A new player starts with three lives (set in spawn, so that a revive keeps the lives it
	 * sets) and full bombs; one carried on keeps them. Both start at the bottom with full energy
	 * and a short time unhurt.
	 */
	public void reset(boolean created) {
		if(created) {
			counters[2] = 0;
			bombs = getMaxBombs();
		}
		energy = getMaxEnergy();
		posX.setWhole((short)88);
		posY.setWhole((short)170);
		hitTimer = 60;
		// Also releases keys, ends any bomb and takes back homing shots, both at the start and
		// after losing a life.
		onStageClear();
	}
	
	public int getMaxEnergy() {
		return template.getCount();
	}
	
	public void setMaxEnergy(int count) {
		template.setCount(count);
	}
	
	public int getEnergyBoxes() {
		return getMaxEnergy();
	}
	
	public int getMaxBombs() {
		return template.getByte(counters[4]);
	}
	
	/**
	 * While the bomb animation plays, fills area with its first hitbox and answers true.
	 */
	public boolean getBombArea(int[] area) {
		// A dirty layer means no bomb animation is running.
		if(template.layer.dirty) {
			return false;
		}
		template.layer.getHitbox(area, (byte)0);
		return true;
	}
	
	public void getHitbox(int[] box) {
		// An 8 x 8 box centred on the position, smaller than the image.
		box[0] = getX() - 4;
		box[1] = getCenterY() - 4;
		box[2] = 8;
		box[3] = 8;
	}
	
	public short getX() {
		return (short)posX.intPart();
	}
	
	public short getCenterY() {
		return (short)posY.intPart();
	}
	
	public boolean canBeHit() {
		return lives >= 0 && hitTimer <= 0;
	}
	
	public boolean canCollide() {
		return canBeHit();
	}
	
	public void crash() {
		energy = 0;
		takeDamage((short)0);
	}
	
	/**
	 * Costs energy; with none left a life goes, a P item drops and the player comes back.
	 */
	public void takeDamage(short damage) {
		energy -= damage;
		// Set even for zero damage, so crash also starts the short unhurt time.
		hitTimer = 15;
		if(energy <= 0) {
			// Lives can reach -1. Then there is no reset, and tick and canBeHit treat the player
			// as gone.
			lives--;
			GameScreen.instance.spawnPlayerBurst();
			if(lives >= 0) {
				reset(false);
				// Replaces the 60 that reset sets, giving longer protection after losing a life.
				hitTimer = 90;
			}
		}
	}
	
	/**
	 * A picked-up item: type 0 (B) a bomb up to the limit, type 1 (P) a fire level up to 2.
	 */
	public void pickUp(byte type) {
		if(type == 0) {
			bombs = Math.min(bombs + 1, getMaxBombs());
		} else if(counters[2] < 2) {
			counters[2]++;
		}
	}
	
	public void removeShot(Bullet shot) {
		for(int i = 0; i < homingShots.length; i++) {
			// Has no break, so every slot holding the shot is cleared.
			if(homingShots[i] == shot) {
				homingShots[i] = null;
			}
		}
	}
	
	/**
	 * Per tick: moves by the held keys inside the screen, starts and runs the bomb, and fires a
	 * volley every profile byte 6 ticks while a stage is loaded.
	 */
	public void tick() {
		if(hitTimer > 0) {
			hitTimer--;
		}
		if(lives < 0) {
			return;
		}
		short speed = template.bytes[1];
		// Holding opposite keys cancels out; speed is in whole pixels per tick.
		posY.addWhole((short)((keys[1] ? speed : 0) - (keys[0] ? speed : 0)));
		posX.addWhole((short)((keys[3] ? speed : 0) - (keys[2] ? speed : 0)));
		short halfWidth = (short)(template.image.getWidth() >> 1);
		short halfHeight = (short)(template.image.getHeight() >> 1);
		// With a 24-pixel-wide image, x stays between 12 and 164; y stops at 190 minus half the
		// height.
		posX.setWhole(GameScreen.clampShort(halfWidth, getX(), (short)(176 - halfWidth)));
		posY.setWhole(GameScreen.clampShort(halfHeight, getCenterY(), (short)(190 - halfHeight)));
		if(bombPressed) {
			bombPressed = false;
			// The press is used up even when no bomb starts; a new bomb starts only when none is
			// running.
			if(bombs > 0 && template.layer.dirty) {
				bombs--;
				template.layer.setSequence((byte)0);
			}
		}
		if(!template.layer.dirty) {
			template.layer.advance();
		}
		// The timer runs down even with no stage loaded, so the first volley fires on the first
		// tick after one loads. A byte 6 of 5 gives a volley every 6 ticks.
		if(fireTimer-- <= 0 && GameScreen.instance.levelData != null) {
			fireTimer = template.bytes[6];
			fire();
		}
	}
	
	/**
	 * One shot for each non-zero direction of the fire level; homing shots (tile info[9] == 1)
	 * only while one of the four homing slots is free.
	 */
	private void fire() {
		int level = counters[2];
		Tile tile = GameScreen.instance.levelData.tiles[template.bytes[3 + level]];
		for(int i = 0; i < 8; i++) {
			FixedNum vx = template.cells[16 * level + 2 * i];
			FixedNum vy = template.cells[16 * level + 2 * i + 1];
			int slot = 0;
			// Only homing tiles search for a free slot; for other tiles, slot stays 0 and always
			// passes.
			while(tile.info[9] == 1 && slot < homingShots.length && homingShots[slot] != null) {
				slot++;
			}
			// A zero direction fires nothing, so a fire level can use fewer than eight shots.
			if((vx.value != 0 || vy.value != 0) && slot < homingShots.length) {
				// Shots start at the top edge of the aircraft image.
				Bullet shot = GameScreen.instance.fireBullet(tile, getX(), (short)(getCenterY() - (template.image.getHeight() >> 1)), tile.info[0], vx, vy);
				if(tile.info[9] == 1 && shot != null) {
					// The slot is taken only when fireBullet returned a shot, so the next
					// direction searches again.
					homingShots[slot] = shot;
					// the chase never cools down: whenever the shot has a target it steers to it
					shot.fireCooldown = Short.MAX_VALUE;
				}
			}
		}
	}
	
	public void onPause() {
		for(int i = 0; i < keys.length; i++) {
			keys[i] = false;
		}
		bombPressed = false;
	}
	
	/**
	 * Lets go of held keys, ends a running bomb and takes back the homing shots, which would find
	 * no stage to search once it is cleared.
	 */
	public void onStageClear() {
		onPause();
		// Setting dirty ends a running bomb.
		template.layer.dirty = true;
		for(int i = 0; i < homingShots.length; i++) {
			if(homingShots[i] != null) {
				homingShots[i].release();
			}
		}
	}
	
	/**
	 * The profile image, blinking while unhurt after a hit, and the bomb animation over it.
	 */
	public void render(Graphics g) {
		// While unhurt after a hit, the aircraft shows for 2 ticks and hides for 2.
		if(hitTimer <= 0 || (GameScreen.instance.frameTick & 2) == 0) {
			g.drawImage(template.image, getX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
		}
		if(!template.layer.dirty) {
			template.layer.draw(g);
		}
	}
	
}
