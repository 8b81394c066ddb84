package com.st.ob;

import java.util.ArrayList;

/**
 * One option-bytes (or OTP) bit field: name, description, width, offset in its word, current
 * value, the allowed values (if listed) or the linear equation of its value (if any), and its
 * access code. The way the field is edited follows from these.
 */
public class Bit {

	/** The editing node shown for a field. */
	public enum DisplayNode {
		/** One bit: checked = 1 */
		CHECKBOX,
		/** A list of allowed values */
		COMBOBOX,
		/** A value and the address computed from it by the field's equation */
		TEXTFIELDS,
		/** A free hexadecimal value */
		TEXTFIELD
	}

	private final String name;
	private final String description;
	private final int bitWidth;
	private final ArrayList<BitValue> values;
	private final BitCoefficient equation;
	private int bitValue;
	private final int bitOffset;
	private final int bitAccess;
	private final int valLine;

	public Bit(String name, String description, int bitWidth, ArrayList<BitValue> values, BitCoefficient equation,
			int bitValue, int bitOffset, int bitAccess) {
		this(name, description, bitWidth, values, equation, bitValue, bitOffset, bitAccess, 0);
	}

	/**
	 * @param valLine 1 when the field also exists on the value-line parts of the device
	 */
	public Bit(String name, String description, int bitWidth, ArrayList<BitValue> values, BitCoefficient equation,
			int bitValue, int bitOffset, int bitAccess, int valLine) {
		this.name = name == null ? "" : name;
		this.description = description == null ? "" : description;
		this.bitWidth = bitWidth;
		this.values = values == null ? new ArrayList<BitValue>() : values;
		this.equation = equation;
		this.bitValue = bitValue;
		this.bitOffset = bitOffset;
		this.bitAccess = bitAccess;
		this.valLine = valLine;
	}

	public DisplayNode getDisplay() {
		if (bitWidth == 1) {
			return DisplayNode.CHECKBOX;
		}
		if (!values.isEmpty()) {
			return DisplayNode.COMBOBOX;
		}
		if (equation != null) {
			return DisplayNode.TEXTFIELDS;
		}
		return DisplayNode.TEXTFIELD;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getBitWidth() {
		return bitWidth;
	}

	public ArrayList<BitValue> getValues() {
		return values;
	}

	public BitCoefficient getEquation() {
		return equation;
	}

	public int getBitValue() {
		return bitValue;
	}

	public void setBitValue(int bitValue) {
		this.bitValue = bitValue;
	}

	public int getBitOffset() {
		return bitOffset;
	}

	public int getBitAccess() {
		return bitAccess;
	}

	public int getValLine() {
		return valLine;
	}
}
