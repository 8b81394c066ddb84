/*
 * Automated-install support for the hello panel: each method returns at once, so the panel saves
 * nothing, restores nothing and ignores option overrides.
 */
package com.izforge.izpack.panels.hello;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.installer.automation.PanelAutomation;

public class HelloPanelAutomation implements PanelAutomation {

    /**
     * Leaves panelRoot untouched, so the recorded installation holds no entries for this panel.
     */
    @Override
    public void createInstallationRecord(InstallData installData, IXMLElement panelRoot) {
        return; // Nothing to do.
    }

    /**
     * Reads nothing from panelRoot, so replaying a record sets no install data here.
     */
    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot) {
        return; // Nothing to do.
    }

    @Override
    public void processOptions(InstallData installData, Overrides overrides) {
        return; // Nothing to do.
    }

}
