package unnamed;

public interface ActionTable {
}
