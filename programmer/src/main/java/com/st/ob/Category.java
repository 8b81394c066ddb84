package com.st.ob;

import java.util.ArrayList;

/**
 * A named group of option-bytes bit fields (one table of the option bytes window).
 */
public class Category {
	private final String name;
	private final ArrayList<Bit> bits;

	public Category(String name, ArrayList<Bit> bits) {
		this.name = name;
		this.bits = bits;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Bit> getBits() {
		return bits;
	}
}
