/*
 * Skips the rest of a comment line by consuming bytes up to and including the next line break,
 * where "\r\n" counts as one break. It returns the line number plus one, or the number unchanged
 * if the stream runs out first.
 */
package galrovio.helpers.config;

import java.io.IOException;
import java.io.PushbackInputStream;

public class CommentParser implements ConfigFileParser{

	public long parse(PushbackInputStream in, long linenr,
			String filename) throws ConfigFileReader.ParseException,
			IOException {
		while(in.available() > 0) {
			int nextchar = in.read();
			switch(nextchar) {
			case '\r': case '\n':
				linenr++;
				if (nextchar == '\r' && in.available() > 0) {
					int following = in.read();
					if (following != '\n')
						in.unread(following);
				}
				return linenr;
			}
		}
		return linenr;
	}

}
