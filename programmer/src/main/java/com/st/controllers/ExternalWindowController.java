/*
 * Backs a JavaFX window that lists the external memory loaders reported by the native programmer
 * and lets the user tick them on or off. A static initializer asks the programmer once for the
 * loader array found under the working directory. Each window instance turns that array into table
 * rows and re-ticks the paths remembered in the static selection lists. Ticking a row hands the
 * loader to the config controller. Its start address and path are kept in static lists that
 * outlive the window, so reopening it restores the same choices.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.models.ExternalLoaderElement;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

import org.apache.commons.lang3.SystemUtils;

/**
 * Rows in loaders_List are built in the same order as external_loaders, so a row's index in
 * loaders_List is also its index into the native array; several methods rely on this to read
 * deviceStartAddress.
 */
public class ExternalWindowController implements Initializable {

	@FXML
	private Button deselectAll;

	@FXML
	private TextField filter;	 

	@FXML
	private TableView<ExternalLoaderElement> loadersTable;

	@FXML
	private TableColumn<ExternalLoaderElement, Boolean> loadersSelectCol;

	/**
	 * File paths of loaders that were ticked and accepted; static, so they survive between
	 * openings of the window and are re-applied by initialize.
	 */
	public static List<String> selectedExtLoaders= new ArrayList<String>();
	public static List<String> importedExtLoaders= new ArrayList<String>();
    /**
     * Start addresses of the ticked loaders as decimal int strings, without duplicates, e.g. an
     * address of 0x90000000 read as an int gives "-1879048192".
     */
    public static List<String> startAddressList= new ArrayList<String>();
	
	/**
	 * Shared programmer singleton used for every native call in this class, including from the
	 * static initializer.
	 */
	private static Programmer programmer = Programmer.getInstance();
	private ProgrammingWindowController controller = null;
	private ConfigController ccontroller = null;
	private ObservableList<ExternalLoaderElement> loaders_List = FXCollections.observableArrayList();

	/**
	 * Filled once by the static initializer and read by every instance; external_loaders stays
	 * null when the native listing fails.
	 */
	private static IProgrammer.externalStorageInfo external_storage_struct;	
	private static IProgrammer.externalLoader[] external_loaders;	
	public static List<IProgrammer.externalLoader> external_loader_info_List= new ArrayList<IProgrammer.externalLoader>();

	/**
	 * Written only through setSelectedExtLoader; cleanupAllExtLoaders resets it to null.
	 */
	public static String externalLoaderPath = null;
	/**
	 * Last filter text typed, written from inside the filter predicate so the next window opens
	 * with the same filter.
	 */
	public static String filterSearch = null;

	/**
	 * Runs once when the class loads, before any window exists, so the loader list is fixed for
	 * the life of the class.
	 */
	static
	{
		PointerByReference pref = new PointerByReference();
		Pointer ptr;		

		// The native call fills pref with a pointer to a structure that holds the loader count and
		// the first loader entry.
		int ret = programmer.getExternalLoaders(System.getProperty("user.dir"), pref);		

		//An error occurred while parsing external Loaders list
		if (ret == 1)
		{
			// On a return code of 1 the count is forced to 0, so fillExternalLoaderTable adds no
			// rows.
			System.out.println("Error occurred while parsing external Loader list");
			external_storage_struct = new IProgrammer.externalStorageInfo();
			external_storage_struct.externalLoaderNbr = 0;
		}
		else //create external loaders list
		{
			ptr = pref.getValue();		       

			external_storage_struct = new IProgrammer.externalStorageInfo(ptr);
			external_storage_struct.read();
			// Maps the native block as a contiguous array of externalLoaderNbr entries starting at
			// the first one.
			external_loaders = (IProgrammer.externalLoader[]) external_storage_struct.externalLoader.toArray(external_storage_struct.externalLoaderNbr);     
			System.out.println(Integer.toString(external_loaders.length) +" external Loader list\n");
		}

	}

	/**
	 * Rows must exist before the saved selections are re-ticked, and the filter must be wired
	 * before its saved text is restored, which is why the steps run in this order.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		loadersTable.setEditable(true);     
		loadersTable.setSelectionModel(null);	
		fillExternalLoaderTable();
		// The address list is rebuilt from scratch by the two selectExternalLaoder calls that
		// follow.
		startAddressList.clear();
		selectExternalLaoder(selectedExtLoaders,false);
		selectExternalLaoder(importedExtLoaders,true);
		// The Remove-all button is usable only while at least one loader is ticked or imported.
		deselectAll.setDisable(selectedExtLoaders.isEmpty() && importedExtLoaders.isEmpty());
		deselectAll.setTooltip(new Tooltip("Remove all selected external loaders"));
		initFilter();
		// Setting the text fires the listener added in initFilter, so the saved filter is applied
		// at once.
		filter.setText(filterSearch);

	}

	/**
	 * Re-ticks each listed path that matches a row by file path (ignoring case) and records its
	 * start address; null entries and paths with no matching row are skipped.
	 */
	private void selectExternalLaoder(List<String> selectedExternalLoaders, boolean isImported)
	{
		for (int iIdx= 0; iIdx< selectedExternalLoaders.size(); iIdx++) 
		{
			if (selectedExternalLoaders.get(iIdx) != null)
			{
				ExternalLoaderElement element = findSelectedLoader(selectedExternalLoaders.get(iIdx));
				if (element != null)
				{
					element.setSelect(true);
				    int iStartAddress = external_loaders[loaders_List.indexOf(element)].deviceStartAddress;				
				    if (!startAddressList.contains(Integer.toString(iStartAddress)))
				      startAddressList.add(Integer.toString(iStartAddress));
					// When fewer loader info entries are held than selected paths, the loader is
					// removed natively and registered again through setExternalLoader.
					if (external_loader_info_List.size()< selectedExtLoaders.size())
					{
					   programmer.removeExternalLoader(selectedExternalLoaders.get(iIdx),0);
					   setExternalLoader(selectedExternalLoaders.get(iIdx),isImported);
					}
				 }
			}
		}
	}
	
	/**
	 * Turns each native loader entry into a table row with display strings for name, board,
	 * address, type, size and page size.
	 */
	private void fillExternalLoaderTable()
	{   
		System.out.println(Integer.toString(external_storage_struct.externalLoaderNbr) +" external Loader\n");
		for(int i=0;i<external_storage_struct.externalLoaderNbr;i++)
		{  	
			String loaderName = Programmer.byteArrayToString(external_loaders[i].deviceName);  
			// The board is the second underscore-separated part of the device name, e.g.
			// "ABC_BOARD1_X" gives "BOARD1"; a name with no underscore gives an empty board.
			String[] boardNameList = loaderName.split("_");
			String boardName; 
			if (boardNameList.length > 1)
				boardName = boardNameList[1];
			else
				boardName ="";
			// Always eight upper-case hex digits after "0x", e.g. 0x08000000 prints as
			// "0x08000000".
			String loaderStartAddress = "0x".concat(String.format("%08X",external_loaders[i].deviceStartAddress));
			String loaderSize = null;
			// Size is shown in K only when it is an exact multiple of 1024, e.g. 1536 stays null.
			if (external_loaders[i].deviceSize >= 1024 && external_loaders[i].deviceSize % 1024 == 0)
		       loaderSize = Integer.toString(external_loaders[i].deviceSize / 1024).concat("K");
			// Checked after the K case so an exact MiB multiple overrides it, e.g. 2097152 first
			// becomes "2048K", then "2M".
			if (external_loaders[i].deviceSize >= 1024*1024 && external_loaders[i].deviceSize % (1024*1024) == 0)
	           loaderSize = Integer.toString(external_loaders[i].deviceSize / (1024*1024)).concat("M");
			String loaderType = null;
			// Codes outside 0 to 10 leave the type null.
			switch(external_loaders[i].deviceType)
            {
               case 0 : loaderType = "UNKOWN";
                        break;
               case 1 : loaderType = "MCU_FLASH";
                        break;
               case 2 : loaderType = "NAND_FLASH";
                        break;
               case 3 : loaderType = "NOR_FLASH";
                        break;
               case 4 : loaderType = "SRAM";
                        break;
               case 5 : loaderType = "PSRAM";
                        break;
               case 6 : loaderType = "PC_CARD";
                        break;
               case 7 : loaderType = "SPI_FLASH";
            		    break;
               case 8 : loaderType = "I2C_FLASH";
        				break;
               case 9 : loaderType = "SDRAM";
       				break;
               case 10 : loaderType = "I2C_EEPROM";
		    		       break;
            }	
			// Page size is plain upper-case hex with no padding, e.g. 256 gives "0x100".
			String loaderPageSize = "0x".concat(String.format("%X",external_loaders[i].pageSize));
			String loaderFilePath = Programmer.byteArrayToString(external_loaders[i].filePath);

			ExternalLoaderElement externalLoader_elem = new ExternalLoaderElement(i,false,loaderName,boardName,loaderStartAddress,loaderType
					,loaderSize,loaderPageSize,loaderFilePath);

			loaders_List.add(externalLoader_elem);
		}

		// Replaced by the sorted, filtered view in initFilter; loaders_List stays the backing
		// list.
		loadersTable.setItems(loaders_List);

		// Every cell of the select column is a SelectionCell, which carries the tick and untick
		// logic.
		loadersSelectCol.setCellFactory(param -> new SelectionCell());
	}
	public static void setSelectedExtLoader(String sSelectedExtLoader)
	{
		externalLoaderPath = sSelectedExtLoader;
	}

	/**
	 * Returns false at once for a null path, and also when no config controller has been set.
	 */
	private boolean setExternalLoader(String loader, boolean isImported)
	{
		boolean bStatus = false;
		if (loader == null)
			return bStatus;
		if (ccontroller != null) 
		{
			IProgrammer.generalInf deviceStruct = null;
			if (programmer!=null)
				deviceStruct = programmer.GetDeviceStructure();
			// When a device structure is available and the target is neither ST-LINK nor J-Link,
			// the loader goes through setExtLoaderOBL; otherwise it goes through setExternalLoader
			// with the imported flag.
			if (deviceStruct!= null && !(ccontroller.isStlinkTarget() || ccontroller.isJlinkTarget()))
				bStatus = ccontroller.setExtLoaderOBL(loader);
			else
				bStatus = ccontroller.setExternalLoader(loader, isImported);
		}
		// Only selectedExtLoaders is checked here; callers update the button again afterwards
		// using both lists.
		deselectAll.setDisable(selectedExtLoaders.isEmpty());
		// On success, analytics requests record that the feature was used, the loader's file name
		// and, when non-empty, the external flash type.
		if (bStatus == true && external_loaders.length > 0)
		{
			AnalyticsManager.sendGuiRequest("CubePRG_PF_ExternalLoaders", "true", false);
			Path path = Paths.get(loader);
			String extLoaderFileName = path.getFileName().toString();
			AnalyticsManager.sendGuiRequest("CubePRG_GI_UsedExternalFlashLoader", extLoaderFileName, false);
			String sExternalFlashType = programmer.getExternalFlashType();
			if (!sExternalFlashType.isEmpty()) 
				AnalyticsManager.sendGuiRequest("CubePRG_GI_ExternalFlashType", sExternalFlashType, false);
		}
		return bStatus;
	}

	private void setExtLoaderName()
	{
		if (ccontroller != null) 
		{
			ccontroller.setExternalLoaderName();
		}
	}

	/**
	 * Wraps loaders_List in a filtered list and then a sorted list, so filtering and column
	 * sorting apply together to the table.
	 */
	private void initFilter()
	{
		System.out.println("initFilter");
		FilteredList<ExternalLoaderElement> filteredData = new FilteredList<>(loaders_List, externalLoaderElement -> true);
		filter.textProperty().addListener((observable, oldValue, newValue) -> {
			filteredData.setPredicate(externalLoaderElement -> {
				// The predicate runs once per row and stores the current text each time; empty or
				// null text matches every row.
				filterSearch = newValue;
				if (newValue == null || newValue.isEmpty()) {
					return true;
				}
				String lowerCaseFilter = newValue.toLowerCase();

				if (externalLoaderElement.getDeviceName().toLowerCase().contains(lowerCaseFilter)) 
				{
					return true;
				}	
				else if (externalLoaderElement.getBoardName().toLowerCase().contains(lowerCaseFilter)) 
				{
					return true;
				}				
				return false;
			});
		});
		SortedList<ExternalLoaderElement> sortedData = new SortedList<>(filteredData);
		// Binding the sort order to the table's comparator keeps clicking on column headers
		// working on the filtered view.
		sortedData.comparatorProperty().bind(loadersTable.comparatorProperty());
		loadersTable.setItems(sortedData);           
		System.out.println("initFilter done");
	}

	/**
	 * Returns the first row whose file path equals name ignoring case, or null; name must not be
	 * null.
	 */
	private ExternalLoaderElement findSelectedLoader(String name) {
		for (ExternalLoaderElement element : loaders_List) {
			if (element.getFilePath().toLowerCase().equals(name.toLowerCase())) {
				return element;
			}
		}
		return null;
	} 
	public void setProgrammingController(ProgrammingWindowController controller)
	{
		this.controller = controller;
	}

	public void setConfigController(ConfigController ccontroller)
	{
		this.ccontroller = ccontroller;
	}


	/**
	 * Removes every listed loader from the programmer, unticks rows and clears all the shared
	 * static lists and the selected path.
	 */
	public void cleanupAllExtLoaders(){
		for (int iIdx= 0; iIdx< loaders_List.size(); iIdx++) 
		{
			String sSelectedExtLoader = loaders_List.get(iIdx).getDeviceName();
			if (!sSelectedExtLoader.isEmpty())
			{
				// The name passed is the device name plus ".stldr", and the row lookup below
				// succeeds only when a file path equals that string ignoring case.
				programmer.removeExternalLoader(sSelectedExtLoader + ".stldr",0);
				ExternalLoaderElement element = findSelectedLoader(sSelectedExtLoader + ".stldr");
				if (element != null)
				{
					element.setSelect(false);
				}
			}
		}
		// Clearing all four static lists here means the next initialize re-ticks nothing.
		external_loader_info_List.clear();
		startAddressList.clear();
		selectedExtLoaders.clear();
		importedExtLoaders.clear();
		setSelectedExtLoader(null);
		setExtLoaderName();
		loadersTable.refresh();
		deselectAll.setDisable(true);
	}

	@FXML
	private void removeAllExtLoaders() {
		cleanupAllExtLoaders();
	} 

    /**
     * Checks each selected entry against the ExternalLoader folder under the working directory and
     * offers to deselect the first one that is missing.
     */
    public static void deselectNonExistingLoaders()
	{	
		for (int iIdx= 0; iIdx< selectedExtLoaders.size(); iIdx++) 
		{
			String sSelectedExtLoader = selectedExtLoaders.get(iIdx);
			if (!sSelectedExtLoader.isEmpty())
			{
				String pathName;
				 // The folder separator follows the host OS.
				 if (SystemUtils.IS_OS_WINDOWS) 
					pathName = System.getProperty("user.dir").concat("\\ExternalLoader\\").concat(sSelectedExtLoader);
				 else
					 pathName = System.getProperty("user.dir").concat("/ExternalLoader/").concat(sSelectedExtLoader);
		        Path path = Paths.get(pathName);
		        if (Files.exists(path)) 
		        {
		            System.out.println("Path exists: " + pathName);
		        } 
		        else 
		        {
		        	 System.out.println("Path does not exist: " + pathName);
					 Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "The selected external loader does not exist.\nDo you want to deselect it ?");
					 alert.setHeaderText(null);
					 ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					 ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");

					 // Either button ends the whole check, so at most one missing loader is
					 // handled per call; closing the dialog without a result moves on to the next
					 // entry.
					 Optional<ButtonType> result = alert.showAndWait();
					 if (result.isPresent() && result.get() == ButtonType.CANCEL) {
							return;
					 } 
					 else if (result.isPresent() && result.get() == ButtonType.OK) {
							// Removing while iterating is followed straight away by a return, so
							// the loop index is never reused.
							selectedExtLoaders.remove(sSelectedExtLoader);
							programmer.deselectNonExistingLoaders(1, 1);
							Alert message = new Alert(Alert.AlertType.INFORMATION, "Non existing loader deselected successfully");
							message.setHeaderText(null);
							message.showAndWait(); 
							return;
					 }

		        }

			}	
		}

	}
	
	/**
	 * Check-box cell that applies a tick or untick to the native programmer and the shared lists,
	 * undoing the visible tick when a rule or the call rejects it.
	 */
	private class SelectionCell extends TableCell<ExternalLoaderElement, Boolean> { 
		private CheckBox checkBox;
		
		public SelectionCell() {      
			checkBox = new CheckBox();                
			checkBox.setOnAction(new EventHandler<ActionEvent>() {
				@Override 
				public void handle(ActionEvent e) {
					IProgrammer.generalInf deviceStruct = null;
					if (programmer!=null)
		    	    	  deviceStruct = programmer.GetDeviceStructure();
					// For device id 0x485 on a target that is neither ST-LINK nor J-Link, once one
					// loader info entry is held, clicking the ticked row removes it and any other
					// tick is undone with an error.
					if (deviceStruct!= null && deviceStruct.deviceId == 0x485 && !(ccontroller.isStlinkTarget() || ccontroller.isJlinkTarget()) && external_loader_info_List.size()==1)
		    		{
		    			if (((ExternalLoaderElement) getTableView().getItems().get(getIndex())).getSelect()) //remove loader
		    			{
		    				removeCurrentLoader();
		    				return;
		    			}
		    			else
		    			{
		    				((ExternalLoaderElement) getTableView().getItems().get(getIndex())).setSelect(false);
		    				getTableView().refresh();       
			    	    	Alert message = new Alert(Alert.AlertType.ERROR, String.format("Only one external memory loader can be selected for STM32H7RS product!" ));
			    	    	message.setHeaderText(null);
			    	    	message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			    	    	message.showAndWait();
			    	    	return;
		    			}
		    		}
					// Caps the loader info list at 10 entries; at the cap, unticking still works
					// but a new tick is undone with an error.
					if(external_loader_info_List.size() >= 10){
						if (((ExternalLoaderElement) getTableView().getItems().get(getIndex())).getSelect()) //remove loader
						{
							removeCurrentLoader();
							return;
						}
						else {
							((ExternalLoaderElement) getTableView().getItems().get(getIndex())).setSelect(false);
							getTableView().refresh();
							Alert message = new Alert(Alert.AlertType.ERROR, String.format("Only 10 external memory loaders can be selected at the same time!" ));
							message.setHeaderText(null);
							message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
							message.showAndWait();
							return;
						}
					}

					((ExternalLoaderElement) getTableView().getItems().get(getIndex())).setSelect(checkBox.isSelected());     
					getTableView().refresh();               
					
					if (((ExternalLoaderElement) getTableView().getItems().get(getIndex())).getSelect())
					{   
						String sLoaderPath =((ExternalLoaderElement) getTableView().getItems().get(getIndex())).getFilePath() ;
						boolean isImported = false;
						// A loader counts as imported when its path exactly equals one entry of
						// the comma-separated ImportedExtLoaders property.
						String importedExternalLoaders = MainWindowController.prop.getProperty("ImportedExtLoaders");		 	
						if (importedExternalLoaders != null) 
						{
							String impExtLoadersList[] = importedExternalLoaders.split(","); 
							for (String loader : impExtLoadersList) 
							{
								if (loader.equals(sLoaderPath)) 
								{
									isImported = true;
									break;
								}
							}					 
						} 
						// Success files the path under importedExtLoaders or selectedExtLoaders,
						// never both, without duplicates.
						boolean bState = setExternalLoader(sLoaderPath,isImported);
						if (bState == true)
						{   
							((ExternalLoaderElement) getTableView().getItems().get(getIndex())).setSelect(checkBox.isSelected()); 
							getTableView().refresh();
							if (isImported)
							{							    
							    if (!importedExtLoaders.contains(sLoaderPath))
							        importedExtLoaders.add(sLoaderPath);
							}
							else
							{    
							    if (!selectedExtLoaders.contains(sLoaderPath))
							       selectedExtLoaders.add(sLoaderPath);
							}							
							System.out.println(sLoaderPath);
							ExternalLoaderElement element = findSelectedLoader(sLoaderPath);
							// The index guard stops a row with no matching native entry from
							// reading past external_loaders.
							if (element != null && loaders_List.contains(element) && loaders_List.indexOf(element) < external_loaders.length)
							{
							   int iStartAddress = external_loaders[loaders_List.indexOf(element)].deviceStartAddress;				
							   if (!startAddressList.contains(Integer.toString(iStartAddress)))
							      startAddressList.add(Integer.toString(iStartAddress));
							}	  
						}
						else			
						{    						   
							((ExternalLoaderElement) getTableView().getItems().get(getIndex())).setSelect(false); 
							getTableView().refresh();
						}				
					}           		
					else
					{
						removeCurrentLoader();
					}
					// Runs after both tick and untick so the config controller's loader name and
					// the Remove-all button match the lists.
					setExtLoaderName();	
					deselectAll.setDisable(selectedExtLoaders.isEmpty() && importedExtLoaders.isEmpty());
				}
			}); 
		}         

		/**
		 * The box is shown only for non-empty cells that have a value; other cells get no graphic,
		 * so reused cells do not show a stale box.
		 */
		@Override 
		protected void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);           
			if(item!=null && !isEmpty()) {                
				checkBox.selectedProperty().setValue(item);                
				setGraphic(checkBox);                
			} 
			else {                
				setGraphic(null);  
			} 
		}
		/**
		 * Undoes one row's selection: native removal, untick, and removal of its path, info entry
		 * and start address from the shared lists.
		 */
		private void  removeCurrentLoader()
		{

			String sSelectedLoader =((ExternalLoaderElement) getTableView().getItems().get(getIndex())).getFilePath();
			if (sSelectedLoader != null)
			{					   
				programmer.removeExternalLoader(sSelectedLoader,0);
				((ExternalLoaderElement) getTableView().getItems().get(getIndex())).setSelect(false);
				// The info entry is removed at the same position the path holds in
				// selectedExtLoaders, and this must happen before the path itself is removed from
				// that list.
				if(selectedExtLoaders.contains(sSelectedLoader) && selectedExtLoaders.indexOf(sSelectedLoader) < external_loader_info_List.size())
				{
					external_loader_info_List.remove(selectedExtLoaders.indexOf(sSelectedLoader));
				}
				selectedExtLoaders.remove(sSelectedLoader);
				if(importedExtLoaders.contains(sSelectedLoader) && importedExtLoaders.indexOf(sSelectedLoader) < external_loader_info_List.size())
				{
					external_loader_info_List.remove(importedExtLoaders.indexOf(sSelectedLoader));
				}
				importedExtLoaders.remove(sSelectedLoader);
				ExternalLoaderElement element = findSelectedLoader(sSelectedLoader);
				if (element != null && loaders_List.contains(element) && loaders_List.indexOf(element) < external_loaders.length)
				{
					   int iStartAddress = external_loaders[loaders_List.indexOf(element)].deviceStartAddress;				
					   // Removes the address even if another ticked loader shares it, since the
					   // list keeps no count.
					   startAddressList.remove(Integer.toString(iStartAddress));
				}
				setExternalLoader(null,false);    
				deselectAll.setDisable(selectedExtLoaders.isEmpty() && importedExtLoaders.isEmpty());
			}
			
		}
	}
	
}
