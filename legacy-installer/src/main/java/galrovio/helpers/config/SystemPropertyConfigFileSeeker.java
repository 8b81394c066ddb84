/*
 * Parses like its parent but sets no properties. Each entry is recorded in the caller's HashMap as
 * a Position holding the file, end line, start line and value, keyed by property name.
 * ConfigModifier can use such a Position to rewrite those lines. A name seen twice keeps only its
 * later position.
 */
package galrovio.helpers.config;

import galrovio.helpers.Logger;

import java.util.HashMap;

public class SystemPropertyConfigFileSeeker extends SystemPropertyConfigFileParser {
	/**
	 * lineNumber is the line where the value ended, and startline is where it began.
	 */
	public static class Position{
		private String filename;
		private long lineNumber;
	    private long startline;
		private Object value;
		
		public String getFileName() {
			return filename;
		}
	
		public long getLineNumber() {
			return lineNumber;
		}
	
		public long getStartLine() {
			return startline;
		}

		public Object getValue() {
			return value;
		}
		
		public Position(String filename, long lineNumber, long startLine, Object value) {
			this.filename = filename;
			this.lineNumber = lineNumber;
			this.startline = startLine;
			this.value = value;
		}
	}
	
	private HashMap result;
	public SystemPropertyConfigFileSeeker(HashMap result){
		this.result=result;
	}
	
	protected void handleHit(long line, long startline, String name, Object val, String filename){
		Logger.debug.println("DEBUG[SystemPropertyConfigFileSeeker]: handleHit() "+filename+":"+line+" \""+name+"\"");
		result.put(name,new Position(filename,line,startline,val));
	}
	
}
