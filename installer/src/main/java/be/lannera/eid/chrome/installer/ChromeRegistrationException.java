/*
 * Checked exception that carries the reason a registration step failed.
 */
package be.lannera.eid.chrome.installer;

public class ChromeRegistrationException extends Exception {

	public ChromeRegistrationException(String message) {
		super(message);
	}

}
