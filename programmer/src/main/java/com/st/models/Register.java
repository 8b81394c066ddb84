package com.st.models;

import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the fault analyzer's captured CPU registers table: a register name and its value.
 */
public class Register {
	private final SimpleStringProperty registerName;
	private final SimpleStringProperty registerValue;

	public Register(String registerName, String registerValue) {
		this.registerName = new SimpleStringProperty(registerName);
		this.registerValue = new SimpleStringProperty(registerValue);
	}

	public String getRegisterName() {
		return registerName.get();
	}

	public SimpleStringProperty registerNameProperty() {
		return registerName;
	}

	public String getRegisterValue() {
		return registerValue.get();
	}

	public SimpleStringProperty registerValueProperty() {
		return registerValue;
	}
}
