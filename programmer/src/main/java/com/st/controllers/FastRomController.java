/*
 * Drives the FastROM tab: loadDatabase reads the JSON database written by DownloadDBFastROMThread
 * into two maps keyed by device name and fills the device combo box. Choosing a device shows its
 * ID and enables the value-line box only when the database flags it. Firmware files are kept in
 * firmwares and firmwareList side by side at matching indexes, and .bin files first get a start
 * address from a modal popup. openOptionBytes creates a FastRomOptionBytes and opens it in the
 * main window's option bytes tab, and generateRequest refuses to save until a device, at least one
 * firmware file and that step are done; changing the device drops the option bytes, so they must
 * be opened again.
 */
package com.st.controllers;

import com.st.ob.FastRomOptionBytes;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Controller of /fxml/FastRomWindow.fxml: builds a FastROM request for a device of the
 * downloaded database: the firmware files with their start addresses and the option bytes
 * chosen in the FastROM option bytes tab.
 */
public class FastRomController implements Initializable {

    /** Where DownloadDBFastROMThread keeps the database: {"Version", "Devices": [{"Name", "DeviceId", "ValueLine"}]}. */
    public static final String DB_FOLDER = com.st.updaterManager.FileManager.PROGRAMMER_PATH + "FastROM";
    /**
     * The same name is used for the server path and the local file by DownloadDBFastROMThread.
     */
    public static final String DB_FILE = "FastRomDB.json";

    @FXML
    private ComboBox<String> deviceCbx;
    @FXML
    private Label deviceIdLb;
    @FXML
    private CheckBox valueLineCbx;
    @FXML
    private ListView<String> firmwareList;
    @FXML
    private Label dbVersionLb;

    private MainWindowController mainController;
    /**
     * Set by openOptionBytes or setFastRomOptWindOpened, cleared on every device change, and
     * required by generateRequest.
     */
    private boolean bFastRomOptWindOpened = false;
    private FastRomOptionBytes optionBytes = null;
    private Stage dbStage = null;
    /**
     * Insertion order keeps the database order in the combo box; a duplicate name keeps its first
     * position but takes the later entry's ID.
     */
    private final Map<String, String> deviceIds = new LinkedHashMap<String, String>();
    private final Map<String, Boolean> valueLines = new LinkedHashMap<String, Boolean>();
    /** Firmware files and their start address ("" for files holding their own addresses). */
    private final List<String[]> firmwares = new ArrayList<String[]>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Clearing optionBytes and the flag here means a request can never carry option bytes
        // chosen for another device.
        deviceCbx.setOnAction(event -> {
            String sName = deviceCbx.getSelectionModel().getSelectedItem();
            // With no selection the label is emptied, so getDeviceId returns "", which every
            // action treats as no device chosen.
            deviceIdLb.setText(sName == null ? "" : deviceIds.get(sName));
            valueLineCbx.setDisable(sName == null || !valueLines.get(sName));
            valueLineCbx.setSelected(false);
            optionBytes = null;
            bFastRomOptWindOpened = false;
        });
        loadDatabase();
    }

    public void setMainController(MainWindowController oMainController) {
        mainController = oMainController;
    }

    public void setFastRomOptWindOpened(boolean bOpened) {
        bFastRomOptWindOpened = bOpened;
    }

    /** "0x" and the hexadecimal device ID of the chosen device, "" when none is chosen. */
    public String getDeviceId() {
        // A null label text is returned as "", so callers only need to test isEmpty.
        return deviceIdLb.getText() == null ? "" : deviceIdLb.getText();
    }

    /** Whether the value line of the chosen device is asked for. */
    public boolean setIsValueLine() {
        return valueLineCbx.isSelected();
    }

    /** Fills the device list from the database file; false when there is none or it can't be read. */
    public boolean loadDatabase() {
        File dbFile = new File(DB_FOLDER, DB_FILE);
        // The maps are emptied first so a reload or a missing file leaves no devices from an
        // earlier database.
        deviceIds.clear();
        valueLines.clear();
        if (!dbFile.exists()) {
            deviceCbx.getItems().clear();
            return false;
        }
        try {
            // getJSONArray and getString throw when a key is missing, so one bad entry discards
            // the whole database through the catch; ValueLine and Version are optional and default
            // to false and "".
            JSONObject db = new JSONObject(new String(Files.readAllBytes(dbFile.toPath()), StandardCharsets.UTF_8));
            JSONArray devices = db.getJSONArray("Devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                deviceIds.put(device.getString("Name"), device.getString("DeviceId"));
                valueLines.put(device.getString("Name"), device.optBoolean("ValueLine", false));
            }
            if (dbVersionLb != null) {
                dbVersionLb.setText(db.optString("Version", ""));
            }
        } catch (IOException | JSONException e) {
            // The error only goes to standard output; the caller learns of it through the false
            // return.
            System.out.println("Invalid FastROM database: " + e.getMessage());
            deviceIds.clear();
            valueLines.clear();
        }
        // After any load, even a failed one, the list is replaced, nothing is selected and the ID
        // label is empty.
        deviceCbx.getItems().setAll(deviceIds.keySet());
        deviceCbx.setValue(null);
        deviceIdLb.setText("");
        // True only when at least one device was read.
        return !deviceIds.isEmpty();
    }

    /** Shows the database download window and checks the server for a newer database. */
    @FXML
    public void checkDatabase(ActionEvent actionEvent) {
        // The window is built once and reused on later clicks; the download thread starts even
        // when there is no window to show.
        if (MainWindowController.FastROMDBCheck != null) {
            if (dbStage == null) {
                dbStage = new Stage();
                dbStage.setTitle("FastROM database");
                dbStage.setResizable(false);
                dbStage.setScene(new Scene(MainWindowController.FastROMDBCheck));
            }
            MainWindowController.fastROMDBWndController.updateProgressBar();
            dbStage.show();
        }
        new DownloadDBFastROMThread(this).start();
    }

    @FXML
    public void addFirmware(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.hex", "*.srec", "*.s19"));
        File file = fileChooser.showOpenDialog(firmwareList.getScene().getWindow());
        if (file == null) {
            return;
        }
        String sAddress = "";
        // The extension test ignores case, so ".BIN" files also ask for an address.
        if (file.getName().toLowerCase().endsWith(".bin")) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/FastRomFirmwareWindow.fxml"));
            try {
                Parent root = loader.load();
                FastRomFirmwareController popupController = loader.getController();
                popupController.setFastRomController(this);
                popupController.fileName.setText(file.getName());
                Stage popup = new Stage();
                popup.setTitle("Binary firmware start address");
                popup.initModality(Modality.APPLICATION_MODAL);
                popup.setScene(new Scene(root));
                // showAndWait blocks until the popup closes; when it reports addFile false nothing
                // is added, and the address text is taken as typed.
                popup.showAndWait();
                if (!popupController.addFile) {
                    return;
                }
                sAddress = popupController.startAddress.getText();
            } catch (IOException e) {
                // If the popup cannot be loaded the file is not added.
                e.printStackTrace();
                return;
            }
        }
        // Both lists grow together so an index in firmwareList is the same index in firmwares,
        // which removeFirmware relies on.
        firmwares.add(new String[] { file.getAbsolutePath(), sAddress });
        // A .bin file shows as, for example, "/fw/app.bin @ 0x08000000"; other files show the path
        // alone.
        firmwareList.getItems().add(sAddress.isEmpty() ? file.getAbsolutePath() : file.getAbsolutePath() + " @ " + sAddress);
    }

    @FXML
    public void removeFirmware(ActionEvent actionEvent) {
        int index = firmwareList.getSelectionModel().getSelectedIndex();
        // getSelectedIndex gives -1 when nothing is selected, which is skipped here.
        if (index >= 0) {
            firmwares.remove(index);
            firmwareList.getItems().remove(index);
        }
    }

    @FXML
    public void openOptionBytes(ActionEvent actionEvent) {
        if (getDeviceId().isEmpty()) {
            showMessage(Alert.AlertType.WARNING, "Please select a device first.");
            return;
        }
        // Each click builds a new FastRomOptionBytes, replacing any earlier choices for this
        // device.
        optionBytes = new FastRomOptionBytes(this, mainController);
        bFastRomOptWindOpened = true;
        // Without a main controller the flag is still set, so generateRequest accepts the new
        // option bytes though no tab was opened.
        if (mainController != null) {
            mainController.openOptionBytesTab(optionBytes, true);
        }
    }

    /** Saves the request: device, firmware files and option bytes, as text. */
    @FXML
    public void generateRequest(ActionEvent actionEvent) {
        if (getDeviceId().isEmpty() || firmwares.isEmpty()) {
            showMessage(Alert.AlertType.WARNING, "Please select a device and add at least one firmware file.");
            return;
        }
        if (!bFastRomOptWindOpened || optionBytes == null) {
            showMessage(Alert.AlertType.WARNING, "Please review the option bytes of the device first.");
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("FastROM request", "*.txt"));
        File file = fileChooser.showSaveDialog(firmwareList.getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            // The file is written as UTF-8, replacing an existing file of the same name; the
            // option bytes text comes from the current FastRomOptionBytes at save time.
            Files.write(file.toPath(), buildRequest(optionBytes.loadOptionBytesInfo()).getBytes(StandardCharsets.UTF_8));
            showMessage(Alert.AlertType.INFORMATION, "FastROM request saved in " + file.getAbsolutePath());
            if (mainController != null) {
                mainController.addLogMessage("FastROM request saved in " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            showMessage(Alert.AlertType.ERROR, "Cannot save " + file.getAbsolutePath());
        }
    }

    /**
     * Builds lines such as "Device: …", "Device ID: …", "Value line: yes", then "Firmware:" with
     * one tab-indented file per line and "Option bytes:" followed by sOptionBytes as given.
     */
    String buildRequest(String sOptionBytes) {
        StringBuilder request = new StringBuilder();
        request.append("Device: ").append(deviceCbx.getSelectionModel().getSelectedItem()).append('\n');
        request.append("Device ID: ").append(getDeviceId()).append('\n');
        request.append("Value line: ").append(setIsValueLine() ? "yes" : "no").append('\n');
        request.append("Firmware:\n");
        for (String[] firmware : firmwares) {
            request.append('\t').append(firmware[0]);
            // Files without a start address get no " @ " suffix, matching how they appear in
            // firmwareList.
            if (!firmware[1].isEmpty()) {
                request.append(" @ ").append(firmware[1]);
            }
            request.append('\n');
        }
        // Nothing is added after sOptionBytes, so the request ends exactly as that text does.
        request.append("Option bytes:\n").append(sOptionBytes);
        return request.toString();
    }

    private void showMessage(Alert.AlertType type, String sText) {
        Alert message = new Alert(type, sText);
        // Removing the header leaves only the message text in the dialog.
        message.setHeaderText(null);
        message.showAndWait();
    }
}
