/*
 * Asks in console mode for the installation directory and repeats the prompt until a path passes
 * the checks. It then stores the normalized path as the install path and picks a Windows uninstall
 * registry name for it. The registry handler passed to the constructor is kept in a static field
 * shared by all instances, and its root is set to HKEY_LOCAL_MACHINE. run uses hasNoEntries for
 * the empty-directory test and updateRegistryUninstall to set the UNINSTALL_NAME variable once the
 * path is accepted.
 */
package com.st.CustomPanels;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.installer.util.InstallPathHelper;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.target.TargetConsolePanel;
import com.izforge.izpack.panels.target.TargetPanelHelper;
import com.izforge.izpack.util.Console;

import java.io.File;

/**
 * The target panel console implementation.
 */
public class TargetProgrammerConsolePanel extends TargetConsolePanel implements ConsolePanel
{
	/**
	 * Static, so run passes the handler from the most recently constructed instance to the static
	 * registry helper.
	 */
	private static RegistryDefaultHandler registryDefaultHandler = null;
	private Prompt prompt;
    /**
     * Constructs a <tt>TargetProgrammerConsolePanel</tt>.
     *
     * @param prompt
     */
    public TargetProgrammerConsolePanel(PanelView<ConsolePanel> panel, InstallData installData, Prompt prompt,RegistryDefaultHandler registryHandler)throws NativeLibException {
		super(panel, installData, prompt);
		registryDefaultHandler = registryHandler;
		// HKEY_LOCAL_MACHINE
		RegistryHandler handler = registryDefaultHandler.getInstance();
		if (handler != null)
		{
			handler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
		}
	}

    /**
     * Runs the target panel in console mode.
     *
     * @param installData the installation data
     * @param console     the console interaction
     * @return true if the input was successful, false otherwise.
     */
    @Override
    public boolean run(InstallData installData, Console console)
    {
        // Print the title for the action that is occuring.
        this.printHeadLine(installData, console);
        String introText = getI18nStringForClass("intro","TargetPanel", installData);
        if (introText != null)
        {
            console.println(introText);
            console.println();
        }

        // A null default becomes an empty string so the prompt shows "Default = []" rather than
        // the text null.
        String defaultPath = InstallPathHelper.getPath(installData);
        PathInputBase.setInstallData(installData);
        if (defaultPath == null)
        {
            defaultPath = "";
        }

        String path;
        String normalizedPath;
        while (true)
        {
            // present the choice of target
            path = console.promptLocation(getMessage("info") + "Default = [" + defaultPath + "] ", defaultPath);
            // A null answer from the console ends the panel with false instead of looping.
            if(path==null)
                return false;

            // Variables are expanded before normalizing. The checks and the stored install path
            // use the normalized form, while the registry step later gets the expanded but
            // unnormalized value.
            path = installData.getVariables().replace(path);
            normalizedPath = PathInputBase.normalizePath(path);
            File pathFile = new File(normalizedPath);
            // Checks run in a fixed order: incompatible installation, writability, an empty path,
            // then whether the path is a file, a missing or empty directory, or a non-empty
            // directory. Each failure prints a message and loops back to the prompt.
            if (TargetPanelHelper.isIncompatibleInstallation(normalizedPath,
                    installData.getInfo().isReadInstallationInformation()))
            {
                console.println(getMessage("incompatibleInstallation"));
            }
            else if (!PathInputBase.isWritable(normalizedPath))
            {
                console.println(getMessage("notwritable"));
            }
            else
            {
                if (normalizedPath.isEmpty())
                {
                    // An empty normalized path restarts the whole panel, heading and intro
                    // included, rather than prompting again inside the loop.
                    return this.run(installData, console);
                }
                else if (pathFile.isFile())
                {
                    console.println(getMessage("isfile"));
                }
                else if (!pathFile.isDirectory() || hasNoEntries(pathFile))
                {
                    // A path that does not exist yet, or an existing empty directory, is accepted
                    // only if the platform reports it as a valid directory path.
                    if (installData.getPlatform().isValidDirectoryPath(pathFile))
                    {
                    	console.println("\nA new Directory will be created at the path = "+ path);
                        break;
                    }
                    else
                    {
                        console.println(getMessage("syntax.error"));
                    }
                }
                else
                {
                	// Directory is not empty. Do you want to continue?
                    String res = console.prompt(installData.getMessages().get("Directory is not empty. Do you want to continue?")+" [n] [y] ",
                            new String[]{"Y", "y", "n", "N", ""}, "N");
                    // Only Y or y continues; an empty answer or n/N restarts the whole panel so
                    // another path can be entered.
                    if (res.isEmpty() || res.toLowerCase().equals("n"))
                    {
                        return this.run(installData, console);
                    }

                    break;
                }
            }
        }

        // Set the choosen path to the installation data
        installData.setInstallPath(normalizedPath);
        // No OS check comes before this call; the null checks inside updateRegistryUninstall are
        // its only guards.
        updateRegistryUninstall(path,installData,registryDefaultHandler);
        // Ok, we are done
        return this.promptEndPanel(installData, console);
    }
    
    /**
     * Returns true only for a directory that is listed with zero entries; when dir.list() returns
     * null, as for a non-directory or an I/O error, the result is false.
     */
    private static boolean hasNoEntries(File dir)
    {
        String[] entries = dir.list();
        return entries != null && entries.length <= 0;
    }

    /**
     * Probes the HKEY_LOCAL_MACHINE Uninstall keys named base, base(1), base(2) and so on, and
     * takes the first whose UninstallString is missing, unreadable or already contains the given
     * path. Example: with base App, if App points elsewhere and App(1) has no value, App(1) is
     * stored in the handler and in UNINSTALL_NAME.
     */
    private static void updateRegistryUninstall(String path,InstallData installData,RegistryDefaultHandler registryDefaultHandler){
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
                    	// The root is set again on every probe so each lookup targets
                    	// HKEY_LOCAL_MACHINE, whatever root the handler had before.
                    	registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
                        data = registryHandler.getValue(keyName, "UninstallString");
                    }
                    catch (Exception ignore)
                    {
                        // ignore
                    }
                    // Any exception during the read leaves data null, which counts as a free name.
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
    
}
