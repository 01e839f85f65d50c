/*
 * Plays bundled audio files through the MIDP Media API. start builds the listener instance and,
 * only on its first call, one realized and prefetched Player per entry in trackFiles. play(track,
 * loopCount) stops any other running track and starts the requested one, and playerUpdate clears
 * currentTrack when playback stops or ends. Nothing plays unless enabled is true, and play with
 * enabled set needs start to have run first.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	public static boolean enabled = false;
	public static boolean musicOn = true;
	public static boolean vibeOn = true;
	public static boolean sfxOn = true;

	/**
	 * A track's index in this array is the track number passed to play.
	 */
	private static final String[] trackFiles = { "1.mid", "2.mid", "3.mid",
			"logo_soud.wav" };

	private static Player[] players = null;

	/**
	 * Holds -1 when no track is playing. The constructor and playerUpdate set it back to -1.
	 */
	public static int currentTrack;

	private static SoundPlayer instance = null;

	private static final String[][] mimeTypes = { { "mid", "audio/midi" }, // 0
			{ "amr", "audio/amr" }, // 1
			{ "wav", "audio/x-wav" }, // 2
			{ "aac", "audio/3gp" } // 3
	};

	private SoundPlayer() {
		currentTrack = -1;
	}

	public static final void start() {
		instance = new SoundPlayer();
		// Players are built only once; later calls replace just the listener instance.
		if (players != null) {
			return;
		} else {
			players = new Player[trackFiles.length];
			int i = 0;
			while (i < players.length) {
				try {

					players[i] = createPlayer(i);
				} catch (Exception e) {
				}
				i++;
			}
		}
	}

	/**
	 * Matches by suffix, scanning from the last entry, and returns null if nothing matches;
	 * "1.mid" gives "audio/midi".
	 */
	private static String mimeTypeFor(String n) {
		int i = mimeTypes.length;
		while (--i >= 0) {
			if (n.endsWith(mimeTypes[i][0])) {
				return mimeTypes[i][1];
			}
		}

		return null;
	}

	private static Player createPlayer(int n) throws Exception {
		InputStream stream = "".getClass().getResourceAsStream(
				new StringBuffer().append("/res/")
						.append(trackFiles[n]).toString());
		Player p = Manager.createPlayer(stream, mimeTypeFor(trackFiles[n]));
		// Realizing and prefetching leaves the player in PREFETCHED, the state play checks for
		// before adding its listener and starting.
		p.realize();
		p.prefetch();
		return p;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// These strings equal PlayerListener.STOPPED and END_OF_MEDIA.
		if (event.equals("stopped") || event.equals("endOfMedia")) {
			currentTrack = -1;
		}
	}

	public static final void play() {
		// Screen 0 maps to track 0, screen 3 to track 1, and every other screen to track 2. A loop
		// count of -1 repeats indefinitely.
		if (GameCanvas.screen == 0) {
			play(0, -1);
		} else if (GameCanvas.screen == 3) {
			play(1, -1);
		} else {
			play(2, -1);
		}
	}

	public static final void play(int track, int loopCount) {
		if (enabled) {
			if (track < 0 || track >= players.length) {
				return;
			} else {
				if (currentTrack != -1) {
					// A request for the track already playing skips the stop.
					if (currentTrack != track) {
						stopTrack(currentTrack);
					}
				}

				currentTrack = track;
				try {
					if (players[currentTrack].getState() == Player.STARTED) {
						players[currentTrack].setLoopCount(loopCount);
						players[currentTrack].start();
					} else if (players[currentTrack].getState() == Player.PREFETCHED) {
						// The listener is attached here so playerUpdate can reset currentTrack.
						// Players in any state other than STARTED or PREFETCHED are not started.
						players[currentTrack].addPlayerListener(instance);
						players[currentTrack].setLoopCount(loopCount);
						players[currentTrack].start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		} else
			return;
	}

	public static final void stopTrack(int n) {
		stopPlayer(players[n]);
	}

	/**
	 * A null player is ignored. The listener is detached after stopping.
	 */
	public static final void stopPlayer(Player t) {
		try {
			if (t != null) {
				t.stop();
				t.removePlayerListener(instance);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void stop() {
		if (players == null) {
			return;
		}
		// The try wraps the whole loop, so one failing player stops the loop from reaching the
		// rest.
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					if (players[i].getState() != Player.CLOSED) {
						players[i].stop();
						players[i].removePlayerListener(instance);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
