/*
 * Masks a password for display: "ab c" becomes "** *", keeping whitespace and length.
 */
package com.tortara.common.license.utils;

public class PasswordUtils {

	public static String mask(String password) {
		if (null == password) {
			return null;
		} else {
			return password.replaceAll("\\S", "*");
		}
	}

}
