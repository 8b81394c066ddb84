package com.st.edition;

import com.st.controllers.ConfigController;
import com.st.files.FileType;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

//A Grid that will show data in hexa 16-bit format in each row
public class Grid16 extends Grid32 {
	/**
	 * The 16-bit words at row offsets 2, 6, A and E. The columns are typed on GridModel32, but
	 * PropertyValueFactory looks the getters up on each row's own class, so it finds getTwo() and
	 * the others on GridModel16 rows.
	 */
	protected TableColumn<GridModel32, String> twoCol;
	protected TableColumn<GridModel32, String> sixCol;
	protected TableColumn<GridModel32, String> aCol;
	protected TableColumn<GridModel32, String> eCol;
	
	/*
	 * Constructor
	 * Parameters:
	 * 	fileData: the file whose data this grid will show.
	 * 	bRemoveAddress: flag that indicates that this grid must show or not the 
	 * address of the first column.
	 * 	sGridName: specified that the current GridType.
	 */
	public Grid16(FileType fileData, boolean bRemoveAddress, String sGridName) {
		super(fileData, bRemoveAddress, sGridName);
	}
	
	//See GridXX objects.
	@Override
	protected void initColumns(boolean bRemoveAddress) {
		super.initColumns(bRemoveAddress);
		
		twoCol = new TableColumn<>("2");
		sixCol = new TableColumn<>("6");
		aCol = new TableColumn<>("A");
		eCol = new TableColumn<>("E");
		
		twoCol.setSortable(false);
		sixCol.setSortable(false);
		aCol.setSortable(false);
		eCol.setSortable(false);
		
		// These names must match the getters on the row class (getTwo, getSix, getA, getE). If a
		// name does not match, the column's cells stay blank.
		twoCol.setCellValueFactory(new PropertyValueFactory<>("two"));
		sixCol.setCellValueFactory(new PropertyValueFactory<>("six"));
		aCol.setCellValueFactory(new PropertyValueFactory<>("a"));
		eCol.setCellValueFactory(new PropertyValueFactory<>("e"));
		
		// Removing and re-adding puts every column in offset order: 0, 2, 4, 6, 8, A, C, E, then
		// ascii. twoCol is not in mainCol yet, so removing it does nothing.
		mainCol.getColumns().remove(zeroCol);
		mainCol.getColumns().remove(twoCol);
		mainCol.getColumns().remove(fourCol);
		mainCol.getColumns().remove(eightCol);
		mainCol.getColumns().remove(cCol);
		mainCol.getColumns().remove(asciiCol);
		
		mainCol.getColumns().addAll(zeroCol, twoCol, fourCol, sixCol, eightCol, 
										aCol, cCol, eCol, asciiCol);
	}
	
	//See GridXX objects.
	@Override
	protected void initCellsFactories() {
		super.initCellsFactories();
		
		// This relies on initColumns having already created these four columns. They share the
		// same cell factory as the inherited columns.
		twoCol.setCellFactory(tableCallBack);
		sixCol.setCellFactory(tableCallBack);
		aCol.setCellFactory(tableCallBack);
		eCol.setCellFactory(tableCallBack);
	}
	
	//It's used to write data in memory when it is modified in this grid.
	@Override
	protected void initCellWriteMemory() {
		super.initCellWriteMemory();
		
		twoCol.setOnEditCommit(tableEditEvent);
		sixCol.setOnEditCommit(tableEditEvent);
		aCol.setOnEditCommit(tableEditEvent);
		eCol.setOnEditCommit(tableEditEvent);
	}
	
	//See GridXX objects.
	@Override
	protected void prepareGrid(int fileType, ConfigController ccontroller) {
		
		//Clean the current objects in this grid (if it has)
		clearGrid(ccontroller);
		
		//Prepare the width of the address column, if it isn't empty
		if(addressCol != null) {
			//We add the address column only for grid type 0
			if(gridType == 0) {
				this.getColumns().add(addressCol);
			}
			
			addressCol.prefWidthProperty().bind(this.widthProperty().multiply(0.15));
		}
		
		//We add the columns of the grid
		//For grid type 0 each column is added on its own, otherwise they are grouped under the main column
		if(gridType == 0) {
			this.getColumns().add(zeroCol);
			this.getColumns().add(twoCol);
			this.getColumns().add(fourCol);
			this.getColumns().add(sixCol);
			this.getColumns().add(eightCol);
			this.getColumns().add(aCol);
			this.getColumns().add(cCol);
			this.getColumns().add(eCol);
			this.getColumns().add(asciiCol);
		}else {
			this.getColumns().addAll(mainCol);
		}
		
		// Eight hex columns at 0.065 each take 0.52 of the width. With the address column, 0.15 +
		// 0.52 + 0.31 = 0.98. Without it, 0.52 + 0.46 = 0.98. Changing one ratio means rebalancing
		// the others.
		zeroCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		twoCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		fourCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		sixCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		eightCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		aCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		cCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		eCol.prefWidthProperty().bind(this.widthProperty().multiply(0.065));
		
		
		//Depending on whether there is an address column, we apply the corresponding width to the ascii column
		if(addressCol == null) {
			asciiCol.prefWidthProperty().bind(this.widthProperty().multiply(0.460));
		}else {
			asciiCol.prefWidthProperty().bind(this.widthProperty().multiply(0.310));		
		}
	}

	//See GridXX objects.
	@Override
	protected void displayData(byte[] bytes, int address, int size, int offset) {
		GridModel16 element;
		
		// One row per 16 bytes. address + i is the shown address and i + offset is the position in
		// bytes. For example, size 40 gives rows at i = 0, 16 and 32. How many bytes a row shows
		// is limited by the end of bytes, not by size.
		for (int i = 0; i < size; i += 16) {
			element = new GridModel16(address + i, bytes, i + offset);
			// The row constructor only fills the address and ascii fields, so the hex columns stay
			// empty unless loadData runs before the row is added.
			element.loadData();
			data.add(element);
		}
	}
	
	/*
	 * 
	 * destroyGrid: This method destroys the objects of the grid and force the garbage collector 
	 * to clear the memory used by this objects.
	 * Parameters:
	 *  ccontroller: reference to the configuration controller.
	 */
	@Override
	public void destroyGrid(ConfigController ccontroller) {
		// clearGrid runs while the columns are still set. Because data is nulled afterwards, this
		// grid cannot be prepared or filled again.
		this.clearGrid(ccontroller);
		
		data = null;
		addressCol = null;
        zeroCol = null;
        twoCol = null;
        fourCol = null;
        sixCol = null;
        eightCol = null;
        aCol = null;
        cCol = null;
        eCol = null;
        asciiCol = null;
        
		// This only asks the JVM to collect. It does not guarantee the memory is freed.
		System.gc();
	}
}
