package com.quasara.sys;

/**
 * Logging of the installer parts on the console: messages on System.out, errors on System.err.
 */
public class SystemOutLogging {

	public static void println(String message) {
		System.out.println(message);
	}

	public static void printError(String message) {
		System.err.println(message);
	}

	public static void printf(String format, Object... args) {
		System.out.printf(format, args);
	}
}
