package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves:
 * only getDirectGraphics, the one member GameCanvas calls.
 */
public final class DirectUtils {

	private static final class Direct implements DirectGraphics {
		final Graphics graphics;

		Direct(Graphics graphics) {
			this.graphics = graphics;
		}
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}
}
