import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/** The items part: /bin/tables.bin (Tables.init), /bin/ui.bin (UiDraw) and the role menu icon strips. */
public class ItemData {

	/**
	 * Each call writes its own file, so the order of these four is free.
	 */
	static void write(File out) throws IOException {
		writeTables(DataBuilder.data(out, "bin/tables.bin"));
		writeUi(DataBuilder.data(out, "bin/ui.bin"));
		// 7 icons 25x26 side by side: normal and chosen
		DataBuilder.png(out, "uitubiao", 175, 26, 0xff6b4b05);
		DataBuilder.png(out, "uitubiao2", 175, 26, 0xffffcc33);
	}

	// stat ids, as Sprite.stats
	static final int HP = 0, MAX_HP = 1, MP = 2, MAX_MP = 3, ATK = 4, DEF = 5, WEAPONS = 33;

	/*
	 * A row: name, description, icon, price, level needed, slot, kind, code, max level,
	 * bonuses {stat, value, ...}, growth per level {stat, value, ...}.
	 * Equipment slots: 0 weapon, 1 armour, 4 jewel. Weapon kinds: 0 sword, 1 axe, 2 spear (Hero.equipById: ids 0, 1, 2);
	 * a weapon's code is the item index of its forging stone (Hero.getConsumableCount).
	 * Item slots: 0 usable, 1 materials, 4 quest items.
	 */
	static void writeTables(DataOutputStream d) throws IOException {
		// Entry count of the equipment section; it must equal the number of row calls up to the
		// next count.
		d.writeShort(7);
		// The sword, axe and spear rows have codes 0, 2 and 1, which point at the first three rows
		// of the item section.
		row(d, "\u65a9\u9b54\u5251", "\u65a9\u9b54\u5251\uff1a\u8f7b\u5feb\u7684\u957f\u5251\uff0c\u653b\u51fb+20", 0, 500, 0, 0, 0, 0, 10,
				new int[] { ATK, 20 }, new int[] { ATK, 4, 6, 30, 7, 2 });
		row(d, "\u7834\u519b\u65a7", "\u7834\u519b\u65a7\uff1a\u6c89\u91cd\u7684\u6218\u65a7\uff0c\u653b\u51fb+30", 1, 800, 1, 0, 1, 2, 10,
				new int[] { ATK, 30 }, new int[] { ATK, 6, 8, 20, 9, 3 });
		row(d, "\u9f99\u7259\u67aa", "\u9f99\u7259\u67aa\uff1a\u4fee\u957f\u7684\u957f\u67aa\uff0c\u653b\u51fb+25", 2, 700, 1, 0, 2, 1, 10,
				new int[] { ATK, 25 }, new int[] { ATK, 5, 10, 25, 11, 2 });
		row(d, "\u76ae\u7532", "\u76ae\u7532\uff1a\u9632\u5fa1+10\uff0c\u751f\u547d\u4e0a\u9650+20", 3, 300, 1, 1, 0, 0, 0,
				new int[] { DEF, 10, MAX_HP, 20 }, new int[0]);
		row(d, "\u9501\u5b50\u7532", "\u9501\u5b50\u7532\uff1a\u9632\u5fa1+25\uff0c\u751f\u547d\u4e0a\u9650+50\uff0c5\u7ea7\u53ef\u7a7f", 4, 1200, 5, 1, 0, 0, 0,
				new int[] { DEF, 25, MAX_HP, 50 }, new int[0]);
		row(d, "\u529b\u91cf\u6212\u6307", "\u529b\u91cf\u6212\u6307\uff1a\u653b\u51fb+8", 5, 600, 1, 4, 0, 0, 0,
				new int[] { ATK, 8 }, new int[0]);
		row(d, "\u7075\u7389", "\u7075\u7389\uff1a\u6cd5\u529b\u4e0a\u9650+30\uff0c\u9632\u5fa1+5\uff0c3\u7ea7\u53ef\u6234", 6, 900, 3, 4, 0, 0, 0,
				new int[] { MAX_MP, 30, DEF, 5 }, new int[0]);
		// Nine item rows follow; their order gives the item indices used by the codes above and by
		// the shop lists.
		d.writeShort(9);
		row(d, "\u5251\u9b42\u77f3", "\u5251\u9b42\u77f3\uff1a\u953b\u9020\u5251\u7684\u5b9d\u77f3", 7, 200, 1, 1, 0, 0, 0, new int[0], new int[0]);
		row(d, "\u67aa\u9b42\u77f3", "\u67aa\u9b42\u77f3\uff1a\u953b\u9020\u67aa\u7684\u5b9d\u77f3", 8, 200, 1, 1, 0, 0, 0, new int[0], new int[0]);
		row(d, "\u65a7\u9b42\u77f3", "\u65a7\u9b42\u77f3\uff1a\u953b\u9020\u65a7\u7684\u5b9d\u77f3", 9, 200, 1, 1, 0, 0, 0, new int[0], new int[0]);
		row(d, "\u7ea2\u836f\u6c34", "\u7ea2\u836f\u6c34\uff1a\u6062\u590d100\u751f\u547d", 10, 50, 1, 0, 0, 0, 0, new int[] { HP, 100 }, new int[0]);
		row(d, "\u5927\u7ea2\u836f", "\u5927\u7ea2\u836f\uff1a\u6062\u590d300\u751f\u547d", 11, 150, 1, 0, 0, 0, 0, new int[] { HP, 300 }, new int[0]);
		row(d, "\u84dd\u836f\u6c34", "\u84dd\u836f\u6c34\uff1a\u6062\u590d50\u6cd5\u529b", 12, 50, 1, 0, 0, 0, 0, new int[] { MP, 50 }, new int[0]);
		row(d, "\u56de\u57ce\u5377\u8f74", "\u56de\u57ce\u5377\u8f74\uff1a\u56de\u5230\u57ce\u9547", 13, 100, 1, 0, 0, 0, 0, new int[0], new int[0]);
		row(d, "\u795e\u79d8\u4fe1\u4ef6", "\u795e\u79d8\u4fe1\u4ef6\uff1a\u4efb\u52a1\u7269\u54c1\uff0c\u65e0\u6cd5\u51fa\u552e", 14, 0, 1, 4, 0, 0, 0, new int[0], new int[0]);
		row(d, "\u5175\u8c31", "\u5175\u8c31\uff1a\u4f7f\u7528\u540e\u53ef\u75280\u952e\u5207\u6362\u6b66\u5668", 18, 0, 1, 0, 0, 0, 0,
				new int[] { WEAPONS, 1 }, new int[0]);
		// Three skill rows, each with a max level of 1.
		d.writeShort(3);
		row(d, "\u65cb\u98ce\u65a9", "\u65cb\u98ce\u65a9\uff1a\u8fde\u6309\u786e\u5b9a\u952e\u8fde\u7eed\u65a9\u51fb", 15, 0, 1, 0, 0, 0, 1, new int[0], new int[0]);
		row(d, "\u7a7a\u4e2d\u56de\u65cb", "\u7a7a\u4e2d\u56de\u65cb\uff1a\u5728\u7a7a\u4e2d\u518d\u6b21\u653b\u51fb", 16, 0, 1, 0, 0, 0, 1, new int[0], new int[0]);
		row(d, "\u7206\u6c14\u8fde\u65a9", "\u7206\u6c14\u8fde\u65a9\uff1a\u6309\u4f4f\u786e\u5b9a\u952e\u7206\u53d1\u8fde\u51fb", 17, 0, 1, 0, 0, 0, 1, new int[0], new int[0]);
		// forge: per target level (0 and 1 unused) success in 1000 and stones
		d.writeByte(11);
		for (int level = 0; level <= 10; level++) {
			// From level 2 the rate drops 100 a level, and the stones needed are level - 1. Level
			// 2 gives 900 and 1 stone, level 5 gives 600 and 4, level 10 gives 100 and 9.
			d.writeShort(level < 2 ? 1000 : 1100 - level * 100);
			d.writeShort(level < 2 ? 0 : level - 1);
		}
		// one shop: full price; items: potions, return scroll, stones; equipment: the rest
		d.writeByte(1);
		d.writeShort(100);
		// Indices into the item section; 0, 1 and 2 are the three stone rows.
		short[] items = { 3, 4, 5, 6, 0, 1, 2 };
		// List lengths are stored in a byte, so a list can hold at most 255 entries.
		d.writeByte(items.length);
		for (int i = 0; i < items.length; i++) {
			d.writeShort(items[i]);
		}
		// Equipment index 0 is left out, so that weapon is never offered here.
		short[] equipment = { 1, 2, 3, 4, 5, 6 };
		d.writeByte(equipment.length);
		for (int i = 0; i < equipment.length; i++) {
			d.writeShort(equipment[i]);
		}
		d.close();
	}

	/**
	 * Field order is the file format: two UTF strings, seven shorts, then the bonus list and the
	 * growth list.
	 */
	static void row(DataOutputStream d, String name, String desc, int icon, int price, int level, int slot, int kind, int code,
			int maxLevel, int[] bonuses, int[] growth) throws IOException {
		d.writeUTF(name);
		d.writeUTF(desc);
		// Every value is written as a 16-bit short, so each must fit in 16 bits.
		int[] p = { icon, price, level, slot, kind, code, maxLevel };
		for (int i = 0; i < p.length; i++) {
			d.writeShort(p[i]);
		}
		stats(d, bonuses);
		stats(d, growth);
	}

	/**
	 * The array holds {stat, value} pairs and its length must be even; an odd length throws at s[i
	 * + 1]. An empty array writes a count of 0.
	 */
	static void stats(DataOutputStream d, int[] s) throws IOException {
		d.writeByte(s.length / 2);
		for (int i = 0; i < s.length; i += 2) {
			// The stat id goes out as a byte and the value as a short.
			d.writeByte(s[i]);
			d.writeShort(s[i + 1]);
		}
	}

	// colours: 0 gold frame, 1 brown frame, 2 window, 3 row, 4 chosen tab, 5 bar track, 6 title
	static final int[] COLORS = { 0xb0a34a, 0x6b4b05, 0x55132f, 0x3a0c20, 0x9a5a10, 0x202020, 0x7a2a45 };
	/**
	 * NONE is written as a byte and stored as 0xff.
	 */
	static final int GOLD = 0, BROWN = 1, WIN = 2, ROW = 3, ON = 4, TRACK = 5, TITLE = 6, NONE = -1;
	// anchors
	static final int LEFT = 4 | 2, CENTER = 1 | 2, RIGHT = 8 | 2, TOP = 1 | 16;

	/**
	 * Every one of the 13 panels needs at least one widget, or writeUi fails on panels[p].length.
	 * That is why panels 0 and 10 get placeholder widgets.
	 */
	static Object[][][] panels = new Object[13][][];

	/** Widget i of panel p: x, y, w, h, frame, fill, anchor, active frame, active fill, label. */
	static void widget(int p, int i, int x, int y, int wd, int h, int frame, int fill, int anchor, int onFrame, int onFill, String label) {
		Object[][] list = panels[p];
		// The widget list grows to exactly i + 1. Slots skipped over stay null and are later
		// written as an empty default widget.
		if (list == null || list.length <= i) {
			Object[][] grown = new Object[i + 1][];
			if (list != null) {
				System.arraycopy(list, 0, grown, 0, list.length);
			}
			panels[p] = list = grown;
		}
		// Nine ints in the order writeUi emits them: four shorts (x, y, w, h), then five bytes.
		list[i] = new Object[] { new int[] { x, y, wd, h, frame, fill, anchor, onFrame, onFill }, label };
	}

	static void box(int p, int i, int x, int y, int wd, int h, int frame, int fill, int anchor, String label) {
		// A plain box has no active look.
		widget(p, i, x, y, wd, h, frame, fill, anchor, NONE, NONE, label);
	}

	static void text(int p, int i, int x, int y, int wd, int h, int anchor) {
		box(p, i, x, y, wd, h, NONE, NONE, anchor, "");
	}

	/** The window, its title, and the soft keys at its foot (touch areas of CraftScreen.hitAreas[19]). */
	static void window(int p, String title) {
		// Widget 3 is left null, so it is written as the empty default.
		box(p, 0, 30, 62, 180, 206, GOLD, WIN, LEFT, "");
		box(p, 1, 88, 44, 64, 19, GOLD, TITLE, CENTER, title);
		box(p, 2, 34, 245, 31, 16, BROWN, ROW, CENTER, "\u786e\u5b9a");
		box(p, 4, 174, 245, 34, 16, BROWN, ROW, CENTER, "\u8fd4\u56de");
	}

	/*
	 * The panels CraftScreen draws, widget numbers as it uses them: 0 menu, 1 status, 2 equipment,
	 * 3 items, 4 forge, 5 skills, 6 quests, 7 settings, 8 the bought box, 9 use or sell, 10 none,
	 * 11 shop, 12 quantity.
	 */
	static void writeUi(DataOutputStream d) throws IOException {
		// 0 menu: the icon bar, the cursor boxes round the icons, the keys
		text(0, 0, 0, 0, 0, 0, LEFT);
		// The bar spans x 27 to 213 and holds the 175 px icon row starting at 32.
		box(0, 1, 27, 202, 186, 36, GOLD, WIN, LEFT, "");
		for (int i = 0; i < 7; i++) {
			// Cursor cells are 25 wide, one per icon of the uitubiao strips: x 32, 57, … 182.
			text(0, 2 + i, 32 + i * 25, 207, 25, 26, LEFT);
		}
		box(0, 9, 27, 240, 186, 18, NONE, NONE, CENTER, "\u72b6\u6001 \u88c5\u5907 \u7269\u54c1 \u953b\u9020 \u6280\u80fd \u4efb\u52a1 \u8bbe\u7f6e");

		// 1 status: labels 11-17, values 18-24 (gold, defence, attack, mp, hp, exp, level)
		window(1, "\u72b6\u6001");
		String[] names = { "\u91d1\u94b1", "\u9632\u5fa1", "\u653b\u51fb", "\u6cd5\u529b", "\u751f\u547d", "\u7ecf\u9a8c", "\u7b49\u7ea7" };
		// Screen row of each label: y = 80 + row * 24. The level (row 0) sits at 80 and the gold
		// (row 6) at 224.
		int[] rows = { 6, 5, 4, 2, 1, 3, 0 };
		for (int i = 0; i < 7; i++) {
			int y = 80 + rows[i] * 24;
			box(1, 11 + i, 56, y, 50, 20, NONE, NONE, LEFT, names[i]);
			box(1, 18 + i, 106, y, 80, 20, NONE, ROW, LEFT, "");
		}

		// 2 equipment: stats 18-21 with labels 14-17 and marks 39-42, rows 24-26, per slot label/icon/name 27+3i..29+3i,
		// description 23, bar 36, shop 22
		window(2, "\u88c5\u5907");
		String[] stats = { "\u9632\u5fa1", "\u653b\u51fb", "\u6cd5\u529b\u4e0a\u9650", "\u751f\u547d\u4e0a\u9650" };
		for (int i = 0; i < 4; i++) {
			// Stat rows sit 17 px apart: y 68, 85, 102, 119.
			int y = 68 + i * 17;
			box(2, 14 + i, 52, y, 60, 16, NONE, NONE, LEFT, stats[i]);
			text(2, 18 + i, 112, y, 46, 16, LEFT);
			text(2, 39 + i, 160, y, 24, 16, LEFT);
		}
		for (int i = 0; i < 3; i++) {
			int y = 140 + i * 20;
			box(2, 24 + i, 50, y, 132, 20, NONE, ROW, LEFT, "");
			// Per-slot widgets use ids 27+3i to 29+3i, which is 27 to 35 for three slots, so the
			// bar can take 36.
			text(2, 27 + i * 3, 52, y, 30, 20, LEFT);
			text(2, 28 + i * 3, 84, y + 1, 20, 18, CENTER);
			text(2, 29 + i * 3, 106, y, 74, 20, LEFT);
		}
		// The bar is 60 px tall, three rows of 20.
		box(2, 36, 184, 140, 4, 60, NONE, TRACK, LEFT, "");
		text(2, 23, 50, 203, 132, 36, TOP);
		box(2, 22, 88, 241, 56, 19, GOLD, ROW, CENTER, "\u5546\u5e97(#)");

		// 3 items: tabs 5-8, rows 25-28, per row icon/name/count 29+3i..31+3i, description 21, bar 42, shop 22
		window(3, "\u7269\u54c1");
		String[] tabs = { "\u9053\u5177", "\u88c5\u5907", "\u4efb\u52a1", "\u6750\u6599" };
		int[] tabX = { 54, 88, 124, 160 };
		for (int i = 0; i < 4; i++) {
			// Tabs use the gold frame and ON fill when active.
			widget(3, 5 + i, tabX[i], 72, 26, 24, BROWN, ROW, CENTER, GOLD, ON, tabs[i]);
		}
		box(3, 9, 74, 98, 70, 16, NONE, NONE, LEFT, "\u540d\u79f0");
		box(3, 10, 146, 98, 34, 16, NONE, NONE, RIGHT, "\u6570\u91cf");
		int[] rowY = { 116, 135, 154, 173 };
		for (int i = 0; i < 4; i++) {
			box(3, 25 + i, 49, rowY[i], 131, 19, NONE, ROW, LEFT, "");
			// Row widgets 29+3i to 31+3i run from 29 to 40 for four rows, just below the bar's id
			// 42.
			text(3, 29 + i * 3, 52, rowY[i], 20, 19, CENTER);
			text(3, 30 + i * 3, 74, rowY[i], 70, 19, LEFT);
			text(3, 31 + i * 3, 146, rowY[i], 32, 19, RIGHT);
		}
		// The bar is 76 px tall, four rows of 19.
		box(3, 42, 182, 116, 4, 76, NONE, TRACK, LEFT, "");
		text(3, 21, 50, 196, 132, 42, TOP);
		box(3, 22, 88, 241, 56, 19, GOLD, ROW, CENTER, "\u5546\u5e97(#)");

		// 4 forge: arrows 11/12 round the icon 14, title 13, stones and rate 19, gains 15, shop 22
		window(4, "\u953b\u9020");
		box(4, 11, 82, 70, 25, 21, BROWN, ROW, CENTER, "<");
		box(4, 14, 107, 70, 26, 21, GOLD, NONE, CENTER, "");
		box(4, 12, 133, 70, 20, 21, BROWN, ROW, CENTER, ">");
		text(4, 13, 50, 96, 132, 18, TOP);
		box(4, 19, 50, 116, 132, 38, NONE, ROW, TOP, "");
		text(4, 15, 50, 158, 132, 56, TOP);
		box(4, 16, 50, 218, 132, 18, NONE, NONE, CENTER, "\u786e\u5b9a\u952e\u953b\u9020");
		box(4, 22, 88, 241, 56, 19, GOLD, ROW, CENTER, "\u5546\u5e97(#)");

		// 5 skills: mp 14, hp 15 (labels 12, 13), description 17, rows 20-22 with names 23-25
		window(5, "\u6280\u80fd");
		box(5, 12, 52, 68, 40, 16, NONE, NONE, LEFT, "\u6cd5\u529b");
		text(5, 14, 92, 68, 88, 16, TOP);
		box(5, 13, 52, 86, 40, 16, NONE, NONE, LEFT, "\u751f\u547d");
		text(5, 15, 92, 86, 88, 16, TOP);
		text(5, 17, 50, 104, 130, 28, TOP);
		for (int i = 0; i < 3; i++) {
			box(5, 20 + i, 48, 133 + i * 20, 131, 20, NONE, ROW, LEFT, "");
			text(5, 23 + i, 52, 133 + i * 20, 127, 20, LEFT);
		}
		box(5, 18, 50, 200, 130, 36, NONE, NONE, TOP, "\u5b66\u4e60\u6280\u80fd\u82b11000\u91d1\u5e01");

		// 6 quests: rows 14-17 with names 18-21, description 12
		window(6, "\u4efb\u52a1");
		for (int i = 0; i < 4; i++) {
			box(6, 14 + i, 48, 82 + i * 20, 131, 20, NONE, ROW, LEFT, "");
			text(6, 18 + i, 52, 82 + i * 20, 127, 20, LEFT);
		}
		box(6, 12, 50, 166, 130, 72, NONE, ROW, TOP, "");

		// 7 settings: title 3, rows 6/7 with texts 8/9
		window(7, "");
		text(7, 3, 88, 46, 64, 16, TOP);
		box(7, 6, 72, 138, 96, 20, NONE, ROW, LEFT, "");
		box(7, 7, 72, 178, 96, 20, NONE, ROW, LEFT, "");
		text(7, 8, 72, 140, 96, 18, TOP);
		text(7, 9, 72, 180, 96, 18, TOP);

		// 8 the box "bought": its text 2
		text(8, 2, 60, 150, 120, 20, TOP);

		// 9 use or sell: choices 2/3, hp/mp/exp 5-7 with labels 8-10
		box(9, 0, 60, 100, 120, 112, GOLD, WIN, LEFT, "");
		box(9, 1, 60, 104, 120, 16, NONE, NONE, CENTER, "\u9009\u62e9");
		widget(9, 2, 102, 122, 38, 18, BROWN, ROW, CENTER, GOLD, ON, "\u4f7f\u7528");
		widget(9, 3, 102, 140, 38, 18, BROWN, ROW, CENTER, GOLD, ON, "\u51fa\u552e");
		String[] bars = { "\u751f\u547d", "\u6cd5\u529b", "\u7ecf\u9a8c" };
		for (int i = 0; i < 3; i++) {
			text(9, 5 + i, 100, 164 + i * 15, 76, 15, TOP);
			box(9, 8 + i, 64, 164 + i * 15, 36, 15, NONE, NONE, LEFT, bars[i]);
		}

		// 10 unused
		text(10, 0, 0, 0, 0, 0, LEFT);

		// 11 shop: tabs 10/11 with labels 14/16, rows 23-27, per row icon/name 30+2i/31+2i and price 40+i,
		// bar 29, gold 28 (label 17), description 19
		window(11, "\u5546\u5e97");
		// The tab frames 10 and 11 share their rectangles with the labels 14 and 16 below.
		box(11, 10, 45, 73, 38, 17, BROWN, ROW, CENTER, "");
		box(11, 11, 83, 73, 39, 17, BROWN, ROW, CENTER, "");
		box(11, 14, 45, 73, 38, 17, NONE, NONE, CENTER, "\u9053\u5177");
		box(11, 16, 83, 73, 39, 17, NONE, NONE, CENTER, "\u88c5\u5907");
		box(11, 12, 128, 73, 60, 17, NONE, NONE, RIGHT, "\u4ef7\u683c");
		for (int i = 0; i < 5; i++) {
			int y = 96 + i * 20;
			box(11, 23 + i, 50, y, 130, 20, NONE, ROW, LEFT, "");
			// Icon and name ids 30+2i and 31+2i use 30 to 39, and the prices 40+i use 40 to 44.
			text(11, 30 + i * 2, 52, y + 1, 20, 18, CENTER);
			text(11, 31 + i * 2, 74, y, 66, 20, LEFT);
			text(11, 40 + i, 140, y, 38, 20, RIGHT);
		}
		// The bar is 100 px tall, five rows of 20.
		box(11, 29, 182, 96, 4, 100, NONE, TRACK, LEFT, "");
		box(11, 17, 50, 200, 40, 16, NONE, NONE, LEFT, "\u91d1\u94b1");
		text(11, 28, 90, 200, 90, 16, TOP);
		text(11, 19, 50, 218, 130, 26, TOP);

		// 12 quantity: title 5, name 7, arrows 8/9 round the count 4, total 6 (label 10), keys 11/12
		box(12, 0, 60, 110, 120, 100, GOLD, WIN, LEFT, "");
		text(12, 5, 60, 113, 120, 16, TOP);
		text(12, 7, 60, 133, 120, 16, TOP);
		box(12, 8, 87, 156, 19, 14, BROWN, ROW, CENTER, "<");
		text(12, 4, 106, 156, 27, 14, TOP);
		box(12, 9, 133, 156, 19, 14, BROWN, ROW, CENTER, ">");
		box(12, 10, 66, 173, 40, 14, NONE, NONE, LEFT, "\u603b\u4ef7");
		text(12, 6, 106, 173, 60, 14, TOP);
		box(12, 11, 67, 191, 27, 14, NONE, NONE, CENTER, "\u786e\u5b9a");
		box(12, 12, 148, 191, 27, 14, NONE, NONE, CENTER, "\u53d6\u6d88");

		// The colour table comes before the panels, each colour as a 4-byte int.
		d.writeByte(COLORS.length);
		for (int i = 0; i < COLORS.length; i++) {
			d.writeInt(COLORS[i]);
		}
		d.writeByte(panels.length);
		for (int p = 0; p < panels.length; p++) {
			d.writeByte(panels[p].length);
			for (int i = 0; i < panels[p].length; i++) {
				Object[] wd = panels[p][i];
				// Null slots become a zero-size widget with no frame or fill, anchored LEFT, with
				// an empty label.
				int[] v = wd == null ? new int[] { 0, 0, 0, 0, NONE, NONE, LEFT, NONE, NONE } : (int[]) wd[0];
				for (int j = 0; j < 4; j++) {
					d.writeShort(v[j]);
				}
				// Frame, fill, anchor and the active pair fit in bytes; -1 is stored as 0xff.
				for (int j = 4; j < 9; j++) {
					d.writeByte(v[j]);
				}
				d.writeUTF(wd == null ? "" : (String) wd[1]);
			}
		}
		d.close();
	}
}
