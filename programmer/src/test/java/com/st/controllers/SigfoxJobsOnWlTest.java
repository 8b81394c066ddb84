/*
 * Connects to the simulated device and opens the credentials window. It checks the chip
 * certificate text and its copy to the system clipboard. It then provisions credentials twice,
 * first from a binary file and then from a header file. After each write it reads the flash back
 * to compare.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.ptr.PointerByReference;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.*;
import javafx.event.ActionEvent;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;

/** IoT credentials window jobs (P29) on the simulated device 0x497 (STPROG_TARGET=wl). */
class SigfoxJobsOnWlTest {
	static final Path SAMPLES = Paths.get("../stubs/device/samples").toAbsolutePath().normalize();

	/**
	 * Reads size bytes at address through the native programmer and copies them out of the
	 * returned buffer into a Java array.
	 */
	static byte[] flash(int address, int size) {
		PointerByReference data = new PointerByReference();
		com.st.api.Programmer.getInstance().ReadMemory(address, data, size);
		return data.getValue().getByteArray(0, size);
	}

	@Test
	void credentials() throws Exception {
		// The header is copied into a temporary folder, so the window is given a path to the copy,
		// not to the sample itself.
		Path dir = Files.createTempDirectory("sigfox");
		Files.copy(SAMPLES.resolve("sigfox_credential.h"), dir.resolve("sigfox_credential.h"));
		SigFoxWindowController.filesBinList.add(SAMPLES.resolve("sigfox_credential.bin").toString());
		MainWindowController main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { Fx.call(main, "showSigFoxWindow", (ActionEvent) null); return null; });
		SigFoxWindowController sf = Fx.get(main, "sigfoxController");
		// the 136 bytes at 0x1FFF3F04, 32 a line
		String cert = Fx.on(() -> sf.chipCertifContent.getText());
		assertTrue(cert.startsWith("00 00 7C 49 04 00 7C 49 "));
		// 136 bytes at 32 per line give four full lines plus one line of 8 bytes, so 5 lines.
		assertEquals(5, cert.split("\n").length);
		Fx.run(() -> { Fx.call(sf, "copyChipCertificate", (ActionEvent) null); return null; });
		assertEquals(cert, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		Fx.run(() -> { Fx.call(sf, "writeData"); return null; });
		// The 500 ms pause gives the write time to finish before the dialogs are checked.
		Thread.sleep(500);
		assertTrue(Fx.dialogs.contains("SigFox credential provisioning succeeded"));
		// The whole 48-byte binary sample must match flash at that address.
		assertArrayEquals(Files.readAllBytes(SAMPLES.resolve("sigfox_credential.bin")), flash(0x0803E500, 48));
		Fx.dialogs.clear();
		// Choosing the second config type, adding the header file and writing all run in one
		// block. Only the first 8 bytes of flash are then compared.
		Fx.run(() -> { ((ComboBox<?>) Fx.get(sf, "configTypes")).getSelectionModel().select(1); Fx.call(sf, "chooseConfigType");
			Fx.call(sf, "addFilesToList", dir.resolve("sigfox_credential.h").toString(), SigFoxWindowController.filesHeaderList, Fx.get(sf, "headerFilesList"));
			Fx.call(sf, "writeData"); return null; });
		Thread.sleep(500);
		assertTrue(Fx.dialogs.contains("SigFox credential provisioning succeeded"));
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, flash(0x0803E500, 8));
	}
}
