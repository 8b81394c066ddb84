package com.st.ob;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * One row of an option-bytes table: the field name, the field itself (edited by the value
 * column's cell) and the text of the description column. Rows of the FastROM tables also carry
 * the programming order choices and the one selected.
 */
public class OptionBytesModel {
	private final SimpleStringProperty name;
	private final SimpleObjectProperty<Bit> value;
	private final SimpleStringProperty description;
	private final SimpleObjectProperty<List<String>> programmingOrder;
	private String selectedOption;

	public OptionBytesModel(String name, Bit value, String description) {
		this(name, value, description, new ArrayList<String>());
	}

	public OptionBytesModel(String name, Bit value, String description, List<String> programmingOrder) {
		this.name = new SimpleStringProperty(name);
		this.value = new SimpleObjectProperty<Bit>(value);
		this.description = new SimpleStringProperty(description);
		this.programmingOrder = new SimpleObjectProperty<List<String>>(programmingOrder);
	}

	public String getName() {
		return name.get();
	}

	public SimpleStringProperty nameProperty() {
		return name;
	}

	public Bit getValue() {
		return value.get();
	}

	public SimpleObjectProperty<Bit> valueProperty() {
		return value;
	}

	public String getDescription() {
		return description.get();
	}

	public SimpleStringProperty descriptionProperty() {
		return description;
	}

	public List<String> getProgrammingOrder() {
		return programmingOrder.get();
	}

	public void setProgrammingOrder(List<String> order) {
		programmingOrder.set(order);
	}

	public SimpleObjectProperty<List<String>> programmingOrderProperty() {
		return programmingOrder;
	}

	public String getSelectedOption() {
		return selectedOption;
	}

	public void setSelectedOption(String option) {
		selectedOption = option;
	}
}
