/*
 * Automation hook for the welcome panel that does nothing in any of its three callbacks.
 * Unattended installs therefore pass this panel without recording, reading options or acting.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

import java.util.logging.Logger;

public class CheckedHelloPorgrammerPanelAutomationHelper implements PanelAutomation
{
    /** The logger. */
    private static final Logger logger = Logger.getLogger(CheckedHelloPorgrammerPanelAutomationHelper.class.getName());

    @Override
    public void createInstallationRecord(InstallData installData, IXMLElement panelRoot)
    {
    }

    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException
    {
    }

    /**
     * Overrides supplied for an automated run are ignored for this panel.
     */
    @Override
    public void processOptions(InstallData installData, Overrides overrides)
    {

    }
}
