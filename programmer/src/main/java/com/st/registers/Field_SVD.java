package com.st.registers;

/**
 * A bit field of a register, as described in the SVD file, with its value taken from the last
 * register value read or edited.
 */
public class Field_SVD {
	private final SvdFieldInfo info;
	private final int bitOffset;
	private final int bitWidth;
	private final String access;
	private long fieldValue;

	public Field_SVD(SvdFieldInfo info, int bitOffset, int bitWidth, String access) {
		this.info = info;
		this.bitOffset = bitOffset;
		this.bitWidth = bitWidth;
		this.access = access;
	}

	public SvdFieldInfo getInfo() {
		return info;
	}

	public int getBitOffset() {
		return bitOffset;
	}

	public int getBitWidth() {
		return bitWidth;
	}

	public String getAccess() {
		return access;
	}

	public long getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(long value) {
		fieldValue = value;
	}
}
