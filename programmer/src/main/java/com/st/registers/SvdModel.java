/*
 * Holds one row of the registers tree as JavaFX properties that table cells can bind to, along
 * with fixed indexes back to where the row came from. The name/description, value, access and
 * address are each wrapped in a property. Only the value has a setter, so it is the one column
 * that can change after construction. The field flag and both indexes are plain finals set once.
 */
package com.st.registers;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the registers tree: a register, or one of its fields, with the indexes that point
 * back to it in the displayed peripheral.
 */
public class SvdModel {
	private final SimpleObjectProperty<SvdFieldInfo> info;
	private final SimpleStringProperty value;
	private final SimpleStringProperty access;
	private final SimpleStringProperty address;
	private final boolean field;
	private final int registerIndex;
	private final int fieldIndex;

	public SvdModel(SvdFieldInfo info, String value, String access, String address, boolean isField, int registerIndex) {
		// A register row gets field index -1, and getFieldIndex returns -1 for it.
		this(info, value, access, address, isField, registerIndex, -1);
	}

	public SvdModel(SvdFieldInfo info, String value, String access, String address, boolean isField, int registerIndex,
			int fieldIndex) {
		this.info = new SimpleObjectProperty<SvdFieldInfo>(info);
		this.value = new SimpleStringProperty(value);
		this.access = new SimpleStringProperty(access);
		this.address = new SimpleStringProperty(address);
		this.field = isField;
		this.registerIndex = registerIndex;
		this.fieldIndex = fieldIndex;
	}

	public SimpleObjectProperty<SvdFieldInfo> infoProperty() {
		return info;
	}

	public String getValue() {
		return value.get();
	}

	/**
	 * Setting through the property notifies any cell bound to valueProperty() and any listener on
	 * it.
	 */
	public void setValue(String newValue) {
		value.set(newValue);
	}

	public SimpleStringProperty valueProperty() {
		return value;
	}

	public String getAccess() {
		return access.get();
	}

	public SimpleStringProperty accessProperty() {
		return access;
	}

	public SimpleStringProperty addressProperty() {
		return address;
	}

	public boolean isField() {
		return field;
	}

	public int getRegisterIndex() {
		return registerIndex;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}
}
