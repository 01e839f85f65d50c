/*
 * Passes the MIDlet, display, mode, screen size and key settings to GameCanvas2.init. Each static
 * method forwards one call to GameCanvas2 with its arguments unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameBootstrap {

	public GameBootstrap(MIDlet midlet, Displayable displayable, byte mode, short width, short height, int leftKey, int rightKey, boolean swapKeys) {
		GameCanvas2.init(midlet, displayable, mode, width, height, leftKey, rightKey, swapKeys);
	}

	public static final void setColors(int[] colors) {
		GameCanvas2.setColors(colors);
	}

	public static final void start() {
		GameCanvas2.start();
	}

	public static final void openPortal(boolean inThread) {
		GameCanvas2.openUrl(inThread);
	}

	public static final void showPortalPrompt(byte mode, boolean inThread, boolean withInfo, String[] lines) {
		GameCanvas2.showExitDialog(mode, inThread, withInfo, lines);
	}

	public static final void setPortalUrl(String url) {
		GameCanvas2.setUrl(url);
	}
}
