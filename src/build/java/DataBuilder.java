import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The data builder: the build runs it to write every resource the game reads (/bin/*.bin and the
 * placeholder images) into the given class-output folder, so they ship inside the game jar.
 */
public class DataBuilder {

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		MenuData.write(out);
		WorldData.write(out);
		ItemData.write(out);
		ScriptData.write(out);
	}

	/** A data file under the output folder, e.g. "bin/l1.bin". */
	public static DataOutputStream data(File out, String path) throws IOException {
		File f = new File(out, path);
		f.getParentFile().mkdirs();
		return new DataOutputStream(new FileOutputStream(f));
	}

	/** A placeholder image /name.png of one plain colour (argb 0: blank). */
	public static void png(File out, String name, int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		out.mkdirs();
		ImageIO.write(img, "png", new File(out, name + ".png"));
	}
}
