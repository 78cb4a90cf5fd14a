package unnamed;

import javax.microedition.rms.RecordStore;

public class SettingsStore {

	/** Reads the settings record EVIL_HUNTER2_CONFIG, where there is one. */
	public static Settings load() {
		Settings settings = new Settings();
		try {
			RecordStore rs = RecordStore.openRecordStore("EVIL_HUNTER2_CONFIG", false);
			byte[] data = rs.getRecord(1);
			Settings.debugMode = data != null && data.length > 0 && data[0] != 0;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return settings;
	}
}
