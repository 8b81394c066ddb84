/*
 * A JavaFX controller for a Serial Wire Viewer window, which sets up trace reception through the
 * Programmer singleton and shows printf output in a styled text area. startReception either
 * restarts an existing setup or configures a new one. It then opens the log file, starts a daemon
 * thread that polls printf data every 250 ms, calls Run, and starts a second daemon thread that
 * calls System.gc. pauseSWV interrupts both threads and closes reception and the log. Static
 * fields keep the clock, port, log files and run state across controller instances. The text area
 * is paged in 300-line snapshots, and older ones are put back when the user scrolls to the top.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.fxmisc.richtext.model.StyledDocument;

public class SWVWindowController implements Initializable {

    @FXML private ComboBox<String> selectLogFile;
    @FXML private ComboBox<String> stimulusPort;
    @FXML private TextField clockField;
    @FXML private TextField swvFreqField;
    @FXML private TextField swvStatusField;
    @FXML private TextField dataNumberField;
    @FXML private Button startButton;
    @FXML private Button stopButton;
    @FXML private Button browseLogFile;
    @FXML private Button clearButton;
    @FXML private CheckBox activateColorsCheckBox;
    @FXML public InlineCssTextArea traceArea;
    @FXML public VirtualizedScrollPane sp;
    @FXML private Hyperlink howTo;
    @FXML private HBox saifH7RSHBOX;
    @FXML private Label saifH7RSLABEL;

    public MainWindowController mainController;
    private Programmer prog = Programmer.getInstance();
    private ConfigController configController;

    /**
     * Last applied clock and port. Because they are static they survive window reopening, and
     * isConfigDifferent compares the current fields against them to choose restart or reconfigure.
     */
    public static double systemClock = 0;
    public static String portValue = "";
    private int portNumber = 0;
    /**
     * "default" marks that no log file was chosen, and it is passed to swvOpenLogFile as it
     * stands.
     */
    public static String filePath = "default";

    /**
     * swvRunning gates pauseSWV. swvConfigured lets startReception skip swvConfig when the
     * settings are unchanged.
     */
    public static boolean swvRunning = false;
    public static boolean swvConfigured = false;
    /**
     * Mirrors the log-file combo box items so a reopened window can rebuild the list.
     */
    public static ArrayList<String> filesList = new ArrayList<>();
    public static File lastDir = null;

    /**
     * Static so that a newly created controller sees a polling or GC thread that is still alive
     * and does not start a second one.
     */
    private static Thread checkPrintfDisplayThread = null;
    private static Thread checkSwvGCThread = null;

    /**
     * State for color parsing: usedColor stays in effect until a chunk containing a newline is
     * printed, and colorCodeBuffer holds a '#' fragment that may be the start of a code split
     * across two chunks.
     */
    private printfColor usedColor = printfColor.Normal;
    private String colorCodeBuffer = "";
    private boolean insideColorCodeString = false;
    public static boolean activateColors = false;
    /**
     * Paging state: oldDocs holds a snapshot taken every 300 lines, currentDoc is the live view
     * saved before showMore prepends history, currentDocLimit is the length of the newest
     * snapshot, and showMoreCounter is how many older snapshots are currently prepended.
     */
    private ArrayList <StyledDocument> oldDocs = new ArrayList<StyledDocument>();
    private StyledDocument currentDoc = null;
    private long linesCounter = 0;
    private int currentDocLimit = 0;
    private int showMoreCounter = 0;
    /**
     * Cleared while printLine edits the area on the FX thread, so scroll changes caused by clear
     * or append do not trigger showMore.
     */
    private boolean isScrollListenerActive = true;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Zero means no clock has been applied yet, so the field is left empty.
        if (systemClock != 0) {
            clockField.setText(Double.toString(systemClock));
        }
        // Index 0 is "All", followed by ports 0 to 31. configureSWVForReception maps "All" to 32.
        stimulusPort.getItems().addAll("All");
        for(int i = 0; i< 32; i++) {
            stimulusPort.getItems().addAll(Integer.toString(i));
        }
        // Reselects the last applied port, or "All" when none has been applied.
        if(portValue != "") {
            stimulusPort.getSelectionModel().select(portValue);
        } else {
            stimulusPort.getSelectionModel().select(0);
        }

        activateColorsCheckBox.setSelected(activateColors);
        selectLogFile.setEditable(true);
        // A path chosen in an earlier window is added to the shared list once, and the last entry
        // is selected as the most recent.
        if(!filePath.equals("default") && !filesList.contains(filePath)) {
            filesList.add(filePath);
        }
        if(!filesList.isEmpty()) {
            for(int i=0; i<filesList.size(); i++) {
                selectLogFile.getItems().add(filesList.get(i));
            }
            selectLogFile.getSelectionModel().select(selectLogFile.getItems().size() - 1);
        }

        traceArea.setEditable(false);

        stopButton.setDisable(true);

        swvFreqField.setText("--");
        swvStatusField.setText("Stopped");
        dataNumberField.setText("--");

        // Load older output when the text area is scrolled to the top
        traceArea.estimatedScrollYProperty().addListener((obs, oldValue, newValue) -> {
            // Fires only when scrolled to the very top, not during an append, and when there is at
            // least one snapshot older than the one on display.
            if (traceArea.getEstimatedScrollY() == 0.0 && isScrollListenerActive && oldDocs.size() > 1) {
                showMore();
            }
        });
        howTo.setTooltip( new Tooltip( "How to activate colors" ) );
    }

    void setMainController(MainWindowController mainWindowController) {
        mainController = mainWindowController;
    }

    /**
     * For one specific device id an SWV usage notice is shown. For any other device the notice box
     * is hidden and its text cleared.
     */
    public void getInstance (ConfigController con) {
        configController = con;

        if(configController.deviceStructure.deviceId == 1157){
            saifH7RSLABEL.setText("To use SWV on STM32H7RS replace STM32_Prog_DB_0x485.xml with STM32_Prog_DB_0x485_SWV.xml found in the same folder. " +
                    "Please note that this will disable the ability to manipulate Product_State OB, keep the original file to restore this ability when needed. \n" +
                    " Please note that input application frequency should be divided by 3.");
            saifH7RSHBOX.setVisible(true);
        }else{
            saifH7RSHBOX.setVisible(false);
            saifH7RSLABEL.setText("");
        }
    }

    /**
     * Caps the history: once the box already holds more than 10 items, the oldest (index 0) is
     * dropped before appending. Because the check is <= 10, the list settles at 11, going from 10
     * to 11 to 11. filesList is edited in step so that reopened windows match. An existing path is
     * only reselected.
     */
    private void addToFileComboBox(String filePath) {
        if (!selectLogFile.getItems().contains(filePath)) {
            if (selectLogFile.getItems().size() <= 10) {
                filesList.add(filePath);
                selectLogFile.getItems().add(filePath);
            } else {
                filesList.remove(0);
                selectLogFile.getItems().remove(0);
                filesList.add(filePath);
                selectLogFile.getItems().add(filePath);
            }
        }
        selectLogFile.getSelectionModel().select(filePath);
    }

    @FXML private void browseLogFilePath(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Log files (*.log)", "*.log");
        fileChooser.getExtensionFilters().add(extFilter);
        if (lastDir != null  && lastDir.exists()) {
            fileChooser.setInitialDirectory(lastDir);
        }
        // A save dialog is used so that a new log file name can be typed, and its folder is
        // remembered for next time.
        File file = fileChooser.showSaveDialog(selectLogFile.getScene().getWindow());
        if (file != null) {
            addToFileComboBox(file.getAbsolutePath());
            lastDir = file.getParentFile();
            filePath = new String(selectLogFile.getSelectionModel().getSelectedItem());
        }
    }

    @FXML public void startReception(ActionEvent event) {
        // Start reception button
        try
        {
            // When nothing is selected, new String(null) throws and the catch keeps the previous
            // filePath. Text typed into the editable box counts as the selected item.
            filePath = new String(selectLogFile.getSelectionModel().getSelectedItem());
            if(filePath.isEmpty()) {
                filePath = "default";
            }
        }
        catch (Exception e)
        { }

        // Must run before configureSWVForReception, which overwrites systemClock and portValue.
        boolean configChanged = isConfigDifferent(systemClock, portValue);

        // With unchanged settings the existing configuration is reused. Otherwise a result of 0
        // means an alert was shown or swvConfig failed, and nothing else is started.
        if (swvConfigured == true && configChanged == false) {
            prog.swvRestartReception();
        } else {
            if (configureSWVForReception() == 0) {
                return;
            }
        }

        // Read once per session. The checkbox stays disabled while running, so the mode cannot
        // change mid-stream.
        activateColors = activateColorsCheckBox.isSelected();
        // The log file is opened and the polling thread started before Run, so output from the
        // first moments of the run is collected.
        prog.swvOpenLogFile(new WString(filePath));
        startPrintfDataDisplay();
        prog.Run();
        startSwvGC();

        // Disable Start Button
        clockField.setDisable(true);
        stimulusPort.setDisable(true);
        startButton.setDisable(true);
        // Enable Stop Button
        stopButton.setDisable(false);
        // Disable Log File path
        selectLogFile.setDisable(true);
        browseLogFile.setDisable(true);
        activateColorsCheckBox.setDisable(true);
        swvStatusField.setText("Running");
        swvRunning = true;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_SerialWireViewer", "true", false);
    }

    @FXML public void stopReception(ActionEvent event) {
        // Stop reception button
        pauseSWV();
        // Clears any half-read color code so it does not leak into the next session.
        usedColor = printfColor.Normal;
        insideColorCodeString = false;
        colorCodeBuffer = "";
    }

    /**
     * Also resets paging. currentDocLimit is not reset, but with oldDocs empty the next showLess
     * takes the first branch, which sets it again.
     */
    @FXML public void clearOutput(ActionEvent event) {
        // Clear output button
        traceArea.clear();
        linesCounter = 0;
        oldDocs.clear();
        showMoreCounter = 0;
        currentDoc = null;
    }

    /**
     * Starts a thread only when none exists or the previous one has ended.
     */
    public void startPrintfDataDisplay() {
        if(checkPrintfDisplayThread == null || checkPrintfDisplayThread.isAlive() != true)
        {
            checkPrintfDisplayThread = new Thread(new PrintfDataDisplay(), "Printf Data Display");
            checkPrintfDisplayThread.setDaemon(true);
            checkPrintfDisplayThread.start();
        }
    }

    /**
     * Interruption ends the polling loop at its next check or during its sleep. It does not wait
     * for the thread to exit.
     */
    public void stopPrintfDataDisplay() {
        if(checkPrintfDisplayThread != null) {
            checkPrintfDisplayThread.interrupt();
        }
    }

    public void startSwvGC() {
        if(checkSwvGCThread == null || checkSwvGCThread.isAlive() != true) {
            checkSwvGCThread = new Thread(new SwvGC(), "SWV Garbage Collector");
            checkSwvGCThread.setDaemon(true);
            checkSwvGCThread.start();
        }
    }

    public void stopSwvGC() {
        if(checkSwvGCThread != null) {
            checkSwvGCThread.interrupt();
        }
    }

    /**
     * Returns 1 on success and 0 on failure. Both field errors show a modal alert, while a
     * swvConfig failure returns 0 without one here.
     */
    public int configureSWVForReception() {
        if (!clockField.getText().isEmpty()) {
            try {
                systemClock = Double.valueOf(clockField.getText());
            } catch (NumberFormatException e) {
                Alert message = new Alert(AlertType.ERROR, "Invalid Frequency");
                message.setHeaderText(null);
                message.initOwner(startButton.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return 0;
            }

            // "All" becomes 32. Every other item is a numeric string from 0 to 31.
            portValue = stimulusPort.getSelectionModel().getSelectedItem();

            if(portValue == "All") {
                portNumber = 32;
            } else {
                portNumber = Integer.parseInt(portValue);
            }

            // A 4-byte native out-parameter that swvConfig fills with the baud rate as an int.
            Pointer baudrate = new Memory(4);
            if (prog.swvConfig(systemClock, portNumber, baudrate) == 0) {
                return 0;
            } else {
                swvConfigured = true;
                // Integer division to kHz, so 2000000 shows as "2000 KHz".
                swvFreqField.setText((baudrate.getInt(0) / 1000) + " KHz");
            }

        } else {
            Alert message = new Alert(AlertType.ERROR, "Empty frequency field, please specify the clock frequency.");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.initOwner(startButton.getScene().getWindow());
            message.showAndWait();
            return 0;
        }
        return 1;
    }

    /**
     * Returns true for an empty or unparsable clock, so startReception takes the configure path,
     * which shows the matching alert.
     */
    public boolean isConfigDifferent (double oldClock, String oldPort) {
        double newClock = 0;
        String newPort = "";

        if (!clockField.getText().isEmpty()) {
            try {
                newClock = Double.valueOf(clockField.getText());
            } catch (NumberFormatException e) {
                return true;
            }
            newPort = stimulusPort.getSelectionModel().getSelectedItem();

            if (oldClock != newClock || oldPort != newPort) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Unlike pauseSWV, this also blanks the frequency and data-count fields.
     */
    public void resetAll() {
        // Enable Start Button
        clockField.setDisable(false);
        stimulusPort.setDisable(false);
        startButton.setDisable(false);
        // Disable Stop Button
        stopButton.setDisable(true);
        // Enable Log File path
        selectLogFile.setDisable(false);
        browseLogFile.setDisable(false);

        swvFreqField.setText("--");
        swvStatusField.setText("Stopped");
        dataNumberField.setText("--");
        activateColorsCheckBox.setDisable(false);
    }

    /**
     * Does nothing unless reception is running. swvConfigured stays true, so the next start can
     * restart without reconfiguring, and the frequency and count fields keep their values.
     */
    public void pauseSWV() {
        if (swvRunning == true) {
            stopPrintfDataDisplay();
            stopSwvGC();
            prog.swvClose();
            prog.swvCloseLogFile();

            clockField.setDisable(false);
            stimulusPort.setDisable(false);
            startButton.setDisable(false);
            stopButton.setDisable(true);
            selectLogFile.setDisable(false);
            browseLogFile.setDisable(false);

            swvStatusField.setText("Stopped");
            activateColorsCheckBox.setDisable(false);
            swvRunning = false;
        }
    }

    /**
     * Color codes are exactly 5 characters, such as "#GRN#", and a code may arrive split across
     * chunks. The method strips the codes, updates usedColor and calls itself on the rest until
     * nothing is left to handle, then prints.
     */
    private void printLineWithColor(String line) {
        String r_line = line;

        // Completing a buffered fragment needs 5 minus buffer-length more characters. For example,
        // with buffer "#GR" and chunk "N#hi", sub is "N#", which makes "#GRN#", so the color
        // becomes green and "hi" is processed again.
        if(insideColorCodeString == true) {
            if(r_line.length() < (5 - colorCodeBuffer.length())) {
                // Too short to complete the code: with a newline the fragment can no longer be a
                // code, so it is rejoined and reparsed. Without one it keeps accumulating.
                if(r_line.contains("\n")){
                    r_line = colorCodeBuffer + r_line;
                    colorCodeBuffer = "";
                    insideColorCodeString = false;
                    printLineWithColor(r_line);
                    return;
                } else {
                    colorCodeBuffer += r_line;
                    return;
                }
            } else {
                String sub = r_line.substring(0, 5 - colorCodeBuffer.length());
                colorCodeBuffer += sub;
                if(colorCodeBuffer.equals("#GRN#")) {
                    r_line = r_line.substring(sub.length());
                    usedColor = printfColor.Green;
                } else if (colorCodeBuffer.equals("#ORG#")) {
                    r_line = r_line.substring(sub.length());
                    usedColor = printfColor.Orange;
                } else if (colorCodeBuffer.equals("#RED#")) {
                    r_line = r_line.substring(sub.length());
                    usedColor = printfColor.Red;
                } else {
                    // Not a code, so the buffered characters go back in front of the text.
                    r_line = colorCodeBuffer + r_line.substring(sub.length());
                }
                colorCodeBuffer = "";
                insideColorCodeString = false;
                printLineWithColor(r_line);
                return;
            }
        } else {
            // Look for color codes
            if (r_line.contains("#GRN#")) {
                r_line = r_line.replace("#GRN#", "");
                usedColor = printfColor.Green;
                printLineWithColor(r_line);
                return;
            } else if (r_line.contains("#ORG#")) {
                r_line = r_line.replace("#ORG#", "");
                usedColor = printfColor.Orange;
                printLineWithColor(r_line);
                return;
            } else if (r_line.contains("#RED#")) {
                r_line = r_line.replace("#RED#", "");
                usedColor = printfColor.Red;
                printLineWithColor(r_line);
                return;
            } else {
                // look for partial color code and store it in a buffer to look for it in the next call
                if (r_line.indexOf('#') != -1 && !r_line.contains("\n")) {
                    insideColorCodeString = true;
                    if (r_line.substring(r_line.indexOf('#')).length() < 5) {
                        colorCodeBuffer = r_line.substring(r_line.indexOf('#'));
                        return;
                    }
                }
            }
        }
        printLine(r_line);
    }

    /**
     * With colors on, the chunk takes the current color, and a chunk ending a line resets the
     * color to Normal for what follows. With colors off, the text is always black.
     */
    private void printLine(String line) {
        String style = "";
        if(activateColors) {
            switch (usedColor) {
                case Normal:
                    style = "-fx-fill:black";
                    break;
                case Green:
                    style = "-fx-fill:green";
                    break;
                case Red:
                    style = "-fx-fill:red";
                    break;
                case Orange:
                    style = "-fx-fill:orange";
                    break;
                default:
                    break;
            }
            if (line.contains("\n")) {
                usedColor = printfColor.Normal;
            }
        } else {
            if(usedColor != printfColor.Normal) {
                usedColor = printfColor.Normal;
            }
            style = "-fx-fill:black";
        }

        // An effectively final copy so the lambda can capture it.
        String finalStyle = style;
        // Called from the polling thread, so the area is only changed on the FX thread.
        Platform.runLater(()-> {
            isScrollListenerActive = false;
            // If history has been expanded, the live view is restored before new text is appended.
            if (currentDoc != null) {
                hideShowMore();
            }
            traceArea.append(line, finalStyle);
            traceArea.requestFollowCaret();
            if (line.contains("\n")) {
                linesCounter++;
            }
            // Exactly 300 counted lines trigger a snapshot, and showLess resets the count.
            if(linesCounter == 300) {
                showLess();
            }
            isScrollListenerActive = true;
        });
    }

    /**
     * The first call snapshots all text without clearing it. Later calls snapshot only what
     * follows currentDocLimit and redisplay just that. For example, after the second 300 lines the
     * area holding 600 is cut back to the newest 300, so the area holds between 300 and 600 lines.
     */
    private void showLess() {
        linesCounter = 0;
        if (oldDocs.size() == 0) {
            oldDocs.add(traceArea.subDocument(0, traceArea.getLength()));
        } else {
            oldDocs.add(traceArea.subDocument(currentDocLimit, traceArea.getLength()));
            traceArea.clear();
            traceArea.append(oldDocs.get(oldDocs.size() - 1));
        }
        currentDocLimit = oldDocs.get(oldDocs.size() - 1).length();
    }

    /**
     * The live view is saved once, then the next older snapshot is prepended on each call. The -2
     * skips the newest snapshot, which is already shown. With 3 snapshots, indexes 1 and then 0
     * are added, and after that 3 > 3 fails and nothing more is added.
     */
    private void showMore() {
        if (currentDoc == null) {
            currentDoc = traceArea.subDocument(0, traceArea.getLength());
        }

        Platform.runLater(()-> {
            if (oldDocs.size() > (showMoreCounter + 1)) {
                StyledDocument tempDoc = traceArea.subDocument(0, traceArea.getLength());
                traceArea.clear();
                traceArea.append(oldDocs.get (oldDocs.size() - showMoreCounter - 2));
                traceArea.append(tempDoc);
                // Places the caret at the seam so the view stays where the user was reading
                // instead of jumping.
                traceArea.moveTo(oldDocs.get (oldDocs.size() - showMoreCounter - 2).length());
                traceArea.requestFollowCaret();
                showMoreCounter++;
            }

        });

    }

    /**
     * Throws away the prepended history by restoring the saved live view.
     */
    private void hideShowMore() {
        if (currentDoc != null) {
            traceArea.clear();
            traceArea.append(currentDoc);
            currentDoc = null;
            showMoreCounter = 0;
        }
    }

    /**
     * A modal dialog that lists the three color codes with a colored sample output.
     */
    @FXML private void showHelp(ActionEvent event) {
        Alert colorHelp = new Alert(Alert.AlertType.INFORMATION);
        colorHelp.setTitle("SWO printf color mode instructions");
        colorHelp.setHeaderText(null);
        colorHelp.setGraphic(null);

        TextFlow flow = new TextFlow();
        Text headerText = new Text("What is SWO printf Color Mode ?\n");
        Text instructionsText = new Text("It is possible to include colors in your traces by using the following codes in your\nprintf message:");
        Text colorCodes = new Text("\n- #GRN# for green color.\n- #RED# for red color.\n- #ORG# for orange color.");
        Text exampleHeader = new Text("\nExample:");
        Text exampleText = new Text("\nprintf(\"#GRN#This is a green message!\");\nprintf(\"#RED#This is a red message!\");\nprintf(\"#ORG#This is an orange message!\");");
        Text outputHeader = new Text("\nOutput:\n");
        Text greenOutput = new Text("This is a green message!\n");
        Text redOutput = new Text("This is a red message!\n");
        Text orangeOutput = new Text("This is an orange message!\n");

        headerText.setFont(Font.font ("System", FontWeight.BOLD, 12));
        instructionsText.setFont(Font.font ("System", 12));
        colorCodes.setFont(Font.font ("System", 12));
        exampleHeader.setFont(Font.font ("System", FontWeight.BOLD, 12));
        exampleHeader.setUnderline(true);
        exampleText.setFont(Font.font ("System", 12));
        outputHeader.setFont(Font.font ("System", FontWeight.BOLD, 12));
        outputHeader.setUnderline(true);
        greenOutput.setFill(Color.GREEN);
        greenOutput.setFont(Font.font ("System", FontWeight.BOLD, 12));
        redOutput.setFill(Color.RED);
        redOutput.setFont(Font.font ("System", FontWeight.BOLD, 12));
        orangeOutput.setFill(Color.ORANGE);
        orangeOutput.setFont(Font.font ("System", FontWeight.BOLD, 12));

        flow.setLineSpacing(6.0);
        flow.getChildren().addAll(headerText, instructionsText, colorCodes, exampleHeader, exampleText, outputHeader, greenOutput, redOutput, orangeOutput);

        GridPane dialContent = new GridPane();
        dialContent.setPadding(new Insets(10, 5, -10, 0));
        dialContent.add(flow, 0, 0);
        colorHelp.getDialogPane().setContent(dialContent);
        colorHelp.initOwner(clearButton.getScene().getWindow());
        colorHelp.initModality(Modality.APPLICATION_MODAL);

        colorHelp.showAndWait();
    }

    /**
     * Calls System.gc every 2 seconds until interrupted. Catching the interrupt during sleep
     * restores the flag and exits.
     */
    private class SwvGC extends Task<Void> {
        @Override
        protected Void call() throws Exception {
            while(!Thread.interrupted()) {
                System.gc();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Polls swvGetPrintfData every 250 ms. data receives a pointer to the printf text, and
     * receivedPrintData receives a 4-byte int shown as the data count.
     */
    private class PrintfDataDisplay extends Task<Void> {
        PointerByReference data = new PointerByReference();
        Pointer receivedPrintData = new Memory(4);
        String printfData;
        @Override
        protected Void call() throws Exception {

            while(!Thread.interrupted()) {
                if(prog.swvGetPrintfData(data, receivedPrintData) == 1) {
                    if(data.getValue() != null) {
                        Platform.runLater(()-> {
                            dataNumberField.setText(Integer.toString(receivedPrintData.getInt(0)));
                        });
                        printfData = data.getValue().getString(0);
                        // The lookbehind keeps each newline at the end of its piece, so "a\nb"
                        // becomes "a\n" and "b", which lets printLine count lines and end colors.
                        String lines[] = printfData.split("(?<=\n)");
                        if(activateColors == true) {
                            for (int i = 0; i < lines.length; i++) {
                                printLineWithColor(lines[i]);
                            }
                        } else {
                            for (int i = 0; i < lines.length; i++) {
                                printLine(lines[i]);
                            }
                        }
                    } else {
                        // A successful poll with no text flushes any held '#' fragment as plain
                        // text so it is not left hanging.
                        if(insideColorCodeString == true) {
                            printLine(colorCodeBuffer);
                            colorCodeBuffer = "";
                            insideColorCodeString = false;
                        }
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Normal is the default color, and printLine maps each value to a CSS fill.
     */
    private enum printfColor {
        Normal, Green, Red, Orange;
    }
}
