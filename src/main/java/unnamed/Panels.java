package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Panels: the framed windows of the talk, question, quest and notice screens.
 * A window grows from its centre when opened; the screens wait until all
 * windows are {@link #ready}. A dismissed window shrinks away on top.
 */
public final class Panels {
	public static short[] mainPanel;
	public static short[] sidePanel;
	public static short[] noticePanel;
	/** Colour scheme of the windows opened next (index into the fills). */
	public static int style;
	public static boolean ready = true;
	public static boolean slowMotion;
	/** Whether the HUD backing is shown (during play). */
	public static boolean showing;
	public static int tick;
	public static int offsetX;
	public static int offsetY;

	private static final int[] fills = { 0xC0203060, 0xC0402010 };
	private static final int[] borders = { 0xFFE080, 0xFFFFFF };
	private static final Vector windows = new Vector();

	/** A window: {x, y, w, h, target x, y, w, h, step, steps, style, closing}. */
	public static final short[] open(int x, int y, int width, int height, int steps, int style, int border) {
		short[] window = { (short) (x + width / 2), (short) (y + height / 2), 0, 0, (short) x, (short) y, (short) width, (short) height, 0, (short) steps, (short) style, 0 };
		windows.addElement(window);
		ready = false;
		return window;
	}

	public static final void close(short[] window) {
		windows.removeElement(window);
	}

	public static final void dismiss(short[] window) {
		if (window != null) {
			window[11] = 1;
		}
	}

	public static final int nextTick() {
		return (tick + 1) & 0xffff;
	}

	/** Moves every window one step towards open or closed. */
	public static final void update() {
		ready = true;
		for (int i = windows.size() - 1; i >= 0; i--) {
			short[] w = (short[]) windows.elementAt(i);
			if (w[11] != 0) {
				if (--w[8] <= 0) {
					windows.removeElementAt(i);
					continue;
				}
			} else if (w[8] < w[9]) {
				w[8]++;
				ready = false;
			}
			w[2] = (short) (w[6] * w[8] / w[9]);
			w[3] = (short) (w[7] * w[8] / w[9]);
			w[0] = (short) (w[4] + (w[6] - w[2]) / 2 + offsetX);
			w[1] = (short) (w[5] + (w[7] - w[3]) / 2 + offsetY);
		}
	}

	public static final void drawHud(Graphics g) {
		if (showing) {
			ShapeRenderer.fillAlphaRect(g, 0, 0, 106, 38, 0x60000000);
		}
	}

	public static final void drawPanels(Graphics g) {
		draw(g, false);
	}

	public static final void drawTop(Graphics g) {
		draw(g, true);
	}

	private static void draw(Graphics g, boolean closing) {
		g.setClip(0, 0, 176, 220);
		for (int i = 0; i < windows.size(); i++) {
			short[] w = (short[]) windows.elementAt(i);
			if ((w[11] != 0) == closing && w[2] > 0 && w[3] > 0) {
				GraphicsUtil.drawPanel(g, w, fills[w[10] % fills.length], borders[w[10] % borders.length]);
			}
		}
	}

	public static final void reset() {
		clear();
		showing = true;
		slowMotion = false;
	}

	public static final void clear() {
		windows.removeAllElements();
		ready = true;
	}
}
