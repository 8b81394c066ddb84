package net.bravaza.izpack.panels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.simplefinish.SimpleFinishPanel;
import com.izforge.izpack.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class BravazaFinishPanel extends SimpleFinishPanel
{
    private GUIInstallData installData;

    /**
     * The constructor.
     *
     * @param panel         The panel meta data.
     * @param parent        The parent window.
     * @param installData   The installation data.
     * @param resources     The resources.
     * @param uninstaller   The uninstaller data writer.
     * @param log           The log.
     */
    public BravazaFinishPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, UninstallDataWriter uninstaller, Log log)
    {
        super(panel, parent, installData, resources, uninstaller, log);
        this.installData = installData;
    }

    /**
     * Writes the chosen installer language to installer.properties in the install path.
     */
    @Override
    public void panelActivate()
    {
        super.panelActivate();
        Locale locale = installData.getLocale();
        String installPath = installData.getVariable("INSTALL_PATH");
        try
        {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(installPath, "installer.properties")), "UTF-8");
            out.write("userLang=" + locale.getLanguage() + "\n");
            out.close();
        }
        catch (Exception e)
        {
            if (Debug.isSTACKTRACE())
            {
                e.printStackTrace();
            }
            super.emitError(getInstallerFrame().getMessages().get("installer.error"), e.getLocalizedMessage());
        }

    }
}
