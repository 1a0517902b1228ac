package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The boss fight of stage 1, and the boss's own rules. The rule tests step a second copy of the
 * stage's boss (b1.b) while play is paused; the fight test then plays the fight itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	
	static GameScreen g;
	
	@BeforeClass
	public static void toStage() throws Exception {
		g = Midlet.toMenu();
		Midlet.toControls();
		Midlet.key(-5);
		Midlet.waitScreen(33);
		Midlet.key(-6);
	}
	
	/**
	 * A fresh boss from b1.b that owns a bare Enemy. Enemy shots already flying are cleared, so
	 * step sees only this boss's shots.
	 */
	static Actor boss() throws Exception {
		SceneData data = new SceneData();
		data.load(GameScreen.class.getResourceAsStream("/b1.b"));
		Actor boss = new Actor();
		boss.enter(data, (byte)0);
		boss.owner = new Enemy();
		for(Bullet shot : g.enemyBullets) {
			shot.inUse = false;
		}
		return boss;
	}
	
	/**
	 * One step of the boss; the shots it fired, in degrees off the line to the player when the
	 * attack aims, else off straight down.
	 */
	static List<Long> step(Actor boss) {
		boss.update();
		List<Long> shots = new ArrayList<Long>();
		for(Bullet shot : g.enemyBullets) {
			if(shot.inUse) {
				shot.inUse = false;
				// atan2 takes (dx, dy) here, so angles are measured from straight down (positive
				// y), the same way as the velocity below.
				double aim = boss.aimed ? Math.atan2(GameScreen.player.posX.value - shot.position.x.value, GameScreen.player.posY.value - shot.position.y.value) : 0;
				long off = Math.round(Math.toDegrees(Math.atan2(shot.velocity.x.value, shot.velocity.y.value) - aim));
				// Wraps to -180..179, e.g. an offset of 190 gives (190 + 540) % 360 - 180 = -170.
				shots.add(Long.valueOf((off + 540) % 360 - 180));
			}
		}
		// Sorted, so callers can check the offsets by position whatever slots the shots used.
		Collections.sort(shots);
		return shots;
	}
	
	static void enter(Actor boss) {
		// The entrance gets at most 100 steps to reach state 1.
		for(int i = 0; i < 100 && boss.state == 0; i++) {
			step(boss);
		}
		assertEquals(1, boss.state);
	}
	
	@Test
	public void deathOpensSecondFormThenPaysItsPoints() throws Exception {
		Actor boss = boss();
		// Damage before the entrance leaves the full 15000, as checked for the second form below.
		boss.damage((short)100);
		assertEquals(15000, boss.health);
		enter(boss);
		// Damage beyond the health stops at 0.
		boss.damage((short)30000);
		assertEquals(0, boss.health);
		assertFalse(boss.isActive());
		// the next step starts the death, then 60 steps of bursts
		for(int i = 0; i < 61; i++) {
			step(boss);
			assertEquals(2, boss.state);
		}
		// x is taken on the step before the one that swaps in the second form.
		int x = boss.mover.cursor.x.value;
		step(boss);
		// the second form enters where the first fell, with full health
		assertEquals(1, boss.stageIndex);
		assertEquals(0, boss.state);
		assertEquals(x, boss.mover.cursor.x.value);
		assertEquals(15000, boss.health);
		enter(boss);
		// the second form opens with its line attack: three shots, 20 degrees apart
		List<Long> shots = step(boss);
		assertEquals(3, shots.size());
		assertEquals(-20, shots.get(0).longValue(), 1);
		assertEquals(0, shots.get(1).longValue(), 1);
		assertEquals(20, shots.get(2).longValue(), 1);
		int score = g.score;
		boss.damage((short)30000);
		// 62 steps: the one that starts the death, 60 of bursts, and one that finishes the boss.
		for(int i = 0; i < 62; i++) {
			step(boss);
		}
		assertTrue(boss.finished);
		assertEquals(score + 5000, g.score);
	}
	
	/**
	 * Record row 0 of b1.b: random volleys (delay 8), a wait of 30, the beam, a wait of 30, circle
	 * volleys (delay 20), a wait of 30, then round again; volleys come delay + 1 steps apart and
	 * a wait of w takes w + 1 steps. Meanwhile the script moves the boss to x 88, 35 and 141 at y
	 * 50 and round again.
	 */
	@Test
	public void firesItsPhasesAndMovesByItsScript() throws Exception {
		Actor boss = boss();
		enter(boss);
		StringBuffer log = new StringBuffer();
		StringBuffer path = new StringBuffer();
		boolean beam = false;
		for(int i = 0; i < 220; i++) {
			int x = boss.mover.cursor.x.value;
			List<Long> shots = step(boss);
			if(!shots.isEmpty()) {
				log.append(" " + boss.animId + ":" + shots.size() + "@" + i);
				for(int j = 0; j < shots.size(); j++) {
					long off = shots.get(j).longValue();
					// random: within 45 degrees of the aim; circle: every 30 degrees round
					assertTrue(boss.animId == 1 ? Math.abs(off) <= 45 : Math.abs(off - (j * 30 - 180)) <= 1);
				}
			}
			// the beam hangs 20 below the boss
			assertTrue(!beam || !boss.isActive() || boss.stage.subLayer.y == boss.mover.cursor.y.intPart() + 20);
			if(boss.isActive() != beam) {
				beam = !beam;
				log.append((beam ? " beam@" : " -@") + i);
			}
			// it holds within 2 pixels of each point it reaches
			for(int p = 35; p <= 141 && x == boss.mover.cursor.x.value; p += 53) {
				// endsWith keeps a point from being logged twice in a row while the boss stays on
				// it.
				if(boss.mover.cursor.distance((short)p, (short)50) <= 2 && !path.toString().endsWith(" " + p)) {
					path.append(" " + p);
				}
			}
		}
		// Random volleys 9 apart (delay 8 + 1) at 0, 9, 18 and 27. Then 9 steps and the wait of 31
		// put the beam at 67. Circle volleys come 21 apart, at 139 and 160.
		assertEquals(" 1:4@0 1:4@9 1:4@18 1:4@27 beam@67 -@107 2:12@139 2:12@160 1:4@213", log.toString());
		assertEquals(" 88 35 141 88", path.toString());
	}
	
	@Test
	public void playerBeatsBossIntoPointsScreen() throws Exception {
		Midlet.key(-7);
		Midlet.unhurt();
		Midlet.skipStage();
		final Actor boss = g.scene;
		int pages = 0;
		while(g.showStory) {
			assertEquals(0, boss.state);
			Midlet.key(-7);
			pages++;
		}
		assertEquals(4, pages);
		for(int form = 0; form < 2; form++) {
			final int f = form;
			// the player's shots hurt each form; it is then left one hit from its fall
			assertTrue(Midlet.waitFor(() -> boss.stageIndex == f && boss.state == 1 && boss.health < boss.maxHealth));
			assertTrue(boss.mover.cursor.y.intPart() > 0);
			assertTrue(Midlet.waitFor(() -> {
				// Cut only in state 1 and only above 1, so the player's next hit fells the form.
				if(boss.state == 1 && boss.health > 1) {
					boss.health = 1;
				}
				return boss.stageIndex > f || boss.finished;
			}));
		}
		Midlet.waitScreen(34);
		assertTrue(boss.finished);
		// At least 5000, as the player's own hits may add points too.
		assertTrue(g.score >= 5000);
	}
	
}
