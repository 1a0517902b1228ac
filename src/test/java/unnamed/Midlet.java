package unnamed;

import static org.junit.Assert.assertEquals;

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
					Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.cq.FlyMeMidlet"});
				} else {
					// The same emulator again, as a phone keeps its record stores; a new Headless
					// would start with empty ones.
					((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
				}
			}
		}).start();
		long end = System.currentTimeMillis() + 20000;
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
		while(((Byte)get("menuCursor")).intValue() != 6) {
			key(-4);
		}
		key(-5);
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
	 * phone a key is never handled while a frame is drawn; returns once it has been handled.
	 */
	public static void key(final int keyCode) throws Exception {
		final GameScreen screen = GameScreen.instance;
		final boolean[] done = new boolean[1];
		Display.getDisplay(FlyMeMidlet.instance).callSerially(new Runnable() {
			public void run() {
				screen.keyPressed(keyCode);
				screen.keyReleased(keyCode);
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		Thread.sleep(50);
	}
	
	/**
	 * Waits until the screen shows and the game is no longer between states.
	 */
	public static void waitScreen(int screen) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while((screen() != screen || ((Byte)get("state")).intValue() == 4) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertEquals(screen, screen());
	}
	
	/**
	 * Waits up to 20 seconds for a condition the caller checks in a loop; false on time out.
	 */
	public static boolean waitFor(Condition condition) throws Exception {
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
