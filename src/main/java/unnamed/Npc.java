package unnamed;

public class Npc extends Sprite {
}
