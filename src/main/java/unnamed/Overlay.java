package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Overlay: a tint laid over the whole play screen, between the windows and
 * the windows being dismissed; cleared with the stage.
 */
public final class Overlay {
	/** ARGB of the tint; 0 for none. */
	public static int color;

	public static final void draw(Graphics g) {
		if (color != 0) {
			ShapeRenderer.fillAlphaRect(g, 0, 0, 176, 220, color);
		}
	}

	public static final void clear() {
		color = 0;
	}
}
