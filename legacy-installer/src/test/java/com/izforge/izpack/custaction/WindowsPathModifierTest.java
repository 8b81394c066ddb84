/*
 * Checks that WindowsPathModifier.beforePacks copies the install path into javaInstallPath with
 * backslashes turned into forward slashes, and sets nothing when the path is empty.
 */
package com.izforge.izpack.custaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.izforge.izpack.installer.AutomatedInstallData;
import org.junit.jupiter.api.Test;

class WindowsPathModifierTest
{
    @Test
    void beforePacksSetsJavaInstallPathFromTheInstallPath() throws Exception
    {
        AutomatedInstallData idata = new AutomatedInstallData();
        // An empty install path must leave javaInstallPath unset.
        idata.setInstallPath("");
        new WindowsPathModifier().beforePacks(idata, 1, null);
        assertNull(idata.getVariable("javaInstallPath"));

        // "C:\Program Files\App" must come out as "C:/Program Files/App", the space kept.
        idata.setInstallPath("C:\\Program Files\\App");
        new WindowsPathModifier().beforePacks(idata, 1, null);
        assertEquals("C:/Program Files/App", idata.getVariable("javaInstallPath"));
    }
}
