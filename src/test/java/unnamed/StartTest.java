package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet starts through its logos, story and intro to the main menu.
 */
public class StartTest {
	
	@Test
	public void startReachesMainMenu() throws Exception {
		Midlet.start();
		Midlet.waitScreen(28);
		Midlet.key(-6);
		Midlet.waitScreen(20);
		Midlet.waitScreen(23);
		// The menu opens with its cursor on row 0.
		assertEquals(0, ((Byte)Midlet.get("menuCursor")).intValue());
	}
	
}
