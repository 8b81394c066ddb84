package com.st.controllers;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * This is the controller for the security window. It fetches the MPU license and product id,
 * imports X-CUBE packages and their per-device data files, and runs debug authentication through
 * the Programmer singleton.
 */
public class SecurityWindowController implements Initializable {

    @FXML
    private TabPane FeaturesTabs;
    /**
     * This flag is static, so it is shared by every instance of the controller.
     */
    public static boolean isFastROMTabOpen = false;
    @FXML
    private Button LockRDP1;
    @FXML
    public Hyperlink TPCHypLink;

    /**
     * Secure Fast ROM
     */
    @FXML
    public Button importRSSePBtn;
    @FXML
    public Label RSSeVersion;
    @FXML
    public Hyperlink releaseNoteLink;
    @FXML
    public TextField rssePackage;

    //PATH TO THE SELECTED OTP .C FILE
    public static String folderPathOTP = "";

    @FXML
    private ComboBox<String> DAKeyFile;
    @FXML
    private ComboBox<String> DACertFile;
    @FXML
    private ComboBox<String> DAPwdFile;

    @FXML
    private ComboBox<String> otpPathCombobox;

    /**
     * RSSe Install
     */
    @FXML
    public ComboBox<String> selectRSSeFile;
    /**
     * This static list collects the RSSe files matched for the current device across all imports.
     */
    public static List<File> selectedRSSeFile = new ArrayList<File>();
    private static boolean rsseImported = false;

    /**
     * Product ID RSSe
     **/
    @FXML
    private Text ProductId;


    /**
     * HSM slot ID
     */
    @FXML
    private Spinner<Integer> hsmSlotID;


    /*
     *****Regarding MPU********
     */

    /**
     * Secure Flash
     */
    @FXML
    private ComboBox<String> selectTfaFile;

    //MPU VARIABLES WITH CHOICE-BOX
    public static ArrayList<String> tfaFilesList = new ArrayList<>();

    /**
     * Product ID
     */
    @FXML
    private Text sspProductId;


    @FXML
    private Button mpuGetLicense;


    public String tfaFile = "";

    @FXML
    public Hyperlink sspTPCHypLink;


    //TF-m MPU
    @FXML
    private Text sspActualPhase;


    /**
     * SSP PACKAGE
     */
    @FXML
    public Button importMpuSspBtn;
    @FXML
    public Label mpuSspUtilVersion;
    @FXML
    public Hyperlink mpuSspUtilReleaseNote;
    @FXML
    public TextField mpuSspUtil;


    //debug authentication

    @FXML
    private Button BD;
    @FXML
    private HBox s1;
    @FXML
    private HBox s3b;
    @FXML
    private HBox e3b;
    @FXML
    private HBox e1;
    @FXML
    private HBox e2;

    /**
     * This is a row model for the permission list: a display name and a RadioButton whose state
     * becomes one character of the permission string. It is an inner class, so each row needs an
     * instance of the enclosing controller.
     */
    public class permissions {
        public SimpleStringProperty name;
        public RadioButton select;

        public permissions(String n) {
            this.name = new SimpleStringProperty(n);
            this.select = new RadioButton();
        }

        public String getName() {
            return name.get();
        }

        public void setName(String n) {
            this.name.set(n);
        }

        public RadioButton getSelect() {
            return select;
        }

        public void setSelect(RadioButton select) {
            this.select = select;
        }
    }

    ObservableList<permissions> permissionData = FXCollections.observableArrayList();

    private Programmer prog = Programmer.getInstance();
    private ConfigController configController = null;
    private MainWindowController mainController = null;

    /****End Debug Authentication*****/


    @FXML
    private void getMpuLicense(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("License files (*.bin)", "*.bin");
        fileChooser.getExtensionFilters().add(extFilter);
        if ((mainController.lastOpenFileDir != null) && (mainController.lastOpenFileDir.exists()))
            fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
        final File file = fileChooser.showSaveDialog(mpuGetLicense.getScene().getWindow());
        if (file == null) return;

        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
        // An empty string is passed to the native call when no file is selected.
        if (tfaFile == null)
            tfaFile = "";
        // call() runs the native request on a worker thread. succeeded() runs on the JavaFX
        // Application Thread, which is why it may update labels and the progress bar.
        Task<Integer> licenseTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                int status = prog.getHsmMpuLicense(hsmSlotID.getValue(), new WString(file.getAbsolutePath()), new WString(tfaFile));
                return status;
            }

            @Override
            protected void succeeded() {
                configController.startConnectionMonitor();

                // A status of 0 from the native call means success. Any other value is treated as
                // failure.
                if (getValue() != 0) {
                    mainController.setProgress(2);
                    mainController.percent.setText("0%");
                } else {
                    mainController.setProgress(1);
                    mainController.percent.setText("100%");
                    int phaseID = -1;
                    phaseID = prog.getSspActualPhaseID();
                    // The phase is shown as unsigned uppercase hex: 26 shows as "0x1A", and the
                    // initial -1 would show as "0xFFFFFFFF".
                    sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());
                }

            }
        };
        Thread licenseThread = new Thread(licenseTask, "Get License");
        // As a daemon thread, a native call that never returns does not keep the JVM alive on
        // exit.
        licenseThread.setDaemon(true);
        licenseThread.start();

        // The chosen folder is remembered as soon as the task starts, whatever the task's outcome.
        mainController.lastOpenFileDir = file.getParentFile();
    }


    @FXML
    private void getMpuProductID(ActionEvent actionEvent) {
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        PointerByReference getProductID = new PointerByReference();

        tfaFile = selectTfaFile.getSelectionModel().getSelectedItem();
        if (tfaFile == null)
            tfaFile = "";
        Task<Integer> pidTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                int ret;
                ret = prog.getMpuProductID(getProductID, new WString(tfaFile));
                return ret;
            }

            @Override
            protected void succeeded() {
                configController.startConnectionMonitor();

                if (getValue() != 0) {
                    ProductId.setText("-");
                    mainController.setProgress(2);
                    mainController.percent.setText("0%");
                } else {
                    String tt = getProductID.getValue().getString(0);
                    if (!tt.isEmpty()) {
                        // The first 8 characters of the native string are shown. A 12-character
                        // value keeps only its first 8, so a non-empty value must have at least 8
                        // characters.
                        String pid = getProductID.getValue().getString(0).substring(0, 8);
                        sspProductId.setText("" + pid);
                    } else {
                        // An empty native string is shown as "0x0" rather than as an empty label.
                        sspProductId.setText("0x0");
                    }
                    mainController.setProgress(1);
                    mainController.percent.setText("100%");
                    int phaseID = -1;
                    phaseID = prog.getSspActualPhaseID();
                    sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());
                }
            }
        };
        Thread pidThread = new Thread(pidTask, "Get PID");
        pidThread.setDaemon(true);
        pidThread.start();
    }

    public void updateLogPanel() {
        if (mainController != null) {
            // Index 5 is the sixth tab. Selecting it hides the log panel, and every other tab
            // shows it again.
            if (FeaturesTabs.getSelectionModel().getSelectedIndex() == 5) {
                mainController.hideLogPanel();
                isFastROMTabOpen = true;
            } else {
                mainController.displayLogPanel();
                isFastROMTabOpen = false;
            }
        }
    }

    public static boolean isFastROMTabOpened() {
        return isFastROMTabOpen;
    }

    private void importXCubePackage(boolean isMCU) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open XCube");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Project Settings", "*.zip", "*.ZIP"));
        if ((mainController.lastOpenFileDir != null) && (mainController.lastOpenFileDir.exists()))
            fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
        Window ownerWindow = null;
        if (isMCU) {
            ownerWindow = importRSSePBtn.getScene().getWindow();
        } else {
            ownerWindow = importMpuSspBtn.getScene().getWindow();
        }
        File file = fileChooser.showOpenDialog(ownerWindow);
        if (file == null) return;
        // Any previously extracted package is removed first so files from an older import cannot
        // mix with the new one.
        if (getXCubePackage(isMCU).isPresent())
            deleteXCubeRSSe(getXCubePackage(isMCU).get());
        getXCubePackage(isMCU).get().toString();
        WString extractedZipDir = new WString(getXCubePackage(isMCU).get().toString());
        WString zipFile = new WString(file.getAbsolutePath());
        boolean status = unzipXCube(zipFile, extractedZipDir);
        if (status && (getXCubePackage(isMCU).isPresent())) {
            // Release_Notes.html is taken as the mark of a complete package. Without it only an
            // error is logged, but the data files are still loaded below.
            Path releaseNotePath = Paths.get(getXCubePackage(isMCU).get().toString() + "/Release_Notes.html");
            File relaseNoteFile = new File(releaseNotePath.toString());
            if (!relaseNoteFile.exists()) {
                mainController.addLogMessage("The RSSe binaries are missing in this X-CUBE-RSSe package.", "#AE0158"); // pink
            } else {
                if (isMCU) {
                    releaseNoteLink.setDisable(false);
                    releaseNoteLink.setText("Release note");
                    RSSeVersion.setText("Version : " + prog.readPersoDataRsseVersion(new WString(getXCubePackage(true).get().toString() + "/Release_Notes.html")));
                } else {
                    mpuSspUtilReleaseNote.setDisable(false);
                    mpuSspUtilReleaseNote.setText("Release note");
                    mpuSspUtilVersion.setText("Version : " + prog.readPersoDataRsseVersion(new WString(getXCubePackage(false).get().toString() + "/Release_Notes.html")));
                }

                mainController.addLogMessage("X-CUBE-RSSe package is imported successfully.", "#BACB16"); // green
            }
            String deviceID = configController.getDeviceID();
            getDataFiles(deviceID);
            if (isMCU) {
                rssePackage.setText(getXCubePackage(true).get().toString() + "/RSSe");

            } else {
                mpuSspUtil.setText(getXCubePackage(false).get().toString() + "/SSP");
            }
        } else {
            mainController.addLogMessage("Unable to import the RSSe package !.", "#AE0158"); // pink
        }
    }

    @FXML
    private void openXCubeFile() {
        importXCubePackage(true);
    }

    @FXML
    private void openSSPXCubePackage() {
        importXCubePackage(false);
    }

    private boolean unzipXCube(WString zipFile, WString extractedZipDir) {
        return (prog.unzipFile(zipFile, extractedZipDir));

    }

    private void getDataFiles(String selectedDevice) {
        // The argument is the isMCU flag, so an MCU package is read when the programmer is not in
        // MPU mode.
        if (!getXCubePackage(!Programmer.getInstance().isMPU).isPresent()) {
            if (rsseImported) return;
        }
        String dataPath = getXCubePackage(!Programmer.getInstance().isMPU).get().toString();
        String csvFilePath;
        if (Programmer.getInstance().isMPU) {
            dataPath += "/SSP/";
            csvFilePath = dataPath + "SSP.csv";
        } else {
            dataPath += "/RSSe/";
            csvFilePath = dataPath + "RSSe.csv";
        }
        File csvFile = new File(csvFilePath);
        if (!csvFile.exists()) {
            return;
        }

        // The first CSV line is a header and is skipped. Column 0 is the die id, matched
        // case-insensitively against the connected device. Column 1 is a subfolder and column 3 a
        // file name. A row "d1,DEV,x,f.bin,y" gives dataPath + "DEV/f.bin".
        try (BufferedReader br = new BufferedReader(new FileReader(csvFilePath))) {
            String line;
            br.readLine();
            if (Programmer.getInstance().isMPU) {
                // Only the combo box is cleared here. The static lists tfaFilesList and
                // selectedRSSeFile keep entries from earlier imports and only skip duplicates.
                selectTfaFile.getItems().clear();
            } else {
                selectRSSeFile.getItems().clear();
            }
            while ((line = br.readLine()) != null) {
                String[] columns = line.split(",");

                // Rows with fewer than 5 columns are ignored, even though only columns 0, 1 and 3
                // are read.
                if (columns.length < 5) {
                    continue;
                }

                String dieId = columns[0];
                if (dieId.compareToIgnoreCase(selectedDevice) == 0) {
                    String device = columns[1];
                    String fileRSSe = columns[3];
                    File rsseFile = new File(dataPath + device + '/' + fileRSSe);
                    if (!rsseFile.getAbsolutePath().isEmpty()) {
                        if (Programmer.getInstance().isMPU) {
                            if (!selectTfaFile.getItems().contains((rsseFile.getAbsolutePath()))) {
                                selectTfaFile.getItems().add(rsseFile.getAbsolutePath());
                            }
                            if (!tfaFilesList.contains(dataPath + device + '/' + fileRSSe)) {
                                tfaFilesList.add(dataPath + device + '/' + fileRSSe);
                            }
                        } else {
                            if (!selectRSSeFile.getItems().contains((rsseFile.getAbsolutePath()))) {
                                selectRSSeFile.getItems().add(rsseFile.getAbsolutePath());
                            }
                            if (!selectedRSSeFile.contains(rsseFile)) {
                                selectedRSSeFile.add(rsseFile);
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // This is deferred with runLater so the selection is made after the items above are in
        // place. If no row matched, nothing gets selected.
        Platform.runLater(() -> {
            if (Programmer.getInstance().isMPU) {
                selectTfaFile.getSelectionModel().selectFirst();
            } else {
                selectRSSeFile.getSelectionModel().selectFirst();
            }
        });
    }

    public void deleteXCubeRSSe(Path xCubePath) {
        if (!Files.exists(xCubePath))
            return;
        try {
            // Files.walk lists a directory before its contents, so reverse order deletes files and
            // subfolders before the folder that holds them. A failed delete is logged and the walk
            // goes on with the remaining paths.
            Files.walk(xCubePath)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            selectRSSeFile.getItems().clear();
                            // Both combo boxes are emptied as soon as any one path is deleted,
                            // because their entries point into the folder being removed.
                            selectTfaFile.getItems().clear();

                        } catch (IOException e) {
                            System.err.println("Failed to delete " + path + ": " + e.getMessage());
                        }
                    });

        } catch (IOException e) {
            System.err.println("Failed to delete folder: " + e.getMessage());
        }
    }


    private void launchSspTpc(File tpcFile, String tpcPath, ActionEvent event) {
        if (!tpcFile.exists()) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Cannot launch TPC for the current install package");
            message.initOwner(TPCHypLink.getScene().getWindow());
            message.setHeaderText(null);
            message.showAndWait();
        } else {
            try {
                // Runtime.exec(String) splits the command on whitespace, giving tpcPath followed
                // by "-tab", "ssp", "0". The started process is not waited on.
                Runtime.getRuntime().exec(tpcPath + " -tab ssp 0");
            } catch (Exception e) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Cannot launch TPC for the current install package");
                message.initOwner(sspTPCHypLink.getScene().getWindow());
                message.setHeaderText(null);
                message.showAndWait();
            }
        }
    }


    private void runDisplayAction(ActionEvent event) {
        Display();
    }

    private void updateOtpPath(ActionEvent event) {
        // Only a value ending in ".c" is kept, for example "otp.c"; anything else clears the path
        // to "". The check is made on the untrimmed value, so "otp.c " with a trailing space is
        // cleared.
        SecurityWindowController.folderPathOTP = (otpPathCombobox.getValue().endsWith(".c")) ? otpPathCombobox.getValue().trim() : "";
    }

    private void runDebugAuthentication(AtomicInteger retry, String cycle, String Cycle_Open, AtomicReference pwd, AtomicReference key, AtomicReference certif, permissions permissionRow, AtomicReference permString, Pointer pwdPointer, Pointer keyPointer, Pointer certifPointer, Pointer permPointer, ActionEvent event) {
        // Authentication runs only when retry is 1 and the target is not in the open cycle. An
        // open target gets an error and a reset. Any other case asks the user to run Discover
        // first.
        if (retry.get() == 1 && !cycle.equals(Cycle_Open)) {
            if (DAPwdFile.getSelectionModel().getSelectedItem() == null) {
                Alert message = new Alert(Alert.AlertType.ERROR, "please enter the correct file path");
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the dialog is never shorter
                // than its text needs.
                message.getDialogPane().setMinHeight((double) Double.NEGATIVE_INFINITY);
                message.showAndWait();
            } else {
                // Each of pwd, key and certif is updated only when its combo box has items.
                // Otherwise it keeps whatever the reference already held.
                if (DAPwdFile.getItems().size() != 0) {
                    mainController.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                    pwd.set(DAPwdFile.getSelectionModel().getSelectedItem());
                }
                if (DAKeyFile.getItems().size() != 0) {
                    key.set(DAKeyFile.getSelectionModel().getSelectedItem());
                }
                if (DACertFile.getItems().size() != 0) {
                    certif.set(DACertFile.getSelectionModel().getSelectedItem());
                }
                int i = 0;
                String str = "";
                // When rows exist, the loop reads rows 0 to 7 and builds exactly 8 characters, so
                // permissionData must then hold at least 8 rows. With no rows, permString keeps
                // its earlier value.
                if (!permissionData.isEmpty()) {

                    // one '1'/'0' character per permission row
                    for (i = 0; i < 8; i++) {
                        permissions permission = permissionData.get(i);
                        boolean bool = permission.select.isSelected();
                        if (bool) {
                            str += "1";
                        } else {
                            str += "0";
                        }
                    }
                    permString.set(str);
                }
                if (DAPwdFile.getSelectionModel().getSelectedItem() != null) {
                    // Pointer.setString writes a NUL-terminated copy at offset 0, so the native
                    // buffer must be longer than the string.
                    pwdPointer.setString(0L, (String) pwd.get());
                    pwdPointer.getString(10);
                }
                keyPointer.setString(0L, (String) key.get());
                certifPointer.setString(0L, (String) certif.get());
                certifPointer.getString(0);
                permPointer.setString(0L, (String) permString.get());
                WString PWD = new WString((String) pwd.get());
                WString KEY = new WString((String) key.get());
                WString CERTIF = new WString((String) certif.get());
                WString PER = new WString((String) permString.get());
                prog.DebugAuth(PWD, KEY, CERTIF, PER, 1);

                if (DAPwdFile.getSelectionModel().getSelectedItem() != null) {
                    s1.setVisible(true);
                    s1.setManaged(true);
                    e1.setVisible(false);
                    e1.setManaged(false);
                    s3b.setVisible(false);
                    s3b.setManaged(false);
                    e3b.setVisible(true);
                    e3b.setManaged(true);
                    try {

                        TimeUnit.SECONDS.sleep((long) 3);

                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    configController.disconnect();
                    configController.connect();

                    BD.setDisable(false);
                    // Resetting retry to 0 sends the next call to the else branch until retry is
                    // set to 1 again.
                    retry.set(0);
                    // ProgressBar treats any value of 1 or more as full, so 100 shows a complete
                    // bar.
                    mainController.progressBar.setProgress(100);
                    mainController.progressBar.setStyle("-fx-accent: #BACB16");
                    mainController.percent.setText("100%");
                    initializeDebugAuth();

                }
            }
        } else {
            if (cycle.equals(Cycle_Open)) {
                Alert message = new Alert(Alert.AlertType.ERROR, "You Can't perform Debug authentication with an 'OPEN' target !");
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                message.getDialogPane().setMinHeight((double) Double.NEGATIVE_INFINITY);
                message.showAndWait();
                initializeDebugAuth();
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "please click on Discover button");
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                message.getDialogPane().setMinHeight((double) Double.NEGATIVE_INFINITY);
                message.showAndWait();
            }
        }
    }
}
