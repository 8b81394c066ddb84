/*
 * Prints an info message, then lets the text console panel show a hello resource with HTML removed
 * and installer variables substituted. run must come before getText, which reads the install data
 * stored there.
 */
package panels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.console.AbstractTextConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.util.Console;

public class SymmetricHelloConsolePanel extends AbstractTextConsolePanel
{

    private final Resources resources;

    private InstallData installData;

    public SymmetricHelloConsolePanel(PanelView<ConsolePanel> panel, Resources resources)
    {
        // The three-argument constructor accepts this prefix but never stores it.
        this(panel, resources, "HTMLInfoPanel");
    }

    public SymmetricHelloConsolePanel(PanelView<ConsolePanel> panel, Resources resources, String resPrefix)
    {
        super(panel);
        this.resources = resources;
    }

    public boolean run(InstallData installData, Console console)
    {
        console.println(installData.getMessages().get("InfoPanel.info"));
        // getText reads this field, so it must be set before the superclass run displays the text.
        this.installData = installData;

        return super.run(installData, console);
    }

    @Override
    protected String getText()
    {
        String text = this.resources.getString("HTMLHelloPanel.info", null);
        // A missing resource gives null, which is returned without substitution.
        if (text != null)
        {
            text = removeHTML(text);
            text = this.installData.getVariables().replace(text);
        }
        return text;
    }

}
