package unnamed;

import java.io.DataInputStream;

/**
 * Stage: the level script, from /res/stage.bin.
 * <p>
 * The file holds the talk portraits' animation, the switches and their kinds
 * (0 kept, 1 reset by a new game, 2 reset on entering a level), the quests
 * (Definition.loadAll) and their chapters, then for each level its texts with
 * their tags and its events. An event has a trigger {kind, a, b}: 0 the player
 * reaches actor a; 1 switch a holds b; 2 question a was answered b (1 and 2
 * once a level, when no event runs), and a list of commands. A command enters
 * its screen and the next one runs when the game is back on screen 16.
 */
public final class Stage {
	public static final int END = 0, TALK = 1, QUESTION = 2, PICTURE = 3, QUESTS = 4, PAN = 5, CUTSCENE = 6,
			LEVEL = 7, COUNTDOWN = 8, MESSAGE = 9, EFFECT = 10, SWITCH = 11, IF_SWITCH = 12, IF_ANSWER = 13,
			QUEST = 14, ALLOW = 15, TITLE = 16;

	public static short[] switchValues = new short[0];
	public static byte[] switchKinds = new byte[0];
	public static String[] texts;
	public static short[][] textTags;
	/** {trigger kind, a, b} of each event of the level. */
	public static short[] eventData;
	/** The commands of each event of the level. */
	public static short[][] scriptData;
	public static Stage activeScript;
	public static boolean scriptRunning;
	public static int scriptActors;
	public static int eventActors;

	private static final String PATH = "/res/stage.bin";
	private static int levelTable;
	private static boolean[] fired;

	public boolean finished;
	private final short[] commands;
	private int pc;

	private Stage(int event) {
		commands = scriptData[event];
	}

	public static final void init() {
		try {
			DataInputStream ds = Assets.open(PATH);
			// The bytes the header takes, available before minus after, are where the level table
			// starts.
			int size = ds.available();
			GameData.popupAnimation = ds.readShort();
			switchValues = new short[ds.readShort()];
			switchKinds = new byte[switchValues.length];
			ds.readFully(switchKinds);
			Definition.loadAll(ds);
			Chapter.all = new Chapter[ds.readByte()];
			for (int i = 0; i < Chapter.all.length; i++) {
				Chapter chapter = Chapter.all[i] = new Chapter();
				chapter.questIds = new short[chapter.questCount = ds.readByte()];
				for (int j = 0; j < chapter.questCount; j++) {
					chapter.questIds[j] = ds.readByte();
				}
			}
			levelTable = size - ds.available();
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadLevel(int level) {
		activeScript = null;
		scriptRunning = false;
		try {
			DataInputStream ds = Assets.open(PATH);
			ds.skip(levelTable);
			// The count byte gives count + 1 offsets.
			int[] offsets = new int[ds.readByte() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = ds.readInt();
			}
			// Offsets count from the end of the offset table.
			ds.skip(offsets[level]);
			texts = new String[ds.readShort()];
			textTags = new short[texts.length][];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = ds.readUTF();
				textTags[i] = ShapeRenderer.readShorts(ds);
			}
			int events = ds.readShort();
			eventData = new short[events * 3];
			scriptData = new short[events][];
			fired = new boolean[events];
			for (int i = 0; i < events; i++) {
				eventData[i * 3] = ds.readShort();
				eventData[i * 3 + 1] = ds.readShort();
				eventData[i * 3 + 2] = ds.readShort();
				scriptData[i] = ShapeRenderer.readShorts(ds);
			}
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The player reached an actor: during play, its event starts. */
	public static final void reach(int actorId) {
		// Only during play (screen 4), and only the first event of kind 0 for this actor.
		for (int i = 0; eventData != null && GameCanvas.screen == 4 && i < scriptData.length; i++) {
			if (eventData[i * 3] == 0 && eventData[i * 3 + 1] == actorId) {
				activeScript = new Stage(i);
				GameCanvas.setScreen(16);
				return;
			}
		}
	}

	/** Screen 16: runs the event's commands; play goes on when none is left. */
	public static final void update() {
		scriptRunning = true;
		// Commands run in turn while the screen stays 16; one that enters another screen stops the
		// loop, and the event resumes at pc on the next return to 16.
		while (GameCanvas.screen == 16) {
			// When the event ends, the next switch or answer event whose trigger holds runs; with
			// none, play goes on.
			if (activeScript == null && (activeScript = next()) == null) {
				GameCanvas.setScreen(4);
				return;
			}
			if (!activeScript.step()) {
				activeScript.finished = true;
				activeScript = null;
			}
		}
	}

	/** An event of a switch or an answer whose trigger holds. */
	private static Stage next() {
		for (int i = 0; eventData != null && i < fired.length; i++) {
			int kind = eventData[i * 3];
			int a = eventData[i * 3 + 1];
			int b = eventData[i * 3 + 2];
			// fired is made anew by loadLevel, so each such event runs once a level; kind 0 events
			// are never marked.
			if (!fired[i] && (kind == 1 && switchValues[a] == b || kind == 2 && GameData.choiceStates[a] == b)) {
				fired[i] = true;
				return new Stage(i);
			}
		}
		return null;
	}

	/** Runs one command; false at the end. */
	private boolean step() {
		short[] c = commands;
		if (pc >= c.length) {
			return false;
		}
		int at = pc;
		switch (c[at]) {
		case TALK:
			// pc moves past the command and its arguments before the screen changes, so the event
			// goes on after it.
			pc += 6;
			GameCanvas.talkMode = c[at + 1];
			GameCanvas.talkActorId = c[at + 2];
			GameCanvas.talkLayout = c[at + 3];
			GameCanvas.talkPopupId = c[at + 4];
			GameCanvas.talkTextId = c[at + 5];
			GameCanvas.setScreen(15);
			return true;
		case QUESTION:
			pc += 2;
			GameCanvas.questionId = (byte) c[at + 1];
			GameCanvas.setScreen(18);
			return true;
		case PICTURE:
			pc += 4;
			GameCanvas.battleAnimId = c[at + 1];
			GameCanvas.battleAction = c[at + 2];
			GameCanvas.talkTextId = c[at + 3];
			GameCanvas.setScreen(1);
			return true;
		case QUESTS:
			pc += 2;
			GameCanvas.chapterIndex = c[at + 1];
			GameCanvas.setScreen(14);
			return true;
		case PAN:
			pc += 4;
			GameCanvas.cameraTargetX = c[at + 1] << 8;
			GameCanvas.cameraTargetY = c[at + 2] << 8;
			GameCanvas.cameraSpeed = c[at + 3];
			GameCanvas.setScreen(17);
			return true;
		case CUTSCENE:
			pc += 3;
			GameCanvas.cutsceneId = c[at + 1];
			GameCanvas.cutsceneFocusId = c[at + 2];
			GameCanvas.cutsceneFocus = getActor(c[at + 2]);
			GameCanvas.cutsceneStep = -1;
			GameCanvas.setScreen(19);
			return true;
		case LEVEL:
			pc += 6;
			GameCanvas.changeLevel(c[at + 1], c[at + 2], c[at + 3], c[at + 4], c[at + 5] != 0);
			// When the level change puts the game straight back in play, the event ends.
			return GameCanvas.screen != 4;
		case COUNTDOWN:
			pc += 3;
			// Seconds become milliseconds; 0 also hides the countdown.
			GameCanvas.countdownTime = c[at + 1] * 1000;
			GameCanvas.countdownVisible = c[at + 1] > 0;
			GameCanvas.countdownPaused = c[at + 2] != 0;
			return true;
		case MESSAGE:
			pc += 3;
			GameCanvas.showMessage((byte) c[at + 1], texts[c[at + 2]], (short) 160);
			return true;
		case EFFECT:
			pc += 2;
			GameCanvas.spawnEffectPopup(c[at + 1]);
			return true;
		case SWITCH:
			pc += 3;
			switchValues[c[at + 1]] = c[at + 2];
			return true;
		case IF_SWITCH:
			// When the switch holds, runs on at at + 4; otherwise jumps to the command index in
			// c[at + 3].
			pc = switchValues[c[at + 1]] == c[at + 2] ? at + 4 : c[at + 3];
			return true;
		case IF_ANSWER:
			pc = GameData.choiceStates[c[at + 1]] == c[at + 2] ? at + 4 : c[at + 3];
			return true;
		case QUEST:
			pc += 3;
			Definition.registry[c[at + 1]].code = c[at + 2];
			return true;
		case ALLOW:
			pc += 2;
			GameCanvas.canLeaveStage = c[at + 1] != 0;
			return true;
		case TITLE:
			pc += 1;
			GameCanvas.returnToTitle();
			return true;
		default:
			return false;
		}
	}

	public static final GameSprite getActor(short id) {
		// A negative id means no actor.
		return id < 0 ? null : GameCanvas.getOrActivateActor(id);
	}

	/** Gives the player what the quest's reward text shows. */
	public static final void grantReward(int questId) {
		Definition quest = Definition.registry[questId];
		GameWorld player = GameCanvas.player;
		reward(player, quest.rewardType1, quest.rewardValue1);
		reward(player, quest.rewardType2, quest.rewardValue2);
		// Short.MIN_VALUE marks no item; one item is given per count.
		for (int i = 0; quest.rewardItem != Short.MIN_VALUE && i < quest.rewardItemCount; i++) {
			player.addStock(Item.create((short) 1, quest.rewardItem));
		}
		for (int i = 0; quest.rewardEquip != Short.MIN_VALUE && i < quest.rewardEquipCount; i++) {
			Item item = Item.create((short) 0, quest.rewardEquip);
			player.addItem(item);
			// Equipment rewards are also put on.
			player.equipItem(item);
		}
	}

	private static void reward(GameWorld player, int stat, int value) {
		switch (stat) {
		// Short.MIN_VALUE is no reward; 14 is money, 19 goes through setLevel, and any other stat
		// is added to vars.
		case Short.MIN_VALUE:
			return;
		case 14:
			player.addMoney(value);
			return;
		case 19:
			player.setLevel(player.vars[19] + value);
			return;
		default:
			player.vars[stat] += value;
		}
	}

	public static final boolean scriptActorsLeft() {
		return scriptActors > 0;
	}

	public static final boolean eventActorsLeft() {
		return eventActors > 0;
	}
}
