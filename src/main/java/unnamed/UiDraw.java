package unnamed;

public class UiDraw {
}
