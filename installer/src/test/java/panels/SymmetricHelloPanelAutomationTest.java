/*
 * Runs SymmetricHelloPanelAutomation without panel XML and checks that it sets the is.automated
 * attribute to Boolean.TRUE, not to a string.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.util.Platforms;

import org.junit.jupiter.api.Test;

/** 048 automated hello step. */
class SymmetricHelloPanelAutomationTest {

    @Test
    void marksTheInstallationAsAutomated() {
        AutomatedInstallData installData = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
        new SymmetricHelloPanelAutomation().runAutomated(installData, null);
        assertEquals(Boolean.TRUE, installData.getAttribute("is.automated"));
    }
}
