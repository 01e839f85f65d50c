/*
 * Drives the title menu of a freshly started game with real key presses on the emulator's display,
 * and checks the screen numbers, menu index and flags the canvas exposes. choose steps down until
 * the index matches and then fires, so it depends on DOWN wrapping round and on the menu skipping
 * item 5. Each test starts its own game, so no state carries over from an earlier test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 4 (no save), 5, 6 and 7: the start and the title's menu. */
public class MenuTest {

	/**
	 * Only an index that DOWN can reach ends this loop, and the menu skips item 5.
	 */
	private static void choose(int item) {
		while (i("GameCanvas.menuIndex") != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void startPlaysTheSplashThenTheTitleMenu() {
		start();
		assertEquals("GameCanvas2", current().getClass().getSimpleName());
		assertNotNull(get("GameCanvas2.titleImage"));
		// Stage 1 is the splash's sound prompt, which shows only when the splash reaches it. Here
		// SOFT_LEFT answers it, where startToMenu uses SOFT_RIGHT.
		waitFor(() -> i("GameCanvas2.stage") >= 1, 10000);
		if (i("GameCanvas2.stage") == 1) {
			press(SOFT_LEFT);
			waitUntil("GameCanvas2.stage", 2, true, 2000);
		}
		waitFor(Phone::onGameCanvas, 15000);
		pause(200);
		assertEquals(2, i("GameCanvas.screen"));
		assertNotNull(get("GameCanvas.titleImage"));
		assertEquals(0, i("GameCanvas.menuIndex"));
	}

	@Test
	public void theMenuMovesAndSkipsItsEmptyItem() {
		startToMenu();
		for (int item = 1; item <= 4; item++) {
			press(DOWN);
			assertEquals(item, i("GameCanvas.menuIndex"));
		}
		// After items 1 to 4, DOWN skips 5 and lands on 6, then wraps to 0; UP from 0 wraps back
		// to 6.
		press(DOWN);
		assertEquals(6, i("GameCanvas.menuIndex"));
		press(DOWN);
		assertEquals(0, i("GameCanvas.menuIndex"));
		press(UP);
		assertEquals(6, i("GameCanvas.menuIndex"));
	}

	@Test
	public void continueWithoutSaveSaysSoUntilSoftRight() {
		startToMenu();
		choose(1);
		// Continue with no save keeps the title screen (2) and shows a notice that SOFT_RIGHT
		// clears.
		assertEquals(true, get("GameCanvas.showNoSave"));
		assertEquals(2, i("GameCanvas.screen"));
		press(SOFT_RIGHT);
		assertEquals(false, get("GameCanvas.showNoSave"));
	}

	@Test
	public void moreGamesAsksTheHostForThePortal() {
		startToMenu();
		choose(2);
		// Phone's context records each address the game asks the host to open. The test waits
		// because the request may arrive after the press returns.
		waitFor(() -> !requests.isEmpty(), 3000);
		assertEquals("http://g.10086.cn/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID", requests.get(0));
	}

	@Test
	public void helpPagesForwardAndBackThenReturns() {
		startToMenu();
		choose(3);
		assertEquals(10, i("GameCanvas.screen"));
		// Help is screen 10, with more than six lines, so there is a second page for RIGHT and
		// LEFT to step between.
		assertTrue(((String[]) get("GameCanvas.textLines")).length > 6);
		pause(100);
		press(RIGHT);
		assertEquals(1, i("GameCanvas.page"));
		press(LEFT);
		assertEquals(0, i("GameCanvas.page"));
		press(SOFT_RIGHT);
		assertEquals(2, i("GameCanvas.screen"));
	}

	@Test
	public void aboutShowsItsText() {
		startToMenu();
		choose(4);
		assertEquals(9, i("GameCanvas.screen"));
		// About is screen 9; the test checks the first of its text lines.
		assertEquals("无名之村", ((String[]) get("GameCanvas.textLines"))[0]);
		press(SOFT_RIGHT);
		assertEquals(2, i("GameCanvas.screen"));
	}

	@Test
	public void quitAsksThenTheMenuComesBackOrTheMidletEnds() {
		startToMenu();
		choose(6);
		// Quit hands the display to GameCanvas2 in state 3, its prompt. SOFT_RIGHT declines and
		// the game canvas comes back.
		waitFor(() -> current().getClass().getSimpleName().equals("GameCanvas2"), 2000);
		assertEquals(3, i("GameCanvas2.state"));
		press(SOFT_RIGHT);
		waitFor(Phone::onGameCanvas, 2000);
		pause(200);
		// A second SOFT_RIGHT on the restored canvas must leave it unpaused on the title screen.
		press(SOFT_RIGHT);
		assertFalse((Boolean) get("GameCanvas.paused"));
		assertEquals(2, i("GameCanvas.screen"));
		// The MIDlet is taken before quitting, because once it is destroyed its context lookup
		// returning null is what proves it ended.
		Object midlet = get("game.CMIDlet.instance");
		choose(6);
		waitFor(() -> current().getClass().getSimpleName().equals("GameCanvas2"), 2000);
		pause(100);
		press(SOFT_LEFT);
		assertNull(MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet));
	}
}
