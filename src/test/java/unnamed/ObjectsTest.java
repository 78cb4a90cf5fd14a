/*
 * Checks map 0's objects against the hero: coins that add gold up to a cap, a moving platform that
 * carries him, and a lever pair that drives a gate. CombatTest.record gives an actor id, and
 * CombatTest.goTo takes the hero, an id and an offset and returns that actor's sprite.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest {

	@Test
	public void aCoinAddsGoldUpToTheCapWithItsMessage() {
		Hero hero = GameHarness.newGame();
		int coin = CombatTest.record(19);
		assertEquals(0, hero.stats[14]);
		CombatTest.goTo(hero, coin, 0);
		GameHarness.frames(2);
		assertEquals(50, hero.stats[14]);
		assertNull("taken", Sprite.findActor(coin, false));

		// Gold is capped: 29990 + 50 would be 30040, so the second coin stops it at 30000 and
		// starts the cap message timer.
		hero.stats[14] = 29990;
		CombatTest.goTo(hero, coin + 1, 0);
		GameHarness.frames(2);
		assertEquals(30000, hero.stats[14]);
		assertTrue("the cap message shows", GameCanvas.messageTimer > 0);
	}

	@Test
	public void aPlatformCarriesTheHero() {
		Hero hero = GameHarness.newGame();
		Sprite platform = CombatTest.goTo(hero, CombatTest.record(4), 0);
		// Puts the hero 16 px higher (16 << 8 in fixed point), then waits until the platform is
		// his grabTarget.
		hero.py -= 16 << 8;
		GameHarness.waitFor(() -> hero.grabTarget == platform, 2000);
		int x = platform.px;
		// After the platform has travelled 20 px either way, the hero's x must equal the
		// platform's x plus its offsets[1] in whole pixels.
		GameHarness.waitFor(() -> Math.abs(platform.px - x) >= 20 << 8, 5000);
		assertEquals("the hero moves with it", platform.px + (platform.input.offsets[1] << 8), hero.px);
		assertSame(platform, hero.grabTarget);
		assertTrue(hero.onGround);
	}

	@Test
	public void aStrikeFlipsALeverOnceAndTheGateOpensWhenBothAgree() {
		Hero hero = GameHarness.newGame();
		int lever = CombatTest.record(50);
		Sprite gate = CombatTest.goTo(hero, CombatTest.record(51), -80);
		Sprite a = CombatTest.goTo(hero, lever, -20);
		Sprite b = Sprite.findActor(lever + 1, false);
		assertEquals(0, a.action);
		assertEquals(1, b.action);
		// The gate follows both levers: with actions 0 and 1 it stays shut, and after one strike
		// both are 1 and it opens.
		assertEquals("closed while they differ", 0, gate.action);
		GameHarness.press(-5);
		GameHarness.waitFor(() -> hero.state == 0, 2000);
		assertEquals(1, a.action);
		assertEquals("open", 1, gate.action);
	}
}
