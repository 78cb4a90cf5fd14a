import java.io.File;
import java.io.IOException;

public class WorldData {

	static void write(File out) throws IOException {
	}
}
