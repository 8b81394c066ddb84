/*
 * Tests InvisiblePostinstallPanelAutomationHelper.runAutomated with tp.networkclient set to
 * "true". It must append a tpnls line holding tls.host.name to configuration/config.ini under
 * INSTALL_PATH, separated by CRLF. When an uninstaller jar stream is set, it must also write a
 * langpack.properties entry carrying the uninstaller strings from the langpack. The second test
 * checks that UTF-8 text with accented letters survives the rewrite unchanged and runs only when
 * the default charset is UTF-8.
 */
package com.izforge.izpack.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.installer.AutomatedInstallData;

class InvisiblePostinstallPanelAutomationHelperTest
{
    /**
     * JUnit creates a fresh temporary folder for each test.
     */
    @TempDir
    File dir;

    // install data is one per JVM
    private static AutomatedInstallData installData()
    {
        // getInstance may return null when no install data exists yet; otherwise the existing
        // instance is reused so both tests work on the same object.
        AutomatedInstallData idata = AutomatedInstallData.getInstance();
        return idata != null ? idata : new AutomatedInstallData();
    }

    @Test
    void writesTheNlsOptionAndTheUninstallerStringsIntoTheUninstallerJar() throws Exception
    {
        File config = new File(dir, "configuration/config.ini");
        config.getParentFile().mkdirs();
        // The file has no trailing newline, yet the expected result joins the new line with
        // "\r\n".
        Files.write(config.toPath(), "eclipse.product=tp.product".getBytes());
        AutomatedInstallData idata = installData();
        idata.setVariable("INSTALL_PATH", dir.getPath());
        idata.setVariable("tp.networkclient", "true");
        idata.setVariable("tls.host.name", "nls-host");
        // A langpack built from inline XML holds just the two uninstaller strings the jar entry
        // must carry.
        idata.langpack = new LocaleDatabase(new ByteArrayInputStream(("<langpack>"
            + "<str id=\"uninstaller.prompt\" txt=\"Remove it?\"/><str id=\"uninstaller.tp.launched\" txt=\"Close it first.\"/>"
            + "</langpack>").getBytes()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The zip stream writes into memory so the entries can be read back below.
        idata.uninstallOutJar = new ZipOutputStream(jar);
        new InvisiblePostinstallPanelAutomationHelper().runAutomated(idata, null);
        // Closing finishes the zip before its bytes are read.
        idata.uninstallOutJar.close();
        assertEquals("eclipse.product=tp.product\r\ntpnls=nls-host", new String(Files.readAllBytes(config.toPath())));

        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar.toByteArray()));
        // langpack.properties must be the first entry; Properties.load then reads it back.
        assertEquals("langpack.properties", in.getNextEntry().getName());
        Properties props = new Properties();
        props.load(in);
        assertEquals("Remove it?", props.getProperty("uninstaller.prompt"));
        assertEquals("Close it first.", props.getProperty("uninstaller.tp.launched"));
    }

    @Test
    void aConfigWithAccentedLettersKeepsItsTextWithoutNullCharacters() throws Exception
    {
        // Skipped unless the default charset is UTF-8, the encoding the test writes the file in.
        Assumptions.assumeTrue(Charset.defaultCharset().equals(StandardCharsets.UTF_8), "needs UTF-8 as the default charset");
        File config = new File(dir, "configuration/config.ini");
        config.getParentFile().mkdirs();
        // Two CRLF-separated lines, the second holding an accented letter.
        Files.write(config.toPath(), "osgi.nl=fr\r\nuser.name=Ren\u00e9e".getBytes(StandardCharsets.UTF_8));
        AutomatedInstallData idata = installData();
        idata.setVariable("INSTALL_PATH", dir.getPath());
        idata.setVariable("tp.networkclient", "true");
        idata.setVariable("tls.host.name", "nls-host");
        // Cleared because the shared install data may still hold the other test's closed stream.
        idata.uninstallOutJar = null;
        new InvisiblePostinstallPanelAutomationHelper().runAutomated(idata, null);
        // The original text must come back byte for byte before the appended tpnls line.
        assertEquals("osgi.nl=fr\r\nuser.name=Ren\u00e9e\r\ntpnls=nls-host",
            new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }
}
