/*
 * Installer panel that can initialize the application's database when it is shown. The constructor
 * lays out a header label above a read-only scrolling text area. panelActivate acts only when the
 * "database.runinit" variable is exactly "on": it loads reliable.properties from under the install
 * path into the configuration broker, runs InitializeDB, then sets the admin password from
 * "admin.password". Every outcome is reported in the text area.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import net.reliableresponse.notification.broker.BrokerFactory;
import net.reliableresponse.notification.util.InitializeDB;

public class DatabaseInitializePanel extends IzPanel {

    private JTextArea textArea;
    InstallData idata;

    public DatabaseInitializePanel(InstallerFrame parent, InstallData idata) {

        super(parent, idata);
        this.idata = idata;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbConstraints = new GridBagConstraints();
        setLayout(layout);

        JLabel editLabel = new JLabel(
                "Database initialization", parent.icons
                        .getImageIcon("edit"), SwingConstants.TRAILING);
        // The vertical weights are 0.1 here and 0.9 for the scroller, so most extra height goes to
        // the text area.
        parent.buildConstraints(gbConstraints, 0, 0, 1, 1, 1.0, 0.1);
        gbConstraints.insets = new Insets(5, 5, 5, 5);
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.anchor = GridBagConstraints.SOUTHWEST;
        layout.addLayoutComponent(editLabel, gbConstraints);
        add(editLabel);

        textArea = new JTextArea("");
        textArea.setCaretPosition(0);
        textArea.setEditable(false);

        JScrollPane panesScroller = new JScrollPane(textArea);
        parent.buildConstraints(gbConstraints, 0, 1, 1, 1, 1.0, 0.90);
        gbConstraints.fill = GridBagConstraints.BOTH;
        gbConstraints.anchor = GridBagConstraints.CENTER;
        layout.addLayoutComponent(panesScroller, gbConstraints);
        add(panesScroller);
    }

    /**
     * Always true, so the installer never holds the user on this panel, even after a failed
     * initialization.
     */
    public boolean isValidated() {
        return true;
    }

    public void panelActivate() {
        super.panelActivate();

        String initFlag = idata.getVariable("database.runinit");
        // The null test comes first because the variable may be unset; any value other than
        // exactly "on" skips the work.
        if ( initFlag == null || !initFlag.equals("on") ) {
            // don't do it, the user asked not to
            textArea.setText("Skipping database initialization");
            return;
        }

        File file = new File(idata.getInstallPath());
        // With install path /opt/app this gives
        // /opt/app/jakarta-tomcat-5.0.28/webapps/notification/conf/reliable.properties on a
        // slash-separated system.
        String confFilename =
                file + File.separator
                        + "jakarta-tomcat-5.0.28" + File.separator
                        + "webapps" + File.separator + "notification"
                        + File.separator + "conf" + File.separator
                        + "reliable.properties";

        // initialize the broker
        try {
            // configure
            FileInputStream confStream = new FileInputStream(confFilename);
            // The finally block closes the stream even if setConfiguration throws.
            try {
                // Configuration is loaded before the database initialization and the password
                // change that follow.
                BrokerFactory.getConfigurationBroker().setConfiguration(confStream);
            } finally {
                confStream.close();
            }

            // initialize the database
            new InitializeDB().doInitialize();

            // set new admin user password
            BrokerFactory.getAuthenticationBroker().changePassword("admin", idata.getVariable("admin.password"));

            textArea.setText("Your database has been initialized");
        }
        catch (IOException e) {
            // A missing config file also lands here, so nothing is initialized and no password is
            // changed.
            textArea.setText("Error - Not able to load config file");
            e.printStackTrace();
        }
    }
}
