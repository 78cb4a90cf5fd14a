/*
 * Moves the hero next to a villager on map 0, starts that villager's scene with fire, checks the
 * actions its steps set, then skips the scene with left soft.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {

	@Test
	public void villagersScenePlaysItsStepsAndLeftSoftSkipsItToTheEnd() {
		Hero hero = GameHarness.newGame();
		// 24 * 16 = 384 px, shifted into fixed point with 8 fraction bits.
		hero.px = (24 * 16) << 8;
		GameHarness.frames(3);
		Sprite villager = null;
		// Walks the active-actor list until it reaches a negative index and keeps the last Npc
		// whose parameter 16 is negative.
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.actorNext[i]) {
			Sprite a = GameCanvas.actors[i];
			if (a instanceof Npc && a.lookupStat(0x4000 | 16) < 0) {
				villager = a;
			}
		}
		GameHarness.press(-5);
		assertTrue("fire by the villager starts his scene", GameCanvas.activeScene >= 0);
		assertEquals("the scene's first step sets his walk", 1, villager.action);
		GameHarness.waitFor(() -> GameCanvas.sceneStep > 20, 5000);
		assertEquals("a later step his nod", 2, villager.action);
		GameHarness.press(-6);
		assertEquals("left soft runs the scene to its end", -1, GameCanvas.activeScene);
	}
}
