/*
 * Runs the whole game on one full-screen 176×220 canvas. A thread started by the constructor
 * repaints every 50 ms, and paint hands each frame to renderScreen, which calls the current
 * screen's update method and then its paint method only if the update left the screen unchanged.
 * setScreen is the single switch between screens: it calls a leave hook for the old screen and an
 * enter hook for the new one, so panels, text lines and images are loaded and freed in pairs.
 * In-stage screens share paintBase, updateStageState and an 80-slot actor pool kept as array-based
 * linked lists, while the loading screen builds a level in steps keyed to progress values. Nearly
 * all state is static, so screens pass data to each other by setting fields before calling
 * setScreen.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the same object draws and drives the frame loop; all per-screen update
 * logic runs inside paint, on the thread that serves repaint requests.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// ─── Core state ────────────────────────────────────────────────────────────
	public static GameWorld player;
	public static int screen; // current screen ID
	public static int previousScreen; // screen shown before the current one
	public static Graphics frameGraphics; // current frame graphics
	public static DirectGraphics directGraphics; // direct graphics wrapper
	public static boolean optionFlag = false;
	public static int frameCounter; // frames since the last screen change
	public static ResourceLoader resourceLoader = ResourceLoader.getInstance();
	public static GameData gameData = GameData.getInstance();
	public static MapRenderer mapRenderer; // active map renderer
	public static String[] textLines; // word-wrapped text lines
	public static GameBootstrap bootstrap;

	/** Countdown time in milliseconds, decreased by 50 per frame. */
	public static int countdownTime = 0;

	/** Whether the countdown is shown on screen. */
	public static boolean countdownVisible = false;

	/** Whether the countdown is paused. */
	public static boolean countdownPaused = false;

	// ─── Main-menu & title screen ──────────────────────────────────────────────

	/** Selected menu item index (main menu / pause menu). */
	public static int menuIndex = 0;

	/** Main menu item texts. */
	public static String[] mainMenuItems = { "开始游戏", "继续游戏", "更多游戏", "游戏帮助", "游戏关于", "", "退出游戏" };

	/** Pause menu item texts. */
	public static String[] pauseMenuItems = { "继续游戏", "游戏帮助", "返回主菜单", "退出游戏" };

	/** Whether a saved game exists. */
	private static boolean hasSave = false;

	/** Whether the "no save" info panel is showing. */
	private static boolean showNoSave;

	/** Text shown when the player tries to continue with no save. */
	private static String noSaveText = "没 有 存 档。";

	/** Title screen image. */
	private static Image titleImage;

	// ─── Channel prompt ────────────────────────────────────────────────────────
	private static String channelPromptText = "你确定访问&游戏频道&并退出游戏吗？";

	/**
	 * While true, paintMainMenu draws the channel prompt over the moreGame image and returns
	 * before the title, dialogs or menu item are drawn.
	 */
	private static boolean showChannelPrompt;

	// ─── Pause menu ────────────────────────────────────────────────────────────
	/** Whether the "return to main menu?" confirmation is showing. */
	private static boolean confirmReturnToMain = false;

	/** Vertical start offset for pause menu items. */
	public static int pauseMenuTop = -10;

	// ─── Loading screen ────────────────────────────────────────────────────────
	/** Current loading step (0–100). */
	private static int loadProgress;

	// ─── Camera pan (fixed-point, 256 = 1 px) ──────────────────────────────────
	public static int cameraSpeed = 1280;
	/**
	 * Per-frame camera movement in the same 1/256-pixel units as cameraX, computed once by
	 * initCamera from cameraSpeed and the angle to the target.
	 */
	public static int cameraStepX;
	public static int cameraStepY;
	/**
	 * Pan destination in 1/256 pixels; it has to be set before setScreen(17), because initCamera
	 * reads it to derive the direction and the step count.
	 */
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Camera centre in 1/256 pixels: initCamera seeds it from the camera's top-left plus half the
	 * screen, and stepCamera turns it back into whole pixels with >> 8.
	 */
	public static int cameraX;
	public static int cameraY;
	/** Remaining camera pan steps. */
	public static int cameraSteps;

	/** How the stage is entered (0 = new game, 1 = continue, 2 = level change). */
	public static byte startMode;

	/**
	 * Records whether game flag 1 was set at the last stage entry; enterStage also puts the player
	 * into state 17 in that case.
	 */
	public static boolean startFlagSet = false;

	// ─── Tips ──────────────────────────────────────────────────────────────────
	/** Pool of tip strings shown on the loading screen. */
	private static final String[] tips = { "在跳跃过程中再按一次跳跃键为二段跳", "武器，防具，饰品可以在商店购买相应卷轴后通过打造界面打造",
			"镶嵌可以提高你的武器，防具，饰品的各项属性。记住只有穿在身上的装备，才可以镶嵌", "不同的武器拥有不同的技能", "提高等级的同时，及时更新装备才能获得更高的杀伤力",
			"打造更高阶的武器需要一定的熟练度，熟练度可以通过不断的打造提高", "成就系统可以让你额外获取任务奖励", "所有的装备都只能通过怪物掉落的材料打造获取",
			"购买的所有卷轴均在打造菜单里" };

	// ─── Stage tracking ────────────────────────────────────────────────────────
	/** Kills in the current stage. */
	public static int killCount = 0;

	/** Whether the stage has been cleared. */
	public static boolean stageCleared = false;

	// ─── Paging (list / help screens) ─────────────────────────────────────────
	/** Current page index for paginated text screens (also the intro frame index). */
	public static int page = 0;

	/** Left soft-key text of the help screen. */
	public static String helpLeftKey = null;

	/**
	 * Page total computed by paintListItems during each paint, so the update methods page against
	 * the count from the previous frame.
	 */
	private static int pageCount;

	// ─── Cached UI images ──────────────────────────────────────────────────────
	public static Image soundPromptImage;
	public static Image yesImage;
	public static Image noImage;
	private static Image tipImage = null;

	/**
	 * Blink state for the kill hint: blinkTick cycles 0–9 and its parity picks one of two colours,
	 * while blinkCounter only grows.
	 */
	public static short blinkTick;
	public static short blinkCounter;

	// ─── Talk screen parameters ────────────────────────────────────────────────
	public static short talkMode;
	/**
	 * Entity ID of the talking actor, resolved to an actor by loadTalkScreen; talk tags of kind 1
	 * change this actor's frame.
	 */
	public static short talkActorId;
	/**
	 * 0 or 1: picks the popup x (32 or 144) and whether the talk screen also draws the bobbing
	 * next arrow.
	 */
	public static short talkLayout;
	public static short talkPopupId;
	/**
	 * Index into Stage.texts and Stage.textTags, read by both the talk loader and the battle
	 * loader.
	 */
	public static short talkTextId;
	/**
	 * Animation loaded from /res/res.bin into the battle tables by loadBattleScreen and unloaded
	 * by unloadBattleScreen.
	 */
	public static short battleAnimId;
	/**
	 * Action handed to battlePopup.setAction when the battle screen opens.
	 */
	public static short battleAction;
	public static GameSprite talkActor;
	/**
	 * Text of the talk or battle screen; textStart and textEnd select the slice painted as the
	 * current page.
	 */
	private static String talkText;
	private static short[] talkTags;
	/**
	 * Colour each page starts with; moving to the next page copies lastTextColor here, so a colour
	 * tag still in force at the cut carries over.
	 */
	private static int textColor;
	/**
	 * Colour in force at the last drawn character, recorded by the text renderers.
	 */
	private static int lastTextColor;
	/**
	 * Start index of the page currently shown, for talk, battle and question text alike.
	 */
	private static int textStart;
	/**
	 * Exclusive end of the page; the renderers shorten it when the box fills and set it to the
	 * text length once the last character is drawn, which is how the update methods know no page
	 * remains.
	 */
	private static int textEnd;
	/**
	 * Text rectangle as {unused, x, y, width, height}, mirroring the panel opened by the same
	 * loader.
	 */
	private static int[] textBox;
	/**
	 * Option rectangle of the question dialog, same layout as textBox.
	 */
	private static int[] optionBox;
	/**
	 * Idle-frame counter for talk mode 2.
	 */
	private static int autoAdvanceTicks;
	public static int dialogResult;

	// ─── Question dialog ───────────────────────────────────────────────────────
	private static int optionIndex;
	/**
	 * Option texts of the current question, from GameData.choiceTexts[questionId].
	 */
	private static String[] options;
	private static String questionText;
	/**
	 * Index into the GameData choice tables; set before setScreen(18), and updateDialog writes the
	 * picked option back to GameData.choiceStates at this index.
	 */
	public static byte questionId;
	private static short[] questionTags;
	/**
	 * How many options fit and how many exist; optionScroll is the first option drawn.
	 */
	private static byte visibleOptions;
	private static byte totalOptions;
	private static byte optionScroll;

	/** Current popup overlay instance. */
	public static Popup talkPopup;
	/** True while key input is ignored. */
	public static boolean inputLocked;
	/** True while the app is running. */
	public static boolean running = true;
	/** Timestamp of the last frame (ms). */
	public static long frameTime = 0L;

	/**
	 * Animation IDs the level being loaded needs, from Assets.animationsFor at load step 5 and
	 * loaded at step 59.
	 */
	private static int[] animationIds;
	/**
	 * IDs of the previous level's animations that Assets.staleAnimations reports; they are
	 * unloaded at step 10, before the new map is read.
	 */
	private static int[] staleAnimationIds;
	/**
	 * Level whose assets are resident; -1 until the first load, and updated at step 5 only after
	 * the stale list was computed from the old value.
	 */
	public static int loadedLevel = -1;
	/**
	 * Level being played or loaded; setCurrentLevel stores it and starts the loading screen in one
	 * call.
	 */
	public static int currentLevel = 0;
	/**
	 * Strings indexed by values in the tutorial actor's params.
	 */
	public static String[] promptTexts;

	// ─── Actor pool (array-based linked lists) ─────────────────────────────────
	public static int[] actorNext;
	/**
	 * Forward and back links of the pool: each slot sits in either the active list starting at
	 * activeHead or the free list starting at freeHead, and -1 ends a list.
	 */
	public static int[] actorPrev;
	/**
	 * Head of the active list; spawnActor pushes new actors here, so the list runs from newest to
	 * oldest.
	 */
	public static int activeHead;
	/**
	 * Head of the free list; spawnActor pops from it and deactivateActor pushes onto it, so the
	 * most recently freed slot is reused first.
	 */
	public static int freeHead;
	/**
	 * Links of the draw-order list that paintActors rebuilds every frame, kept apart from
	 * actorNext so sorting does not disturb the active list.
	 */
	public static int[] renderNext;
	/**
	 * Next slot saved before an actor is updated or drawn, so an actor that leaves the active list
	 * during its own update does not break the walk; every walker shares this one field.
	 */
	public static int iterNext;
	/**
	 * Maps a scene entity ID to its pool slot, or -1 while the entity is inactive; startStage sets
	 * the first sceneEntityCount entries to -1.
	 */
	public static short[] actorSlot;
	/**
	 * Grid-cell bitmask of each entity's definition box, computed once in startStage and tested
	 * against the view mask every frame.
	 */
	public static long[] actorMask;
	/**
	 * The 80 pool shells; the size matches the link arrays and the end index 79 used by
	 * initActorLinks.
	 */
	public static GameSprite[] actors = new GameSprite[80];
	/**
	 * Type for the next spawn with a negative ID; set by setActorType and reset to -1 once
	 * createActorOfType has used it.
	 */
	public static int pendingActorType;
	/**
	 * Passed to mapRenderer.update and cleared right after; setScreen and startStage set it so the
	 * next map update runs with refresh on.
	 */
	public static boolean forceRefresh;

	// ─── Cutscene state ────────────────────────────────────────────────────────
	public static int cutsceneId;
	/**
	 * -1 means the cutscene has not started: advanceCutscene calls startCutscene on seeing it,
	 * which sets it to 0.
	 */
	public static int cutsceneStep;
	/**
	 * Sub-step counter: +3 per frame normally, +1 in slow motion, where the step advances only on
	 * multiples of 3.
	 */
	public static int cutsceneTick;
	/**
	 * Entity whose actor endCutscene deactivates when the cutscene finishes.
	 */
	public static int cutsceneFocusId;
	/**
	 * Actor whose param 16399 picks the camera mode and whether skipping is allowed;
	 * advanceCutscene dereferences it on every running step, so it has to be set whenever a
	 * cutscene runs.
	 */
	public static GameSprite cutsceneFocus;

	// ─── Level change target ───────────────────────────────────────────────────
	private static int targetX;
	/**
	 * Player start position and facing for the next level, stored by changeLevel and applied by
	 * enterStage in mode 2.
	 */
	private static int targetY;
	private static int targetFacing;
	/**
	 * When true, enterStage in mode 2 opens the event screen 16 instead of the play screen.
	 */
	private static boolean enterCutscene;

	/**
	 * Turned on when changeLevel refuses to leave; the play screen then blinks how many of 10
	 * kills are still missing.
	 */
	private static boolean showKillHint;
	/**
	 * When true, changeLevel works even while stageCleared is false; enterStage sets it true on
	 * every entry.
	 */
	public static boolean canLeaveStage;
	/**
	 * Actor data carried across level changes, keyed by the decimal string of packActorKey and
	 * holding short arrays.
	 */
	public static Hashtable savedActorStates;
	/**
	 * Four-slot image array, created once by initEffectImages.
	 */
	public static Image[] effectImages;
	private static Image nextArrowImage;
	/**
	 * Set by hideNotify; while true, paint shows only the pause image and waits for mask 8192 to
	 * resume.
	 */
	public static boolean paused;
	public static Image pauseImage;

	// ─── Quest screen ──────────────────────────────────────────────────────────
	public static int chapterIndex;
	/**
	 * Chapter shown on screen 14, taken as Chapter.all[chapterIndex - 1], so chapterIndex counts
	 * from 1.
	 */
	public static Chapter currentChapter;
	/**
	 * Index of the first of three visible quests; questCursor (0–2) is the row inside that window,
	 * so the selected quest is questScrollTop + questCursor.
	 */
	public static int questScrollTop;
	public static int questCursor;
	/**
	 * Sub-states of the quest screen; updateQuestScreen tests them in a fixed order and only the
	 * first one set takes input.
	 */
	public static boolean questConfirming;
	/**
	 * 0 or 1 in the accept dialog; 0 accepts.
	 */
	public static int questChoice;
	public static boolean questAlreadyAccepted;
	public static boolean questAlreadyCompleted;
	public static boolean questAcceptedNotice;
	public static boolean questSubmitNotice;
	public static boolean questRewardNotice;
	/**
	 * Boxes share the layout {unused, x, y, width, height}; the quest painters and the panel calls
	 * read indices 1 to 4.
	 */
	public static int[] noticeBox;
	public static int[] detailBox;
	public static int[] listBox;
	/**
	 * Vertical offset of the detail text: it starts at the box height and drops by 2 per paint, so
	 * the text scrolls upward through the box.
	 */
	public static int detailScroll;
	public static String acceptQuestText;
	/**
	 * Created anew by paintDialogText on each call.
	 */
	private static Font smallFont;

	// ─── Message box ───────────────────────────────────────────────────────────
	private static boolean messageVisible;
	private static String messageText;
	/**
	 * 1 is a timed message, 2 waits for any key, -1 means none.
	 */
	private static byte messageType;
	/**
	 * Frames a type 1 message has been shown; the count stops at 31.
	 */
	private static byte messageTicks;
	/**
	 * {x, y, width, height} of the message, filled by showMessage.
	 */
	private static short[] messageBox;

	/**
	 * Shows the delete-save confirmation on the title screen after new game is picked while a save
	 * exists.
	 */
	private static boolean confirmDelete;
	private static String deleteConfirmText;
	public static Popup battlePopup;
	/**
	 * One effect slot; spawnEffectPopup ignores requests while it is in use.
	 */
	private static Popup[] effectPopups;

	// ─── Tutorial overlay ──────────────────────────────────────────────────────
	public static boolean tutorialActive;
	/**
	 * Actor whose arrays drive the tutorial: vars[0] is the current step, vars[2] becomes 1 once
	 * every step is done, params[2] is the step count, params[3] the closing prompt, and each step
	 * uses three params starting at index 4.
	 */
	public static GameSprite tutorialActor;
	/**
	 * Blink colour, toggled between 3143407 and -1 by paintOverlay.
	 */
	public static int tutorialColor;
	public static int tutorialTick;

	// ─── More games / channel ──────────────────────────────────────────────────
	public static Image moreGameImage;
	/**
	 * When true, paintMoreGame draws nothing.
	 */
	public static boolean moreGameHidden;
	/**
	 * Second stage of screen 8: false shows the exit confirmation, true the channel notice.
	 */
	public static boolean moreGameConfirmed;
	/**
	 * Height the three prompt lines are centred in: they sit around promptHeight / 2, i.e. y 82
	 * for the default 165.
	 */
	public static int promptHeight;
	/**
	 * Target of platformRequest on screens 8 and 55; loadIntro replaces it with the midlet-url
	 * application property when one is set.
	 */
	private static String channelUrl;

	// ─── Intro ─────────────────────────────────────────────────────────────────
	private static byte introPhase;
	private static Image introBackground;
	private static Image[] introLogos;
	/**
	 * From the midlet-star property when present, else 3.
	 */
	private static int starCount;
	private static Image gameLogo;
	private static Image logo51;
	private static Image logo52;
	/**
	 * Value filled into the duration column of most introFrames rows.
	 */
	private static int frameDuration;
	/**
	 * x centres of the three intro columns.
	 */
	public static int[] logoColumns;
	/**
	 * y offsets from the screen centre for the rising logo frames; index 6 is the settled position
	 * used at the start and the end.
	 */
	public static int[] riseOffsets;
	/**
	 * Offset codes of the spin frames: for image 5, paintIntroFrames draws logo51 for 18, logo 5
	 * for 15, logo52 for -2, and nothing for 0.
	 */
	public static int[] spinOffsets;
	/** Intro animation frames: {logo, offset} for three columns, then duration. */
	public static int[][] introFrames;

	static {
		// The link arrays are sized 80 to match the actors pool.
		actorNext = new int[80];
		actorPrev = new int[80];
		renderNext = new int[80];
		// Prepares the map renderer's shared buffer once, before any stage exists; startStage
		// clears it for each new stage.
		MapRenderer.initBuffer();
		pendingActorType = -1;
		forceRefresh = true;
		showKillHint = false;
		canLeaveStage = false;
		savedActorStates = new Hashtable();
		nextArrowImage = null;
		paused = false;
		pauseImage = null;
		noticeBox = new int[] { 0, 13, 75, 150, 70 };
		detailBox = new int[] { 0, 4, 161, 168, 55 };
		// With character width w: x = (176 - 12w) / 2, width = 12w, height = max(3 * lineHeight +
		// 8, 44), top = 110 - height / 2; e.g. w 12 and lineHeight 14 give x 16, width 144, height
		// 50, top 85.
		listBox = new int[] { 0, (176 - 12 * Styles.charWidth) / 2, 110 - Math.max(Styles.lineHeight * 3 + 8, 44) / 2,
				176 - (176 - 12 * Styles.charWidth), Math.max(Styles.lineHeight * 3 + 8, 44) };
		acceptQuestText = "接受此任务吗？";
		messageVisible = false;
		messageText = null;
		messageType = -1;
		messageTicks = 0;
		messageBox = new short[4];
		deleteConfirmText = "删除存档?";
		effectPopups = new Popup[1];
		tutorialActive = false;
		tutorialActor = null;
		tutorialColor = 3143407;
		tutorialTick = 0;
		moreGameImage = null;
		moreGameHidden = false;
		moreGameConfirmed = false;
		promptHeight = 165;
		// Default for channelUrl until loadIntro reads the application property.
		channelUrl = "http://go.channel.example/gcomm1/portalspchannel.do?url=http://wap.channel.example/wap/s.do?j=3channel";
		introPhase = 0;
		starCount = 3;
		frameDuration = 30;
		// The middle column sits at the screen centre 88, with the outer ones about 53 px to each
		// side.
		logoColumns = new int[] { 35, 88, 140 };
		riseOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
		spinOffsets = new int[] { 18, 15, -2, 0 };
		// Each row is one intro frame: three {image, y offset} pairs for the left, middle and
		// right columns, then a duration, with a few rows carrying one extra value; image -1 hides
		// a column, 3 and 4 move the image to the left or right column, and 5 chooses a spin image
		// by its offset code.
		introFrames = new int[][] { { 2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 300 },
				{ 2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], frameDuration },
				{ 2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], frameDuration },
				{ 2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], frameDuration, 2 },
				{ -1, spinOffsets[0], -1, spinOffsets[0], -1, spinOffsets[0], frameDuration },
				{ -1, spinOffsets[0], 5, spinOffsets[0], -1, spinOffsets[0], frameDuration },
				{ -1, spinOffsets[0], 5, spinOffsets[1], -1, spinOffsets[0], frameDuration },
				{ -1, spinOffsets[0], 5, spinOffsets[2], -1, spinOffsets[0], frameDuration },
				{ -1, spinOffsets[0], 5, spinOffsets[3], -1, spinOffsets[0], frameDuration },
				{ -1, spinOffsets[0], 5, spinOffsets[0], -1, spinOffsets[0], frameDuration },
				{ -1, spinOffsets[0], 5, spinOffsets[1], 5, spinOffsets[0], frameDuration, 1 },
				{ -1, spinOffsets[0], 5, spinOffsets[2], 5, spinOffsets[1], frameDuration },
				{ 5, spinOffsets[0], 5, spinOffsets[3], 5, spinOffsets[2], frameDuration },
				{ 5, spinOffsets[1], 5, spinOffsets[0], 5, spinOffsets[3], frameDuration },
				{ 5, spinOffsets[2], 5, spinOffsets[1], 5, spinOffsets[0], frameDuration },
				{ 5, spinOffsets[3], 5, spinOffsets[2], 5, spinOffsets[1], frameDuration },
				{ 5, spinOffsets[0], 5, spinOffsets[3], 5, spinOffsets[2], frameDuration },
				{ 5, spinOffsets[1], 5, spinOffsets[0], 5, spinOffsets[3], frameDuration },
				{ 5, spinOffsets[2], 2, riseOffsets[0], 5, spinOffsets[0], frameDuration },
				{ 5, spinOffsets[3], 2, riseOffsets[1], 5, spinOffsets[1], frameDuration },
				{ 5, spinOffsets[0], 2, riseOffsets[2], 5, spinOffsets[2], frameDuration },
				{ 5, spinOffsets[1], 2, riseOffsets[3], 5, spinOffsets[3], frameDuration },
				{ 5, spinOffsets[2], 2, riseOffsets[4], 5, spinOffsets[0], frameDuration },
				{ 5, spinOffsets[3], 2, riseOffsets[5], 5, spinOffsets[1], frameDuration },
				{ 3, riseOffsets[0], 2, riseOffsets[6], 5, spinOffsets[2], frameDuration },
				{ 3, riseOffsets[1], 2, riseOffsets[6], 5, spinOffsets[3], frameDuration },
				{ 3, riseOffsets[2], 2, riseOffsets[6], 5, spinOffsets[0], frameDuration },
				{ 3, riseOffsets[3], 2, riseOffsets[6], 5, spinOffsets[1], frameDuration },
				{ 3, riseOffsets[4], 2, riseOffsets[6], 5, spinOffsets[2], frameDuration },
				{ 3, riseOffsets[5], 2, riseOffsets[6], 5, spinOffsets[3], frameDuration },
				{ 4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], frameDuration },
				{ 4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], frameDuration },
				{ 4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], frameDuration },
				{ 4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 800 } };
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Constructor
	// ═══════════════════════════════════════════════════════════════════════════

	public GameCanvas() {
		// Data tables are loaded before setScreen(2) and before the frame thread starts, so the
		// first paint already finds them.
		setFullScreenMode(true);
		bootstrap = new GameBootstrap(CMIDlet.instance, this, (byte) 1, (short) 176, (short) 220, 6, 7, false);
		frameTime = System.currentTimeMillis();
		gameData.loadConfig();
		Stage.init();
		gameData.loadChoices();
		gameData.loadStyles();
		ItemTable.init();
		// Sound starts off; updateSoundOption is where it gets switched on.
		SoundPlayer.enabled = false;
		Text.load();
		paused = false;
		GameBootstrap.setPortalUrl("http://g.10086.cn/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
		GameBootstrap.setColors(new int[] { 0, 0, 0, 0xFFFFFF });
		GameBootstrap.start();
		// The game opens on the title menu (screen 2), not on the intro screen 0.
		setScreen(2);
		Display.getDisplay(CMIDlet.instance);
		// run() is started last, after every table and the first screen are set up.
		new Thread(this).start();
		SoundPlayer.start();
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen management
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Transition to the given screen, running cleanup for the current screen and
	 * setup for the next one.
	 *
	 * @param next the target screen ID
	 */
	public static final void setScreen(int next) {
		// previousScreen lets help, about, more-games, death and cutscene screens go back to where
		// they came from.
		previousScreen = screen;
		// Per-screen frame counting restarts on every transition; the intro relies on this.
		frameCounter = 0;
		// Leave hooks run while screen still holds the old ID.
		switch (previousScreen) {
		case 1:
			unloadBattleScreen();
			break;
		case 2:
			// Going from the title to screen 24 keeps the title image; any other exit drops it.
			if (next != 24)
				clearTitleImage();
			break;
		case 3:
			unloadLoadingScreen();
			break;
		case 7:
			resetPauseSub();
			break;
		case 8:
			clearMoreGame();
			break;
		case 9:
			clearAboutList();
			break;
		case 10:
			clearHelpList();
			break;
		case 14:
			exitQuestScreen();
			break;
		case 15:
			unloadTalkScreen();
			break;
		case 16:
			leaveEventScreen();
			break;
		case 18:
			unloadDialog();
			break;
		case 20:
			leaveStageMap();
			break;
		case 24:
			selectSpriteSheets();
			break;
		default:
			break;
		}
		// The new ID is stored before the enter hook, so code that tests screen inside a hook sees
		// the target screen.
		screen = next;
		switch (next) {
		case 0:
			startIntro();
			break;
		case 1:
			loadBattleScreen();
			break;
		case 2:
			loadTitleScreen();
			break;
		case 3:
			loadLoadingScreen();
			break;
		case 4:
			loadPlayScreen();
			break;
		case 7:
			initPauseMenu();
			break;
		case 9:
			initAboutList();
			break;
		case 10:
			initHelpList();
			break;
		case 14:
			initQuestScreen();
			break;
		case 15:
			loadTalkScreen();
			break;
		case 17:
			initCamera();
			break;
		case 18:
			loadDialog();
			break;
		default:
			break;
		}
		// Every transition sets forceRefresh, so the next map update runs with refresh on.
		forceRefresh = true;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 2 — Title / Main Menu
	// ═════════════════════════════════════════════════════════════════════════

	private static void loadTitleScreen() {
		// The zi and ms images are loaded for their effect inside ShapeRenderer; the returned
		// images are discarded.
		ShapeRenderer.loadImage("zi");
		ShapeRenderer.loadImage("ms");
		hasSave = SaveManager.hasSavedGame();
		// With a save the cursor starts on continue (index 1), otherwise on new game (index 0).
		menuIndex = hasSave ? 1 : 0;
		if (titleImage == null) {
			titleImage = ShapeRenderer.loadImage("fengmian");
		}
	}

	public static final void returnToTitle() {
		setScreen(2);
	}

	private static void clearTitleImage() {
		titleImage = null;
	}

	private static void updateMainMenu() {
		// The cursor moves before selection is handled, so a confirm in the same frame acts on the
		// new index.
		moveMenuCursor(mainMenuItems.length);
		handleMainMenuSelect(menuIndex);
	}

	private static void paintMainMenu(Graphics g) {
		fillBackground(g, 0);
		// The channel prompt replaces the whole menu: background image, three wrapped lines and
		// yes/no labels, then return.
		if (showChannelPrompt) {
			if (moreGameImage == null) {
				moreGameImage = ShapeRenderer.loadImage("sp/moreGame");
			}
			g.drawImage(moreGameImage, 88, 110, 3);
			GraphicsUtil.drawWrappedText(g, channelPromptText, 0, 10, 110 - Styles.lineHeight, 156, Styles.lineHeight * 3 + 10, 17, 16777215, -1);
			drawSoftKeyLabels(g, "是", "否", 16777215, -1);
			return;
		}
		g.drawImage(titleImage, 88, 110, 3);
		// A leftover countdown above 6 is zeroed and hidden whenever the title is painted, so a
		// later stage starts without one.
		if (countdownTime > 6) {
			countdownTime = 0;
			countdownVisible = false;
		}
		// Dialogs take priority: the no-save notice first, then the delete confirmation, and only
		// then the single menu item.
		if (showNoSave) {
			ShapeRenderer.drawDialog(g, noSaveText, null, "返回", 13686171, 0);
			return;
		}
		if (confirmDelete) {
			ShapeRenderer.drawDialog(g, deleteConfirmText, "确定", "取消", 13686171, 0);
			return;
		}
		paintMenuItem(g);
	}

	/**
	 * Move the menu cursor up or down, skipping empty main menu entries.
	 *
	 * @return true if the cursor moved up
	 */
	public static final boolean moveMenuCursor(int count) {
		// Mask 5 decrements and mask 10 increments the index, both wrapping: from 0 up goes to
		// count - 1, and from count - 1 down goes to 0.
		if (Keys.isPressed(5)) {
			menuIndex = menuIndex == 0 ? count - 1 : --menuIndex;
			// On the title screen an entry that is null or the empty literal is stepped over once;
			// mainMenuItems[5] is such an entry, so moving up from 6 lands on 4.
			if (screen == 2 && (mainMenuItems[menuIndex] == null || mainMenuItems[menuIndex] == "")) {
				menuIndex = menuIndex == 0 ? count - 1 : --menuIndex;
			}
			// Only the upward move reports true; both callers in this class ignore the result.
			return true;
		}
		if (Keys.isPressed(10)) {
			menuIndex = menuIndex == count - 1 ? 0 : ++menuIndex;
			if (screen == 2 && (mainMenuItems[menuIndex] == null || mainMenuItems[menuIndex] == "")) {
				menuIndex = menuIndex == count - 1 ? 0 : ++menuIndex;
			}
		}
		return false;
	}

	private static void paintMenuItem(Graphics g) {
		// Only the selected item is drawn, centred at the bottom (anchor 33 is HCENTER|BOTTOM);
		// index 2 is drawn in red and the others in white.
		if (menuIndex == 2)
			g.setColor(16711680);
		else
			g.setColor(16777215);
		g.drawString(mainMenuItems[menuIndex], 88, 205, 33);
	}

	public static final void handleMainMenuSelect(int item) {
		// An open dialog swallows input: the no-save notice closes on mask 40960, and nothing else
		// is handled that frame.
		if (showNoSave) {
			if (Keys.isPressed(40960)) {
				Keys.clear();
				showNoSave = false;
			}
			return;
		}
		if (confirmDelete) {
			if (Keys.isPressed(20480)) {
				Keys.clear();
				try {
					// Both record stores are deleted; a missing store throws RecordStoreException,
					// which is ignored so the new game still starts.
					RecordStore.deleteRecordStore("CL_GAME_TL");
					RecordStore.deleteRecordStore("CL_GAME_RL");
				} catch (RecordStoreException e) {
				}
				// A fresh RL record is written before the saved state is cleared.
				SaveManager.save("CL_GAME_RL", 1);
				confirmDelete = false;
				// clearSavedState resets switches, quest codes and saved actor states, and
				// startMode 0 makes enterStage call player.reset().
				clearSavedState();
				startMode = 0;
				setCurrentLevel(0);
				return;
			}
			if (Keys.isPressed(40960)) {
				confirmDelete = false;
			}
			return;
		}
		// Menu actions fire on mask 16384 and clear the keys first, so the next screen does not
		// see the same press.
		if (Keys.isPressed(16384)) {
			Keys.clear();
			switch (item) {
			case 0:
				// Text progress is reset even if the player then cancels the delete prompt.
				Text.resetProgress();
				if (hasSave) {
					confirmDelete = true;
					return;
				}
				clearSavedState();
				startMode = 0;
				setCurrentLevel(0);
				return;
			case 1:
				// Continue needs TL to load; RL is then loaded and the saved currentLevel is
				// reloaded in mode 1.
				if (SaveManager.load("CL_GAME_TL", 1)) {
					SaveManager.load("CL_GAME_RL", 1);
					startMode = 1;
					setCurrentLevel(currentLevel);
					return;
				}
				showNoSave = true;
				return;
			case 2:
				GameBootstrap.openPortal(true);
				return;
			case 3:
				setScreen(10);
				return;
			case 4:
				setScreen(9);
				return;
			case 5:
				toggleSoundOption();
				return;
			case 6:
				// Exit leaves the pause flag off, clears keys and lets GameBootstrap show a
				// three-line portal prompt.
				paused = false;
				Keys.clear();
				GameBootstrap.showPortalPrompt((byte) 0, false, true, new String[] { "更多精彩游戏", "尽在游戏频道", "wap.channel.example" });
				break;
			default:
				break;
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 7 — Pause Menu
	// ═════════════════════════════════════════════════════════════════════════

	public static final void initPauseMenu() {
		// Centres the items vertically; e.g. lineHeight 14 and four items give 110 - 16 * 4 / 2 =
		// 78.
		pauseMenuTop = 110 - (Styles.lineHeight + 2) * pauseMenuItems.length / 2;
		menuIndex = 0;
	}

	public static final void resetPauseSub() {
		confirmReturnToMain = false;
		menuIndex = 0;
	}

	public static final void updatePauseMenu() {
		// While the confirmation is up, mask 20480 releases the stage fully and opens the title,
		// and mask 40960 only closes the confirmation.
		if (confirmReturnToMain) {
			if (Keys.isPressed(20480)) {
				Keys.clear();
				resetStage(true);
				setScreen(2);
				return;
			}
			if (Keys.isPressed(40960)) {
				Keys.clear();
				confirmReturnToMain = false;
			}
			return;
		}
		// Selection here uses mask 20480, unlike the title screen's 16384; item 3 opens screen 8,
		// and mask 40960 goes straight back to play.
		moveMenuCursor(pauseMenuItems.length);
		if (Keys.isPressed(20480)) {
			Keys.clear();
			switch (menuIndex) {
			case 0:
				setScreen(4);
				break;
			case 1:
				setScreen(10);
				break;
			case 2:
				confirmReturnToMain = true;
				break;
			case 3:
				setScreen(8);
				break;
			default:
				break;
			}
			return;
		}
		if (Keys.isPressed(40960)) {
			Keys.clear();
			setScreen(4);
		}
	}

	public static final void paintPauseMenu(Graphics g) {
		fillBackground(g, 0);
		if (confirmReturnToMain) {
			g.setColor(16777215);
			g.drawString("回主菜单？", 88, 83, 17);
			drawBottomBar(g, Styles.softKeys[0], Styles.softKeys[1]);
			return;
		}
		// Items are spaced lineHeight + 5 from pauseMenuTop; the selected one is drawn in green
		// with a black outline.
		for (int i = 0; i < pauseMenuItems.length; i++) {
			int color = menuIndex == i ? 65280 : 16777215;
			drawOutlinedString(g, pauseMenuItems[i], 88, pauseMenuTop + (Styles.lineHeight + 5) * i, 17, color, 0);
		}
		drawBottomBar(g, Styles.softKeys[0], Styles.softKeys[1]);
	}

	public static final void drawBottomBar(Graphics g, String left, String right) {
		// Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin the labels to the bottom corners at y
		// 213.
		drawOutlinedString(g, left, 0, 213, 36, 14089984, 0);
		drawOutlinedString(g, right, 176, 213, 40, 14089984, 0);
	}

	private static void toggleSoundOption() {
		// Only moves the cursor, to 0 when sound is on and to 1 when it is off;
		// SoundPlayer.enabled is left as it is.
		if (SoundPlayer.enabled) {
			menuIndex = 0;
			return;
		}
		menuIndex = 1;
	}

	public static final void drawSoftKeyLabels(Graphics g, String left, String right, int color, int outline) {
		// The clip is reset to the full screen first, so a clip left by a panel painter cannot
		// hide the labels; a null text skips its label.
		g.setClip(0, 0, 176, 220);
		if (left != null) {
			drawOutlinedString(g, left, 0, 220 - Styles.lineHeight, 20, color, outline);
		}
		if (right != null) {
			drawOutlinedString(g, right, 176, 220 - Styles.lineHeight, 24, color, outline);
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 17 — Camera Pan
	// ═════════════════════════════════════════════════════════════════════════

	private static void initCamera() {
		// The addition binds before << 8, giving the view centre in 1/256 pixels; e.g.
		// Camera.cameraX 100 gives (100 + 88) << 8 = 48128.
		cameraX = Camera.cameraX + 88 << 8;
		cameraY = Camera.cameraY + 110 << 8;
		int angle = ShapeRenderer.angle(cameraTargetX - cameraX, cameraTargetY - cameraY);
		cameraStepX = ShapeRenderer.projectX(cameraSpeed, angle);
		cameraStepY = ShapeRenderer.projectY(cameraSpeed, angle);
		// A non-positive speed is replaced by 1280 (5 px per frame) before it serves as the
		// divisor below.
		if (cameraSpeed <= 0) {
			cameraSpeed = 1280;
		}
		// Steps = pixel distance / whole pixels per frame; e.g. a 100-px pan at 1280 takes 100 / 5
		// = 20 frames.
		cameraSteps = ShapeRenderer.distance(Math.abs(cameraX - cameraTargetX) >> 8, Math.abs(cameraY - cameraTargetY) >> 8) / (cameraSpeed >> 8);
	}

	private void stepCamera() {
		// When the steps run out, the pan ends on the event screen 16.
		if (cameraSteps == 0) {
			setScreen(16);
			return;
		}
		cameraSteps--;
		cameraX += cameraStepX;
		cameraY += cameraStepY;
		// Camera.setView gets whole pixels; updateStageState then runs with screen 17, which moves
		// every actor but the player and calls Camera.update(false).
		Camera.setView(cameraX >> 8, cameraY >> 8);
		updateStageState();
	}

	private void paintCamera(Graphics g) {
		paintBase(g);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Stage start
	// ═════════════════════════════════════════════════════════════════════════

	public static final void startStage() {
		// Order matters: fresh shells, every slot on the free list, then per-entity slot and grid
		// mask, then the spawn of entity 0.
		resetActorPool();
		initActorLinks();
		for (int i = 0; i < GameData.sceneEntityCount; i++) {
			actorSlot[i] = -1;
			getActorBox(i, GameSprite.tempBox);
			// The mask is taken from the definition box once per stage; updateActorStates only
			// compares it with the view mask.
			actorMask[i] = computeActorMask(GameSprite.tempBox);
		}
		GameSprite.spawnCounter = 0;
		Camera.bounded = false;
		Panels.reset();
		// Entity 0 is spawned first and persistent, so it takes the first free slot, 0, which
		// resetActorPool filled with the player object.
		spawnActor(0, true);
		player.onActivate();
		Stage.scriptRunning = false;
		player.followCamera();
		Camera.update(false);
		Stage.eventActors = 0;
		Stage.scriptActors = 0;
		forceRefresh = true;
		Panels.offsetY = 0;
		Panels.offsetX = 0;
		Keys.clear();
		// The map buffer is cleared and redrawn with forceRefresh on, so no tiles from the
		// previous stage remain.
		MapRenderer.clearBuffer();
		mapRenderer.update(Camera.cameraX, Camera.cameraY, forceRefresh);
		runGc();
		// A first activation pass brings in the entities already in view.
		updateActorStates();
	}

	/**
	 * Called when loading ends and the stage begins. Initialises the player and
	 * actors depending on {@link #startMode}.
	 */
	public static final void enterStage() {
		killCount = 0;
		stageCleared = false;
		showKillHint = false;
		// canLeaveStage starts true on every entry.
		canLeaveStage = true;
		switch (startMode) {
		// New game switches screens first, then builds the stage and resets the player.
		case 0:
			setScreen(4);
			startStage();
			player.reset();
			break;
		// Continue copies the player from SaveManager.game, sets the position separately, and
		// applies this level's saved actor states after the camera settles.
		case 1:
			startStage();
			player.copyFrom(SaveManager.game);
			player.posX = SaveManager.game.posX;
			player.posY = SaveManager.game.posY;
			player.followCamera();
			Camera.update(false);
			restoreActorStates(currentLevel);
			setScreen(4);
			break;
		// Level change places the player at changeLevel's target; updateActorStates runs once more
		// so actors around the new position are active before restoreActorStates, which only
		// restores active actors.
		case 2:
			startStage();
			player.setPosition(targetX, targetY);
			player.setFacing(player.toFacing(targetFacing));
			player.changeState(0, -1, true);
			updateActorStates();
			restoreActorStates(currentLevel);
			player.followCamera();
			Camera.update(false);
			if (enterCutscene) {
				setScreen(16);
				break;
			}
			setScreen(4);
			break;
		default:
			break;
		}
		player.gameOver = false;
		// Switches of kind 2 are reset to 0 on every stage entry.
		for (int i = 0; i < Stage.switchValues.length; i++) {
			if (Stage.switchKinds[i] == 2) {
				Stage.switchValues[i] = 0;
			}
		}
		Keys.clear();
		Camera.update(false);
		if (hasFlag((byte) 1)) {
			player.changeState(17, -1, true);
			startFlagSet = true;
		} else {
			startFlagSet = false;
		}
		// Both the RL and TL stores are written on every stage entry.
		SaveManager.save("CL_GAME_RL", 1);
		SaveManager.save("CL_GAME_TL", 1);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 3 — Loading Screen
	// ═════════════════════════════════════════════════════════════════════════

	private static void loadLoadingScreen() {
		// Music stops while loading and resumes in unloadLoadingScreen if sound is on.
		if (SoundPlayer.enabled) {
			SoundPlayer.stop();
		}
		int tipIndex = ShapeRenderer.random(0, tips.length - 1);
		textLines = null;
		// Picks a random tip and wraps it to 116 px for the loading screen.
		textLines = ShapeRenderer.wrapText(tips[tipIndex], Styles.defaultFont, 116);
		initEffectImages();
		// loadProgress counts calls, one per frame, so loading takes at least 100 frames, about 5
		// s at 50 ms each.
		loadProgress = 0;
	}

	private static void unloadLoadingScreen() {
		if (SoundPlayer.enabled) {
			SoundPlayer.play();
		}
		textLines = null;
		Panels.clear();
	}

	private static void updateLoading() {
		// Once progress reaches 100, the next frame enters the stage instead of loading further.
		if (loadProgress >= 100) {
			enterStage();
			return;
		}
		updateLoadStep();
	}

	private static void paintLoadingBar(Graphics g) {
		if (loadProgress < 100) {
			fillBackground(g, 0);
			g.setColor(65505);
			// The bar scales 0–100 to 0–166 px, e.g. progress 50 gives 83 px, inside a 166×4 frame
			// one pixel further left.
			g.fillRect(5, 220 - Styles.lineHeight, loadProgress * 166 / 100, 4);
			g.setColor(13541229);
			g.drawRect(4, 220 - Styles.lineHeight, 166, 4);
		}
	}

	private static void paintLoading(Graphics g) {
		paintLoadingBar(g);
		// The tip lines are centred at x 88 from y 100 (anchor 17 is HCENTER|TOP).
		ShapeRenderer.drawLines(textLines, 88, 100, 16764672, -1, 17);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 10 — Help List (paginated)
	// ═════════════════════════════════════════════════════════════════════════

	public static final void initHelpList() {
		page = 0;
		textLines = null;
		// Only Text.help[0] is used, wrapped to 156 px; the pages are slices of those lines.
		textLines = ShapeRenderer.wrapText(Text.help[0], Styles.defaultFont, 156);
	}

	public static final void clearHelpList() {
		textLines = null;
		page = 0;
	}

	public static final void updateHelpList() {
		// Mask 40960 goes back to previousScreen, which is the title or the pause menu.
		if (Keys.isPressed(40960)) {
			Keys.clear();
			setScreen(previousScreen);
			return;
		}
		// Mask 8 pages forward and mask 4 back, stopping at both ends; pageCount comes from the
		// last paint.
		if (Keys.isPressed(8)) {
			if (page < pageCount - 1) {
				page++;
				return;
			}
		} else if (Keys.isPressed(4) && page > 0) {
			page--;
		}
	}

	public static final void paintHelpList(Graphics g) {
		fillBackground(g, 0);
		paintListItems(g);
		drawSoftKeyLabels(g, helpLeftKey, Styles.softKeys[1], 16764672, 0);
	}

	/** Draws the current page of {@link #textLines}, six lines per page. */
	private static void paintListItems(Graphics g) {
		// Six lines per page with integer division; e.g. 13 lines give (12 / 6) + 1 = 3 pages, and
		// an empty array still gives 1.
		pageCount = (textLines.length - 1) / 6 + 1;
		if (page >= pageCount || page < 0) {
			// An out-of-range page wraps around: with 3 pages, -1 becomes 2 and 3 becomes 0.
			page = (page + pageCount) % pageCount;
		}
		int first = page * 6;
		for (int i = 0; i < 6 && first + i < textLines.length; i++) {
			// Lines are bottom-anchored (33) at y 30 + (lineHeight + 5) * i, centred at x 88.
			drawOutlinedString(g, textLines[first + i], 88, 30 + (Styles.lineHeight + 5) * i, 33, 16764672, -1);
		}
		// Page arrows show only where more pages exist in that direction.
		if (page != 0) {
			drawOutlinedString(g, "<<", 73, 195, 17, 16764672, -1);
		}
		if (page != pageCount - 1) {
			drawOutlinedString(g, ">>", 103, 195, 17, 16764672, -1);
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 9 — About List (paginated)
	// ═════════════════════════════════════════════════════════════════════════

	public static final void initAboutList() {
		page = 0;
		textLines = null;
		// Only Text.about[0] is used, wrapped to 156 px like the help text.
		textLines = ShapeRenderer.wrapText(Text.about[0], Styles.defaultFont, 156);
	}

	public static final void clearAboutList() {
		textLines = null;
	}

	public static final void updateAboutList() {
		if (Keys.isPressed(40960)) {
			Keys.clear();
			setScreen(previousScreen);
		}
		if (Keys.isPressed(8)) {
			if (page < pageCount - 1) {
				page++;
				return;
			}
		} else if (Keys.isPressed(4) && page > 0) {
			page--;
		}
	}

	public static final void paintAboutList(Graphics g) {
		fillBackground(g, 0);
		paintListItems(g);
		drawSoftKeyLabels(g, "", Styles.softKeys[1], 16764672, 0);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 23 — Death screen
	// ═════════════════════════════════════════════════════════════════════════

	private static void updateDeath() {
		// Mask 40960 returns to the title.
		if (Keys.isPressed(40960)) {
			Keys.clear();
			setScreen(2);
		}
	}

	private static void paintDeath(Graphics g) {
		fillBackground(g, 0);
		// Anchor 33 centres the message on its bottom edge at the screen centre; anchor 40 pins
		// the return label to the bottom-right.
		drawOutlinedString(g, "你已经死亡。", 88, 110, 33, 16764672, 9262607);
		drawOutlinedString(g, "返回主菜单", 174, 215, 40, 16764672, 9262607);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 22 — Sound option
	// ═════════════════════════════════════════════════════════════════════════

	private static void updateSoundOption() {
		// Mask 20480 turns sound on and 40960 turns it off; either way the three prompt images are
		// dropped and the title opens.
		if (Keys.isPressed(20480)) {
			soundPromptImage = null;
			yesImage = null;
			noImage = null;
			SoundPlayer.enabled = true;
			setScreen(2);
			return;
		}
		if (Keys.isPressed(40960)) {
			soundPromptImage = null;
			yesImage = null;
			noImage = null;
			SoundPlayer.enabled = false;
			setScreen(2);
		}
	}

	private static void paintSoundOption(Graphics g) {
		fillBackground(g, 0);
		// The prompt images are loaded on the first paint and kept until a choice is made.
		if (soundPromptImage == null) {
			soundPromptImage = ShapeRenderer.loadImage("needSound");
			yesImage = ShapeRenderer.loadImage("yes");
			noImage = ShapeRenderer.loadImage("no");
		}
		g.drawImage(soundPromptImage, 88, 80, 3);
		g.drawImage(yesImage, 0, 220, 36);
		g.drawImage(noImage, 176, 220, 40);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 4 — In-stage play
	// ═════════════════════════════════════════════════════════════════════════

	private static void loadPlayScreen() {
		// Clears GameWorld.menuRequested and selects the stage sprite sheets, so actors draw from
		// them on this screen.
		GameWorld.menuRequested = false;
		Assets.select(GameData.spriteSheets);
		if (tipImage == null) {
			tipImage = ShapeRenderer.loadImage("tishi");
		}
	}

	private static void updateStageCheck() {
		// Whether a cutscene was running is sampled before the world step, so fast-forward depends
		// on the state at the start of the frame.
		boolean inCutscene = cutsceneId >= 0;
		updateStageState();
		// The player survives while gameOver is false and vars[0] is above 0; otherwise the stage
		// is released fully and the death screen 23 opens.
		if (!player.gameOver && player.vars[0] > 0) {
			tryFastForward(inCutscene);
			return;
		}
		resetStage(true);
		setScreen(23);
		Keys.clear();
	}

	private static void updatePlayScreen() {
		// Mask 4096 opens the pause menu; the world still advances once in this frame, since
		// updateStageCheck runs after the switch.
		if (Keys.isPressed(4096)) {
			Keys.clear();
			setScreen(7);
		}
		updateStageCheck();
	}

	private static void paintPlayScreen(Graphics g) {
		paintBase(g);
		g.setColor(16711680);
		g.drawString("菜单", 2, 215, 36);
		if (showKillHint) {
			blinkTick++;
			blinkCounter++;
			blinkTick %= 10;
			// blinkTick wraps at 10 and its parity alternates the colour every frame.
			g.setColor(blinkTick % 2 == 0 ? 16711680 : 255);
			// Shows 10 - killCount, floored at 0; e.g. 7 kills shows 3.
			g.drawString(new StringBuffer().append("还需消灭 ").append(String.valueOf(10 - killCount > 0 ? 10 - killCount : 0)).append(" 只怪").toString(), 174, 215, 40);
		}
	}

	/**
	 * Format milliseconds as a readable time string.
	 *
	 * @param l millisecond value
	 * @return formatted string (e.g. "1小时2分3秒")
	 */
	private static String formatTime(long time) {
		String s = "";
		time /= 1000L;
		// Zero-valued hours or minutes are left out, seconds never: 3723000 ms gives 1小时2分3秒, and
		// 3605000 ms gives 1小时5秒.
		if (time / 3600L > 0L) {
			s = new StringBuffer().append(s).append(time / 3600L).append("小时").toString();
			time %= 3600L;
		}
		if (time / 60L > 0L) {
			s = new StringBuffer().append(s).append(time / 60L).append("分").toString();
			time %= 60L;
		}
		s = new StringBuffer().append(s).append(time).append("秒").toString();
		return s;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// paintBase — the shared in-game render pass
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Render the shared in-game frame: map, actors, panels, overlays and the
	 * countdown.
	 *
	 * @param g current frame graphics
	 */
	public static final void paintBase(Graphics g) {
		// Draw order: background, panel update, map/HUD/actors/stats/effects, panels, overlay, top
		// panel, then the countdown.
		fillBackground(g, 0);
		Panels.update();
		paintAllLayers(g);
		Panels.drawPanels(g);
		Overlay.draw(g);
		Panels.drawTop(g);
		if (countdownVisible) {
			// The clip is reset because panels may leave a smaller one; anchor 24 puts the time's
			// top-right at (171, 10).
			g.setClip(0, 0, 176, 220);
			g.drawString(formatTime(countdownTime), 171, 10, 24);
			if (!countdownPaused) {
				// The countdown drops 50 per painted frame, matching the 50 ms frame period, and
				// going below 0 opens the death screen.
				countdownTime -= 50;
			}
			if (countdownTime < 0) {
				countdownVisible = false;
				setScreen(23);
			}
		}
	}

	private void updateCutsceneScreen() {
		// Screen 19 advances actors, cutscene and map each frame, with fast-forward always
		// allowed; advanceCutscene returns to previousScreen when the cutscene ends.
		updateActorStates();
		advanceCutscene();
		mapRenderer.update(Camera.cameraX, Camera.cameraY, forceRefresh);
		forceRefresh = false;
		tryFastForward(true);
	}

	private void paintCutsceneScreen(Graphics g) {
		paintBase(g);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 18 — Question dialog
	// ═════════════════════════════════════════════════════════════════════════

	private static void loadDialog() {
		// Loads the question label, its style tags and the option texts for questionId.
		questionText = GameData.choiceLabels[questionId];
		questionTags = GameData.choiceConditions[questionId];
		options = GameData.choiceTexts[questionId];
		textStart = 0;
		textEnd = questionText.length();
		// Visible and total are both the option count, so every option is shown and optionScroll
		// ends each key handling at 0.
		setDialogRange((byte) options.length, (byte) options.length);
		// Question text box along the bottom; textBox mirrors it for paintTextWrapped.
		Panels.mainPanel = Panels.open(4, 161, 168, 55, 6, Panels.style, 3);
		textBox = new int[] { 0, 4, 161, 168, 55 };
		// The option panel is four font lines plus 8 px, at least 44, centred at y 110; e.g. font
		// height 14 gives height 64 and top 78.
		int height = Math.max(frameGraphics.getFont().getHeight() * 4 + 8, 44);
		int top = 110 - height / 2;
		Panels.sidePanel = Panels.open(20, top, 136, height, 6, Panels.style, 3);
		optionBox = new int[] { 0, 20, top, 136, height };
		Keys.clear();
	}

	private static void unloadDialog() {
		Keys.clear();
		Panels.close(Panels.mainPanel);
		Panels.close(Panels.sidePanel);
	}

	private static void setDialogRange(byte visible, byte total) {
		visibleOptions = visible;
		totalOptions = total;
		optionIndex = 0;
		optionScroll = 0;
	}

	private static void updateDialog() {
		updateActors();
		// Input waits until Panels reports that the panel opening has finished.
		if (!Panels.ready) {
			return;
		}
		// Mask 1 moves up and mask 2 down, both wrapping: -1 goes to the last option and past the
		// last goes to 0.
		if (Keys.isPressed(1)) {
			optionIndex--;
			if (optionIndex < totalOptions - visibleOptions && optionScroll >= totalOptions - visibleOptions) {
				optionScroll--;
			}
			if (optionIndex == -1) {
				optionIndex = options.length - 1;
				optionScroll = (byte) (totalOptions - visibleOptions);
			}
			Keys.clear();
		} else if (Keys.isPressed(2)) {
			optionIndex++;
			if (optionIndex >= visibleOptions && optionIndex <= totalOptions && optionScroll + visibleOptions < totalOptions) {
				optionScroll++;
			}
			if (optionIndex == options.length) {
				optionIndex = 0;
				optionScroll = 0;
			}
			Keys.clear();
		}
		// Mask 8 pages the question text: when everything is shown it restarts at 0, otherwise it
		// continues where the last paint stopped.
		if (Keys.isPressed(8)) {
			if (textEnd == questionText.length()) {
				textStart = 0;
				textEnd = questionText.length();
			} else {
				textStart = textEnd;
				textEnd = questionText.length();
			}
			Keys.clear();
		}
		// Confirming stores the option in GameData.choiceStates[questionId] and returns to the
		// event screen 16.
		if (Keys.isPressed(16384) && optionIndex != -1) {
			GameData.choiceStates[questionId] = optionIndex;
			setScreen(16);
			Keys.clear();
		}
	}

	private static void paintDialog(Graphics g) {
		paintBase(g);
		if (Panels.ready) {
			paintTextWrapped(g, questionText, questionTags, 4, textBox, 65535);
			paintDialogLines(g, optionBox, 16777215, 0);
		}
	}

	private static void paintDialogLines(Graphics g, int[] box, int color, int outline) {
		int x = box[1];
		int y = box[2] + 3;
		int width = box[3];
		short lineHeight = Styles.lineHeight;
		// Draws visibleOptions rows from optionScroll, one line height apart; the selected row
		// uses colour 65535.
		for (int i = optionScroll; i < visibleOptions + optionScroll; i++) {
			if (optionIndex == i) {
				ShapeRenderer.drawTextInBox(g, options[i], x, y + lineHeight * (i - optionScroll), width, Styles.lineHeight, 65535, outline);
			} else {
				ShapeRenderer.drawTextInBox(g, options[i], x, y + lineHeight * (i - optionScroll), width, Styles.lineHeight, color, outline);
			}
		}
	}

	/**
	 * Draws tagged text into a box; tags are {position, kind, value} triples.
	 */
	private static void paintTextWrapped(Graphics g, String text, short[] tags, int maxLines, int[] box, int outline) {
		// Text starts at the box's x and 3 px below its top, with lineHeight between lines.
		int x = box[1];
		int y = box[2] + 3;
		int lines = 0;
		g.setColor(textColor);
		g.setFont(Styles.defaultFont);
		for (int pos = textStart; pos < textEnd; pos++) {
			boolean lineBreak = false;
			int tag = 0;
			int t = 0;
			// Tags are scanned in order and only the first tag at this position is applied: kind 0
			// breaks the line, 2 applies a style's colour and font, 3 goes back to style 0.
			while (t < tags.length / 3) {
				if (pos != tags[tag + 0]) {
					tag += 3;
					t++;
					continue;
				}
				switch (tags[tag + 1]) {
				case 0:
					lineBreak = true;
					break;
				case 2: {
					short style = tags[tag + 2];
					g.setColor(getColorForStyle(style));
					g.setFont(getFontForStyle(style));
					break;
				}
				case 3:
					g.setColor(getColorForStyle(0));
					g.setFont(getFontForStyle(0));
					break;
				default:
					break;
				}
				break;
			}
			char ch = text.charAt(pos);
			// A line ends on a break tag or when the next glyph would pass the right edge; lines
			// are counted from 0.
			if (lineBreak || x + g.getFont().charWidth(ch) > box[1] + box[3]) {
				lines++;
				x = box[1];
				y += Styles.lineHeight;
				// When the wrap count reaches maxLines, textEnd is cut to this position and
				// continue makes the loop condition fail, so the next page starts here; with
				// maxLines 4, four lines are shown.
				if (lines >= maxLines) {
					textEnd = pos;
					continue;
				}
			}
			// The current colour is read before the outline is drawn so it can be restored for the
			// glyph itself.
			lastTextColor = g.getColor();
			if (outline >= 0) {
				g.setColor(outline);
				g.drawChar(ch, x + 1, y, 20);
				g.drawChar(ch, x - 1, y, 20);
				g.drawChar(ch, x, y + 1, 20);
				g.drawChar(ch, x, y - 1, 20);
			}
			g.setColor(lastTextColor);
			g.drawChar(ch, x, y, 20);
			x += g.getFont().charWidth(ch);
			// Drawing the last character marks the text as fully shown by setting textEnd to its
			// length.
			if (pos == text.length() - 1) {
				textEnd = text.length();
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 15 — Talk
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Create the talk popup for the given animation index.
	 *
	 * @param index popup index, or -1 for none
	 */
	public static final void showPopup(int index) {
		// Nothing happens for index -1 or when the game has no popup animation; an existing
		// talkPopup is kept, so it must be released (unloadTalkScreen does this) before another
		// index can take effect.
		if (index != -1 && GameData.popupAnimation >= 0) {
			short anim = GameData.popupAnimation;
			int x = 32;
			// Layout 1 moves the popup from the left side (x 32) to the right (x 144).
			if (talkLayout == 1) {
				x = 144;
			}
			if (talkPopup == null) {
				talkPopup = new Popup(GameData.animations[anim], x, 167, index);
			}
			return;
		}
	}

	private static void loadTalkScreen() {
		talkActor = Stage.getActor(talkActorId);
		talkText = Stage.texts[talkTextId];
		talkTags = Stage.textTags[talkTextId];
		showPopup(talkPopupId);
		textStart = 0;
		textEnd = talkText.length();
		textColor = 16777215;
		// talkMode 0, 2 and 3 use a bottom box and mode 1 a box in the middle of the screen; both
		// set textBox to match the opened panel.
		switch (talkMode) {
		case 0:
		case 2:
		case 3:
			Panels.mainPanel = Panels.open(4, 163, 168, 49, 6, Panels.style, 3);
			textBox = new int[] { 0, 4, 163, 168, 49 };
			return;
		case 1:
			Panels.mainPanel = Panels.open(8, 83, 160, 55, 6, Panels.style, 3);
			textBox = new int[] { 0, 8, 83, 160, 55 };
			break;
		default:
			break;
		}
	}

	private static void unloadTalkScreen() {
		if (talkActor != null) {
			talkActor = null;
		}
		talkText = null;
		talkTags = null;
		textBox = null;
		// The popup is released as well as dropped, which frees showPopup to create a new one next
		// time.
		if (talkPopup != null) {
			talkPopup.release();
			talkPopup = null;
		}
	}

	public static final void updateActors() {
		// Updates active actors in list order, without activation, collision or movement; the talk
		// and question screens use it while their panels are open.
		for (int slot = activeHead; slot >= 0; slot = iterNext) {
			iterNext = actorNext[slot];
			actors[slot].update();
		}
	}

	private static void updateTalkScreen() {
		updateActors();
		if (!Panels.ready) {
			return;
		}
		switch (talkMode) {
		case 2:
			// auto-advance: simulate the fire key after 18 idle frames
			if (Keys.isPressed(16384)) {
				autoAdvanceTicks = 0;
				break;
			}
			// Counts idle frames; on the 19th, bit 0x4000 is set directly in Keys.state so the
			// check below acts as if the key had been pressed.
			autoAdvanceTicks++;
			if (autoAdvanceTicks > 18) {
				autoAdvanceTicks = 0;
				Keys.state |= 0x4000;
			}
			break;
		default:
			break;
		}
		// On the last page the press closes the panel and returns to screen 16; otherwise it moves
		// to the next page and carries over the colour in force at the cut.
		if (Keys.isPressed(16384)) {
			if (textEnd == talkText.length()) {
				Panels.dismiss(Panels.mainPanel);
				setScreen(16);
			} else {
				textStart = textEnd;
				textEnd = talkText.length();
				textColor = lastTextColor;
			}
			Keys.clear();
		}
	}

	private static void paintTalkScreen(Graphics g) {
		paintBase(g);
		// Modes 0 and 3 draw the popup and two text lines, layout 1 adding the next arrow; mode 1
		// draws text only; mode 2 draws nothing beyond the base frame.
		switch (talkMode) {
		case 0:
		case 3:
			if (talkLayout == 0) {
				if (Panels.ready) {
					if (talkPopup != null) {
						paintPopup(g, talkPopup);
					}
					paintTalkText(g, 2, -1, textBox, -1);
					return;
				}
				break;
			}
			if (Panels.ready) {
				if (talkPopup != null) {
					talkPopup.loop = -1;
					paintPopup(g, talkPopup);
				}
				paintTalkText(g, 2, -1, textBox, -1);
				if (nextArrowImage == null) {
					nextArrowImage = ShapeRenderer.loadImage("next");
				}
				// Anchor 40 pins the arrow's bottom-right at x 172, and a random value from
				// ShapeRenderer.random(1, 3) is subtracted from y each frame, so the arrow
				// jitters.
				g.drawImage(nextArrowImage, 172, 212 - ShapeRenderer.random(1, 3), 40);
				return;
			}
			break;
		case 1:
			if (Panels.ready) {
				paintTalkText(g, 2, -1, textBox, -1);
			}
			break;
		case 2:
			return;
		default:
			break;
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// paintTalkText — text-box renderer for talk / battle screens
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Render the talk text with colour / font tags inside the given rectangle.
	 *
	 * @param g        current frame graphics
	 * @param maxLines number of text lines to display before clipping
	 * @param line     line to highlight (values above 0 only)
	 * @param box      {unused, x, y, width, height} of the rectangle
	 * @param outline  outline colour (-1 to skip)
	 */
	public static final void paintTalkText(Graphics g, int maxLines, int line, int[] box, int outline) {
		// Text starts 4 px in from the box's x and 1 px below its top, lines are lineHeight + 2
		// apart, and a line index above 0 gets a red bar behind that line.
		int x = box[1] + 4;
		int y = box[2] + 1;
		int lines = 0;
		if (line > 0) {
			g.setColor(16711680);
			g.fillRect(x, y + line * Styles.lineHeight, box[3], Styles.lineHeight);
		}
		g.setColor(textColor);
		g.setFont(Styles.defaultFont);
		for (int pos = textStart; pos < textEnd; pos++) {
			boolean lineBreak = false;
			int tag = 0;
			int t = 0;
			while (t < talkTags.length / 3) {
				if (pos != talkTags[tag + 0]) {
					tag += 3;
					t++;
					continue;
				}
				switch (talkTags[tag + 1]) {
				case 0:
					lineBreak = true;
					break;
				// Kind 1 switches to style 3's colour and shows frame value - 1 on the talking
				// actor; e.g. value 2 shows frame 1.
				case 1:
					g.setColor(getColorForStyle(3));
					if (talkActor != null) {
						talkActor.setFrame(talkTags[tag + 2] - 1);
					}
					break;
				case 2: {
					short style = talkTags[tag + 2];
					g.setColor(getColorForStyle(style));
					g.setFont(getFontForStyle(style));
					break;
				}
				case 3:
					g.setColor(getColorForStyle(0));
					g.setFont(getFontForStyle(0));
					break;
				default:
					break;
				}
				break;
			}
			char ch = talkText.charAt(pos);
			if (lineBreak || x + g.getFont().charWidth(ch) > box[1] + box[3]) {
				lines++;
				x = box[1] + 4;
				y += Styles.lineHeight + 2;
				if (lines >= maxLines) {
					textEnd = pos;
					continue;
				}
			}
			lastTextColor = g.getColor();
			if (outline >= 0) {
				g.setColor(outline);
				g.drawChar(ch, x + 1, y, 20);
				g.drawChar(ch, x - 1, y, 20);
				g.drawChar(ch, x, y + 1, 20);
				g.drawChar(ch, x, y - 1, 20);
			}
			g.setColor(lastTextColor);
			g.drawChar(ch, x, y, 20);
			x += g.getFont().charWidth(ch);
			if (pos == talkText.length() - 1) {
				textEnd = talkText.length();
			}
		}
		// Saved once more after the loop, so lastTextColor holds the colour in force at the end of
		// the page.
		lastTextColor = g.getColor();
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Style tag helpers
	// ═════════════════════════════════════════════════════════════════════════

	public static final Font getFontForStyle(int style) {
		// styleTable rows hold {colour index, font kind}; font kinds 0, 1 and 2 pick default, bold
		// or large, and any other value falls back to the default font.
		switch (GameData.styleTable[style][1]) {
		case 0:
			return Styles.defaultFont;
		case 1:
			return Styles.boldFont;
		case 2:
			return Styles.largeFont;
		default:
			return Styles.defaultFont;
		}
	}

	public static final int getColorForStyle(int style) {
		// Colour index 0 always means white; other indices are looked up in Styles.palette.
		short colorIndex = GameData.styleTable[style][0];
		switch (colorIndex) {
		case 0:
			return 16777215;
		default:
			return Styles.palette[colorIndex];
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Popup helpers
	// ═════════════════════════════════════════════════════════════════════════

	public static final boolean paintPopupIfActive(Graphics g, Popup popup) {
		// Ticks and draws the popup, then reports whether its state 4 has finished; a null popup
		// counts as not finished.
		if (popup == null) {
			return false;
		}
		popup.tick();
		popup.drawFrame(g, null);
		if (popup.isFinished(4)) {
			return true;
		}
		return false;
	}

	public static final void paintPopup(Graphics g, Popup popup) {
		// The stage sheets are selected first, even when popup is null; drawing happens before
		// tick, so the first frame shown is the one the popup started on.
		Assets.select(GameData.spriteSheets);
		if (popup == null) {
			return;
		}
		popup.draw(g);
		popup.tick();
	}

	private static void leaveEventScreen() {
		Stage.scriptRunning = false;
		Keys.clear();
	}

	private static void updateEventScreen() {
		// Screen 16 hands the whole frame's logic to Stage.update.
		Stage.update();
	}

	private static void paintEventScreen(Graphics g) {
		paintBase(g);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Canvas.paint — master render dispatch
	// ═════════════════════════════════════════════════════════════════════════

	public final void paint(Graphics g) {
		// Nothing is drawn once running is false.
		if (!running) {
			return;
		}
		// The graphics of this paint call are published for code that draws without a parameter,
		// e.g. loadDialog reads the font from frameGraphics.
		frameGraphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (paused) {
			fillBackground(g, 0);
			// The first paused frame only loads pauseImage; from the next frame on it is drawn
			// with the return label.
			if (pauseImage == null) {
				pauseImage = ShapeRenderer.loadImage("pause");
			} else {
				g.drawImage(pauseImage, 88, 110, 3);
				g.setColor(39679);
				g.drawString("返回", 174, 215, 40);
			}
			// Mask 8192 resumes: on screen 16 the player goes back to state 0, music restarts if
			// enabled, and the pause ends.
			if (Keys.isPressed(8192)) {
				Keys.clear();
				if (player != null && 16 == screen) {
					player.changeState(0, -1, true);
				}
				if (SoundPlayer.enabled) {
					SoundPlayer.play();
				}
				paused = false;
			}
			return;
		}
		Panels.tick = Panels.nextTick();
		g.setFont(Styles.defaultFont);
		// A message that updateMessage reports as covering replaces the screen; otherwise the
		// screen runs and, on the play screen only, the message is drawn on top.
		if (messageVisible) {
			if (updateMessage()) {
				paintMessage(g);
				return;
			}
			renderScreen(g);
			if (screen == 4) {
				paintMessage(g);
			}
		} else {
			renderScreen(g);
		}
		// The tutorial overlay is drawn last, over everything else.
		if (tutorialActive) {
			paintOverlay(g);
		}
	}

	/**
	 * Dispatch update + paint for the current screen. Paint only runs if the
	 * update phase did not change the screen.
	 *
	 * @param g current frame graphics
	 */
	public final void renderScreen(Graphics g) {
		switch (screen) {
		case 0:
			tickIntro();
			if (screen == 0) {
				paintIntroScreen(g);
				return;
			}
			break;
		case 1:
			updateBattleScreen();
			if (screen == 1) {
				paintBattleScreen(g);
				return;
			}
			break;
		case 2:
			updateMainMenu();
			if (screen == 2) {
				paintMainMenu(g);
				return;
			}
			break;
		case 3:
			updateLoading();
			if (screen == 3) {
				paintLoading(g);
				return;
			}
			break;
		case 4:
			updatePlayScreen();
			if (screen == 4) {
				paintPlayScreen(g);
				return;
			}
			break;
		case 7:
			updatePauseMenu();
			if (screen == 7) {
				paintPauseMenu(g);
				return;
			}
			break;
		case 8:
			updateMoreGame();
			if (screen == 8) {
				paintMoreGame(g);
				return;
			}
			break;
		case 9:
			updateAboutList();
			if (screen == 9) {
				paintAboutList(g);
				return;
			}
			break;
		case 10:
			updateHelpList();
			if (screen == 10) {
				paintHelpList(g);
				return;
			}
			break;
		// The quest screen breaks instead of returning, which ends the same way since nothing
		// follows the switch.
		case 14:
			updateQuestScreen();
			if (14 == screen) {
				paintQuestScreen(g);
			}
			break;
		case 15:
			updateTalkScreen();
			if (screen == 15) {
				paintTalkScreen(g);
				return;
			}
			break;
		case 16:
			updateEventScreen();
			if (screen == 16) {
				paintEventScreen(g);
				return;
			}
			break;
		case 17:
			stepCamera();
			if (screen == 17) {
				paintCamera(g);
				return;
			}
			break;
		case 18:
			updateDialog();
			if (screen == 18) {
				paintDialog(g);
				return;
			}
			break;
		case 19:
			updateCutsceneScreen();
			if (screen == 19) {
				paintCutsceneScreen(g);
				return;
			}
			break;
		// Screen 20 has no update step; it only paints the map and actors.
		case 20:
			if (screen == 20) {
				paintStageMap(g);
				return;
			}
			break;
		case 22:
			updateSoundOption();
			if (screen == 22) {
				paintSoundOption(g);
				return;
			}
			break;
		case 23:
			updateDeath();
			if (screen == 23) {
				paintDeath(g);
				return;
			}
			break;
		case 55:
			updateExitPrompt();
			if (screen == 55) {
				paintExitPrompt(g);
				return;
			}
			break;
		default:
			break;
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Key events
	// ═════════════════════════════════════════════════════════════════════════

	public final void keyPressed(int key) {
		// Key events are dropped while inputLocked is set; keys become bitmasks through
		// Keys.toMask.
		if (inputLocked) {
			return;
		}
		int mask = Keys.toMask(key);
		// During a tutorial, consumeKey runs first and may clear the key from the current step;
		// the key is held back only if it was not accepted and the tutorial actor's params[0] is
		// 1.
		if (tutorialActive && !consumeKey(mask) && tutorialActor.params[0] == 1) {
			return;
		}
		pressKey(mask);
	}

	public static final void pressKey(int mask) {
		// Keys.state is a bitmask of held keys; Keys.onStateChanged receives the new mask after
		// each press or release.
		Keys.state |= mask;
		if (ActorTracker.verbose) {
			System.out.print("press -----> ");
		}
		Keys.onStateChanged(Keys.state);
	}

	public final void keyReleased(int key) {
		if (inputLocked) {
			return;
		}
		releaseKey(Keys.toMask(key));
	}

	public static final void releaseKey(int mask) {
		Keys.state &= ~mask;
		if (ActorTracker.verbose) {
			System.out.print("release <----- ");
		}
		Keys.onStateChanged(Keys.state);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Game loop
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Main game loop: one frame every 50 ms.
	 */
	public final void run() {
		while (running) {
			// Each frame stamps frameTime, advances Keys, paints synchronously through
			// serviceRepaints, then yields until 50 ms after the frame start; a frame that runs
			// longer starts the next one at once with no catch-up.
			frameTime = System.currentTimeMillis();
			long deadline = frameTime + 50L;
			Keys.tick();
			repaint();
			serviceRepaints();
			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		// Leaving the loop always ends the application.
		if (!running) {
			exitApp();
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Application lifecycle helpers
	// ═════════════════════════════════════════════════════════════════════════

	public static final void exitApp() {
		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * Fill the screen with a solid colour.
	 *
	 * @param g     current frame graphics
	 * @param color RGB colour
	 */
	public static final void fillBackground(Graphics g, int color) {
		// Also resets the clip to the full 176×220 screen, which later drawing relies on.
		g.setColor(color);
		g.setClip(0, 0, 176, 220);
		g.fillRect(0, 0, 176, 220);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Loading sequence
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Advance the incremental loading step. Each step loads a slice of resources so
	 * the progress bar can update between them.
	 *
	 * @return new loading progress (0–100)
	 */
	private static int updateLoadStep() {
		// Step 5 releases the last stage but keeps shared assets, then lists animations to drop
		// and to load by comparing the old loadedLevel with currentLevel; loadedLevel changes only
		// after both lists exist.
		if (loadProgress == 5) {
			resetStage(false);
			staleAnimationIds = Assets.staleAnimations(loadedLevel);
			animationIds = Assets.animationsFor(currentLevel);
			loadedLevel = currentLevel;
			runGc();
		} else if (loadProgress == 10) {
			if (staleAnimationIds != null) {
				Assets.unload(staleAnimationIds, GameData.animations, GameData.spriteSheets);
			}
			runGc();
		} else if (loadProgress == 15) {
			Runtime.getRuntime().freeMemory();
			TileMap map = TileMap.getInstance();
			map.loadLevel(currentLevel, "/res/map.bin");
			mapRenderer = new MapRenderer(map);
		} else if (loadProgress == 25) {
			Stage.loadLevel(currentLevel);
			runGc();
		} else if (loadProgress == 59) {
			Assets.load("/res/animation.bin", animationIds, GameData.animations, GameData.spriteSheets);
			Assets.select(GameData.spriteSheets);
			runGc();
		} else if (loadProgress == 80) {
			Runtime.getRuntime().freeMemory();
			gameData.loadScene(currentLevel);
			MapRenderer.setLevel(currentLevel);
			runGc();
		} else if (loadProgress == 90) {
			runGc();
		}
		// Progress rises by one per call; the frames between the listed steps only move the bar.
		loadProgress++;
		return loadProgress;
	}

	/**
	 * Test whether any bit of {@code flag} is set in the shared game flags.
	 */
	public static final boolean hasFlag(byte flag) {
		// True if any bit matches; e.g. with flags 6, hasFlag(2) and hasFlag(6) are true and
		// hasFlag(1) is false.
		if ((GameData.flags & flag) != 0)
			return true;
		return false;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Resource / map / actor helpers
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Release stage data: actor tables, map, player resources and cutscenes.
	 *
	 * @param full if {@code true}, also unloads all animations and sprite sheets
	 */
	public static final void resetStage(boolean full) {
		// Clears overlay, actor tables, map, player resources, cutscene tables and stage scripts;
		// with full false, animations and sheets stay so load step 10 can drop only the stale
		// ones.
		Overlay.clear();
		GameData.actorData = null;
		GameData.actorOffsets = null;
		actorSlot = null;
		actorMask = null;
		// mapData.reset runs only if a renderer exists.
		if (mapRenderer != null) {
			MapRenderer.mapData.reset(full);
		}
		mapRenderer = null;
		unloadAssets(full);
		if (player != null) {
			player.release();
		}
		GameData.cutsceneLengths = null;
		GameData.cutsceneActorCounts = null;
		GameData.cutsceneActors = null;
		GameData.cutsceneData = null;
		// Cutscene IDs go back to -1, so updateStageState and advanceCutscene see no cutscene.
		cutsceneId = -1;
		cutsceneStep = -1;
		cutsceneFocusId = -1;
		Stage.scriptData = null;
		Stage.eventData = null;
		Stage.texts = null;
		runGc();
	}

	/**
	 * Release all animations and sprite sheets when {@code full} is true.
	 */
	public static final void unloadAssets(boolean full) {
		if (full) {
			// Each animation up to GameData.slotCount and each sprite sheet is released before its
			// slot is nulled, then TileMap.activeMask is cleared.
			for (int i = 0; i < GameData.slotCount; i++) {
				if (GameData.animations[i] != null) {
					GameData.animations[i].release();
					GameData.animations[i] = null;
				}
			}
			for (int i = 0; i < GameData.spriteSheets.length; i++) {
				if (GameData.spriteSheets[i] != null) {
					GameData.spriteSheets[i].release();
					GameData.spriteSheets[i] = null;
				}
			}
			TileMap.activeMask = null;
		}
	}

	/**
	 * Return the definition kind of the given actor, or -1 for a negative ID.
	 */
	public static final short getActorKind(int id) {
		if (id < 0)
			return -1;
		// Entity records lie in the flat GameData.actorData array from actorOffsets[id]: +0 is the
		// kind, +2 the flags and +10 to +13 the box.
		return GameData.actorData[0 + GameData.actorOffsets[id]];
	}

	public static final void setActorType(int id) {
		// The type takes effect at the next spawn with a negative ID.
		pendingActorType = GameData.actionValues[getActorKind(id)];
	}

	/**
	 * Take a free actor shell from the pool, initialise it with the given ID and
	 * link it into the active list.
	 *
	 * @param id         actor ID to assign (negative for dynamically spawned actors)
	 * @param persistent whether the actor is spawned regardless of its flags
	 * @return the initialised actor, or null
	 */
	public static final GameSprite spawnActor(int id, boolean persistent) {
		// ActorTracker.check reports an empty free list and an entity that already has a slot.
		ActorTracker.check(freeHead >= 0, "No available actor shells!");
		ActorTracker.check(id < 0 || actorSlot[id] < 0, new StringBuffer().append("actor #").append(id).append(" has been already activated.").toString());
		// The free head becomes the shell; createActorOfType may first put a subclass object into
		// that slot.
		short shell = (short) freeHead;
		createActorOfType(id, shell, persistent);
		if (shell < 0) {
			return null;
		}
		// If activate refuses, the slot stays on the free list and null is returned.
		if (actors[shell].activate(shell, id, persistent)) {
			if (id >= 0) {
				actorSlot[id] = shell;
			}
			// Pops the free head and pushes it on the active head; e.g. with free list 5→6 and
			// active list 3, spawning uses 5 and leaves free 6 and active 5→3.
			freeHead = actorNext[shell];
			if (freeHead >= 0) {
				actorPrev[freeHead] = -1;
			}
			actorNext[shell] = activeHead;
			if (activeHead >= 0) {
				actorPrev[activeHead] = shell;
			}
			activeHead = shell;
			ActorTracker.onSpawn();
			return actors[shell];
		}
		return null;
	}

	/** Request a GC cycle. */
	public static final void runGc() {
		System.gc();
	}

	/**
	 * Instantiate the actor class matching the actor's type at
	 * {@code actors[slot]}.
	 *
	 * @param id         actor ID (negative to use {@link #pendingActorType})
	 * @param slot       pool slot index
	 * @param persistent whether to create it even if its definition forbids it
	 */
	public static final void createActorOfType(int id, int slot, boolean persistent) {
		// No object is created for a negative ID that is not persistent, for a definition flagged
		// 2 unless persistent, or for a negative type.
		if (id < 0 && !persistent) {
			return;
		}
		int type;
		if (id >= 0) {
			if ((GameData.actorData[2 + GameData.actorOffsets[id]] & 2) != 0 && !persistent) {
				return;
			}
			short kind = GameData.actorData[0 + GameData.actorOffsets[id]];
			type = GameData.actionValues[kind];
		} else {
			type = pendingActorType;
		}
		if (type < 0) {
			return;
		}
		// Listed types become AiBehavior or Monster objects, some with a set colour; types not
		// listed leave the object already in the slot.
		switch (type) {
		case 3:
		case 7:
		case 8:
		case 103:
		case 150:
		case 151:
		case 152:
		case 154:
		case 300:
		case 301:
		case 500:
		case 666:
		case 1000:
			actors[slot] = new AiBehavior();
			break;
		case 4:
			actors[slot] = new Monster();
			actors[slot].color = 16729344;
			break;
		case 9:
			actors[slot] = new AiBehavior();
			actors[slot].color = 16776960;
			break;
		case 100:
		case 101:
			actors[slot] = new Monster();
			actors[slot].color = 16725815;
			break;
		case 111:
			actors[slot] = new Monster();
			actors[slot].color = 16711935;
			break;
		default:
			break;
		}
		// poolState is set to -1 on whatever object now sits in the slot.
		actors[slot].poolState = -1;
		// A pending type is used once and then cleared.
		if (pendingActorType >= 0) {
			pendingActorType = -1;
		}
	}

	/**
	 * Remove the actor at {@code actors[slot]} from the active list and return it
	 * to the free pool if it allows deactivation.
	 *
	 * @param slot pool slot to deactivate
	 * @return the deactivated actor, or null
	 */
	public static final GameSprite deactivateActor(int slot) {
		int id;
		// ActorTracker.check reports an entity whose slot is already -1.
		ActorTracker.check((id = actors[slot].actorId) < 0 || actorSlot[id] >= 0, new StringBuffer().append("actor ").append(id).append(" has not been activated yet.").toString());
		// The actor can refuse through canDeactivate, in which case the links are left alone and
		// null is returned.
		if (actors[slot].canDeactivate()) {
			if (id >= 0) {
				actorSlot[id] = -1;
			}
			// Unlinks the slot from the doubly linked active list, moving activeHead on when the
			// slot was first.
			if (actorPrev[slot] >= 0)
				actorNext[actorPrev[slot]] = actorNext[slot];
			else
				activeHead = actorNext[slot];
			if (actorNext[slot] >= 0)
				actorPrev[actorNext[slot]] = actorPrev[slot];
			// Pushes the slot onto the free list head, so it is the next one spawnActor uses.
			actorPrev[slot] = -1;
			actorNext[slot] = freeHead;
			if (freeHead >= 0)
				actorPrev[freeHead] = slot;
			freeHead = slot;
			ActorTracker.activeActorCount--;
			return actors[slot];
		}
		return null;
	}

	/**
	 * Return the actor for the given ID, activating it if needed.
	 */
	public static final GameSprite getOrActivateActor(int id) {
		// Activation here is persistent and calls onActivate, as updateActorStates does for its
		// spawns.
		if (actorSlot[id] < 0) {
			spawnActor(id, true).onActivate();
		}
		return actors[actorSlot[id]];
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// paintAllLayers — per-frame draw pass
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Draw pass: map → HUD panels → actors → stats → effects.
	 */
	public static final void paintAllLayers(Graphics g) {
		mapRenderer.draw(g, Camera.cameraX, Camera.cameraY);
		Panels.drawHud(g);
		paintActors(g);
		paintStats(g);
		paintEffects(g);
	}

	/**
	 * Draw the visible active actors sorted by z-order, using {@link #renderNext}
	 * as a linked list.
	 */
	public static final void paintActors(Graphics g) {
		// Rebuilds the draw list every frame by insertion sort over the active list; with at most
		// 80 actors the quadratic walk stays small.
		int head = -1;
		for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
			int z;
			// Only actors with zOrder >= 0 and flag mask -2147483640 set take part, plus slot 0
			// whatever its flags.
			if ((z = actors[slot].zOrder) >= 0 && (actors[slot].hasFlag(-2147483640) || slot == 0)) {
				int next = head;
				int prev = -1;
				// The walk stops at the first entry whose zOrder is not below z, so the list is
				// ascending and an actor walked later goes before earlier ones of equal z; e.g.
				// 1→4 plus z 3 gives 1→3→4.
				for (; next >= 0 && actors[next].zOrder < z; next = renderNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = slot;
				} else {
					renderNext[prev] = slot;
				}
				renderNext[slot] = next;
			}
		}
		// Drawn from lowest zOrder up, and each drawn actor is reported to mapRenderer.addVisited.
		iterNext = head;
		while (iterNext >= 0) {
			actors[iterNext].draw(g);
			mapRenderer.addVisited(actors[iterNext]);
			iterNext = renderNext[iterNext];
		}
	}

	/**
	 * Advance one frame of the world: actors, cutscene and camera.
	 */
	public static final void updateStageState() {
		updateActorStates();
		// A running cutscene steers the camera; a camera pan (screen 17) updates it without the
		// flag; otherwise the flag is true while no script actors remain.
		if (cutsceneId >= 0) {
			advanceCutscene();
		} else if (screen == 17) {
			Camera.update(false);
		} else {
			Camera.update(Stage.scriptActors <= 0);
		}
		mapRenderer.update(Camera.cameraX, Camera.cameraY, forceRefresh);
		forceRefresh = false;
	}

	/**
	 * Fill the pool with fresh actor shells and place the player at slot 0.
	 */
	private static void resetActorPool() {
		// Every slot gets a fresh GameSprite after its old controller is released; the player
		// object survives across stages and goes back into slot 0.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].controller != null) {
				actors[i].controller.release();
				actors[i].controller = null;
			}
			actors[i] = new GameSprite();
		}
		if (player == null) {
			player = new GameWorld();
		}
		player.controller = null;
		actors[0] = player;
	}

	/** Chain all pool slots into the free list. */
	private static void initActorLinks() {
		if (ActorTracker.traceEnabled) {
			ActorTracker.activeActorCount = 0;
		}
		// Chains slots 0→1→…→79 as the free list with back links, e.g. actorPrev[5] = 4 and
		// actorNext[5] = 6, with both ends then set to -1.
		for (int i = 0; i < 80; i++) {
			actorNext[i] = i + 1;
			actorPrev[i] = i - 1;
			actors[i].poolState = -1;
		}
		actorPrev[0] = -1;
		actorNext[79] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Activate actors that are always active or in view, deactivate the rest, then
	 * update every active actor.
	 */
	private static void updateActorStates() {
		// First pass: decide per entity whether it should be active; the cell mask is a quick test
		// and the box overlap the exact one, while flag 4 keeps an entity active wherever it is.
		long viewMask = computeActorMask(Camera.viewRect);
		for (int i = GameData.sceneEntityCount - 1; i >= 0; i--) {
			short flags;
			boolean alwaysActive = ((flags = GameData.actorData[2 + GameData.actorOffsets[i]]) & 4) == 4;
			boolean nearView = (actorMask[i] & viewMask) != 0L;
			boolean inView = ShapeRenderer.overlaps(Camera.viewRect, getActorBox(i, GameSprite.tempBox));
			boolean activate = alwaysActive || nearView && inView;
			short slot = actorSlot[i];
			if (activate) {
				GameSprite actor;
				if (slot < 0 && (actor = spawnActor(i, false)) != null) {
					actor.onActivate();
				}
			} else {
				GameSprite actor;
				if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
					actor.onDeactivate();
				}
				// An entity that leaves view with both bits 0x40 and 0x02 set gets bit 2 cleared
				// in its stored flags.
				if ((flags & 0x42) == 66) {
					GameSprite.setProperty(i, (short) 2, flags & ~2);
				}
			}
		}
		// Second pass: each active actor takes exactly one branch, tried in order: cutscene track,
		// script, event, then normal play.
		boolean cutsceneRunning = cutsceneStep >= 0 && cutsceneId >= 0;
		for (int slot = activeHead; slot >= 0; slot = iterNext) {
			iterNext = actorNext[slot];
			GameSprite actor = actors[slot];
			if (cutsceneRunning && actor.cutsceneTrack >= 0) {
				actor.update();
				actor.updateCutscene();
			} else if (Stage.scriptActors > 0 && actor.awake && screen != 19) {
				actor.update();
				actor.updateScript();
				if (!Stage.scriptActorsLeft() && Stage.activeScript != null && Stage.activeScript.finished) {
					setScreen(16);
					return;
				}
			} else if (Stage.eventActors > 0 && actor.active && screen != 19) {
				actor.updateEvent();
				if (!Stage.eventActorsLeft() && Stage.activeScript != null && Stage.activeScript.finished) {
					setScreen(16);
					return;
				}
			} else {
				// Monsters skip update while Monster.frozen is set; the player also calls recover
				// while recoveryTicks counts down, e.g. 3 gives three calls.
				if (!Monster.frozen || !(actor instanceof Monster)) {
					if (actor == player && player.recoveryTicks-- > 0) {
						player.recover();
					}
					actor.update();
				}
				// During a camera pan, actors other than the player move without collision checks.
				if (screen == 17) {
					if (actor != player) {
						actor.move();
					}
				} else {
					// While events or scripts are running, reaching the player ends the pass, so
					// actors after it in the list skip collision and movement this frame.
					if ((Stage.eventActors > 0 || Stage.scriptActors > 0) && actor == player) {
						return;
					}
					actor.checkCollision();
					actor.move();
					// On screen 16 the pass stops after the first actor that reaches this point.
					if (screen == 16) {
						return;
					}
					// An explicit Camera.target takes over following; otherwise the player pulls
					// the camera when its turn comes.
					if (Camera.target != null) {
						Camera.target.followCamera();
					} else if (player == actor) {
						player.followCamera();
					}
				}
			}
		}
	}

	/**
	 * Compute a bitmask of the 512×512 grid cells that intersect the given box.
	 *
	 * @param box {left, top, right, bottom} bounding box
	 * @return bitmask with one bit set per overlapping cell
	 */
	public static final long computeActorMask(short[] box) {
		// Cells are 512 units square (>> 9), clamped to the map; e.g. scaledWidth 1024 gives
		// columns = 2, and box {600, 0, 700, 100} covers cell (row 0, col 1), i.e. bit 1.
		long mask = 0L;
		int maxCol = MapRenderer.mapData.scaledWidth - 1 >> 9;
		int maxRow = MapRenderer.mapData.scaledHeight - 1 >> 9;
		int right;
		if ((right = box[2] >> 9) > maxCol) {
			right = maxCol;
		}
		int bottom;
		if ((bottom = box[3] >> 9) > maxRow) {
			bottom = maxRow;
		}
		int top;
		if ((top = box[1] >> 9) < 0) {
			top = 0;
		}
		int left;
		if ((left = box[0] >> 9) < 0) {
			left = 0;
		}
		int columns = maxCol + 1;
		// Bits are row-major: cell (row, col) is bit row * columns + col, and the loop starts at
		// the first covered row.
		long rowBit = 1L << top * columns;
		for (; top <= bottom; top++) {
			for (int col = left; col <= right; col++) {
				mask |= rowBit << col;
			}
			rowBit <<= columns;
		}
		return mask;
	}

	/**
	 * Copies the four box values of the given actor from
	 * {@code GameData.actorData} into {@code box}.
	 *
	 * @return the same {@code box}
	 */
	public static final short[] getActorBox(int id, short[] box) {
		// The box is the four shorts at offset +10 of the entity's record.
		System.arraycopy(GameData.actorData, GameData.actorOffsets[id] + 10, box, 0, 4);
		return box;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Cutscenes
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Return the cutscene that contains the given actor ID, or -1.
	 */
	public static final int findCutsceneIndex(int id) {
		// Returns the first cutscene whose actor list holds the ID.
		for (int i = 0; i < GameData.cutsceneCount; i++) {
			for (int j = 0; j < GameData.cutsceneActorCounts[i]; j++) {
				if (GameData.cutsceneActors[i][j] == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Start the current cutscene: detach all actors and activate its members.
	 */
	public static final void startCutscene() {
		// All active actors leave any track first, then each cutscene member is activated and
		// given its index as track with key 0.
		for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
			actors[slot].cutsceneTrack = -1;
		}
		cutsceneStep = 0;
		cutsceneTick = 0;
		for (int i = 0; i < GameData.cutsceneActorCounts[cutsceneId]; i++) {
			short actorId = GameData.cutsceneActors[cutsceneId][i];
			GameSprite actor = getOrActivateActor(actorId);
			actor.cutsceneTrack = i;
			actor.cutsceneKey = 0;
			actor.updateCutscene();
		}
	}

	/**
	 * End the cutscene: reset globals and release the focus actor.
	 */
	public static final void endCutscene() {
		cutsceneId = -1;
		cutsceneStep = -1;
		cutsceneTick = -1;
		short slot;
		// The focus entity is deactivated only if it is still active.
		if ((slot = actorSlot[cutsceneFocusId]) >= 0) {
			actors[slot].deactivate(false);
		}
		cutsceneFocusId = -1;
		cutsceneFocus = null;
		// If the player took part, it leaves the cutscene, returns to state 0, has its flags
		// masked to 0x300000ff and gets flag 1077936128 set.
		if (player.cutsceneTrack >= 0) {
			player.endCutscene();
			player.changeState(0, -1, true);
			player.flags &= 0x300000ff;
			player.setFlag(1077936128);
		}
	}

	/**
	 * Run frames until the cutscene ends.
	 */
	public static final void runCutsceneToEnd() {
		// Steps the world without painting until the cutscene ends, so a skip completes in one
		// frame while every step's side effects still happen.
		while (cutsceneId >= 0 && cutsceneStep >= 0) {
			updateStageState();
		}
	}

	/**
	 * Skip the cutscene when allowed and the skip key is pressed.
	 */
	public static final void tryFastForward(boolean allowed) {
		// Skipping needs a focus actor whose param 16399 is 0, the caller's permission and mask
		// 4096.
		if (cutsceneFocus != null && cutsceneFocus.readParam(16399) == 0 && allowed && Keys.isPressed(4096)) {
			runCutsceneToEnd();
		}
	}

	/**
	 * Cutscene frame update: advance the step counter and move the camera.
	 */
	public static final void advanceCutscene() {
		// If the focus actor was the camera target, the target is cleared so the cutscene steers
		// the view.
		if (Camera.target == cutsceneFocus) {
			Camera.target = null;
		}
		// The first call only starts the cutscene; stepping begins on the next frame.
		if (cutsceneStep < 0) {
			startCutscene();
			return;
		}
		// Normally one step per frame; in slow motion one step per three frames, so a 30-step
		// cutscene takes 30 or 90 frames.
		if (Panels.slowMotion) {
			cutsceneTick++;
			if (cutsceneTick % 3 == 0) {
				cutsceneStep++;
			}
		} else {
			cutsceneTick += 3;
			cutsceneStep++;
		}
		// At the end, screen 19 returns to the screen it came from.
		if (cutsceneStep >= GameData.cutsceneLengths[cutsceneId]) {
			endCutscene();
			if (screen == 19) {
				setScreen(previousScreen);
				return;
			}
		} else if (cutsceneFocus.readParam(16399) != 2 && cutsceneFocus.readParam(16399) != 1) {
			Camera.viewX = cutsceneFocus.posX >> 8;
			Camera.viewY = cutsceneFocus.posY >> 8;
			if (cutsceneFocus.cutsceneKey == 0) {
				Camera.update(true);
				return;
			}
			Camera.update(false);
		} else {
			Camera.update(true);
			if (cutsceneFocus.readParam(16399) == 1) {
				player.followCamera();
				return;
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Level change and actor state save/restore
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Leave the current level for another one, saving the actors' state. Refused
	 * while the stage is not cleared and leaving is not allowed.
	 *
	 * @param level     level to load
	 * @param x         player start x
	 * @param y         player start y
	 * @param facing    player start direction
	 * @param cutscene  whether to go to screen 16 after loading
	 */
	public static final void changeLevel(int level, int x, int y, int facing, boolean cutscene) {
		// Leaving is refused while the stage is neither cleared nor open: the kill hint turns on,
		// the player stops and play resumes.
		if (!stageCleared && !canLeaveStage) {
			showKillHint = true;
			player.showMessage(0, "动乱未平，英雄莫行", (byte) -20);
			player.changeState(0, -1, true);
			setScreen(4);
			return;
		}
		Panels.showing = false;
		targetX = x;
		targetY = y;
		targetFacing = facing;
		enterCutscene = cutscene;
		// Live state is written into the definitions first, then snapshotted for the level, so the
		// snapshot includes what was just written.
		saveActorStates();
		storeActorStates(currentLevel);
		// Mode 2 makes enterStage place the player at the stored target after loading.
		startMode = 2;
		setCurrentLevel(level);
	}

	/**
	 * Store the given level as the current level and show the loading screen.
	 */
	public static final void setCurrentLevel(int level) {
		// The loading screen's enter hook starts loading with this value on its next frames.
		currentLevel = level;
		setScreen(3);
	}

	/**
	 * Write the state of active actors with the persistence flags back into the
	 * actor definitions.
	 */
	private static final void saveActorStates() {
		// Property IDs: 2 flags, 8 and 9 whole-pixel position (>> 8 from 1/256 px), 7 kind and 3
		// state; restoreActorStates reads the same IDs back.
		for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
			GameSprite actor;
			if ((actor = actors[slot]) != null && actor.hasFlag(-2147483628)) {
				GameSprite.setProperty(actor.actorId, (short) 2, actor.flags);
				GameSprite.setProperty(actor.actorId, (short) 8, actor.posX >> 8);
				GameSprite.setProperty(actor.actorId, (short) 9, actor.posY >> 8);
				GameSprite.setProperty(actor.actorId, (short) 7, actor.kind);
				GameSprite.setProperty(actor.actorId, (short) 3, actor.stateValue);
			}
		}
	}

	/**
	 * Store the saved fields of all persistent actors in
	 * {@link #savedActorStates}, keyed by level and actor ID.
	 */
	public static final void storeActorStates(int level) {
		// Only entities with both flag bits 4 and 0x10 are stored; each array holds the definition
		// values listed in fields[0], then the live vars listed in fields[1], e.g. 2 property IDs
		// and 3 vars give 5 shorts.
		for (int i = GameData.sceneEntityCount - 1; i >= 0; i--) {
			short flags;
			byte[][] fields;
			if (((flags = GameData.actorData[2 + GameData.actorOffsets[i]]) & 4) == 4 && (flags & 0x10) == 16
					&& (fields = GameSprite.getPersistentFields()) != null && fields.length == 2) {
				int propCount = fields[0] == null ? 0 : fields[0].length;
				short[] data = new short[propCount + (fields[1] == null ? 0 : fields[1].length)];
				int pos = 0;
				if (fields[0] != null) {
					for (int j = 0; j < propCount; j++) {
						data[pos++] = GameData.actorData[(fields[0][j] & 0xff) + GameData.actorOffsets[i]];
					}
				}
				// An inactive entity stores only the definition part.
				if (fields[1] != null && actorSlot[i] >= 0) {
					for (int j = 0; j < fields[1].length; j++) {
						data[pos++] = actors[actorSlot[i]].vars[fields[1][j]];
					}
				}
				putActorState(0, level, i, data);
			}
		}
	}

	/**
	 * Pack type + level + id into a single integer key.
	 *
	 * @param type  2-bit type tag (bits 30–31)
	 * @param level 6-bit level (bits 24–29)
	 * @param id    24-bit ID (bits 0–23)
	 * @return packed integer
	 */
	public static final int packActorKey(int type, int level, int id) {
		// e.g. type 0, level 3, id 17 gives 3 << 24 | 17 = 50331665; levels wrap at 64 and IDs at
		// 2^24.
		return (type & 3) << 30 | (level & 0x3f) << 24 | id & 0xffffff;
	}

	public static final void putActorState(int type, int level, int id, short[] value) {
		// Keys are decimal strings of the packed int; restoreActorStates parses them back with
		// Integer.parseInt.
		savedActorStates.put(String.valueOf(packActorKey(type, level, id)), value);
	}

	private static final void restoreActorStates(int level) {
		// Walks every key and picks those whose level bits match; only type 0 is handled, and only
		// for entities that are active right now.
		Enumeration keys = savedActorStates.keys();
		while (keys.hasMoreElements()) {
			String key;
			int packed;
			// Level is bits 24–29; e.g. key 50331665 gives level 3, type 0 and id 17.
			if (level == ((packed = Integer.parseInt(key = (String) keys.nextElement())) >> 24 & 0x3f)) {
				int type = packed >> 30 & 3;
				int id = packed & 0xffffff;
				short[] data = (short[]) savedActorStates.get(key);
				switch (type) {
				case 0: {
					if (actorSlot[id] < 0) {
						continue;
					}
					GameSprite actor;
					byte[][] fields;
					if ((actor = actors[actorSlot[id]]) != null && actor.hasFlag(-2147483628) && (fields = GameSprite.getPersistentFields()) != null) {
						int pos = 0;
						if (fields[0] != null) {
							int length = fields[0].length;
							for (int i = 0; i < length; i++) {
								short value = data[pos++];
								// Each value goes back into the definition and, for IDs 2, 8, 9, 7
								// and 3, into the live actor as well; positions return to 1/256 px
								// with << 8, and kind and state are reapplied.
								GameSprite.setProperty(actor.actorId, fields[0][i], value);
								if (fields[0][i] == 2) {
									actor.flags = value;
								} else if (fields[0][i] == 8) {
									actor.posX = value << 8;
								} else if (fields[0][i] == 9) {
									actor.posY = value << 8;
								} else if (fields[0][i] == 7) {
									actor.kind = value;
									actor.applyKind(actor.kind);
								} else if (fields[0][i] == 3) {
									actor.stateValue = value;
									actor.applyState(actor.stateValue);
								}
							}
						}
						// If the restored flags include mask -2147483520, the actor is deactivated
						// and its vars are skipped.
						if (actor.hasFlag(-2147483520)) {
							actor.deactivate(false);
							continue;
						}
						if (fields[1] != null) {
							int length = fields[1].length;
							for (int i = 0; i < length; i++) {
								actor.vars[fields[1][i]] = data[pos++];
							}
						}
					}
					continue;
				}
				default:
					continue;
				}
			}
		}
	}

	public static final void initEffectImages() {
		if (effectImages == null) {
			effectImages = new Image[4];
		}
	}

	/** Draws the player's HP bar, experience bar and level. */
	public static final void paintStats(Graphics g) {
		GameSprite hero = player;
		g.setColor(16776960);
		// The HP bar is 100 * vars[0] / vars[1] px wide, e.g. 30 of 120 gives 25 px; the second
		// bar uses vars[35] / vars[11] and the level text vars[19].
		g.drawRect(2, 2, 101, 10);
		g.setColor(16711680);
		g.fillRect(3, 3, 100 * hero.vars[0] / hero.vars[1], 9);
		g.setColor(16774656);
		g.drawRect(3, 14, 100, 9);
		g.fillRect(4, 14, 100 * hero.vars[35] / hero.vars[11], 8);
		g.drawString(new StringBuffer().append("等级：").append(hero.vars[19]).toString(), 30, 30, 17);
		// The clip is reset at the end for later drawing.
		g.setClip(0, 0, 176, 220);
	}

	public static final void clearSavedState() {
		// Every switch of non-zero kind resets, every quest code in Definition.registry returns to
		// 0, and saved actor states are dropped.
		for (int i = 0; i < Stage.switchValues.length; i++) {
			if (Stage.switchKinds[i] != 0) {
				Stage.switchValues[i] = 0;
			}
		}
		for (int i = 0; i < Definition.registry.length; i++) {
			if (Definition.registry[i] != null) {
				Definition.registry[i].code = 0;
			}
		}
		savedActorStates.clear();
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 20 — Stage map
	// ═════════════════════════════════════════════════════════════════════════

	private static void leaveStageMap() {
		runGc();
	}

	private static void paintStageMap(Graphics g) {
		fillBackground(g, 0);
		// Screen 20 shows only the map and actors, with the stage sheets selected.
		Assets.select(GameData.spriteSheets);
		mapRenderer.draw(g, Camera.cameraX, Camera.cameraY);
		paintActors(g);
	}

	/** Called when the application is hidden; pauses the game. */
	public final void hideNotify() {
		// Keys are cleared, music stops unless loading is in progress, the player stops, and paint
		// switches to the pause image.
		Keys.clear();
		if (SoundPlayer.enabled && screen != 3) {
			SoundPlayer.stop();
		}
		if (player != null) {
			player.changeState(0, -1, true);
		}
		paused = true;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 14 — Quests
	// ═════════════════════════════════════════════════════════════════════════

	private static void initQuestScreen() {
		Keys.clear();
		// Opens the detail and list panels; the detail text starts scrolling from the bottom of
		// its box.
		currentChapter = Chapter.all[chapterIndex - 1];
		questScrollTop = 0;
		questCursor = 0;
		Panels.mainPanel = Panels.open(detailBox[1], detailBox[2], detailBox[3], detailBox[4], 6, Panels.style, 3);
		detailScroll = detailBox[4];
		Panels.sidePanel = Panels.open(listBox[1], listBox[2], listBox[3], listBox[4], 6, Panels.style, 3);
	}

	private static void exitQuestScreen() {
		Keys.clear();
		Panels.close(Panels.mainPanel);
		Panels.close(Panels.sidePanel);
	}

	private static void updateQuestScreen() {
		// Sub-states each move on with mask 16384: the accepted notice goes back to the panels,
		// the submit notice leads to the reward notice, and the reward notice goes back to the
		// panels.
		if (questAcceptedNotice) {
			if (Keys.isPressed(16384)) {
				questAcceptedNotice = false;
				Panels.close(Panels.noticePanel);
				Panels.mainPanel = Panels.open(detailBox[1], detailBox[2], detailBox[3], detailBox[4], 6, Panels.style, 3);
				Panels.sidePanel = Panels.open(listBox[1], listBox[2], listBox[3], listBox[4], 6, Panels.style, 3);
				return;
			}
		} else if (questSubmitNotice) {
			if (Keys.isPressed(16384)) {
				questSubmitNotice = false;
				questRewardNotice = true;
				return;
			}
		} else if (questRewardNotice) {
			if (Keys.isPressed(16384)) {
				questRewardNotice = false;
				Panels.close(Panels.noticePanel);
				Panels.mainPanel = Panels.open(detailBox[1], detailBox[2], detailBox[3], detailBox[4], 6, Panels.style, 3);
				Panels.sidePanel = Panels.open(listBox[1], listBox[2], listBox[3], listBox[4], 6, Panels.style, 3);
				// The reward is granted only when the reward notice is dismissed.
				Stage.grantReward(currentChapter.questIds[questScrollTop + questCursor]);
				return;
			}
		} else if (questAlreadyAccepted) {
			if (Keys.isPressed(16384)) {
				questAlreadyAccepted = false;
				return;
			}
		} else if (questAlreadyCompleted) {
			if (Keys.isPressed(16384)) {
				questAlreadyCompleted = false;
				return;
			}
		} else if (questConfirming) {
			if (Keys.isPressed(1)) {
				questChoice = 0;
			}
			if (Keys.isPressed(2)) {
				questChoice = 1;
			}
			if (Keys.isPressed(16384)) {
				switch (questChoice) {
				case 0:
					Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].code = 1;
					questConfirming = false;
					questChoice = 0;
					questAcceptedNotice = true;
					Panels.close(Panels.mainPanel);
					Panels.close(Panels.sidePanel);
					Panels.noticePanel = Panels.open(noticeBox[1], noticeBox[2], noticeBox[3], noticeBox[4], 6, Panels.style, 3);
					break;
				case 1:
					questConfirming = false;
					questChoice = 0;
					break;
				default:
					break;
				}
				return;
			}
		} else {
			// Moving up clears the notices and moves the cursor, scrolling once the cursor is at
			// row 0.
			if (Keys.isPressed(1)) {
				questAlreadyCompleted = false;
				questAlreadyAccepted = false;
				if (questCursor == 0) {
					if (questScrollTop != 0) {
						questScrollTop--;
					}
				} else {
					questCursor--;
				}
			} else if (Keys.isPressed(2)) {
				questAlreadyCompleted = false;
				questAlreadyAccepted = false;
				if (questScrollTop + questCursor + 1 < currentChapter.questCount) {
					if (questCursor < 2) {
						questCursor++;
					} else {
						questScrollTop++;
					}
				}
			}
			// Quest code 0 asks to accept, 99 submits (becoming 100 with a notice), 100 reports
			// completion, and any other value reports that the quest is already accepted.
			if (Keys.isPressed(16384)) {
				if (Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].code == 0) {
					questConfirming = true;
				} else if (Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].code == 99) {
					Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].code = 100;
					questSubmitNotice = true;
					Panels.close(Panels.mainPanel);
					Panels.close(Panels.sidePanel);
					Panels.noticePanel = Panels.open(noticeBox[1], noticeBox[2], noticeBox[3], noticeBox[4], 6, Panels.style, 3);
				} else if (Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].code == 100) {
					questAlreadyCompleted = true;
				} else {
					questAlreadyAccepted = true;
				}
			}
			// Mask 8192 leaves for the event screen 16.
			if (Keys.isPressed(8192)) {
				setScreen(16);
			}
		}
	}

	private static void paintQuestScreen(Graphics g) {
		paintBase(g);
		if (Panels.ready) {
			if (questAcceptedNotice) {
				g.setColor(16711680);
				paintDialogText(g, Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].detail, noticeBox, 16776960, 16776960, false);
				return;
			}
			if (questSubmitNotice) {
				g.setColor(16711680);
				paintDialogText(g, Definition.registry[currentChapter.questIds[questScrollTop + questCursor]].note, noticeBox, 16776960, 16776960, false);
				return;
			}
			if (questRewardNotice) {
				g.setColor(16711680);
				paintDialogText(g, new StringBuffer().append("获得奖励：").append(getRewardText(currentChapter.questIds[questScrollTop + questCursor])).toString(), noticeBox, 16776960, 16776960, false);
				return;
			}
			paintQuestList(g, listBox, 16777215, 65535);
			paintQuestDetail(g, detailBox, 16777215, 65535);
		}
	}

	public static final String getRewardText(int questId) {
		Definition quest = Definition.registry[questId];
		String text = "";
		// -32768 marks an absent reward; reward types 1, 3, 4, 5, 14, 19 and 35 get labels, and
		// any other type adds no text.
		if (quest.rewardType1 != -32768) {
			switch (quest.rewardType1) {
			case 1:
				text = new StringBuffer().append(text).append("最大生命+").append(quest.rewardValue1).toString();
				break;
			case 3:
				text = new StringBuffer().append(text).append("最大魔法+").append(quest.rewardValue1).toString();
				break;
			case 4:
				text = new StringBuffer().append(text).append("攻击力+").append(quest.rewardValue1).toString();
				break;
			case 5:
				text = new StringBuffer().append(text).append("防御力+").append(quest.rewardValue1).toString();
				break;
			case 14:
				text = new StringBuffer().append(text).append("金钱+").append(quest.rewardValue1).toString();
				break;
			case 19:
				text = new StringBuffer().append(text).append("等级+").append(quest.rewardValue1).toString();
				break;
			case 35:
				text = new StringBuffer().append(text).append("经验值+").append(quest.rewardValue1).toString();
				break;
			default:
				break;
			}
		}
		if (quest.rewardType2 != -32768) {
			// text stays the initial empty literal until something is appended, so this reference
			// check adds a comma only after an earlier reward.
			if (text != "") {
				text = new StringBuffer().append(text).append(",").toString();
			}
			switch (quest.rewardType2) {
			case 1:
				text = new StringBuffer().append(text).append("最大生命+").append(quest.rewardValue2).toString();
				break;
			case 3:
				text = new StringBuffer().append(text).append("最大魔法+").append(quest.rewardValue2).toString();
				break;
			case 4:
				text = new StringBuffer().append(text).append("攻击力+").append(quest.rewardValue2).toString();
				break;
			case 5:
				text = new StringBuffer().append(text).append("防御力+").append(quest.rewardValue2).toString();
				break;
			case 14:
				text = new StringBuffer().append(text).append("金钱+").append(quest.rewardValue2).toString();
				break;
			case 19:
				text = new StringBuffer().append(text).append("等级+").append(quest.rewardValue2).toString();
				break;
			case 35:
				text = new StringBuffer().append(text).append("经验值+").append(quest.rewardValue2).toString();
				break;
			default:
				break;
			}
		}
		if (quest.rewardItem != -32768) {
			if (text != "") {
				text = new StringBuffer().append(text).append(",").toString();
			}
			// Item.create kind 1 names an item reward and kind 0 (below) an equipment reward.
			Item item = Item.create((short) 1, quest.rewardItem);
			text = new StringBuffer().append(text).append(item.getName()).append("x").append(quest.rewardItemCount).toString();
		}
		if (quest.rewardEquip != -32768) {
			if (text != "") {
				text = new StringBuffer().append(text).append(",").toString();
			}
			Item item = Item.create((short) 0, quest.rewardEquip);
			text = new StringBuffer().append(text).append(item.getName()).append("x").append(quest.rewardEquipCount).toString();
		}
		return text;
	}

	public static final void paintQuestList(Graphics g, int[] box, int selectedColor, int color) {
		// Rows are 20 px apart from the box's top-left (anchor 0 is treated as TOP|LEFT), numbered
		// from 1, and labelled main or side by quest.kind.
		for (int i = 0; i < 3; i++) {
			Definition quest = Definition.registry[currentChapter.questIds[questScrollTop + i]];
			if (questScrollTop + i >= currentChapter.questCount) {
				return;
			}
			String line;
			if (quest.kind == 0) {
				line = new StringBuffer().append(questScrollTop + i + 1).append(".").append("主线:").append(quest.name).toString();
			} else {
				line = new StringBuffer().append(questScrollTop + i + 1).append(".").append("支线:").append(quest.name).toString();
			}
			// The selected row uses selectedColor, a completed quest (code 100) grey, and others
			// the normal colour.
			if (questCursor == i) {
				g.setColor(selectedColor);
				g.drawString(line, box[1], box[2] + i * 20, 0);
			} else if (quest.code == 100) {
				g.setColor(125, 125, 125);
				g.drawString(line, box[1], box[2] + i * 20, 0);
			} else {
				g.setColor(color);
				g.drawString(line, box[1], box[2] + i * 20, 0);
			}
		}
	}

	public static final void paintQuestDetail(Graphics g, int[] box, int selectedColor, int color) {
		if (questAlreadyAccepted) {
			g.setColor(color);
			g.drawString("你已经接受了这个任务！", box[1], box[2], 0);
			return;
		}
		if (questAlreadyCompleted) {
			g.setColor(color);
			g.drawString("你已经完成了这个任务！", box[1], box[2], 0);
			return;
		}
		if (questConfirming) {
			g.setColor(color);
			g.drawString(acceptQuestText, box[1], box[2], 0);
			switch (questChoice) {
			case 0:
				g.setColor(selectedColor);
				g.drawString("是", box[1], box[2] + 20, 0);
				g.setColor(color);
				g.drawString("否", box[1], box[2] + 40, 0);
				break;
			case 1:
				g.setColor(color);
				g.drawString("是", box[1], box[2] + 20, 0);
				g.setColor(selectedColor);
				g.drawString("否", box[1], box[2] + 40, 0);
				break;
			default:
				break;
			}
			return;
		}
		Definition quest = Definition.registry[currentChapter.questIds[questScrollTop + questCursor]];
		String status = "";
		// Maps quest codes 0, 1, 99 and 100 to status labels; other codes show an empty status.
		switch (quest.code) {
		case 0:
			status = "未接受";
			break;
		case 1:
			status = "未完成";
			break;
		case 99:
			status = "已完成,未提交";
			break;
		case 100:
			status = "已完成";
			break;
		default:
			break;
		}
		String header = new StringBuffer().append(quest.summary).append("|").append("任务状态：").append(status).toString();
		String text = new StringBuffer().append(header).append("|任务奖励：|").append(getRewardText(currentChapter.questIds[questScrollTop + questCursor])).toString();
		g.setColor(color);
		// detailScroll drops by 2 before each paint, e.g. from 55 the first line sits at box y +
		// 53.
		int bottom = paintWrappedLines(g, text, detailScroll -= 2, box, 20);
		// restart the scroll once the text has left the box
		if (-detailScroll > bottom - box[2]) {
			detailScroll = box[4];
		}
	}

	/**
	 * Draw text wrapped to the box width; '|' forces a line break.
	 *
	 * @return y of the line after the last one drawn
	 */
	public static final int paintWrappedLines(Graphics g, String text, int offset, int[] box, int anchor) {
		String line = null;
		int width = 0;
		int x = box[1];
		int y = box[2];
		int maxWidth = box[3];
		int bottom = 0;
		int start = 0;
		// Width grows per character; a '|' ends the line without being drawn, an overflow steps
		// back one character so it starts the next line, and the last character flushes the rest.
		for (int i = 0; i < text.length(); i++) {
			width += g.getFont().charWidth(text.charAt(i));
			if (text.charAt(i) == '|') {
				line = text.substring(start, i);
				start = i + 1;
				width = 0;
			} else if (width > maxWidth) {
				i--;
				line = text.substring(start, i + 1);
				width = 0;
				start = i + 1;
			} else if (i == text.length() - 1) {
				line = text.substring(start, i + 1);
				width = 0;
			}
			if (line != null) {
				// Each line is clipped to the box, then the clip goes back to the full screen.
				g.setClip(box[1], box[2], box[3], box[4]);
				switch (anchor) {
				case 17:
					x = box[1] + box[3] / 2;
					g.drawString(line, x, y + offset, anchor);
					break;
				case 20:
					g.drawString(line, x, y + offset, anchor);
					break;
				default:
					break;
				}
				// y advances by font height + 2 per line drawn; the returned value is the y after
				// the last line.
				bottom = y += g.getFont().getHeight() + 2;
				line = null;
				g.setClip(0, 0, 176, 220);
			}
		}
		return bottom;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// paintDialogText / drawOutlinedText
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Render wrapped text into the box using the small font; '#' forces a line
	 * break.
	 *
	 * @param g            current frame graphics
	 * @param text         source text
	 * @param box          {unused, x, y, width, height} region to draw into
	 * @param color        text colour
	 * @param fillColor    fill colour used when outlined
	 * @param outlined     if true, draw with an outline
	 */
	public static final void paintDialogText(Graphics g, String text, int[] box, int color, int fillColor, boolean outlined) {
		// Fixes the small font before measuring, so line breaks follow its widths.
		smallFont = Font.getFont(0, 0, 8);
		int start = 0;
		int end = 0;
		int lineHeight = smallFont.getHeight();
		int left = box[1];
		int width = box[3];
		int top = box[2];
		int x = left + 2;
		g.setClip(box[1], box[2], box[3], box[4]);
		g.setFont(smallFont);
		g.setColor(color);
		boolean done = false;
		boolean forcedBreak = false;
		int line = 0;
		while (!done) {
			// end grows until the slice reaches width - 4 px, the text runs out, or the next
			// character is '#'.
			while (smallFont.stringWidth(text.substring(start, end)) < width - 4) {
				end++;
				if (end > text.length()) {
					done = true;
					break;
				}
				if (end < text.length() && text.charAt(end) == '#') {
					forcedBreak = true;
					break;
				}
			}
			// Without a forced break, the last step overflowed or passed the end, so end moves
			// back one.
			if (!forcedBreak) {
				end--;
			}
			if (outlined) {
				drawOutlinedText(g, text.substring(start, end), x, top + line * lineHeight + 2, color, fillColor, 0);
			} else {
				g.drawString(text.substring(start, end), x, top + line * lineHeight + 2, 20);
			}
			// A forced break skips the '#' so the next line starts after it.
			if (forcedBreak) {
				end++;
			}
			start = end;
			line++;
			forcedBreak = false;
		}
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int fill, int anchor) {
		// Always draws the outline and restores the previous colour; its arguments run outline,
		// fill, anchor.
		int oldColor = g.getColor();
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fill);
		g.drawString(text, x, y, anchor);
		g.setColor(oldColor);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Message box
	// ═════════════════════════════════════════════════════════════════════════

	public static final void showMessage(byte type, String text, short width) {
		// Widths above 186 shrink to 178; e.g. width 120 gives x 28, wrap width 108, and with 3
		// lines of 14 px a height of 62 and top 79.
		short boxWidth = width > 186 ? 178 : width;
		messageVisible = true;
		messageText = text;
		messageType = type;
		messageTicks = 0;
		textLines = null;
		messageBox[0] = (short) (88 - boxWidth / 2);
		messageBox[2] = boxWidth;
		textLines = ShapeRenderer.wrapText(text, Styles.defaultFont, messageBox[2] - 12);
		messageBox[3] = (short) (textLines.length * Styles.lineHeight + 20);
		messageBox[1] = (short) (110 - messageBox[3] / 2);
	}

	public static final void hideMessage() {
		textLines = null;
		messageVisible = false;
		messageText = null;
		messageType = -1;
	}

	private static final void paintMessage(Graphics g) {
		if (messageText != null && messageType != -1) {
			int color = 0;
			// Type 1 draws a panel in yellow text; type 2 draws its panel while messageTicks is at
			// most 5.
			switch (messageType) {
			case 1:
				GraphicsUtil.drawPanel(g, messageBox, -1879048192, 16776960);
				color = 16776960;
				break;
			case 2:
				if (messageTicks <= 5) {
					GraphicsUtil.drawPanel(g, messageBox, 1073741824, 11265340);
				}
				color = 11265340;
				break;
			default:
				break;
			}
			// Lines are centred at x 88 starting 10 px below the box top.
			ShapeRenderer.drawLines(textLines, 88, messageBox[1] + 10, color, -1, 17);
			return;
		}
	}

	/**
	 * Update the message box.
	 *
	 * @return true if the message hides the current screen
	 */
	private static final boolean updateMessage() {
		// Type 1 counts frames only on the play screen and hides after 31, returning false so the
		// screen keeps running beneath it; type 2 keeps the screen hidden until any key hides it.
		switch (messageType) {
		case 1:
			if (screen == 4) {
				messageTicks = messageTicks <= 30 ? ++messageTicks : messageTicks;
			}
			if (messageTicks > 30) {
				hideMessage();
			}
			return false;
		case 2:
			if (Keys.anyPressed()) {
				Keys.clear();
				hideMessage();
			}
			break;
		default:
			break;
		}
		return true;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 1 — Battle / story scene
	// ═════════════════════════════════════════════════════════════════════════

	public static final void loadBattleScreen() {
		talkText = Stage.texts[talkTextId];
		talkTags = Stage.textTags[talkTextId];
		textStart = 0;
		textEnd = talkText.length();
		lastTextColor = 16777215;
		// The text box spans the screen width from y 150.
		textBox = new int[] { 0, 0, 150, 176, 70 };
		// Loads only this scene's animation into the battle tables, apart from the stage assets.
		Assets.load("/res/res.bin", new int[] { battleAnimId }, GameData.battleAnimations, GameData.battleSheets);
		battlePopup = new Popup(GameData.battleAnimations[battleAnimId]);
		battlePopup.setAction(battleAction);
	}

	public static final void unloadBattleScreen() {
		battlePopup = null;
		Assets.unload(new int[] { battleAnimId }, GameData.battleAnimations, GameData.battleSheets);
	}

	public static final void paintBattleScreen(Graphics g) {
		fillBackground(g, 0);
		// Battle sheets are selected for the popup, then the stage sheets are reselected so later
		// drawing uses them.
		Assets.select(GameData.battleSheets);
		battlePopup.x = 88;
		battlePopup.y = 110;
		battlePopup.draw(g);
		battlePopup.tick();
		paintBattleCommon(g);
		Assets.select(GameData.spriteSheets);
	}

	private static void paintBattleCommon(Graphics g) {
		// Battle text shows up to three lines per page.
		paintTalkText(g, 3, -1, textBox, -1);
	}

	public static final void updateBattleScreen() {
		// Same paging as the talk screen: the last page closes and returns to screen 16, otherwise
		// the next page starts at the cut.
		if (Keys.isPressed(16384)) {
			if (textEnd == talkText.length()) {
				Panels.dismiss(Panels.mainPanel);
				setScreen(16);
			} else {
				textStart = textEnd;
				textEnd = talkText.length();
				textColor = lastTextColor;
			}
			Keys.clear();
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Effect popups
	// ═════════════════════════════════════════════════════════════════════════

	public static final void spawnEffectPopup(int id) {
		// The entity's kind picks its animation through GameData.actionKeys.
		short kind = GameData.actorData[0 + GameData.actorOffsets[id]];
		short anim = GameData.actionKeys[kind];
		for (int i = 0; i < 1; i++) {
			if (effectPopups[i] == null) {
				effectPopups[i] = new Popup(GameData.animations[anim]);
				return;
			}
		}
	}

	private static void paintEffects(Graphics g) {
		for (int i = 0; i < 1; i++) {
			if (effectPopups[i] != null) {
				// The effect is pinned to the view centre, 88 and 110 px from the camera's
				// top-left.
				effectPopups[i].setPosition(Camera.cameraX + 88, Camera.cameraY + 110);
				effectPopups[i].drawFrame(g, null);
				effectPopups[i].tick();
				// A finished effect clears its state 4 and frees the slot for the next spawn.
				if (effectPopups[i].isFinished(4)) {
					effectPopups[i].clearState(4);
					effectPopups[i] = null;
				}
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Tutorial overlay
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Set the tutorial actor and switch to the stage screen.
	 */
	public static final void setOverlayActor(GameSprite actor) {
		tutorialActor = actor;
		setScreen(4);
	}

	/**
	 * Draw the prompt of the current tutorial step; when all steps are done, show
	 * the final prompt briefly and close the overlay.
	 */
	public final void paintOverlay(Graphics g) {
		// A strip at y 198–220 is filled by fillAlphaRect behind the prompt.
		ShapeRenderer.fillAlphaRect(g, 0, 198, 176, 22, -1409286144);
		// While steps remain, the step's prompt blinks, switching colour after every 7 frames.
		if (tutorialActor.vars[0] < tutorialActor.params[2]) {
			if (tutorialTick++ > 5) {
				tutorialTick = 0;
				tutorialColor = tutorialColor == 3143407 ? -1 : 3143407;
			}
			// A step's prompt index is params[step * 3 + 4]; e.g. step 1 reads params[7].
			int index = tutorialActor.vars[0] * 3 + 4 + 0;
			g.setColor(tutorialColor);
			g.drawString(promptTexts[tutorialActor.params[index]], 88, 203, 17);
			return;
		}
		// After the last step the closing prompt shows for up to 16 frames when params[3] is above
		// 0, then the overlay closes.
		if (tutorialTick++ <= 15 && tutorialActor.params[3] > 0) {
			g.drawString(promptTexts[tutorialActor.params[3]], 88, 203, 17);
			return;
		}
		closeOverlay();
	}

	/**
	 * Check a key against the keys expected by the current tutorial step and
	 * advance the step when all of them were pressed.
	 *
	 * @return true if the key is accepted
	 */
	public final boolean consumeKey(int mask) {
		// Once every step is done, any key is accepted.
		if (tutorialActor.vars[2] == 1) {
			return true;
		}
		// A step's pending keys are params[step * 3 + 5]; e.g. step 0 reads params[5].
		int index = tutorialActor.vars[0] * 3 + 4 + 1;
		if ((mask & tutorialActor.params[index]) == 0) {
			return false;
		}
		// Each expected key clears its bit; when none remain the step advances, and reaching
		// params[2] steps marks the tutorial done.
		tutorialActor.params[index] &= ~mask;
		if (tutorialActor.params[index] == 0) {
			tutorialActor.vars[0]++;
			if (tutorialActor.vars[0] == tutorialActor.params[2]) {
				tutorialActor.vars[2] = 1;
			}
		}
		return true;
	}

	/**
	 * Deactivate the tutorial actor and return to gameplay.
	 */
	public static final void closeOverlay() {
		// The tutorial actor is deactivated and play returns through the event screen 16.
		tutorialActor.deactivate(false);
		tutorialActive = false;
		setScreen(16);
	}

	private static void selectSpriteSheets() {
		// Leave hook for screen 24: reselects the stage sheets.
		Assets.select(GameData.spriteSheets);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 8 — Exit / more games
	// ═════════════════════════════════════════════════════════════════════════

	private static void paintMoreGame(Graphics g) {
		// The image is loaded from /res/sp/moreGame.png on first paint; an IOException leaves it
		// null.
		try {
			if (moreGameImage == null) {
				moreGameImage = Image.createImage("/res/sp/moreGame.png");
			}
		} catch (IOException e) {
		}
		if (moreGameHidden) {
			return;
		}
		g.setClip(0, 0, 176, 220);
		fillBackground(g, 0);
		// The confirmed stage shows the channel notice with confirm/exit labels; before that, an
		// exit confirmation with yes/no.
		if (moreGameConfirmed) {
			g.drawImage(moreGameImage, 88, 110, 3);
			g.setColor(16777215);
			drawCenteredText(g, " 更多精彩游戏", 88, promptHeight / 2 - Styles.lineHeight - 9, 17, 16711680, 16777215);
			drawCenteredText(g, "尽在游戏频道", 88, promptHeight / 2, 17, 16711680, 16777215);
			drawCenteredText(g, " wap.channel.example", 88, promptHeight / 2 + Styles.lineHeight + 9, 17, 16711680, 16777215);
			drawOutlinedText(g, "确认", 20, 200, 0, 16711680, 36);
			drawOutlinedText(g, "退出", 156, 200, 0, 65280, 40);
			return;
		}
		fillBackground(g, 0);
		drawOutlinedText(g, "确认退出", 88, 110, 0, 16777215, 33);
		drawOutlinedText(g, "是", 156, 200, 0, 16711680, 40);
		drawOutlinedText(g, "否", 20, 200, 0, 65280, 36);
	}

	private static void clearMoreGame() {
		moreGameImage = null;
	}

	private static void updateMoreGame() {
		// Before confirmation, mask 8192 or 16384 confirms, and mask 4096 goes back to the
		// previous screen.
		if (!moreGameConfirmed) {
			if (Keys.isPressed(8192) || Keys.isPressed(16384)) {
				Keys.clear();
				moreGameConfirmed = true;
				try {
					// Arriving from the pause menu, the stage is released fully at confirmation.
					if (previousScreen == 7) {
						resetStage(true);
					}
					return;
				} catch (Exception e) {
					return;
				}
			}
			if (Keys.isPressed(4096)) {
				Keys.clear();
				setScreen(previousScreen);
				return;
			}
		} else if (moreGameConfirmed) {
			// After confirmation, mask 8192 exits the application and mask 4096 asks the platform
			// to open channelUrl, then stops the frame loop; if no connection is found, the screen
			// stays.
			if (Keys.isPressed(8192)) {
				Keys.clear();
				running = false;
				exitApp();
				return;
			}
			if (Keys.isPressed(4096)) {
				Keys.clear();
				try {
					CMIDlet.instance.platformRequest(channelUrl);
					running = false;
					return;
				} catch (ConnectionNotFoundException e) {
					return;
				}
			}
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 55 — Channel prompt
	// ═════════════════════════════════════════════════════════════════════════

	public static final void updateExitPrompt() {
		// Mask 4096 or 16384 opens channelUrl, releases all assets and stops the loop; mask 8192
		// goes back to the previous screen.
		if (!Keys.isPressed(4096) && !Keys.isPressed(16384)) {
			if (Keys.isPressed(8192)) {
				Keys.clear();
				setScreen(previousScreen);
			}
			return;
		}
		Keys.clear();
		try {
			CMIDlet.instance.platformRequest(channelUrl);
			unloadAssets(true);
			running = false;
			return;
		} catch (ConnectionNotFoundException e) {
			return;
		}
	}

	public static final void paintExitPrompt(Graphics g) {
		fillBackground(g, 0);
		// The background image is loaded once and shared with the title screen's channel prompt.
		if (moreGameImage == null) {
			moreGameImage = ShapeRenderer.loadImage("sp/moreGame");
		}
		g.drawImage(moreGameImage, 88, 110, 3);
		g.setColor(65280);
		drawCenteredText(g, " 你确定访问", 88, promptHeight / 2 - Styles.lineHeight - 9, 17, 16711680, 16777215);
		drawCenteredText(g, "游戏频道", 88, promptHeight / 2, 17, 16711680, 16777215);
		drawCenteredText(g, " 并退出游戏?", 88, promptHeight / 2 + Styles.lineHeight + 9, 17, 16711680, 16777215);
		g.setColor(65280);
		g.drawString("确定", 2, 220 - Styles.lineHeight - 3, 36);
		g.drawString("返回", 174, 220 - Styles.lineHeight - 3, 40);
	}

	/**
	 * Draw outlined text; an x of -1 centres it horizontally.
	 */
	public static final void drawCenteredText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		// An x of -1 centres the text, e.g. a 60-px string gives x 58; the anchor still applies to
		// that x.
		if (x == -1) {
			x = (176 - Styles.defaultFont.stringWidth(text)) / 2;
		}
		if (outline >= 0) {
			g.setColor(outline);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// Screen 0 — Intro logo animation
	// ═════════════════════════════════════════════════════════════════════════

	private static void paintIntro(Graphics g) {
		fillBackground(g, 0);
		// Phase 1 shows the game logo, phase 2 draws nothing, phase 3 plays introFrames.
		switch (introPhase) {
		case 1:
			paintIntroLogo(g);
			return;
		case 2:
			return;
		case 3:
			paintIntroFrames(g);
			// Once the counter passes 16, the page advances every frame; after the last row the
			// intro is freed and the title opens.
			if (frameCounter++ > 16 && ++page >= introFrames.length) {
				unloadIntro();
				setScreen(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Phase 1 of the intro: game logo, then switch to phase 3 after 10 frames.
	 */
	private static void paintIntroLogo(Graphics g) {
		// The subtraction binds before >> 1, so x = (176 - width) / 2 and y = (110 - height) / 2;
		// e.g. a 100-px-wide logo lands at x 38.
		g.drawImage(gameLogo, 176 - gameLogo.getWidth() >> 1, 110 - gameLogo.getHeight() >> 1, 20);
		paintIntroSprite(g, starCount);
		// After 10 frames the counter restarts and the column animation begins.
		if (frameCounter >= 10) {
			frameCounter = 0;
			introPhase = 3;
			return;
		}
	}

	/**
	 * Draw the current animation frame of the three logo columns.
	 */
	private static void paintIntroFrames(Graphics g) {
		// Background centred first, then each column whose image is not -1.
		g.drawImage(introBackground, 88, 110, 3);
		for (int i = 0; i < 3; i++) {
			if (introFrames[page][i * 2] != -1) {
				int x = logoColumns[i];
				// Images 3 and 4 are drawn in the left and right columns whatever column holds
				// them.
				if (introFrames[page][i * 2] == 3) {
					x = logoColumns[0];
				} else if (introFrames[page][i * 2] == 4) {
					x = logoColumns[2];
				}
				// Image 5 is a spin frame chosen by its offset code and drawn at the centre line;
				// the middle and right columns shift 1 px left.
				if (introFrames[page][i * 2] == 5) {
					int[] offsets = { 0, -1, -1 };
					if (introFrames[page][i * 2 + 1] == spinOffsets[0]) {
						g.drawImage(logo51, x + offsets[i], 110, 3);
					} else if (introFrames[page][i * 2 + 1] == spinOffsets[1]) {
						g.drawImage(introLogos[introFrames[page][i * 2]], x, 110, 3);
					} else if (introFrames[page][i * 2 + 1] == spinOffsets[2]) {
						g.drawImage(logo52, x + offsets[i], 110, 3);
					}
				} else {
					g.drawImage(introLogos[introFrames[page][i * 2]], x, 110 + introFrames[page][i * 2 + 1], 3);
				}
			}
		}
	}

	private static void paintIntroSprite(Graphics g, int stars) {
		// Draws logo 2 centred horizontally with anchor 6 (VCENTER|LEFT), 15 px below the point
		// half its height under the screen centre.
		int x = (176 - introLogos[2].getWidth()) / 2;
		int y = 110 + introLogos[2].getHeight() / 2 + 15;
		g.drawImage(introLogos[2], x, y, 6);
	}

	private static void loadIntro() {
		String url;
		// Application properties override the channel URL and star count when present.
		channelUrl = (url = CMIDlet.instance.getAppProperty("midlet-url")) == null ? channelUrl : url;
		String stars;
		starCount = (stars = CMIDlet.instance.getAppProperty("midlet-star")) == null ? starCount : Integer.parseInt(stars);
		introPhase = 1;
		try {
			// The star image is loaded for its effect inside ShapeRenderer; the result is
			// discarded.
			ShapeRenderer.loadImage("sp/star");
			gameLogo = ShapeRenderer.loadImage("sp/gameLogo");
			introBackground = ShapeRenderer.loadImage("sp/bg");
			logo51 = ShapeRenderer.loadImage("sp/logo51");
			logo52 = ShapeRenderer.loadImage("sp/logo52");
			introLogos = new Image[6];
			// Logos 0 to 5 are loaded as sp/logo0 to sp/logo5; an exception stops loading and
			// leaves the rest null.
			for (int i = 0; i < introLogos.length; i++) {
				introLogos[i] = ShapeRenderer.loadImage(new StringBuffer().append("sp/logo").append(i).toString());
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void unloadIntro() {
		gameLogo = null;
		introBackground = null;
		logo51 = null;
		logo52 = null;
		for (int i = 0; i < introLogos.length; i++) {
			introLogos[i] = null;
		}
		introLogos = null;
		page = 0;
		try {
			// Blocks the painting thread for 600 ms before the title appears.
			Thread.sleep(600L);
			return;
		} catch (InterruptedException e) {
			return;
		}
	}

	private static void tickIntro() {
		// The counter rises here once per frame, and paintIntro raises it again in phase 3.
		frameCounter++;
	}

	private static void paintIntroScreen(Graphics g) {
		fillBackground(g, 0);
		paintIntro(g);
	}

	private static void startIntro() {
		loadIntro();
	}

	public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int fill, int outline) {
		// A negative outline skips the four 1-px offset copies; otherwise they form the outline
		// under the fill-coloured text.
		if (outline >= 0) {
			g.setColor(outline);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(fill);
		g.drawString(text, x, y, anchor);
	}
}
