/*
 * Runs the programmer installer's automated target and analytics steps on a fresh Linux
 * AutomatedInstallData and checks the install path, the uninstall name, the tools-path export
 * written to .bashrc and the analytics preference. installData() also hands the data to
 * PathInputBase through a static setter, so each call replaces what is held there.
 */
package com.st.CustomPanels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.izforge.izpack.api.adaptator.impl.XMLElementImpl;
import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.Info;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.util.Platforms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 045 automated target and analytics steps of the programmer's installer. */
class ProgrammerAutomationTest {

	@TempDir
	Path dir;

	private AutomatedInstallData installData() {
		AutomatedInstallData installData = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		installData.setInfo(new Info());
		// The "-beta" suffix does not reach the preference key checked below, which ends in
		// "2.1.0".
		installData.setVariable("APP_VER", "2.1.0-beta");
		PathInputBase.setInstallData(installData);
		return installData;
	}

	@Test
	void targetTakesTheInstallPathAndUninstallName() throws Exception {
		// A real RegistryHandler whose uninstall name is the expected value of UNINSTALL_NAME.
		final RegistryHandler registry = new RegistryHandler();
		RegistryDefaultHandler handler = new RegistryDefaultHandler(null) {
			@Override
			public synchronized RegistryHandler getInstance() {
				return registry;
			}
		};
		AutomatedInstallData installData = installData();
		// Substituted into the installpath content below, so "$HOME_DIR/Programmer" must resolve
		// to dir/Programmer.
		installData.setVariable("HOME_DIR", dir.toString());
		XMLElementImpl panel = new XMLElementImpl("panel");
		XMLElementImpl path = new XMLElementImpl("installpath", panel);
		path.setContent("$HOME_DIR/Programmer");
		panel.addChild(path);

		new TargetProgrammerPanelAutomation(handler).runAutomated(installData, panel);

		assertEquals(dir + "/Programmer", installData.getInstallPath());
		assertEquals(registry.getUninstallName(), installData.getVariable("UNINSTALL_NAME"));
	}

	@Test
	void analyticsReplacesTheToolsPathExportAndEnablesStatistics() throws Exception {
		String userHome = System.getProperty("user.home");
		// An unrelated alias that must survive, and an old export that must be replaced.
		Path bashrc = Files.write(dir.resolve(".bashrc"), Arrays.asList("alias ll='ls -l'", "export STM32_PRG_PATH=/old/bin"));
		AutomatedInstallData installData = installData();
		installData.setInstallPath(dir.resolve("Programmer").toString());
		// Makes the helper edit dir/.bashrc; the finally block restores the real home even if the
		// helper throws.
		System.setProperty("user.home", dir.toString());
		try {
			new AnalyticsPanelAutomationHelper().runAutomated(installData, null);
		} finally {
			System.setProperty("user.home", userHome);
		}
		List<String> lines = Files.readAllLines(bashrc);
		// The old export is gone, the alias is kept, and the new quoted export follows a blank
		// line, pointing to the bin folder of the install path.
		assertEquals(Arrays.asList("alias ll='ls -l'", "", "export STM32_PRG_PATH=\"" + dir + "/Programmer/bin\""), lines);
		// This reads the current user's real preferences tree, not a test copy.
		Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
		assertEquals("ENABLED", preferences.get("isEnableSTM32CUBEPRG2.1.0", null));
	}

	@Test
	void toolsPathExportKeepsAPathWithASpace() throws Exception {
		String userHome = System.getProperty("user.home");
		AutomatedInstallData installData = installData();
		// A space in the path checks that the export quotes its value.
		installData.setInstallPath(dir.resolve("My Tools").toString());
		System.setProperty("user.home", dir.toString());
		try {
			new AnalyticsPanelAutomationHelper().runAutomated(installData, null);
		} finally {
			System.setProperty("user.home", userHome);
		}
		// Passes the .bashrc path as $0 so sh sources it and prints the variable; this proves the
		// quoting keeps the space when a shell reads it.
		Process shell = new ProcessBuilder("sh", "-c", ". \"$0\"; printf %s \"$STM32_PRG_PATH\"", dir.resolve(".bashrc").toString())
				.start();
		String value = new String(shell.getInputStream().readAllBytes());
		shell.waitFor();
		assertEquals(dir + "/My Tools/bin", value);
	}
}
