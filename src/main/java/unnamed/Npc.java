package unnamed;

/**
 * A person of the map: stands, faces the hero, and on fire while the hero touches it starts its scene
 * (the scene that lists it), or its script when parameter 16 names one (-1: none). Parameter 15 is the
 * scene's camera mode.
 */
public class Npc extends Sprite {

	public boolean updateAi() {
		if (!super.updateAi()) {
			return false;
		}
		Hero h = GameCanvas.player;
		if (h.px != px) {
			setFacing(h.px > px ? 1 : -1);
		}
		if (GameCanvas.activeScene < 0 && QuestTable.current == null && GameCanvas.state == 4 && KeyInput.isPressed(16384)
				&& bodiesMeet(h, 12)) {
			if (lookupStat(0x4000 | 16) >= 0) {
				KeyInput.clear();
				QuestTable.start(lookupStat(0x4000 | 16));
				return true;
			}
			int scene = GameCanvas.findSceneOf(actorId);
			if (scene >= 0) {
				GameCanvas.activeScene = scene;
				GameCanvas.sceneActor = actorId;
				GameCanvas.activeActor = this;
				GameCanvas.sceneStep = -1;
				KeyInput.clear();
			}
		}
		return true;
	}

	public byte[][] saveTable() {
		return new byte[][] { Sprite.saveTemplate, new byte[0] };
	}
}
