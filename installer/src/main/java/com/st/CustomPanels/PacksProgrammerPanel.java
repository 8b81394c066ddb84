package com.st.CustomPanels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.packs.PacksPanel;

/**
 * The packs panel of the programmer installer: the stock pack selection, which refuses to go on without a
 * selected pack.
 */
public class PacksProgrammerPanel extends PacksPanel
{
	private static final long serialVersionUID = 1L;

	public PacksProgrammerPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
			ObjectFactory factory)
	{
		super(panel, parent, installData, resources, factory);
	}

	@Override
	public boolean isValidated()
	{
		if (installData.getSelectedPacks().isEmpty())
		{
			emitWarning(getString("installer.warning"), "You have not selected any packs!");
			return false;
		}
		return super.isValidated();
	}
}
