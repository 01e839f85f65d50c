package game;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet the phone starts: it creates the one GameCanvas, whose
 * constructor shows the operator splash and then the game.
 */
public final class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	private GameCanvas canvas;

	protected void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new GameCanvas();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
		notifyDestroyed();
	}
}
