package unnamed;

import javax.microedition.lcdui.Font;

/** The game's fonts, text colours and soft-key labels. */
public class FontHub {

	public static final Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final int lineHeight = plain.getHeight();
	// text colours and line heights by style index (0 is white / 20)
	public static final int[] colors = { 0xffffff, 0xff0000, 0xffff00, 0x00ff00, 0x00ccff, 0xffcc77 };
	public static final int[] heights = { 20, plain.getHeight(), bold.getHeight(), large.getHeight() };
	public static final String[] softLabels = { "确定", "返回" };
}
