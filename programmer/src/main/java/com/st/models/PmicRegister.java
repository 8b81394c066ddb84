package com.st.models;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TreeItem;

/**
 * One row of the PMIC NVM tree table: a register (child of the hidden root) or one of its
 * fields (child of a register). The initial value is the one last read from the device, so the
 * window can show which rows the user changed. The last constructor argument is the access code
 * of the row; the window takes field access from the JSON description instead.
 */
public class PmicRegister {
	private final SimpleStringProperty pmicName;
	private final SimpleStringProperty pmicAddress;
	private final SimpleStringProperty pmicValue;
	private final SimpleStringProperty pmicDecode;
	private String pmicInitialValue;

	public PmicRegister(String pmicName, String pmicAddress, String pmicValue, String pmicDecode, int access) {
		this.pmicName = new SimpleStringProperty(pmicName);
		this.pmicAddress = new SimpleStringProperty(pmicAddress);
		this.pmicValue = new SimpleStringProperty(pmicValue);
		this.pmicDecode = new SimpleStringProperty(pmicDecode);
		this.pmicInitialValue = pmicValue;
	}

	/** A field row hangs under a register row, which itself hangs under the root. */
	public boolean isField(TreeItem<PmicRegister> item) {
		return item != null && item.getParent() != null && item.getParent().getParent() != null;
	}

	public String getPmicName() {
		return pmicName.get();
	}

	public SimpleStringProperty pmicNameProperty() {
		return pmicName;
	}

	public String getPmicAddress() {
		return pmicAddress.get();
	}

	public SimpleStringProperty pmicAddressProperty() {
		return pmicAddress;
	}

	public String getPmicValue() {
		return pmicValue.get();
	}

	public void setPmicValue(String value) {
		pmicValue.set(value);
	}

	public SimpleStringProperty pmicValueProperty() {
		return pmicValue;
	}

	public String getPmicDecode() {
		return pmicDecode.get();
	}

	public SimpleStringProperty pmicDecodeProperty() {
		return pmicDecode;
	}

	public String getPmicInitialValue() {
		return pmicInitialValue;
	}

	public void setPmicInitialValue(String value) {
		pmicInitialValue = value;
	}
}
