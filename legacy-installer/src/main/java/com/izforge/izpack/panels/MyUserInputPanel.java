/*
 * An installer panel that appears only when a switch variable is on and, after storing its own
 * fields, copies values from a configuration properties file into install variables. When the
 * panel activates, it either skips itself or shows normally. updateVariables reads a bundled
 * installer resource to find the folder paths, then loads the config file under the temp path and
 * copies ten keys into variables with shorter names.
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

public class MyUserInputPanel extends UserInputPanel {

	public MyUserInputPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata);
	}

	public void panelActivate() {
		// Any value other than on, in any letter case, skips the panel.
		if (!idata.getVariable("airnav").equalsIgnoreCase("on")) {
			parent.skipPanel();
		}
		else {
			super.panelActivate();
		}
	}

	protected void updateVariables() {
		// The parent stores the user's fields first, so any value set below replaces one stored
		// under the same variable name.
		super.updateVariables();
		Properties prop = new Properties();
		try {
			InputStream inputStream = ResourceManager.getInstance().getInputStream("izpack.config");
			try {
				prop.load(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException ioException) {
			// A missing or unreadable bundled resource aborts with an unchecked exception, unlike
			// a missing config file below.
			throw new RuntimeException(ioException);
		} catch (ResourceNotFoundException resException) {
			throw new RuntimeException(resException);
		}
		Properties conf = new Properties();
		String baseFolder = prop.getProperty("BASE_FOLDER_PATH");
		File dir = new File(idata.getVariable("tempPath"), baseFolder);
		// Example: tempPath /tmp/i, BASE_FOLDER_PATH app and CONF_FOLDER_PATH conf give
		// /tmp/i/app/conf plus the file name.
		File confFile = new File(new File(dir, prop.getProperty("CONF_FOLDER_PATH")), "airnav.config");
		try {
			InputStream inStream = new FileInputStream(confFile);
			try {
				conf.load(inStream);
			} finally {
				inStream.close();
			}
		}
		catch (IOException ioException) {
			// Returning here sets none of the file variables, so those already stored stay as they
			// were.
			emitError("Internal error", "Cannot open airnav.config file.");
			return;
		}
		String serverUrl = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.serverUrl");
		String customName = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.customerName");
		String customPass = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.customerPassword");
		String groupName = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.groupName");
		String groupPass = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.groupPassword");
		String userName = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.userName");
		String baseName = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.baseName");
		String baseCustom = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.baseCustom");
		String baseRevDate = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.baseRevDate");
		String serviceName = conf.getProperty("com.briviza.ops.ois.control.OisAirnavConfigurationLoader.serviceName");
		// A key absent from the file leaves its variable unchanged rather than clearing it; each
		// check below follows the same rule.
		if (serverUrl != null) {
			idata.setVariable("serverUrl", serverUrl);
		}
		if (customName != null) {
			idata.setVariable("customName", customName);
		}
		if (customPass != null) {
			idata.setVariable("customPass", customPass);
		}
		if (groupName != null) {
			idata.setVariable("groupName", groupName);
		}
		if (groupPass != null) {
			idata.setVariable("groupPass", groupPass);
		}
		if (userName != null) {
			idata.setVariable("userName", userName);
		}
		if (baseName != null) {
			idata.setVariable("baseName", baseName);
		}
		if (baseCustom != null) {
			idata.setVariable("baseCustom", baseCustom);
		}
		if (baseRevDate != null) {
			idata.setVariable("baseRevDate", baseRevDate);
		}
		if (serviceName != null) {
			idata.setVariable("serviceName", serviceName);
		}
	}
	
}
