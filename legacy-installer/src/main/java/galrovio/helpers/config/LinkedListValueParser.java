/*
 * Parses a list whose opening '{' was already consumed, up to the matching '}'. Separators, spaces
 * and tabs are skipped, and line breaks are counted, with "\r\n" counting as one. Any other
 * character chooses the ValueParser registered under that start character; that parser reads the
 * element, which is added to a LinkedList. "{}" gives an empty list. Registering a
 * LinkedListValueParser as one of the element parsers allows nested lists.
 */
package galrovio.helpers.config;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Hashtable;
import java.util.LinkedList;

public class LinkedListValueParser implements ConfigFileReader.ValueParser {
	private char separator=',';
	
	public ConfigFileReader.Value parse(PushbackInputStream in, long linenr) throws ConfigFileReader.ParseException, IOException {
		LinkedList retval = new LinkedList();

		long line=linenr;		
		while(in.available() > 0) {
			int nextchar = in.read();
			// Separators are dropped before the switch, so {"a",,"b"} yields just two elements.
			if(nextchar==separator) continue;
			switch(nextchar) {
			case '}':
				return new ConfigFileReader.Value(line,retval);
			case ' ':
			case '\t':
				break;
			case '\r':
			case '\n':
				line++;
				if (nextchar == '\r' && in.available() > 0) {
					int following = in.read();
					if (following != '\n')
						in.unread(following);
				}
				break;
			// in this section, any ValueParser may be installed, not just ConfigFileParsers
			default:
				//Hope this value-parser will parse up to the separator as well
				
				ConfigFileReader.ValueParser vp= (ConfigFileReader.ValueParser)valueParsers.get(""+(char)nextchar);
				// The start character has already been consumed, which matches the ValueParser
				// contract that the element parser expects.
				if(vp == null) throw new ConfigFileReader.ParseException(line, "no ValueParser installed for values delimited this character '"+(char)nextchar+"'");
				ConfigFileReader.Value value = vp.parse(in, line);
				// The element parser's ending line is taken over, so a string spanning lines keeps
				// the count correct.
				line = value.lineNR;
				
				retval.add(value.value);				
			}
		}
		throw new ConfigFileReader.ParseException(line,"preliminary end-of-stream while looking for end of list starting in line "+linenr);
	}

	public char getStartchar() {
		return '{';
	}


	private Hashtable valueParsers = new Hashtable();
	/**
	 * A parser with the same start character replaces the earlier one.
	 */
	public void addValueParser(ConfigFileReader.ValueParser parser) {
		char c=parser.getStartchar(); 
	    valueParsers.put(""+c,parser);
	}
}
