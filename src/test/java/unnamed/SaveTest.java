/*
 * Checks saving and loading through the record store: continue with no save, a new game that is
 * saved at once, a saved game restored on its map with its gold, place and kept actors, an actor
 * kept across a map change, and a new game over a save that asks before deleting the stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

	private static List<String> stores() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, so this turns that case into an
		// empty list.
		return names == null ? Arrays.<String>asList() : Arrays.asList(names);
	}

	@Test
	public void savedGameContinuesOnItsMapWithItsGoldAndPlace() {
		GameHarness.toMenu();
		GameHarness.choose(1);
		assertTrue("no save yet", GameCanvas.errorShown);
		GameHarness.press(-5);
		assertFalse(GameCanvas.errorShown);

		Hero hero = GameHarness.newGame();
		assertTrue("a new game is saved at once", SaveStore.hasSave());
		GameCanvas.changeMap(1, 80, 704, 1, false);
		GameHarness.waitFor(() -> GameCanvas.state == 4 && GameCanvas.mapIndex == 1, 20000);
		GameHarness.frames(10);
		hero.stats[14] = 1234;
		int x = hero.px, y = hero.py;
		int kept = GameCanvas.savedData.size();
		assertTrue("map 0's actors were kept when the map changed", kept > 0);
		// Saves here, then empties savedData, so the size compared after loading can only have
		// come from the save.
		SaveStore.save("EVIL_HUNTER2_GAME", 1);
		GameCanvas.savedData.clear();

		GameHarness.toMenu();
		GameHarness.choose(1);
		GameHarness.waitFor(() -> GameCanvas.state == 4, 20000);
		assertEquals(1, GameCanvas.mapIndex);
		assertEquals(1234, GameCanvas.player.stats[14]);
		assertEquals(x, GameCanvas.player.px);
		assertEquals(y, GameCanvas.player.py);
		assertEquals("and with the actors kept per map", kept, GameCanvas.savedData.size());
	}

	@Test
	public void aKeptActorOutOfViewLetsTheOthersOfItsMapBeRestored() {
		GameHarness.newGame();
		int id = CombatTest.record(2);
		Sprite.findActor(id, false).px = 180 << 8;
		GameCanvas.putSaved(0, 0, CombatTest.record(7), new short[5]); // the boss, far off the start's view
		GameCanvas.changeMap(1, 80, 704, 1, false);
		GameHarness.waitFor(() -> GameCanvas.state == 4 && GameCanvas.mapIndex == 1, 20000);
		GameCanvas.changeMap(0, 48, 335, 1, false);
		GameHarness.waitFor(() -> GameCanvas.state == 4 && GameCanvas.mapIndex == 0, 20000);
		// The Npc moved to 180 px before leaving map 0 must come back there even with the boss's
		// kept entry beside it.
		assertEquals("the Npc back where it was left", 180, Sprite.findActor(id, false).px >> 8);
	}

	@Test
	public void newGameOverASaveAsksThenDeletesTheRecords() throws Exception {
		GameHarness.newGame();
		// Creates a config store, so the test can see that confirming the new game deletes it.
		RecordStore.openRecordStore("EVIL_HUNTER2_CONFIG", true).closeRecordStore();
		GameHarness.toMenu();
		GameHarness.choose(0);
		assertTrue(GameCanvas.confirmDelete);
		GameHarness.press(-7);
		assertFalse("right soft keeps the save", GameCanvas.confirmDelete);
		assertEquals(2, GameCanvas.state);
		assertTrue(stores().contains("EVIL_HUNTER2_CONFIG"));

		GameHarness.choose(0);
		GameHarness.press(-6);
		GameHarness.waitFor(() -> GameCanvas.state == 4, 20000);
		assertFalse("the records went", stores().contains("EVIL_HUNTER2_CONFIG"));
		assertEquals(0, GameCanvas.mapIndex);
	}
}
