/*
 * Holds one peripheral parsed from an SVD file; each register's address is this base address plus
 * that register's offset.
 */
package com.st.registers;

import java.util.ArrayList;

/**
 * A peripheral of the SVD description: name, base address and registers.
 */
public class Peripheral_SVD {
	private final String name;
	/**
	 * A long keeps 32-bit addresses at or above 0x80000000 positive.
	 */
	private final long baseAddress;
	private final ArrayList<Register_SVD> registers;

	public Peripheral_SVD(String name, long baseAddress, ArrayList<Register_SVD> registers) {
		this.name = name;
		this.baseAddress = baseAddress;
		this.registers = registers;
	}

	public String getName() {
		return name;
	}

	public long getBaseAddress() {
		return baseAddress;
	}

	public ArrayList<Register_SVD> getRegisters() {
		return registers;
	}
}
