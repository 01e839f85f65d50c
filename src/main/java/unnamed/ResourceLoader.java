package unnamed;

/**
 * ResourceLoader: the one loader GameCanvas keeps for its resources.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;

	public static final ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}
}
