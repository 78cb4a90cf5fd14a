/*
 * Starts a new game from the main menu and checks map 0's music track, a walk right until a wall
 * stops the hero, and a jump that comes back to its starting height. Positions are fixed point
 * with 8 fraction bits, so a smaller py is higher on screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameLoadsMap0WhereTheHeroWalksToAWallJumpsAndLands() {
		GameHarness.toMenu();
		GameHarness.press(-5);
		// A second fire answers the delete-the-save question that shows when a save already
		// exists.
		if (GameCanvas.confirmDelete) {
			GameHarness.press(-5);
		}
		GameHarness.waitFor(() -> GameCanvas.state == 4, 20000);
		assertEquals(0, GameCanvas.mapIndex);
		// the loader saves the new game and only then picks the map's track
		GameHarness.waitFor(() -> ShopMenu.currentTrack() != 0, 5000);
		assertEquals("map 0 plays track 1", 1, ShopMenu.currentTrack());
		Hero hero = GameCanvas.player;
		GameHarness.frames(2);
		assertTrue("the hero starts on the ground", hero.onGround);

		int x = hero.px;
		GameHarness.hold(-4, 10);
		assertTrue("right moves the hero right", hero.px > x);
		GameHarness.hold(-4, 60);
		int stop = hero.px;
		// After 70 frames of walking the hero is at the wall, so eight more frames held right must
		// leave px unchanged.
		GameHarness.hold(-4, 8);
		assertEquals("the ledge's wall stops the hero", stop, hero.px);

		GameHarness.waitFor(() -> hero.state == 0, 2000);
		int y = hero.py;
		GameHarness.press(-1);
		GameHarness.waitFor(() -> !hero.onGround, 1000);
		assertTrue("up leaves the ground", hero.py < y);
		GameHarness.waitFor(() -> hero.onGround, 3000);
		assertEquals("and lands where it was", y, hero.py);
	}
}
