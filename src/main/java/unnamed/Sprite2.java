package unnamed;

public class Sprite2 {
}
