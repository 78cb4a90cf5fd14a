/*
 * Plays the role menu and the shop by key presses and touches, checking the page ids, menu
 * indexes, the hero's stats, bag and gold that each step leaves. Before each test a new game is
 * started from the main menu and the purse is set to 5000, so each price check can be measured
 * from that sum. Tests that change Tables entries put them back in a finally block, because the
 * tables are static and shared by every later test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The role menu and the shop, used through the keys as a player would. Each test ends with a key
 * that closes its last message: the pages keep it across games.
 */
public class CraftScreenTest {

	/**
	 * The player of the game started in newGame, read after play begins.
	 */
	private Hero hero;

	/** A new game, in play on its first map, with a full purse. */
	@Before
	public void newGame() {
		GameHarness.toMenu();
		GameCanvas.menuIndex = 0;
		GameHarness.press(-5);
		// If state is still 2 after the first fire, the menu needs a second one.
		if (GameCanvas.state == 2) {
			GameHarness.press(-5);
		}
		GameHarness.waitFor(() -> GameCanvas.state == 4, 20000);
		GameHarness.frames(3);
		hero = GameCanvas.player;
		// stats[14] is gold; the price checks below count down from 5000.
		hero.stats[14] = 5000;
	}

	/**
	 * Opens the role menu (state 20) and moves right index times from the first icon; openPage(1)
	 * opens page 2 and openPage(3) opens page 4.
	 */
	private void openPage(int index) {
		GameHarness.press(-6);
		assertEquals(20, GameCanvas.state);
		for (int i = 0; i < index; i++) {
			GameHarness.press(-4);
		}
		GameHarness.press(-5);
	}

	/**
	 * Type 0 goes to the equipment list, any other type to the item bag.
	 */
	private void give(int type, int id) {
		Equipment e = Equipment.create((short) type, (short) id);
		if (type == 0) {
			hero.addEquipment(e);
		} else {
			hero.addItem(e);
		}
	}

	@Test
	public void menuChoosesPagesAndLeaves() {
		GameHarness.press(-6);
		assertEquals(20, GameCanvas.state);
		assertEquals(0, CraftScreen.pageId);
		GameHarness.press(-3);
		assertEquals("left from the first icon wraps to the last", 6, CraftScreen.menuIndex);
		GameHarness.press(-4);
		GameHarness.press(-4);
		GameHarness.press(-5);
		assertEquals("the second icon opens the equipment page", 2, CraftScreen.pageId);
		GameHarness.press(-7);
		assertEquals(0, CraftScreen.pageId);
		GameHarness.press(-7);
		assertEquals(4, GameCanvas.state);
	}

	@Test
	public void equipmentPageEquipsArmourButNotAboveItsLevel() {
		give(0, 3);
		short defence = hero.stats[5];
		openPage(1);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-2);
		assertEquals("moving onto the armour previews its defence", 10, CraftScreen.statDelta[5]);
		GameHarness.press(-5);
		// stats[21] holds the worn armour's id, 3 here.
		assertEquals(3, hero.stats[21]);
		assertEquals(defence + 10, hero.stats[5]);
		give(0, 4);
		GameHarness.press(-7);
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-2);
		GameHarness.press(-5);
		// After the same keys the level 5 mail, id 4, is not put on and armour 3 stays.
		assertEquals("the level 5 mail is refused", 3, hero.stats[21]);
		// Closes the refusal message.
		GameHarness.press(-5);
	}

	@Test
	public void itemsPageUsesAPotionAndSellsEquipment() {
		give(1, 3);
		give(0, 3);
		hero.stats[0] = 10;
		openPage(2);
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertTrue("the potion heals", hero.stats[0] > 10);
		assertEquals(0, hero.items.size());
		int gold = hero.stats[14];
		GameHarness.press(-4);
		GameHarness.press(-5);
		GameHarness.press(-5);
		// Selling pays half the price: 150 for armour whose price is then 300.
		assertEquals("half the armour's price", gold + 150, hero.stats[14]);
		assertEquals(null, hero.equipment.get("3"));
	}

	@Test
	public void returnScrollIsRefusedOnTheFirstMaps() {
		give(1, 6);
		openPage(2);
		GameHarness.press(-5);
		GameHarness.press(-5);
		// attrs[2] is the stack count; the scroll is not used up.
		assertEquals("map 0: still in the bag", 1, ((Equipment) hero.items.get("4102")).attrs[2]);
		assertEquals(20, GameCanvas.state);
		GameHarness.press(-5);
	}

	@Test
	public void forgeRaisesTheSwordWithItsStone() {
		give(1, 0);
		short attack = hero.stats[4];
		short rate = Tables.forgeRates[2];
		// Rates are out of 1000, so 1000 makes the upgrade to level 2 succeed for sure.
		Tables.forgeRates[2] = 1000;
		try {
			openPage(3);
			GameHarness.press(-5);
		} finally {
			Tables.forgeRates[2] = rate;
		}
		// attrs[4] is the level; reaching 2 adds 4 attack.
		assertEquals(2, hero.findEquipment(0).attrs[4]);
		assertEquals(attack + 4, hero.stats[4]);
		assertEquals("the stone is spent", 0, hero.getConsumableCount(0));
		GameHarness.press(-5);
	}

	@Test
	public void skillsPageLearnsForGold() {
		openPage(4);
		GameHarness.press(-2);
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertEquals(1, hero.skillSlots[1].attrs[4]);
		// Learning the skill cost 1000: 5000 less 1000.
		assertEquals(4000, hero.stats[14]);
		GameHarness.press(-5);
	}

	@Test
	public void shopSellsTwoPotions() {
		GameHarness.press('#');
		// '#' opens the shop straight from play, as page 11.
		assertEquals(11, CraftScreen.pageId);
		GameHarness.press(-5);
		GameHarness.press(-4);
		GameHarness.press(-5);
		// Two potions at 50 each: 5000 less 100, and a stack of 2.
		assertEquals(4900, hero.stats[14]);
		assertEquals(2, ((Equipment) hero.items.get("4099")).attrs[2]);
		GameHarness.press(-5);
	}

	@Test
	public void settingsPageOpensTheHelp() {
		openPage(6);
		GameHarness.press(-5);
		assertEquals(9, GameCanvas.state);
	}

	/** A touch held two frames: the key it sends must reach a frame's tick before the release clears it. */
	private void tap(int x, int y) {
		GameCanvas.current.pointerPressed(x, y);
		GameHarness.frames(2);
		GameCanvas.current.pointerReleased(x, y);
		GameHarness.frames(2);
	}

	@Test
	public void touchOnAnEmptyRowSelectsNothing() {
		openPage(1);
		GameHarness.press(-2);
		GameHarness.press(-5);
		// The touch lands on a row with no armour in it; the two back presses after it must still
		// reach the menu.
		tap(116, 190);
		GameHarness.press(-7);
		GameHarness.press(-7);
		assertEquals("the armour list (back only) still takes its keys", 0, CraftScreen.pageId);

		GameHarness.press(-7);
		short[] list = Tables.shopIds[0][0];
		// A two-entry list makes the touched fifth row empty.
		Tables.shopIds[0][0] = new short[] { 3, 4 };
		try {
			GameHarness.press('#');
			// Two taps: the first touch of a row selects it and a second opens it, as the icon
			// taps below show.
			tap(100, 186);
			tap(100, 186);
		} finally {
			Tables.shopIds[0][0] = list;
		}
		assertEquals("a two-item shop: its fifth row opens no purchase", 11, CraftScreen.pageId);
	}

	@Test
	public void touchChoosesAnIconOpensItAndGoesBack() {
		GameHarness.press(-6);
		// The first touch on an icon selects it (index 3), the second opens it.
		tap(120, 226);
		assertEquals(3, CraftScreen.menuIndex);
		tap(120, 226);
		assertEquals("a second touch opens the forge", 4, CraftScreen.pageId);
		tap(190, 253);
		assertEquals("the box at the foot right is the right soft key", 0, CraftScreen.pageId);
	}
}
