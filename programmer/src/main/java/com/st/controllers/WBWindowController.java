/*
 * Runs a JavaFX panel that picks firmware and key files and sends coprocessor operations through
 * the Programmer singleton. Files come from a chooser, from drag-and-drop or from a short history
 * kept in static lists. Choosing a firmware file fills a suggested start address from device id,
 * flash size and file size, and labels the binary by checksum or by a trailing footer. Each of the
 * nine device-operation handlers disables the controls, shows indeterminate progress and runs one
 * Programmer call on a named worker thread, then posts back with Platform.runLater: progress 1.0
 * for a nonzero status, 2.0 for zero, then controls re-enabled by target kind. setMainController
 * and setConfigController must run before those handlers, which dereference both, while the static
 * lists, wbStartAddressField and wbSettings outlive an instance so initialize and updateUI can
 * restore them.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;

public class WBWindowController implements Initializable {
    /**
     * Editable combos whose items follow the static lists below; addToFileCombo adds and trims
     * each combo and its list together so their order stays the same.
     */
    @FXML private ComboBox<String> selectFirmFile;
    @FXML private ComboBox<String> selectAuthKeyFile;
    @FXML private ComboBox<String> selectUserKeyFile;

    /**
     * Offers Simple, Master and Encrypted, which writeUserKey maps to keyType 1, 2 and 3;
     * setWbSettings may also set it from stored settings.
     */
    @FXML public ComboBox<String> userKeyType;

    @FXML private Button browseFirmFile;
    @FXML private Button browseAuthKeyFile;
    @FXML private Button browseUserKeyFile;

    /**
     * Its text is rewritten by disableWbForBootloader.
     */
    @FXML private Tooltip firmwareUpgradeTooltip;
    @FXML private Button firmwareUpgrade;
    @FXML private Button firmwareDelete;
    @FXML private Button antiRollBack;
    @FXML private Button startFus;
    @FXML private Button startWSstack;
    @FXML private Button lockKey;
    @FXML private Button writeKey;
    @FXML private Button updateKey;
    @FXML private Button readState;
    /**
     * initialize stretches how long this tooltip stays visible, and disableWbForBootloader
     * rewrites its text.
     */
    @FXML private Tooltip readStateTooltip;


    /**
     * Read only by upgradeFirmware, which turns a checked box into 1 and an unchecked one into 0
     * for the firmwareUpgrade call; resetAll leaves StartStack checked and the other two
     * unchecked.
     */
    @FXML public CheckBox FirstInstall;
    @FXML public CheckBox Verify;
    @FXML public CheckBox StartStack;


    /**
     * A listener in initialize keeps only hex digits and x, and upgradeFirmware parses the text
     * with Long.decode, so 0x0807E000 is hex, a plain number is decimal, and a number with a
     * leading 0 but no x is read as octal, where a digit 8 or 9 makes it invalid.
     */
    @FXML public TextField startAddressField;
    /**
     * Shows the label chosen by binaryType, or -- when no known checksum or footer matches; the
     * old-stack warning compares it with exact strings such as STACK V1.10.0.
     */
    @FXML private TextField binTypeField;

    @FXML public TextField fusStateField;
    @FXML public TextField fusStatusField;
    @FXML public TextField fusVersionField;
    @FXML public TextField stackVersionField;
    @FXML public TextField fusOperatorVersionField;

    /**
     * Path history per file kind; being static, it lets a new controller instance refill its
     * combos in loadInputFiles.
     */
    public static ArrayList<String> filesList = new ArrayList<String>();
    public static ArrayList<String> authKeyFiles = new ArrayList<String>();
    public static ArrayList<String> userKeyFiles = new ArrayList<String>();
    /**
     * Mirrors startAddressField through a listener in initialize, so a later instance restores the
     * last typed or derived address.
     */
    public static String wbStartAddressField = "";

    /**
     * Shared programmer singleton; the handlers here make their device calls through it or through
     * a local reference fetched the same way.
     */
    private  Programmer prog = Programmer.getInstance();

    /**
     * Supplies device id, flash size and target kind and owns the connection monitor; set by
     * setConfigController and read without a null check everywhere except disableAll and
     * disableAllForBootloader.
     */
    private ConfigController configController;
    public MainWindowController mainController;

    /**
     * Firmware path last chosen by the chooser or the combo; binaryType takes the file size and
     * checksum from this path, not from the byte array it is given.
     */
    String filePath = "";
    /**
     * Arguments for the upgrade worker: upgradeFirmware resets them, fills them on the FX thread
     * and only then starts the thread that reads them; addressFwup left at -1 means no address was
     * entered.
     */
    String firmwareFilePathFwup = "";
    long addressFwup = -1;
    int firstInstallFwup = 0 ;
    int startStackFwup = 0 ;
    int verifyFwup = 0 ;

    /**
     * Copied from the combo selections on the FX thread before the key workers start, so the
     * workers never read the combos.
     */
    String authKeyFilePath = "";
    String userKeyfilePath = "";
    /**
     * 1, 2 or 3 from userKeyType; a selection that matches none of the three cases keeps the
     * previous value.
     */
    byte keyType = 1;

    @FXML
    public Hyperlink PatchWBHypLink;
    @FXML
    public Hyperlink GitHubWBLink;
    @FXML
    public Hyperlink ANHypLink;
    /**
     * Pending panel values keyed by startAddress, firstInstall, verifyDownload, StartStack,
     * userKeyType and the five FUS field names; setWbSettings applies them once and then empties
     * and nulls the map.
     */
    public static Map<String,String> wbSettings = null;


    /**
     * Order matters: the hex filter is attached before the stored address is restored so it
     * filters that value too, the mirror listener only after, and pending wbSettings last so they
     * win over the restored address.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Keeps the read-state tooltip on screen longer; see hackTooltipTiming.
        hackTooltipTiming(readStateTooltip);
        selectFirmFile.setEditable(true);
        loadInputFiles();

        startAddressField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The match rejects any x, but the replace keeps it: 0x0G becomes 0x0, while 0x08
                // fails the match yet stays as typed because the replace removes nothing.
                if (!newValue.matches("[0-9a-fA-F]*")) {
                    startAddressField.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
                }
            }
        });
       // Restored through the filter above; empty on the first instance.
       startAddressField.setText(wbStartAddressField);
        // Every later edit, including those made by binaryType, setWbSettings and resetAll, is
        // copied to the static field.
        startAddressField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                wbStartAddressField = startAddressField.getText();
            }
        });
       makeDragNDrop();

        selectAuthKeyFile.setEditable(true);
        selectUserKeyFile.setEditable(true);

        userKeyType.getItems().addAll("Simple","Master","Encrypted");
        userKeyType.getSelectionModel().select(0);

        // A fresh instance used only for openHyperLinkLinux; it is not the injected mainController
        // and its FXML fields are not injected.
        MainWindowController OpenLink =new MainWindowController();
        //Link to the WB patches page
        PatchWBHypLink.setTooltip(new Tooltip("Open ST.com to download WB patches"));
        // On any OS other than Linux and macOS the page opens through
        // MainWindowController.services; on those two it goes through openHyperLinkLinux, and the
        // two links below split the same way.
        PatchWBHypLink.setOnAction(event -> {
            if(!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
        {MainWindowController.services.showDocument("https://www.st.com/en/embedded-software/stm32cubewb.html");}
            else{OpenLink.openHyperLinkLinux("https://www.st.com/en/embedded-software/stm32cubewb.html");}
        });

        GitHubWBLink.setTooltip(new Tooltip("Open GitHub.com to download WB Binaries"));
        GitHubWBLink.setOnAction(event -> {
            if(!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
        {MainWindowController.services.showDocument("https://github.com/STMicroelectronics/STM32CubeWB/tree/master/Projects/STM32WB_Copro_Wireless_Binaries");}
            else{OpenLink.openHyperLinkLinux("https://github.com/STMicroelectronics/STM32CubeWB/tree/master/Projects/STM32WB_Copro_Wireless_Binaries");}

        });

        ANHypLink.setOnAction(event -> {
            if(!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC)
        {MainWindowController.services.showDocument("https://www.st.com/resource/en/application_note/DM00513965-.pdf"); }
            else{OpenLink.openHyperLinkLinux("https://www.st.com/resource/en/application_note/DM00513965-.pdf");}
        });
        // Runs last so pending settings override the address restored from wbStartAddressField.
        if ((wbSettings != null))
        { setWbSettings();}
    }

    /**
     * Appends every non-empty path from the three static lists to their combos and selects the
     * first; with an empty list the selection stays empty, which the write handlers report as an
     * empty file path. Items are added to whatever the combo already holds.
     */
    private void loadInputFiles() {
        for(String firmware : filesList){
            if(!firmware.isEmpty()){
                selectFirmFile.getItems().add(firmware);
            }
        }
        selectFirmFile.getSelectionModel().selectFirst();

        for(String authKeyFile : authKeyFiles){
            if(!authKeyFile.isEmpty()){
                selectAuthKeyFile.getItems().add(authKeyFile);
            }
        }
        selectAuthKeyFile.getSelectionModel().selectFirst();

        for(String userKeyFile : userKeyFiles){
            if(!userKeyFile.isEmpty()){
                selectUserKeyFile.getItems().add(userKeyFile);
            }
        }
        selectUserKeyFile.getSelectionModel().selectFirst();
    }

    void setMainController (MainWindowController controller){
        mainController=controller;
    }

    /**
     * Adds a path to the combo and its list unless the combo already holds it, then selects it
     * either way. With more than 10 items the oldest goes from both before the add, so at 11 items
     * a new path removes index 0 and the count stays 11. Index 0 is removed from each
     * independently, so list and combo must hold the same paths in the same order.
     */
    private void addToFileCombo(String filePath, ComboBox<String> combobox, ArrayList<String> fileList){
        if(!combobox.getItems().contains(filePath)){
            if (combobox.getItems().size() > 10 ){
                fileList.remove(0);
                combobox.getItems().remove(0);
            }
            fileList.add(filePath);
            combobox.getItems().add(filePath);
        }
        combobox.getSelectionModel().select(filePath);
    }

    /**
     * Fills startAddressField with a suggested address and binTypeField with a label. The address
     * depends on deviceId, flashSize and the size of the file at filePath; the label comes from
     * that file's checksum or from a footer found in data. An id other than 1172, 1173 or 1174, a
     * path that is not a .bin file for 1173 or 1174, or a 1173 flash size with no matching row
     * leaves the address at 0, shown as 0x00.
     */
    private void binaryType( byte[] data) throws IOException, NoSuchAlgorithmException {
        // Known checksums for binaries that the footer scan is not used on; a match picks a fixed
        // FUS label.
        String  checkHashValueFUS_1_2_from_0_5_3_directly ="baf65bf930860ed2d4607609b8ce80df" ;
        String  checkHashValueFUS_1_2 ="06dbb3c9a003796470cd339d58523827" ;
        String  checkHashValueFUS_1_1_1 ="fdecad6826b9d3f375c17ce39573f6ce" ;
        String checkHashValueFUS_0_5_3 = "baf65bf930860ed2d4607609b8ce80df" ; 

        long AddressToBeFilled = 0 ;
        String StackAddress = "";
        File file = new File(filePath);
        long fileSize = file.length(); // size in byte
        String bin_name= file.getName();
        long binSize4kAligned=0;

        // Rounds the file size up to 2048-byte units and subtracts it from TINYDORYSFSA: 5000
        // bytes gives ceil(5000/2048.0) = 3, 3 * 2048 = 6144 (0x1800), so 0x08046000 - 0x1800 =
        // 0x08044800. No file or extension check applies here, and a missing file has length 0,
        // which gives TINYDORYSFSA itself.
        if(configController.deviceStructure.deviceId == 1172) {
            long bin_2k_size_rounded = (long) Math.ceil(fileSize / 2048.0);
            long size_hexa = bin_2k_size_rounded * 2048;
            AddressToBeFilled = SfsaForDories.TINYDORYSFSA - size_hexa;
        }
        else if(configController.deviceStructure.deviceId == 1173) {
            // Each row holds a flashSize value, the address for a FUS image, the address for a
            // Safeboot image, and the constant a stack size is subtracted from.
            long[][] fixedAddresses = {
                    {1024, 135184384L, 135200768L, SfsaForDories.DORY1MSFSA},
                    {640, 134848512L, 134868992L, SfsaForDories.DORY640KSFSA},
                    {512, 134717440L, 134737920L, SfsaForDories.DORY512KSFSA},
                    {256, 134455296L, 134475776L, SfsaForDories.DORY256KSFSA}
            };
            if (file.isFile() && bin_name.endsWith(".bin")) {
                // Only the row whose first column equals flashSize is used; within it a name
                // containing _FUS_ wins over _Safeboot_, and any other .bin name is treated as a
                // stack.
                for (long[] row : fixedAddresses) {
                    if (bin_name.contains("_FUS_") && configController.deviceStructure.flashSize == row[0]) {
                        AddressToBeFilled = row[1];
                        break;
                    } else if (bin_name.contains("_Safeboot_") && configController.deviceStructure.flashSize == row[0]) {
                        AddressToBeFilled = row[2];
                        break;
                    } else if (configController.deviceStructure.flashSize == row[0]) {
                        long binSize = file.length();
                        long binSize4k = binSize / 4096;

                        // Rounds up to a multiple of 4096: with flashSize 1024 and a 100000-byte
                        // file, 100000 / 4096 = 24 remainder 1696, so 25 * 4096 = 102400 (0x19000)
                        // and the address is 0x080F4000 - 0x19000 = 0x080DB000.
                        binSize4kAligned = (binSize % 4096 == 0) ? binSize4k * 4096 : (binSize4k + 1) * 4096;
                        AddressToBeFilled = row[3] - binSize4kAligned;
                        break;
                    }
                }
            }
        }
        else if(configController.deviceStructure.deviceId == 1174) {
            if (file.isFile() && bin_name.endsWith(".bin") ) {
                if (bin_name.contains("_FUS_")) {
                    // A flashSize of 512 picks the first address; any other size picks the second,
                    // here and in the two branches below.
                    AddressToBeFilled = (configController.deviceStructure.flashSize == 512) ? 0x0807A000 : 0x0803A000;
                } else if (bin_name.contains("_Safeboot_")) {
                    AddressToBeFilled = (configController.deviceStructure.flashSize == 512) ? 0x0807E000: 0x0803E000;
                } else {
                    // Stack
                    long bin_4k_size_rounded = (long) Math.ceil(fileSize / 4096.0);
                    // Same 4096-byte round-up as for 1173: an 8192-byte stack gives 0x2000 and, at
                    // flashSize 512, 0x08080000 - 0x2000 = 0x0807E000.
                    long size_hexa = bin_4k_size_rounded * 4096;
                    AddressToBeFilled = (configController.deviceStructure.flashSize == 512) ? SfsaForDories.LITTLEDORY512KSFSA - size_hexa : SfsaForDories.LITTLEDORY256KSFSA - size_hexa;
                }
            }
        }
        
        // toHexString drops leading zeros and the 0x0 prefix puts one back, so 0x08044800 is
        // written as 0x0 plus 8044800; an address of 0 shows as 0x00.
        StackAddress =Long.toHexString(AddressToBeFilled).toUpperCase();
        startAddressField.setText( "0x0" + StackAddress  );

        // Computed from the file at filePath, not from data, so both must refer to the same file
        // for label and address to describe one binary.
        String checksum = Utility.computeChecksum(filePath);
        byte[] fusFooter = new byte[]{0x32, 0x27, (byte) 0x92, 0x21}; // FUS footer
        byte[] stackFooter = new byte[]{0x23, 0x37, 0x29, (byte) 0x91}; // Stack footer

        // The footer scan runs only when the checksum matches none of the four known values;
        // otherwise the else branch labels the file directly.
        if (!checksum.equals(checkHashValueFUS_1_2) && ! checksum.equals(checkHashValueFUS_1_2_from_0_5_3_directly) &&  ! checksum.equals(checkHashValueFUS_1_1_1) && ! checksum.equals(checkHashValueFUS_0_5_3)) {
            // Scans backwards and stops at the footer nearest the end. A footer is matched last
            // byte first: data[i] equals footer[0], data[i-1] footer[1] and so on, so in file
            // order it appears as footer[3], footer[2], footer[1], footer[0].
            for (int i = data.length - 1; i >= 3; i--) { // Start from the end of the file
                if (data[i] == fusFooter[0]  ) {
                    if (data[i - 1] == fusFooter[1] && data[i - 2] == fusFooter[2] && data[i - 3] == fusFooter[3]) {
                        // Version bytes sit just before the footer and are printed from the
                        // nearest outward as signed decimals: if the four bytes before the FUS
                        // footer are 0, 0, 2, 1 in file order, data[i-4] is 1 and the label is FUS
                        // V1.2.0.0.
                        binTypeField.setText("FUS V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6] + "." + data[i - 7]);
                        return;
                    }
                }
                else if (data[i] == stackFooter[0]) {
                    if (data[i - 1] == stackFooter[1] && data[i - 2] == stackFooter[2] && data[i - 3] == stackFooter[3]) {
                        // Stack labels use three bytes in the same order, so 0, 11, 1 before the
                        // footer gives STACK V1.11.0.
                        binTypeField.setText("STACK V" + data[i - 4] + "." + data[i - 5] + "." + data[i - 6]);
                        return;
                    }
                }
            }
        }
//Managing of some case without footer
        else
        {
            if(checksum.equals(checkHashValueFUS_1_2_from_0_5_3_directly )){
                binTypeField.setText("FUS V1.2.0");
                return;   }
            if (checksum.equals(checkHashValueFUS_1_2))
            { binTypeField.setText("FUS V1.2.0");
                return;}
            if (checksum.equals(checkHashValueFUS_1_1_1))
            { binTypeField.setText("FUS V1.1.1");
                return ;}
            if (checksum.equals(checkHashValueFUS_0_5_3))
            { binTypeField.setText("FUS V0.5.3");
                return;  }
        } // end of else no footer
        // Reached only when the scan finds no footer, since each known-checksum branch returns
        // before this.
        binTypeField.setText("--");
    }

    /**
     * Opens a chooser for .bin or .binary files starting in lastOpenFileDirWB, a directory kept
     * apart from the key-file one, records the choice in the firmware history, then reads the
     * whole file into memory for binaryType. Cancelling the chooser changes nothing. An
     * IOException from reading propagates to the caller; NoSuchAlgorithmException is only printed.
     */
    @FXML
    private void browseFirmFilePATH(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File to program");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary"));
        if(MainWindowController.lastOpenFileDirWB != null && MainWindowController.lastOpenFileDirWB.exists()){
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDirWB);
        }
        File file = fileChooser.showOpenDialog(browseFirmFile.getScene().getWindow());

        if (file != null) {
            addToFileCombo(file.getAbsolutePath(), selectFirmFile, filesList);
            MainWindowController.lastOpenFileDirWB = file.getParentFile();
            // Read back from the combo, which addToFileCombo has just set to this path.
            filePath = selectFirmFile.getSelectionModel().getSelectedItem();
            
            Path path = Paths.get(filePath);
            byte[] bytes = Files.readAllBytes(path);
            try {
                binaryType(bytes);
                //warn about install of binary Stack lower than V1.11.0
                String[] OldStack = { "STACK V1.10.0", "STACK V1.9.0", "STACK V1.8.0", "STACK V1.7.0","STACK V1.6.0","STACK V1.5.0","STACK V1.4.0","STACK V1.3.0","STACK V1.2.0","STACK V1.1.1","STACK V1.1.0","STACK V1.0.0" } ;
                if (configController.isStlinkTarget() || configController.isJlinkTarget())
                {
                    for (String stack : OldStack)
                    {
                        if( fusVersionField.getText().equals("v1.2.0.0") && binTypeField.getText().equals(stack))

                        {
                            Alert message = new Alert(Alert.AlertType.WARNING,
                                    "STM32CubeProgrammer (v2.7 or higher) allows to install only new Wireless Stacks (v1.11.0 or higher). \nTo install old ones, please Use v2.6.0.", new ButtonType[0]);
                            message.setHeaderText(null);
                            message.initOwner(binTypeField.getScene().getWindow());
                            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                            message.showAndWait();
                            return ;
                        }
                   }
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    @FXML
    private void browseAuthKeyFilePATH(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Authentication Key file to write");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Authentication Key files", "*.bin"));
        if(MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()){
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = fileChooser.showOpenDialog(browseAuthKeyFile.getScene().getWindow());

        if (file != null) {
            addToFileCombo(file.getAbsolutePath(), selectAuthKeyFile, authKeyFiles);
            MainWindowController.lastOpenFileDir = file.getParentFile();
        }
    }

    @FXML
    private void browseUserKeyFilePATH(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open User Key file to write");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("User Key files", "*.bin"));
        if(MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()){
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = fileChooser.showOpenDialog(browseUserKeyFile.getScene().getWindow());

        if (file != null) {
            addToFileCombo(file.getAbsolutePath(), selectUserKeyFile, userKeyFiles);
            MainWindowController.lastOpenFileDir = file.getParentFile();
        }
    }

    /**
     * Reads the FUS state and status on a worker, then on the FX thread fills the five FUS fields,
     * fetching version words from device memory with ReadMemory. State and Status are one-element
     * arrays passed to getRSSstate and read back through index 0. A zero status clears all five
     * fields and sets progress 2.0; a nonzero one sets 1.0 and fills them.
     */
    @FXML
    public void readFUSstate(ActionEvent event) {
        String State[] = new String[1] ;
        String Status[] = new String[1] ;
        PointerByReference data =new PointerByReference();


        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {
                int readStatus = 0;
                // The blocking call runs off the FX thread; the two arrays are effectively final
                // locals, so the runnables below can capture them.
                readStatus = prog.getRSSstate(State, Status);
               if(readStatus != 0)
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1.0);
                            fusStateField.setText(State[0]);
                            fusStatusField.setText(Status[0]);
                            // FUS_NOT_RUNNING, in any letter case, blanks the three version rows
                            // instead of reading memory.
                            if (Status[0].equalsIgnoreCase("FUS_NOT_RUNNING"))
                            {   fusVersionField.setText("");
                                stackVersionField.setText("");
                                fusOperatorVersionField.setText("");}
                            else
                            {   // First row

                                // Address chosen by deviceId and target kind; an id that matches
                                // none keeps 0.
                                int fusVersionAddress=0;
                                if (configController.deviceStructure.deviceId == 1174 ) { fusVersionAddress =0x20008030;}
                                if(configController.deviceStructure.deviceId == 1173) {
                                    if(configController.isStlinkTarget() || configController.isJlinkTarget())
                                    { fusVersionAddress =0x20010010; }
                                    else  {fusVersionAddress =0x20030030; }}

                                if(configController.deviceStructure.deviceId == 1172) {
                                    if(configController.isStlinkTarget() || configController.isJlinkTarget())
                                    { fusVersionAddress =0x20002F10; }
                                    else  { fusVersionAddress =0x20030030; }}

                                // Read FUS VERSION
                                if (prog.ReadMemory(fusVersionAddress , data, 4 )== 0 )
                                { byte verFus[]  = data.getValue().getByteArray(0,4);
                                    fusVersionField.setText("v"+Integer.toHexString(verFus[3])+"."+Integer.toHexString(verFus[2])+"."+Integer.toHexString(verFus[1])+"."+Integer.toHexString(verFus[0]));
                                }

                                // Second row
                                int stackVersionAddress=0;
                                if (configController.deviceStructure.deviceId == 1173) {
                                    if (configController.isStlinkTarget() || configController.isJlinkTarget())
                                    {
                                        stackVersionAddress =0x20010014; }
                                    else
                                    {
                                        stackVersionAddress =0x20030038; }
                                } else if (configController.deviceStructure.deviceId == 1172) {
                                    if (configController.isStlinkTarget() || configController.isJlinkTarget())

                                    {
                                        stackVersionAddress =0x20002F14;
                                    }
                                    else
                                    {
                                        stackVersionAddress =0x20030038;
                                    }
                                }
                                // Only ids 1172 and 1173 have a stack address; 1174 and any other
                                // id show a dash placeholder.
                                if (configController.deviceStructure.deviceId == 1173 || configController.deviceStructure.deviceId == 1172 ) {
                                    if (prog.ReadMemory(stackVersionAddress, data, 4) == 0) {
                                        byte verStack[] = data.getValue().getByteArray(0, 4);
                                        // Same reversed order, but the second part prints as a
                                        // signed decimal: bytes 0, 0, 11, 1 give v1.11.0.0.
                                        stackVersionField.setText("v" + Integer.toHexString(verStack[3]) + "." + verStack[2] + "." + Integer.toHexString(verStack[1]) + "." + Integer.toHexString(verStack[0]));
                                    }
                                }
                                else { stackVersionField.setText ("  ------"); }

                                // Third row
                                int fusOperatorVersionAddress=0;
                                // The operator row is read only over an isStlinkTarget or
                                // isJlinkTarget connection and only for ids 1172 and 1173.
                                if (!configController.isStlinkTarget() && !configController.isJlinkTarget())
                                { fusOperatorVersionField.setText ("  ------"); }
                                else
                                { if ((configController.deviceStructure.deviceId == 1172)||(configController.deviceStructure.deviceId == 1173) )
                                {

                                    fusOperatorVersionAddress =0x08001FFC;
                                    if (prog.ReadMemory(fusOperatorVersionAddress , data, 4 )== 0 )
                                    {  byte verFusOpe[]  = data.getValue().getByteArray(0,2);
                                        // Four bytes are requested but two used: the second byte
                                        // in hex is the first part, and the first byte is split
                                        // into high and low nibbles, so bytes 0x23, 0x01 give
                                        // v1.2.3.
                                        fusOperatorVersionField.setText("v"+Integer.toHexString(verFusOpe[1])+"."+Integer.toHexString(verFusOpe[0]/16)+"."+Integer.toHexString(verFusOpe[0]%16));
                                    }
                                }
                                    else { fusOperatorVersionField.setText("  ------");}
                                }
                            } // end of test on fusStatus


                        }
                    });

                } //end of if(readStatus != 0)
                else
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2.0);
                            fusStateField.clear() ;
                            fusStatusField.clear();
                            fusVersionField.clear();
                            stackVersionField.clear();
                            fusOperatorVersionField.clear();

                        }
                    });
                }

                // Posted after the result runnable, and Platform.runLater runs runnables in
                // posting order, so controls return only after the fields are set. Over an
                // isStlinkTarget or isJlinkTarget connection the controls are re-enabled, user-key
                // controls set by device, and the connection monitor that disableAll(true) stopped
                // is started again; otherwise disableAllForBootloader(false) leaves
                // firmwareDelete, antiRollBack and startFus disabled.
                Platform.runLater(() -> {
                    //enable all buttons
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {NotdisableWbForStlink(); disableUserKey(); configController.startConnectionMonitor();} // disable User key if Victim = dory
                    else if ((configController.isStlinkTarget() || configController.isJlinkTarget()))        {disableAll(false);}
                    else    { disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory
                });
            }
        };

        //Graph
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        one.setName("Read State");
        one.start();

    }

    /**
     * Returns the middle of the file name for analytics: empty when the path is empty or contains
     * FUS anywhere, directory names included, and empty for names of 17 characters or fewer.
     * Otherwise the first 10 and last 7 characters are cut, so 0123456789Name_fw.bin (21
     * characters) yields Name.
     */
    private String getStackName(String sFirmwareFilePath){
        if (sFirmwareFilePath.isEmpty() || sFirmwareFilePath.contains("FUS")){
            return "";
        }
        File file = new File(sFirmwareFilePath);
        String sStackName = file.getName();
        if(sStackName.length() > 17){
            sStackName = sStackName.substring(10,sStackName.length() - 7);// strip the fixed prefix and suffix of the file name
            return sStackName;
        }
        return "";
    }

    /**
     * Checks the selection and start address on the FX thread, then runs prog.firmwareUpgrade on a
     * worker with the path, address and three 0/1 flags. Either validation failure shows an error
     * dialog and returns before any control is disabled.
     */
    @FXML
    private void upgradeFirmware(ActionEvent event) {
        // Reset first so values from an earlier run never reach the worker when validation stops
        // this one.
        firmwareFilePathFwup = "";
        addressFwup = -1;
        firstInstallFwup = 0 ;
        startStackFwup = 0 ;
        verifyFwup = 0 ;

        mainController.setProgress(0);
        if(selectFirmFile.getSelectionModel().isEmpty()){
            Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", new ButtonType[0]);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.initOwner(firmwareUpgrade.getScene().getWindow());
            message.showAndWait();
            return;
        }
        firmwareFilePathFwup = selectFirmFile.getSelectionModel().getSelectedItem();
        // An empty field keeps addressFwup at -1, which the check below reports; text Long.decode
        // rejects, such as 0x alone, shows Invalid address.
        if(!startAddressField.getText().isEmpty()){
            try{
                addressFwup = Long.decode(startAddressField.getText());
            }catch(NumberFormatException e){
                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address", new ButtonType[0]);
                message.setHeaderText(null);
                message.initOwner(firmwareUpgrade.getScene().getWindow());
                message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                message.showAndWait();
                return;
            }
        }
            if (FirstInstall.isSelected()){ firstInstallFwup = 1;}
            if (Verify.isSelected()) { verifyFwup = 1;  }
            if (StartStack.isSelected()) { startStackFwup = 1;}

        if(addressFwup == -1){
            Alert message = new Alert(Alert.AlertType.ERROR, "Empty start address field, please enter the start address", new ButtonType[0]);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.initOwner(firmwareUpgrade.getScene().getWindow());
            message.showAndWait();
            return;
        }

        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {
                int upgradeStatus = 0;
                // The long address is narrowed to int: values up to 0x7FFFFFFF pass unchanged,
                // larger ones turn negative.
                upgradeStatus = prog.firmwareUpgrade( new WString(firmwareFilePathFwup) , (int) addressFwup, firstInstallFwup, startStackFwup, verifyFwup);
                if(upgradeStatus != 0)
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1.0);
                        }
                    });
                }
                else{
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2.0);
                        }
                    });
                }
                // Same re-enable rule as in readFUSstate; the FUS fields are then cleared, so a
                // new readFUSstate is needed to show them again.
                Platform.runLater(() -> {
                    //enable all buttons
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {NotdisableWbForStlink(); disableUserKey(); configController.startConnectionMonitor();} // disable User key if Victim = dory
                    else if ((configController.isStlinkTarget() || configController.isJlinkTarget()))        {disableAll(false);}
                    else    { disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory
                    // clear FUS information
                    fusStateField.clear() ;
                    fusStatusField.clear();
                    fusVersionField.clear();
                    stackVersionField.clear();
                    fusOperatorVersionField.clear();
                });

            }
        };
        // Worked out on the FX thread before the worker starts; FUS images and short names send
        // true instead of a stack name.
        String sStackName = getStackName(firmwareFilePathFwup);
        // Graph
        if (sStackName.isEmpty()) {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        } else {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", sStackName, false);
        }

        one.setName("Firmware upgrade");
        one.start();
    }

    /**
     * Runs prog.firmwareDelete on a worker with no confirmation and no file or address input, then
     * re-enables controls and clears the FUS fields as upgradeFirmware does.
     */
    @FXML
    private void deleteFirmware(ActionEvent event) {
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {
                int deleteStatus = 0;
                deleteStatus = prog.firmwareDelete();
                if (deleteStatus != 0)
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run()
                        {
                            mainController.setProgress(1.0);
                        }
                    });
                }

                else{
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2.0);
                        }
                    });
                }
                Platform.runLater(() -> {
                    //enable all buttons
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {NotdisableWbForStlink(); disableUserKey(); configController.startConnectionMonitor();} // disable User key if Victim = dory
                    else if ((configController.isStlinkTarget() || configController.isJlinkTarget()))        {disableAll(false);}
                    else    { disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory
                    // clear FUS information
                    fusStateField.clear() ;
                    fusStatusField.clear();
                    fusVersionField.clear();
                    stackVersionField.clear();
                    fusOperatorVersionField.clear();
                });

            }
        };

        // Graph
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);

        one.setName("Firmware delete");
        one.start();
    }




    /**
     * Shows a confirmation with renamed buttons, then runs prog.antiRollBack on a worker. Only a
     * CANCEL result returns; any other result goes on. The body runs only while
     * antiRollBack.isPressed() is false.
     */
    @FXML
    private void enableAntiRollBack(ActionEvent event) {
        if (!antiRollBack.isPressed()) {
            Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, "If Anti-Rollback needs to be activated, please make sure to activate it with FUS version >= V1.2.0 and after successfully installing a wireless stack (without deleting it). Otherwise, further wireless stack installation will be blocked", new ButtonType[0]);
            alert1.setHeaderText(null);
            alert1.initOwner(this.antiRollBack.getScene().getWindow());
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
            ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Anti-Rollback");
            Optional<ButtonType> result1 = alert1.showAndWait();
            if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
                return;
            }

            this.mainController.setProgress(0.0D);
            this.mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

            // WBWindowController.this is this same instance; inside the thread and runnables below
            // it names the outer controller rather than the anonymous class.
            WBWindowController.this.disableAll(true);
            Thread one = new Thread() {
                public void run() {
                    int antiRollBackStatus = 0;
                    antiRollBackStatus = WBWindowController.this.prog.antiRollBack();
                    if (antiRollBackStatus != 0) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                WBWindowController.this.mainController.setProgress(1.0D);
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                WBWindowController.this.mainController.setProgress(2.0D);
                            }
                        });
                    }


                    Platform.runLater(() -> {
                        if (WBWindowController.this.configController.isStlinkTarget() || WBWindowController.this.configController.isJlinkTarget()) {
                            WBWindowController.this.NotdisableWbForStlink();
                            WBWindowController.this.disableUserKey();
                            WBWindowController.this.configController.startConnectionMonitor();
                        } else if(WBWindowController.this.configController.isStlinkTarget() || WBWindowController.this.configController.isJlinkTarget()) {
                            WBWindowController.this.disableAll(false);
                        }
                        else {
                            WBWindowController.this.disableAllForBootloader(false);
                            WBWindowController.this.disableUserKey();
                        }

                        WBWindowController.this.fusStateField.clear();
                        WBWindowController.this.fusStatusField.clear();
                        WBWindowController.this.fusVersionField.clear();
                        WBWindowController.this.stackVersionField.clear();
                        WBWindowController.this.fusOperatorVersionField.clear();
                    });
                }
            };

            // Graph
            AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);

            one.setName("Anti Roll-Back");
            one.start();
        }

    }

    /**
     * Runs prog.startFus on a worker with no input or confirmation; afterwards the FUS fields are
     * cleared, so a new readFUSstate is needed to show current values.
     */
    @FXML
    private void enableStartFus(ActionEvent event) {
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {
                int startFusStatus = 0;
                startFusStatus = prog.startFus();
              if(startFusStatus != 0)
               {
                   Platform.runLater(new Runnable() {
                       @Override
                       public void run() {
                           mainController.setProgress(1.0);
                       }
                   });
               }
              else
               {
                   Platform.runLater(new Runnable() {
                       @Override
                       public void run() {
                           mainController.setProgress(2.0);
                       }
                   });
               }

                Platform.runLater(() -> {
                    //enable all buttons
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {NotdisableWbForStlink(); disableUserKey(); configController.startConnectionMonitor();} // disable User key if Victim = dory
                    else if ((configController.isStlinkTarget() || configController.isJlinkTarget()))        {disableAll(false);}
                    else    { disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory
                    // clear FUS information
                    fusStateField.clear() ;
                    fusStatusField.clear();
                    fusVersionField.clear();
                    stackVersionField.clear();
                    fusOperatorVersionField.clear();
                });

            }
        };

        //Graph
        AnalyticsManager.sendGuiRequest("CubePRG_PF_StackInstall", "true", false);
        one.setName("Fus Start");
        one.start();
    }

    /**
     * Runs prog.startWirelessStack on a worker in the same way as enableStartFus, with no
     * analytics request.
     */
    @FXML
    private void startWirelessStack(ActionEvent event) {
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {

                int startStackStatus = 0;
                startStackStatus = prog.startWirelessStack();
                if(startStackStatus != 0)
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1.0);
                        }
                    });
                }
                else
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2.0);
                        }
                    });
                }
                Platform.runLater(() -> {
                    //enable all buttons
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()) {NotdisableWbForStlink(); disableUserKey(); configController.startConnectionMonitor();} // disable User key if Victim = dory
                    else if ((configController.isStlinkTarget() || configController.isJlinkTarget()))        {disableAll(false);}
                    else    { disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory

                    // clear FUS information
                    fusStateField.clear() ;
                    fusStatusField.clear();
                    fusVersionField.clear();
                    stackVersionField.clear();
                    fusOperatorVersionField.clear();
                });
            }
        };

        one.setName("Start Wireless Stack");
        one.start();
    }

    /**
     * Sends the selected authentication-key path to programmer.updateAuthKey on a worker. An empty
     * selection shows an error and returns before anything is disabled. The FUS fields are left as
     * they are.
     */
    @FXML
    private void updateAuthKey(ActionEvent event) {
        Programmer programmer = Programmer.getInstance();
        if(selectAuthKeyFile.getSelectionModel().isEmpty()){
            Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", new ButtonType[0]);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.initOwner(updateKey.getScene().getWindow());
            message.showAndWait();
            return;
        }
        // Copied on the FX thread so the worker never reads the combo.
        authKeyFilePath = new String(selectAuthKeyFile.getSelectionModel().getSelectedItem());

        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread() {
            public void run() {
                int updateKeyStatus = 0;
                updateKeyStatus = programmer.updateAuthKey(new WString(authKeyFilePath));
                if(updateKeyStatus != 0)
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(1.0);
                        }
                    });
                }
                else{
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2.0);
                        }
                    });
                }
                // Over an isStlinkTarget or isJlinkTarget connection disableAll(false) enables
                // every control and restarts the connection monitor itself, then disableUserKey
                // turns the user-key controls off again for deviceId 1172.
                Platform.runLater(() -> {
                    if (configController.isStlinkTarget() || configController.isJlinkTarget())
                    {disableAll(false);disableUserKey();} //disable User key if Victim = dory
                    else
                    { disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory
                });
            }
        };
        one.setName("Update Authentication Key");
        one.start();
    }

    /**
     * Asks for confirmation because the lock cannot be undone, and runs prog.authKeyLock only on
     * an explicit OK; CANCEL or a dialog closed without a result does nothing.
     */
    @FXML
    private void lockAuthKey(ActionEvent event)
    {
        if (!lockKey.isPressed())
       {Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION, "Locking the Authentication Key is irreversible. You won't be able to change this key in the future.\nAre you sure you want to proceed ?", new ButtonType[0]);
        alert1.setHeaderText(null);
        alert1.initOwner(lockKey.getScene().getWindow());
        ((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
        ((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Lock AuthKey");

        Optional<ButtonType> result1 = alert1.showAndWait();
        if (result1.isPresent() && result1.get() == ButtonType.CANCEL)
         { return; }
        if (result1.isPresent() && result1.get() == ButtonType.OK)
        {mainController.setProgress(0);
         mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
         disableAll(true);
         Thread one = new Thread()
            {
                 public void run()
                {
                    int lockKeyStatus = 0;
                    lockKeyStatus = prog.authKeyLock();
                    if(lockKeyStatus != 0)
                    {
                      Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mainController.setProgress(1.0);
                            }
                        });
                    }
                    else
                    {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run()
                            {
                               mainController.setProgress(2.0);
                            }
                        });
                    }
                    Platform.runLater(() -> {
                        if (configController.isStlinkTarget() || configController.isJlinkTarget())
                        {disableAll(false);disableUserKey();} //disable User key if Victim = dory
                        else
                         {  disableAllForBootloader(false);disableUserKey();} //disable User key if Victim = dory
                    });
                }
            };
            one.setName("Lock Authentication Key");
            one.start();
        }
        } // end of button is not pressed
    }

    /**
     * Writes the selected user-key file with the type chosen in userKeyType. The path and keyType
     * are both set on the FX thread before the worker starts, and an empty selection shows an
     * error and returns first.
     */
    @FXML
    private void writeUserKey(ActionEvent event) {
        Programmer programmer = Programmer.getInstance();
        if(selectUserKeyFile.getSelectionModel().isEmpty()) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Empty file path, please select the file to be loaded", new ButtonType[0]);
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.initOwner(writeKey.getScene().getWindow());
            message.showAndWait();
            return;
        }
        userKeyfilePath = new String(selectUserKeyFile.getSelectionModel().getSelectedItem());
        String userType =userKeyType.getSelectionModel().getSelectedItem();
        switch (userType){
            case "Simple": {
                keyType = 1 ;
                break ;
            }
            case "Master": {
                keyType = 2 ;
                break ;
            }
            case "Encrypted": {
                keyType = 3 ;
                break ;
            }
        }

        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        disableAll(true);
        Thread one = new Thread()
        {
            public void run() {
                int writeKeyStatus = 0;
                writeKeyStatus = programmer.writeUserKey(new WString(userKeyfilePath), keyType);
               if(writeKeyStatus != 0)
                {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run()
                        {
                            mainController.setProgress(1.0);
                        }
                    });
                }
                else{
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            mainController.setProgress(2.0);
                        }
                    });
                }

                Platform.runLater(() -> {
                    if (configController.isStlinkTarget() || configController.isJlinkTarget()  )
                    {disableAll(false);}
                    else
                    {   disableAllForBootloader(false);}
                });
            }
        };
        one.setName("Write user key");
        one.start();
    }


    /**
     * Returns the panel to defaults: combos emptied while the static lists keep their paths for
     * loadInputFiles, FirstInstall and Verify unchecked, StartStack checked, and all read-outs
     * blank. Clearing startAddressField also empties wbStartAddressField through the mirror
     * listener.
     */
    public void resetAll(){
        selectFirmFile.getItems().clear();
        selectAuthKeyFile.getItems().clear();
        selectUserKeyFile.getItems().clear();

        FirstInstall.setSelected(false);
        Verify.setSelected(false);
        StartStack.setSelected(true);
        startAddressField.clear();

        binTypeField.setText("--");

        fusStateField.clear();
        fusStatusField.clear();
        fusVersionField.clear();
        stackVersionField.clear();
        fusOperatorVersionField.clear();

        userKeyType.getSelectionModel().select(0);
    }

    /**
     * Sets the disabled state of every input and action button at once; binTypeField and the FUS
     * read-outs are left alone. With a config controller set, disabling stops its connection
     * monitor and enabling starts it, so each operation pauses the monitor from its
     * disableAll(true) until its completion code re-enables.
     */
    public void disableAll(boolean val){
        selectFirmFile.setDisable(val);
        selectAuthKeyFile.setDisable(val);
        selectUserKeyFile.setDisable(val);

        FirstInstall.setDisable(val);
        Verify.setDisable(val);
        StartStack.setDisable(val);
        startAddressField.setDisable(val);

        browseFirmFile.setDisable(val);
        browseAuthKeyFile.setDisable(val);
        browseUserKeyFile.setDisable(val);

        //  buttons
        firmwareUpgrade.setDisable(val);
        firmwareDelete.setDisable(val);
        antiRollBack.setDisable(val);
        startFus.setDisable(val);
        startWSstack.setDisable(val);
        lockKey.setDisable(val);
        writeKey.setDisable(val);
        updateKey.setDisable(val);
        readState.setDisable(val);

        userKeyType.setDisable(val);

        // Skipped until setConfigController has run.
        if (configController != null){
            if(val){
                configController.stopConnectionMonitor();
            }else{
                configController.startConnectionMonitor();
            }
        }

    }

    /**
     * Same as disableAll except that firmwareDelete, antiRollBack and startFus keep their state,
     * so after disableAll(true) they stay disabled when this is called with false.
     */
    public void disableAllForBootloader(boolean val){
        selectFirmFile.setDisable(val);
        selectAuthKeyFile.setDisable(val);
        selectUserKeyFile.setDisable(val);

        FirstInstall.setDisable(val);
        Verify.setDisable(val);
        StartStack.setDisable(val);
        startAddressField.setDisable(val);

        browseFirmFile.setDisable(val);
        browseAuthKeyFile.setDisable(val);
        browseUserKeyFile.setDisable(val);

        //  buttons (delete, anti-rollback and start FUS are left unchanged)
        firmwareUpgrade.setDisable(val);
        startWSstack.setDisable(val);
        lockKey.setDisable(val);
        writeKey.setDisable(val);
        updateKey.setDisable(val);
        readState.setDisable(val);

        userKeyType.setDisable(val);

        if (configController != null){
            if(val){
                configController.stopConnectionMonitor();
            }else{
                configController.startConnectionMonitor();
            }
        }

    }

    /**
     * Must be called before the handlers and disableUserKey run, since they read deviceStructure
     * and target kind from it.
     */
    public void setConfigController(ConfigController controller){
        configController = controller;
    }
    /**
     * Combo-action counterpart of browseFirmFilePATH: stores the selected path in filePath, loads
     * the file, runs binaryType and shows the same old-stack warning at most once. A typed path
     * that cannot be read makes Files.readAllBytes throw IOException to the caller after filePath
     * has changed, leaving the previous label and address.
     */
    public void updateFirmFileInfo(ActionEvent actionEvent) throws IOException {//update the binary type from combo button
        filePath = new String(selectFirmFile.getSelectionModel().getSelectedItem());
        Path path = Paths.get(filePath);
        byte[] bytes = Files.readAllBytes(path);

        try {
            binaryType( bytes);
            //warn about install of binary Stack lower than V1.11.0
            String[] OldStack = { "STACK V1.10.0", "STACK V1.9.0", "STACK V1.8.0", "STACK V1.7.0","STACK V1.6.0","STACK V1.5.0","STACK V1.4.0","STACK V1.3.0","STACK V1.2.0","STACK V1.1.1","STACK V1.1.0","STACK V1.0.0" } ;
            if (configController.isStlinkTarget() || configController.isJlinkTarget())
               {for (int i=0; i<OldStack.length; i++)
               {
                   if( fusVersionField.getText().equals("v1.2.0.0") && binTypeField.getText().equals(OldStack[i]))

                 { Alert message = new Alert(Alert.AlertType.WARNING,
                            "STM32CubeProgrammer (v2.7 or higher) allows to install only new Wireless Stacks (v1.11.0 or higher). \nTo install old ones, please Use v2.6.0.", new ButtonType[0]);
                    message.setHeaderText(null);
                    message.initOwner(binTypeField.getScene().getWindow());
                     message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    message.showAndWait();
                     break ;}
               }//end of for loop

            } // end of if stlink or jlink
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }


    /**
     * Only disables StartStack; NotdisableWbForStlink never re-enables it, so it stays as left
     * here or by disableAll.
     */
    public void disableWbForStlink()
    {
        StartStack.setDisable(true);
    }

    /**
     * Enables the read-state button and both key sections, leaving the firmware controls as they
     * are.
     */
    public void enableWbForBootloader()
    {
        readState.setDisable(false);
        lockKey.setDisable(false);
        writeKey.setDisable(false);
        updateKey.setDisable(false);
        browseAuthKeyFile.setDisable(false);
        browseUserKeyFile.setDisable(false);
        userKeyType.setDisable(false);
        selectAuthKeyFile.setDisable(false);
        selectUserKeyFile.setDisable(false);

    }

    /**
     * Disables antiRollBack and startFus and rewrites two tooltips; disableAllForBootloader(false)
     * does not touch these buttons, so they stay off.
     */
    public void disableWbForBootloader() {
        antiRollBack.setDisable(true);
        startFus.setDisable(true);
        firmwareUpgradeTooltip.setText("Upgrade Stack or FUS");
        readStateTooltip.setText("Return FUS information");
    }

    /**
     * Enables every input and button except StartStack, without touching the connection monitor,
     * so callers start the monitor themselves and call disableUserKey afterwards for the
     * per-device user-key state.
     */
    public void NotdisableWbForStlink()
    {
        lockKey.setDisable(false);
        writeKey.setDisable(false);
        updateKey.setDisable(false);
        browseAuthKeyFile.setDisable(false);
        browseUserKeyFile.setDisable(false);
        userKeyType.setDisable(false);
        selectAuthKeyFile.setDisable(false);
        selectUserKeyFile.setDisable(false);
        startWSstack.setDisable(false);
        readState.setDisable(false);
        firmwareDelete.setDisable(false);
        antiRollBack.setDisable(false);
        startFus.setDisable(false);
        selectFirmFile.setDisable(false);
        startAddressField.setDisable(false);
        FirstInstall.setDisable(false);
        Verify.setDisable(false);
        firmwareUpgrade.setDisable(false);
        browseFirmFile.setDisable(false);
    }

    /**
     * For deviceId 1172 disables the user-key browse button, write button and type selector; for
     * any other id enables them. selectUserKeyFile is never changed here, and configController
     * must already be set.
     */
    public void disableUserKey()
    {
        if (configController.deviceStructure.deviceId == 1172)
        { browseUserKeyFile.setDisable(true);
          writeKey.setDisable(true);
          userKeyType.setDisable(true);}
        else
        {browseUserKeyFile.setDisable(false);
            writeKey.setDisable(false);
            userKeyType.setDisable(false);}
    }

    /**
     * Gives the three combos the same drag-and-drop handling: a drag carrying files is accepted as
     * copy or move, and a drop passes each path through addToFileCombo with that combo's static
     * list, so duplicates are skipped and the last dropped file ends selected. No extension filter
     * applies, unlike the choosers, and each path is also printed to standard output.
     */
    private void makeDragNDrop() {
        selectFirmFile.setOnDragOver(new EventHandler <DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
        selectFirmFile.setOnDragDropped(new EventHandler <DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();

                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        addToFileCombo(db.getFiles().get(i).getPath(), selectFirmFile, filesList);
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }

                // Reports success whenever the dragboard held files, even if every path was
                // already listed.
                event.setDropCompleted(success);
            }
        });

        selectAuthKeyFile.setOnDragOver(new EventHandler <DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
        selectAuthKeyFile.setOnDragDropped(new EventHandler <DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();

                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        addToFileCombo(db.getFiles().get(i).getPath(), selectAuthKeyFile, authKeyFiles);
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }

                event.setDropCompleted(success);
            }
        });

        selectUserKeyFile.setOnDragOver(new EventHandler <DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getDragboard().hasFiles()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
        });
        selectUserKeyFile.setOnDragDropped(new EventHandler <DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();

                boolean success = false;
                if (db.hasFiles()) {
                    for (int i = 0; i < db.getFiles().size(); i++) {
                        addToFileCombo(db.getFiles().get(i).getPath(), selectUserKeyFile, userKeyFiles);
                        System.out.println(db.getFiles().get(i).getPath());
                    }
                    success = true;
                }

                event.setDropCompleted(success);
            }
        });
    }
    /**
     * Uses reflection to reach the behaviour object in Tooltip's private BEHAVIOR field and
     * replaces the key frames of its hideTimer with one 10000 ms frame, so tooltips stay visible
     * about ten seconds. getDeclaredField looks only at the exact runtime class, so a Tooltip
     * subclass fails the lookup; that and any access or cast failure are caught and printed,
     * leaving the default timing.
     */
    public static void hackTooltipTiming(Tooltip tooltip) {

        try {

            // BEHAVIOR is a static field in JavaFX's Tooltip, so get ignores the instance passed
            // and the change reaches every tooltip sharing that behaviour.
            Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");

            fieldBehavior.setAccessible(true);

            Object objBehavior = fieldBehavior.get(tooltip);

            Field fieldTimer = objBehavior.getClass().getDeclaredField("hideTimer");

            fieldTimer.setAccessible(true);

            Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

            // Clearing before adding leaves exactly one key frame, making the timer 10000 ms long.
            objTimer.getKeyFrames().clear();

            objTimer.getKeyFrames().add(new KeyFrame(new Duration(10000)));
        }

        catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Constants binaryType derives start addresses from: for stack images the rounded binary size
     * is subtracted from them. They are public, static and not final, so a change made anywhere
     * alters later suggestions.
     */
    static class SfsaForDories {
        public static long DORY1MSFSA = 0x080F4000;
        public static long DORY640KSFSA = 0x080A0000;
        public static long DORY512KSFSA = 0x08080000;
        public static long DORY256KSFSA = 0x08040000;

        public static long TINYDORYSFSA = 0x08046000;
        public static long LITTLEDORY512KSFSA = 0x08080000 ; // same as dory 512
        public static long LITTLEDORY256KSFSA = 0x08040000; // same as dory 256
    }
    /**
     * Applies wbSettings once and then empties and nulls it, so a later call from updateUI or
     * initialize finds nothing to apply; clear also empties the map object held by whoever
     * assigned it. Check boxes are set only for the exact string true, so a missing key leaves
     * them unchecked, and setting startAddressField runs its hex filter and mirror listener like
     * any edit.
     */
    public void setWbSettings() {
        startAddressField.setText(wbSettings.get("startAddress"));
        FirstInstall.setSelected("true".equals(wbSettings.get("firstInstall")));
        Verify.setSelected("true".equals(wbSettings.get("verifyDownload")));
        StartStack.setSelected("true".equals(wbSettings.get("StartStack")));
        userKeyType.setValue(wbSettings.get("userKeyType"));

        fusStateField.setText(wbSettings.get("fusState"));
        fusStatusField.setText(wbSettings.get("fusStatus"));
        fusVersionField.setText(wbSettings.get("fusVersion"));
        stackVersionField.setText(wbSettings.get("stackVersion"));
        fusOperatorVersionField.setText(wbSettings.get("fusOperatorVersion"));

        wbSettings.clear();
        wbSettings = null;
        }
    /**
     * Appends the static list paths to the combos again and applies any pending wbSettings.
     */
    public void updateUI(){ //reload the input files and apply pending settings
        loadInputFiles();
        if ((wbSettings != null))
        { setWbSettings();}
    }

}
