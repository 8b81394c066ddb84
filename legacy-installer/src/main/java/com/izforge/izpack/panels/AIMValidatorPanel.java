/*
 * Validates the AOL IM login stored in the install variables aim.account and aim.password by
 * connecting to the AIM server when the panel is shown, and reports each outcome through setError.
 * If no selected pack is named "AOL IM Support", the panel is skipped instead.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.wilko.jaim.JaimConnection;

import java.io.IOException;

/**
 * Panel to validate AOL IM user/pass
 *
 */
public class AIMValidatorPanel extends ValidatorPanel {

    /**
     * Kept so that panelActivate can ask the frame to skip this panel.
     */
    InstallerFrame installerframe;

    public AIMValidatorPanel(InstallerFrame parent, InstallData data) {
        super("Checking AOL IM Settings", parent, data);
        installerframe = parent;

    }


    public void panelActivate() {


        setWorked(true);

        boolean aimSelected = false;
        // Any selected pack whose name matches exactly, including case, turns validation on.
        for (int i = 0; i < installdata.selectedPacks.size(); i++) {
            Pack pack = installdata.selectedPacks.get(i);
            if (pack.name.equals("AOL IM Support"))
                aimSelected = true;
        }
        if (!aimSelected) {
            //aim not installed.
            setError("AIM not installed.  Skipping validation.  Please click next to continue");
            setWorked(true);
            installerframe.skipPanel();

            return;
        }

        String userName = installdata.getVariable("aim.account");
        // Null and empty values both stop here before any network work, and the password check
        // does the same.
        if (userName == null || userName.length() == 0) {
            setError("Please enter a username");
            return;
        }

        String password = installdata.getVariable("aim.password");
        if (password == null || password.length() == 0) {
            setError("Please enter a password");
            return;
        }


        JaimConnection connection = new JaimConnection();

        connection.setDebug(true);
        try {
            connection.connect();
        } catch (IOException e) {
            setError("Could not connect to AIM server.  Is your firewall configured to allow AIM sessions?");
            e.printStackTrace();
            return;
        }
        try {
            connection.logIn(userName, password, 60000);
            setError("Connection to AIM successful");
        } catch (Exception e) {
            setError("Could not login to AIM.  Please check your username and password.");
            e.printStackTrace();
        } finally {
            // Disconnect runs after both success and failure, and its errors are only printed so
            // they never replace the message set above.
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return;

    }


}
