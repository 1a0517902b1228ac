package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu and the aircraft select. The tests run in name order on one MIDlet; t3 quits it
 * and t4 starts it again. Any stack trace on stderr (paint or game thread) fails.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	
	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	
	@BeforeClass
	public static void start() throws Exception {
		// Autoflushing, so any thread's stack trace lands in err for the check after each test.
		System.setErr(new PrintStream(err, true));
		Midlet.toMenu();
	}
	
	@After
	public void nothingThrown() {
		String text = err.toString();
		// Reset before the assert, so a trace fails only the test in which it was printed.
		err.reset();
		assertEquals("", text);
	}
	
	private static int cursor() throws Exception {
		return ((Byte)Midlet.get("menuCursor")).intValue();
	}
	
	/** Waits for the screen and for two frames painted on it. */
	private static void shown(int screen) throws Exception {
		Midlet.waitScreen(screen);
		Midlet.frames(2);
	}
	
	private static void open(int key, int screen) throws Exception {
		Midlet.key(key);
		shown(screen);
	}
	
	@Test
	public void t1MenuRowsOpenTheirScreensAndComeBack() throws Exception {
		shown(23);
		Midlet.key(-3);
		// Up from row 0 wraps to the last row, 6.
		assertEquals(6, cursor());
		Midlet.key(-4);
		assertEquals(0, cursor());
		Midlet.key(-4); // rows 1 (bonus locked) and 2 are skipped
		assertEquals(3, cursor());
		open(-5, 27);
		open(-7, 23);
		Midlet.key(-4);
		open(-5, 21);
		assertTrue(Midlet.waitFor(() -> GameScreen.instance.helpPageCount > 1)); // as the font wraps
		int last = GameScreen.instance.helpPageCount - 1;
		// last + 1 presses, one more than needed, to show the pages stop at the last.
		for(int i = 0; i <= last; i++) {
			Midlet.key(-2);
		}
		assertEquals(last, GameScreen.instance.helpPage);
		// -1 goes back a page.
		Midlet.key(-1);
		assertEquals(last - 1, GameScreen.instance.helpPage);
		open(-7, 23);
		Midlet.key(-4);
		assertEquals(5, cursor());
		open(-5, 25);
		open(-7, 23);
		// Three ups from row 5 land on 0, as rows 2 and 1 are skipped again.
		Midlet.key(-3);
		Midlet.key(-3);
		Midlet.key(-3);
		assertEquals(0, cursor());
	}
	
	@Test
	public void t2RowOneOpensBossModeOnceBought() throws Exception {
		final AppController purchases = (AppController)Midlet.get("purchases");
		SmsSender.accept = true;
		// Item 6 is the purchase that opens row 1.
		purchases.askToBuy(6);
		Midlet.key(-5);
		assertTrue(Midlet.waitFor(() -> purchases.isBought(6, false)));
		// Back is pressed on each poll until the outcome closes and the game sees the unlock.
		assertTrue(Midlet.waitFor(() -> {
			Midlet.key(-7);
			return GameScreen.instance.bossModeUnlocked;
		}));
		Midlet.key(-4);
		assertEquals(1, cursor());
		open(-5, 24);
		// Boss mode starts at stage 4.
		assertEquals(4, GameScreen.stage);
		open(-7, 23);
		Midlet.key(-3);
		open(-5, 24); // backing out of boss mode leaves row 0 a normal run
		assertEquals(0, GameScreen.stage);
		open(-7, 23);
	}
	
	@Test
	public void t3RowSixQuitsTheMidlet() throws Exception {
		Thread game = Midlet.gameThread();
		Midlet.key(-3);
		assertEquals(6, cursor());
		Midlet.key(-5);
		// A bounded join, so a hung game thread fails the assert instead of stalling the run.
		game.join(5000);
		assertFalse(game.isAlive());
		// After the quit the emulator's current MIDlet is no longer this instance.
		assertNotSame(com.cq.FlyMeMidlet.instance, MIDletBridge.getCurrentMIDlet());
	}
	
	@Test
	public void t4SelectCyclesAircraftAndConfirmLoadsStage() throws Exception {
		Midlet.toMenu();
		open(-5, 24);
		int[][] stats = {{4, 3, 3}, {5, 2, 3}, {3, 4, 4}};
		int[] keys = {-4, -4, -4, -3}; // right to 1, 2 and round to 0, then left back to 2
		int[] index = {1, 2, 0, 2};
		for(int i = 0; i < 4; i++) {
			int n = index[i];
			open(keys[i], 24);
			Template profile = GameScreen.instance.profile;
			assertEquals(n, ((Byte)Midlet.get("menuIndex")).intValue());
			assertArrayEquals(stats[n], new int[] {profile.bytes[0], profile.bytes[1], profile.bytes[2]});
			assertEquals("/sel" + (n + 1) + ".b", profile.previewDataPath);
			// The wrapped lines shown, joined, make up the whole description.
			assertEquals(profile.description, String.join("", GameScreen.instance.aircraftText));
		}
		final AppController purchases = (AppController)Midlet.get("purchases");
		Midlet.key(-5); // aircraft 2 is locked: the purchase prompt opens instead
		assertTrue(Midlet.waitFor(() -> purchases.showing));
		Midlet.key(-7);
		assertFalse(purchases.showing);
		assertEquals(24, Midlet.screen());
		Midlet.key(-4);
		open(-5, 29);
		Midlet.key(-5);
		Midlet.waitScreen(33);
		assertEquals(0, GameScreen.stage);
	}
	
}
