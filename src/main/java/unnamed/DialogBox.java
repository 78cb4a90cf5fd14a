package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static helpers: images, outlined text, message boxes, translucent fills, geometry and chance. */
public class DialogBox {

	private static final Random random = new Random();
	private static int bannerTick;

	/** /name.png, or null where the game has no such image. */
	public static Image loadImage(String name) {
		try {
			// Any failure gives null, so callers must check before drawing.
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/** Text with a one-pixel outline (none when outlineColor < 0). */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		// The outline goes down first so the text is drawn over it.
		if (outlineColor >= 0) {
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** Lines 20 pixels apart on the frame's Graphics. */
	public static void drawLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
		Graphics g = GameCanvas.graphics;
		g.setFont(FontHub.plain);
		for (int i = 0; i < lines.length; i++) {
			drawText(g, lines[i], x, y + i * 20, anchor, color, outlineColor);
		}
	}

	/** Breaks text at '|' and '&' and where a line would pass maxWidth. */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		return GameListScreen.wrapText(text, font, maxWidth);
	}

	/** One line centred in the box x, y, w, h. */
	public static void drawTextInBox(Graphics g, String text, int x, int y, int w, int h, int color, int outlineColor) {
		drawText(g, text, x + w / 2, y + (h - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER, color, outlineColor);
	}

	/** A message box in the middle of the screen, '&' breaking lines, with the soft-key labels. */
	public static void drawMessage(Graphics g, String text, String leftLabel, String rightLabel, int color, int outlineColor) {
		g.setFont(FontHub.plain);
		String[] lines = wrapText(text, FontHub.plain, 180);
		// One extra line is reserved when either label is shown. With 2 lines, a label and
		// lineHeight 14: 3 * 16 + 16 = 64 high, top at 160 - 32 = 128.
		int h = (lines.length + (leftLabel != null || rightLabel != null ? 1 : 0)) * (FontHub.lineHeight + 2) + 16;
		int y = 160 - h / 2;
		g.setClip(0, 0, 240, 320);
		fillAlpha(g, 20, y, 200, h, 0xc01b2c69);
		g.setColor(0xd9e2e5);
		// drawRect covers w + 1 pixels, so 199 frames exactly the 200 filled.
		g.drawRect(20, y, 199, h - 1);
		for (int i = 0; i < lines.length; i++) {
			drawText(g, lines[i], 120, y + 8 + i * (FontHub.lineHeight + 2), Graphics.TOP | Graphics.HCENTER, color, outlineColor);
		}
		// the labels sit in the box's lower corners, where GameCanvas and CraftScreen take touches for them
		if (leftLabel != null) {
			drawText(g, leftLabel, 24, y + h - 2, Graphics.BOTTOM | Graphics.LEFT, color, outlineColor);
		}
		if (rightLabel != null) {
			drawText(g, rightLabel, 216, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT, color, outlineColor);
		}
	}

	/** A translucent rectangle; argb carries the alpha. */
	public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// One row is built once and drawn h times, with alpha processing on.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/** A number drawn from a strip of ten digit glyphs into rect {_, x, y, w, h}. */
	public static void drawNumber(Graphics g, Image digits, String number, int[] rect) {
		// The strip holds ten equal glyphs. Every character must be a digit; any other gives an
		// offset outside the image.
		int w = digits.getWidth() / 10;
		int h = digits.getHeight();
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(i) - '0';
			g.drawRegion(digits, d * w, 0, w, h, 0, rect[1] + i * w, rect[2], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A text running through a framed box. */
	public static void drawBanner(Graphics g, String text, int x, int y, int w, int h, int color, int outlineColor) {
		Font f = g.getFont();
		int width = f.stringWidth(text);
		// Moves 2 pixels a call. It wraps at text width + box width, so the text enters at the
		// right edge and leaves fully past the left. The tick is shared by all banners.
		bannerTick = (bannerTick + 2) % (width + w);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setClip(x, y, w, h);
		drawText(g, text, x + w - bannerTick, y + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, color, outlineColor);
		// The clip is reset to the full screen, not to what it was before.
		g.setClip(0, 0, 240, 320);
		g.setColor(outlineColor);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A whole number from min to max, both included. */
	public static int randomRange(int min, int max) {
		// The mask clears the sign bit so the remainder is never negative. max must be at least
		// min; max = min - 1 divides by zero.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/** r is {left, top, right, bottom}. */
	public static boolean pointInRect(int x, int y, short[] r) {
		// Edges count as inside.
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	/** a and b are {left, top, right, bottom}. */
	public static boolean rectsOverlap(short[] a, short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** Line of sight: no solid terrain tile on the way from (x0, y0) to (x1, y1), in pixels. */
	public static boolean lineOfSight(int x0, int y0, int x1, int y1) {
		// Samples at most 8 pixels apart on 16-pixel tiles, both ends included. dx 40 gives 6
		// steps, about every 6.7 pixels. Needs a loaded map.
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8 + 1;
		for (int i = 0; i <= steps; i++) {
			int x = x0 + (x1 - x0) * i / steps;
			int y = y0 + (y1 - y0) * i / steps;
			if (Sprite.isSolid(GameCanvas.mapData.layer.getTile(x >> 4, y >> 4))) {
				return false;
			}
		}
		return true;
	}

	/** The direction of (dx, dy) in degrees, 0 along +x, 90 along +y. */
	public static int angleOf(int dx, int dy) {
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		// Tries each whole degree and keeps the one most along (dx, dy). (0, 0) gives 0.
		for (int a = 0; a < 360; a++) {
			double r = Math.toRadians(a);
			double dot = dx * Math.cos(r) + dy * Math.sin(r);
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	public static int componentX(int length, int angle) {
		// Truncates toward zero.
		return (int) (length * Math.cos(Math.toRadians(angle)));
	}

	public static int componentY(int length, int angle) {
		return (int) (length * Math.sin(Math.toRadians(angle)));
	}

	public static int distance(int dx, int dy) {
		// Squares are taken in double, so large dx or dy cannot overflow int. The result is
		// truncated.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
