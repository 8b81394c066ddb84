/*
 * Runs the browser registration as a console installer step, both for unattended runs driven by
 * properties and for interactive console runs. Each call builds a fresh ChromeRegistration from
 * the install data and the shared registry handler. Failure is reported by returning false, and
 * success by returning true.
 */
package be.lannera.eid.chrome.installer;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.resource.Messages;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.installer.console.AbstractConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.util.Console;

import java.util.Properties;

public class ChromeConsolePanel extends AbstractConsolePanel {

	/**
	 * Passed to every ChromeRegistration; only the Windows branch uses it, to reach the registry.
	 */
	private final RegistryDefaultHandler handler;

	public ChromeConsolePanel(PanelView<ConsolePanel> panel, RegistryDefaultHandler handler) {
		super(panel);
		this.handler = handler;
	}

	/**
	 * Unattended variant: the properties are not read, and the returned status message is
	 * discarded so that only success or failure remains.
	 */
	@Override
	public boolean run(InstallData idata, Properties properties) {
		ChromeRegistration chromeRegistration = new ChromeRegistration(idata, this.handler);
		try {
			chromeRegistration.chromeRegistration();
		} catch (ChromeRegistrationException ex) {
			return false;
		}
		return true;
	}

	@Override
	public boolean run(InstallData installData, Console console) {
		Messages messages = installData.getMessages();
		// The welcome text is resolved from the installer's message bundle by its key, before any
		// registration work starts.
		String welcome = messages.get(ChromeMessages.WELCOME.getId());
		console.println(welcome);

		ChromeRegistration chromeRegistration = new ChromeRegistration(installData, this.handler);
		try {
			ChromeMessages chromeStatus = chromeRegistration.chromeRegistration();
			// The status enum is turned into localized text through its key; for example
			// SUCCESS_LINUX looks up "ChromePanel.Linux".
			String status = messages.get(chromeStatus.getId());
			console.println("Status: " + status);
		} catch (ChromeRegistrationException ex) {
			// The exception's own message is printed as is, without lookup in the message bundle.
			console.println("Error: " + ex.getMessage());
			return false;
		}

		return true;
	}

}
