/*
 * Selects interface index 2 (UART), connects, opens the security window and checks that the
 * provisioning tab is enabled. It then provisions OTP from a sample .c file at 0x10001000 and
 * expects "Operation done" in the log one second later.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import javafx.event.ActionEvent;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;

/** OTP provisioning from a .c file (P22) on a simulated radio part 0x03B over UART (STPROG_TARGET=bluenrg). */
class OtpProvisioningOnBlueNrgTest {
	@Test
	void otpProvisioning() throws Exception {
		MainWindowController main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		Fx.run(() -> { ((ComboBox<?>) Fx.get(config, "targetInterface")).getSelectionModel().select(2); return null; });  // UART
		// The pause lets the interface change take effect before connecting.
		Thread.sleep(500);
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { main.showSecurityWindow(null); return null; });
		SecurityWindowController sec = Fx.get(main, "securityController");
		assertFalse(Fx.on(() -> ((Tab) Fx.get(sec, "OBKeyProv")).isDisabled()));
		// Clearing the log first means the final check sees only this run's output.
		Fx.run(() -> { Fx.call(main, "clearLog", (ActionEvent) null); return null; });
		// Resolved against the working directory, then made absolute.
		String file = Paths.get("../stubs/device/samples/otp_data.c").toAbsolutePath().normalize().toString();
		Fx.run(() -> { ComboBox<String> c = Fx.get(sec, "otpPathCombobox"); c.getItems().add(file); c.getSelectionModel().select(file);
			((TextField) Fx.get(sec, "otpAddress")).setText("0x10001000"); Fx.call(sec, "otpStartProvisionning"); return null; });
		Thread.sleep(1000);
		assertTrue(Fx.log().contains("Operation done"));
	}
}
