/*
 * Runs when the panel is activated and does its work without showing anything. It adds a tpnls
 * entry to the installed config.ini and writes an uninstaller langpack.properties entry into the
 * uninstaller jar, then skips itself. addTPNLSOption is static so the automated helper can share
 * it. patchUninstaller writes into the uninstaller jar stream held by the install data and closes
 * only its own entry, leaving the stream open.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.LayoutManager2;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InvisiblePostinstallPanel extends IzPanel
{
	private static final long serialVersionUID = 3257854774955905587L;

    /**
     * Uses a default IzPanelLayout; the panel is skipped before it would be drawn.
     */
    public InvisiblePostinstallPanel(InstallerFrame parent, InstallData idata)
    {
    	this(parent, idata, new IzPanelLayout());
    }

    public InvisiblePostinstallPanel(InstallerFrame parent, InstallData idata, LayoutManager2 layout)
    {
        super(parent,idata,layout);
    }
    
    /**
     * Writes tpnls=<tls.host.name> into configuration/config.ini, but only when tp.networkclient
     * is "true", the host is non-empty, and the file exists and is writable. IO errors are
     * swallowed. The automation helper calls it too.
     */
    static void addTPNLSOption(AutomatedInstallData idata)
    {
		// Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
		// a missing variable ends the method here.
		boolean networkClient = Boolean.parseBoolean(idata.getVariable("tp.networkclient"));
		String nlsHost = idata.getVariable("tls.host.name");
		if (!networkClient || nlsHost == null || nlsHost.isEmpty()) 
		{
			return;
		}
		String path = idata.getVariable("INSTALL_PATH");
		File configDir = new File(path, "configuration");
		File configFile = new File(configDir, "config.ini");
		// The method never creates config.ini, so an install without it gets no tpnls entry.
		if (!configFile.exists() || !configFile.canWrite()) 
		{
			return;
		}
		try 
		{
	        FileReader reader = new FileReader(configFile);
			// Sizes the buffer from the file length in bytes and keeps only the chars actually read.
			char[] buffer = new char[(int)configFile.length()];
			int count = 0;
			try
			{
				int n;
				// The loop stops once the buffer is full or read returns -1. If the default
				// charset decodes a 120-byte file into 110 chars, count ends at 110.
				while (count < buffer.length && (n = reader.read(buffer, count, buffer.length - count)) > 0)
				{
					count += n;
				}
			}
			finally
			{
				reader.close();
			}
			String content = new String(buffer, 0, count);
			String tpnls = "tpnls";
			// drop any previous tpnls entry and everything after it before appending the new one
			if (content.contains(tpnls)) 
			{
				// indexOf finds the first "tpnls" anywhere, even inside another key or value. For
				// example, "a=1\r\ntpnls=old\r\nb=2" becomes "a=1\r\n", and the write below makes
				// it "a=1\r\n\r\ntpnls=host".
				content = content.substring(0, content.indexOf(tpnls));
			}
			// Passing false truncates the file, so the kept content plus the new line replace
			// everything.
			FileWriter writer = new FileWriter(configFile, false);
			try
			{
				writer.write(content);
				writer.write("\r\n" + tpnls + "=" + nlsHost);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e) 
		{
		}
    }
    
    private void patchUninstaller()
    {
        // Declared outside the try so the finally block can close the entry.
        ZipOutputStream outJar = null;
        try
        {
            outJar = idata.uninstallOutJar;
            if (outJar == null)
            {
                return;
            }
            outJar.putNextEntry(new ZipEntry("langpack.properties"));
            Properties props = new Properties();
            String [] keys = new String[] { "uninstaller.prompt", "uninstaller.button.try_again", "button.text.cancel", "uninstaller.tp.launched",
                "uninstaller.files_not_deleted", "uninstaller.inst_folder_not_deleted"
            };
            for (String key : keys)
            {
                // Each value comes from the current langpack, so the uninstaller shows text in the
                // installation language.
                props.setProperty(key, idata.langpack.getString(key));
            }
            // Writes escaped key=value lines into the open jar entry.
            props.store(outJar,"");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (outJar != null)
                {
                    // Closes only the entry; the jar stream itself stays open.
                    outJar.closeEntry();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Does the config and uninstaller work first, then calls skipPanel, so the panel is never
     * shown.
     */
    public void panelActivate()
    {
    	addTPNLSOption(idata);
        patchUninstaller();
        this.parent.skipPanel();
    }

}
