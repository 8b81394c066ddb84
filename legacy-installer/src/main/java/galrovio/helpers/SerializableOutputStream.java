package galrovio.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * An output stream that can be sent to another VM: it keeps the location of its data (a file or
 * URL) and opens it on first write where it is used.
 */
public class SerializableOutputStream extends OutputStream implements Serializable {
	private final URL url;
	private transient OutputStream out;

	public SerializableOutputStream (File f) throws IOException {
		this(f.toURI().toURL());
	}

	public SerializableOutputStream (URL u) {
		url = u;
	}

	private OutputStream stream () throws IOException {
		if (out == null) {
			if (url.getProtocol().equals("file")) {
				File file;
				try {
					file = new File(url.toURI());
				} catch (URISyntaxException e) {
					file = new File(url.getPath());
				}
				out = new FileOutputStream(file);
			} else {
				URLConnection c = url.openConnection();
				c.setDoOutput(true);
				out = c.getOutputStream();
			}
		}
		return out;
	}

	public void write (int b) throws IOException {
		stream().write(b);
	}

	public void write (byte[] b, int off, int len) throws IOException {
		stream().write(b, off, len);
	}

	public void flush () throws IOException {
		if (out != null)
			out.flush();
	}

	public void close () throws IOException {
		if (out != null)
			out.close();
		out = null;
	}
}
