package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.sun.jna.WString;
import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable {

    public static ArrayList<String> sspFilesList = new ArrayList<String>();
    public static String filePathSSP;

    public static ArrayList<String> tfaFilesList = new ArrayList<String>();
    public static String filePathTFA;

    public static String sspFilePathLicense;
    @FXML
    public Tab SSP;
    @FXML
    private Button browseSspLicenseFile;
    @FXML
    private ComboBox<String> sspLicenseFile;
    public static ArrayList<String> sspLicenseFilesList = new ArrayList<String>();
    @FXML
    private Button browseSspFile;
    @FXML
    private ComboBox<String> selectSspFile;
    @FXML
    private ComboBox<String> selectTfaFile;
    @FXML
    private Button browseTfaFile;
    @FXML
    private Button startSspProgramming;
    @FXML
    private RadioButton sspWithLicense;
    @FXML
    private RadioButton sspWithHsm;
    @FXML
    private Spinner<Integer> sspHsmSlotID;

    public String tfaFile = "";

    @FXML
    public Hyperlink sspTPCHypLink;


    @FXML
    private Text sspActualPhase;

    @FXML
    private Tab OBKeyProv;

    @FXML
    public Tab DA;

    private ToggleGroup ssptogo;

    private Programmer prog = Programmer.getInstance();
    private ConfigController configController = null;

    private MainWindowController mainController = null;
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

    @FXML
    private void browseSspLicenseFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open License File");
        final FileChooser.ExtensionFilter extFilterBin = new FileChooser.ExtensionFilter("License files", "*.bin");

        fileChooser.getExtensionFilters().add(extFilterBin);
        if (MainWindowController.lastOpenFileSSPlicense != null) {
            if (MainWindowController.lastOpenFileSSPlicense.exists()) {
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSSPlicense);
            }
        }
        File file = fileChooser.showOpenDialog(browseSspLicenseFile.getScene().getWindow());
        if (file != null) {
            // A path already in the list is only reselected, never added twice.
            if (!sspLicenseFile.getItems().contains(file.getAbsolutePath())) {
                // Keep only the most recently selected files
                if (sspLicenseFile.getItems().size() <= 10) {
                    sspLicenseFilesList.add(file.getAbsolutePath());
                    sspLicenseFile.getItems().add(file.getAbsolutePath());
                } else {
                    // Index 0 is removed from both the static list and the combo box, which relies
                    // on both holding the same paths in the same order.
                    sspLicenseFilesList.remove(0);
                    sspLicenseFile.getItems().remove(0);
                    sspLicenseFilesList.add(file.getAbsolutePath());
                    sspLicenseFile.getItems().add(file.getAbsolutePath());
                }
            }
            // The next license dialog opens in this file's folder.
            MainWindowController.lastOpenFileSSPlicense = file.getParentFile();
            sspLicenseFile.getSelectionModel().select(file.getAbsolutePath());
            sspFilePathLicense = file.getAbsolutePath();
        }
    }

    @FXML
    private void browseSspFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open SSP file to program");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SSP files", "*.ssp", "*.bin"));
        if (MainWindowController.lastOpenFileSSP != null) {
            if (MainWindowController.lastOpenFileSSP.exists()) {
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSSP);
            }
        }
        File file = fileChooser.showOpenDialog(browseSspFile.getScene().getWindow());
        if (file != null) {
            if (!selectSspFile.getItems().contains(file.getAbsolutePath())) {
                // Keep only the most recently selected files
                if (selectSspFile.getItems().size() <= 10) {
                    sspFilesList.add(file.getAbsolutePath());
                    selectSspFile.getItems().add(file.getAbsolutePath());
                } else {
                    // Same 11-entry cap as the license list; the static list and the combo box
                    // must stay in step.
                    sspFilesList.remove(0);
                    selectSspFile.getItems().remove(0);
                    sspFilesList.add(file.getAbsolutePath());
                    selectSspFile.getItems().add(file.getAbsolutePath());
                }
            }
            MainWindowController.lastOpenFileSSP = file.getParentFile();
            selectSspFile.getSelectionModel().select(file.getAbsolutePath());
            filePathSSP = file.getAbsolutePath();
        }
    }

    @FXML
    private void browseTfaFile(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File to program");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TFA-SSP files", "*.stm32", "*.bin"));
        if (MainWindowController.lastOpenFileTFA != null) {
            if (MainWindowController.lastOpenFileTFA.exists()) {
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileTFA);
            }
        }
        File file = fileChooser.showOpenDialog(browseTfaFile.getScene().getWindow());
        if (file != null) {
            if (!selectTfaFile.getItems().contains(file.getAbsolutePath())) {
                // Keep only the most recently selected files
                if (selectTfaFile.getItems().size() <= 10) {
                    tfaFilesList.add(file.getAbsolutePath());
                    selectTfaFile.getItems().add(file.getAbsolutePath());
                } else {
                    // Same 11-entry cap as the license list; the static list and the combo box
                    // must stay in step.
                    tfaFilesList.remove(0);
                    selectTfaFile.getItems().remove(0);
                    tfaFilesList.add(file.getAbsolutePath());
                    selectTfaFile.getItems().add(file.getAbsolutePath());
                }
            }
            MainWindowController.lastOpenFileTFA = file.getParentFile();
            selectTfaFile.getSelectionModel().select(file.getAbsolutePath());
            filePathTFA = file.getAbsolutePath();
        }
    }



    /**
     * SSP is enabled only for a connected MPU that is not flash-less, and then DA, SFI, RDP and OB
     * key tabs are disabled; when disconnected, only DA is re-enabled.
     */
    public void initializeSSPinterface() {
        clearSSP();
        if (configController.isConnected) {
            // Tabs other than SSP are null-checked because FXML leaves a field null when the
            // layout has no matching element.
            if (DA != null)
                DA.setDisable(true);
            if (prog.isMPU) {
                SSP.setDisable(false);
                if (prog.isFlashLess) {
                    SSP.setDisable(true);
                }
                if (SFI != null)
                    SFI.setDisable(true);
                if (RDPRegPswd != null)
                    RDPRegPswd.setDisable(true);
                if (OBKeyProv != null)
                    OBKeyProv.setDisable(true);

                // A new group on each call keeps the two radio buttons mutually exclusive.
                ssptogo = new ToggleGroup();
                sspWithLicense.setToggleGroup(ssptogo);
                sspWithHsm.setToggleGroup(ssptogo);

                // Refills the combo from the static list, which outlives this controller, then
                // reselects the remembered path or else the newest entry.
                if (!sspLicenseFilesList.isEmpty()) {
                    for (int i = 0; i < sspLicenseFilesList.size(); i++) {
                        sspLicenseFile.getItems().add(sspLicenseFilesList.get(i));
                    }
                    if (sspLicenseFile.getItems().contains(sspFilePathLicense)) {
                        // Selected file exists in list
                        sspLicenseFile.getSelectionModel().select(sspFilePathLicense);
                    } else {
                        // Selected file not in list: select the last one
                        sspLicenseFile.getSelectionModel().select(sspLicenseFile.getItems().size() - 1);
                    }
                }

                if (!sspFilesList.isEmpty()) {
                    for (int i = 0; i < sspFilesList.size(); i++) {
                        selectSspFile.getItems().add(sspFilesList.get(i));
                    }
                    if (selectSspFile.getItems().contains(filePathSSP)) {
                        // Selected file exists in list
                        selectSspFile.getSelectionModel().select(filePathSSP);
                    } else {
                        // Selected file not in list: select the last one
                        selectSspFile.getSelectionModel().select(selectSspFile.getItems().size() - 1);
                    }
                }

                if (!tfaFilesList.isEmpty()) {
                    for (int i = 0; i < tfaFilesList.size(); i++) {
                        selectTfaFile.getItems().add(tfaFilesList.get(i));
                    }
                    if (selectTfaFile.getItems().contains(filePathTFA)) {
                        // Selected file exists in list
                        selectTfaFile.getSelectionModel().select(filePathTFA);
                    } else {
                        // Selected file not in list: select the last one
                        selectTfaFile.getSelectionModel().select(selectTfaFile.getItems().size() - 1);
                    }
                }
                // The slot spinner accepts 1 to 9 and starts at 1.
                sspHsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
                sspHsmSlotID.getValueFactory().setValue(1);


                sspHsmData.addAll(new HsmModel("Firmware ID:", ""),
                        new HsmModel("Max Counter:", ""),
                        new HsmModel("HSM Status:", ""),
                        new HsmModel("Version:", ""),
                        new HsmModel("Type:", ""));

                sspHsmInfo.setItems(hsmData);
                // The header row exists only once the table skin is installed, so it is looked up
                // when the skin changes rather than right after setItems.
                sspHsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {
                    @Override
                    public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
                        Pane header = (Pane) sspHsmInfo.lookup("TableHeaderRow");
                        // All three heights are zeroed because a node that is only made invisible
                        // still takes up layout space.
                        header.setMaxHeight(0);
                        header.setMinHeight(0);
                        header.setPrefHeight(0);
                        header.setVisible(false);
                    }
                });

                sspHsmInfo.setSelectionModel(new TableNoSelection(hsmInfo));
                sspHsmInfo.setFixedCellSize(30);
                // The max height follows hsmInfo's fixed cell size times its row count, plus 2 px;
                // 30 px and 5 rows give 152.
                sspHsmInfo.maxHeightProperty().bind(hsmInfo.fixedCellSizeProperty().multiply(Bindings.size(hsmInfo.getItems())).add(2));
                hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
                hsmInfos.setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");

                int phaseID = -1;
                phaseID = prog.getSspActualPhaseID();
                // toHexString treats the int as unsigned, so 10 shows as "0xA" and -1 as
                // "0xFFFFFFFF".
                sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());

                String currentDirectory;

                String PathTPC = null;

                currentDirectory = System.getProperty("user.dir");
                // The path is built from the working directory, not from the application's install
                // location.
                PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
                File TPC = new File(PathTPC);

                new MainWindowController();
                File finalTPC = TPC;
                String finalPathTPC = PathTPC;
                // The handler uses the file and path captured when this method ran.
                sspTPCHypLink.setOnAction(event -> {
                    openTpcLink(finalTPC, finalPathTPC, event);
                });

            } else {
                SSP.setDisable(true);
            }
        } else {
            if(DA != null)
                DA.setDisable(false);
        }

    }

    @FXML
    private void programSsp(ActionEvent actionEvent) {

        /* Select SSP to program */
        String sspFile = selectSspFile.getSelectionModel().getSelectedItem();
        // These checks run before the confirmation dialog, and each failure shows an error and
        // returns without starting anything.
        if ((sspFile == null) || (sspFile.isEmpty())) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper ssp file", new ButtonType[0]);
            message.setHeaderText(null);
            message.initOwner(startSspProgramming.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            return;
        }

        // JNA wide string for the native Programmer call.
        WString sspFilepath = new WString(sspFile);

        // SSP with license or HSM with slot or just SSP file
        WString licenseFilePath = null;
        String licenseFile = sspLicenseFile.getSelectionModel().getSelectedItem();
        if ((licenseFile == null) || (licenseFile.isEmpty())) {
            if (sspWithLicense.isSelected()) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper License file", new ButtonType[0]);
                message.initOwner(browseSspLicenseFile.getScene().getWindow());
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                message.showAndWait();
                return;
            }
        }

        // A license path is passed only when the license option is selected and a file is chosen;
        // every other combination leaves it null.
        if ((licenseFile != null) && (sspWithLicense.isSelected())) {
            // license is provided and parameter is set to indicate a license usage
            licenseFilePath = new WString(licenseFile);
        } else if ((licenseFile == null) && (!sspWithLicense.isSelected()) || sspWithHsm.isSelected()) {
            // no license provided or HSM with slot --> license parameter stays null
            licenseFilePath = null;
        }

        /* Select TFA-SSP file */

        WString tfaFilepath = null;

        String tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
        if ((tfaFile == null) || (tfaFile.isEmpty())) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper tfa-ssp file", new ButtonType[0]);
            message.setHeaderText(null);
            message.initOwner(browseTfaFile.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            return;
        }

        Alert alert2 = new Alert(Alert.AlertType.CONFIRMATION, "Start SSP...\nDo you confirm ?",
                new ButtonType[0]);
        alert2.setHeaderText(null);
        alert2.initOwner(startSspProgramming.getScene().getWindow());
        alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);

        Optional<ButtonType> result2 = alert2.showAndWait();
        // Only an explicit CANCEL aborts; any other result, including an empty one, goes on to
        // programming.
        if (result2.isPresent() && result2.get() == ButtonType.CANCEL)
            return;

        tfaFilepath = new WString(tfaFile);

        // HSM slot
        int hsmSlot = hsmSlotID.getValue();

        mainController.setProgress(0);
        // The connection monitor is stopped while programming runs and is restarted in
        // succeeded().
        configController.stopConnectionMonitor();
        mainController.setProgress(-1.0);
        // Effectively final copies, so the anonymous Task can capture values whose locals are
        // reassigned above.
        WString finalTfaFilepath = tfaFilepath;
        WString finalLicenseFilePath = licenseFilePath;
        Task<Integer> sspTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                int status = 0;
                status = prog.programSsp(sspFilepath, finalLicenseFilePath, finalTfaFilepath, hsmSlot);
                return status;
            }

            @Override
            protected void succeeded() {
                configController.startConnectionMonitor();
                if (getValue().intValue() != 0) {
                    mainController.setProgress(2.0);
                    mainController.percent.setText("0%");
                    sspActualPhase.setText("-");
                } else {
                    mainController.setProgress(1.0);
                    mainController.percent.setText("100%");
                    sspActualPhase.setText("-");
                }
            }
        };

        AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SSP", "true", false);
        Thread sspThread = new Thread(sspTask, "Program SSP");
        // Daemon thread, so a running task does not keep the JVM alive after the window closes.
        sspThread.setDaemon(true);
        sspThread.start();

    }

    @FXML
    private void getMpuCertificate(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Certificate files (*.bin)",
                "*.bin");
        fileChooser.getExtensionFilters().add(extFilter);
        if (MainWindowController.lastOpenFileDir != null) {
            if (MainWindowController.lastOpenFileDir.exists()) {
                fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
            }
        }
        // A save dialog is used because the chosen path names the file to be written.
        File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());

        if (file == null)
            return;

        mainController.setProgress(0);
        mainController.setProgress(-1.0);

        // Stored in a field so the anonymous Task can read it; null becomes "" so the WString
        // always wraps a non-null string.
        tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
        if (tfaFile == null)
            tfaFile = "";

        Task<Integer> cerTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                int ret = prog.getMpuChipCertificate(new WString(file.getAbsolutePath()), new WString(tfaFile));
                return ret;
            }

            @Override
            protected void succeeded() {
                configController.startConnectionMonitor();
                if (getValue().intValue() != 0) {
                    mainController.setProgress(2.0);
                    mainController.percent.setText("0%");
                } else {
                    mainController.setProgress(1.0);
                    mainController.percent.setText("100%");

                    // After a successful certificate request the phase is read again and shown in
                    // hex.
                    int phaseID = -1;
                    phaseID = prog.getSspActualPhaseID();
                    sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());

                }
            }
        };
        Thread cerThread = new Thread(cerTask, "Get Certificate");
        cerThread.setDaemon(true);
        cerThread.start();
        // Updated right after the task starts, without waiting for its result.
        MainWindowController.lastOpenFileDir = file.getParentFile();

    }

    @FXML
    public Tab RDPRegPswd;

    @FXML
    public Tab SFI;

    @FXML
    private Button certificate;

    @FXML
    private Spinner<Integer> hsmSlotID;

    @FXML
    private TableView<HsmModel> hsmInfo;

    @FXML
    private TableView<HsmModel> sspHsmInfo;

    @FXML
    private TableColumn hsmHeader;

    @FXML
    private TableColumn hsmInfos;

    /**
     * Row model for the HSM info tables: a label in header and its value in info, each held in a
     * string property so a row can be updated in place.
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

    ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();

    ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();

    /**
     * This selection model ignores every select request and reports nothing selected, so rows
     * never highlight and arrow-key navigation does nothing.
     */
    private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {

        public TableNoSelection(TableView<S> tableView) {
            super(tableView);
        }

        @Override
        public ObservableList<TablePosition> getSelectedCells() {
            return FXCollections.<TablePosition>emptyObservableList();
        }

        @Override
        public boolean isSelected(int row, TableColumn<S, ?> column) {
            return false;
        }

        @Override
        public void select(int row, TableColumn<S, ?> column) {
        }

        @Override
        public void clearAndSelect(int row, TableColumn<S, ?> column) {
        }

        @Override
        public void clearSelection(int row, TableColumn<S, ?> column) {
        }

        @Override
        public void selectLeftCell() {
        }

        @Override
        public void selectRightCell() {
        }

        @Override
        public void selectAboveCell() {
        }

        @Override
        public void selectBelowCell() {
        }
    }
}
