/*
 * Tests browser native-messaging registration, removal of old uninstall registry entries and the
 * Windows fallback of the default install path, all on a Linux-platform AutomatedInstallData. The
 * tests steer the code under test through the os.name and user.home system properties. setUp
 * redirects user.home into the temp directory, and tearDown restores both saved values so later
 * tests in the same JVM see the real ones.
 */
package be.lannera.eid.chrome.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.Info;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.util.Platforms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 005 browser registration and 006 registry cleanup / default path action. */
class BrowserRegistrationTest {

	@TempDir
	Path dir;

	/**
	 * Captured when the test instance is created, before any test changes the property.
	 */
	private final String osName = System.getProperty("os.name");
	private final String userHome = System.getProperty("user.home");
	private AutomatedInstallData installData;

	@BeforeEach
	void setUp() {
		installData = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		Info info = new Info();
		// The version shows up in the script's jar name, "eid-chrome-mw-1.0.0.jar", checked below.
		info.setAppVersion("1.0.0");
		installData.setInfo(info);
		installData.setVariable("eid.chrome.extension.identifier", "abcdefghijklmnop");
		// Makes every manifest land under dir/home instead of the real home directory.
		System.setProperty("user.home", dir.resolve("home").toString());
	}

	@AfterEach
	void tearDown() {
		System.setProperty("os.name", osName);
		System.setProperty("user.home", userHome);
	}

	@Test
	void linuxRegistrationWritesManifestsAndScript() throws Exception {
		// Selects the Linux registration, which the expected SUCCESS_LINUX result confirms.
		System.setProperty("os.name", "Linux");
		Path install = Files.createDirectories(dir.resolve("install"));
		installData.setInstallPath(install.toString());

		assertEquals(ChromeMessages.SUCCESS_LINUX, new ChromeRegistration(installData, null).chromeRegistration());

		String chrome = new String(Files.readAllBytes(
				dir.resolve("home/.config/google-chrome/NativeMessagingHosts/be.econtract.eid.json")));
		// The manifest's path must point to the launcher script inside the install directory.
		assertTrue(chrome.contains("\"path\":\"" + install + "/eid-chrome-mw.sh\""));
		assertTrue(chrome.contains("chrome-extension://abcdefghijklmnop/"));
		// Chromium and Vivaldi get the same manifest as Chrome; Firefox gets its own under
		// .mozilla, naming the Firefox extension id.
		assertTrue(Files.exists(dir.resolve("home/.config/chromium/NativeMessagingHosts/be.econtract.eid.json")));
		assertTrue(Files.exists(dir.resolve("home/.config/vivaldi/NativeMessagingHosts/be.econtract.eid.json")));
		assertTrue(new String(Files.readAllBytes(dir.resolve("home/.mozilla/native-messaging-hosts/be.econtract.eid.json")))
				.contains("eid-chrome-extension@e-contract.be"));
		Path script = install.resolve("eid-chrome-mw.sh");
		assertTrue(new String(Files.readAllBytes(script)).contains("java -jar eid-chrome-mw-1.0.0.jar"));
		// The script must be executable and readable by its owner only.
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(script)));
	}

	@Test
	void unsupportedSystemIsRefused() {
		// An OS name that no branch recognises must raise ChromeRegistrationException.
		System.setProperty("os.name", "Plan 9");
		assertThrows(ChromeRegistrationException.class,
				() -> new ChromeRegistration(installData, null).chromeRegistration());
	}

	@Test
	void cleanupDeletesOldUninstallEntriesOnly() {
		final List<String> deleted = new ArrayList<>();
		// Stub registry: getSubkeys returns the same three names for any key, and deleteKey only
		// records the key.
		final RegistryHandler registry = new RegistryHandler() {
			@Override
			public String[] getSubkeys(String key) {
				return new String[] { "eID Chrome Middleware 1.0", "Other Product", "eID Chrome Middleware 0.9" };
			}

			@Override
			public void deleteKey(String key) {
				deleted.add(key);
			}
		};
		// Makes the listener under test reach the stub instead of the real registry.
		RegistryDefaultHandler handler = new RegistryDefaultHandler(null) {
			@Override
			public synchronized RegistryHandler getInstance() {
				return registry;
			}
		};
		new RegistryCleanupInstallerListener(handler).afterPacks(null, null);
		String base = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
		// Only the two "eID Chrome Middleware" entries are deleted, in listing order, with the
		// full Uninstall path; "Other Product" is kept.
		assertEquals(List.of(base + "eID Chrome Middleware 1.0", base + "eID Chrome Middleware 0.9"), deleted);
	}

	@Test
	void unwritableDefaultPathFallsBackToUserFolderOnWindows() {
		System.setProperty("os.name", "Windows 10");
		System.setProperty("user.home", "C:\\Users\\x");
		// The test relies on this default path not being writable.
		installData.setDefaultInstallPath("Q:\\Programs\\eid");
		new TargetPanelAction(null, installData).executeAction(installData, null);
		// The fallback is user.home plus AppData\Local\eid-chrome-middleware.
		assertEquals("C:\\Users\\x\\AppData\\Local\\eid-chrome-middleware", installData.getInstallPath());
	}
}
