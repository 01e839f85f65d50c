/*
 * Saves and restores game progress in MIDP record stores, one store per name, with the slot number
 * used as the record id. save serializes through serializeState and writes with writeRecord. load
 * reads with readRecord and restores through deserializeState into the static game object and
 * GameCanvas statics. "CL_GAME_RL" carries player items, stock, vars, money, bonuses and slots.
 * "CL_GAME_TL" carries the level, saved actor states, switch values, registry codes and player
 * position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveManager {

	/**
	 * The write order here is the read order in deserializeState; changing one without the other
	 * shifts every later field. The RL and TL branches also copy the first 16 bytes of the result
	 * into slotBuffers[slot - 1]. So slot must be 1 or 2, and the data must be at least 16 bytes
	 * long.
	 */
	private static byte[] serializeState(String name, int slot, ByteArrayOutputStream stream, DataOutputStream out) throws Exception {
		byte[] bytes;
		if (name.equals("CL_GAME_RL")) {
			out.writeInt(GameWorld.sequence);
			Enumeration keys = GameCanvas.player.recordsById.keys();
			out.writeInt(GameCanvas.player.recordsById.size());
			while (keys.hasMoreElements()) {
				Item item;
				// Each item writes its header, then its linked ids. Hashtable enumeration decides
				// the order, and loading re-keys items by getKey, so the order does not matter.
				ShapeRenderer.writeShorts((item = (Item) GameCanvas.player.recordsById.get(keys.nextElement())).header, out);
				ShapeRenderer.writeShorts(item.linkedIds, out);
			}
			Enumeration stockKeys = GameCanvas.player.stock.keys();
			out.writeInt(GameCanvas.player.stock.size());
			while (stockKeys.hasMoreElements()) {
				ShapeRenderer.writeShorts(((Item) GameCanvas.player.stock.get(stockKeys.nextElement())).header, out);
			}
			ShapeRenderer.writeShorts(GameCanvas.player.vars, out);
			out.writeLong(GameCanvas.player.money);
			// Exactly 11 bonus byte arrays are written, matched by 11 reads into the existing
			// arrays on load.
			for (int index = 0; index < 11; index++) {
				out.write(GameCanvas.player.bonuses[index]);
			}
			out.writeInt(GameCanvas.player.slots.length);
			for (int index = 0; index < GameCanvas.player.slots.length; index++) {
				ShapeRenderer.writeShorts(GameCanvas.player.slots[index].header, out);
				ShapeRenderer.writeShorts(GameCanvas.player.slots[index].code, out);
			}
			System.arraycopy(bytes = stream.toByteArray(), 0, slotBuffers[slot - 1], 0, slotBuffers[slot - 1].length);
		} else if (name.equals("CL_GAME_TL")) {
			out.writeInt(GameCanvas.currentLevel);
			Enumeration keys = GameCanvas.savedActorStates.keys();
			out.writeShort(GameCanvas.savedActorStates.size());
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				short[] state = (short[]) GameCanvas.savedActorStates.get(key);
				out.writeUTF(key);
				ShapeRenderer.writeShorts(state, out);
			}
			ShapeRenderer.writeShorts(Stage.switchValues, out);
			out.writeInt(Definition.registry.length);
			for (int index = 0; index < Definition.registry.length; index++) {
				if (Definition.registry[index] != null) {
					out.writeShort(Definition.registry[index].code);
				}
			}
			// Read back and discarded by a bare readShort on load, which keeps the following
			// fields aligned.
			out.writeShort(GameCanvas.player.vars[37]);
			out.writeInt(GameCanvas.player.posX);
			out.writeInt(GameCanvas.player.posY);
			System.arraycopy(bytes = stream.toByteArray(), 0, slotBuffers[slot - 1], 0, slotBuffers[slot - 1].length);
		} else if (name.equals("CL_GAME_CF")) {
			bytes = stream.toByteArray();
		} else if (name.equals("CL_GAME_CLEAR")) {
			bytes = stream.toByteArray();
		} else if (name.equals("CL_GAME_JS")) {
			bytes = stream.toByteArray();
		} else {
			bytes = null;
		}
		return bytes;
	}

	/**
	 * Rebuilds the item and stock tables from scratch, keyed by getKey as a string. A slot count
	 * above game.slots.length throws. Returns true; failures reach load as exceptions.
	 */
	private static boolean deserializeState(String name, int slot, DataInputStream stream) throws Exception {
		if (name.equals("CL_GAME_RL")) {
			GameWorld.sequence = stream.readInt();
			int count = stream.readInt();
			game.recordsById = new Hashtable();
			for (int index = 0; index < count; index++) {
				Item item = Item.createFromData(ShapeRenderer.readShorts(stream), ShapeRenderer.readShorts(stream));
				game.recordsById.put(new StringBuffer().append(item.getKey()).append("").toString(), item);
			}
			int stockCount = stream.readInt();
			game.stock = new Hashtable();
			for (int index = 0; index < stockCount; index++) {
				Item item = Item.createFromData(ShapeRenderer.readShorts(stream), null);
				game.stock.put(new StringBuffer().append(item.getKey()).append("").toString(), item);
			}
			game.vars = ShapeRenderer.readShorts(stream);
			game.money = stream.readLong();
			for (int index = 0; index < 11; index++) {
				stream.read(game.bonuses[index]);
			}
			int slotCount = stream.readInt();
			for (int index = 0; index < slotCount; index++) {
				game.slots[index] = Item.createFromData(ShapeRenderer.readShorts(stream), null);
				game.slots[index].code = ShapeRenderer.readShorts(stream);
			}
		} else if (name.equals("CL_GAME_TL")) {
			GameCanvas.currentLevel = stream.readInt();
			// Cleared first, so the loaded entries replace the old ones instead of merging with
			// them.
			GameCanvas.savedActorStates.clear();
			short count = stream.readShort();
			for (int index = 0; index < count; index++) {
				GameCanvas.savedActorStates.put(stream.readUTF(), ShapeRenderer.readShorts(stream));
			}
			Stage.switchValues = ShapeRenderer.readShorts(stream);
			int registryCount = stream.readInt();
			for (int index = 0; index < registryCount; index++) {
				if (Definition.registry[index] != null) {
					Definition.registry[index].code = stream.readShort();
				}
			}
			stream.readShort();
			game.posX = stream.readInt();
			game.posY = stream.readInt();
		}
		return true;
	}

	/**
	 * Opens the store, creating it if needed. RecordStore ids start at 1, so writing slot N needs
	 * at least N records. Any exception is printed, a close is attempted, and false is returned.
	 */
	private static boolean writeRecord(String name, int slot, byte[] bytes) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, true)) == null) {
				store.closeRecordStore();
				return false;
			}
			// pad the store so the slot's record id exists
			while (store.getNumRecords() < slot) {
				store.addRecord(new byte[]{0}, 0, 1);
			}
			store.setRecord(slot, bytes, 0, bytes.length);
			store.closeRecordStore();
			return true;
		} catch (Exception error) {
			error.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
			return false;
		}
	}

	/**
	 * Checks only the CL_GAME_TL store, opened without creating it. A missing store throws into
	 * the empty catch, which gives false.
	 */
	public static final boolean hasSavedGame() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("CL_GAME_TL", false)) != null && store.getNumRecords() > 0) {
				store.closeRecordStore();
				return true;
			}
			store.closeRecordStore();
		} catch (Exception error) {
		}
		return false;
	}

	/**
	 * Returns writeRecord's result, or false if serialization or writing throws.
	 */
	public static final boolean save(String name, int slot) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			boolean stored = writeRecord(name, slot, serializeState(name, slot, stream, new DataOutputStream(stream)));
			stream.close();
			return stored;
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * A missing record returns false with no state touched. A failure partway through leaves the
	 * fields restored so far in place.
	 */
	public static final boolean load(String name, int slot) {
		try {
			byte[] bytes;
			if ((bytes = readRecord(name, slot)) == null) {
				return false;
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
			deserializeState(name, slot, stream);
			stream.close();
			return true;
		} catch (Exception error) {
			error.printStackTrace();
			return false;
		}
	}

	private static byte[] readRecord(String name, int slot) {
		try {
			RecordStore store;
			// Opening with create set to true makes an empty store for an unknown name. Null is
			// returned when fewer than slot records exist.
			if ((store = RecordStore.openRecordStore(name, true)) == null || store.getNumRecords() < slot) {
				store.closeRecordStore();
				return null;
			}
			byte[] record = store.getRecord(slot);
			store.closeRecordStore();
			return record;
		} catch (Exception error) {
			error.printStackTrace();
			return null;
		}
	}

	/**
	 * Two 16-byte buffers, indexed by slot - 1, holding a prefix of the last saved RL or TL data.
	 */
	public static byte[][] slotBuffers = new byte[2][16];
	/**
	 * Load target for deserializeState, while serializeState reads GameCanvas.player.
	 */
	public static GameWorld game = new GameWorld();

	public SaveManager() {
		super();
	}
}
