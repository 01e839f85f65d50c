package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actor: a piece of graphics: an optional picture of its own, frames cut from
 * it or from the selected sheets, and actions made of timed steps.
 * <p>
 * A frame is {sheet (-1: own picture), x, y, width, height, origin x, origin y,
 * part}. An action starts with the speed it gives (down, forward; 0 keeps the
 * speed) and has steps of {frame, duration, pixels forward a frame, body box
 * (left, top, right, bottom), attack box} relative to the origin, facing right.
 */
public final class Actor {
	/** The sheets the frames of animations are cut from (Assets.select). */
	public static Actor[] sheets;

	public Image image;
	private byte[] picture;
	public short[] frames;
	public short[][] actions;
	public short[][] impulses;
	private short[] palette = new short[4];

	public static final Actor load(DataInputStream ds) throws Exception {
		Actor actor = new Actor();
		actor.picture = new byte[ds.readInt()];
		ds.readFully(actor.picture);
		actor.setActive(true);
		actor.frames = new short[ds.readShort() * 8];
		for (int i = 0; i < actor.frames.length; i++) {
			actor.frames[i] = ds.readShort();
		}
		int count = ds.readShort();
		actor.actions = new short[count][];
		actor.impulses = new short[count][2];
		for (int i = 0; i < count; i++) {
			actor.impulses[i][0] = ds.readShort();
			actor.impulses[i][1] = ds.readShort();
			actor.actions[i] = new short[ds.readShort() * 11];
			for (int j = 0; j < actor.actions[i].length; j++) {
				actor.actions[i][j] = ds.readShort();
			}
		}
		return actor;
	}

	/** Draws a frame: anchor 20 puts its top left corner at (x, y), else its origin. */
	public final void draw(Graphics g, int frame, int x, int y, int anchor, byte transform) {
		if (frames == null || frame < 0 || frame * 8 >= frames.length) {
			return;
		}
		int f = frame * 8;
		Image picture = frames[f] < 0 ? image : sheets != null && frames[f] < sheets.length && sheets[frames[f]] != null ? sheets[frames[f]].image : null;
		if (picture == null) {
			return;
		}
		int width = frames[f + 3];
		if (anchor != 20) {
			x += transform != 0 ? -frames[f + 5] - width : frames[f + 5];
			y += frames[f + 6];
		}
		g.drawRegion(picture, frames[f + 1], frames[f + 2], width, frames[f + 4], transform, x, y, 20);
	}

	/** The frame drawn for a part when a palette picks its variant. */
	public final int variant(int frame, short[] parts) {
		int part = frames[frame * 8 + 7];
		if (parts != null && part > 0 && part < parts.length) {
			return frame + (parts[part] >> 8);
		}
		return frame;
	}

	public final short[] copyPalette() {
		short[] copy = new short[palette.length];
		System.arraycopy(palette, 0, copy, 0, copy.length);
		return copy;
	}

	/** Decodes the picture now, or lets it go until asked again. */
	public final void setActive(boolean active) {
		if (!active) {
			image = null;
		} else if (image == null && picture != null && picture.length > 0) {
			image = Image.createImage(picture, 0, picture.length);
		}
	}

	public final void release() {
		image = null;
		picture = null;
	}
}
