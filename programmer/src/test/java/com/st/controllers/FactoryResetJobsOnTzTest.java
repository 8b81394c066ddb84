/*
 * Checks that the factory reset job list restores the option bytes on a target with TrustZone
 * enabled. After setting BOR_LEV, nRST_STOP and TZEN to values other than those checked at the
 * end, it opens the Factory Reset Operations popup, expects six steps, starts them and waits until
 * every step has passed. The option word at 0x40022020 is then read to confirm BOR_LEV is 0,
 * nRST_STOP is 1 and TZEN is 0.
 */
package com.st.controllers;

import static org.junit.jupiter.api.Assertions.*;

import com.st.Recovery.Operation;
import com.st.api.Programmer;
import com.sun.jna.ptr.PointerByReference;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.*;

/** Factory reset (P11) on the simulated device 0x482 with a TrustZone option bit (STPROG_TARGET=tz). */
class FactoryResetJobsOnTzTest {

	@Test
	void optionBytesBackToFactoryValues() throws Exception {
		MainWindowController main = Fx.main();
		ConfigController config = Fx.get(main, "configController");
		Fx.run(() -> { config.connect(); return null; });
		assertTrue(Fx.waitFor(() -> config.isConnected));
		Fx.run(() -> { main.showOptionBytesWindowNoEvent(); return null; });
		Programmer prog = Programmer.getInstance();
		assertEquals(0, prog.WriteOptionBytes("-ob BOR_LEV=3 nRST_STOP=0 TZEN=1"));
		Fx.run(() -> { config.getFactoryReset().performFactoryReset(); return null; });
		// The popup is found by its window title, then its step table by CSS class and its start
		// button by id.
		assertTrue(Fx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage
				&& "Factory Reset Operations".equals(((Stage) w).getTitle()))));
		Parent popup = Fx.on(() -> Window.getWindows().stream().filter(w -> w instanceof Stage
				&& "Factory Reset Operations".equals(((Stage) w).getTitle())).findFirst().get().getScene().getRoot());
		TableView<Operation> steps = Fx.on(() -> (TableView<Operation>) popup.lookup(".table-view"));
		// system reset; with TZEN=1: boot addresses, RDP 0xDC, TZEN=0 with RDP 0xAA; reset option bytes, refresh
		assertEquals(6, Fx.on(() -> steps.getItems().size()));
		Fx.run(() -> { ((Button) popup.lookup("#startFactoryReset")).fire(); return null; });
		assertTrue(Fx.waitFor(() -> steps.getItems().stream().allMatch(s -> s.resultProperty().get() == Operation.ResultStatus.PASSED)));
		PointerByReference optr = new PointerByReference();
		prog.ReadMemory(0x40022020, optr, 4);
		// BOR_LEV is bits 8 to 10, nRST_STOP bit 12 and TZEN bit 20 of that word.
		assertEquals(0, (optr.getValue().getInt(0) >> 8) & 7); // BOR_LEV
		assertEquals(1, (optr.getValue().getInt(0) >> 12) & 1); // nRST_STOP
		assertEquals(0, (optr.getValue().getInt(0) >> 20) & 1); // TZEN
	}
}
