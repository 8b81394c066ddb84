/*
 * Connects to the simulated MPU device, with the flash layout prompt marked as already done, and
 * opens the security window. It checks the SSP tab, the HSM counter and the product ID. It then
 * installs the SSP image once with a license and once with the HSM. A further HSM refresh checks
 * that the counter went from "10" to "9".
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import javafx.event.ActionEvent;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;

/** SSP tab jobs (P19) on the simulated device 0x500 (STPROG_TARGET=mpu). */
class SspJobsOnMpuTest {
	static final Path SAMPLES = Paths.get("../stubs/device/samples").toAbsolutePath().normalize();

	@Test
	void ssp() throws Exception {
		// files chosen in an earlier session, as the program restores them from its settings
		SecurityWindowController.sspFilesList.add(SAMPLES.resolve("sample.ssp").toString());
		SecurityWindowController.sspLicenseFilesList.add(SAMPLES.resolve("license.bin").toString());
		SecurityWindowController.tfaFilesList.add(SAMPLES.resolve("tfa.stm32").toString());
		MainWindowController main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		// the flash layout file asked for at connection is not needed here (as when that dialog is cancelled)
		java.lang.reflect.Field asked = com.st.edition.EditionWindow.class.getDeclaredField("openLastTsvDirectlyAlreadyDone");
		asked.setAccessible(true);
		asked.set(com.st.edition.EditionWindow.getInstance(), true);
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { main.showSecurityWindow(null); return null; });
		SecurityWindowController sec = Fx.get(main, "securityController");
		assertFalse(Fx.on(() -> ((Tab) Fx.get(sec, "SSP")).isDisabled()));
		Fx.run(() -> { Fx.call(sec, "refreshSspHSM", (ActionEvent) null); return null; });
		// Row 1 of the HSM table holds the counter, read as "10" before any install.
		assertEquals("10", Fx.on(() -> ((TableView<SecurityWindowController.HsmModel>) Fx.get(sec, "sspHsmInfo")).getItems().get(1).getInfo()));
		Fx.run(() -> { Fx.call(sec, "getMpuProductID", (ActionEvent) null); return null; });
		javafx.scene.text.Text pid = Fx.get(sec, "sspProductId");
		// The product ID text is waited for, not read once, because it is set after the handler
		// returns.
		assertTrue(Fx.waitFor(() -> "05000000".equals(pid.getText())));
		Fx.run(() -> { ((RadioButton) Fx.get(sec, "sspWithLicense")).fire(); ((ButtonBase) Fx.get(sec, "startSspProgramming")).fire(); return null; });
		Thread.sleep(1000);
		assertTrue(Fx.log().contains("SSP image installed"));
		// The confirmation dialog text is checked along with the log line to show the license run
		// asked for confirmation.
		assertTrue(Fx.dialogs.contains("Start SSP...\nDo you confirm ?"));
		// The log is cleared before the HSM run, so the next "SSP image installed" check can only
		// match the second install.
		Fx.run(() -> { Fx.call(main, "clearLog", (ActionEvent) null); ((RadioButton) Fx.get(sec, "sspWithHsm")).fire();
			((ButtonBase) Fx.get(sec, "startSspProgramming")).fire(); return null; });
		Thread.sleep(1000);
		assertTrue(Fx.log().contains("SSP image installed"));
		Fx.run(() -> { Fx.call(sec, "refreshSspHSM", (ActionEvent) null); return null; });
		// After one HSM-based install, the counter in row 1 drops from "10" to "9".
		assertEquals("9", Fx.on(() -> ((TableView<SecurityWindowController.HsmModel>) Fx.get(sec, "sspHsmInfo")).getItems().get(1).getInfo()));
	}
}
