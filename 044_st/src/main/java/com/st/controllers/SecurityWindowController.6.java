package com.st.controllers;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable {
	
	@FXML
    private Button LockRDP1;
	
	/**
	 * Permission radios added to this group become mutually exclusive.
	 */
	final ToggleGroup group = new ToggleGroup();
	
	/**
	 * These lists are static, so recently used paths outlive the controller and refill the combos
	 * on the next discovery.
	 */
	public static ArrayList<String> DAKEYFilesList = new ArrayList<>();
	public static ArrayList<String> DACertFilesList = new ArrayList<>();
	public static ArrayList<String> DAPwdFilesList = new ArrayList<>();
	
    public static String filePathDAKey;
    public static String filePathDACert;
    public static String filePathDAPwd;
    
	@FXML
	private ComboBox<String> DAKeyFile;
    @FXML
   	private ComboBox<String> DACertFile;
    @FXML
    private ComboBox<String> DAPwdFile;
    @FXML
    private Button KB;
    @FXML
    private Button BP;
    @FXML
    private Button BS;
    @FXML
    private Button BC;
    @FXML
    private VBox V1;
    @FXML
    private VBox V2;
    @FXML
    private VBox V3;
    @FXML
    private VBox V4;
    @FXML
    private HBox H1;
    @FXML
    private HBox H2;
    @FXML
    private HBox H3;
    @FXML
    private HBox H4;
    @FXML
    private HBox s1;
    @FXML
    private HBox s2;
    @FXML
    private HBox s3;
    @FXML
    private HBox s3b;
    @FXML
    private HBox e3b;
    @FXML
    private HBox e1;
    @FXML
    private HBox e2;
    @FXML
    private HBox e3;

	@FXML
	public Button DApwdbrowse;
    @FXML
    private TableView<permissions> check;
	
	@FXML
	private TableView<parsed> DiscoveryTab;

	public class discoveryParams {
	}
    ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
    ObservableList<permissions> permissionData = FXCollections.observableArrayList();
	/**
	 * A single name and value row in the discovery table.
	 */
	public class parsed{
		public SimpleStringProperty name;
		public SimpleStringProperty value;

		public parsed (String Name, String Value){
			name = new SimpleStringProperty(Name);
			value = new SimpleStringProperty(Value);
		}
		public String getName() {
			return name.get();
		}
		public void setName(String Name) {
			name.set(Name);
		}
		public String getValue() {
			return value.get();
		}
		public void setValue(String Value) {
			value.set(Value);
		}
	}

	/**
	 * A permission row that carries its own radio button for choosing the level.
	 */
	public class permissions{
		public SimpleStringProperty name;
		public RadioButton select;


		public permissions (String na){
			name = new SimpleStringProperty(na);
			select = new RadioButton();
		}

		public String getName() {
			return name.get();
		}
		public void setName(String Name) {
			name.set(Name);
		}
		public RadioButton getSelect() {
			return select;
		}
		public void setSelect(RadioButton select) {
			this.select = select;
		}
		
	}

	/**
	 * This selection model ignores every selection request, so rows in the discovery table can
	 * never be highlighted.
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
			// No selection is allowed
		}

		@Override
		public void clearAndSelect(int row, TableColumn<S, ?> column) {
			// No selection is allowed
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

		@Override
		public void clearSelection(int row, TableColumn<S, ?> column) {
			// No selection is allowed
		}

	}


	private Programmer prog = Programmer.getInstance();
	private ConfigController configController = null;
	private MainWindowController mainController = null;
	

	// ----------------------------------------------------------------------------------
	// Discovery
	// ----------------------------------------------------------------------------------
	public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

	@FXML
	public void Disco() throws InterruptedException {

		// Discovery is refused while a connection is open, so the user must disconnect first.
		if (configController.isConnected) {
			Alert message = new Alert(Alert.AlertType.ERROR, "please disconnect and retry to discover !");
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
		} else {
			AtomicInteger retry = new AtomicInteger();
		
			retry.set(1);
			initializeDebugAuth();	
		
	  
			  // Remembered paths are merged into the combo without duplicates. The last used path
			  // is reselected if present, otherwise the newest entry.
			  if(!DAKEYFilesList.isEmpty()){

		        	for (int i=0;i<DAKEYFilesList.size();i++) {
		        		
		        		if(!DAKeyFile.getItems().contains(DAKEYFilesList.get(i))) {
			        		DAKeyFile.getItems().add(DAKEYFilesList.get(i));
		        		}
			        	
		        	}
		        	if(DAKeyFile.getItems().contains(filePathDAKey)) {
		    		DAKeyFile.getSelectionModel().select(filePathDAKey);
		        	}else {
		        		DAKeyFile.getSelectionModel().select(DAKeyFile.getItems().size()-1);
		        	}
		        }
		        DAKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
		            @Override
		            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		                
		            	// The stored path follows the selected item, not the typed text, so text
		            	// that was typed but never selected is not kept.
		            	filePathDAKey = DAKeyFile.getSelectionModel().getSelectedItem();
		            }
		        });
		        
		        if(!DACertFilesList.isEmpty()){
		        	
		        	for (int i=0;i<DACertFilesList.size();i++) {
		        		
		        		if(!DACertFile.getItems().contains(DACertFilesList.get(i))) {
		        			DACertFile.getItems().add(DACertFilesList.get(i));
		        		}
			        	
		        	}
		        	
		    		
		        	 if(DACertFile.getItems().contains(filePathDACert)) {
				    			DACertFile.getSelectionModel().select(filePathDACert);
				        	}else {
				        		DACertFile.getSelectionModel().select(DACertFile.getItems().size()-1);
				        	}
		        }
		        DACertFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
		            @Override
		            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		                
		            	filePathDACert = DACertFile.getSelectionModel().getSelectedItem();
		            }
		        });
		        if(!DAPwdFilesList.isEmpty()){
		        	
		        	for (int i=0;i<DAPwdFilesList.size();i++) {
		        		
		        		if(!DAPwdFile.getItems().contains(DAPwdFilesList.get(i))) {
		        			DAPwdFile.getItems().add(DAPwdFilesList.get(i));
		        		}
		        		
			        	
		        	}
			        	
		        	
		    		if(DAPwdFile.getItems().contains(filePathDAPwd)) {
		    			DAPwdFile.getSelectionModel().select(filePathDAPwd);
		        	}else {
		        		DAPwdFile.getSelectionModel().select(DAPwdFile.getItems().size()-1);
		        	}
		        }
		        DAPwdFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
		            @Override
		            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		            	
		            	filePathDAPwd = DAPwdFile.getSelectionModel().getSelectedItem();
		            }
		        });
			// The values are held in AtomicReference and retry in AtomicInteger because lambdas
			// can only capture effectively final locals. The button handlers below receive these
			// holders and can change the values inside them.
			AtomicReference<String> pwd =new  AtomicReference<>();
			pwd.set("aaaaaaa");
			
			AtomicReference<String> key =new  AtomicReference<>();
			key.set("bbbbbbb");
			AtomicReference<String>  certif =new  AtomicReference<>();
			certif.set("cccccc");
			AtomicReference<String> per =new  AtomicReference<>();
			per.set("ddddd");
			WString pwdStr =new WString(pwd.get());
			WString keyStr =new WString(key.get());
			WString certStr =new WString(certif.get());
			WString perStr =new WString(per.get());
			// Mode 2 is the call made for discovery. The target data is then read back through the
			// pointer getters that follow.
			prog.DebugAuth(pwdStr,keyStr,certStr,perStr,2);
					
			Pointer Permissions =prog.getPermission();
			Pointer PNumber =prog.getPermissionsNumber();
				
			if (Permissions == null){
				System.out.print("\n No permissions received ! \n ");
			}
			 // getStringArray(0) reads string pointers up to a terminating null entry. PNumber
			 // gives the count that the loops below use to index this array.
			 String[] PermissionArray = Permissions.getStringArray(0);
			for(int index = 0; index < PNumber.getInt(0); index++) {
				System.out.print("\n" + PermissionArray[index] + "\n");
			}	
			Pointer  PDevice = prog.getDevicePointer();
			Pointer  Pcycle = prog.getcyclePointer();
			Pointer  Pcrypto = prog.getCryptoPointer();
			Pointer PSoc = prog.getSoc1();
			int device= PDevice.getInt(0);
			// Device 0 means nothing answered. The table keeps its four rows but shows "--" in
			// each value cell.
			if (device == 0) {
				discoveryParams.clear();
				discoveryParams.addAll(new parsed("Locking Mechanism","--"),
						new parsed("Soc ID","--"),
						new parsed("Life Cycle","--"),
						new parsed("Device ID","--")
						);
				DiscoveryTab.setItems(discoveryParams);
				// The no-selection model is installed again on each discovery, together with the
				// fixed row height.
				DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));
				DiscoveryTab.setFixedCellSize(45);
			}
			// Only device 0x486 labels this button "Open Debug". Every other ID, including 0, gets
			// "Full Regression".
			if (device == 0x486) {
				
				BP.setText("Open Debug");
			
				
			}else {
				
				BP.setText("Full Regression");
			
				
			}
				
			// Each SoC ID word is padded to eight hex digits
			int Soc1 = PSoc.getInt(0);
         	String val =Integer.toHexString(Soc1) ;
            String rep="";
			int co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                    break;
			 }
			
			// The trailing space separates the four words in the Soc ID cell. S4 is built without
			// one, so the joined value has no trailing space.
			String S1 = new String ("0x"+rep+Integer.toHexString(Soc1).toUpperCase()+" "); 
			PSoc = prog.getSoc2();
			int Soc2 = PSoc.getInt(0);
			val =Integer.toHexString(Soc2) ;
            rep="";
			co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                     break;
			 }
			String S2 = new String ("0x"+rep+Integer.toHexString(Soc2).toUpperCase()+" "); 
			PSoc = prog.getSoc3();
			int Soc3 = PSoc.getInt(0);
			val =Integer.toHexString(Soc3) ;
            rep="";
			co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                     break;
			 }
			String S3 = new String ("0x"+rep+Integer.toHexString(Soc3).toUpperCase()+" " ); 
			PSoc = prog.getSoc4();
			int Soc4 = PSoc.getInt(0);
			val =Integer.toHexString(Soc4) ;
            rep="";
			co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                     break;
			 }
			String S4 = new String ("0x"+rep+Integer.toHexString(Soc4).toUpperCase() ); 
			if( S4.length() ==1 )rep="0000000";
			
			// When the cycle pointer is missing or the device ID is zero, discovery is treated as
			// failed. Debug authentication is reset and the panes are left unchanged.
			if (Pcycle == null || device ==0){
				Alert message = new Alert(Alert.AlertType.ERROR, "Failed to communicate with target !");
				message.setHeaderText(null);
				message.initOwner(LockRDP1.getScene().getWindow());
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				message.showAndWait();
				initializeDebugAuth();
				return;
			}else {
				
				String cycle= Pcycle.getString(0);
				String crypto = Pcrypto.getString(0);
				
				// A locking scheme that is neither of the two known strings is shown in the table
				// as the raw string.
				String crp=crypto;
				String k=crypto;
				final String Crypto_Key="Ecdsa-P256 SHA256";
				final String Crypto_Password="ST Password";
				final String Cycle_Open="ST_LIFECYCLE_OPEN";
				
				Pointer pwdPointer = prog.getPwdPointer();
				Pointer keyPointer = prog.getKeyPointer();
				Pointer certPointer = prog.getCertPointer();
				Pointer perPointer = prog.getPerPointer();
				Pointer countPointer = prog.getCountPointer();
				
				// Example: device 0x486 gives "0x486". This string is also compared with "0x485"
				// below.
				String s = "0x"+Integer.toHexString(device).toUpperCase();
		

				discoveryParams.clear();
				if(crypto.equals(Crypto_Key)){
					crp="Certificate";
				}
				if(crypto.equals(Crypto_Password)){
					crp="Password";
				}
				discoveryParams.clear();
				discoveryParams.addAll(new parsed("Locking Mechanism",crp),
						new parsed("Soc ID",S1+S2+S3+S4),
						new parsed("Life Cycle",cycle),
						new parsed("Device ID",s)
						);
			
			   
				DiscoveryTab.setItems(discoveryParams);
	
				DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));
				DiscoveryTab.setFixedCellSize(45);
							
				
				// The following depends on what the target supports: certificate or password
			
				 if(crypto.equals(Crypto_Key)) {
					 e1.setManaged(true);
						e1.setVisible(true);
					s2.setManaged(true);
					s2.setVisible(true);
					s3.setManaged(true);
					s3.setVisible(true);
					 permissionData.clear();
					 		
					 for (int Pcounter = 0; Pcounter < PNumber.getInt(0); Pcounter++) {
							System.out.print("\n" + PermissionArray[Pcounter] + "\n");
							permissionData.add(new permissions(PermissionArray[Pcounter]));
						}
					
					 // On any device other than 0x485 the radios share one toggle group, so only
					 // one permission can be picked. On 0x485 the radios stay ungrouped and each
					 // one toggles on its own.
					 if(!s.equals("0x485")) {
						 for(int ind=0;ind<PNumber.getInt(0);ind++) {

							System.out.print("\n"+PNumber.getInt(0)+"\n");
							 if(permissionData.isEmpty()==true) {
									System.out.print("\n DA permissions are empty \n");
								}
								else {
									permissionData.get(ind).select.setToggleGroup(group);
								}
							 
						 }
					 }
					 
		
					check.setItems(permissionData);
					// This requires at least two permission rows, or get(1) throws
					// IndexOutOfBoundsException.
					permissions p=permissionData.get(1);
					check.setFixedCellSize(40);
					check.setMinWidth(400);
					
					V1.setVisible(true);
					V1.setManaged(true);
					H1.setVisible(true);
					H1.setManaged(true);



					V2.setVisible(true);
					V2.setManaged(true);
					H2.setVisible(true);
					H2.setManaged(true);
					V3.setVisible(false);
					V3.setManaged(false);
					H3.setVisible(false);
					H3.setManaged(false);

					V4.setVisible(false);
				
					H4.setVisible(false);
					BS.setOnAction( (event)-> _lambda$Disco$10(retry, cycle, Cycle_Open, pwd, key, certif, PNumber, per,
							keyPointer, certPointer, perPointer, countPointer, event));
				}
				 
				 // In password mode the permission list is fixed, not read from the target. The
				 // certificate panes are removed from layout and the password panes are shown.
				 if(crypto.equals(Crypto_Password)) {
      
				 e1.setManaged(true);
				 e1.setVisible(true);
				 s3b.setManaged(true);
				 s3b.setVisible(true);
					
					 permissionData.clear();
					 permissionData.addAll( 
								new permissions("Non-Secure Intrusive Debug (Level1)"),
								new permissions("Non-Secure Intrusive Debug (Level2)"),
								new permissions("Non-Secure Intrusive Debug (Level3)"),
								new permissions("Secure Intrusive Debug (Level1)"),
								new permissions("Secure Intrusive Debug (Level2)"),
								new permissions("Secure Intrusive Debug (Level3)"),
								new permissions("Partial Regression"),
								new permissions("Full Regression")); 
					check.setItems(permissionData);
					// With the fixed list above, p is always "Non-Secure Intrusive Debug
					// (Level2)". It is passed to the password handler.
					permissions p=permissionData.get(1);
					check.setFixedCellSize(40);
					check.setMinWidth(400);
					
					V1.setVisible(false);
					V1.setManaged(false);
					H1.setVisible(false);
					H1.setManaged(false);



					V2.setVisible(false);
					V2.setManaged(false);
					H2.setVisible(false);
					H2.setManaged(false);
					V3.setVisible(true);
					V3.setManaged(true);
					H3.setVisible(true);
					H3.setManaged(true);

					// V4 and H4 stay managed while hidden, so their layout space is reserved until
					// Continue shows them.
					V4.setVisible(false);
					V4.setManaged(true);
					H4.setVisible(false);
					H4.setManaged(true);
				 
					BP.setOnAction( (event)-> _lambda$Disco$11(retry, cycle, Cycle_Open, pwd, key, certif, p, per,
							pwdPointer, keyPointer, certPointer, perPointer, event));
				 
				 
				 }

			}

		}

	}

	// ----------------------------------------------------------------------------------
    // Continue With Selected Options
    // ----------------------------------------------------------------------------------
    
	
	@FXML
    private void Continue() {
		// Both the key and the certificate must be chosen before the next step opens.
		if((DAKeyFile.getSelectionModel().getSelectedItem()==null) || (DACertFile.getSelectionModel().getSelectedItem()==null) ) 
		{
			Alert message = new Alert(Alert.AlertType.ERROR, "please enter the correct file paths");
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
		}else {
        // BC is disabled and the panes switch from the file-selection step to the next step, with
        // V4 and H4 made visible.
        BC.setDisable(true);
        s1.setVisible(true);
        s1.setManaged(true);
        e1.setVisible(false);
        e1.setManaged(false);
        s2.setVisible(false);
        s2.setManaged(false);
        e2.setVisible(true);
        e2.setManaged(true);
        s3.setVisible(true);
        s3.setManaged(true);
        e3.setVisible(false);
        e3.setManaged(false);
        V4.setVisible(true);
        V4.setManaged(true);
        H4.setVisible(true);
        H4.setManaged(true);

		}
    }

    
    // ----------------------------------------------------------------------------------
    // DA Password
	// ----------------------------------------------------------------------------------
    @FXML
    void PwdBrowse(ActionEvent event) {
    	
    	// Browsing for a new password file resets the shared progress bar to zero.
    	this.mainController.progressBar.setProgress(0.0);
        this.mainController.progressBar.setStyle("-fx-accent: #BACB16");
        this.mainController.percent.setText("0%");
    	FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Password File");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Password files", "*.bin"));
        // The remembered folder is only used while it still exists on disk.
        if (MainWindowController.lastOpenFileDAPwd != null && MainWindowController.lastOpenFileDAPwd.exists()){
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDAPwd);
		}
        File file = fileChooser.showOpenDialog(DApwdbrowse.getScene().getWindow());
        if (file != null) {
	        	setDAPwdFile(file);
			s1.setVisible(false);
	        s1.setManaged(false);
	        e1.setVisible(true);
	        e1.setManaged(true);
	        s3b.setVisible(true);
	        s3b.setManaged(true);
	        e3b.setVisible(false);
	        e3b.setManaged(false);
		}
    }
    
    public void setDAPwdFile(File file) {
    	
    	if(!DAPwdFile.getItems().contains(file.getAbsolutePath())) {
			// The check allows an 11th entry. After that, each new path evicts the oldest one at
			// index 0, so the combo stays at 11 entries.
			if(DAPwdFile.getItems().size() <=10){
				DAPwdFilesList.add(file.getAbsolutePath());
				DAPwdFile.getItems().add(file.getAbsolutePath());
				
			}
			else {
				// The static list and the combo items are trimmed together so they stay in the
				// same order.
				DAPwdFilesList.remove(0);
				DAPwdFile.getItems().remove(0);
				DAPwdFilesList.add(file.getAbsolutePath());
        		DAPwdFile.getItems().add(file.getAbsolutePath());
			}
		}
    	// The parent folder is remembered so the next chooser opens there.
    	MainWindowController.lastOpenFileDAPwd = file.getParentFile();
		 
    	// The new path is both selected and stored, so it is used even if the listener does not
    	// fire.
    	DAPwdFile.getSelectionModel().select(file.getAbsolutePath());
    	filePathDAPwd=file.getAbsolutePath();
            
            
    }

	// ----------------------------------------------------------------------------------
	// Select DA Private Key Buttons
	// ----------------------------------------------------------------------------------

	    @FXML
		void keybrowse(ActionEvent event) {
	  
	 		FileChooser fileChooser = new FileChooser();
	 		fileChooser.setTitle("Open Key File");
	 		 fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Key files", "*.pem"));
	 		if(MainWindowController.lastOpenFileDAKey!= null && MainWindowController.lastOpenFileDAKey.exists()) {
	 			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDAKey);
	 		}
	 			
	 		File file = fileChooser.showOpenDialog(KB.getScene().getWindow());
            if(file != null) {
				
				if(!DAKeyFile.getItems().contains(file.getAbsolutePath())) {
					// Same cap as the password list: up to 11 key paths, with the oldest evicted
					// first.
					if(DAKeyFile.getItems().size() <=10){
						DAKEYFilesList.add(file.getAbsolutePath());
						DAKeyFile.getItems().add(file.getAbsolutePath());
						
					}
					else {
						DAKEYFilesList.remove(0);
						DAKeyFile.getItems().remove(0);
						DAKEYFilesList.add(file.getAbsolutePath());
		        		DAKeyFile.getItems().add(file.getAbsolutePath());
					}
				}
				
				MainWindowController.lastOpenFileDAKey = file.getParentFile();
				 
				 DAKeyFile.getSelectionModel().select(file.getAbsolutePath());
				 filePathDAKey=file.getAbsolutePath();
				
			}
         	

	    }
}
