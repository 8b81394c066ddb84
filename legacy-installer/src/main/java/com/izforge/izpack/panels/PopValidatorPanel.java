/*
 * Checks incoming mail settings by logging in to a POP3 server and opening its INBOX read-only,
 * then shows the outcome as a panel message. Unless the incomingMail variable equals "mail.pop"
 * ignoring case, the panel is skipped without connecting.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

public class PopValidatorPanel extends ValidatorPanel {

	InstallerFrame installerframe;

	public PopValidatorPanel(InstallerFrame installerframe, InstallData config) {
		super("Checking POP Settings", installerframe, config);
		this.installerframe = installerframe;
	}

	public void panelActivate() {
		setWorked(true);
		int i = 0;
		String property = installdata.getVariable("incomingMail");
		// An unset incomingMail defaults to "smtp", which fails the "mail.pop" test, so the panel
		// is skipped.
		if (property == null)
			property = "smtp";

		if (!property.toLowerCase().equals("mail.pop")) {
			setError("POP used.  Skipping validation.  Please click next to continue");
			setWorked(true);
			installerframe.skipPanel();
			return;
		}
		
		Store store = null;
		try {
			Properties props = new Properties();
			Session session = Session.getDefaultInstance(props, null);
			store = session.getStore("pop3");
			store.connect(installdata.getVariable("email.pop.address"), installdata.getVariable("username"),
					installdata.getVariable("password"));

			// Opening and closing INBOX confirms the login can reach the mailbox; close(false)
			// expunges nothing.
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			inbox.close(false);

			setWorked(true);
			setError("POP Configuration successful.  Please press next to continue.");
		} catch (Exception e) {
			e.printStackTrace();
			setError("POP Configuration unsuccessful.  Please press back and confirm your settings.");
		} finally {
			// store stays null if getStore threw, so only an obtained store is closed.
			if (store != null) {
				try {
					store.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
