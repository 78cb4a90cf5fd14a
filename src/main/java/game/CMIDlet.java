/*
 * Runs the game as a MIDlet that shows one shared canvas; destroyApp clears GameCanvas.running
 * before telling the platform it has ended.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameListScreen;

public class CMIDlet extends MIDlet {

	public static CMIDlet instance;
	public static GameCanvas canvas;

	public CMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// Only the first start builds the screens, and later starts show the same canvas again.
		if (canvas == null) {
			new GameListScreen();
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
		notifyDestroyed();
	}
}
