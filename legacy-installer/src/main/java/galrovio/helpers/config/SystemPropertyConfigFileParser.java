/*
 * Reads one "name=value" entry. The name runs up to the first unescaped '='. A backslash lets '=',
 * a backslash or whitespace into the name. The character right after '=' selects the ValueParser
 * registered for it, and that parser reads the value. The result goes to handleHit, which by
 * default stores it as a system property. Subclasses can override handleHit to do something else
 * with each entry.
 */
package galrovio.helpers.config;

import galrovio.helpers.Logger;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Hashtable;

public class SystemPropertyConfigFileParser implements ConfigFileParser {
	private char equalschar='=';
	private char escapeChar='\\';
	
	public long parse(PushbackInputStream in, long line, String filename) throws ConfigFileReader.ParseException, IOException {
		StringBuffer propertyName = new StringBuffer();
		boolean escaped=false;		
		while(in.available() > 0) {
			int nextchar=in.read();
			if (nextchar == escapeChar) {
				if(escaped) { propertyName.append((char)nextchar); escaped=false; }
				else escaped=true;
			} else if (nextchar == equalschar) {
				if(escaped) { propertyName.append((char)nextchar); escaped=false; }
				else break;
			} else {
				switch (nextchar) {
				case ' ':
				case '\t':
					// Whitespace before the name begins is ignored. Once the name has started,
					// unescaped whitespace throws, and escaped whitespace is kept.
					if (propertyName.length() > 0) {
						if (escaped)
							propertyName.append((char)nextchar);
						else {
							throw new ConfigFileReader.ParseException(line,
									"whitespace detected: token=\"" + propertyName
											+ "\" whitespace='" + (char) nextchar + "'");
						}
					}
					escaped=false;
					break;
				case '\n':
					// A line break after a partial name is an error, while a blank line before the
					// name only increments the count.
					if (!escaped && propertyName.length() > 0) throw new ConfigFileReader.ParseException(line,
							"expecting \"name=value\"");
					line++;
					escaped = false;
					break;
				default:
					propertyName.append((char)nextchar);
					escaped=false;
				}
			}
		}
		// No whitespace is skipped here, so name= "x" fails because a space has no registered
		// parser.
		int c=in.read();
		ConfigFileReader.ValueParser vp=(ConfigFileReader.ValueParser)valueParsers.get(""+(char)c);
		if(vp==null) {
			throw new ConfigFileReader.ParseException(line, "no ValueParser installed for values delimited this character name=\""+propertyName+"\" offending character='"+(char) c+"'");
		}
		ConfigFileReader.Value value=vp.parse(in, line);
		// startline is the line where the value began, and line becomes the line where it ended.
		// Both go to handleHit so a caller can locate the whole entry.
		long startline=line;
		line=value.lineNR;

		Logger.debug.println("DEBUG: [SystemPropertyConfigFileParser] setting \""+propertyName+"\" to \""+value.value+"\"");
		handleHit(line, startline, propertyName.toString(),value.value, filename);
		return line;		
	}
	
	protected void handleHit(long line, long startline, String name, Object val, String filename){
		// Properties.put accepts non-String values such as a LinkedList, but getProperty returns
		// null for such keys. Readers need get instead.
		System.getProperties().put(name,val);
	}

	
	private Hashtable valueParsers = new Hashtable();
	public void addValueParser(ConfigFileReader.ValueParser parser) {
		char c=parser.getStartchar(); 
	    valueParsers.put(""+c,parser);
	}
}
