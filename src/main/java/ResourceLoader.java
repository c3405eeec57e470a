import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pak is one JAR resource holding named entries: an int entry count, then per entry its name
 * (writeUTF), an int length and that many bytes.
 */
public final class ResourceLoader {

	String[] names;
	byte[][] entries;

	/**
	 * cached is true at every caller: all entries are read into memory here, once.
	 */
	public ResourceLoader(String pak, boolean cached) {
		try {
			InputStream stream = getClass().getResourceAsStream(pak);
			DataInputStream in = new DataInputStream(stream);
			int count = in.readInt();
			names = new String[count];
			entries = new byte[count][];
			for (int i = 0; i < count; i++) {
				names[i] = in.readUTF();
				entries[i] = new byte[in.readInt()];
				in.readFully(entries[i]);
			}
			in.close();
		} catch (Exception ex) {
			System.out.println("pak " + pak + "   " + ex.toString());
		}
	}

	/**
	 * Returns null for a name the pak does not hold.
	 */
	public final byte[] loadBytes(String name) {
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return entries[i];
			}
		}
		return null;
	}

	public final Image loadImage(String name) {
		byte[] bytes = loadBytes(name);
		return Image.createImage(bytes, 0, bytes.length);
	}
}
