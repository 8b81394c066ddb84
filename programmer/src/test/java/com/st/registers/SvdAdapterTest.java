/*
 * Loads SVD files through SvdAdapter. It finds the file for a series, builds the device, checks
 * peripherals, registers and fields, decodes field values, and searches names. A second test
 * writes an SVD with 16-bit registers. It checks that writing one half-word register through
 * writeSvdRegisters leaves its neighbour in the same 32-bit word unchanged. Both tests change the
 * static bin path and restore it in finally blocks.
 */
package com.st.registers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvdAdapterTest {

	@Test
	void parsesTheShippedSvdFileAndItsFields() {
		// The bin path is shared static state, so it is saved here and restored in the finally
		// block.
		String binPath = Utility.cubeProgrammerBinPath;
		Utility.cubeProgrammerBinPath = "."; // the module folder holds SVD/
		try {
			// The series comes from a fixed-size byte array, NUL padded
			assertArrayEquals(new String[] { "STM32G431.svd" }, SvdAdapter.getCompatibleSvdFiles("STM32G4\0\0\0"));
			// With one file for the series, the window asks for it under the device name
			Device_SVD device = SvdAdapter.initSvd("STM32G43x/G44x\0\0.svd");
			assertArrayEquals(new String[] { "FLASH", "RCC", "GPIOA", "GPIOB" }, device.getPeripheralNames());

			// Peripheral 3 is GPIOB, the last of the four names above.
			Peripheral_SVD gpiob = device.getPeripherals().get(3);
			assertEquals(0x48000400L, gpiob.getBaseAddress());
			assertEquals("ODR", gpiob.getRegisters().get(1).getInfo().getName()); // registers of GPIOA
			assertEquals(0x14, gpiob.getRegisters().get(1).getAddressOffset());

			List<Register_SVD> flash = device.getPeripherals().get(0).getRegisters();
			assertEquals("write-only", flash.get(1).getAccess());
			assertEquals(32, flash.get(1).getFields().get(0).getBitWidth()); // bitRange [31:0]
			assertEquals(16, flash.get(2).getFields().get(1).getBitOffset()); // lsb/msb

			Register_SVD cr = device.getPeripherals().get(1).getRegisters().get(0);
			// 0x00010500 sets bits 8 (0x100), 10 (0x400) and 16 (0x10000). Fields 0 and 2 of the
			// register then read 1.
			cr.setRegisterValue(0x00010500L); // HSION=1, HSIRDY=1, HSEON=1
			assertEquals(1, cr.getFields().get(0).getFieldValue());
			assertEquals(1, cr.getFields().get(2).getFieldValue());

			// The four-byte buffer receives the index found by searchForString, expected to be 1.
			Memory index = new Memory(4);
			assertTrue(SvdAdapter.searchForString("hseon", index, true, false));
			assertEquals(1, index.getInt(0));

			// Pending writes are kept once per register address
			ArrayList<ModifiedRegisters> pending = new ArrayList<>(List.of(new ModifiedRegisters(0x40021000L)));
			// contains finds a new object with the same address, so equality goes by register
			// address, not by instance.
			assertTrue(pending.contains(new ModifiedRegisters(0x40021000L)));
		} finally {
			Utility.cubeProgrammerBinPath = binPath;
		}
	}

	@Test
	void halfWordRegisterWrittenWithoutItsNeighbour(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("SVD"));
		Files.writeString(dir.resolve("SVD/TEST16.svd"), "<device><name>TEST16</name><size>16</size><peripherals><peripheral>"
				+ "<name>TIM</name><baseAddress>0x20000100</baseAddress><registers>"
				+ "<register><name>CR1</name><addressOffset>0x0</addressOffset></register>"
				+ "<register><name>CR2</name><addressOffset>0x2</addressOffset></register></registers></peripheral></peripherals></device>");
		String binPath = Utility.cubeProgrammerBinPath;
		Utility.cubeProgrammerBinPath = dir.toString();
		Programmer prog = Programmer.getInstance();
		try {
			// The test connects only when checkDeviceConnection returns 0. The connect call must
			// then return 0.
			if (prog.checkDeviceConnection() == 0)
				assertEquals(0, prog.ConnectStLink());
			Memory word = new Memory(4);
			// In little-endian order, 0xABCD0000 leaves CR1 at offset 0 as 0x0000.
			word.setInt(0, 0xABCD0000); // CR2 = 0xABCD
			assertEquals(0, prog.WriteMemory(0x20000100, word, 4));
			SvdAdapter.initSvd("TEST16.svd");
			ModifiedRegisters cr1 = new ModifiedRegisters(0x20000100L);
			cr1.setNewRegValue(0x1234);
			// The pending list is replaced with CR1 alone. The finally block empties it again so
			// other tests start with none.
			SvdAdapter.modifiedRegisters = new ArrayList<>(List.of(cr1));
			SvdAdapter.writeSvdRegisters();
			PointerByReference data = new PointerByReference();
			assertEquals(0, prog.ReadMemory(0x20000100, data, 4));
			// 0xABCD1234 shows that only the low half-word took the new CR1 value while CR2 kept
			// 0xABCD.
			assertEquals(0xABCD1234, data.getValue().getInt(0));
		} finally {
			Utility.cubeProgrammerBinPath = binPath;
			SvdAdapter.modifiedRegisters = new ArrayList<>();
		}
	}
}
