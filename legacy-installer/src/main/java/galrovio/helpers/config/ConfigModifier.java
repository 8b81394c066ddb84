/*
 * Replaces the lines recorded by a Position with new text. It copies the lines before the start
 * line, appends the new text, and reads past the old lines up to lineNumber. It then copies the
 * rest and overwrites the whole file. A missing file is created empty first.
 */
package galrovio.helpers.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class ConfigModifier {
	
	public static void modifyConfig(SystemPropertyConfigFileSeeker.Position position, String newtext) throws Exception{
		
		StringBuffer buff = new StringBuffer();
		File f = new File(position.getFileName());
		if(!f.exists()) f.createNewFile();
		BufferedReader in=new BufferedReader(new FileReader(f));

		for(int i=0;i<position.getStartLine();i++) {
			buff.append(in.readLine());
			buff.append(System.getProperty("line.separator"));
		}

		buff.append(newtext);
		if(position.getStartLine()==-1) buff.append(System.getProperty("line.separator"));
		
		// With startLine 3 and lineNumber 4 this runs 1+4-3 = 2 times. It discards two old lines,
		// and each one still leaves a line separator in the output.
		for(int i=0;i<1+position.getLineNumber()-position.getStartLine();i++) {
			in.readLine();
			buff.append(System.getProperty("line.separator"));
		}

		String l=null;
		while((l=in.readLine())!=null){
			buff.append(l);
			buff.append(System.getProperty("line.separator"));
		}
		
		in.close();
		
		FileWriter fw = new FileWriter(position.getFileName());
		fw.write(buff.toString());
		fw.close();
	}

}
