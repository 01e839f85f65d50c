package unnamed;

/**
 * Chapter: the quests the quest board lists for one chapter of the story.
 */
public final class Chapter {
	public static Chapter[] all = new Chapter[0];
	public short[] questIds;
	public int questCount;
}
