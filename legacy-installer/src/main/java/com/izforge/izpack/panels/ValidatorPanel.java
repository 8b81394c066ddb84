package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Base of the panels that check a service with the values entered on earlier panels. The subclass
 * runs its check in panelActivate, shows its outcome with setError and opens Next with setWorked.
 */
public class ValidatorPanel extends IzPanel {

    private static final long serialVersionUID = 1L;

    protected InstallData installdata;

    /** Set once the check worked (or was skipped); Next stays blocked until then. */
    protected boolean worked = false;

    private final JTextArea messageArea = new JTextArea();

    public ValidatorPanel(String title, InstallerFrame parent, InstallData installdata) {
        super(parent, installdata);
        this.installdata = installdata;
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(new JLabel(title), BorderLayout.NORTH);
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setOpaque(false);
        add(messageArea, BorderLayout.CENTER);
    }

    public void setWorked(boolean worked) {
        this.worked = worked;
    }

    /** Shows the outcome of the check, failure or success. */
    public void setError(String message) {
        messageArea.setText(message);
    }

    public String getError() {
        return messageArea.getText();
    }

    public boolean isValidated() {
        return worked;
    }
}
