/*
 * Builds a small option-bytes tree and applies a map of JSON values to it. The map holds one
 * changed bit, one unchanged bit and one name the tree lacks. The test checks the write command,
 * the surplus and missing name lists, and the updated bit. It then checks that updateOptionBytes
 * copies values read later into the same displayed tree.
 */
package com.st.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class OptionBytesAdapterTest {

	/**
	 * Builds a FLASH peripheral with one bank and one category holding two bits. RDP is 8 bits
	 * wide with two named values, 0xAA and 0xBB; nBOOT1 is 1 bit wide with no named values.
	 */
	private static Peripheral tree(int rdp, int nBoot1) {
		ArrayList<BitValue> rdpValues = new ArrayList<>(Arrays.asList(new BitValue(0xAA, "Level 0"), new BitValue(0xBB, "Level 1")));
		ArrayList<Bit> bits = new ArrayList<>(Arrays.asList(
				new Bit("RDP", "Read protection", 8, rdpValues, null, rdp, 0, 0),
				new Bit("nBOOT1", "Boot configuration", 1, new ArrayList<>(), null, nBoot1, 25, 0)));
		ArrayList<Category> categories = new ArrayList<>(Arrays.asList(new Category("User Configuration", bits)));
		return new Peripheral("FLASH", "", new ArrayList<>(Arrays.asList(new Bank(categories))));
	}

	@Test
	void jsonValuesUpdateTheTreeAndBuildTheWriteCommand() {
		// RDP starts at 0xAA and nBOOT1 at 1. The map changes RDP only and also names OLD_BIT,
		// which the tree does not have.
		Peripheral periph = tree(0xAA, 1);
		HashMap<String, Integer> json = new HashMap<>();
		json.put("RDP", 0xBB);
		json.put("nBOOT1", 1);
		json.put("OLD_BIT", 0);

		HashMap<String, Object> result = OptionBytesAdapter.updateOptionBytesFromJson(periph, json);

		// Only the changed field is written, in decimal, as the window's combo box does
		assertEquals("-ob RDP=187 ", result.get("writeCmdStringBuilder").toString());
		assertEquals(List.of("OLD_BIT"), result.get("surplusBitNamesInJson"));
		assertEquals(List.of(), result.get("missingBitNamesInJson"));
		Bit rdp = periph.getBanks().get(0).getCategories().get(0).getBits().get(0);
		assertEquals(0xBB, rdp.getBitValue());
		assertEquals(Bit.DisplayNode.COMBOBOX, rdp.getDisplay());

		// A refresh copies the newly read values into the displayed tree
		Peripheral read = tree(0xAA, 0);
		// Values flow from the first argument into the second: the displayed RDP returns to 0xAA
		// and nBOOT1 becomes 0.
		OptionBytesAdapter.updateOptionBytes(read, periph);
		assertEquals(0xAA, rdp.getBitValue());
		assertEquals(0, periph.getBanks().get(0).getCategories().get(0).getBits().get(1).getBitValue());
	}
}
