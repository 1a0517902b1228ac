package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fixed-point movement every moving thing runs on, through Vec2 and ScriptRunner.
 */
public class MotionTest {
	
	private static void assertAt(int x, int y, Vec2 v) {
		assertEquals(x, v.x.value);
		assertEquals(y, v.y.value);
	}
	
	@Test
	public void vectorsRotateNormalizeAndMeasure() {
		Vec2 v = new Vec2((short)1, (short)0);
		v.rotate((short)90);
		// Values are 8.8 fixed point: (1, 0) is stored as 256, and 90 degrees turns +x to +y.
		assertAt(0, 256, v);
		v.rotate((short)-90);
		assertAt(256, 0, v);
		v.rotate((short)-90);
		assertAt(0, -256, v);
		
		v.set((short)3, (short)4);
		v.normalize();
		// (3, 4) is (0.6, 0.8) once normalized, and 0.6 × 256 = 153.6 and 0.8 × 256 = 204.8
		// truncate to 153 and 204.
		assertAt(153, 204, v);
		
		v.set((short)5, (short)2);
		// From (5, 2) to (1, 3) is sqrt(16 + 1) ≈ 4.12, measured in whole pixels as 4.
		assertEquals(4, v.distance((short)1, (short)3));
	}
	
	private static ScriptRunner run(byte[] script, int steps) {
		ScriptRunner runner = new ScriptRunner();
		runner.maxSpeed = 4;
		runner.speedStep = 1;
		runner.setScript(script);
		for(int i = 0; i < steps; i++) {
			runner.step();
		}
		return runner;
	}
	
	@Test
	public void scriptMovesCursor() {
		// 0: (2, 1) a tick for one second; 6: on to the point (100, 50); 4: stop there
		ScriptRunner runner = run(new byte[] {0, 1, 2, 1, 6, 1, 100, 50, 4, 1}, 30);
		// 30 ticks of (2, 1) reach (60, 30).
		assertAt(60 << 8, 30 << 8, runner.cursor);
		for(int i = 0; i < 500 && !runner.paused; i++) {
			runner.step();
		}
		assertTrue(runner.paused);
		assertTrue(runner.cursor.distance((short)100, (short)50) <= 2);
		
		// 3 goes back to the start, spending that tick
		runner = run(new byte[] {0, 1, 1, 0, 3, 1}, 61);
		// 61 steps: 60 of (1, 0), then one spent on the jump back.
		assertAt(60 << 8, 0, runner.cursor);
		
		// 5 speeds the target's x up by 2 a tick, up to 10, and down to -10 the other way
		runner = run(new byte[] {5, 1, 2, 10}, 7);
		assertEquals(2 + 4 + 6 + 8 + 10 + 10 + 10, runner.target.x.intPart());
		runner = run(new byte[] {5, 1, -2, -10}, 6);
		// -2 -4 -6 -8 -10 -10 = -40.
		assertEquals(-40, runner.target.x.intPart());
	}
	
}
