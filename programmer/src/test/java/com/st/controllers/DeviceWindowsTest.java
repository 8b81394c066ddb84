/*
 * Exercises the option bytes, MCU core, fault analyzer, SWV and SVD register windows of the main
 * window, connecting once through the config controller and keeping that connection across tests.
 * Each test opens its window through a handler called by name and acts on its controls inside Fx
 * blocks. It then checks the effect on the simulated device with read32 and write, polling with
 * Fx.waitFor where the window works in the background. Device state a test changes, such as
 * BOR_LEV, the fault registers or RCC, is written back afterwards so later tests start from the
 * same values.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.ob.OptionBytesWindow;
import com.st.registers.SvdModel;
import com.st.registers.SvdWindow;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;
import java.nio.file.*;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Option bytes, MCU core, fault analyzer, SWV and register viewer windows (P10, P12, P13, P27, P30), default target. */
class DeviceWindowsTest {
	static final Programmer prog = Programmer.getInstance();
	static MainWindowController main;

	@BeforeAll
	static void connect() throws Exception {
		main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		// Connects only when the main window is not already connected, so an existing connection
		// is reused.
		if (!Fx.on(() -> config.isConnected)) {
			Fx.run(() -> { config.connect(); return null; });
			assertTrue(Fx.waitFor(() -> config.isConnected));
		}
	}

	static void show(String window) throws Exception {
		// Calls the named show handler of the main window with a null event.
		Fx.run(() -> Fx.call(main, window, (ActionEvent) null));
	}

	/**
	 * The ReadMemory status is ignored, and the first four bytes of the returned buffer are read
	 * as an int in native byte order.
	 */
	static int read32(int address) {
		PointerByReference data = new PointerByReference();
		prog.ReadMemory(address, data, 4);
		return data.getValue().getInt(0);
	}

	/**
	 * Copies the bytes into a native Memory block of the same length and writes it at the address,
	 * ignoring the status.
	 */
	static void write(int address, byte... bytes) {
		Memory m = new Memory(bytes.length);
		m.write(0, bytes, 0, bytes.length);
		prog.WriteMemory(address, m, bytes.length);
	}

	@Test
	void optionBytesExportedEditedImportedAndApplied(@TempDir Path dir) throws Exception {
		show("showOptionBytesWindow");
		assertTrue(Fx.waitFor(() -> main.optionBytes != null));
		OptionBytesWindow ob = main.optionBytes;
		Path json = dir.resolve("ob.json");
		// A round trip through the export file. The regex rewrites the first BOR_LEV value to 2,
		// the import loads it into the window, and programming should set bits 8 to 10 of the word
		// at 0x40022020 to 2. The field is set back to 0 at the end.
		Fx.run(() -> { ob.exportCurrentMcuObHandler(json.toString()); return null; });
		Files.writeString(json, Files.readString(json).replaceFirst("\"BOR_LEV\" : \\d+", "\"BOR_LEV\" : 2"));
		Fx.run(() -> { ob.importCurrentMcuObHandler(json.toString()); return null; });
		Fx.run(() -> Fx.call(ob, "programOptionBytes"));
		assertTrue(Fx.waitFor(() -> ((read32(0x40022020) >> 8) & 7) == 2));
		assertTrue(Fx.log().contains("BOR_LEV=2"));
		assertEquals(0, prog.WriteOptionBytes("-ob BOR_LEV=0"));
	}

	@Test
	void optionBytesTakenFromProjectSettings() throws Exception {
		show("showOptionBytesWindow");
		assertTrue(Fx.waitFor(() -> main.optionBytes != null));
		OptionBytesWindow ob = main.optionBytes;
		ConfigController config = Fx.get(main, "configController");
		// The settings are taken from the window itself with only BOR_LEV changed to 3. The
		// project device ID is set to the connected device's ID alongside them.
		java.util.Map<String, String> settings = Fx.on(ob::getOptionBytesSettings); // as the project export keeps them
		settings.put("BOR_LEV", "3");
		MainWindowController.optionBytesSetting = settings;
		MainWindowController.projectSettingsDeviceID = Fx.on(config::getDeviceID);
		try {
			Fx.run(() -> { ob.setOptionBytesSettings(); return Fx.call(ob, "programOptionBytes"); });
			assertTrue(Fx.waitFor(() -> ((read32(0x40022020) >> 8) & 7) == 3));
		} finally {
			MainWindowController.optionBytesSetting = null;
			assertEquals(0, prog.WriteOptionBytes("-ob BOR_LEV=0"));
		}
	}

	@Test
	void coreRegisterWrittenSteppedAndRejected() throws Exception {
		show("showMCUCoreWindow");
		MCUCoreWindowController core = main.MCUCoreController;
		TextField r0 = Fx.get(core, "R0"), pc = Fx.get(core, "PC");
		// Halts the core, writes 0x1234 to R0 and 0x08000100 to PC, then steps once. The PC field
		// then reads 0x8000102, two bytes on and shown without the leading zero, hence the
		// case-insensitive compare.
		Fx.run(() -> {
			core.Halt();
			r0.setText("0x1234");
			core.WriteR0(null);
			pc.setText("0x08000100");
			core.WritePC(null);
			core.Step();
			return null;
		});
		assertTrue(Fx.waitFor(() -> pc.getText().equalsIgnoreCase("0x8000102")));
		assertEquals("0x1234", Fx.on(r0::getText));
		// Dialogs are cleared first so the check sees only the one raised for the value with a
		// trailing Z, which also makes WriteR0 return false.
		Fx.dialogs.clear();
		assertFalse(Fx.on(() -> { r0.setText("0x12345678Z"); return core.WriteR0(null); }));
		assertTrue(Fx.dialogs.contains("Invalid value"));
	}

	@Test
	void faultAnalyzedAndCleared() throws Exception {
		// Bytes go lowest address first, so CFSR becomes 0x02000000 (bit 25) and HFSR becomes
		// 0x40000000 (bit 30). The finally block zeroes both so later tests see no fault.
		write(0xE000ED28, (byte) 0, (byte) 0, (byte) 0, (byte) 0x02); // CFSR: DIVBYZERO
		write(0xE000ED2C, (byte) 0, (byte) 0, (byte) 0, (byte) 0x40); // HFSR: FORCED
		try {
			Fx.run(() -> { main.showFaultAnalyzerWindow(null); main.FaultAnalyzerController.HardFaultAnalyzer(); return null; });
			FaultAnalyzerWindowController fault = main.FaultAnalyzerController;
			Label state = Fx.get(fault, "faultState"), div = Fx.get(fault, "DIVBYZERO"), forced = Fx.get(fault, "FORCED");
			Label undef = Fx.get(fault, "UNDEFINSTR");
			assertEquals(" Hard Fault detected ", Fx.on(state::getText));
			// Set fault bits are styled red and UNDEFINSTR is not; clearWindow then restores the
			// no-fault text.
			assertTrue(Fx.on(div::getStyle).contains("red") && Fx.on(forced::getStyle).contains("red"));
			assertFalse(Fx.on(undef::getStyle).contains("red"));
			Fx.run(() -> { fault.clearWindow(); return null; });
			assertEquals(" No Hard Fault detected ", Fx.on(state::getText));
		} finally {
			write(0xE000ED28, new byte[4]);
			write(0xE000ED2C, new byte[4]);
		}
	}

	@Test
	void faultBitsOfOneGroupMakeAHardFault() throws Exception {
		Fx.run(() -> { main.showFaultAnalyzerWindow(null); return null; });
		FaultAnalyzerWindowController fa = main.FaultAnalyzerController;
		// Sets only the IBUSERR bit in a single faultBits entry. After old state is cleared,
		// highlighting it marks a bus fault but not a memory fault and still reports a hard fault.
		IProgrammer.faultBits bits = new IProgrammer.faultBits();
		bits.isIBUSERR = 1;
		Fx.run(() -> { fa.clearWindow(); fa.highlightFaultBits(new IProgrammer.faultBits[] { bits }); return null; });
		assertTrue(Fx.<Boolean>get(fa, "isBusFault"));
		assertFalse(Fx.<Boolean>get(fa, "isMemFault"));
		assertEquals(" Hard Fault detected ", Fx.on(() -> ((Label) Fx.get(fa, "faultState")).getText()));
	}

	@Test
	void swvPrintfTextReceivedAndLogged(@TempDir Path dir) throws Exception {
		show("showSWVWindow");
		SWVWindowController swv = main.SWVController;
		TextField clock = Fx.get(swv, "clockField");
		ComboBox<String> log = Fx.get(swv, "selectLogFile");
		Path file = dir.resolve("swv.log");
		// Enters 16 as the clock value and selects a log file before starting reception. Text
		// written to ITM port 0 at 0xE0000000 must show in the trace area. After stop and clear
		// the area is empty while the log file still holds the text.
		Fx.run(() -> {
			clock.setText("16");
			log.getItems().add(file.toString());
			log.getSelectionModel().select(file.toString());
			swv.startReception(null);
			return null;
		});
		write(0xE0000000, "Hi!\n".getBytes());
		assertTrue(Fx.waitFor(() -> swv.traceArea.getText().contains("Hi!")));
		Fx.run(() -> { swv.stopReception(null); swv.clearOutput(null); return null; });
		assertEquals("", Fx.on(swv.traceArea::getText));
		assertEquals("Hi!\n", Files.readString(file));
	}

	@Test
	void registerFieldAppliedAndDeviceSaved(@TempDir Path dir) throws Exception {
		Utility.cubeProgrammerBinPath = "."; // the module folder holds SVD/
		show("showSvdWindow");
		SvdWindow svd = main.svdWindow;
		ComboBox<String> periphs = Fx.get(svd, "periphs");
		assertTrue(Fx.waitFor(() -> periphs.getItems().contains("RCC"))); // the SVD file is read in the background
		Fx.run(() -> { periphs.getSelectionModel().select("RCC"); return null; });
		TreeTableView<SvdModel> tree = Fx.get(svd, "tree");
		// Expands CR and commits 1 to the value column of rows 2 and 3. Only HSEON at bit 16 is
		// taken, so after writeSvdRegisters the register at 0x40021000 reads 0x10000 and the saved
		// dump shows HSEON as 0x1. The register is zeroed at the end.
		Fx.run(() -> {
			tree.getRoot().getChildren().get(0).setExpanded(true); // CR: HSION, HSIRDY, HSEON
			TreeTableColumn<SvdModel, String> value = (TreeTableColumn<SvdModel, String>) tree.getColumns().get(1);
			for (int row = 2; row <= 3; row++) // HSIRDY, a read-only field of the read-write CR, is refused
				Event.fireEvent(value, new TreeTableColumn.CellEditEvent<>(tree, new TreeTablePosition<>(tree, row, value),
						TreeTableColumn.editCommitEvent(), "1"));
			Fx.call(svd, "writeSvdRegisters");
			return null;
		});
		assertTrue(Fx.waitFor(() -> read32(0x40021000) == 0x10000));
		Path all = dir.resolve("device.log");
		com.st.registers.SvdAdapter.saveDeviceToFile(all.toString());
		assertTrue(Files.readString(all).contains("HSEON                [16:16] : 0x1"));
		write(0x40021000, new byte[4]);
	}

	/** Makes the option bytes window again, as a new connection does. */
	static OptionBytesWindow newOptionBytesWindow() throws Exception {
		ConfigController config = Fx.get(main, "configController");
		return Fx.on(() -> {
			main.optionBytes = new OptionBytesWindow(config, main, "", new java.util.ArrayList<>());
			main.optionBytesTabsController.manualRefreshOptionBytesTab();
			return main.optionBytes;
		});
	}

	@Test
	void optionBytesImportedInTheCompactView(@TempDir Path dir) throws Exception {
		show("showOptionBytesWindow");
		assertTrue(Fx.waitFor(() -> main.optionBytesTabsController != null));
		// The flag is set before the window is rebuilt, and the finally block rebuilds it again
		// after clearing the flag, so each window matches the current view.
		main.isOptionBytesCompactView = true;
		try {
			OptionBytesWindow ob = newOptionBytesWindow();
			Path json = dir.resolve("ob.json");
			Fx.run(() -> { ob.exportCurrentMcuObHandler(json.toString()); return null; });
			Files.writeString(json, Files.readString(json).replaceFirst("\"BOR_LEV\" : \\d+", "\"BOR_LEV\" : 2"));
			Fx.run(() -> { ob.importCurrentMcuObHandler(json.toString()); return null; });
			Fx.run(() -> Fx.call(ob, "programOptionBytes"));
			assertTrue(Fx.waitFor(() -> ((read32(0x40022020) >> 8) & 7) == 2));
		} finally {
			main.isOptionBytesCompactView = false;
			newOptionBytesWindow();
			assertEquals(0, prog.WriteOptionBytes("-ob BOR_LEV=0"));
		}
	}

	@Test
	void swvTraceShownInPagesOf300Lines(@TempDir Path dir) throws Exception {
		show("showSWVWindow");
		SWVWindowController swv = main.SWVController;
		ComboBox<String> log = Fx.get(swv, "selectLogFile");
		Path file = dir.resolve("swv.log");
		Fx.run(() -> {
			((TextField) Fx.get(swv, "clockField")).setText("16");
			log.getItems().add(file.toString());
			log.getSelectionModel().select(file.toString());
			swv.startReception(null);
			return null;
		});
		for (int i = 1; i <= 1000; i++) { // lines 001 to 999, then 000: 4 bytes, one write to ITM port 0 each
			write(0xE0000000, String.format("%03d\n", i % 1000).getBytes());
			if (i % 100 == 0)
				Thread.sleep(400);
		}
		// With pages of 300 lines, 001 to 300, 301 to 600 and 601 to 900 are full pages, and 901
		// to 000 came since, so the area starts at 601. Scrolling to the top brings back 301 to
		// 600 above it, so it then starts at 301 with the same end.
		assertTrue(Fx.waitFor(() -> swv.traceArea.getText().endsWith("999\n000\n")));
		// the area keeps the last page and the lines since; the older pages are set aside
		assertTrue(Fx.on(swv.traceArea::getText).startsWith("601\n"));
		// scrolled to the top, the page before is shown above them
		Fx.run(() -> { swv.traceArea.scrollYBy(-1e9); return null; });
		assertTrue(Fx.waitFor(() -> swv.traceArea.getText().startsWith("301\n") && swv.traceArea.getText().endsWith("999\n000\n")));
		Fx.run(() -> { swv.stopReception(null); swv.clearOutput(null); return null; });
	}
}
