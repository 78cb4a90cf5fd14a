package unnamed;

public class QuestTable {
}
