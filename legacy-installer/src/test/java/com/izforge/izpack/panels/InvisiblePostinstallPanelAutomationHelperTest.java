package com.izforge.izpack.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.installer.AutomatedInstallData;

class InvisiblePostinstallPanelAutomationHelperTest
{
    @Test
    void writesTheUninstallerStringsIntoTheUninstallerJar() throws Exception
    {
        AutomatedInstallData idata = new AutomatedInstallData();
        idata.langpack = new LocaleDatabase(new ByteArrayInputStream(("<langpack>"
            + "<str id=\"uninstaller.prompt\" txt=\"Remove it?\"/><str id=\"uninstaller.tp.launched\" txt=\"Close it first.\"/>"
            + "</langpack>").getBytes()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        idata.uninstallOutJar = new ZipOutputStream(jar);
        new InvisiblePostinstallPanelAutomationHelper().runAutomated(idata, null);
        idata.uninstallOutJar.close();

        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar.toByteArray()));
        assertEquals("langpack.properties", in.getNextEntry().getName());
        Properties props = new Properties();
        props.load(in);
        assertEquals("Remove it?", props.getProperty("uninstaller.prompt"));
        assertEquals("Close it first.", props.getProperty("uninstaller.tp.launched"));
    }
}
