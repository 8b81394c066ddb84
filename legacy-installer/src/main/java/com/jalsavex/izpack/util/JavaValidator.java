/*
 * Checks the Java home chosen for the installation. It first runs JavaOptionsValidator. It then
 * accepts without further checks a home that is empty, equals the working directory, or equals
 * JAVA_HOME. Otherwise the directory and its bin/java executable must exist, and java -version
 * must report a major version at least as high as the installer's required version. Failures set
 * errorMessageId and javaValidationError. If running or parsing java -version throws, the result
 * is WARNING instead of ERROR. ProcessHelper supplies exec.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.ProcessHelper;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaValidator extends ProcessHelper implements DataValidator {

  private String errorMessageId = "java.validation.error";

  public boolean getDefaultAnswer() {
    return false;
  }

  public String getErrorMessageId() {
    return errorMessageId;
  }

  public String getWarningMessageId() {
    return "java.validation.warning";
  }

  public Status validateData(final AutomatedInstallData idata) {

    // Both variables are set before any early return, so they hold current values for every
    // outcome.
    String requiredJavaVersion = idata.info.getJavaVersion();
    idata.setVariable("requiredJavaVersion", requiredJavaVersion);
    idata.setVariable("javaValidationError", "");

    JavaOptionsValidator javaOptionsValidator = new JavaOptionsValidator();

    if (javaOptionsValidator.validateData(idata) == Status.ERROR) {
      errorMessageId = javaOptionsValidator.getErrorMessageId();
      return Status.ERROR;
    }

    String strJavaHome = idata.getVariable("javaHome");
    if (strJavaHome == null) {
      strJavaHome = "";
    }
    try {
      // If the canonical working directory cannot be resolved, the path is used unchanged.
      String workDir = new File(".").getCanonicalPath();
      strJavaHome = cutWorkingDir(strJavaHome, workDir);
    } catch (IOException ign) {
    }
    if (strJavaHome.length() == 0) {
      return Status.OK;
    }
    if (strJavaHome.equals(idata.getVariable("JAVA_HOME"))) {
      return Status.OK;
    }
    File javaHome = new File(strJavaHome);
    if (!javaHome.exists()) {
      errorMessageId = "java.validation.error.exist";
      return Status.ERROR;
    }

    File javaExecutable = null;
    if (OsVersion.IS_WINDOWS) {
      javaExecutable = new File(javaHome, "bin\\java.exe");
    } else {
      javaExecutable = new File(javaHome, "bin/java");
    }
    if (!javaExecutable.exists()) {
      idata.setVariable("javaValidationError", javaExecutable.getAbsolutePath());
      errorMessageId = "java.validation.error.home";
      return Status.ERROR;
    }

    try {
      ProcessResult pr = exec(new String[] { javaExecutable.getAbsolutePath(), "-version" });
      // MULTILINE plus DOTALL lets .* span lines. Because the leading .* is greedy, the last
      // quoted dotted number in the output is captured; for example, java version "1.8.0_292"
      // yields 1.8.0_292.
      Pattern pattern = Pattern.compile(".*\"([0-9._]+)\".*", Pattern.MULTILINE + Pattern.DOTALL);
      Matcher stdoutMatcher = pattern.matcher(pr.stdout);
      Matcher stderrMatcher = pattern.matcher(pr.stderr);
      int javaMajorVersion = 0;
      boolean javaVersionFound = false;
      // stdout is tried first; java -version normally writes to stderr.
      if (stdoutMatcher.find()) {
        javaMajorVersion = getJavaMajorVersion(stdoutMatcher.group(1));
        javaVersionFound = true;
      } else if (stderrMatcher.find()) {
        javaMajorVersion = getJavaMajorVersion(stderrMatcher.group(1));
        javaVersionFound = true;
      }
      // If neither stream has a quoted version, the check passes.
      if (javaVersionFound == true) {
        if (getJavaMajorVersion(requiredJavaVersion) > javaMajorVersion) {
          idata.setVariable("javaValidationError", javaMajorVersion + "");
          errorMessageId = "java.validation.error";
          return Status.ERROR;
        }
      }
    } catch (Exception e) {
      idata.setVariable("javaValidationError", "Exception: " + e.getMessage());
      return Status.WARNING;
    }
    return Status.OK;
  }

  @Override
  public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
    return false;
  }

  /**
   * Removes the working directory in front of a "%" placeholder. With workDir /opt/inst,
   * "/opt/inst/%JAVA_HOME%" becomes "%JAVA_HOME%". A path equal to workDir, ignoring case, becomes
   * empty.
   */
  private String cutWorkingDir(String path, final String workDir) {
    if (workDir.equalsIgnoreCase(path)) {
      return "";
    }
    if (path.startsWith(workDir + File.separator + "%")) {
      path = path.substring(workDir.length() + 1);
    }
    if (path.startsWith(workDir + "%")) {
      path = path.substring(workDir.length());
    }
    return path;
  }

  /**
   * Takes the first component, or the second for 1.x strings: "1.8.0_292" gives 8, "11.0.2" gives
   * 11 and "17" gives 17.
   */
  private int getJavaMajorVersion(String version) {
    String[] javaVersions = version.split("\\.");
    String significantNumber = javaVersions[0];
    if (javaVersions.length > 1 && "1".equals(javaVersions[0])) {
      significantNumber = javaVersions[1];
    }
    return Integer.parseInt(significantNumber);
  }

}
