package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game over with name entry, the ranking and saved progress, kept across a restart. The tests run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
	
	private static GameRecords.Data data() {
		return GameRecords.getInstance().data;
	}
	
	@BeforeClass
	public static void start() throws Exception {
		Midlet.toMenu();
	}
	
	/** From the main menu with aircraft 0 into stage 1. */
	private static void play() throws Exception {
		Midlet.waitScreen(23);
		Midlet.key(-5);
		Midlet.key(-5);
		Midlet.key(-5);
		Midlet.waitScreen(33);
	}
	
	/**
	 * Loses the last life with the given score; the confirm key that started the stage asks for
	 * a revive, which is declined.
	 */
	private static void gameOver(int score) throws Exception {
		// die() takes this lock again, which Java allows for the thread that holds it, so the
		// score and the loss are set in one hold.
		synchronized(GameScreen.instance.lock) {
			Midlet.set("score", score);
			PurchaseTest.die();
		}
		assertTrue(Midlet.waitFor(() -> PurchaseTest.view().state == 1));
		// This declines the revive.
		Midlet.key(-7);
		Midlet.key(-7); // out of the pause
	}
	
	@Test
	public void t0FindRankAndAddScore() {
		// This is a new GameRecords, not the shared instance, so the ranking that later tests save
		// is left alone.
		GameRecords.Data data = new GameRecords().data;
		assertEquals(0, data.findRank(6001));
		assertEquals(1, data.findRank(6000)); // a tie places below
		assertEquals(3, data.findRank(3500));
		assertEquals(-1, data.findRank(1000));
		// Each placed score pushes the lower ones down and the last one off the table; 500 places
		// nowhere and changes nothing.
		data.addScore("NEW", 2500);
		data.addScore("TOP", 7000);
		data.addScore("OUT", 500);
		assertArrayEquals(new String[] {"TOP", "AAA", "BBB", "CCC", "DDD", "NEW"}, data.names);
		assertArrayEquals(new int[] {7000, 6000, 5000, 4000, 3000, 2500}, data.scores);
	}
	
	@Test
	public void t1PlacingScoreOpensNameEntry() throws Exception {
		play();
		gameOver(100000);
		Midlet.waitScreen(38);
		Midlet.key(-2); // A to B
		Midlet.key(-4);
		Midlet.key(-1); // A round to Z
		Midlet.key(-4);
		Midlet.key(-4); // stays on the third letter
		// Two steps up from A give C, so the name reads BZC.
		Midlet.key(-2);
		Midlet.key(-2);
		Midlet.key(-5);
		final int score = ((Integer)Midlet.get("score")).intValue();
		assertEquals("BZC", data().names[0]);
		assertEquals(score, data().scores[0]);
		Midlet.key(-7);
		Midlet.waitScreen(36);
		Midlet.key(-7);
	}
	
	@Test
	public void t2NonPlacingScoreGoesToGameOver() throws Exception {
		play();
		gameOver(-100000);
		Midlet.waitScreen(36); // name entry 38 would wait for keys
		Midlet.key(-7);
	}
	
	@Test
	public void t3RankingAndSavedProgressSurviveRestart() throws Exception {
		play();
		Midlet.key(55);
		Midlet.waitScreen(37);
		PurchaseTest.prompt(-7);
		PurchaseTest.answer(true); // stage 2 opens and loads
		PurchaseTest.prompt(57);
		PurchaseTest.answer(true);
		Midlet.key(-7);
		Midlet.key(57);
		Midlet.key(-5); // save
		// The score is kept to compare with the one the load brings back after the restart.
		final int score = ((Integer)Midlet.get("score")).intValue();
		assertEquals(1, GameScreen.stage);
		Midlet.key(-2);
		Midlet.key(-5); // back to the menu
		Midlet.waitScreen(23);
		Midlet.restart();
		GameScreen.savedScore = 0; // as in the new VM of a real restart
		Midlet.key(-4); // row 3
		Midlet.key(-5);
		Midlet.waitScreen(27);
		assertEquals("BZC", data().names[0]);
		Midlet.key(-7);
		Midlet.key(-3);
		play();
		Midlet.key(57);
		Midlet.key(-2);
		Midlet.key(-5); // load
		assertTrue(Midlet.waitFor(() -> GameScreen.stage == 1 && Midlet.screen() >= 33 && (Byte)Midlet.get("state") == 3));
		assertEquals(score, GameScreen.savedScore);
	}
	
}
