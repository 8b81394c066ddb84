package com.st.models;

import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the sector erase tables: the selection flag, the row index shown in the table
 * (also the row's position in the list), the sector number handed to the erase call, the
 * sector start address and its size.
 */
public class Sector {
	private boolean select;
	private final SimpleStringProperty index;
	private final int idx;
	private final SimpleStringProperty address;
	private final SimpleStringProperty size;

	public Sector(boolean select, String index, int idx, String address, String size) {
		this.select = select;
		this.index = new SimpleStringProperty(index);
		this.idx = idx;
		this.address = new SimpleStringProperty(address);
		this.size = new SimpleStringProperty(size);
	}

	public boolean getSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public String getIndex() {
		return index.get();
	}

	public SimpleStringProperty indexProperty() {
		return index;
	}

	/** The sector number as the device layer counts it. */
	public int getIdx() {
		return idx;
	}

	public String getAddress() {
		return address.get();
	}

	public SimpleStringProperty addressProperty() {
		return address;
	}

	public String getSize() {
		return size.get();
	}

	public SimpleStringProperty sizeProperty() {
		return size;
	}
}
