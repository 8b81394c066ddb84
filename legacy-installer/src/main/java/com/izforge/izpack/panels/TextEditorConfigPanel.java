/*
 * Hosts the embedded text editor configuration panel. Because Java runs the field initializers
 * first, the embedded panel exists before the constructor's jbInit adds it in the centre.
 * Activation sets jaugment2dir to the absolute install path, then has the embedded panel parse its
 * configuration. Validation returns the embedded panel's save result, so a failed save keeps the
 * page open.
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

/**
 * This Panel contributes a configure panel to the Installer
 * It is accomplished easily by embedding the panel from galrovio
 *
 */
public class TextEditorConfigPanel extends IzPanel
{
    private galrovio.installer.panels.TextEditorConfigPanel panel =
            new galrovio.installer.panels.TextEditorConfigPanel();
    private InstallData idata;

    /**
     * The save result is the only check; true lets the installer move on.
     */
    public boolean isValidated()
    {
        return panel.save();
    }

    public void panelActivate()
    {
        try
        {
            // A null idata, left when the constructor's setup threw, gives the absolute path of
            // the working directory.
            System.setProperty("jaugment2dir", new File(
                    idata != null ? idata.getInstallPath() : "." ).getAbsolutePath());
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            System.setProperty("jaugment2dir", "." );
        }
        // Runs on every activation, so returning to the page reloads the configuration.
        panel.parseConfig();
    }


    public TextEditorConfigPanel( InstallerFrame parent, InstallData idata )
    {
        super(parent,idata);
        try {
            // Silence debug output from galrovio while running inside the installer
            Logger.debug = new PrintStream(new ByteArrayOutputStream());
            
            jbInit();
            // Not reached if jbInit throws.
            this.idata = idata;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        setLayout(new BorderLayout());
        add(panel,BorderLayout.CENTER);
    }

}
