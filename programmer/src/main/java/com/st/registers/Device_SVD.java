package com.st.registers;

import java.util.ArrayList;

/**
 * A device read from an SVD file: its name and peripherals.
 */
public class Device_SVD {
	private final String name;
	private final ArrayList<Peripheral_SVD> peripherals;

	public Device_SVD(String name, ArrayList<Peripheral_SVD> peripherals) {
		this.name = name;
		this.peripherals = peripherals;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Peripheral_SVD> getPeripherals() {
		return peripherals;
	}

	/** The peripheral names in file order, as listed in the peripheral combo box. */
	public String[] getPeripheralNames() {
		String[] names = new String[peripherals.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = peripherals.get(i).getName();
		}
		return names;
	}
}
