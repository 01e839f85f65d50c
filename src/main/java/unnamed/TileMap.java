/*
 * Holds the current map as a singleton: three byte layers of cols * rows tiles, plus two sets of
 * id lists with data bytes, all read by loadLevel from a map pack. loadLevel also compares the
 * actors this map references with those already loaded, tracked as bits in activeMask. It releases
 * the ones no longer referenced, reads the new ones from the pack and skips the rest. It depends
 * on GameData.actorCount and the actors array, which GameData.loadConfig sets up. getTile reads
 * layer2 with an edge value outside the map, setTile changes one cell of any layer, and reset
 * drops the map data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TileMap {
	// Map dimensions
	public int scaledWidth, scaledHeight, cols, rows,
			depth = 3;

	// Layer data (3 layers)
	public byte[] layer0;
	public byte[] layer1;
	public byte[] layer2;

	private static TileMap instance;

	public static Actor[] actors;
	/**
	 * One bit per actor index, 64 per long. A set bit means actors[index] is currently loaded. The
	 * mask persists across loadLevel calls.
	 */
	public static long[] activeMask;

	public byte triggerCount;
	public short[] triggerIds;
	public short[][] triggerLists;
	public byte[] eventDataA;
	public byte[] eventDataB;
	public byte secondaryCount;
	public short[] secondaryIds;
	public short[][] secondaryLists;
	public byte[] secondaryDataA;
	public byte[] secondaryDataB;

	public static byte scaleX, scaleY;

	/**
	 * The high nibble of the last in-bounds tile read by getTile.
	 */
	public static int lastAttribute;

	private TileMap() {
	}

	public static final TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}

	public final void loadLevel(int map, String mapPack) {
		DataInputStream ds;
		InputStream is = null;

		try {
			if (activeMask == null) {
				// Sized once from GameData.actorCount; 130 actors give 130 / 64 + 1 = 3 longs.
				activeMask = new long[GameData.actorCount / 64 + 1];
			}

			// actors referenced by this map, actors to drop, actors to load
			long[] requiredMask = new long[activeMask.length];
			long[] removedMask = new long[activeMask.length];
			long[] addedMask = new long[activeMask.length];

			is = "".getClass()
					.getResourceAsStream(mapPack);
			ds = new DataInputStream(is);
			// This first offset table is read only to move past it.
			int[] offsets1 = new int[ds.readByte() + 1];
			for (int i = 0; i < offsets1.length; ++i) {
				offsets1[i] = ds.readInt();
			}

			byte mapCount = ds.readByte();
			int[] offsets2 = new int[mapCount + 1];
			for (int i = 0; i < offsets2.length; ++i) {
				offsets2[i] = ds.readInt();
			}

			// The skip counts from the end of the map offset table.
			ds.skip(offsets2[map]);
			// Masking keeps both dimensions in the range 0..255.
			cols = ds.readShort() & 0xFF;
			rows = ds.readShort() & 0xFF;
			scaleX = ds.readByte();
			scaleY = ds.readByte();
			// For example, 40 columns at scale 16 give 640.
			scaledWidth = (short) (cols * scaleX);
			scaledHeight = (short) (rows * scaleY);
			// These two bytes select entries in the events and sky sections further on.
			byte eventsMapEntry = ds.readByte();
			byte skyEntry = ds.readByte();

			layer0 = new byte[cols * rows];
			ds.readFully(layer0);
			layer1 = new byte[cols * rows];
			ds.readFully(layer1);
			layer2 = new byte[cols * rows];
			ds.readFully(layer2);
			// Only layer2 is remapped.
			remapTiles();

			// Jumps to the end of the maps section. With offsets {0,100,250,400} and map 1, the
			// stream skips 100, reads up to 250, then skips 400 - 250 = 150.
			ds.skip(offsets2[mapCount] - offsets2[map + 1]);
			int eventsMapCount = ds.readByte() & 0xFF;
			int[] offsets3 = new int[eventsMapCount + 1];
			for (int i = 0; i < offsets3.length; ++i) {
				offsets3[i] = ds.readInt();
			}

			ds.skip(offsets3[eventsMapEntry]);
			triggerCount = ds.readByte();
			triggerIds = new short[triggerCount];
			triggerLists = new short[triggerCount][];
			for (int i = 0; i < triggerCount; ++i) {
				triggerIds[i] = ds.readShort();
				// Marks the actor as needed; id 70 sets bit 6 of word 1.
				requiredMask[triggerIds[i] / 64] |= 1L << (triggerIds[i] % 64);
			}

			for (int i = 0; i < triggerCount; ++i) {
				short triggerListLength = ds.readShort();
				triggerLists[i] = new short[triggerListLength];
				for (int j = 0; j < triggerListLength; ++j) {
					triggerLists[i][j] = ds.readShort();
				}
			}

			// The length byte counts pairs, so the array holds twice that many bytes.
			eventDataA = new byte[(ds.readByte() & 0xFF) << 1];
			ds.readFully(eventDataA);
			eventDataB = new byte[(ds.readByte() & 0xFF) << 1];
			ds.readFully(eventDataB);
			ds.skip(offsets3[eventsMapCount] - offsets3[eventsMapEntry + 1]);
			int skyMapCount = ds.readByte() & 0xFF;
			int[] offsets4 = new int[skyMapCount + 1];
			for (int i = 0; i < offsets4.length; ++i) {
				offsets4[i] = ds.readInt();
			}

			ds.skip(offsets4[skyEntry]);
			secondaryCount = ds.readByte();
			secondaryIds = new short[secondaryCount];
			secondaryLists = new short[secondaryCount][];
			for (int i = 0; i < secondaryCount; ++i) {
				secondaryIds[i] = ds.readShort();
				requiredMask[secondaryIds[i] / 64] |= 1L << (secondaryIds[i] % 64);
			}
			for (int i = 0; i < secondaryCount; ++i) {
				short secondaryListLength = ds.readShort();
				secondaryLists[i] = new short[secondaryListLength];
				for (int j = 0; j < secondaryListLength; ++j) {
					secondaryLists[i][j] = ds.readShort();
				}
			}
			secondaryDataA = new byte[(ds.readByte() & 0xFF) << 1];
			ds.readFully(secondaryDataA);
			secondaryDataB = new byte[(ds.readByte() & 0xFF) << 1];
			ds.readFully(secondaryDataB);
			ds.skip(offsets4[skyMapCount] - offsets4[skyEntry + 1]);
			// There are actorCount + 1 offsets, so each actor's record length can be taken as the
			// difference of neighbouring entries.
			int[] actorOffsets = new int[GameData.actorCount + 1];
			int index;
			for (index = 0; index < actorOffsets.length; ++index) {
				actorOffsets[index] = ds.readInt();
			}
			// removed is active and not required; added is required and not active. With active
			// 0110 and required 0011, removed is 0100, added is 0001 and the new active is 0011.
			for (index = 0; index < activeMask.length; ++index) {
				removedMask[index] = (activeMask[index] ^ requiredMask[index])
						& activeMask[index];
				addedMask[index] = (activeMask[index] ^ requiredMask[index])
						& requiredMask[index];
				activeMask[index] |= addedMask[index];
				activeMask[index] &= removedMask[index] ^ 0xffffffffffffffffL;
			}

			// Releases run before any loads, and the released slots keep their references.
			for (index = 0; index < GameData.actorCount; ++index) {
				if ((removedMask[index / 64] & 1L << (index % 64)) != 0) {
					actors[index].release();
				}
			}
			// Actor records are stored in index order, so each record not loaded must be skipped
			// by its length to keep the stream aligned.
			for (index = 0; index < GameData.actorCount; ++index) {
				if ((addedMask[index / 64] & 1L << (index % 64)) != 0) {
					actors[index] = Actor.load(ds);
					// When GameCanvas.optionFlag is set, newly loaded actors start active.
					if (GameCanvas.optionFlag) {
						actors[index].setActive(true);
					}
				} else {
					ds.skip(actorOffsets[index + 1] - actorOffsets[index]);
				}
			}
			ds.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				is.close();
			} catch (Exception closeError) {
			}
			return;
		}
	}

	/**
	 * Swaps tile codes in layer2. The second chain tests the value left by the first, but the
	 * first chain produces only 4, 5, 6, 132, 133 and 134, none of which the second chain handles,
	 * so no tile is remapped twice. For example, 10 and 12 swap, 14 becomes 17 and 15 becomes 1.
	 * Codes not listed stay unchanged.
	 */
	public final void remapTiles() {
		for (int i = 0; i < layer2.length; i++) {
			if (layer2[i] == 6)
				layer2[i] = 6;
			else if (layer2[i] == 5)
				layer2[i] = 5;
			else if (layer2[i] == 4)
				layer2[i] = 4;
			else if (layer2[i] == 20)
				layer2[i] = (byte) 134;
			else if (layer2[i] == 21)
				layer2[i] = (byte) 133;
			else if (layer2[i] == 22)
				layer2[i] = (byte) 132;

			if (layer2[i] == 9)
				layer2[i] = 9;
			else if (layer2[i] == 8)
				layer2[i] = 8;
			else if (layer2[i] == 17)
				layer2[i] = (byte) 137;
			else if (layer2[i] == 18)
				layer2[i] = (byte) 136;
			else if (layer2[i] == 10)
				layer2[i] = 12;
			else if (layer2[i] == 19)
				layer2[i] = (byte) 140;
			else if (layer2[i] == 0)
				layer2[i] = 0;
			else if (layer2[i] == 12)
				layer2[i] = 10;
			else if (layer2[i] == 7)
				layer2[i] = 7;
			else if (layer2[i] == 14)
				layer2[i] = 17;
			else if (layer2[i] == 13)
				layer2[i] = 13;
			else if (layer2[i] == 15)
				layer2[i] = 1;
		}
	}

	/**
	 * Resets the tilemap, clearing all state and optionally actors.
	 */
	public final void reset(boolean clearActors) {
		// activeMask is left unchanged here.
		MapRenderer.clearBuffer();
		cols = 0;
		rows = 0;
		layer0 = null;
		layer1 = null;
		layer2 = null;
		triggerIds = null;
		eventDataA = null;
		eventDataB = null;
		triggerCount = 0;
		secondaryIds = null;
		secondaryDataA = null;
		secondaryDataB = null;
		secondaryCount = 0;
		if (clearActors) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i].release();
					actors[i] = null;
				}
			}
		}
		GameCanvas.runGc();
	}

	/**
	 * Outside the map this returns 15 when a map is loaded and 0 when none is, without touching
	 * lastAttribute. Inside, byte 0x86 gives attribute 0x80 and code 6.
	 */
	public final int getTile(int col, int row) {
		int index = (row * cols + col);
		if (col < 0 || col >= cols || row < 0 || row >= rows) {
			return layer2 == null ? 0 : 15;
		}

		byte tile = layer2[index];
		lastAttribute = tile & 0xF0;
		return tile & 0x7F;
	}

	/**
	 * No bounds check is made. Values are compared as bytes, so an unchanged cell returns false.
	 * Any other layerIdx writes nothing, yet returns true unless tileValue is 0 as a byte.
	 */
	public final boolean setTile(int layerIdx, int col, int row, int tileValue) {
		byte t = 0;
		int index = row * cols + col;

		if (layerIdx == 2) {
			t = layer2[index];
		} else if (layerIdx == 0) {
			t = layer0[index];
		} else if (layerIdx == 1) {
			t = layer1[index];
		}

		if (t == (byte) tileValue) {
			return false;
		}

		if (layerIdx == 2) {
			layer2[index] = (byte) tileValue;
		} else if (layerIdx == 0) {
			layer0[index] = (byte) tileValue;
		} else if (layerIdx == 1) {
			layer1[index] = (byte) tileValue;
		}

		if (!ActorTracker.cheatsEnabled) {
			return true;
		}
		return true;
	}
}
