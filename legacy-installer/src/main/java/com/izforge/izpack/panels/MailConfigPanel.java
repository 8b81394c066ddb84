/*
 * Wraps an embedded mail configuration panel as an installer page. The constructor silences its
 * debug logger and fills this page with it. Each activation sets the jaugment2dir system property
 * to the install path before the embedded panel parses its configuration. isValidated lets that
 * panel's save decide whether Next proceeds.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import galrovio.helpers.Logger;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

public class MailConfigPanel
    extends IzPanel
{

	private galrovio.installer.panels.MailConfigPanel panel = new galrovio.installer.panels.MailConfigPanel();

	private InstallData idata;
	public MailConfigPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata);
		try {
			// discard debug output of the embedded config panel
			Logger.debug = new PrintStream(new ByteArrayOutputStream());
			jbInit();
			// Assigned only after jbInit, so an exception there leaves idata null and
			// panelActivate falls back to ".".
			this.idata = idata;
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public boolean isValidated() {
		return panel.save();
	}

	public void panelActivate() { 
		try {
			System.setProperty("jaugment2dir", new File(idata!=null ? idata.getInstallPath() : ".").getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the property still gets a value, so parseConfig below runs with it set.
			System.setProperty("jaugment2dir", ".");
		}
		
		panel.parseConfig();
	}

	private void jbInit()
		throws Exception
	{

		this.setLayout(new BorderLayout());
		this.add(panel, "Center");
	}
}
