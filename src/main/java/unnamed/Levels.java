package unnamed;

/**
 * Levels: the number of levels in the game's data.
 */
public final class Levels {
	public static final int count() {
		return GameData.offsetCount;
	}
}
