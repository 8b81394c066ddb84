package com.st.controllers;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.WString;
import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable {

	@FXML public Tab SFI;
	@FXML private RadioButton sfiWithLicense;
	@FXML	private RadioButton sfiWithHsm;
	private  ToggleGroup togo;
	@FXML public Hyperlink TPCHypLink;
	
	 // tab SFI
	@FXML private Button browseSfiLicenseFile;
	@FXML private Button browseMcsvFile;
	@FXML private ComboBox<String> sfiLicenseFile;
	public static String filePathLicense;
	public static String filePathMcsv;
	/**
	 * Static, so recent file lists and chosen paths stay shared across every instance of this
	 * controller.
	 */
	public static ArrayList<String> sfiLicenseFilesList  = new ArrayList<String>();
	@FXML private Button browseSfiFile;
	@FXML private ComboBox<String> selectSfiFile;
	public static String filePathSFI;
	public static ArrayList<String> sfiFilesList  = new ArrayList<String>();
	@FXML private ComboBox<String> selectMcsvFile;
	public static ArrayList<String> mcsvFilesList  = new ArrayList<String>();
	
	@FXML public	HBox	RSSE;
	@FXML	public	HBox	MCSV_HBox;
	@FXML	private	TextField	 externalLoader;
	public static	String externaLoader = "";
	
	@FXML private Spinner<Integer> hsmSlotID;
	@FXML private TableView<HsmModel> hsmInfo;
	@FXML private TableColumn hsmHeader;
	@FXML private TableColumn hsmInfos;
	
	
	ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();
	
	@FXML private TableView<ParsedInfoModel> ParsedSFIInfo; 
	ObservableList<ParsedInfoModel> ParsedSFIData = FXCollections.observableArrayList();
	
	@FXML private TableColumn Index;
	@FXML private TableColumn Type;
	@FXML private TableColumn Size;
	@FXML private TableColumn Address;
	
	   private Programmer prog   = Programmer.getInstance();
	   private ConfigController configController= null;
	   private MainWindowController mainController= null;
	   public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
	
	   public class ParsedInfoModel {
		    private SimpleIntegerProperty Index ;
		    private SimpleStringProperty Type ;
		    private SimpleIntegerProperty Size ;
		    private SimpleStringProperty Address ;

		    /**
		     * number fills the Index column, FileName the Type column, fileSize the Size column
		     * and progStatus the Address column.
		     */
		    public ParsedInfoModel(int number,String FileName, int fileSize, String progStatus) {
		        this.Index = new SimpleIntegerProperty(number );
		        this.Type = new SimpleStringProperty(FileName);
		        this.Size = new SimpleIntegerProperty(fileSize);
		        this.Address = new SimpleStringProperty(progStatus);
		    }

		    public int getIndex() {
		        return Index.get();
		    }
		    public void setIndex(int num) {  
		    	this.Index.set(num);
		    }

		    public String getType() {
		        return Type.get();
		    }
		    public void setType(String name) {
		        this.Type.set(name);
		    }

		    public int getSize() {
		        return Size.get();
		    }
		    public void setSize(int Size ) {
		        this.Size .set(Size);
		  
		    }
		    
		    public String getAddress() {
		        return Address.get();
		    }
		    public void setAddress(String Address ) {
		      this.Address.set(Address);;
		    }
		}   
	   
	   /**
	    * Each row is one label and value pair in the HSM information table.
	    */
	   public class HsmModel {
		    private SimpleStringProperty header ;
		    private SimpleStringProperty info ;

		    public HsmModel(String header,String info) {
		        this.header = new SimpleStringProperty(header );
		        this.info = new SimpleStringProperty(info);
		    }

		    public String getHeader() {
		        return header.get();
		    }
		    public void setHeader(String header) {  
		    	this.header.set(header);
		    }

		    public String getInfo() {
		        return info.get();
		    }
		    public void setInfo(String info) {
		        this.info.set(info);
		    }
		    	  
		}   
	    
	
	// remove blue highlight from the selection in the table
	private class TableNoSelection <S> extends TableView.TableViewSelectionModel<S> {
			/**
			 * Constructor to intercept tableView object for further processing
			 * @param tableView
			 */
			public TableNoSelection(final TableView<S> tableView) {
				super(tableView);
			}
			
			@Override
			public ObservableList<TablePosition> getSelectedCells() {
				// Always reports no selected cells, so nothing is drawn as selected.
				return FXCollections.emptyObservableList();
			}
			
			@Override
			public boolean isSelected(int row, TableColumn<S, ?> column) {
				return false;
			}
			
			@Override
			public void select(int row, TableColumn<S, ?> column) {}
			
			@Override
			public void clearAndSelect(int row, TableColumn<S, ?> column) {}
			
			@Override
			public void clearSelection(int row, TableColumn<S, ?> column) {}
			
			@Override
			public void selectLeftCell() {}
			
			@Override
			public void selectRightCell() {}
			
			@Override
			public void selectAboveCell() {}
			
			@Override
			public void selectBelowCell() {}
		}
	
	/**
	 * Initialize the security GUI
	 */

	public void initializeSFIinterface() { 
		clearHSM();
		togo = new  ToggleGroup();
		sfiWithLicense.setToggleGroup(togo);
		sfiWithHsm.setToggleGroup(togo);
		SFI.setDisable(true);
		// The tab starts disabled and is enabled only for a connected device whose ID is in this
		// list; disableComponents then adjusts the tab's inner controls.
		if (configController.isConnected) {
			// enable the SFI tab only for the supported devices
			if(configController.b.deviceId==0x450 ||configController.b.deviceId==0x480 ||configController.b.deviceId==0x483|| 
			configController.b.deviceId==0x415 || configController.b.deviceId==0x462 || configController.b.deviceId==0x472 ||
			configController.b.deviceId==0x492 || configController.b.deviceId==0x482 || configController.b.deviceId==0x481 ||
			configController.b.deviceId==0x497 || configController.b.deviceId==0x460 || configController.b.deviceId==0x469 ||
			configController.b.deviceId==0x468 || configController.b.deviceId==0x479 || configController.b.deviceId==0x467 ||
			configController.b.deviceId==0x455 || configController.b.deviceId==0x476 || configController.b.deviceId==0x484 ||
			configController.b.deviceId==0x485 || configController.b.deviceId==0x478 || configController.b.deviceId==0x454
			) {
				SFI.setDisable(false);
				disableComponents();
			}
			// The modules-file row is shown only for device 0x484.
			if (configController.b.deviceId==0x484) {
				MCSV_HBox.setVisible(true);
			}else {
				MCSV_HBox.setVisible(false);
			}
		}
		/**********      SFI Tab .      ***************/
		//get previous selected image files
		if(!sfiLicenseFilesList.isEmpty()) {
			for (int i = 0; i < sfiLicenseFilesList.size();i++ ) {
				sfiLicenseFile.getItems().add(sfiLicenseFilesList.get(i));
			}
			// set the selection model		
			if (sfiLicenseFile.getItems().contains(filePathLicense)) {
				sfiLicenseFile.getSelectionModel().select(filePathLicense);
			} else {// After browsing select last     added item
				sfiLicenseFile.getSelectionModel().select(sfiLicenseFile.getItems().size()-1);
			}				
		}	
		//Set the filePath when a new image is changed in the combobox manually	
		sfiLicenseFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// The stored path comes from the combo box selection, not from the edited text.
				filePathLicense = ((String)sfiLicenseFile.getSelectionModel().getSelectedItem());
			}
		});
	
		//get previous selected image files
		if(!sfiFilesList.isEmpty()) {	
			for (int i = 0; i < sfiFilesList.size();i++ ) {
				selectSfiFile.getItems().add(sfiFilesList.get(i));
			}
			// set the selection model		
			if (selectSfiFile.getItems().contains(filePathSFI)) {
				selectSfiFile.getSelectionModel().select(filePathSFI);
			} else {// After browsing select last     added item
				selectSfiFile.getSelectionModel().select(selectSfiFile.getItems().size()-1);
			}				
		}	
		//Set the filePath when a new image is changed in the combobox manually	
		selectSfiFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				filePathSFI = ((String)selectSfiFile.getSelectionModel().getSelectedItem());					
			}
		});
		
		 //get previous selected image files
		if(!mcsvFilesList.isEmpty()) {	
			for (int i = 0; i < mcsvFilesList.size();i++ ) {
				selectMcsvFile.getItems().add(mcsvFilesList.get(i));
			}
			// set the selection model		
			if (selectMcsvFile.getItems().contains(filePathMcsv)) {
				selectMcsvFile.getSelectionModel().select(filePathMcsv);
			} else {// After browsing select last     added item
				selectMcsvFile.getSelectionModel().select(selectMcsvFile.getItems().size()-1);
			}				
		}	
		//Set the filePath when a new image is changed in the combobox manually	
		selectMcsvFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				filePathMcsv = ((String)selectMcsvFile.getSelectionModel().getSelectedItem());					
			}
		});
		
		/**********   Security & SFI Tab       *******/
		hsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1,9));
        hsmSlotID.getValueFactory().setValue(1);
        
        // Row order here fixes the order of the HSM info table; every value starts empty.
        hsmData.addAll(new HsmModel("Firmware ID:", ""), 
        		new HsmModel("Max Counter:", ""),
        		new HsmModel("HSM Status:", ""),
        		new HsmModel("Version:", ""),		
        		new HsmModel("Type:", ""));
        hsmInfo.setItems(hsmData);
        
		hsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>()
		{
			@Override
			public void changed(ObservableValue<? extends Skin<?>> observable,
					Skin<?> oldValue, Skin<?> newValue)
			{
				// The header node exists only once a skin is attached, so it is looked up and
				// collapsed here rather than right after setItems.
				Pane header = (Pane) hsmInfo.lookup("TableHeaderRow");
				header.setMaxHeight(0);
				header.setMinHeight(0);
				header.setPrefHeight(0);			
				header.setVisible(false);
			}
		});
		
		hsmInfo.setSelectionModel(new TableNoSelection<HsmModel>(hsmInfo));
		
		//fit the table height to its rows
		hsmInfo.setFixedCellSize(30);
		// Caps the table at one fixed row height per item plus a 2 px border, e.g. 30 * 5 rows + 2
		// = 152, so no empty rows or scrollbar show.
		hsmInfo.maxHeightProperty().bind(hsmInfo.fixedCellSizeProperty().multiply(Bindings.size(hsmInfo.getItems())).add(2));
        
        hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
        hsmInfos  .setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");
        
        
        //link opening the Trusted Package Creator from the working directory
        
         String currentDirectory = System.getProperty("user.dir");
         // The executable is expected directly under the working directory; it is not checked here
         // whether the file exists.
         String PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
         File TPC = new File(PathTPC);
         MainWindowController OpenLink = new MainWindowController();
          
        TPCHypLink.setTooltip(new Tooltip("Open STM32 Trusted Package Creator"));
        TPCHypLink.setOnAction(event -> _lambda$initializeSFIinterface$6(TPC, OpenLink, PathTPC, event));
        
      //keep the last selected external loader
        for (int iIdx = 0;iIdx<ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
        	// Only the last entry survives the loop, so the most recently selected external loader
        	// is the one kept.
        	externaLoader = ExternalWindowController.selectedExtLoaders.get(iIdx);
        }

        // With no selected loader the field is cleared, but externaLoader keeps its earlier value.
        if(ExternalWindowController.selectedExtLoaders.isEmpty()) {        	
        	externalLoader.setText(""); 	        	
        }else {
        	externalLoader.setText(externaLoader);    	
        	
        // The loader is passed on only for a connected target that is neither ST-LINK nor J-LINK,
        // and never for device 0x485.
        if (!configController.isStlinkTarget() && !configController.isJlinkTarget()) {
        	if (configController.isConnected) {
        		if (configController.b.deviceId!=0x485) {        	
        			configController.setExtLoaderOBL(externaLoader);
        		}
        	}
        }	
        }
	}
	
	/**
	 * Manage components that are enable or disable depending on the combination on HW and SW selected
	 */
	public void disableComponents() {
		if (configController.isConnected) {
			// RSSE is disabled only on a connected device with one of these three IDs; with no
			// connection it stays enabled.
			if( configController.b.deviceId == 0x450 || configController.b.deviceId == 0x480 || configController.b.deviceId == 0x483) {
				RSSE.setDisable(true);
			}else {
				RSSE.setDisable(false);
			}
		}else {
		    RSSE.setDisable(false);    
		}
		
		 if (configController.isConnected) {

				// On device 0x450 the external loader text is cleared and the field is locked, so
				// nothing typed earlier is kept.
				if(configController.b.deviceId==0x450) {
					externalLoader.setText("");
					externalLoader.setDisable(true);
				}else {
				  externalLoader.setDisable(false);
				}
			}else {
			    RSSE.setDisable(false);    
			}	
	}
	
	@FXML
	/**
	 * Event triggered when Browsing the available sfi file
	 */
	private void browseSfiFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open File to program");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SFI/SFIx files",
				"*.sfi","*.sfix"));
		// The last directory is reused only if it still exists, so a deleted folder does not break
		// the dialog.
		if (MainWindowController.lastOpenFileSFI!=null && MainWindowController.lastOpenFileSFI.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFI);					
		}
		File file = fileChooser.showOpenDialog(browseSfiFile.getScene().getWindow());
		if (file != null) {
			if (! selectSfiFile.getItems().contains(file.getAbsolutePath())) {
				// The list grows while it holds up to 10 entries, so it tops out at 11; after that
				// the oldest entry is dropped from both the static list and the combo box to keep
				// them in step.
				if (selectSfiFile.getItems().size() <= 10) {
					sfiFilesList.add(file.getAbsolutePath());
					selectSfiFile.getItems().add(file.getAbsolutePath());						
				}else {
					sfiFilesList.remove(0);					 
					selectSfiFile.getItems().remove(0);
					sfiFilesList.add(file.getAbsolutePath());
					selectSfiFile.getItems().add(file.getAbsolutePath());	
				}
			}
			// The parent folder is remembered as the next starting directory, and the new path
			// becomes both the selected item and filePathSFI.
			MainWindowController.lastOpenFileSFI = file.getParentFile();
			selectSfiFile.getSelectionModel().select(file.getAbsolutePath());
			filePathSFI = file.getAbsolutePath();
		}
		// This runs even when the dialog is cancelled, so the current selection is parsed again,
		// or the empty-selection alert is shown.
		SFIParsedInfo(actionEvent);
	}
	
	
	@FXML
	/**
	 * Event triggered when Browsing the available license binary file
	 */
	private void browseSfiLicenseFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open License File");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("License files",
				"*.bin"));
		if (MainWindowController.lastOpenFileSFIlicense!=null && MainWindowController.lastOpenFileSFIlicense.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFIlicense);					
		}
		File file = fileChooser.showOpenDialog(browseSfiLicenseFile.getScene().getWindow());
		if (file != null) {
			if (! sfiLicenseFile.getItems().contains(file.getAbsolutePath())) {
				if (sfiLicenseFile.getItems().size() <= 10) {
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());						
				}else {
					sfiLicenseFilesList.remove(0);					 
					sfiLicenseFile.getItems().remove(0);
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());	
				}
			}
			// The license and modules browsers follow the same recent-list rules as the SFI
			// browser, each with its own list and last directory.
			MainWindowController.lastOpenFileSFIlicense = file.getParentFile();
			sfiLicenseFile.getSelectionModel().select(file.getAbsolutePath());
			filePathLicense = file.getAbsolutePath();
		}
	}
	
	@FXML
	/**
	 * Event triggered when Browsing the available mcsv file
	 */
	private void browseMcsvFile(ActionEvent actionEvent) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Modules File");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Modules files",
				"*.mcsv"));
		if (MainWindowController.lastOpenFileMcsv!=null && MainWindowController.lastOpenFileMcsv.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileMcsv);					
		}
		File file = fileChooser.showOpenDialog(browseMcsvFile.getScene().getWindow());
		if (file != null) {
			if (! selectMcsvFile.getItems().contains(file.getAbsolutePath())) {
				if (selectMcsvFile.getItems().size() <= 10) {
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());						
				}else {
					mcsvFilesList.remove(0);					 
					selectMcsvFile.getItems().remove(0);
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());	
				}
			}
			MainWindowController.lastOpenFileMcsv = file.getParentFile();
			selectMcsvFile.getSelectionModel().select(file.getAbsolutePath());
			filePathMcsv = file.getAbsolutePath();
		}
	}
	
	
	@FXML
	/**
	 * Display the SFI Parsed data
	 */ 									
	private void SFIParsedInfo(ActionEvent actionEvent) {
		String sfiFile =(String)selectSfiFile.getSelectionModel().getSelectedItem();
			// A missing selection is treated as an empty path, so the alert below covers both
			// cases and returns before any progress update or native call.
			if (sfiFile == null) {
				sfiFile = "";
			}
			WString sfiFilepath = new WString(sfiFile);
			  if(sfiFile.isEmpty()) {
				  Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper sfi file", new ButtonType[0]);
		    	  message.initOwner(browseSfiFile.getScene().getWindow());
		    	  message.setHeaderText(null);
		    	  message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE); 
		          message.showAndWait();
				  return;
			  }
		
			  // The bar is reset to 0 and then set to -1 before the blocking parse call.
			  mainController.setProgress(0);
			  mainController.setProgress(-1);
			  boolean status = prog.SFIParsedInfo(sfiFilepath);
			  // On success the bar is set to 1 and shows 100%; on failure it is set to 2 and shows
			  // 0%.
			  if (status) {
				  Platform.runLater(new Runnable() {
					  @Override
					  public void run() {
						  mainController.setProgress(1);
						  mainController.percent.setText("100%");
					  }
				  });
			  }else {
				  Alert message = new Alert(Alert.AlertType.ERROR, "Could not parse the file!", new ButtonType[0]);     	  
				  Platform.runLater(new Runnable() {
					  @Override
					  public void run() {
						  mainController.setProgress(2);
						  mainController.percent.setText("0%");
					  }
				  }); 
			  }  		
			  // Parsing panel
			  ParsedSFIData.clear();
			  // The segment table is rebuilt from the file on every call, whatever the parse
			  // status was.
			  IProgrammer.sfiSegmentInformation[] segInfo = prog.getSfiSegmentInfo(sfiFilepath);
				String[] TypeSegment = new String[segInfo.length];
				
				for (int i=0 ; i<segInfo.length;i++)
				{
					String type = Programmer.byteArrayToString(segInfo[i].sfiType);
					switch(type) {
						case "F":
								TypeSegment[i] = "Firmware";
							break;
							case "C":
								TypeSegment[i] = "Option \n Bytes";
							break;
							case "P":
								TypeSegment[i] = "Pause";
							break;
							case "R":
								TypeSegment[i] = "Resume";
							break;
							case "K":
								TypeSegment[i] = "Key";
							break;
							case "E":
								TypeSegment[i] = "External \n Firmware";
							break;
							case "O":
								TypeSegment[i] = "OBKey";
							break;
							case "M":
								TypeSegment[i] = "Module SMI";
							break;
							default :
								// An unrecognised type code is shown as the raw string rather than
								// being dropped.
								TypeSegment[i] = type;
					}
				}
				
				for (int i=0 ; i<segInfo.length;i++){							
					// Index is 1-based. The address is printed as unsigned hex with no leading
					// zeros, so 0x08000000 shows as "0x8000000" and -1 shows as "0xFFFFFFFF".
					ParsedInfoModel SFIParsedData = new ParsedInfoModel( i+1,TypeSegment[i],segInfo[i].sfiSize,"0x"+ Integer.toHexString(segInfo[i].sfiAddress).toUpperCase());
					ParsedSFIData.addAll(SFIParsedData);
			        ParsedSFIInfo.setItems(ParsedSFIData);		    
				}
				ParsedSFIInfo.skinProperty().addListener(new ChangeListener<Skin<?>>()
				{
					@Override
					public void changed (ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue)
					{
						Pane header = (Pane) ParsedSFIInfo.lookup("TableHeaderRow");
						header.setMaxHeight(0);
						header.setMinHeight(0);
						header.setPrefHeight(0);			
						header.setVisible(false);
					}
				});
				
		        // disable row highlighting in the parsed SFI table
				ParsedSFIInfo.setSelectionModel(new TableNoSelection<ParsedInfoModel>(ParsedSFIInfo));
				
				//fit the table height to its rows
				ParsedSFIInfo.setFixedCellSize(40);
				// Height follows the segment count at 40 px per row plus 20, e.g. 3 segments give
				// 140; the binding tracks later clears and adds to the list.
				ParsedSFIInfo.maxHeightProperty().bind(ParsedSFIInfo.fixedCellSizeProperty().multiply(Bindings.size(ParsedSFIInfo.getItems())).add(20));
				
				Index.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
				Type.setStyle("-fx-text-fill: #03234B;-fx-font-weight: bold; -fx-font-size: 12;-fx-alignment: CENTER;");
				Size.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
				Address.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
	}
	
 
 }
