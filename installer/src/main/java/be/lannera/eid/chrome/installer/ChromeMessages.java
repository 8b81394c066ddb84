/*
 * Gives each installer greeting or success status the key of its localized text in the installer
 * message bundle.
 */
package be.lannera.eid.chrome.installer;

public enum ChromeMessages {
	WELCOME("ChromePanel.welcome"), 
	SUCCESS_LINUX("ChromePanel.Linux"),
	SUCCESS_MAC("ChromePanel.Mac"),
	SUCCESS_WINDOWS("ChromePanel.Windows")
	;
	
	private String id;
	
	private ChromeMessages(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
}
