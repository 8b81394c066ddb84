/*
 * Backs a calculator panel with three tools: a 32-bit converter, a checksum of a firmware file
 * summed per segment, and a checksum of a flash range read from the connected device on a
 * background thread. The converter keeps decimal, hex and binary text fields and 32 bit check
 * boxes in step through the static result value. Each text-field listener parses its field into
 * result and mirrors result onto the check boxes. calculateNumber then rebuilds result from the
 * boxes and rewrites all three fields and the bit labels. Checksums go through the shared
 * Programmer instance, and reports go to the main window log or the flash info fields.
 * setConfigController and setMainController must be called before initializeCalculator, the
 * checksum actions or the fill and blank launchers, since those dereference the two controllers.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.files.FileData;
import com.st.files.FileManager;
import com.st.files.FileType;
import com.st.files.SegmentData;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

public class CalculatorWindowController implements Initializable {

    // ---------------------- Decimal, Hexa and Binary fields fx:id ------------------------
    @FXML    public TextField decimalValueField;
    @FXML    public TextField hexaValueField;
    @FXML    public TextField binaryValueField;

    // ---------------------- labelXX fx:id for the 32 bits labels ----------------------
    @FXML    public Label labelBit31;
    @FXML    public Label labelBit30;
    @FXML    public Label labelBit29;
    @FXML    public Label labelBit28;
    @FXML    public Label labelBit27;
    @FXML    public Label labelBit26;
    @FXML    public Label labelBit25;
    @FXML    public Label labelBit24;
    @FXML    public Label labelBit23;
    @FXML    public Label labelBit22;
    @FXML    public Label labelBit21;
    @FXML    public Label labelBit20;
    @FXML    public Label labelBit19;
    @FXML    public Label labelBit18;
    @FXML    public Label labelBit17;
    @FXML    public Label labelBit16;
    @FXML    public Label labelBit15;
    @FXML    public Label labelBit14;
    @FXML    public Label labelBit13;
    @FXML    public Label labelBit12;
    @FXML    public Label labelBit11;
    @FXML    public Label labelBit10;
    @FXML    public Label labelBit09;
    @FXML    public Label labelBit08;
    @FXML    public Label labelBit07;
    @FXML    public Label labelBit06;
    @FXML    public Label labelBit05;
    @FXML    public Label labelBit04;
    @FXML    public Label labelBit03;
    @FXML    public Label labelBit02;
    @FXML    public Label labelBit01;
    @FXML    public Label labelBit00;

    // ---------------------- checkBoxBitXX fx:id for the 32 check boxes ----------------------
    @FXML    public CheckBox checkBoxBit31;
    @FXML    public CheckBox checkBoxBit30;
    @FXML    public CheckBox checkBoxBit29;
    @FXML    public CheckBox checkBoxBit28;
    @FXML    public CheckBox checkBoxBit27;
    @FXML    public CheckBox checkBoxBit26;
    @FXML    public CheckBox checkBoxBit25;
    @FXML    public CheckBox checkBoxBit24;
    @FXML    public CheckBox checkBoxBit23;
    @FXML    public CheckBox checkBoxBit22;
    @FXML    public CheckBox checkBoxBit21;
    @FXML    public CheckBox checkBoxBit20;
    @FXML    public CheckBox checkBoxBit19;
    @FXML    public CheckBox checkBoxBit18;
    @FXML    public CheckBox checkBoxBit17;
    @FXML    public CheckBox checkBoxBit16;
    @FXML    public CheckBox checkBoxBit15;
    @FXML    public CheckBox checkBoxBit14;
    @FXML    public CheckBox checkBoxBit13;
    @FXML    public CheckBox checkBoxBit12;
    @FXML    public CheckBox checkBoxBit11;
    @FXML    public CheckBox checkBoxBit10;
    @FXML    public CheckBox checkBoxBit09;
    @FXML    public CheckBox checkBoxBit08;
    @FXML    public CheckBox checkBoxBit07;
    @FXML    public CheckBox checkBoxBit06;
    @FXML    public CheckBox checkBoxBit05;
    @FXML    public CheckBox checkBoxBit04;
    @FXML    public CheckBox checkBoxBit03;
    @FXML    public CheckBox checkBoxBit02;
    @FXML    public CheckBox checkBoxBit01;
    @FXML    public CheckBox checkBoxBit00;


    // ---------------------- Calculator -------------------------------------

    // Result variable where the calculation is done
    static int result = 0;


    // ---------------------- File checksum calculator -------------------------------------
    @FXML    void calculateChecksumFile() {
        // Each failed check shows a modal error owned by the path field's window and returns
        // before anything is logged, so the log only starts once the path is non-empty, exists and
        // is readable.
        if (fileChecksumPath.getText().equals(""))
        {
            Alert message = new Alert(AlertType.ERROR, "Binary file Path is empty");
            message.setTitle("File Binary Checksum");
            message.initOwner(fileChecksumPath.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        File file = new File(fileChecksumPath.getText());
        if (!file.exists())
        {
            Alert message = new Alert(AlertType.ERROR, "Binary file does not exist");
            message.setTitle("File Binary Checksum");
            message.initOwner(fileChecksumPath.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // Make sure the file can be read before parsing it
        try {
            Files.readAllBytes(file.toPath());
        }
        catch (Exception ex) {
            System.out.println("Cannot Read file");
            Alert message = new Alert(AlertType.ERROR, "Cannot read binary file");
            message.setTitle("File Binary Checksum");
            message.initOwner(fileChecksumPath.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // Every line below goes to the main window log, so mainController must already be set; the
        // blank line separates this report from earlier output.
        mainController.addLogMessage(" ");
        mainController.addLogMessage("======================  File Checksum Calculator  =====================");
        mainController.addLogMessage("   Path     : " + file.toString());

        FileManager fileManager = new FileManager();
        // openFile takes a wide string path; a null result ends the method with no alert and no
        // further log line.
        FileType fileType = fileManager.openFile(new WString(file.toString()));
        if (fileType == null)
            return;

        int openedFileSize = 0;
        // TSV files are rejected after the header lines were logged, so the report ends with the
        // unsupported message instead of segment data.
        if (fileManager.isTsv())
        {
            mainController.addLogMessage("File format not supported !");
            return;
        }

        // Any non-TSV result is cast to FileData whose segments are cast to SegmentData, and each
        // segment is checksummed on its own.
        FileData fileData = (FileData) fileType;
        openedFileSize = 0;
        mainController.addLogMessage("   Segments total number : " + fileData.getSegments().size());

        // Per-segment checksums are added in 32-bit int arithmetic, so the total wraps modulo
        // 2^32; for example 0xFFFFFFF0 plus 0x20 prints as 0x00000010.
        int totalChecksumValue = 0;
        for (int i = 0; i < fileData.getSegments().size(); i++)
        {
            SegmentData segment = (SegmentData) fileData.getSegments().get(i);
            // getCheckSum copies segment.getSize() bytes of the segment data into native memory
            // before asking the programmer library for the sum, so the data array must hold at
            // least that many bytes.
            int checksumValue = getCheckSum(segment.getData(), segment.getSize());
            openedFileSize += segment.getSize();
            mainController.addLogMessage("   Segment [" + i + "] :");
            // %08X pads the address to eight hex digits while the size uses plain %X, so a
            // 0x400-byte segment at 0x08000000 logs as Address = 0x08000000 and Size = 0x400.
            mainController.addLogMessage("       Address  = " + "0x" + String.format("%08X", segment.getAddress()));
            mainController.addLogMessage("       Size     = " + "0x" + String.format("%X", segment.getSize()));
            mainController.addLogMessage("       Checksum = " + "0x" + String.format("%08X", checksumValue));
            totalChecksumValue += checksumValue;
        }
        mainController.addLogMessage("   Segments total checksum : " + "0x" + String.format("%08X", totalChecksumValue));
        mainController.addLogMessage("--------------------------------------------------------------------------------------------------------");
    }


    // ---------------------- File Browse : Open Dialog window to select file path  -------------------------------------
    @FXML    private void browseFilePATH(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose File");
        // The filter matches *.*, so it names the file type in the dialog without restricting
        // which file can be picked.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.*"));
        File file = fileChooser.showOpenDialog(fileChecksumPath.getScene().getWindow());
        // Cancelling the dialog returns null and leaves the previous path in the field.
        if (file != null)
            fileChecksumPath.setText(file.getAbsolutePath());
    }


    // ---------------------- Flash checksum calculator ------------------------------------
    @FXML    void calculateChecksumFlash() {
        // First check if connected
        int isConnected = programmer.checkDeviceConnection();
        // checkDeviceConnection reports 1 for a live connection; any other value stops here,
        // before the MPU and interface checks, which are tested in that order.
        if (isConnected != 1) {
            Alert message = new Alert(AlertType.ERROR, "Device is disconnected, please connect to device !");
            message.setTitle("Flash Memory Checksum");
            message.setHeaderText(null);
            message.initOwner(flashChecksumAddress.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        if (programmer.isMPU) {
            Alert message = new Alert(AlertType.ERROR, "MPU devices are not supported !");
            message.setTitle("Flash Memory Checksum");
            message.setHeaderText(null);
            message.initOwner(flashChecksumAddress.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // isSTLINKInterface is a static flag on ConfigController, read here without going through
        // the configController instance.
        if (!ConfigController.isSTLINKInterface) {
            Alert message = new Alert(AlertType.ERROR, "Operation is supported only for STLINK interfaces !");
            message.setTitle("Flash Memory Checksum");
            message.setHeaderText(null);
            message.initOwner(flashChecksumAddress.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        new PointerByReference();

        // Both fields need the 0x prefix; if either lacks it, control skips this whole block and
        // reaches the single prefix alert at the end of the method.
        if (flashChecksumAddress.getText().startsWith("0x") && flashChecksumSize.getText().startsWith("0x"))
        {
            // Ten characters is the 0x prefix plus eight hex digits, the most a 32-bit value
            // needs; 0x080000000, with nine digits, is rejected here.
            if (flashChecksumAddress.getText().length() > 10)
            {
                Alert message = new Alert(AlertType.ERROR, "Max Hex address must not exceed a length of 8 digits !");
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            int address;
            try {
                // parseUnsignedInt accepts the full 32-bit range, so 0x90000000 is kept as a
                // negative int with the same bit pattern; an empty or non-hex remainder such as
                // '0x' or '0xZZ' throws and shows the alert.
                address = Integer.parseUnsignedInt(flashChecksumAddress.getText().substring(2), 16);
            }
            catch (Exception ex) {
                Alert message = new Alert(AlertType.ERROR, "Wrong hex value for Flash Start Address !");
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            int size;
            try {
                // Size is parsed the same way; a value above 0xFFFFFFFF makes parseUnsignedInt
                // throw, which lands in the alert below.
                size = Integer.parseUnsignedInt(flashChecksumSize.getText().substring(2), 16);
            }
            catch (Exception ex) {
                Alert message = new Alert(AlertType.ERROR, "Wrong hex value for Flash Size !");
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            // The connection monitor is paused for the duration of the read: stopped here on the
            // UI thread and started again in succeeded() once the task completes normally.
            configController.stopConnectionMonitor();
            // Compute the flash checksum in a background thread
            Task<Integer> readMemory = new Task<Integer>() {
                @Override
                protected Integer call() {
                    // call() runs on the worker thread and only talks to the programmer library;
                    // no JavaFX control is touched here.
                    return programmer.getFlashChecksum(address, size);
                }

                @Override
                protected void succeeded() {
                    // succeeded() runs on the JavaFX Application Thread, so the info fields can be
                    // updated here; deviceStructure is refreshed only if configController still
                    // reports a connection.
                    configController.startConnectionMonitor();
                    getValue().intValue();
                    if (configController.isConnected) {
                        deviceStructure = programmer.GetDeviceStructure();
                        flashMemoryInfo.setText(Programmer.byteArrayToString(deviceStructure.name));
                        // flashSize is shown as a count of KB: 0 shows '-', an exact multiple of
                        // 1024 such as 2048 shows '2 MB - 0x200000', and anything else such as 512
                        // shows '512 KB - 0x80000', the hex part being flashSize * 1024.
                        if (deviceStructure.flashSize == 0)
                            flashMemorySize.setText("-");
                        else if ((deviceStructure.flashSize >= 1024) && (deviceStructure.flashSize % 1024 == 0))
                            flashMemorySize.setText(Integer.toString(deviceStructure.flashSize / 1024).concat(" MB").concat(" - 0x").concat(Integer.toHexString(deviceStructure.flashSize * 1024).toUpperCase()));
                        else
                            flashMemorySize.setText(Integer.toString(deviceStructure.flashSize).concat(" KB").concat(" - 0x").concat(Integer.toHexString(deviceStructure.flashSize * 1024).toUpperCase()));
                    }
                }
            };
            // A daemon thread does not keep the JVM alive at exit; the method returns at once and
            // the UI stays responsive while the read runs.
            Thread massEraseThread = new Thread(readMemory, "Read Flash Memory");
            massEraseThread.setDaemon(true);
            massEraseThread.start();
            return;
        }

        // Reached only when at least one of the two fields lacks the 0x prefix.
        Alert message = new Alert(AlertType.ERROR, "Hex value should start with 0x");
        message.setHeaderText(null);
        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        message.showAndWait();
    }


    // --------------------- Get checksum information from programmer Api  ------------------------------------
    private Programmer programmer = Programmer.getInstance();

    // --------------------- Needed to use status of connection ------------------------------------
    private ConfigController configController;

    // --------------------- Connected device information ------------------------------------
    public IProgrammer.generalInf deviceStructure;

    // ----------- Needed to use openFillMemoryWindow(), checkBlank() and addLogMessage() ------------
    private MainWindowController mainController = null;
    /**
     * Must be called before initializeCalculator or calculateChecksumFlash, which use
     * configController without a null check.
     */
    public void setConfigController(ConfigController controller) {
        this.configController = controller;
    }
    /**
     * Must be called before the file checksum, fill memory or blank check actions, which log to or
     * delegate to mainController.
     */
    public void setMainController(MainWindowController controller) {
        this.mainController = controller;
    }



    // --------------------- Lists of checkboxes and lables for 32 bit field ------------------------------------
    List<CheckBox> checkBoxList = new ArrayList<>();
    /**
     * Both lists are filled in initialize with bit 31 first, so list index i holds the control for
     * bit 31 - i.
     */
    List<Label> labelList = new ArrayList<>();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL arg0, ResourceBundle arg1) {

        // Populate all the bit's checkbox list
        populateCheckBoxList();

        // Populate all the bit's label list
        populateLabelList();

        // reset the value of result
        result = 0;

        // The below code allows auto evaluation when user insert a decimal value
        decimalValueField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Typing in any of the three fields fires its listener, which parses that field and
            // ends in calculateNumber rewriting the other two; a change listener only fires when
            // the text actually changes, so rewriting a field with its own value stops the chain.
            calculateInputDecimalNumber();
        });

        // The below code allows auto evaluation when user insert a hexa value
        hexaValueField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each keystroke is evaluated immediately, so a partial entry such as '0' while typing
            // '0x1F' is skipped inside calculateInputHexNumber.
            calculateInputHexNumber();
        });

        // The below code allows auto evaluation when user insert a binary value
        binaryValueField.textProperty().addListener((observable, oldValue, newValue) -> {
            // A character other than 0 or 1 makes the parse fail and raises an alert on that
            // keystroke.
            calculateInputBinNumber();
        });
    }



    /**
     * Not run by initialize; it fills the flash name and size fields only when configController
     * reports a connection, and leaves them unchanged otherwise.
     */
    public void initializeCalculator(){
        if (configController.isConnected) {
            deviceStructure = programmer.GetDeviceStructure();
            flashMemoryInfo.setText(Programmer.byteArrayToString(deviceStructure.name));
            // Same formatting as in the flash checksum task: 0 gives '-', multiples of 1024 are
            // shown in MB and others in KB, with flashSize * 1024 in hex.
            if (deviceStructure.flashSize == 0)
                flashMemorySize.setText("-");
            else if ((deviceStructure.flashSize >= 1024) && (deviceStructure.flashSize % 1024 == 0))
                flashMemorySize.setText(Integer.toString(deviceStructure.flashSize / 1024).concat(" MB").concat(" - 0x").concat(Integer.toHexString(deviceStructure.flashSize * 1024).toUpperCase()));
            else
                flashMemorySize.setText(Integer.toString(deviceStructure.flashSize).concat(" KB").concat(" - 0x").concat(Integer.toHexString(deviceStructure.flashSize * 1024).toUpperCase()));
        }
    }

    // Method to populate 32 bit's checkbox list
    void populateCheckBoxList()
    {
        // checkBoxBit31 goes first, so index 0 is the most significant bit and index 31 is bit 0;
        // calculateNumber and the input converters rely on that order.
        checkBoxList.add(checkBoxBit31);
        checkBoxList.add(checkBoxBit30);
        checkBoxList.add(checkBoxBit29);
        checkBoxList.add(checkBoxBit28);
        checkBoxList.add(checkBoxBit27);
        checkBoxList.add(checkBoxBit26);
        checkBoxList.add(checkBoxBit25);
        checkBoxList.add(checkBoxBit24);
        checkBoxList.add(checkBoxBit23);
        checkBoxList.add(checkBoxBit22);
        checkBoxList.add(checkBoxBit21);
        checkBoxList.add(checkBoxBit20);
        checkBoxList.add(checkBoxBit19);
        checkBoxList.add(checkBoxBit18);
        checkBoxList.add(checkBoxBit17);
        checkBoxList.add(checkBoxBit16);
        checkBoxList.add(checkBoxBit15);
        checkBoxList.add(checkBoxBit14);
        checkBoxList.add(checkBoxBit13);
        checkBoxList.add(checkBoxBit12);
        checkBoxList.add(checkBoxBit11);
        checkBoxList.add(checkBoxBit10);
        checkBoxList.add(checkBoxBit09);
        checkBoxList.add(checkBoxBit08);
        checkBoxList.add(checkBoxBit07);
        checkBoxList.add(checkBoxBit06);
        checkBoxList.add(checkBoxBit05);
        checkBoxList.add(checkBoxBit04);
        checkBoxList.add(checkBoxBit03);
        checkBoxList.add(checkBoxBit02);
        checkBoxList.add(checkBoxBit01);
        checkBoxList.add(checkBoxBit00);
    }

    // Method to populate 32 bit's label list
    void populateLabelList()
    {
        // Same order as the check boxes, so labelList.get(i) and checkBoxList.get(i) describe the
        // same bit.
        labelList.add(labelBit31);
        labelList.add(labelBit30);
        labelList.add(labelBit29);
        labelList.add(labelBit28);
        labelList.add(labelBit27);
        labelList.add(labelBit26);
        labelList.add(labelBit25);
        labelList.add(labelBit24);
        labelList.add(labelBit23);
        labelList.add(labelBit22);
        labelList.add(labelBit21);
        labelList.add(labelBit20);
        labelList.add(labelBit19);
        labelList.add(labelBit18);
        labelList.add(labelBit17);
        labelList.add(labelBit16);
        labelList.add(labelBit15);
        labelList.add(labelBit14);
        labelList.add(labelBit13);
        labelList.add(labelBit12);
        labelList.add(labelBit11);
        labelList.add(labelBit10);
        labelList.add(labelBit09);
        labelList.add(labelBit08);
        labelList.add(labelBit07);
        labelList.add(labelBit06);
        labelList.add(labelBit05);
        labelList.add(labelBit04);
        labelList.add(labelBit03);
        labelList.add(labelBit02);
        labelList.add(labelBit01);
        labelList.add(labelBit00);
    }

    // --------------------- Method for the Calculator ------------------------------------
    @FXML    void calculateNumber()
    {
        // index counts the bit number upward while i walks the list downward, pairing list index
        // 31 with bit 0 and list index 0 with bit 31.
        int index = 0;

        for (int i = 31; i >= 0; i--)
        {
            // All 32 bits are set or cleared, so result depends only on the boxes; with only
            // checkBoxBit04 selected (list index 27, reached at index 4) result is 16, shown as
            // 16, 0x10 and 10000.
            if ( checkBoxList.get(i).selectedProperty().getValue() == true ) {
                result |= 1 << (index);
            }
            else
            {
                result &=~ (1 << (index));
            }

            index++;
        }
        // Unsigned formatting keeps bit 31 meaningful: with every box checked result is -1, but
        // the fields show 4294967295, 0xFFFFFFFF and thirty-two 1s.
        decimalValueField.setText(Integer.toUnsignedString(result, 10));
        // toHexString and toBinaryString drop leading zeros, so the hex and binary fields show the
        // shortest form rather than a fixed width.
        hexaValueField.setText("0x" + Integer.toHexString(result).toUpperCase());
        binaryValueField.setText(Integer.toBinaryString(result).replace(" ", "0"));
        highlightBitLabel();

        // With the below code, the cursor will always stay at the end of the field (number)
        decimalValueField.positionCaret(decimalValueField.getText().length());
        hexaValueField.positionCaret(hexaValueField.getText().length());
        binaryValueField.positionCaret(binaryValueField.getText().length());
    }

    @FXML    void resetNumber()
    {
        // result is zeroed and every box cleared before calculateNumber, which then writes 0, 0x0
        // and 0 to the fields and turns every label black.
        result = 0;
        for (int i = 31; i >= 0; i--)
        {
            checkBoxList.get(i).setSelected(false);
        }
        calculateNumber();
    }

    // Method to change the color of label when calculating from Hexa, Decimal or Bin
    void highlightBitLabel()
    {
        // Reads the check boxes, not result, so the labels match what calculateNumber just
        // computed from the same boxes: selected bits show a red 1, the others a black 0.
        int index = 0;
        for (int i = 31; i >= 0; i--)
        {
            if (checkBoxList.get(i).selectedProperty().getValue()) {
                labelList.get(i).setText("1");
                labelList.get(i).setStyle("-fx-text-fill: red ; -fx-font-size: 14pt ; -fx-font-weight: bold;");
            }
            else
            {
                labelList.get(i).setText("0");
                labelList.get(i).setStyle("-fx-text-fill: black ; -fx-font-size: 14pt ; -fx-font-weight: bold;");
            }
            index++;
        }
    }


    // --------------------- Converting from decimal field ------------------------------------
    @FXML    void calculateInputDecimalNumber() {
        // An empty decimal field counts as 0, so clearing the field resets all bits instead of
        // raising an error.
        int inValue = 0;

        // Get the decimal field value from text field
        String in = decimalValueField.getText();
        try{
            if (in.isEmpty())
                inValue = 0;
            else
                inValue = Integer.parseUnsignedInt(in, 10);
        }
        catch (Exception ex) {
            System.out.println("ERROR Converting input decimal value");
            Alert message = new Alert(AlertType.ERROR, "ERROR Converting input decimal value !");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // Set the result with the decimal value
        result = inValue;

        // Reflect (check or uncheck) all the checkboxes accordingly
        int index = 0;
        // Mirrors result onto the boxes with the same bit pairing as calculateNumber; for example
        // 5 checks checkBoxBit02 and checkBoxBit00 and clears the other 30.
        for (int i = 31; i >= 0; i--)
        {
            if ( ((result >> index) & 1) == 1 )
            {
                checkBoxList.get(i).setSelected(true);
            }
            else {
                checkBoxList.get(i).setSelected(false);
            }
            index++;
        }
        // calculateNumber rebuilds result from the boxes just set, so the value round-trips
        // unchanged, then refreshes the other fields and the labels.
        calculateNumber();
    }


    // --------------------- Converting from hexa field ------------------------------------
    @FXML    void calculateInputHexNumber() {
        int inValue = 0;

        // Get the hexa field value from text field
        String in = hexaValueField.getText();

        // Wait until the "0x" prefix is complete before evaluating
        if ("0x".startsWith(in))
            return;

        // The check above is true only for '', '0' and '0x', so anything reaching this point must
        // carry the prefix: 'FF' alerts here while '0' simply waits.
        if (!in.startsWith("0x"))
        {
            Alert message = new Alert(AlertType.ERROR, "Hex value should start with 0x");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // More than ten characters means more than eight hex digits after 0x, which cannot fit in
        // 32 bits.
        if (in.length() > 10)
        {
            Alert message = new Alert(AlertType.ERROR, "Max Hex width must not exceed a length of 8 digits !");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // The text after 0x is parsed as unsigned, so 0x80000000 becomes the int with only bit 31
        // set; a non-hex character, as in '0xG1', lands in the alert.
        try {
            if (in.isEmpty())
                inValue = 0;
            else
                inValue = Integer.parseUnsignedInt(in.substring(2), 16);
        }
        catch (Exception ex) {
            System.out.println("ERROR Converting input Hex value");
            Alert message = new Alert(AlertType.ERROR, "ERROR Converting input Hex value !");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // Set the result with the hexa value
        result = inValue;

        // Reflect (check or uncheck) all the checkboxes accordingly
        int index = 0;
        for (int i = 31; i >= 0; i--)
        {
            if ( ((result >> index) & 1) == 1 )
            {
                checkBoxList.get(i).setSelected(true);
            }
            else {
                checkBoxList.get(i).setSelected(false);
            }
            index++;
        }
        // calculateNumber writes the hex text back in uppercase, so typing '0xff' becomes '0xFF',
        // which fires this listener once more with the same value and then stops.
        calculateNumber();
    }


    // --------------------- Converting from binary field ------------------------------------
    @FXML    void calculateInputBinNumber() {
        int inValue = 0;

        // Get the binary field value from text field
        String in = binaryValueField.getText();

        // The 32-character limit matches the 32 check boxes; leading zeros count toward it, so 33
        // zeros are rejected even though their value is 0.
        if (in.length() > 32)
        {
            Alert message = new Alert(AlertType.ERROR, "Max Bin width must not exceed a length of 32 bits !");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        
        // Parsed as unsigned base 2, so a 32-digit value starting with 1 sets bit 31 and yields a
        // negative int with that bit pattern.
        try {
            if (in.isEmpty())
                inValue = 0;
            else
                inValue = Integer.parseUnsignedInt(in, 2);
        }
        catch (Exception ex) {
            System.out.println("ERROR Converting input Bin value");
            Alert message = new Alert(AlertType.ERROR, "ERROR Converting input Bin value !");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        // Set the result with the binary value
        result = inValue;

        // Reflect (check or uncheck) all the checkboxes accordingly
        int index = 0;
        for (int i = 31; i >= 0; i--)
        {
            if ( ((result >> index) & 1) == 1 )
            {
                checkBoxList.get(i).setSelected(true);
            }
            else {
                checkBoxList.get(i).setSelected(false);
            }
            index++;
        }
        calculateNumber();
    }

    /**
     * Copies the first length bytes of arr into a new JNA native buffer because the programmer
     * call takes a Pointer, not a Java array; an arr shorter than length throws
     * ArrayIndexOutOfBoundsException in the copy loop.
     */
    public int getCheckSum(byte[] arr, int length) {
        int cks = 0;
        Pointer data = new Memory(length);
        for (int i = 0; i < length; i++)
            data.setByte(i, arr[i]);
        // The returned int is passed on unchanged; calculateChecksumFile adds it into its wrapping
        // total.
        cks = programmer.getCheckSum(data, length);
        return cks;
    }


    @FXML public void launchFillMemory() {
        // First check if connected
        int isConnected = programmer.checkDeviceConnection();
        // Unlike calculateChecksumFlash, only the connection is checked before handing over to
        // mainController.
        if (isConnected != 1) {
            Alert message = new Alert(AlertType.ERROR, "Device is disconnected, please connect to device !");
            message.setTitle("Fill Memory");
            message.setHeaderText(null);
            message.initOwner(flashChecksumAddress.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        mainController.openFillMemoryWindow();
    }

    @FXML public void launchBlankCheck() {
        // First check if connected
        int isConnected = programmer.checkDeviceConnection();
        if (isConnected != 1) {
            Alert message = new Alert(AlertType.ERROR, "Device is disconnected, please connect to device !");
            message.setTitle("Fill Memory");
            message.setHeaderText(null);
            message.initOwner(flashChecksumAddress.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        // The blank check itself runs in mainController; this method only gates it on a live
        // connection.
        mainController.checkBlank();
    }


    // ---------------------- Flash checksum variables   ---------------------------------------------

    // ---------------------- Variables for File to checksum-------------------------------------
    public @FXML TextField fileChecksumPath;

    // ---------------------- Variables for Flash information indicators ---------------------------
    public @FXML TextField flashMemoryInfo;
    /**
     * Both flash info fields are filled by initializeCalculator and by the flash checksum task's
     * succeeded(), and only while connected.
     */
    public @FXML TextField flashMemorySize;

    // ---------------------- Variables for Flash checksum indicators ------------------------------
    public @FXML TextField flashChecksumAddress;
    /**
     * Read as 0x-prefixed hex by calculateChecksumFlash; flashChecksumAddress's window also owns
     * the connection alerts of the fill and blank check actions.
     */
    public @FXML TextField flashChecksumSize;

}
