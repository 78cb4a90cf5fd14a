package unnamed;

public class FontHub {
}
