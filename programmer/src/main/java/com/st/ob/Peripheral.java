package com.st.ob;

import java.util.ArrayList;

/**
 * The option-bytes (or OTP) tree of a device: banks, holding categories, holding bit fields.
 * The name and description the device layer gives the tree are not shown anywhere.
 */
public class Peripheral {
	private final ArrayList<Bank> banks;

	public Peripheral(String name, String description, ArrayList<Bank> banks) {
		this.banks = banks;
	}

	public ArrayList<Bank> getBanks() {
		return banks;
	}
}
