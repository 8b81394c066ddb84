package com.tortara.common.license.exceptions;

/**
 * A licence could not be installed or verified.
 */
public class LicenseValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseValidationException(String message) {
		super(message);
	}
}
