package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Assets: loads animations and the sheets their frames are cut from.
 * <p>
 * A file holds: byte levels, for each: byte count, the animation ids it uses;
 * short animations, int offsets[animations + 1]; short sheets, int
 * offsets[sheets + 1]; then the animations and the sheets in Actor.load form,
 * their offsets counted from the end of the tables.
 */
public final class Assets {
	private static final String PATH = "/res/animation.bin";

	public static final void load(String path, int[] ids, Actor[] animations, Actor[] sheets) {
		try {
			DataInputStream ds = open(path);
			skipLevels(ds);
			int[] animationOffsets = readOffsets(ds);
			int[] sheetOffsets = readOffsets(ds);
			ds.mark(Integer.MAX_VALUE);
			for (int i = 0; ids != null && i < ids.length; i++) {
				int id = ids[i];
				if (id < 0 || animations[id] != null) {
					continue;
				}
				ds.reset();
				ds.skip(animationOffsets[id]);
				animations[id] = Actor.load(ds);
				short[] frames = animations[id].frames;
				for (int f = 0; f < frames.length; f += 8) {
					int sheet = frames[f];
					if (sheet >= 0 && sheets[sheet] == null) {
						ds.reset();
						ds.skip(sheetOffsets[sheet]);
						sheets[sheet] = Actor.load(ds);
					}
				}
			}
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The sheets the frames drawn next are cut from. */
	public static final void select(Actor[] sheets) {
		Actor.sheets = sheets;
	}

	/** Lets the animations go, and the sheets no animation left uses. */
	public static final void unload(int[] ids, Actor[] animations, Actor[] sheets) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] >= 0 && animations[ids[i]] != null) {
				animations[ids[i]].release();
				animations[ids[i]] = null;
			}
		}
		boolean[] used = new boolean[sheets.length];
		for (int i = 0; i < animations.length; i++) {
			for (int f = 0; animations[i] != null && f < animations[i].frames.length; f += 8) {
				if (animations[i].frames[f] >= 0) {
					used[animations[i].frames[f]] = true;
				}
			}
		}
		for (int i = 0; i < sheets.length; i++) {
			if (!used[i] && sheets[i] != null) {
				sheets[i].release();
				sheets[i] = null;
			}
		}
	}

	public static final int[] animationsFor(int level) {
		try {
			DataInputStream ds = open(PATH);
			int levels = ds.readByte();
			int[] ids = null;
			for (int i = 0; i < levels; i++) {
				int[] list = new int[ds.readByte()];
				for (int j = 0; j < list.length; j++) {
					list[j] = ds.readByte();
				}
				if (i == level) {
					ids = list;
				}
			}
			ds.close();
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The animations of the level left that the level loading does not use. */
	public static final int[] staleAnimations(int level) {
		int[] old = level < 0 ? null : animationsFor(level);
		int[] next = animationsFor(GameCanvas.currentLevel);
		if (old == null) {
			return null;
		}
		int[] stale = new int[old.length];
		for (int i = 0; i < old.length; i++) {
			stale[i] = old[i];
			for (int j = 0; next != null && j < next.length; j++) {
				if (next[j] == old[i]) {
					stale[i] = -1;
				}
			}
		}
		return stale;
	}

	/** The whole resource, read into memory. */
	static DataInputStream open(String path) throws Exception {
		InputStream in = "".getClass().getResourceAsStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private static void skipLevels(DataInputStream ds) throws Exception {
		for (int levels = ds.readByte(); levels > 0; levels--) {
			ds.skip(ds.readByte());
		}
	}

	private static int[] readOffsets(DataInputStream ds) throws Exception {
		int[] offsets = new int[ds.readShort() + 1];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = ds.readInt();
		}
		return offsets;
	}
}
