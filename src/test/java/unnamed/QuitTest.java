/*
 * Without a game list, exit shows a confirm screen (state 8), where right soft returns to the menu
 * and left soft stops the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {

	@Test
	public void withoutAGameListExitAsksFirstThenQuits() {
		GameHarness.toMenu();
		GameListScreen.hasRecommended = false;
		GameHarness.choose(5);
		assertEquals(8, GameCanvas.state);
		GameHarness.press(-7);
		assertEquals("right soft goes back", 2, GameCanvas.state);
		GameHarness.choose(5);
		assertEquals(8, GameCanvas.state);
		GameHarness.press(-6);
		GameHarness.waitFor(() -> !GameCanvas.running, 2000);
	}
}
