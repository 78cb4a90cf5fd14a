package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The music player: the MIDI tracks of /bin/s.bin, played through MMAPI while music is enabled. */
public class ShopMenu {

	public static boolean enabled;
	private static byte[][] tracks;
	private static int track = -1;
	private static Player player;

	/** s.bin: per track an int length and that many bytes of a MIDI file. */
	public static void load(String path, byte count) {
		tracks = new byte[count][];
		try {
			DataInputStream in = new DataInputStream(ShopMenu.class.getResourceAsStream(path));
			// A read failure leaves the later tracks null, and play skips those.
			for (int i = 0; i < count; i++) {
				tracks[i] = new byte[in.readInt()];
				in.readFully(tracks[i]);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Makes track the current one and plays it, loop times (-1: for ever), if music is on. */
	public static void play(int newTrack, int loop) {
		// Only one Player is open at a time: the old one is closed first.
		stop();
		// Kept even when nothing plays, so currentTrack reports the requested track while music is
		// off.
		track = newTrack;
		if (!enabled || newTrack < 0 || tracks == null || tracks[newTrack] == null) {
			return;
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(tracks[newTrack]), "audio/midi");
			player.realize();
			player.setLoopCount(loop);
			player.start();
		} catch (Exception e) {
			// no sound device: the game goes on in silence
			stop();
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static int currentTrack() {
		return track;
	}
}
