package com.st.ob;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the option-bytes tree (Peripheral) from the device layer's structures and handles the
 * operations on it: refreshing a displayed tree with newly read values, applying values read
 * from a JSON export, and writing a "-ob" command.
 */
public class OptionBytesAdapter {

	/**
	 * Reads the option bytes of the connected device.
	 * @return the tree, or null when the device layer gives none
	 */
	public static Peripheral initOptionBytes() {
		IProgrammer.peripheral_C periph;
		try {
			periph = Programmer.getInstance().InitOptionBytesInterface();
		} catch (Exception e) {
			System.out.println("Failed to init option bytes interface !");
			return null;
		}
		return buildPeripheral(periph);
	}

	/**
	 * Gets the option bytes description of a device, with its factory values, without connection.
	 * @return the tree, or null when the device id is unknown
	 */
	public static Peripheral fastRomInitOptionBytes(short deviceId) {
		IProgrammer.peripheral_C periph;
		try {
			periph = Programmer.getInstance().fastRomInitOptionBytesInterface(deviceId);
		} catch (Exception e) {
			System.out.println("Failed to init option bytes of device 0x" + Integer.toHexString(deviceId));
			return null;
		}
		return buildPeripheral(periph);
	}

	/**
	 * Walks the NULL-terminated pointer lists of the native tree (banks, categories, bits, values).
	 */
	static Peripheral buildPeripheral(IProgrammer.peripheral_C periph) {
		if (periph == null || periph.banks == null) {
			return null;
		}
		ArrayList<Bank> aBanks = new ArrayList<Bank>();
		for (Pointer bankP : periph.banks.getPointerArray(0)) {
			IProgrammer.bank_C bank = new IProgrammer.bank_C(bankP);
			ArrayList<Category> aCategories = new ArrayList<Category>();
			if (bank.categories != null) {
				for (Pointer categoryP : bank.categories.getPointerArray(0)) {
					IProgrammer.category_C category = new IProgrammer.category_C(categoryP);
					ArrayList<Bit> aBits = new ArrayList<Bit>();
					if (category.bits != null) {
						for (Pointer bitP : category.bits.getPointerArray(0)) {
							aBits.add(buildBit(new IProgrammer.bit_C(bitP)));
						}
					}
					aCategories.add(new Category(category.name, aBits));
				}
			}
			aBanks.add(new Bank(aCategories));
		}
		return new Peripheral(periph.name, periph.description, aBanks);
	}

	private static Bit buildBit(IProgrammer.bit_C bit) {
		ArrayList<BitValue> aBitValues = new ArrayList<BitValue>();
		BitCoefficient coefficient = null;
		if (bit.valuesNbr != 0 && bit.values != null) {
			for (Pointer valueP : bit.values.getPointerArray(0)) {
				IProgrammer.bitValue_C value = new IProgrammer.bitValue_C(valueP);
				aBitValues.add(new BitValue(value.value, value.description));
			}
		} else if (bit.equation != null) {
			coefficient = new BitCoefficient(bit.equation.multiplier, bit.equation.offset);
		}
		return new Bit(bit.name, bit.description, bit.bitWidth, aBitValues, coefficient, bit.bitValue, bit.bitOffset,
				bit.access, bit.valLine);
	}

	/**
	 * Copies the values of a newly read tree into the displayed one, field by field (matched by
	 * name), so the tables showing the displayed tree only need a refresh.
	 */
	public static void updateOptionBytes(Peripheral newPeriph, Peripheral oldPeriph) {
		if (newPeriph == null || oldPeriph == null) {
			return;
		}
		Map<String, Bit> newBits = new HashMap<String, Bit>();
		for (Bit bit : bits(newPeriph)) {
			newBits.put(bit.getName(), bit);
		}
		for (Bit bit : bits(oldPeriph)) {
			Bit newBit = newBits.get(bit.getName());
			if (newBit != null) {
				bit.setBitValue(newBit.getBitValue());
			}
		}
	}

	/**
	 * Applies the values of an option-bytes JSON export (field name to value) to the tree.
	 * @return "writeCmdStringBuilder": the "-ob " command writing the fields whose value changed
	 *         (StringBuilder); "missingBitNamesInJson": fields of the tree the file lacks;
	 *         "surplusBitNamesInJson": names in the file the tree does not have (both
	 *         ArrayList&lt;String&gt;)
	 */
	public static HashMap<String, Object> updateOptionBytesFromJson(Peripheral periph,
			HashMap<String, Integer> bitNameToValueMap) {
		StringBuilder writeCmdStringBuilder = new StringBuilder("-ob ");
		ArrayList<String> missingBitNamesInJson = new ArrayList<String>();
		Set<String> knownNames = new HashSet<String>();

		for (Bit bit : bits(periph)) {
			knownNames.add(bit.getName());
			Integer value = bitNameToValueMap.get(bit.getName());
			if (value == null) {
				missingBitNamesInJson.add(bit.getName());
			} else if (value != bit.getBitValue()) {
				writeCmdStringBuilder.append(bit.getName() + "=" + value + " ");
				bit.setBitValue(value);
			}
		}

		ArrayList<String> surplusBitNamesInJson = new ArrayList<String>();
		for (String name : bitNameToValueMap.keySet()) {
			if (!knownNames.contains(name)) {
				surplusBitNamesInJson.add(name);
			}
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("writeCmdStringBuilder", writeCmdStringBuilder);
		result.put("missingBitNamesInJson", missingBitNamesInJson);
		result.put("surplusBitNamesInJson", surplusBitNamesInJson);
		return result;
	}

	/**
	 * Writes the option bytes given by a "-ob NAME=value ..." command.
	 * @return 0 on success
	 */
	public static int writeOptionBytes(String writeCmd) {
		return Programmer.getInstance().WriteOptionBytes(writeCmd);
	}

	/** The fields of all the banks and categories of a tree, in order. */
	private static List<Bit> bits(Peripheral periph) {
		List<Bit> bits = new ArrayList<Bit>();
		for (Bank bank : periph.getBanks()) {
			for (Category category : bank.getCategories()) {
				bits.addAll(category.getBits());
			}
		}
		return bits;
	}
}
