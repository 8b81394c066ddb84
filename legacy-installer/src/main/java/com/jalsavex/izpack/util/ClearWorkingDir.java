package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.io.IOException;

/**
 * A file field left empty comes back from the panel as the installer's working directory: such a
 * value of the variable is cleared.
 */
public class ClearWorkingDir {

    public static void exec(String variable, AutomatedInstallData idata) {
        String value = idata.getVariable(variable);
        if (value == null) {
            return;
        }
        try {
            String workDir = new File(".").getCanonicalPath();
            if (workDir.equalsIgnoreCase(value.trim()) || workDir.equalsIgnoreCase(new File(value.trim()).getCanonicalPath())) {
                idata.setVariable(variable, "");
            }
        } catch (IOException e) {
        }
    }
}
