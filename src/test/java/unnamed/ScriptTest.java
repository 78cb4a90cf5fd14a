/*
 * Plays map 0's scripted talks through the real input handlers. Helpers walk the hero to an Npc
 * found by its script number, wait for each dialog or choice panel, fire through a text and pick
 * an answer. Each test starts a new game, and the hero field holds that game's player. The tests
 * then check quest state, script variables, a scene's camera move and walk, a map round trip, a
 * reward item, the quest page, and the gatekeeper's billing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 0's Npc and gatekeeper, talked to as a player would: walk up, fire, read, answer. */
public class ScriptTest {

	/**
	 * start() sets this at the top of each test, and talkTo measures the meeting against it.
	 */
	private Hero hero;

	/** The map's Npc whose parameter 16 names this script. */
	private static Sprite npc(int script) {
		// Active actors form a list from firstActive through actorNext that ends at a negative
		// index; the first match is returned, or null if there is none.
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.actorNext[i]) {
			Sprite s = GameCanvas.actors[i];
			if (s instanceof Npc && s.lookupStat(0x4000 | 16) == script) {
				return s;
			}
		}
		return null;
	}

	/** Walks (key held) up to the actor and fires. */
	private void talkTo(Sprite s, int key) {
		GameCanvas.current.keyPressed(key);
		// The key stays held until bodiesMeet(hero, 12) holds, then two frames pass before fire is
		// tapped.
		GameHarness.waitFor(() -> s.bodiesMeet(hero, 12), 5000);
		GameCanvas.current.keyReleased(key);
		GameHarness.frames(2);
		GameHarness.press(-5);
	}

	/** The text of the next dialog, once its panel is open. */
	private static String line() {
		// Waits for state 15 with Analytics.opened set, then lets one more frame run before
		// reading textIndex.
		GameHarness.waitFor(() -> GameCanvas.state == 15 && Analytics.opened, 15000);
		GameHarness.frames(1);
		return QuestTable.texts[GameCanvas.textIndex];
	}

	/** Fire until the dialog showing this text has closed. */
	private static void read(String text) {
		// Fire repeats while the same text is shown; the loop ends when the index moves to another
		// text or the state leaves 15, so a next dialog with an equal text would be read too.
		while (GameCanvas.state == 15 && text.equals(QuestTable.texts[GameCanvas.textIndex])) {
			GameHarness.press(-5);
		}
	}

	private static void answer(int option) {
		GameHarness.waitFor(() -> GameCanvas.state == 18 && Analytics.opened, 5000);
		// Counted from the first answer: option 2 is two presses down, then fire.
		for (int i = 0; i < option; i++) {
			GameHarness.press(-2);
		}
		GameHarness.press(-5);
	}

	private void start() {
		hero = GameHarness.newGame();
	}

	@Test
	public void talkShowsThePortraitAndTheAnswersLeadToDifferentLines() {
		start();
		Sprite npc = npc(0);
		talkTo(npc, -4);
		String greeting = line();
		assertNotNull("the speaker's portrait", GameCanvas.dialogBox);
		assertEquals(1, GameCanvas.portraitIndex);
		assertEquals("the talking frame from the text's sign", 1, npc.input.frame);
		read(greeting);
		String reply = line();
		assertEquals("the hero answers with his own portrait", 0, GameCanvas.portraitIndex);
		read(reply);

		// Answer 1 stores 1 in choiceResults[0] and leaves states[0] at 0; on the second talk the
		// script goes straight to the question.
		answer(1);
		assertEquals(1, ResourceHub.choiceResults[0]);
		String no = line();
		read(no);
		GameHarness.waitFor(() -> GameCanvas.state == 4, 2000);
		assertNull(QuestTable.current);
		assertEquals(0, QuestTable.states[0]);

		talkTo(npc, -4);
		answer(0);
		String yes = line();
		assertFalse(yes.equals(no));
		assertEquals(1, QuestTable.states[0]);
	}

	@Test
	public void theSceneMovesTheCameraTheNpcWalksAndWaitsAndTheMapChangesAndBackAndItsRewardSwitchesWeapons() {
		start();
		Sprite npc = npc(0);
		talkTo(npc, -4);
		read(line());
		read(line());
		// Answering 1 first sets vars[5] to 1, and the later load of map 1 clears it.
		answer(1);
		read(line());
		assertEquals(1, QuestTable.vars[5]);
		talkTo(npc, -4);
		answer(0);
		read(line());
		GameHarness.waitFor(() -> GameCanvas.state == 4, 2000);
		talkTo(npc, -4);
		read(line());

		// State 17 holds while the camera moves; when it ends, the camera's x is within 8 of 240.
		GameHarness.waitFor(() -> GameCanvas.state == 17, 2000);
		GameHarness.waitFor(() -> GameCanvas.state != 17, 10000);
		assertTrue("the camera went to the boards", Math.abs(Camera.x - 240) < 8);
		read(line());
		GameHarness.waitFor(() -> GameCanvas.state == 4 && QuestTable.moveCount > 0, 10000);
		assertTrue(QuestTable.current.finished);
		GameHarness.waitFor(() -> QuestTable.waitCount > 0, 5000);
		Sprite walker = npc(0);
		// 168 px after a walk of 32 px means the Npc started at 136 px.
		assertEquals("the Npc walked 32 px", 168, walker.px >> 8);
		assertTrue(walker.waiting);
		String follow = line();
		assertEquals("the wait has ended", 0, QuestTable.waitCount);
		assertFalse(walker.waiting);
		read(follow);

		GameHarness.waitFor(() -> GameCanvas.mapIndex == 1 && GameCanvas.state != 3, 20000);
		assertEquals("a type 2 var is cleared on the map load", 0, QuestTable.vars[5]);
		assertEquals(1, QuestTable.vars[6]);
		read(line());
		read(line());

		GameHarness.waitFor(() -> GameCanvas.mapIndex == 0 && GameCanvas.state != 3, 20000);
		int gold = hero.stats[14];
		read(line());
		GameHarness.waitFor(() -> GameCanvas.state == 4, 2000);
		assertEquals(gold + 100, hero.stats[14]);
		assertEquals("the Npc's place was kept across the maps", 168, npc(0).px >> 8);

		// Key code 48 is the character '0'.
		GameHarness.press(48);
		assertEquals("one weapon: key 0 does nothing", 0, hero.stats[34]);
		// Left soft, right twice and three fires reach and use the reward's item; the two right
		// softs after it go back out to play.
		GameHarness.press(-6);
		GameHarness.press(-4);
		GameHarness.press(-4);
		GameHarness.press(-5);
		GameHarness.press(-5);
		GameHarness.press(-5);
		assertEquals("the reward's item is used", 2, hero.stats[33]);
		GameHarness.press(-7);
		GameHarness.press(-7);
		GameHarness.press(48);
		assertEquals("key 0 takes the spear", 1, hero.stats[34]);
		assertEquals(2, hero.stats[20]);
		GameHarness.press(48);
		assertEquals("and back to the sword", 0, hero.stats[34]);
		assertEquals(0, hero.stats[20]);

		// The last talk opens shop page 11, and right soft returns to the script's next line.
		talkTo(npc(0), -4);
		read(line());
		assertEquals("the shop page", 11, CraftScreen.pageId);
		GameHarness.press(-7);
		assertEquals("back into the script", "祝你好运！", line());
	}

	@Test
	public void theQuestPageListsTheQuestTheNpcStarted() {
		start();
		talkTo(npc(0), -4);
		read(line());
		read(line());
		answer(0);
		read(line());
		GameHarness.waitFor(() -> GameCanvas.state == 4, 2000);
		// Left soft, then five presses right and a fire, open page 6, which lists the quests.
		GameHarness.press(-6);
		for (int i = 0; i < 5; i++) {
			GameHarness.press(-4);
		}
		GameHarness.press(-5);
		assertEquals(6, CraftScreen.pageId);
		assertEquals(1, CraftScreen.listRows.length);
		assertTrue(CraftScreen.listRows[0][0].startsWith(QuestTable.texts[0]));
		assertEquals(QuestTable.texts[1], CraftScreen.listRows[0][1]);
	}

	@Test
	public void theGatekeeperOpensBillingAndUnpaidTheWayStaysShut() {
		start();
		// The gatekeeper is reached by walking left; declining billing item 0 returns to the main
		// menu and leaves vars[37] at 0.
		talkTo(npc(2), -3);
		read(line());
		GameHarness.waitFor(() -> GameCanvas.state == 24, 2000);
		assertEquals(0, GameBilling.currentItem);
		GameHarness.press(-7);
		assertEquals("declined, back to the main menu", 2, GameCanvas.state);
		assertFalse(GameBilling.purchased[0]);
		assertEquals(0, QuestTable.vars[37]);
	}
}
