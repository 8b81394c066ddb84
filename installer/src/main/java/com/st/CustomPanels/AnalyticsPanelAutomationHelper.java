/*
 * Applies the analytics step during an unattended IzPack install, with no prompt and no consent
 * check. runAutomated prints a status line and writes the same per-version enabled and do-not-ask
 * entries as the interactive panels. It then records the install's bin directory in a user
 * environment variable: setx on Windows, an export line in ~/.bashrc on Linux, and nothing
 * elsewhere. Recording and option processing are empty, so the auto-install file carries no data
 * for this panel.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;
import com.izforge.izpack.panels.path.PathInputBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

public class AnalyticsPanelAutomationHelper implements PanelAutomation {
	private static final String OS_LINUX = "linux";
	private static final String OS_WINDOWS = "windows";
	private static final String VARIABLE_ENV_Name = "STM32_PRG_PATH";

	@Override
	public void createInstallationRecord(InstallData installData, IXMLElement panelRoot) {
		//nothing to do
	}
	/**
	 * Runs on every automated install that reaches this panel; panelRoot is never read, so the
	 * auto-install file cannot change what is written here.
	 */
	@Override
	public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException {
		System.out.println("Analytics service enabled");
		Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
		// Only the APP_VER part before the first hyphen keys the entries, so 2.15.0-B01 gives
		// 2.15.0 and later builds of that release reuse the same keys.
		String sVersion = installData.getVariable("APP_VER").split("-")[0];
		preferences.put("isEnableSTM32CUBEPRG"+sVersion, "ENABLED");
		preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, "");
		SetEnvVariable(installData);

	}
	@Override
	public void processOptions(InstallData installData, Overrides overrides) {
		//nothing to do
	}
	private void SetEnvVariable(InstallData installData) {
		String path = installData.getInstallPath();
		String PathEnv = PathInputBase.normalizePath(path);
		String Linux_BashFile = "/.bashrc";

		// The Windows test comes first; an os.name matching neither windows nor linux leaves the
		// environment unchanged.
		if (System.getProperty("os.name").toLowerCase().contains(OS_WINDOWS)) {
			setSTM32CubePRG_Env_Windows(PathEnv);
		} else if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			String linuxPath = PathEnv + "/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, linuxPath ,Linux_BashFile);       
		}	    
	}
	private void setSTM32CubePRG_Env_Windows(String PathEnv) {
		String setEnvCmd = "";
		// C:\Tools becomes C:\Tools\bin; setx stores it for the user's later sessions, not for the
		// running installer.
		String PathEnvW = PathEnv + "\\bin";
		setEnvCmd = "cmd /c setx " + VARIABLE_ENV_Name + " \"" + PathEnvW + "\"";
		// Execute the command to set the environment variable
		executeCommand(setEnvCmd);
	}
	private void setSTM32CubePRG_Env_OS(String variableName, String PathEnv,String shellFile) {
		// Get the user's home directory
		String homeDir = System.getProperty("user.home");
		// Specify the path to the shell configuration file
		String shellProfile = homeDir + shellFile;
		// Create a File object for the shell configuration file
		File profileFile = new File(shellProfile);
		// A missing ~/.bashrc skips the cleanup, and the append below then creates it.
		if (profileFile.exists() && profileFile.isFile()) {
			try {
				// Remove existing exports of the given environment variable
				List<String> lines = Files.readAllLines(profileFile.toPath(), Charset.defaultCharset());
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					// Only lines starting exactly with "export " plus the name are dropped;
					// stepping i back rechecks the line that moved into slot i, so adjacent
					// matches are all removed.
					if (line.startsWith("export " + variableName)) {
						lines.remove(i);
						i--; // Adjust index after removing a line
					}
				}
				// Rewrite the shell configuration file without the removed environment variable
				Files.write(profileFile.toPath(), lines, Charset.defaultCharset());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Append the new STM32_PRG_PATH environment variable
		try (FileWriter fw = new FileWriter(shellProfile, true)) {
			// The leading newline keeps the export on its own line when the profile ends without a
			// line break.
			fw.write("\nexport STM32_PRG_PATH=\"" + PathEnv + "\"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void executeCommand(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			// Blocks until setx ends, so the variable is set before runAutomated returns; failures
			// are printed and the install continues.
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
