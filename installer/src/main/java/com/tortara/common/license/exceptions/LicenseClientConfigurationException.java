package com.tortara.common.license.exceptions;

/**
 * The licence client cannot work as set up, e.g. no licence has been installed.
 */
public class LicenseClientConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseClientConfigurationException(String message) {
		super(message);
	}
}
