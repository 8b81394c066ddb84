/*
 * Installer panel that asks for a JRE home directory and checks it against the Java version and
 * architecture limits configured on the CheckVirtualMachinePanel in the same install definition.
 * The constructor finds that panel in the panel order, copies its three limits into final fields
 * and builds a help text from them. panelActivate skips the panel when all three match variables
 * already exist. Otherwise isValidated normalizes the typed path, stores it under
 * JRE_PATH_PANEL_JRE_HOME and calls testGivenJVM, which launches the java executable under that
 * path to run JVMVersionAndArchTester and maps its exit code to an error dialog.
 */
package com.fenreren.izpack.panels.java;

import com.fenreren.izpack.utils.InternalClassRunner;
import com.fenreren.izpack.utils.JVMUtils;
import com.fenreren.izpack.utils.internal.JVMVersionAndArchTester;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.path.PathInputPanel;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

public class JREPathPanel extends PathInputPanel{
    
    /**
     * Install variable name, "JREPathPanel.jre.home", under which isValidated stores the
     * normalized path before testing it.
     */
    public static final String JRE_PATH_PANEL_JRE_HOME = JREPathPanel.class.getSimpleName() + ".jre.home";
    private static final long serialVersionUID = -5918511683629663195L;
    private static final Logger LOGGER = Logger.getLogger(JREPathPanel.class.getName());

    /**
     * Stays null when no CheckVirtualMachinePanel is in the panel order; then the three limit
     * fields are null and the help text is empty.
     */
    private Panel checkJrePanel;
    
    private final String minRequiredVersion;
    private final String maxRequiredVersion;
    private final String requiredArchitecture;
    
    /**
     * Set to true only in panelActivate and never cleared afterwards, so once the panel has been
     * skipped, isValidated accepts it without checking the path.
     */
    private boolean skipValidation;
    
    private final String errorTitle;
    
    public JREPathPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) {
        super(panel, JREPathPanel.class.getSimpleName(), parent, installData, resources, log);
        
        // Get access to CheckVirtualMachinePanel to reuse configuration variable
        
        List<Panel> panelsOrder = installData.getPanelsOrder();
        // The loop runs past this panel, so a CheckVirtualMachinePanel placed after it still fills
        // checkJrePanel; the error only reports the wrong order. If several are listed, the last
        // one wins.
        for (Panel pan : panelsOrder) {
            if (pan.getClassName().equals(CheckVirtualMachinePanel.class.getName())) {
                checkJrePanel = pan;
            } else if (pan.getClassName().equals(JREPathPanel.class.getName()) && checkJrePanel == null) {
                // Ensure we are after check java panel since we need access to its configuration
                emitError(
                        "Wrong install definition.", 
                        String.format("This panel (%s) must be preceded by %s panel.", 
                                JREPathPanel.class.getSimpleName(),
                                CheckVirtualMachinePanel.class.getSimpleName()));
                // Locking Next keeps the user from leaving this panel while the install definition
                // is misordered.
                parent.lockNextButton();
            }
        }    

        // Initialize panel itself
     
        errorTitle = getString("installer.error");
                
        // Get needed informations on required JVM
        
        minRequiredVersion = checkJrePanel == null ? null : checkJrePanel.getConfigurationOptionValue("min.required.java.version", this.installData.getRules());
        maxRequiredVersion = checkJrePanel == null ? null : checkJrePanel.getConfigurationOptionValue("max.required.java.version", this.installData.getRules());
        requiredArchitecture = checkJrePanel == null ? null : checkJrePanel.getConfigurationOptionValue("required.vm.architecture", this.installData.getRules());
        
        // Build the GUI
        
        // Insert some empty space
        add(IzPanelLayout.createParagraphGap());

        // Replace provided description with a more customized and adapted one
        add(new JLabel(), "nextLine");
        
        // getHelperMessage dereferences checkJrePanel, so it is only called when that panel was
        // found.
        MultiLineLabel lblHelperMessage = new MultiLineLabel(checkJrePanel == null ? "" : getHelperMessage());
        add(lblHelperMessage, "nextLine");
        
        getLayoutHelper().completeLayout();
        
        // Do not force user to set an existing path (we provide message with JRE path example)
        
        this.setMustExist(false);
        
        skipValidation = false;
        
        // Reset pathSelectionPanel as path is not required to be provided
        
        this.pathSelectionPanel.getPathInputField().setText("");
    }

    /**
     * Skips the panel and its validation when the required JVM has already been matched
     */
    public void panelActivate() {
        super.panelActivate();
        
        String matchMinVersion = installData.getVariable("min.required.java.version.match");
        String matchMaxVersion = installData.getVariable("max.required.java.version.match");
        String matchArch = installData.getVariable("required.vm.architecture.match");
        
        // Only the presence of each match variable is tested, not its value; if any one is
        // missing, the panel stays visible and validation runs.
        if (matchMinVersion != null && matchMaxVersion != null && matchArch != null) {
            skipValidation = true;
            
            parent.skipPanel();
        }       
    }
        
    /**
     * Ensure selected path is valid: it shall be a JRE install directory matching the requirements
     */
    public boolean isValidated(){
        if (skipValidation) {
            return true;
        }
       
        String javaHome = pathSelectionPanel.getPath();
        
        // An empty field fails here, because the constructor clears the field and
        // setMustExist(false) lets base-class checks accept a blank path.
        if (javaHome == null || javaHome.isEmpty()) {
            emitError(errorTitle, "Please select a JRE installation.");
            return false;
        }
        
        javaHome = PathInputBase.normalizePath(javaHome);
        
        // The variable is written before testGivenJVM runs, so it holds the last path entered even
        // when that JVM is rejected.
        installData.setVariable(JRE_PATH_PANEL_JRE_HOME, javaHome);
        
        return testGivenJVM(javaHome);
    }    

    private boolean testGivenJVM(String javaHome) {

        // For example, "/opt/jre" gives "/opt/jre/" followed by RELATIVE_JAVA_EXECUTABLE_LOCATION,
        // and "/opt/jre/" is used as it is, so the separator is never doubled.
        String javaExecutablePath = 
                javaHome + (javaHome.endsWith(File.separator) ? "" : File.separator) + InternalClassRunner.RELATIVE_JAVA_EXECUTABLE_LOCATION;

        File javaExecutable = new File(javaExecutablePath);
        
        // A missing path, or one that names a directory, gets the "Cannot find executable" dialog
        // with the full path that was checked.
        if (javaExecutable.exists() && javaExecutable.isFile()) {
            try {
                // Run the checker in the given JVM
                int exitCode = InternalClassRunner.run(
                        javaExecutablePath, 
                        JVMVersionAndArchTester.class,
                        minRequiredVersion,
                        maxRequiredVersion,
                        requiredArchitecture);
                
                // The tester receives the three limits as arguments and reports the result through
                // its process exit code; only OK accepts the path.
                if (exitCode == JVMVersionAndArchTester.OK) {
                    return true;
                } else {
                    // Extract information codes to provide an efficient, specific error message
                    switch(exitCode) {
                        case JVMVersionAndArchTester.WRONG_ARCHITECTURE:
                            emitError(errorTitle, "The provided JVM architecture does not match required one.");
                            break;
                        case JVMVersionAndArchTester.WRONG_VERSION:
                            emitError(errorTitle, "The provided JVM version does not match required one.");
                            break;
                        // Any other exit code, including one that flags both version and
                        // architecture, gets the combined message.
                        default:
                            emitError(errorTitle, "The provided JVM does not match required version and architecture.");
                            break;
                    }
                    return false;
                }
            } catch (Exception e) {
                // A failure to launch or run the tester is only logged; no dialog is shown, yet
                // the panel still refuses to advance.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return false;
            }
        } else {
            emitError(errorTitle, String.format("Cannot find executable %s.", javaExecutablePath));
            return false;
        }
    }
    
    private String getHelperMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("This software requires at least version ");
        sb.append(checkJrePanel.getConfigurationOptionValue("min.required.java.version", installData.getRules()));
        // The "at most" clause appears only when the limits differ. With min "1.8", max "1.8" and
        // architecture "64", the text reads "at least version 1.8 of a 64 bits Java Runtime
        // Environment".
        if (!minRequiredVersion.equals(maxRequiredVersion)) {
            sb.append(" and at most version ");
            sb.append(checkJrePanel.getConfigurationOptionValue("max.required.java.version", installData.getRules()));        
        }
        sb.append(" of a ");
        sb.append(checkJrePanel.getConfigurationOptionValue("required.vm.architecture", installData.getRules()));
        sb.append(" bits Java Runtime Environment (JRE). ");
        sb.append("You have to provide the path to a compliant JRE, for example:\n\n");
        sb.append("    " + getJREPathExample());
        
        return sb.toString();
    }
    
    private String getJREPathExample() {
        // The Windows example adds " (x86)" to Program Files when the required architecture maps
        // to X86. Any OS that is neither Windows nor Linux gets the JavaVirtualMachines bundle
        // path.
        if(OsVersion.IS_WINDOWS) {
            JVMUtils.JvmArch requiredArch = JVMUtils.stringToJvmArch(requiredArchitecture);
            
            return 
                "C:\\Program Files" + 
                (requiredArch == JVMUtils.JvmArch.X86 ? " (x86)" : "") + 
                "\\Java\\jre1.8.0_131";
        } else if (OsVersion.IS_LINUX) {
            return "/usr/local/jre1.8.0_131";
        } else {
            return "/Library/Java/JavaVirtualMachines/jdk1.8.0_131.jdk/Content/Home";
        }
    }
}
