package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The role menu's panels: each a list of widgets (boxes with a frame, a fill and a label), read from /bin/ui.bin. */
public class UiDraw {

	// per panel, per widget: 0 x, 1 y, 2 w, 3 h, 4 frame colour, 5 fill colour (-1 none), 6 anchor,
	// 7 active frame, 8 active fill, 9 frame set, 10 fill set (-1: the normal one)
	public static short[][][] widgets;
	public static String[][] labels;
	public static int[] colors;
	public static int offsetX;
	public static int offsetY;
	// frames the scrolling text has run; -1 starts it again
	public static int textScroll = -1;
	private static int scrollIndex;

	/*
	 * ui.bin: byte n + n int colours; byte panels, per panel byte widgets, per widget
	 * short x, y, w, h, byte frame, fill, anchor, active frame, active fill (-1 none), UTF label ('&' breaks a line).
	 */
	public UiDraw() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/ui.bin"));
			colors = new int[in.readByte()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = in.readInt();
			}
			int panels = in.readByte();
			widgets = new short[panels][][];
			labels = new String[panels][];
			for (int p = 0; p < panels; p++) {
				int n = in.readByte();
				widgets[p] = new short[n][11];
				labels[p] = new String[n];
				for (int i = 0; i < n; i++) {
					short[] w = widgets[p][i];
					for (int j = 0; j < 4; j++) {
						w[j] = in.readShort();
					}
					for (int j = 4; j < 9; j++) {
						w[j] = in.readByte();
					}
					w[9] = -1;
					w[10] = -1;
					labels[p][i] = in.readUTF();
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static short[] getBounds(int panel, int widget) {
		return widgets[panel][widget];
	}

	public static int getAnchor(int panel, int widget) {
		return widgets[panel][widget][6];
	}

	public static short getActiveFrame(int panel, int widget) {
		return widgets[panel][widget][7];
	}

	public static short getActiveStyle(int panel, int widget) {
		return widgets[panel][widget][8];
	}

	public static void setFrame(int panel, int widget, short frame) {
		widgets[panel][widget][9] = frame;
	}

	public static void setStyle(int panel, int widget, short style) {
		widgets[panel][widget][10] = style;
	}

	/** The text drawn with this id scrolls when it overflows its box. */
	public static void setScrollIndex(int id) {
		scrollIndex = id;
		textScroll = -1;
	}

	public static void drawWidget(Graphics g, int panel, int widget) {
		short[] w = widgets[panel][widget];
		int x = w[0] - offsetX;
		int y = w[1] - offsetY;
		int fill = w[10] >= 0 ? w[10] : w[5];
		int frame = w[9] >= 0 ? w[9] : w[4];
		if (fill >= 0) {
			g.setColor(colors[fill]);
			g.fillRect(x, y, w[2], w[3]);
		}
		if (frame >= 0) {
			g.setColor(colors[frame]);
			g.drawRect(x, y, w[2] - 1, w[3] - 1);
		}
		if (labels[panel][widget].length() > 0) {
			TextPanel.drawWrapped(g, labels[panel][widget], 0, x, y, w[2], w[3], w[6], 0xFFCC77, -1);
		}
	}

	/** The cursor on a widget, moved by offset {dx, dy} when given. */
	public static void drawHighlight(Graphics g, int panel, int widget, short[] offset) {
		short[] w = widgets[panel][widget];
		int x = w[0] - offsetX;
		int y = w[1] - offsetY;
		if (offset != null) {
			x += offset[0];
			y += offset[1];
		}
		g.setColor(0x9A5A10);
		g.fillRect(x, y, w[2], w[3]);
		g.setColor(0xFFE080);
		g.drawRect(x, y, w[2] - 1, w[3] - 1);
	}

	/** Text in a widget's box; anchor 0 takes the widget's own. */
	public static void drawText(Graphics g, String text, int panel, int widget, int anchor, int color, int outline, int id) {
		short[] w = widgets[panel][widget];
		drawBox(g, text, w[0] - offsetX, w[1] - offsetY, w[2], w[3], anchor == 0 ? w[6] : anchor, color, outline, id);
	}

	public static void drawTextInRect(Graphics g, String text, Rect r, int color, int outline, int id) {
		drawBox(g, text, r.x, r.y, r.w, r.h, Graphics.LEFT | Graphics.VCENTER, color, outline, id);
	}

	private static void drawBox(Graphics g, String text, int x, int y, int w, int h, int anchor, int color, int outline, int id) {
		int first = 0;
		if (id == scrollIndex) {
			int hidden = TextPanel.split(text, g.getFont(), w).length - Math.max(1, h / g.getFont().getHeight());
			if (hidden > 0) {
				first = ++textScroll / 12 % (hidden + 1);
			}
		}
		TextPanel.drawWrapped(g, text, first, x, y, w, h, anchor, color, outline);
	}
}
