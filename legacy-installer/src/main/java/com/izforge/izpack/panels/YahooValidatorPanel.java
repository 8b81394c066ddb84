/*
 * Checks, when this panel is shown, that the Yahoo Messenger account entered earlier in the
 * installer can log in. It skips the panel unless the Yahoo pack is among the selected packs. It
 * then reads the account and password variables, stopping with a message if either is missing.
 * Finally it tries a login and logout through a ymsg Session and reports the outcome through
 * setError.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import ymsg.network.Session;

public class YahooValidatorPanel extends ValidatorPanel
{
    /**
     * Kept so that panelActivate can call skipPanel on the frame passed to the constructor.
     */
    InstallerFrame installerframe;
    
    public YahooValidatorPanel(InstallerFrame installerframe, InstallData data)
    {
        super("Checking Yahoo Messenger Settings", installerframe, data); 
        this.installerframe = installerframe;
    }

    public void panelActivate()
    {
        setWorked(true);
        boolean enabled = false;
        
        // Matches on the exact pack name; any match enables validation, and the loop still scans
        // the remaining packs.
        for (int i = 0; i < installdata.selectedPacks.size(); i++)
            if (installdata.selectedPacks.get(i).name.equals("Yahoo Messenger Support"))
                enabled = true;
        
        if (!enabled)
        {
            setError("Yahoo Messenger not installed.  Skipping validation.  Please click next to continue");
            setWorked(true);
            installerframe.skipPanel();
            return;
        }
        
        String username = installdata.getVariable("yahoo.account");
        // Null and empty both count as missing, and each check returns early so no login is
        // attempted.
        if (username == null || username.length() == 0)
        {
            setError("Please enter a username");
            return;
        }
        
        String password = installdata.getVariable("yahoo.password");
        if (password == null || password.length() == 0)
        {
            setError("Please enter a password");
            return;
        }
        
        try
        {
            Session session = new Session();
            session.login(username, password);
            setError("Connection to Yahoo Messenger successful");
            // Logout runs only after login returns; if login throws, control goes straight to the
            // catch.
            session.logout();
        }
        catch (Exception e)
        {
            setError("Could not login to Yahoo Messenger.  Please check your username and password.");
            e.printStackTrace();
        }
    }
}
