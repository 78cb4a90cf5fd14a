import java.io.File;
import java.io.IOException;

public class MenuData {

	static void write(File out) throws IOException {
	}
}
