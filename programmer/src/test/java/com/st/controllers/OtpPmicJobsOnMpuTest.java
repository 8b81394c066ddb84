/*
 * Connects once through Fx, connecting only when the session is not already up, and marks the
 * layout file prompt as done so the connection does not wait on it. Each test opens the OTP or
 * PMIC window through a private show handler, changes values as a user would, and polls until the
 * tables show what the device holds.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.st.api.Programmer;
import com.st.controllers.PMIC.PmicWindowController;
import com.st.models.OtpRegister;
import com.st.models.PmicRegister;
import com.sun.jna.ptr.PointerByReference;
import java.nio.file.*;
import javafx.event.ActionEvent;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** OTP and PMIC NVM windows (P25, P26) on the simulated device 0x500 (STPROG_TARGET=mpu). */
class OtpPmicJobsOnMpuTest {
	static MainWindowController main;

	@BeforeAll
	static void connect() throws Exception {
		main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		// the flash layout file asked for at connection is not needed here (as when the user cancels that dialog)
		java.lang.reflect.Field asked = com.st.edition.EditionWindow.class.getDeclaredField("openLastTsvDirectlyAlreadyDone");
		asked.setAccessible(true);
		asked.set(com.st.edition.EditionWindow.getInstance(), true);
		if (!Fx.on(() -> config.isConnected)) {
			Fx.run(() -> { config.connect(); return null; });
			assertTrue(Fx.waitFor(() -> config.isConnected));
		}
	}

	@Test
	void otpWordsDownloadedFromAFileAndLocked(@TempDir Path dir) throws Exception {
		Fx.run(() -> Fx.call(main, "showOTPWindow", (ActionEvent) null));
		// The window's controller is read from the public OTPController field once the show
		// handler has run.
		OtpWindowController otp = main.OTPController;
		TextField file = Fx.get(otp, "oFileField");
		// the download pane's content joins the scene at the next layout pulse, before a user can reach it
		assertTrue(Fx.waitFor(() -> file.getScene() != null));
		Path words = dir.resolve("words.bin");
		// Two 32-bit words, 0x11111111 and 0x22222222; with start word 9 they go to words 9 and
		// 10.
		Files.write(words, new byte[] { 0x11, 0x11, 0x11, 0x11, 0x22, 0x22, 0x22, 0x22 });
		Fx.run(() -> {
			file.setText(words.toString());
			((TextField) Fx.get(otp, "oStartWordID")).setText("9");
			((CheckBox) Fx.get(otp, "oLockCheckBox")).fire();
			return Fx.call(otp, "ExecuteFileDownload", (ActionEvent) null);
		});
		TreeTableView<OtpRegister> table = Fx.get(otp, "otpPartitionTable");
		// Child i of the root holds OTP word i.
		assertEquals("0x11111111", Fx.on(() -> table.getRoot().getChildren().get(9).getValue().getOtpValue()));
		assertEquals("0x22222222", Fx.on(() -> table.getRoot().getChildren().get(10).getValue().getOtpValue()));
		assertTrue(Fx.log().contains("OTP programming done"));
	}

	@Test
	void pmicRegisterAppliedAndDecoded() throws Exception {
		Fx.run(() -> Fx.call(main, "showPMICWindow", (ActionEvent) null));
		PmicWindowController pmic = main.PMICController;
		TreeTableView<PmicRegister> table = Fx.get(pmic, "pmicPartitionTable");
		assertEquals(8, Fx.on(() -> table.getRoot().getChildren().size())); // ./PMIC_Data_Base/STPMIC1.json
		Fx.run(() -> {
			// Changes the first register's value in the model, then applies the change to the
			// device.
			table.getRoot().getChildren().get(0).getValue().setPmicValue("0x39"); // MAIN_CTRL
			pmic.PmicWriteApply();
			return null;
		});
		PointerByReference data = new PointerByReference();
		// Reads the first 16 bytes back from the device and polls until the call returns 0 and
		// byte 8 holds 0x39.
		assertTrue(Fx.waitFor(() -> Programmer.getInstance().ReadPmicPartition(data, 16) == 0
				&& data.getValue().getByte(8) == 0x39));
		// the fields of a register are decoded from the value read back (AUTO_TURN_ON: bit 0)
		assertTrue(Fx.waitFor(() -> "0x1".equals(table.getRoot().getChildren().get(0).getChildren().get(0).getValue().getPmicValue())));
	}

	@Test
	void otpWordEditedTwiceIsWrittenOnce() throws Exception {
		Fx.run(() -> Fx.call(main, "showOTPWindow", (ActionEvent) null));
		OtpWindowController otp = main.OTPController;
		TreeTableView<OtpRegister> table = Fx.get(otp, "otpPartitionTable");
		TreeTableColumn<OtpRegister, String> value = Fx.get(otp, "valueCol");
		// Waits until the table has loaded word 3 and shows it as zero.
		assertTrue(Fx.waitFor(() -> table.getRoot() != null && table.getRoot().getChildren().size() > 3
				&& "0x00000000".equals(table.getRoot().getChildren().get(3).getValue().getOtpValue())));
		for (String typed : new String[] { "5", "3" }) // decimal values, the second replaces the first
			Fx.run(() -> {
				// Starts an edit on row 3, then finds that row's value cell among the table's
				// cells to reach its TextField editor.
				table.edit(3, value);
				TreeTableCell<?, ?> cell = (TreeTableCell<?, ?>) table.lookupAll(".tree-table-cell").stream()
						.filter(n -> ((TreeTableCell<?, ?>) n).getTableColumn() == value && ((TreeTableCell<?, ?>) n).getIndex() == 3)
						.findFirst().get();
				TextField text = (TextField) cell.getGraphic();
				text.setText(typed);
				// Pressing Enter commits the typed value as the cell editor expects.
				text.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
						javafx.scene.input.KeyCode.ENTER, false, false, false, false));
				return null;
			});
		Fx.run(() -> { otp.OtpWriteApply(); return null; });
		assertTrue(Fx.waitFor(() -> !"0x00000000".equals(table.getRoot().getChildren().get(3).getValue().getOtpValue())));
		// Only the last commit is written: 3 gives 0x00000003.
		assertEquals("0x00000003", Fx.on(() -> table.getRoot().getChildren().get(3).getValue().getOtpValue()));
	}
}
