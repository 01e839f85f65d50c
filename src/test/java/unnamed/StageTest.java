/*
 * Plays the game end to end through the Phone helpers (key presses, teleports, waits on named
 * fields, reflective reads, writes and calls) and checks screen numbers and game fields after each
 * step. The helpers chain: on waits for a screen and its panels, talkWithTheElder runs the talk up
 * to the choice, onToTheQuestBoard follows answer 0 to board screen 14, and beatTheArena removes
 * actors 15 and 16 so the positions past them can be reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/** Job 13: the level script's events and the screens they enter. */
public class StageTest {

	/** Waits for the screen, and for its windows to open. */
	private static void on(int screen) {
		// The pause after Panels.ready gives the windows a further 100 ms before the caller's next
		// key press.
		waitUntil("GameCanvas.screen", screen, true, 4000);
		waitUntil("Panels.ready", true, true, 2000);
		pause(100);
	}

	/** From play, talks with the elder through his question, answered with option. */
	private static void talkWithTheElder(int option) {
		teleport(124, 192);
		on(15);
		assertNotNull(get("GameCanvas.talkPopup"));
		assertEquals(0, i("GameCanvas.talkTextId"));
		press(FIRE);
		on(15);
		assertEquals(1, i("GameCanvas.talkTextId"));
		// Text 1 ends with the question, so FIRE is sent only once the next-arrow image is set
		// (the false flag waits for a value other than null); that FIRE opens the choice on screen
		// 18.
		waitUntil("GameCanvas.nextArrowImage", null, false, 2000);
		press(FIRE);
		on(18);
		// Options are picked by position from the top: option 1 takes one DOWN.
		for (int n = 0; n < option; n++) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals(option, i("GameData.choiceStates[0]"));
	}

	/** On to the quest board, past the talk and the story picture of answer 0. */
	private static void onToTheQuestBoard() {
		// Answer 0 gives text 2 with the talking actor on frame 1; FIRE shows screen 1 with a
		// battle popup, and another FIRE opens the board with three quests.
		on(15);
		assertEquals(2, i("GameCanvas.talkTextId"));
		assertEquals(1, i("GameCanvas.talkActor.controller.frame"));
		press(FIRE);
		on(1);
		assertNotNull(get("GameCanvas.battlePopup"));
		press(FIRE);
		on(14);
		assertEquals(3, i("GameCanvas.currentChapter.questCount"));
	}

	private static void beatTheArena() {
		call(actor(15), "takeHit", 999);
		call(actor(16), "takeHit", 999);
		waitFor(() -> actor(15) == null && actor(16) == null, 3000);
	}

	@Test
	public void theElderTalksAsksShowsAPictureAndTheQuestBoardWhereAQuestIsAccepted() {
		startToMenu();
		newGame();
		talkWithTheElder(0);
		onToTheQuestBoard();
		// The first FIRE on the board asks for confirmation and the second accepts, moving the
		// first registry code from 0 to 1.
		press(FIRE);
		assertEquals(true, get("GameCanvas.questConfirming"));
		press(FIRE);
		assertEquals(1, i("Definition.registry[0].code"));
		assertEquals(true, get("GameCanvas.questAcceptedNotice"));
		press(FIRE);
		on(14);
		press(SOFT_RIGHT);
		waitUntil("GameCanvas.screen", 4, true, 2000);
		assertEquals(false, get("GameCanvas.canLeaveStage"));
	}

	@Test
	public void theOtherAnswerTakesTheOtherTalk() {
		startToMenu();
		newGame();
		talkWithTheElder(1);
		on(15);
		assertEquals(3, i("GameCanvas.talkTextId"));
		press(FIRE);
		waitUntil("GameCanvas.screen", 4, true, 2000);
		assertEquals(0, i("Definition.registry[0].code"));
	}

	@Test
	public void aCompletedQuestIsSubmittedOnTheBoardAndItsRewardGivenAndShown() {
		startToMenu();
		newGame();
		set("Definition.registry[0].code", (short) 1);
		// Code 1 matches the state after accepting, so the talk is skipped; reaching 946 past the
		// cleared arena moves the code to 99 and sets switch 1.
		teleport(780, 192);
		beatTheArena();
		teleport(946, 192);
		waitUntil("GameCanvas.messageVisible", true, true, 2000);
		assertEquals(99, i("Definition.registry[0].code"));
		assertEquals(1, i("Stage.switchValues[1]"));
		press(FIRE);
		waitUntil("GameCanvas.screen", 4, true, 2000);
		// Money is read before submitting, so the reward is checked as a difference, money + 100.
		int money = i("GameCanvas.player.vars[14]");
		talkWithTheElder(0);
		onToTheQuestBoard();
		press(FIRE);
		// FIRE on the board submits the finished quest, moving code 99 to 100.
		assertEquals(100, i("Definition.registry[0].code"));
		press(FIRE);
		assertEquals(true, get("GameCanvas.questRewardNotice"));
		assertEquals("金钱+100,经验值+60,红宝石x1,手枪x1", call("GameCanvas", "getRewardText", 0));
		press(FIRE);
		assertEquals(money + 100, i("GameCanvas.player.vars[14]"));
		assertEquals(true, get("GameCanvas.player.hasGun"));
		assertEquals(2, i("GameCanvas.player.vars[19]"));
	}

	@Test
	public void aTriggerPansTheCameraThenShowsAnEffectAndAMessage() {
		startToMenu();
		newGame();
		teleport(700, 192);
		hold(RIGHT, 400);
		waitUntil("GameCanvas.screen", 17, true, 2000);
		int x = i("Camera.cameraX");
		pause(300);
		assertTrue(i("Camera.cameraX") > x);
		waitUntil("GameCanvas.messageVisible", true, true, 5000);
		assertNotNull(get("GameCanvas.effectPopups[0]"));
		assertEquals(4, i("GameCanvas.screen"));
		waitUntil("GameCanvas.messageVisible", false, true, 3000);
	}

	@Test
	public void aCutscenePlaysItsTracksAndTheSkipKeyEndsIt() {
		startToMenu();
		newGame();
		teleport(780, 192);
		beatTheArena();
		teleport(958, 192);
		hold(RIGHT, 300);
		waitUntil("GameCanvas.screen", 19, true, 2000);
		pause(300);
		Object marker = actor(20);
		assertEquals(0, (int) (Integer) get(marker, "cutsceneTrack"));
		// posX keeps 8 fraction bits, so >> 8 gives whole pixels: 250880 >> 8 is 980, which the
		// marker must not yet have reached; >> binds before <.
		assertTrue((Integer) get(marker, "posX") >> 8 < 980);
		press(SOFT_LEFT);
		assertEquals(-1, i("GameCanvas.cutsceneId"));
		assertNull(actor(20));
		on(15);
		assertEquals(7, i("GameCanvas.talkTextId"));
		waitUntil("GameCanvas.screen", 4, true, 4000);
	}

	@Test
	public void leavingIsRefusedUntilAllowedThenTheNextLevelsCountdownEndsOnTheDeathScreen() {
		startToMenu();
		newGame();
		set("GameCanvas.canLeaveStage", false);
		teleport(780, 192);
		beatTheArena();
		// With leaving blocked, 1010 only shows the refusal text and the kill hint, and the level
		// stays 0; after the message at 946 allows leaving, 1010 loads level 1.
		teleport(1010, 192);
		waitUntil("GameCanvas.player.text", "动乱未平，英雄莫行", true, 2000);
		assertEquals(0, i("GameCanvas.currentLevel"));
		assertEquals(true, get("GameCanvas.showKillHint"));
		teleport(946, 192);
		waitUntil("GameCanvas.messageVisible", true, true, 2000);
		press(FIRE);
		assertEquals(true, get("GameCanvas.canLeaveStage"));
		teleport(1010, 192);
		waitUntil("GameCanvas.currentLevel", 1, true, 2000);
		// Level 1's countdown starts at 8000 and has only run down by the time it shows.
		waitUntil("GameCanvas.countdownVisible", true, true, 15000);
		assertTrue(i("GameCanvas.countdownTime") <= 8000);
		assertEquals(1, i("Stage.switchValues[2]"));
		waitUntil("GameCanvas.screen", 23, true, 12000);
	}

	@Test
	public void theTutorialOverlayWaitsForItsKeysAndRefusesOthersThenCloses() {
		startToMenu();
		press(FIRE);
		waitUntil("GameCanvas.tutorialActive", true, true, 15000);
		// The overlay ignores DOWN (state stays 0) and LEFT (vars[0] stays 0), counts RIGHT, then
		// FIRE in vars[2], and closes.
		press(DOWN);
		assertEquals(0, i("GameCanvas.player.state"));
		press(LEFT);
		assertEquals(0, i("GameCanvas.tutorialActor.vars[0]"));
		press(RIGHT);
		assertEquals(1, i("GameCanvas.tutorialActor.vars[0]"));
		press(FIRE);
		assertEquals(1, i("GameCanvas.tutorialActor.vars[2]"));
		waitUntil("GameCanvas.tutorialActive", false, true, 3000);
		waitUntil("GameCanvas.screen", 4, true, 1000);
		assertFalse(((String) ((String[]) get("GameCanvas.promptTexts"))[5]).isEmpty());
	}
}
