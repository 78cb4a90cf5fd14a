package unnamed;

/**
 * Keys as bit masks. The canvas keeps the held keys in keyBits and reports every change through
 * update(); a press is seen by isPressed() once, in the frame after it happened (tick() starts a frame).
 * The frame's presses are what every update of that frame reads, whatever it clears for the next.
 */
public class KeyInput {

	public static int keyBits;
	private static int seen;
	private static int pending;
	private static int pressed;

	public static int keyToMask(int code) {
		switch (code) {
		case -1: case 1: case '2':
			return 1;
		case -2: case 2: case '8':
			return 2;
		case -3: case 3: case '4':
			return 4;
		case -4: case 4: case '6':
			return 8;
		case -5: case 5: case '5':
			return 16384;
		case -6: case 6:
			return 4096;
		case -7: case 7:
			return 8192;
		case '1':
			return 32;
		case '3':
			return 64;
		case '9':
			return 16;
		case '*':
			return 256;
		case '0':
			return 512;
		case '#':
			return 2048;
		default:
			return 0;
		}
	}

	public static void update(int bits) {
		pending |= bits & ~seen;
		seen = bits;
	}

	public static void tick() {
		pressed = pending;
		pending = 0;
	}

	/** A press of one of the keys in mask this frame (or a key the game set in keyBits itself). */
	public static boolean isPressed(int mask) {
		return ((pressed | (keyBits & ~seen)) & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (keyBits & mask) != 0;
	}

	public static boolean anyKeyPressed() {
		return pressed != 0;
	}

	/** Forgets the held keys and the presses not yet seen; this frame's presses stay readable to its end. */
	public static void clear() {
		keyBits = 0;
		seen = 0;
		pending = 0;
	}
}
