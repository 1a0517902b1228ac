package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.cq.FlyMeMidlet;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host inside the test's JVM, and drives it as a
 * player does: key presses and releases, then waits for what the game shows.
 */
public final class Midlet {
	
	/**
	 * Starts the MIDlet (again, after a quit, as a restart) and waits for its first screen.
	 */
	public static GameScreen start() throws Exception {
		final GameScreen old = GameScreen.instance;
		new Thread(new Runnable() {
			public void run() {
				if(old == null) {
					// Record stores are kept in memory, so each test JVM starts with none.
					Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.cq.FlyMeMidlet"});
				} else {
					// The same emulator again, as a phone keeps its record stores; a new Headless
					// would start with empty ones.
					((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
				}
			}
		}).start();
		long end = System.currentTimeMillis() + 20000;
		// Waits for a new instance showing a screen of 10 or more. After 20 s it returns whatever
		// instance there is, and the caller's waits fail.
		while((GameScreen.instance == old || screen() < 10) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return GameScreen.instance;
	}
	
	/**
	 * Starts the MIDlet and goes through the logos, the story (left soft key) and the intro to the
	 * main menu.
	 */
	public static GameScreen toMenu() throws Exception {
		start();
		waitScreen(28);
		key(-6);
		waitScreen(23);
		return GameScreen.instance;
	}
	
	/**
	 * Quits from main menu row 6 and starts the MIDlet again to the main menu.
	 */
	public static GameScreen restart() throws Exception {
		// -4 steps the cursor down and wraps, so this always reaches row 6.
		while(((Byte)get("menuCursor")).intValue() != 6) {
			key(-4);
		}
		key(-5);
		// A changed current MIDlet marks the quit; the wait's result is not asserted.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != FlyMeMidlet.instance);
		return toMenu();
	}
	
	/**
	 * From the main menu by keys to the aircraft select and on to the controls, whose confirm
	 * loads stage 1.
	 */
	public static void toControls() throws Exception {
		key(-5);
		waitScreen(24);
		key(-5);
		waitScreen(29);
	}
	
	/**
	 * The thread running the game loop, GameScreen.run.
	 */
	public static Thread gameThread() {
		// Found by its stack, as the game does not name its thread; null when no loop is running.
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			for(StackTraceElement frame : thread.getStackTrace()) {
				if(frame.getClassName().equals("unnamed.GameScreen") && frame.getMethodName().equals("run")) {
					return thread;
				}
			}
		}
		return null;
	}
	
	public static Object get(String name) throws Exception {
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(GameScreen.instance);
	}
	
	public static void set(String name, Object value) throws Exception {
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(GameScreen.instance, value);
	}
	
	public static int screen() throws Exception {
		return GameScreen.instance == null ? -1 : ((Byte)get("screen")).intValue();
	}
	
	/**
	 * Presses and releases a key on the display's event thread, where paint runs, so that as on a
	 * phone a key is never handled while a frame is drawn. The key waits for the game to be settled
	 * on a screen; unless the caller holds the game's lock (and so stops its ticks), it returns once
	 * a whole frame has run after it and any change of screen it asked for has been made.
	 */
	public static void key(final int keyCode) throws Exception {
		final GameScreen screen = GameScreen.instance;
		// Waits for a settled game first, so the key is not lost in a change of screen.
		assertTrue(waitFor(() -> settled()));
		final boolean[] done = new boolean[1];
		// done is an array so the runnable on the event thread can set it.
		Display.getDisplay(FlyMeMidlet.instance).callSerially(new Runnable() {
			public void run() {
				screen.keyPressed(keyCode);
				screen.keyReleased(keyCode);
				done[0] = true;
			}
		});
		assertTrue(waitFor(() -> done[0]));
		// With the lock held no frame can run, so waiting for frames would only time out.
		if(!Thread.holdsLock(screen.lock)) {
			frames(2);
		}
	}
	
	/**
	 * Waits until more than n frames, each updated and painted, have run from now and the game is
	 * settled, or until it has quit.
	 */
	public static void frames(int n) throws Exception {
		final GameScreen screen = GameScreen.instance;
		final int tick = screen.frameTick;
		// frameTick is compared modulo 0x8000 so a wrap still counts, e.g. 32766 to 1 is (1 -
		// 32766) & 0x7fff = 3 frames. A game that has stopped running ends the wait at once.
		assertTrue(waitFor(() -> !(Boolean)get("running") || (screen.frameTick - tick & 0x7fff) > n && settled()));
	}
	
	/**
	 * Whether the game is on a screen rather than between states (a change is queued first under
	 * nextScreen and made last on the screen) or on the load and shop requests 30 and 31, which
	 * the next frame turns into the stage or the shop.
	 */
	public static boolean settled() throws Exception {
		int screen = screen();
		return ((Byte)get("state")).intValue() != 4 && ((Byte)get("nextScreen")).intValue() == -1 && screen != 30 && screen != 31;
	}
	
	/**
	 * Waits until the screen shows and the game is no longer between states.
	 */
	public static void waitScreen(int screen) throws Exception {
		// The assert reports the screen seen if the 20 s ran out.
		waitFor(() -> screen() == screen && settled());
		assertEquals(screen, screen());
	}
	
	/**
	 * Keeps the player unhurt, as the tests do not dodge.
	 */
	public static void unhurt() {
		synchronized(GameScreen.instance.lock) {
			// Under the lock, so no tick runs in the middle of setting the large hit timer.
			GameScreen.player.hitTimer = 30000;
		}
	}
	
	/**
	 * Shortens the stage in play to its last tick, as if all its waves had passed, and waits for
	 * the boss dialogue that comes next. The game thread counts the ticks outside the lock, so the
	 * count is set again until the dialogue shows.
	 */
	public static void skipStage() throws Exception {
		waitScreen(33);
		final GameScreen g = GameScreen.instance;
		assertTrue(waitFor(() -> {
			synchronized(g.lock) {
				// Set only on screen 33 and only below the duration, so later screens and counts
				// are left alone.
				if(screen() == 33 && g.elapsedTicks < g.levelData.duration) {
					g.elapsedTicks = (int)g.levelData.duration;
				}
			}
			return screen() == 35;
		}));
	}
	
	/**
	 * Waits up to 20 seconds for a condition the caller checks in a loop; false on time out.
	 */
	public static boolean waitFor(Condition condition) throws Exception {
		// A condition that holds at once returns true without sleeping.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds()) {
			if(System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(5);
		}
		return true;
	}
	
	public interface Condition {
		boolean holds() throws Exception;
	}
	
}
