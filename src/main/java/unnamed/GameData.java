/*
 * Reads the game's binary resources into static tables that the rest of the game shares.
 * loadConfig must run first: it reads config.bin, which holds the scene offsets, the view
 * rectangle, the actor counts, one short array per scene and the action table, then sizes the
 * actor arrays and hands off to FlyerDataLoader. loadScene then seeks into scenes.bin with those
 * offsets to read a scene's header, per-entity data and cutscenes, and then loads that scene's key
 * groups and prompt strings. loadChoices and loadStyles fill the choice and style tables from
 * their own files. The string, key and choice files share one layout: a count, then count + 1 int
 * offsets, then the records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
	public static String helpPath = "/res/help_about.bin";

	/**
	 * Created lazily by getInstance. All data fields are static, so the instance exists only to
	 * call the non-static loaders.
	 */
	private static GameData instance;

	public static int offsetCount;
	/**
	 * Holds offsetCount + 1 entries. Entry i is the byte position of scene i in scenes.bin,
	 * counted from the file start, and loadScene skips to it.
	 */
	public static int[] offsets;
	public static int entryCount;
	public static short actorCount;
	public static short slotCount;
	public static int actionCount;
	public static short[] actionKeys;
	public static short[] actionValues;
	public static byte[] actionTypes;
	public static byte[] actionFlags;
	public static short viewX, viewY, viewWidth, viewHeight;
	public static Actor[] objects;
	public static Actor[] animations;
	public static Actor[] objectCache = new Actor[100];
	public static Actor[] animationCache = new Actor[100];

	public static short[][] sceneData;
	public static byte[] actionParams;
	public static int stringIndex;
	public static int sceneId;
	public static int sceneDataSize;
	public static int sceneEntityCount;

	public static short[] actorData;
	public static short[] actorOffsets;

	public static int cutsceneCount;
	public static short[] cutsceneLengths;
	public static byte[] cutsceneActorCounts;
	public static short[][] cutsceneActors;
	public static byte[][][] cutsceneData;

	public static int[][] keyGroups;

	public static String[][] choiceTexts;
	public static short[][][] choiceTargets;
	public static String[] choiceLabels;
	public static short[][] choiceConditions;
	public static int[] choiceStates;
	/**
	 * One row of three shorts per style, read by loadStyles.
	 */
	public static short[][] styleTable;

	/** Flags of the level loaded: 1 the player starts flying, 2 and 4 a scaled map. */
	public static byte flags;
	/** Animation of the talk portraits, -1 for none. */
	public static short popupAnimation = -1;
	public static Actor[] spriteSheets = new Actor[16];
	public static Actor[] battleAnimations = new Actor[16];
	public static Actor[] battleSheets = new Actor[16];

	private GameData() {
	}

	public static final GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	// Load config.bin

	public final void loadConfig() {
		DataInputStream ds = null;
		try {
			ds = new DataInputStream(this.getClass().getResourceAsStream(
					"/res/config.bin"));
			// Read as a signed byte, so the file can describe at most 127 scenes.
			offsetCount = ds.readByte();
			// Holds one more slot than there are scenes, so the last offset marks the end of the
			// final scene.
			offsets = new int[offsetCount + 1];
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = ds.readInt();
			}
			viewX = ds.readShort();
			viewY = ds.readShort();
			viewWidth = ds.readShort();
			viewHeight = ds.readShort();
			entryCount = ds.readShort();
			actorCount = ds.readShort();
			slotCount = ds.readShort();
			// The actor array is replaced on every call. animations and objects below are created
			// only on the first call, so later calls keep their contents and sizes.
			TileMap.actors = new Actor[actorCount];
			if (animations == null) {
				animations = new Actor[slotCount];
			}
			if (objects == null) {
				objects = new Actor[entryCount];
			}
			sceneData = new short[offsetCount][];
			for (int i = 0; i < offsetCount; ++i) {
				// Each scene's array is prefixed by its length in shorts.
				sceneData[i] = new short[ds.readShort()];
				for (int j = 0; j < sceneData[i].length; ++j) {
					sceneData[i][j] = ds.readShort();
				}
			}
			// Fills five parallel arrays indexed by action number. Each record is 7 bytes: a short
			// key, a short value, a type byte, a param byte and a flags byte.
			actionCount = ds.readByte();
			actionKeys = new short[actionCount];
			actionValues = new short[actionCount];
			actionTypes = new byte[actionCount];
			actionParams = new byte[actionCount];
			actionFlags = new byte[actionCount];
			for (int i = 0; i < actionCount; ++i) {
				actionKeys[i] = ds.readShort();
				actionValues[i] = ds.readShort();
				actionTypes[i] = ds.readByte();
				actionParams[i] = ds.readByte();
				actionFlags[i] = ds.readByte();
			}
			ds.close();
		} catch (Exception ex) {
		}
		FlyerDataLoader.loadFlyerData();
	}

	/**
	 * Requires loadConfig to have filled offsets. The header is read in this order: short string
	 * index, short scene id, int size, short flags, short entity count. An out-of-range sceneIdx
	 * throws inside the try and is only printed.
	 */
	public final void loadScene(int sceneIdx) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(
					"/res/scenes.bin"));
			dis.skip(offsets[sceneIdx]);
			stringIndex = dis.readShort();
			sceneId = dis.readShort();
			sceneDataSize = dis.readInt();
			// Only the low 8 bits of the stored short are kept.
			flags = (byte) dis.readShort();
			sceneEntityCount = dis.readShort();
			// The per-entity GameCanvas arrays are allocated fresh for each scene, sized by its
			// entity count.
			GameCanvas.actorSlot = new short[sceneEntityCount];
			int[] temp = new int[sceneEntityCount + 1];
			GameData.actorOffsets = new short[sceneEntityCount + 1];
			GameCanvas.actorMask = new long[sceneEntityCount];
			for (int i = 0; i < temp.length; ++i) {
				temp[i] = dis.readInt();
				// The file stores byte offsets, and halving them turns them into short indices;
				// byte offset 10 becomes index 5. Entity i's data spans actorData from
				// actorOffsets[i] up to actorOffsets[i + 1].
				GameData.actorOffsets[i] = (short) (temp[i] >> 1);
			}
			// The final offset is the total byte size, so 200 bytes give 100 shorts.
			actorData = new short[temp[sceneEntityCount] >> 1];
			for (int i = 0; i < actorData.length; ++i) {
				actorData[i] = dis.readShort();
			}
			readCutscenes(dis);
			dis.close();

			// A negative scene id skips loading, so keyGroups keeps whatever the previous scene
			// left in it.
			if (sceneId >= 0) {
				loadKeyGroups(sceneId);
			}
			GameCanvas.promptTexts = readStringTable("/res/string.bin",
					stringIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * skip is relative to the position just after the offset table, so the offsets count from the
	 * start of the data area. A negative index reads the first block directly. The method returns
	 * null if it fails before the string count is read.
	 */
	private static String[] readStringTable(String path, int index) {
		String[] strings = null;
		DataInputStream ds = null;
		try {
			ds = new DataInputStream("".getClass().getResourceAsStream(path));
			int[] offsets = new int[ds.readShort() + 1];
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = ds.readInt();
			}
			if (index >= 0) {
				ds.skip(offsets[index]);
			}
			strings = new String[ds.readShort()];
			for (int i = 0; i < strings.length; ++i) {
				strings[i] = ds.readUTF();
			}
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strings;
	}

	/**
	 * Reads each cutscene as: short length, byte actor count, then for each actor a short id, a
	 * byte item count and itemCount * 9 raw bytes. For example, 3 items read 27 bytes. IO errors
	 * propagate to loadScene.
	 */
	public final void readCutscenes(DataInputStream groupDis) throws IOException {
		cutsceneCount = groupDis.readByte();
		cutsceneLengths = new short[cutsceneCount];
		cutsceneActorCounts = new byte[cutsceneCount];
		cutsceneActors = new short[cutsceneCount][];
		cutsceneData = new byte[cutsceneCount][][];
		for (int i = 0; i < cutsceneCount; ++i) {
			cutsceneLengths[i] = groupDis.readShort();
			cutsceneActorCounts[i] = groupDis.readByte();
			cutsceneActors[i] = new short[cutsceneActorCounts[i]];
			cutsceneData[i] = new byte[cutsceneActorCounts[i]][];
			for (int j = 0; j < cutsceneActorCounts[i]; ++j) {
				cutsceneActors[i][j] = groupDis.readShort();
				byte itemCount = groupDis.readByte();
				cutsceneData[i][j] = new byte[itemCount * 9];
				groupDis.readFully(cutsceneData[i][j]);
			}
		}
	}

	/**
	 * Seeks the same way as readStringTable, from the end of the offset table. Each group has a
	 * short item count followed by 4 ints per item, so 5 items read 20 ints. On failure the stack
	 * trace is printed and keyGroups may be left partly built.
	 */
	public static final void loadKeyGroups(int index) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(
					"/res/keyArray.bin"));
			int[] offsets = new int[dis.readShort() + 1];
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = dis.readInt();
			}
			dis.skip(offsets[index]);
			keyGroups = new int[dis.readShort()][];
			for (int i = 0; i < keyGroups.length; ++i) {
				int itemCount = dis.readShort();
				keyGroups[i] = new int[(short) (itemCount * 4)];
				for (int j = 0; j < keyGroups[i].length; j++) {
					keyGroups[i][j] = dis.readInt();
				}
			}
			dis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A value of -1 marks a choice with no recorded state. This requires choiceStates to have been
	 * allocated by loadChoices.
	 */
	public static final void clearChoiceStates() {
		for (int i = 0; i < choiceStates.length; ++i) {
			choiceStates[i] = -1;
		}
	}

	/**
	 * Each record holds: a short condition count and that many shorts, a UTF label, a short option
	 * count, and for each option a short target count, that many shorts and a UTF text.
	 */
	public final void loadChoices() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(
					"/res/choice.bin"));
			choiceStates = new int[dis.readShort()];
			// The states are reset to -1 straight after allocation, before any record is read.
			clearChoiceStates();

			int[] choiceOffsets = new int[choiceStates.length + 1];

			choiceLabels = new String[choiceStates.length];
			choiceConditions = new short[choiceStates.length][];
			choiceTexts = new String[choiceStates.length][];
			choiceTargets = new short[choiceStates.length][][];

			// The count + 1 offsets are consumed here. The records that follow are read one after
			// another.
			for (int i = 0; i < choiceStates.length + 1; ++i) {
				choiceOffsets[i] = dis.readInt();
			}

			for (int i = 0; i < choiceStates.length; ++i) {

				short conditionCount = dis.readShort();
				choiceConditions[i] = new short[conditionCount];
				for (int j = 0; j < conditionCount; ++j) {
					choiceConditions[i][j] = dis.readShort();
				}
				choiceLabels[i] = dis.readUTF();

				short optionCount = dis.readShort();
				choiceTexts[i] = new String[optionCount];
				choiceTargets[i] = new short[optionCount][];

				for (int j = 0; j < optionCount; ++j) {

					short optionSize = dis.readShort();
					choiceTargets[i][j] = new short[optionSize];
					for (int k = 0; k < optionSize; ++k) {

						choiceTargets[i][j][k] = dis.readShort();
					}
					choiceTexts[i][j] = dis.readUTF();
				}
			}
			dis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void loadStyles() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(
					"/res/CSS.bin"));
			// Reads a short row count, then three shorts per row.
			styleTable = new short[dis.readShort()][3];
			for (int i = 0; i < styleTable.length; ++i) {
				for (int j = 0; j < 3; ++j) {
					styleTable[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
