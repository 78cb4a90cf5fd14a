package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/** The saved game: one record in RMS. */
public class SaveStore {

	// the hero read back by load, for Hero.copyFrom
	public static Hero data;

	/**
	 * Any failure, a missing store included, counts as no save.
	 */
	public static boolean hasSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("EVIL_HUNTER2_GAME", false);
			boolean found = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return found;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Record `id` of store `name`: int map, int px, int py, shorts stats; equipment, items, skills
	 * (each short n + n pieces, a piece = shorts attrs + shorts values); shorts QuestTable vars,
	 * switches, states; short n + n of GameCanvas.savedData (UTF key, shorts). "shorts" = short n + n shorts.
	 * False when it could not be written.
	 */
	public static boolean save(String name, int id) {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Hero h = GameCanvas.player;
			out.writeInt(GameCanvas.mapIndex);
			out.writeInt(h.px);
			out.writeInt(h.py);
			writeShorts(out, h.stats);
			writeBag(out, h.equipment);
			writeBag(out, h.items);
			// load puts slot i into the skillSlots of a new Hero, so this count must fit that
			// array.
			out.writeShort(h.skillSlots.length);
			for (int i = 0; i < h.skillSlots.length; i++) {
				writeShorts(out, h.skillSlots[i].attrs);
				writeShorts(out, h.skillSlots[i].values);
			}
			writeShorts(out, QuestTable.vars);
			writeShorts(out, QuestTable.switches);
			writeShorts(out, QuestTable.states);
			out.writeShort(GameCanvas.savedData.size());
			for (Enumeration e = GameCanvas.savedData.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.writeUTF(key);
				writeShorts(out, (short[]) GameCanvas.savedData.get(key));
			}
			// The record is built in memory before the store opens, so a failure while writing
			// fields leaves the stored record unchanged.
			byte[] b = bytes.toByteArray();
			rs = RecordStore.openRecordStore(name, true);
			// Record ids start at 1: with fewer than id records the data is appended, otherwise
			// record id is overwritten.
			if (rs.getNumRecords() < id) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(id, b, 0, b.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(rs);
		}
	}

	/** Reads the save into data and GameCanvas.mapIndex; false when there is none. */
	public static boolean load(String name, int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			byte[] b = rs.getRecord(id);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			int map = in.readInt();
			Hero h = new Hero();
			h.px = in.readInt();
			h.py = in.readInt();
			readShorts(in, h.stats);
			readBag(in, h.equipment);
			readBag(in, h.items);
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				h.skillSlots[i] = readPiece(in);
			}
			readShorts(in, QuestTable.vars);
			readShorts(in, QuestTable.switches);
			readShorts(in, QuestTable.states);
			// Cleared first so no key from the game in memory survives the load.
			GameCanvas.savedData.clear();
			for (int n2 = in.readShort(); n2 > 0; n2--) {
				String key = in.readUTF();
				short[] actor = new short[in.readShort()];
				for (int i = 0; i < actor.length; i++) {
					actor[i] = in.readShort();
				}
				GameCanvas.savedData.put(key, actor);
			}
			// data and mapIndex change only after the whole record has been read.
			data = h;
			GameCanvas.mapIndex = map;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(rs);
		}
	}

	/** Closes a store that was opened, whatever happened after. */
	static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void writeShorts(DataOutputStream out, short[] s) throws IOException {
		out.writeShort(s.length);
		for (int i = 0; i < s.length; i++) {
			out.writeShort(s[i]);
		}
	}

	/**
	 * Fills s in place: fewer values leave the rest as they were, and more throw, which ends load
	 * with false.
	 */
	private static void readShorts(DataInputStream in, short[] s) throws IOException {
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			s[i] = in.readShort();
		}
	}

	/**
	 * Keys are not written; readBag rebuilds them from each piece's id.
	 */
	private static void writeBag(DataOutputStream out, Hashtable bag) throws IOException {
		out.writeShort(bag.size());
		for (Enumeration e = bag.elements(); e.hasMoreElements();) {
			Equipment piece = (Equipment) e.nextElement();
			writeShorts(out, piece.attrs);
			writeShorts(out, piece.values);
		}
	}

	/**
	 * Adds to bag keyed by the piece id; pieces sharing an id keep only the last one read.
	 */
	private static void readBag(DataInputStream in, Hashtable bag) throws IOException {
		for (int n = in.readShort(); n > 0; n--) {
			Equipment piece = readPiece(in);
			bag.put(String.valueOf(piece.getId()), piece);
		}
	}

	private static Equipment readPiece(DataInputStream in) throws IOException {
		Equipment piece = new Equipment();
		readShorts(in, piece.attrs);
		readShorts(in, piece.values);
		return piece;
	}
}
