package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen furniture of the play screens: the dialog panels that open and close, the letterbox of the
 * scripted scenes (mode 0; mode 3 is plain play), the frame clock.
 */
public class Analytics {

	public static int dialogPanel = -1;
	public static int choicePanel = -1;
	public static int panelStyle = 0x1b2c69;
	/** The newest panel is fully open. */
	public static boolean opened;
	public static boolean cleared;
	public static boolean slowMotion;
	public static long frameTime;
	public static int offsetX, offsetY;
	private static int mode = 3;
	private static int letterbox;
	// per panel: id, x, y, w, h, speed, colour, border, open height, closing
	private static Vector panels = new Vector();
	/**
	 * Ids only ever increase and are never reused, so a stale id finds no panel and closePanel and
	 * removePanel do nothing with it.
	 */
	private static int nextId;

	public static long timestamp() {
		return System.currentTimeMillis();
	}

	public static void reset() {
		panels.removeAllElements();
		opened = false;
		mode = 3;
		letterbox = 0;
		slowMotion = false;
	}

	public static void close() {
		reset();
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public static int createPanel(int x, int y, int w, int h, int speed, int style, int border) {
		int id = nextId++;
		// A new panel starts at open height 0 and not closing.
		panels.addElement(new int[] { id, x, y, w, h, speed, style, border, 0, 0 });
		opened = false;
		return id;
	}

	private static int[] panel(int id) {
		for (int i = 0; i < panels.size(); i++) {
			int[] p = (int[]) panels.elementAt(i);
			if (p[0] == id) {
				return p;
			}
		}
		return null;
	}

	public static void closePanel(int id) {
		int[] p = panel(id);
		if (p != null) {
			p[9] = 1;
		}
		opened = false;
	}

	public static void removePanel(int id) {
		int[] p = panel(id);
		if (p != null) {
			panels.removeElement(p);
		}
		opened = false;
	}

	/** Opens and closes the panels a step a frame, and draws the letterbox in or out. */
	public static void update() {
		// Walks backwards so that removeElementAt does not skip the next panel.
		for (int i = panels.size() - 1; i >= 0; i--) {
			int[] p = (int[]) panels.elementAt(i);
			// Step is h / speed + 1. A 100 px panel at speed 8 moves 13 px a frame and opens in 8
			// frames. The +1 keeps the step at least 1, and speed must not be 0.
			int step = p[4] / p[5] + 1;
			if (p[9] != 0) {
				p[8] -= step;
				if (p[8] <= 0) {
					panels.removeElementAt(i);
				}
			} else if (p[8] < p[4]) {
				p[8] = Math.min(p[4], p[8] + step);
				opened = p[8] == p[4];
			}
		}
		// The bars move 5 px a frame up to 30, so they take six frames to come in or go out.
		if (mode == 0 && letterbox < 30) {
			letterbox += 5;
		} else if (mode != 0 && letterbox > 0) {
			letterbox -= 5;
		}
	}

	public static void paintPanels(Graphics g) {
		// Resets any clip left by earlier drawing to the full 240x320 screen.
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < panels.size(); i++) {
			int[] p = (int[]) panels.elementAt(i);
			int h = p[8];
			// A partly open panel grows and shrinks about its vertical centre.
			int y = p[2] + (p[4] - h) / 2;
			DialogBox.fillAlpha(g, p[1], y, p[3], h, 0xc0000000 | p[6]);
			g.setColor(0xd9e2e5);
			// Draws up to p[7] nested rects, stopping at half the height so that a thin, opening
			// panel draws no inverted rects.
			for (int b = 0; b < p[7] && b < h / 2; b++) {
				g.drawRect(p[1] + b, y + b, p[3] - 1 - 2 * b, h - 1 - 2 * b);
			}
		}
	}

	/** The letterbox bars of a scripted scene. */
	public static void paintEffects(Graphics g) {
		if (letterbox > 0) {
			GameCanvas.fillBand(g, 0, 0, letterbox);
			GameCanvas.fillBand(g, 0, 320 - letterbox, letterbox);
		}
	}
}
