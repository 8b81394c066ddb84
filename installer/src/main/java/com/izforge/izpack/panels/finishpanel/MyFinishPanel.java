/*
 * Shows the installer's last screen: a bold header above four plain text lines and a launch
 * button, laid out with GroupLayout when the panel is built. When the panel becomes active,
 * panelActivate locks navigation, turns Quit into Done, and fills the lines from the install
 * outcome. On success it also adds a warning if the running Java is older than
 * REQUIRED_JAVA_VERSION. The button, when pressed, opens a save dialog and has the parent frame
 * write an installation record together with the uninstall data held since construction. The
 * uninstaller folder shown to the user goes through translatePath, which expands installer
 * variables and converts '/' to the platform separator.
 */
package com.izforge.izpack.panels.finishpanel;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.AutomatedInstallScriptFilter;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

/**
 * The custom finish panel
 */
public class MyFinishPanel extends IzPanel implements ActionListener
{

    private static final long serialVersionUID = -5262635523449292795L;

    /**
     * Used only by actionPerformed, to record failures while writing the installation record.
     */
    private static final Logger LOGGER = Logger.getLogger(MyFinishPanel.class.getName());

    /**
     * Change that value to match the Java version you want to be installed.
     **/
    private static final String REQUIRED_JAVA_VERSION = "1.8";

    /**
     * Handed to the parent frame when the installation record is written; transient, so it is left
     * out when the panel is serialized.
     */
    private transient final UninstallData uninstallData;

    /**
     * Asked to inform the user at the end of each panelActivate.
     */
    private transient final Log log;

    /**
     * The launch button.
     */
    protected JButton launchButton;

    /**
     * The four lines are empty after construction and get their text only in panelActivate, so
     * their wording matches the install result at the time the panel is shown.
     */
    private JLabel line1;

    private JLabel line2;

    private JLabel line3;

    private JLabel line4;

    /**
     * The constructor.
     *
     * @param panel               The panel meta data.
     * @param parent              The parent window.
     * @param installData         The installation data.
     * @param resources
     * @param uninstallDataWriter
     * @param uninstallData
     * @param log
     */
    public MyFinishPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
                         Resources resources, UninstallDataWriter uninstallDataWriter,
                         UninstallData uninstallData, Log log)
    {
        // The GridBagLayout passed here is replaced by the GroupLayout that initComponents
        // installs.
        super(panel, parent, installData, new GridBagLayout(), resources);

        // initComponents reads neither of the two fields assigned below, so building the
        // components first does not depend on them.
        initComponents();
        this.uninstallData = uninstallData;
        this.log = log;
    }

    /**
     * Indicates wether the panel has been validated or not.
     *
     * @return Always true.
     */
    public boolean isValidated()
    {
        // Nothing on this panel needs checking before the installer moves on.
        return true;
    }

    /**
     * Creates and lays out the panel components.
     */
    private void initComponents()
    {
        this.launchButton = new JButton();
        this.line1 = new JLabel();
        this.line2 = new JLabel();
        this.line3 = new JLabel();
        this.line4 = new JLabel();

        JLabel headerLabel = new JLabel();

        launchButton.setText("Launch");

        // Both fonts are size 12; only the header is bold.
        Font tahomaPlain = new Font("Tahoma", Font.PLAIN, 12);
        Font tahomaBold = new Font("Tahoma", Font.BOLD, 12);

        line1.setFont(tahomaPlain);
        line2.setFont(tahomaPlain);
        line3.setFont(tahomaPlain);
        line4.setFont(tahomaPlain);
        headerLabel.setFont(tahomaBold);
        headerLabel.setText("Installation Finished!");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the text lines and the line4/button row share a left edge 68 pixels in,
        // the header sits in its own row 206 pixels in, and a trailing gap of at least 87
        // stretches without limit to take up extra width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(68, 68, 68)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(line1)
                                                .addComponent(line3)
                                                .addComponent(line2)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(line4)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                        .addComponent(launchButton))))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(206, 206, 206)
                                        .addComponent(headerLabel)))
                        .addContainerGap(87, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(42, 42, 42)
                        .addComponent(headerLabel)
                        .addGap(41, 41, 41)
                        .addComponent(line1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(line2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(line3)
                        .addGap(26, 26, 26)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(line4)
                                .addComponent(launchButton))
                        .addContainerGap(124, Short.MAX_VALUE))
        );

        // The panel itself receives the button's clicks through actionPerformed.
        launchButton.addActionListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.izforge.izpack.installer.gui.IzPanel#panelActivate()
     */
    @Override
    public void panelActivate()
    {
        // With both navigation buttons locked, the only way out is the Quit button, relabelled and
        // re-iconed as done.
        parent.lockNextButton();
        parent.lockPrevButton();
        parent.setQuitButtonText(getI18nStringForClass("done"));
        parent.setQuitButtonIcon("done");

        if (installData.isInstallSuccess())
        {
            line1.setText("The installation has been completed successfully. An uninstaller program ");
            line2.setText("has been created in:");
            line3.setText(this.translatePath("$INSTALL_PATH")
                    + File.separator + "Uninstaller");
            if (!isJavaVersionOk())
            {
                line4.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
                line4.setText("Please update the Java version to " + REQUIRED_JAVA_VERSION + ".x or greater.");
            }

            launchButton.setVisible(false);
        }
        else
        {
            line1.setText("The installation has failed.");
            line2.setText("");
            line3.setText("");
            line4.setText("");
            launchButton.setVisible(false);
        }

        // Layout completion and user notification run in both branches, after all label text is
        // set.
        this.getLayoutHelper().completeLayout();
        log.informUser();
    }

    /**
     * Check that the Java version is greater or equal to the REQUIRED_JAVA_VERSION
     *
     * @return true if the Java version is ok
     * false if not true
     */
    protected boolean isJavaVersionOk()
    {
        // Compares dotted parts left to right, for as many parts as REQUIRED_JAVA_VERSION has, and
        // the first part that differs decides. Running 1.8.0_292 splits into 1, 8 and 0_292; only
        // 1 and 8 are compared, both match 1.8, so the loop ends and true is returned. Running
        // 11.0.2 gives 11 > 1 at the first part and returns true at once.
        String[] javaVersion = System.getProperty("java.version").split("\\.");
        String[] requiredVersion = REQUIRED_JAVA_VERSION.split("\\.");

        for (int i = 0; i < requiredVersion.length; i++)
        {
            int required = Integer.parseInt(requiredVersion[i]);
            int installed = Integer.parseInt(javaVersion[i]);

            if (installed > required)
            {
                return true;
            }
            else if (installed < required)
            {
                return false;
            }
        }

        // Every compared part equal means the running version exactly meets the requirement.
        return true;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The save dialog opens in the install folder with auto-install.xml preselected, allows
        // one file, and adds the automated-install script filter to its choices.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setName(GuiId.FINISH_PANEL_FILE_CHOOSER.id);
        fileChooser.setCurrentDirectory(new File(installData.getInstallPath()));
        fileChooser.setSelectedFile(new File(installData.getInstallPath(),
                "auto-install.xml"));
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.addChoosableFileFilter(new AutomatedInstallScriptFilter(installData.getMessages()));
        try
        {
            // Nothing is written if the user cancels; any exception from the dialog or the write
            // is shown in an error box and logged with its stack trace.
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File file = fileChooser.getSelectedFile();
                parent.writeInstallationRecord(file, uninstallData);
            }
        } catch (Exception err)
        {
            JOptionPane.showMessageDialog(this, err.toString(),
                    this.getString("installer.error"),
                    JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.SEVERE, "An error occured writing installation record.", err);
        }
    }

    /**
     * Translates a relative path to a local system path.
     *
     * @param destination The path to translate.
     * @return The translated path.
     */
    protected String translatePath(String destination)
    {
        // Parse for variables
        String path = this.installData.getVariables().replace(destination);

        // Convert the given path to a systemdependent one.
        return (path.replace('/', File.separatorChar));
    }
}
