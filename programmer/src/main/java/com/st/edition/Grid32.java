package com.st.edition;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.MainWindowController;
import com.st.files.FileData;
import com.st.files.FileTsvData;
import com.st.files.FileType;
import com.st.files.PartitionInfo;
import com.st.files.SegmentData;
import com.sun.jna.Memory;
import com.sun.jna.ptr.PointerByReference;

import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

/*
 * Grid32: A Grid that will show data in hexa 32-bit format in each row, 16 bytes per row.
 * It shows the device memory (no file data), a file (its segments) or, for TSV files and
 * MPU devices, a table of partitions. Grid16 and Grid8 only change the columns and the rows.
 */
public class Grid32 extends TableView<GridModel32> {
	/*
	 *  - patternFind: the searched value (hexa digits, without 0x), highlighted while isGridFind.
	 *  - lastDataRead: the last bytes read from the device memory (null until a read succeeds).
	 */
	public static String patternFind = "";
	public static boolean isGridFind = false;
	public static byte[] lastDataRead = null;

	// The rows of the grid
	protected ObservableList<GridModel32> data = FXCollections.observableArrayList();

	/*
	 * mainCol groups the columns under the grid name (comparison grids). The address column is
	 * its first column unless the grid was built without address.
	 */
	protected TableColumn<GridModel32, String> mainCol;
	protected TableColumn<GridModel32, String> addressCol;
	protected TableColumn<GridModel32, String> zeroCol;
	protected TableColumn<GridModel32, String> fourCol;
	protected TableColumn<GridModel32, String> eightCol;
	protected TableColumn<GridModel32, String> cCol;
	protected TableColumn<GridModel32, String> asciiCol;

	// Columns of the partitions table of MPU devices
	protected TableColumn<GridModel32, String> nameCol;
	protected TableColumn<GridModel32, String> idCol;
	protected TableColumn<GridModel32, String> sizeCol;
	protected TableColumn<GridModel32, String> accessRightsCol;

	// 0: grid of a memory or file tab; 1: device (or first file) grid of a comparison; 2: file grid of a comparison
	protected int gridType = 0;

	// Cell factory shared by all the hexa columns, and the handler writing an edited cell to the device
	protected Callback<TableColumn<GridModel32, String>, TableCell<GridModel32, String>> tableCallBack;
	protected EventHandler<CellEditEvent<GridModel32, String>> tableEditEvent;

	private FileType fileData;
	private String filePath = "";
	private final String gridName;

	// The bytes shown and the address of the first one
	private byte[] shownBytes = null;
	private int shownAddress = 0;

	// Addresses of the bytes that differ from the compared data, and of the bytes changed since the
	// previous read while live update is on
	private final Set<Long> differentAddresses = new HashSet<Long>();
	private final Set<Long> changedAddresses = new HashSet<Long>();
	private boolean live = false;

	/*
	 * Constructor
	 * Parameters:
	 * 	fileData: the file whose data this grid will show, null for the device memory.
	 * 	bRemoveAddress: flag that indicates that this grid must show or not the
	 * address of the first column.
	 * 	sGridName: the title of the grid, shown above its columns in comparisons.
	 */
	public Grid32(FileType fileData, boolean bRemoveAddress, String sGridName) {
		this.fileData = fileData;
		this.gridName = (sGridName == null) ? "" : sGridName;

		initColumns(bRemoveAddress);
		initCellsFactories();
		initCellWriteMemory();

		setItems(data);
		// Only the device memory is written when a cell is edited
		setEditable(isDevice());
		getSelectionModel().setCellSelectionEnabled(true);
	}

	/*
	 * initColumns: creates the columns of the grid and puts them, in offset order, under mainCol.
	 */
	protected void initColumns(boolean bRemoveAddress) {
		mainCol = new TableColumn<>(gridName);
		mainCol.setSortable(false);

		if (!bRemoveAddress) {
			addressCol = new TableColumn<>("Address");
			addressCol.setSortable(false);
			addressCol.setEditable(false);
			addressCol.setCellValueFactory(new PropertyValueFactory<>("address"));
			mainCol.getColumns().add(addressCol);
		}

		zeroCol = new TableColumn<>("0");
		fourCol = new TableColumn<>("4");
		eightCol = new TableColumn<>("8");
		cCol = new TableColumn<>("C");
		asciiCol = new TableColumn<>("ASCII");

		zeroCol.setSortable(false);
		fourCol.setSortable(false);
		eightCol.setSortable(false);
		cCol.setSortable(false);
		asciiCol.setSortable(false);
		asciiCol.setEditable(false);

		// These names must match the getters of the row class (getZero, getFour, ...)
		zeroCol.setCellValueFactory(new PropertyValueFactory<>("zero"));
		fourCol.setCellValueFactory(new PropertyValueFactory<>("four"));
		eightCol.setCellValueFactory(new PropertyValueFactory<>("eight"));
		cCol.setCellValueFactory(new PropertyValueFactory<>("c"));
		asciiCol.setCellValueFactory(new PropertyValueFactory<>("ascii"));

		mainCol.getColumns().addAll(zeroCol, fourCol, eightCol, cCol, asciiCol);
	}

	/*
	 * initCellsFactories: the hexa cells are editable text cells, highlighted when they hold the
	 * searched pattern and shown in red when their bytes differ from the compared data or changed
	 * since the previous read.
	 */
	protected void initCellsFactories() {
		tableCallBack = column -> new TextFieldTableCell<GridModel32, String>(new DefaultStringConverter()) {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setStyle("");
				if (empty || item == null || item.isEmpty()) {
					return;
				}
				String style = "";
				if (isGridFind && item.equalsIgnoreCase(patternFind)) {
					style += "-fx-background-color: #FFD24D;";
				}
				if (isMarked(getTableRow() == null ? null : getTableRow().getItem(), getTableColumn(), item)) {
					style += "-fx-text-fill: #AE0158; -fx-font-weight: bold;";
				}
				setStyle(style);
			}
		};

		zeroCol.setCellFactory(tableCallBack);
		fourCol.setCellFactory(tableCallBack);
		eightCol.setCellFactory(tableCallBack);
		cCol.setCellFactory(tableCallBack);
	}

	//It's used to write data in memory when it is modified in this grid.
	protected void initCellWriteMemory() {
		tableEditEvent = event -> {
			GridModel32 row = event.getRowValue();
			String oldValue = event.getOldValue();
			String newValue = event.getNewValue() == null ? "" : event.getNewValue().trim();
			if (newValue.startsWith("0x") || newValue.startsWith("0X")) {
				newValue = newValue.substring(2);
			}
			int width = (oldValue == null) ? 0 : oldValue.length() / 2;

			if (row == null || width == 0 || newValue.isEmpty() || newValue.length() > width * 2
					|| !newValue.matches("[0-9a-fA-F]+")) {
				if (width != 0 && !newValue.isEmpty()) {
					showError("Invalid value: " + width * 2 + " hexadecimal digits at most");
				}
				refresh();
				return;
			}

			long address = cellAddress(row, event.getTableColumn());
			long value = Long.parseLong(newValue, 16);
			Memory bytes = new Memory(width);
			for (int i = 0; i < width; i++) {
				// Little-endian, as shown: "12345678" is written 78 56 34 12
				bytes.setByte(i, (byte) (value >> (8 * i)));
			}

			if (Programmer.getInstance().WriteMemory((int) address, bytes, width) != 0) {
				showError("Unable to write memory at 0x" + Long.toHexString(address).toUpperCase());
				refresh();
				return;
			}

			// Show the written value: the rows read the shown bytes when they are rebuilt
			int position = (int) (address - shownAddress);
			for (int i = 0; i < width && shownBytes != null && position + i < shownBytes.length; i++) {
				shownBytes[position + i] = bytes.getByte(i);
			}
			if (shownBytes != null) {
				int topRow = data.indexOf(row);
				data.clear();
				displayData(shownBytes, shownAddress, shownBytes.length, 0);
				scrollTo(Math.max(0, topRow));
			}
		};

		zeroCol.setOnEditCommit(tableEditEvent);
		fourCol.setOnEditCommit(tableEditEvent);
		eightCol.setOnEditCommit(tableEditEvent);
		cCol.setOnEditCommit(tableEditEvent);
	}

	/*
	 * prepareGrid: puts the columns into the grid before its rows are displayed.
	 * Parameters:
	 *  fileType: the type of the shown file.
	 *  ccontroller: reference to the configuration controller.
	 */
	protected void prepareGrid(int fileType, ConfigController ccontroller) {

		//Clean the current objects in this grid (if it has)
		clearGrid(ccontroller);

		//Prepare the width of the address column, if it isn't empty
		if (addressCol != null) {
			//We add the address column only for grid type 0
			if (gridType == 0) {
				this.getColumns().add(addressCol);
			}

			addressCol.prefWidthProperty().bind(this.widthProperty().multiply(0.15));
			addressCol.setMinWidth(95); // "0x08000000" whole
		}

		//We add the columns of the grid
		//For grid type 0 each column is added on its own, otherwise they are grouped under the main column
		if (gridType == 0) {
			this.getColumns().add(zeroCol);
			this.getColumns().add(fourCol);
			this.getColumns().add(eightCol);
			this.getColumns().add(cCol);
			this.getColumns().add(asciiCol);
		} else {
			this.getColumns().add(mainCol);
		}

		// Four hex columns at 0.13 each take 0.52 of the width, as in Grid16 and Grid8.
		zeroCol.prefWidthProperty().bind(this.widthProperty().multiply(0.13));
		fourCol.prefWidthProperty().bind(this.widthProperty().multiply(0.13));
		eightCol.prefWidthProperty().bind(this.widthProperty().multiply(0.13));
		cCol.prefWidthProperty().bind(this.widthProperty().multiply(0.13));
		// a 32-bit word ("FFFFFFFF") whole, also at the default window size
		zeroCol.setMinWidth(80);
		fourCol.setMinWidth(80);
		eightCol.setMinWidth(80);
		cCol.setMinWidth(80);

		//Depending on whether there is an address column, we apply the corresponding width to the ascii column
		if (addressCol == null) {
			asciiCol.prefWidthProperty().bind(this.widthProperty().multiply(0.460));
		} else {
			asciiCol.prefWidthProperty().bind(this.widthProperty().multiply(0.310));
		}
	}

	/*
	 * displayData: adds one row per 16 bytes.
	 * Parameters:
	 *  bytes: the data to show.
	 *  address: the address of the first shown byte.
	 *  size: the number of bytes to show.
	 *  offset: the position of the first shown byte in bytes.
	 */
	protected void displayData(byte[] bytes, int address, int size, int offset) {
		GridModel32 element;

		for (int i = 0; i < size; i += 16) {
			element = new GridModel32(address + i, bytes, i + offset);
			element.loadData();
			data.add(element);
		}
	}

	/*
	 * clearGrid: removes the rows and the columns of the grid.
	 */
	public void clearGrid(ConfigController ccontroller) {
		if (data != null) {
			data.clear();
		}
		this.getColumns().clear();
	}

	/*
	 * destroyGrid: This method destroys the objects of the grid and force the garbage collector
	 * to clear the memory used by this objects.
	 * Parameters:
	 *  ccontroller: reference to the configuration controller.
	 */
	public void destroyGrid(ConfigController ccontroller) {
		this.clearGrid(ccontroller);

		data = null;
		shownBytes = null;
		addressCol = null;
		zeroCol = null;
		fourCol = null;
		eightCol = null;
		cCol = null;
		asciiCol = null;

		System.gc();
	}

	/*
	 * readDeviceMemory: reads size bytes at address from the device, out of the UI thread, and
	 * shows them. The edition controller's semaphore is released when the read is over, for the
	 * live update loop waiting on it.
	 */
	public void readDeviceMemory(int address, int size, ConfigController ccontroller, EditionController econtroller,
			MainWindowController mcontroller) {
		if (size <= 0) {
			econtroller.getSemaphore().release();
			return;
		}
		econtroller.disableRead(true);
		econtroller.disableConnectionForEdition(true);

		Thread read = new Thread(() -> {
			byte[] bytes = null;
			try {
				PointerByReference pData = new PointerByReference();
				int status = Programmer.getInstance().ReadMemory(address, pData, size);
				if (status == 0 && pData.getValue() != null) {
					bytes = pData.getValue().getByteArray(0, size);
				}
			} finally {
				final byte[] readBytes = bytes;
				Platform.runLater(() -> {
					if (data != null) {
						if (readBytes != null) {
							markChanges(readBytes, address);
							lastDataRead = readBytes;
							showData(readBytes, address, size, ccontroller);
							mcontroller.setProgress(1.0);
						} else {
							clearGrid(ccontroller);
							mcontroller.setProgress(2.0);
						}
					}
					econtroller.disableRead(false);
					econtroller.disableConnectionForEdition(false);
					econtroller.getSemaphore().release();
				});
			}
		});
		read.setName("Read memory");
		read.setDaemon(true);
		read.start();
	}

	/*
	 * readDataFromFile: shows the file bytes from address to address + size. Bytes between
	 * segments are shown as FF.
	 */
	public void readDataFromFile(int address, int size, ConfigController ccontroller, MainWindowController mcontroller) {
		FileData file = getFileData();
		if (file == null || size <= 0) {
			return;
		}
		long start = address & 0xFFFFFFFFL;
		long end = start + size;
		long first = Long.MAX_VALUE;
		long last = Long.MIN_VALUE;
		for (SegmentData segment : file.getSegments()) {
			long segStart = segment.getAddress() & 0xFFFFFFFFL;
			if (Math.max(segStart, start) < Math.min(segStart + segment.getSize(), end)) {
				first = Math.min(first, Math.max(segStart, start));
				last = Math.max(last, Math.min(segStart + segment.getSize(), end));
			}
		}
		if (first >= last) {
			clearGrid(ccontroller);
			mcontroller.addLogMessage("No file data in this address range");
			return;
		}

		byte[] bytes = new byte[(int) (last - first)];
		java.util.Arrays.fill(bytes, (byte) 0xFF);
		for (SegmentData segment : file.getSegments()) {
			long segStart = segment.getAddress() & 0xFFFFFFFFL;
			long from = Math.max(segStart, first);
			long to = Math.min(segStart + segment.getSize(), last);
			if (from < to) {
				System.arraycopy(segment.getData(), (int) (from - segStart), bytes, (int) (from - first), (int) (to - from));
			}
		}
		showData(bytes, (int) first, bytes.length, ccontroller);
	}

	/*
	 * readDataFromTSV: shows the partitions of a TSV file, each with a check box choosing whether
	 * it is downloaded.
	 */
	public void readDataFromTSV(ConfigController ccontroller) {
		if (!(fileData instanceof FileTsvData)) {
			return;
		}
		FileTsvData tsv = (FileTsvData) fileData;
		clearGrid(ccontroller);

		TableColumn<GridModel32, Boolean> selCol = new TableColumn<>("Select");
		selCol.setCellValueFactory(cell -> {
			SimpleBooleanProperty selected = new SimpleBooleanProperty(cell.getValue().getSel());
			selected.addListener((obs, oldValue, newValue) -> cell.getValue().setSel(newValue));
			return selected;
		});
		selCol.setCellFactory(CheckBoxTableCell.forTableColumn(selCol));
		selCol.setEditable(true);
		this.getColumns().add(selCol);

		String[][] columns = { { "Opt", "opt" }, { "Id", "id" }, { "Name", "name" }, { "Type", "type" },
				{ "IP", "ip" }, { "Offset", "offset" }, { "Binary", "binary" } };
		for (String[] column : columns) {
			TableColumn<GridModel32, String> col = new TableColumn<>(column[0]);
			col.setCellValueFactory(new PropertyValueFactory<>(column[1]));
			col.setSortable(false);
			col.setEditable(false);
			this.getColumns().add(col);
		}
		selCol.setSortable(false);

		for (int i = 0; i < tsv.partitions.size(); i++) {
			data.add(new GridModel32(tsv, i));
		}
		setEditable(true);
	}

	/*
	 * displayPartitionInfo: shows the partitions of an MPU device (name, id, size, access rights).
	 */
	public void displayPartitionInfo(ConfigController ccontroller) {
		clearGrid(ccontroller);

		nameCol = new TableColumn<>("Name");
		idCol = new TableColumn<>("ID");
		sizeCol = new TableColumn<>("Size");
		accessRightsCol = new TableColumn<>("Access rights");

		nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
		idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
		sizeCol.setCellValueFactory(cell -> new SimpleStringProperty(
				cell.getValue().getSize() + " " + cell.getValue().getUnit()));
		accessRightsCol.setCellValueFactory(cell -> cell.getValue().rightsProperty());

		nameCol.setSortable(false);
		idCol.setSortable(false);
		sizeCol.setSortable(false);
		accessRightsCol.setSortable(false);

		this.getColumns().add(nameCol);
		this.getColumns().add(idCol);
		this.getColumns().add(sizeCol);
		this.getColumns().add(accessRightsCol);

		for (PartitionInfo partition : ccontroller.partitionInfoG) {
			data.add(new GridModel32(partition));
		}
	}

	/*
	 * getFindDataNumber: counts the shown values equal to the pattern.
	 * Parameters:
	 *  pattern: hexa digits, 2, 4 or 8 of them.
	 *  address, size: the range of the search, as read.
	 *  dataWidth: 0, 1 or 2 for 8, 16 or 32 bits.
	 */
	public int getFindDataNumber(String pattern, int address, int size, int dataWidth) {
		if (shownBytes == null) {
			// Nothing shown, nothing to highlight
			isGridFind = false;
			return 0;
		}
		int width = 1 << dataWidth;
		int number = 0;
		for (int i = 0; i + width <= shownBytes.length && i + width <= size; i += width) {
			long value = 0;
			for (int j = 0; j < width; j++) {
				value |= (shownBytes[i + j] & 0xFFL) << (8 * j);
			}
			String hex = Long.toHexString(value);
			while (hex.length() < width * 2) {
				hex = "0" + hex;
			}
			if (hex.equalsIgnoreCase(pattern)) {
				number++;
			}
		}
		return number;
	}

	/*
	 * setDifferentData: the data units that differ from the compared data, shown in red.
	 */
	public void setDifferentData(IProgrammer.differentDataValues[] values) {
		differentAddresses.clear();
		if (values != null) {
			int width = Math.max(1, EditionController.selectedDataWidth / 8);
			for (IProgrammer.differentDataValues value : values) {
				for (int i = 0; i < width; i++) {
					differentAddresses.add((value.address & 0xFFFFFFFFL) + i);
				}
			}
		}
		refresh();
	}

	/*
	 * setLive: while live update is on, the bytes changed since the previous read are shown in red.
	 */
	public void setLive(Boolean value) {
		live = value;
		changedAddresses.clear();
		refresh();
	}

	public FileData getFileData() {
		return (fileData instanceof FileData) ? (FileData) fileData : null;
	}

	public void setFileData(FileData fileData) {
		this.fileData = fileData;
	}

	public int getFileType() {
		return (fileData == null) ? -1 : fileData.fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setGridType(int gridType) {
		this.gridType = gridType;
	}

	// The grid shows the device memory when it has no file
	public boolean isDevice() {
		return fileData == null;
	}

	private void showData(byte[] bytes, int address, int size, ConfigController ccontroller) {
		shownBytes = bytes;
		shownAddress = address;
		prepareGrid(getFileType(), ccontroller);
		displayData(bytes, address, Math.min(size, bytes.length), 0);
	}

	// Compares a new read with the bytes shown before at the same addresses
	private void markChanges(byte[] bytes, int address) {
		changedAddresses.clear();
		if (!live || shownBytes == null) {
			return;
		}
		for (int i = 0; i < bytes.length; i++) {
			int position = address + i - shownAddress;
			if (position >= 0 && position < shownBytes.length && shownBytes[position] != bytes[i]) {
				changedAddresses.add((address + i) & 0xFFFFFFFFL);
			}
		}
	}

	private boolean isMarked(GridModel32 row, TableColumn<GridModel32, String> column, String item) {
		if (row == null || column == null || (differentAddresses.isEmpty() && changedAddresses.isEmpty())) {
			return false;
		}
		long address = cellAddress(row, column);
		for (int i = 0; i < item.length() / 2; i++) {
			if (differentAddresses.contains(address + i) || changedAddresses.contains(address + i)) {
				return true;
			}
		}
		return false;
	}

	// The row address plus the column offset, which is the column title in hexa
	private long cellAddress(GridModel32 row, TableColumn<GridModel32, ?> column) {
		return (Long.decode(row.getAddress()) + Integer.parseInt(column.getText(), 16)) & 0xFFFFFFFFL;
	}

	private void showError(String text) {
		Alert message = new Alert(AlertType.ERROR, text);
		message.setHeaderText(null);
		if (getScene() != null) {
			message.initOwner(getScene().getWindow());
		}
		message.showAndWait();
	}
}
