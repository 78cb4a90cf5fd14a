import java.io.File;
import java.io.IOException;

public class ItemData {

	static void write(File out) throws IOException {
	}
}
