package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ShapeRenderer: images, text, dialogs and alpha fills, boxes, random
 * numbers, the camera pan's angles and the saves' short arrays.
 */
public final class ShapeRenderer {
	private static final Random random = new Random();

	/** The picture /res/name.png, or null when there is none. */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
		} catch (Exception e) {
			return null;
		}
	}

	public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// drawRGB takes the whole width by height block, one colour per pixel.
		int[] row = new int[width * height];
		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}
		// processAlpha is true, so the top byte of argb blends with what is underneath.
		g.drawRGB(row, 0, width, x, y, width, height, true);
	}

	public static final void drawTextInBox(Graphics g, String text, int x, int y, int width, int height, int color, int outline) {
		GraphicsUtil.saveClip(g);
		g.clipRect(x, y, width, height);
		GameCanvas.drawOutlinedString(g, text, x + 4, y, 20, color, outline);
		GraphicsUtil.restoreClip(g);
	}

	/** Draws lines of text one under the other on the frame being painted. */
	public static final void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
		Graphics g = GameCanvas.frameGraphics;
		for (int i = 0; lines != null && i < lines.length; i++) {
			GameCanvas.drawOutlinedString(g, lines[i], x, y + i * Styles.lineHeight, anchor, color, outline);
		}
	}

	/** A framed box in the middle of the screen with its text and soft-key labels. */
	public static final void drawDialog(Graphics g, String text, String left, String right, int color, int outline) {
		String[] lines = wrapText(text, Styles.defaultFont, 140);
		// The box spans 12 to 164 across the 176-pixel screen, and its top is set to centre it on
		// 110.
		short[] box = { 12, 0, 152, (short) (lines.length * Styles.lineHeight + 16) };
		box[1] = (short) (110 - box[3] / 2);
		GraphicsUtil.drawPanel(g, box, 0xC0000000, color);
		for (int i = 0; i < lines.length; i++) {
			// Anchor 17 is TOP | HCENTER, centred on 88.
			GameCanvas.drawOutlinedString(g, lines[i], 88, box[1] + 8 + i * Styles.lineHeight, 17, color, outline);
		}
		GameCanvas.drawSoftKeyLabels(g, left, right, color, outline);
	}

	/** Breaks text into lines no wider than width; '\n' breaks a line. */
	public static final String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			lineWidth += font.charWidth(c);
			// i > start keeps at least one character on a line, so a character wider than width
			// makes no empty line.
			if (lineWidth > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				// The character that overflowed starts the next line.
				lineWidth = font.charWidth(c);
			}
		}
		// Empty text gives no lines, and a '\n' at the end adds no empty last line.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** A random whole number from low to high, both included. */
	public static final int random(int low, int high) {
		// The mask clears the sign, so the remainder is never negative; low == high returns low.
		return low + (random.nextInt() & 0x7fffffff) % (high - low + 1);
	}

	/** The direction of (dx, dy) in 256 steps to the turn. */
	public static final int angle(int dx, int dy) {
		// Radians times 128 / pi, rounded; & 0xff wraps negatives, so (0, -1) gives -64, which
		// becomes 192.
		return (int) Math.floor(Math.atan2(dy, dx) * 128 / Math.PI + 0.5) & 0xff;
	}

	public static final int projectX(int length, int angle) {
		return (int) (length * Math.cos(angle * Math.PI / 128));
	}

	public static final int projectY(int length, int angle) {
		return (int) (length * Math.sin(angle * Math.PI / 128));
	}

	public static final int distance(int dx, int dy) {
		// Doubles keep the squares from overflowing int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/** Boxes are {left, top, right, bottom}; true when their insides overlap. */
	public static final boolean overlaps(short[] a, short[] b) {
		// Boxes that only share an edge do not overlap: a right of 10 and a left of 10 give false.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** True when the boxes overlap or touch along an edge. */
	public static final boolean touches(short[] a, short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static final void writeShorts(short[] values, DataOutputStream out) throws IOException {
		if (values == null) {
			// A length of -1 stands for null, and readShorts gives null back.
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	public static final short[] readShorts(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}
}
