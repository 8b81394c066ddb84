/*
 * Accepts the Java options text only if every space-separated token outside double quotes starts
 * with -X or -D. The first token that does not is stored in javaOptionsValidationError, and the
 * result is ERROR. Missing or blank options are accepted.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

public class JavaOptionsValidator implements DataValidator {

  public boolean getDefaultAnswer() {
    return false;
  }

  public String getErrorMessageId() {
    return "java.options.validation.error";
  }

  public String getWarningMessageId() {
    return "java.options.validation.error";
  }

  public Status validateData(final AutomatedInstallData idata) {
    String javaOptions = idata.getVariable("javaOptions");
    // In install mode the options are read from jsJavaOptions instead of javaOptions.
    if ("install".equals(idata.getVariable("installMode"))) {
      javaOptions = idata.getVariable("jsJavaOptions");
    }
    // The error variable is cleared first, so a token from an earlier failed check does not
    // remain.
    idata.setVariable("javaOptionsValidationError", "");
    if (javaOptions != null && !javaOptions.trim().isEmpty()) {
      // Quoted parts are dropped before splitting, so -Dx="a b" -Xmx1g becomes "-Dx= -Xmx1g" and
      // spaces inside quotes create no tokens. Runs of spaces give empty tokens, which are skipped
      // below.
      javaOptions = javaOptions.replaceAll("\"[^\"]*\"", "");
      String[] javaOptionsParts = javaOptions.trim().split(" ");
      for (String javaOption : javaOptionsParts) {
        javaOption = javaOption.trim();
        if (javaOption.isEmpty()) {
          continue;
        }
        if (!javaOption.startsWith("-X") && !javaOption.startsWith("-D")) {
          idata.setVariable("javaOptionsValidationError", javaOption);
          return DataValidator.Status.ERROR;
        }
      }
      return DataValidator.Status.OK;
    } else {
      return DataValidator.Status.OK;
    }
  }

}
