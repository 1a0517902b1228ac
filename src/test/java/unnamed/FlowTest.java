package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run begun at stage 1, each test going on from the last: the upgrade shop by key 7 in play,
 * the next stages behind purchases 5 and 6, from the shop and the points screen, the ending after
 * the last boss, then boss mode. The player is kept unhurt (the test does not dodge).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
	
	static GameScreen g;
	
	@BeforeClass
	public static void toStage() throws Exception {
		g = Midlet.toMenu();
		Midlet.toControls();
		Midlet.key(-5);
	}
	
	/**
	 * Pages the dialogue, then fells each form of the boss at its first hit, cuts its death and the
	 * count down after it short and waits for what comes next; its levelNo and pages.
	 */
	static String beat() throws Exception {
		assertTrue(Midlet.waitFor(new Midlet.Condition() {
			public boolean holds() throws Exception {
				return Midlet.screen() == 35 && g.showStory && g.scene != null;
			}
		}));
		Midlet.unhurt();
		final Actor boss = g.scene;
		// Read before paging, while the boss's stage is still the current one.
		String pages = " " + Midlet.get("levelNo") + ":";
		int n = 0;
		// Each Back press turns one page; n counts them.
		for(; g.showStory; n++) {
			Midlet.key(-7);
		}
		assertTrue(Midlet.waitFor(new Midlet.Condition() {
			public boolean holds() throws Exception {
				// Each poll pushes the fight on: timer 0 cuts the count down after the fall, full
				// damage fells a form, and waitFrames 0 cuts its death short.
				if(boss.finished) {
					g.timer = 0;
				} else if(boss.state == 1) {
					boss.damage(boss.maxHealth);
				} else if(boss.state == 2) {
					boss.waitFrames = 0;
				}
				// Done once the boss has finished and the game has moved to another boss or off
				// screen 35.
				return boss.finished && (g.scene != boss || Midlet.screen() != 35);
			}
		}));
		return pages + n;
	}
	
	/**
	 * The four bosses in turn, each with its dialogue pages.
	 */
	static void beatFourBosses() throws Exception {
		String bosses = "";
		for(int i = 0; i < 4; i++) {
			bosses += beat();
		}
		// Each entry is levelNo and pages, e.g. 2:3 is the boss of levelNo 2 with three pages.
		assertEquals(" 0:4 1:4 2:3 3:3", bosses);
	}
	
	static void clear(int stage) throws Exception {
		Midlet.waitScreen(33);
		Midlet.unhurt();
		assertEquals(stage, GameScreen.stage);
		// Stages count from 0 and backgrounds from 1, so stage 1 draws /bg2.png.
		assertEquals("/bg" + (stage + 1) + ".png", g.levelData.backgroundPath);
		Midlet.skipStage();
		beat();
		Midlet.waitScreen(34);
	}
	
	static boolean owns(String unlock) throws Exception {
		return ((Boolean)Midlet.get(unlock)).booleanValue();
	}
	
	/**
	 * The shop asks for a purchase (Back latches the prompt key): confirm, and close the outcome.
	 */
	static void answer(boolean pay) throws Exception {
		assertTrue(Midlet.waitFor(new Midlet.Condition() {
			public boolean holds() {
				return g.purchases.showing;
			}
		}));
		// The prompt is reached through AppController's static controller field by reflection.
		Field field = AppController.class.getDeclaredField("controller");
		field.setAccessible(true);
		final VerifyCanvas prompt = ((GameController)field.get(null)).view;
		// Decides the outcome of the SMS that the prompt sends.
		SmsSender.accept = pay;
		Midlet.key(-6);
		assertTrue(Midlet.waitFor(new Midlet.Condition() {
			public boolean holds() {
				return prompt.state == 3;
			}
		}));
		Midlet.key(-7);
	}
	
	/**
	 * A shop key, once the last message has shown (its time cut short).
	 */
	static void shop(int key) throws Exception {
		// Setting timer to 0 cuts the last message short. The wait covers the frame that reads it,
		// so the key is not swallowed.
		g.timer = 0;
		assertTrue(Midlet.waitFor(new Midlet.Condition() {
			public boolean holds() throws Exception {
				return ((Short)Midlet.get("timer")).shortValue() <= 0;
			}
		}));
		Midlet.key(key);
	}
	
	static void trade(String message) throws Exception {
		shop(-5);
		assertEquals(message, g.message);
	}
	
	@Test
	public void t1ShopTradesCoinsForUpgrades() throws Exception {
		Midlet.waitScreen(33);
		Midlet.key(55);
		Midlet.waitScreen(37);
		Unit player = GameScreen.player;
		// The fire level starts at 0, so its row goes from 0 up to the cap of 2.
		player.counters[2] = 0;
		int[] from = {player.getMaxEnergy(), player.getMaxBombs(), player.lives, 0};
		int[] cap = {8, 9, 7, 2};
		String[] full = {"无法兑换，已到最大值。", "无法兑换，已到最大雷数。", "无法兑换，已到最大值。", "无法兑换，已到最大值。"};
		for(int row = 0; row < 4; row++) {
			assertEquals(row, g.menuCursor);
			int price = GameScreen.prices[row];
			// One coin short of the price is refused.
			GameScreen.coins = price - 1;
			trade("无法兑换，金币不足。");
			// Exactly enough coins for every trade up to the cap, so 0 are left, e.g. price × (8 -
			// energy) for the first row.
			GameScreen.coins = price * (cap[row] - from[row]);
			for(int i = from[row]; i < cap[row]; i++) {
				trade("兑换成功！");
			}
			trade(full[row]);
			assertEquals(0, GameScreen.coins);
			// Row 3 is the last, so there is no move past it.
			if(row < 3) {
				shop(-2);
			}
		}
		assertEquals(8, player.getMaxEnergy());
		assertEquals(9, player.getMaxBombs());
		assertEquals(7, player.lives);
		assertEquals(2, player.counters[2]);
	}
	
	@Test
	public void t2NextStageWhenPaidElseTheShopAsks() throws Exception {
		// Back without purchase 5: the shop stays and asks; refused unpaid, it asks again
		shop(-7);
		answer(false);
		// Back after the refusal leaves the shop open, still without the purchase.
		Midlet.key(-7);
		assertEquals(37, Midlet.screen());
		assertFalse(owns("ownsMidStages"));
		answer(true);
		Midlet.waitScreen(33);
		// the trades show in play
		Unit player = GameScreen.player;
		assertEquals(8, player.energy);
		assertEquals(8, player.getEnergyBoxes());
		assertEquals(9, player.getMaxBombs());
		assertEquals(7, player.lives);
		assertEquals(2, player.counters[2]);
		clear(1);
		// the shop from the points screen; Back there goes on
		Midlet.key(-6);
		Midlet.waitScreen(37);
		shop(-7);
		clear(2);
		Midlet.key(-7);
		Midlet.waitScreen(37);
		answer(true);
		assertTrue(owns("ownsLastStage"));
		Midlet.waitScreen(33);
		assertEquals(3, GameScreen.stage);
		// key 7 in play: Back restarts the stage, with the trade made once
		Midlet.key(55);
		Midlet.waitScreen(37);
		// One trade from 5 lives and 40000 coins leaves 6 and 20000, showing that the restart
		// keeps exactly that trade.
		player.lives = 5;
		GameScreen.coins = 40000;
		shop(-1);
		trade("兑换成功！");
		shop(-7);
		Midlet.waitScreen(33);
		assertEquals(3, GameScreen.stage);
		assertEquals(6, player.lives);
		assertEquals(20000, GameScreen.coins);
		assertEquals(9, player.getMaxBombs());
	}
	
	@Test
	public void t3EndingAfterTheLastBossOfTheRun() throws Exception {
		clear(3);
		Midlet.key(-7);
		beatFourBosses();
		Midlet.waitScreen(40);
		int score = g.score;
		Midlet.key(-6);
		Midlet.waitScreen(33);
		assertEquals(0, GameScreen.stage);
		assertTrue(g.score >= score);
		// a second ending would take another run
		synchronized(g.lock) {
			Midlet.set("screen", Byte.valueOf((byte)40));
		}
		Midlet.key(-7);
		Midlet.waitScreen(27);
	}
	
	@Test
	public void t4BossModeRunsTheFourBossesToGameOver() throws Exception {
		Midlet.key(-5);
		Midlet.key(-7);
		Midlet.waitScreen(23);
		// Bounded at six presses, so a row that cannot be reached fails the assert rather than
		// looping.
		for(int i = 0; i < 6 && g.menuCursor != 1; i++) {
			Midlet.key(-3);
		}
		assertEquals(1, g.menuCursor);
		Midlet.toControls();
		Midlet.key(-5);
		beatFourBosses();
		Midlet.waitScreen(36);
	}
	
}
