/*
 * Contract for section parsers, which consume input after their token and return the line number
 * where they stopped.
 */
package galrovio.helpers.config;

import java.io.IOException;
import java.io.PushbackInputStream;

public interface ConfigFileParser {
	public long parse(PushbackInputStream in, long linenr, String filename) throws ConfigFileReader.ParseException, IOException;
}
