/*
 * Plays a new game and checks the menu opened from play (screen 7), pausing when another screen is
 * shown, and sound. Leaving the game is checked both ways: with the channel request sent through
 * the host, and with none. Each exit waits until the emulator no longer holds a context for the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 11, 12 and 15: the menu during play, pause on hide, and sound. */
public class InGameMenuTest {

	/**
	 * Soft-left must open screen 7. The helper then steps down item times from the first entry and
	 * presses fire, so 0 is continue, 1 help and 3 quit.
	 */
	private static void menuItem(int item) {
		press(SOFT_LEFT);
		assertEquals(7, i("GameCanvas.screen"));
		for (int n = 0; n < item; n++) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void theMenuContinuesShowsHelpAndReturnsToTheTitleOnlyWhenConfirmed() {
		startToMenu();
		newGame();
		menuItem(0);
		assertEquals(4, i("GameCanvas.screen"));
		menuItem(1);
		assertEquals(10, i("GameCanvas.screen"));
		press(SOFT_RIGHT);
		assertEquals(7, i("GameCanvas.screen"));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The third entry only raises confirmReturnToMain. Soft-right backs out to screen 7, and
		// two fire presses confirm the return to screen 2.
		assertEquals(true, get("GameCanvas.confirmReturnToMain"));
		press(SOFT_RIGHT);
		assertEquals(7, i("GameCanvas.screen"));
		press(FIRE);
		press(FIRE);
		assertEquals(2, i("GameCanvas.screen"));
		// Going back to the title must leave the map's second layer null.
		assertNull(get("MapRenderer.mapData.layer2"));
	}

	@Test
	public void quittingFromPlayOffersTheChannelThroughTheHost() {
		startToMenu();
		newGame();
		menuItem(3);
		assertEquals(8, i("GameCanvas.screen"));
		press(FIRE);
		assertEquals(true, get("GameCanvas.moreGameConfirmed"));
		// The MIDlet is fetched before soft-left, because afterwards its context must vanish.
		Object midlet = get("game.CMIDlet.instance");
		press(SOFT_LEFT);
		// The first request the host saw must be the canvas's channelUrl.
		assertEquals(get("GameCanvas.channelUrl"), requests.get(0));
		waitFor(() -> MIDletBridge.getMIDletContext((MIDlet) midlet) == null, 2000);
	}

	@Test
	public void quittingFromPlayEndsTheGame() {
		startToMenu();
		newGame();
		menuItem(3);
		press(FIRE);
		Object midlet = get("game.CMIDlet.instance");
		press(SOFT_RIGHT);
		assertTrue(requests.isEmpty());
		waitFor(() -> MIDletBridge.getMIDletContext((MIDlet) midlet) == null, 2000);
	}

	@Test
	public void hidingTheGamePausesItUntilSoftRight() {
		startToMenu();
		newGame();
		// Showing a Form hides the canvas and should set paused. Holding right while paused must
		// not move the player, and soft-right resumes play so the same hold then moves the player
		// right.
		Object canvas = current();
		display().setCurrent(new Form("call"));
		pause(200);
		assertEquals(true, get("GameCanvas.paused"));
		display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		pause(300);
		int x = i("GameCanvas.player.posX");
		hold(RIGHT, 300);
		assertEquals(x, i("GameCanvas.player.posX"));
		press(SOFT_RIGHT);
		assertFalse((Boolean) get("GameCanvas.paused"));
		hold(RIGHT, 300);
		assertTrue(i("GameCanvas.player.posX") > x);
	}

	@Test
	public void tracksAreAskedForOnlyWhileSoundIsEnabled() {
		startToMenu();
		newGame();
		// With sound off no track is chosen (-1). Turning sound on through the menu alone still
		// leaves -1, and track 2 appears only after the hide-and-resume cycle ends with
		// soft-right.
		assertEquals(-1, i("SoundPlayer.currentTrack"));
		set("SoundPlayer.enabled", true);
		press(SOFT_LEFT);
		press(FIRE);
		assertEquals(-1, i("SoundPlayer.currentTrack"));
		Object canvas = current();
		display().setCurrent(new Form("call"));
		pause(100);
		display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		pause(200);
		press(SOFT_RIGHT);
		assertEquals(2, i("SoundPlayer.currentTrack"));
	}
}
