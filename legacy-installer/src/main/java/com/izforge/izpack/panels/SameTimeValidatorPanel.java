package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

public class SameTimeValidatorPanel extends ValidatorPanel {

	InstallerFrame installerframe;

	public SameTimeValidatorPanel(InstallerFrame parent, InstallData installdata) {
		super("Checking SameTime IM Settings", parent, installdata);
		installerframe = parent;
	}

	public void panelActivate() {
		setWorked(true);

		// check if the pack is selected.
		boolean packfound = false;
		for (int i = 0; i < installdata.selectedPacks.size(); i++) {
			if (installdata.selectedPacks.get(i).name.equals("SameTime IM Support"))
				packfound = true;
		}
		if (!packfound) {
			setError("SameTime IM not installed.  Skipping validation.  Please click next to continue");

			setWorked(true); // set to true since it is not possible to validate
			installerframe.skipPanel();
			return;
		}

		String server = installdata.getVariable("sametime.server");
		if (server == null || server.length() == 0) {
			setError("Please enter a server name");
			return;
		}

		String account = installdata.getVariable("sametime.account");
		if (account == null || account.length() == 0) {
			setError("Please enter a username");
			return;
		}

		String password = installdata.getVariable("sametime.password");
		if (password == null || password.length() == 0) {
			setError("Please enter a password");
			return;
		}

	}

}
