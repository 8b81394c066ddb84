/*
 * Shows a panel that requires a checkbox to be ticked before moving on; the Next button stays
 * locked while the box is clear. isValidated always accepts, so the lock is the only gate, and it
 * is reset on each activation and after each click on the box. Building the panel on Windows also
 * forces the install path to C:\ followed by folders for the application name and version.
 */
package com.izforge.izpack.panels;

import com.quasara.sys.OsUtil;
import com.quasara.sys.SystemOutLogging;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CheckInstancePanel extends IzPanel implements ActionListener 
{

	private JCheckBox instanceCheckbox;
	public CheckInstancePanel(InstallerFrame parent, InstallData idata)
    {
        this(parent, idata, new IzPanelLayout());
    }
	
	public CheckInstancePanel(InstallerFrame parent, InstallData idata, LayoutManager2 layout)
    {
        super(parent, idata, layout);
		
		String titleText = "<html><h3>" + parent.langpack.getString("CheckInstancePanel.Title") + "</h3></html>";
        JLabel labelTmp = LabelFactory.create(titleText, LEADING);
        add(labelTmp, NEXT_LINE);
        
        add(new JLabel(" "), NEXT_LINE);
        
        labelTmp = LabelFactory.create(parent.langpack.getString("CheckInstancePanel.Desc"), LEADING);
        add(labelTmp, NEXT_LINE);
        
        add(new JLabel(" "), NEXT_LINE);
		
		instanceCheckbox = new JCheckBox(parent.langpack.getString("CheckInstancePanel.CheckboxText"));
		instanceCheckbox.addActionListener(this);
		
		add(instanceCheckbox, NEXT_LINE);
		getLayoutHelper().completeLayout();
		SystemOutLogging.printError("==> os.name = " + OsUtil.getOsName());
		SystemOutLogging.printError("==> os.version = " + System.getProperty("os.version"));
		SystemOutLogging.printError("==> Is64bits = " + idata.getVariable("Is64bits"));
		
		// parseBoolean yields true only for "true" in any letter case, so a missing variable
		// counts as 32-bit.
		boolean Is64bits = Boolean.parseBoolean(idata.getVariable("Is64bits"));
		String str64bits = "";
		if (Is64bits)
		{
			str64bits = "_x64";
		}
		
		if (OsUtil.isWindows())
		{
			// For APP_NAME Foo, APP_VER 2.1 and a 64-bit install this sets C:\Foo\2.1_x64; on
			// other systems the existing path is left unchanged.
			idata.setInstallPath("C:" + File.separator + idata.getVariable("APP_NAME") + File.separator + idata.getVariable("APP_VER") + str64bits);
			SystemOutLogging.printError("Force Install path to : " + idata.getInstallPath());
		}
    }
	
	@Override
	public boolean isValidated() 
	{
		return true;
	}

	@Override
	public void panelActivate() 
	{
		super.panelActivate();
		updateCheckboxState();
	}
	
	/**
	 * Called on activation and on each click, so returning to the panel with the box still ticked
	 * keeps Next enabled.
	 */
	private void updateCheckboxState()
	{
		if (instanceCheckbox.isSelected())
        {
			getInstallerFrame().unlockNextButton(true);
        }
        else
        {
        	getInstallerFrame().lockNextButton();
        }
	}
	
	public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == instanceCheckbox)
        {
        	updateCheckboxState();
        }
    }
}
