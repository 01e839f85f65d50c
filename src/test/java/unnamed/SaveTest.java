/*
 * Checks saving and loading in the running game. A new game saves at once, entering level 1 saves
 * the progress that continue then restores, and kept actor variables come back when states are
 * restored. Starting a new game over a save asks to delete it first. backToTheTitle presses
 * SOFT_LEFT, moves down two items and fires twice to get back to the title screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Hashtable;

import org.junit.Test;

/** Jobs 4 and 14: entering a level saves the game; continue brings it back. */
public class SaveTest {

	private static void backToTheTitle() {
		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		waitUntil("GameCanvas.screen", 2, true, 2000);
		pause(200);
	}

	@Test
	public void enteringALevelSavesItAndContinueBringsItBack() {
		startToMenu();
		newGame();
		// Entering level 0 has already written a save.
		assertEquals(true, call("SaveManager", "hasSavedGame"));
		// Before leaving level 0 the test picks up the 50 money and the item at x 300 and beats
		// actors 15 and 16. This gives the reload money of 50, two records and a switch value to
		// check.
		teleport(248, 110);
		waitUntil("GameCanvas.player.vars[14]", 50, true, 2000);
		teleport(300, 192);
		call(actor(15), "takeHit", 999);
		call(actor(16), "takeHit", 999);
		teleport(946, 192);
		// At x 946 a message shows, and FIRE closes it; the level read next must come back
		// unchanged after the reload.
		waitUntil("GameCanvas.messageVisible", true, true, 3000);
		press(FIRE);
		int level = i("GameCanvas.player.vars[19]");
		teleport(1010, 192);
		waitUntil("GameCanvas.currentLevel", 1, true, 2000);
		waitUntil("GameCanvas.screen", 4, true, 15000);
		backToTheTitle();
		// With a save present, the menu opens on item 1, continue.
		assertEquals(1, i("GameCanvas.menuIndex"));
		press(FIRE);
		waitUntil("GameCanvas.screen", 4, true, 15000);
		pause(500);
		assertEquals("still in play", 4, i("GameCanvas.screen"));
		assertTrue(i("GameCanvas.player.vars[0]") > 0);
		assertEquals(1, i("GameCanvas.currentLevel"));
		assertEquals(50, i("GameCanvas.player.vars[14]"));
		assertEquals(level, i("GameCanvas.player.vars[19]"));
		// After continue the game is in level 1 with the values taken before leaving level 0, the
		// player is back at x 40, and stored actor states are present.
		assertEquals(2, ((Hashtable<?, ?>) get("GameCanvas.player.recordsById")).size());
		assertEquals(1, i("Stage.switchValues[1]"));
		assertEquals(99, i("Definition.registry[0].code"));
		assertEquals(40, i("GameCanvas.player.posX") >> 8);
		assertTrue(((Hashtable<?, ?>) get("GameCanvas.savedActorStates")).size() > 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aKeptActorGetsBackItsVariablesThoughAnActorOutOfThePoolComesFirst() {
		stoppedInLevelZero();
		Hashtable<String, Object> states = (Hashtable<String, Object>) get("GameCanvas.savedActorStates");
		// Emptied, so the only stored entry for actor 2 is the one written next, with var 0 at 42.
		states.clear();
		short[] vars = (short[]) get(actor(2), "vars");
		vars[0] = 42;
		call("GameCanvas", "storeActorStates", 0);
		vars[0] = 0;
		String first = null;
		// Looks for a record outside the pool whose dummy entry the Hashtable enumerates first.
		// restoreActorStates must get past that entry and still give actor 2 its 42 back.
		for (int id = 3; first == null && id < i("GameData.sceneEntityCount"); id++) {
			if (actor(id) == null) {
				states.put(String.valueOf(id), new short[6]);
				first = states.keys().nextElement().equals(String.valueOf(id)) ? String.valueOf(id) : null;
				if (first == null) {
					states.remove(String.valueOf(id));
				}
			}
		}
		assertNotNull(first);
		call("GameCanvas", "restoreActorStates", 0);
		assertEquals(42, vars[0]);
	}

	@Test
	public void aNewGameOverASaveAsksToDeleteItFirst() {
		startToMenu();
		newGame();
		set("Definition.registry[1].code", (short) 1);
		backToTheTitle();
		press(UP);
		press(FIRE);
		assertEquals(true, get("GameCanvas.confirmDelete"));
		// SOFT_RIGHT declines and stays on the title screen; FIRE then SOFT_LEFT accepts, and the
		// new game goes on to screen 3.
		press(SOFT_RIGHT);
		assertEquals(false, get("GameCanvas.confirmDelete"));
		assertEquals(2, i("GameCanvas.screen"));
		press(FIRE);
		press(SOFT_LEFT);
		waitUntil("GameCanvas.screen", 3, true, 2000);
		assertEquals(0, i("Definition.registry[1].code"));
		waitUntil("GameCanvas.screen", 4, true, 15000);
	}
}
