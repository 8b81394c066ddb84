/*
 * Drives the security window's jobs against the simulated device by setting its controls, firing
 * its buttons or calling its handlers by name, then checking the log, the dialog texts and table
 * contents. One main window, config controller and security controller are kept in static fields
 * that every test shares. open() builds them once and connects. The tests run in @Order sequence
 * because each leaves the device and the connection in the state the next one starts from, for
 * example passwords disabled after a regression. connect() is repeated after any job that
 * reconnects or disconnects, and it re-reads sec each time.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.st.api.Programmer;
import com.sun.jna.WString;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.Pane;
import org.junit.jupiter.api.*;

/** Security window jobs (P17, P18, P20-P24) on the simulated device 0x484 (STPROG_TARGET=h5). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityJobsOnH5Test {
	/**
	 * Resolved against the working directory and normalized, so every path put into the window's
	 * file lists is absolute.
	 */
	static final Path SAMPLES = Paths.get("../stubs/device/samples").toAbsolutePath().normalize();
	static MainWindowController main;
	static ConfigController config;
	static SecurityWindowController sec;

	/**
	 * Gives the absolute path string of a file in the samples folder, in the form the file lists
	 * hold.
	 */
	static String sample(String name) { return SAMPLES.resolve(name).toString(); }

	/**
	 * The file lists are filled before the window is first shown. A temporary install folder with
	 * an empty bin/fastrom file becomes the program's bin path. The update server starts on port
	 * 0, so it takes any free port, and SERVER_URL is redirected to that port.
	 */
	@BeforeAll
	static void open() throws Exception {
		// files chosen in an earlier session, as the program restores them from its settings
		SecurityWindowController.sfiFilesList.add(sample("sample.sfi"));
		SecurityWindowController.sfiLicenseFilesList.add(sample("license.bin"));
		SecurityWindowController.OBKEYFilesList.add(sample("sample.obk"));
		SecurityWindowController.DAKEYFilesList.add(sample("da_key.pem"));
		SecurityWindowController.DACertFilesList.add(sample("da_cert.b64"));
		Path install = Files.createTempDirectory("install");
		Files.createDirectories(install.resolve("bin"));
		Files.write(install.resolve("bin/fastrom"), new byte[0]);
		com.st.updaterManager.Utility.cubeProgrammerBinPath = install.resolve("bin").toString();
		updateserver.UpdateServer server = updateserver.UpdateServer.start(0, Paths.get("../stubs/update-server"));
		com.st.updaterManager.Utility.SERVER_URL = com.st.updaterManager.Utility.SERVER_URL.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + server.port());
		main = Fx.main();
		config = Fx.get(main, "configController");
		connect();
	}

	/**
	 * Fails the calling test if the connection flag does not become true. It then reopens the
	 * security window and reads sec again, so later helpers act on the controller the main window
	 * now holds.
	 */
	static void connect() throws Exception {
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { main.showSecurityWindow(null); return null; });
		sec = Fx.get(main, "securityController");
	}

	/**
	 * The named field must be a ButtonBase. Any other control type fails with a
	 * ClassCastException. Firing it runs its action as a click would.
	 */
	static void fire(String button) throws Exception {
		Fx.run(() -> { ((ButtonBase) Fx.get(sec, button)).fire(); return null; });
	}

	/**
	 * The handler gets a null ActionEvent, so this works only for handlers that do not read their
	 * event.
	 */
	static void call(String handler) throws Exception {
		Fx.run(() -> { Fx.call(sec, handler, (ActionEvent) null); return null; });
	}

	static void text(String field, String value) throws Exception {
		Fx.run(() -> { ((TextInputControl) Fx.get(sec, field)).setText(value); return null; });
	}

	/**
	 * The named field must be a TextInputControl; its current text is returned.
	 */
	static String field(String name) throws Exception {
		return Fx.on(() -> ((TextInputControl) Fx.get(sec, name)).getText());
	}

	/** Log lines and dialog texts since the last call. */
	static String out() throws Exception {
		// The 700 ms pause lets running jobs write their output first. Text that arrives later is
		// returned by the next call instead.
		Thread.sleep(700);
		String out = Fx.log() + Fx.dialogs;
		Fx.dialogs.clear();
		// Clearing the main log here is what limits the next call to new lines only.
		Fx.run(() -> { Fx.call(main, "clearLog", (ActionEvent) null); return null; });
		return out;
	}

	/**
	 * Turns each item of the named table into one string of the getters' results, in the order
	 * given and separated by single spaces. For example, getIndex, getType, getSize and getAddress
	 * give "1 Firmware 42 0x8000000". An empty table gives an empty list.
	 */
	static List<String> rows(String table, String... getters) throws Exception {
		return Fx.on(() -> {
			List<String> rows = new ArrayList<>();
			for (Object m : ((TableView<?>) Fx.get(sec, table)).getItems()) {
				StringBuilder b = new StringBuilder();
				for (String g : getters)
					b.append(b.length() > 0 ? " " : "").append(Fx.call(m, g));
				rows.add(b.toString());
			}
			return rows;
		});
	}

	/**
	 * Runs first, on the security controller as open() left it. It sets, unlocks and then disables
	 * the level 1 password, then does the same for level 2. At level 2 it writes the option byte
	 * directly and disconnects before unlocking.
	 */
	@Test @Order(1)
	void rdpRegressionWithPassword() throws Exception {
		Fx.run(() -> { ((ComboBox<String>) Fx.get(sec, "deviceCbx")).getSelectionModel().select("STM32U5"); return null; });
		text("PasswordRDP1First", "0x11223344");
		text("PasswordRDP1Second", "0x55667788");
		fire("LockRDP1");
		assertTrue(out().contains("RDP1 password set"));
		// Reconnecting makes the window read the OEM1 status again after the lock. The expected
		// text includes three leading spaces.
		connect();
		assertEquals("   active", field("OEM1status"));
		fire("UnlockRDP1");
		assertTrue(out().contains("Read protection regressed to level 0"));
		fire("DisablePswdRDP1");
		out();
		text("PasswordRDP2First", "0xAABBCCDD");
		text("PasswordRDP2Second", "0x01020304");
		fire("LockRDP2");
		assertTrue(out().contains("RDP2 password set"));
		// level 2: no debug connection; the regression goes through an interface opened without one
		Programmer.getInstance().WriteOptionBytes("-ob RDP=0xCC");
		Fx.run(() -> { config.disconnect(); return null; });
		fire("UnlockRDP2");
		assertTrue(out().contains("Read protection regressed to level 0"));
		connect();
		fire("DisablePswdRDP2");
		out();
		// Both passwords were disabled above, so the refreshed authentication ID is expected to
		// show no value.
		call("refreshAuthID");
		assertEquals("0x---", field("AuthID"));
	}

	/**
	 * The device id is changed in the shared device structure. The finally block puts back the
	 * value saved here, so later tests see the real id.
	 */
	@Test @Order(2)
	void fourWordPasswordsNeedFour32BitWords() throws Exception {
		short id = config.deviceStructure.deviceId;
		config.deviceStructure.deviceId = 1161;  // a device whose keys are four words
		try {
			Fx.run(() -> { ((ComboBox<String>) Fx.get(sec, "deviceCbx")).getSelectionModel().select("STM32U3"); return null; });
			text("PasswordRDP1First", "0x11111111");
			text("PasswordRDP1Second", "0x22222222");
			text("PasswordRDP1Third", "");
			text("PasswordRDP1Forth", "0x44444444");
			fire("LockRDP1");
			// An empty third word is refused before any length check.
			assertTrue(out().contains("Your OEM1 key should not be empty"));
			text("PasswordRDP1Third", "0x333");
			fire("LockRDP1");
			// "0x333" has three hex digits instead of eight, so the four words do not make 4 × 32
			// = 128 bits.
			assertTrue(out().contains("must be composed of 128 bits"));
			text("PasswordRDP1Third", "0x33333333");
			fire("LockRDP1");
			assertTrue(out().contains("RDP1 password set"));
			config.deviceStructure.deviceId = 1161;  // the lock reconnected: the device structure was read again
			// Changing only the last word, 0x44444444 to 0x44444445, is enough for the unlock to
			// be refused.
			text("PasswordRDP1Forth", "0x44444445");
			fire("UnlockRDP1");
			assertTrue(out().contains("wrong RDP1 password"));
			text("PasswordRDP1Forth", "0x44444444");
			fire("UnlockRDP1");
			assertTrue(out().contains("regressed to level 0"));
		} finally {
			config.deviceStructure.deviceId = id;
		}
	}

	/**
	 * Checks the parsed SFI segment, the HSM table and the product ID. It then imports an RSSe
	 * package and installs the image once with a license and once with the HSM.
	 */
	@Test @Order(3)
	void sfi() throws Exception {
		assertFalse(Fx.on(() -> ((Tab) Fx.get(sec, "SFI")).isDisabled()));
		call("SFIParsedInfo");
		assertEquals(List.of("1 Firmware 42 0x8000000"), rows("ParsedSFIInfo", "getIndex", "getType", "getSize", "getAddress"));
		call("refreshHSM");
		assertEquals(List.of("Firmware ID: SIM-HSM-FW1", "Max counter: 10", "HSM Status: OPERATIONAL", "Version: 2", "Type: SFI"),
				rows("hsmInfo", "getHeader", "getInfo"));
		call("getProductID");
		assertEquals("SIM1", Fx.on(() -> ((javafx.scene.text.Text) Fx.get(sec, "ProductId")).getText()));
		// RSSe package import (P23): the archive is unpacked where the import puts it
		Path pkg = Paths.get(System.getProperty("user.home"), ".STM32CubeProgrammer", "X-CUBE-RSSe");
		Files.createDirectories(pkg);
		assertTrue(Programmer.getInstance().unzipFile(new WString(sample("x-cube-rsse_sample.zip")), new WString(pkg.toString())));
		// Reconnecting reopens the window, after which the RSSe combo box is expected to show the
		// binary from the unpacked package.
		connect();
		assertTrue(Fx.on(() -> ((ComboBox<String>) Fx.get(sec, "selectRSSeFile")).getValue()).endsWith("RSSe/STM32H5/rsse_sample.bin"));
		assertEquals("1.0.0", Programmer.getInstance().readPersoDataRsseVersion(new WString(pkg + "/X-CUBE-RSSe_V1.0.0/Release_Notes.html")));
		Fx.run(() -> { ((RadioButton) Fx.get(sec, "sfiWithLicense")).fire(); return null; });
		fire("startSfiProgramming");
		assertTrue(out().contains("SFI image installed"));
		Fx.run(() -> { ((RadioButton) Fx.get(sec, "sfiWithHsm")).fire(); return null; });
		fire("startSfiProgramming");
		assertTrue(out().contains("SFI image installed"));
		call("refreshHSM");
		// Before the HSM install the table held "Max counter: 10", and only the HSM run follows
		// the license run. After it, the info column is expected to contain "9".
		assertTrue(rows("hsmInfo", "getInfo").contains("9"));
	}

	/**
	 * Runs after sfi(), which left one row in ParsedSFIInfo. The final empty-list check therefore
	 * shows the table was emptied, not just left alone.
	 */
	@Test @Order(4)
	void sfiSegmentsNeedAFile() throws Exception {
		Fx.run(() -> { ((ComboBox<?>) Fx.get(sec, "selectSfiFile")).getSelectionModel().clearSelection(); return null; });
		call("SFIParsedInfo");
		assertTrue(out().contains("Please select a proper sfi file"));
		Fx.run(() -> { ComboBox<String> c = Fx.get(sec, "selectSfiFile"); c.getItems().add("/nonexistent.sfi"); c.getSelectionModel().select("/nonexistent.sfi"); return null; });
		call("SFIParsedInfo");
		assertEquals(List.of(), rows("ParsedSFIInfo", "getIndex"));
	}

	/**
	 * Runs discovery while disconnected, picks one permission and checks the bit string sent. It
	 * then authenticates, waits for the connection and closes debug again.
	 */
	@Test @Order(5)
	void debugAuthentication() throws Exception {
		Fx.run(() -> { config.disconnect(); return null; });
		Fx.run(() -> { Fx.call(sec, "Disco"); return null; });
		assertEquals(List.of("Locking Mechanism Certificate", "Soc ID 0x00000000 0x00000000 0x00000000 0x00000000",
				"Life Cycle ST_LIFECYCLE_CLOSED", "Device ID 0x484"), rows("DiscoveryTab", "getName", "getValue"));
		// the permissions the device grants, one row each: the eight the window reads
		assertEquals(8, rows("check", "getName").size());
		Fx.run(() -> { Fx.call(sec, "Continue"); sec.permissionData.get(1).select.setSelected(true); return Fx.call(sec, "DebugAuth"); });
		// Eight permissions with only the one at index 1 selected give one character per
		// permission, with '1' in position 1: "01000000".
		assertEquals("01000000", Programmer.getInstance().getPerPointer().getString(0));
		fire("BS");
		assertTrue(out().contains("Debug authentication done"));
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { Fx.call(sec, "LockConfirm"); return null; });
		assertTrue(out().contains("Debug closed"));
	}

	/**
	 * Connected, it runs key provisioning. Disconnected, it checks the password size rule,
	 * provisions a password into a temporary folder, and checks the OTP file rule.
	 */
	@Test @Order(6)
	void keyAndPasswordProvisioning() throws Exception {
		connect();
		assertFalse(Fx.on(() -> ((Tab) Fx.get(sec, "OBKeyProv")).isDisabled()));
		Fx.run(() -> { Fx.call(sec, "startprov"); return null; });
		assertTrue(out().contains("Operation done"));
		// password provisioning is offered while disconnected (its tab is disabled while connected)
		Fx.run(() -> { config.disconnect(); return null; });
		text("PasswordProv", "abc");
		Path folder = Files.createTempDirectory("pwd");
		// The static folder path sends password.bin to the temporary folder the test reads back
		// below.
		SecurityWindowController.folderPathPWD = folder.toString();
		Fx.run(() -> { Fx.call(sec, "passwordProv"); return null; });
		// "abc" is 3 bytes, below the 4 to 16 byte range.
		assertTrue(out().contains("Password Size must be between 4 and 16 Bytes"));
		text("PasswordProv", "pass1234");
		Fx.run(() -> { Fx.call(sec, "Display"); return null; });
		assertEquals("pass1234", field("disp"));
		// clicked: the program's LOCKBL step after it reads the id of a device no longer connected (null) throws
		// on the event thread, as it does in the window
		Button provision = Fx.on(() -> (Button) ((Pane) ((Node) Fx.get(sec, "PasswordProv")).getParent().getParent())
				.getChildren().stream().filter(n -> n instanceof Button && "Provision password".equals(((Button) n).getText())).findFirst().get());
		// The provision button has no field of its own. It is found two parents above the password
		// field by its text. runLater only posts the click and returns, so the test continues to
		// out(), which waits for the job's output.
		javafx.application.Platform.runLater(provision::fire);
		assertTrue(out().contains("Password provisioned"));
		// The file is expected to hold exactly the 8 typed characters and nothing more.
		assertEquals("pass1234", Files.readString(folder.resolve("password.bin")));
		// OTP provisioning from a .c file is for the radio parts (device ids below 0x400) only
		text("otpAddress", "0x0");
		Fx.run(() -> { Fx.call(sec, "otpStartProvisionning"); return null; });
		assertTrue(out().contains("Invalid file path, only *.c is accepted."));
	}

	/**
	 * Opens the FastRom tab, waits until the database lists the target, selects it, and opens its
	 * option bytes.
	 */
	@Test @Order(7)
	void fastRom() throws Exception {
		Fx.run(() -> { ((TabPane) Fx.get(sec, "FeaturesTabs")).getSelectionModel().select((Tab) Fx.get(sec, "FastRomTab")); return null; });
		FastRomController fr = Fx.get(sec, "fastRomController");
		Fx.run(() -> { fr.checkDatabase(null); return null; });
		ComboBox<String> devices = Fx.get(fr, "deviceCbx");
		assertTrue(Fx.waitFor(() -> devices.getItems().contains("Target 0x460")));
		// Selecting the target, firing an ActionEvent on the combo box and opening the option
		// bytes run in one block.
		Fx.run(() -> { devices.getSelectionModel().select("Target 0x460"); devices.fireEvent(new ActionEvent()); fr.openOptionBytes(null); return null; });
		assertEquals("0x460", fr.getDeviceId());
		// The option-bytes tab must have content once the selected target's option bytes are
		// opened.
		assertNotNull(Fx.on(() -> ((Tab) Fx.get(sec, "FastRomOptionBytesTab")).getContent()));
	}

	/**
	 * Runs last. It checks that an empty second word of the level 2 key is refused, then sets,
	 * unlocks and disables a two-word key, reconnecting before each later step.
	 */
	@Test @Order(8)
	void rdp2KeyOfTwoWords() throws Exception {
		connect();
		Fx.run(() -> { ((ComboBox<String>) Fx.get(sec, "deviceCbx")).getSelectionModel().select("STM32U5"); return null; });
		text("PasswordRDP2First", "0xAABBCCDD");
		text("PasswordRDP2Second", "");
		fire("LockRDP2");
		assertTrue(out().contains("Your OEM2 key should not be empty"));
		text("PasswordRDP2Second", "0x01020304");
		fire("LockRDP2");
		assertTrue(out().contains("RDP2 password set"));
		connect();
		// connected: the two words typed are the key sent
		fire("UnlockRDP2");
		assertTrue(out().contains("Read protection regressed to level 0"));
		connect();
		fire("DisablePswdRDP2");
		out();
	}
}
