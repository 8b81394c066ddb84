/*
 * An installer panel that shows a SQL script from disk in a read-only text area, so it can be run
 * by hand later. The constructor stacks a headline above a scrolling text area using
 * GridBagLayout. When the panel is shown, panelActivate either skips it because the variable
 * database.runinit is "off", or builds the script path and fills the text area through loadInfo.
 * isValidated returns true, so the user can move on at once.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The SQLScriptPanel class. It acts as an informational panel to the user, displaying the sql init
 * script so that their DBA can execute it afterwards.
 */
public class SQLScriptPanel extends IzPanel
{
    private JTextArea textArea;
    private InstallerFrame iframe;

    public SQLScriptPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
        this.iframe = parent;
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gbl);

        // Headline label
        JLabel headline = new JLabel ("Please ask your DBA to execute this script on your database",
                parent.icons.getImageIcon("edit"), SwingConstants.TRAILING);
	parent.buildConstraints(constraints, 0, 0, 1, 1, 1.0, 0.10);
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        gbl.addLayoutComponent(headline, constraints);
        add(headline);

        // Text area to hold the init schema in.
        textArea = new JTextArea("");
        textArea.setCaretPosition(0);
        textArea.setEditable(false);
        JScrollPane textViewPort = (new JScrollPane(textArea));
	// The constraints object is shared with the headline, so fill and anchor are set again after
	// this call.
	parent.buildConstraints(constraints, 0, 1, 1, 1, 1.0, 0.9);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;
        gbl.addLayoutComponent(textViewPort, constraints);
        add(textViewPort);
    }

    /**
     * Reads the file line by line and adds "\n" after each line, so any non-empty result ends with
     * a newline and an empty file gives "". Any failure returns a one-line error message in place
     * of the script.
     */
    private String loadInfo(String filename)
    {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new FileReader(filename));
            String line;

            while( (line = reader.readLine()) != null)
            {
                buffer.append(line);
                buffer.append("\n");
            }
        }
        catch(Exception exception)
        {
            // Drops any lines already read, so the error message never mixes with a partial
            // script.
            buffer = new StringBuffer();
            buffer.append("Error : could not load the info text from " + filename + "!");
        }
        finally
        {
            // The reader stays null when opening the file failed, so there is nothing to close.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }

        return buffer.toString();
    }

    public void panelActivate()
    {
        super.panelActivate();
        String attribute = idata.getVariable("database.runinit");
        // The null check comes first, so an unset variable, or any value other than "off", shows
        // the panel.
        if (attribute != null && attribute.equals("off"))
        {
            parent.skipPanel();
            return;
        }
        // For example, install path /opt/app and databaseSelection "mysql" give
        // /opt/app/sql/mysql.sql with a "/" separator.
        String filename = idata.getInstallPath() + File.separator + "sql"
                + File.separator + idata.getVariable("databaseSelection")
                + ".sql";
        textArea.setText(loadInfo(filename));
    }

    public boolean isValidated()
    {
        return true;
    }


}
