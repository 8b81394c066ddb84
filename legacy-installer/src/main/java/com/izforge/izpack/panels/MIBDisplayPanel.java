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

public class MIBDisplayPanel extends IzPanel
{
  private JTextArea textArea;

  public MIBDisplayPanel(InstallerFrame parent, InstallData idata)
  {
    super(parent, idata);
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();

    setLayout(layout);

    // There's the introduction
    JLabel info = new JLabel("Please ask your network admin to import this MIB into your network management application.", parent.icons.getImageIcon("edit"), TRAILING);
    parent.buildConstraints(gbConstraints, 0, 0, 1, 1, 1.0D, 0.1D);
    gbConstraints.insets = new Insets(5, 5, 5, 5);
    gbConstraints.fill = GridBagConstraints.NONE;
    gbConstraints.anchor = GridBagConstraints.SOUTHWEST;
    layout.addLayoutComponent(info, gbConstraints);
    add(info);

    // After that comes the info text; its content is loaded later in panelActivate
    this.textArea = new JTextArea("");
    this.textArea.setCaretPosition(0);
    this.textArea.setEditable(false); // avoids accidential edits

    JScrollPane scroller = new JScrollPane(this.textArea);
    parent.buildConstraints(gbConstraints, 0, 1, 1, 1, 1.0D, 0.9D);
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.CENTER;
    layout.addLayoutComponent(scroller, gbConstraints);
    add(scroller);
  }

  /**
   * Loads the info text from the given file.
   * @param fileName The name of the file to read.
   * @return The desired info text. If no text is located, an error message.
   */
  private String loadInfo(String fileName)
  {
      StringBuffer result = new StringBuffer();
      // Let's get prepared, and show the content; do it in a save way.
      BufferedReader reader = null;
      try
      {
          reader = new BufferedReader( new FileReader( fileName ) ); 
          String line;
          while ((line = reader.readLine()) != null)
          {
              // Read the file stream line by line and append it
              result.append(line);
              result.append("\n");
          }
      }
      // No info file found? Build a message.
      catch( Exception exception )
      {
          // Assign a message
            result = new StringBuffer();
            result.append("Error : could not load the info text from " + fileName + "!");
      }
      finally
      {
          if (reader != null)
          {
              try
              {
                  reader.close();
              }
              catch( IOException closeException )
              {
                  // nothing more to do
              }
          }
      }
      return (result.toString());
  }

  /**
   * Called when the panel becomes active. Will load the MIB file.
   */
  public void panelActivate()
  {
    super.panelActivate();
    // Load the MIB from <installdir>/mibs/RRNOTIFICATION-SMI.txt
    String fileName = idata.getInstallPath() + File.separator + "mibs" + File.separator + "RRNOTIFICATION-SMI.txt";
    this.textArea.setText(loadInfo(fileName));
  }

  /**
   * There's nothing to validate, so we always return true.
   * @return true
   */
  public boolean isValidated()
  {
    return true;
  }
}
