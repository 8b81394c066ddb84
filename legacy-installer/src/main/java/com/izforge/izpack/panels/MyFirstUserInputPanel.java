/*
 * Reads the izpack.config resource after the base panel updates its variables, then copies three
 * of its properties into installer variables.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MyFirstUserInputPanel extends UserInputPanel {

  public MyFirstUserInputPanel(InstallerFrame parent, InstallData installData) {

    super(parent, installData);
  }

  @Override
  protected void updateVariables() {
    // Runs first, so the config values below are set after the base panel's own update.
    super.updateVariables();

    Properties conf = new Properties();
    // A read or lookup failure becomes an unchecked exception, so a missing or unreadable config
    // stops the panel.
    try {
      InputStream in = ResourceManager.getInstance().getInputStream("izpack.config");
      conf.load(in);
      in.close();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    catch (ResourceNotFoundException e) {
      throw new RuntimeException(e);
    }

    String check = conf.getProperty("IntegrityCheck");
    // Only an explicit false, in any letter case, sets the variable; a missing key or other value
    // leaves it untouched.
    if ((check != null) && check.equalsIgnoreCase("false")) {
      idata.setVariable("chekSelection", "false");
    }
    String airnav = conf.getProperty("AIRNAV_INSTALLATION");
    if ((airnav != null) && airnav.equalsIgnoreCase("false")) {
      idata.setVariable("airnav", "false");
    }
    String tempPath = conf.getProperty("TEMP_PATH");
    // Copied as-is whenever the key exists, even if empty.
    if (tempPath != null) {
      idata.setVariable("tempPath", tempPath);
    }

  }




}
