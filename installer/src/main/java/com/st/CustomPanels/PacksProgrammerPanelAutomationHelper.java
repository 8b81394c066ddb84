package com.st.CustomPanels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

public class PacksProgrammerPanelAutomationHelper implements PanelAutomation
{
	@Override
	public void createInstallationRecord(InstallData installData, IXMLElement panelRoot)
	{
		// Nothing to do
		
	}

	/**
	 * Nothing to do in automated mode.
	 *
	 * @param installData
	 *                the installation data
	 * @param panelRoot
	 *                the automation data XML tree
	 */
	@Override
	public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException
	{
		//Nothing To do
		
	}

	/**
	 * There are no options for this panel automation.
	 *
	 * @param installData
	 *                the installation data
	 * @param overrides
	 *                the overrides
	 */
	@Override
	public void processOptions(InstallData installData, Overrides overrides)
	{
		// nothing to do
		
	}
}
