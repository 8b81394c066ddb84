package panels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.target.TargetPanel;

import java.awt.Component;
import java.awt.Font;
import java.io.File;

/**
 * The target selection panel class.
 */
public class SymmetricTargetPanel extends TargetPanel
{

    private static final long serialVersionUID = 1L;

    private boolean isInstall;
    private MultiLineLabel label = null;
    
    /**
     * The constructor.
     * 
     * @param panel The panel.
     * @param parent The parent window.
     * @param idata The installation data.
     * @param resources The resources.
     * @param log The log.
     */
    public SymmetricTargetPanel(Panel panel, InstallerFrame parent, GUIInstallData idata, Resources resources, Log log)
    {
        super(panel, parent, idata, resources, log);
        // Enlarges the inherited multi-line label to 19pt bold. If there are several, the last one
        // found is the one whose text is later replaced.
        for ( Component c : getComponents() )
        {
            if ( c instanceof MultiLineLabel )
            {
                label = (MultiLineLabel) c;
                label.setFont(label.getFont().deriveFont(19f).deriveFont(Font.BOLD));
            }
        }
    }

    @Override
    public void panelActivate()
    {
        // Read again on every activation, so a choice made on an earlier panel is picked up. Null
        // counts as install; anything but "true" counts as upgrade.
        final String sUpgrade = this.installData.getVariable("select.install.upgrade");
        this.isInstall = sUpgrade == null || sUpgrade.equals("true");
        if ( label != null )
        {
            // The trailing blank lines pad the label below the heading.
            if (isInstall)
                label.setText(getI18nStringForClass("install", "SymmetricTargetPanel") + "\n\n\n\n");
            else
                label.setText(getI18nStringForClass("upgrade", "SymmetricTargetPanel") + "\n\n\n\n");
        }
        // Runs after isInstall is refreshed, so the checks below see the current mode.
        super.panelActivate();
    }
    
    /**
     * Check whether to create the given directory; upgrades always pass.
     * 
     * @param dest The dir which should be created.
     * @return Whether confirmed or not.
     */
    protected boolean checkCreateDirectory(File dest)
    {
        // Before any activation isInstall is false, so both checks pass.
        if ( isInstall )
        {
            return super.checkCreateDirectory(dest);
        }
        
        return true;
    }

    /**
     * Check if the target can be overwritten; upgrades always pass.
     * 
     * @param dest The target directory.
     * @return Whether the target may be used.
     */
    protected boolean checkOverwrite(File dest)
    {
        if ( isInstall )
        {
            return super.checkOverwrite(dest);
        }
        
        return true;
    }

}
