/*
 * Validates the target directory chosen in the GUI and, once a path is accepted on Windows, picks
 * an uninstall registry name for it. The constructor stores the registry handler in a static
 * field, passes the install data to PathInputBase, registers the panel with the housekeeper and
 * sets the handler root to HKEY_LOCAL_MACHINE. isValidated runs the path checks, stores the
 * install path and then calls updateRegistryUninstall, which sets the UNINSTALL_NAME variable.
 */
package com.st.CustomPanels;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.config.Reg;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.target.TargetPanel;
import com.izforge.izpack.panels.target.TargetPanelHelper;
import com.izforge.izpack.util.CleanupClient;
import com.izforge.izpack.util.Housekeeper;

import java.io.File;

public class TargetProgrammerPanel extends TargetPanel implements CleanupClient
{
    private static final long serialVersionUID = 3256443616359429170L;
	/**
	 * Shared across instances; each construction overwrites it, and isValidated passes it to the
	 * static registry helper.
	 */
	private static RegistryDefaultHandler registryDefaultHandler = null;

	public TargetProgrammerPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log, RegistryDefaultHandler registryHandler,Housekeeper housekeeper)throws NativeLibException {
		super(panel, parent, installData, resources, log);
		registryDefaultHandler = registryHandler;
		PathInputBase.setInstallData(installData);
		housekeeper.registerForCleanup(this);
		// HKEY_LOCAL_MACHINE
		RegistryHandler rootHandler = registryDefaultHandler.getInstance();
		if (rootHandler != null)
		{
			rootHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
		}
	}

    /**
     * Verifies the target directory entered by the user and, if valid,
     * stores it as the installation path.
     *
     * @return true if it is valid, false otherwise.
     */
    @Override
    public boolean isValidated()
    {
    	boolean result = false;
    	File targetPathFile = new File(this.getPath());
        // The readInstallationInformation flag is fixed to false here, while the console panel
        // takes it from the install info. On this branch result stays false, so the method returns
        // false after showing the error.
        if (TargetPanelHelper.isIncompatibleInstallation(this.getPath(), false))
        {
            this.emitError(this.getString("installer.error"),
                    this.getString("TargetPanel.incompatibleInstallation"));
        }
        else if (targetPathFile.isFile())
        {
            // An existing regular file is rejected at once with the path-input error text.
            this.emitError(this.getString("installer.error"),
                    this.getString(getI18nStringForClass("isfile", "PathInputPanel")));
            return false;
        }
        else if (super.isValidated())
        {
            // The parent validation runs only after both local checks pass, and the install path
            // is stored only when it succeeds.
            this.installData.setInstallPath(this.getPath());
            result = true;
        }
        // The registry is updated only for a validated path on Windows, using the unnormalized
        // value returned by getPath.
        if (result && Reg.isWindows())
        {
        	/*
        	 * registries can only be in windows. So if not windows then no need to update registries
        	 */
        	updateRegistryUninstall(getPath(), installData,registryDefaultHandler);
        }
        return result;
    }
    
    /**
     * Probes Uninstall keys the same way as the console panel. It starts from the handler's name,
     * then tries base(1), base(2) and so on until a key's UninstallString is unreadable or
     * contains the path. That name is stored in the handler and in UNINSTALL_NAME.
     */
    private static void updateRegistryUninstall(String path, GUIInstallData installData,
            RegistryDefaultHandler registryDefaultHandler)
    {
    	if (registryDefaultHandler != null)
    	{
    		RegistryHandler registryHandler =  registryDefaultHandler.getInstance();
    		String installBase = path;
        	if (registryHandler != null)
        	{
                String uninstallBaseName = registryHandler.getUninstallName();
                String uninstallName = uninstallBaseName;
                int count = 0;
                while (true)
                {
                    String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + uninstallName;
                    RegDataContainer data = null;
                    try
                    {
                    	registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
                        data = registryHandler.getValue(keyName, "UninstallString");
                    }
                    catch (Exception ignore)
                    {
                        // ignore
                    }
                    if (data == null || data.getStringData().contains(installBase))
                    {
                    	registryHandler.setUninstallName(uninstallName);
                        installData.setVariable("UNINSTALL_NAME", uninstallName);
                        break;
                    }
                    uninstallName = uninstallBaseName + "(" + ++count + ")";
                }
			}
		}
    }

    /**
     * Called by the housekeeper this panel registers with in its constructor; it does no work.
     */
    @Override
    public void cleanUp() {
    	
    }


}
