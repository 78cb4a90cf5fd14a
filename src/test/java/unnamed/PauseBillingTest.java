/*
 * Drives the pause menu that hiding the canvas opens in play: continue, a gold purchase whose SMS
 * send fails so nothing is credited, a VIP card that is not sold twice, the gold-cap message,
 * help, and the way back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PauseBillingTest {

	/**
	 * Reads a private static boolean of GameBilling by reflection; because the field is static,
	 * getBoolean takes null as the receiver.
	 */
	private static boolean billingFlag(String name) throws Exception {
		Field f = GameBilling.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	/**
	 * Moves up the menu until the row is selected and then fires; GameHarness.choose moves down
	 * instead.
	 */
	private static void row(int index) {
		while (GameCanvas.menuIndex != index) {
			GameHarness.press(-1);
		}
		GameHarness.press(-5);
	}

	@Test
	public void pauseMenuRowsAndAGoldPurchaseThatEndsUnpaid() throws Exception {
		Hero hero = GameHarness.newGame();
		GameCanvas.current.hideNotify();
		assertEquals("leaving the screen in play pauses", 7, GameCanvas.state);
		row(2);
		assertEquals("continue", 4, GameCanvas.state);

		GameHarness.press(-7);
		int gold = hero.stats[14];
		row(0);
		assertEquals("buy gold opens billing item 2", 24, GameCanvas.state);
		assertEquals(2, GameBilling.currentItem);
		GameHarness.press(-6);
		GameHarness.waitFor(() -> {
			try {
				return billingFlag("sendFailed");
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		assertEquals("no SMS, no gold", gold, hero.stats[14]);
		assertFalse(GameBilling.purchased[2]);
		GameHarness.press(-6);
		GameHarness.tap(220, 310);
		assertEquals("right soft leaves billing for the pause menu", 7, GameCanvas.state);

		row(1);
		assertEquals("the VIP card is billing item 4", 24, GameCanvas.state);
		assertEquals(4, GameBilling.currentItem);
		GameHarness.press(-7);
		assertEquals(7, GameCanvas.state);
		// Marks the card bought directly, so the next row 1 shows the already-bought notice
		// instead of opening billing.
		GameBilling.purchased[4] = true;
		row(1);
		assertTrue("a bought card is not sold again", GameCanvas.shopBuyDone);
		GameHarness.press(-5);

		hero.stats[14] = 30000;
		row(0);
		assertTrue("at the gold cap the message shows instead", GameCanvas.shopConfirm);
		assertEquals(7, GameCanvas.state);
		GameHarness.press(-5);

		row(3);
		assertEquals(9, GameCanvas.state);
		GameHarness.press(-7);
		assertEquals(7, GameCanvas.state);
		row(4);
		assertEquals("back to the main menu", 2, GameCanvas.state);
	}
}
