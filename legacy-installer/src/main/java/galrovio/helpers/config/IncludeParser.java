/*
 * Handles an include section. It skips spaces and tabs, then expects a double-quoted file name,
 * which it reads with StringValueParser and expands with FileObjectFactory.parseMacros. The name
 * is stored in a system property and passed to the master's parseConfig, and the method returns
 * the line where the string ended. Any other character, or the stream ending before a quote,
 * throws ParseException.
 */
package galrovio.helpers.config;

import galrovio.directory.FileObjectFactory;

import java.io.IOException;
import java.io.PushbackInputStream;

public class IncludeParser implements ConfigFileParser {
	
	/**
	 * Callback that parses the named file. IncludeParser only supplies the name.
	 */
	public static interface IncludeParserMaster{
		public void parseConfig(String fileName);
	}
	
	private IncludeParserMaster master;
	
	public IncludeParser(IncludeParserMaster master) {
		this.master = master;
	}
	
	public long parse(PushbackInputStream in, long linenr, String filename)
			throws ConfigFileReader.ParseException, IOException {
		// ignore everything after the equals-sign, include a config-file instead
		StringValueParser svp=new StringValueParser();
		while(in.available() > 0) {
			int nextchar = in.read();
			switch(nextchar) {
			case ' ':
			case '\t':
				break;
			case '"':
				ConfigFileReader.Value v = svp.parse(in,linenr);				
				
				String fname = FileObjectFactory.parseMacros(v.value.toString());
				// Each include overwrites this property, so after nested includes it holds the
				// last name processed.
				System.setProperty("galrovio.UI.UIManager.UIManagerBean.configFileName",fname);
				master.parseConfig(fname);
			
				return v.lineNR;
			default:
				throw new ConfigFileReader.ParseException(linenr,"expecting '\"filename\"' ");
			}			
		}
		throw new ConfigFileReader.ParseException(linenr, "preliminary end-of-stream while looking for start of String from line "+linenr+" on");		
	}

}
