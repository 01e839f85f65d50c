/*
 * Holds static on/off switches and a live actor counter; onSpawn raises activeActorCount and, only
 * while traceEnabled is set, records the highest value reached in maxActorCount.
 */
package unnamed;

/**
 * ActorTracker: Tracks the active actor count.
 */
public final class ActorTracker {
	public static boolean traceEnabled = true;
	public static boolean musicEnabled = true;

	public static boolean verbose = false;

	public static boolean cheatsEnabled = false;

	public static boolean skipIntro = false;

	public static int activeActorCount;
	public static int maxActorCount;

	public static final void check(boolean enable, String message) {
	}

	public static final void onSpawn() {
		activeActorCount++;
		if (traceEnabled) {
			// The peak is only ever raised here, never lowered.
			if (maxActorCount < activeActorCount) {
				maxActorCount = activeActorCount;
			}
		}
	}

}
