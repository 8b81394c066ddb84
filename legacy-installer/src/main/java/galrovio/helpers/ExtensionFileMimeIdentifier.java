package galrovio.helpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells a file's MIME type from its extension; null for an extension it does not know.
 */
public class ExtensionFileMimeIdentifier {
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("m3u", "audio/x-mpegurl");
		TYPES.put("txt", "text/plain");
		TYPES.put("conf", "text/plain");
		TYPES.put("html", "text/html");
		TYPES.put("htm", "text/html");
		TYPES.put("xml", "text/xml");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("png", "image/png");
	}

	public String identifyMimeType (File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? null : TYPES.get(name.substring(dot + 1).toLowerCase());
	}
}
