package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import java.io.File;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * Controller of the security window. Covers the secure programming of
 * SFI/SFIx files, the retrieval of certificate, license and product ID data,
 * the HSM information views and the debug authorization setup.
 */
public class SecurityWindowController implements Initializable {

	@FXML
    private RadioButton sfiWithLicense;
    @FXML
    private RadioButton sfiWithHsm;
    
    @FXML
    private Button browseSfiLicenseFile;
    
    @FXML
    private ComboBox<String> sfiLicenseFile;

 
    @FXML
    private ComboBox<String> DAKeyFile;
    @FXML
    private ComboBox<String> DACertFile;

    @FXML
    private ComboBox<String> DAPwdFile;

    @FXML
    private ComboBox<String> selectSfiFile;

    @FXML
    public ComboBox<String> selectRSSeFile;

    @FXML
    private ComboBox<String> selectMcsvFile;
    
    @FXML
	public HBox MCSV_HBox;
    

    @FXML
    private Button certificate;
    
    @FXML
    private Text ProductId;

    @FXML
    private Spinner<Integer> hsmSlotID;

    @FXML
    private Button hsmGetInfo;

    @FXML
    private TableView<HsmModel> hsmInfo;

    @FXML
    private TableView<HsmModel> sspHsmInfo;

    ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();
    
    @FXML
    private Button startSfiProgramming;

    ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();
    
    ObservableList<permissions> permissionData = FXCollections.observableArrayList();
    
	private Programmer prog = Programmer.getInstance();
	
    private ConfigController configController = null;
    private MainWindowController mainController=null;
	private RDPRegWithPwdController rdpRegWithPwdController =new RDPRegWithPwdController();
	
    /**
     * This static property is shared by every instance of this controller.
     */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);
 
    /**
     * This is a row of the debug-authorization permission table. Each row owns its own
     * RadioButton, and its selection state becomes one character of the permission string.
     */
    public class permissions {

        public SimpleStringProperty name;
        public RadioButton select;        

        public permissions(String name) {
            this.name = new SimpleStringProperty(name);
            this.select = new RadioButton();
        }

        public String getName() {
            return name.get();
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public RadioButton getSelect() {
            return select;
        }

        public void setSelect(RadioButton select) {
            this.select = select;
        }
        
        

    }   
    
    /**
     * This is a label/value row shown in the HSM information tables.
     */
    public class HsmModel {

        private SimpleStringProperty header;
        private SimpleStringProperty info;

        public HsmModel(String header, String info) {
            this.header = new SimpleStringProperty(header);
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
    
    @FXML
    private void programSfi(ActionEvent actionEvent) {
        if (configController.isConnected) {       	
            String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();
            if (sfiFile == null || sfiFile.isEmpty()) {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper sfi file");
                    message.setHeaderText(null);
                    message.initOwner(startSfiProgramming.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                }
            WString sfiFilepath = new WString(sfiFile);
            String licenseFile = sfiLicenseFile.getSelectionModel().getSelectedItem();
            // A license file is required only in license mode. With HSM selected, licenseFilePath
            // stays null.
            if((licenseFile == null || licenseFile.isEmpty())&& sfiWithLicense.isSelected()) {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper License file");
                    message.initOwner(browseSfiLicenseFile.getScene().getWindow());
                    message.setHeaderText(null);
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                }
            WString licenseFilePath=null;
            if(licenseFile != null && sfiWithLicense.isSelected()) {
             licenseFilePath = new WString(licenseFile);
            }
            else if (licenseFile == null && !sfiWithLicense.isSelected() || sfiWithHsm.isSelected())
            {
            	licenseFilePath=null;
            }
            // An RSSe file is mandatory. Without one, the method alerts and returns before any
            // device access.
            if (selectRSSeFile.getValue() != null && !selectRSSeFile.getValue().isEmpty()) {
                WString rsseFilepath = new WString(selectRSSeFile.getValue());
         
                WString mcsvFilepath=null;
                // The MCSV path is sent only while its row is enabled. It stays null when the row
                // is disabled or has no selection.
                if(!MCSV_HBox.isDisabled())
                {
                    String mcsvFile = selectMcsvFile.getSelectionModel().getSelectedItem();
                    if(mcsvFile!=null) {
                        mcsvFilepath = new WString(mcsvFile);
                    }                 
                }
                int hsmSlot = hsmSlotID.getValue();
                // The protocol is always passed as 0 here.
                int protocol = 0;
                
                // This is the index of the selected ST-LINK port, or -1 when nothing is selected.
                int Interface = configController.stlinkPort.getSelectionModel().getSelectedIndex();
                
	    		// The SFSP version check applies only to .sfi files on this device ID over
	    		// stlinkPort index 0 or 1. It reads one 4-byte word at a fixed address and rejects
	    		// SFI when that word holds the listed value.
	    		if((sfiFile.endsWith(".sfi")||sfiFile.endsWith(".SFI"))&&(configController.b.deviceId==0x484)&& configController.isStlinkTarget()&& ((Interface==0) || (Interface==1))){        			
	
	    			int sfspVersion = 0;	     
		            int sfspVersionRegister = 0x0BF960CC;		
		            PointerByReference dataSFSP = new PointerByReference(); 
			         
			        // Read DWORD
			        prog.ReadMemory(sfspVersionRegister, dataSFSP, 4);		            
		            // The value is taken as an int from offset 0 of the buffer that ReadMemory
		            // returned through dataSFSP.
		            sfspVersion = dataSFSP.getValue().getInt(0);			        
		            if ( sfspVersion == 0x00010100)                                       
		            {
		                Alert message = new Alert(Alert.AlertType.ERROR, "[H5]: SFI is not yet supported via JTAG interface!\n Only Bootloader interfaces for current device configuration.");
		                message.setHeaderText(null);
		                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		                message.showAndWait();
		                return;
		            }
	    		}
	    		else if((sfiFile.endsWith(".sfix")||sfiFile.endsWith(".SFIX"))&&(configController.b.deviceId==0x455)){        			
	    			Alert message = new Alert(Alert.AlertType.ERROR, "SFIx is not supported for STM32U535/STM32U545 products");
	                message.setHeaderText(null);
	                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	                message.showAndWait();
	                return;        		
	    		}
            // The progress bar is first set to 0 and then to -1 while the operation runs.
            // Completion uses 1 with "100%" and failure uses 2 with "0%".
            mainController.setProgress(0);

            // The connection monitor is stopped before the background programming starts.
            // succeeded() starts it again.
            configController.stopConnectionMonitor();
            mainController.setProgress(-1);

            // The anonymous Task can capture only effectively final locals. licenseFilePath is
            // assigned more than once, so these final copies are what call() reads.
            WString finalRsseFilepath = rsseFilepath;
            WString finalLicenseFilePath = licenseFilePath;
            WString finalMcsvFilepath = mcsvFilepath;
            final Task<Integer> sfiTask = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                	    int status = prog.programSfi(sfiFilepath, finalLicenseFilePath, finalRsseFilepath, hsmSlot, protocol,finalMcsvFilepath);
                        return status;
                }
                @Override
                protected void succeeded() {
                	configController.startConnectionMonitor();
                    // A status of 0 from programSfi counts as success. Any other value shows
                    // progress 2 with "0%".
                    if (getValue() != 0) {
                        mainController.setProgress(2);
                        mainController.percent.setText("0%");
                    } else {
                  	 mainController.setProgress(1);
                   	 mainController.percent.setText("100%");
                    }
                }
            };
             AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SFI_SFIx", "true",false);
            final Thread sfiThread = new Thread(sfiTask, "Program SFI");
            // As a daemon thread, a long SFI run does not keep the JVM alive when the application
            // exits.
            sfiThread.setDaemon(true);
            sfiThread.start();

            } else {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper RSSe file");
                    message.setHeaderText(null);
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                
            }
        } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "You should connect before trying SFI/SFIx operation");
                message.setHeaderText(null);
                message.initOwner(startSfiProgramming.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
        
    }

    
	/**
	 * This controller and mainController start as null. Both setters must run before any action
	 * handler, and each also passes its controller on to rdpRegWithPwdController.
	 */
	public void setConfigController(ConfigController controller) {
        configController = controller;
	    rdpRegWithPwdController.setConfigController(configController);

    }

	public void setMainWindowController(MainWindowController mainController) {
        this.mainController = mainController;
	    rdpRegWithPwdController.setMainController(mainController);
	}
	
    @FXML
    private void getCertificate(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        // This is a save dialog, so the chosen file is the destination the certificate is written
        // to.
        final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Certificate files (*.bin)", "*.bin"); // Filter to be applied in the viewer
        fileChooser.getExtensionFilters().add(extFilter);
        // Set the initial file directory
        if (mainController.lastOpenFileDir != null && mainController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
        }
        File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
        if (file == null) {
        	return;
        }
        
        mainController.setProgress(0);
        mainController.setProgress(-1);
        
        // This call runs on the calling thread. The progress result is queued with
        // Platform.runLater.
        int status = prog.getChipCertificate(new WString(file.getAbsolutePath()));
        if(status == 0) {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(1);
              	 	mainController.percent.setText("100%");
        		}
		      });
        }
        else {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(2);
	            	mainController.percent.setText("0%");
        		}
		      });
        }
        // The chosen folder becomes the starting directory for the next file chooser.
        mainController.lastOpenFileDir = file.getParentFile();
    }
    
    @FXML
    private void GetLicense(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("License files (*.bin)", "*.bin"); // Filter to be applied in the viewer
        fileChooser.getExtensionFilters().add(extFilter);
        // Set the initial file directory
        if (mainController.lastOpenFileDir != null && mainController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
        }
        File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
        if (file == null) {
        	return;
        }
        
        mainController.setProgress(0);
        mainController.setProgress(-1);
        
        // The license is requested for the slot currently shown in hsmSlotID.
        int status = prog.getHSMLicense(hsmSlotID.getValue(),new WString(file.getAbsolutePath()));
        
        if(status == 0) {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(1);
            	 	mainController.percent.setText("100%");
        		}
      });
        }
        else {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(2);
              	mainController.percent.setText("0%");
              }
        });
        }
        mainController.lastOpenFileDir = file.getParentFile();
    }

    @FXML
    private void getProductID(ActionEvent actionEvent) {
    	
        mainController.setProgress(0);
        mainController.setProgress(-1);
        
        long getProductID = prog.getProductID();        
        // prog.getProductID() results of -1 and -5 are handled as failures and show "-".
        if (getProductID==-1 || getProductID==-5) {
            ProductId.setText("-");
            mainController.setProgress(2);
            mainController.percent.setText("0%");
        } else {
        	// Each pair of hex digits becomes one character, and the string is then reversed. For
        	// example, 0x44434241 gives "44434241", then "DCBA", then "ABCD".
        	final String temp = Long.toHexString(getProductID);
            final StringBuilder output = new StringBuilder();
            for (int i = 0; i < temp.length(); i += 2) {
                String str = temp.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            final StringBuilder sb = new StringBuilder(output);
            sb.reverse();
            ProductId.setText("" + String.valueOf(sb));
            Platform.runLater(new Runnable(){
				public void run() {
					mainController.setProgress(1);
		        	mainController.percent.setText("100%");
				}
			});
        }
    }
    
    /**
     * Both the backing list and the table's own items are cleared.
     */
    private void clearSSP() {
        sspHsmData.clear();
        sspHsmInfo.getItems().clear();
    }
    
    private  void clearHSM() {
        hsmData.clear();
        hsmInfo.getItems().clear();
    }
    
    @FXML
    private void refreshHSM(ActionEvent actionEvent) {
        // Earlier results are removed first, so a failed refresh shows no stale data.
        clearHSM();

        String fwID = "", maxCounter = "", hsmState = "", Version = "", Type = "";
        String FirmwareId = prog.getHsmFirmwareID(hsmSlotID.getValue());
        if (FirmwareId != null) {
            fwID = FirmwareId;

            int Counter = prog.getHsmCounter(hsmSlotID.getValue());
            // A counter of 0 counts as failure and aborts the refresh before any rows are added.
            if (Counter != 0) {
                maxCounter = Integer.toString(Counter);
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get Counter!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            String State = prog.getHsmState(hsmSlotID.getValue());
            if (State != "") {
                hsmState = State;
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get State!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            String HSMVersion = prog.getHsmVersion(hsmSlotID.getValue());
            if (HSMVersion != "") {
                Version = HSMVersion;
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Version!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            String HSMType = prog.getHsmType(hsmSlotID.getValue());
            if (HSMType != "") {
                Type = HSMType;
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Type!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            // Rows are added only after every query has returned a value, so a failed step leaves
            // the table empty.
            hsmData.clear();
            hsmData.addAll(
                    new HsmModel("Firmware ID:", fwID),
                    new HsmModel("Max counter:", maxCounter),
                    new HsmModel("HSM Status:", hsmState),
                    new HsmModel("Version:", Version),
                    new HsmModel("Type:", Type)
            );

        } else {
            Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM info!");
            message.setHeaderText(null);
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
        }
        
    }
    
    @FXML
    private void DebugAuth(){
        // These values are kept when the matching list is empty or, for per, when there are no
        // permission rows.
        String pwd="aaaaaaa",key="bbbbbbb",certif="cccccc",per="ddddd";
        
        if(DAPwdFile.getItems().size()!=0){
            pwd= DAPwdFile.getSelectionModel().getSelectedItem();
        }
        if(DAKeyFile.getItems().size()!=0){
            key= DAKeyFile.getSelectionModel().getSelectedItem();
        }
        if(DACertFile.getItems().size()!=0){
            certif= DACertFile.getSelectionModel().getSelectedItem();
        }
        int i=0;
        String str="";
        if(!permissionData.isEmpty())
        {
            int count=0;
            // Exactly eight rows are read, so a non-empty permissionData must hold at least eight
            // entries. Selected rows give '1' and others '0', in row order. For example, rows 0
            // and 2 selected give "10100000".
            for (i=0;i<8;i++)
            {
                permissions p;
                p= (permissions)permissionData.get(i);

                boolean b;
                b=p.select.isSelected();
                if(b){
                    str=str+"1";
                    count=i;
                    }
                else{
                    str=str+"0";    
                }
            }
            per=str;
        }
        // The chosen strings are written at offset 0 of buffers obtained from prog, in the order
        // password, key, certificate, permissions.
        Pointer p1 = prog.getPwdPointer();
        p1.setString(0, pwd);
        Pointer p2 = prog.getKeyPointer();
        p2.setString(0, key);
        Pointer p3 = prog.getCertPointer();
        p3.setString(0, certif);
        Pointer p4 = prog.getPerPointer();
        p4.setString(0, per);
        Pointer p5 = prog.getDiscoveryPointer();
        // The discovery buffer receives the fixed int 11.
        p5.setInt(0, 11);
        
        
    }
}
