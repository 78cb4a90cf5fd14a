package unnamed;

public class KeyInput {
}
