/*
 * Checks that the analytics consent stored by AnalyticsManager decides whether a GUI event is
 * recorded. The consent keys start absent, a DISABLED status records nothing, and an ENABLED
 * status adds exactly one record for the event.
 */
package com.st.Analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.updaterManager.Utility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyticsManagerTest {

    @TempDir
    static Path dir;

    /**
     * Removes the preferences node so no consent key is left from an earlier run. It also gives
     * the code a bin/version file under the temporary folder, pointed to by cubeProgrammerBinPath.
     */
    @BeforeAll
    static void keepPreferencesAndVersionInTempDir() throws Exception {
        // the consent is kept in the Java preferences (the build points their root into target/)
        Preferences.userRoot().node("/com/st/library/analyticscore").removeNode();
        Files.createDirectories(dir.resolve("bin"));
        Files.write(dir.resolve("bin/version"), "9.9.9-test".getBytes());
        Utility.cubeProgrammerBinPath = dir.toString();
    }

    @Test
    void consentDecidesWhatIsSent() {
        assertFalse(AnalyticsManager.isAnalyticsEnabledKeyExists());
        assertEquals("", AnalyticsManager.askAgainStatus());

        AnalyticsManager.setAnalyticsStatus("DISABLED");
        AnalyticsManager.setAskAgainStatus("remindme");
        assertTrue(AnalyticsManager.isAnalyticsEnabledKeyExists());
        assertFalse(AnalyticsManager.isAnalyticsEnabled());
        assertEquals("remindme", AnalyticsManager.askAgainStatus());
        // Counted before sending because the record list may already hold records. The checks
        // below compare against this count, not against zero.
        int before = AnalyticsAPI.getRecords().size();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", true);
        assertEquals(before, AnalyticsAPI.getRecords().size());

        AnalyticsManager.setAnalyticsStatus("ENABLED");
        assertTrue(AnalyticsManager.isAnalyticsEnabled());
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", true);
        assertEquals(before + 1, AnalyticsAPI.getRecords().size());
        assertTrue(AnalyticsAPI.getRecords().get(before).endsWith("CubePRG_PF_CPU=true"));
    }
}
