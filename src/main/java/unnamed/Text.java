package unnamed;

import java.io.DataInputStream;

/**
 * Text: the help and about pages, read from GameData.helpPath.
 */
public final class Text {
	public static String[] help;
	public static String[] about;

	public static final void load() {
		try {
			DataInputStream ds = new DataInputStream("".getClass().getResourceAsStream(GameData.helpPath));
			help = readPages(ds);
			about = readPages(ds);
			ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[] readPages(DataInputStream ds) throws Exception {
		String[] pages = new String[ds.readShort()];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = ds.readUTF();
		}
		return pages;
	}

	/** A new game forgets the answers given to the story's questions. */
	public static final void resetProgress() {
		GameData.clearChoiceStates();
	}
}
