/*
 * Exit with a game list shows the list screen, where left soft asks for the chosen game's link,
 * the visit is stored in the klRMS-moregame record store, and right soft then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MoreGamesTest {

	@Test
	public void exitShowsTheGameListWhoseLinkIsAskedForThenQuits() throws Exception {
		GameHarness.toMenu();
		GameHarness.choose(5);
		assertEquals(25, GameCanvas.state);
		GameHarness.press(-2);
		assertEquals(1, GameListScreen.selectedIndex);
		GameHarness.press(-6);
		GameHarness.waitFor(() -> GameHarness.requestedUrls.contains(GameListScreen.pageLinks[1]), 2000);
		RecordStore rs = RecordStore.openRecordStore("klRMS-moregame", false);
		assertEquals("the visit is remembered", 1, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		GameHarness.press(-7);
		// Once the loop has stopped, GameHarness.frames returns at once, so any later test sees no
		// more frames.
		GameHarness.waitFor(() -> !GameCanvas.running, 2000);
		assertFalse(GameCanvas.running);
	}
}
