/*
 * Drives the help, about and game-centre entries of the main menu through the key and pointer
 * handlers and reads the game's static fields after each input. Each test first calls
 * GameHarness.toMenu, so it begins on the main menu whatever screen the previous test left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void helpTurnsItsPagesAndGoesBack() {
		GameHarness.toMenu();
		GameHarness.choose(3);
		assertEquals(9, GameCanvas.state);
		// Pages hold ten lines and count from 0: for example, 25 lines give (25 - 1) / 10 = 2, so
		// the pages are 0 to 2.
		int last = (GameCanvas.pageLines.length - 1) / 10;
		assertTrue("the help text needs more than one page", last > 0);
		for (int i = 1; i <= last; i++) {
			GameHarness.press(-4);
			assertEquals(i, GameCanvas.pageIndex);
		}
		GameHarness.press(-4);
		assertEquals("no page after the last", last, GameCanvas.pageIndex);
		// On the 240 by 320 screen the harness sets up, this point near the bottom edge is where
		// the << mark sits.
		GameHarness.tap(100, 300);
		assertEquals("the << mark turns back", last - 1, GameCanvas.pageIndex);
		GameHarness.press(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void aboutScrollsAndGoesBack() {
		GameHarness.toMenu();
		GameHarness.choose(4);
		assertEquals(10, GameCanvas.state);
		int before = GameCanvas.logoTimer;
		GameHarness.frames(3);
		assertTrue("the text moves up", GameCanvas.logoTimer > before);
		GameHarness.tap(220, 310);
		assertEquals("the right soft corner goes back", 2, GameCanvas.state);
	}

	@Test
	public void gameCentreItemOpensTheLinkOfTheBillingData() {
		GameHarness.toMenu();
		// The third item's label comes from recommends[0], and firing it must ask the platform to
		// open recommends[1], which the harness collects from MicroEmulator's messages.
		assertEquals(GameBilling.recommends[0], GameCanvas.mainMenuItems[2]);
		GameHarness.choose(2);
		GameHarness.waitFor(() -> GameHarness.requestedUrls.contains(GameBilling.recommends[1]), 2000);
		assertEquals(2, GameCanvas.state);
	}
}
