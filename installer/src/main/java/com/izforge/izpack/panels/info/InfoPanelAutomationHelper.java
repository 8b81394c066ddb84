package com.izforge.izpack.panels.info;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.installer.automation.PanelAutomation;

/**
 * Info panel automation helper.
 */
public class InfoPanelAutomationHelper implements PanelAutomation
{

    /**
     * Does nothing; this panel writes no installation record.
     *
     * @param idata     the installation data
     * @param panelRoot the panel root node in the XML installation record
     */
    @Override
    public void createInstallationRecord(InstallData idata, IXMLElement panelRoot)
    {
    }

    /**
     * Does nothing; this panel needs no automated run.
     *
     * @param idata     the installation data
     * @param panelRoot the panel's XML data
     */
    @Override
    public void runAutomated(InstallData idata, IXMLElement panelRoot)
    {
    }

    /**
     * Does nothing; this panel has no options to override.
     *
     * @param installData the installation data
     * @param overrides   the overrides
     */
    @Override
    public void processOptions(InstallData installData, Overrides overrides)
    {
    }

}
