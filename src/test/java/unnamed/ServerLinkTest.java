package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * GameLoader's server calls, by SMS through the stand-ins in stubs/.
 */
public class ServerLinkTest {
	
	// the paid-content key; only this test hands it to the server stand-in
	private static final String KEY = "ifNBSDOxvdGAM0sCW3hcwD9Nhl4bXSUb3ydOMKFbmUqbezZfI8";
	
	/**
	 * The outcome of the wait is ignored: on a timeout the null parameter is returned and the
	 * caller's check fails.
	 */
	private static Object await(GameLoader loader, int op) throws Exception {
		Midlet.waitFor(() -> loader.getParam(op) != null);
		return loader.getParam(op);
	}
	
	@After
	public void settle() throws Exception {
		// a reply thread clears the waiting listener just after handing the reply on
		Midlet.waitFor(() -> NetRequest.getListener() == null);
		// The static switches are reset so that each test starts with a silent login and a signal.
		GameServer.key = null;
		SmsSender.offline = false;
	}
	
	@Test
	public void nameTableParses() {
		GameLoader loader = new GameLoader("/names.txt");
		assertEquals(7, loader.size);
		assertEquals(3, loader.limit);
		assertEquals("/zone2.dat", loader.lookupName(2));
	}
	
	@Test
	public void reportComesBackAsRanking() throws Exception {
		GameLoader loader = new GameLoader("/names.txt");
		loader.applyParam(new int[] { 4, 900 }, GameLoader.KEY_ID);
		int[][] table = (int[][])await(loader, 4);
		int row = ((Integer)loader.getParam(2)).intValue();
		assertArrayEquals(new int[] { 4, 900 }, table[row]);
		assertEquals(String.valueOf(IdFile.readId()), ((String[])loader.getParam(3))[row]);
	}
	
	@Test
	public void fetchDecodesZoneWithSuppliedKey() throws Exception {
		GameLoader none = new GameLoader("/missing.txt");
		none.applyParam(new int[] { 1 }, GameLoader.TRANSPORT_FETCH);
		assertEquals(new Integer(2), none.getParam(1));
		assertNull(none.getParam(5));
		
		GameServer.key = KEY;
		GameLoader loader = new GameLoader("/names.txt");
		loader.applyParam(new int[] { 1 }, GameLoader.TRANSPORT_FETCH);
		assertEquals("ZONE 1 PLAINS", new String((byte[])await(loader, 5)));
	}
	
	@Test
	public void startCheckResult() throws Exception {
		SmsSender.offline = true;
		final GameLoader loader = new GameLoader("/names.txt");
		loader.startCheck(5);
		Midlet.waitFor(() -> loader.result != 0);
		assertEquals(2, loader.result);
		
		// a second check on the same loader reads 0 until its own call returns, held here at the
		// server, not the first one's outcome
		SmsSender.offline = false;
		// GameServer.receive is static synchronized, so it blocks on this monitor until the block
		// ends.
		synchronized(GameServer.class) {
			loader.startCheck(5);
			assertEquals(0, loader.result);
		}
		Midlet.waitFor(() -> loader.result != 0);
		assertEquals(1, loader.result);
	}
	
	@Test
	public void levelTimerHandsItemOn31stRun() {
		GameLoader loader = new GameLoader("/names.txt");
		loader.engine.sendLogin(2); // no key set: the server stays silent
		LevelTimer timer = new LevelTimer();
		for(int i = 0; i < 30; i++) {
			timer.run();
		}
		assertNull(loader.getParam(3));
		timer.run();
		assertArrayEquals(new String[] { "Ace", "Bee", "Cub" }, (String[])loader.getParam(3));
	}
}
