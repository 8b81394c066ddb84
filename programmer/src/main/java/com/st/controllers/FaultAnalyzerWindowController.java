/*
 * Shows the result of a fault analysis of the connected target. When HardFaultAnalyzer runs, it
 * checks the device connection, returns every indicator to its grey, disabled state through
 * clearWindow, and reads one fault record from the shared Programmer. It then passes that record
 * to highlightFaultBits. highlightFaultBits colours each set bit red and raises one of five
 * category flags (hard, memory, bus, usage, secure); those flags then decide which address fields,
 * mode and stack labels, and register capture table get filled. The category flags and the cpu
 * string are fields shared across these calls, and they are reset or refreshed at the start of
 * each analysis.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.models.CpuManagerComponent;
import com.st.models.Register;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;

public class FaultAnalyzerWindowController implements Initializable {
    @FXML
    public VBox mainVbox;
    @FXML
    public HBox secureHbox;
    @FXML
    public HBox testmHBox;
    @FXML
    private Button HardFaultAna, HardFaultCleanButton;
    /**
     * Each label is named after one fault status bit; clearWindow greys and disables it, and
     * highlightFaultBits makes it enabled and red when its bit in the fault record equals 1.
     */
    @FXML
    private Label faultState, VECTTBL, FORCED, DEBUGEVT, IACCVIOL, DACCVIOL, MSTKERR, MUNSTKERR, MLSPERR, STKERR, UNSTKERR, IBUSERR, LSPERR, PRECISERR, IMPRECISERR, UNDEFINSTR, INVSTATE, INVPC, NOCPC, UNALIGNED, STKOF, DIVBYZERO;
    /**
     * Holds the faulting function address as "0x" plus uppercase hex, written only when
     * vFaultFunctionAddress is nonzero and some fault category is set.
     */
    @FXML
    private TextField busFaultyFunctionText;
    @FXML
    private Label busFaultyFunctionLabel;
    /**
     * Holds vBFARVALID in hex; it is filled whenever any bus fault bit is set, independently of
     * the other fields.
     */
    @FXML
    private TextField vBFARVALIDText;
    @FXML
    private Label labelBFARVALID;
    /**
     * Holds vMMARVALID in hex; it is filled whenever any memory fault bit is set.
     */
    @FXML
    private TextField vMMARVALIDText;
    @FXML
    private Label labelMMARVALID;
    /**
     * Holds vFaultInstructionAddress in hex, written only when that address is nonzero.
     */
    @FXML
    private TextField textInstructionFaultAddress;
    @FXML
    private Label labelInstructionFaultAddress;
    @FXML
    private Label labelInterruptPos;
    /**
     * Shows the interrupt position in decimal for values 0 to 255, and "-" otherwise or after a
     * clear.
     */
    @FXML
    private Label textInterruptPos;
    @FXML
    private Label labelMode;
    /**
     * Shows "Handler" when the record's mode is 0 and "Thread" for any other value.
     */
    @FXML
    private Label textMode;
    @FXML
    private Label labelStackInfo;
    /**
     * Paired with textMode: "Main Stack" goes with Handler and "Process Stack" with Thread.
     */
    @FXML
    private Label textStackInfo;

    //Secure Faults
    @FXML
    private Label INVEP;
    @FXML
    private Label INVIS;
    @FXML
    private Label INVER;
    @FXML
    private Label AUVIOL;
    @FXML
    private Label INVTRAN;
    @FXML
    private Label LSPERRS;
    /**
     * SFARVALID is lit from its own bit like the other secure labels, and that same bit is also
     * one of the three conditions for filling vSFARVALIDText.
     */
    @FXML
    private Label SFARVALID;
    @FXML
    private Label LSERR;
    @FXML
    private Label labelSFARVALID;
    /**
     * Filled with SFARVALIDM33 only when a secure fault is present, the SFARVALID bit is 1, and
     * cpu equals "Cortex-M33" ignoring case.
     */
    @FXML
    private TextField vSFARVALIDText;
    /**
     * Rows are Register objects bound through the registerName and registerValue properties;
     * fillCaptureTable replaces the rows and clearWindow empties them.
     */
    @FXML
    private TableView<Register> cpuCaptureTable = new TableView<>();
    @FXML
    private TableColumn<Register, String> registerCol;
    @FXML
    private TableColumn<Register, String> valueCol;
    /**
     * Hyperlink whose action opens the help dialog built in showNote.
     */
    @FXML
    private Hyperlink note;

    /**
     * Shared singleton through which every device call here goes: the connection check, the fault
     * read, halting, and register reads.
     */
    private Programmer programmer = Programmer.getInstance();
    /**
     * Supplies the CPU name at the start of each analysis; while it is null, cpu keeps its
     * previous value (initially empty), so the secure address field can never be shown.
     */
    private ConfigController configController;
    private MCUCoreWindowController mcuCoreWindowController;
    public CpuManagerComponent cpuComponent = CpuManagerComponent.getInstance();

    /**
     * Category flags: highlightFaultBits only ever sets them to true, so HardFaultAnalyzer clears
     * them before each read, and any one being true means a fault is reported.
     */
    boolean isHardFault = false;
    boolean isBusFault = false;
    boolean isMemFault = false;
    boolean isUsageFault = false;
    boolean isSecureFault = false;
    /**
     * Compared case-insensitively with "Cortex-M33" to decide whether the secure fault address is
     * displayed.
     */
    public String cpu = "";


    /**
     * Grey text style applied to every indicator whenever the window is cleared or the fault bits
     * are disabled.
     */
    String disableStyle = " -fx-text-fill: #677179;";

    /**
     * Initializes the controller
     *
     * @param url            URL
     * @param resourceBundle ResourceBundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }

    /**
     * Controls all the event flow for the on-click action, after this action is made from the user the
     * control of the events is calling the needed method, and maintains the order.
     */
    @FXML
    public void HardFaultAnalyzer() {
        // Any return value other than 1 counts as disconnected; the user gets a blocking error
        // dialog, and the method returns before the display is cleared or anything is read.
        int isConnected = programmer.checkDeviceConnection();
        if (isConnected != 1) {
            //tell the user the device must be connected first
            Alert message = new Alert(Alert.AlertType.ERROR,
                    "Device is disconnected, please connect to device before starting Fault Analysis", new ButtonType[0]);
            message.setTitle("Error: Fault Analysis ");
            message.setHeaderText(null);
            message.initOwner(HardFaultAna.getScene().getWindow());
            // Lets the dialog grow to the preferred height of its text instead of clipping the
            // message.
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        // Refreshes the CPU name on every run, converting the device structure's byte array with
        // Programmer.byteArrayToString.
        if (this.configController != null) {
            cpu = Programmer.byteArrayToString(configController.deviceStructure.cpu);
        }
        // Both buttons stay disabled while the window is cleared and the fault record is read and
        // displayed, and they are re-enabled only after highlightFaultBits returns.
        HardFaultAna.setDisable(true);
        HardFaultCleanButton.setDisable(true);
        // Clearing first means labels, text and table rows from a previous analysis cannot carry
        // over into this one.
        this.clearWindow();
        isHardFault = false;
        isBusFault = false;
        isMemFault = false;
        isUsageFault = false;
        isSecureFault = false;
        IProgrammer.faultBits[] hardFaultBits = null;
        // highlightFaultBits reads only element 0 of the returned array.
        hardFaultBits = programmer.HardFaultAnalyzer();
        this.highlightFaultBits(hardFaultBits);
        HardFaultAna.setDisable(false);
        HardFaultCleanButton.setDisable(false);
        // The analytics event is sent only after the display has been updated and the buttons
        // re-enabled.
        AnalyticsManager.sendGuiRequest("CubePRG_PF_FaultAnalyzer", "true",false);
    }



    /**
     * highlight the faults and set all the information of the fault in the UI
     *
     * @param hardFaultBits fault bits read by the analyzer
     */
    public void highlightFaultBits(IProgrammer.faultBits[] hardFaultBits) {
        // A nonzero faulting function address alone counts as a hard fault, even when none of the
        // hard fault status bits below is set; every bit field is compared with exactly 1, so any
        // other value leaves its label grey.
        if (hardFaultBits[0].vFaultFunctionAddress != 0) {
            isHardFault = true;
        }
        //Hard Faults
        if (hardFaultBits[0].isVECTTBL == 1) {
            VECTTBL.setDisable(false);
            VECTTBL.setStyle("-fx-text-fill: " + " red;");
            isHardFault = true;
        }
        if (hardFaultBits[0].isFORCED == 1) {
            FORCED.setDisable(false);
            FORCED.setStyle("-fx-text-fill: " + " red;");
            isHardFault = true;
        }
        if (hardFaultBits[0].isDEBUGEVT == 1) {
            DEBUGEVT.setDisable(false);
            DEBUGEVT.setStyle("-fx-text-fill: " + " red;");
            isHardFault = true;
        }
        //Memory Faults
        if (hardFaultBits[0].isIACCVIOL == 1) {
            // Memory fault group: any of these bits sets isMemFault, which later enables the MMAR
            // address field.
            IACCVIOL.setDisable(false);
            IACCVIOL.setStyle("-fx-text-fill: " + " red;");
            isMemFault = true;
        }
        if (hardFaultBits[0].isDACCVIOL == 1) {
            DACCVIOL.setDisable(false);
            DACCVIOL.setStyle("-fx-text-fill: " + " red;");
            isMemFault = true;
        }
        if (hardFaultBits[0].isMSTKERR == 1) {
            MSTKERR.setDisable(false);
            MSTKERR.setStyle("-fx-text-fill: " + " red;");
            isMemFault = true;
        }
        if (hardFaultBits[0].isMUNSTKERR == 1) {
            MUNSTKERR.setDisable(false);
            MUNSTKERR.setStyle("-fx-text-fill: " + " red;");
            isMemFault = true;
        }
        if (hardFaultBits[0].isMLSPERR == 1) {
            MLSPERR.setDisable(false);
            MLSPERR.setStyle("-fx-text-fill: " + " red;");
            isMemFault = true;
        }
        //Bus Faults
        if (hardFaultBits[0].isSTKERR == 1) {
            // Bus fault group: any of these bits sets isBusFault, which later enables the BFAR
            // address field.
            STKERR.setDisable(false);
            STKERR.setStyle("-fx-text-fill: " + " red;");
            isBusFault = true;
        }
        if (hardFaultBits[0].isUNSTKERR == 1) {
            UNSTKERR.setDisable(false);
            UNSTKERR.setStyle("-fx-text-fill: " + " red;");
            isBusFault = true;
        }
        if (hardFaultBits[0].isIBUSERR == 1) {
            IBUSERR.setDisable(false);
            IBUSERR.setStyle("-fx-text-fill: " + " red;");
            isBusFault = true;
        }
        if (hardFaultBits[0].isLSPERR == 1) {
            LSPERR.setDisable(false);
            LSPERR.setStyle("-fx-text-fill: " + " red;");
            isBusFault = true;
        }
        if (hardFaultBits[0].isPRECISERR == 1) {
            PRECISERR.setDisable(false);
            PRECISERR.setStyle("-fx-text-fill: " + " red;");
            isBusFault = true;
        }
        if (hardFaultBits[0].isIMPRECISERR == 1) {
            IMPRECISERR.setDisable(false);
            IMPRECISERR.setStyle("-fx-text-fill: " + " red;");
            isBusFault = true;
        }
        //Usage Faults
        if (hardFaultBits[0].isUNDEFINSTR == 1) {
            // Usage fault group: these only mark their labels and the category; no address field
            // belongs to this group.
            UNDEFINSTR.setDisable(false);
            UNDEFINSTR.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;

        }
        if (hardFaultBits[0].isINVSTATE == 1) {
            INVSTATE.setDisable(false);
            INVSTATE.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;
        }
        if (hardFaultBits[0].isINVPC == 1) {
            INVPC.setDisable(false);
            INVPC.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;
        }
        if (hardFaultBits[0].isNOCPC == 1) {
            NOCPC.setDisable(false);
            NOCPC.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;
        }
        if (hardFaultBits[0].isUNALIGNED == 1) {
            UNALIGNED.setDisable(false);
            UNALIGNED.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;
        }
        if (hardFaultBits[0].isSTKOF == 1) {
            STKOF.setDisable(false);
            STKOF.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;
        }
        if (hardFaultBits[0].isDIVBYZERO == 1) {
            DIVBYZERO.setDisable(false);
            DIVBYZERO.setStyle("-fx-text-fill: " + " red;");
            isUsageFault = true;
        }


        // Secure Faults
        if (hardFaultBits[0].isINVEPM33 == 1) {
            // Secure fault group: the record's M33-suffixed bits drive the secure labels and
            // isSecureFault.
            INVEP.setDisable(false);
            INVEP.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isINVISM33 == 1) {
            INVIS.setDisable(false);
            INVIS.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isINVERM33 == 1) {
            INVER.setDisable(false);
            INVER.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isAUVIOLM33 == 1) {
            AUVIOL.setDisable(false);
            AUVIOL.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isINVTRANM33 == 1) {
            INVTRAN.setDisable(false);
            INVTRAN.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isLSPERRM33 == 1) {
            LSPERRS.setDisable(false);
            LSPERRS.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isSFARVALIDM33 == 1) {
            SFARVALID.setDisable(false);
            SFARVALID.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }
        if (hardFaultBits[0].isLSERRM33 == 1) {
            LSERR.setDisable(false);
            LSERR.setStyle("-fx-text-fill: " + " red;");
            isSecureFault = true;
        }

        // Any category flag switches the header to red " Hard Fault detected " and fills the
        // location details; with no flag set, the header keeps the green text set by clearWindow.
        if (isHardFault || isMemFault || isBusFault || isUsageFault || isSecureFault) {
            faultState.setStyle("-fx-text-fill: " + " red;-fx-font: 18 arial;");
            faultState.setText(" Hard Fault detected ");
            // A zero address is treated as unavailable and leaves the field empty, as clearWindow
            // set it; for example, 0x0800_1234 is shown as "0x8001234".
            if ( hardFaultBits[0].vFaultInstructionAddress != 0) {
                textInstructionFaultAddress.setDisable(false);
                labelInstructionFaultAddress.setDisable(false);
                textInstructionFaultAddress.setStyle("-fx-text-fill: " + " red;");
                labelInstructionFaultAddress.setStyle("-fx-text-fill: " + " red;");
                textInstructionFaultAddress.setText("0x" + Integer.toHexString(hardFaultBits[0].vFaultInstructionAddress).toUpperCase());
            }
            if (hardFaultBits[0].vFaultFunctionAddress != 0) {
                busFaultyFunctionText.setDisable(false);
                busFaultyFunctionLabel.setDisable(false);
                busFaultyFunctionText.setStyle("-fx-text-fill: " + " red;");
                busFaultyFunctionLabel.setStyle("-fx-text-fill: " + " red;");
                busFaultyFunctionText.setText("0x" + Integer.toHexString(hardFaultBits[0].vFaultFunctionAddress).toUpperCase());
            }
            // Interrupt position is gated on the instruction address being nonzero, not on its own
            // value; for example, 15 prints "15", while -1 or 300 prints "-".
            if (hardFaultBits[0].vFaultInstructionAddress != 0) {
                textInterruptPos.setDisable(false);
                labelInterruptPos.setDisable(false);
                textInterruptPos.setStyle("-fx-text-fill: " + " red; -fx-font-weight: bold;-fx-font-size: 14;");
                labelInterruptPos.setStyle("-fx-text-fill: " + " red;");
                if (hardFaultBits[0].vInterruptPosition >= 0 && hardFaultBits[0].vInterruptPosition < 256){
                    textInterruptPos.setText(Integer.toString(hardFaultBits[0].vInterruptPosition).toUpperCase());
                }
                else{
                    textInterruptPos.setText("-");
                }
            }
            // Register capture runs only when a fault is detected, so a clean result never halts
            // the target or reads registers.
            fillCaptureTable();
            labelMode.setDisable(false);
            textMode.setDisable(false);
            labelStackInfo.setDisable(false);
            textStackInfo.setDisable(false);
            labelMode.setStyle("-fx-text-fill: " + " red;");
            textMode.setStyle("-fx-text-fill: " + " red;");
            labelStackInfo.setStyle("-fx-text-fill: " + " red;");
            textStackInfo.setStyle("-fx-text-fill: " + " red;");
            // Mode 0 maps to Handler on the Main Stack; any other value, not just 1, maps to
            // Thread on the Process Stack.
            if (hardFaultBits[0].mode == 0) {
                textMode.setText("Handler");
                textStackInfo.setText("Main Stack");
            } else {
                textMode.setText("Thread");
                textStackInfo.setText("Process Stack");
            }
        }

        // This runs outside the summary block but needs a bus bit, so isBusFault being true
        // already implies the summary was shown; a negative int prints as two's complement, for
        // example -1 gives "0xFFFFFFFF".
        if (isBusFault) {
            vBFARVALIDText.setDisable(false);
            labelBFARVALID.setDisable(false);
            vBFARVALIDText.setStyle("-fx-text-fill: " + " red;");
            labelBFARVALID.setStyle("-fx-text-fill: " + " red;");
            vBFARVALIDText.setText("0x" + Integer.toHexString(hardFaultBits[0].vBFARVALID).toUpperCase());

        }
        if (isMemFault) {
            vMMARVALIDText.setDisable(false);
            labelMMARVALID.setDisable(false);
            vMMARVALIDText.setStyle("-fx-text-fill: " + " red;");
            labelMMARVALID.setStyle("-fx-text-fill: " + " red;");
            vMMARVALIDText.setText("0x" + Integer.toHexString(hardFaultBits[0].vMMARVALID).toUpperCase());

        }
        // All three conditions must hold; a secure fault on a CPU string other than "Cortex-M33"
        // lights the labels but leaves the address field empty and disabled.
        if (isSecureFault && hardFaultBits[0].isSFARVALIDM33 == 1 && cpu.compareToIgnoreCase( "Cortex-M33") ==0) {
            vSFARVALIDText.setDisable(false);
            labelSFARVALID.setDisable(false);
            vSFARVALIDText.setStyle("-fx-text-fill: " + " red;");
            labelSFARVALID.setStyle("-fx-text-fill: " + " red;");
            vSFARVALIDText.setText("0x" + Integer.toHexString(hardFaultBits[0].SFARVALIDM33).toUpperCase());

        }

        // With no fault found, the trap-enable bits decide whether to show a hint; DIV_0_TRP is
        // checked first and returns, so when both traps are enabled only the divide-by-zero
        // message appears.
        if (!isHardFault && !isMemFault && !isBusFault && !isUsageFault && !isSecureFault) {
            if (hardFaultBits[0].setDIV_0_TRP == 1) {
                //no fault found, but the divide-by-zero trap is enabled
                String divText = "DIV_0_TRP bit was enabled.\n" +
                        "If you have doubts about divide-by-zero Usage fault\n" +
                        "try to reproduce the scenario imposing the fault issue and restart the Fault Analysis ! ";
                Alert message = new Alert(Alert.AlertType.INFORMATION,
                        divText, new ButtonType[0]);
                message.setTitle("Fault Analysis ");
                message.setHeaderText(null);
                message.initOwner(HardFaultAna.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
            // Reached only when DIV_0_TRP is not 1.
            if (hardFaultBits[0].setUNALIGN_TRP == 1) {
                String unalignText ="UNALIGN_TRP bit was enabled.\n" +
                        "If you have doubts about access to unaligned addresses Usage fault\n" +
                        "try to reproduce the scenario imposing the fault issue and restart the Fault Analysis ! ";
                //no fault found, but the unaligned access trap is enabled
                Alert message = new Alert(Alert.AlertType.INFORMATION,
                        unalignText, new ButtonType[0]);
                message.setTitle("Fault Analysis ");
                message.setHeaderText(null);
                message.initOwner(HardFaultAna.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
        }
    }

    @FXML
    public void clearWindow() {
        // Green header text is the default state, which stays in place when highlightFaultBits
        // finds no fault.
        faultState.setStyle("-fx-text-fill: " + " green;-fx-font: 18 arial;");
        faultState.setText(" No Hard Fault detected ");
        // Styles and texts are reset first, and then every indicator is disabled.
        clearStyleFaultsBits();
        disableAllFaultBits(true);
        // Empties the register table so no stale capture remains until fillCaptureTable runs
        // again.
        cpuCaptureTable.getItems().clear();
    }

    /**
     * Besides the grey style, it empties the address fields and sets the interrupt, mode and stack
     * texts to "-", the same placeholder used for an out-of-range interrupt position.
     */
    public void clearStyleFaultsBits() {
        VECTTBL.setStyle(disableStyle);
        FORCED.setStyle(disableStyle);
        DEBUGEVT.setStyle(disableStyle);
        IACCVIOL.setStyle(disableStyle);
        DACCVIOL.setStyle(disableStyle);
        MSTKERR.setStyle(disableStyle);
        MUNSTKERR.setStyle(disableStyle);
        MLSPERR.setStyle(disableStyle);
        STKERR.setStyle(disableStyle);
        UNSTKERR.setStyle(disableStyle);
        IBUSERR.setStyle(disableStyle);
        LSPERR.setStyle(disableStyle);
        PRECISERR.setStyle(disableStyle);
        IMPRECISERR.setStyle(disableStyle);
        UNDEFINSTR.setStyle(disableStyle);
        INVSTATE.setStyle(disableStyle);
        INVPC.setStyle(disableStyle);
        NOCPC.setStyle(disableStyle);
        UNALIGNED.setStyle(disableStyle);
        STKOF.setStyle(disableStyle);
        DIVBYZERO.setStyle(disableStyle);
        busFaultyFunctionText.setStyle(disableStyle);
        busFaultyFunctionText.setText("");
        busFaultyFunctionLabel.setStyle(disableStyle);
        vBFARVALIDText.setStyle(disableStyle);
        vBFARVALIDText.setText("");
        labelBFARVALID.setStyle(disableStyle);
        vMMARVALIDText.setStyle(disableStyle);
        vMMARVALIDText.setText("");
        labelMMARVALID.setStyle(disableStyle);
        textInstructionFaultAddress.setStyle(disableStyle);
        textInstructionFaultAddress.setText("");
        labelInstructionFaultAddress.setStyle(disableStyle);
        textInterruptPos.setStyle(disableStyle);
        textInterruptPos.setText("-");
        labelInterruptPos.setStyle(disableStyle);
        textMode.setStyle(disableStyle);
        textMode.setText("-");
        labelMode.setStyle(disableStyle);
        textStackInfo.setStyle(disableStyle);
        textStackInfo.setText("-");
        labelStackInfo.setStyle(disableStyle);
        INVEP.setStyle(disableStyle);
        INVIS.setStyle(disableStyle);
        INVER.setStyle(disableStyle);
        AUVIOL.setStyle(disableStyle);
        INVTRAN.setStyle(disableStyle);
        LSPERRS.setStyle(disableStyle);
        SFARVALID.setStyle(disableStyle);
        LSERR.setStyle(disableStyle);
        vSFARVALIDText.setStyle(disableStyle);
        vSFARVALIDText.setText("");
        labelSFARVALID.setStyle(disableStyle);
    }

    /**
     * Applies one disable state to any number of nodes; with no nodes given, it does nothing.
     */
    private void setDisabled(boolean state, Node... nodes) {
        for (Node node : nodes) {
            node.setDisable(state);
        }
    }

    /**
     * The grey style is reapplied whatever the state is, so calling this with false enables the
     * nodes but leaves them grey until highlightFaultBits recolours them.
     */
    public void disableAllFaultBits(boolean state) {
        setDisabled(state, VECTTBL, FORCED, DEBUGEVT, IACCVIOL, DACCVIOL, MSTKERR, MUNSTKERR, MLSPERR, STKERR,
                UNSTKERR, IBUSERR, LSPERR, PRECISERR, IMPRECISERR, UNDEFINSTR, INVSTATE, INVPC, NOCPC, UNALIGNED,
                STKOF, DIVBYZERO, busFaultyFunctionText, busFaultyFunctionLabel, vBFARVALIDText, labelBFARVALID,
                vMMARVALIDText, labelMMARVALID, textInstructionFaultAddress, labelInstructionFaultAddress,
                textInterruptPos, labelInterruptPos, labelMode, textMode, labelStackInfo, textStackInfo, INVEP, INVIS,
                INVER, AUVIOL, INVTRAN, LSPERRS, SFARVALID, LSERR, vSFARVALIDText, labelSFARVALID);
        VECTTBL.setStyle(disableStyle);
        FORCED.setStyle(disableStyle);
        DEBUGEVT.setStyle(disableStyle);
        IACCVIOL.setStyle(disableStyle);
        DACCVIOL.setStyle(disableStyle);
        MSTKERR.setStyle(disableStyle);
        MUNSTKERR.setStyle(disableStyle);
        MLSPERR.setStyle(disableStyle);
        STKERR.setStyle(disableStyle);
        UNSTKERR.setStyle(disableStyle);
        IBUSERR.setStyle(disableStyle);
        LSPERR.setStyle(disableStyle);
        PRECISERR.setStyle(disableStyle);
        IMPRECISERR.setStyle(disableStyle);
        UNDEFINSTR.setStyle(disableStyle);
        INVSTATE.setStyle(disableStyle);
        INVPC.setStyle(disableStyle);
        NOCPC.setStyle(disableStyle);
        UNALIGNED.setStyle(disableStyle);
        STKOF.setStyle(disableStyle);
        DIVBYZERO.setStyle(disableStyle);
        busFaultyFunctionText.setStyle(disableStyle);
        busFaultyFunctionLabel.setStyle(disableStyle);
        vBFARVALIDText.setStyle(disableStyle);
        labelBFARVALID.setStyle(disableStyle);
        vMMARVALIDText.setStyle(disableStyle);
        labelMMARVALID.setStyle(disableStyle);
        textInstructionFaultAddress.setStyle(disableStyle);
        labelInstructionFaultAddress.setStyle(disableStyle);
        textInterruptPos.setStyle(disableStyle);
        labelInterruptPos.setStyle(disableStyle);
        labelMode.setStyle(disableStyle);
        textMode.setStyle(disableStyle);
        labelStackInfo.setStyle(disableStyle);
        textStackInfo.setStyle(disableStyle);
        INVEP.setStyle(disableStyle);
        INVIS.setStyle(disableStyle);
        INVER.setStyle(disableStyle);
        AUVIOL.setStyle(disableStyle);
        INVTRAN.setStyle(disableStyle);
        LSPERRS.setStyle(disableStyle);
        SFARVALID.setStyle(disableStyle);
        LSERR.setStyle(disableStyle);
        vSFARVALIDText.setStyle(disableStyle);
        labelSFARVALID.setStyle(disableStyle);
        
    }

    /**
     * Reads nine core registers into the capture table as "0x"-prefixed uppercase hex.
     */
    public void fillCaptureTable() {
        // A single 4-byte native buffer is reused: each readCortexReg overwrites it, so every read
        // must be followed by its getInt(0) before the next read.
        Pointer dataPointer = new Memory(4);
        int r0;
        int r1;
        int r2;
        int r3;
        int r12;
        int sp;
        int lr;
        int pc;
        int xpsr;
        // The target is halted before the registers are read.
        programmer.Halt();
        // Index 0 to 3 and 12 fill R0 to R3 and R12; 13, 14, 15 and 16 fill SP, LR, PC and XPSR,
        // matching the row labels added below.
        programmer.readCortexReg(0, dataPointer);
        r0 = dataPointer.getInt(0);
        programmer.readCortexReg(1, dataPointer);
        r1 = dataPointer.getInt(0);
        programmer.readCortexReg(2, dataPointer);
        r2 = dataPointer.getInt(0);
        programmer.readCortexReg(3, dataPointer);
        r3 = dataPointer.getInt(0);
        programmer.readCortexReg(12, dataPointer);
        r12 = dataPointer.getInt(0);
        programmer.readCortexReg(13, dataPointer);
        sp = dataPointer.getInt(0);
        programmer.readCortexReg(14, dataPointer);
        lr = dataPointer.getInt(0);
        programmer.readCortexReg(15, dataPointer);
        pc = dataPointer.getInt(0);
        programmer.readCortexReg(16, dataPointer);
        xpsr = dataPointer.getInt(0);

        // A fresh list replaces the table items on every call instead of appending to the old
        // rows.
        final ObservableList<Register> data = FXCollections.observableArrayList();
        // PropertyValueFactory finds the values by property name, so Register must expose
        // registerName and registerValue through a property method or getter.
        registerCol.setCellValueFactory(new PropertyValueFactory<Register, String>("registerName"));
        valueCol.setCellValueFactory(new PropertyValueFactory<Register, String>("registerValue"));
        // For example, r0 = 255 is shown as "0xFF", and a negative value is shown in two's
        // complement, such as "0xFFFFFFFF".
        data.add(new Register("R0", "0x" + Integer.toHexString(r0).toUpperCase()));
        data.add(new Register("R1", "0x" + Integer.toHexString(r1).toUpperCase()));
        data.add(new Register("R2", "0x" + Integer.toHexString(r2).toUpperCase()));
        data.add(new Register("R3", "0x" + Integer.toHexString(r3).toUpperCase()));
        data.add(new Register("R12", "0x" + Integer.toHexString(r12).toUpperCase()));
        data.add(new Register("SP", "0x" + Integer.toHexString(sp).toUpperCase()));
        data.add(new Register("LR", "0x" + Integer.toHexString(lr).toUpperCase()));
        data.add(new Register("PC", "0x" + Integer.toHexString(pc).toUpperCase()));
        data.add(new Register("XPSR", "0x" + Integer.toHexString(xpsr).toUpperCase()));
        cpuCaptureTable.setItems(data);
    }

    /**
     * Has the same effect as setConfigController: it stores the controller whose CPU name is read
     * at the next analysis.
     */
    public void getInstance(ConfigController controller) {
        configController = controller;
    }

    @FXML
    private void showNote(ActionEvent event) {
        Alert colorHelp = new Alert(Alert.AlertType.INFORMATION);
        colorHelp.setTitle("Fault Analyzer Note");
        colorHelp.setHeaderText(null);
        colorHelp.setGraphic(null);

        // The TextFlow shows the Text runs in the order they are added further down, with each run
        // keeping its own font and colour.
        TextFlow flow = new TextFlow();

        Text CCRText = new Text("Be careful when No Hard Fault detected !\n");
        Text instructionsText = new Text("It is possible that Fault Analyzer is not able to detect untracked faults since" +
                " they were not enabled by software.\nThe Configuration and Control Register CCR register " +
                "controls the behavior of the Usage Fault for divide by-zero \n" +
                "and unaligned memory accesses and it's used mainly to control customizable fault exceptions.\n");
        Text exampleHeader = new Text("\nThe following bits of the CCR register control the behavior of the Usage Fault");
        Text DIV0 = new Text("\nDIV_0_TRP");
        Text DIV0Text = new Text("\n    Enable bit (=1) for trap on Divide by 0");
        Text UNALIGN_TRP = new Text("\nUNALIGN_TRP");
        Text UNALIGN_TRPText = new Text("\n    Enable bit (=1) for trapping unaligned half or full word accesses");
        Text solutionText = new Text("\n\nGuide\n");
        Text s = new Text("There are two ways to trigger and detect these faults :\n" +
                "1. Activate CCR bits by the software using the application code.\n" +
                "2. Reproduce the fault :\n   - Start Analysis.\n   - If no hard fault detected then " +
                "try to reproduce the fault again without making RESET\n" +
                "   - Connect under HOTPLUG mode and Start Analysis.");

        CCRText.setFont(Font.font("System", FontWeight.BOLD, 12));
        CCRText.setFill(Color.RED);
        instructionsText.setFont(Font.font("System", 12));
        exampleHeader.setFont(Font.font("System", FontWeight.BOLD, 12));
        exampleHeader.setUnderline(true);
        DIV0Text.setFont(Font.font("System", 12));
        UNALIGN_TRPText.setFont(Font.font("System", 12));
        DIV0.setFont(Font.font("System", FontWeight.BOLD, 12));
        DIV0.setFill(Color.ORANGE);
        UNALIGN_TRP.setFont(Font.font("System", FontWeight.BOLD, 12));
        UNALIGN_TRP.setFill(Color.ORANGE);
        solutionText.setFont(Font.font("System", FontWeight.BOLD, 12));
        solutionText.setFill(Color.GREEN);
        s.setFont(Font.font("System", 12));

        flow.setLineSpacing(6);
        flow.getChildren().addAll(CCRText, instructionsText, exampleHeader, DIV0, DIV0Text, UNALIGN_TRP, UNALIGN_TRPText, solutionText, s);

        GridPane dialContent = new GridPane();
        // Insets are top, right, bottom and left, so the -10 bottom value pulls the dialog's
        // button bar closer to the text.
        dialContent.setPadding(new Insets(10, 5, -10, 0));
        dialContent.add(flow, 0, 0);

        colorHelp.getDialogPane().setContent(dialContent);
        // The dialog is owned by the note link's window, and APPLICATION_MODAL blocks input to
        // every application window until it is closed.
        colorHelp.initOwner(note.getScene().getWindow());
        colorHelp.initModality(Modality.APPLICATION_MODAL);
        colorHelp.showAndWait();
    }

    /**
     * Must be called before HardFaultAnalyzer for cpu to be set; otherwise the secure fault
     * address stays hidden.
     */
    public void setConfigController(ConfigController configController) {
        this.configController = configController;
    }
}
