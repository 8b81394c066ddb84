package galrovio.directory;

import java.io.File;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Attributes of an M3U play list: its entries (the lines that are not comments) and their count.
 */
public class M3UFileAttributesFactory implements FileObjectFactory.FileAttributesFactory {

	public boolean handlesFile (String name, String mimetype, String extension) {
		return "m3u".equalsIgnoreCase(extension) || "audio/x-mpegurl".equals(mimetype);
	}

	public void addAttributes (byte[] data, String mimetype, BasicAttributes battrs, File f) {
		BasicAttribute entries = new BasicAttribute("entry", true);
		for (String line : new String(data).split("\r?\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#"))
				entries.add(line);
		}
		battrs.put(entries);
		battrs.put("entries", Integer.toString(entries.size()));
	}
}
