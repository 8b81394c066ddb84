/*
 * Adapts the console target-directory step for installs versus upgrades. printHeadLine reads
 * select.install.upgrade, prints the matching message and stores the mode in isInstall. The
 * directory-creation and overwrite checks then defer to the superclass for installs and accept any
 * directory for upgrades. printHeadLine must run before those checks, because isInstall stays
 * false until it does.
 */
package panels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.target.TargetConsolePanel;
import com.izforge.izpack.util.Console;

import java.io.File;

public class SymmetricTargetConsolePanel extends TargetConsolePanel
{

    private boolean isInstall;
    
    public SymmetricTargetConsolePanel(PanelView<ConsolePanel> panelView, InstallData installData, Prompt prompt)
    {
        super(panelView, installData, prompt);
    }

    @Override
    protected void printHeadLine(final InstallData idata, final Console console)
    {
        super.printHeadLine(idata, console);
        console.println();
        String sUpgrade = idata.getVariable("select.install.upgrade");
        // An absent variable counts as an install, while any value other than "true", such as
        // "false", means upgrade.
        isInstall = sUpgrade == null || sUpgrade.equals("true");
        if (isInstall)
        {
            console.println(idata.getMessages().get("SymmetricTargetPanel.install"));
        }
        else
        {
            console.println(idata.getMessages().get("SymmetricTargetPanel.upgrade"));
        }
        console.println();
    }

    @Override
    protected boolean checkCreateDirectory(File file, Console console)
    {
        if ( isInstall )
        {
            return super.checkCreateDirectory(file, console);
        }
        else
        {
            // During an upgrade, the directory is accepted without the creation prompt.
            return true;
        }
    }

    @Override
    protected boolean checkOverwrite(File file, Console console)
    {
        if ( isInstall )
        {
            return super.checkOverwrite(file, console);
        }
        else
        {
            return true;
        }
    }

}
