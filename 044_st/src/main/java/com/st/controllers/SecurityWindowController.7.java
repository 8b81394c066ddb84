package com.st.controllers;

import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

/**
 * Controller for the security window: debug authentication, OBKey provisioning and SSP HSM info.
 * Recent file paths live in static fields, so they outlive a controller instance and are re-added
 * to the combo box on initialisation.
 */
public class SecurityWindowController implements Initializable{
	
	
	public static ArrayList<String> OBKEYFilesList = new ArrayList<String>();	
	public static ArrayList<String> DACertFilesList = new ArrayList<String>();
	public static String filePathOBKey;
	public static String filePathDACert;
	
	@FXML
	public Hyperlink Eye;
	
	@FXML
	private ComboBox<String> OBKeyFile,DACertFile,DAPwdFile;//Combo Box ids	
	
	@FXML
	private ComboBox<String> otpPathCombobox;//OTP file path

	
	@FXML
	private TextField disp;
	
	@FXML 
	private Button browseobk,hsmGetInfo;
	
	//SSP Tab Ids
	@FXML
	private TableView<HsmModel> sspHsmInfo;

    @FXML
    private Spinner<Integer> sspHsmSlotID;

    ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();
	
	
	@FXML
	private Button CB;//Certbrowse
	@FXML
	private Button BD;
	@FXML
	private Button BC;
	@FXML
	private VBox V1,V2,V3,V4,Mustang,Little,BlueNRG;
	@FXML
	private HBox H1,H2,H3,H4;
	@FXML
	private HBox s1,s2,s3,s3b,e3b;//password HBoxes
	@FXML
	private HBox e1,e2,e3;//empty HBoxes
	
	//Tabs
	@FXML
	private Tab OBKeyProv;
	
	//Extra
	@FXML	
	public Label description, desc;
	
	@FXML
	private TableView<parsed> obk;//Table for OBK
	
	@FXML
	private TableView<permissions> check,fake;//Table for DA	
	
	@FXML
	private TableView<parsed> DiscoveryTab;// Table discovery

	ObservableList<parsed> parsedData = FXCollections.observableArrayList();
	ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();//Parameters for discovery
	ObservableList<permissions> permissionData = FXCollections.observableArrayList();
	
	private Programmer prog = Programmer.getInstance();
	private ConfigController configController=null;
	private MainWindowController mainController=null;	
	
	/**
	 * Shared across instances and starts as false.
	 */
	public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
	
	
	public class discoveryParams {//only for discovery tab 
		
	}
	
	/**
	 * Row model with a name and a value. PropertyValueFactory("name") and ("value") read it
	 * through its getters.
	 */
	public class parsed {//field name & value
        public SimpleStringProperty name;
        public SimpleStringProperty value;

        //Constructor
        public parsed(String name, String value) {
        	this.name = new SimpleStringProperty(name);
        	this.value = new SimpleStringProperty(value);
        }

        //Getter names must match the property names used by PropertyValueFactory
        public String getName(){
            return name.get();
        }

        public void setName(String string){
            name.set(string); 
        }
        
        public String getValue(){
            return value.get();
        }

        public void setValue(String string){
            value.set(string); 
        }

    }
	
	//SSP tab
	public class HsmModel {
        /**
         * Read by PropertyValueFactory through getHeader and getInfo.
         */
        private SimpleStringProperty header,info;

        public HsmModel(String header, String info) {
            this.header = new SimpleStringProperty(header);
            this.info = new SimpleStringProperty(info);
        }

        public String getHeader() {
            return header.get();
        }

        public void setHeader(String Header) {
            this.header.set(Header);
        }

        public String getInfo() {
            return info.get();
        }

        public void setInfo(String Info) {
            this.info.set(Info);
        }
    }
	
	 /**
	  * Selection model whose every selection and navigation call does nothing, making a table
	  * unselectable.
	  */
	 private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {

	        public TableNoSelection(TableView<S> tableView) {
	            super(tableView);
	        }

	        @Override
	        public ObservableList<TablePosition> getSelectedCells() {
	            return FXCollections.emptyObservableList();
	        }

	        @Override
	        public boolean isSelected(int row, TableColumn<S, ?> column) {
	            return false;
	        }

	        @Override
	        public void select(int row, TableColumn<S, ?> column) {

	        }

	        @Override
	        public void clearAndSelect(int row, TableColumn<S, ?> column) {

	        }

	        @Override
	        public void clearSelection(int row, TableColumn<S, ?> column) {

	        }

	        @Override
	        public void selectLeftCell() {
	        }

	        @Override
	        public void selectRightCell() {
	        }

	        @Override
	        public void selectAboveCell() {
	        }

	        @Override
	        public void selectBelowCell() {
	        }
	    }
	
	 @FXML
	 void certbrowse(ActionEvent event) {
	     
		 FileChooser fileChooser = new FileChooser();
	     fileChooser.setTitle("Open Certificate File");
	     fileChooser.getExtensionFilters().add( new FileChooser.ExtensionFilter("Certificate files","*.b64","*.cert","*.EcdsaP256"));
	         if (MainWindowController.lastOpenFileDACert != null) {
	             if(MainWindowController.lastOpenFileDACert.exists() ) {
	                 fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDACert);
	          }
	         }
     
	         File file = fileChooser.showOpenDialog(CB.getScene().getWindow());
	         if (file != null) {
	        	 if (!DACertFile.getItems().contains(file.getAbsolutePath())) {
	        		 // Same cap as the OBKey history: at most 11 paths, with the oldest dropped
	        		 // first and the static list kept aligned with the combo items.
	        		 if(DACertFile.getItems().size()<=10){
	        			 DACertFilesList.add(file.getAbsolutePath());
	        			 DACertFile.getItems().add(file.getAbsolutePath());}
	        		 else {
	        			 DACertFilesList.remove(0);
	        			 DACertFile.getItems().remove(0);
	        			 DACertFilesList.add(file.getAbsolutePath());
	        			 DACertFile.getItems().add(file.getAbsolutePath());}
	        		 }
	        		 MainWindowController.lastOpenFileDACert = file.getParentFile();
	        		 DACertFile.getSelectionModel().select(file.getAbsolutePath());
	        		 filePathDACert = file.getAbsolutePath();
	         }
	 }
	 
	/**
	 * Resets the debug authentication tab: it hides the password rows, gaps and V/H boxes, clears
	 * the permissions, and shows placeholder discovery values.
	 */
	public void initializeDebugAuth() {
		
		String s= new String("Used to lock device once the debug has been\nopened through Debug Authentication process.\nApplicable only when the feature is available.");
		desc.setText(s);
		desc.setStyle(String.valueOf(10));
		BD.setStyle("-fx-font-size:16; -fx-font-weight:bold");
		
		fake.setVisible(false);
		BC.setDisable(false);
		
		/*Pwd 1*/
		s1.setManaged(false);
		// setManaged(false) together with setVisible(false) takes the box out of layout, so it
		// leaves no empty space. Hiding it alone would keep its space.
		s1.setVisible(false);
		
		/*Pwd 2*/
		s2.setManaged(false);
		s2.setVisible(false);
		
		/*Pwd 3*/
		s3.setManaged(false);
		s3.setVisible(false);
		s3b.setVisible(false);
		s3b.setManaged(false);
		
		/*Empty gaps*/
		e1.setManaged(false);
		e1.setVisible(false);
		e2.setManaged(false);
		e2.setVisible(false);
		e3.setManaged(false);
		e3.setVisible(false);
		e3b.setVisible(false);
		e3b.setManaged(false);
		
		DAPwdFile.getSelectionModel().clearSelection();
		
		V1.setVisible(false);
		V1.setManaged(false);
		H1.setVisible(false);
		H1.setManaged(false);
		V2.setVisible(false);
		V2.setManaged(false);
		H2.setVisible(false);
		H2.setManaged(false);
		V3.setVisible(false);
		V3.setManaged(false);
		H3.setVisible(false);
		H3.setManaged(false);
		V4.setVisible(false);
		V4.setManaged(false);
		H4.setVisible(false);
		H4.setManaged(false);
		
		permissionData.clear();
		
		TableColumn Permission = new TableColumn(" Permission ");//Permissions
		TableColumn Select = new TableColumn("Select");//select options
        // Columns are added only the first time, so repeated calls do not stack duplicate columns.
        if (check.getColumns().isEmpty())
            check.getColumns().addAll(Permission,Select);

        Permission.setCellValueFactory(new PropertyValueFactory<>("name"));
        Select.setCellValueFactory(new PropertyValueFactory<>("select"));
        Permission.setMinWidth(300);
        check.setFixedCellSize(40);
        check.setMinWidth(400);
		
		if(DiscoveryTab.getColumns().isEmpty()) {
			TableColumn name = new TableColumn("name");
			TableColumn value = new TableColumn("value");
			value.setMinWidth(230);
			name.setMinWidth(60);
			DiscoveryTab.getColumns().addAll(name,value);
			name.setCellValueFactory(new PropertyValueFactory<>("name"));
			value.setCellValueFactory(new PropertyValueFactory<>("value"));
		}
		
			// Discovery rows are reset to "--" placeholders on every call.
			discoveryParams.clear();
			discoveryParams.addAll(new parsed("Locking Mechanism","--"),
					new parsed("Soc ID","--"),
					new parsed("Life Cycle","--"),
					new parsed("Device ID","--"));
			
			DiscoveryTab.setItems(discoveryParams);
			DiscoveryTab.setFixedCellSize(45);
		
	}
	
	/**
	 * The columns are cleared too, because initializeProvisionningInterface adds its name and
	 * value columns every time it runs.
	 */
	private void clearProv(){
	    parsedData.clear();//Clear parsed data
	    obk.getItems().clear();
	    obk.getColumns().clear();
	}
	 public void initializeProvisionningInterface() {
		    
			clearProv();//To clear previous data
			
			// The tab starts disabled. It is re-enabled only for a connected device that matches
			// one of the branches below.
			OBKeyProv.setDisable(true);
			
			if(configController.isConnected) {
			
			BlueNRG.setVisible(false);
			BlueNRG.setManaged(false);			
			
			    // This branch applies only to a serial connection (neither ST-LINK nor DFU, with a
			    // port listed) and a device ID that isBlueNrgSpirit accepts.
			    if(!ConfigController.isSTLINKInterface && !ConfigController.isDFUInterface &&
				   configController.port.getItems().get(0) != "No COM detected" &&
				  (com.st.utility.Utility.isBlueNrgSpirit(configController.b.deviceId))) {
				
			     OBKeyProv.setDisable(false);
				
				Mustang.setVisible(false);
				Mustang.setManaged(false);
				Little.setVisible(false);
				Little.setVisible(false);
				Little.setManaged(false);
								
			
				BlueNRG.setVisible(true);
				BlueNRG.setManaged(true);
								
				otpPathCombobox.setOnAction((event) -> _lambda$initializeProvisionningInterface$12(event));
			
		   }//End of BlueNRG
		    
            else if (configController.b.deviceId == 1140 ||
 			         configController.b.deviceId == 1156 || 
            	     configController.b.deviceId == 1157 || 
            	     configController.b.deviceId == 1144 || 
            	     configController.b.deviceId == 1158) {
		    	
		    	OBKeyProv.setDisable(false);		    	
		    	
		    	// IDs 1140 and 1158 show the Little panel. The other IDs in this list show the
		    	// Mustang panel.
		    	if((configController.b.deviceId == 1140) || (configController.b.deviceId == 1158)) {
					Mustang.setVisible(false);
					Mustang.setManaged(false);
					Little.setVisible(true);
					Little.setManaged(true);}
		    	
		    	else { 
			    	Mustang.setVisible(true);
			        Mustang.setManaged(true);
				    Little.setVisible(false);
				    Little.setManaged(false);
			    }
			}
		
		    // This runs after the device branches, so an MPU always ends up with the tab disabled.
		    if(prog.isMPU) {
		    	OBKeyProv.setDisable(true);
		    }
		}//end of isconected
		
			if (!OBKEYFilesList.isEmpty()) {
				for(int i=0 ; i<OBKEYFilesList.size();i++)
					OBKeyFile.getItems().add(OBKEYFilesList.get(i));
				// Restores the previously chosen path if it is still listed. Otherwise it selects
				// the last entry, which is the most recently added one.
				if( OBKeyFile.getItems().contains(filePathOBKey))
					OBKeyFile.getSelectionModel().select(filePathOBKey);
				else
					OBKeyFile.getSelectionModel().select(OBKeyFile.getItems().size()-1);
					
			}

			// Keeps the static filePathOBKey in step with the combo box whenever its editor text
			// changes.
			OBKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					filePathOBKey = OBKeyFile.getSelectionModel().getSelectedItem();
				}
			});
			
			disp.setVisible(false);
			disp.setManaged(false);
		    
		    Button OBKP = new Button();
		    OBKP.setAlignment(Pos.BOTTOM_RIGHT);
		    String s= new String("•The OB key file is used to program OBKey content.                                                                                                                                                                                                                                            \n"
		    		+ "\n"
		    		+ "•OBKey files are generated by STM32 Trusted Package Creator based on XML template.\n"
		    		+ "\n"
		    		+ "•OBK file info:\n"
		    		+ "\n"
		    		+ "	1) Destination address: OBKey physical address.\n"
		    		+ "	2) DoEncrypt: whether it’s needed to request OBKey encryption or not.\n"
		    		+ "	3) Size: OBKey size to be programmed. "
		    		);
		    description.setText(s);
		    description.setStyle(String.valueOf(10));
		    
		    TableColumn name = new TableColumn("name");
	        TableColumn value = new TableColumn("value");
	        obk.getColumns().addAll(name,value);
		    
		    name.setCellValueFactory(new PropertyValueFactory<>("name"));
	        value.setCellValueFactory(new PropertyValueFactory<>("value"));

	        parsedData.addAll(new parsed("Destination",""),
	                new parsed("Size",""),
	                new parsed("Do Encrypt",""));
	        obk.setItems(parsedData);
	        obk.setFixedCellSize(80);
	        
	        Eye.setOnAction((event) -> _lambda$initializeProvisionningInterface$13(event));
	        
        }

	 

	 @FXML
	 public void startprov(){
		
		String File = OBKeyFile.getSelectionModel().getSelectedItem();
		// The path is passed to the native side as a wide-character string.
		WString obkFilepath = new WString(File);
		
		 mainController.progressBar.setProgress(0.75);
		 mainController.progressBar.setStyle("-fx-accent: #BACB16");
		 mainController.percent.setText("50%");
		 int prov=prog.OBkeyProv(obkFilepath);
		 
	        // A return of 0 counts as success. In both cases the bar is filled, and only the
	        // accent colour differs.
	        if (prov == 0) {
	        	mainController.progressBar.setProgress(1);
	        	mainController.progressBar.setStyle("-fx-accent: #BACB16");
	        	mainController.percent.setText("100%");
	        	
	        } else {
	        	mainController.progressBar.setProgress(1);
	        	mainController.progressBar.setStyle("-fx-accent: #AE0158");
	        	mainController.percent.setText("100%");
	        	
	            }
	}
	 
	
   @FXML
   void browseobkfile(ActionEvent event) {
        	
	    FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open OBKey File");
        fileChooser.getExtensionFilters().add( new FileChooser.ExtensionFilter("OBKey files","*.obk"));
            if (MainWindowController.lastOpenFileOBKey != null) {
                if(MainWindowController.lastOpenFileOBKey.exists() ) {
                    fileChooser.setInitialDirectory(MainWindowController.lastOpenFileOBKey);
             }
            }
        
            File f = fileChooser.showOpenDialog(browseobk.getScene().getWindow());
            if (f != null) {
            	if (!OBKeyFile.getItems().contains(f.getAbsolutePath())) {
            		// With "<= 10" the history grows to 11 entries. After that the oldest entry,
            		// at index 0, is dropped before each add, so it stays at 11. The static list
            		// and the combo items are changed together so their indexes stay aligned.
            		if(OBKeyFile.getItems().size()<=10) {
            			OBKEYFilesList.add(f.getAbsolutePath());
            			OBKeyFile.getItems().add(f.getAbsolutePath());
            		}
            		else {
            			OBKEYFilesList.remove(0);
            			OBKeyFile.getItems().remove(0);
            			OBKEYFilesList.add(f.getAbsolutePath());
            			OBKeyFile.getItems().add(f.getAbsolutePath());
            		}
            	}
            		// The folder is remembered so the next browse dialog opens there.
            		MainWindowController.lastOpenFileOBKey = f.getParentFile();
            		OBKeyFile.getSelectionModel().select(f.getAbsolutePath());  
            		filePathOBKey = f.getAbsolutePath();
            	String File = OBKeyFile.getSelectionModel().getSelectedItem();
            	File file = new File(File);
 		        try {
 		          Pointer pointer = prog.getDiscoveryPointer();
 		       	  FileInputStream fis = new FileInputStream(file);
 		          int byteValue=0;
 		          char charValue=0;
 		          String dest="";
 		          String size="";
 		          String encrypt="";
 		          String ch="";
 		          //Each field is 4 bytes, little endian
 		          for (int i = 0; i < 4; i++) {
 		        	  byteValue = fis.read();
 		        	  charValue = (char) byteValue;
 		        	  ch = Integer.toHexString(charValue);
 		              if(byteValue < 16)
 		            	  ch="0"+ch;
 		        	  // Each byte is put in front of the ones read before it, so the first byte in
 		        	  // the file ends up rightmost. For example, bytes 00 10 00 08 give
 		        	  // "0x08001000". A byte below 16 gets a leading zero (5 becomes "05"), so a
 		        	  // fully read field always shows eight hex digits.
 		        	  dest = ch+dest;
 		          }
 		          dest="0x"+dest;
 		          // The size field follows straight after the destination, at file offset 4, and
 		          // uses the same byte order.
 		          for (int i = 0; i < 4; i++) {
 		        	 byteValue = fis.read();
 		        	 charValue = (char) byteValue;
		        	 ch = Integer.toHexString(charValue);
		        	 if(byteValue < 16)
		        		ch="0"+ch;
		        	 size = ch+size;
 		          }
 		          size="0x"+size;
		          // The encrypt field is the third 4-byte field, at file offset 8.
		          for (int i = 0; i < 4; i++) {
		        	 byteValue = fis.read();
		        	 charValue = (char) byteValue;
		        	 ch = Integer.toHexString(charValue);
		        	 if(byteValue < 16)
		        		ch="0"+ch;
		        	 encrypt =ch+encrypt;
		          	}
		          
		         // The copy is taken before the two-space padding because Integer.parseInt rejects
		         // leading spaces. The padding is only for the table display.
		         String copy_enc=encrypt;
		          encrypt = "  "+encrypt;
		          
		          parsedData.clear();
		          parsedData.addAll(new parsed("Destination",dest),
		                  new parsed("Size",size),
		                  new parsed("Do Encrypt",encrypt));
		          obk.setItems(parsedData);
		          // Swaps in a selection model that ignores every request, so clicking the parsed
		          // rows never highlights them.
		          obk.setSelectionModel(new TableNoSelection<>(obk));
		          obk.setFixedCellSize(80);
		          fis.close();
		          // The parsed value is written as an int at offset 0 of the memory returned by
		          // getDiscoveryPointer.
		          int enc = Integer.parseInt(copy_enc);
		          pointer.setInt(0,enc);
		          
 		        }catch (Exception ex) {
					ex.printStackTrace();
 		        }
		    }
    }
   
   
	@FXML
	private void refreshSspHSM(ActionEvent actionEvent) {
		// Queries five HSM values for the slot in the spinner. It stops at the first failure and
		// shows an error dialog.
		String fwID = "", maxCounter = "", hsmState = "", Version = "", Type = "";
		sspHsmData.clear();
		// Blank rows go in first, so the labels still show when a query fails and the method
		// returns early.
		sspHsmData.addAll(new HsmModel("Firmware ID:", ""), new HsmModel("Max counter:", ""), new HsmModel("HSM Status:", ""), 
				new HsmModel("Version:", ""), new HsmModel("Type:", ""));
		sspHsmInfo.setItems(sspHsmData);
		
		String FirmwareId = prog.getHsmFirmwareID(sspHsmSlotID.getValue());
		if (FirmwareId != null) {
			fwID = FirmwareId;
		} else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM info!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which lets the dialog grow to fit
			// its message.
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		
		int Counter = prog.getHsmCounter(sspHsmSlotID.getValue());
		// A counter of 0 is treated as a failed query.
		if (Counter != 0) {
			maxCounter = Integer.toString(Counter);
		} else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get Counter!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}

		String State = prog.getHsmState(sspHsmSlotID.getValue());

		if (State != "")
			hsmState = State;
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get State!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}

		String HSMVersion = prog.getHsmVersion(sspHsmSlotID.getValue());
		if (HSMVersion != "")
			Version = HSMVersion;
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Version!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		String HSMType = prog.getHsmType(sspHsmSlotID.getValue());
		if (HSMType != "")
			Type = HSMType;
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Type!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		// Values appear only after all five queries succeed. Any earlier return leaves the blank
		// rows in place.
		sspHsmData.clear();
		sspHsmData.addAll(new HsmModel("Firmware ID:", fwID), new HsmModel("Max counter:", maxCounter),
				new HsmModel("HSM Status:", hsmState), new HsmModel("Version:", Version), new HsmModel("Type:", Type));
	}
	

	
}
