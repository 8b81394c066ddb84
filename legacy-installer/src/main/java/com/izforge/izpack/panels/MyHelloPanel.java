/*
 * Before the hello panel is accepted, sets the install path from the TEMP_PATH entry of
 * izpack.config, read from the launch folder when present there, otherwise from installer
 * resources.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MyHelloPanel extends HelloPanel {

	public MyHelloPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata);
	}
	
	@Override
	public boolean isValidated() {
		Properties conf = new Properties();
		try {
			File config = new File("./izpack.config");
			InputStream in;
			if (config.exists()) {
				// an izpack.config in the current folder
				// where the application is launched is loaded
				// instead of the one in the jar
				in = new FileInputStream(config);
			} else {
				in = ResourceManager.getInstance().getInputStream("izpack.config");
			}
			conf.load(in);
			in.close();
			
		} catch (IOException e) {
			// Any failure to read the config keeps the panel from advancing.
			return false;
		} catch (ResourceNotFoundException e) {
			return false;
		}
		// A missing TEMP_PATH yields null, which is passed on as the install path.
		String path = conf.getProperty("TEMP_PATH");
		super.idata.setInstallPath(path);
		// Runs after the path is set, so the parent's check sees the new value.
		return super.isValidated();
	}

}
