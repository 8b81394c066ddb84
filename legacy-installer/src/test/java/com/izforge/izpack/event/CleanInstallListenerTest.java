/*
 * Checks that CleanInstallListener.beforePacks clears an install folder only when it holds the
 * installation information file, keeps app.properties while doing so, and sets CleanFilesResult to
 * "true", also for a folder that does not exist.
 */
package com.izforge.izpack.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.installer.AutomatedInstallData;

class CleanInstallListenerTest
{
    @Test
    void beforePacksEmptiesTheInstallFolderButKeepsAppProperties(@TempDir Path dir) throws Exception
    {
        // Seeds a nested log file, which should be removed, and app.properties, which should
        // survive.
        Files.createDirectories(dir.resolve("log"));
        Files.writeString(dir.resolve("log/old.log"), "x");
        Files.writeString(dir.resolve("app.properties"), "kept=yes");
        AutomatedInstallData idata = new AutomatedInstallData();
        idata.setInstallPath(dir.toString());
        // a folder that holds no earlier installation keeps its data
        new CleanInstallListener().beforePacks(idata, 1, null);
        assertTrue(Files.exists(dir.resolve("log/old.log")));

        // Writing the installation information file makes the folder count as holding an earlier
        // install.
        Files.writeString(dir.resolve(AutomatedInstallData.INSTALLATION_INFORMATION), "earlier install");
        new CleanInstallListener().beforePacks(idata, 1, null);
        assertEquals("true", idata.getVariable("CleanFilesResult"));
        assertFalse(Files.exists(dir.resolve("log/old.log")));
        assertTrue(Files.exists(dir.resolve("app.properties")));

        // A path that does not exist must still report "true".
        idata.setInstallPath(dir.resolve("missing").toString());
        new CleanInstallListener().beforePacks(idata, 1, null);
        assertEquals("true", idata.getVariable("CleanFilesResult"));
    }
}
