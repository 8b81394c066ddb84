/*
 * Drives a JavaFX window that shows a fixed block of device memory as hex text and writes a
 * 48-byte credential, or one derived from a header file, into a flash sector. On load it reads 136
 * bytes through the shared Programmer instance and prints them 32 per line. It also restores the
 * config type and recent-file lists kept in static fields across openings, and enables the binary
 * or header picker to match. writeData resolves the file from the selected type, opens it through
 * Programmer, takes its first segment and hands it to SectorEdit at the address parsed from the
 * text field. It alerts and stops at the first failure.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.SystemUtils;
import org.fxmisc.richtext.InlineCssTextArea;

public class SigFoxWindowController implements Initializable 
{   
    @FXML
    private Button saveChipCertif;                        
    @FXML
    private Button dataWriteBtn;       
    @FXML
    private Button browseBinFile;
    @FXML
    private Button browseHeaderFile;       
    @FXML
    private ComboBox<String> configTypes;
    @FXML
    private ComboBox<String> binFilesList;
    @FXML
    private ComboBox<String> headerFilesList;                  
    @FXML
    private TextField addressField;
    @FXML
    private HBox binBox; 
    @FXML
    private HBox headerBox;
    @FXML
    public InlineCssTextArea chipCertifContent;
    
    //Tools     
    private  Programmer prog = Programmer.getInstance();
    private  ConfigController configController;    
    /**
     * Set by the owner through setMainController; the copy and link handlers use it without a null
     * check. readCertifData checks it because initialize runs during FXML loading, before the
     * setter can be called.
     */
    public MainWindowController mainController; 
    
    //Files data
    public static ArrayList<String> filesBinList = new ArrayList<String>();
    /**
     * Static, like filesBinList, so the recent-file lists, last save directory and config type
     * survive closing and reopening the window; initialize refills the combo boxes from them.
     */
    public static ArrayList<String> filesHeaderList = new ArrayList<String>();
    public static File lastDir =  null; 
    /**
     * initialize selects this index directly, so it must stay within the two entries added there.
     */
    public static int  lastConfigType = 0; //0: "Binary-Raw", 1: "Binary-Kms", 2: header based  
       
    //Data read      
    int iAddress = 0x1FFF3F04;    
    /**
     * With 136 bytes readCertifData prints four full rows of 32 values and a final row of 8.
     */
    int iSize    = 136; //Bytes
    byte[] dataCert = null;
    /**
     * Replaced by setDefaultAddress during initialize and re-read from the text field by
     * getAddress before each write.
     */
    long  address= 0x0803F800L;

    /**
     * Padding source: substring(len) yields the missing leading zeros, so hex "A" (length 1) gets
     * "0" and becomes "0A".
     */
    static String ZEROES2 = "00";

    /**
     * Initializes the controller class.
     */
    @Override   
    public void initialize(URL url, ResourceBundle rb) 
    {        	                       
        // The text area is emptied first because readCertifData only appends to it.
        clearDataTable();
        initializeCertTable();   
                          
        configTypes.getItems().addAll("Binary-Raw",
                                      "Binary-Kms");
        
        // Restores the type chosen the last time the window was open.
        configTypes.getSelectionModel().select(lastConfigType); 
        
        //Files List
        if (lastConfigType == 1)
        {       
           // Type 1 enables only the header picker, but both combo boxes are still refilled so
           // switching type later shows the remembered files.
           headerBox.setDisable(false); 
           binBox.setDisable(true);
           // Order matters: initializeFilesList sets the write button from the list it fills, so
           // the list for the active type is filled last and decides whether writing starts
           // enabled.
           initializeFilesList(binFilesList,filesBinList);
           initializeFilesList(headerFilesList,filesHeaderList);  
          
           setDefaultAddress();           
        }
        else
        {
           headerBox.setDisable(true);  
           binBox.setDisable(false);           
           // Same ordering rule as above, with the binary list filled last because it is the
           // active one here.
           initializeFilesList(headerFilesList,filesHeaderList);
           initializeFilesList(binFilesList,filesBinList); 

           setDefaultAddress();            
        }            
              
        // Only binary list changes toggle the write button here; header selections set it in
        // openHeaderFile.
        binFilesList.valueProperty().addListener(new ChangeListener<String>()
        {
            @Override public void changed(ObservableValue ov, String oldValue, String newValue)
            {                                 
                if (newValue.isEmpty())
                    dataWriteBtn.setDisable(true);
                else
                    dataWriteBtn.setDisable(false);
            }    
        });  
    }     
       
    private final ObservableList<String> allOptions =
    FXCollections.observableArrayList("Binary-Raw", "Binary-KMS");    
    private ObservableList<String> getSubList(int start, int end) 
    {
        
        ObservableList<String> displayedList = FXCollections.observableArrayList();
        displayedList.addAll(allOptions.subList(start, end));
        return displayedList;
    }

    /**
     * Resets the text, prompt and cached address together, so a write with an untouched field
     * targets 0x0803E500. It runs on load and on every type change, which discards any typed
     * address.
     */
    private void setDefaultAddress()
    {                     
        addressField.setText("0x0803E500");
        addressField.setPromptText("0x0803E500");  
        address = 0x0803E500L;
    }       
    
    private void initializeCertTable()
    {  
        //Add data
        readCertifData();
    }        
    
    /**
     * Appends the remembered paths and selects the newest one, which is the last appended; an
     * empty list disables the write button instead.
     */
    private void initializeFilesList(ComboBox<String> combobox, ArrayList<String> filesList)
    {
        if (!filesList.isEmpty())
        {  
           for (int iIdx=0;iIdx<filesList.size();iIdx++)
           {  
               combobox.getItems().add(filesList.get(iIdx)); 
           }
           
           combobox.getSelectionModel().select(combobox.getItems().size()-1);
           dataWriteBtn.setDisable(false);
        }
        else
          dataWriteBtn.setDisable(true);    
    }
    
    void setMainController(MainWindowController controller) 
    {
        this.mainController = controller;
    }
    
    public void setConfigController (ConfigController controller)
    {
       this.configController = controller; 
    }
    	    
    private void clearDataTable()
    {
        chipCertifContent.clear();
        System.gc();
    }       
    
    @FXML
    private void copyChipCertificate(ActionEvent event) throws IOException 
    { 
        // Copies the displayed hex text, with its spaces and line breaks, rather than the raw
        // bytes.
        String sChipCertif = chipCertifContent.getText();                
                       
        StringSelection sSelection = new StringSelection(sChipCertif);
        
        if (sSelection != null) 
        {
           Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
           clipboard.setContents(sSelection, null);           
           mainController.addLogMessage("Chip certificate is copied to clipboard"); 
        }  
        else
          mainController.addLogMessage("Can't copy Chip certificate to clipboard");
    }
    
    /**
     * The saved file comes from the programmer reading iAddress and iSize again, not from the text
     * area, so it reflects device memory at save time.
     */
    @FXML
    private void saveChipCertificate(ActionEvent event) throws IOException 
    {  
        //Choose files        
        final FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Chip certificate (*.bin)", "*.bin");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setTitle("Save chip certificate");
        
        // A remembered folder is used only if it still exists, otherwise the dialog picks its own
        // start folder.
        if (lastDir != null && lastDir.exists())
           fileChooser.setInitialDirectory(lastDir);
        
        File file = fileChooser.showSaveDialog(saveChipCertif.getScene().getWindow());
        if (file == null)            
           return;
        
        //Save certificate to file
        prog.saveMemoryToFile(iAddress, iSize, new WString(file.getAbsolutePath()));
        
        lastDir = file.getParentFile();
    }
           
      
    /**
     * Reads iSize bytes at iAddress into native memory returned through dataMem, copies them into
     * dataCert, and appends them as uppercase two-digit hex.
     */
    private void readCertifData()
    {
        String[] columns;       
        
        int remaining;
        int iIdx;
            
        /* Read certificate data from memory */
        PointerByReference dataMem = new PointerByReference();         
        prog.ReadMemory(iAddress,dataMem, iSize);       
     
        // Without a buffer the text area stays empty; during initialize the message is not logged
        // because mainController is still null.
        if (dataMem.getValue() == null)
        {       
            if (mainController != null)
                mainController.addLogMessage("Can't read memory data");
            return;
        }     
        /* get memory data */
        dataCert = dataMem.getValue().getByteArray(0, iSize);
            
        int iLength = dataCert.length;        
        for (int i = 0; i < iLength; i += 32) 
        {
            // remaining caps the last row: with 136 bytes, i = 128 leaves 8, so that row holds 8
            // values.
            remaining = dataCert.length - i;

            columns = new String[32];
            for (iIdx = 0; iIdx < (remaining >= 32 ? 32 : remaining); iIdx++) 
            {                   
                // & 0xFF turns a signed byte such as -1 into 255, so it prints FF rather than
                // FFFFFFFF.
                columns[iIdx] = Integer.toHexString(dataCert[i + iIdx] & 0xFF).toUpperCase();
                columns[iIdx] = columns[iIdx].length() < 2 ? ZEROES2.substring(columns[iIdx].length()) + columns[iIdx] : columns[iIdx];
                
                //Chip certificate                  
                chipCertifContent.appendText(columns[iIdx]+" ");                  
            }  
            
            chipCertifContent.appendText("\n");           
        }
    }         
      
     @FXML
    private void openBinFile(ActionEvent event) throws IOException 
    {  
        //Choose files        
        final FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Files (*.bin)", "*.bin");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setTitle("Open file"); 
        
        // Shares MainWindowController.lastOpenFileDir with the other open dialogs, so browsing
        // starts where any file was last opened.
        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists())
           fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
            
        File file = fileChooser.showOpenDialog(browseBinFile.getScene().getWindow());
       
        if (file == null)          
           return; 
       
        //Add file to ComboBox
        addFilesToList(file.getAbsolutePath(),filesBinList,binFilesList);       
        MainWindowController.lastOpenFileDir = file.getParentFile();
        
        // addFilesToList has just selected the new path, so this normally enables writing.
        if (binFilesList.getSelectionModel().getSelectedItem().isEmpty())
           dataWriteBtn.setDisable(true);
        else
           dataWriteBtn.setDisable(false);     
    }       
    
    @FXML
    private void openHeaderFile(ActionEvent event) throws IOException 
    {
      
        //Choose files        
        final FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Files (*.h)", "*.h");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setTitle("Open file");
        
        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists())
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
            
        File file = fileChooser.showOpenDialog(browseHeaderFile.getScene().getWindow());
        if (file == null)
        {  
            // On cancel the button follows whether a header is already selected.
            dataWriteBtn.setDisable(headerFilesList.getSelectionModel().getSelectedItem() == null);
            return;
        }
        
        //Add file to ComboBox       
        addFilesToList(file.getAbsolutePath(),filesHeaderList,headerFilesList);  
        MainWindowController.lastOpenFileDir = file.getParentFile();
        
        if (headerFilesList.getSelectionModel().getSelectedItem().isEmpty())
           dataWriteBtn.setDisable(true);
        else
           dataWriteBtn.setDisable(false);
    }           
     
    /**
     * Adds a path once and keeps the static list and the combo box in step; a duplicate is only
     * reselected.
     */
    private void addFilesToList(String sFilePath,ArrayList<String> list, ComboBox<String> combobox)
    {  
         if (!combobox.getItems().contains(sFilePath))
         { 
           // The check runs before adding: 10 entries grow to 11, while 11 entries drop the oldest
           // and then add, so the box holds at most 11. Index 0 is removed from both, which relies
           // on the two staying aligned.
           if (combobox.getItems().size() > 10)
           { 
              list.remove(0);
              combobox.getItems().remove(0);                   
           }
           
           list.add(sFilePath);        
           combobox.getItems().add(sFilePath);                             
         }    
         
         combobox.getSelectionModel().select(sFilePath);
    }    
 
    /**
     * Long.decode accepts 0x, # or leading-zero octal forms, so "0x0803E500" gives 134472960. Bad
     * text throws NumberFormatException, which writeData catches, and an empty field falls back to
     * the cached address.
     */
    private long getAddress()
    {       
       if (!addressField.getText().isEmpty())
           address = Long.decode(addressField.getText());
       
       return address;
    }      
    
    @FXML
    private void chooseConfigType()
    {  
        // Enables the picker for the chosen type and stores it in the static lastConfigType for
        // the next opening.
        switch (configTypes.getSelectionModel().getSelectedIndex())
        {  
           case 0: //"Binary-Raw"  
               
                  lastConfigType = 0;
                  binBox.setDisable(false);
                  headerBox.setDisable(true);
                  break; 
                              
           case 1: //"Binary-Kms"
                 
                 lastConfigType = 1;
                 binBox.setDisable(true);
                 headerBox.setDisable(false);
                  break;               
                  
           case 2:
                 
                 lastConfigType = 2;
                 binBox.setDisable(true);
                 headerBox.setDisable(false);
                  break;
        }           
        
        // Every type change resets the address field to the default.
        setDefaultAddress();
    }  
    

    @FXML
    private void writeData() 
    {            
        String sFilePath = "";
        // sType controls both the alert wording and whether the file is converted first; indices 1
        // and 2 take the header path.
        String sType="binary";
        if (configTypes.getSelectionModel().getSelectedIndex() == 0)
        {   
            if (binFilesList.getSelectionModel().getSelectedIndex() >= 0)
                sFilePath = binFilesList.getItems().get(binFilesList.getSelectionModel().getSelectedIndex());
        }
        else if (configTypes.getSelectionModel().getSelectedIndex() == 1 || configTypes.getSelectionModel().getSelectedIndex() == 2)
        {
            if (headerFilesList.getSelectionModel().getSelectedIndex() >= 0)
                sFilePath = headerFilesList.getItems().get(headerFilesList.getSelectionModel().getSelectedIndex());
            sType="header";
        }

        // An empty selection in the active list, or no type selected, leaves the path empty and
        // stops here.
        if (sFilePath.isEmpty())
        {
            Alert message = new Alert(AlertType.ERROR, String.format("Please enter a %s file",sType), ButtonType.OK);
            message.setHeaderText(null);                
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);                
            message.showAndWait();
            return;
        }

        String sSigfoxCredential = sFilePath;

        if (sType == "header")
        {
            //Create binary file from Header file
            int iStatus = prog.createKmsCredential(sFilePath);

            // A non-zero conversion status aborts. On success the write uses a fixed-name binary
            // in the header's folder rather than the header itself.
            if (iStatus != 0 )
            {
                Alert message = new Alert(AlertType.ERROR, String.format("Can't create binary file from header file: %s", sFilePath), ButtonType.OK);
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            File oFile = new File(sFilePath);
            sSigfoxCredential = oFile.getParent();
            sSigfoxCredential += "//Sigfox_EmbKey.bin";
        }

        //Open file
        Pointer pointer =  prog.FileOpen(new WString(sSigfoxCredential));

        // A null handle means the file could not be opened; the message names the selected path,
        // not a derived binary.
        if (pointer==null)
        {
            Alert message = new Alert(AlertType.ERROR, String.format("Can't open %s file: %s",sType,sFilePath), ButtonType.OK);
            message.setHeaderText(null);                
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);  
            message.showAndWait();
            return;
        }
          
        //Read data           
        IProgrammer.fileData_C data = new IProgrammer.fileData_C(pointer);
          
        if (data == null) 
        {
            Alert message = new Alert(AlertType.ERROR, String.format("Can't read data from file: %s",sFilePath), ButtonType.OK);
            message.setHeaderText(null);                
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE); 
            message.showAndWait();
            return;
        }
              
        //get First segment
        IProgrammer.segmentData_C[] segs = (IProgrammer.segmentData_C[]) data.segments.toArray(data.segmentsNbr);      

        // Only the first segment is written. Raw binaries must hold exactly 48 bytes there, while
        // header-derived data skips this size check.
        if (sType=="binary" && segs[0].size!=48)
        {
            Alert message = new Alert(AlertType.ERROR, String.format("Only binary Sigfox credential with size equal to 48 bytes are accepted."), ButtonType.OK);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
          
        // The address is parsed only after the file checks pass, so an invalid address is reported
        // last.
        long lAddress;
        try
        {
            lAddress = getAddress();
        }
        catch (NumberFormatException e)
        {
            Alert message = new Alert(AlertType.ERROR, String.format("Invalid address: %s", addressField.getText()), ButtonType.OK);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // The address is narrowed to int: 0x0803E500 fits, but values above 0x7FFFFFFF become
        // negative.
        int iResult = prog.SectorEdit((int)lAddress,segs[0].data,segs[0].size);

        // Any non-zero result counts as failure; success shows an info dialog and then sends one
        // analytics event.
        if (iResult != 0) 
        {
            Alert message = new Alert(AlertType.ERROR, String.format("Sector edition failed.\nPlease check the input file and try again"), ButtonType.OK);
            message.setHeaderText(null);                
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE); 
            message.showAndWait();   
            return;
        }      
         
        Alert message = new Alert(AlertType.INFORMATION, String.format("SigFox credential provisioning succeeded"), ButtonType.OK);
        message.setHeaderText(null);                
        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE); 
        message.showAndWait();    

        //Send analytics
        AnalyticsManager.sendGuiRequest("CubePRG_PF_Sigfox", "true", false); 
    }    

    @FXML
    private void openSigfoxPage(ActionEvent event)
    {
        // Linux and macOS open the page through the main controller's helper; other systems use
        // MainWindowController's static services field.
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC)
        {
            mainController.openHyperLinkLinux("https://vendor-portal.example/sfxp");
        }
        else
        {
            MainWindowController.services.showDocument("https://vendor-portal.example/sfxp");
        }
    }

}
