package unnamed;

/**
 * GameUi: flags of the play screen that the player sets.
 */
public final class GameUi {
	/** True while the player runs a scripted action (the map tiles are hidden). */
	public static boolean stageActive;
	/** Index of the mark that tells a shot from other actors. */
	public static int shotMark = 0;
}
