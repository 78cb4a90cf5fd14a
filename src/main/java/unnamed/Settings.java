/*
 * Holds a debug flag and forwards drawRegion to Graphics, with the transform taken as the last
 * argument rather than the sixth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The settings kept in the record EVIL_HUNTER2_CONFIG. */
public class Settings {

	public static boolean debugMode;

	public void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int dx, int dy, int anchor, int transform) {
		g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
	}
}
