/*
 * Reads a double-quoted string whose opening quote was already consumed, up to the next unescaped
 * quote. It returns the text and the line where the string ended. A backslash makes the next
 * character literal, so \\ gives one backslash and \" a quote. Before any other character the
 * backslash is dropped, so \n yields just 'n'. Reaching end of stream first throws ParseException.
 */
package galrovio.helpers.config;

import java.io.IOException;
import java.io.PushbackInputStream;

public class StringValueParser implements ConfigFileReader.ValueParser {
	private char escapeChar='\\';

	public ConfigFileReader.Value parse(PushbackInputStream in, long linenr)
			throws ConfigFileReader.ParseException, IOException {
		StringBuffer token = new StringBuffer();
		boolean escaped=false;
		long line=linenr;
		while (in.available() > 0) {
			int nextchar=in.read();
			if (nextchar == escapeChar) {
				if(escaped) { token.append((char)nextchar); escaped=false; }
				else escaped=true;
			} else {
				switch (nextchar) {
				case '"':
					if (escaped) {
						token.append((char)nextchar);
						escaped = false;
						break;
					} else {
						return new ConfigFileReader.Value(line, token.toString());
					}
				// An escaped '\n' is removed as a line continuation but still counted. For
				// example, a\ followed by a newline and then b" gives "ab" one line later. An
				// unescaped '\n' is counted and kept in the text.
				case '\n':
					line++;
					if(escaped) {
						escaped=false;
						break;
					} // fall through !
				default:
					token.append((char)nextchar);
					escaped=false;
				}
			}
		}
		throw new ConfigFileReader.ParseException(line, "preliminary end-of-stream while looking for end of String starting in line "+linenr);
	}

	public char getStartchar() {
		return '"';
	}

}
