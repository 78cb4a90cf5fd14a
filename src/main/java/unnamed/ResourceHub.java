package unnamed;

public class ResourceHub {
}
