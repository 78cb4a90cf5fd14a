/*
 * Reads one byte from RMS: a non-zero first byte of record 1 turns on the static
 * Settings.debugMode, and a missing store or record leaves it unchanged.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SettingsStore {

	/** Reads the settings record EVIL_HUNTER2_CONFIG, where there is one. */
	public static Settings load() {
		Settings settings = new Settings();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("EVIL_HUNTER2_CONFIG", false);
			byte[] data = rs.getRecord(1);
			// A null or empty record sets debugMode to false.
			Settings.debugMode = data != null && data.length > 0 && data[0] != 0;
		} catch (Exception e) {
		} finally {
			SaveStore.close(rs);
		}
		return settings;
	}
}
