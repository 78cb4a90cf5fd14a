package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** The equipment, item and skill tables, the forge table and the shops, read from /bin/tables.bin. */
public class Tables {

	// per type (0 equipment, 1 items, 2 skills), per index
	public static String[][] names;
	public static String[][] descriptions;
	public static short[][][] params;
	public static short[][][] bonuses;
	public static short[][][] growth;
	// the equipment names: ids past them address the item bag
	public static String[] equipmentNames;
	// per target level
	public static short[] forgeRates;
	public static short[] forgeStones;
	// per shop level
	public static short[] shopRates;
	public static short[][][] shopIds;

	/*
	 * tables.bin: for each type 0..2: short n, n rows of {UTF name, UTF description,
	 * short[7] params (icon, price, level needed, slot, kind, code, max level),
	 * byte k + k (byte stat, short value) bonuses, byte k + k (byte stat, short value) growth per level};
	 * byte levels, per level (short success rate in 1000, short stones);
	 * byte shops, per shop (short price percent, byte n + n short item ids, byte n + n short equipment ids).
	 */
	public static void init() {
		try {
			// The stream is read in the exact order of the layout above; one misplaced read shifts
			// every later value.
			DataInputStream in = new DataInputStream(Tables.class.getResourceAsStream("/bin/tables.bin"));
			names = new String[3][];
			descriptions = new String[3][];
			params = new short[3][][];
			bonuses = new short[3][][];
			growth = new short[3][][];
			for (int t = 0; t < 3; t++) {
				int n = in.readShort();
				names[t] = new String[n];
				descriptions[t] = new String[n];
				// Every row has exactly seven params, in the order listed above.
				params[t] = new short[n][7];
				bonuses[t] = new short[n][];
				growth[t] = new short[n][];
				for (int i = 0; i < n; i++) {
					names[t][i] = in.readUTF();
					descriptions[t][i] = in.readUTF();
					for (int j = 0; j < 7; j++) {
						params[t][i][j] = in.readShort();
					}
					bonuses[t][i] = readStats(in);
					growth[t][i] = readStats(in);
				}
			}
			// This is the same array as names[0], not a copy, so a change to one shows in the
			// other.
			equipmentNames = names[0];
			// The count is a signed byte, so the file must hold 0 to 127 levels.
			int n = in.readByte();
			forgeRates = new short[n];
			forgeStones = new short[n];
			for (int i = 0; i < n; i++) {
				forgeRates[i] = in.readShort();
				forgeStones[i] = in.readShort();
			}
			n = in.readByte();
			shopRates = new short[n];
			// Per shop, [0] holds the item ids and [1] the equipment ids, in file order.
			shopIds = new short[n][2][];
			for (int i = 0; i < n; i++) {
				shopRates[i] = in.readShort();
				for (int m = 0; m < 2; m++) {
					// A count byte above 127 reads as negative and makes the array size invalid.
					shopIds[i][m] = new short[in.readByte()];
					for (int j = 0; j < shopIds[i][m].length; j++) {
						shopIds[i][m][j] = in.readShort();
					}
				}
			}
			in.close();
		} catch (IOException e) {
			// The error is only printed; fields read before the failure keep their values and the
			// rest stay as they were.
			e.printStackTrace();
		}
	}

	private static short[] readStats(DataInputStream in) throws IOException {
		// The array is indexed by stat number, so every stat in the file must be below 41; stats
		// not listed stay 0.
		short[] s = new short[41];
		for (int k = in.readByte(); k > 0; k--) {
			// If a stat is listed twice, the later value wins.
			int stat = in.readByte();
			s[stat] = in.readShort();
		}
		return s;
	}
}
