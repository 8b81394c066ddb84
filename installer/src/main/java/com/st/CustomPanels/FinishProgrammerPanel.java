package com.st.CustomPanels;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.ButtonFactory;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.finish.FinishPanel;
import com.izforge.izpack.util.OsVersion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FinishProgrammerPanel extends FinishPanel implements ActionListener
{
    private UninstallDataWriter uninstallDataWriter;
    private final Log log;

    /**
     * Constructs a <tt>FinishProgrammerPanel</tt>.
     *
     * @param panel               the panel meta-data
     * @param parent              the parent window
     * @param installData         the installation data
     * @param resources           the resources
     * @param uninstallDataWriter the uninstallation data writer
     * @param uninstallData       the uninstallation data
     * @param log                 the log
     */
    public FinishProgrammerPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
			UninstallDataWriter uninstallDataWriter, UninstallData uninstallData, Log log)
	{
		super(panel, parent, installData, resources, uninstallDataWriter, uninstallData, log);
		this.uninstallDataWriter = uninstallDataWriter;
		this.log = log;
	}



    /**
     * Builds the panel content when it becomes active.
     */
    @Override
    public void panelActivate()
    {
        this.parent.lockNextButton();
        this.parent.lockPrevButton();
        this.parent.setQuitButtonText(this.getString("FinishPanel.done"));
        this.parent.setQuitButtonIcon("done");

        BorderLayout layout = new BorderLayout();
        this.setLayout(layout);

        JPanel jPanel = new JPanel();
        this.add(jPanel, "Center");
        BoxLayout boxLayout = new BoxLayout(jPanel, BoxLayout.Y_AXIS);
        jPanel.setLayout(boxLayout);

        JLabel label;
        if (installData.isInstallSuccess())
        {
            label = LabelFactory.create(this.getString("FinishPanel.success"), this.parent.getIcons().get("preferences"),
                    LEADING);
            label.setName(GuiId.FINISH_PANEL_LABEL.id);
            jPanel.add(label);
            jPanel.add(Box.createVerticalStrut(20));

            if(this.uninstallDataWriter.isUninstallRequired())
            {
            	String uninstPath = translatePath("$INSTALL_PATH");
            	uninstPath += File.separator + "Uninstaller";
            	// We prepare UI components to display the uninstaller path
                jPanel.add(LabelFactory.create(getI18nStringForClass("uninst.info"), parent.getIcons().get("preferences"), LEADING), boxLayout);
                jPanel.add(Box.createVerticalStrut(5));

                // We adapt the label font size to be sure its width would
                // fit in the panel
                // We need to know width necessary to print the text with the
                // initial font
                float size = new Float(parent.getSize().width - 180) / new Float(jPanel.getGraphics().getFontMetrics().stringWidth(uninstPath));

                JLabel uninstPathLabel = new JLabel(uninstPath);
                // If necessary we resize initial font to fit it to the panel
                if (size < 1)
                {
                    Font currentFont = uninstPathLabel.getFont();
                    size = currentFont.getSize2D() * size;
                    uninstPathLabel.setFont(currentFont.deriveFont(size));
                }

                // We add the label UI components
                jPanel.add(uninstPathLabel, boxLayout);

            }

            if (!OsVersion.IS_MAC)
            {
                this.autoButton = ButtonFactory.createButton(this.getI18nStringForClass("auto"),
                        this.parent.getIcons().get("bookmark"), this.installData.buttonsHColor);
                this.autoButton.setName(GuiId.FINISH_PANEL_AUTO_BUTTON.id);
                this.autoButton.setToolTipText(this.getI18nStringForClass("auto.tip"));
                this.autoButton.addActionListener(this);

                JPanel autoPanel = new JPanel();
                FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER);
                autoPanel.setLayout(flowLayout);
                autoPanel.add(this.autoButton);
                this.add(autoPanel, "South");
            }
        }
        else
        {
            label = LabelFactory.create(this.getI18nStringForClass("fail"),
                    this.parent.getIcons().get("stop"), LEADING);
            jPanel.add(label);
        }
        log.informUser();
    }
}
