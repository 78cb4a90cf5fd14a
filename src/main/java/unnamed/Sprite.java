package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the world. Position and velocity are 8.8 fixed point, the anchor at the feet (the lowest
 * pixel row of the body). testFlag/triggerEvent/clearFlag words: bit 31 set addresses the status bits
 * (1 facing left, 8 drawn, 0x10 and 4 kept across maps, 0x80 taken), bit 30 set the events (0x80000 first
 * frame after activation, 0x100000 hit or triggered, 0x10000 attack landed, 0x800000 struck, 0x400000),
 * a plain word the flags (the record's flags: 2 off, 4 always active, 0x10 kept, 0x40 back when out of
 * view; 8 asks for a reset).
 */
public class Sprite {

	/**
	 * Shared scratch boxes: every box call overwrites them, so a result must be used before the
	 * next such call on any actor.
	 */
	public static short[] box = new short[4];
	public static short[] box2 = new short[4];
	public static short[] hitBox = new short[4];
	public static short[] shapeBuffer = new short[4];
	public static short[] bounds = new short[4];
	private static short[] boxA = new short[4];
	private static short[] boxB = new short[4];
	/** The properties saved for an actor across maps: flags, action, direction, x, y. */
	public static byte[] saveTemplate = { 2, 3, 7, 8, 9 };
	public static int frameCounter;
	private static int spawnKind;

	public int px, py, vx, vy, accelX, accelY;
	public int state, action, subAction;
	public int flags, status, events;
	public short[] stats = new short[41];
	public int hurt, timer, frameCount;
	public int kind, actorId = -1, poolIndex = -1, zOrder, sceneOrder = -1, cameraMode, direction = 1;
	public boolean moving, waiting, onGround, blocked, hitCeiling;
	public boolean alerted, canAct = true, stunned, expired, dirty, animEnded;
	public boolean comboActive, cancelPending, dirLocked;
	public int homeX, homeY, minY, elapsed, argC, bonusTimer;
	public int grabMask, moveDelta, collisionFlags, barrierY, barrierX, animId;
	public Sprite grabTarget;
	public PositionedSprite input, attachment;
	public Rect healthBar = new Rect(0, 0, 28, 3);
	private boolean paused;
	private int effectTime;
	private int lastX, lastY;
	/** Terrain collision box from the first frame: left, top, right (bottom is the anchor). */
	private int colLeft = -6, colTop = -24, colRight = 6;
	private String floatText;
	private int floatTime, floatColor;

	public static Sprite load(DataInputStream in) throws java.io.IOException {
		Sprite s = new Sprite();
		s.kind = in.readShort();
		s.px = in.readShort() << 8;
		s.py = in.readShort() << 8;
		return s;
	}

	public void release() {
		input = null;
		attachment = null;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	// ------------------------------------------------------------------ world membership

	/** Fills the actor in from its record (actorId >= 0) or as the kind spawn asked for. */
	public boolean init(short slot, int id, boolean extra) {
		// A switched-off record (flags bit 2) is not filled in unless extra is set.
		if (id >= 0 && !extra && (ResourceHub.actorData[ResourceHub.actorOffsets[id] + 2] & 2) != 0) {
			return false;
		}
		poolIndex = slot;
		actorId = id;
		flags = 0;
		status = 8;
		events = 0;
		if (id >= 0) {
			int o = ResourceHub.actorOffsets[id];
			short[] d = ResourceHub.actorData;
			kind = d[o];
			// The mask keeps flags non-negative: a record value of -32768 becomes 0x8000.
			flags = d[o + 2] & 0xffff;
			action = d[o + 3];
			zOrder = d[o + 4];
			direction = d[o + 7] < 0 ? -1 : 1;
			px = d[o + 8] << 8;
			py = d[o + 9] << 8;
			// The record's 0x10 and 4 flags carry into status, where they mark the actor as kept
			// across maps.
			status |= flags & 0x14;
		} else {
			kind = spawnKind;
		}
		homeX = px;
		homeY = py;
		minY = py;
		vx = vy = accelX = accelY = 0;
		hurt = 0;
		state = 0;
		grabTarget = null;
		sceneOrder = -1;
		input = new PositionedSprite(kind < ResourceHub.animations.length ? ResourceHub.animations[kind] : null);
		Animation a = input.anim;
		// A box with equal left and right is empty; then the collision box stays as it was, the
		// defaults or what an earlier init set.
		if (a != null && a.boxes != null && a.boxes.length > 0 && a.boxes[0][0] != a.boxes[0][2]) {
			colLeft = a.boxes[0][0];
			colTop = a.boxes[0][1];
			colRight = a.boxes[0][2];
		}
		setFacing(direction);
		setAnimation(action);
		return true;
	}

	public void activate() {
		lastX = px;
		lastY = py;
		// lastX and lastY restart here so barriers does not pull the actor back to where it was
		// before.
		events |= 0x80000;
		status |= 8;
		checkGround();
	}

	public boolean deactivate() {
		poolIndex = -1;
		return true;
	}

	public void onDeactivated() {
		attachment = null;
	}

	/** setIdle(false) takes the actor out of the world; its record is switched off so it stays out. */
	public void setIdle(boolean idle) {
		if (idle) {
			return;
		}
		if (actorId >= 0 && ResourceHub.actorData != null) {
			// Entry 2 holds the record's flags; bit 2 is what init and findActor check to leave it
			// out.
			setProperty(actorId, (short) 2, lookupStat(2) | 2);
		}
		// The player is never taken out of the pool.
		if (poolIndex >= 0 && this != GameCanvas.player) {
			GameCanvas.deactivateActor(poolIndex);
		}
	}

	/** A new actor of sprite type kind at (x, y) (8.8), or null when the pool is full. */
	public static Sprite spawn(int kind, int x, int y, boolean left) {
		if (GameCanvas.freeActor < 0 || kind < 0) {
			return null;
		}
		// init reads spawnKind for an actor without a record, so it must be set before
		// activateActor.
		spawnKind = kind;
		GameCanvas.pendingClass = ResourceHub.kinds[kind];
		Sprite s = GameCanvas.activateActor(-1, true);
		if (s != null) {
			s.px = s.homeX = x;
			s.py = s.homeY = y;
			s.setFacing(left ? -1 : 1);
			s.activate();
		}
		return s;
	}

	/** The active actor with this id; activates it when asked and its record is on. */
	public static Sprite findActor(int id, boolean activate) {
		if (id < 0 || id >= ResourceHub.actorCount || GameCanvas.actorSlot == null) {
			return null;
		}
		int slot = GameCanvas.actorSlot[id];
		if (slot >= 0) {
			return GameCanvas.actors[slot];
		}
		if (activate && (ResourceHub.actorData[ResourceHub.actorOffsets[id] + 2] & 2) == 0) {
			Sprite s = GameCanvas.activateActor(id, false);
			if (s != null) {
				s.activate();
			}
			return s;
		}
		return null;
	}

	// ------------------------------------------------------------------ properties

	/** Entry id (0x4000|n: entry n) of the actor's record in ResourceHub.actorData. */
	public short lookupStat(int id) {
		if (actorId < 0 || ResourceHub.actorData == null) {
			return 0;
		}
		// The 0x4000 tag is masked off: 0x4002 and 2 read the same entry.
		return ResourceHub.actorData[ResourceHub.actorOffsets[actorId] + (id & 0x3fff)];
	}

	public static void setProperty(int actor, short id, int value) {
		ResourceHub.actorData[ResourceHub.actorOffsets[actor] + (id & 0x3fff)] = (short) value;
	}

	public byte[][] saveTable() {
		return null;
	}

	// ------------------------------------------------------------------ flags

	public boolean testFlag(int f) {
		// Bit 31 is tested first, so a word with both top bits addresses status. Example:
		// 0x80000001 tests status bit 1, facing left.
		if ((f & 0x80000000) != 0) {
			return (status & f & 0x7fffffff) != 0;
		}
		if ((f & 0x40000000) != 0) {
			return (events & f & 0x3fffffff) != 0;
		}
		return (flags & f) != 0;
	}

	public void triggerEvent(int f) {
		if ((f & 0x80000000) != 0) {
			status |= f & 0x7fffffff;
		} else if ((f & 0x40000000) != 0) {
			events |= f & 0x3fffffff;
		} else {
			flags |= f;
		}
		syncFacing(f);
	}

	private void syncFacing(int f) {
		// Runs only when the word includes status bit 1, so direction and the animation follow a
		// facing change made through the flags.
		if ((f & 0x80000001) == 0x80000001) {
			setFacing(facing());
		}
	}

	public void clearFlag(int f) {
		if ((f & 0x80000000) != 0) {
			status &= ~(f & 0x7fffffff);
		} else if ((f & 0x40000000) != 0) {
			events &= ~(f & 0x3fffffff);
		} else {
			flags &= ~f;
		}
		syncFacing(f);
	}

	public void clearResetFlag() {
		flags &= ~8;
	}

	// ------------------------------------------------------------------ state and animation

	public boolean checkState(int s) {
		state = s;
		frameCount = 0;
		return true;
	}

	public void clearState() {
		vx = vy = accelX = accelY = 0;
		hurt = 0;
		timer = 0;
		grabTarget = null;
		grabMask = 0;
		blocked = false;
		hitCeiling = false;
	}

	/** Puts the actor back to its first state (a reset asked for by flag 8). */
	public void reset() {
		flags &= ~8;
		vx = vy = accelX = accelY = 0;
		timer = 0;
	}

	public void clearPath() {
		homeX = px;
		homeY = py;
	}

	public void resetPatrol() {
		px = homeX;
		py = homeY;
		vx = vy = 0;
	}

	public void setAnimation(int a) {
		action = a;
		if (input != null) {
			input.setAction(a);
			impulse();
		}
	}

	public void showFrame(int n) {
		if (input != null) {
			input.setFrame(n);
		}
	}

	private void impulse() {
		// Step value 4 of the action is a vertical speed in pixels; nonzero sets vy (8.8) and
		// lifts the actor off the ground.
		int v = input.stepValue(4);
		if (v != 0) {
			vy = v << 8;
			onGround = false;
		}
	}

	public boolean isActionFrame() {
		return input != null && input.advanced && frameBox(2, boxA);
	}

	// ------------------------------------------------------------------ facing

	public int facing() {
		return testFlag(0x80000001) ? -1 : 1;
	}

	public void setFacing(int f) {
		if (f < 0) {
			status |= 1;
			direction = -1;
		} else {
			status &= ~1;
			direction = 1;
		}
		if (input != null) {
			input.setDirection(direction);
		}
	}

	public void setDirection(int d) {
		setFacing(d);
	}

	public void turnAround() {
		setFacing(-facing());
	}

	/** The facing for a script's direction argument: 0 right, 1 left, else as now. */
	public int facingFor(int d) {
		return d == 0 ? 1 : d == 1 ? -1 : facing();
	}

	// ------------------------------------------------------------------ boxes

	/** The current frame's box (type 1 body, 2 attack) relative to the anchor, mirrored when facing left. */
	private boolean frameBox(int type, short[] b) {
		short[] f = null;
		if (input != null && input.anim != null && input.anim.boxes != null && input.frame >= 0
				&& input.frame < input.anim.boxes.length) {
			f = input.anim.boxes[input.frame];
		}
		// A frame row holds the body box at 0..3 and the attack box at 4..7, each left, top,
		// right, bottom.
		int o = type == 2 ? 4 : 0;
		if (f == null || f[o] == f[o + 2]) {
			b[0] = b[1] = b[2] = b[3] = 0;
			return false;
		}
		// Mirroring swaps and negates the sides: a body from -6 to 10 becomes -10 to 6.
		if (facing() < 0) {
			b[0] = (short) -f[o + 2];
			b[2] = (short) -f[o];
		} else {
			b[0] = f[o];
			b[2] = f[o + 2];
		}
		b[1] = f[o + 1];
		b[3] = f[o + 3];
		return true;
	}

	/** The box in world pixels; an empty box (all at the anchor) when the frame has none. */
	public void fillBox(int type, short[] b) {
		boolean has = frameBox(type, b);
		int x = px >> 8;
		int y = py >> 8;
		if (!has) {
			// A zero-size box at the anchor can still overlap, since overlap counts shared edges;
			// callers needing a real box check frameBox first.
			b[0] = b[2] = (short) x;
			b[1] = b[3] = (short) y;
			return;
		}
		b[0] += x;
		b[2] += x;
		b[1] += y;
		b[3] += y;
	}

	public void restoreBox(int type, short[] b) {
		frameBox(type, b);
	}

	public void applyBox(short[] b, int dx, int dy) {
		b[0] += dx;
		b[2] += dx;
		b[1] += dy;
		b[3] += dy;
	}

	private static boolean overlap(short[] a, short[] b) {
		// Edges are inclusive: boxes that only touch count as overlapping.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	boolean bodiesMeet(Sprite other, int reach) {
		fillBox(1, boxA);
		other.fillBox(1, boxB);
		// reach widens the box sideways only.
		boxA[0] -= reach;
		boxA[2] += reach;
		return overlap(boxA, boxB);
	}

	public boolean isNear(Hero h) {
		return bodiesMeet(h, 0);
	}

	public boolean touches(Hero h) {
		return bodiesMeet(h, 0);
	}

	public boolean canReach(Sprite s) {
		return bodiesMeet(s, 4);
	}

	public boolean inRange(Hero h) {
		// 64 pixels each way, in 8.8 (16384).
		return Math.abs(h.px - px) < 64 << 8 && Math.abs(h.py - py) < 64 << 8;
	}

	/** Whether the hero is on the side this actor faces. */
	public boolean canSee(Hero h) {
		// Equal x counts as seen, whichever way the actor faces.
		return (h.px - px) * facing() >= 0;
	}

	/** Whether there is room h pixels above the actor's head on the screen (for the health bar). */
	public boolean isClear(int w, int h) {
		fillBox(1, boxA);
		// The screen is taken as 240 pixels wide; half of w must fit on each side of the anchor.
		return boxA[1] - Camera.y > h && (px >> 8) - Camera.x > w / 2 && Camera.x + 240 - (px >> 8) > w / 2;
	}

	// ------------------------------------------------------------------ terrain

	private static int tile(int x, int y) {
		return GameCanvas.mapData.layer.getTile(x >> 4, y >> 4);
	}

	public static boolean isSolid(int t) {
		// Tiles from 10 up are solid, except 17; floor also accepts 17 and 2, which moveY lands on
		// only from above.
		return t >= 10 && t != 17;
	}

	static boolean floor(int t) {
		return isSolid(t) || t == 17 || t == 2;
	}

	/** Moves by dx (8.8) unless a solid tile stops the collision box; blocked when it does. */
	public void moveX(int dx) {
		if (dx == 0 || GameCanvas.mapData == null) {
			return;
		}
		int nx = px + dx;
		// Tested at the leading edge of the collision box after the move.
		int edge = (nx >> 8) + (dx > 0 ? colRight : colLeft);
		int feet = py >> 8;
		// Samples every 16 pixels from just under the head down to the feet, the last sample
		// clamped to the feet so no tile row is skipped. Example: feet 100, colTop -24: y 77, 93,
		// 100.
		for (int y = feet + colTop + 1; ; y += 16) {
			if (y > feet) {
				y = feet;
			}
			if (isSolid(tile(edge, y))) {
				blocked = true;
				// Snaps flush to the tile. Example: moving right, edge 37, colRight 6: the tile
				// starts at 32, anchor 25, right edge 31. Moving left, colLeft -6: anchor 54, left
				// edge 48.
				int x = dx > 0 ? (edge & ~15) - colRight - 1 : (edge & ~15) + 16 - colLeft;
				// The snap only moves the actor along dx, never back against it.
				if ((x - (px >> 8)) * dx > 0) {
					px = x << 8;
				}
				return;
			}
			if (y == feet) {
				break;
			}
		}
		px = nx;
	}

	/** Moves by dy (8.8); lands on floors (on a one-way tile only from above), stops under ceilings. */
	public void moveY(int dy) {
		if (dy == 0 || GameCanvas.mapData == null) {
			return;
		}
		int ny = py + dy;
		int x0 = (px >> 8) + colLeft;
		int x1 = (px >> 8) + colRight;
		if (dy > 0) {
			int old = py >> 8;
			int feet = ny >> 8;
			// Every tile row the feet enter is checked, so a fall faster than 16 pixels a frame
			// cannot pass through a floor.
			for (int r = (old + 1) >> 4; r <= feet >> 4; r++) {
				for (int x = x0; ; x += 16) {
					if (x > x1) {
						x = x1;
					}
					int t = tile(x, r << 4);
					// A one-way tile holds only when the feet started above that row.
					if (isSolid(t) || (floor(t) && old < r << 4)) {
						// Feet on the last pixel above row r: r = 7 gives 111.
						py = ((r << 4) - 1) << 8;
						vy = 0;
						accelY = 0;
						onGround = true;
						return;
					}
					if (x == x1) {
						break;
					}
				}
			}
		} else {
			int head = (ny >> 8) + colTop;
			for (int x = x0; ; x += 16) {
				if (x > x1) {
					x = x1;
				}
				if (isSolid(tile(x, head))) {
					// The head is put at the top of the row below the ceiling. Example: head 35
					// (row 2), colTop -24: feet 72, head 48.
					py = (((head >> 4) + 1) * 16 - colTop) << 8;
					vy = 0;
					hitCeiling = true;
					return;
				}
				if (x == x1) {
					break;
				}
			}
		}
		py = ny;
	}

	/** onGround: a floor right under the feet. */
	public void checkGround() {
		if (GameCanvas.mapData == null) {
			return;
		}
		int below = (py >> 8) + 1;
		onGround = false;
		// Standing means the feet on the last pixel of a tile row (pixel 111 checks 112); anywhere
		// else the actor is in the air.
		if ((below & 15) != 0) {
			return;
		}
		int x0 = (px >> 8) + colLeft;
		int x1 = (px >> 8) + colRight;
		for (int x = x0; ; x += 16) {
			if (x > x1) {
				x = x1;
			}
			if (floor(tile(x, below))) {
				onGround = true;
				return;
			}
			if (x == x1) {
				return;
			}
		}
	}

	/** Falls with accelY while off the ground. */
	public void applyGravity() {
		checkGround();
		if (!onGround || vy < 0) {
			vy += accelY;
			// 3072 is 12 pixels per frame in 8.8.
			if (vy > 3072) {
				vy = 3072;
			}
			onGround = false;
			moveY(vy);
		} else {
			vy = 0;
			accelY = 0;
		}
	}

	/** The hero's motion: its velocity, gravity, the terrain, a platform it stands on, a locked camera. */
	public void applyPhysics() {
		hitCeiling = false;
		boolean riding = grabTarget != null && (grabMask & 2) != 0;
		// Moving upward lets go of the platform.
		if (riding && vy < 0) {
			grabTarget = null;
			grabMask = 0;
			riding = false;
		}
		moveX(vx);
		applyPush();
		if (Camera.locked) {
			// Keeps the anchor 8 pixels inside each edge of the 240-pixel view.
			px = Math.max((Camera.x + 8) << 8, Math.min(px, (Camera.x + 232) << 8));
		}
		if (riding) {
			grabTarget.fillBox(1, boxA);
			py = (boxA[1] - 1) << 8;
			vy = 0;
			accelY = 0;
			onGround = true;
			grabTarget.input.offsets[1] = (px - grabTarget.px) >> 8;
		} else if (state == 11) {
			onGround = false;
			moveY(vy);
		} else {
			checkGround();
			if (!onGround || vy < 0) {
				onGround = false;
				if (accelY == 0) {
					// With no gravity set, 256 is used: 1 pixel per frame per frame.
					accelY = 256;
				}
				vy += accelY;
				if (vy > 3072) {
					vy = 3072;
				}
				moveY(vy);
			} else {
				vy = 0;
				accelY = 0;
			}
		}
		// Sideways speed ends on the ground, except in state 6.
		if (onGround && state != 6) {
			vx = 0;
		}
		barriers();
		// Taken after barriers so the next frame compares with this frame's final position.
		lastX = px;
		lastY = py;
	}

	/** What a trigger area set in collisionFlags: 4/8 no way left/right, 0x4000000 no crossing x = barrierX, 0x2000000 y = barrierY. */
	private void barriers() {
		if (((collisionFlags & 4) != 0 && px < lastX) || ((collisionFlags & 8) != 0 && px > lastX)) {
			px = lastX;
		}
		int bx = barrierX << 8;
		// The xor is negative only when the old and new positions lie on different sides of the
		// line, that is, the move crossed it. Bit 0x8000000 blocks crossing either line.
		if ((collisionFlags & 0xc000000) != 0 && (lastX - bx ^ px - bx) < 0) {
			px = lastX;
		}
		int by = barrierY << 8;
		if ((collisionFlags & 0xa000000) != 0 && (lastY - by ^ py - by) < 0) {
			py = lastY;
			vy = 0;
		}
	}

	/** Pushes the hero out of the side of the object it holds. */
	public void applyPush() {
		if (grabTarget == null || (grabMask & 12) == 0) {
			return;
		}
		grabTarget.fillBox(1, boxA);
		if ((grabMask & 8) != 0) {
			// Mask 8 keeps the hero's right edge at the object's left side; 4 keeps its left edge
			// at the right side.
			px = Math.min(px, (boxA[0] - colRight) << 8);
		} else {
			px = Math.max(px, (boxA[2] - colLeft) << 8);
		}
	}

	/** Contact with other: 2 standing on its top, 8 touching its left side, 4 its right side; masked. */
	public int checkGrab(Sprite other, int mask) {
		other.fillBox(1, boxB);
		fillBox(1, boxA);
		// An object without a body box gives no contact.
		if (boxB[0] == boxB[2]) {
			return 0;
		}
		int feet = py >> 8;
		int m = 0;
		if (boxA[2] >= boxB[0] && boxA[0] <= boxB[2]) {
			// Standing needs no upward speed and the feet from 2 pixels above to 12 below the top.
			if (vy >= 0 && feet >= boxB[1] - 2 && feet <= boxB[1] + 12) {
				m = 2;
			} else if (boxA[3] > boxB[1] && boxA[1] < boxB[3]) {
				m = px < other.px ? 8 : 4;
			}
		}
		// Only the masked contact is acted on; standing snaps onto the top.
		m &= mask;
		if ((m & 2) != 0) {
			py = (boxB[1] - 1) << 8;
			vy = 0;
			onGround = true;
			other.input.offsets[1] = (px - other.px) >> 8;
		}
		return m;
	}

	public void stopMoving() {
		vx = 0;
		accelX = 0;
	}

	public int scaleForce(int f) {
		// Integer division: 256 becomes 85.
		return Analytics.slowMotion ? f / 3 : f;
	}

	public int getSpeed() {
		return 1;
	}

	/** A platform's own motion, through everything. */
	public void stepMotion() {
		px += vx;
		py += vy;
	}

	public void applyMove() {
		px += vx;
		py += vy;
	}

	/** Motion of a dropped or thrown object; animEnded when it lands, or when a still one's action ends. */
	public void moveDropped() {
		animEnded = false;
		if (vx != 0 || vy != 0) {
			px += vx;
			// Gravity here is a fixed 1 pixel per frame per frame without a cap, and the sideways
			// move ignores walls.
			vy += 256;
			onGround = false;
			moveY(vy);
			if (onGround) {
				vx = 0;
				animEnded = true;
			}
		} else {
			animEnded = input != null && input.isPressed(4);
		}
	}

	// ------------------------------------------------------------------ the frame

	public void onUpdate() {
	}

	/** One frame: the hook, timers, the animation and the movement its steps carry. */
	public boolean update() {
		if (paused || input == null) {
			return false;
		}
		onUpdate();
		if (this == GameCanvas.player) {
			// Advanced only by the player's update; shakeCamera uses its parity.
			frameCounter++;
		}
		frameCount++;
		if (hurt > 0) {
			hurt--;
		}
		// The end of any effect clears both stun and bind.
		if (effectTime > 0 && --effectTime == 0) {
			stunned = false;
			canAct = true;
		}
		blocked = false;
		input.update();
		if (input.advanced) {
			impulse();
		}
		int dx = input.stepValue(2);
		// The step counts forward pixels: its sign follows the facing, then it becomes 8.8.
		moveDelta = dx * facing() << 8;
		if (dx != 0) {
			moveX(moveDelta);
		}
		int dy = input.stepValue(3);
		if (dy != 0) {
			moveY(dy << 8);
		}
		// An enemy with an attack stat hurts the hero through its attack box; a dead one still
		// does unless enemyFlags bit 1 is set.
		if (this != GameCanvas.player && stats[4] > 0 && (stats[0] > 0 || (ResourceHub.enemyFlags[kind] & 1) == 0)) {
			Hero h = GameCanvas.player;
			if (frameBox(2, boxA)) {
				fillBox(2, boxA);
				h.fillBox(1, boxB);
				if (overlap(boxA, boxB)) {
					// At least 1 damage: attack 10 against defence 15 still deals 1.
					h.takeDamage(Math.max(1, stats[4] - h.stats[5]));
				}
			}
		}
		// Spawned actors without a record expire after 120 updated frames.
		if (actorId < 0 && frameCount > 120) {
			expired = true;
		}
		return true;
	}

	public boolean updateAi() {
		return poolIndex >= 0;
	}

	public void updateState() {
	}

	/** A scene step: the records of ResourceHub.sceneData for this step and actor (step, order, action, x, y). */
	public void updateScene() {
		short[] d = ResourceHub.sceneData[GameCanvas.activeScene];
		// A trailing partial record is ignored; a negative action or x leaves that part as it is.
		for (int i = 0; i + 4 < d.length; i += 5) {
			if (d[i] == GameCanvas.sceneStep && d[i + 1] == sceneOrder) {
				if (d[i + 2] >= 0) {
					setAnimation(d[i + 2]);
				}
				if (d[i + 3] >= 0) {
					px = d[i + 3] << 8;
					py = d[i + 4] << 8;
				}
			}
		}
	}

	/** A scripted walk: moving ends when the walk action has run out. */
	public void updateMove() {
		if (input == null || input.isPressed(4)) {
			moving = false;
		}
	}

	/** A scripted wait: the actor plays its action in place (nothing else updates it) until it has run out. */
	public void updateWait() {
		if (input != null) {
			input.update();
		}
		if (input == null || input.isPressed(4)) {
			waiting = false;
		}
	}

	public void resetScene() {
		sceneOrder = -1;
		cameraMode = 0;
	}

	// ------------------------------------------------------------------ combat

	/** Damage taken unless invulnerable; true when it hit. */
	public boolean takeDamage(int damage) {
		// No damage while hurt counts down or once hp is 0.
		if (hurt > 0 || stats[0] <= 0) {
			return false;
		}
		stats[0] = (short) Math.max(0, stats[0] - damage);
		triggerEvent(0x40100000);
		showFloatText(-damage, "-" + damage, (byte) 0);
		return true;
	}

	/** Struck by the hero's attack: damage past defence, a short invulnerability, the hurt action. */
	public void onHitBy(Hero h) {
		int damage = Math.max(1, h.stats[4] - stats[5]);
		stats[0] = (short) Math.max(0, stats[0] - damage);
		hurt = 6;
		triggerEvent(0x40100000);
		showFloatText(-damage, "-" + damage, (byte) 0);
		if (stats[0] > 0) {
			setAnimation(h.state == 2 || h.action == 20 || h.action == 23 || h.action == 26 ? 2 : DialogBox.randomRange(0, 1));
		} else if (stats[36] > 0) {
			h.stats[35] += stats[36];
			h.recalcStats();
		}
	}

	/** A weapon's special effect (type 0 stun, 1 drain a tenth, 2 bind) with chance in 1/10000, for frames. */
	public boolean tryEffect(int type, int chance, short frames) {
		if (DialogBox.randomRange(1, 10000) > chance || stats[0] <= 0) {
			return false;
		}
		if (type == 0) {
			stunned = true;
		} else if (type == 1) {
			// A tenth rounded down: under 10 hp nothing is drained.
			stats[0] -= stats[0] / 10;
		} else {
			canAct = false;
		}
		// Lasts at least 20 frames.
		effectTime = Math.max(frames, 20);
		return true;
	}

	public boolean canAttack() {
		return stats[0] > 0 && state != 5;
	}

	/** Whether this actor's attack box meets other's body. */
	public boolean canHit(Sprite other) {
		if (!frameBox(2, boxA)) {
			return false;
		}
		fillBox(2, boxA);
		other.fillBox(1, boxB);
		return overlap(boxA, boxB);
	}

	public void startShake() {
		Camera.shakeOn = true;
		Camera.shakeAmount = 2;
		Camera.shakeTime = 3;
	}

	public void shakeCamera(int amount) {
		Camera.shakeX = (frameCounter & 1) == 0 ? amount : -amount;
		if (--Camera.shakeTime <= 0) {
			Camera.shakeOn = false;
		}
	}

	public boolean isHitStunned() {
		return testFlag(0x40100000) && stats[0] > 0;
	}

	// ------------------------------------------------------------------ the hero's numbers

	/** Adds level's base numbers (hp, mp, attack, defence, exp to the next level) and fills hp and mp. */
	public void applyLevel(int level) {
		stats[19] = (short) level;
		// Level 3 adds hp 140, mp 70, attack 14, defence 3 and sets 300 to the next level.
		stats[1] += 80 + level * 20;
		stats[3] += 40 + level * 10;
		stats[4] += 8 + level * 2;
		stats[5] += level;
		stats[15] = (short) (level * 100);
		stats[0] = stats[1];
		stats[2] = stats[3];
	}

	/** Keeps hp and mp under their maxima; a level up when the experience is full. */
	public void recalcStats() {
		if (stats[15] > 0 && stats[35] >= stats[15]) {
			stats[35] -= stats[15];
			// The current level's share is taken off before the next is added, so bonuses do not
			// pile up; level 3 to 4 nets hp +20. One level per call at most.
			stats[1] -= 80 + stats[19] * 20;
			stats[3] -= 40 + stats[19] * 10;
			stats[4] -= 8 + stats[19] * 2;
			stats[5] -= stats[19];
			applyLevel(stats[19] + 1);
			showFloatText(0, "LEVEL UP", (byte) 1);
		}
		stats[0] = (short) Math.min(stats[0], stats[1]);
		stats[2] = (short) Math.min(stats[2], stats[3]);
	}

	// ------------------------------------------------------------------ camera and place

	public void followCamera() {
		Camera.targetX = px >> 8;
		// The camera aims 48 pixels above the feet.
		Camera.targetY = (py >> 8) - 48;
	}

	public void placeAt(int x, int y) {
		// lastX and lastY too, so barriers does not pull the actor back.
		px = homeX = lastX = x << 8;
		py = homeY = lastY = y << 8;
		vx = vy = 0;
		grabTarget = null;
		checkGround();
	}

	// ------------------------------------------------------------------ drawing

	public void paint(Graphics g) {
		if (input == null) {
			return;
		}
		// The attachment is drawn before the body, so the body covers it; drawAt takes screen
		// coordinates, input world ones.
		drawAt(g, (px >> 8) - Camera.x, (py >> 8) - Camera.y);
		input.setPosition(px >> 8, py >> 8);
		input.paintScrolled(g, null);
		drawOverlay(g);
		drawBars(g);
	}

	/** Draws the attachment (a carried effect) at screen (x, y). */
	public void drawAt(Graphics g, int x, int y) {
		if (attachment != null) {
			attachment.setPosition(x, y);
			attachment.paintSprite(g);
			attachment.update();
		}
	}

	public void showFloatText(int value, String text, byte style) {
		floatText = text;
		floatTime = 15;
		floatColor = style == 1 ? 0xffff40 : value < 0 ? 0xff4040 : 0xffffff;
	}

	/** The float text rising over the actor. */
	public void drawOverlay(Graphics g) {
		if (floatTime <= 0) {
			return;
		}
		floatTime--;
		fillBox(1, boxA);
		int x = (px >> 8) - Camera.x;
		// Rises a pixel a frame: from 4 pixels above the body top on the first frame to 18 on the
		// last.
		int y = boxA[1] - Camera.y - 18 + floatTime;
		g.setFont(FontHub.plain);
		g.setColor(0);
		// A black copy one pixel down and right gives the text a shadow.
		g.drawString(floatText, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(floatColor);
		g.drawString(floatText, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawBars(Graphics g) {
		if (!healthBar.visible) {
			return;
		}
		fillBox(1, boxA);
		// Flipped puts the bar 3 pixels under the body, otherwise 3 above it.
		healthBar.draw(g, (px >> 8) - Camera.x, (healthBar.flipped ? boxA[3] + 3 : boxA[1] - 3) - Camera.y);
	}
}
