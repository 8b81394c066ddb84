package galrovio.helpers.config;

import java.io.IOException;
import java.io.PushbackInputStream;

public class StringValueParser implements ConfigFileReader.ValueParser {
	private char tagchar='\\';

	public ConfigFileReader.Value parse(PushbackInputStream in, long linenr)
			throws ConfigFileReader.ParseException, IOException {
		StringBuffer token = new StringBuffer();
		boolean isTagged=false;
		long line=linenr;
		while (in.available() > 0) {
			int nextchar=in.read();
			if (nextchar == tagchar) {
				if(isTagged) { token.append((char)nextchar); isTagged=false; }
				else isTagged=true;
			} else {
				switch (nextchar) {
				case '"':
					if (isTagged) {
						token.append((char)nextchar);
						isTagged = false;
						break;
					} else {
						return new ConfigFileReader.Value(line, token.toString());
					}
				case '\n':
					line++;
					if(isTagged) {
						isTagged=false;
						break;
					} // fall through !
				default:
					token.append((char)nextchar);
					isTagged=false;
				}
			}
		}
		throw new ConfigFileReader.ParseException(line, "preliminary end-of-stream while looking for end of String starting in line "+linenr);
	}

	public char getStartchar() {
		return '"';
	}

}
