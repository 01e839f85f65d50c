/*
 * Plays a started game through key presses and reads the player's fields by path. It checks a new
 * game's setup, walking, jumping, crouching, the attack combo, shooting, the switch to the flying
 * level and a camera-bounded fight zone. Positions are fixed point, so x >> 8 gives pixels; stat
 * 19 is the level, and stats from 20 on hold the record ids of equipped items. Some tests beat
 * actors 15 and 16 with a large hit, which the last test shows releases the camera bound near
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** Jobs 3 and 8: a new game, and the player's moves in level 0 and the flying level. */
public class PlayTest {

	/**
	 * vars[20 + slot] holds the numeric id of the equipped record, and recordsById is keyed by
	 * that number's string form.
	 */
	private static Object equipped(int slot) {
		return ((Hashtable<?, ?>) get("GameCanvas.player.recordsById")).get(String.valueOf(i("GameCanvas.player.vars[" + (20 + slot) + "]")));
	}

	@Test
	public void aNewGameLoadsLevelZeroWithThePlayerAndHisEquipment() {
		startToMenu();
		press(FIRE);
		// Screen 3 shows text lines before play starts; screen 4 is play.
		waitUntil("GameCanvas.screen", 3, true, 2000);
		assertNotNull(get("GameCanvas.textLines"));
		waitUntil("GameCanvas.screen", 4, true, 15000);
		pause(200);
		assertEquals(0, i("GameCanvas.currentLevel"));
		// In level 0 the player starts at x 40 px, at level 1, with 100 in stat 0, the item named
		// 木剑 equipped and the two potions in slots 0 and 1.
		assertEquals(40, i("GameCanvas.player.posX") >> 8);
		assertEquals(1, i("GameCanvas.player.vars[19]"));
		assertEquals(100, i("GameCanvas.player.vars[0]"));
		assertEquals("木剑", call(equipped(0), "getName"));
		assertEquals("小药水", call(get("GameCanvas.player.slots[0]"), "getName"));
		assertEquals("大药水", call(get("GameCanvas.player.slots[1]"), "getName"));
		assertEquals(true, get("GameCanvas.tutorialActive"));
	}

	@Test
	public void thePlayerWalksTurnsAndTheCameraFollows() {
		startToMenu();
		newGame();
		// Holding RIGHT for 1.5 s must carry him past x 100, face him right (direction 1) and move
		// the camera. A shorter LEFT then turns him to -1 and moves him back.
		hold(RIGHT, 1500);
		assertTrue(i("GameCanvas.player.posX") >> 8 > 100);
		assertEquals(1, call(get("GameCanvas.player"), "getDirection"));
		assertTrue(i("Camera.cameraX") > 0);
		int x = i("GameCanvas.player.posX");
		hold(LEFT, 600);
		assertEquals(-1, call(get("GameCanvas.player"), "getDirection"));
		assertTrue(i("GameCanvas.player.posX") < x);
	}

	@Test
	public void thePlayerJumpsJumpsAgainInTheAirAndLands() {
		startToMenu();
		newGame();
		press(UP);
		// press returns only after the release and a further 70 ms, so the jump is already under
		// way: state 6, with upward (negative) velocity.
		assertEquals(6, i("GameCanvas.player.state"));
		assertTrue(i("GameCanvas.player.velY") < 0);
		pause(150);
		// A second UP in mid-air is the double jump, action 9, which GameWorld flags until he is
		// back in state 0 on the ground at y 192.
		press(UP);
		assertEquals(9, i("GameCanvas.player.currentAction"));
		assertEquals(true, get("GameWorld.doubleJumped"));
		waitUntil("GameCanvas.player.state", 0, true, 4000);
		assertEquals(192, i("GameCanvas.player.posY") >> 8);
	}

	@Test
	public void thePlayerCrouchesAndDropsThroughAOneWayFloor() {
		startToMenu();
		newGame();
		// At x 228 he stands on a floor at y 128. A first DOWN crouches him (action 30), and a
		// second drops him through to the ground at 192.
		teleport(228, 110);
		waitUntil("GameCanvas.player.state", 0, true, 2000);
		assertEquals(128, i("GameCanvas.player.posY") >> 8);
		press(DOWN);
		waitUntil("GameCanvas.player.currentAction", 30, true, 1000);
		press(DOWN);
		waitUntil("GameCanvas.player.posY", 192 << 8, true, 3000);
	}

	@Test
	public void fireChainsTheAttackCombo() {
		startToMenu();
		newGame();
		List<Integer> seen = new ArrayList<Integer>();
		// Twelve presses, each sampled three times 50 ms apart, collect attack actions 18 to 20 in
		// the order first seen; the combo must reach all three in order.
		for (int n = 0; n < 12; n++) {
			display().keyPressed(FIRE);
			for (int t = 0; t < 3; t++) {
				pause(50);
				int action = i("GameCanvas.player.currentAction");
				if (action >= 18 && action <= 20 && !seen.contains(action)) {
					seen.add(action);
				}
			}
			display().keyReleased(FIRE);
			pause(60);
		}
		assertEquals("[18, 19, 20]", seen.toString());
	}

	@Test
	public void aGunShootsAShotThatFlies() {
		startToMenu();
		newGame();
		Object player = get("GameCanvas.player");
		// Item.create(0, 1) is the gun that LevelTest also uses. Equipping it sets hasGun, and
		// FIRE then puts an actor with marks[0] equal to 1 into the pool, found here by scanning
		// the pool.
		Object gun = call("Item", "create", (short) 0, (short) 1);
		call(player, "addItem", gun);
		call(player, "equipItem", gun);
		assertEquals(true, get("GameCanvas.player.hasGun"));
		press(FIRE);
		Object shot = null;
		for (Object actor : actors()) {
			if (((byte[]) get(actor, "marks"))[0] == 1) {
				shot = actor;
			}
		}
		assertNotNull(shot);
		int x = (Integer) get(shot, "posX");
		pause(100);
		// 100 ms later the shot's x has grown, which shows it is moving.
		assertTrue((Integer) get(shot, "posX") > x);
	}

	@Test
	public void aLevelWithFlagOneStartsTheFlyingPlayer() {
		startToMenu();
		newGame();
		// With actors 15 and 16 beaten, reaching x 1012 loads level 1. Its start flag gives state
		// 17, in which he hovers without falling and UP lifts him.
		call(actor(15), "takeHit", 999);
		call(actor(16), "takeHit", 999);
		teleport(1012, 192);
		waitUntil("GameCanvas.currentLevel", 1, true, 3000);
		waitUntil("GameCanvas.screen", 4, true, 15000);
		assertEquals(17, i("GameCanvas.player.state"));
		assertEquals(true, get("GameCanvas.startFlagSet"));
		int y = i("GameCanvas.player.posY");
		pause(300);
		assertEquals(y, i("GameCanvas.player.posY"));
		hold(UP, 400);
		assertTrue(i("GameCanvas.player.posY") < y);
	}

	@Test
	public void aCameraBoundsZoneHoldsTheViewUntilItsMonstersAreBeaten() {
		startToMenu();
		newGame();
		// At x 790 the camera becomes bounded, and walking left cannot take him within 8 px of the
		// view's left edge. Beating 15 and 16 releases the bound.
		teleport(790, 192);
		waitUntil("Camera.bounded", true, true, 2000);
		hold(LEFT, 800);
		assertTrue(i("GameCanvas.player.posX") >> 8 >= i("Camera.viewRect[0]") + 8);
		call(actor(15), "takeHit", 999);
		call(actor(16), "takeHit", 999);
		waitUntil("Camera.bounded", false, true, 3000);
	}
}
