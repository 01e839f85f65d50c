package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Popup: plays the actions of an Actor: a talk portrait, a story picture, an
 * effect, or the animation of a sprite.
 */
public final class Popup {
	private static final short[] NO_BOX = new short[4];

	public Actor sprite;
	public int x;
	public int y;
	public int action = -1;
	public int frame;
	public int frameTime;
	/** Below 0 the action starts again when it ends; 0 holds its last step. */
	public int loop = -1;
	/** Mode 8 holds the last step whatever the loop. */
	public int mode;
	public byte transform;
	/** The body box of the step shown, relative to the origin. */
	public short[] baseOffsets = NO_BOX;
	private int state;

	public Popup(Actor sprite) {
		this.sprite = sprite;
		setAction(0);
	}

	public Popup(Actor sprite, int x, int y, int action) {
		this.sprite = sprite;
		setPosition(x, y);
		setAction(action);
	}

	public final void setAction(int action) {
		this.action = action;
		frame = 0;
		frameTime = 0;
		state = 0;
		mode = 0;
		baseOffsets = box(3);
	}

	/** Plays the action unless it is already playing. */
	public final void select(int action) {
		if (this.action != action) {
			setAction(action);
		}
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** The steps of the action playing, or null. */
	public final short[] steps() {
		if (sprite == null || sprite.actions == null || action < 0 || action >= sprite.actions.length) {
			return null;
		}
		return sprite.actions[action];
	}

	/** The step's box from word start (3 body, 7 attack). */
	public final short[] box(int start) {
		short[] steps = steps();
		if (steps == null || steps.length == 0) {
			return NO_BOX;
		}
		short[] box = new short[4];
		System.arraycopy(steps, frame * 11 + start, box, 0, 4);
		return box;
	}

	public final void tick() {
		short[] steps = steps();
		if (steps == null || steps.length == 0) {
			state |= 4;
			return;
		}
		if (++frameTime < steps[frame * 11 + 1]) {
			return;
		}
		frameTime = 0;
		if ((frame + 1) * 11 < steps.length) {
			frame++;
		} else {
			state |= 4;
			if (loop < 0 && (mode & 8) == 0) {
				frame = 0;
			}
		}
		baseOffsets = box(3);
	}

	public final boolean isFinished(int bits) {
		return (state & bits) != 0;
	}

	public final void clearState(int bits) {
		state &= ~bits;
	}

	/** Draws the step at (x, y) on the screen. */
	public final void draw(Graphics g) {
		drawAt(g, x, y, null);
	}

	/** Draws the step at (x, y) in the level, seen from the camera. */
	public final void drawFrame(Graphics g, short[] palette) {
		drawAt(g, x - Camera.cameraX, y - Camera.cameraY, palette);
	}

	private void drawAt(Graphics g, int screenX, int screenY, short[] palette) {
		short[] steps = steps();
		if (steps != null && steps.length > 0) {
			g.setClip(0, 0, 176, 220);
			sprite.draw(g, sprite.variant(steps[frame * 11], palette), screenX, screenY, 0, transform);
		}
	}

	public final void release() {
		sprite = null;
	}
}
