/*
 * Connects to the simulated device and opens the wireless coprocessor window. It reads the FUS
 * state and upgrades the firmware. It then runs six key and stack jobs, each checked for a log
 * without "Error". Finally it deletes the firmware and checks that starting the stack then fails.
 * out() gathers and clears the log and dialogs between steps.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import javafx.event.ActionEvent;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;

/** Wireless coprocessor window jobs (P28) on the simulated device 0x495 (STPROG_TARGET=wb). */
class WirelessJobsOnWbTest {
	static final Path SAMPLES = Paths.get("../stubs/device/samples").toAbsolutePath().normalize();
	/**
	 * Stored by wirelessStack() so out() can clear that window's log.
	 */
	static MainWindowController main;

	/** Log lines and dialog texts since the last call. */
	static String out() throws Exception {
		// A 1000 ms pause, longer than the other tests use, lets each job log before the output is
		// read.
		Thread.sleep(1000);
		String out = Fx.log() + Fx.dialogs;
		Fx.dialogs.clear();
		Fx.run(() -> { Fx.call(main, "clearLog", (ActionEvent) null); return null; });
		return out;
	}

	@Test
	void wirelessStack() throws Exception {
		// files chosen in an earlier session, as the program restores them from its settings
		WBWindowController.filesList.add(SAMPLES.resolve("stm32wb5x_BLE_Stack_sample_fw.bin").toString());
		WBWindowController.authKeyFiles.add(SAMPLES.resolve("auth_key.bin").toString());
		WBWindowController.userKeyFiles.add(SAMPLES.resolve("user_key.bin").toString());
		main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { Fx.call(main, "showWBWindow", (ActionEvent) null); return null; });
		WBWindowController wb = main.WBController;
		TextField state = Fx.get(wb, "fusStateField"), fus = Fx.get(wb, "fusVersionField"), stack = Fx.get(wb, "stackVersionField");
		// Discards the output from connecting and opening the window, so later checks see only job
		// output.
		out();
		Fx.run(() -> { wb.readFUSstate(null); return null; });
		assertTrue(Fx.waitFor(() -> "FUS_IDLE".equals(state.getText())));
		assertEquals("v1.2.0.0", Fx.on(fus::getText));
		// The start address field is set before calling upgradeFirmware, in the same block.
		Fx.run(() -> { ((TextField) Fx.get(wb, "startAddressField")).setText("0x080CB000"); Fx.call(wb, "upgradeFirmware", (ActionEvent) null); return null; });
		assertTrue(out().contains("Firmware upgrade success"));
		Fx.run(() -> { wb.readFUSstate(null); return null; });
		assertTrue(Fx.waitFor(() -> "v1.15.0.0".equals(stack.getText())));
		// Each job's name is the assertion message, so a failure names the job whose output
		// contained "Error".
		for (String job : new String[] {"startWirelessStack", "enableStartFus", "enableAntiRollBack", "updateAuthKey", "lockAuthKey", "writeUserKey"}) {
			Fx.run(() -> { Fx.call(wb, job, (ActionEvent) null); return null; });
			assertFalse(out().contains("Error"), job);
		}
		Fx.run(() -> { Fx.call(wb, "deleteFirmware", (ActionEvent) null); return null; });
		assertTrue(out().contains("Firmware delete success"));
		Fx.run(() -> { Fx.call(wb, "startWirelessStack", (ActionEvent) null); return null; });
		// After the delete, starting the stack must report that no wireless stack is installed.
		assertTrue(out().contains("Error: no wireless stack installed"));
	}
}
