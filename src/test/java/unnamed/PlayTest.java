package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.cq.FlyMeMidlet;

/**
 * A stage, entered from the menu by keys, the pause box, and hiding and showing the game.
 */
public class PlayTest {
	
	static GameScreen g;
	static Unit p;
	
	/**
	 * From wherever the last test left the game, back to the menu and into stage 1 by keys.
	 */
	static void enterStage() throws Exception {
		// Each branch leaves a screen an earlier test may end on, so all of them reach the menu,
		// 23.
		if(GameScreen.instance == null) {
			Midlet.toMenu();
		}
		g = GameScreen.instance;
		if(Midlet.screen() == 38) {
			Midlet.key(-5);
			Midlet.key(-7);
		}
		if(Midlet.screen() == 36) {
			Midlet.key(-7);
		} else if(Midlet.screen() != 23) {
			// Opens the pause box unless it is already open, then confirms row 1, which goes back
			// to the menu.
			if(!paused()) {
				Midlet.key(-6);
			}
			while(((Byte)Midlet.get("pauseCursor")).intValue() != 1) {
				Midlet.key(-2);
			}
			Midlet.key(-5);
		}
		Midlet.waitScreen(23);
		Midlet.toControls();
		// held at its first tick, to be run by steps
		synchronized(g.lock) {
			// The key is pressed with the lock held, so it does not wait for frames, and the loop
			// stops at its first tick.
			Midlet.key(-5);
			Midlet.waitScreen(33);
			awaitTick();
			// That first tick still runs once the lock is let go; paused holds the ones after it.
			Midlet.set("paused", Boolean.TRUE);
		}
		// Taking the lock again waits until that tick has run.
		synchronized(g.lock) {
		}
		p = GameScreen.player;
	}
	
	static boolean paused() throws Exception {
		return ((Boolean)Midlet.get("paused")).booleanValue();
	}
	
	static int ticks() throws Exception {
		return ((Integer)Midlet.get("elapsedTicks")).intValue();
	}
	
	static short scrollY() throws Exception {
		return ((Short)Midlet.get("scrollY")).shortValue();
	}
	
	/**
	 * Fails once end has passed; yields meanwhile, as the waits here spin.
	 */
	static void deadline(long end) {
		assertTrue(System.currentTimeMillis() < end);
		Thread.yield();
	}
	
	/**
	 * With GameScreen.lock held, waits for the game loop to come to the tick's lock.
	 */
	static void awaitTick() throws Exception {
		Thread loop = Midlet.gameThread();
		long end = System.currentTimeMillis() + 5000;
		// BLOCKED inside tickGame means the loop is past its pause checks and waiting for the
		// lock.
		while(loop.getState() != Thread.State.BLOCKED || !loop.getStackTrace()[0].getMethodName().equals("tickGame")) {
			deadline(end);
		}
	}
	
	/**
	 * Runs one tick, pressing key (if not 0) before it. Between steps the game is held paused; for
	 * a step it passes its pause checks, waits at the tick's lock while pause is set again, then
	 * runs the tick, which ends by scrolling the background.
	 */
	static void step(int key) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		short scroll = scrollY();
		synchronized(g.lock) {
			Midlet.set("paused", Boolean.FALSE);
			if(key != 0) {
				// Pressed with no release, so the key stays held across later steps until the test
				// releases it.
				g.keyPressed(key);
			}
			awaitTick();
			Midlet.set("paused", Boolean.TRUE);
		}
		// A changed scrollY marks the tick as run. The empty lock block after it waits for the
		// tick to let the lock go.
		while(scrollY() == scroll) {
			deadline(end);
		}
		synchronized(g.lock) {
		}
	}
	
	/**
	 * Steps until the condition, checked between ticks, holds (false after 3000 ticks).
	 */
	static boolean tickUntil(Midlet.Condition condition) throws Exception {
		for(int i = 0; i < 3000; i++) {
			synchronized(g.lock) {
				// Checked under the lock so the condition never sees a tick half done.
				if(condition.holds()) {
					return true;
				}
			}
			step(0);
		}
		return false;
	}
	
	static void waitTicks(int n) throws Exception {
		final int[] left = {n};
		// The condition is false n times and then true, so it runs exactly n steps.
		assertTrue(tickUntil(() -> left[0]-- == 0));
	}
	
	@Test
	public void wavesSpawnAtTheirTimesMoveByScriptAndFireAfterSpawnDelay() throws Exception {
		enterStage();
		final StageData d = g.levelData;
		assertEquals("/bg1.png", d.backgroundPath);
		Enemy plane = g.enemies[0];
		assertTrue(plane.alive && plane.hitFlag);
		assertSame(d.entries[0].header, plane.transform.header);
		short scroll = scrollY();
		waitTicks(1);
		assertTrue(scroll != scrollY());
		// the last record spawns first: at 2 s, three of type 1 from (40, -20) a step (20, -10)
		// apart, whose script frame 0 moves them (0, 3) a tick
		final int last = d.getPayloadSize();
		assertTrue(tickUntil(() -> g.levelIndex < last));
		// 2 s at 30 ticks a second is 60 ticks, give or take one.
		assertEquals(60, ticks(), 1);
		int n = 0;
		for(Enemy e : g.enemies) {
			if(e.alive && !e.hitFlag) {
				assertSame(d.entries[1].header, e.transform.header);
				assertEquals(40 + 20 * n, e.motion.cursor.x.intPart());
				// -17 rather than -20, as one tick of the (0, 3) script has already moved them.
				assertEquals(-17 - 10 * n, e.motion.cursor.y.intPart());
				n++;
			}
		}
		assertEquals(3, n);
		int y = g.enemies[1].motion.cursor.y.intPart();
		waitTicks(10);
		// 10 ticks at 3 a tick.
		assertEquals(y + 30, g.enemies[1].motion.cursor.y.intPart());
		// the first enemy shot comes only once the shared spawnDelay has run out (here cut short)
		Enemy.spawnDelay = 20;
		assertTrue(tickUntil(() -> {
			boolean shot = false;
			for(Bullet b : g.enemyBullets) {
				shot |= b.inUse;
			}
			assertTrue(!shot || Enemy.spawnDelay <= 0);
			return shot;
		}));
		// each later record at its time, all of its enemies (off the line of fire) on their way in;
		// the time between records is cut short
		for(int at = g.levelIndex; at >= 0; at -= 8) {
			final int index = at;
			byte[] w = d.payload;
			// Jumps to 10 ticks before the record's time, never backwards, e.g. tick 140 for a
			// record at 5 s.
			g.elapsedTicks = Math.max(ticks(), w[at] * 30 - 10);
			assertTrue(tickUntil(() -> g.levelIndex < index));
			assertEquals(w[at] * 30, ticks(), 1);
			int left = 0;
			for(int i = 0; i < w[at + 2]; i++) {
				// Enemies within 16 of x 88 are not counted, as the player's shots may bring them
				// down first.
				left += Math.abs(2 * w[at + 6] + i * w[at + 3] - 88) > 16 ? 1 : 0;
			}
			for(Enemy e : g.enemies) {
				if(e.alive && e.transform.header == d.entries[w[at + 1]].header && e.motion.cursor.y.intPart() < -10 && Math.abs(e.motion.cursor.x.intPart() - 88) > 16) {
					left--;
				}
			}
			assertEquals(0, left);
		}
	}
	
	@Test
	public void shotsBringEnemiesDownForScoreAndCarriersDropItemsToPickUp() throws Exception {
		for(int kind = 0; kind < 2; kind++) {
			enterStage();
			final StageData d = g.levelData;
			// the type 0 enemy alone in its wave drops B (0) or P (1) by the random low byte
			GameScreen.random.setSeed(kind == 0 ? 2 : 0);
			if(kind == 0) {
				// the first kill: the type 1 enemy in the line of fire, one shot for its health
				assertTrue(tickUntil(() -> g.score > 0));
				assertEquals(d.entries[1].header[23] + d.tiles[0].info[11], g.score);
				boolean effect = false;
				for(SpriteAnimator a : g.effects) {
					effect |= a.sheet == d.effectEntries[d.entries[1].header[2]];
				}
				assertTrue(effect);
				// a bomb, so that there is room for a B
				step(48);
				assertTrue(tickUntil(() -> p.bombs == p.getMaxBombs() - 1));
			}
			// the player flies onto the item, unhurt
			final Pickup[] item = new Pickup[1];
			assertTrue(tickUntil(() -> {
				for(Pickup q : g.pickups) {
					if(!q.finished) {
						// Each tick moves the player onto the live item, with hitTimer 20 keeping
						// it unhurt.
						p.posX.setWhole((short)(q.position.x.intPart() + 8));
						p.posY.setWhole((short)(q.position.y.intPart() + 8));
						p.hitTimer = 20;
						item[0] = q;
					}
				}
				return item[0] != null && item[0].finished;
			}));
			assertEquals(kind, item[0].type);
			assertEquals(2, p.lives);
			if(kind == 0) {
				assertEquals(p.getMaxBombs(), p.bombs);
			} else {
				assertEquals(1, p.counters[2]);
				// fire level 1 adds the profile's side shots to each volley
				final int side = p.template.cells[16 + 2].value;
				assertTrue(side != 0 && tickUntil(() -> {
					for(Bullet b : g.playerBullets) {
						if(b.inUse && b.velocity.x.value == side) {
							return true;
						}
					}
					return false;
				}));
			}
		}
	}
	
	static int livesBefore;
	
	/**
	 * Puts the player, unhurt and with the energy given, on an enemy shot (0), a flying enemy (1) or
	 * a ground one with eight frames (2) away from shots, with no enemy firing meanwhile; the lives
	 * lost in the next ticks. The fire level stays 0, so that enemies away from the line of fire
	 * live on to shoot.
	 */
	static int touch(final int what, final int energy) throws Exception {
		assertTrue(tickUntil(() -> {
			p.counters[2] = 0;
			for(Bullet b : g.enemyBullets) {
				if(b.inUse && what == 0 && place(b.position, 3, energy)) {
					return true;
				}
			}
			search: for(Enemy e : g.enemies) {
				Vec2 v = e.motion.cursor;
				for(Bullet b : g.enemyBullets) {
					// An enemy with an enemy shot near it (x and y gaps summing under 40), or a
					// player shot within 16 in x, is skipped, so that only the contact counts.
					if(b.inUse && Math.abs(b.position.x.intPart() - v.x.intPart()) + Math.abs(b.position.y.intPart() - v.y.intPart()) < 40) {
						continue search;
					}
				}
				for(Bullet b : g.playerBullets) {
					if(b.inUse && Math.abs(b.position.x.intPart() - v.x.intPart()) < 16) {
						continue search;
					}
				}
				// header[25] nonzero marks a ground enemy (what 2), else a flying one (what 1).
				if(e.alive && !e.hitFlag && what == (e.transform.header[25] != 0 ? 2 : 1) && place(v, 0, energy)) {
					return true;
				}
			}
			return false;
		}));
		// Two ticks for the touch to take effect.
		waitTicks(2);
		return livesBefore - p.lives;
	}
	
	static boolean place(Vec2 v, int dy, int energy) {
		int x = v.x.intPart();
		int y = v.y.intPart() + dy;
		// Spots outside x 20 to 156 and y 20 to 160 are refused, and the search goes on.
		if(x < 20 || x > 156 || y < 20 || y > 160) {
			return false;
		}
		p.posX.setWhole((short)x);
		p.posY.setWhole((short)y);
		// hitTimer 0 lets the touch hurt at once.
		p.hitTimer = 0;
		p.energy = energy;
		// Keeps enemies from firing during the two ticks that are counted.
		Enemy.spawnDelay = 10;
		livesBefore = p.lives;
		return true;
	}
	
	@Test
	public void contactCrashesShotsCostEnergyThenALifeAndNoLivesEndTheGame() throws Exception {
		enterStage();
		final int max = p.getMaxEnergy();
		assertEquals(2, p.lives);
		// no body contact with a ground type; a flying one costs a life at once
		assertEquals(0, touch(2, max));
		assertEquals(1, touch(1, max));
		assertEquals(max, p.energy);
		// an enemy shot costs its damage, not a life; with no energy left a life goes, a P drops
		assertEquals(0, touch(0, max));
		assertEquals(max - 1, p.energy);
		// With 1 energy the shot takes the last of it and then a life.
		assertEquals(1, touch(0, 1));
		assertEquals(0, p.lives);
		assertEquals(max, p.energy);
		boolean dropped = false;
		for(Pickup q : g.pickups) {
			dropped |= !q.finished && q.type == 1;
		}
		assertTrue(dropped);
		// a key that is not confirm, so that running out of lives asks for no revive purchase
		Midlet.key(-1);
		assertEquals(1, touch(0, 1));
		// Unpaused so that the game reaches its end on its own.
		Midlet.set("paused", Boolean.FALSE);
		assertTrue(Midlet.waitFor(() -> Midlet.screen() == 36 || Midlet.screen() == 38));
	}
	
	@Test
	public void bombClearsEnemyShotsAndHurtsEnemies() throws Exception {
		enterStage();
		final int bombs = p.bombs;
		assertEquals(p.getMaxBombs(), bombs);
		final List<Enemy> targets = new ArrayList<Enemy>();
		final int[] score = new int[1];
		// when shots fly and enemies are away from the line of fire
		assertTrue(tickUntil(() -> {
			boolean shots = false;
			for(Bullet b : g.enemyBullets) {
				shots |= b.inUse && b.position.y.intPart() < 150;
			}
			targets.clear();
			for(Enemy e : g.enemies) {
				int y = e.motion.cursor.y.intPart();
				// Targets more than 24 from the player's x and on screen, so that the bomb rather
				// than the player's shots fells them.
				if(e.alive && !e.hitFlag && Math.abs(e.motion.cursor.x.intPart() - p.getX()) > 24 && y > 0 && y < 180) {
					targets.add(e);
				}
			}
			if(!shots || targets.isEmpty()) {
				return false;
			}
			score[0] = g.score;
			return true;
		}));
		// Key 48 drops a bomb, as in the earlier test.
		step(48);
		assertEquals(bombs - 1, p.bombs);
		final int[] area = new int[4];
		final int[] box = new int[4];
		final boolean[] ran = new boolean[2];
		// while it plays, no enemy shot outlives a tick in its area and the enemies die
		assertTrue(tickUntil(() -> {
			for(int i = targets.size() - 1; i >= 0; i--) {
				if(!targets.get(i).alive) {
					// Adds the score of each target as it falls, so the sum is a lower bound for
					// g.score.
					score[0] += targets.remove(i).transform.header[23];
				}
			}
			// getBombArea is false once the bomb ends, and the wait is over only if it ever ran.
			if(!p.getBombArea(area)) {
				return ran[0];
			}
			ran[0] = true;
			if(p.hitTimer <= 0) {
				for(Bullet b : g.enemyBullets) {
					if(b.inUse) {
						b.getBounds(box);
						assertFalse(GameScreen.intersects(area, box));
					}
				}
				ran[1] = true;
			}
			return false;
		}));
		assertTrue(ran[1]);
		assertTrue(targets.isEmpty());
		// At least the sum, as other kills may add points too.
		assertTrue(g.score >= score[0]);
	}
	
	@Test
	public void pauseBoxContinuesShowsHelpPagesAndGoesBackToTheMenu() throws Exception {
		enterStage();
		Midlet.set("paused", Boolean.FALSE);
		Midlet.key(-6);
		assertTrue(paused());
		final int t = ticks();
		// From row 0, down gives 1 and 2 and wraps to 0, then up wraps back to 2.
		byte[] rows = {1, 2, 0, 2};
		int[] keys = {-2, -2, -2, -1};
		for(int i = 0; i < rows.length; i++) {
			Midlet.key(keys[i]);
			assertEquals(rows[i], ((Byte)Midlet.get("pauseCursor")).byteValue());
		}
		Midlet.key(-5);
		Midlet.waitScreen(39);
		assertEquals(0, ((Short)Midlet.get("helpPage")).intValue());
		assertTrue(Midlet.waitFor(() -> g.helpPageCount > 1));
		// One press past the last page, to show the pages stop at the last.
		for(int i = 0; i <= g.helpPageCount; i++) {
			Midlet.key(-2);
		}
		assertEquals(g.helpPageCount - 1, ((Short)Midlet.get("helpPage")).intValue());
		Midlet.key(-1);
		assertEquals(g.helpPageCount - 2, ((Short)Midlet.get("helpPage")).intValue());
		Midlet.key(-7);
		Midlet.waitScreen(33);
		assertTrue(paused());
		// The help screen runs no ticks.
		assertEquals(t, ticks());
		// From row 2, down wraps to row 0, which goes on with play.
		Midlet.key(-2);
		Midlet.key(-5);
		assertFalse(paused());
		assertTrue(Midlet.waitFor(() -> ticks() > t + 5));
		// Pause, row 1 and confirm go back to the menu.
		Midlet.key(-6);
		Midlet.key(-2);
		Midlet.key(-5);
		Midlet.waitScreen(23);
	}
	
	@Test
	public void keysMoveThePlayerInsideTheScreenAndHidingPausesPlay() throws Exception {
		enterStage();
		// The player stops with half its image still inside the 176 by 190 area.
		final int right = 176 - p.template.image.getWidth() / 2;
		final int bottom = 190 - p.template.image.getHeight() / 2;
		final int speed = p.template.bytes[1];
		// Right and down are pressed and not released, so they stay held through the loop.
		step(-4);
		step(-2);
		// speed pixels a tick until the edges, and no further
		for(int i = 0; i < 40; i++) {
			int x = p.getX();
			int y = p.getCenterY();
			step(0);
			assertEquals(Math.min(x + speed, right), p.getX());
			assertEquals(Math.min(y + speed, bottom), p.getCenterY());
		}
		g.keyReleased(-4);
		g.keyReleased(-2);
		step(-3);
		step(0);
		// Two ticks left at speed from the right edge.
		assertEquals(right - 2 * speed, p.getX());
		// hidden while playing with the key held: play stops and the key is let go
		Midlet.set("paused", Boolean.FALSE);
		FlyMeMidlet.instance.pauseApp();
		assertTrue(paused());
		assertFalse(p.keys[2]);
		// Waits for any tick under way to end before the count is read.
		synchronized(g.lock) {
		}
		final int t = ticks();
		Midlet.frames(3);
		assertEquals(t, ticks());
		FlyMeMidlet.instance.startApp();
		Midlet.waitScreen(33);
		Midlet.frames(3);
		assertEquals(t, ticks());
		// play goes on from the pause box
		Midlet.key(-5);
		assertTrue(Midlet.waitFor(() -> ticks() > t + 5));
		// Released so the next test does not start with the key held.
		g.keyReleased(-3);
	}
	
}
