/*
 * Validates the Jetty settings as a chain where each check runs only while the state is still OK.
 * jettyBaseDir must differ from the install path's jetty folder. For a Jetty install without root
 * permissions, the nearest existing ancestor of jettyBaseDir must be writable. A Jetty install
 * must also pass UserValidator. Once all pass, it normalises jettyOptions, strips non-digits from
 * the heap and stack size variables, and copies them into the jettyOpt* variables. The message ids
 * and default answer are fields, so a failing UserValidator can hand over its own.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.jalsavex.izpack.process.JettyJavaOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JettyInstallValidator implements DataValidator {

  private String errorMessageId = "jettyinstall.validation.error";
  private String warningMessageId = "jettyinstall.validation.error";
  private boolean defaultAnswer = false;

  public boolean getDefaultAnswer() {
    return defaultAnswer;
  }

  public String getErrorMessageId() {
    return errorMessageId;
  }

  public String getWarningMessageId() {
    return warningMessageId;
  }

  public DataValidator.Status validateData(final AutomatedInstallData idata) {

    DataValidator.Status state = DataValidator.Status.OK;
    String withJettyInstall = idata.getVariable("withJettyInstall");

    // The comparison is on strings: with install path /opt/js, jettyBaseDir must not be exactly
    // "/opt/js" plus the separator plus "jetty".
    if (state == DataValidator.Status.OK && (idata.getInstallPath() + File.separator + "jetty").equals(idata.getVariable("jettyBaseDir"))) {
      errorMessageId = "jettyinstall.validation.error2";
      state = DataValidator.Status.ERROR;
    }

    if (state == DataValidator.Status.OK && "yes".equals(withJettyInstall) && "no".equals(idata.getVariable("withRootPermissions"))) {
      // Walks up from jettyBaseDir to the first existing path and tests only that one for write
      // access. For example, /opt/jetty/base where only /opt exists tests /opt. If no ancestor
      // exists, the loop ends at null and passes.
      Path jettyBaseDir = Paths.get(idata.getVariable("jettyBaseDir"));
      while (jettyBaseDir != null) {
        if (Files.notExists(jettyBaseDir)) {
          jettyBaseDir = jettyBaseDir.getParent();
          continue;
        }
        if (!Files.isWritable(jettyBaseDir)) {
          errorMessageId = "jettyinstall.validation.error3";
          state = DataValidator.Status.ERROR;
        }
        break;
      }
    }

    if (state == DataValidator.Status.OK && "yes".equals(withJettyInstall)) {
      UserValidator userValidator = new UserValidator();
      state = userValidator.validateUser(idata);
      // UserValidator's ids and default answer are taken over only on failure, replacing this
      // class's defaults.
      if (state != DataValidator.Status.OK) {
        errorMessageId = userValidator.getErrorMessageId();
        warningMessageId = userValidator.getWarningMessageId();
        defaultAnswer = userValidator.getDefaultAnswer();
      }
    }

    if (state == DataValidator.Status.OK) {
      JettyJavaOptions jettyOpts = new JettyJavaOptions();
      // jettyOptions is parsed by JettyJavaOptions and written back in the form that
      // getOptionsString produces.
      jettyOpts.readJavaOptionsString(idata.getVariable("jettyOptions"));
      idata.setVariable("jettyOptions", jettyOpts.getOptionsString());
      // Non-digit characters are removed, so "512m" becomes "512". The cleaned values are then
      // copied into jettyOptXmx, jettyOptXms and jettyOptXss.
      idata.setVariable("jettyOptionXms", idata.getVariable("jettyOptionXms").replaceAll("\\D", ""));
      idata.setVariable("jettyOptionXmx", idata.getVariable("jettyOptionXmx").replaceAll("\\D", ""));
      idata.setVariable("jettyOptionXss", idata.getVariable("jettyOptionXss").replaceAll("\\D", ""));
      idata.setVariable("jettyOptXmx", idata.getVariable("jettyOptionXmx"));
      idata.setVariable("jettyOptXms", idata.getVariable("jettyOptionXms"));
      idata.setVariable("jettyOptXss", idata.getVariable("jettyOptionXss"));
    }

    return state;
  }

}
