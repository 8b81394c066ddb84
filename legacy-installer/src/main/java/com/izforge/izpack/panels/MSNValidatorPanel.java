/*
 * Installer panel that, when activated, checks whether the "MSN Messenger Support" pack was
 * selected and, if so, tries to sign in with the msn.account and msn.password variables, reporting
 * each outcome through setError. Without that pack it asks the frame to skip the panel, and empty
 * or null credentials stop before any connection attempt.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import org.hn.sleek.jmml.MSNException;
import org.hn.sleek.jmml.MessengerServerManager;

public class MSNValidatorPanel extends ValidatorPanel {
    /**
     * Kept from the constructor so panelActivate can call skipPanel.
     */
    InstallerFrame installerFrame;

    public MSNValidatorPanel(InstallerFrame parent, InstallData data) {
        super("Checking MSN Messenger Settings", parent,data);
        this.installerFrame  = parent;
    }

    public void panelActivate() {
        setWorked(true);

        boolean installed = false;
        // Every selected pack is checked with an exact, case-sensitive name match.
        for(int i = 0; i < installdata.selectedPacks.size();i++) {
            if(installdata.selectedPacks.get(i).name.equals("MSN Messenger Support")) {
                installed = true;
            }
        }
        if(!installed) {
            setError("MSN Messenger not installed.  Skipping validation.  Please click next to continue");
            setWorked(true);
            installerFrame.skipPanel();
            return;
        }


        String username = installdata.getVariable("msn.account");

        if(username == null || username.length() == 0) {
           setError("Please enter a username");
           return;
        }

        String password = installdata.getVariable("msn.password");

        if(password == null || password.length() == 0) {
           setError("Please enter a password");
           return;
        }

        // Reached only when both variables are non-null and non-empty.
        MessengerServerManager msnManager = MessengerServerManager.getInstance();
        try {
            msnManager.signIn(username, password, "NLN");
            setError("Connection to MSN Messenger successful");
            // Runs only if signIn did not throw.
            msnManager.signOut();
      } catch (MSNException ex) {
            setError("Could not login to MSN Messenger.  Please check your username and password.");
            ex.printStackTrace();
      }

    }


}
