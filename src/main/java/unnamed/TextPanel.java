package unnamed;

public class TextPanel {
}
