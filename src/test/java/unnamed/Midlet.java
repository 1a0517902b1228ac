package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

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
				Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.cq.FlyMeMidlet"});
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
	
	public static void key(int keyCode) throws Exception {
		GameScreen.instance.keyPressed(keyCode);
		GameScreen.instance.keyReleased(keyCode);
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
