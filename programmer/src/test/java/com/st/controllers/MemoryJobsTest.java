/*
 * Tests run in a fixed order against one connected session and one device memory, and each test
 * relies on the state the earlier ones leave behind. connect writes three temporary files,
 * connects only when needed and mass-erases the flash. Each test then fires controls or calls
 * private handlers through Fx and checks the text gathered by take. take clears both the log and
 * the dialog list, so each check sees only new output. Grid rows are compared as "address zero
 * four" strings built by row.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.st.edition.EditionWindow;
import com.st.edition.Grid32;
import com.st.edition.GridModel32;
import com.st.models.Sector;
import java.nio.file.Files;
import java.nio.file.Path;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.*;
import org.junit.jupiter.api.*;

/** Memory, file, programming and erase jobs run through the main window against the device stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class MemoryJobsTest {
	/**
	 * Static so that every ordered test shares the controllers and the temporary directory.
	 */
	static MainWindowController main;
	static ConfigController config;
	static Path dir;

	@BeforeAll
	static void connect() throws Exception {
		// An assumption that fails in @BeforeAll marks every test of the class as skipped, not
		// failed.
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (Xvfb)");
		dir = Files.createTempDirectory("jobs");
		// Bytes 1 to 8 read as little-endian words give 04030201 and 08070605, the values fileTabs
		// expects at address 0.
		Files.write(dir.resolve("a.bin"), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		// fileTabs and programming expect this file's data at 0x08000400 as the single word
		// 44332211.
		Files.writeString(dir.resolve("b.hex"), ":020000040800F2\n:04040000112233444E\n:00000001FF\n");
		// A header line and one partition row; opening this file logs "Number of partitions: 1".
		Files.writeString(dir.resolve("c.tsv"), "#Opt\tId\tName\tType\tIP\tOffset\tBinary\n-\t0x01\tfsbl1\tBinary\tnone\t0x0\tfsbl.stm32\n");
		main = Fx.main();
		config = Fx.get(main, "configController");
		// Another test class may already have connected through the shared Fx.main, so connection
		// happens only when it is missing.
		if (!Fx.on(() -> config.isConnected)) {
			Fx.run(() -> { config.connect(); return null; });
			assertTrue(Fx.waitFor(() -> config.isConnected));
		}
		// Starting from erased flash makes unwritten words read as FFFFFFFF in the grid checks.
		Fx.run(() -> { main.massErase(false); return null; });
		expect("Mass erase successfully achieved");
	}

	/** The log and dialog texts since the last call, once they hold the expected text (or after a while). */
	static String take(String expected) throws Exception {
		// Polls both texts up to 50 times, 200 ms apart, about 10 seconds. On timeout it still
		// returns, so the caller's assertion reports the whole output.
		for (int i = 0; i < 50 && !(Fx.log() + Fx.dialogs).contains(expected); i++)
			Thread.sleep(200);
		return take();
	}

	static void expect(String text) throws Exception {
		String out = take(text);
		// The output is used as the failure message, so a failed check shows everything that was
		// logged.
		assertTrue(out.contains(text), out);
	}

	static String take() throws Exception {
		// The fixed pause lets late log lines arrive, and lets dialogs be answered every 150 ms,
		// before the snapshot is taken and cleared.
		Thread.sleep(1200);
		String s = Fx.log() + "\n" + Fx.dialogs;
		Fx.dialogs.clear();
		// The cast makes null a single argument rather than the varargs array itself, so call
		// finds the one-parameter clearLog.
		Fx.run(() -> Fx.call(main, "clearLog", (ActionEvent) null));
		return s;
	}

	static void show(String window) throws Exception {
		Fx.run(() -> Fx.call(main, window, (ActionEvent) null));
	}

	/** Ticks or unticks a check box as a click would. */
	static void tick(CheckBox box, boolean on) {
		// fire toggles the box and runs its action handler, unlike setSelected; the guard leaves
		// the box in the requested state either way.
		if (box.isSelected() != on)
			box.fire();
	}

	static EditionController edit() { return EditionWindow.getInstance().editControl; }

	static String row(Grid32 g, int i) throws Exception {
		// The zero and four fields are the first two data cells of the row; a cell that holds no
		// data prints as null.
		return Fx.on(() -> { GridModel32 m = g.getItems().get(i); return m.getAddress() + " " + Fx.<Object>get(m, "zero") + " " + Fx.<Object>get(m, "four"); });
	}

	static String read(String address, String size) throws Exception {
		EditionController e = edit();
		// Fills the address and size fields, then invokes the Read handler as the button would.
		Fx.run(() -> { e.addressField.getEditor().setText(address); e.sizeField.setText(size); return Fx.call(e, "readData", (ActionEvent) null); });
		// The fixed wait gives the read time to refill the grid before row 0 is taken.
		Thread.sleep(800);
		return row(Fx.get(e, "grid"), 0);
	}

	@Test @Order(1)
	void memoryGrid() throws Exception {
		show("showMemoryEditionTab");
		assertEquals("0x08000100 FFFFFFFF FFFFFFFF", read("0x08000100", "0x40"));
		Grid32 g = Fx.get(edit(), "grid");
		// Sixteen bytes per row, so 0x40 bytes give 0x40 / 16 = 4 rows.
		assertEquals(4, (int) Fx.on(() -> g.getItems().size()));
		assertEquals("0x08000000 FFFFFFFF FFFFFFFF", read("134217728", "16"));     // decimal address and size
		read("", "");      // empty fields: flash start, 0x400 bytes
		assertEquals("0x08000000 0x400", Fx.on(() -> edit().addressField.getEditor().getText() + " " + edit().sizeField.getText()));
		Grid32 g2 = Fx.get(edit(), "grid");
		// The private zeroCol column receives the edit-commit events below.
		TableColumn<GridModel32, String> zero = Fx.get(g2, "zeroCol");
		for (String v : new String[] {"CAFEBABE", "XYZ"})
			Fx.run(() -> { Event.fireEvent(zero, new TableColumn.CellEditEvent<>(g2, new TablePosition<>(g2, 1, zero), TableColumn.editCommitEvent(), v)); return null; });
		assertEquals("0x08000010 CAFEBABE FFFFFFFF", read("0x08000010", "0x10"));
		// Two searches in a row; the log gathered at the end has to report "1 data matching".
		Fx.run(() -> { edit().findField.setText("0xCAFEBABE"); Fx.call(edit(), "findData", (ActionEvent) null);
			edit().findField.setText("0xCAFE"); return Fx.call(edit(), "findData", (ActionEvent) null); });
		String[] widths = new String[2];
		// Selects width index 0 and then index 1 and reads the first cell of row 0, which is
		// 0x08000010 after the last read. The expected values are BE, the low byte of CAFEBABE,
		// and BABE, its low half-word.
		for (int w = 0; w < 2; w++) {
			int width = w;
			Fx.run(() -> { edit().dataWidth.getSelectionModel().select(width); return null; });
			Thread.sleep(800);
			widths[w] = Fx.on(() -> String.valueOf(Fx.<Object>get(((Grid32) Fx.get(edit(), "grid")).getItems().get(0), "zero")));
		}
		assertEquals("BE BABE", widths[0] + " " + widths[1]);
		// Index 2 gives the 32-bit width, which the log confirms at the end; live update then
		// keeps the shown memory refreshed.
		Fx.run(() -> { edit().dataWidth.getSelectionModel().select(2); main.live.setSelected(true); main.liveUpdate(null); return null; });
		com.sun.jna.Memory m = new com.sun.jna.Memory(4);
		m.setInt(0, 0x11223344);
		// Writes through the API directly, bypassing the window. 0x08000014 is the second word of
		// row 0x08000010, so column four has to change to 11223344 without a new read.
		com.st.api.Programmer.getInstance().WriteMemory(0x08000014, m, 4);
		Thread.sleep(2500);
		assertEquals("0x08000010 CAFEBABE 11223344", row(Fx.get(edit(), "grid"), 0));
		// Turning live update off stops later tests' grids from being refreshed under them.
		Fx.run(() -> { main.live.setSelected(false); return null; });
		String out = take();
		assertTrue(out.contains("8 hexadecimal digits at most"), out);
		assertTrue(out.contains("1 data matching"), out);
		assertTrue(out.contains("Data width = 32-bit"), out);
	}

	@Test @Order(2)
	void fileTabs() throws Exception {
		EditionWindow w = EditionWindow.getInstance();
		Tab[] tabs = new Tab[3];
		String[] names = {"a.bin", "b.hex", "c.tsv"};
		// Opens one tab per file and pauses after each so its content can load.
		for (int i = 0; i < 3; i++) {
			tabs[i] = new Tab(names[i]);
			Tab t = tabs[i];
			String f = dir.resolve(names[i]).toString();
			Fx.run(() -> { w.addFileTab(t, f); return null; });
			Thread.sleep(700);
		}
		assertEquals("0x00000000 04030201 08070605", row((Grid32) tabs[0].getContent().lookup(".table-view"), 0));
		// The hex file holds only one word of data, so column four prints null.
		assertEquals("0x08000400 44332211 null", row((Grid32) tabs[1].getContent().lookup(".table-view"), 0));
		String opened = take();
		assertTrue(opened.contains("Number of partitions: 1"), opened);
		// The split button with id read; its item at index 2 runs the verification.
		SplitMenuButton bin = (SplitMenuButton) tabs[0].getContent().lookup("#read");
		Fx.run(() -> { bin.getItems().get(2).fire(); return null; });      // verify before download
		// The flash is still erased, so verification fails at the first address.
		expect("verification failed at 0x08000000");
		Fx.run(() -> { bin.fire(); return null; });                         // download at 0x08000000
		Thread.sleep(800);
		Fx.run(() -> { bin.getItems().get(2).fire(); return null; });
		expect("Download verified successfully");
		java.lang.reflect.Field selected = MainWindowController.class.getDeclaredField("sSelectedFile");
		selected.setAccessible(true);
		// Sets the private selected-file path to a.bin, as a file choice would.
		selected.set(main, dir.resolve("a.bin").toString());
		Fx.run(() -> { w.addCompareDeviceFileTab(new Tab("Comparison Device memory Vs a.bin"), dir.resolve("a.bin").toString(), main, config); return null; });
		// a.bin was just downloaded at 0x08000000, so the device and the file agree.
		expect("No different data found");
		Fx.run(() -> { w.addCompareTwoFilesTab(new Tab("Comparing a.bin and b.hex"), dir.resolve("a.bin").toString(), dir.resolve("b.hex").toString(), main, config); return null; });
		expect("different data found");
		// Removes every added tab that has text, keeps the main memory tab, and selects tab 0 so
		// that later reads fill the device grid.
		Fx.run(() -> { w.tabs.getTabs().removeIf(t -> t != w.mainMemoryTab && t.getText() != null); w.tabs.getSelectionModel().select(0); return null; });
	}

	@Test @Order(3)
	void programming() throws Exception {
		show("showProgrammingWindow");
		ProgrammingWindowController p = Fx.get(main, "progController");
		ComboBox<String> file = Fx.get(p, "selectFile");
		// First run: a.bin at 0x08000200 with verify, checksum and reset ticked and skip unticked.
		Fx.run(() -> { file.getItems().setAll(dir.resolve("a.bin").toString(), dir.resolve("b.hex").toString()); file.getSelectionModel().select(0);
			p.addressField.setText("0x08000200"); tick(p.verifyProgramming, true); tick(p.checksumProgramming, true); tick(p.reset, true); tick(p.skip, false);
			p.verifyProgrammingcheck = 1; // the window keeps its own flag, toggled by the box's action (settings loads set only the box)
			return Fx.call(p, "programFile", (ActionEvent) null); });
		String out = take("Core running");
		assertTrue(out.contains("Download verified successfully") && out.contains("Checksum of 0x08000000..0x0801FFFF") && out.contains("Core running"), out);
		// Second run: b.hex with every option off and skip ticked.
		Fx.run(() -> { tick(p.verifyProgramming, false); tick(p.checksumProgramming, false); tick(p.reset, false); tick(p.skip, true); file.getSelectionModel().select(1); p.verifyProgrammingcheck = 0;
			return Fx.call(p, "programFile", (ActionEvent) null); });
		expect("File download complete");
		// With the address field empty, programming stops with an error.
		Fx.run(() -> { file.getSelectionModel().select(0); p.addressField.setText(""); return Fx.call(p, "programFile", (ActionEvent) null); });
		expect("Address field is empty");
		// With no file selected, both manual and automatic programming report an empty file path.
		Fx.run(() -> { file.getSelectionModel().clearSelection(); return Fx.call(p, "programFile", (ActionEvent) null); });
		expect("Empty file path");
		// isAutoMode is the window's own flag; it is set here as the automatic-mode control would
		// set it.
		Fx.run(() -> { tick(p.programmingOptionEnable, true); p.isAutoMode = true; return Fx.call(p, "autoMode", (ActionEvent) null); });
		expect("Empty file path");
		Fx.run(() -> { tick(p.skip, false); return null; });
		show("showMemoryEditionTab");
		// the first device read after files were opened takes the last opened file's size (4 bytes here)
		assertEquals("0x08000400 44332211 null", read("0x08000400", "0x10"));
		// a.bin's bytes from the first run are still at 0x08000200.
		assertEquals("0x08000200 04030201 08070605", read("0x08000200", "0x10"));
	}

	@Test @Order(4)
	void eraseSectors() throws Exception {
		show("showProgrammingWindow");
		ProgrammingWindowController p = Fx.get(main, "progController");
		TableColumn<Sector, CheckBox> col = Fx.get(p, "selectCol");
		Fx.run(() -> {      // ticks sectors 0 and 2 (2 KB pages) in the storage layout table
			for (int i : new int[] {0, 2})
				col.getCellValueFactory().call(new TableColumn.CellDataFeatures<>(p.internalSectors, col, p.internalSectors.getItems().get(i))).getValue().setSelected(true);
			((Button) Fx.get(p, "eraseButton")).fire();
			return null; });
		String out = take("Sector erase successfully achieved");
		// Sector 1 must not appear, because only sectors 0 and 2 were ticked.
		assertTrue(out.contains("Sector 0 erased") && out.contains("Sector 2 erased") && !out.contains("Sector 1 "), out);
		Fx.run(() -> { main.massErase(false); return null; });
		expect("Mass erase successfully achieved");
		show("showMemoryEditionTab");
		// The mass erase also cleared the word that b.hex had put at 0x08000400.
		assertEquals("0x08000400 FFFFFFFF FFFFFFFF", read("0x08000400", "0x10"));
	}

	@Test @Order(5)
	void calculatorAndFill() throws Exception {
		show("showCalculatorWindow");
		CalculatorWindowController c = Fx.get(main, "CalculatorController");
		TextField dec = Fx.get(c, "decimalValueField"), hex = Fx.get(c, "hexaValueField"), bin = Fx.get(c, "binaryValueField");
		Fx.run(() -> { dec.setText("1234"); return null; });
		// 1234 is 0x4D2 in hex and 10011010010 in binary.
		assertEquals("0x4D2 10011010010", Fx.on(() -> hex.getText() + " " + bin.getText()));
		Fx.run(() -> { c.checkBoxBit31.fire(); return null; });
		// Bit 31 adds 2147483648, so the value becomes 2147483648 + 1234 = 2147484882, or
		// 0x800004D2.
		assertEquals("2147484882 0x800004D2", Fx.on(() -> dec.getText() + " " + hex.getText()));
		Fx.run(() -> { c.fileChecksumPath.setText(dir.resolve("b.hex").toString()); c.calculateChecksumFile();
			// Sixteen erased bytes of 0xFF sum to 16 × 255 = 4080 = 0xFF0, the flash checksum
			// expected below.
			c.flashChecksumAddress.setText("0x08000000"); c.flashChecksumSize.setText("0x10"); c.calculateChecksumFlash();
			c.fileChecksumPath.setText(""); c.calculateChecksumFile(); return null; });
		String out = take("Binary file Path is empty");
		assertTrue(out.contains("Segments total checksum : 0x000000AA") && out.contains("0x0800000F: 0x00000FF0")
				&& out.contains("Binary file Path is empty"), out);
		Fx.run(() -> { c.launchFillMemory(); return null; });
		FillMemoryWindowController f = ((javafx.fxml.FXMLLoader) Fx.get(main, "fillMemoryLoader")).getController();
		// First fill: 16 bytes of 0xA5 from the window's start address. Then the third size button
		// is chosen and 0x12345678 is written at 0x08000008, the third word of row 0x08000000.
		Fx.run(() -> { ((TextField) Fx.get(f, "sizeField")).setText("0x10"); ((TextField) Fx.get(f, "dataField")).setText("0xA5");
			Fx.call(f, "fillMemory"); ((RadioButton) Fx.get(f, "fillingDataSize3")).fire();
			((TextField) Fx.get(f, "startAddressField")).setText("0x08000008"); ((TextField) Fx.get(f, "dataField")).setText("0x12345678");
			return Fx.call(f, "fillMemory"); });
		Thread.sleep(800);
		assertEquals("0x08000000 A5A5A5A5 A5A5A5A5", read("0x08000000", "0x20"));
		// eight is the third data cell of row 0, which holds the word written at 0x08000008.
		assertEquals("12345678", Fx.on(() -> String.valueOf(Fx.<Object>get(((Grid32) Fx.get(edit(), "grid")).getItems().get(0), "eight"))));
		Fx.run(() -> { c.launchBlankCheck(); return null; });
		// The fill wrote at the flash start, so the blank check fails at 0x08000000.
		expect("not blank: data at 0x08000000");
	}

	@Test @Order(6)
	void externalLoader() throws Exception {
		show("showExternalWindow");
		ExternalWindowController x = Fx.get(main, "externController");
		TableView<Object> t = Fx.get(x, "loadersTable");
		TextField filter = Fx.get(x, "filter");
		// The filter narrows the loaders table: nand matches none and sim-board matches two.
		Fx.run(() -> { filter.setText("nand"); return null; });
		assertEquals(0, (int) Fx.on(() -> t.getItems().size()));
		Fx.run(() -> { filter.setText("sim-board"); return null; });
		assertEquals(2, (int) Fx.on(() -> t.getItems().size()));
		Fx.run(() -> { filter.setText("nor"); return null; });
		// Row 0 under each filter selects one loader, NOR first and SPI second, in the order that
		// selectedExtLoaders keeps.
		click(x, t, 0);
		Fx.run(() -> { filter.setText("spi"); return null; });
		click(x, t, 0);
		assertEquals("[SIM_NOR_SIM-BOARD.stldr, SIM_SPI_SIM-BOARD.stldr]", ExternalWindowController.selectedExtLoaders.toString());
		show("showProgrammingWindow");
		ProgrammingWindowController p = Fx.get(main, "progController");
		assertEquals(16, (int) Fx.on(() -> p.externalSectors.getItems().size()));
		Fx.run(() -> Fx.call(p, "externalMassErase", (ActionEvent) null));
		String out = take("Mass erase successfully achieved");
		assertTrue(out.contains("External loader SIM_NOR_SIM-BOARD selected") && out.contains("Mass erase successfully achieved"), out);
		// the internal flash's full chip erase deselects the loader, erases, then selects it again
		Fx.run(() -> { main.massErase(false); return null; });
		expect("Mass erase successfully achieved");
		// fill returns 1 for each reachable address, so 2 means both loaders' memories answered.
		assertEquals(2, fill("0x90000000") + fill("0x70000000"));   // both loaders' memories stay reachable
		// each loader is deselected on its own
		show("showExternalWindow");
		ExternalWindowController x2 = Fx.get(main, "externController");
		// Clicking row 0 again unticks the SPI loader and leaves NOR selected.
		click(x2, Fx.get(x2, "loadersTable"), 0);
		assertEquals("[SIM_NOR_SIM-BOARD.stldr]", ExternalWindowController.selectedExtLoaders.toString());
		assertEquals(0, fill("0x70000000"));
		assertEquals(1, fill("0x90000000"));
		show("showExternalWindow");
		// Clears every selected loader so that later tests work on internal flash only.
		Fx.run(() -> Fx.call(Fx.get(main, "externController"), "removeAllExtLoaders"));
		assertTrue(ExternalWindowController.selectedExtLoaders.isEmpty());
	}

	/** 1 when 4 bytes at the address could be filled (the address is in a memory of the device). */
	static int fill(String address) { return com.st.api.Programmer.getInstance().fillMemory(address, "4", "0x5A", "8"); }

	/** Ticks the selection check box of a row of the External loaders window as a click would. */
	static void click(ExternalWindowController x, TableView<Object> t, int row) throws Exception {
		TableColumn<Object, Boolean> sel = Fx.get(x, "loadersSelectCol");
		Fx.run(() -> {
			// A row and a cell are built and linked to the table as the view would link them. The
			// cell then shows the check box for that index, and firing it runs the box's handler.
			TableRow<Object> r = new TableRow<>();
			r.updateTableView(t);
			r.updateIndex(row);
			TableCell<Object, Boolean> cell = sel.getCellFactory().call(sel);
			cell.updateTableView(t);
			cell.updateTableColumn(sel);
			cell.updateTableRow(r);
			cell.updateIndex(row);
			((CheckBox) cell.getGraphic()).fire();
			return null; });
	}

	@Test @Order(7)
	void automaticMode() throws Exception {
		show("showProgrammingWindow");
		ProgrammingWindowController p = Fx.get(main, "progController");
		ComboBox<String> file = Fx.get(p, "selectFile");
		// Automatic mode with a.bin at 0x08000800, without serial numbering or option bytes.
		Fx.run(() -> { file.getSelectionModel().select(0); p.addressField.setText("0x08000800"); tick(p.programmingOptionEnable, true); tick(p.serialCheckbox, false); tick(p.obEnable, false); p.isAutoMode = true;
			return Fx.call(p, "autoMode", (ActionEvent) null); });
		String out = take("target programmed");
		assertTrue(out.contains("Automatic mode: target programmed"), out);
		// Serial numbering writes a 4-byte initial value of 0x100 at 0x08001000.
		Fx.run(() -> { tick(p.serialCheckbox, true); p.serialAddressTextField.setText("0x08001000"); p.serialSizeTextField.setText("4");
			p.serialInitialDataTextField.setText("0x00000100"); p.isAutoMode = true; return Fx.call(p, "autoMode", (ActionEvent) null); });
		expect("Serial number 0x100 written at 0x08001000");
		Fx.run(() -> { p.serialSizeTextField.setText(""); p.isAutoMode = true; return Fx.call(p, "autoMode", (ActionEvent) null); });
		expect("Serial Numbering: Empty Size field");
		show("showMemoryEditionTab");
		// The serial number reads back as the word 00000100.
		assertEquals("0x08001000 00000100 FFFFFFFF", read("0x08001000", "0x10"));
	}

	@Test @Order(8)
	void readUnprotectOnConnect() throws Exception {
		show("showProgrammingWindow");
		ProgrammingWindowController p = Fx.get(main, "progController");
		// Sets the option byte RDP to 0xBB through automatic mode; the reconnect below must then
		// report Read Out Protection.
		Fx.run(() -> { tick(p.serialCheckbox, false); tick(p.obEnable, true); p.obField.setText("-ob RDP=0xBB"); p.isAutoMode = true;
			return Fx.call(p, "autoMode", (ActionEvent) null); });
		String out = take("Option bytes successfully programmed");
		assertTrue(out.contains("Option bytes successfully programmed"), out);
		Fx.run(() -> { config.disconnect(); return null; });
		Fx.run(() -> { config.connect(); return null; });      // offered to unprotect: answered OK
		out = take("TrustZone regression done");
		assertTrue(out.contains("Device is under Read Out Protection") && out.contains("TrustZone regression done"), out);
		// After the regression the session stays disconnected until connect is called again.
		assertFalse(config.isConnected);
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		assertFalse(take().contains("read-protected"));
		// over UART a protected device answers -16: the program asks for "Read unprotect" and then unprotects
		Fx.run(() -> { p.isAutoMode = true; return Fx.call(p, "autoMode", (ActionEvent) null); });
		expect("Option bytes successfully programmed");
		Fx.run(() -> { p.isAutoMode = true; config.disconnect(); config.targetInterface.getSelectionModel().select(2); return null; });
		assertEquals(2, ConfigController.lastInterface); // kept for the next start, which selects it by index
		Fx.run(() -> { config.connect(); return null; });
		expect("please reconnect with Read Unprotect enabled");
		// With Read Unprotect ticked, the connection removes the protection and succeeds.
		Fx.run(() -> { tick(Fx.get(config, "readUnprotect"), true); config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		assertTrue(take().contains("Read protection removed"));
		// Restores the unticked box and interface 0 so later tests connect as before.
		Fx.run(() -> { tick(Fx.get(config, "readUnprotect"), false); config.disconnect(); config.targetInterface.getSelectionModel().select(0); config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
	}

	@Test @Order(9)
	void connectThroughTheProbesBridge() throws Exception {
		Fx.run(() -> { config.disconnect(); return null; });
		// The port list offers these five entries in this order.
		assertEquals("[JTAG, SWD, SPI, I2C, CAN]", Fx.on(() -> config.stlinkPort.getItems().toString()));
		Fx.run(() -> { config.stlinkPort.getSelectionModel().select("SPI"); config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { config.disconnect(); config.stlinkPort.getSelectionModel().select("SWD"); config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		// The label is read after reconnecting over SWD.
		assertEquals("0x31", Fx.on(() -> ((Label) Fx.get(config, "bootloaderVersion")).getText()));
	}

	@Test @Order(10)
	void fillMemoryWindowOpensAgainAfterADisconnect() throws Exception {
		Fx.run(() -> { main.openFillMemoryWindow(); return null; });
		assertTrue(Fx.on(() -> ((javafx.stage.Stage) Fx.get(main, "fillMemStage")).isShowing()));
		Fx.run(() -> { config.disconnect(); config.connect(); return null; }); // the disconnect closes the window
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { main.openFillMemoryWindow(); return null; });
		assertTrue(Fx.on(() -> ((javafx.stage.Stage) Fx.get(main, "fillMemStage")).isShowing()));
		// Closing the window leaves no fill window open for the tests that follow.
		Fx.run(() -> { main.closeFillMemoryWindow(); return null; });
	}

	@Test @Order(11)
	void calculatorHexValueTypedKeyByKey() throws Exception {
		show("showCalculatorWindow");
		CalculatorWindowController c = Fx.get(main, "CalculatorController");
		TextField dec = Fx.get(c, "decimalValueField"), hex = Fx.get(c, "hexaValueField");
		// Cleared first so that only dialogs raised by these inputs would be counted.
		Fx.dialogs.clear();
		// Each prefix of 0x1F is set in turn, as keys are typed; no prefix may raise a dialog, and
		// 0x1F = 31.
		for (String typed : new String[] {"", "0", "0x", "0x1", "0x1F"})
			Fx.run(() -> { hex.setText(typed); return null; });
		assertEquals("31", Fx.on(dec::getText));
		assertEquals("[]", Fx.dialogs.toString());
	}
}
