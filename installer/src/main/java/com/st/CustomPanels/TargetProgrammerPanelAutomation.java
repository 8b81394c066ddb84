/*
 * Handles the target step in unattended installs. runAutomated reads the installpath element from
 * the automation XML, expands its variables, rejects an incompatible installation with an
 * InstallerException and stores the path. It then picks an uninstall registry name for that path.
 * The registry handler given to the constructor is held in a static field, and its root is set to
 * HKEY_LOCAL_MACHINE.
 */
package com.st.CustomPanels;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.panels.target.TargetPanelAutomation;
import com.izforge.izpack.panels.target.TargetPanelHelper;

public class TargetProgrammerPanelAutomation extends TargetPanelAutomation
{
	private static RegistryDefaultHandler registryDefaultHandler = null;
	public TargetProgrammerPanelAutomation(RegistryDefaultHandler registryHandler) throws NativeLibException {
		registryDefaultHandler = registryHandler;
		// HKEY_LOCAL_MACHINE
		RegistryHandler instance = registryDefaultHandler.getInstance();
		if (instance != null)
		{
			instance.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
		}
	}
	
	
    /**
     * Runs the automated installation: the install path is read from the installpath
     * sub-element.
     *
     * @param installData the installation data
     * @param panelRoot   the XML tree
     */
    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot)
    {
        IXMLElement ipath = panelRoot.getFirstChildNamed("installpath");
        String path = ipath.getContent();
        handleInstallPath(installData, path);
        // The path is read back from installData so the registry step gets the variable-expanded
        // value stored by handleInstallPath, not the raw XML text.
        path = installData.getInstallPath();
        
        updateRegistryUninstall(path, installData,registryDefaultHandler);
    }
    
    
    
    /**
     * Unlike the panel versions, the base name here is a fixed literal rather than the handler's
     * uninstall name. Probing then tries base(1), base(2) and so on until a key's UninstallString
     * is unreadable or contains the path, and stores that name in the handler and in
     * UNINSTALL_NAME.
     */
    private static void updateRegistryUninstall(String path, InstallData installData,
            RegistryDefaultHandler registryDefaultHandler)
    {
    	if (registryDefaultHandler != null)
    	{
    		RegistryHandler registryHandler =  registryDefaultHandler.getInstance();
    		String installBase = path;
        	if (registryHandler != null)
        	{
                String uninstallBaseName = "STM32CubeProgrammer";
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


	private void handleInstallPath(InstallData installData, String path)
	{
		path = installData.getVariables().replace(path);
		if (TargetPanelHelper.isIncompatibleInstallation(path, installData.getInfo().isReadInstallationInformation()))
		{
			// Throwing here ends the automated step before any install path is stored or any
			// registry name is chosen.
			throw new InstallerException(installData.getMessages().get("TargetPanel.incompatibleInstallation"));
		}
		installData.setInstallPath(path);
	}
	
}
