/*
 * Checks the game's key handling on a game that Phone starts and then stops in level 0. It covers
 * the mapping from phone key codes to bit masks. It also covers how a press reported to the canvas
 * shows in isPressed only after a tick, for one frame, while isDown lasts until clear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key masks the game reads, and how long a press lasts. */
public class KeysTest {

	/**
	 * Runs once for the class, so both tests share one stopped game, and only the tests' own tick
	 * calls move Keys forward.
	 */
	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
	}

	private static int mask(int key) {
		return (Integer) call("Keys", "toMask", key);
	}

	private static boolean pressed(int mask) {
		return (Boolean) call("Keys", "isPressed", mask);
	}

	@Test
	public void phoneKeysMapToTheMasksTheCodeSpells() {
		// Each row is a key code and the mask the test expects. Each game key and its digit twin
		// share a mask, and 'x' maps to 0.
		int[][] table = { { UP, 1 }, { '2', 1 }, { DOWN, 2 }, { '8', 2 }, { LEFT, 4 }, { '4', 4 }, { RIGHT, 8 }, { '6', 8 },
				{ FIRE, 0x4000 }, { '5', 0x4000 }, { SOFT_LEFT, 0x1000 }, { SOFT_RIGHT, 0x2000 }, { -8, 0x8000 }, { '0', 0x10 },
				{ '1', 0x20 }, { '3', 0x40 }, { '7', 0x100 }, { '9', 0x200 }, { 'x', 0 } };
		for (int[] row : table) {
			assertEquals("key " + row[0], row[1], mask(row[0]));
		}
	}

	@Test
	public void aPressShowsForOneFrameAHeldKeyStaysDownAndClearForgetsBoth() {
		// Starts from no keys, so state left by the other test cannot leak in.
		call("Keys", "clear");
		call("GameCanvas", "pressKey", 4);
		assertFalse(pressed(4));
		// The press reaches isPressed only after a tick.
		call("Keys", "tick");
		assertTrue(pressed(4));
		assertTrue((Boolean) call("Keys", "anyPressed"));
		// A second tick with no new press drops the key from isPressed, while isDown still reports
		// it held.
		call("Keys", "tick");
		assertFalse(pressed(4));
		assertTrue((Boolean) call("Keys", "isDown", 4));
		call("GameCanvas", "pressKey", 0x4000);
		call("GameCanvas", "releaseKey", 0x4000);
		call("Keys", "tick");
		assertTrue("a press released within the frame still counts", pressed(0x4000));
		set("Keys.state", i("Keys.state") | 0x2000);
		assertTrue("a key set without being reported counts as pressed", pressed(0x2000));
		call("Keys", "clear");
		assertFalse((Boolean) call("Keys", "isDown", 4));
		assertFalse((Boolean) call("Keys", "anyPressed"));
	}
}
