/*
 * Checks the start-up order that GameHarness.start records, then the main menu's six items, which
 * wrap in both directions, and the touch area left of an item, which moves the selection up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoThenMainMenuWhoseSixItemsWrap() {
		GameHarness.start();
		assertTrue("the logo screen comes first", GameHarness.sawLogo);
		assertEquals("then the main menu", 2, GameHarness.afterLogo);
		GameHarness.toMenu();
		assertEquals(0, GameCanvas.menuIndex);
		assertEquals("the menu picks music track 0", 0, ShopMenu.currentTrack());
		// Items are numbered 0 to 5, so the sixth press down lands back on 0.
		for (int i = 1; i <= 5; i++) {
			GameHarness.press(-2);
			assertEquals(i, GameCanvas.menuIndex);
		}
		GameHarness.press(-2);
		assertEquals("down past the last item wraps to the first", 0, GameCanvas.menuIndex);
		GameHarness.press(-1);
		assertEquals("up past the first wraps to the last", 5, GameCanvas.menuIndex);
		GameHarness.tap(60, 265);
		assertEquals("the touch area left of the item is up", 4, GameCanvas.menuIndex);
	}
}
