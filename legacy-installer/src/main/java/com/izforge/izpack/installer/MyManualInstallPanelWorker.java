package com.izforge.izpack.installer;

import java.io.IOException;

import com.izforge.izpack.util.AbstractUIProcessHandler;

/**
 * Runs the manual installation jobs for MyManualInstallPanel: the jobs of ProcessPanel.Spec.xml (those for the selected packs, see executeForPack),
 * in a thread of their own, reporting to the panel as ProcessPanelWorker reports to ProcessPanel;
 * at the end the panel's finishProcessing is called.
 */
public class MyManualInstallPanelWorker extends ProcessPanelWorker
{
    public MyManualInstallPanelWorker(InstallData idata, AbstractUIProcessHandler handler) throws IOException
    {
        super(idata, handler);
    }
}
