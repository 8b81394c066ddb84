/*
 * Drives the programming tab of a JavaFX window: the user picks a firmware file and start address,
 * then programs it, erases selected internal or external-loader sectors, or runs automatic mode
 * with optional option-byte commands and serial numbering. initialize restores the tab from static
 * fields that outlive any one controller instance, then builds the internal sector table from the
 * native storage structure when a non-MPU device is connected. External sectors come from the
 * external loader info list through initExternalSectors and setExternalSectors. Every long native
 * call runs on a named background thread, and each UI change it needs goes through
 * Platform.runLater. The main, config and edition-window controllers must be injected through
 * their setters before any action handler runs, because those handlers dereference them.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.models.CpuManagerComponent;
import com.st.models.Sector;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public class ProgrammingWindowController implements Initializable {

    /**
     * Upper bound on the rows built for one external sector type in setExternalSectors; a type
     * with more sectors is cut to its first 4000 and a log message is written.
     */
    private static final int MAX_SECTOR_NBR = 4000;

    @FXML
    private ScrollPane scrollP;

    @FXML
    private TableColumn<Sector, String> indexCol2;

    @FXML
    private TableColumn<Sector, String> addressCol2;

    @FXML
    private TableColumn<Sector, String> sizeCol2;

    @FXML
    private ComboBox<String> selectFile;

    @FXML
    private Button browseFile;

    @FXML
    public
    TextField addressField;
	/**
	 * Static copy of the address text, so the address survives a reload of the view; initialize
	 * writes it back into addressField and registers a listener that keeps it current.
	 */
	public static String AddressField ="";

    @FXML
    public TextField obField;

    @FXML
    public CheckBox verifyProgramming;

    @FXML
    public CheckBox checksumProgramming;

    @FXML
    public CheckBox skip;

    @FXML
    public CheckBox reset;

    @FXML
    public CheckBox fullChipErase;

    @FXML
    public CheckBox obEnable;

    @FXML
    public Tab tabEraseFlash;

    @FXML
    public CheckBox programmingOptionEnable;

    @FXML
    private Button eraseButton;

    @FXML
    private Button eraseButton2;

    @FXML
    private Button massEraseButton;

    @FXML
    private Button massEraseButton2;

    @FXML
    private Button startProgram;

    @FXML
    public Button startAutomaticMode;

    @FXML
    public TableView<Sector> internalSectors;

    @FXML
    public TableView<Sector> externalSectors;

    @FXML
    private TableColumn<Sector, CheckBox> selectCol;

    @FXML
    private TableColumn<Sector, CheckBox> selectCol2;

    @FXML
    private HBox ProgrammingPanel;

    @FXML
    private Label	filePathText;

    @FXML
    private Label startAddressText;

    @FXML
    private ComboBox startAddress;

    @FXML
    public TextField serialAddressTextField;

    @FXML
    public TextField serialSizeTextField;

    @FXML
    public TextField	serialInitialDataTextField;

    @FXML
    public CheckBox serialCheckbox;

    /**
     * The static check booleans hold the checkbox states across controller instances; initialize
     * restores the checkboxes from them and derives the matching int flags, and each toggle
     * handler updates both together.
     */
    public static boolean verifyCheck = false;

    public static boolean skipCheck = false;

    public static boolean resetCheck = false;

    public static boolean fullChipEraseCheck = false;

    public static boolean obEnableCheck = false;

    public static boolean programmingOptionEnableCheck = true;

    /**
     * True while no automatic run has been started from this controller; autoMode starts a run
     * only when it is true and then sets it to false, so the next press takes the cancel branch.
     * volatile makes a write from one thread visible to reads on others.
     */
    public volatile boolean isAutoMode = true;

    private ConfigController configController = null;

    private EditionWindow editionWindow = null;

    /**
     * Start address for programming and for run-after-programming, filled by Long.decode so both
     * "0x08000000" and decimal text are accepted; it is cast to int before being passed to the
     * native calls.
     */
    long address=0;

    // Serial numbering parameters//
    int serialAddress = 0;
    /**
     * serialAddress and serialSize are filled only through the setSerialAddress and setSerialSize
     * lambdas, when serialEmptyAndInvalidChecks accepts the field text.
     */
    int serialSize = 0;
    String serialInitialData = "";
    /**
     * Native buffer of 66 bytes built by autoMode from the initial serial data and passed to
     * serialNumberingAutomaticMode.
     */
    Pointer serialInitialDataPointer;


    /**
     * Pending automatic-mode settings, applied once by setAutoModeConnection, which clears the map
     * afterwards; every key read there must be present, since each value is compared with equals.
     */
    public static Map<String,String> autoModeSettings=null;

    /**
     * These setters let the single validation routine serialEmptyAndInvalidChecks store its parsed
     * value into whichever field the caller chooses; they return null only because
     * Function<Integer, Void> must return something.
     */
    Function<Integer, Void> setSerialAddress = (serialAddressVarTemp)-> {
        this.serialAddress = serialAddressVarTemp;
        return null;
    };
    Function<Integer, Void> setSerialSize = (serialSizeVarTemp)-> {
        this.serialSize = serialSizeVarTemp;
        return null;
    };

    //Option byte commands//
    public static String obCommand = "-ob ";
    /**
     * The int flags hold 0 or 1 and are passed straight to the native download and automatic-mode
     * calls; verifyProgrammingcheck is forced to 0 when the programming option is switched off.
     */
    int verifyProgrammingcheck=0;
    int programmingOptionCheck=0;

    /**
     * 1 when the option-byte command is enabled; automaticMode then validates obField and sends
     * its text, otherwise it sends an empty command.
     */
    static int obEnablingCheck = 0;

    /**
     * 1 when a full chip erase is requested during automatic mode; toggled by fullChipErase.
     */
    int isfullChipErase=0;

    /**
     * Set by the reset checkbox handler; programFile calls Execute at the decoded address after
     * downloading when this is true.
     */
    boolean resetAfterProgram=false;

    /**
     * 1 asks automatic mode to run the program after programming; set and cleared together with
     * resetAfterProgram, and zeroed when the programming option is switched off.
     */
    int runProgram=0;

    /**
     * 1 skips the flash erase before downloading; passed to both DownloadFile and the
     * automatic-mode calls.
     */
    int skipErase=0;

    /**
     * File chosen for programming, shared by all instances; written by the combo editor listener,
     * browse, programFile and autoMode, and cleared when the programming option is switched off.
     */
    public static String filePath="";

    /**
     * Sectors whose checkbox is ticked in the internal table; the row checkbox listeners and the
     * select-all handler keep nbrsectorSelected equal to its size.
     */
    List<Sector> isSelected = new ArrayList<>();

    int nbrsectorSelected=0;

    /**
     * Snapshot of the selected sector indexes, rebuilt each time the internal erase button is
     * pressed and read by the erase thread.
     */
    int[] sectors=null;

    Programmer programmer = Programmer.getInstance();

    public MainWindowController mainController;

    /**
     * Recent firmware paths shown in the file combo; static, so the list is kept when the view is
     * reloaded, and capped in addToFileCombo.
     */
    public static ArrayList<String> filesList = new ArrayList<>();

    /**
     * The external counterparts of the internal selection state: selected external sectors, their
     * count, the index array passed to the erase, and the loader file path used for that erase.
     */
    private int nbrExternal_sectorSelected=0;

    private List<Sector> isExternalSelected = new ArrayList<>();

    private int[] external_sectors=null;

    private String external_flash_name="";


    @FXML
    private SplitPane splitPane2;

    @FXML
    private VBox programming;

    @FXML
    public HBox HboxProgram;

    /**
     * Header checkboxes placed in the two select columns; pressing one selects or clears every row
     * of its table.
     */
    private CheckBox selectAllInternal= new CheckBox();
    private CheckBox selectAllExternal= new CheckBox();

    public CpuManagerComponent cpuComponent=CpuManagerComponent.getInstance();

    /**
     * Wrapper backed by filesList; only changes made through the wrapper, such as addFile's
     * setAll, fire the listener set in initialize, while direct filesList.add calls do not.
     */
    private static ObservableList<String> observableFilesList = FXCollections.observableList(filesList);

    /**
     * Runs once per FXML load; the order matters because the text listeners must be in place
     * before the restored address and the auto-mode settings are written into the fields.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        nbrsectorSelected=0;
        isSelected.clear();
        // A null selection model stops rows from being selected by clicking, so the per-row
        // checkboxes are the only way to choose sectors.
        internalSectors.setSelectionModel(null);
        selectFile.setEditable(true);
        // Refill the combo from the static recent-files list; the file used last is reselected
        // when it is still listed, otherwise the last entry is selected.
        if(!filesList.isEmpty()) {
            for(int i=0;i<filesList.size();i++){
                selectFile.getItems().add(filesList.get(i));
            }
            if(selectFile.getItems().contains(filePath)){
                selectFile.getSelectionModel().select(filePath);
            }else {
                selectFile.getSelectionModel().select(selectFile.getItems().size()-1);
            }
        }
            // A fresh wrapper is created on each load and gets a listener that rebuilds the combo
            // items on any change, using the same reselection rule as above.
            observableFilesList = FXCollections.observableList(filesList);
            observableFilesList.addListener(new ListChangeListener<String>() {
                @Override public void onChanged(Change<? extends String> c) {
                    selectFile.getItems().clear();
                    for(String file:observableFilesList) {
                        selectFile.getItems().add(file);
                    }
                    if(selectFile.getItems().contains(filePath)){
                        selectFile.getSelectionModel().select(filePath);
                    }else {
                        selectFile.getSelectionModel().select(selectFile.getItems().size()-1);
                    }
                }
            });
        // Every edit of the combo text becomes the new filePath; the address field is enabled only
        // for binary names, and for other names it is disabled and shows "--".
        selectFile.getEditor().textProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                // The suffix test has no dot and is case-sensitive apart from the two spellings
                // shown; "fw.bin" and "FW.BIN" enable the field, while "fw.Bin" and "fw.hex"
                // disable it.
                if(newValue.endsWith("bin")|| newValue.endsWith("binary") || newValue.endsWith("BIN"))
                {
                    addressField.setDisable(false);
                }
                else
                {
                    addressField.setDisable(true);
					addressField.setText("--");
                }
				filePath = newValue;
            }
        });

        // Strips every character other than hex digits and x when the text is not pure hex, e.g.
        // typing "0x1G" leaves "0x1"; "0x08000000" survives because the strip keeps x, and setting
        // the same text does not fire a change.
        addressField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.matches("[0-9a-fA-F]*")) {
                    addressField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                }
            }

		});
		// The saved address is restored before the persisting listener below is added, so
		// restoring it does not rewrite AddressField.
		addressField.setText(AddressField);
		// Keeps the static AddressField in step with every later edit, so the text is restored on
		// the next load.
		addressField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				AddressField = addressField.getText();
            }

        });

		// An empty saved address falls back to 0x08000000; this write goes through the listener
		// above, so the default is stored too.
		if (AddressField.isEmpty()) {
            addressField.setText("0x08000000");
        }

        // The internal sector table is built only for non-MPU targets with a live connection;
        // checkDeviceConnection returns 1 when connected.
        if (!programmer.isMPU) {
            if (programmer.checkDeviceConnection() == 1 ) {
                fillSectorTable();
            }
        }
        // Restore the checkboxes and their int flags from the static states, so native calls see
        // the same options the user sees.
        verifyProgramming.setSelected(verifyCheck);
        skip.setSelected(skipCheck);
        reset.setSelected(resetCheck);
        fullChipErase.setSelected(fullChipEraseCheck);
        obEnable.setSelected(obEnableCheck);
        programmingOptionEnable.setSelected(programmingOptionEnableCheck);
        verifyProgrammingcheck = (verifyCheck)?1:0;
        isfullChipErase = (fullChipEraseCheck)?1:0;
        obEnablingCheck = (obEnableCheck)?1:0;
        programmingOptionCheck = (programmingOptionEnableCheck)?1:0;
        skipErase = (skipCheck)?1:0;
        resetAfterProgram = (resetCheck)?true:false;
        obField.setText(obCommand);
        obField.setDisable(!obEnableCheck);

        makeDragNDrop();
        // External erase stays disabled until an external sector is ticked, and external mass
        // erase stays disabled until the table has rows.
        eraseButton2.setDisable(isExternalSelected.isEmpty());
        massEraseButton2.setDisable(externalSectors.getItems().isEmpty());
        //manage the default start address dropdown list
        initStartAddressList(0);
        //initialize select all checkbox actions
        selectAllInternal.setOnAction(event -> {
            // Select-all rebuilds the selection from scratch rather than patching it, so the list
            // and the counter cannot drift when it is pressed repeatedly.
            isSelected.clear();
            nbrsectorSelected=0;
            //select or deselect all sectors
            for (Sector s: internalSectors.getItems()) {
                // The row checkboxes are recreated from each sector's select flag, so the flag
                // must be set on the model before the table is refreshed.
                s.setSelect(selectAllInternal.isSelected());
                if(selectAllInternal.isSelected()){
                    isSelected.add(s);
                    nbrsectorSelected++;
                }
            }
            // refresh re-runs the cell value factory so every row checkbox shows the new state.
            internalSectors.refresh();
        });
        selectAllExternal.setOnAction(event -> {
            isExternalSelected.clear();
            nbrExternal_sectorSelected=0;
            //select or deselect all sectors
            for (Sector s: externalSectors.getItems()) {
                s.setSelect(selectAllExternal.isSelected());
                if(selectAllExternal.isSelected()){
                    isExternalSelected.add(s);
                    nbrExternal_sectorSelected++;
                }
            }
            externalSectors.refresh();
        });
        selectCol.setGraphic(selectAllInternal);
        selectCol2.setGraphic(selectAllExternal);

        // Rejects any edit that removes the "0x" prefix by restoring the previous text; deleting
        // the x of "0x10" puts "0x10" back.
        serialInitialDataTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!newValue.startsWith("0x")) {
                serialInitialDataTextField.setText(oldValue);
            }
        });

        serialAddressTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!newValue.startsWith("0x")) {
                serialAddressTextField.setText(oldValue);
            }
        });
        // Settings that were already waiting before this load are applied now;
        // importAutoModeSettings covers settings that arrive later.
        if (autoModeSettings!=null){
            setAutoModeConnection();
        }
    }

    /**
     * applies the pending automatic mode settings, if any
     */
    public void importAutoModeSettings(){
	    // Applies pending automatic-mode settings to an already initialized view; does nothing
	    // when none are waiting.
	    if (autoModeSettings!=null){
            setAutoModeConnection();
        }

    }

    /**
     * manage the default start address dropdown list
     */
    private void initStartAddressList(int iSelectedIdx){
        // Rebuilds the start-address dropdown from the external loader list and selects
        // iSelectedIdx when it is in range.
        startAddress.getItems().clear();
        //build the list of external loader start addresses
        for (int iIdx=0; iIdx<ExternalWindowController.external_loader_info_List.size(); iIdx++){
            // Eight-digit upper-case hex with a 0x prefix, e.g. a deviceStartAddress of 0x1000
            // gives "0x00001000".
            String sLoaderStartAddress = "0x".concat(String.format("%08X", ExternalWindowController.external_loader_info_List.get(iIdx).deviceStartAddress));
            // Loaders whose formatted address contains this exact string get no dropdown entry.
            if ((!sLoaderStartAddress.isEmpty())&& (!sLoaderStartAddress.contains("0xF2F2F2F2"))){
                startAddress.getItems().add(sLoaderStartAddress);
            }
        }
        //init selected index
        if ((iSelectedIdx != -1 ) && (iSelectedIdx< startAddress.getItems().size())){
            // An index of -1 or one past the end leaves nothing selected; the dropdown is disabled
            // when no entry was added.
            startAddress.getSelectionModel().select(iSelectedIdx);
        }
        //disable startAddress section if no external loader is available
        startAddress.setDisable(startAddress.getItems().isEmpty());
    }

    /**
     * Rebuilds the external sector table for the loader chosen in the start-address dropdown;
     * bValChanged is true when the call comes from a dropdown change, so setExternalSectors keeps
     * the dropdown as it is instead of rebuilding it.
     */
    public void initExternalSectors(boolean bValChanged){
        int iSelectedIdx = startAddress.getSelectionModel().getSelectedIndex();
        // With nothing selected, the first loader is used.
        if (iSelectedIdx==-1){
            iSelectedIdx=0;
        }
        // Only a loader present at that index produces a table; otherwise the external view is
        // cleared.
        if (ExternalWindowController.external_loader_info_List.size()>iSelectedIdx){
            // The loader name is rebuilt as the device name plus ".stldr" and compared, ignoring
            // case, with entries at the same index in the imported and selected loader lists,
            // which are expected to be index-aligned with the loader info list.
            String extLoaderName=Programmer.byteArrayToString(ExternalWindowController.external_loader_info_List.get(iSelectedIdx).deviceName)+".stldr";
            //an imported external loader at index (iSelectedIdx) exist and match the selected external loader file name at the same index
            if ( (!ExternalWindowController.importedExtLoaders.isEmpty()) && (extLoaderName.compareToIgnoreCase(ExternalWindowController.importedExtLoaders.get(iSelectedIdx))==0) ){
                // A matching imported loader takes priority and becomes the selected external
                // loader.
                if (ExternalWindowController.importedExtLoaders.get(iSelectedIdx) != null) {
					ExternalWindowController.setSelectedExtLoader((ExternalWindowController.importedExtLoaders.get(iSelectedIdx)));
                }
            }else{//No imported external loader at index (iSelectedIdx) exist or does match the selected external loader file name at the same index
                // Otherwise a matching entry in the selected-loaders list is used; with no match
                // on either list, the selected loader is left unchanged.
                if ((!ExternalWindowController.selectedExtLoaders.isEmpty()) && (extLoaderName.compareToIgnoreCase(ExternalWindowController.selectedExtLoaders.get(iSelectedIdx))==0) && (ExternalWindowController.selectedExtLoaders.get(iSelectedIdx) != null)){
					ExternalWindowController.setSelectedExtLoader(ExternalWindowController.selectedExtLoaders.get(iSelectedIdx));
                }
            }
            setExternalSectors(ExternalWindowController.external_loader_info_List.get(iSelectedIdx), bValChanged, iSelectedIdx);
            // For this loader name the table is built and then cleared at once, so no sectors are
            // shown and the erase buttons stay disabled.
            if (extLoaderName.contains("OTP_FUSES_STM32N6xx.stldr")){
                clearExternalSectors();
            }
        }else{//clear external sectors
            // No loader at the index: empty the table and disable the start-address list and both
            // external erase buttons.
            clearExternalSectors();
        }
    }

    /**
     * fill sectors table
     */
    public void fillSectorTable() {
        //Sectors table filling
        //whether the dev is flash less
        if (programmer.isFlashLess) {
            // Flash-less devices get no sector table; the whole erase tab is disabled instead.
            tabEraseFlash.setDisable(true);
            return;
        }
        // The native call fills pref with a pointer to the storage structure; a nonzero result
        // leaves the table and the erase handler as they were.
        PointerByReference pref = new PointerByReference();
        int result = programmer.GetStorageStructure(pref);
        if (result != 0) {
            return;
        }
        Pointer ptr = pref.getValue();
        // read copies the native memory into the JNA structure's fields; banks and banksNumber are
        // valid only after it.
        IProgrammer.storageStructure device_storage_structure = new IProgrammer.storageStructure(ptr);
        device_storage_structure.read();
        // toArray maps banksNumber consecutive native bank structs into Java views.
        IProgrammer.deviceBank[] bankArray = (IProgrammer.deviceBank[]) device_storage_structure.banks.toArray(device_storage_structure.banksNumber);
        List<Sector> list = new ArrayList<>();
        boolean eeprom = false;
        int eepromIdx = 0;
        for (int i = 0; i < device_storage_structure.banksNumber; i++) {
            // check if bank is eeprom and set sector index accordingly
            if (bankArray[i].sectorsNumber == 1) {
                // A bank with a single sector is labelled as EEPROM unless the device id is one of
                // the three excluded ones; eepromIdx counts such banks across the whole loop, so
                // the first becomes EEPROM1 and the second EEPROM2.
                IProgrammer.generalInf deviceStructure;
                if (configController != null) {
                    deviceStructure = configController.deviceStructure;
                } else {
                    deviceStructure = programmer.GetDeviceStructure();
                }
                if ((deviceStructure.deviceId != 0x449) && (deviceStructure.deviceId != 0x450) && (deviceStructure.deviceId != 0x452)) {
                    eeprom = true;
                    eepromIdx++;
                }
            }
            // The device structure is fetched again for every sector; with no config controller it
            // comes from GetDeviceStructure.
            IProgrammer.bankSector[] sectorArray = (IProgrammer.bankSector[]) (bankArray[i].sectors.toArray(bankArray[i].sectorsNumber));
            for (int j = 0; j < bankArray[i].sectorsNumber; j++) {
                String idx = null;
                int newIdx = 0;
                boolean sameSecNbr = false;
                IProgrammer.generalInf deviceStructure;
                if (configController != null) {
                    deviceStructure = configController.deviceStructure;
                } else {
                    deviceStructure = programmer.GetDeviceStructure();
                }
                // Indexes from 0xff00 upward are shown with that offset removed, e.g. 0xff05 is
                // displayed as "5".
                if (sectorArray[j].index >= 0xff00) {
                    newIdx = sectorArray[j].index - 0xff00;
                    sameSecNbr = true;
                }
                //device 0x467: remap the displayed sector indexes depending on the flash size
                if (deviceStructure.deviceId == 0x467) {
                    // On device 0x467 with flashSize 512, indexes from 0x80 except 0x17f are shown
                    // shifted by 0x80, e.g. 0x80 is displayed as "256"; with flashSize 256,
                    // indexes from 0x40 except 0x13f are shifted by 0xc0, so 0x40 shows as "256"
                    // too.
                    if (deviceStructure.flashSize == 512 && sectorArray[j].index >= 0x80 && sectorArray[j].index != 0x17f) {
                        newIdx = sectorArray[j].index + 0x80;
                        sameSecNbr = true;
                    }
                    if (deviceStructure.flashSize == 256 && sectorArray[j].index != 0x13f && sectorArray[j].index >= 0x40) {
                        newIdx = sectorArray[j].index + 0xc0;
                        sameSecNbr = true;
                    }
                }
                // The label defaults to the decimal index; a remapped number from the rules above
                // replaces it.
                idx = Integer.toString(sectorArray[j].index);
                if (sameSecNbr) {
                    idx = Integer.toString(newIdx);
                }
                // EEPROM labels override any numeric label, so both rows of a single-sector bank
                // pair read EEPROM1 or EEPROM2; a third such bank keeps its number.
                if (eeprom && eepromIdx == 1)
                    idx = "EEPROM1";
                if (eeprom && eepromIdx == 2)
                    idx = "EEPROM2";
                // Address shown as eight-digit upper-case hex, e.g. 0x8000000 becomes
                // "0x08000000".
                String addr = new String("0x").concat(String.format("%08X", sectorArray[j].address));
                String size = null;
                // Size shown in bytes, in K when it is an exact multiple of 1024, and in M when it
                // is an exact multiple of 1 MiB: 1536 stays "1536", 16384 gives "16K", 1048576
                // gives "1M".
                size = Integer.toString(sectorArray[j].size);
                if ((sectorArray[j].size >= 1024) && (sectorArray[j].size % 1024 == 0)) {
                    size = Integer.toString(sectorArray[j].size / 1024).concat("K");
                }
                if ((sectorArray[j].size >= 1024 * 1024) && (sectorArray[j].size % (1024 * 1024)) == 0) {
                    size = Integer.toString(sectorArray[j].size / (1024 * 1024)).concat("M");
                }
                // The label and the raw index from the storage structure are both passed to the
                // row; the erase handler reads the index back with getIdx.
                Sector sector = new Sector(false, idx, sectorArray[j].index, addr, size);
                list.add(sector);
            }
            // The EEPROM flag is per bank, while eepromIdx keeps counting across banks.
            eeprom = false;
        }
        ObservableList<Sector> data = FXCollections.observableArrayList(list);
        selectCol.setMinWidth(50);
        // Each call creates a new checkbox seeded from the sector's select flag; its listener
        // keeps the flag, isSelected and nbrsectorSelected in step.
        selectCol.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Sector, CheckBox>, ObservableValue<CheckBox>>() {
                    @Override
                    public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<Sector, CheckBox> cellData) {
                        Sector user = cellData.getValue();
                        CheckBox checkBox = new CheckBox();
                        checkBox.selectedProperty().setValue(user.getSelect());
                        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                            public void changed(ObservableValue<? extends Boolean> ov,
                                                Boolean old_val, Boolean new_val) {
                                user.setSelect(new_val);
                                // The contains checks stop a sector from being counted twice,
                                // since refresh recreates checkboxes and their listeners for the
                                // same sector.
                                if (new_val && !isSelected.contains(user)) {
                                    isSelected.add(user);
                                    nbrsectorSelected++;
                                }
                                if (!new_val && isSelected.contains(user)) {
                                    isSelected.remove(user);
                                    nbrsectorSelected--;
                                }
                                // The row's select flag is written back into the table data before
                                // the items are reset.
                                int row = data.indexOf(user);
                                if (row >= 0) {
                                    data.get(row).setSelect(new_val);
                                }
                                internalSectors.setItems(data);
                            }
                        });
                        return new SimpleObjectProperty<CheckBox>(checkBox);
                    }
                });
        // The items are replaced only when nothing is selected, so rebuilding the table does not
        // drop a selection in progress.
        if (isSelected.isEmpty())  {
            internalSectors.setItems(data);
        }

        // Erase checks the connection first; when disconnected it shows an error and runs nothing.
        eraseButton.setOnAction(event -> {
            int isConnected = programmer.checkDeviceConnection();

            if (isConnected == 1) {
                // Snapshot of the selected indexes in selection order, taken on the FX thread
                // before the worker starts.
                sectors = new int[isSelected.size()];
                for (int i = 0; i < isSelected.size(); i++) {
                    sectors[i] = isSelected.get(i).getIdx();
                }
                mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                // The native erase runs off the FX thread; the controls are disabled before it and
                // re-enabled after, each through runLater.
                final Thread sector2Thread = new Thread() {

                    public void run() {
                        Platform.runLater(() -> setDisableFunctionalComponents(true));
                        //empty flash name for internal sectors
                        int eResult = programmer.SectorErase( sectors, nbrsectorSelected, "");
                        // Progress 1 marks success and 2 marks failure; SectorErase returns 0 on
                        // success, and the empty flash name selects internal flash.
                        Platform.runLater(new Runnable() {
                            public void run() {
                                if (eResult == 0) {
                                    mainController.setProgress(1);
                                } else {
                                    mainController.setProgress(2);
                                }
                            }
                        });
                        Platform.runLater(() -> setDisableFunctionalComponents(false));
                    }
                };
                sector2Thread.setName("Sector erase 2");
                sector2Thread.start();
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Device is disconnected, " +
                        "please connect to device before performing erase operation", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(eraseButton.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
            }
        });
    }

    /**
     * Must be called before any action handler, since all of them report progress through the main
     * controller.
     */
    void setMainController(MainWindowController controller) {
        mainController = controller;
    }

    @FXML
    private void serialCheckboxAction(ActionEvent event) {

        // The serial fields are enabled exactly when the checkbox is ticked.
        boolean targetState = !serialCheckbox.isSelected();
        serialInitialDataTextField.setDisable(targetState);
        serialSizeTextField.setDisable(targetState);
        serialAddressTextField.setDisable(targetState);

    }
    /**
     * Adds a path at most once and selects it; once the combo holds 11 entries the oldest is
     * dropped from both lists before adding, so the count stays at 11.
     */
    private void addToFileCombo(String filePath) {
        if(!selectFile.getItems().contains(filePath)){
            if (selectFile.getItems().size() <= 10) {
                filesList.add(filePath);
                (selectFile.getItems()).add(filePath);
            } else {
                filesList.remove(0);
                (selectFile.getItems()).remove(0);
                filesList.add(filePath);
                (selectFile.getItems()).add(filePath);
            }
        }
        selectFile.getSelectionModel().select(filePath);
    }

    @FXML
    private void browseFilePATH(ActionEvent event) {


        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File to program");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Firmware files",
                        "*.bin", "*.binary", "*.BINARY", "*.hex", "*.HEX",
                        "*.srec", "*.SREC", "*.s19", "*.S19", "*.elf", "*.ELF", "*.out", "*.OUT", "*.axf", "*.AXF",
                        "*.tsv", "*.TSV", "*.BIN"));
        if (MainWindowController.lastOpenFileDir!=null && MainWindowController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }

        File file = fileChooser.showOpenDialog(browseFile.getScene().getWindow());

        // A cancelled dialog returns null and changes nothing; otherwise the parent folder is
        // remembered for the next browse.
        if (file != null) {
            addToFileCombo(file.getAbsolutePath());
            MainWindowController.lastOpenFileDir = file.getParentFile();
            filePath = file.getAbsolutePath();
        }
    }

    @FXML
    private void enterAddress(ActionEvent event){
        try {
            // Long.decode accepts "0x", "#" or decimal text; invalid text shows an error and
            // leaves address unchanged.
            address =Long.decode( addressField.getText());

        } catch(NumberFormatException e) {

            Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address", ButtonType.OK);
            message.setHeaderText(null);
            message.initOwner(startProgram.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

    }

    @FXML
    private void programFile(ActionEvent  event)
    {
        // Validates the file and address on the FX thread, then downloads on a background thread,
        // optionally computes a checksum and runs the program, and re-enables the controls at the
        // end.
        Programmer programmer = Programmer.getInstance();
        mainController.setProgress(0);
        selectFile.getStyle();
        // The file comes from the combo selection, not from the editor text.
        filePath = selectFile.getSelectionModel().isEmpty() ? "" : selectFile.getSelectionModel().getSelectedItem();

        if (filePath.isEmpty() || selectFile.getSelectionModel().isEmpty()) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", ButtonType.OK);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.initOwner(startProgram.getScene().getWindow());
            message.showAndWait();
            return;
        }

        // Runs only for a binary file with an empty address field; Long.decode of an empty string
        // always throws, so this branch exists to show the empty-address error.
        if ((addressField.getText().isEmpty())
                && (filePath.toUpperCase().endsWith(".BIN") || filePath.toUpperCase().endsWith(".BINARY"))) {
            try {
                address = Long.decode(addressField.getText());

            } catch (NumberFormatException e) {

                Alert message = new Alert(Alert.AlertType.ERROR, "Address field is empty", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(startProgram.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
        } 

        // Any non-empty address text must decode; an invalid value stops programming before the
        // thread starts.
        if (!(addressField.getText().isEmpty())){
            try {
                address = Long.decode(addressField.getText());

            } catch (NumberFormatException e) {

                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(startProgram.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
        }
        // A disabled address field means the file is not a binary, so the address read from the
        // file is used instead of the field.
        if (addressField.isDisabled()){
            /*default start address used to program hex/elf/srec file
             * Start address is set to 0xBAD00001 in order to use the address read in the
             * firmware file [hex]or section values [srec], elf
             */
            address=-1160773631;
        }
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        final Thread one = new Thread() {

            public void run() {

                // Cancel is enabled for the duration of the run; the address field of a binary
                // file is locked so it cannot change mid-run.
                Platform.runLater(() -> {
                    setDisableFunctionalComponents(true);
                    mainController.disableCancel(false);
                    //if file is a bin set Address field to not editable
                    if ((filePath.toUpperCase().endsWith(".BIN") || filePath.toUpperCase().endsWith(".BINARY"))) {
                        addressField.setDisable(true);
                    }
                });

                int writeStatus=0;
                //MPU case: use default start address
                if (programmer.isMPU) {
                    // MPU targets download with address 0 and no verify, regardless of the field.
                    writeStatus = programmer.DownloadFile(new WString(filePath), 0, skipErase, 0, new WString(""));
                } else {
                    // The cast keeps the low 32 bits of the decoded long, so addresses above
                    // 0x7FFFFFFF reach the native call as negative ints with the same bit pattern.
                    writeStatus = programmer.DownloadFile(new WString(filePath), (int) address, skipErase, verifyProgrammingcheck, new WString(""));
                }

                // Only failure (2) is reported here; no success value is set on this path.
                if (writeStatus != 0) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            mainController.setProgress(2);
                        }
                    });
                }
                // The checkbox value is read from the worker thread; the checksum needs a live
                // connection and covers flashSize × 1024 bytes from 0x8000000, e.g. 524288 bytes
                // for a flashSize of 512.
                if (checksumProgramming.selectedProperty().getValue()) {
                    int isConnected = programmer.checkDeviceConnection();
                    if (isConnected == 1) {
                        programmer.getFlashChecksum(0x8000000, programmer.GetDeviceStructure().flashSize * 1024);


                    }
                }

                if (resetAfterProgram) {
                    // After programming, execution is started at the same address that was used
                    // for the download.
                    programmer.Execute((int) address);
                }

                // Unlocks the address field for binaries, re-enables the controls, disables cancel
                // and scrolls the panel back to the top.
                Platform.runLater(() -> {
                    if ((filePath.toUpperCase().endsWith(".BIN") || filePath.toUpperCase().endsWith(".BINARY"))) {
                        addressField.setDisable(false);
                    }
                    setDisableFunctionalComponents(false);
                    mainController.disableCancel(true);
                    scrollP.setVvalue(0);
                });
                }
            };

            // The usage request is sent before the thread starts; ".tsv" and ".TSV" files are
            // reported separately from every other file.
            if (filePath.endsWith(".tsv") || filePath.endsWith(".TSV")) {
                AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_TSVProg", "true", false);
            } else {
                AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_BinaryProg", "true", false);
            }
            one.setName("Program file");
            one.start();
    }

    @FXML
    private void getOBcommands(){

        // The command text is stored only while the option-byte command is enabled.
        if(obEnablingCheck==1){
            obCommand = obField.getText();
        }
    }


    @FXML
    private void autoMode(ActionEvent event) {

            // Requires the config controller; interfaces that are not supported, or that need a
            // live connection, are refused with an error before anything starts.
            if (configController.isJlinkTarget()) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Automatic mode feature is not yet supported for J-Link interface! ", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(startAutomaticMode.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
            // For these port or interface selections, automatic mode needs an existing connection.
            if((configController.stlinkPort.getSelectionModel().getSelectedIndex() == 2 ||
                configController.stlinkPort.getSelectionModel().getSelectedIndex() == 3 ||
                configController.stlinkPort.getSelectionModel().getSelectedIndex() == 4 ||
                configController.targetInterface.getSelectionModel().getSelectedIndex() == 2 ||
                configController.targetInterface.getSelectionModel().getSelectedIndex() == 3) && !configController.isConnected) {

                Alert message = new Alert(Alert.AlertType.ERROR, "Please connect to device and retry ! ", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(startAutomaticMode.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

        // With the programming option enabled a file must be selected and any address text must
        // decode; with it off, filePath is emptied so only erase and option bytes run.
        if(programmingOptionCheck==1) {

            filePath = selectFile.getSelectionModel().isEmpty() ? "" : selectFile.getSelectionModel().getSelectedItem();

            if (filePath.isEmpty()) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", ButtonType.OK);
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.initOwner(startAutomaticMode.getScene().getWindow());
                message.showAndWait();
                return;
            }
            if (!(addressField.getText().isEmpty())) {
                try {
                    address = Long.decode(addressField.getText());

                } catch (NumberFormatException e) {

                    Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address", ButtonType.OK);
                    message.setHeaderText(null);
                    message.initOwner(startAutomaticMode.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                }
            }

        }else {
            // An empty filePath tells the automatic-mode call to download nothing.
            filePath="";
        }
        //serial numbering checkbox selection verification//
        if (serialCheckbox.isSelected()) {
            //serial address checks//
            if (!serialEmptyAndInvalidChecks("Address", serialAddressTextField, setSerialAddress)) return;
            //serial size checks //
            if (!serialEmptyAndInvalidChecks("Size", serialSizeTextField, setSerialSize)) return;

            //serial initial data checks//
            if (!serialEmptyAndInvalidChecksInitialData()) return;
            //see if size and serial initial data reflect the same thing//
            if (!serialSizeAndPaddingConformity()) return;
            //storing serial initial data as string to pointer//
            int numBytes = serialInitialData.length() / 2;

            // The buffer is sized for the 66-byte maximum and zeroed, so bytes after the given
            // data stay 0.
            serialInitialDataPointer = new Memory(66);
            serialInitialDataPointer.clear(66);

            // Hex pairs are stored in reverse order, last pair first: "A1B2C3" puts 0xC3 at byte
            // 0, 0xB2 at byte 1 and 0xA1 at byte 2.
            for (int i = 0, j = numBytes - 1; i < numBytes; i++, j--) {
                int index = j * 2; // Calculate the starting index of the byte in the string
                int value = Integer.parseInt(serialInitialData.substring(index,index + 2), 16);
                serialInitialDataPointer.setByte(i, (byte) value);
            }

            AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[false, true, false, false, false, false, false, false]", false);

        }
        // The first press starts automatic mode, locks the config controls and turns off live
        // update; a later press, after isAutoMode has gone false, re-enables live update and
        // cancels the running progress.
        if (isAutoMode) {
            startAutomaticMode.setText("Stop automatic mode");
            startAutomaticMode.setStyle("-fx-background-color: #AE0158;");
            if(configController != null) {
                configController.disableAllConfigComponents(true);
            }
            if (mainController.live.isSelected()){
                mainController.live.setSelected(false);
                mainController.liveUpdate(new ActionEvent());
            }
            mainController.live.setDisable(true);
            automaticMode();
            // Cleared after the run is started, so this controller starts at most one run until
            // the flag is set true again.
            isAutoMode = false;
        } else {
            mainController.live.setDisable(false);
            mainController.cancelProgress();
        }
    }

    /**
     *
     * @return true if the serial address is set and the size is between 1 and 66 bytes
     */
    private boolean serialSizeAndPaddingConformity() {
        //serial address can't be empty//
        String serialAddressString = serialAddressTextField.getText().substring(2);
        // The checks before this one have already parsed the address; an address field holding
        // only "0x" fails here without an alert.
        if (serialAddressString.isEmpty()) {
            return false;
        }
            //Serial size can't be = 0
      if(serialSize==0)
         {
           // Size 0 is refused because the data length must fit within it.
           Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Invalid Size",
                 ButtonType.OK);
           message.setHeaderText(null);
           message.initOwner(startAutomaticMode.getScene().getWindow());
           message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
           message.showAndWait();
           return false;
         }
        //serial size checks: should not be greater than 66//
        if (serialSize > 66) {
            // 66 bytes is the limit of the native buffer built in autoMode.
            Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Serial Data maximum size is 66 bytes! ",
                    ButtonType.OK);
            message.setHeaderText(null);
            message.initOwner(startAutomaticMode.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
   	return true;
    }

    /**
     * @return true: if serial initial data follow the flash programming Conformity
     */
    private boolean serialEmptyAndInvalidChecksInitialData() {

        // Accepts "0x" followed by 1 to 132 hex digits, an even count, holding no more bytes than
        // serialSize; each failure shows its own alert, except a bare "0x", which fails silently.
        if (!(serialInitialDataTextField.getText().isEmpty())) {
            try {
                // The prefix guard in initialize keeps "0x" at the front, so dropping two
                // characters leaves the hex digits.
                serialInitialData = serialInitialDataTextField.getText().substring(2);

                if (serialInitialData.isEmpty()) {
                    return false;
                }

                // Non-hex text is routed to the catch below so it shares the invalid-data alert.
                if (!serialInitialData.matches("[0-9a-fA-F]+")) {
                    throw new NumberFormatException();
                }

                if (serialInitialData.length() > 132) {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Initial data exceeding 132 hex characters (66 bytes).", ButtonType.OK);
                    message.setHeaderText(null);
                    message.initOwner(startAutomaticMode.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return false;
                }

                if (serialInitialData.length() % 2 != 0) {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Initial data length must be even (each byte is represented by two hex characters.", ButtonType.OK);
                    message.setHeaderText(null);
                    message.initOwner(startAutomaticMode.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return false;
                }

                // serialSize must already be set by the size check, e.g. size 4 allows up to 8 hex
                // digits, so "0x0001" passes.
                if (serialInitialData.length() <= serialSize * 2) {
                    return true;
                }
                Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Serial Data longer than size! ", ButtonType.OK);
		        message.setHeaderText(null);
		        message.initOwner(startAutomaticMode.getScene().getWindow());
		        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		        message.showAndWait();
                return false;

            } catch (NumberFormatException e) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Invalid Initial data.", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(startAutomaticMode.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return false;
            }
        } else {
            Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Empty Initial data field", ButtonType.OK);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.initOwner(startAutomaticMode.getScene().getWindow());
            message.showAndWait();
            return false;
        }
    }

    /**
     * @return false: if serial user input entry is empty or invalid
     */
    private boolean serialEmptyAndInvalidChecks(String fieldName, TextField textField, Function<Integer, Void> setterFunction) {

        // Parses the field with Integer.decode and hands the value to the setter, so "0x20" and
        // "32" both store 32; text that is empty or out of int range shows an error naming
        // fieldName.
        if (!(textField.getText().isEmpty())) {
            try {
                setterFunction.apply(Integer.decode(textField.getText()));
                return true;

            } catch (NumberFormatException e) {

                Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Invalid " + fieldName, ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(startAutomaticMode.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return false;
            }
        } else {
            Alert message = new Alert(Alert.AlertType.ERROR, "Serial Numbering: Empty " + fieldName + " field", ButtonType.OK);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.initOwner(startAutomaticMode.getScene().getWindow());
            message.showAndWait();
            return false;
        }
    }

    @FXML
    private void automaticMode(){

        // Validates the option-byte command, makes sure a target interface exists, then runs the
        // native automatic mode on a background thread with most controls disabled.
        Programmer programmer = Programmer.getInstance();
        mainController.setProgress(0);

        //check if OB enable feature is checked
        if(obEnablingCheck==1){
            // The command is read fresh from obField, so edits made after getOBcommands are used.
            obCommand = "-ob ";
            obCommand = obField.getText();
            //******* OB verification*******//
            Pattern OB_Program = Pattern.compile("(-ob|--optionbytes)(((\\s+)(([a-zA-Z0-9_]+)|((nwrp|pcrop)\\[(\\s*)([0-9]{1,4})(\\s+)([0-9]{1,4})(\\s*)\\]))=(0x([0-9a-fA-F]{1,8})|([0-9]{1,10}))(\\s*))+)$");

            // The whole text must be "-ob" or "--optionbytes" followed by at least one name=value
            // pair, where the name is a word or nwrp[a b]/pcrop[a b] with up to four digits each,
            // and the value is 0x with up to 8 hex digits or up to 10 decimal digits; "-ob
            // opt=0x1F" matches, while the default "-ob " does not.
            if(!(Pattern.matches(String.valueOf(OB_Program), obCommand))){

		            Alert message = new Alert(Alert.AlertType.ERROR,"Wrong command: Unknown command or command missed some parameters, please refer to the help to see the supported commands.", ButtonType.OK);
		            message.setHeaderText(null);
		            message.initOwner(startAutomaticMode.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    // A refused command resets the progress display to 0% and marks failure before
                    // the alert appears.
                    mainController.percent.setText("0%");
		            mainController.setProgress(2);
		            message.showAndWait();
                    return;
                    //*******end OB verification*******//
            	}
        }else {
            obCommand="";
        }
        //create the target interface when not connected//
        if(!configController.isConnected)
        {
            // Without a connection, the target interface is created without connecting, so the
            // native automatic mode can connect by itself.
            configController.createTargetInterfaceNoConnection();
        }
        final Thread automatic = new Thread() {
            public void run() {
                Platform.runLater(() -> {
                    setDisableFunctionalComponents(true);
                    // The start button stays enabled after the general disable, because it becomes
                    // the stop button during the run.
                    startAutomaticMode.setDisable(false);
                    startProgram.setDisable(true);
                    internalSectors.setDisable(true);
                    externalSectors.setDisable(true);
                    mainController.disableCancel(false);
                    mainController.el.setDisable(true);
                    mainController.ob.setDisable(true);
                    mainController.memEdit.setDisable(true);
                    filePathText.setDisable(true);
                    startAddressText.setDisable(true);
                    mainController.faultAnalyzer.setDisable(true);
                    mainController.core.setDisable(true);
                    mainController.swv.setDisable(true);
                });

                // Serial numbering uses a separate native entry that takes the serial address,
                // size and data buffer built in autoMode.
                if (serialCheckbox.isSelected()) {

                    if(programmer.isMPU){

                        // MPU targets get address 0, no verify, an empty option-byte command and
                        // no run request.
                        programmer.serialNumberingAutomaticMode(new WString(filePath),  0, skipErase,  0, isfullChipErase,new String(""),0,1, serialAddress, serialSize, serialInitialDataPointer);

                    } else {

                        programmer.serialNumberingAutomaticMode(new WString(filePath),  (int)address, skipErase, verifyProgrammingcheck, isfullChipErase, obCommand, runProgram, 1, serialAddress, serialSize, serialInitialDataPointer);
                    }

                } else {

                    if(programmer.isMPU){

                        programmer.automaticMode(new WString(filePath),  0, skipErase,  0, isfullChipErase,new String(""),0);

                    }else {

                        programmer.automaticMode(new WString(filePath), (int) address, skipErase, verifyProgrammingcheck, isfullChipErase, obCommand, runProgram);
                    }
                }

                // Everything disabled for the run is enabled again, and the option-byte field goes
                // back to the state the enable checkbox sets.
                Platform.runLater(() -> {
                    setDisableFunctionalComponents(false);
                    startProgram.setDisable(false);
                    internalSectors.setDisable(false);
                    externalSectors.setDisable(false);
                    mainController.el.setDisable(false);
                    mainController.ob.setDisable(false);
                    mainController.memEdit.setDisable(false);
                    mainController.disableCancel(true);
                    filePathText.setDisable(false);
                    startAddressText.setDisable(false);
                    mainController.faultAnalyzer.setDisable(false);
                    mainController.core.setDisable(false);
                    mainController.swv.setDisable(false);

                    if (obEnablingCheck == 1) {
                        obField.setDisable(false);
                    } else {
                        obField.setDisable(true);
                    }
                });
            }
        };
        automatic.setName("Automatic Mode");
        automatic.start();

    }

    /**
     * Changes the serial fields only while serial numbering is ticked; otherwise they keep the
     * state serialCheckboxAction gave them.
     */
    void setDisableSerialNumberingComponents(boolean val){

        //serial numbering checks//
        if (serialCheckbox.isSelected()) {

            serialAddressTextField.setDisable(val);
            serialInitialDataTextField.setDisable(val);
            serialSizeTextField.setDisable(val);

        }
    }

    /**
     * Must run on the FX thread; the worker threads call it through runLater, and it needs the
     * main, config and edition-window controllers to be set.
     */
    void setDisableFunctionalComponents(boolean val){

        setDisableSerialNumberingComponents(val);
        startProgram.setDisable(val);
        startAutomaticMode.setDisable(val);
        eraseButton.setDisable(val);
        eraseButton2.setDisable(val);
        massEraseButton.setDisable(val);
        massEraseButton2.setDisable(val);
        mainController.massErase.setDisable(val);
        browseFile.setDisable(val);
        selectFile.setDisable(val);
        skip.setDisable(val);
        reset.setDisable(val);
        // Only binary files toggle the address field, because for other files the combo listener
        // keeps it disabled.
        if(filePath.toUpperCase().endsWith(".BIN") || filePath.toUpperCase().endsWith(".BINARY")) {addressField.setDisable(val);}
        verifyProgramming.setDisable(val);
        checksumProgramming.setDisable(val);
        fullChipErase.setDisable(val);
        obEnable.setDisable(val);
        obField.setDisable(val);
        programmingOptionEnable.setDisable(val);
        // The connection monitor is stopped while an operation runs and restarted when the
        // controls come back.
        if(!val){
            configController.startConnectionMonitor();
        }else{
            configController.stopConnectionMonitor();
        }
        configController.disableConnection(val);
        // disable option bytes Apply and Reset buttons
        if (mainController.optionBytes != null && !programmer.isMPU) {
            mainController.optionBytes.apply.setDisable(val);
            mainController.optionBytes.reset.setDisable(val);
        }

        editionWindow.tabs.setDisable(val);
    }

    @FXML
    private void verifyProgramming(ActionEvent event){

        // Each toggle flips the int flag passed to native calls and the static state used to
        // restore the checkbox on the next load.
        if(verifyProgrammingcheck==0){
            verifyProgrammingcheck=1;
            verifyCheck = true;
        }else if(verifyProgrammingcheck==1){
            verifyProgrammingcheck=0;
            verifyCheck = false;
        }
    }

    @FXML
    private void fullChipErase(ActionEvent event){

        if(isfullChipErase==0){
            isfullChipErase=1;
            fullChipEraseCheck = true;
            // A usage request is sent only when full chip erase is switched on.
            AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_MassErase", "true", false);
        }else if(isfullChipErase==1){
            isfullChipErase=0;
            fullChipEraseCheck = false;
        }
    }

    @FXML
    private void programmingOption(ActionEvent event){

        // Switching on restores skip, verify and run from the saved states; switching off clears
        // the file and zeroes those flags, so automatic mode neither downloads nor verifies.
        if(programmingOptionCheck==0){
            programmingOptionCheck=1;
            programmingOptionEnableCheck = true;
            if(skipCheck){skipErase=1;}
            if(verifyCheck){verifyProgrammingcheck=1;}
            if(resetAfterProgram){runProgram=1;}
        }else if(programmingOptionCheck==1){
            programmingOptionCheck=0;
            programmingOptionEnableCheck = false;
            filePath="";
            skipErase=0;
            verifyProgrammingcheck=0;
            runProgram=0;
        }
    }

    @FXML
    private void obEnableCmd(ActionEvent event){

        // The option-byte field is editable only while the command is enabled.
        if(obEnablingCheck==0){
            obEnablingCheck=1;
            obEnableCheck = true;
            obField.setDisable(false);
        }else if(obEnablingCheck==1){
            obEnablingCheck=0;
            obEnableCheck = false;
            obField.setDisable(true);
        }
    }

    @FXML
    private void resetAfterProgramming(ActionEvent event){

        // Reset after programming also sets runProgram, the run request used by automatic mode.
        if(!resetAfterProgram){
            resetAfterProgram=true;
            resetCheck = true;
            runProgram=1;
        }else if(resetAfterProgram){
            resetAfterProgram=false;
            resetCheck = false;
            runProgram=0;
        }
    }

    @FXML
    private void skipFlash(ActionEvent event){

        if(skipErase==0){
            skipErase=1;
            skipCheck = true;
        }else if(skipErase==1){
            skipErase=0;
            skipCheck = false;
        }
    }

    @FXML
    private void massErase(ActionEvent event) {
       // Mass erase is delegated to the main controller: false targets internal flash, and the
       // external handler below passes true.
       mainController.massErase(false);
    }

    @FXML
    private void externalMassErase(ActionEvent event) {
        mainController.massErase(true);
    }

    public void setConfigController(ConfigController controller){
        configController = controller;
    }

    public void setEditionWindow(EditionWindow controller){
        editionWindow = controller;
    }

    /**
     * Used to lock or unlock external erase and mass erase together.
     */
    public void disableExternalLoadersSelection(boolean isDisable){
        eraseButton2.setDisable(isDisable);
        massEraseButton2.setDisable(isDisable);
    }

    /**
     * Builds the external sector rows from the loader's sector types, numbered one after another
     * from 0 and addressed from the loader's start address, and installs the erase handler for the
     * selected sectors.
     */
    private void setExternalSectors(IProgrammer.externalLoader external_loader_info, boolean bValChanged, int iSelectedIdx) {
        // A dropdown change keeps the dropdown; any other caller rebuilds it with iSelectedIdx
        // selected.
        if (!bValChanged) {
            initStartAddressList(iSelectedIdx);
        }

        // sectorsTypeNbr entries, each a sector count and a size shared by that run of sectors.
        IProgrammer.deviceSector[] device_sectors = (IProgrammer.deviceSector[]) external_loader_info.sectors.toArray(external_loader_info.sectorsTypeNbr);
        List<Sector> list = new ArrayList<>();
        nbrExternal_sectorSelected = 0;
        isExternalSelected.clear();
        int index = 0;
	    // Running address of the next sector; an int holds addresses above 0x7FFFFFFF as negative
	    // values, and %X prints the two's-complement bits, so the display is unaffected.
	    int address = ExternalWindowController.external_loader_info_List.get(iSelectedIdx).deviceStartAddress;
        for (int i = 0; i < external_loader_info.sectorsTypeNbr; i++) {
            // Caps the rows per type at MAX_SECTOR_NBR and logs when some are left out; the
            // addresses of the next type still follow on only from the rows that were built.
            int sectorNbr = Math.min(device_sectors[i].sectorNum, MAX_SECTOR_NBR);
            if (sectorNbr < device_sectors[i].sectorNum) {
                mainController.addLogMessage("External loader sector number is too big, displaying only the first " + MAX_SECTOR_NBR + " sectors");
            }
            for (int j = 0; j < sectorNbr; j++) {

                String idx = null;

                idx = Integer.toString(index);
                // Unpadded hex, unlike the internal table, e.g. 0x90000000 or 0x90010000.
                String addr = "0x".concat(String.format("%X", address));

                String size = null;
                size = Integer.toString(device_sectors[i].sectorSize);
                if (((device_sectors[i].sectorSize) >= 1024) && ((device_sectors[i].sectorSize) % 1024) == 0) {
                    size = Integer.toString(device_sectors[i].sectorSize / 1024).concat("K");
                }
                if (((device_sectors[i].sectorSize) >= 1024 * 1024) && ((device_sectors[i].sectorSize) % (1024 * 1024)) == 0) {
                    size = Integer.toString((device_sectors[i].sectorSize / (1024 * 1024))).concat("M");
                }
                // index numbers rows across all types, so the second type continues the count of
                // the first.
                Sector sector = new Sector(false, idx, index, addr, size);
                index += 1;
                // e.g. a start of 0x90000000 with 64K sectors gives rows at 0x90000000,
                // 0x90010000, 0x90020000 and so on.
                address += device_sectors[i].sectorSize;
                list.add(sector);
            }
        }

        ObservableList<Sector> data = FXCollections.observableArrayList(list);

        selectCol2.setStyle("-fx-alignment: CENTER;");
        selectCol2.setMinWidth(50);
        // Same per-row checkbox scheme as the internal table, and external erase is enabled only
        // while at least one row is ticked.
        selectCol2.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<Sector, CheckBox>, ObservableValue<CheckBox>>() {
                    @Override
                    public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<Sector, CheckBox> cellData) {
                        Sector user = cellData.getValue();
                        CheckBox checkBox = new CheckBox();
                        checkBox.selectedProperty().setValue(user.getSelect());
                        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                            public void changed(ObservableValue<? extends Boolean> ov,
                                                Boolean old_val, Boolean new_val) {
                                user.setSelect(new_val);
                                // Each tick adds the sector and each untick removes it, with no
                                // duplicate check, unlike the internal table.
                                if (new_val) {
                                    isExternalSelected.add(user);
                                    nbrExternal_sectorSelected++;
                                }
                                if (!new_val) {
                                    isExternalSelected.remove(user);
                                    nbrExternal_sectorSelected--;
                                }
                                eraseButton2.setDisable(isExternalSelected.isEmpty());
                            }
                        });
                        return new SimpleObjectProperty<CheckBox>(checkBox);
                    }
                });
        indexCol2.setStyle("-fx-alignment: CENTER;");
        indexCol2.setMinWidth(50);

        addressCol2.setStyle("-fx-alignment: CENTER;");
        addressCol2.setMinWidth(50);
        sizeCol2.setStyle("-fx-alignment: CENTER;");
        sizeCol2.setMinWidth(50);

        // Replacing the items here also decides whether external mass erase is available.
        externalSectors.setItems(data);
        massEraseButton2.setDisable(externalSectors.getItems().isEmpty());

        // Needs a live connection; it then snapshots the selected indexes and takes the loader
        // file path at iSelectedIdx as the flash name passed to SectorErase.
        eraseButton2.setOnAction(event -> {

            int isConnected = programmer.checkDeviceConnection();
            if (isConnected != 1) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Device is disconnected, " +
                        "please connect to device before performing erase operation", ButtonType.OK);
                message.setHeaderText(null);
                message.initOwner(eraseButton2.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            external_sectors = new int[isExternalSelected.size()];
            for (int i = 0; i < isExternalSelected.size(); i++) {
                external_sectors[i] = isExternalSelected.get(i).getIdx();
            }
            // iSelectedIdx is the value captured when this handler was built, so the loader in use
            // is the one shown when the table was filled.
            for (int iIdx=0; iIdx<ExternalWindowController.external_loader_info_List.size(); iIdx++) {
                if (iSelectedIdx == iIdx){
                    external_flash_name = Programmer.byteArrayToString(ExternalWindowController.external_loader_info_List.get(iIdx).filePath);
                }
            }
            mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            final Thread sectorThread = new Thread() {
                public void run() {
                    Platform.runLater(() -> setDisableFunctionalComponents(true));
                    //external loader file path for external sectors
                    int eResult = programmer.SectorErase( external_sectors, nbrExternal_sectorSelected, external_flash_name);
                    // Reports 1 for success and 2 for failure, the same codes as the internal
                    // erase.
                    Platform.runLater(new Runnable() {
                        public void run() {
                            if (eResult == 0) {
                                mainController.setProgress(1);
                            } else {
                                mainController.setProgress(2);
                            }
                        }
                    });
                    Platform.runLater(() -> setDisableFunctionalComponents(false));
                }
            };
            sectorThread.setName("Sector erase");
            sectorThread.start();
        });
    }

    /**
     * Empties the external table and the start-address list, and disables the list and both
     * external erase buttons.
     */
    private void clearExternalSectors(){
        externalSectors.setItems(FXCollections.observableArrayList());
        startAddress.getItems().clear();
        startAddress.setDisable(true);
        eraseButton2.setDisable(true);
        massEraseButton2.setDisable(true);
        // Only a request to the JVM to collect the discarded rows; it gives no guarantee.
        System.gc();
    }

    private void makeDragNDrop() {

        // Drags that carry files are accepted for copy or move; other drags are ignored.
        ProgrammingPanel.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                if (db.hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });

        // Every dropped file is added to the recent-files combo and selected in turn, so the last
        // one dropped ends up selected; the drop succeeds whenever files were present.
        ProgrammingPanel.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        addToFileCombo(db.getFiles().get(i).getPath());
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }
                /* let the source know whether the files were successfully
                 * transferred and used */
                event.setDropCompleted(success);
            }

        });

    }

    //Set mass erase button and full chip erase checkbox disable
    public void setMassEraseButtonsDisable(boolean state) {
        // Mass erase, external mass erase and full chip erase are disabled or enabled together.
        massEraseButton.setDisable(state);
        massEraseButton2.setDisable(state);
        fullChipErase.setDisable(state);
    }

    /**
     * Empties the external table first, then rebuilds it for the new selection without rebuilding
     * the dropdown.
     */
    @FXML
    private void changeStartAddress(){
        //clear current sectors
        externalSectors.setItems(FXCollections.observableArrayList());
        System.gc();
        //update external loader sectors
        initExternalSectors( true);
    }

    /**
     * Replaces the recent files through the observable wrapper, so the listener from the latest
     * initialize rebuilds the combo and reselects filePath or the last entry.
     */
    public static void addFile(List<String> externalLoaderFiles){
        observableFilesList.setAll(externalLoaderFiles);
    }

    /**
     * Copies the pending settings into the fields and checkboxes; setSelected only changes the
     * checkbox state and does not fire its action handler, so the int flags keep their earlier
     * values.
     */
    public void setAutoModeConnection(){
        skip.setSelected(autoModeSettings.get("skipFlashErase").equals("true")?true:false);
        // downloadAddress is written as text, so it passes through the hex filter and is saved in
        // AddressField.
        addressField.setText(autoModeSettings.get("downloadAddress"));
        verifyProgramming.setSelected(autoModeSettings.get("verifyProgramming").equals("true")?true:false);
        checksumProgramming.setSelected(autoModeSettings.get("checksumProgramming").equals("true")?true:false);
        reset.setSelected(autoModeSettings.get("runAfterProg").equals("true")?true:false);
        fullChipErase.setSelected(autoModeSettings.get("fullChipErase").equals("true")?true:false);
        programmingOptionEnable.setSelected(autoModeSettings.get("downloadFile").equals("true")?true:false);
        obEnable.setSelected(autoModeSettings.get("obEnable").equals("true")?true:false);

        serialCheckbox.setSelected(autoModeSettings.get("serialNumber").equals("true")?true:false);
        // The serial fields are filled and enabled only when serial numbering is on.
        if (autoModeSettings.get("serialNumber").equals("true")){
            serialSizeTextField.setText(autoModeSettings.get("size"));
            serialSizeTextField.setDisable(false);
            serialAddressTextField.setText(autoModeSettings.get("serialNbrAddress"));
            serialAddressTextField.setDisable(false);
            serialInitialDataTextField.setText(autoModeSettings.get("initData"));
            serialInitialDataTextField.setDisable(false);
        }
        // Clearing the map stops a later initialize or importAutoModeSettings call from applying
        // the same settings again.
        autoModeSettings.clear();
    }



}
