/*
 * Lets the user view, search and compare memory contents in hex grids, read either from a
 * connected target through the Programmer singleton or from files, and keeps the address, size and
 * data-width inputs that drive every read. Each read request (button, Enter key, width change or a
 * fire method) comes down to a grid plus an address and size: getAddressAndSize parses and
 * defaults the text fields, setMaxSize may trim the size to the flash end, and the grid then
 * performs the read itself. The main-tab grid, the device-versus-file pair and the
 * file-versus-file pair are separate fields, and a width change rebuilds whichever set is shown.
 * Size, several flags and the address history are static, so all instances of this controller
 * share them. ConfigController and MainWindowController must be injected through their setters
 * before reading, since most read paths dereference them.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.edition.Grid16;
import com.st.edition.Grid32;
import com.st.edition.Grid8;
import com.st.files.FileManager;
import com.st.files.FileType;
import com.st.files.ProgUtility;
import com.st.files.SegmentData;
import com.st.utility.Utility;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class EditionController implements Initializable {

	/**
	 * Container of the main-tab grid; setGrid and changeGrid add and swap the grid inside it.
	 */
	@FXML
	private VBox mainBox;

	/**
	 * Item indexes 0, 1 and 2 mean 8, 16 and 32 bits; changeWidth and findData rely on the order
	 * set in initialize.
	 */
	@FXML
	public ComboBox<String> dataWidth;

	/**
	 * Its disabled state decides whether Enter and saveAddress trigger a read, and its scene
	 * supplies the owner window for the address and size alerts.
	 */
	@FXML
	private SplitMenuButton read;

	/**
	 * Editable combo whose editor text is the start address; its entries are the recent-address
	 * history mirrored in the static addresses list.
	 */
	@FXML
	public ComboBox<String> addressField;

	/**
	 * Size text, decoded by Integer.decode, so both "0x400" and "1024" are accepted.
	 */
	@FXML
	public TextField sizeField;

	/**
	 * Search pattern; findData requires the 0x prefix and exactly two hex digits per byte of the
	 * selected width.
	 */
	@FXML
	public TextField findField;
	
	/**
	 * Starts with zero permits, so an acquire on it blocks until some release; setSemaphore can
	 * replace it.
	 */
	private Semaphore semaphore = new Semaphore(0);

	/**
	 * Holds the device grid, added first, and the file grid of the device-versus-file comparison.
	 */
	private HBox compareBox = new HBox();
	
	/**
	 * Holds the two grids of the file-versus-file comparison in the order they were added.
	 */
	private HBox filesCompareBox = new HBox();

	/**
	 * grid is the main-tab grid; memGrid and fileGrid form the device-versus-file pair;
	 * firstFileGrid and secondFileGrid form the file-versus-file pair. Grid8 and Grid16 instances
	 * are stored here too, as they are passed wherever Grid32 is expected.
	 */
	private Grid32 grid,memGrid,fileGrid,firstFileGrid,secondFileGrid;
	

	/**
	 * Start address of the last read; a long so that addresses above 0x7FFFFFFF decode, though it
	 * is cast to int before being passed to the grids.
	 */
	public long address = 0;
	/**
	 * Static, so a size parsed by one instance is what any other instance sees; findData reuses it
	 * to bound its search and its reported range.
	 */
	public static int size = 0;

	/**
	 * Set by fireRead after a file grid's segment is copied into the fields; the next
	 * getAddressAndSize replaces the size text with EditionWindow.opnedFileSize and clears the
	 * flag.
	 */
	public static boolean firstFileOpen = false;

	/**
	 * Static once-only flag for readGrid: false until the first device read in the process has run
	 * getAddressAndSize to fill defaults.
	 */
	public static boolean sizeandaddress = false;

	/**
	 * Null until setConfigController; source of connection state, device id, flash size and the
	 * interface selection.
	 */
	private ConfigController controller = null;
	private MainWindowController mcontroller = null;

	private Programmer programmer = Programmer.getInstance();

	public static ArrayList<String> filesList = new ArrayList<String>();
	/**
	 * Recent-address history, static so a newly loaded controller refills its combo from it in
	 * addressAndSizeFields.
	 */
	public static ArrayList<String> addresses= new ArrayList<String>();

	/**
	 * Last address confirmed through saveAddress.
	 */
	public static String selectedAddress="0x08000000";

	/**
	 * Last width chosen in changeWidth, in bits; updateCompareGrid passes it to
	 * computeDifferentDataValues.
	 */
	public static int selectedDataWidth = 32;


	/**
	 * Installs the input filters and address history first, then fills the width choices and
	 * selects index 2, 32-bit, matching the default of selectedDataWidth.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		//Initialize addressField
		addressAndSizeFields();
		//set values to dataWidth and select 32
		dataWidth.getItems().addAll("8-bit", "16-bit", "32-bit");
		dataWidth.getSelectionModel().select(2);
	}


	/**
	 * Only stores the value; the next getAddressAndSize overwrites it from the address field.
	 */
	public void setStartAddress(Long lAddress){
		address = lAddress;
	}


	/**
	 * Fills defaults into empty fields, then parses the address into address and the size into the
	 * static size, returning false after an error alert if either text does not decode.
	 * Long.decode and Integer.decode accept 0x-prefixed hex as well as decimal, so "0x400" and
	 * "1024" both give 1024. The size goes through setMaxSize only for device grids, and while
	 * connected only when isDfuIap() returns 0. The address is stored before the size is parsed,
	 * so a bad size still leaves the new address in place, and the field and flag changes happen
	 * even when false is returned.
	 */
	public boolean getAddressAndSize(Grid32 grid) {

		// in case the address field is empty, we force it to be the flash start address
		if (addressField.getEditor().getText().isEmpty()){
			if (Utility.isBlueNrgSpirit(controller.deviceStructure.deviceId))
			{
				addressField.getEditor().setText(Utility.BLUENRG_FLASH_START);
			}
			else{
				addressField.getEditor().setText(Utility.STM32_FLASH_START);
			}
		}

		boolean isMemory = false ;
		isMemory = grid.isDevice();
		//When the size is not filled for a device grid, the size is forced to be 0x400

		if (sizeField.getText().isEmpty() && isMemory ) { 
			sizeField.setText("0x"+ Integer.toHexString(0x400));
		}
		//When the size is empty for a file grid, or a file was just opened, the size is forced to the opened file size.
		if (((sizeField.getText().isEmpty() && !isMemory ) )|| firstFileOpen){
			// For example an opened file size of 4096 gives "0x1000".
			sizeField.setText("0x"+ Integer.toHexString(EditionWindow.opnedFileSize).toUpperCase());
		}

		// Cleared whatever the outcome, so the file-size override applies to a single call only.
		firstFileOpen = false;

		try {
			address= Long.decode(addressField.getEditor().getText());
		} catch (NumberFormatException e) {
			Alert message = new Alert(AlertType.ERROR,"Invalid address");
			message.setHeaderText(null);
			message.initOwner(read.getScene().getWindow()); 
			message.showAndWait();
			return false;
		}

		try {
			size = Integer.decode(sizeField.getText());

			// While connected, a non-zero isDfuIap() result skips clamping; while disconnected,
			// device grids are always clamped using whatever deviceStructure holds.
			if (controller.isConnected){
				if (programmer.isDfuIap() == 0 && isMemory){
					size =setMaxSize(address,size);
				}
			}
			else{
				if (isMemory){
					size =setMaxSize(address,size);
				}
			}

			return true;

		} catch (NumberFormatException e) {
			Alert message = new Alert(AlertType.ERROR,"Invalid size");
			message.setHeaderText(null);
			message.setHeaderText(null);
			message.initOwner(read.getScene().getWindow()); 
			message.showAndWait();
			return false;
		}

	}

	/**
	 * Returns the size to use for a read at address: the given size unless the read runs past the
	 * flash end and the user accepts the Apply prompt, in which case sizeField is rewritten too.
	 * Declining, closing the dialog, or an address outside the checked windows returns the size
	 * unchanged. The end comes from deviceStructure for most device ids and from a word read from
	 * the target for ids 1172, 1173 and 1174.
	 */
	private int setMaxSize (long address,int size){

		int maxSize = size;
		// Last byte of the request: address 0x08000000 with size 0x400 ends at 0x080003FF.
		int endAddr = (int) (size-1+address);

		if ((controller.deviceStructure.deviceId!=1173 && controller.deviceStructure.deviceId!=1174 && controller.deviceStructure.deviceId!=1172 ) ){
			// Flash end from the size in KiB: flashSize 64 gives 64*1024 + 0x8000000 - 1 =
			// 0x0800FFFF; maxAddr1 is the same span above 0xC000000.
			int maxAddr = (controller.deviceStructure.flashSize * 1024) +0x8000000-1;
			int maxAddr1 = (controller.deviceStructure.flashSize * 1024) +0xC000000-1;
			// fixed flash end address for these devices and flash sizes
			if ( (controller.deviceStructure.deviceId==1129 && controller.deviceStructure.flashSize==128) || (controller.deviceStructure.flashSize==256) ){
				maxAddr= 0x807FFFF;
			}

			// Worked case: flashSize 64, address 0x08000000, size 0x20000 gives endAddr
			// 0x0801FFFF, above 0x0800FFFF, so the prompt appears and Apply yields 0x0800FFFF -
			// 0x08000000 + 1 = 0x10000.
			if (address>=0x8000000 && address <= maxAddr){
				if (endAddr > maxAddr){
					Alert alert = new Alert(AlertType.CONFIRMATION,"You have exceeded the maximum size, redirected to the maximum Size starting from the start address.\nDo you want to proceed ?");
					alert.setHeaderText(null);

					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");

					Optional<ButtonType> result = alert.showAndWait();

					if (result.isPresent() && result.get() == ButtonType.CANCEL)
					{

					}

					if (result.isPresent() && result.get() == ButtonType.OK)
					{
						maxSize = (int) (maxAddr - address +1);
						// Convert int to String.
						String HexmaxSize = Integer.toHexString(maxSize);
						// Concatenate "0x" to the number.
						sizeField.setText("0x".concat(HexmaxSize));
					}
				}
			}
			else if (address>=0xC000000 && address <= maxAddr1 ){
				// Same clamp for requests starting in the window above 0xC000000, measured against
				// maxAddr1.
				if (endAddr > maxAddr1){
					Alert alert = new Alert(AlertType.CONFIRMATION,"You have exceeded the maximum size, redirected to the maximum Size starting from the start address.\nDo you want to proceed ?");
					alert.setHeaderText(null);

					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");

					Optional<ButtonType> result = alert.showAndWait();

					if (result.isPresent() && result.get() == ButtonType.CANCEL)
					{

					}

					if (result.isPresent() && result.get() == ButtonType.OK)
					{
						maxSize = (int) (maxAddr1 - address +1);
						// Convert int to String.
						String HexmaxSize = Integer.toHexString(maxSize);
						// Concatenate "0x" to the number.
						sizeField.setText("0x".concat(HexmaxSize));
					}
				}
			}
		}else {

			// Index selected in the ConfigController interface list; together with isStlinkTarget
			// it picks the address of the boundary word.
			int Interface = controller.stlinkPort.getSelectionModel().getSelectedIndex();
			// Stays 0 if none of the conditions below matches, and address 0 is then read.
			int FLASH_SFR = 0;

			if (controller.isStlinkTarget() && (Interface==0 || Interface==1)){
				FLASH_SFR = 0x58004080;
			}
			else if (!controller.isStlinkTarget() || Interface==2 || Interface==3 || Interface==4){

				if ((controller.deviceStructure.deviceId==1173)|| (controller.deviceStructure.deviceId==1174))
				{
					FLASH_SFR =0x1FFF8070;
				}
				else if(controller.deviceStructure.deviceId==1172)
				{
					FLASH_SFR =0x1FFF7870;
				}

			}

			// Reads four bytes at FLASH_SFR into a native buffer and takes them as one int; only
			// its low byte is used.
			PointerByReference dataFLASH_SFR  = new PointerByReference();
			programmer.ReadMemory(FLASH_SFR, dataFLASH_SFR, 4);
			int dataWB = dataFLASH_SFR.getValue().getInt(0);

			int valueSFSA = dataWB & 0xFF;
			// The low byte counts 4 KiB pages from 0x8000000: a low byte of 0x80 gives 128*4096 +
			// 0x8000000 = 0x08080000, so the last allowed address maxAddrWB is 0x0807FFFF.
			int addressSFSA = (valueSFSA * 4096)+0x8000000;

			int maxAddrWB = addressSFSA-1; 

			// Only addresses from 0x8000000 up to that boundary are checked in this branch.
			if (address>=0x8000000 && address <= maxAddrWB){
				if (endAddr > maxAddrWB){
					Alert alert = new Alert(AlertType.CONFIRMATION,"You have exceeded the maximum size, redirected to the maximum Size starting from the start address.\nDo you want to proceed ?");
					alert.setHeaderText(null);

					((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");

					Optional<ButtonType> result = alert.showAndWait();

					if (result.isPresent() && result.get() == ButtonType.CANCEL)
					{

					}

					if (result.isPresent() && result.get() == ButtonType.OK)
					{
						maxSize = (int) (maxAddrWB - address +1);
						// Convert int to String.
						String HexmaxSize = Integer.toHexString(maxSize);
						// Concatenate "0x" to the number.
						sizeField.setText("0x".concat(HexmaxSize));
					}

				}

			}


		}
		return maxSize;
	}


	/**
	 * Enter in an input re-reads the main grid unless the Read button is disabled; readGrid
	 * returns at once when no main grid is set.
	 */
	@FXML
	private void enter(ActionEvent event) {
		if(!read.isDisabled()){
			readGrid(grid);
		}
	}

	/**
	 * Counts cells of the main grid equal to a hex pattern whose digit count matches the selected
	 * width, such as "0x12345678" for 32-bit, "0x1234" for 16-bit or "0x12" for 8-bit, then
	 * reports the count. Device grids need a live connection first.
	 */
	@FXML
	private void findData(ActionEvent event){

		if (grid==null)
			return;

		if (grid.isDevice() && !controller.isConnected){
			Alert message = new Alert(AlertType.ERROR, "Device is disconnected, please connect to device !");
			message.setTitle("Find data");
			message.setHeaderText(null);
			message.initOwner(findField.getScene().getWindow()); 
			message.showAndWait();
			return;
		}

		String pattern=new String("");
		// The shared pattern is cleared before validation, so a rejected input leaves no earlier
		// pattern in Grid32.patternFind.
		Grid32.patternFind = "";

		int dataGridWidh = dataWidth.getSelectionModel().getSelectedIndex();

		try {
			pattern =findField.getText();
		} catch (NumberFormatException e) {
			Alert message = new Alert(AlertType.ERROR,"Invalid value");
			message.setTitle("Find data");
			message.setHeaderText(null);
			message.initOwner(findField.getScene().getWindow()); 
			message.showAndWait();
			return;
		}

		// An empty field clears the shared find flag and then falls through to the final Invalid
		// value alert, since it lacks the 0x prefix.
		if (pattern.isEmpty()){
			Grid32.isGridFind = false;
		}

		// Only the digits after "0x" are kept; "0x" alone fails the length test and also ends in
		// the final Invalid value alert.
		if (pattern.startsWith("0x")&& pattern.length()>2){
			pattern = pattern.substring(2, pattern.length());

			if (dataGridWidh==2 && pattern.length()!=8){
				Alert message = new Alert(AlertType.ERROR,"Invalid value." + " Data width = 32-bit !");
				message.setTitle("Find data");
				message.setHeaderText(null);
				message.initOwner(findField.getScene().getWindow()); 

				message.showAndWait();
				return;
			}

			else if (dataGridWidh==1 && pattern.length()!=4){
				Alert message = new Alert(AlertType.ERROR,"Invalid value." + " Data width = 16-bit !");
				message.setTitle("Find data");
				message.setHeaderText(null);
				message.initOwner(findField.getScene().getWindow()); 

				message.showAndWait();
				return;
			}

			else  if (dataGridWidh==0 && pattern.length()!=2){
				Alert message = new Alert(AlertType.ERROR,"Invalid value." + " Data width = 8-bit !");
				message.setTitle("Find data");
				message.setHeaderText(null);
				message.initOwner(findField.getScene().getWindow()); 

				message.showAndWait();
				return;
			}

			Grid32.isGridFind = true;
			Grid32.patternFind = pattern;
			int number = 0;

			grid.refresh();

			// Address is narrowed to int and size is the static value from the last read, so the
			// search covers the range last loaded rather than what the fields currently show.
			number= grid.getFindDataNumber(pattern,(int) address,size ,dataGridWidh);
			// The flag is read again after the search; when it is false no result message is
			// shown.
			if(Grid32.isGridFind){

				if (number==0 ){

					Alert message = new Alert(AlertType.INFORMATION, "No Data Found");
					message.setTitle("Find data");
					message.setHeaderText(null);
					message.initOwner(findField.getScene().getWindow()); 

					message.showAndWait();

					return;
				}

				else {
					String msg="Pattern : 0x" + pattern.toUpperCase() + "\n";
					// For example 3 matches with address 0x08000000 and size 0x400 give "3 data
					// matching [from 0x8000000 to 0x80003FF]".
					msg = msg + Integer.toString(number) + " data matching [from 0x" + Integer.toHexString((int) address).toUpperCase() + " to 0x"+Integer.toHexString((int) address+size-1).toUpperCase() + "]";

					Alert message = new Alert(AlertType.INFORMATION, msg);
					message.setTitle("Find data");
					message.setHeaderText(null);
					message.initOwner(findField.getScene().getWindow()); 

					message.showAndWait();

					return;
				}

			}	

		}
		else {

			Alert message = new Alert(AlertType.ERROR,"Invalid value");
			message.setTitle("Find data");
			message.setHeaderText(null);
			message.initOwner(findField.getScene().getWindow()); 

			message.showAndWait();

			return;
		}


	}


	/**
	 * Reads the main grid if allowed, then records the typed address in the history and makes it
	 * the selection and selectedAddress.
	 */
	@FXML
	private void saveAddress(ActionEvent event)
	{

		String newItem = addressField.getEditor().getText();

		if(!read.isDisabled()){
			readGrid(grid);
		}

		// Only entries of exactly 10 characters, such as "0x08000000", that are not yet listed
		// enter the history.
		if( !addressField.getItems().contains(newItem) && newItem.length()==10)
		{
			// Up to 8 items a new entry is simply appended; beyond that the oldest is dropped
			// after appending, so the list settles at 9 entries (9 become 10, then 9 again). The
			// static list is changed in step so both keep the same order.
			if (addressField.getItems().size()<=8){
				addresses.add(newItem);
				addressField.getItems().add(newItem);
			}
			else if(addressField.getItems().size()>8)
			{
				addresses.add(newItem);
				addressField.getItems().add(newItem);
				addresses.remove(0);
				addressField.getItems().remove(0);

			}

		}
		addressField.getSelectionModel().select(newItem);
		selectedAddress = (String) addressField.getSelectionModel().getSelectedItem();


	}



	/**
	 * Applies a new data width: index 0, 1 or 2 sets selectedDataWidth to 8, 16 or 32 and rebuilds
	 * the visible grids as Grid8, Grid16 or Grid32 over the same data. On the comparison tab the
	 * device-versus-file pair is rebuilt only while connected, and the file-versus-file pair only
	 * when both its grids exist, each with fresh titles and difference data. Elsewhere the main
	 * grid is replaced and read again.
	 */
	@FXML
	public void changeWidth(ActionEvent event){

		boolean bIsCompareTab = EditionWindow.getInstance().isComparisonTab();

		// One FileManager serves every displayFileInfo call in this change.
		FileManager fileManager = new FileManager();

		switch (dataWidth.getSelectionModel().getSelectedIndex()) {
		case 0:

			selectedDataWidth = 8;

			if(bIsCompareTab){

				if (controller.isConnected){

					if ((memGrid != null) && (fileGrid != null))
					{
						// The path is taken from the old file grid before it is destroyed;
						// getCompareGridTitle is called with true for the file grid title and
						// false for the memory grid title.
						String sFirstFilePath = fileGrid.getFilePath();

						FileType fileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
						String sFileGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType, sFirstFilePath, true);
						String sMemGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType, sFirstFilePath, false);


						// The new pair is built from the data the old pair holds; the second
						// argument is true only for the file grid.
						Grid8 firstGrid = new Grid8(memGrid.getFileData(),false,sMemGridTitle);
						Grid8 secondGrid = new Grid8(fileGrid.getFileData(),true,sFileGridTitle);

						updateCompareGrid(firstGrid,secondGrid,sFirstFilePath);
					}

				}
				if ((firstFileGrid != null) && (secondFileGrid != null))
				{
					String sFirstFilePath = firstFileGrid.getFilePath();
					String sSecondFilePath = secondFileGrid.getFilePath();

					FileType firstFileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
					FileType secondFileType = EditionWindow.getInstance().displayFileInfo(sSecondFilePath, fileManager);

					String sFirstGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, firstFileType, sFirstFilePath, true);
					String sSecondGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, secondFileType, sSecondFilePath, true);


					// File-versus-file grids are built from the FileType returned by
					// displayFileInfo rather than from the old grids' data.
					Grid8 firstGrid = new Grid8(firstFileType,false,sFirstGridTitle);
					Grid8 secondGrid = new Grid8(secondFileType,false,sSecondGridTitle);

					updateCompareFileToFileGrid(firstGrid,secondGrid,sFirstFilePath,sSecondFilePath);
				}

			}
			else
			{
				if (grid != null){
					// grid is the field, so readGrid below reads into the grid that changeGrid has
					// just installed.
					changeGrid( new Grid8( grid.getFileData(),false,null));
					readGrid(grid);
				}
			}


			break;

		// Same steps as case 0, building Grid16 grids.
		case 1:

			selectedDataWidth = 16;

			if(bIsCompareTab){

				if (controller.isConnected){

					if ((memGrid != null) && (fileGrid != null))
					{
						String sFirstFilePath = fileGrid.getFilePath();

						FileType fileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
						String sFileGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType, sFirstFilePath, true);
						String sMemGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType, sFirstFilePath, false);


						Grid16 firstGrid = new Grid16(memGrid.getFileData(),false,sMemGridTitle);
						Grid16 secondGrid = new Grid16(fileGrid.getFileData(),true,sFileGridTitle);

						updateCompareGrid(firstGrid,secondGrid,sFirstFilePath);
					}

				}
				if ((firstFileGrid != null) && (secondFileGrid != null))
				{
					String sFirstFilePath = firstFileGrid.getFilePath();
					String sSecondFilePath = secondFileGrid.getFilePath();

					FileType firstFileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
					FileType secondFileType = EditionWindow.getInstance().displayFileInfo(sSecondFilePath, fileManager);

					String sFirstFileGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, firstFileType, sFirstFilePath, true);
					String sSecondGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, secondFileType, sSecondFilePath, true);


					Grid16 firstGrid = new Grid16(firstFileType,false,sFirstFileGridTitle);
					Grid16 secondGrid = new Grid16(secondFileType,false,sSecondGridTitle);

					updateCompareFileToFileGrid(firstGrid,secondGrid,sFirstFilePath,sSecondFilePath);
				}

			}
			else
			{
				if (grid != null){
					changeGrid( new Grid16( grid.getFileData(),false,null));
					readGrid(grid);
				}
			}



			break;

		// Same steps as case 0, building Grid32 grids.
		case 2:

			selectedDataWidth = 32;

			if(bIsCompareTab){

				if (controller.isConnected){

					if ((memGrid != null) && (fileGrid != null))
					{
						String sFirstFilePath = fileGrid.getFilePath();

						FileType fileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
						String sFileGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType, sFirstFilePath, true);
						String sMemGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, fileType, sFirstFilePath, false);


						Grid32 firstGrid = new Grid32(memGrid.getFileData(),false,sMemGridTitle);
						Grid32 secondGrid = new Grid32(fileGrid.getFileData(),true,sFileGridTitle);

						updateCompareGrid(firstGrid,secondGrid,sFirstFilePath);
					}

				}
				if ((firstFileGrid != null) && (secondFileGrid != null))
				{
					String sFirstFilePath = firstFileGrid.getFilePath();
					String sSecondFilePath = secondFileGrid.getFilePath();

					FileType firstFileType = EditionWindow.getInstance().displayFileInfo(sFirstFilePath, fileManager);
					FileType secondFileType = EditionWindow.getInstance().displayFileInfo(sSecondFilePath, fileManager);

					String sFirstFileGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, firstFileType, sFirstFilePath, true);
					String sSecondGridTitle =  EditionWindow.getInstance().getCompareGridTitle(mcontroller, secondFileType, sSecondFilePath, true);


					Grid32 firstGrid = new Grid32(firstFileType,false,sFirstFileGridTitle);
					Grid32 secondGrid = new Grid32(secondFileType,false,sSecondGridTitle);

					updateCompareFileToFileGrid(firstGrid,secondGrid,sFirstFilePath,sSecondFilePath);
				}

			}
			else
			{
				if (grid != null){
					changeGrid( new Grid32( grid.getFileData(),false,null));
					readGrid(grid);
				}
			}



			break;
		default: break;
		}
	}

	/**
	 * Device-only read; null or file grids do nothing. If the target is disconnected this call
	 * only connects and a later call reads. MPU targets show partition info instead of a range,
	 * with all range inputs disabled and both tab labels set to Partitions.
	 */
	private void readData(Grid32 grid, boolean bIsCompTab){
		if(grid != null && grid.isDevice())
		{

			// When controller is null, connecting is skipped and the MPU and read branches run.
			if (controller != null && !controller.isConnected){
				controller.connect();
			}
			else if (programmer.isMPU){	
				if (ConfigController.isDFUInterface){
					controller.fillAltSettingInfo();
					grid.displayPartitionInfo(controller);
				}
				addressField.setDisable(true);
				dataWidth.setDisable(true);
				sizeField.setDisable(true);
				findField.setDisable(true);
				EditionWindow.getInstance().mainMemoryTab.setText("Partitions");
				EditionWindow.getInstance().tabs.getSelectionModel().getSelectedItem().setText("Partitions");
			}

			else {

				if(bIsCompTab && fileGrid != null){
					// Size comes from the compared file's first segment; the address is the main
					// window start address for binary files and that segment's address for other
					// types. Difference data for the current width is recomputed before the read.
					size = fileGrid.getFileData().getSegments().get(0).getSize();
					address = Long.decode(mcontroller.getStartAddress());
					if(fileGrid.getFileData().fileType != ProgUtility.fType.FTYPE_BIN.ordinal()){
						int iAddress = fileGrid.getFileData().getSegments().get(0).getAddress();
						address = new Long(iAddress);
					}
					IProgrammer.differentDataValues []diffDataValues = mcontroller.computeDifferentDataValues(mcontroller.getSelectedDataWidth(), mcontroller.getSelectedFile());
					fileGrid.setDifferentData(diffDataValues);
					memGrid.setDifferentData(diffDataValues);
					fileGrid.refresh();
				}
				else 	if (!getAddressAndSize(grid)){
					return;
				}
				grid.readDeviceMemory((int) address, size, controller, this,mcontroller);

				EditionWindow.getInstance().mainMemoryTab.setText("Device memory");
				EditionWindow.getInstance().tabs.getSelectionModel().getSelectedItem().setText("Device memory");
			}
		}
	}

	/**
	 * The main grid is read when present; otherwise the comparison's memory grid is read with the
	 * compare flag set.
	 */
	@FXML
	private void readData(ActionEvent event){
		if(grid != null)
		{
			readData(grid, false);
		}
		else 
		{
			readData(memGrid,true);
		}
	}

	private File dir;


	/**
	 * Opens a directory picker at the last binaries directory when it still exists; a chosen
	 * directory is shown in EditionWindow.TFselectFile and saved as the new last directory, while
	 * cancelling changes nothing.
	 */
	public void browseFilePATH() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("Binaries path");
		if (MainWindowController.lastBinOpenFileDir != null) {
			if (MainWindowController.lastBinOpenFileDir.exists()) {
				dirChooser.setInitialDirectory(MainWindowController.lastBinOpenFileDir);
			}
		}

		dir = dirChooser.showDialog(EditionWindow.getInstance().browseFile.getScene().getWindow());
		if (dir != null) {
			EditionWindow.TFselectFile.setText(dir.toString());
			MainWindowController.lastBinOpenFileDir = dir;

		}
	}



	/**
	 * Device grids connect when disconnected or else read the range from the fields, MPU targets
	 * switch to partition info, and file grids go through readFromFile. Unlike readData, the MPU
	 * path does not refill alt settings or rename tabs.
	 */
	private void readGrid (Grid32 grid)
	{

		if(grid == null )
		{
			return;

		}

		if(grid.isDevice())
		{
			if (controller!=null && !controller.isConnected){
				controller.connect();
			}
			else 

				if (programmer.isMPU){
					if (ConfigController.isDFUInterface){
						grid.displayPartitionInfo(controller);
					}

					addressField.setDisable(true);
					dataWidth.setDisable(true);
					sizeField.setDisable(true);
					findField.setDisable(true);
				}
				else {
					// On the first device read in the process getAddressAndSize runs once to fill
					// default values and sets the static flag; the range is then validated again,
					// and a failed check skips the read.
					if (!sizeandaddress){
						getAddressAndSize(grid);
						sizeandaddress=true;
					} 

					if (getAddressAndSize(grid)){
						grid.readDeviceMemory((int)address, size,controller,this,mcontroller);
					}

				}
		}
		else
		{
			readFromFile(controller,mcontroller,grid);
		}


	}


	public Grid32 getGrid()
	{
		return grid;
	}


	/**
	 * Validates the fields, then reads that range of the grid's file; nothing is read when
	 * validation fails.
	 */
	public void readFromFile(ConfigController ccontroller , MainWindowController mcontroller, Grid32 grid ){

		if(getAddressAndSize(grid)){
			grid.readDataFromFile((int)address, size,ccontroller ,mcontroller);
		}

	}

	/**
	 * Places two file grids side by side as read-only type-1 grids, reads both with the compare
	 * flag, then has EditionWindow compute their selection model and synchronize their views. Each
	 * call appends to filesCompareBox, so old grids must be removed before another call.
	 */
	public HBox setFilesCompareGrid(Grid32 newGrid1, Grid32 newGrid2) {
		firstFileGrid = newGrid1;
		firstFileGrid.setPlaceholder(new Label("First file grid"));
		firstFileGrid.setGridType(1);
		firstFileGrid.setEditable(false);
		HBox.setHgrow(firstFileGrid, Priority.ALWAYS);
		filesCompareBox.getChildren().add(firstFileGrid);

		secondFileGrid = newGrid2;
		secondFileGrid.setPlaceholder(new Label("Second file grid"));
		secondFileGrid.setGridType(1);
		secondFileGrid.setEditable(false);
		HBox.setHgrow(secondFileGrid, Priority.ALWAYS);
		filesCompareBox.getChildren().add(secondFileGrid);
		fireRead(newGrid1, true);
		fireRead(newGrid2, true);
		EditionWindow.getInstance().computeSelectionModel(firstFileGrid, secondFileGrid);
		EditionWindow.getInstance().synchronizeGridView(firstFileGrid, secondFileGrid);

		return filesCompareBox;
	}
	
	/**
	 * With bIsCompareFileToFile false the pair is stored as memGrid (type 1) and fileGrid (type 2)
	 * in compareBox. Fields are assigned before fireRead because its device branch takes size and
	 * address from fileGrid, and its file branch needs both file fields set to sum segment sizes.
	 * Returns the box holding the new pair.
	 */
	public HBox setCompareGrid(Grid32 newMemGrid, Grid32 newFileGrid, boolean bIsCompareFileToFile) {
		if(bIsCompareFileToFile)
		{
			firstFileGrid = newMemGrid;
			firstFileGrid.setPlaceholder(new Label("First file grid"));
			firstFileGrid.setGridType(1);
			firstFileGrid.setEditable(false);
			HBox.setHgrow(firstFileGrid, Priority.ALWAYS);
			filesCompareBox.getChildren().add(firstFileGrid);

			secondFileGrid = newFileGrid;
			secondFileGrid.setPlaceholder(new Label("Second file grid"));
			secondFileGrid.setGridType(1);
			secondFileGrid.setEditable(false);
			HBox.setHgrow(secondFileGrid, Priority.ALWAYS);
			filesCompareBox.getChildren().add(secondFileGrid);
		}
		else
		{
			memGrid = newMemGrid;
			memGrid.setPlaceholder(new Label("Memory device grid"));
			memGrid.setGridType(1);
			memGrid.setEditable(false);
			HBox.setHgrow(memGrid, Priority.ALWAYS);
			compareBox.getChildren().add(memGrid);

			fileGrid = newFileGrid;
			fileGrid.setPlaceholder(new Label("File grid"));
			fileGrid.setGridType(2);
			fileGrid.setEditable(false);
			HBox.setHgrow(fileGrid, Priority.ALWAYS);
			compareBox.getChildren().add(fileGrid);
		}
		fireRead(newMemGrid, true);
		fireRead(newFileGrid, true);
		EditionWindow.getInstance().computeSelectionModel(newMemGrid, newFileGrid);
		EditionWindow.getInstance().synchronizeGridView(newMemGrid, newFileGrid);

		if(bIsCompareFileToFile)
			return filesCompareBox;
		else
			return compareBox;
	}

	/**
	 * Installs the main grid with vertical growth; replacing an existing grid goes through
	 * changeGrid, which removes the old one first.
	 */
	public void setGrid(Grid32 grid) {
		this.grid = grid;
		this.grid.setPlaceholder(new Label("No data to display"));
		mainBox.getChildren().add(this.grid);
		VBox.setVgrow(grid, Priority.ALWAYS);
	}

	/**
	 * Swaps the device-versus-file pair: old grids leave compareBox and are destroyed, the new
	 * pair is installed and read, then file paths and difference data for selectedDataWidth are
	 * set. Both old grids must be non-null.
	 */
	private void updateCompareGrid(Grid32 newMemGrid, Grid32 newFileGrid, String sSelectedFile) {
		if(memGrid != null )
			compareBox.getChildren().remove(memGrid);
		memGrid.destroyGrid(controller);

		if(fileGrid != null )
			compareBox.getChildren().remove(fileGrid);
		fileGrid.destroyGrid(controller);

		setCompareGrid(newMemGrid, newFileGrid,false);

		memGrid.setFilePath("");
		fileGrid.setFilePath(sSelectedFile);

		IProgrammer.differentDataValues []diffDataValues = mcontroller.computeDifferentDataValues(selectedDataWidth,sSelectedFile);
		memGrid.setDifferentData(diffDataValues);
		fileGrid.setDifferentData(diffDataValues);
	}

	/**
	 * Same swap for the file-versus-file pair; here the width comes from
	 * mcontroller.getSelectedDataWidth() and differences from computeDifferentFilesData over both
	 * paths.
	 */
	private void updateCompareFileToFileGrid(Grid32 newMemGrid, Grid32 newFileGrid, String sFirstFile, String sSecondFile) {
		if(firstFileGrid != null )
			filesCompareBox.getChildren().remove(firstFileGrid);
		firstFileGrid.destroyGrid(controller);

		if(secondFileGrid != null )
			filesCompareBox.getChildren().remove(secondFileGrid);
		secondFileGrid.destroyGrid(controller);

		setCompareGrid(newMemGrid, newFileGrid,true);

		firstFileGrid.setFilePath(sFirstFile);
		secondFileGrid.setFilePath(sSecondFile);

		IProgrammer.differentDataValues []diffDataValues = mcontroller.computeDifferentFilesData(sFirstFile, sSecondFile, mcontroller.getSelectedDataWidth());
		firstFileGrid.setDifferentData(diffDataValues);
		secondFileGrid.setDifferentData(diffDataValues);
	}

	/**
	 * Removes and destroys the current main grid, which must be non-null, then installs the new
	 * one as setGrid does.
	 */
	private void changeGrid(Grid32 newGrid) {
		mainBox.getChildren().remove(grid);
		grid.destroyGrid(controller);

		grid = newGrid;
		grid.setPlaceholder(new Label("No data to display"));
		mainBox.getChildren().add(grid);
		VBox.setVgrow(grid, Priority.ALWAYS);
	}

	public void fireCompareOn(Boolean value) {
		grid.setLive(value);
	}

	/**
	 * Re-reads the main device grid from the fields without readData's connection check; file
	 * grids are ignored.
	 */
	public void fireCompare() {
		if (grid.isDevice()) {
			if (programmer.isMPU) {
				if (ConfigController.isDFUInterface) {
					grid.displayPartitionInfo(controller);
				}
				addressField.setDisable(true);
				dataWidth.setDisable(true);
				sizeField.setDisable(true);
				findField.setDisable(true);
			} else {
				if (getAddressAndSize(grid)) {
					grid.readDeviceMemory((int) address, size, controller, this,mcontroller);
				}
			}
		}
	}

	/**
	 * Loads a newly installed grid; null is logged to standard output. Device grids read as in
	 * readData; non-TSV file grids first copy the first segment's address and size into the
	 * fields, and TSV grids are read through readDataFromTSV with no range. Non-TSV paths need at
	 * least one segment, since get(0) is used.
	 */
	public void fireRead(Grid32 newGrid,boolean bIsCompTab) {
		if (newGrid == null) {
			System.out.println("Can't load the grid");
			return;
		}

		if (newGrid.isDevice()) {
			// Device memory grid
			if (programmer.isMPU) {
				if (ConfigController.isDFUInterface) {
					newGrid.displayPartitionInfo(controller);
				}
				addressField.setDisable(true);
				dataWidth.setDisable(true);
				sizeField.setDisable(true);
				findField.setDisable(true);
				EditionWindow.getInstance().mainMemoryTab.setText("Partitions");
			} else {
				if(bIsCompTab && fileGrid != null){
					size = fileGrid.getFileData().getSegments().get(0).getSize();
					address = Long.decode(mcontroller.getStartAddress());
					if(fileGrid.getFileData().fileType != ProgUtility.fType.FTYPE_BIN.ordinal()){
						int iAddress = fileGrid.getFileData().getSegments().get(0).getAddress();
						address = new Long(iAddress);
					}
				}
				else 	if (!getAddressAndSize(newGrid)) {
					return;
				}
				newGrid.readDeviceMemory((int) address, size, controller, this,mcontroller);
				EditionWindow.getInstance().mainMemoryTab.setText("Device memory");
			}

		}
		else // File grid
			if (newGrid.getFileType() != ProgUtility.fType.FTYPE_TSV.ordinal()) {

				// Size text is the segment size capped at 0x400: a 0x200 segment shows "0x200", a
				// 0x2000 segment "0x400". firstFileOpen then makes the next getAddressAndSize
				// replace it with EditionWindow.opnedFileSize.
				addressField.getEditor().setText("0x" + Integer.toHexString(newGrid.getFileData().getSegments().get(0).getAddress()).toUpperCase());
				sizeField.setText(newGrid.getFileData().getSegments().get(0).getSize() <= 1024 ? 
						"0x" + Integer.toHexString(newGrid.getFileData().getSegments().get(0).getSize()).toUpperCase() : "0x" + Integer.toHexString(0x400).toUpperCase());
				firstFileOpen=true;

				// With both file-compare grids set the range spans all segments: segments of 0x100
				// and 0x300 give size 0x400 from the first segment's address. This branch skips
				// getAddressAndSize, so firstFileOpen stays set for a later call.
				if(bIsCompTab && firstFileGrid != null && secondFileGrid != null){

					int iTotalSize=0;
					for(SegmentData segData : newGrid.getFileData().getSegments())
					{
						iTotalSize+=segData.getSize();
					}
					size = iTotalSize;
					address = newGrid.getFileData().getSegments().get(0).getAddress();
				}
				else 	if (!getAddressAndSize(newGrid)) {
					return;
				}
				newGrid.readDataFromFile((int) address, size, controller, mcontroller);
			}
			else {
				newGrid.readDataFromTSV(controller);
			}
	}

	/**
	 * The main grid must be non-null; comparison grids are cleared only when present.
	 */
	public void clearTab(){
		grid.clearGrid(controller);
		if (memGrid !=null)
		{
			memGrid.clearGrid(controller);
		}
		if (fileGrid !=null)
		{
			fileGrid.clearGrid(controller);
		}
	}

	/**
	 * Must be set before reading; getAddressAndSize dereferences it on every call.
	 */
	public void setConfigController(ConfigController controller) {
		this.controller = controller;
	}

	public void setMainWindowController(MainWindowController mcontroller) {
		this.mcontroller = mcontroller;
	}

	private void addressAndSizeFields()
	{
		addressField.setEditable(true);

		addressField.getEditor().textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable,
					String oldValue, String newValue) {
				// Characters other than hex digits and lowercase x are stripped, so "0x0800 00G"
				// becomes "0x080000". Text with x fails the match but replaceAll returns it
				// unchanged; uppercase X is removed.
				if (!newValue.matches("[0-9a-fA-F]*")) {
					addressField.getEditor().setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}

			}
		});


		sizeField.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable,
					String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) {
					sizeField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}

			}
		});

		// An empty static history is seeded with one flash start constant chosen by the device id
		// check in Utility, the default one when controller is still null; otherwise the stored
		// history fills the combo.
		if (addresses.isEmpty()) {
			if (controller !=null && Utility.isBlueNrgSpirit(controller.deviceStructure.deviceId)){
				addresses.add(Utility.BLUENRG_FLASH_START);
				addressField.getItems().add(Utility.BLUENRG_FLASH_START);
			}
			else
			{
				addresses.add(Utility.STM32_FLASH_START);
				addressField.getItems().add(Utility.STM32_FLASH_START);
			}
		}
		else
		{
			for (int i=0;i<addresses.size();i++){
				addressField.getItems().add(addresses.get(i));
			}
		}



	}

	/**
	 * Locks or unlocks every input, the Read button and EditionWindow's tabs together.
	 */
	public void disableRead(boolean isDisabled) {
		dataWidth.setDisable(isDisabled);
		addressField.setDisable(isDisabled);
		sizeField.setDisable(isDisabled);
		findField.setDisable(isDisabled);
		read.setDisable(isDisabled);
		EditionWindow.getInstance().disableTabs(isDisabled);
	}

	/**
	 * true disables connection controls, enables cancel and stops the connection monitor; false
	 * reverses all three and restarts the monitor.
	 */
	public void disableConnectionForEdition(boolean dis){
		controller.disableConnection(dis);
		mcontroller.disableCancel(!dis);
		if(!dis){
			controller.startConnectionMonitor();
		}
		else {
			controller.stopConnectionMonitor();
		}
	}

	public SplitMenuButton getRead() {
		return read;
	}

	/**
	 * Locks the range, find and width inputs, which the TSV read path ignores, while the Read
	 * button stays enabled.
	 */
	public void disableForTsv() {
		addressField.setDisable(true);
		sizeField.setDisable(true);
		findField.setDisable(true);
		dataWidth.setDisable(true);
	}

	public Semaphore getSemaphore() {
		return semaphore;
	}

	public void setSemaphore(Semaphore semaphore) {
		this.semaphore = semaphore;
	}

}
