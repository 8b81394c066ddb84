/*
 * Drives the Programmer facade against a simulated target; each test starts from a fresh ST-LINK
 * connection and mass-erased flash. The tests then check probe and device information, USB DFU
 * listing, file download, erase, option bytes, core registers and read protection through the
 * status codes the calls return. Memory is read through a helper that copies the buffer ReadMemory
 * hands back. Option-byte values are found by walking the bank, category and bit structures.
 */
package com.st.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

/** The device facade against the simulated target (stubs/device, built into target/native). */
class ProgrammerTest {

	private final Programmer prog = Programmer.getInstance();
	private final List<String> log = new ArrayList<>();

	@BeforeEach
	void connect() {
		// The log callback is installed before setDisplayCallbacks so that connection messages
		// reach the list checked later. The old interface is dropped so every test reconnects, and
		// the mass erase leaves flash blank for each test.
		prog.callbacks.logMessage = (type, text) -> log.add(type + ":" + text);
		prog.setDisplayCallbacks();
		prog.DeleteInterface();
		assertEquals(0, prog.ConnectStLink());
		assertEquals(0, prog.MassErase(""));
	}

	/**
	 * ReadMemory sets data to a native buffer; once the status is checked to be 0, size bytes are
	 * copied out of it.
	 */
	private byte[] read(int address, int size) {
		PointerByReference data = new PointerByReference();
		assertEquals(0, prog.ReadMemory(address, data, size));
		return data.getValue().getByteArray(0, size);
	}

	@Test
	void connectionGivesProbeAndDeviceInformation() {
		IProgrammer.debugConnectParameters[] probes = prog.GetStLinkList(0);
		assertEquals(1, probes.length);
		assertTrue(probes[0].freq.swdFreqNumber > 0);
		assertEquals(1, prog.checkDeviceConnection());
		IProgrammer.generalInf info = prog.GetDeviceStructure();
		assertEquals(0x468, info.deviceId);
		assertEquals(128, info.flashSize);
		assertFalse(Programmer.byteArrayToString(info.name).isEmpty());
		assertTrue(log.stream().anyMatch(l -> l.contains("Connected")));
	}

	@Test
	void usbDfuDeviceListedAndConnectedWithItsIdsOnly() {
		prog.DeleteInterface();
		prog.setPID(0x1234); // as typed in the USB panel
		// Only the simulated device's PID finds it. With 0x1234 set, the list is null and
		// connectDfuBootloader2 returns -1; after setting 0xDF11 it is listed as USB1 and connects
		// with 0.
		assertNull(prog.GetDfuDeviceList(0x1234, 0x0483));
		assertEquals(-1, prog.connectDfuBootloader2());
		prog.setPID(0xDF11);
		assertEquals("USB1", Programmer.byteArrayToString(prog.GetDfuDeviceList(0xDF11, 0x0483)[0].usbIndex));
		assertEquals(0, prog.connectDfuBootloader2());
	}

	@Test
	void hexFileIsProgrammedAndReadBack(@TempDir Path dir) throws Exception {
		// Two records at 0x08000100 and an extended linear address record
		String hex = ":020000040800F2\n" + ":040100001122334451\n" + ":00000001FF\n";
		Path file = dir.resolve("app.hex");
		Files.writeString(file, hex);
		// The extended address record gives 0x0800 as the upper half and the data record's offset
		// is 0x0100, so its four bytes land at 0x08000100. The hex file carries its own addresses,
		// hence address 0 here, while the binary below needs 0x08000200.
		assertEquals(0, prog.DownloadFile(new WString(file.toString()), 0, 0, 1, new WString("")));
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, read(0x08000100, 4));

		Path bin = dir.resolve("app.bin");
		Files.write(bin, new byte[] { 1, 2, 3 });
		assertEquals(0, prog.DownloadFile(new WString(bin.toString()), 0x08000200, 0, 0, new WString("")));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(0x08000200, 3));
		// A null result means the file contents and memory from 0x08000200 agree.
		assertNull(prog.GetDifferentDataValues(bin.toString(), "0x08000200", 8));
		// A missing file gives a non-zero status rather than an exception.
		assertTrue(prog.DownloadFile(new WString(dir.resolve("none.hex").toString()), 0, 0, 0, new WString("")) != 0);
	}

	@Test
	void massAndSectorErase() {
		// Fills 0x1000 bytes with 0x5A, so checkBlank gives 0 until erased. Erasing sector 1
		// blanks 0x08000800 while 0x080007FF keeps 0x5A, which puts sector boundaries every 0x800
		// bytes on this target.
		assertEquals(1, prog.fillMemory("0x08000000", "0x1000", "0x5A", "8"));
		assertEquals(0, prog.checkBlank());
		assertEquals(0, prog.SectorErase(new int[] { 1 }, 1, ""));
		assertEquals((byte) 0xFF, read(0x08000800, 1)[0]);
		assertEquals(0x5A, read(0x080007FF, 1)[0]);
		assertEquals(0, prog.MassErase(""));
		assertEquals(1, prog.checkBlank());
	}

	@Test
	void optionBytesWrittenReadBack() {
		assertEquals(0, prog.WriteOptionBytes("-ob BOR_LEV=3 nBOOT1=0"));
		assertEquals(3, bitValue(prog.InitOptionBytesInterface(), "BOR_LEV"));
		assertEquals(0, bitValue(prog.InitOptionBytesInterface(), "nBOOT1"));
		// BOR_LEV is the low three bits of the second byte of the word at 0x40022020, that is bits
		// 8 to 10. An unknown field name is refused, and the last write restores the fields for
		// other tests.
		assertEquals(3, (read(0x40022020, 4)[1] & 0x07));
		assertNotEquals(0, prog.WriteOptionBytes("-ob NO_SUCH_FIELD=1"));
		assertEquals(0, prog.WriteOptionBytes("-ob BOR_LEV=0 nBOOT1=1"));
	}

	/**
	 * Returns the current value of the named option-byte field, searching every bank, category and
	 * bit. Each level is a null-terminated pointer array read with JNA's getPointerArray. A name
	 * not found fails the test with an AssertionError carrying that name.
	 */
	private static int bitValue(IProgrammer.peripheral_C periph, String name) {
		for (Pointer b : periph.banks.getPointerArray(0)) {
			for (Pointer c : new IProgrammer.bank_C(b).categories.getPointerArray(0)) {
				for (Pointer bit : new IProgrammer.category_C(c).bits.getPointerArray(0)) {
					IProgrammer.bit_C field = new IProgrammer.bit_C(bit);
					if (field.name.equals(name)) {
						return field.bitValue;
					}
				}
			}
		}
		throw new AssertionError(name);
	}

	@Test
	void coreRegistersReadBackAndResetLoadsTheVectorTable() {
		Memory reg = new Memory(4);
		assertEquals(0, prog.writeCortexRegistres(0, 0x1234));
		assertEquals(0, prog.readCortexReg(0, reg));
		assertEquals(0x1234, reg.getInt(0));

		// Writes a two-word vector table at flash start: initial stack pointer, then reset vector.
		// After reset and halt, register 13 (SP) holds 0x20001000 and register 15 (PC) holds
		// 0x08000100, the reset vector with its Thumb bit 0 cleared.
		Memory vectors = new Memory(8);
		vectors.setInt(0, 0x20001000);
		vectors.setInt(4, 0x08000101);
		assertEquals(0, prog.SectorEdit(0x08000000, vectors, 8));
		prog.SystemReset();
		prog.Halt();
		prog.readCortexReg(13, reg);
		assertEquals(0x20001000, reg.getInt(0));
		prog.readCortexReg(15, reg);
		assertEquals(0x08000100, reg.getInt(0));
	}

	@Test
	void readProtectionAndReturnConventions() {
		// After this RDP write the device reads as protected: the connection check gives 0, the
		// device structure is null and the read fails. Even so, ReadMemory still returns a buffer,
		// and ConnectStLink returns 1.
		assertEquals(0, prog.WriteOptionBytes("-ob RDP=0xBB"));
		prog.DeleteInterface();
		assertEquals(0, prog.checkDeviceConnection());
		assertNull(prog.GetDeviceStructure());
		PointerByReference data = new PointerByReference();
		assertNotEquals(0, prog.ReadMemory(0x08000000, data, 4));
		assertNotNull(data.getValue()); // callers read the buffer whatever the status
		assertEquals(1, prog.ConnectStLink()); // read-protected
		// The lock call gives a non-zero status, the OEM lock status then reads 1, and unlocking
		// with the same first word succeeds. ReadUnprotect then lifts protection, so the reconnect
		// below returns 0.
		assertNotEquals(0, prog.LockRDP1(0x11111111L, 0x22222222L, 0, 0));
		assertEquals(1, prog.getOEMLockstatus());
		assertEquals(0, prog.UnLockRDP1(0x11111111L, 0x33333333L, 0, 0));
		assertEquals(0, prog.ReadUnprotect());
		prog.DeleteInterface();
		assertEquals(0, prog.ConnectStLink());
		assertNotEquals(0, prog.DisablePswdRDP1());
		assertSame("", prog.getHsmState(2)); // no HSM in slot 2
		assertEquals(1, prog.HardFaultAnalyzer().length);
	}
}
