package unnamed;

public class SaveStore {
}
