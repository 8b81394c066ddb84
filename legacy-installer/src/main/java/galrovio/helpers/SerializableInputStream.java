package galrovio.helpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * An input stream that can be sent to another VM: it keeps the location of its data (a file or
 * URL) and opens it on first read where it is used.
 */
public class SerializableInputStream extends InputStream implements Serializable {
	private final URL url;
	private transient InputStream in;

	public SerializableInputStream (File f) throws IOException {
		this(f.toURI().toURL());
	}

	public SerializableInputStream (URL u) {
		url = u;
	}

	private InputStream stream () throws IOException {
		if (in == null)
			in = url.openStream();
		return in;
	}

	public int read () throws IOException {
		return stream().read();
	}

	public int read (byte[] b, int off, int len) throws IOException {
		return stream().read(b, off, len);
	}

	public void close () throws IOException {
		if (in != null)
			in.close();
		in = null;
	}
}
