package unnamed;

public class Equipment {
}
