/*
 * Shows the installer's welcome screen with introductory text and a read-only folder field that is
 * filled through a directory chooser. At construction it asks the registry helper whether the
 * product is already registered and stores the answer in abortInstallation; it also presets the
 * folder to a per-OS default and publishes it as INSTALL_PATH. Each folder accepted through Browse
 * updates the field and INSTALL_PATH, unless it is a UNC path. On activation after a prior install
 * is found, the user is asked whether to install again: yes gets a new uninstall key, no turns off
 * writing the uninstaller. isValidated creates the chosen folder before the installer moves on.
 */
package com.izforge.izpack.panels.hellopanel;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;
import com.izforge.izpack.panels.checkedhello.RegistryHelper;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class MyHelloPanel extends IzPanel implements ActionListener
{
    private static final long serialVersionUID = -479984457959892222L;

    private static final Logger LOGGER = Logger.getLogger(MyHelloPanel.class.getName());

    /**
     * Built once in the constructor from the registry handler and install data; supplies the
     * registration check, the existing install path and the uninstall name.
     */
    private transient final RegistryHelper registryHelper;

    /**
     * Changed only through setInstallationPath, so its text is always the last accepted folder;
     * the UNC check falls back to it.
     */
    private JTextField repositoryLocation;

    /**
     * Shared by construction, the Browse handler and isValidated; its selected file is the folder
     * that validation creates.
     */
    private JFileChooser fileChooser;

    /**
     * Called in order, with the original Browse event, after each accepted folder.
     */
    private final ArrayList<ActionListener> buttonListeners = new ArrayList<>();

    /**
     * Indicates whether the installation should be aborted or not.
     */
    protected boolean abortInstallation;

    /**
     * The constructor.
     *
     * @param panel        The panel meta data.
     * @param parent       The parent window.
     * @param installData  The installation data.
     * @param resources    the resources
     * @param handler
     * @param log
     */
    public MyHelloPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, RegistryDefaultHandler handler, Log log)
    {
        super(panel, parent, installData, new GridBagLayout(), resources);
        registryHelper = new RegistryHelper(handler, installData);
        try
        {
            // If the check throws, the warning is logged and abortInstallation keeps its default
            // false, so the panel behaves as for a first install.
            abortInstallation = registryHelper.isRegistered();
        }
        catch (NativeLibException e)
        {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        // Runs after the registry check; it unlocks Next through setInstallationPath, which
        // panelActivate may lock again.
        initComponents();
    }

    private void initComponents()
    {
        repositoryLocation = new JTextField();
        JButton browseButton = new JButton();
        JLabel headerLabel = new JLabel();
        JLabel line1 = new JLabel();
        JLabel line2 = new JLabel();
        JLabel line3 = new JLabel();
        JLabel line4 = new JLabel();
        JLabel line5 = new JLabel();
        JLabel line6 = new JLabel();
        JLabel line7 = new JLabel();
        JLabel line8 = new JLabel();

        browseButton.setText("Browse");
        // The field cannot be typed into, so the folder changes only through the chooser.
        repositoryLocation.setEditable(false);

        Font tahomaPlain = new Font("Tahoma", Font.PLAIN, 12);
        Font tahomaBold = new Font("Tahoma", Font.BOLD, 12);

        line1.setFont(tahomaPlain);
        line1.setText("The installer will guide you through the installation of the UAB ");

        line2.setFont(tahomaPlain);
        line2.setText("Application Builder) Bootstrap tool on your hard disk. ");

        line3.setFont(tahomaPlain);
        line3.setText("The UAB Bootstrap tool will be used to install the UAB components ");

        line4.setFont(tahomaPlain);
        line4.setText("and its associated resources. When the installation is completed, ");

        line5.setFont(tahomaPlain);
        line5.setText("it will be used to execute the installed components, look for new ");

        line6.setFont(tahomaPlain);
        line6.setText("updates and to install new components.");

        line7.setFont(tahomaPlain);
        line7.setText("To exit the installation, click 'Quit' at any time.");

        line8.setFont(tahomaPlain);
        line8.setText("Select the installation folder:");

        headerLabel.setFont(tahomaBold);
        headerLabel.setText("Welcome to the UAB Bootstrap Application Installer!");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the text lines and the Browse row share a left edge 73 pixels in; the
        // Browse row and line3 share a parallel group created with resizable set to false, so that
        // group keeps its preferred width instead of following the panel. The header has its own
        // row 107 pixels in, and a trailing gap of at least 117 stretches without limit.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(73, 73, 73)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(line7)
                                                .addComponent(line2)
                                                .addComponent(line4)
                                                .addComponent(line6)
                                                .addComponent(line5)
                                                .addComponent(line1)
                                                .addComponent(line8)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                        .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                                .addComponent(browseButton)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(repositoryLocation))
                                                        .addComponent(line3, GroupLayout.Alignment.LEADING))))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(107, 107, 107)
                                        .addComponent(headerLabel)))
                        .addContainerGap(117, Short.MAX_VALUE))
        );
        // Vertically, fixed gaps set the spacing between paragraphs: 27 below the header, 18
        // before line3 and line7, 36 before line8; the Browse button and field align on their
        // baseline, with the field held at its preferred height.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(36, 36, 36)
                        .addComponent(headerLabel)
                        .addGap(27, 27, 27)
                        .addComponent(line1)
                        .addGap(5, 5, 5)
                        .addComponent(line2)
                        .addGap(18, 18, 18)
                        .addComponent(line3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(line4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(line5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(line6)
                        .addGap(18, 18, 18)
                        .addComponent(line7)
                        .addGap(36, 36, 36)
                        .addComponent(line8)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(browseButton)
                                .addComponent(repositoryLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(62, Short.MAX_VALUE))
        );

        // The chooser accepts folders only; presetting the default and passing it to
        // setInstallationPath means INSTALL_PATH is set and Next unlocked before Browse is ever
        // pressed.
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setSelectedFile(new File(getDefaultPath()));
        setInstallationPath(fileChooser.getSelectedFile());

        browseButton.addActionListener(this);
    }

    private String getDefaultPath()
    {
        // Decides by the os.name prefix in lower case: any name starting with win gets the Windows
        // default, every other system the Unix-style one.
        return System.getProperty("os.name").toLowerCase().startsWith("win") ? "C:\\UAB\\" : "/opt/uab/";
    }

    private void setInstallationPath(File file)
    {
        // Field and INSTALL_PATH both get the absolute path, so a relative choice is resolved
        // against the current working directory.
        repositoryLocation.setText(file.getAbsolutePath());
        installData.setVariable("INSTALL_PATH", file.getAbsolutePath());
        // Each accepted folder unlocks Next, including the one preset during construction.
        getInstallerFrame().unlockNextButton();
    }

    /**
     * Creates the selected installation folder if it does not exist yet.
     *
     * @return false if the folder could not be created.
     */
    @Override
    public boolean isValidated()
    {
        // Creates the folder together with any missing parents; a folder that already exists
        // passes untouched. On an IOException the error is logged and false reports the panel as
        // not validated.
        if (!fileChooser.getSelectedFile().exists())
        {
            try
            {
                Files.createDirectories(fileChooser.getSelectedFile().toPath());
            }
            catch (IOException e)
            {
                LOGGER.log(Level.SEVERE,"Error creating installation directory!", e);
                return false;
            }
        }
        return true;
    }

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only an approved choice changes anything; cancelling leaves the field, INSTALL_PATH and
        // the listeners untouched.
        int retVal = fileChooser.showOpenDialog(this);
        if (retVal == JFileChooser.APPROVE_OPTION)
        {
            String folder = fileChooser.getSelectedFile().getAbsolutePath();
            // Two leading backslashes mark a UNC network path such as \\server\share. It is
            // refused and the chooser's selection reset to the folder in the field, so isValidated
            // creates that folder rather than the refused one.
            if (folder.startsWith("\\\\"))
            {
                JOptionPane.showMessageDialog(null,
                        "It's not possible to perform the installation in a UNC path.\n" +
                                "Please choose another location.", "Path error", JOptionPane.ERROR_MESSAGE);
                // Keep the previously accepted folder selected.
                fileChooser.setSelectedFile(new File(repositoryLocation.getText()));
                return;
            }
            // Listeners are notified only after INSTALL_PATH has been updated.
            setInstallationPath(fileChooser.getSelectedFile());
            notifyButtonListeners(e);
        }
    }

    private void notifyButtonListeners(ActionEvent e)
    {
        for (ActionListener listener : buttonListeners)
        {
            listener.actionPerformed(e);
        }
    }

    /**
     * This method get called before the panel will be shown to the user.
     */
    @Override
    public void panelActivate()
    {
        // Check for multiple installation.
        if (this.abortInstallation)
        {
            // Next stays locked unless the user agrees to install again; if the question or the
            // key update throws, the exception is logged and Next stays locked.
            this.parent.lockNextButton();
            try
            {
                if (this.multipleInstall())
                {
                    // If multiple install is allowed, set a new uninstall key.
                    this.setUniqueUninstallKey();
                    // Clearing the flag makes later activations of this panel skip the question.
                    this.abortInstallation = false;
                    this.parent.unlockNextButton();
                }
                else
                {
                    // Don't write an uninstaller.
                    this.installData.getInfo().setUninstallerPath(null);
                    // Next is not unlocked in this branch, so the user cannot move forward from
                    // this panel.
                    this.installData.getInfo().setUninstallerName(null);
                    this.installData.getInfo().setUninstallerCondition("uninstaller.nowrite");
                }
            }
            catch (Exception exception)
            {
                LOGGER.log(Level.WARNING, exception.getMessage(), exception);
            }
        }
        // Runs on every activation, after any key change above, so UNINSTALL_NAME carries the new
        // name when one was set.
        installData.setVariable("UNINSTALL_NAME", registryHelper.getUninstallName());
    }

    /**
     * Installing again when we have already installed?
     *
     * @return true, if it is right to install again.
     * @throws NativeLibException
     */
    protected boolean multipleInstall() throws NativeLibException
    {
        // With no installed path known, the message shows <not found> in its place; the two
        // productAlreadyExist strings are joined around the path, and only a Yes answer returns
        // true.
        String path = registryHelper.getInstallationPath();
        if (path == null)
        {
            path = "<not found>";
        }

        String noLuck = getString("CheckedHelloPanel.productAlreadyExist0") + path + " . "
                + getString("CheckedHelloPanel.productAlreadyExist1");
        int res = askQuestion(getString("installer.error"), noLuck, CHOICES_YES_NO);
        return (res == ANSWER_YES);
    }

    /**
     * Set a new uninstall key for the product or leave the current key unchanged.
     *
     * @throws NativeLibException
     */
    private void setUniqueUninstallKey() throws NativeLibException
    {
        // Gets a fresh uninstall name from the registry helper and then shows it to the user in a
        // notification; if the helper throws, no notification appears.
        String newUninstallName = registryHelper.updateUninstallName();
        emitNotification(getString("CheckedHelloPanel.infoOverUninstallKey") + newUninstallName);
    }

}
