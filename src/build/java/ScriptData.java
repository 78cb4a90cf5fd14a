import java.io.File;
import java.io.IOException;

public class ScriptData {

	static void write(File out) throws IOException {
	}
}
