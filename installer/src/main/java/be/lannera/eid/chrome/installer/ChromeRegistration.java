/*
 * Registers a native messaging host for the eID middleware with Chrome, Chromium, Vivaldi and
 * Firefox by writing JSON host manifests, a launcher script and, on Windows, registry keys. The
 * os.name system property picks the branch. Linux and macOS put manifests in per-user browser
 * directories and write an owner-only shell script that starts the versioned middleware jar.
 * Windows writes a batch file and the manifests into the install directory and points registry
 * keys at them. Any IO or registry failure stops the remaining steps with a
 * ChromeRegistrationException, and success returns that platform's status message.
 */
package be.lannera.eid.chrome.installer;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ChromeRegistration {

	/**
	 * Supplies the install path, the application version and the extension identifier variable.
	 */
	private final InstallData installData;
	/**
	 * Used only in the Windows branch, to get a RegistryHandler.
	 */
	private final RegistryDefaultHandler handler;

	public ChromeRegistration(InstallData installData, RegistryDefaultHandler handler) {
		this.installData = installData;
		this.handler = handler;
	}

	/**
	 * Branches are tested in order: "Linux" and "Windows" are prefix tests, and macOS matches on
	 * the substring "OS X", so "Mac OS X" takes the macOS branch. Nothing is rolled back, so files
	 * written before a failure stay on disk.
	 */
	public ChromeMessages chromeRegistration() throws ChromeRegistrationException {
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Linux")) {
			File userHome = new File(System.getProperty("user.home"));
			String installPath = this.installData.getInstallPath();
			// The path is built with '/'; for example, install path /opt/eid gives
			// /opt/eid/eid-chrome-mw.sh. Every manifest in this branch points at this script,
			// which is written further below.
			String shPath = installPath + "/eid-chrome-mw.sh";

			String extensionIdentifier = this.installData.getVariable("eid.chrome.extension.identifier");
			ManifestGenerator manifestGenerator = new ManifestGenerator(shPath, extensionIdentifier);
			String manifest = manifestGenerator.generate();

			// The Firefox manifest shares the script path, but it allows a fixed extension id
			// instead of the installer variable.
			FirefoxManifestGenerator firefoxManifestGenerator = new FirefoxManifestGenerator(shPath);
			String firefoxManifest = firefoxManifestGenerator.generate();

			// The directory is relative to the user's home, so this registration is per user.
			// mkdirs also creates any missing parent directories.
			File chromeNativeMessagingHostsDir = new File(userHome, ".config/google-chrome/NativeMessagingHosts");
			if (false == chromeNativeMessagingHostsDir.exists()) {
				chromeNativeMessagingHostsDir.mkdirs();
			}
			// Every browser directory gets the same file name, which matches the host name inside
			// the manifest.
			File chromeManifestFile = new File(chromeNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				// writeStringToFile replaces an existing file, so running the step again
				// overwrites the manifests.
				FileUtils.writeStringToFile(chromeManifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}
			File chromiumNativeMessagingHostsDir = new File(userHome, ".config/chromium/NativeMessagingHosts");
			if (false == chromiumNativeMessagingHostsDir.exists()) {
				chromiumNativeMessagingHostsDir.mkdirs();
			}
			File chromiumManifestFile = new File(chromiumNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(chromiumManifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}
			File vivaldiNativeMessagingHostsDir = new File(userHome, ".config/vivaldi/NativeMessagingHosts");
			if (false == vivaldiNativeMessagingHostsDir.exists()) {
				vivaldiNativeMessagingHostsDir.mkdirs();
			}
			File vivaldiManifestFile = new File(vivaldiNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(vivaldiManifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}

			// Firefox reads its hosts from a separate directory and uses its own manifest format.
			File firefoxNativeMessagingHostsDir = new File(userHome, ".mozilla/native-messaging-hosts");
			if (false == firefoxNativeMessagingHostsDir.exists()) {
				firefoxNativeMessagingHostsDir.mkdirs();
			}
			File firefoxManifestFile = new File(firefoxNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(firefoxManifestFile, firefoxManifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}

			/*
			 * Now also generate the shell script that will be used.
			 */
			File shFile = new File(shPath);
			PrintWriter printWriter;
			try {
				// Only opening the script can raise an error here; the writes below do not throw.
				printWriter = new PrintWriter(shFile);
			} catch (FileNotFoundException ex) {
				throw new ChromeRegistrationException("File not found: " + shFile.getAbsolutePath());
			}
			printWriter.println("#!/bin/bash");
			// The install path is quoted so that spaces survive the cd. The cd must come first
			// because the jar name is relative; for example, version 1.2.3 runs
			// eid-chrome-mw-1.2.3.jar from that directory.
			printWriter.println("cd \"" + installPath + "\"");
			String appVersion = this.installData.getInfo().getAppVersion();
			printWriter.println("java -jar eid-chrome-mw-" + appVersion + ".jar");
			printWriter.close();
			// This is owner read, write and execute only. setPosixFilePermissions replaces the
			// whole permission set, so group and others get no access. The execute bit lets the
			// browser launch the script.
			Set<PosixFilePermission> filePermissions = new HashSet<PosixFilePermission>();
			filePermissions.add(PosixFilePermission.OWNER_READ);
			filePermissions.add(PosixFilePermission.OWNER_EXECUTE);
			filePermissions.add(PosixFilePermission.OWNER_WRITE);
			Path shFilePath = Paths.get(shPath);
			try {
				Files.setPosixFilePermissions(shFilePath, filePermissions);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("Could not change file permissions: " + shFile.getAbsolutePath());
			}
			return ChromeMessages.SUCCESS_LINUX;
		} else if (osName.startsWith("Windows")) {
			String installPath = this.installData.getInstallPath();
			File batchFile = new File(installPath, "eid-chrome-mw.bat");
			PrintWriter printWriter;
			try {
				printWriter = new PrintWriter(batchFile);
			} catch (FileNotFoundException ex) {
				throw new ChromeRegistrationException("File not found: " + batchFile.getAbsolutePath());
			}
			printWriter.println("@echo off");
			// The cd lets the relative jar name on the next line resolve inside the install
			// directory.
			printWriter.println("cd " + installPath);
			String appVersion = this.installData.getInfo().getAppVersion();
			// Uses java.exe from the runtime running the installer (java.home) rather than
			// whatever is on PATH.
			printWriter.println(
					"\"" + System.getProperty("java.home") + "\\bin\\java.exe\" -jar eid-chrome-mw-" + appVersion
							+ ".jar");
			printWriter.close();

			// The manifest stays in the install directory; the registry values written below point
			// at its absolute path.
			File manifestFile = new File(installPath, "eid-chrome-mw-manifest.json");

			String extensionIdentifier = this.installData.getVariable("eid.chrome.extension.identifier");
			// Here the manifest's path is a bare file name built from the version, such as
			// eid-chrome-mw-1.2.3.exe, not the batch file written above.
			ManifestGenerator manifestGenerator = new ManifestGenerator("eid-chrome-mw-" + appVersion + ".exe", extensionIdentifier);
			String manifest = manifestGenerator.generate();
			try {
				FileUtils.writeStringToFile(manifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}

			/*
			 * Now we setup Windows Registry.
			 */
			RegistryHandler registryHandler = this.handler.getInstance();
			try {
				registryHandler.activateLogging();
				try {
					// The machine-wide key is tried first. Any exception here is swallowed, so
					// without admin rights the flow falls through to the per-user key, which must
					// succeed. The empty value name sets the key's default value.
					registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
					registryHandler.setValue("SOFTWARE\\Google\\Chrome\\NativeMessagingHosts\\be.econtract.eid", "",
							manifestFile.getAbsolutePath());
				} catch (Exception ex) {
					/*
					 * Needs administrator privileges in this case.
					 */
				}
				// The root has to be set again because the handler keeps whichever root was set
				// last.
				registryHandler.setRoot(RegistryHandler.HKEY_CURRENT_USER);
				registryHandler.setValue("SOFTWARE\\Google\\Chrome\\NativeMessagingHosts\\be.econtract.eid", "",
						manifestFile.getAbsolutePath());
			} catch (NativeLibException ex) {
				// A registry failure for the per-user key aborts the step; the machine-wide
				// failure above does not.
				throw new ChromeRegistrationException("Cannot write to Windows registry.");
			}

			/*
			 * Firefox Native Messaging Hosts support.
			 */
			FirefoxManifestGenerator firefoxManifestGenerator = new FirefoxManifestGenerator("eid-chrome-mw-" + appVersion + ".exe");
			String firefoxManifest = firefoxManifestGenerator.generate();
			// A separate file name keeps this manifest from overwriting the Chrome manifest in the
			// same install directory.
			File firefoxManifestFile = new File(installPath, "eid-firefox-mw-manifest.json");
			try {
				FileUtils.writeStringToFile(firefoxManifestFile, firefoxManifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing Firefox manifest file");
			}

			// Same pattern as for Chrome: machine-wide first with errors ignored, then a per-user
			// write that must succeed.
			try {
				try {
					registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
					registryHandler.setValue("SOFTWARE\\Mozilla\\NativeMessagingHosts\\be.econtract.eid", "",
							firefoxManifestFile.getAbsolutePath());
				} catch (Exception ex) {
					/*
					 * Needs administrator privileges in this case.
					 */
				}
				registryHandler.setRoot(RegistryHandler.HKEY_CURRENT_USER);
				registryHandler.setValue("SOFTWARE\\Mozilla\\NativeMessagingHosts\\be.econtract.eid", "",
						firefoxManifestFile.getAbsolutePath());
			} catch (NativeLibException ex) {
				throw new ChromeRegistrationException("Cannot write to Windows registry.");
			}
			return ChromeMessages.SUCCESS_WINDOWS;
		} else if (osName.contains("OS X")) {
			File userHome = new File(System.getProperty("user.home"));
			String installPath = this.installData.getInstallPath();
			String shPath = installPath + "/eid-chrome-mw.sh";

			String extensionIdentifier = this.installData.getVariable("eid.chrome.extension.identifier");
			ManifestGenerator manifestGenerator = new ManifestGenerator(shPath, extensionIdentifier);
			String manifest = manifestGenerator.generate();

			// A child string that begins with '/' is still joined under the parent; for example,
			// home /Users/a gives /Users/a/Library/Application
			// Support/Google/Chrome/NativeMessagingHosts.
			File chromeNativeMessagingHostsDir = new File(userHome,
					"/Library/Application Support/Google/Chrome/NativeMessagingHosts");
			if (false == chromeNativeMessagingHostsDir.exists()) {
				chromeNativeMessagingHostsDir.mkdirs();
			}
			File chromeManifestFile = new File(chromeNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(chromeManifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}
			File chromiumNativeMessagingHostsDir = new File(userHome,
					"/Library/Application Support/Chromium/NativeMessagingHosts");
			if (false == chromiumNativeMessagingHostsDir.exists()) {
				chromiumNativeMessagingHostsDir.mkdirs();
			}
			File chromiumManifestFile = new File(chromiumNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(chromiumManifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}
			File vivaldiNativeMessagingHostsDir = new File(userHome,
					"/Library/Application Support/Vivaldi/NativeMessagingHosts");
			if (false == vivaldiNativeMessagingHostsDir.exists()) {
				vivaldiNativeMessagingHostsDir.mkdirs();
			}
			File vivaldiManifestFile = new File(vivaldiNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(vivaldiManifestFile, manifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing manifest file");
			}

			/*
			 * Firefox Native Messaging Hosts support.
			 */
			FirefoxManifestGenerator firefoxManifestGenerator = new FirefoxManifestGenerator(shPath);
			String firefoxManifest = firefoxManifestGenerator.generate();
			File firefoxNativeMessagingHostsDir = new File(userHome,
					"/Library/Application Support/Mozilla/NativeMessagingHosts");
			if (false == firefoxNativeMessagingHostsDir.exists()) {
				firefoxNativeMessagingHostsDir.mkdirs();
			}
			File firefoxManifestFile = new File(firefoxNativeMessagingHostsDir, "be.econtract.eid.json");
			try {
				FileUtils.writeStringToFile(firefoxManifestFile, firefoxManifest);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("IO error writing firefox manifest file");
			}

			/*
			 * Now also generate the shell script that will be used.
			 */
			File shFile = new File(shPath);
			PrintWriter printWriter;
			try {
				printWriter = new PrintWriter(shFile);
			} catch (FileNotFoundException ex) {
				throw new ChromeRegistrationException("File not found: " + shFile.getAbsolutePath());
			}
			printWriter.println("#!/bin/bash");
			printWriter.println("cd \"" + installPath + "\"");
			String appVersion = this.installData.getInfo().getAppVersion();
			// The script prefers the Java binary of the internet plug-in runtime when that file
			// exists, and otherwise falls back to java on PATH.
			printWriter.println(
					"MAC_JRE_JAVA=\"/Library/Internet Plug-Ins/JavaAppletPlugin.plugin/Contents/Home/bin/java\"");
			printWriter.println("if [ -f \"$MAC_JRE_JAVA\" ]");
			printWriter.println("then");
			printWriter.println("\tJAVA_EXEC=\"$MAC_JRE_JAVA\"");
			printWriter.println("else");
			printWriter.println("\tJAVA_EXEC=java");
			printWriter.println("fi");
			// The quotes keep a plug-in path with spaces working.
			printWriter.println("\"$JAVA_EXEC\" -jar eid-chrome-mw-" + appVersion + ".jar");
			printWriter.close();

			// Same owner-only permissions as on Linux, so the browser can execute the script.
			Set<PosixFilePermission> filePermissions = new HashSet<PosixFilePermission>();
			filePermissions.add(PosixFilePermission.OWNER_READ);
			filePermissions.add(PosixFilePermission.OWNER_EXECUTE);
			filePermissions.add(PosixFilePermission.OWNER_WRITE);
			Path shFilePath = Paths.get(shPath);
			try {
				Files.setPosixFilePermissions(shFilePath, filePermissions);
			} catch (IOException ex) {
				throw new ChromeRegistrationException("Could not change file permissions: " + shFile.getAbsolutePath());
			}
			return ChromeMessages.SUCCESS_MAC;
		} else {
			// Any other OS name, for example one starting with "SunOS", fails before any file is
			// written.
			throw new ChromeRegistrationException("unsupported operating system.");
		}
	}
}
