/*
 * Drives Stage directly by reflective calls on a game stopped once in level zero, placing the
 * screen with setScreen instead of playing there. Each test loads its level again, then reaches an
 * actor or runs update and checks the screen and the switches and fields an event sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage: when an event starts, and the switch tests inside one. */
public class TriggerTest {

	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
	}

	private static void toScreen(int screen) {
		call("GameCanvas", "setScreen", screen);
	}

	@Test
	public void reachingAnActorStartsItsEventOnlyDuringPlay() {
		call("Stage", "loadLevel", 0);
		toScreen(7);
		// Reaching actor 2 on screen 7 changes nothing, nor does actor 5 on screen 4.
		call("Stage", "reach", 2);
		assertEquals(7, i("GameCanvas.screen"));
		toScreen(4);
		call("Stage", "reach", 5);
		assertEquals(4, i("GameCanvas.screen"));
		// Only actor 2 reached during screen 4 queues its event as screen 16; update then runs it,
		// opening talk text 0 on screen 15.
		call("Stage", "reach", 2);
		assertEquals(16, i("GameCanvas.screen"));
		call("Stage", "update");
		assertEquals(15, i("GameCanvas.screen"));
		assertEquals(0, i("GameCanvas.talkTextId"));
	}

	@Test
	public void aSwitchTestSkipsTheCommandsOfAnEventAlreadyDone() {
		call("Stage", "loadLevel", 0);
		set("Stage.switchValues[1]", (short) 1);
		set("Definition.registry[0].code", (short) 1);
		toScreen(4);
		// With switch 1 already 1 the event's switch test skips its commands; cleared, the event
		// runs and sets code 99, switch 1 and the message.
		call("Stage", "reach", 18);
		call("Stage", "update");
		assertEquals(1, i("Definition.registry[0].code"));
		assertEquals(4, i("GameCanvas.screen"));
		set("Stage.switchValues[1]", (short) 0);
		call("Stage", "reach", 18);
		call("Stage", "update");
		assertEquals(99, i("Definition.registry[0].code"));
		assertEquals(1, i("Stage.switchValues[1]"));
		assertEquals(true, get("GameCanvas.messageVisible"));
	}

	@Test
	public void aSwitchTriggerStartsItsEventOnceALevel() {
		call("Stage", "loadLevel", 1);
		set("Stage.switchValues[2]", (short) 0);
		toScreen(16);
		call("Stage", "update");
		assertEquals(8000, i("GameCanvas.countdownTime"));
		assertEquals(1, i("Stage.switchValues[2]"));
		assertEquals(4, i("GameCanvas.screen"));
		set("Stage.switchValues[2]", (short) 0);
		set("GameCanvas.countdownTime", 0);
		// Clearing switch 2 and the countdown does not fire the trigger again in the same level;
		// the next loadLevel rearms it.
		toScreen(16);
		call("Stage", "update");
		assertEquals(0, i("GameCanvas.countdownTime"));
		call("Stage", "loadLevel", 1);
		toScreen(16);
		call("Stage", "update");
		assertEquals(8000, i("GameCanvas.countdownTime"));
	}
}
