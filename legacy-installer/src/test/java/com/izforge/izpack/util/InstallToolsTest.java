/*
 * Tests InstallTools.checkVersion, which takes a script, a tool path and a minimum version, and
 * gives the version found or "-1".
 */
package com.izforge.izpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallToolsTest
{
    @Test
    void versionCheckScriptGivesTheToolsVersionOrMinusOneBelowTheMinimum()
    {
        // Skipped unless /usr/bin/perl is executable; the script path is relative to the module
        // folder the tests run in.
        Assumptions.assumeTrue(new File("/usr/bin/perl").canExecute(), "needs perl");
        String script = "src/main/resources/scripts/version-perl.sh";
        String version = InstallTools.checkVersion(script, "/usr/bin/perl", "5.0");
        assertTrue(version.startsWith("5."), version);
        assertEquals("-1", InstallTools.checkVersion(script, "/usr/bin/perl", "9.0"));
        assertEquals("-1", InstallTools.checkVersion("missing.sh", "/usr/bin/perl", "5.0"));
    }

    @Test
    void aNewerMajorVersionWithMoreDigitsPassesTheMinimum(@TempDir Path dir) throws Exception
    {
        // With "10.2" against "9.0", a plain string comparison would put "10" before "9", so the
        // expected "10.2" shows the parts are compared as numbers; the tool path here is empty.
        Path script = Files.writeString(dir.resolve("version.sh"), "echo 10.2\n");
        assertEquals("10.2", InstallTools.checkVersion(script.toString(), "", "9.0"));
    }
}
