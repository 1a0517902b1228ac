package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The purchases and the paywalls of the aircraft select, the shop and the next stages: each way in
 * opens the purchase prompt, a refused purchase unlocks nothing, a paid one takes effect and
 * survives a restart. The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	
	/**
	 * Each test starts on the screen the previous one left, so only the order of the names keeps
	 * them working.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Midlet.toMenu();
	}
	
	/**
	 * This reads a private static field by reflection. The view's state is 1 while the prompt is
	 * open, 3 while the outcome shows, and 0 once it is closed.
	 */
	static VerifyCanvas view() throws Exception {
		Field field = AppController.class.getDeclaredField("controller");
		field.setAccessible(true);
		return ((GameController)field.get(null)).view;
	}
	
	/** Presses the key and sees the prompt open. */
	static void prompt(int key) throws Exception {
		Midlet.key(key);
		assertTrue(Midlet.waitFor(() -> view().state == 1));
	}
	
	/**
	 * Confirms with the billing stand-in set as given, waits for the outcome and closes it.
	 */
	static void answer(boolean accept) throws Exception {
		SmsSender.accept = accept;
		Midlet.key(-6);
		assertTrue(Midlet.waitFor(() -> view().state == 3));
		// This is reset before closing, so no later billing text counts as paid unless a test sets
		// it again.
		SmsSender.accept = false;
		Midlet.key(-7);
		assertEquals(0, view().state);
	}
	
	@Test
	public void t1LockedAircraftAsks() throws Exception {
		Midlet.key(-5);
		Midlet.waitScreen(24);
		Midlet.key(-4);
		prompt(-5);
		answer(false);
		prompt(-5); // still locked
		answer(true);
		Midlet.key(-5);
		Midlet.waitScreen(29);
		Midlet.key(-5);
		Midlet.waitScreen(33);
		assertEquals(1, GameScreen.player.counters[4]);
	}
	
	@Test
	public void t2KeyNineAsksForSaveAndLoad() throws Exception {
		prompt(57);
		answer(false);
		prompt(57);
		answer(true);
		Midlet.key(-7);
		Midlet.key(57);
		assertEquals(Boolean.TRUE, Midlet.get("saveMode"));
		Midlet.key(-7);
	}
	
	@Test
	public void t3ShopRowFourBuysCoinsOnce() throws Exception {
		Midlet.key(55);
		Midlet.waitScreen(37);
		final int coins = GameScreen.coins;
		Midlet.key(-1);
		prompt(-5);
		answer(false);
		Midlet.frames(5);
		assertEquals(coins, GameScreen.coins);
		prompt(-5);
		answer(true);
		assertTrue(Midlet.waitFor(() -> GameScreen.coins != coins));
		// The extra frames after the first change show that the 20000 is added once, not on every
		// frame.
		Midlet.frames(10);
		assertEquals(coins + 20000, GameScreen.coins);
		assertEquals(1, GameRecords.getInstance().data.getCount(9));
	}
	
	@Test
	public void t4ShopBackAsksForTheNextStages() throws Exception {
		prompt(-7);
		answer(false);
		Midlet.frames(5);
		assertEquals(37, Midlet.screen());
		prompt(-7);
		answer(true);
		assertTrue(Midlet.waitFor(() -> GameScreen.stage == 1 && Midlet.screen() == 33));
		Midlet.key(-6); // pause before the stage's time runs out
	}
	
	/** Loses the last life. */
	static void die() {
		// Both fields change in one hold of the screen's lock, so code that takes that lock sees
		// both changes or neither.
		synchronized(GameScreen.instance.lock) {
			GameScreen.instance.timer = 90; // as a lost life leaves it
			GameScreen.player.lives = -1;
		}
	}
	
	@Test
	public void t5OutOfLivesRevivesOnce() throws Exception {
		Midlet.key(48); // in no key group and ignored by the pause box: the prompt waits for -5
		die();
		Midlet.key(-5); // continue, and the key that asks for the revive
		assertTrue(Midlet.waitFor(() -> view().state == 1));
		answer(false);
		assertEquals(-1, GameScreen.player.lives);
		prompt(-5);
		answer(true);
		assertTrue(Midlet.waitFor(() -> GameScreen.player.lives == 0));
		// A second loss brings no prompt, because the revive is sold only once.
		die();
		Midlet.key(-5);
		assertTrue(Midlet.waitFor(() -> Midlet.screen() == 36 || Midlet.screen() == 38));
		assertEquals(0, view().state);
	}
	
	@Test
	public void t6PurchasesSurviveRestart() throws Exception {
		// t5 may end on name entry (38), and these keys are needed to leave it.
		if(Midlet.screen() == 38) {
			Midlet.key(-5);
			Midlet.key(-7);
		}
		Midlet.key(-7);
		Midlet.waitScreen(23);
		Midlet.restart();
		assertEquals(20000, GameScreen.coins);
		assertEquals(1, GameRecords.getInstance().data.getCount(9));
		assertEquals(Boolean.TRUE, Midlet.get("ownsMidStages"));
		assertEquals(Boolean.TRUE, Midlet.get("ownsSaveLoad"));
		Midlet.key(-5);
		Midlet.waitScreen(24);
		// The aircraft bought in t1 now opens without a prompt.
		Midlet.key(-4);
		Midlet.key(-5);
		Midlet.waitScreen(29);
	}
	
}
