/*
 * When the panel is shown, panelActivate reads the running JVM's version and data model from
 * system properties and the three requirement options through option(). It compares them with
 * JVMVersionAndArchTester.compare and JVMUtils.stringToJvmArch. All three results go into install
 * variables before the label text is chosen, so later panels get them whatever the message says.
 * The label built in the constructor is the only state; every activation rewrites it.
 */
package com.fenreren.izpack.panels.java;

import com.fenreren.izpack.utils.JVMUtils;
import com.fenreren.izpack.utils.internal.JVMVersionAndArchTester;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;


/**
 * Checks the JVM running the installer against the panel options {@code min.required.java.version},
 * {@code max.required.java.version} and {@code required.vm.architecture}. Each requirement met sets its
 * {@code <option>.match} variable; an unmet one leaves it unset, so the {@link JREPathPanel} asks for a JRE.
 */
public class CheckVirtualMachinePanel extends IzPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Empty until panelActivate fills it; the constructor cannot know the result because the check
     * runs on each activation.
     */
    private final MultiLineLabel label;

    public CheckVirtualMachinePanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
            Log log) {
        super(panel, parent, installData, new IzPanelLayout(log), resources);
        label = new MultiLineLabel("");
        add(label, NEXT_LINE);
        // Must come after every add call so the layout covers the label.
        getLayoutHelper().completeLayout();
    }

    @Override
    public void panelActivate() {
        String version = System.getProperty("java.version");
        String min = option("min.required.java.version");
        String max = option("max.required.java.version");
        String arch = option("required.vm.architecture");
        // The comparison covers only the parts the required version names: "17.0.15" against "17"
        // compares [17] with [17] and gives 0, so it matches. "1.8.0_131" against "1.8" drops the
        // leading 1 on both sides and compares [8] with [8].
        boolean minMatch = JVMVersionAndArchTester.compare(version, min) >= 0;
        // The maximum takes in every update of the release it names: "21.0.3" against "21"
        // compares only 21 with 21, gives 0, and matches.
        boolean maxMatch = JVMVersionAndArchTester.compare(version, max) <= 0;
        // Spellings are normalised first, so an option of "amd64" or "x64" matches a JVM that
        // reports "64".
        boolean archMatch = JVMUtils.stringToJvmArch(System.getProperty("sun.arch.data.model")) == JVMUtils
                .stringToJvmArch(arch);
        // Each activation sets all three variables again, so coming back to this panel replaces an
        // earlier result.
        installData.setVariable("min.required.java.version.match", minMatch ? "true" : null);
        installData.setVariable("max.required.java.version.match", maxMatch ? "true" : null);
        installData.setVariable("required.vm.architecture.match", archMatch ? "true" : null);
        // sun.arch.data.model holds the bit count, e.g. "64", so the text reads "Java 17.0.15 (64
        // bits)".
        String jvm = "Java " + version + " (" + System.getProperty("sun.arch.data.model") + " bits)";
        if (minMatch && maxMatch && archMatch) {
            label.setText("The running " + jvm + " meets the requirements.");
        } else {
            label.setText("The running " + jvm + " does not meet the requirements (Java " + min + " to " + max
                    + ", " + arch + " bits):\nthe next panel asks for a compliant JRE.");
        }
    }

    /**
     * Reads a configuration option of this panel from its metadata, passing the installation's
     * rules along for evaluating the option.
     */
    private String option(String name) {
        return getMetadata().getConfigurationOptionValue(name, installData.getRules());
    }
}
