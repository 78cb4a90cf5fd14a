package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The game's tables: sprite types, animations, text styles, choices, and the current map's actors and scenes. */
public class ResourceHub {

	private static ResourceHub instance;

	/** Per sprite type: class id (2 Npc; 7-11 Guard; 3,4,5,18,19,23,36,39,40,48,50-55 Patroller; 1 hero). */
	public static byte[] kinds;
	/** Per sprite type: 1 an enemy the hero's attacks hit. */
	public static byte[] enemyFlags;
	public static int spriteCount;
	public static int animationCount;
	public static Animation[] animations;
	public static Animation[] animationImages;
	public static Animation[] menuAnimations;
	public static Animation[] menuImages;
	public static short portraitAnimation;
	public static short iconAnimation;
	/** Per style: colour index, font (0 plain, 1 bold, 2 large). */
	public static short[][] textStyles;

	public static String[] choiceTexts;
	public static short[][] choiceSigns;
	public static String[][] choiceOptions;
	public static short[][][] choiceColors;
	public static int[] choiceResults;

	/** The map's actor records, one after another; actorOffsets[id] is where actor id's starts. */
	public static short[] actorData;
	public static int[] actorOffsets;
	public static int actorCount;

	public static int sceneCount;
	public static short[] sceneLengths;
	public static short[] sceneActorCounts;
	public static short[][] sceneActors;
	/** Per scene: records of 5 (step, actor order, action or -1, x or -1, y). */
	public static short[][] sceneData;

	public static ResourceHub getInstance() {
		if (instance == null) {
			instance = new ResourceHub();
		}
		return instance;
	}

	public void reset() {
		actorData = null;
		actorOffsets = null;
		actorCount = 0;
		sceneCount = 0;
		sceneLengths = null;
		sceneActorCounts = null;
		sceneActors = null;
		sceneData = null;
	}

	/** The whole resource, read into memory so that skip and read always take what they ask for. */
	static InputStream stream(String name) throws IOException {
		// getResourceAsStream gives null for a missing resource, so the read below throws and the
		// loaders' catch prints it.
		InputStream in = ResourceHub.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		// Copied whole so that DataInputStream.skip and skipBytes always move the full count.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static DataInputStream open(String name) throws IOException {
		return new DataInputStream(stream(name));
	}

	/**
	 * /bin/common.bin: short typeCount, byte kinds[typeCount], byte enemyFlags[typeCount]; short animationCount,
	 * short imageCount, short menuAnimationCount, short menuImageCount; short spriteCount;
	 * short portraitAnimation, short iconAnimation.
	 */
	public void loadCommon() {
		try {
			DataInputStream in = open("/bin/common.bin");
			// Must run before MapLoader.loadLevel, which needs spriteCount and sprites.
			int n = in.readShort();
			kinds = new byte[n];
			enemyFlags = new byte[n];
			in.readFully(kinds);
			in.readFully(enemyFlags);
			animationCount = in.readShort();
			// These arrays are created with every entry null.
			animations = new Animation[animationCount];
			animationImages = new Animation[in.readShort()];
			menuAnimations = new Animation[in.readShort()];
			menuImages = new Animation[in.readShort()];
			spriteCount = in.readShort();
			MapLoader.sprites = new Sprite[spriteCount];
			portraitAnimation = in.readShort();
			iconAnimation = in.readShort();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * /bin/config.bin: short styleCount, per style short colour, short font; short choiceCount, per choice:
	 * UTF text, short signCount, shorts (3 a sign: position, kind, value), byte optionCount, per option
	 * UTF text, short colourCount, shorts.
	 */
	public void loadConfig() {
		try {
			DataInputStream in = open("/bin/config.bin");
			textStyles = new short[in.readShort()][2];
			for (int i = 0; i < textStyles.length; i++) {
				textStyles[i][0] = in.readShort();
				textStyles[i][1] = in.readShort();
			}
			int n = in.readShort();
			choiceTexts = new String[n];
			choiceSigns = new short[n][];
			choiceOptions = new String[n][];
			choiceColors = new short[n][][];
			// Every result starts at 0. Command 3 tests these values.
			choiceResults = new int[n];
			for (int i = 0; i < n; i++) {
				choiceTexts[i] = in.readUTF();
				choiceSigns[i] = readShorts(in, in.readShort());
				// A signed byte, so at most 127 options.
				int m = in.readByte();
				choiceOptions[i] = new String[m];
				choiceColors[i] = new short[m][];
				for (int j = 0; j < m; j++) {
					choiceOptions[i][j] = in.readUTF();
					choiceColors[i][j] = readShorts(in, in.readShort());
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static short[] readShorts(DataInputStream in, int n) throws IOException {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			s[i] = in.readShort();
		}
		return s;
	}

	/**
	 * /bin/scenes.bin: byte mapCount, per map: int length, then short actorCount, per actor short length and
	 * the record (0 type, 2 flags, 3 action, 4 z order, 7 direction, 8 x, 9 y, 10-13 shape x0,y0,x1,y1 in
	 * pixels, 15 on: the type's parameters); short sceneCount, per scene: short length in steps, byte actor
	 * count, short actor ids, short record count, 5 shorts a record (see sceneData).
	 */
	public void loadScenes(int map) {
		try {
			DataInputStream in = open("/bin/scenes.bin");
			// The map count is not checked: map must be below it.
			in.readByte();
			for (int m = 0; m < map; m++) {
				in.skipBytes(in.readInt());
			}
			in.readInt();
			actorCount = in.readShort();
			actorOffsets = new int[actorCount];
			// Records are read first, then joined. Lengths 20, 18 and 25 give offsets 0, 20 and 38
			// and a total of 63.
			short[][] records = new short[actorCount][];
			int total = 0;
			for (int i = 0; i < actorCount; i++) {
				records[i] = readShorts(in, in.readShort());
				actorOffsets[i] = total;
				total += records[i].length;
			}
			actorData = new short[total];
			for (int i = 0; i < actorCount; i++) {
				System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
			}
			// Sized to this map's actors and replaced on each load.
			GameCanvas.actorSlot = new short[actorCount];
			GameCanvas.actorMasks = new long[actorCount];
			sceneCount = in.readShort();
			sceneLengths = new short[sceneCount];
			sceneActorCounts = new short[sceneCount];
			sceneActors = new short[sceneCount][];
			sceneData = new short[sceneCount][];
			for (int i = 0; i < sceneCount; i++) {
				sceneLengths[i] = in.readShort();
				sceneActorCounts[i] = in.readByte();
				sceneActors[i] = readShorts(in, sceneActorCounts[i]);
				// 5 shorts per record, so the count is multiplied by 5.
				sceneData[i] = readShorts(in, in.readShort() * 5);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
