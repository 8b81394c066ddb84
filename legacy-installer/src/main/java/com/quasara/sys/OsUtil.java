/*
 * Detects the operating system from the os.name property by case-insensitive prefix and caches the
 * result in a static field. An unrecognised name yields null, which is not cached, so each later
 * call retries detection, and the three is-methods return false.
 */
package com.quasara.sys;

public class OsUtil {

	public static enum OS {
		WINDOWS, LINUX, MAC_OS
	}
	private static OS OS = null;

	public static OS getOS() {
		if (OS != null) {
			return OS;
		}
		final String osname = getOsName();
		if (osname.toLowerCase().startsWith("mac os")) { //$NON-NLS-1$
			OS = OS.MAC_OS;
		} else if (osname.toLowerCase().startsWith("windows")) { //$NON-NLS-1$
			OS = OS.WINDOWS;
		} else if (osname.toLowerCase().startsWith("linux")) { //$NON-NLS-1$
			OS = OS.LINUX;
		}
		return OS;
	}
	
	public static String getOsName(){
		return System.getProperty("os.name"); //$NON-NLS-1$
	}
	
	public static boolean isMacOS(){
		return OS.MAC_OS.equals(getOS());
	}
	
	public static boolean isLinux(){
		return OS.LINUX.equals(getOS());
	}
	
	public static boolean isWindows(){
		return OS.WINDOWS.equals(getOS());
	}
}
