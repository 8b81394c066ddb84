/*
 * Checks whether the Jabber server, account and password held in the install-data variables can
 * log in. If no selected pack is named "Jabber IM Support", it asks the installer frame to skip
 * the panel. Otherwise it validates the three values, connects, tries a login and passes each
 * outcome, success included, to setError.
 */
package com.izforge.izpack.panels;

import com.echomine.jabber.Jabber;
import com.echomine.jabber.JabberContext;
import com.echomine.jabber.JabberSession;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

public class JabberValidatorPanel extends ValidatorPanel{
	InstallerFrame installerframe;
	public JabberValidatorPanel(InstallerFrame parent, InstallData idata) {
		super("Checking Jabber IM Settings",parent,idata);
		installerframe = parent;
	}
	public void panelActivate() {
		super.setWorked(true);
		boolean jabberSelected = false;
		// Pack names are compared exactly and case-sensitively, and the loop stops at the first
		// match.
		for (int i = 0; i < installdata.selectedPacks.size(); i++) {
			if (installdata.selectedPacks.get(i).name.equals("Jabber IM Support")) {
				jabberSelected = true;
				break;
			}
		}
		if(!jabberSelected) {
			super.setError("Jabber not installed.  Skipping validation.  Please click next to continue");
			super.setWorked(true);
			installerframe.skipPanel();
		} else {
			JabberContext context;
			String strServer = installdata.getVariable("jabber.server");
			// A null or empty value counts as not entered. Each failed check returns, so only the
			// first gap is reported.
			if((strServer == null) || (strServer.length()==0)) {
				super.setError("Please enter a jabber server to use");
				return;
			}
			String strUsername = installdata.getVariable("jabber.account");
			if((strUsername == null) || (strUsername.length()==0)) {
				super.setError("Please enter a username");
				return;
			}
			String strPassword = installdata.getVariable("jabber.password");
			if((strPassword == null) || (strPassword.length()==0)) {
				super.setError("Please enter a password");
				return;
			}
			context = new JabberContext(strUsername, strPassword, strServer);
			if(context==null) {
				super.setError("Connection to Jabber unsuccessful.  Please check your settings.");
				return;
			}
			Jabber jabber = new Jabber();
			JabberSession session = jabber.createSession(context);
			try {
				// The server variable is also the host dialed, always on port 5222.
				session.connect(strServer, 5222);
			} catch (Exception e) {
				super.setError("Could not connect to "+strServer);
				return;
			}
			try {
				session.getUserService().login();
			} catch (Exception e) {
				super.setError("Could not login to jabber. Please check your username and password");
				return;
			} finally {
				session.disconnect();
			}
			super.setError("Connection to Jabber successful");
		}
	}	
}
