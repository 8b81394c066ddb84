/*
 * Saves proxy settings and one other setting into the ini file under FileManager.PROGRAMMER_PATH,
 * then reads them back. The path is a static field, so this test points it at a JUnit temporary
 * folder before any read or write. It also checks the defaults getProxyParameter gives before
 * anything is saved, and that an unknown key in a section reads as an empty string, not null.
 */
package com.st.updaterManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest {

    @TempDir
    Path dir;

    @Test
    void proxyParametersSurviveTheIniFile() throws Exception {
        // The trailing slash is added here because the ini file is expected directly inside dir,
        // as the last assertion checks.
        FileManager.PROGRAMMER_PATH = dir.toString() + "/";
        // defaults before anything is saved
        assertEquals("1", FileManager.getProxyParameter().get("Type"));
        assertEquals("80", FileManager.getProxyParameter().get("HttpPort"));

        HashMap<String, String> proxy = new HashMap<String, String>();
        // Type is put as the ProxyManager constant but read back as the literal "2", so the stored
        // value is whatever that constant holds.
        proxy.put("Type", ProxyManager.MANUAL_PROXY);
        proxy.put("HttpName", "127.0.0.1");
        proxy.put("HttpPort", "3128");
        proxy.put("User", "me");
        proxy.put("Password", FieldCrypt.encryptData("pw"));
        FileManager.saveProxyParameter(proxy);
        // This write goes to another section of the same ini file after the proxy save, so the
        // reads below also show that it leaves the proxy keys as they were.
        FileManager.setUpdateIniParameter("Windows", "ShowAgain", "0");

        HashMap<String, String> read = FileManager.getProxyParameter();
        assertEquals("2", read.get("Type"));
        assertEquals("127.0.0.1", read.get("HttpName"));
        assertEquals("3128", read.get("HttpPort"));
        assertEquals("me", read.get("User"));
        assertEquals("pw", FieldCrypt.decryptData(read.get("Password")));
        // "Test" was never put into the map, so this "0" is a value getProxyParameter supplies by
        // itself.
        assertEquals("0", read.get("Test"));
        assertEquals("0", FileManager.getUpdateIniParameter("Windows", "ShowAgain"));
        assertEquals("", FileManager.getUpdateIniParameter("Windows", "Missing"));
        assertEquals(true, Files.exists(dir.resolve(FileManager.INI_FILE)));
    }
}
