package com.st.registers;

/**
 * A register edited in the registers window and waiting to be written: its address, the value
 * it had when read (unknown for write-only registers) and the value to write. Two entries are
 * equal when they stand for the same address, so the pending list holds one entry per register.
 */
public class ModifiedRegisters {
	private final long address;
	private long oldRegValue;
	private long newRegValue;
	private boolean writeOnly = false;

	public ModifiedRegisters(long address) {
		this.address = address;
	}

	public long getAddress() {
		return address;
	}

	public long getOldRegValue() {
		return oldRegValue;
	}

	public void setOldRegValue(long value) {
		oldRegValue = value;
	}

	public long getNewRegValue() {
		return newRegValue;
	}

	public void setNewRegValue(long value) {
		newRegValue = value;
	}

	public boolean isWriteOnly() {
		return writeOnly;
	}

	public void setWriteOnly(boolean writeOnly) {
		this.writeOnly = writeOnly;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ModifiedRegisters && ((ModifiedRegisters) other).address == address;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(address);
	}
}
