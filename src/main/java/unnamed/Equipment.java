package unnamed;

/** One piece of equipment, an item or a skill, built from the Tables row of its type and index. */
public class Equipment {

	// 0 type (0 equipment, 1 item, 2 skill), 1 kind, 2 count, 3 table index, 4 level or learned, 5 max level
	public short[] attrs = new short[6];
	// stat bonuses, indexed as Sprite.stats
	public short[] values = new short[41];

	public static Equipment create(short type, short id) {
		Equipment e = new Equipment();
		// Columns 0-6 as listed at getParam. attrs[2] (count) starts at 0.
		short[] p = Tables.params[type][id];
		e.attrs[0] = type;
		e.attrs[1] = p[4];
		e.attrs[3] = id;
		e.attrs[5] = p[6];
		// a weapon starts at level 1, the rest (skills: not learned) at 0
		if (type == 0 && p[3] == 0) {
			e.attrs[4] = 1;
		}
		// Copied so that step() changes this piece and never the table. Each bonus row needs at
		// least 41 entries.
		System.arraycopy(Tables.bonuses[type][id], 0, e.values, 0, e.values.length);
		return e;
	}

	public static boolean isSame(Equipment a, Equipment b) {
		// Type and table index only; level and count are ignored.
		return a.attrs[0] == b.attrs[0] && a.attrs[3] == b.attrs[3];
	}

	/** Table column: 0 icon, 1 price, 2 level needed, 3 slot, 4 kind, 5 code, 6 max level. */
	public short getParam(int i) {
		return Tables.params[attrs[0]][attrs[3]][i];
	}

	public int attrValue(int i) {
		return attrs[i];
	}

	public String getName() {
		return Tables.names[attrs[0]][attrs[3]];
	}

	public String getDescription() {
		return Tables.descriptions[attrs[0]][attrs[3]];
	}

	public String getInfo() {
		return "\u9700\u8981\u7b49\u7ea7" + getParam(2);
	}

	/** The id the bags key it by: the table index, bit 12 set for items, bit 13 for skills. */
	public int getId() {
		// Item 5 gives 1 << 12 | 5 = 4101. Table indexes must stay below 4096 or ids of different
		// types collide.
		return attrs[0] << 12 | attrs[3];
	}

	public int getCategory() {
		return attrs[0];
	}

	public int getIcon() {
		return getParam(0);
	}

	public int getPrice() {
		return getParam(1);
	}

	public int getSlot() {
		return getParam(3);
	}

	public short getKind() {
		return attrs[1];
	}

	/** For a weapon: the item index of the stone that forges it. */
	public int getCode() {
		return getParam(5);
	}

	public short[] getBonuses() {
		return values;
	}

	/** One level up: the stat change, zero at the max level. */
	public short[] upgrade() {
		return step(1);
	}

	/** One level down (not below 1): the stat change. */
	public short[] downgrade() {
		return step(-1);
	}

	private short[] step(int d) {
		short[] delta = new short[values.length];
		int level = attrs[4] + d;
		// Out of range, the level is kept and an all-zero delta is returned. A skill at 0 may go
		// up to 1 when its max allows.
		if (level < 1 || level > attrs[5]) {
			return delta;
		}
		attrs[4] = (short) level;
		short[] growth = Tables.growth[attrs[0]][attrs[3]];
		for (int i = 0; i < delta.length; i++) {
			// The change is the growth row times d. Growth 3 stepping down gives -3.
			delta[i] = (short) (growth[i] * d);
			values[i] += delta[i];
		}
		return delta;
	}

	/** Chance in 1000 that forging to this level succeeds. */
	public static int successRate(int level) {
		// level indexes the table directly, with no range check.
		return Tables.forgeRates[level];
	}

	public int stonesNeeded(int level) {
		return Tables.forgeStones[level];
	}

	/** What the shop of this level sells: mode 0 items, 1 equipment. */
	public static Equipment[] shopList(byte level, byte mode) {
		short[] ids = Tables.shopIds[level][mode];
		Equipment[] list = new Equipment[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Mode 0 creates type 1 (items); any other mode creates type 0.
			list[i] = create((short) (mode == 0 ? 1 : 0), ids[i]);
		}
		return list;
	}

	/** Price in percent at the shop of this level. */
	public static int shopPriceRate(byte level) {
		return Tables.shopRates[level];
	}
}
