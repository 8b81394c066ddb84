/*
 * Fixes the Jetty base directory variable before the path panel uses it. It strips the working
 * directory that sits in front of an unresolved %variable% and falls back to a substituted default
 * when nothing is left. When Jetty is installed, the result also becomes the user path; otherwise
 * the user path is cleared.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.File;
import java.io.IOException;

public class SetJettyBaseDirectory implements PanelAction {
    @Override
    public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
        File curDir = new File(".");
        String jettyBasePath = idata.getVariable("jettyBaseDir");
        String withJettyInstall = idata.getVariable("withJettyInstall");
        
        if(jettyBasePath == null) jettyBasePath = "";

        try {
            String workDir = curDir.getCanonicalPath();
            // If the working directory cannot be resolved, the path is kept as given.
            jettyBasePath = cutWorkingDir(jettyBasePath,workDir);
        } catch (IOException e) {}

        if(jettyBasePath.isEmpty()) {
            // The substituted default is written back, so the default variable holds the expanded
            // value from then on.
            VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
            jettyBasePath = vs.substitute(idata.getVariable("jettyBaseDirDefault"),null);
            idata.setVariable("jettyBaseDirDefault",jettyBasePath);
        }
        
        if("yes".equals(withJettyInstall)) {
            idata.setVariable("UserPathPanelVariable", jettyBasePath);
        } else {
            idata.setVariable("UserPathPanelVariable", "");
        }
        idata.setVariable("jettyBaseDir", jettyBasePath);
        
        if("no".equals(idata.getVariable("withRootPermissions"))) {
            idata.setVariable("withJocInstallAsDaemon","no");
        }
    }

    @Override
    public void initialize(PanelActionConfiguration config) {}

    // strips the working directory prefix when it precedes an unresolved %variable%
    private String cutWorkingDir(String path, String workDir) {
        // A path equal to the working directory counts as unset. For example, workDir "/tmp/inst"
        // with "/tmp/inst/%JB%" or "/tmp/inst%JB%" becomes "%JB%".
        if(workDir.equalsIgnoreCase(path)) return "";
        if(path.toLowerCase().startsWith(workDir.toLowerCase() + File.separator + "%")) path = path.substring(workDir.length()+1);
        if(path.toLowerCase().startsWith(workDir.toLowerCase() + "%")) path = path.substring(workDir.length());
        return path;
    }
}
