/*
 * Holds one external loader's table row as JavaFX properties so table columns can bind to them.
 * Each getter reads the current property value. Only the selection flag has a setter; the other
 * cells keep their constructor values unless a caller writes through a returned property object.
 */
package com.st.models;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * One row of the external loaders table: selection flag, loader (device) name, board, start
 * address, memory type, size, page size and the path of the loader file. The first constructor
 * argument is the loader's position in the device layer's list.
 */
public class ExternalLoaderElement {
	/**
	 * Kept as a property so a view holding selectProperty() sees changes made by setSelect, and
	 * the getter sees changes made through the property.
	 */
	private final SimpleBooleanProperty select;
	private final SimpleStringProperty deviceName;
	private final SimpleStringProperty boardName;
	private final SimpleStringProperty startAddress;
	/**
	 * Start address, size and page size are stored as the text given, never parsed, so their
	 * format is whatever the caller passed in.
	 */
	private final SimpleStringProperty type;
	private final SimpleStringProperty size;
	private final SimpleStringProperty pageSize;
	private final SimpleStringProperty filePath;

	/**
	 * Each argument is wrapped in a new property; a null string stays null, so the matching getter
	 * then returns null.
	 */
	public ExternalLoaderElement(int index, boolean select, String deviceName, String boardName, String startAddress,
			String type, String size, String pageSize, String filePath) {
		this.select = new SimpleBooleanProperty(select);
		this.deviceName = new SimpleStringProperty(deviceName);
		this.boardName = new SimpleStringProperty(boardName);
		this.startAddress = new SimpleStringProperty(startAddress);
		this.type = new SimpleStringProperty(type);
		this.size = new SimpleStringProperty(size);
		this.pageSize = new SimpleStringProperty(pageSize);
		this.filePath = new SimpleStringProperty(filePath);
	}

	public boolean getSelect() {
		return select.get();
	}

	public void setSelect(boolean value) {
		select.set(value);
	}

	/**
	 * The property object itself is returned, so a table column bound to it and this row share one
	 * value.
	 */
	public SimpleBooleanProperty selectProperty() {
		return select;
	}

	public String getDeviceName() {
		return deviceName.get();
	}

	public SimpleStringProperty deviceNameProperty() {
		return deviceName;
	}

	public String getBoardName() {
		return boardName.get();
	}

	public SimpleStringProperty boardNameProperty() {
		return boardName;
	}

	public String getStartAddress() {
		return startAddress.get();
	}

	public SimpleStringProperty startAddressProperty() {
		return startAddress;
	}

	public String getType() {
		return type.get();
	}

	public SimpleStringProperty typeProperty() {
		return type;
	}

	public String getSize() {
		return size.get();
	}

	public SimpleStringProperty sizeProperty() {
		return size;
	}

	public String getPageSize() {
		return pageSize.get();
	}

	public SimpleStringProperty pageSizeProperty() {
		return pageSize;
	}

	public String getFilePath() {
		return filePath.get();
	}

	public SimpleStringProperty filePathProperty() {
		return filePath;
	}
}
