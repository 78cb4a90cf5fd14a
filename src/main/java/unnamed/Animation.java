package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data (frames of image regions with their boxes, actions of timed steps) or, as an entry of an
 * image set, one image sheet.
 */
public class Animation {

	/** The image set that sprites draw from. */
	public static Animation[] bound;

	/** For an image sheet: the image. */
	public Image image;

	/** Per frame: parts of 7 (sheet, sx, sy, w, h, ox, oy), offsets from the anchor as facing right. */
	short[][] parts;
	/** Per frame: body box x0,y0,x1,y1 then attack box x0,y0,x1,y1 (x0 == x1: none). */
	short[][] boxes;
	/** Per action: loop flag, then steps of 5 (frame, ticks, dx, dy, vy). */
	short[][] actions;

	/**
	 * Filled only from a header with at least one map.
	 */
	private static int[][] mapAnims, mapResident;

	public static void bind(Animation[] images) {
		bound = images;
	}

	/**
	 * Reads animations out of a pack. Format:
	 * short imageCount, UTF name each (a png resource name);
	 * byte mapCount, per map: byte n, short animation ids[n]; byte r, short resident ids[r];
	 * short animationCount, per animation: int length, then
	 *   short frameCount, per frame: byte parts, 7 shorts a part, 8 shorts boxes;
	 *   short actionCount, per action: byte loop, byte steps, 5 shorts a step.
	 * The animations listed in ids that are not loaded yet are read with the sheets they use.
	 */
	public static void loadPack(String path, int[] ids, Animation[] anims, Animation[] images) {
		try {
			DataInputStream in = new DataInputStream(ResourceHub.stream(path));
			String[] names = readHeader(in);
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				// Each record carries its length, so unwanted ones are skipped without parsing.
				int len = in.readInt();
				// Animations already loaded are left as they are.
				if (contains(ids, i) && anims[i] == null) {
					anims[i] = read(in, names, images);
				} else {
					in.skipBytes(len);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[] readHeader(DataInputStream in) throws java.io.IOException {
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readUTF();
		}
		// The map count is read as a signed byte, so it allows at most 127 maps. Id counts are
		// masked and allow 255.
		int maps = in.readByte();
		int[][] a = new int[maps][];
		int[][] r = new int[maps][];
		for (int m = 0; m < maps; m++) {
			a[m] = readIds(in);
			r[m] = readIds(in);
		}
		// A pack with no maps keeps the tables read earlier.
		if (maps > 0) {
			mapAnims = a;
			mapResident = r;
		}
		return names;
	}

	private static int[] readIds(DataInputStream in) throws java.io.IOException {
		int[] ids = new int[in.readByte() & 0xff];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = in.readShort();
		}
		return ids;
	}

	private static Animation read(DataInputStream in, String[] names, Animation[] images) throws java.io.IOException {
		Animation a = new Animation();
		int n = in.readShort();
		a.parts = new short[n][];
		a.boxes = new short[n][8];
		for (int f = 0; f < n; f++) {
			// The part count is a signed byte, so a frame has at most 127 parts.
			short[] p = new short[in.readByte() * 7];
			for (int i = 0; i < p.length; i++) {
				p[i] = in.readShort();
			}
			for (int i = 0; i < p.length; i += 7) {
				// A sheet is loaded on the first part that uses it and is then shared through
				// images.
				if (images[p[i]] == null) {
					images[p[i]] = new Animation();
					images[p[i]].image = DialogBox.loadImage(names[p[i]]);
				}
			}
			a.parts[f] = p;
			for (int i = 0; i < 8; i++) {
				a.boxes[f][i] = in.readShort();
			}
		}
		n = in.readShort();
		a.actions = new short[n][];
		for (int i = 0; i < n; i++) {
			int loop = in.readByte();
			short[] s = new short[1 + in.readByte() * 5];
			// The loop flag takes slot 0, so step j starts at 1 + 5j.
			s[0] = (short) loop;
			for (int j = 1; j < s.length; j++) {
				s[j] = in.readShort();
			}
			a.actions[i] = s;
		}
		return a;
	}

	private static boolean contains(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	private static void loadHeader() {
		if (mapAnims == null) {
			try {
				DataInputStream in = new DataInputStream(ResourceHub.stream("/bin/animation.bin"));
				readHeader(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The animations a map uses. */
	public static int[] animIdsForMap(int map) {
		loadHeader();
		return mapAnims[map];
	}

	/** The animations that stay loaded when the game leaves the map (hero, effects, icons, portraits). */
	public static int[] residentIdsForMap(int map) {
		loadHeader();
		return mapResident[map];
	}

	/** Keeps only the animations listed in keep loaded, and only the sheets they draw from. */
	public static void keepOnly(int[] keep, Animation[] anims, Animation[] images) {
		// Marking runs before releasing, so a sheet also used by a dropped animation survives if a
		// kept one draws from it.
		boolean[] used = new boolean[images.length];
		for (int i = 0; i < anims.length; i++) {
			if (anims[i] == null) {
				continue;
			}
			if (!contains(keep, i)) {
				anims[i].release();
				anims[i] = null;
				continue;
			}
			for (int f = 0; f < anims[i].parts.length; f++) {
				for (int p = 0; p < anims[i].parts[f].length; p += 7) {
					// Slot 0 of each part is its sheet index.
					used[anims[i].parts[f][p]] = true;
				}
			}
		}
		for (int i = 0; i < images.length; i++) {
			if (!used[i] && images[i] != null) {
				images[i].release();
				images[i] = null;
			}
		}
	}

	public void release() {
		image = null;
		parts = null;
		boxes = null;
		actions = null;
	}

	int frameCount() {
		return parts == null ? 0 : parts.length;
	}

	/** Draws frame f with its anchor at (x, y), mirrored when flip, from the sheets in images. */
	void drawFrame(Graphics g, Animation[] images, int f, int x, int y, boolean flip, int transform) {
		if (parts == null || f < 0 || f >= parts.length || images == null) {
			return;
		}
		short[] p = parts[f];
		for (int i = 0; i < p.length; i += 7) {
			Animation sheet = images[p[i]];
			if (sheet == null || sheet.image == null) {
				continue;
			}
			int w = p[i + 3];
			// Mirroring reflects the part about the anchor. With anchor 100, ox 10 and w 20, the
			// part starts at 110, or at 70 when flipped.
			int dx = flip ? x - p[i + 5] - w : x + p[i + 5];
			// A transform of 0 or more overrides. Otherwise 2 is Sprite.TRANS_MIRROR when flipped
			// and 0 is none.
			g.drawRegion(sheet.image, p[i + 1], p[i + 2], w, p[i + 4], transform >= 0 ? transform : (flip ? 2 : 0), dx,
					y + p[i + 6], Graphics.TOP | Graphics.LEFT);
		}
	}
}
