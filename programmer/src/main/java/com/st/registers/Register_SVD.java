package com.st.registers;

import java.util.ArrayList;

/**
 * A register of a peripheral, as described in the SVD file: offset from the peripheral base, size,
 * access ("read-only", "write-only", "read-write", ...), fields, and the value last read from the
 * device. A register whose read failed is inaccessible.
 */
public class Register_SVD {
	private final SvdFieldInfo info;
	private final long addressOffset;
	private final int size;
	private final String access;
	private final ArrayList<Field_SVD> fields;
	private long registerValue;
	private boolean inaccessible = false;

	public Register_SVD(SvdFieldInfo info, long addressOffset, int size, String access, ArrayList<Field_SVD> fields) {
		this.info = info;
		this.addressOffset = addressOffset;
		this.size = size;
		this.access = access;
		this.fields = fields;
	}

	public SvdFieldInfo getInfo() {
		return info;
	}

	public long getAddressOffset() {
		return addressOffset;
	}

	/** Width of the register in bits. */
	public int getSize() {
		return size;
	}

	public String getAccess() {
		return access;
	}

	public ArrayList<Field_SVD> getFields() {
		return fields;
	}

	public long getRegisterValue() {
		return registerValue;
	}

	/** Sets the register value and the values of its fields taken from it. */
	public void setRegisterValue(long value) {
		registerValue = value;
		for (Field_SVD field : fields) {
			long mask = (field.getBitWidth() >= 64) ? -1L : ((1L << field.getBitWidth()) - 1);
			field.setFieldValue((value >> field.getBitOffset()) & mask);
		}
	}

	public boolean isInaccessible() {
		return inaccessible;
	}

	public void setInaccessible(boolean inaccessible) {
		this.inaccessible = inaccessible;
	}
}
