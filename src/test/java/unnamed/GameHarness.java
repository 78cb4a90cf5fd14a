package unnamed;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Starts the real MIDlet once per JVM, headless, and plays it through the canvas's own key handlers. */
public class GameHarness {

	private static boolean started;
	/** The screens the game showed as it started: the logo (state 0), then the one after it. */
	public static boolean sawLogo;
	public static int afterLogo = -1;
	/** The URLs the game asked the platform to open (MicroEmulator reports them as messages). */
	public static final Vector<String> requestedUrls = new Vector<String>();

	/** The game up and on its main menu. */
	public static synchronized void start() {
		if (!started) {
			started = true;
			// The listener is added before the MIDlet starts, so URLs asked for at any time are
			// caught.
			Message.addListener((level, title, text, error) -> {
				String prefix = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(prefix)) {
					requestedUrls.add(text.substring(prefix.length()));
				}
			});
			// The screen is 240×320; every tap position in the tests assumes this size.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "game.CMIDlet" });
			waitFor(() -> GameCanvas.current != null, 10000);
			// This is sampled right after the canvas appears, so it is true only if the logo is
			// still showing.
			sawLogo = GameCanvas.state == 0;
			waitFor(() -> GameCanvas.state != 0, 10000);
			afterLogo = GameCanvas.state;
		}
	}

	/** Back to the main menu from wherever the last test left the game. */
	public static void toMenu() {
		start();
		if (GameCanvas.state != 2) {
			// This drops keys still held from the last test, so they cannot act on the menu.
			KeyInput.clear();
			GameCanvas.changeState(2);
		}
		frames(2);
	}

	/** A new game from the main menu, on map 0 in play (state 4). */
	public static Hero newGame() {
		toMenu();
		choose(0);
		// With a save present, the menu asks first, and fire confirms.
		if (GameCanvas.confirmDelete) {
			press(-5);
		}
		waitFor(() -> GameCanvas.state == 4, 20000);
		frames(2);
		return GameCanvas.player;
	}

	/** Down the main menu to an item and fire. */
	public static void choose(int item) {
		while (GameCanvas.menuIndex != item) {
			press(-2);
		}
		press(-5);
	}

	/** A key pressed and released as a player taps it, then the frame that sees it. */
	public static void press(int code) {
		GameCanvas.current.keyPressed(code);
		// The key is held for one frame so the game's tick sees it before the release clears it.
		frames(1);
		GameCanvas.current.keyReleased(code);
		frames(2);
	}

	/** A key held down for some frames. */
	public static void hold(int code, int count) {
		GameCanvas.current.keyPressed(code);
		frames(count);
		GameCanvas.current.keyReleased(code);
		frames(1);
	}

	public static void tap(int x, int y) {
		GameCanvas.current.pointerPressed(x, y);
		frames(2);
		GameCanvas.current.pointerReleased(x, y);
		frames(2);
	}

	/** Waits for the game loop to run count more frames (none once the game has quit). */
	public static void frames(int count) {
		// The loop stops once the game has quit, so tests that quit do not time out here.
		for (int i = 0; i < count && GameCanvas.running; i++) {
			// frameTime changes once per frame, which is how a frame is counted.
			long t = Analytics.frameTime;
			waitFor(() -> Analytics.frameTime != t || !GameCanvas.running, 2000);
		}
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; game state " + GameCanvas.state);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
