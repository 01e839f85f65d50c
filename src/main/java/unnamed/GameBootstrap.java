package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameBootstrap {

	public GameBootstrap(MIDlet midlet, Displayable displayable, byte mode, short width, short height, int x, int y, boolean fullscreen) {
		GameCanvas2.init(midlet, displayable, mode, width, height, x, y, fullscreen);
	}

	public static final void setColors(int[] scores) {
		GameCanvas2.setColors(scores);
	}

	public static final void start() {
		GameCanvas2.start2();
	}

	public static final void openPortal(boolean enabled) {
		GameCanvas2.openUrl(enabled);
	}

	public static final void showPortalPrompt(byte mode, boolean first, boolean second, String[] items) {
		GameCanvas2.showExitDialog(mode, first, second, items);
	}

	public static final void setPortalUrl(String message) {
		GameCanvas2.setUrl(message);
	}
}
