/*
 * Swing installer panel that shows a welcome text and a status line, and runs the browser
 * registration each time it is activated. The constructor lays out both labels once. panelActivate
 * then runs ChromeRegistration and rewrites only the status label, either with the localized
 * success text or with a fixed failure text plus an error dialog.
 */
package be.lannera.eid.chrome.installer;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import java.awt.LayoutManager2;

import javax.swing.JLabel;

public class ChromePanel extends IzPanel {

	private final JLabel statusLabel;

	private final RegistryDefaultHandler handler;

	public ChromePanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log,
			RegistryDefaultHandler handler) {
		// The public constructor builds the IzPanelLayout from the log so that the private
		// constructor can hand that layout to the superclass.
		this(panel, parent, installData, new IzPanelLayout(log), resources, handler);
	}

	private ChromePanel(Panel panel, InstallerFrame parent, GUIInstallData installData, LayoutManager2 layout,
			Resources resources, RegistryDefaultHandler handler) {
		super(panel, parent, installData, layout, resources);
		this.handler = handler;

		final String welcome = getString(ChromeMessages.WELCOME);

		// The welcome label uses the frame's "host" icon and aligns its text at the leading edge.
		final JLabel welcomeLabel = LabelFactory.create(welcome, parent.getIcons().get("host"), LEADING);
		welcomeLabel.setName(GuiId.HELLO_PANEL_LABEL.id);
		add(welcomeLabel, "nextLine");

		add(IzPanelLayout.createParagraphGap());

		// Placeholder text that panelActivate later replaces with the real outcome.
		this.statusLabel = new JLabel("Status:");
		add(this.statusLabel, "nextLine");

		// Must come after the last add so the layout helper can finalize every component placed
		// above.
		getLayoutHelper().completeLayout();
	}

	/**
	 * Resolves the enum's key through IzPanel's own string lookup.
	 */
	private String getString(ChromeMessages chromeMessages) {
		return getString(chromeMessages.getId());
	}

	@Override
	public void panelActivate() {
		// Registration runs on every activation, so revisiting the panel writes the files and keys
		// again.
		ChromeRegistration chromeRegistration = new ChromeRegistration(this.installData, this.handler);
		try {
			ChromeMessages statusChromeMessage = chromeRegistration.chromeRegistration();
			String status = getString(statusChromeMessage);
			this.statusLabel.setText("Status: " + status);
		} catch (ChromeRegistrationException ex) {
			// Fixed English text; the exception detail is shown only in the error dialog.
			this.statusLabel.setText("Status: could not register the eID Chrome Middleware.");
			super.emitError("Error", ex.getMessage());
		}
	}

}
