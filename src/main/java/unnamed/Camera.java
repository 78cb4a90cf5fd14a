package unnamed;

/** The view: top left (x, y) in pixels, kept inside the map and, while locked, inside the lock area. */
public class Camera {

	public static int x, y;
	public static short[] viewRect = new short[4];
	public static Sprite target;
	public static int targetX, targetY;
	public static boolean locked;
	public static short[] lockArea = new short[4];
	public static boolean shakeOn;
	public static int shakeAmount;
	static int shakeX, shakeTime;

	/** Moves the view so that (targetX, targetY) is at its centre: at once, or a third of the way when smooth. */
	public static void follow(boolean smooth) {
		// 120 and 160 are half the 240x320 view, so the target lands at its centre.
		int nx = targetX - 120;
		int ny = targetY - 160;
		if (smooth) {
			// A third of the gap per call: from x 0 toward 90 it goes 30, 50, 63. A gap under 3
			// divides to 0, so the view can stop up to 2 pixels short.
			nx = x + (nx - x) / 3;
			ny = y + (ny - y) / 3;
		}
		place(nx, ny);
	}

	/** Centres the view on (cx, cy) and keeps it there (the target becomes that point). */
	public static void moveTo(int cx, int cy) {
		targetX = cx;
		targetY = cy;
		place(cx - 120, cy - 160);
	}

	private static void place(int nx, int ny) {
		if (locked) {
			nx = Math.max(lockArea[0], Math.min(nx, lockArea[2] - 240));
			// A lock area under 320 high leaves y bounded by the map alone.
			if (lockArea[3] - lockArea[1] >= 320) {
				ny = Math.max(lockArea[1], Math.min(ny, lockArea[3] - 320));
			}
		}
		// The map bounds come last, so they win over the lock area.
		if (GameCanvas.mapData != null) {
			MapLoader m = GameCanvas.mapData.layer;
			nx = Math.max(0, Math.min(nx, m.width - 240));
			ny = Math.max(0, Math.min(ny, m.height - 320));
		}
		// The shake offset is added after clamping and lasts one frame.
		x = nx + shakeX;
		y = ny;
		shakeX = 0;
		viewRect[0] = (short) x;
		viewRect[1] = (short) y;
		viewRect[2] = (short) (x + 240);
		viewRect[3] = (short) (y + 320);
	}
}
