/*
 * Loads one map from a packed level file, keeps the loaded sprites in step with what that map
 * needs, and answers tile queries; TileMap draws the result. loadLevel reads the map's ground,
 * object and terrain layers, then two id lists picked by the map's own indexes, marking each
 * listed sprite id as needed. It compares that set with stateBits, releases sprites no longer
 * listed and loads the newly listed ones from the same stream. Terrain is queried through getTile,
 * which also leaves the tile's upper bits in lastTileFlags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLoader {

	// 单张地图的像素宽度
	public int width;
	public int height;
	/**
	 * Counted in tiles; width and height are these times scaleX and scaleY.
	 */
	public int columns;
	public int rows;

	public int layerCount=3;
	/**
	 * Indexed by sprite id. loadLevel fills entries but never creates the array, so it must exist
	 * before the first load.
	 */
	public static Sprite[] sprites;
	/**
	 * One bit per sprite id, 64 to a long, set while that sprite is loaded: id 70 is bit 6 of word
	 * 1.
	 */
	public static long[] stateBits;

	private MapLoader(){
	}

	private static MapLoader instance;

	/**
	 * Lazily creates the single shared loader; the constructor is private.
	 */
	public static MapLoader getInstance() {
		if (instance == null) {
			instance = new MapLoader();
		}
		return instance;
	}

	/**
	 * 加载地图数据
	 * @param map 地图索引号
	 */
	public void loadLevel(int map, String fileName) {
		int i;
		DataInputStream datas = null;
		try {
			// Created on the first load, or after reset(true) dropped it, with spriteCount/64+1
			// words: 130 sprites give 3.
			if (stateBits==null) {
				stateBits = new long[ResourceHub.spriteCount/64+1];
			}
			long[] newStateBits = new long[stateBits.length];
			long[] loadBits = new long[stateBits.length];
			long[] releaseBits = new long[stateBits.length];
			InputStream in = ResourceHub.stream(fileName);
			datas = new DataInputStream(in);
			// dataOffsetA is read only to move the stream past it.
			int arrayLength =datas.readByte();
			int[] dataOffsetA = new int[arrayLength+1];
			for (i=0;i<dataOffsetA.length;i++) {
				dataOffsetA[i] = datas.readInt();
			}
			byte b2 =datas.readByte();
			int[] dataOffsetB = new int[b2+1];
			for (i=0;i<dataOffsetB.length;i++) {
				dataOffsetB[i] = datas.readInt();
			}
			// The skip is relative to the end of the offset table, so dataOffsetB[map] is where
			// this map's record starts within the records.
			datas.skip(dataOffsetB[map]);
			columns = datas.readByte()&0xFF;
			rows = datas.readByte()&0xFF;
			scaleX=datas.readByte();
			scaleY=datas.readByte();
			width = columns*scaleX;
			height = rows*scaleY;
			byte indexA =datas.readByte();
			byte indexT=datas.readByte();
			groundLayer = new byte[columns*rows];
			datas.readFully(groundLayer);
			objectLayer = new byte[columns*rows];
			datas.readFully(objectLayer);
			terrainLayer = new byte[columns*rows];
			datas.readFully(terrainLayer);

			// fix id(arrange)
			remapTileIds();
			// Moves from the end of this map's record at dataOffsetB[map+1] to the end of all map
			// records at dataOffsetB[b2].
			datas.skip(dataOffsetB[b2] - dataOffsetB[map + 1]);
			int b3 = datas.readByte()&0xFF;
			int[] jumpingOffset1 = new int[b3+1];
			for (i=0;i<jumpingOffset1.length;i++) {
				jumpingOffset1[i] = datas.readInt();
			}
			// Both id-list sections are read the same way: a count, an offset table, a skip to the
			// entry the map names, then a skip to the section's end.
			datas.skip(jumpingOffset1[indexA]);
			count1 =datas.readByte();
			ids1 = new short[count1];
			lists1 = new short[count1][];
			for (i=0;i<count1;i++) {
				ids1[i] = datas.readShort();
				newStateBits[ids1[i]/64] |= 1L<<ids1[i]%64;
			}
			for (int i2=0;i2<count1;i2++) {
				short c2 =datas.readShort();
				lists1[i2] = new short[c2];
				for (int j2=0;j2<c2;j2++) {
					lists1[i2][j2] = datas.readShort();
				}
			}
			// The length byte counts pairs of bytes: 5 means 10 bytes.
			data1 = new byte[(datas.readByte()&0xFF)<<1];
			datas.readFully(data1);
			data2 = new byte[(datas.readByte()&0xFF)<<1];
			datas.readFully(data2);
			datas.skip(jumpingOffset1[b3] - jumpingOffset1[indexA + 1]);
			int b4=datas.readByte()&0xFF;
			int[] f1s = new int[b4+1];
			for (i=0;i<f1s.length;i++) {
				f1s[i] = datas.readInt();
			}
			datas.skip(f1s[indexT]);
			count2 =datas.readByte();
			ids2  = new short[count2];
			lists2  = new short[count2][];
			for (i=0;i<count2;i++) {
				ids2[i] = datas.readShort();
				newStateBits[ids2[i]/64] |= 1L<<ids2[i]%64;
			}
			for (i=0;i<count2;i++) {
				short c3=datas.readShort();
				lists2[i] = new short[c3];
				for (int c2=0;c2<c3;c2++) {
					lists2[i][c2] = datas.readShort();
				}
			}
			data3 = new byte[(datas.readByte()&0xFF)<<1];
			datas.readFully(data3);
			data4 = new byte[(datas.readByte()&0xFF)<<1];
			datas.readFully(data4);
			datas.skip(f1s[b4] - f1s[indexT + 1]);
			// Sprite i's record spans offsets[i] to offsets[i+1] in the stream that follows.
			int[] offsets = new int[ResourceHub.spriteCount+1];
			for (i=0;i<offsets.length;i++) {
				offsets[i] = datas.readInt();
			}

			// 过滤要释放和要加载的sprite
			for (i=0;i<newStateBits.length;i++) {
				// 获取要释放的sprite
				releaseBits[i] = (stateBits[i]^newStateBits[i])&stateBits[i];
				// 获取要加载的sprite
				loadBits[i] = (stateBits[i]^newStateBits[i])&newStateBits[i];
				// 将要加载的sprite添加到总状态中
				stateBits[i] = stateBits[i] | loadBits[i];
				// 将要释放的sprite从总状态中移除
				stateBits[i] = stateBits[i]&~releaseBits[i];
			}
			// 释放已用过的sprite
			for (i=0;i<ResourceHub.spriteCount;i++) {
				// Worked case: old state 0110 and needed 0011 give release 0100 and load 0001,
				// leaving state 0011; sprites in both sets keep their objects.
				if ((releaseBits[i/64]&1L<<i%64)!=0) {
					sprites[i].release();
				}
			}
			// 加载新的sprite
			for (i=0;i<ResourceHub.spriteCount;i++) {
				if ((loadBits[i/64]&1L<<i%64)!=0) {
					// Records lie in id order, so each one is either read by Sprite.load or
					// skipped by its length; that keeps the stream at the start of the next
					// record.
					sprites[i] = Sprite.load(datas);
					// A sprite loaded while the game is paused starts paused too.
					if (GameCanvas.pauseFlag) {
						sprites[i].setPaused(true);
					}
				}else{
					datas.skip(offsets[i+1] - offsets[i]);
				}
			}
		}catch(Exception e) {
			// An error stops the load where it happened; whatever was read by then stays in the
			// fields.
			e.printStackTrace();
		} finally {
			// 关闭IO流以释放资源
			try {
				if (datas != null) {
					datas.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// 将地形层中的原始图块编号重新映射
	public void remapTileIds() {
		// Only the changed ids matter: 20, 21, 22 become -122, -123, -124 (0x86, 0x85, 0x84),
		// which getTile reads as 6, 5, 4 with flag 0x80; 17, 18, 19 likewise read as 9, 8, 12; 10
		// and 12 swap; 15 becomes 1 and 14 becomes 17. The chains are else-if, so a tile already
		// changed in a chain is not changed again by that chain.
		for (int i=0;i<terrainLayer.length;i++) {
			if (terrainLayer[i] == 6) {
				terrainLayer[i] = 6;
			}else if (terrainLayer[i] == 5) {
				terrainLayer[i] = 5;
			}else if (terrainLayer[i] == 4) {
				terrainLayer[i] = 4;
			}else if (terrainLayer[i] == 20) {
				terrainLayer[i] = -122;
			}else if (terrainLayer[i] == 21) {
				terrainLayer[i] = -123;
			}else if (terrainLayer[i] == 22) {
				terrainLayer[i] = -124;
			}
			if (terrainLayer[i] == 9) {
				terrainLayer[i] = 9;
			}else if (terrainLayer[i] == 8) {
				terrainLayer[i] = 8;
			}else if (terrainLayer[i] == 17) {
				terrainLayer[i] = -119;
			}else if (terrainLayer[i] == 18) {
				terrainLayer[i] = -120;
			}else if (terrainLayer[i] == 10) {
				terrainLayer[i] = 12;
			}else if (terrainLayer[i] == 19) {
				terrainLayer[i] = -116;
			}else if (terrainLayer[i] == 0) {
				terrainLayer[i] = 0;
			}else if (terrainLayer[i] == 12) {
				terrainLayer[i] = 10;
			}else if (terrainLayer[i] == 15) {
				terrainLayer[i] = 1;
			}else if (terrainLayer[i] == 7) {
				terrainLayer[i] = 7;
			}else if (terrainLayer[i] == 14) {
				terrainLayer[i] = 17;
			}
		}
	}

	public byte[] groundLayer;
	public byte[] objectLayer;
	public byte[] terrainLayer;

	public byte count1;
	public short[] ids1;
	public short[][] lists1;
	public byte[] data1;
	public byte[] data2;
	public byte count2;
	public short[] ids2;
	public short[][] lists2;
	public byte[] data3;
	public byte[] data4;

	public static byte scaleX,scaleY;
	public static Image tileSheet;

	public void release(boolean releaseAll) {
		reset(releaseAll);
	}

	/**
	 * With isReset, every sprite is released and stateBits dropped, so the next loadLevel loads
	 * every listed sprite again.
	 */
	public void reset(boolean isReset) {
		columns = 0;
		rows = 0;
		groundLayer = null;
		objectLayer = null;
		terrainLayer = null;
		ids1 = null;
		data1 = null;
		data2 = null;
		count1 = 0;
		ids2 = null;
		data3 = null;
		data4 = null;
		count2 = 0;
		if (isReset) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i]!=null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
			stateBits = null;
		}
		System.gc();
	}

	/**
	 * Off the map it reports tile 15 once terrain is loaded, 0 before, and leaves lastTileFlags
	 * unchanged.
	 */
	public int getTile(int column, int row) {
		if (column < 0 || column >= columns || row < 0 || row >= rows) {
			return terrainLayer==null? 0 : 15;
		}
		int tile = terrainLayer[columns*row+column];
		// Sign-extended: a stored -122 gives flags 0x80 and tile 6.
		lastTileFlags = tile&0xf0;
		return tile&0x7f;
	}

	public static int lastTileFlags;

	/**
	 * Layers are 0 ground, 1 object, 2 terrain; false when the stored byte already equals id.
	 */
	public boolean setTile(int layer, int column, int row, int id) {
		int index = row*columns+column;
		int orig = 0;
		if (layer == 2) {
			orig = terrainLayer[index];
		}else if (layer == 0) {
			orig = groundLayer[index];
		}else if (layer == 1) {
			orig = objectLayer[index];
		}
		if (orig==id) {
			return false;
		}
		if (layer == 2) {
			terrainLayer[index] = (byte)id;
		}else if (layer == 0) {
			groundLayer[index] = (byte)id;
		}else if (layer == 1) {
			objectLayer[index] = (byte)id;
		}
		return true;
	}

}

/** The map view: draws the ground and object layers of the MapLoader it holds as layer, scrolled by the camera. */
class TileMap {

	/**
	 * The loader whose layers are drawn; paint reads columns, rows and both layers from it.
	 */
	public MapLoader layer;
	private int viewX, viewY;

	/**
	 * Drops the shared tile sheet so the next TileMap reloads it.
	 */
	public static void init() {
		MapLoader.tileSheet = null;
	}

	public TileMap(MapLoader loader) {
		layer = loader;
		if (MapLoader.tileSheet == null) {
			MapLoader.tileSheet = DialogBox.loadImage("tiles");
		}
	}

	/** Keeps the view position for the next paint. */
	public void update(int x, int y, boolean redraw) {
		viewX = x;
		viewY = y;
	}

	/** Sky, then for each cell in view its ground and object tiles (id n: cell n-1 of the 16x16 tile sheet). */
	public void paint(Graphics g, int x, int y) {
		viewX = x;
		viewY = y;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x6088c0);
		g.fillRect(0, 0, 240, 320);
		Image img = MapLoader.tileSheet;
		if (img == null || layer.groundLayer == null) {
			return;
		}
		// Cells per sheet row: a 128-pixel sheet has 8, so tile id 10 draws cell 9 from (16, 16).
		int per = img.getWidth() / 16;
		int c0 = Math.max(0, x >> 4);
		int r0 = Math.max(0, y >> 4);
		// Only cells touching the 240x320 view are drawn: x 100 covers columns 6 to 21.
		int c1 = Math.min(layer.columns - 1, (x + 239) >> 4);
		int r1 = Math.min(layer.rows - 1, (y + 319) >> 4);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int i = r * layer.columns + c;
				for (int l = 0; l < 2; l++) {
					// Ground is drawn first so object tiles cover it; id 0 draws nothing.
					int t = (l == 0 ? layer.groundLayer[i] : layer.objectLayer[i]) & 0xff;
					if (t > 0) {
						t--;
						g.drawRegion(img, (t % per) << 4, (t / per) << 4, 16, 16, 0, (c << 4) - x, (r << 4) - y,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
}
