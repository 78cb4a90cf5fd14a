package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text wrapped in a box. */
public class TextPanel {

	/** The text cut into lines no wider than w; '&' breaks a line. */
	public static String[] split(String text, Font font, int w) {
		Vector lines = new Vector();
		int start = 0;
		int lineW = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lineW = 0;
				continue;
			}
			int cw = font.charWidth(c);
			if (lineW + cw > w && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineW = 0;
			}
			lineW += cw;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the lines from `first` that fit in the box, placed by the Graphics anchor
	 * (HCENTER/RIGHT/LEFT, VCENTER/BOTTOM/TOP); outline -1 for none. Answers the line count.
	 */
	public static int drawWrapped(Graphics g, String text, int first, int x, int y, int w, int h, int anchor, int color, int outline) {
		Font font = g.getFont();
		String[] lines = split(text, font, w);
		int lh = font.getHeight();
		int n = Math.min(lines.length - first, Math.max(1, h / lh));
		int ty = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			ty = y + (h - n * lh) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			ty = y + h - n * lh;
		}
		int tx = x;
		int a = Graphics.LEFT | Graphics.TOP;
		if ((anchor & Graphics.HCENTER) != 0) {
			tx = x + w / 2;
			a = Graphics.HCENTER | Graphics.TOP;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			tx = x + w;
			a = Graphics.RIGHT | Graphics.TOP;
		}
		for (int i = 0; i < n; i++) {
			DialogBox.drawText(g, lines[first + i], tx, ty + i * lh, a, color, outline);
		}
		return lines.length;
	}
}
