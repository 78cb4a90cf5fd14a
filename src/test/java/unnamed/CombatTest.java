/*
 * Runs whole games through GameHarness to check combat: damage from a hit and an enemy's removal
 * at zero HP, combo steps, a soldier's fall, the hurt window, the hero's death with its billed
 * revival, and the leave action. The helpers find an actor record in the map data, move the hero
 * beside it until Sprite.findActor returns it, and strike from 20 px to its left. Each test starts
 * its own game and reads results from public fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CombatTest {

	/** The first actor record of map 0 of this sprite type. */
	static int record(int type) {
		for (int i = 0; i < ResourceHub.actorCount; i++) {
			// The first value of each record in actorData is its sprite type.
			if (ResourceHub.actorData[ResourceHub.actorOffsets[i]] == type) {
				return i;
			}
		}
		throw new AssertionError("no actor of type " + type);
	}

	/** The hero put dx pixels from an actor's place, and the actor in the world. */
	static Sprite goTo(Hero hero, int id, int dx) {
		int o = ResourceHub.actorOffsets[id];
		// Positions are fixed point with 8 fraction bits, so dx -30 puts the hero 30 px left of
		// the record's x.
		hero.px = (ResourceHub.actorData[o + 8] + dx) << 8;
		hero.py = ResourceHub.actorData[o + 9] << 8;
		// The actor is only found once the map has placed it, which can take frames after the hero
		// moves.
		GameHarness.waitFor(() -> Sprite.findActor(id, false) != null, 3000);
		return Sprite.findActor(id, false);
	}

	/** The hero 20 px left of the enemy, facing it, strikes once. */
	static void strike(Hero hero, Sprite enemy) {
		hero.px = enemy.px - (20 << 8);
		if (hero.facing() < 0) {
			hero.turnAround();
		}
		GameHarness.press(-5);
	}

	@Test
	public void anAttackTakesAnEnemysHpAndTheEnemyIsRemovedAtZero() {
		Hero hero = GameHarness.newGame();
		hero.stats[0] = hero.stats[1] = 9999;
		int id = record(8);
		Sprite enemy = goTo(hero, id, -30);
		int full = enemy.stats[0];
		assertEquals(80, full);
		// Presses up to 20 times, stopping at the first press that lowers the enemy's HP.
		for (int i = 0; i < 20 && enemy.stats[0] == full; i++) {
			strike(hero, enemy);
		}
		// Worked case: with 80 HP, attack 20 and defence 5, one hit leaves 65.
		assertEquals("one hit: the hero's attack less the enemy's defence", full - (hero.stats[4] - enemy.stats[5]),
				enemy.stats[0]);
		for (int i = 0; i < 60 && Sprite.findActor(id, false) != null; i++) {
			strike(hero, enemy);
		}
		assertEquals(0, enemy.stats[0]);
		assertNull("removed at 0 after its death", Sprite.findActor(id, false));
		// Removal also sets the 2 bit of the record's byte at offset 2, which keeps the actor from
		// coming back on this map.
		assertTrue("and stays out of the map", (ResourceHub.actorData[ResourceHub.actorOffsets[id] + 2] & 2) != 0);
	}

	/** The combo steps the hero plays while fire is pressed again and again (at the enemy when there is one). */
	static String combo(Hero hero, Sprite enemy) {
		String seen = "";
		int last = -1;
		for (int i = 0; i < 12; i++) {
			if (enemy != null) {
				strike(hero, enemy);
			} else {
				GameHarness.press(-5);
			}
			// A new step counts only while state is 3 and the action differs from the last one, so
			// a held step is listed once.
			if (hero.state == 3 && hero.action != last) {
				last = hero.action;
				seen += last + " ";
			}
		}
		return seen;
	}

	@Test
	public void comboStepsFollowOnlyALandedHit() {
		Hero hero = GameHarness.newGame();
		hero.stats[0] = hero.stats[1] = 9999;
		hero.px = 345 << 8; // facing the ledge's wall, away from the people and the crate
		hero.turnAround();
		// Only 18 is listed: each swing that hits nothing starts the combo over.
		assertEquals("swings at nothing start the combo again and again", "18 ", combo(hero, null));
		Sprite enemy = goTo(hero, record(9), -30);
		enemy.stats[0] = 999;
		assertTrue("hits carry it through skillIds[0]", combo(hero, enemy).startsWith("18 19 20 18 "));
	}

	@Test
	public void aSoldierOffTheGroundFallsFromRestAsTheOthersDo() {
		Hero hero = GameHarness.newGame();
		Sprite soldier = goTo(hero, record(9), -100);
		int ground = soldier.py;
		GameHarness.waitFor(() -> {
			if (soldier.onGround) {
				soldier.py = ground - (48 << 8);
				soldier.vy = soldier.accelY = 0;
			}
			return soldier.vy != 0;
		}, 3000);
		// 3072 is four frames of 768 each.
		assertTrue("768 to start and 768 of gravity a frame: " + soldier.vy, soldier.vy < 3072);
	}

	@Test
	public void whileHurtRunsTheHeroTakesNoDamage() {
		Hero hero = GameHarness.newGame();
		int hp = hero.stats[0];
		assertTrue(hero.takeDamage(10));
		assertEquals(hp - 10, hero.stats[0]);
		assertTrue(hero.hurt > 0);
		assertFalse("invulnerable", hero.takeDamage(10));
		assertEquals(hp - 10, hero.stats[0]);
		GameHarness.waitFor(() -> hero.hurt == 0, 3000);
		assertTrue(hero.takeDamage(10));
		assertEquals(hp - 20, hero.stats[0]);
	}

	@Test
	public void atZeroHpTheHeroDiesAndTheUnpaidRevivalFails() throws Exception {
		Hero hero = GameHarness.newGame();
		goTo(hero, record(48), 0);
		hero.stats[0] = 1;
		GameHarness.waitFor(() -> GameCanvas.state == 72, 5000);
		assertEquals(0, hero.stats[0]);

		GameHarness.press(-5);
		assertEquals("the revival is billing item 1", 24, GameCanvas.state);
		assertEquals(1, GameBilling.currentItem);
		// The failure flag is private, so reflection reads it.
		Field failed = GameBilling.class.getDeclaredField("sendFailed");
		failed.setAccessible(true);
		GameHarness.press(-6);
		GameHarness.waitFor(() -> {
			try {
				return failed.getBoolean(null);
			} catch (IllegalAccessException e) {
				return false;
			}
		}, 5000);
		assertEquals("no SMS, no life", 0, hero.stats[0]);
		GameHarness.press(-6);
		assertFalse("back on the offer", failed.getBoolean(null));
		assertEquals(24, GameCanvas.state);
		GameHarness.press(-7);
		assertEquals(2, GameCanvas.state);

		hero = GameHarness.newGame();
		hero.stats[0] = 0;
		// With zero HP this event also leads to state 72.
		hero.triggerEvent(0x40100000);
		GameHarness.waitFor(() -> GameCanvas.state == 72, 2000);
		GameHarness.press(-7);
		assertEquals("right soft leaves for the main menu", 2, GameCanvas.state);
		assertNull("and the map is released", ResourceHub.actorData);
	}

	@Test
	public void theLeaveActionEndsTheGame() {
		Hero hero = GameHarness.newGame();
		// Puts the hero into state 4 and plays its first action code; state 23 follows, and fire
		// then returns to the menu.
		hero.checkState(4);
		hero.setAnimation(ActionTable.codes[4][0]);
		GameHarness.waitFor(() -> GameCanvas.state == 23, 3000);
		GameHarness.press(-5);
		assertEquals(2, GameCanvas.state);
	}
}
