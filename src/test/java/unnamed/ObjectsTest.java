/*
 * Plays level 0 in a started game and checks the objects placed in it: money and item pick-ups,
 * the moving platform, the block the player can stand on, the spring, and objects that break when
 * struck. Positions are set with teleport, which writes the player's fixed-point position (pixels
 * shifted left by 8) and waits for the camera to settle. actor(id) finds a level record's actor
 * only while it is in the pool, so each test first waits for the actor it needs to spawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Hashtable;

import org.junit.Test;

/** Job 10: the objects the player picks up, stands on and strikes. */
public class ObjectsTest {

	/**
	 * Matches on the name each item reports, across the values of the table given; both
	 * recordsById and stock are searched this way.
	 */
	private static boolean holds(Hashtable<?, ?> items, String name) {
		for (Object item : items.values()) {
			if (name.equals(call(item, "getName"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void moneyAndItemsArePickedUpShownAndKept() {
		startToMenu();
		newGame();
		teleport(248, 110);
		// Money is stat 14; this pick-up adds 50, and the player's floating text shows the gain.
		waitUntil("GameCanvas.player.vars[14]", 50, true, 2000);
		assertEquals("金钱+50", get("GameCanvas.player.text"));
		teleport(300, 192);
		// The clothing item lands in recordsById and the gem in stock, so each is looked for in
		// its own table.
		waitFor(() -> holds((Hashtable<?, ?>) get("GameCanvas.player.recordsById"), "布衣"), 2000);
		assertEquals("布衣", get("GameCanvas.player.text"));
		teleport(330, 192);
		waitFor(() -> holds((Hashtable<?, ?>) get("GameCanvas.player.stock"), "红宝石"), 2000);
	}

	@Test
	public void theMovingPlatformCarriesThePlayer() {
		startToMenu();
		newGame();
		teleport(330, 192);
		waitFor(() -> actor(6) != null, 2000);
		Object platform = actor(6);
		// The player is dropped above the platform's x (posX >> 8 gives pixels), lands on it and
		// links to it.
		teleport((Integer) get(platform, "posX") >> 8, 140);
		waitFor(() -> get("GameCanvas.player.linkTarget") == platform, 2000);
		int x = i("GameCanvas.player.posX");
		pause(1500);
		assertTrue(get("GameCanvas.player.linkTarget") == platform);
		assertTrue(i("GameCanvas.player.posX") != x);
		// While linked, he rides 8 pixels (8 << 8 in fixed point) above the platform's y and is
		// carried along x.
		assertEquals(i("GameCanvas.player.posY"), (Integer) get(platform, "posY") - (8 << 8));
	}

	@Test
	public void theSpringThrowsThePlayerUp() {
		startToMenu();
		newGame();
		teleport(620, 192);
		waitFor(() -> actor(11) != null, 2000);
		teleport(650, 160);
		// A velY below -2048 shows the spring has launched him, in the same state 6 that a jump
		// gives in PlayTest.
		waitFor(() -> i("GameCanvas.player.velY") < -2048, 3000);
		assertEquals(6, i("GameCanvas.player.state"));
		pause(300);
		assertTrue(i("GameCanvas.player.posY") >> 8 < 150);
	}

	@Test
	public void theBlockStopsThePlayerAtItsSideHoldsHimOnTopAndLetsHimPastOnceBroken() {
		startToMenu();
		newGame();
		teleport(560, 192);
		waitFor(() -> actor(10) != null, 2000);
		Object block = actor(10);
		teleport(600, 130);
		// Falling from y 130 onto the block stops him at 160, its top, where he links to it.
		waitFor(() -> i("GameCanvas.player.posY") >> 8 == 160, 2000);
		pause(300);
		assertTrue(get("GameCanvas.player.linkTarget") == block);
		assertEquals(160, i("GameCanvas.player.posY") >> 8);
		// Walking off to the left drops him to the ground at 192. Walking back right, he is
		// stopped at the block's side and linked to it, and holding RIGHT longer moves him by at
		// most a pixel.
		holdUntil(LEFT, () -> i("GameCanvas.player.posY") >> 8 == 192, 5000);
		holdUntil(RIGHT, () -> get("GameCanvas.player.linkTarget") == block, 10000);
		int side = i("GameCanvas.player.posX") >> 8;
		hold(RIGHT, 400);
		assertEquals(side, i("GameCanvas.player.posX") >> 8, 1);
		holdUntil(LEFT, () -> i("GameCanvas.player.posX") >> 8 < side - 8, 5000);
		holdUntil(RIGHT, () -> get("GameCanvas.player.linkTarget") == block, 10000);
		assertEquals(side, i("GameCanvas.player.posX") >> 8, 1);
		// Up to 20 strikes, stopping once the block leaves the pool; after that he can walk past x
		// 610.
		for (int n = 0; n < 20 && actor(10) != null; n++) {
			press(FIRE);
			pause(100);
		}
		holdUntil(RIGHT, () -> i("GameCanvas.player.posX") >> 8 > 610, 10000);
	}

	@Test
	public void struckObjectsBreakAndTheFlagHidesWhenTouched() {
		startToMenu();
		newGame();
		// Records 8, 9 and 10 stand at x 500, 530 and 578, and each is struck until it leaves the
		// pool.
		for (int id : new int[] { 8, 9, 10 }) {
			teleport(new int[] { 500, 530, 578 }[id - 8], 192);
			waitFor(() -> actor(id) != null, 2000);
			for (int n = 0; n < 20 && actor(id) != null; n++) {
				press(FIRE);
				pause(100);
			}
			assertEquals(null, actor(id));
		}
		teleport(690, 192);
		waitFor(() -> actor(12) != null, 2000);
		pause(200);
		// Once touched, the flag no longer has the 0x80000008 bits, and the short at offset 2 of
		// record 8 in actorData no longer reads 8.
		assertFalse((Boolean) call(actor(12), "hasFlag", 0x80000008));
		assertTrue(((short[]) get("GameData.actorData"))[((short[]) get("GameData.actorOffsets"))[8] + 2] != 8);
	}
}
