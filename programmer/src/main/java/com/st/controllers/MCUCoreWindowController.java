/*
 * Drives a window that shows and edits the core registers of a connected target CPU through the
 * shared Programmer object. The Run, Halt, Step and three reset handlers send one command each and
 * then set field state with disableAll: fields are editable only while the core is halted, and
 * they are blanked to "--" while it runs. ReadCoreReg halts the core, reads nineteen registers by
 * index into one reused 4-byte native buffer, shows them as upper-case hex, and derives IPSR, APSR
 * and EPSR from xPSR. Each Write handler checks the field text, parses it as hex, writes it to the
 * same index it was read from, and on success calls ReadCoreReg so every field shows the values
 * read back from the target. Run relies on the ipsr value cached by the latest ReadCoreReg.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

public class MCUCoreWindowController implements Initializable {
    
    @FXML
    private Button          Run;

    @FXML
    private Button          Halt;

    @FXML
    private Button          SystemReset;

    @FXML
    private Button          CoreReset;
    
    @FXML
    private Button          HardWareReset;

    @FXML
    private Button          Step;

    @FXML
    private Button          ReadCoreReg;

    /**
     * R0 to R12, SP, LR and PC use register indices 0 to 15 in readCortexReg and
     * writeCortexRegistres. Each field is read and written through the same index.
     */
    @FXML
    private TextField       R0;

    @FXML
    private TextField       R1;

    @FXML
    private TextField       R2;

    @FXML
    private TextField       R3;

    @FXML
    private TextField       R4;

    @FXML
    private TextField       R5;

    @FXML
    private TextField       R6;

    @FXML
    private TextField       R7;

    @FXML
    private TextField       R8;

    @FXML
    private TextField       R9;

    @FXML
    private TextField       R10;

    @FXML
    private TextField       R11;

    @FXML
    private TextField       R12;

    @FXML
    private TextField       SP;

    @FXML
    private TextField       LR;

    @FXML
    private TextField       PC;

    /**
     * APSR, IPSR and EPSR have no write handler because ReadCoreReg computes them from the xPSR
     * value. disableAll blanks these three fields but never changes whether they are disabled.
     */
    @FXML
    private TextField       APSR;

    @FXML
    private TextField       IPSR;

    @FXML
    private TextField       EPSR;

    /**
     * xPSR uses register index 16 for both reading and writing. Its value also feeds the cached
     * xpsr, ipsr and apsr fields.
     */
    @FXML
    private TextField       XPSR;

    /**
     * PSP uses index 18 and MSP uses index 17. ReadCoreReg reads both before xPSR.
     */
    @FXML
    private TextField       PSP;

    @FXML
    private TextField       MSP;

    /**
     * ReadCoreReg and initialize fill this field from the cpu bytes of the device structure.
     */
    @FXML
    private TextField       CoreID;

    @FXML
    private TextField       CoreState;

    /**
     * cortexM33ReadSecurityState is the only method that sets this field to "Secure" or
     * "Non-secure". Elsewhere it shows "-" or "--".
     */
    @FXML
    private TextField       cpuSecurityState;

    @FXML
    private Label           cpuSecurityLabel;

    @FXML
    private CheckBox        NONBASETHRDENA;

    @FXML
    private CheckBox        USERSETMPEND;

    @FXML
    private CheckBox        UNALIGN_TRP;

    @FXML
    private CheckBox        DIV_0_TRP;

    @FXML
    private CheckBox        BFHFNMIGN;

    /**
     * Holds the text of whichever register field is being written. Every Write handler reuses it,
     * and it keeps the last value until the next handler overwrites it.
     */
    private String          gettext;

    /**
     * Every target command in this class goes through this single shared Programmer instance. The
     * class adds no locking around those calls.
     */
    private Programmer      prog            = Programmer.getInstance();

    private ConfigController config;

    /**
     * A 4-byte native buffer that readCortexReg fills on each call. It is reused for every
     * register, so each value must be copied out with getInt(0) before the next read overwrites
     * it.
     */
    private Pointer           dataPointer    = new Memory(4);

    /**
     * Scratch copy of the register just read from dataPointer. It is only meaningful between one
     * readCortexReg call and the setText that follows it.
     */
    private int             regValue, Value;
    /**
     * Exception number taken from bits 0 to 8 of xPSR. It is updated only by ReadCoreReg, and Run
     * checks it against 3 to 6.
     */
    private int             ipsr            = 0x0;
    /**
     * Flag bits 27 to 31 of xPSR, kept as an int. A value such as 0xF8000000 is negative as an
     * int, but Integer.toHexString still prints it as unsigned hex.
     */
    private int             apsr            = 0x0;
    /**
     * Raw xPSR from the last ReadCoreReg. ReadCoreReg derives ipsr, apsr and the EPSR text from
     * it.
     */
    private int             xpsr            = 0x0;
    /**
     * Status code returned by writeCortexRegistres. Only 0 is treated as success. Any other value
     * makes the handler return false without showing a message.
     */
    private int             isWritten       = 0;
    /**
     * The 32-bit bit pattern about to be written. It is produced by narrowing a long, so values
     * above 0x7FFFFFFF come out negative, but their bits are unchanged.
     */
    private int             writeValue             = 0;
    private double          CCR             = 0xe000ed14;

    private ConfigController configController;

    private static MCUCoreWindowController   mcuCoreWindowController = null;
    /**
     * Static, so every instance of this controller shares it. initialize and
     * cortexM33ReadSecurityState both reload it from the programmer before using it.
     */
    private static IProgrammer.generalInf deviceStructure;

    /**
     * Runs once, after injection, on the JavaFX thread. It leaves the core halted because
     * ReadCoreReg issues a halt before reading.
     */
    public void initialize(URL arg0, ResourceBundle arg1) {
        CoreState.setText("Halted");
        // Reading the registers halts the target and enables the fields, so the window always
        // opens with a stopped core and editable registers.
        ReadCoreReg();
        deviceStructure=prog.GetDeviceStructure();
        // Converts the cpu byte field of the device structure to text for the Core ID box.
        CoreID.setText(prog.byteArrayToString(deviceStructure.cpu));
        // Must come after the device structure has been loaded, because the security check filters
        // by its deviceId.
        cortexM33ReadSecurityState();
    }

    /**
     * Starts the core only when the exception number cached by the last ReadCoreReg is outside 3
     * to 6. That cached value is not re-read here, so the check reflects the state at the most
     * recent halt, not the live core.
     */
    @FXML
    public void Run() {
        // Running is refused while the core sits in exception 3 to 6 (fault handlers)
        if (ipsr != 3 && ipsr != 4 && ipsr != 5 && ipsr != 6) {
            prog.Run();
            // Order matters: disableAll(true) writes "--" into CoreState, so "Running" must be set
            // after it to remain visible.
            disableAll(true);
            CoreState.setText("Running");
            AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
        } else {
            // The error dialog blocks until it is closed, and the core is left as it was. Unlike
            // the write-error dialogs it has no owner window set.
            Alert message = new Alert(AlertType.ERROR,
                    "Error : Unable to run application ", new ButtonType[] {});
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
        }

    }

    /**
     * Stops the core, then re-enables the fields and refills them. ReadCoreReg issues its own halt
     * too, so the target receives two halt commands.
     */
    @FXML
    public void Halt() {
        prog.Halt();
        CoreState.setText("Halted");
        disableAll(false);
        ReadCoreReg();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * Resets the whole system and treats the core as running afterwards. Because disableAll(true)
     * runs after the status text is set, the fields, including CoreState, end up showing "--".
     */
    @FXML
    public void SystemReset() {
        prog.SystemReset();
        CoreState.setText("Running");
        disableAll(true);
        // Clears the static flag in SWVWindowController after the reset. Code there that reads the
        // flag will see SWV as not configured.
        SWVWindowController.swvConfigured = false;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * Same sequence as SystemReset, but sends a hardware reset command. It also blanks the fields
     * and clears the SWV flag.
     */
    @FXML
    public void HardWareReset() {
        prog.HardWareReset();
        CoreState.setText("Running");
        disableAll(true);
        SWVWindowController.swvConfigured = false;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }
    
    /**
     * Same sequence as the other resets, but sends a core reset command. The fields are blanked
     * and the SWV flag is cleared.
     */
    @FXML
    public void CoreReset() {
        prog.CoreReset();
        CoreState.setText("Running");
        disableAll(true);
        SWVWindowController.swvConfigured = false;
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * Executes one step, then refreshes every register so the new PC and flags are visible. The
     * core stays halted.
     */
    @FXML
    public void Step() {
        prog.Step();
        CoreState.setText("Halted");
        disableAll(false);
        ReadCoreReg();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * Called by initialize, Halt, Step and every successful Write handler. Any call here halts the
     * target, even when the user only wants to look at the registers.
     */
    @FXML
    public void ReadCoreReg() {
        // The core must be stopped for the register values to be stable. This is also why
        // CoreState is forced to "Halted" and the fields are re-enabled before reading.
        prog.Halt();
        CoreState.setText("Halted");
        disableAll(false);

        // Each read fills the shared 4-byte buffer at offset 0. Hex output has no leading zeros,
        // so a value of 0x20 is shown as "0x20", not "0x00000020".
        prog.readCortexReg(0, dataPointer);
        regValue = dataPointer.getInt(0);
        R0.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(1, dataPointer);
        regValue = dataPointer.getInt(0);
        R1.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(2, dataPointer);
        regValue = dataPointer.getInt(0);
        R2.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(3, dataPointer);
        regValue = dataPointer.getInt(0);
        R3.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(4, dataPointer);
        regValue = dataPointer.getInt(0);
        R4.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(5, dataPointer);
        regValue = dataPointer.getInt(0);
        R5.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(6, dataPointer);
        regValue = dataPointer.getInt(0);
        R6.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(7, dataPointer);
        regValue = dataPointer.getInt(0);
        R7.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(8, dataPointer);
        regValue = dataPointer.getInt(0);
        R8.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(9, dataPointer);
        regValue = dataPointer.getInt(0);
        R9.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(10, dataPointer);
        regValue = dataPointer.getInt(0);
        R10.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(11, dataPointer);
        regValue = dataPointer.getInt(0);
        R11.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(12, dataPointer);
        regValue = dataPointer.getInt(0);
        R12.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(13, dataPointer);
        regValue = dataPointer.getInt(0);
        SP.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(14, dataPointer);
        regValue = dataPointer.getInt(0);
        LR.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(15, dataPointer);
        regValue = dataPointer.getInt(0);
        PC.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        // MSP (index 17) and PSP (index 18) are read before xPSR (index 16). xPSR comes last
        // because its value is reused for the derived fields below.
        prog.readCortexReg(17, dataPointer);
        regValue = dataPointer.getInt(0);
        MSP.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        prog.readCortexReg(18, dataPointer);
        regValue = dataPointer.getInt(0);
        PSP.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));

        // The xPSR value is kept in this.xpsr so Run can later check the exception number without
        // reading the target again.
        prog.readCortexReg(16, dataPointer);
        regValue = dataPointer.getInt(0);
        XPSR.setText("0x" + (Integer.toHexString(regValue).toUpperCase()));
        this.xpsr = regValue;
        // Keeps bits 0 to 8. For example, xPSR 0x61000003 gives ipsr 0x3, which makes Run refuse
        // to start.
        this.ipsr = (this.xpsr) & 0x1ff;
        this.IPSR.setText("0x" + (Integer.toHexString(this.ipsr).toUpperCase()));
        // Keeps bits 27 to 31. For 0x61000003 this gives 0x60000000.
        this.apsr = (this.xpsr) & 0xf8000000;
        this.APSR.setText("0x" + (Integer.toHexString(this.apsr).toUpperCase()));
        // The two masks share no bits, so subtracting ipsr and apsr leaves the remaining bits. For
        // 0x61000003 that is 0x61000003 - 0x60000003 = 0x01000000, and the result stays correct
        // even when apsr is negative as an int.
        this.EPSR.setText("0x" + (Integer.toHexString(this.xpsr - (this.ipsr + this.apsr)).toUpperCase()));
        
        // This local variable hides the static deviceStructure field. The static copy is reloaded
        // by cortexM33ReadSecurityState on the next line.
        IProgrammer.generalInf deviceStructure=prog.GetDeviceStructure();
        CoreID.setText(prog.byteArrayToString(deviceStructure.cpu));
        // Re-checks the security state on every refresh, because that state can change while the
        // core runs.
        cortexM33ReadSecurityState();
        AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
    }

    /**
     * Sets the disabled state of the nineteen writable register fields. When state is true it also
     * blanks every display field. Passing false does not restore any text; callers follow it with
     * ReadCoreReg to refill the values.
     */
    public void disableAll(boolean state) {
        R0.setDisable(state);
        R1.setDisable(state);
        R2.setDisable(state);
        R3.setDisable(state);
        R4.setDisable(state);
        R5.setDisable(state);
        R6.setDisable(state);
        R7.setDisable(state);
        R8.setDisable(state);
        R9.setDisable(state);
        R10.setDisable(state);
        R11.setDisable(state);
        R12.setDisable(state);
        SP.setDisable(state);
        LR.setDisable(state);
        XPSR.setDisable(state);
        MSP.setDisable(state);
        PSP.setDisable(state);
        PC.setDisable(state);

        // Values are blanked only when disabling. While the core runs the old numbers would be
        // stale, so "--" is shown instead.
        if (state) {
            R0.setText("--");
            R1.setText("--");
            R2.setText("--");
            R3.setText("--");
            R4.setText("--");
            R5.setText("--");
            R6.setText("--");
            R7.setText("--");
            R8.setText("--");
            R9.setText("--");
            R10.setText("--");
            R11.setText("--");
            R12.setText("--");
            SP.setText("--");
            LR.setText("--");
            PC.setText("--");
            XPSR.setText("--");
            APSR.setText("--");
            IPSR.setText("--");
            EPSR.setText("--");
            MSP.setText("--");
            PSP.setText("--");
            CoreID.setText("--");
            CoreState.setText("--");
            cpuSecurityState.setText("--");
        }
    }

    /**
     * Sets the disabled state of the seven control buttons and leaves the register fields
     * untouched. It is not called within this class.
     */
    public void disableAllButtons(boolean state) {
        this.Run.setDisable(state);
        this.Halt.setDisable(state);
        this.SystemReset.setDisable(state);
        this.CoreReset.setDisable(state);
        this.Step.setDisable(state);
        this.ReadCoreReg.setDisable(state);
        this.HardWareReset.setDisable(state);
    }

    /**
     * Handler for the R0 field, register index 0. It returns true only when the text is valid and
     * writeCortexRegistres returns 0. Rejected text shows an error dialog and returns false. A
     * failed write returns false silently, and the field keeps what the user typed.
     */
    @FXML
    public boolean WriteR0(ActionEvent event) {
        // Rejected input is signalled by throwing NumberFormatException so that one catch block
        // shows the dialog. Empty text fails the pattern and lands there too.
        try {
            gettext = R0.getText();
            // String.matches requires the whole text to match: either a lowercase "0x" prefix with
            // 1 to 8 hex digits, or 1 to 8 hex digits alone. "0X10" or a 9-digit value is
            // rejected.
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            // Ties the dialog to the window that holds the field, so it opens over that window and
            // blocks it until closed.
            message.initOwner(R0.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();

            return false;
        }
        // Only a lowercase "0x" prefix is stripped. Text without a prefix takes the other branch,
        // which still parses it as hex.
        if (gettext.startsWith("0x")) {
            // Parsed as an unsigned long and then narrowed to int, because Integer.parseInt would
            // reject values above 0x7FFFFFFF. For example, "0xFFFFFFFF" becomes 4294967295L, which
            // narrows to -1, whose bits are 0xFFFFFFFF.
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(0, writeValue);

            // The text set here is replaced right away by ReadCoreReg, which shows the value read
            // back from the target.
            if (isWritten == 0) {
                R0.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        } else {
            // Digits without a prefix are read as hex as well, so "10" writes 0x10, which is 16.
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(0, writeValue);

            if (isWritten == 0) {
                R0.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        }
    }

    /**
     * Handler for R1, register index 1. It follows the same validate, parse, write and re-read
     * sequence as WriteR0.
     */
    @FXML
    public boolean WriteR1(ActionEvent event) {
        try {
            gettext = R1.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            // The prefix is removed before hex parsing, so "0x1F" is passed to the parser as "1F",
            // which is 31.
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(1, writeValue);
            if (isWritten == 0) {
                R1.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(1, writeValue);
            if (isWritten == 0) {
                R1.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for R2, register index 2. On success ReadCoreReg halts the core and redraws all
     * fields.
     */
    @FXML
    public boolean WriteR2(ActionEvent event) {
        try {
            gettext = R2.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R2.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            // A write failure reported by a non-zero return leaves the target untouched from this
            // class's view, and the UI is not refreshed.
            isWritten = prog.writeCortexRegistres(2, writeValue);
            if (isWritten == 0) {
                R2.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(2, writeValue);
            if (isWritten == 0) {
                R2.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for R3, register index 3. Its if/else on the write status gives the same true/false
     * results as the other handlers.
     */
    @FXML
    public boolean WriteR3(ActionEvent event) {
        try {
            gettext = R3.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R3.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(3, writeValue);
            if (isWritten == 0) {
                R3.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(3, writeValue);

            if (isWritten == 0) {
                R3.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handler for R4, register index 4. The same checks, parsing and refresh apply.
     */
    @FXML
    public boolean WriteR4(ActionEvent event) {
        try {
            gettext = R4.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R4.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(4, writeValue);
            if (isWritten == 0) {
                R4.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            // Eight hex digits is the most the pattern allows, so the parsed long never exceeds
            // 0xFFFFFFFF and the int narrowing loses no bits.
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(4, writeValue);
            if (isWritten == 0) {
                R4.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        }
    }

    /**
     * Handler for R5, register index 5. It returns false on invalid text or on a non-zero write
     * status.
     */
    @FXML
    public boolean WriteR5(ActionEvent event) {
        try {
            gettext = R5.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R5.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(5, writeValue);
            if (isWritten == 0) {
                R5.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(5, writeValue);
            if (isWritten == 0) {
                R5.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        }
    }

    /**
     * Handler for R6, register index 6. The field text is kept in the shared gettext field between
     * validation and parsing.
     */
    @FXML
    public boolean WriteR6(ActionEvent event) {
        try {
            gettext = R6.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R6.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(6, writeValue);
            if (isWritten == 0) {
                R6.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(6, writeValue);
            if (isWritten == 0) {
                R6.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for R7, register index 7. A successful write triggers a full re-read of every
     * register.
     */
    @FXML
    public boolean WriteR7(ActionEvent event) {
        try {
            gettext = R7.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R7.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(7, writeValue);
            if (isWritten == 0) {
                R7.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(7, writeValue);
            if (isWritten == 0) {
                R7.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        }
    }

    /**
     * Handler for R8, register index 8. The same parsing rules apply: hex with or without a
     * lowercase "0x" prefix.
     */
    @FXML
    public boolean WriteR8(ActionEvent event) {
        try {
            gettext = R8.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R8.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(8, writeValue);
            if (isWritten == 0) {
                R8.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(8, writeValue);
            if (isWritten == 0) {
                R8.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for R9, register index 9. The error dialog is owned by this field's window.
     */
    @FXML
    public boolean WriteR9(ActionEvent event) {
        try {
            gettext = R9.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R9.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(9, writeValue);
            if (isWritten == 0) {
                R9.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(9, writeValue);
            if (isWritten == 0) {
                R9.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;

            }
            return false;
        }
    }

    /**
     * Handler for R10, register index 10. Validation runs before any target access, so rejected
     * text never reaches the programmer.
     */
    @FXML
    public boolean WriteR10(ActionEvent event) {
        try {
            gettext = R10.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R10.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }

        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(10, writeValue);
            if (isWritten == 0) {
                R10.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(10, writeValue);
            if (isWritten == 0) {
                R10.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for R11, register index 11. It behaves the same as the other general-purpose
     * register handlers.
     */
    @FXML
    public boolean WriteR11(ActionEvent event) {
        try {
            gettext = R11.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R11.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(11, writeValue);
            if (isWritten == 0) {
                R11.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(11, writeValue);
            if (isWritten == 0) {
                R11.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for R12, register index 12. This is the last of the general-purpose registers.
     */
    @FXML
    public boolean WriteR12(ActionEvent event) {
        try {
            gettext = R12.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(R12.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(12, writeValue);
            if (isWritten == 0) {
                R12.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(12, writeValue);
            if (isWritten == 0) {
                R12.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for the stack pointer field, register index 13. Which of MSP or PSP this write
     * affects depends on the target, not on this code.
     */
    @FXML
    public boolean WriteSP(ActionEvent event) {
        try {
            gettext = SP.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(SP.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(13, writeValue);
            if (isWritten == 0) {
                SP.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(13, writeValue);
            if (isWritten == 0) {
                SP.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for the link register field, register index 14.
     */
    @FXML
    public boolean WriteLR(ActionEvent event) {
        try {
            gettext = LR.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(LR.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(14, writeValue);
            if (isWritten == 0) {
                LR.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(14, writeValue);
            if (isWritten == 0) {
                LR.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;

        }
    }

    /**
     * Handler for the xPSR field, register index 16. The ReadCoreReg that follows a successful
     * write also recomputes ipsr, so the check in Run uses the written exception number.
     */
    @FXML
    public boolean WriteXPSR(ActionEvent event) {
        try {
            gettext = XPSR.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(XPSR.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(16, writeValue);
            if (isWritten == 0) {
                XPSR.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(16, writeValue);
            if (isWritten == 0) {
                XPSR.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Handler for the MSP field, register index 17. The values shown afterwards come from the
     * re-read, not from the typed text.
     */
    @FXML
    public boolean WriteMSP(ActionEvent event) {
        try {
            gettext = MSP.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(MSP.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(17, writeValue);
            if (isWritten == 0) {
                MSP.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(17, writeValue);
            if (isWritten == 0) {
                MSP.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }

    }

    /**
     * Handler for the program counter field, register index 15. A new PC takes effect when the
     * core next runs or steps.
     */
    @FXML
    public boolean WritePC(ActionEvent event) {
        try {
            gettext = PC.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(PC.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;

        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(15, writeValue);
            if (isWritten == 0) {
                PC.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(15, writeValue);
            if (isWritten == 0) {
                PC.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }

    }

    /**
     * Handler for the PSP field, register index 18. This is the highest register index used in the
     * class.
     */
    @FXML
    public boolean WritePSP(ActionEvent event) {
        try {
            gettext = PSP.getText();
            if (!gettext.matches("(0x[0-9a-fA-F]{1,8})|([0-9]{1,8})|([0-9a-fA-F]{1,8})")) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Alert message = new Alert(AlertType.ERROR, "Invalid value", new ButtonType[] {});
            message.setHeaderText(null);
            message.initOwner(PSP.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return false;
        }
        if (gettext.startsWith("0x")) {
            writeValue = (int) Long.parseUnsignedLong(gettext.substring(2), 16);
            isWritten = prog.writeCortexRegistres(18, writeValue);
            if (isWritten == 0) {
                PSP.setText(gettext.substring(2).toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        } else {
            writeValue = (int) Long.parseUnsignedLong(gettext, 16);
            isWritten = prog.writeCortexRegistres(18, writeValue);
            if (isWritten == 0) {
                PSP.setText("0x" + gettext.toUpperCase());
                ReadCoreReg();
                return true;
            }
            return false;
        }
    }

    /**
     * Stores a reference to the caller's ConfigController. No code in this class reads it back.
     */
    public void setConfigController(ConfigController controller) {
        this.configController = controller;
    }

    /**
     * Shows whether the core is in the secure or non-secure state. The state is shown only when
     * the memory read returns 0 and the device ID is one of the listed values. In every other case
     * the field shows "-" and is disabled.
     */
    public void cortexM33ReadSecurityState() {
        // Reloads the static device structure so that the deviceId check uses the current target.
        deviceStructure=prog.GetDeviceStructure();
        int ret = 0;
        // ReadMemory stores into this reference a pointer to the bytes it read. The 4 bytes are
        // copied out below.
        PointerByReference data = new PointerByReference();
        // The security state flag is bit 16 of the word at 0xE000EE08
        ret = this.prog.ReadMemory(0xE000EE08,data, 4);
        // The bytes are copied out before ret is checked, so this line runs even when the read
        // reports failure.
        byte[] cpuSecurity = data.getValue().getByteArray(0, 4);
       
        // Both conditions must hold: the read succeeded, and deviceId is one of these six values.
        // Any other device falls through to the "-" state.
        if (ret == 0 && (deviceStructure.deviceId==0x472 || deviceStructure.deviceId==0x482 || deviceStructure.deviceId==0x481 || deviceStructure.deviceId==0x484 || deviceStructure.deviceId==0x474 || deviceStructure.deviceId==0x478)) {
            cpuSecurityLabel.setDisable(false);
            cpuSecurityState.setDisable(false);
            // Byte 2 holds bits 16 to 23 when the word is stored low byte first, so bit 0 of that
            // byte is the flag tested here.
            if((cpuSecurity[2]&0x1)==0) {
                cpuSecurityState.setText("Non-secure");
            } else {
                cpuSecurityState.setText("Secure");
            }
            return;
        }
        // Reached on a read failure or an unlisted device. Only the value field is disabled here;
        // the label keeps whatever state it had before.
        cpuSecurityState.setText("-");
        cpuSecurityState.setDisable(true);
    }   
}
