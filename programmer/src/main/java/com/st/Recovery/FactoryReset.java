/*
 * Builds and runs a factory-reset sequence for the connected device. performFactoryReset checks
 * the connection and device ID, picks a device family from the ID, and loads the factory and
 * current option-byte values into two maps keyed by upper-cased name. It then queues labelled
 * callables: a system reset, family-specific steps, a write of every option byte that differs from
 * factory, and a refresh. Nothing runs until Start is pressed in the modal status table, which
 * runs the callables in order on the JavaFX thread from a background thread and stops at the first
 * failure.
 */
package com.st.Recovery;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.ob.Bit;
import com.st.ob.OptionBytesAdapter;
import com.st.ob.Peripheral;
import com.sun.jna.WString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Pair;

public class FactoryReset {

    /**
     * Cleared by every error popup; performFactoryReset only opens the task table while it is
     * still true, so an error raised while tasks are being built cancels the run. It is reset to
     * true at the start of each reset.
     */
    private boolean showPopup = true;
    private MainWindowController mainController = null;
    private ConfigController configController = null;
    /**
     * Only used to find the owner window for dialogs and the task table, so it must be set and
     * attached to a scene before any popup opens.
     */
    private SplitMenuButton splitButton;

    /**
     * Exact-match lists of device ID strings compared against the config controller's text;
     * getDeviceFamily checks them in declaration order, and an ID found in none of them is UNKNOWN
     * and rejected.
     */
    private final List<String> device_family_simple = Arrays.asList();

    private final List<String> device_family_tzen_rdp_lock = Arrays.asList("0x455","0x476","0x481","0x482");

    private final List<String> device_family_product_state_da = Arrays.asList("0x484","0x478");

    /**
     * Shared programmer instance used for the system reset, option-byte writes, OEM lock queries
     * and password disabling.
     */
    private Programmer prog = Programmer.getInstance();
    /**
     * Option-byte name (upper-cased) to value: the first holds the device's current values and is
     * rebuilt by refreshOptionBytes, the second holds the factory defaults loaded once per
     * performFactoryReset. Every single-field write and the reset expression compare the two.
     */
    private HashMap<String,Integer> optionBytesBitNamesToValues = null, factoryOptionBytesBitNamesToValues = null;

    /**
     * Ordered (label, action) pairs where each action returns true on success. performFactoryReset
     * replaces the list on every call, and the table rows are created from it in the same order,
     * so row i reports task i.
     */
    List<Pair<String, Callable<Boolean>>> tasksWithFunctions = new ArrayList<>();

    /**
     * Keeps the first controller set; later calls leave it unchanged, and a null argument while
     * the field is still null leaves it null.
     */
    public void setConfigControllerIfNull(ConfigController configController) {
        if (this.configController == null) {
            this.configController = configController;
        }
    }

    /**
     * Same first-wins rule as the config controller setter.
     */
    public void setMainControllerIfNull(MainWindowController mainController) {
        if (this.mainController == null) {
            this.mainController = mainController;
        }
    }

    public void setSplitButton(SplitMenuButton splitButton) {
        this.splitButton = splitButton;
    }

    private DeviceFamily getDeviceFamily(String deviceIdString) {
        if (device_family_simple.contains(deviceIdString)) return DeviceFamily.SIMPLE;
        if (device_family_tzen_rdp_lock.contains(deviceIdString)) return DeviceFamily.TZEN_RDP_LOCK;
        if(device_family_product_state_da.contains(deviceIdString))return DeviceFamily.PRODUCT_STATE_DA;
        return DeviceFamily.UNKNOWN;
    }

    /**
     * Flattens banks, categories and bits into one map keyed by upper-cased bit name. If the same
     * name appears in more than one bank or category, the last one visited overwrites the earlier
     * value. A new map is returned on every call.
     */
    public HashMap<String, Integer> optionBytesPeriphConverter(Peripheral periph) {
        HashMap<String, Integer> optionBytesBitNamesToValues = new HashMap<>();
        for (int i = 0; i < periph.getBanks().size(); i++) {
            for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
                for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
                    Bit currentBit = periph.getBanks().get(i).getCategories().get(j).getBits().get(k);
                    String upperCaseBitName = currentBit.getName().toUpperCase();
                    optionBytesBitNamesToValues.put(upperCaseBitName, currentBit.getBitValue());
                }
            }
        }
        return optionBytesBitNamesToValues;
    }

    /**
     * Shows a blocking error dialog and clears showPopup, which is how the task-building steps
     * stop the status table from opening.
     */
    public void errorMessage(String errorString) {
        showPopup = false;
        messagePopup(errorString, Alert.AlertType.ERROR);
    }

    /**
     * showAndWait blocks the caller until the dialog is dismissed; tasks that call this run on the
     * JavaFX thread, because the task runner posts each task there.
     */
    public void messagePopup(String popupString, Alert.AlertType alertType) {
        Alert message = new Alert(alertType, popupString);
        message.setHeaderText(null);
        message.initOwner(splitButton.getScene().getWindow());
        message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        message.showAndWait();
    }

    /**
     * Each call starts a fresh task list and resets showPopup before any check runs.
     */
    public void performFactoryReset() {
        tasksWithFunctions = new ArrayList<>();
        showPopup = true;
        String deviceIdText = configController.getDeviceId().getText();
        DeviceFamily deviceFamily = getDeviceFamily(deviceIdText);
        // If all conditions for factory reset are satisfied.
        if (configController.isConnected && !deviceIdText.isEmpty() && !deviceIdText.contains("-")) {
            // Reached only with a connection, a non-empty ID and an ID without '-'. The
            // option-byte window is reloaded first so the current map reflects the device before
            // the family steps read it.
            refreshOptionBytes();
            // Drops the first two characters and parses the rest as hex: "0x476" becomes 1142. An
            // ID above 0x7FFF or with non-hex characters throws NumberFormatException, which is
            // not caught here.
            Short deviceId = Short.parseShort(deviceIdText.substring(2), 16);

            if (deviceFamily == DeviceFamily.UNKNOWN) {
                errorMessage(String.format("Device %s not supported for factory reset operation.", deviceIdText));
                return;
            }

            // fastRomInitOptionBytes gives the factory option-byte layout for the parsed ID, or
            // null when none exists, which ends the reset with an error.
            Peripheral factoryPeriph;
            //get default factory option bytes for deviceType
            factoryPeriph = OptionBytesAdapter.fastRomInitOptionBytes(deviceId);

            if (factoryPeriph == null) {
                errorMessage("Factory parameters not available for device : " + deviceIdText);
                return;
            }

            // Both maps are filled before the family builders below run, since they read current
            // values such as TZEN, RDP or PRODUCT_STATE.
            optionBytesBitNamesToValues = optionBytesPeriphConverter(mainController.optionBytes.getPeriph());
            factoryOptionBytesBitNamesToValues = optionBytesPeriphConverter(factoryPeriph);

            // The system reset is always the first task, followed by family steps, the generic
            // option-byte reset and a refresh. For a TZEN_RDP_LOCK device with TZEN=1 and lock
            // status 0 the table shows six rows: system reset, boot address checks, RDP to DC,
            // RDP/TZEN write, option-byte reset, refresh.
            tasksWithFunctions.add(new Pair<>("Performing system reset.", () -> {
                prog.SystemReset();
                return true;
            }));

            // Device specific tasks
            switch (deviceFamily) {
                case TZEN_RDP_LOCK:
                    add_rdptzentasks();
                    break;
                case PRODUCT_STATE_DA:
                    add_product_state_da_tasks();
                    break;
                default:
                    break;
            }

            // Device Agnostic Tasks
            tasksWithFunctions.add(new Pair<>("Check & Reset Option Bytes", () ->
                    writeOptionBytesExpression(generateResetVisibleOptionByteExpress())));
            // The option-byte reset task builds its expression only when it runs, so it compares
            // against values read after all earlier tasks; this refresh then leaves the
            // option-byte window showing the final state.
            tasksWithFunctions.add(new Pair<>("Refreshing Option Bytes.", () -> {
                refreshOptionBytes();
                return true;
            }));

            // send analytic information about performFactoryReset
            String otherTagValue = "[true, false, false, false, false, false, false, false]";
            AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", otherTagValue, false);

            // The table is scheduled with runLater and opens only if no error popup fired while
            // the list was built.
            if (!tasksWithFunctions.isEmpty() && showPopup) {
                Platform.runLater(() ->{
                    showTaskStatusPopup(tasksWithFunctions);
                });
            }
        } else {
            // Covers a missing connection, an empty ID text and an ID containing '-'.
            errorMessage("Device must be connected and identifiable.");
        }
    }

    /**
     * Generate an expression using only option byte fields that need value updates.
     *
     * @return expression for STM32CubeProgrammer solving native C API expression.
     */
    private String generateResetVisibleOptionByteExpress() {
        // Refreshes first, so the diff uses device values as they are when the task runs. Only
        // names present in both maps with unequal values are written, each set to its factory
        // value: current {X=3, Y=1} against factory {X=3, Y=0} yields "-ob Y=0". With several
        // differences the order follows HashMap iteration.
        refreshOptionBytes();
        StringBuilder optionBytesExpressionBuilder = new StringBuilder("-ob");
        for (Map.Entry<String,Integer> entry : optionBytesBitNamesToValues.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            // Names the factory layout lacks are skipped, since there is no factory value to
            // restore.
            if (factoryOptionBytesBitNamesToValues.containsKey(key) &&
                    !factoryOptionBytesBitNamesToValues.get(key).equals(optionBytesBitNamesToValues.get(key))) {
                optionBytesExpressionBuilder.append(String.format(" %s=%d" , key, factoryOptionBytesBitNamesToValues.get(key)));
            }
        }
        // When nothing differs the result is just "-ob", which writeOptionBytesExpression treats
        // as success without writing.
        return optionBytesExpressionBuilder.toString();
    }

    /**
     * Returns true without touching the device when the expression has no assignments. Otherwise
     * the connection monitor is stopped around the native write and restarted afterwards; a
     * nonzero return code counts as failure and raises an error popup.
     */
    private boolean writeOptionBytesExpression(String optionBytesExpression) {
        if(optionBytesExpression.trim().equalsIgnoreCase("-ob"))return true;
        configController.stopConnectionMonitor();
        boolean applicationResult = prog.WriteOptionBytes(optionBytesExpression) == 0;
        configController.startConnectionMonitor();
        if(!applicationResult){
            errorMessage(String.format("Error writing option bytes expression : %s",optionBytesExpression));
        }
        return applicationResult;
    }

    /**
     * Reloads the option-byte window from the device and rebuilds only the current-value map; the
     * factory map is left as loaded.
     */
    private void refreshOptionBytes() {
        mainController.optionBytes.setupOptionBytesWindow(true);
        optionBytesBitNamesToValues = optionBytesPeriphConverter(mainController.optionBytes.getPeriph());
    }

    /**
     * Short-circuit order: NSBOOTADD0 and NSBOOTADD1 are restored to factory values, then NSWBOOT0
     * and NBOOT0 are forced to 0, stopping at the first failure, which has already shown its own
     * error. The map is refreshed only after all four succeed.
     */
    private boolean performBootAddressChecks(){
        if(setOptionByte("NSBOOTADD0") && setOptionByte("NSBOOTADD1") && setOptionByte("NSWBOOT0",0) && setOptionByte("NBOOT0",0)){
            refreshOptionBytes();
            return true;
        }
        return false;
    }
    /**
     * Anything but PASS, including a name the device does not report, shows an error and returns
     * false.
     */
    private boolean setOptionByte(String key,Integer value){
        optionByteApplicationStatus applicationResult = writeOptionByte(key,value);
        if (applicationResult != optionByteApplicationStatus.PASS) {
            errorMessage(String.format("Error setting %s to value %d",key,value));
            return false;
        }
        return true;
    }

    /**
     * Restores the factory value; NOTFOUND here means the name is missing from either map.
     */
    private boolean setOptionByte(String key){
        optionByteApplicationStatus applicationResult = writeOptionByte(key);
        if (applicationResult != optionByteApplicationStatus.PASS) {
            errorMessage(String.format("Error setting %s to factory value",key));
            return false;
        }
        return true;
    }

    /**
     * The name is upper-cased to match the map keys. Returns PASS without writing when current and
     * factory values already match, the write's outcome when they differ, and NOTFOUND when either
     * map lacks the name. Example: factory NSBOOTADD0=5 with device value 7 writes "-ob
     * NSBOOTADD0=5".
     */
    private optionByteApplicationStatus writeOptionByte(String key){
        key = key.toUpperCase();
        boolean keyInFactory = factoryOptionBytesBitNamesToValues.containsKey(key),
                keyInDevice = optionBytesBitNamesToValues.containsKey(key);
        if(keyInFactory && keyInDevice){
            if(!Objects.equals(factoryOptionBytesBitNamesToValues.get(key),optionBytesBitNamesToValues.get(key))){
                return writeOptionBytesExpression(String.format("-ob %s=%d",key,factoryOptionBytesBitNamesToValues.get(key))) ?
                        optionByteApplicationStatus.PASS : optionByteApplicationStatus.FAIL;
            }
            else return optionByteApplicationStatus.PASS;
        }
        else return optionByteApplicationStatus.NOTFOUND;
    }
    /**
     * Checks only the current map, so a name absent from the factory layout can still be set; a
     * value equal to the current one is PASS with no write.
     */
    private optionByteApplicationStatus writeOptionByte(String key, Integer value){
        key = key.toUpperCase();
        boolean keyInDevice = optionBytesBitNamesToValues.containsKey(key);
        if(keyInDevice){
            if(!Objects.equals(value,optionBytesBitNamesToValues.get(key))){
                return writeOptionBytesExpression(String.format("-ob %s=%d",key,value)) ?
                        optionByteApplicationStatus.PASS : optionByteApplicationStatus.FAIL;
            }
            else return optionByteApplicationStatus.PASS;
        }
        else return optionByteApplicationStatus.NOTFOUND;
    }
    /**
     * Rows in data must line up with tasks by index; showTaskStatusPopup builds them from the same
     * list.
     */
    private void runTasksAndUpdateTable(List<Pair<String, Callable<Boolean>>> tasks, ObservableList<Operation> data,
                                        Button closeButton) {
        // This function runs tasks sequentially on a separate thread,
        // and aborts the sequence after the first failed task.
        Task<Void> sequentialTask = new Task<Void>() {
            // Runs on the background thread: each task is posted to the JavaFX thread and this
            // loop blocks on a latch until it finishes, so tasks run strictly one after another
            // while the UI stays responsive. After the first failure every later row is marked
            // ABORTED without running.
            @Override
            protected Void call() {
                Boolean abort = false;
                for (int i = 0; i < tasks.size(); i++) {
                    Pair<String, Callable<Boolean>> taskPair = tasks.get(i);
                    Operation taskResult = data.get(i);

                    if (abort) {
                        Platform.runLater(() -> taskResult.setResult(Operation.ResultStatus.ABORTED));
                    } else {
                        try {
                            // The result starts false, so a task that throws, or a wait
                            // interrupted before the task finished, leaves it false and the row is
                            // marked FAILED.
                            AtomicBoolean result = new AtomicBoolean(false);
                            // blocks until tasks complete by calling latch.countDown().
                            CountDownLatch latch = new CountDownLatch(1);
                            // An exception from the task is rethrown on the JavaFX thread, but the
                            // finally block still releases the latch, so the loop never waits
                            // forever on a throwing task.
                            Platform.runLater(() -> {
                                try {
                                    result.set(taskPair.getValue().call());
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    latch.countDown();
                                }
                            });

                            try {
                                latch.await(); // Wait for latch to count down to 0
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag; the loop then reads whatever result
                                // has been set so far.
                                Thread.currentThread().interrupt();
                            }

                            Platform.runLater(() -> taskResult.setResult(result.get() ? Operation.ResultStatus.PASSED : Operation.ResultStatus.FAILED));

                            // If task failed, set abort to true,
                            // and abort all remaining tasks as to prevent unwanted behavior by the device.
                            if (!result.get()) {
                                abort = true;
                            }
                        } catch (Exception e) {
                            // ERROR marks an exception thrown on this thread, as opposed to a task
                            // that returned false.
                            Platform.runLater(() -> taskResult.setResult(Operation.ResultStatus.ERROR));
                            abort = true;
                        }
                    }
                }
                return null;
            }
            // Whether the loop ends normally or throws, Close is re-enabled so the modal window
            // can be dismissed; it stays disabled while tasks run.
            @Override
            protected void succeeded() {
                super.succeeded();
                Platform.runLater(() -> {
                    closeButton.setDisable(false);
                });
            }
            @Override
            protected void failed() {
                super.failed();
                Platform.runLater(() -> {
                    closeButton.setDisable(false);
                });
            }
        };
        Thread thread = new Thread(sequentialTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds a modal window listing each task label with a status column; nothing runs until Start
     * is pressed, which disables both buttons so the run cannot be restarted or the window closed
     * midway.
     */
    private void showTaskStatusPopup(List<Pair<String, Callable<Boolean>>> tasksWithFunctions) {
        Stage popupStage = new Stage();
        popupStage.initOwner(splitButton.getScene().getWindow());
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.setTitle("Factory Reset Operations");

        TableView<Operation> table = new TableView<>();
        ObservableList<Operation> data = FXCollections.observableArrayList();

        // Populate the TableView with tasks
        tasksWithFunctions.forEach(task -> data.add(new Operation(task.getKey())));

        // Define columns
        TableColumn<Operation, String> titleColumn = new TableColumn<>("Operation");
        titleColumn.setCellValueFactory(cellData -> cellData.getValue().titleProperty());

        TableColumn<Operation, Operation.ResultStatus> resultColumn = new TableColumn<>("Status");
        resultColumn.setCellValueFactory(cellData -> cellData.getValue().resultProperty());
        // Colours the status cell by result: FAILED and ERROR red, PASSED green, ABORTED grey, any
        // other status no background.
        resultColumn.setCellFactory(new Callback<TableColumn<Operation, Operation.ResultStatus>, TableCell<Operation, Operation.ResultStatus>>() {
            @Override
            public TableCell<Operation, Operation.ResultStatus> call(TableColumn<Operation, Operation.ResultStatus> param) {
                return new TableCell<Operation, Operation.ResultStatus>() {
                    @Override
                    protected void updateItem(Operation.ResultStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null || empty) {
                            setText(null);
                        } else {
                            setText(item.toString());
                            setAlignment(Pos.CENTER);
                            setTextAlignment(TextAlignment.CENTER);
                            switch (item) {
                                case FAILED:
                                case ERROR:
                                    setBackground(new Background(new BackgroundFill(Color.RED, null, null)));
                                    break;
                                case PASSED:
                                    setBackground(new Background(new BackgroundFill(Color.GREEN, null, null)));
                                    break;
                                case ABORTED:
                                    setBackground(new Background(new BackgroundFill(Color.GRAY, null, null)));
                                    break;
                                default:
                                    setBackground(null);
                                    break;
                            }
                        }
                    }
                };
            }
        });

        // Add columns to the table
        table.getColumns().addAll(titleColumn, resultColumn);

        // Set the data in the table
        table.setItems(data);

        // Create buttons
        Button startButton = new Button("Start Factory Reset");
        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> popupStage.close());

        // Set action on startButton
        startButton.setOnAction(event -> {
            // Start stays disabled after the run, so one window performs the sequence at most
            // once; another run needs a new performFactoryReset call.
            startButton.setDisable(true);
            closeButton.setDisable(true);
            runTasksAndUpdateTable(tasksWithFunctions, data, closeButton);
        });

        startButton.setId("startFactoryReset");

        // Layout for buttons
        HBox buttonLayout = new HBox(10, startButton, closeButton);
        buttonLayout.setAlignment(Pos.CENTER);  // Center align the buttons

        // Layout for table
        VBox vBox = new VBox(10, table, buttonLayout);
        vBox.setAlignment(Pos.CENTER); // Center align the elements
        vBox.setPadding(new Insets(10)); // Add padding

        Scene scene = new Scene(vBox);
        scene.getStylesheets().add("/styles/FactoryReset.css");
        table.getStyleClass().add("table-view");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        titleColumn.setMinWidth(500);
        resultColumn.setMinWidth(100);
        popupStage.setHeight(400);
        popupStage.setScene(scene);

        // Set icon
        Image imgWindow = new Image(this.getClass().getResourceAsStream("/images/Icon24.png"));
        popupStage.getIcons().add(imgWindow);
        popupStage.show();
    }

    /**
     * Queues RDP and TZEN steps for the TZEN_RDP_LOCK family. A missing TZEN or RDP value ends
     * with an error, which cancels the whole reset. The OEM lock status decides whether
     * password-disable tasks come first.
     */
    private void add_rdptzentasks(){
        Integer tzen = optionBytesBitNamesToValues.get("TZEN");
        Integer rdp = optionBytesBitNamesToValues.get("RDP");

        // Assume OEMLOCK is locked until devices give us information otherwise.
        // It is safer to presume
        boolean locakableRDP = true;
        boolean OEM1status = false, OEM2status = false;
        if(tzen == null || rdp == null){
            errorMessage("No TZEN and RDP values, operation not permitted at the moment");
            return;
        }
        //OEMLOCK functionality, return type: int, 0: no protection 1: oem1 lock 2: oem2 lock 3: oem1&2 4: feature not available (device does not support)
        int lockststatus = prog.getOEMLockstatus();
        // Status 4 turns off the lock check; 1 and 3 set OEM1, 2 and 3 set OEM2. Example: status 3
        // queues both the RDP1 and RDP2 disable tasks.
        if(lockststatus==4){ locakableRDP = false; }
        if(lockststatus==1 || lockststatus==3){OEM1status = true;}
        if(lockststatus==2 || lockststatus==3){OEM2status = true;}
        // When RDP is not 170 (0xAA) and an OEM lock is set, the security window opens; the error
        // popup also clears showPopup, so the tasks queued below are neither shown nor run.
        if(rdp !=170 && locakableRDP && (OEM1status || OEM2status)){
            errorMessage("Please disable OEM passwords through the Secure programming panel, RDP REG tab before" +
                    " attempting to perform the factory reset.");
            mainController.showSecurityWindow(new ActionEvent());
        }

        if(OEM1status){
            // The native return value becomes the task result inverted against zero: any nonzero
            // value counts as success.
            tasksWithFunctions.add(new Pair<>("Disabling RDP1 lock.", ()->0!=prog.DisablePswdRDP1()));
        }
        if(OEM2status){
            tasksWithFunctions.add(new Pair<>("Disabling RDP2 lock.", ()->0!=prog.DisablePswdRDP2()));
        }
        //if TZEN is enabled previously, we need to do more operations to reset TZEN
        if(tzen==1) {
            // Only when TZEN is 1: boot addresses are fixed up first, then RDP is written to 0xDC,
            // then RDP=0xAA and TZEN=0 together; the runner skips the later writes if an earlier
            // step fails.
            tasksWithFunctions.add(new Pair<>("Boot Address checks and manipulations." , this::performBootAddressChecks));
            tasksWithFunctions.add(new Pair<>("Setting RDP to DC" , () ->
                    writeOptionBytesExpression("-ob RDP=0xDC")));
            tasksWithFunctions.add(new Pair<>("Setting TZEN=0 and RDP=0xAA" , () ->
                    writeOptionBytesExpression("-ob RDP=0xAA TZEN=0")));
        }
    }

    /**
     * Queues steps chosen by the current PRODUCT_STATE for the PRODUCT_STATE_DA family; a state
     * not listed adds nothing, leaving only the generic tasks.
     */
    private void add_product_state_da_tasks(){
        //DA security context
        Integer PRODUCT_STATE = optionBytesBitNamesToValues.get("PRODUCT_STATE");
            switch (PRODUCT_STATE) {
                //DA Provisionning
                case 0x17:
                    new WString("");
                    // This state queues six tasks in order: a TZEN write, default DA-config
                    // provisioning, disconnect and switch to the DA tab, security window
                    // initialisation, discovery plus regression with the bundled password file,
                    // and a final TZEN write.
                    tasksWithFunctions.add(new Pair<>("Setting TZEN=C3", ()-> writeOptionBytesExpression("-ob TZEN=0xC3")));
                    tasksWithFunctions.add(new Pair<>("Provisioning using default ST defined DA-Config", ()-> {
                        mainController.optionBytes.defaultDAConfigProvisionningHandler();
                        return true;
                    }));
                    tasksWithFunctions.add(new Pair<>("Disconnecting & Switching to DA security context", () -> {
                        configController.disconnect();
                        mainController.showSecurityWindow(new ActionEvent());
                        mainController.getSecurityController().getFeaturesTabs().getSelectionModel().select(mainController.getSecurityController().DA);
                        return true;
                    }));
                    tasksWithFunctions.add(new Pair<>("Intialising security context", () -> {
                        mainController.initSecurityWindowTabs();
                        return true;
                    }));
                    tasksWithFunctions.add(new Pair<>("Performing discovery and regression", () -> {
                        try {
                            mainController.getSecurityController().Disco();
                            // The password file is looked up under the process working directory.
                            File pwdFile = new File(System.getProperty("user.dir").concat("\\DA_Default_Config\\STM32H5\\password.bin"));
                            mainController.getSecurityController().setDAPwdFile(pwdFile);
                            mainController.getSecurityController().getBP().fire();
                            mainController.showOptionBytesWindowNoEvent();
                        }catch (InterruptedException e){ return false; }
                        return true;
                    }));
                    tasksWithFunctions.add(new Pair<>("Setting TZEN=B4", ()-> writeOptionBytesExpression("-ob TZEN=0xB4")));
                    break;
                //DA regression required first
                case 0x72:
                // These states need a DA regression first: the device is disconnected, the DA tab
                // is selected, and showPopup is cleared so no task table appears.
                case 0x2E:
                case 0xC6:
                    errorMessage("Please perform DA regression before attempting to factory reset.");
                    configController.disconnect();
                    mainController.showSecurityWindow(new ActionEvent());
                    mainController.getSecurityController().getFeaturesTabs().getSelectionModel().select(mainController.getSecurityController().DA);
                    showPopup = false;
                    break;
                case 0xED:
                    // This state queues only the final TZEN write ahead of the generic tasks.
                    tasksWithFunctions.add(new Pair<>("Setting TZEN=B4", ()-> writeOptionBytesExpression("-ob TZEN=0xB4")));
                    break;
                default:
                    break;
            }
    }

    /**
     * SIMPLE and any other family without a case add no family tasks in performFactoryReset;
     * UNKNOWN stops the reset with an error.
     */
    private enum DeviceFamily{
        UNKNOWN,
        SIMPLE,
        TZEN_RDP_LOCK,
        PRODUCT_STATE_DA
    }
    /**
     * NOTFOUND means a map lacks the name, so no write was tried; setOptionByte still reports it
     * as an error.
     */
    private enum optionByteApplicationStatus{
        PASS,
        FAIL,
        NOTFOUND
    }
}
