/*
 * Runs the analytics consent step of a text-mode IzPack install. The console run shows the legal
 * notice and lets the user stop with X. Otherwise it prints the consent text and waits on standard
 * input. It then writes two per-version entries under the analyticscore node of the user
 * Preferences and records the install's bin directory in a user environment variable. That is done
 * through setx on Windows and an export line in ~/.bashrc on Linux, while other systems get the
 * preferences only. The file and command helpers are private and reached only through
 * SetEnvVariable.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.installer.console.AbstractConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.util.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

public class AnalyticsConsolePanel extends AbstractConsolePanel implements ConsolePanel {

	private static final String TERM_OF_USE = "https://www.vendor.example/legal/terms-of-use.html";
	/**
	 * The trailing space is what separates this link from the word "and" when run joins the notice
	 * message.
	 */
	private static final String DATA_NOTICE = "https://www.vendor.example/legal/data-collection-information-notice.html ";
	private static final String OS_LINUX = "linux";
	private static final String OS_WINDOWS = "windows";
	private static final String OS_MAC = "mac";
	/**
	 * Name of the user environment variable set by setx on Windows and matched when stale export
	 * lines are removed on Linux.
	 */
	private static final String VARIABLE_ENV_Name = "STM32_PRG_PATH";

	String consentText = "Acme Holding N.V (as data controller) collects and uses anonymous features usage statistics (directly or by Acme affiliates) when you use the application for the purpose of continuously improving the application.\n"+
			"You can stop the collection of your features usage statistics when you use the application at any time with effect for the future or update your preferences via the menu\n"+
			"Help > User Preferences";

	public AnalyticsConsolePanel(PanelView<ConsolePanel> panel) {
		super(panel);
	}

	/**
	 * Properties-driven runs skip this step and report success, so no preferences or environment
	 * variable are written on that path.
	 */
	@Override
	public boolean run(InstallData installData, Properties properties) {
		return true;
	}
	@Override
	public boolean run(InstallData installData, Console console) {
		String message = "I have read and understood the Data collection information notice " + DATA_NOTICE + "and Acme Terms of Use" 
				+ TERM_OF_USE;
		// Any answer other than x or X continues to the consent text, including the "YES" default
		// handed to prompt.
		String answer = console.prompt("\n" + message + "\n\nPress Enter to continue, X to exit", "YES");

		if (answer.equalsIgnoreCase("x")) {
			console.println("Installation stopped");
			return false; 
		}
		// askToAcceptTracking yields 1 once it has read input, so this branch runs whenever the
		// user did not exit above.
		int acceptTracking = askToAcceptTracking(console);

		if (acceptTracking == 1) {
			console.println("Analytics service enabled");
			// Both entries go under the user Preferences root, so they apply only to the account
			// running the installer.
			Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
			// Only the part before the first hyphen is kept: an APP_VER of 2.15.0-B01 gives
			// 2.15.0, so builds differing only after the hyphen share the same keys.
			String sVersion = installData.getVariable("APP_VER").split("-")[0];
			preferences.put("isEnableSTM32CUBEPRG"+sVersion, "ENABLED");
			preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, "");
			// Runs after the preferences are stored; failures inside it are only printed, so run
			// still returns true.
			SetEnvVariable(installData);
		}

		return true;	
	}
	/**
	 * Reads System.in directly instead of going through console. It blocks until one byte arrives
	 * (on a typical terminal, after Enter), prints any IOException instead of stopping, and
	 * returns 1 in every case.
	 */
	private int askToAcceptTracking(Console console ) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			console.println("\n"+consentText+"\n");
			console.println("Press anything to continue");
			System.in.read();
		} catch (IOException e) {   
			e.printStackTrace();         
		}
		return 1;
	}
	/**
	 * Chooses the platform from os.name with the Windows test first; a name containing neither
	 * windows nor linux leaves the environment unchanged.
	 */
	private void SetEnvVariable(InstallData installData) {
		String path = installData.getInstallPath();
		String PathEnv = PathInputBase.normalizePath(path);
		String Linux_BashFile = "/.bashrc";
		String MACOS_ZshFile = "/.zshrc";
		String MACOS_BashFile = "/.bash_profile";


		if (System.getProperty("os.name").toLowerCase().contains(OS_WINDOWS)) {
			setSTM32CubePRG_Env_Windows(PathEnv);
		} else if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			// The variable points at the bin folder under the install path, so /opt/tool becomes
			// /opt/tool/bin.
			String linuxPath = PathEnv + "/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, linuxPath ,Linux_BashFile);       
		}	    
	}
	private void setSTM32CubePRG_Env_Windows(String PathEnv) {
		String setEnvCmd = "";
		// A path such as C:\Tools becomes C:\Tools\bin; setx stores it for the user's later
		// sessions, so the running installer and consoles already open do not see the new value.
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
		// When the profile is missing, the cleanup is skipped and the append below creates the
		// file.
		if (profileFile.exists() && profileFile.isFile()) {
			try {
				// Remove existing exports of the given environment variable
				List<String> lines = Files.readAllLines(profileFile.toPath(), Charset.defaultCharset());
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					// A line is dropped only when it begins exactly with "export " and the name.
					// Stepping i back after a removal rechecks the line that slid into slot i, so
					// two adjacent exports at indexes 1 and 2 are both removed.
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
			// The leading newline keeps the export off the end of a last line that has no line
			// break, and the quotes keep a path with spaces as one value.
			fw.write("\nexport STM32_PRG_PATH=\"" + PathEnv + "\"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void executeCommand(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			// Blocks until the command ends, so the variable is set before run returns; a launch
			// failure or interrupt is printed and otherwise ignored.
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
