/*
 * Drives a running game with key presses and waits, then reads its fields by name to check
 * fighting: a monster closing in and hurting the player, a kill's count and EXP, the hit effect,
 * and death leading back to the menu. Each test starts a new game from the menu and teleports the
 * player near where actor 7 appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/** Job 9: monsters fight the player; kills, EXP, levels and death. */
public class FightTest {

	@Test
	public void aMonsterWalksToThePlayerAndHurtsHim() {
		startToMenu();
		newGame();
		teleport(410, 192);
		waitFor(() -> actor(7) != null, 2000);
		Object monster = actor(7);
		// Waits up to 5 s for life in vars[0] to fall below 100, then expects the monster's posX,
		// shifted right 8 bits, to be left of 460 and the player to be blinking.
		waitFor(() -> i("GameCanvas.player.vars[0]") < 100, 5000);
		assertTrue((Integer) get(monster, "posX") >> 8 < 460);
		assertTrue(i("GameCanvas.player.blinkTimer") > 0);
	}

	@Test
	public void beatingAMonsterCountsTheKillAndItsExpLevelsThePlayerUp() {
		startToMenu();
		// Presetting vars[35] to 40 lets this one kill's EXP lift the player to level 2. The
		// asserts then expect vars[19] at 2, vars[35] back to 0 and vars[11] at 100.
		newGame();
		set("GameCanvas.player.vars[35]", (short) 40);
		teleport(436, 192);
		// Up to 20 blows, 150 ms apart, stopping as soon as the kill count leaves 0.
		for (int n = 0; n < 20 && i("GameCanvas.killCount") == 0; n++) {
			press(FIRE);
			pause(150);
		}
		assertEquals(1, i("GameCanvas.killCount"));
		assertNull(actor(7));
		assertEquals(2, i("GameCanvas.player.vars[19]"));
		assertEquals(0, i("GameCanvas.player.vars[35]"));
		assertEquals(100, i("GameCanvas.player.vars[11]"));
	}

	@Test
	public void aBlowThatLandsShowsTheHitEffect() {
		startToMenu();
		newGame();
		teleport(436, 192);
		// Type 17 is the hit effect among the actors. After each of up to 12 blows, every actor is
		// checked for it.
		int hitKind = 17;
		boolean seen = false;
		for (int n = 0; n < 12 && !seen; n++) {
			press(FIRE);
			for (Object actor : actors()) {
				seen |= (Integer) get(actor, "type") == hitKind;
			}
		}
		assertTrue(seen);
	}

	@Test
	public void atNoLifeThePlayerDiesAndTheDeathScreenLeadsToTheMenu() {
		startToMenu();
		newGame();
		set("GameCanvas.player.vars[0]", (short) 1);
		teleport(436, 192);
		waitUntil("GameCanvas.player.currentAction", 40, true, 5000);
		assertEquals(4, i("GameCanvas.player.state"));
		assertEquals(4, i("GameCanvas.screen"));
		waitUntil("GameCanvas.screen", 23, true, 3000);
		press(SOFT_RIGHT);
		assertEquals(2, i("GameCanvas.screen"));
	}
}
