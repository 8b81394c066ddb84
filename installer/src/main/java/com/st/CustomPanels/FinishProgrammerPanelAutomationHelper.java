package com.st.CustomPanels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

import java.util.logging.Logger;

public class FinishProgrammerPanelAutomationHelper implements PanelAutomation
{

    private static final Logger logger = Logger.getLogger(FinishProgrammerPanelAutomationHelper.class.getName());

    //have no install record
    @Override
    public void createInstallationRecord(InstallData installData, IXMLElement panelRoot)
    {
        // Ignore
        
    }

    /**
     * Nothing to do in automated mode.
     */
    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException
    {
        // Ignored
        
    }

    /**
     * This panel has no options to process.
     *
     * @param installData the installData of the installation process
     * @param overrides   the overrides containment
     */
    @Override
    public void processOptions(InstallData installData, Overrides overrides)
    {
        //no options to read
        
    }

}
