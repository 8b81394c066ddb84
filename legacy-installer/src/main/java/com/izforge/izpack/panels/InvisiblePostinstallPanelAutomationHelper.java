/*
 * Does the same work as the invisible panel during an automated install. Its error handling
 * differs: a failure while writing the uninstaller langpack entry is wrapped in an
 * InstallerException and stops the install, where the panel only prints it and continues. The jar
 * entry is still closed in the finally block.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.InstallerException;
import com.izforge.izpack.installer.PanelAutomation;

import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Automated-install counterpart: it records no XML data, writes the NLS option and the uninstaller
 * langpack entry.
 */
public class InvisiblePostinstallPanelAutomationHelper implements PanelAutomation
{

    /**
     * Left empty because the panel collects no input to record.
     */
    public void makeXMLData(AutomatedInstallData installData, IXMLElement panelRoot)
    {
    }

    public void runAutomated(AutomatedInstallData idata, IXMLElement panelRoot) throws InstallerException
    {
        // IO errors here are swallowed inside addTPNLSOption and never reach the catch below.
        InvisiblePostinstallPanel.addTPNLSOption(idata);
        ZipOutputStream outJar = null;
        try
        {
            outJar = idata.uninstallOutJar;
            if (outJar == null)
            {
                // Returning here still runs the finally block, which skips closeEntry because
                // outJar is null.
                return;
            }
            outJar.putNextEntry(new ZipEntry("langpack.properties"));
            Properties props = new Properties();
            String [] keys = new String[] { "uninstaller.prompt", "uninstaller.button.try_again", "button.text.cancel", "uninstaller.tp.launched",
                "uninstaller.files_not_deleted", "uninstaller.inst_folder_not_deleted"
            };
            for (String key : keys)
            {
                props.setProperty(key, idata.langpack.getString(key));
            }
            props.store(outJar,"");
        }
        catch (Exception e)
        {
            // Wraps any exception, including one raised by a langpack lookup, so the failure
            // reaches the automated installer.
            throw new InstallerException(e);
        }
        finally
        {
            try
            {
                if (outJar != null)
                {
                    // Any IOException from closing the entry is only printed, so it does not
                    // replace an InstallerException already being thrown.
                    outJar.closeEntry();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
