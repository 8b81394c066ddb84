package com.st.edition;

import com.st.controllers.ConfigController;
import com.st.files.FileType;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

//A Grid that will show data in hexa 8-bit format in each row
public class Grid8 extends Grid16 {
	/**
	 * The odd byte offsets 1, 3, 5, 7, 9, B, D and F. Together with the inherited columns, each
	 * byte of a 16-byte row gets its own column.
	 */
	protected TableColumn<GridModel32, String> oneCol;
	protected TableColumn<GridModel32, String> threeCol;
	protected TableColumn<GridModel32, String> fiveCol;
	protected TableColumn<GridModel32, String> sevenCol;
	protected TableColumn<GridModel32, String> nineCol;
	protected TableColumn<GridModel32, String> bCol;
	protected TableColumn<GridModel32, String> dCol;
	protected TableColumn<GridModel32, String> fCol;
	
	/*
	 * Constructor
	 * Parameters:
	 * 	fileData: the file whose data this grid will show.
	 * 	bRemoveAddress: flag that indicates that this grid must show or not the 
	 * address of the first column.
	 * 	sGridName: specified that the current GridType.
	 */
	public Grid8(FileType fileData, boolean bRemoveAddress, String sGridName) {
		super(fileData, bRemoveAddress, sGridName);
	}
	
	//See GridXX objects.
	@Override
	protected void initColumns(boolean bRemoveAddress) {
		// The parent call already builds the Grid16 columns and puts them into mainCol. They are
		// taken out and reordered below.
		super.initColumns(bRemoveAddress);
		
		oneCol = new TableColumn<>("1");
		threeCol = new TableColumn<>("3");
		fiveCol = new TableColumn<>("5");
		sevenCol = new TableColumn<>("7");
		nineCol = new TableColumn<>("9");
		bCol = new TableColumn<>("B");
		dCol = new TableColumn<>("D");
		fCol = new TableColumn<>("F");
		
		oneCol.setSortable(false);
		threeCol.setSortable(false);
		fiveCol.setSortable(false);
		sevenCol.setSortable(false);
		nineCol.setSortable(false);
		bCol.setSortable(false);
		dCol.setSortable(false);
		fCol.setSortable(false);
		
		// Each name must match a getter on the row object, for example "one" needs getOne(). If a
		// name does not match, the column's cells stay blank.
		oneCol.setCellValueFactory(new PropertyValueFactory<>("one"));
		threeCol.setCellValueFactory(new PropertyValueFactory<>("three"));
		fiveCol.setCellValueFactory(new PropertyValueFactory<>("five"));
		sevenCol.setCellValueFactory(new PropertyValueFactory<>("seven"));
		nineCol.setCellValueFactory(new PropertyValueFactory<>("nine"));
		bCol.setCellValueFactory(new PropertyValueFactory<>("b"));
		dCol.setCellValueFactory(new PropertyValueFactory<>("d"));
		fCol.setCellValueFactory(new PropertyValueFactory<>("f"));
		
		// Every byte column is removed, including the ones Grid16 already added, so that the 16
		// columns and ascii end up once each in offset order 0 to F. oneCol and the other new
		// columns are not in mainCol yet, so removing them does nothing.
		mainCol.getColumns().remove(zeroCol);
		mainCol.getColumns().remove(oneCol);
		mainCol.getColumns().remove(twoCol);
		mainCol.getColumns().remove(threeCol);
		mainCol.getColumns().remove(fourCol);
		mainCol.getColumns().remove(fiveCol);
		mainCol.getColumns().remove(sixCol);
		mainCol.getColumns().remove(sevenCol);
		mainCol.getColumns().remove(eightCol);
		mainCol.getColumns().remove(nineCol);
		mainCol.getColumns().remove(aCol);
		mainCol.getColumns().remove(bCol);
		mainCol.getColumns().remove(cCol);
		mainCol.getColumns().remove(dCol);
		mainCol.getColumns().remove(eCol);
		mainCol.getColumns().remove(fCol);
		mainCol.getColumns().remove(asciiCol);
		
		mainCol.getColumns().addAll(zeroCol, oneCol, twoCol, threeCol, fourCol,
									fiveCol, sixCol, sevenCol, eightCol,
									nineCol, aCol, bCol, cCol, 
									dCol, eCol, fCol, asciiCol);
	}
	
	//See GridXX objects.
	@Override
	protected void initCellsFactories() {
		super.initCellsFactories();
		
		// This relies on initColumns having created these eight columns. They share the cell
		// factory already set on the inherited columns.
		oneCol.setCellFactory(tableCallBack);
		threeCol.setCellFactory(tableCallBack);
		fiveCol.setCellFactory(tableCallBack);
		sevenCol.setCellFactory(tableCallBack);
		nineCol.setCellFactory(tableCallBack);
		bCol.setCellFactory(tableCallBack);
		dCol.setCellFactory(tableCallBack);
		fCol.setCellFactory(tableCallBack);
	}
	
	//It's used to write data in memory when it is modified in this grid.
	@Override
	protected void initCellWriteMemory() {
		super.initCellWriteMemory();
		
		// Edits in the new columns go through the same commit handler as the inherited ones.
		oneCol.setOnEditCommit(tableEditEvent);
		threeCol.setOnEditCommit(tableEditEvent);
		fiveCol.setOnEditCommit(tableEditEvent);
		sevenCol.setOnEditCommit(tableEditEvent);
		nineCol.setOnEditCommit(tableEditEvent);
		bCol.setOnEditCommit(tableEditEvent);
		dCol.setOnEditCommit(tableEditEvent);
		fCol.setOnEditCommit(tableEditEvent);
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
			
			// This width is bound whenever the address column exists, even when gridType is not 0
			// and the column is not added here.
			addressCol.prefWidthProperty().bind(this.widthProperty().multiply(0.15));
		}
		
		//We add the columns of the grid
		//For grid type 0 each column is added on its own, otherwise they are grouped under the main column
		if(gridType == 0) {
			this.getColumns().add(zeroCol);
			this.getColumns().add(oneCol);
			this.getColumns().add(twoCol);
			this.getColumns().add(threeCol);
			this.getColumns().add(fourCol);
			this.getColumns().add(fiveCol);
			this.getColumns().add(sixCol);
			this.getColumns().add(sevenCol);
			this.getColumns().add(eightCol);
			this.getColumns().add(nineCol);
			this.getColumns().add(aCol);
			this.getColumns().add(bCol);
			this.getColumns().add(cCol);
			this.getColumns().add(dCol);
			this.getColumns().add(eCol);
			this.getColumns().add(fCol);
			this.getColumns().add(asciiCol);
		}else {
			this.getColumns().add(mainCol);
		}
		
		// Sixteen hex columns at 0.033 each take 0.528 of the width. With the address column, 0.15
		// + 0.528 + 0.3 = 0.978. Without it, 0.528 + 0.45 = 0.978. Changing one ratio means
		// rebalancing the others.
		zeroCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		oneCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		twoCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		threeCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		fourCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		fiveCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		sixCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		sevenCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		eightCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		nineCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		aCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		bCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		cCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		dCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		eCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		fCol.prefWidthProperty().bind(this.widthProperty().multiply(0.033));
		
		//Depending on whether there is an address column, we apply the corresponding width to the ascii column
		if(addressCol == null) {
			asciiCol.prefWidthProperty().bind(this.widthProperty().multiply(0.45));
		}else {
			asciiCol.prefWidthProperty().bind(this.widthProperty().multiply(0.3));		
		}

	}
	
	//See GridXX objects.
	@Override
	protected void displayData(byte[] bytes, int address, int size, int offset) {
		GridModel8 element;
		
		// Rows still start every 16 bytes, as in Grid16, so the same address appears at the start
		// of a row in both grid types.
		for (int i = 0; i < size; i += 16) {
			element = new GridModel8(address + i, bytes, i + offset);
			// loadData must run before the row is added, or its hex columns stay empty.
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
		// clearGrid needs the columns still set, so it must run before the references below are
		// dropped. Afterwards data is null and the grid cannot be filled again.
		this.clearGrid(ccontroller);
		
		data = null;
		addressCol = null;
        zeroCol = null;
        oneCol = null;
        twoCol = null;
        threeCol = null;
        fourCol = null;
        fiveCol = null;
        sixCol = null;
        sevenCol = null;
        eightCol = null;
        nineCol = null;
        aCol = null;
        bCol = null;
        cCol = null;
        dCol = null;
        eCol = null;
        fCol = null;
        asciiCol = null;
        
        // Unlike Grid16, this also drops the inherited nameCol, idCol, sizeCol and accessRightsCol
        // references.
        nameCol = null;
        idCol = null;
        sizeCol = null;
        accessRightsCol = null;
		
		// This only asks the JVM to collect. It does not guarantee the memory is freed.
		System.gc();
	}
}
