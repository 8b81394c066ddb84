/*
 * Extends the standard finish panel so that each activation adds a pre-ticked checkbox and
 * attaches a listener to the navigator's quit button. When quit is pressed with the box ticked, a
 * launcher script in the bin folder under INSTALL_PATH is started: a .bat script on Windows and a
 * plain script elsewhere. A failed launch is shown in a dialog. A failure while hooking the button
 * is only printed as a stack trace.
 */
package panels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.DefaultNavigator;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.finish.FinishPanel;
import com.izforge.izpack.util.Platform;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class SymmetricFinishPanel extends FinishPanel
{

    private static final long serialVersionUID = 1L;

    public SymmetricFinishPanel(Panel panel, InstallerFrame parent, GUIInstallData idata, Resources resources,
            UninstallDataWriter uninstallDataWriter, UninstallData uninstallData, Log log)
    {
        super(panel, parent, idata, resources, uninstallDataWriter, uninstallData, log);
    }

    @Override
    public void panelActivate()
    {
        // Runs first so the superclass content is in place before the checkbox is appended.
        super.panelActivate();

        Insets inset = new Insets(10, 20, 2, 2);
        // Column 0, row 4, one cell, no stretching, anchored at line start, with 10 pixels above
        // and 20 on the left.
        GridBagConstraints constraints = new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.NONE, inset, 0, 0);
        // Declared final so the anonymous listener can read it.
        final JCheckBox checkbox = new JCheckBox("Open SymmetricDS Pro control center", true);
        add(checkbox, constraints);

        try
        {
            // The quit button is private in the navigator, so it is fetched reflectively
            Method method = DefaultNavigator.class.getDeclaredMethod("getQuit");
            // Without this, invoke throws IllegalAccessException, and the outer catch would
            // swallow it.
            method.setAccessible(true);
            // If the navigator is not a DefaultNavigator, invoke throws IllegalArgumentException,
            // which is caught below.
            JButton quit = (JButton) method.invoke(parent.getNavigator());
            quit.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The state is read when quit is clicked, so unticking at any point before
                    // then prevents the launch.
                    if (checkbox.isSelected())
                    {
                        try
                        {
                            // For example, an INSTALL_PATH of C:\App gives the command
                            // C:\App\bin\symcc.bat.
                            if (installData.getPlatform().isA(Platform.Name.WINDOWS))
                            {
                                // A one-element array keeps a path that contains spaces as a
                                // single argument.
                                Runtime.getRuntime().exec(new String[] {
                                        installData.getVariables().get("INSTALL_PATH") + "\\bin\\symcc.bat" });
                            }
                            else
                            {
                                Runtime.getRuntime().exec(new String[] {
                                        installData.getVariables().get("INSTALL_PATH") + "/bin/symcc" });
                            }
                        }
                        catch (IOException e1)
                        {
                            JOptionPane.showMessageDialog(getParent(), e1);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            // This covers reflection and cast failures. The checkbox stays visible, but quitting
            // launches nothing.
            e.printStackTrace();
        }

    }
}
