package unnamed;

/**
 * Keys: the key state of the phone as bit masks (2 up, 8 down, 4 left,
 * 6 right, 5/select fire, digits, soft keys).
 */
public final class Keys {
	/** Keys held now; pressKey / releaseKey set and clear it. */
	public static int state;
	private static int seen;
	private static int fresh;
	private static int pressed;

	public static final int toMask(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			return 1;
		case -2:
		case '8':
			return 2;
		case -3:
		case '4':
			return 4;
		case -4:
		case '6':
			return 8;
		case -5:
		case '5':
			return 0x4000;
		case -6:
			return 0x1000;
		case -7:
			return 0x2000;
		case -8:
			return 0x8000;
		case '0':
			return 0x10;
		case '1':
			return 0x20;
		case '3':
			return 0x40;
		case '7':
			return 0x100;
		case '9':
			return 0x200;
		case '*':
			return 0x400;
		case '#':
			return 0x800;
		default:
			return 0;
		}
	}

	/** Records the keys that went down since the state was last reported. */
	public static final void onStateChanged(int newState) {
		fresh |= newState & ~seen;
		seen = newState;
	}

	/** Once a frame: the presses since the last frame become this frame's. */
	public static final void tick() {
		pressed = fresh;
		fresh = 0;
	}

	/** Pressed this frame, or set in the state and not yet reported. */
	public static final boolean isPressed(int mask) {
		return ((pressed | state & ~seen) & mask) != 0;
	}

	public static final boolean isDown(int mask) {
		return (state & mask) != 0;
	}

	public static final boolean anyPressed() {
		return (pressed | state & ~seen) != 0;
	}

	public static final void clear() {
		state = 0;
		seen = 0;
		fresh = 0;
		pressed = 0;
	}
}
