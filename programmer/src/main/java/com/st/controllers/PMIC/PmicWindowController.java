/*
 * Controller for a JavaFX window that reads one nonvolatile PMIC partition from the connected
 * device through the Programmer API, shows it as a tree table and writes edited values back.
 * initializeWindow runs in a fixed order. It reads the 8-byte header to find the PMIC reference,
 * sizes the partition, loads that reference's JSON register description, builds one row per
 * register with child rows for its bit fields, then reads the full partition into
 * tabPmicDataByteArray. That array holds the header followed by one byte per register row, and the
 * table rows mirror its data bytes. Edits flow from cells into the row models, then into the
 * array, and are written; a file image can instead be loaded into the rows and written directly.
 * Saving writes either the raw data bytes or a text listing.
 */
package com.st.controllers.PMIC;

import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.models.PmicRegister;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * The columns, buttons and labels below are bound by FXML; everything this controller shows goes
 * into pmicPartitionTable, not into the TreeTableView it extends.
 */
public class PmicWindowController extends TreeTableView<PmicRegister> implements Initializable {
    @FXML
    private TreeTableView<PmicRegister> pmicPartitionTable= new TreeTableView<PmicRegister>();
    @FXML
    private TreeTableColumn<PmicRegister,String> nameCol;
    @FXML
    private TreeTableColumn<PmicRegister,String> addressCol;
    @FXML
    private TreeTableColumn<PmicRegister,String> valueCol;
    @FXML
    private TreeTableColumn<PmicRegister,String> decodeCol;

    @FXML
    private Label pVersion, pRefID, pNvmID, pAddress;

    @FXML
    private Button pFileBrowse;
    @FXML
    private Button pDownloadButton;
    @FXML
    private Button apply, read;
    @FXML
    private TextField pFileField;
    @FXML
    private Button savePartitionButton;
    @FXML
    private Button savePartitionTextButton;

    /**
     * Shared programmer instance used for every partition read and write, so calls here act on
     * whatever device it is currently connected to.
     */
    private Programmer prog = Programmer.getInstance();
    public MainWindowController mainController;
    private ConfigController configController;
    Alert message;
    /**
     * Holds the register description loaded by initializeWindow; field offsets, widths, access
     * types and value lists are looked up from it by register and field name, so row names must
     * match the JSON names.
     */
    PmicJsonParser pParser = new PmicJsonParser();
    /**
     * Receives the native buffer pointer from ReadPmicPartition; it is reused for every full read,
     * and each successful read copies PMIC_PARTITION_LENGTH bytes out of it into
     * tabPmicDataByteArray.
     */
    PointerByReference pmicPartitionData = new PointerByReference();
    /**
     * Full partition image: PMIC_HEADER_LENGTH header bytes (version, reference, NVM ID, I2C
     * address at indexes 0, 1, 3 and 4) followed by one byte per register row in table order.
     */
    byte[] tabPmicDataByteArray;
    /**
     * Header plus data length in bytes; it stays 0 until initializeWindow picks a value for the
     * detected reference. Being static, it is shared by every instance of this controller.
     */
    public static int PMIC_PARTITION_LENGTH = 0;
    /**
     * Number of header bytes ahead of the register data; every write, file save and size check
     * skips this many bytes.
     */
    public static int PMIC_HEADER_LENGTH = 8;
    /**
     * Color strings passed to addLogMessage to mark success and error log lines.
     */
    String successColor = "#BACB16";
    String errorColor = "#AE0158";


    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    //*****************    GENERAL FUNCTIONS    **********************************//
    public void getInstance(ConfigController controller){ this.configController=controller; }
    /**
     * Same effect as getInstance above; either one must run before a read or write task completes,
     * because the task callbacks call startConnectionMonitor on this controller.
     */
    public void setConfigController(ConfigController controller){
        this.configController = controller;
    }
    /**
     * Must be set before initializeWindow, since every error path logs through the main controller
     * and its progress bar is driven from the task callbacks.
     */
    public void setMainController(MainWindowController controller){
        this.mainController = controller;
    }
    /**
     * FXML hook; it only prints a trace line, and all real setup waits for initializeWindow, which
     * needs the main controller to be set first.
     */
    public void initialize(URL url, ResourceBundle resourceBundle) {
        System.out.println("PMIC NVM Window");
    }
    /**
     * Returns true only when every step succeeds; on any false return an error has already been
     * logged and shown, and after the table is built a failure also clears the table root so no
     * stale rows stay visible.
     */
    public boolean initializeWindow()
    {
        // Rejects non-MPU targets and flash-less MPU targets before any partition access, so
        // ReadPmicPartition is never attempted on them.
        if( (prog.isMPU==false) || ((prog.isMPU==true) && (prog.isFlashLess==true))) {
            mainController.addLogMessage("PMIC NVM UI is supported only with STM32MPxx devices.", errorColor);
            message = new Alert(Alert.AlertType.ERROR, "PMIC NVM UI is supported only with STM32MPxx devices.");
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false; //No PMIC Data
        }

        //Check PMIC Supported Device (Get Ref In JSon Path)
        String pmicRef= getPmicReferenceFromHeader();
        // An empty reference means the header read or the copy from native memory failed inside
        // getPmicReferenceFromHeader, so the partition is reported as possibly absent, with a
        // clickable link to a firmware repository.
        if(pmicRef.isEmpty()) {
            String msg ="PMIC partition [ID 0xF4] may be not present.\nPlease be sure that STM32PRGFW-UTIL is already installed and running.\n";
            mainController.addLogMessage(msg, errorColor);

            // Create a Hyperlink (clickable link)
            Hyperlink link = new Hyperlink("Firmware repository: https://repo.example/prgfw-util");

            // Set an action when the link is clicked
            link.setOnAction(event -> {
                try {
                    // Opens the link in the system browser; a failure is only printed, and the
                    // alert stays open.
                    Desktop.getDesktop().browse(new URI("https://repo.example/prgfw-util"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // Create a layout (VBox) to hold the label and link
            VBox content = new VBox();
            Label messageLabel = new Label(msg);
            content.getChildren().addAll(messageLabel, link);

            // Create and show the alert
            Alert message = new Alert(Alert.AlertType.ERROR);
            message.getDialogPane().setContent(content);
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false; //Empty
        }
        // These two strings come from header byte 1 being 0xFF or any code above 3, meaning the
        // board reports no known PMIC.
        if( (pmicRef.equalsIgnoreCase("No PMIC"))|| (pmicRef.equalsIgnoreCase("unknown"))){
            mainController.addLogMessage("No PMIC device is present in the current STM32 board.", errorColor);
            message = new Alert(Alert.AlertType.ERROR, "No PMIC device is present in the current STM32 board.");
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false; //No PMIC Data
        }

        //Check Supported PMIC
        if ((pmicRef.equalsIgnoreCase("STPMIC1")) || (pmicRef.equalsIgnoreCase("STPMIC1L")))

        {
            // The length is header plus register data: the first pair of references has 8 data
            // bytes, giving 8 + 8 = 16, and the second pair has 40, giving 40 + 8 = 48. Every
            // later length check compares against this value.
            PMIC_PARTITION_LENGTH = 8 + PMIC_HEADER_LENGTH;
        } else if ((pmicRef.equalsIgnoreCase("STPMIC25")) || (pmicRef.equalsIgnoreCase("STPMIC2L"))) {
            PMIC_PARTITION_LENGTH = 40 + PMIC_HEADER_LENGTH;
        }
        else { //Unsupported PMIC
            mainController.addLogMessage("PMIC NVM UI is not supported with the current device.", errorColor);
            message = new Alert(Alert.AlertType.ERROR, "PMIC NVM UI is not supported with the current device.");
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false; //No PMIC Data
        }

        //Check PMIC JSon Data Parser
        String jsonFilePath = "./PMIC_Data_Base/"+pmicRef+".json";
        // The description file is looked up relative to the working directory, named after the
        // reference string, e.g. "./PMIC_Data_Base/" + ref + ".json"; a parse failure stops here
        // before any column or table setup.
        if(pParser.parseJson(jsonFilePath)==false) return false;

        //Update Table Array Length
        tabPmicDataByteArray = new byte[PMIC_PARTITION_LENGTH];
        // The array starts zeroed so fillPmicTable can run its length check and show 0x00 values
        // before the real read replaces them.
        Arrays.fill(tabPmicDataByteArray, (byte)0);


        //Init Table Columns
        tableColumnsInit();
        //Fill PMIC Registers Filds
        if(fillPmicTable()==false) return false; // Nb Of Registers Doesn't Match Data Array Length

        //Read PMIC NVM and fill data
        if(ReadPmicPartitionData()==false) {
            // The table was already built from the zeroed array, so it is cleared to avoid showing
            // placeholder values as if they were read from the device.
            pmicPartitionTable.setRoot(null);
            return false;
        }

        //Check PMIC Structure Version
        if(getPmicStructureVersion()!=1){
            // The version byte is checked only after the full read, because tabPmicDataByteArray
            // holds zeros until ReadPmicPartitionData fills it; only structure version 1 is
            // accepted.
            mainController.addLogMessage("PMIC NVM UI is not supported for this PMIC structure version !", errorColor);
            pmicPartitionTable.setRoot(null);
            message = new Alert(Alert.AlertType.ERROR, "PMIC NVM UI is not supported for this PMIC structure version !");
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false;
        }

        //Fill PMIC Information Fields
        fillPmicInformation();

    // Reached only after the header labels are filled from the freshly read array.
    return true;
    }

    /**
     * Builds the row tree from the parsed JSON and then loads values from tabPmicDataByteArray, so
     * that array must already have PMIC_PARTITION_LENGTH bytes; returns false and clears the root
     * when the register count does not equal the data length.
     */
    public boolean fillPmicTable()
    {
        // Table-level editing must be on, since each value cell's startEdit returns early when the
        // tree table itself is not editable.
        pmicPartitionTable.setEditable(true);
        // Initialize the columns with the fields from the PmicRegister class
        nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("pmicName"));
        // Each column reads the PmicRegister property of the same name through reflection, so
        // these strings must match the property getters of PmicRegister.
        addressCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("pmicAddress"));
        valueCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("pmicValue"));
        decodeCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("pmicDecode"));

        // Root item of the table (hidden)
        TreeItem<PmicRegister> root = new TreeItem<>(new PmicRegister("Name", "Address","Value", "Description----",2));
        // The root only carries placeholder column titles and is hidden below; its children are
        // the register rows, and their order gives each register's byte index in the data array.
        root.setExpanded(true);

        // Add one item per register from the JSON data
        int sz=pParser.registers.getRegisters().size();

        // Register rows start at "0x00" and field rows at "0x0" as placeholders;
        // updateTableFromPmicDataArray overwrites both right after the tree is set.
        for (int i = 0; i < sz; i++) {
            // Add the fields of each register, except full 8-bit fields
            TreeItem<PmicRegister> pmicReg = new TreeItem<> (new PmicRegister(pParser.registers.getRegisters().get(i).getName(),
                    pParser.registers.getRegisters().get(i).getAddress(), "0x00",
                    pParser.registers.getRegisters().get(i).getDescription(),2));

            for (int j = 0; j < pParser.registers.getRegisters().get(i).getFields().size(); j++) {
                // A field whose bit width is "0x8" covers the whole byte and would duplicate its
                // register's value, so it gets no child row; narrower fields get one child each.
                if(!pParser.registers.getRegisters().get(i).getFields().get(j).getBit().getBitWidth().equalsIgnoreCase("0x8")) {
                    TreeItem<PmicRegister> fild = new TreeItem<>(new PmicRegister(pParser.registers.getRegisters().get(i).getFields().get(j).getBit().getName(),
                            "", "0x0",
                            pParser.registers.getRegisters().get(i).getFields().get(j).getBit().getDescription(),2));
                    pmicReg.getChildren().add(fild);
                }
            }
            root.getChildren().add(pmicReg);
        }
        // Debug trace of the register row count, which must equal PMIC_PARTITION_LENGTH minus the
        // header for the following update to succeed, e.g. 40 rows for a 48-byte partition.
        System.out.println("Total items added: " + root.getChildren().size());
        // Set the root and refresh the table
        pmicPartitionTable.setRoot(root);
        pmicPartitionTable.setShowRoot(false);
        pmicPartitionTable.refresh();

        //Update Table Using PMIC Data Array
        if(updateTableFromPmicDataArray(root.getChildren().size())==false){
            // A count mismatch means the JSON description does not fit the partition size chosen
            // from the header, so the table is cleared rather than left half filled.
            pmicPartitionTable.setRoot(null);
            return false;  //Nb Of Registers Doesn't Match Data Array Length
        }
        return true;
    }

    /**
     * Reads the partition on a background daemon thread so the UI stays responsive; the result is
     * applied in succeeded, which JavaFX runs on the application thread, so table and label
     * updates there are allowed.
     */
    @FXML
    private void ReadPmicPartitionDataAction(ActionEvent actionEvent) {
        Task<Integer> readPMICTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
              // A zero return means success; the native buffer pointer lands in pmicPartitionData
              // and is copied out only in succeeded.
              int ret= prog.ReadPmicPartition(pmicPartitionData, PMIC_PARTITION_LENGTH);
              //Read Pmic Partition and get it's byte array
                return ret;
            }
            // The connection monitor is started whether the read succeeded or not, once the read
            // no longer needs the device.
            @Override
            protected void succeeded() {
                // Start connection monitor now that the reading is done
                configController.startConnectionMonitor();
                // A non-zero code sets progress to 2.0 and the text to 0%, the same pair
                // PmicWriteApply uses for failure; the table keeps its old values.
                if (getValue() != 0) {
                    mainController.setProgress(2.0);
                    mainController.percent.setText("0%");
                } else {
                    // Success
                    mainController.setProgress(1.0);
                    mainController.percent.setText("100%");
                    mainController.addLogMessage("Reading PMIC NVM is done successfully",successColor);
                    try {
                        // Copies exactly PMIC_PARTITION_LENGTH bytes from native memory; if the
                        // copy throws, the array and table are left as they were.
                        tabPmicDataByteArray = pmicPartitionData.getValue().getByteArray(0, PMIC_PARTITION_LENGTH);
                     } catch (Exception e) {
                        System.out.println("Cannot Load PMIC NVM Data !");
                        return;
                    }
                    //Update Table Values
                    //If false, cannot fill table, nb of registers doesn't match data array length
                    if(updateTableFromPmicDataArray(pmicPartitionTable.getRoot().getChildren().size())==false) {
                        pmicPartitionTable.setRoot(null);
                        return;
                    }
                    // Save the current scroll position before refreshing the table
                    ScrollBar oldVerticalBar=(ScrollBar) pmicPartitionTable.lookup(".scroll-bar:vertical");
                    // The vertical scroll position is saved and restored around refresh so that
                    // re-reading does not move the user's view of a long register list.
                    double oldVerticalBarLine = 0;
                    if (oldVerticalBar != null) {oldVerticalBarLine = oldVerticalBar.getValue();}

                    pmicPartitionTable.refresh();

                    // Restore the scroll position after refreshing the table
                    if (oldVerticalBar != null) {
                        oldVerticalBar.setValue(oldVerticalBarLine);
                    }
                }
            }
        };
        // Daemon thread, so a read still in progress does not keep the application from exiting.
        Thread otpThread = new Thread(readPMICTask,"Read PMIC Partition");
        otpThread.setDaemon(true);
        otpThread.start();

    }

    /**
     * Asks for confirmation, copies register-row values into tabPmicDataByteArray, writes only the
     * data bytes on a background thread, then re-reads the device so the table shows what was
     * actually stored.
     */
    @FXML
    public void PmicWriteApply()
    {
        //User confirmation
        Alert alert2 = new Alert(Alert.AlertType.CONFIRMATION, "This operation cannot be reverted and may damage your device\nDo you confirm ?");
        alert2.setHeaderText(null);
        alert2.initOwner(apply.getScene().getWindow()); // to center it on app
        alert2.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Optional<ButtonType> result2 = alert2.showAndWait();
        // Only an explicit Cancel result stops here; any other result, OK or none, goes on to the
        // write.
        if (result2.isPresent() && (result2.get() == ButtonType.CANCEL)) {return;}

        //Step 1-Update Pmic Array
        //Update PMIC data array
        //If false, cannot fill table, nb of registers doesn't match data array length
        if(updatePmicDataArrayFromTable() == false)  return;

        //Step 2-Program partition
        Task<Integer> applyPmicTask = new Task<Integer>() {
            // The task returns 0 regardless of WritePmicPartition's result, so succeeded runs
            // whenever the call does not throw and failed runs only on an exception.
            @Override
            protected Integer call() throws Exception {
                // Offset PMIC_HEADER_LENGTH and length PMIC_PARTITION_LENGTH minus the header send
                // only the register bytes, e.g. bytes 8 to 47 of a 48-byte array, leaving the
                // header out of the write.
                prog.WritePmicPartition(tabPmicDataByteArray, PMIC_HEADER_LENGTH, PMIC_PARTITION_LENGTH-PMIC_HEADER_LENGTH /*Pure PMIC Data*/);
                return 0;
            }
            // Runs on the application thread; the verification read is synchronous, and because it
            // also resets each row's initial value, rows stop showing as changed once the device
            // returns the written bytes.
            @Override
            protected void succeeded() {
                // Start connection monitor now that the writing is done
                configController.startConnectionMonitor();
                mainController.setProgress(1.0);
                mainController.percent.setText("100%");
                /*** Step3- Check Data ***/
                //Read Pmic and Update Table Values
                ReadPmicPartitionData();
            }
            // An exception in call lands here; progress is set to the failure state, and neither
            // the connection monitor nor a re-read is started on this path.
            @Override
            protected void failed() {
                mainController.setProgress(2.0);
                mainController.percent.setText("0%");
            }
        };
        Thread applyThread = new Thread(applyPmicTask, "Apply PMIC Partition");
        applyThread.setDaemon(true);
        applyThread.start();

    }
    /**
     * Shows a factory-reset confirmation and returns on Cancel; an OK result, or no result,
     * reaches the end of the method with no further step in its body.
     */
    @FXML
    public void PmicRestore() {
        /****************************** Alert User Confirmation ************************************************/
        message = new Alert(Alert.AlertType.CONFIRMATION, "Factory Reset for NVM registers." + "\n" + "This operation cannot be reverted and may damage your device" + "\n" + "Do you confirm ?");
        message.initOwner(pFileField.getScene().getWindow()); // to center it on app
        message.setHeaderText(null);
        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        Optional<ButtonType> result1 = message.showAndWait();  // ShowAndWait use a temporary stage

        if (result1.isPresent()) {
            ButtonType button = result1.get();
            if (button == ButtonType.OK) {
            } else if (button == ButtonType.CANCEL) {
                return;
            }
        }
    }


    /**
     * Saves only the data bytes, without the header, so the file has PMIC_PARTITION_LENGTH minus 8
     * bytes, the exact size ExecuteFileDownload later requires.
     */
    @FXML
    private void savePartitionFilePATH(ActionEvent event) {
        //File input
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save file");
        //Handling of Filters
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary"));
        File file = fileChooser.showSaveDialog(savePartitionButton.getScene().getWindow());
        if (file != null) {
            boolean ret;
            // Uses tabPmicDataByteArray as last read or applied, not the pending table edits,
            // which reach the array only in PmicWriteApply.
            ret= saveByteArrayToFile(tabPmicDataByteArray,file.getPath(),PMIC_HEADER_LENGTH, PMIC_PARTITION_LENGTH-PMIC_HEADER_LENGTH);;
            if (ret==false)
            {
                mainController.addLogMessage("Failed to save PMIC NVM data to binary file.", errorColor);
                message = new Alert(Alert.AlertType.ERROR, "Failed to save PMIC NVM data to binary file.");
                message.setHeaderText(null);
                message.initOwner(pFileField.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
            mainController.addLogMessage("Save PMIC NVM partition data is done successfully",successColor);
            /******************************** info message : save succeeded ******************************************************/
            message = new Alert(Alert.AlertType.INFORMATION, "Save PMIC NVM partition data is done successfully");
            message.setHeaderText(null);
            message.initOwner(pFileField.getScene().getWindow());
            message.showAndWait();
            }
        }

    /**
     * Only fills the path field; ExecuteFileDownload reads the field text, so a path typed by hand
     * works the same way.
     */
    @FXML
    private void browseFilePATH(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File to program");

        //Handling of Filters
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary"));
        File file = fileChooser.showOpenDialog(pFileBrowse.getScene().getWindow());
        if (file != null) {
            pFileField.setText(file.getAbsolutePath());
        }
    }
    /**
     * Programs the PMIC from a raw data file. It checks the path and exact size, warns, skips
     * writing when the file equals the current data, shows the file values in the table as pending
     * changes, asks for confirmation, then writes and re-reads. The write runs on the calling UI
     * thread.
     */
    @FXML
    void ExecuteFileDownload(ActionEvent event) {
        //Step1-Read Binary File data
        if (pFileField.getText().equals("")) {
            mainController.addLogMessage("Binary file for PMIC NVM programming is empty",errorColor);
            message = new Alert(Alert.AlertType.ERROR, "Binary file for PMIC NVM programming is empty");
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return;
        }
        //Check File Size
        String filePath = pFileField.getText();
        // The size is taken from the path in the field as typed; a missing or unreadable file is
        // reported by the IOException branch below.
        Path path = Paths.get(filePath);

        long fileSizeBytes;
        try {
            fileSizeBytes = Files.size(path);
            System.out.println("The size of the file is: " + fileSizeBytes + " bytes");
        } catch (IOException e) {
            mainController.addLogMessage("An error occurred while trying to get the file size.",errorColor);
            System.out.println("An error occurred while trying to get the file size.");
            e.printStackTrace();
            return;
        }
        // The file must contain only register bytes, no header: for a 48-byte partition exactly 40
        // bytes are accepted, and any other size is rejected with both sizes shown.
        if (fileSizeBytes !=  (PMIC_PARTITION_LENGTH-PMIC_HEADER_LENGTH)) {
            mainController.addLogMessage("Binary file for PMIC NVM programming does not match the PMIC partition length",errorColor);
            Alert mess = new Alert(Alert.AlertType.ERROR, "Binary file for PMIC NVM programming does not match the PMIC partition length."+"\n"+"Binary size = " + fileSizeBytes + " Bytes" + "\n" + "Expected PMIC Partition size = " + (PMIC_PARTITION_LENGTH-PMIC_HEADER_LENGTH)+" Bytes"+"\n");
            mess.initOwner(pFileField.getScene().getWindow());
            mess.setHeaderText(null);
            mess.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            mess.showAndWait();
            return;
        }
        // Information alert with no cancel choice; the real confirmation comes after the table
        // shows the file's values.
        message = new Alert(Alert.AlertType.INFORMATION, "This operation cannot be reverted and may damage your device.");
        message.initOwner(pFileField.getScene().getWindow());
        message.setHeaderText(null);
        message.showAndWait();

        //Get Binary File Byte Array
        byte[] fileDataArray;
        try
        {
            // Reading the whole file at once is fine because its size was already checked to equal
            // the small data length.
            fileDataArray = Files.readAllBytes(path);
        } catch (IOException e) {
            mainController.addLogMessage("An error occurred while trying to get the file size.");
            System.err.println("Error reading the file: " + e.getMessage());
            return;
        }
        // After the size check, both lengths are equal, so this is a byte-by-byte comparison of
        // the file against the data part of the last read image.
        boolean areArraysSimilar=isFileByteArrayEqualToPmicDataArray(fileDataArray);
        if (areArraysSimilar==true)
        {
            mainController.addLogMessage("The content of the file is similar to the PMIC NVM data registers"+"\n"
                                    +"No programming operation will be performed !",successColor);
            message = new Alert(Alert.AlertType.INFORMATION, "The content of the file is similar to the PMIC NVM data registers"+"\n"
                    +"No programming operation will be performed !");
            message.initOwner(pFileField.getScene().getWindow());
            message.setHeaderText(null);
            message.showAndWait();
            return;
        }

        //Update PMIC Table
        if(updateTableFromFileDataArray(fileDataArray,pmicPartitionTable.getRoot().getChildren().size())==false) return; //Can't Update Table : Bad data array length
        // The table now shows the file values, and rows that differ are drawn in red because their
        // initial values were left untouched, so the user confirms with the differences visible.
        message = new Alert(Alert.AlertType.CONFIRMATION, "Do you confirm ?");
        message.initOwner(pFileField.getScene().getWindow()); // to center it on app
        message.setHeaderText(null);
        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

        Optional<ButtonType> result1 = message.showAndWait();  // ShowAndWait use a temporary stage
        if (result1.isPresent()) {
            ButtonType button = result1.get();
            if (button == ButtonType.OK) {
                //Continue
            } else if (button == ButtonType.CANCEL) {
                // Re-reading the device puts the table back to the stored values, dropping the
                // file values shown above.
                ReadPmicPartitionData(); //Discard The Update
                return;
            }
        }
        //Program File
        prog.WritePmicPartition(fileDataArray, 0, PMIC_PARTITION_LENGTH-PMIC_HEADER_LENGTH);
        // The file bytes go straight to the device with offset 0, since the file has no header;
        // the following read updates the array, the table and its initial values.
        ReadPmicPartitionData();  //Check Data
    }

    /*******************************************************************************************/
    /*******************************************************************************************/
    /*******************************************************************************************/
    /**********************     Table/Tab Functions      **************************************/
    /*******************************************************************************************/
    /*******************************************************************************************/
    /*******************************************************************************************/
    void tableColumnsInit()
    {
        // Value cells are the only editable column; register rows open a text field, while field
        // rows open a combo box when the JSON lists values for that field and a text field
        // otherwise.
        valueCol.setEditable(true);

        // Each cell keeps its own editor controls; the text field is created once per cell and
        // reused, while startEdit builds a new combo box every time.
        valueCol.setCellFactory(column -> new TreeTableCell<PmicRegister,String>() {
            private TextField textField;
            private ComboBox comboBox;
            // Called on each render and refresh; beyond showing the text, it decides each cell's
            // color, tooltip and editability from the row type, the field access, the initial
            // value and the name.
            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (isEditing()) {
                    setText(null);
                    setGraphic(textField != null ? textField : comboBox);
                } else {
                    // The row for this cell is looked up by index from pmicPartitionTable, so the
                    // styling always follows the row currently displayed even as cells are reused
                    // while scrolling.
                    setText(item);
                    setGraphic(null);

                    TreeItem<PmicRegister> currentlyEditingReg = pmicPartitionTable.getTreeItem(getIndex());

                    // Field rows are told apart from register rows by PmicRegister.isField on the
                    // tree item; field lookups then pass the parent register's name with the
                    // field's name to the parser.
                    if(currentlyEditingReg.getValue().isField(currentlyEditingReg)) {
                        // check field is read_Only or Reserved
                        PmicJsonParser.ACCESS_TYPE access = pParser.getFieldAccess(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                        // Read-only fields get grey text, an explaining tooltip and a non-editable
                        // cell, so startEdit returns before opening any editor.
                        if (access == PmicJsonParser.ACCESS_TYPE.R_ONLY_ACCESS) {
                            //Reserved or Read Only
                            setStyle("-fx-text-fill: #677179;");
                            setTooltip(new Tooltip(currentlyEditingReg.getValue().getPmicName() + " is Reserved or Read Only register"));
                            setEditable(false);

                        } else { //Read Write
                            // The tooltip shows the value in binary padded to the field width,
                            // e.g. value "0x5" in a 3-bit field shows "101".
                            setStyle("-fx-text-fill: black;");
                            //get textfieldBit binary value to set tooltip.
                            int fieldWidth = pParser.getFieldWidth(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                            String binaryString = hexToBinaryString(currentlyEditingReg.getValue().getPmicValue(), fieldWidth);
                            setTooltip(new Tooltip(currentlyEditingReg.getValue().getPmicName() + " : " + currentlyEditingReg.getValue().getPmicValue() + " : " + binaryString));
                            setEditable(true);
                        }
                    }
                    else //IF is register
                    {
                        // Registers are always 8 bits, so "0xA5" appears as "10100101" in the
                        // tooltip.
                        setEditable(true);
                        //To Set Tooltip value and Bin Value
                        String binaryString= hexToBinaryString (currentlyEditingReg.getValue().getPmicValue(), 8);
                        setTooltip(new Tooltip(currentlyEditingReg.getValue().getPmicName()+" : " + currentlyEditingReg.getValue().getPmicValue()+" : " +binaryString));
                    }
                    //Set Text Color To Red if Before And After Edit Values Are Not The Same
                    String iniValue=currentlyEditingReg.getValue().getPmicInitialValue();
                    // Later setStyle calls replace earlier ones: a value differing from the
                    // initial value read from the device turns red, otherwise black, so this
                    // replaces the grey access style; only the Reserved check below sets grey
                    // last.
                    if (currentlyEditingReg != null && !iniValue.equalsIgnoreCase(item)) {
                        // Set text color to red if the value has changed
                        setStyle("-fx-text-fill: #ba0707;");
                    } else {
                        // Set text color back to default
                        setStyle("-fx-text-fill: black;");
                    }
                    // Rows named "Reserved", register or field, end up grey and non-editable,
                    // overriding the changed-value color.
                    if(currentlyEditingReg.getValue().getPmicName().equalsIgnoreCase("Reserved")){
                        setStyle("-fx-text-fill: #677179;");
                        setEditable(false);
                    }

                }
            }

            // Opens an editor only for non-empty, editable cells in an editable table and column;
            // the graphic is set after super.startEdit so the cell shows the editor instead of its
            // text.
            @Override
            public void startEdit() {
                if (!isEditable()
                        || !getTreeTableView().isEditable()
                        || !getTableColumn().isEditable()) {
                    return;
                }
                // An empty or null value has nothing to edit, so no editor opens.
                if(getItem()!=null && !getItem().isEmpty()){

                }else {
                    return;
                }
                // The row decides the editor: field rows look up allowed values, while register
                // rows always use the text field.
                TreeItem<PmicRegister> currentlyEditingReg = pmicPartitionTable.getTreeItem(getIndex());
                if (currentlyEditingReg.getValue().isField(currentlyEditingReg)) {
                    // Field
                    Map<String, String> possibleValues= pParser.getFieldPossibleValues(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                    // No listed values means free entry: the user types a number that is checked
                    // against the field width only when Enter is pressed.
                    if(possibleValues==null || possibleValues.isEmpty()){
                        if (textField == null) {
                            // If textField does not exist, create it
                            textField = createTextField(this);
                        }
                        super.startEdit();
                        textField.setText(getItem());  // Set the item to textField
                        setText(null);
                        setGraphic(textField);
                    }
                    else{
                        // A new combo box is built for each edit so its list matches the field
                        // being edited, since cells are reused for different rows.
                        comboBox = createComboBox(this);
                        super.startEdit();
                        comboBox.setValue(getItem()); // Current value of the cell
                        setText(null);
                        setGraphic(comboBox);
                    }
                }
                else {
                    // Register
                    if (currentlyEditingReg != null && currentlyEditingReg.getValue() != null) {
                        // A Reserved register shows the text field graphic but skips
                        // super.startEdit, so no edit actually begins.
                        if(currentlyEditingReg.getValue().getPmicName().equalsIgnoreCase("Reserved")){
                            setText(null);
                            setGraphic(textField);
                            return;
                        }
                        // Register edits reuse the cell's text field, reloaded with the current
                        // value each time.
                        if (textField == null) {
                            // If textField does not exist, create it
                            textField = createTextField(this);
                        }
                        super.startEdit();
                        textField.setText(getItem());  // Set the item to textField
                        setText(null);
                        setGraphic(textField);
                    }
                }
            }
            
            // Builds the value list for a field as "key: description" entries from the parser;
            // returns null when the parser has no map for the field, and startEdit only calls this
            // when the map is not empty.
            ComboBox<String> createComboBox(TreeTableCell<PmicRegister,String> cell) {
                ComboBox comboBox=new ComboBox();
                // Add items to the ComboBox

                TreeItem<PmicRegister> currentlyEditingReg = pmicPartitionTable.getTreeItem(getIndex());
                if (currentlyEditingReg.getValue().isField(currentlyEditingReg))
                {
                    String fName = currentlyEditingReg.getValue().getPmicName();
                    Map<String, String> possibleValues= pParser.getFieldPossibleValues(currentlyEditingReg.getParent().getValue().getPmicName(), fName);
                    // A null map leaves no list to build; entries appear in the map's iteration
                    // order.
                    if(possibleValues==null) return null;
                    for (Map.Entry<String, String> entry : possibleValues.entrySet()) {
                        String formattedString =entry.getKey() + ": " + entry.getValue();
                        comboBox.getItems().add(formattedString);
                    }
                    comboBox.setValue(getItem());
                }

                // A selection is handled as soon as it changes: the text before the first colon is
                // the new field value, e.g. "0x2: description" gives "0x2", which must be a form
                // Integer.decode accepts.
                comboBox.setOnAction(event -> {
                    // Selected item has the form "value: description"
                    String[] parts = ((String) comboBox.getValue()).split(":");
                    // The value before the colon
                    String nvalue = parts[0].trim();
                    // The edit is committed before the bit update, so if updateBits throws, the
                    // refresh below shows the model values again, which were not changed.
                    commitEdit(nvalue);
                    if (currentlyEditingReg.getValue().isField(currentlyEditingReg))
                    {
                        //Read Item Value
                        int fieldOffset = pParser.getFieldOffset(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                        // Offset and width come from the JSON, and Integer.decode reads the
                        // parent's "0x"-prefixed hex string as a number.
                        int fieldWidth = pParser.getFieldWidth(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                        //Get Parent Register
                        int parentWord = Integer.decode(currentlyEditingReg.getParent().getValue().getPmicValue());
                        // The new value goes to updateBits with the parent word; any exception is
                        // reported as the value being too large for the field width and leaves
                        // both rows unchanged.
                        int itemWord = Integer.decode(nvalue);
                        //SET SHIFTED VALUE
                        try
                        {parentWord = pParser.updateBits(parentWord, fieldOffset, fieldWidth, itemWord);}
                        catch(Exception e)
                        {
                            message = new Alert(Alert.AlertType.ERROR, "The new bit value exceeds the maximum value for the specified bit width");
                            message.setHeaderText(null);
                            message.initOwner(pFileField.getScene().getWindow());
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);

                            message.showAndWait();
                            pmicPartitionTable.refresh();
                            return;
                        }

                        // The parent gets the updated word as two uppercase hex digits, e.g. 165
                        // becomes "0xA5"; the field stores the key text exactly as selected.
                        currentlyEditingReg.getParent().getValue().setPmicValue("0x"+String.format("%02x", parentWord).toUpperCase());
                        currentlyEditingReg.getValue().setPmicValue(nvalue);
                        //Update Table
                        pmicPartitionTable.refresh();
                    }
                });
                return comboBox;
            }
            
            // Creates the cell's text editor; its value is validated and applied to the row models
            // only in the key handler on Enter, while Escape cancels.
            TextField createTextField(TreeTableCell<PmicRegister,String> cell) {

                TextField textField = new TextField(getItem());


                // The action handler commits the text on Enter; the key handler below also fires
                // for Enter and does the validation and model update.
                textField.setOnAction(event -> commitEdit(textField.getText()));

                // The row is looked up when the key is pressed, not when the editor was created,
                // so it matches the cell's current index.
                textField.setOnKeyPressed(event -> {
                    TreeItem<PmicRegister> currentlyEditingReg = pmicPartitionTable.getTreeItem(getIndex());
                    // Enter commits and then cancels the edit so the cell goes back to plain text
                    // before the models change; the refresh that follows redraws it from the
                    // models.
                    if(event.getCode() == KeyCode.ENTER) {
                        commitEdit(textField.getText());
                        cancelEdit();
                        // Field rows merge the typed number into their parent register, while
                        // register rows replace the whole byte and push it down to their fields.
                        if (currentlyEditingReg.getValue().isField(currentlyEditingReg))
                        {
                            //Read Item Value
                            int fieldOffset = pParser.getFieldOffset(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                            int fieldWidth = pParser.getFieldWidth(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                            //Get Parent Register
                            int parentWord = Integer.decode(currentlyEditingReg.getParent().getValue().getPmicValue());
                            // Integer.decode accepts "0x", "#", a leading 0 for octal, or plain
                            // decimal, so "5", "0x5" and "05" all give 5; other text is reported
                            // as invalid and the refresh restores the stored value.
                            int itemWord=0;
                            try
                            {itemWord = Integer.decode(textField.getText());}
                            catch (NumberFormatException e)
                            {
                                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid value");
                                message.setHeaderText(null);
                                message.initOwner(pFileField.getScene().getWindow());
                                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                //Show Error
                                message.showAndWait();
                                pmicPartitionTable.refresh();  //Retore Saved Value (Refresh)
                                return;
                            }
                            //SET SHIFTED VALUE
                            try
                            {parentWord = pParser.updateBits(parentWord, fieldOffset, fieldWidth, itemWord);}
                            catch(Exception e)
                            {
                                message = new Alert(Alert.AlertType.ERROR, "The new bit value exceeds the maximum value for the specified bit width");
                                message.setHeaderText(null);
                                message.initOwner(pFileField.getScene().getWindow());
                                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                message.showAndWait();
                                pmicPartitionTable.refresh(); //Retore Saved Value (Refresh)
                                return;
                            }
                            // Parent and field are both written only after decode and updateBits
                            // succeed, so a rejected value leaves both rows as they were.
                            currentlyEditingReg.getParent().getValue().setPmicValue("0x"+String.format("%02x", parentWord).toUpperCase());
                            // The field is stored as "0x" plus uppercase hex without zero padding,
                            // e.g. 10 becomes "0xA", the same form updateTableFromPmicDataArray
                            // uses.
                            currentlyEditingReg.getValue().setPmicValue("0x"+Integer.toHexString(itemWord).toUpperCase());
                            //Update Table
                            pmicPartitionTable.refresh();
                        }
                        else {
                            // A register value must fit one byte, 0 to 255 as decoded; a negative
                            // or larger number is rejected before any row changes.
                            int newWord = 0;
                            boolean isItemValueValid;
                            try {
                                newWord = Integer.decode(textField.getText());
                                // Check if the 8-bit value is within the valid range
                                // (0 to 255 for 8-bit numbers)
                                isItemValueValid = (newWord >= 0) && (newWord <= 255);
                            }catch (NumberFormatException e)
                            {
                                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid value");
                                message.setHeaderText(null);
                                message.initOwner(pFileField.getScene().getWindow());
                                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                //Show Error
                                message.showAndWait();
                                pmicPartitionTable.refresh();  //Retore Saved Value (Refresh)
                                return;
                            }
                            // The out-of-range case is checked after the try block so that decode
                            // errors and range errors give different messages.
                            if(isItemValueValid==false)
                            {
                                message = new Alert(Alert.AlertType.ERROR, "The new value exceeds the maximum value.");
                                message.setHeaderText(null);
                                message.initOwner(pFileField.getScene().getWindow());
                                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                message.showAndWait();
                                pmicPartitionTable.refresh();  //Retore Saved Value (Refresh)
                                return;
                            }
                            if(currentlyEditingReg!=null){
                                // Child fields are recomputed from the typed text before the
                                // register's own value is rewritten as two uppercase hex digits,
                                // e.g. "165" becomes "0xA5".
                                updateItemFieldsValues(currentlyEditingReg, textField.getText());
                                // Update Parent Register
                                currentlyEditingReg.getValue().setPmicValue("0x"+String.format("%02x", newWord).toUpperCase());
                                //Update Table
                                pmicPartitionTable.refresh();
                            }
                        }
                    }
                    else if (event.getCode() == KeyCode.ESCAPE) {
                        // Escape leaves the models untouched; cancelEdit puts the committed item
                        // text back.
                        cancelEdit();
                    }});
                return textField;
            }

            // After the base cancel, the cell shows its item as plain text again and drops the
            // editor graphic.
            @Override
            public void cancelEdit() {
                // Ensure the cell reverts back to the original state, displaying the original value
                super.cancelEdit();
                setText(getItem());
                setGraphic(null);
            }
            // After committing, the editor graphic is dropped at once and the new text shown,
            // without waiting for the next updateItem pass.
            @Override
            public void commitEdit(String newValue) {
                super.commitEdit(newValue);
                setText(newValue);
                setGraphic(null);
            }
        });

        // decode
        decodeCol.setCellFactory(column -> new TreeTableCell<PmicRegister, String>() {
            // One Text node per cell, wrapped to the column's width, so long field descriptions
            // wrap over several lines instead of being cut off.
            private final Text text = new Text();

            {
                // Binding to the column width keeps the wrapping correct when the user resizes the
                // column.
                text.wrappingWidthProperty().bind(column.widthProperty());
                setGraphic(text);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    text.setText(null);
                } else {
                    text.setText(item);
                }
            }
        });
        // name and address cell
        nameCol.setCellFactory(column -> new TreeTableCell<PmicRegister,String>(){
            // Name cells repeat the value column's changed and Reserved coloring so a modified row
            // is visible by name too; register names are bold and field names plain.
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    TreeItem<PmicRegister> currentlyEditingReg = pmicPartitionTable.getTreeItem(getIndex());
                    String iniValue=currentlyEditingReg.getValue().getPmicInitialValue();
                    // The comparison uses the row's current and initial values, not this column's
                    // text, because the name itself never changes.
                    if (currentlyEditingReg != null && !iniValue.equalsIgnoreCase((currentlyEditingReg.getValue().getPmicValue()))) {
                        // Set text color to red if the value has changed
                        if(!currentlyEditingReg.getValue().isField(currentlyEditingReg)) setStyle("-fx-font-weight: bold ;-fx-text-fill: #ba0707;");
                        else setStyle("-fx-text-fill: #ba0707;");
                    } else {
                        if(!currentlyEditingReg.getValue().isField(currentlyEditingReg)) setStyle("-fx-font-weight: bold ;-fx-text-fill: black;");
                        else setStyle("-fx-text-fill: black;");
                    }
                    // The Reserved check runs after the change check, so Reserved rows always end
                    // up grey.
                    if(currentlyEditingReg.getValue().getPmicName().equalsIgnoreCase("Reserved")){
                        if(!currentlyEditingReg.getValue().isField(currentlyEditingReg)) {
                            setStyle("-fx-font-weight: bold ;-fx-text-fill: #677179;");
                            setEditable(false);
                        }
                        else {
                            setStyle(";-fx-text-fill: #677179;");
                            setEditable(false);
                        }

                    }
                    // The name tooltip shows the same name, hex and binary summary as the value
                    // cell, using the field width for fields and 8 bits for registers.
                    if(currentlyEditingReg.getValue().isField(currentlyEditingReg))
                    {
                        int fieldWidth = pParser.getFieldWidth(currentlyEditingReg.getParent().getValue().getPmicName(), currentlyEditingReg.getValue().getPmicName());
                        String binaryString=hexToBinaryString(currentlyEditingReg.getValue().getPmicValue(), fieldWidth);
                        setTooltip(new Tooltip(currentlyEditingReg.getValue().getPmicName()+ " : " + currentlyEditingReg.getValue().getPmicValue()+ " : " +binaryString));
                    }
                    else {
                        String binaryString=hexToBinaryString(currentlyEditingReg.getValue().getPmicValue(), 8);
                        setTooltip(new Tooltip(currentlyEditingReg.getValue().getPmicName()+ " : " + currentlyEditingReg.getValue().getPmicValue()+ " : " +binaryString));
                    }
                }

            }
        });
        // Address cells color red when the row's value differs from its initial value and grey for
        // Reserved rows; field rows have an empty address and are cleared.
        addressCol.setCellFactory(column -> new TreeTableCell<PmicRegister,String>(){
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    TreeItem<PmicRegister> currentlyEditingReg = pmicPartitionTable.getTreeItem(getIndex());
                    String iniValue=currentlyEditingReg.getValue().getPmicInitialValue();
                    // A changed field turns its own address cell red, while its parent's red comes
                    // from the parent's own value comparison.
                    if (currentlyEditingReg != null && !iniValue.equalsIgnoreCase((currentlyEditingReg.getValue().getPmicValue()))) {
                        // Set text color to red if the value has changed
                        setStyle("-fx-text-fill: #ba0707;");
                    } else {
                        setStyle("-fx-text-fill: black;");
                    }
                    if(currentlyEditingReg.getValue().getPmicName().equalsIgnoreCase("Reserved")){
                        setStyle("-fx-text-fill: #677179;");
                        setEditable(false);
                    }
                }

            }
        });
    }

    /*******************************************************************************************/
    /*******************************************************************************************/
    /*******************************************************************************************/
    /**********************     Registers  Values Functions      **************************************/
    /*******************************************************************************************/
    /*******************************************************************************************/
    /*******************************************************************************************/
    int getPmicStructureVersion()
    {
        // The cast keeps the byte's sign, so a header byte of 0x01 gives 1, the only version
        // initializeWindow accepts, and 0xFF would give -1.
        return (int)tabPmicDataByteArray[0];
    }
    String getPmicI2cAddress()
    {
        // Byte 4 is shown as "0x" plus uppercase hex without padding, e.g. a byte of 0x33 shows
        // "0x33".
        return "0x"+Integer.toHexString((int)tabPmicDataByteArray[4]).toUpperCase();
    }
    /**
     * Same mapping as getPmicReferenceFromHeader, but from byte 1 of the full data array, so the
     * label matches the reference used to pick the JSON file.
     */
    String getRefID()
    {
        String referenceID="";
        // Bytes are signed, so 0xFF is matched by masking with 0xFF; a direct comparison with 0xFF
        // would never be true.
        if(tabPmicDataByteArray[1]==0x0){ referenceID="STPMIC1";}
        else if(tabPmicDataByteArray[1]==1){ referenceID="STPMIC1L";}
        else if(tabPmicDataByteArray[1]==2){ referenceID="STPMIC25";}
        else if(tabPmicDataByteArray[1]==3){ referenceID="STPMIC2L";}
        else if((tabPmicDataByteArray[1]&0xFF)==0xFF){referenceID="No PMIC";}
        else{ referenceID="unknown";}

        return referenceID;
    }
    /**
     * Maps byte 3 to "Customized", "A", "B" or "C" for codes 0 to 3, and anything else to
     * "unknown".
     */
    String getNvmID()
    {
        String nvmID="";
        if(tabPmicDataByteArray[3]==0x0){ nvmID="Customized";}
        else if(tabPmicDataByteArray[3]==1){ nvmID="A";}
        else if(tabPmicDataByteArray[3]==2){ nvmID="B";}
        else if(tabPmicDataByteArray[3]==3){ nvmID="C";}
        else{ nvmID="unknown";}

        // For the first reference and for "No PMIC", the ID is always shown as "-", whatever byte
        // 3 holds; getRefID is called again here rather than cached.
        if ((getRefID().equalsIgnoreCase("STPMIC1"))||(getRefID().equalsIgnoreCase("No PMIC") )) nvmID="-";

        return nvmID;
    }

    /**
     * Must run after a successful full read, since all four labels come from tabPmicDataByteArray.
     */
    void fillPmicInformation()
    {
        pVersion.setText(Integer.toString(getPmicStructureVersion()));
        pRefID.setText(getRefID());
        pNvmID.setText(getNvmID());
        pAddress.setText(getPmicI2cAddress());
    }
    /**
     * Expects a "0x"-prefixed hex string and returns its binary digits padded with zeros on the
     * left to bitWidth, e.g. ("0x05", 8) gives "00000101"; a wider value is not cut, and text that
     * is not hex gives null, which then prints as "null" in tooltips.
     */
    public static String hexToBinaryString(String hexString, int bitWidth) {
        String formattedBinaryString;
        try {
            // Parse the hex string to an integer
            // The first two characters ("0x" prefix) are skipped
            int number = Integer.parseInt(hexString.substring(2), 16);

            // Convert the integer to a binary string
            String binaryString = Integer.toBinaryString(number);

            // Pad the binary string with leading zeros to match the specified bit width
            formattedBinaryString = String.format("%" + bitWidth + "s", binaryString).replace(' ', '0');

        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here, so any other exception from the parse
            // goes up to the caller.
            return null;
        }

        return formattedBinaryString;
    }

    /**
     * Sets every register and field row, both current and initial value, from the data bytes after
     * the header; because initial values are reset, this marks the table as matching the device
     * and clears red marks.
     */
    public boolean updateTableFromPmicDataArray(int pTableRowsNumber)
    {
        // The check requires exactly header plus one byte per register row, e.g. 8 + 40 = 48;
        // otherwise nothing is changed and false tells the caller to clear the table.
        int offset=PMIC_HEADER_LENGTH;
        //If PMIC Data array length doesn't match nb of Registers: registers=rows
        if(tabPmicDataByteArray.length!= pTableRowsNumber + offset){
            mainController.addLogMessage("Be careful ! PMIC data array length does not match the table items.", errorColor);
            message = new Alert(Alert.AlertType.ERROR, "Be careful ! PMIC data array length does not match the table items.");
            message.setHeaderText(null);
            message.initOwner(pFileField.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false;
        }

        // Fill register and field values from the PMIC data array
        for (int i = 0; i < pTableRowsNumber ; i++) {
            // %02X on a byte gives its unsigned two-digit hex, e.g. byte -91 formats as "0xA5", so
            // Integer.decode later reads 165, not a negative number.
            String pmicValue = String.format("0x%02X", tabPmicDataByteArray[i+offset]);
            TreeItem<PmicRegister> item= pmicPartitionTable.getRoot().getChildren().get(i);
            //Register
            item.getValue().setPmicValue(pmicValue);
            item.getValue().setPmicInitialValue(pmicValue);
            //Fileds
            for (int j = 0; j < item.getChildren().size(); j++) {
                TreeItem<PmicRegister> field= item.getChildren().get(j);
                int fieldOffset= pParser.getFieldOffset(field.getParent().getValue().getPmicName(),field.getValue().getPmicName());
                int fieldWidth= pParser.getFieldWidth(field.getParent().getValue().getPmicName(),field.getValue().getPmicName());
                int parentWord=Integer.decode(field.getParent().getValue().getPmicValue());
                // Field values are derived from the parent word just set, using the JSON offset
                // and width; they are stored as unpadded uppercase hex, e.g. 3 becomes "0x3".
                int itemWord= pParser.extractBits(parentWord, fieldOffset, fieldWidth);
                String nvalue = Integer.toHexString(itemWord);
                field.getValue().setPmicValue("0x"+nvalue.toUpperCase());
                field.getValue().setPmicInitialValue("0x"+nvalue.toUpperCase());
            }
        }
        pmicPartitionTable.refresh();
        return true;
    }
    /**
     * Loads a header-less file image into the rows as current values only; initial values are left
     * as read from the device, so every differing row shows in red until a write and re-read or a
     * cancel re-read.
     */
    public boolean updateTableFromFileDataArray(byte[] fileData,int pTableRowsNumber)
    {
        //If File Data array length doesn't match nb of Registers: registers=rows
        if(fileData.length!= pTableRowsNumber ){
            mainController.addLogMessage("Be careful ! File data array length does not match the table items.", errorColor);
            message = new Alert(Alert.AlertType.ERROR, "Be careful ! File data array length does not match the table items.");
            message.setHeaderText(null);
            message.initOwner(pFileField.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false;
        }

        // Fill register and field values from the file data array
        for (int i = 0; i < pTableRowsNumber ; i++) {
            // File byte i goes to register row i, so the file must follow the table's register
            // order; the length check above ensures one byte per row.
            String pmicValue = String.format("0x%02X", fileData[i]);
            TreeItem<PmicRegister> item= pmicPartitionTable.getRoot().getChildren().get(i);
            //Register
            item.getValue().setPmicValue(pmicValue);
            //Fileds
            for (int j = 0; j < item.getChildren().size(); j++) {
                TreeItem<PmicRegister> field= item.getChildren().get(j);
                int fieldOffset= pParser.getFieldOffset(field.getParent().getValue().getPmicName(),field.getValue().getPmicName());
                int fieldWidth= pParser.getFieldWidth(field.getParent().getValue().getPmicName(),field.getValue().getPmicName());
                int parentWord=Integer.decode(field.getParent().getValue().getPmicValue());
                int itemWord= pParser.extractBits(parentWord, fieldOffset, fieldWidth);
                String nvalue = Integer.toHexString(itemWord);
                // Field values here use lowercase hex, e.g. "0xa", unlike the uppercase form used
                // elsewhere; the case-insensitive comparisons in the cells treat them the same.
                field.getValue().setPmicValue("0x"+nvalue);
            }
        }
        pmicPartitionTable.refresh();
        return true;
    }
    /**
     * Copies register-row values back into the data part of tabPmicDataByteArray; the header bytes
     * and field rows are not touched. Returns false only on a row-count mismatch.
     */
    public boolean updatePmicDataArrayFromTable()
    {
        int offset=PMIC_HEADER_LENGTH;
        int sz=pmicPartitionTable.getRoot().getChildren().size();

        //If PMIC Data array length doesn't match nb of Registers: registers=rows
        if(tabPmicDataByteArray.length!= sz+offset){
            mainController.addLogMessage("Be careful ! PMIC data array length does not match the table items.", errorColor);
            message = new Alert(Alert.AlertType.ERROR, "Be careful ! PMIC data array length does not match the table items.");
            message.setHeaderText(null);
            message.initOwner(pFileField.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            //Show Error
            message.showAndWait();
            return false;
        }
        // Each "0x"-prefixed hex value is parsed and cast to a byte, e.g. "0xA5" gives 165, stored
        // as byte -91, at index i + 8.
        for (int i = 0; i < sz; i++) {
            TreeItem<PmicRegister> item= pmicPartitionTable.getRoot().getChildren().get(i);
            //Register
            String pmicValue = item.getValue().getPmicValue();
            try {
                // Remove the "0x" prefix and parse the value
                byte value = (byte) Integer.parseInt(pmicValue.replace("0x", ""), 16);
                // A value that fails to parse only prints a message and leaves that array byte as
                // it was, so the write sends the previous value for that register.
                tabPmicDataByteArray[i+offset] = value;
            } catch (NumberFormatException e) {
                System.out.println("Error: Invalid hex string format for value: " + pmicValue);
            }
        }

        return true;
    }
    //Read PMIC Part and Fill Table
    public boolean ReadPmicPartitionData()
    {
        // Synchronous read on the caller's thread, used after a write or to discard file values; a
        // non-zero code returns false with the array and table unchanged.
        int ret= prog.ReadPmicPartition(pmicPartitionData, PMIC_PARTITION_LENGTH);
        if (ret!=0) return false;
        try {
            // Replaces the array with a new copy of exactly PMIC_PARTITION_LENGTH bytes, so the
            // length check below compares against the same size initializeWindow set.
            tabPmicDataByteArray = pmicPartitionData.getValue().getByteArray(0, PMIC_PARTITION_LENGTH);
        } catch (Exception e) {
            System.out.println("Cannot Load PMIC NVM Data !");
            return false;
        }
        //Update Table Values
        //If false, cannot fill table, nb of registers doesn't match data array length
        if(updateTableFromPmicDataArray(pmicPartitionTable.getRoot().getChildren().size())==false) {
            pmicPartitionTable.setRoot(null);
            return false;
        }
        // Save the current scroll position before refreshing the table
        ScrollBar oldVerticalBar=(ScrollBar) pmicPartitionTable.lookup(".scroll-bar:vertical");
        // The scroll position is kept around refresh, as in ReadPmicPartitionDataAction, so
        // verification reads do not move the view.
        double oldVerticalBarLine = 0;
        if (oldVerticalBar != null) {oldVerticalBarLine = oldVerticalBar.getValue();}

        pmicPartitionTable.refresh();

        // Restore the scroll position after refreshing the table
        if (oldVerticalBar != null) {
            oldVerticalBar.setValue(oldVerticalBarLine);
        }
    return true;
    }

    // Save byte array to file
    public static boolean saveByteArrayToFile(byte[] byteArray, String filePath, int offset, int length) {
        // Writes exactly length bytes starting at offset and truncates any existing file; the
        // stream closes through try-with-resources, and any IOException, including a bad range,
        // returns false.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(byteArray, offset, length);
            System.out.println("File saved successfully.");
            return true;
        } catch (IOException e) {
            System.err.println("Error saving file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads only PMIC_HEADER_LENGTH bytes into its own buffer, so it can run before
     * PMIC_PARTITION_LENGTH is known; an empty string means the read or copy failed and is told
     * apart from the "No PMIC" and "unknown" results.
     */
    public String getPmicReferenceFromHeader()
    {
        byte[] tabPmicDataByteHeader=new byte[PMIC_HEADER_LENGTH];
        PointerByReference pmicPartitionDataHeader= new PointerByReference();
        Arrays.fill(tabPmicDataByteHeader, (byte)0);
        //Read Partition Header
        int ret= prog.ReadPmicPartition(pmicPartitionDataHeader, PMIC_HEADER_LENGTH);
            // A non-zero return code from the header read gives "", which initializeWindow reports
            // as a possibly missing partition.
            if (ret!=0) return "";
        try {
            tabPmicDataByteHeader = pmicPartitionDataHeader.getValue().getByteArray(0, PMIC_HEADER_LENGTH);
        } catch (Exception e) {
            System.out.println("Cannot Load PMIC NVM Data !");
            return "";
        }
        //Check PMIC Reference
        String referenceID="";
        // Byte 1 picks the reference, and these strings must match the names initializeWindow
        // compares against and the JSON file names, e.g. code 2 selects the 40-byte layout.
        if(tabPmicDataByteHeader[1]==0x0){ referenceID="STPMIC1";}
        else if(tabPmicDataByteHeader[1]==1){ referenceID="STPMIC1L";}
        else if(tabPmicDataByteHeader[1]==2){ referenceID="STPMIC25";}
        else if(tabPmicDataByteHeader[1]==3){ referenceID="STPMIC2L";}
        else if((tabPmicDataByteHeader[1]&0xFF)==0xFF){referenceID="No PMIC";}
        else{ referenceID="unknown";}

        return referenceID;
    }

    /**
     * Recomputes every child field of a register from newValue, which is decoded the same way as
     * the typed register text, e.g. "0xA5" with a 4-bit field at offset 4 passes 165, offset 4 and
     * width 4 to extractBits.
     */
    private void updateItemFieldsValues( TreeItem<PmicRegister> parent, String newValue)
    {
        // Fields for each register
        for (TreeItem<PmicRegister> field : parent.getChildren()) {
            int fieldOffset = pParser.getFieldOffset(parent.getValue().getPmicName(), field.getValue().getPmicName());
            int fieldWidth = pParser.getFieldWidth(parent.getValue().getPmicName(), field.getValue().getPmicName());
            int parentWord = Integer.decode(newValue);
            int itemWord = pParser.extractBits(parentWord, fieldOffset, fieldWidth);
            String nvalue = Integer.toHexString(itemWord);
            field.getValue().setPmicValue("0x" + nvalue);
        }
    }

    /**
     * Compares a header-less file image with the data bytes after the header; two nulls count as
     * equal, and a file longer than the data part never does.
     */
    public boolean isFileByteArrayEqualToPmicDataArray(byte[] array1) {
        // If one of the arrays is null, they are equal only if both are null
        if (array1 == null || tabPmicDataByteArray == null) {
            return array1 == tabPmicDataByteArray;
        }
        // PMIC Array Length Without Header Must not be Shorter than File Length
        if(((tabPmicDataByteArray.length-PMIC_HEADER_LENGTH)<array1.length)) return false;

        // Compare the elements of the arrays
        for (int i = 0; i < array1.length; i++) {
            // File byte i is matched against array byte 8 + i; the first difference returns false,
            // so the write goes ahead.
            if (array1[i] != tabPmicDataByteArray[PMIC_HEADER_LENGTH+i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one fixed-width text line per register row, with name, address and value padded to
     * 50, 15 and 15 characters; field rows are not exported. Failure and success are both logged
     * and shown in an alert.
     */
    private void exportPmicToText(String fileName) {
            // Prepare a list of strings to store the PMIC data
            List<String> lines = new ArrayList<>();

            // Traverse the table items
            TreeItem<PmicRegister> root = pmicPartitionTable.getRoot();
            // With no table built, only the header and separator are written.
            if (root != null) {
                for (TreeItem<PmicRegister> child : root.getChildren()) {
                    if (child.getValue() != null) {
                        PmicRegister pRegister = child.getValue();

                        // Format the data into a single line
                        String line = String.format("%-50s | %-15s | %-15s",
                                pRegister.getPmicName(),
                                pRegister.getPmicAddress(),
                                pRegister.getPmicValue());

                        // Add the line to the list
                        lines.add(line);
                    }
                }
            }

            // Write the data to a text file
            try (FileWriter writer = new FileWriter(fileName)) {
                // Write the header
                writer.write(String.format("%-50s | %-15s | %-15s\n", "Name", "Address", "Value"));
                // Each run of dashes is built by replacing the NUL characters of a new char array
                // of that length, matching the column widths 50, 15 and 15.
                writer.write(new String(new char[50]).replace("\0", "-") + "-+-" +
                        new String(new char[15]).replace("\0", "-") + "-+-" +
                        new String(new char[15]).replace("\0", "-") + "\n");

                // Write each line
                for (String line : lines) {
                    writer.write(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
                mainController.addLogMessage("Failed to export PMIC NVM data to text file.", errorColor);
                message = new Alert(Alert.AlertType.ERROR, "Failed to export PMIC NVM data to text file.");
                message.initOwner(pFileField.getScene().getWindow());
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                //Show Error
                message.showAndWait();
                return;
            }
            mainController.addLogMessage("Export PMIC NVM table is done successfully",successColor);
            /******************************** info message : export succeeded ******************************************************/
            message = new Alert(Alert.AlertType.INFORMATION, "Export PMIC NVM table is done successfully");
            message.setHeaderText(null);
            message.initOwner(pFileField.getScene().getWindow());
            message.showAndWait();
        }

    /**
     * Exports the table as text through exportPmicToText, which reports its own success or
     * failure; nothing happens if the dialog is closed without choosing a file.
     */
    @FXML
    private void savePartitionFileTextPATH(ActionEvent event) {
        //File input
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save file");
        //Handling of Filters
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.txt"));
        // The save dialog is owned by the binary save button's window, which puts it in the same
        // window as this button.
        File file = fileChooser.showSaveDialog(savePartitionButton.getScene().getWindow());
        if (file != null) {
            int ret=0;
            exportPmicToText(file.getAbsolutePath());
        }

    }




}
