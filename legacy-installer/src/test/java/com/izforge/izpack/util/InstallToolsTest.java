package com.izforge.izpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class InstallToolsTest
{
    @Test
    void versionCheckScriptGivesTheToolsVersionOrMinusOneBelowTheMinimum()
    {
        Assumptions.assumeTrue(new File("/usr/bin/perl").canExecute(), "needs perl");
        String script = "../010_izpack/src/main/resources/scripts/version-perl.sh";
        String version = InstallTools.checkVersion(script, "/usr/bin/perl", "5.0");
        assertTrue(version.startsWith("5."), version);
        assertEquals("-1", InstallTools.checkVersion(script, "/usr/bin/perl", "9.0"));
        assertEquals("-1", InstallTools.checkVersion("missing.sh", "/usr/bin/perl", "5.0"));
    }
}
