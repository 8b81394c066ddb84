package com.st.ob;

/**
 * One allowed value of an option-bytes (or OTP) bit field, with its meaning.
 */
public class BitValue {
	private final int value;
	private final String description;

	public BitValue(int value, String description) {
		this.value = value;
		this.description = description == null ? "" : description;
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
