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
    public void createInstallationRecord(InstallData id, IXMLElement ixmle)
    {
    }

    @Override
    public void runAutomated(InstallData id, IXMLElement ixmle) throws InstallerException
    {
    }

    @Override
    public void processOptions(InstallData installData, Overrides overrides)
    {

    }
}
