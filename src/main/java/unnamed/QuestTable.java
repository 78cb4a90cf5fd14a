package unnamed;

public class QuestTable {

	public static short[] vars;
	public static byte[] varTypes;
	public static short[] switches;
	public static short[] states;
	public static String[] texts;
	public static short[][] textSigns;
	public static byte[] scriptData;
	public static short[][] scriptTables;
	public static boolean scriptActive;
	public static QuestTable current;
	public boolean finished;
	public static int waitCount;
	public static int moveCount;

	public static void init() {
		vars = new short[64];
		varTypes = new byte[64];
		switches = new short[64];
		states = new short[32];
	}

	public static void loadForMap(int map) {
	}

	public static void run() {
	}

	public static boolean waitDone() {
		return false;
	}

	public static boolean moveDone() {
		return false;
	}

	public static Sprite spriteFor(int index) {
		return null;
	}

	public static int[] activeQuests() {
		return new int[0];
	}
}
