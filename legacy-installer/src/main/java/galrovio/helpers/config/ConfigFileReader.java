package galrovio.helpers.config;

import galrovio.helpers.Logger;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Hashtable;

public class ConfigFileReader implements ConfigFileParser {
	public interface ValueParser {

		/**
		 * 
		 * This method gets called by a parse() to return the object that is
		 * represented by the next few bytes of data in the Stream 'in'.
		 * 
		 * When this method gets called, the starting character of this value
		 * has already been read from the Stream
		 * 
		 * @param in
		 *            The stream to parse
		 * @param lineNR
		 *            The current line-number
		 * @return The Value that was read.
		 * @throws java.io.IOException
		 * @throws galrovio.helpers.config.ConfigFileReader.ParseException
		 */
		public ConfigFileReader.Value parse(PushbackInputStream in, long lineNR)
				throws ConfigFileReader.ParseException, IOException;

        public char getStartchar();
	}

	public static class Value {
		public long lineNR;

		public Object value;

		public Value(long lineNR, Object value) {
			this.lineNR = lineNR;
			this.value = value;
		}
	}

	public static class ParseException extends Exception {
		private long linenr;
		private String localizedErr = null;

		public long getLineNr() {
			return linenr;
		}

		public ParseException(long line) {
			super("Error while parsing config-file at line " + line);
			linenr = line;
		}

		public ParseException(long line, String err) {
			super("Error while parsing config-file at line " + line + ": " + err);
			linenr = line;
		}

		public ParseException(long line, String err, String localizedErr) {
			super("Error while parsing config-file at line " + line + ": " + err);
			linenr = line;
			this.localizedErr = localizedErr;
		}

		public String getLocalizedMessage() {
			if (localizedErr == null)
				return getMessage();
			else
				return localizedErr;
		}
	}

	public void parse(PushbackInputStream in, String filename)
			throws ParseException, IOException {
		parse(in, 0, filename);
	}

	private char escapeChar = '\\';

	/**
	 * @returns the linenr in which parsing ended
	 */
	public long parse(PushbackInputStream in, long line, String filename)
			throws ParseException, IOException {
		StringBuffer token = new StringBuffer();
		boolean escaped = false;
		while (in.available() > 0) {
			int nextchar = in.read();
			if (nextchar == escapeChar) {
				if (escaped) {
					line = parsechar(in, line, nextchar, token, filename);
				} else {
					escaped = true;
				}
			} else {
				switch (nextchar) {
				case ' ':
				case '\t':
					if (token.length() > 0) {
						if (escaped) {
							line = parsechar(in, line, nextchar, token,
									filename);
						} else {
							Logger.err
									.println("ERROR[ConfigFileParser.parseConfig()]: no such token: \""
											+ token
											+ "\" in file \""
											+ filename
											+ "\" line "
											+ line + " -- skipping");
							token = new StringBuffer();
						}
					}
					escaped = false;
					break;
				case '\n':
				case '\r':
					if (!escaped && token.length() > 0)
						throw new ParseException(line, "no such token: \""
								+ token + "\"");
					line++;
					if (nextchar == '\r' && in.available() > 0) {
						int following = in.read();
						if (following != '\n')
							in.unread(following);
					}
					escaped = false;
					break;
				default:
					line = parsechar(in, line, nextchar, token, filename);
				}
			}
		}
		return line;
	}

	private Hashtable subparsers = new Hashtable();

	private long parsechar(PushbackInputStream in, long line, int nextchar,
			StringBuffer token, String filename) throws ParseException, IOException {
		if (nextchar != (char) nextchar) {
			throw new ParseException(line,
					"whitespace detected in token: \"" + token + "\" (" + nextchar + ")");
		}
		token.append((char) nextchar);
		ConfigFileParser subparser = (ConfigFileParser) subparsers.get(token
				.toString());
		if (subparser != null) {
			token.delete(0,  token.length()); // reset the token for re-use with the next config-section
			return subparser.parse(in, line, filename);
		}
		
		return line;
	}

	public void addConfigFileParser(ConfigFileParser parser, String token) {
		subparsers.put(token, parser);
	}
}
