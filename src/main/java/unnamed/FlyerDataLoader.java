/*
 * Loads /res/flyer.bin into five static tables in a fixed order: sprite groups, sprite frames, hit
 * boxes, byte arrays and spawn points. Each table is a count-prefixed list of groups, and each
 * group is a count-prefixed list of fixed-width short records. The readers must run in this order
 * to stay aligned with the file. On an error, the stack trace is printed and the stream closed,
 * and tables not yet reached keep their previous values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class FlyerDataLoader {
	/**
	 * Indexed [group][record][field]; the record widths are 3, 14, 5 and 3 shorts, in the order
	 * declared.
	 */
	public static short[][][] spriteGroups, spriteFrames, hitBoxes, spawnPoints;
	/**
	 * Each entry holds signed bytes widened to short, and its length is twice its stored count.
	 */
	public static short[][] byteArrays;

	public static final void loadFlyerData() {
		InputStream resourceAsStream = null;
		try {
			// A leading slash makes this an absolute classpath lookup.
			resourceAsStream = "".getClass().getResourceAsStream("/res/flyer.bin");
			DataInputStream stream;
			spriteGroups = readSpriteGroups(stream = new DataInputStream(resourceAsStream));
			spriteFrames = readSpriteFrames(stream);
			hitBoxes = readHitBoxes(stream);
			byteArrays = readByteArrays(stream);
			spawnPoints = readSpawnPoints(stream);
			stream.close();
			return;
		} catch (Exception error) {
			error.printStackTrace();
			try {
				resourceAsStream.close();
			} catch (Exception closeError) {
			}
			return;
		}
	}

	private static short[][][] readSpriteGroups(DataInputStream stream) throws Exception {
		short groupCount;
		short[][][] groups = new short[groupCount = stream.readShort()][][];
		for (int index = 0; index < groupCount; index++) {
			short frameCount;
			short[][] frames = new short[frameCount = stream.readShort()][];
			for (int inner = 0; inner < frameCount; inner++) {
				short[] box;
				(box = new short[3])[0] = stream.readShort();
				box[1] = stream.readShort();
				box[2] = stream.readShort();
				frames[inner] = box;
			}
			groups[index] = frames;
		}
		return groups;
	}

	private static short[][][] readSpriteFrames(DataInputStream stream) throws Exception {
		short groupCount;
		short[][][] groups = new short[groupCount = stream.readShort()][][];
		for (int index = 0; index < groupCount; index++) {
			short frameCount;
			short[][] frames = new short[frameCount = stream.readShort()][];
			for (int inner = 0; inner < frameCount; inner++) {
				short[] box;
				(box = new short[14])[0] = stream.readShort();
				box[1] = stream.readShort();
				box[2] = stream.readShort();
				box[3] = stream.readShort();
				box[4] = stream.readShort();
				// convert degrees to a 256-step angle
				if (box[4] < 0) {
					box[4] += 360;
				}
				// Negative degrees are wrapped first, then mapped to 256 minus the scaled value,
				// which reverses the direction. Example: 90 gives 256 - 64 = 192, -90 becomes 270
				// and gives 64, and 0 gives 256.
				box[4] = (short) (256 - box[4] * 256 / 360);
				box[5] = stream.readShort();
				box[6] = stream.readShort();
				box[7] = stream.readShort();
				box[8] = stream.readShort();
				box[9] = stream.readShort();
				box[10] = stream.readShort();
				box[11] = stream.readShort();
				box[12] = stream.readShort();
				box[13] = stream.readShort();
				frames[inner] = box;
			}
			groups[index] = frames;
		}
		return groups;
	}

	private static short[][][] readHitBoxes(DataInputStream stream) throws Exception {
		short groupCount;
		short[][][] groups = new short[groupCount = stream.readShort()][][];
		for (int index = 0; index < groupCount; index++) {
			short frameCount;
			short[][] frames = new short[frameCount = stream.readShort()][];
			for (int inner = 0; inner < frameCount; inner++) {
				short[] box;
				(box = new short[5])[0] = stream.readShort();
				box[1] = stream.readShort();
				box[2] = stream.readShort();
				box[3] = stream.readShort();
				box[4] = stream.readShort();
				frames[inner] = box;
			}
			groups[index] = frames;
		}
		return groups;
	}

	private static short[][] readByteArrays(DataInputStream stream) throws Exception {
		short count;
		short[][] arrays = new short[count = stream.readShort()][];
		for (int index = 0; index < count; index++) {
			int length;
			// The count is in pairs of bytes, so a stored 5 reads 10 bytes. readByte keeps the
			// sign, giving values from -128 to 127.
			short[] bytes = new short[length = stream.readShort() << 1];
			for (int inner = 0; inner < length; inner++) {
				bytes[inner] = stream.readByte();
			}
			arrays[index] = bytes;
		}
		return arrays;
	}

	private static short[][][] readSpawnPoints(DataInputStream stream) throws Exception {
		short groupCount;
		short[][][] groups = new short[groupCount = stream.readShort()][][];
		for (int index = 0; index < groupCount; index++) {
			short frameCount;
			short[][] frames = new short[frameCount = stream.readShort()][];
			for (int inner = 0; inner < frameCount; inner++) {
				short[] point;
				(point = new short[3])[0] = stream.readShort();
				point[1] = stream.readShort();
				point[2] = stream.readShort();
				frames[inner] = point;
			}
			groups[index] = frames;
		}
		return groups;
	}

	public FlyerDataLoader() {
		super();
	}
}
