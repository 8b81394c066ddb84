/*
 * Shows a heading and a read-only HTML pane. Each activation refills the pane from the hello
 * resource with install variables replaced, and validation never blocks moving on.
 */
package panels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Welcome panel. It shows the info heading, then the hello resource {@code HTMLHelloPanel.info} with variables
 * substituted.
 */
public class SymmetricHelloPanel extends IzPanel
{

    private static final long serialVersionUID = 1L;

    private final JEditorPane text;

    public SymmetricHelloPanel(Panel panel, InstallerFrame parent, GUIInstallData idata, Resources resources, Log log)
    {
        super(panel, parent, idata, new IzPanelLayout(log), resources);
        // The heading is the localised InfoPanel.info string with the frame's "edit" icon.
        add(LabelFactory.create(getString("InfoPanel.info"), parent.getIcons().get("edit"), LEADING), NEXT_LINE);
        text = new JEditorPane();
        // With this HTML content type the resource's markup is rendered rather than shown as
        // source.
        text.setContentType("text/html; charset=utf-8");
        text.setEditable(false);
        add(new JScrollPane(text), NEXT_LINE);
        getLayoutHelper().completeLayout();
    }

    @Override
    public void panelActivate()
    {
        // The null default means a missing resource leaves the pane empty instead of failing.
        String hello = getResources().getString("HTMLHelloPanel.info", null);
        text.setText(hello == null ? "" : installData.getVariables().replace(hello));
        // setText leaves the caret at the end, so this resets it and the scroll pane shows the top
        // of the page.
        text.setCaretPosition(0);
    }

    @Override
    public boolean isValidated()
    {
        return true;
    }
}
