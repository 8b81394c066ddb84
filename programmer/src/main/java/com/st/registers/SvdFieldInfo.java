package com.st.registers;

/**
 * Name and description of a register or field, shown in the name column of the registers tree
 * (the description as tooltip).
 */
public class SvdFieldInfo {
	private final String name;
	private final String description;

	public SvdFieldInfo(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
