/*
 * Keeps three shared output streams, for errors, warnings and debug text, which all start as
 * standard error. Creating an instance reads three system properties and redirects the matching
 * stream. A value of "-" keeps standard error, and any other value is opened as a file. The debug
 * file gets a plain PrintStream. The error and warning files get a BarfingPrintStream, so their
 * text still reaches standard error as well. The streams are static, so an instance must be
 * created before other code logs for the redirection to apply.
 */
package galrovio.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class Logger{
	public static PrintStream err = System.err;
	public static PrintStream warning = System.err;
	public static PrintStream debug = System.err;
	
	/**
	 * Each property sits in its own try block. If one file can't be opened, the constructor prints
	 * the stack trace and leaves that stream as it was, and the remaining properties are still
	 * handled.
	 */
	public Logger() {

		String prop = System.getProperty("galrovio.helpers.Logger.debugfile");
		try {
			if(prop != null) {
				if (prop.equals("-")) {
					debug = System.err;
				} else {
					File f=new File(prop);
					PrintStream d = null;
					OutputStream fos;
					
					// FileOutputStream truncates an existing file, so each run of the constructor
					// starts the debug log empty.
					fos = new FileOutputStream(f);

					d = new PrintStream(fos);
					debug = d;
					if(d != debug) {
						System.err.println("PROBLEM");
					}
					debug.println("test");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		prop = System.getProperty("galrovio.helpers.Logger.errfile");
		try {
			if(prop != null) {
				if (prop.equals("-")) {
					err = System.err;
				} else {
					File f=new File(prop);
					OutputStream fos = new FileOutputStream(f);
					err = new BarfingPrintStream(fos);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
	
		prop = System.getProperty("galrovio.helpers.Logger.warningfile");

		try {
			if(prop != null) {
				if (prop.equals("-")) {
					warning = System.err;
				} else {
					File f=new File(prop);
					OutputStream fos = new FileOutputStream(f);
					warning = new BarfingPrintStream(fos);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Every overridden print, println and write sends the data to System.err first and then to the
	 * wrapped file through super.
	 */
	private static class BarfingPrintStream extends PrintStream{
		public BarfingPrintStream(OutputStream out) {
			super(out);
		}
		/**
		 * super.print followed by super.println writes the text and then the line separator to the
		 * file.
		 */
		public void println(String s) {
			System.err.println(s);
			super.print(s);
			super.println();
		}
		public void print(String s){
			System.err.print(s);
			super.print(s);
		}
		public void print(char[] s){
			System.err.print(s);
			super.print(s);
		}
		public void print(char s){
			System.err.print(s);
			super.print(s);
		}
		public void print(Object s){
			System.err.print(s);
			super.print(s);
		}
		public void println(char[] s){
			System.err.println(s);
			super.print(s);
			super.println();
		}
		public void println(char s){
			System.err.println(s);
			super.print(s);
			super.println();
		}
		public void println(Object s){
			System.err.println(s);
			super.print(s);
			super.println();
		}
		/**
		 * The single-byte write also goes to both streams, which covers output that bypasses the
		 * overridden print methods.
		 */
		public void write(int s){
			System.err.write(s);
			super.write(s);
		}
	}
	
 }
