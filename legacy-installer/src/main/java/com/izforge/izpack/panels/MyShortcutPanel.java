/*
 * Shortcut panel skipped when the installer variable toSkip is on; otherwise it runs the normal
 * activation, then unlocks Next and locks Previous.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

public class MyShortcutPanel extends ShortcutPanel {

	public MyShortcutPanel(InstallerFrame parent, InstallData installData) {
		super(parent, installData);
	}

	public void panelActivate() {
		// Match ignores case, so ON also skips.
		if (idata.getVariable("toSkip").equalsIgnoreCase("on")) {
			super.parent.skipPanel();
		} else {
			super.panelActivate();
			parent.unlockNextButton();
			parent.lockPrevButton();
		}
	}

	@Override
	public boolean isValidated() {
		return super.isValidated();
	}

}
