package galrovio.directory;

import java.io.File;

import javax.naming.directory.BasicAttributes;

/**
 * Attributes of an MP3 file from its ID3 v1 tag (the last 128 bytes, starting with "TAG"):
 * title, artist, album and year.
 */
public class MP3FileAttributesFactory implements FileObjectFactory.FileAttributesFactory {

	public boolean handlesFile (String name, String mimetype, String extension) {
		return "mp3".equalsIgnoreCase(extension) || "audio/mpeg".equals(mimetype);
	}

	public void addAttributes (byte[] data, String mimetype, BasicAttributes battrs, File f) {
		int tag = data.length - 128;
		if (tag < 0 || data[tag] != 'T' || data[tag + 1] != 'A' || data[tag + 2] != 'G')
			return;
		put(battrs, "title", data, tag + 3, 30);
		put(battrs, "artist", data, tag + 33, 30);
		put(battrs, "album", data, tag + 63, 30);
		put(battrs, "year", data, tag + 93, 4);
	}

	private static void put (BasicAttributes battrs, String name, byte[] data, int offset, int length) {
		String value = new String(data, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
		if (value.length() > 0)
			battrs.put(name, value);
	}
}
