package com.st.registers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.updaterManager.Utility;
import com.sun.jna.Memory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SvdAdapterTest {

	@Test
	void parsesTheShippedSvdFileAndItsFields() {
		String binPath = Utility.cubeProgrammerBinPath;
		Utility.cubeProgrammerBinPath = "."; // the module folder holds SVD/
		try {
			// The series comes from a fixed-size byte array, NUL padded
			assertArrayEquals(new String[] { "STM32G431.svd" }, SvdAdapter.getCompatibleSvdFiles("STM32G4\0\0\0"));
			// With one file for the series, the window asks for it under the device name
			Device_SVD device = SvdAdapter.initSvd("STM32G43x/G44x\0\0.svd");
			assertArrayEquals(new String[] { "FLASH", "RCC", "GPIOA", "GPIOB" }, device.getPeripheralNames());

			Peripheral_SVD gpiob = device.getPeripherals().get(3);
			assertEquals(0x48000400L, gpiob.getBaseAddress());
			assertEquals("ODR", gpiob.getRegisters().get(1).getInfo().getName()); // registers of GPIOA
			assertEquals(0x14, gpiob.getRegisters().get(1).getAddressOffset());

			List<Register_SVD> flash = device.getPeripherals().get(0).getRegisters();
			assertEquals("write-only", flash.get(1).getAccess());
			assertEquals(32, flash.get(1).getFields().get(0).getBitWidth()); // bitRange [31:0]
			assertEquals(16, flash.get(2).getFields().get(1).getBitOffset()); // lsb/msb

			Register_SVD cr = device.getPeripherals().get(1).getRegisters().get(0);
			cr.setRegisterValue(0x00010500L); // HSION=1, HSIRDY=1, HSEON=1
			assertEquals(1, cr.getFields().get(0).getFieldValue());
			assertEquals(1, cr.getFields().get(2).getFieldValue());

			Memory index = new Memory(4);
			assertTrue(SvdAdapter.searchForString("hseon", index, true, false));
			assertEquals(1, index.getInt(0));

			// Pending writes are kept once per register address
			ArrayList<ModifiedRegisters> pending = new ArrayList<>(List.of(new ModifiedRegisters(0x40021000L)));
			assertTrue(pending.contains(new ModifiedRegisters(0x40021000L)));
		} finally {
			Utility.cubeProgrammerBinPath = binPath;
		}
	}
}
