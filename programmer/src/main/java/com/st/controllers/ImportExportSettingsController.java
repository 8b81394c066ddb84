/*
 * Exports the current programming setup into a .prog zip archive and imports such an archive back.
 * Export reads state from static fields of other window controllers and from the main and config
 * controllers. It writes a Settings.json entry describing that state, then copies the referenced
 * files into folders inside the archive on a JavaFX Service, updating the main progress bar.
 * Import first sums the archive's uncompressed size, unzips it on a daemon thread into a fixed
 * temp folder, then parses Settings.json and pushes each selected section back into those same
 * static fields and controllers. Checkbox listeners enable the load and save buttons only when at
 * least one section is chosen (and, for import, a file path), and the shared connection flag
 * decides which target-dependent sections can be picked.
 */
package com.st.controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.updaterManager.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * setMainController and setConfigController must be called before the load or save actions run,
 * because both paths dereference mainController, and several import and export helpers dereference
 * configController without a null check.
 */
public class ImportExportSettingsController implements Initializable {

    /* Main Controller instance */
    private MainWindowController mainController;

    /* Config Controller instance */
    private ConfigController configController;

    /* Button import project */
    @FXML
    private Button loadSettingsBtn;

    /* Button export project */
    @FXML
    private Button saveSettingsBtn;

    /* combobox containing the list of setting files loaded */
    @FXML
    private ComboBox<String> settingsFilePath;

    /* Option Byte Settings checkBox */
    @FXML
    private CheckBox exportOBCbx;

    /* firmware Settings checkBox */
    @FXML
    private CheckBox exportFirmwaresCbx;

    /* Extern FL Settings checkBox */
    @FXML
    private CheckBox exportExtFLCbx;

    /* Connection Settings checkBox */
    @FXML
    private CheckBox exportCnxSettingsCbx;

    /* Automatic mode Settings checkBox */
    @FXML
    private CheckBox exportAutomaticModeCbx;

    /* STM32WB Settings checkBox */
    @FXML
    private CheckBox exportWBCbx;

    /* Remote Security Service checkBox */
    @FXML
    private CheckBox exportRSSe;

    /* firmware Settings checkBox */
    @FXML
    private CheckBox importFirmwaresCbx;

    /* Extern FL Settings checkBox */
    @FXML
    private CheckBox importExtFLCbx;

    /* Connection Settings checkBox */
    @FXML
    private CheckBox importCnxSettingsCbx;

    /* Automatic mode Settings checkBox */
    @FXML
    private CheckBox importAutomaticModeCbx;

    /* STM32WB Settings checkBox */
    @FXML
    private CheckBox importWBCbx;

    /* Remote Security Service checkBox */
    @FXML
    private CheckBox importRSSe;

    /* Option Byte Settings checkBox */
    @FXML
    private CheckBox importOBCbx;

    /**
     * Info box that is visible while no target is connected and hidden once isConnected turns
     * true.
     */
    @FXML
    private HBox infoExportHb;

    //Imported projects
    public static ArrayList<String> importedProjects = new ArrayList<>();;
    /**
     * Static connection flag, read once in initialize and observed afterwards; each change clears
     * the option-byte selections and switches which sections can be chosen.
     */
    public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

    /* Target interface programmer instance */
    Programmer programmer = Programmer.getInstance();

    /**
     * Runs once when the FXML view is loaded. It refills the combo from the static
     * importedProjects history, so recent files come back when the dialog is reopened, then wires
     * the listeners and sets the first checkbox state from isConnected.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle){

        /* Adding the list of imported project files */
        for(String file : importedProjects) {
            // Empty history entries are skipped so the combo never offers a blank choice.
            if(!file.isEmpty())
                settingsFilePath.getItems().add(file);
        }

        /* Import Project tab listeners set up */
        importFirmwaresCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );
        // Every import checkbox gets the same listener, passing true so updateButtonState also
        // requires a file path. The full checkbox list is passed each time because the button
        // depends on all of them, not only on the box that changed.
        importExtFLCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );
        importCnxSettingsCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );
        importAutomaticModeCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );
        importWBCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );
        importRSSe.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );
        importOBCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(loadSettingsBtn, true,
                        importFirmwaresCbx, importExtFLCbx, importCnxSettingsCbx, importAutomaticModeCbx, importWBCbx,
                        importRSSe,importOBCbx)
        );

        /* Export Project tab listeners set up */
        exportFirmwaresCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );
        // Export listeners pass false: saving needs only one checked section, because the target
        // file is chosen later in the save dialog.
        exportExtFLCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );
        exportCnxSettingsCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );
        exportAutomaticModeCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );
        exportWBCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );
        exportRSSe.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );
        exportOBCbx.selectedProperty().addListener(
                (observable, oldValue, newValue) -> updateButtonState(saveSettingsBtn, false,
                        exportFirmwaresCbx, exportExtFLCbx, exportCnxSettingsCbx, exportAutomaticModeCbx, exportWBCbx,
                        exportRSSe,exportOBCbx)
        );

        // Selecting a path applies the import rule inline: the load button stays disabled unless
        // the new value is non-empty and at least one of the seven import boxes is checked. For
        // example, choosing a file while every box is clear leaves the button disabled.
        settingsFilePath.valueProperty().addListener((observable, oldValue, newValue) -> {
            boolean hasFilePath = newValue != null && !newValue.isEmpty();
            loadSettingsBtn.setDisable(
                    !hasFilePath || (
                            !importFirmwaresCbx.isSelected() &&
                                    !importExtFLCbx.isSelected() &&
                                    !importCnxSettingsCbx.isSelected() &&
                                    !importAutomaticModeCbx.isSelected() &&
                                    !importWBCbx.isSelected() &&
                                    !importRSSe.isSelected()&&
                                    !importOBCbx.isSelected()
                    ));
        });
        // Text typed into the editable combo's editor is watched separately from the value
        // property, so the button reacts to typing as well; loadSettings, however, reads the
        // selected item, not this text.
        settingsFilePath.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // newValue holds the string entered by the user
            boolean isTextEmpty = newValue == null || newValue.isEmpty();
            loadSettingsBtn.setDisable(isTextEmpty || (
                    !importFirmwaresCbx.isSelected() &&
                            !importExtFLCbx.isSelected() &&
                            !importCnxSettingsCbx.isSelected() &&
                            !importAutomaticModeCbx.isSelected() &&
                            !importWBCbx.isSelected() &&
                            !importRSSe.isSelected()&&
                            !importOBCbx.isSelected()
            ));
        });

        /* Initial checkboxes state depending on the connection state */
        importCnxSettingsCbx.setDisable(isConnected.get());
        // The box is cleared as well as disabled, because a disabled box that stayed checked would
        // still count in updateButtonState and in the import and export logic.
        importCnxSettingsCbx.setSelected(false);
        // Option bytes need a connected target, so both option-byte boxes start disabled and
        // unchecked when isConnected is false.
        exportOBCbx.setDisable(!isConnected.get() );
        exportOBCbx.setSelected(false);
        importOBCbx.setDisable(!isConnected.get() );
        importOBCbx.setSelected(false);

        // On every connection change the option-byte selections are cleared, so a choice made for
        // one target never carries over to the next one.
        isConnected.addListener((observable, oldValue, newValue) -> {
            exportOBCbx.setSelected(false);
            importOBCbx.setSelected(false);
            infoExportHb.setVisible(!newValue);
            // WB sections are reset first whenever the programmer, the config controller or the WB
            // family check fails; in the connected branch setWbVisibility then re-enables them if
            // the device matches.
            if(programmer == null || configController == null || !configController.isWBfamily(programmer)){
                exportWBCbx.setDisable(true);
                importWBCbx.setDisable(true);
                exportWBCbx.setSelected(false);
                importWBCbx.setSelected(false);
            }
            // Connected: importing connection settings is blocked and unchecked, option bytes
            // become available, and WB availability is recomputed from the connected device.
            if (newValue) {
                importCnxSettingsCbx.setDisable(true);
                importCnxSettingsCbx.setSelected(false);
                exportOBCbx.setDisable(false);
                importOBCbx.setDisable(false);
                setWbVisibility();
            } else {
                // No target connected: disable the target dependent checkboxes
                exportWBCbx.setDisable(true);
                importWBCbx.setDisable(true);
                exportOBCbx.setDisable(true);
                importOBCbx.setDisable(true);
                // Disconnected: automatic mode, external loaders and connection import become
                // available again, and the info box is forced visible.
                exportAutomaticModeCbx.setDisable(false);
                importAutomaticModeCbx.setDisable(false);
                exportExtFLCbx.setDisable(false);
                importExtFLCbx.setDisable(false);
                infoExportHb.setVisible(true);
                importCnxSettingsCbx.setDisable(false);
                exportOBCbx.setDisable(true);
            }
        });

    }

    /**
     * Enables button when at least one of checkboxes is selected. importOrExport true means
     * import, which also needs a non-empty combo value. For example, an import with only
     * importOBCbx checked but a null value stays disabled, while an export with only exportRSSe
     * checked is enabled.
     */
    private void updateButtonState(Button button, boolean importOrExport, CheckBox ... checkboxes) {
        boolean atLeastOneChecked = false;

        for (CheckBox checkbox : checkboxes) {
            if (checkbox.isSelected()) {
                atLeastOneChecked = true;
                // One checked box is enough, so the scan stops at the first one.
                break;
            }
        }

        if(importOrExport) {
            // Only the committed combo value is checked here, not the editor text.
            boolean hasFilePath = settingsFilePath.getValue() != null && !settingsFilePath.getValue().isEmpty();
            button.setDisable(!atLeastOneChecked || !hasFilePath);
        } else {
            button.setDisable(!atLeastOneChecked);
        }
    }

    /**
     * Setting main controller instance
     * @param oMainCtrl
     */
    public void setMainController(MainWindowController oMainCtrl) { mainController = oMainCtrl; }

    /**
     * Setting configuration controller instance
     * @param oConfigCtrl
     */
    public void setConfigController(ConfigController oConfigCtrl){ configController = oConfigCtrl; }

    /**
     * Adding the imported settings to the combobox
     * @param filePath
     */
    private void addToFileCombo(String filePath){
        // Duplicate paths are ignored, so picking the same file twice keeps a single combo entry
        // and a single history entry.
        if(!settingsFilePath.getItems().contains(filePath)){
            loadSettingsFiles(filePath);
        }
    }

    /**
     * Loading the import settings file to the combobox
     * @param filePath : the path of the imported settings file to be added
     */
    private void loadSettingsFiles(String filePath){
        // Caps the history. Once the combo holds more than 10 items, the oldest item is dropped
        // from both lists before the new one is appended, so with 11 items, adding another leaves
        // 11; the list settles at 11 entries.
        if(settingsFilePath.getItems().size() > 10){
            importedProjects.remove(0);
            settingsFilePath.getItems().remove(0);
        }
        // The path also goes into the static history so it reappears the next time the dialog is
        // opened.
        importedProjects.add(filePath);
        settingsFilePath.getItems().add(filePath);
    }

    /**
     * Open the import project file browser
     */
    @FXML
    private void openSettingsFile(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Project Settings");
        // Only .prog files are offered; both lower- and upper-case patterns are listed so either
        // spelling of the extension matches.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Project Settings", "*.prog", "*.PROG"));
        // Starts in the folder last used by the main window's file dialogs if it still exists, and
        // that folder is updated after a pick.
        if(MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()){
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }
        File file = fileChooser.showOpenDialog(loadSettingsBtn.getScene().getWindow());
        if (file != null) {
            // The absolute path is recorded in the history and then set as the combo value, which
            // fires the value listener that enables or disables the load button.
            addToFileCombo(file.getAbsolutePath());
            MainWindowController.lastOpenFileDir = file.getParentFile();
            settingsFilePath.setValue(file.getAbsolutePath());

            // The size scan is queued on the FX thread after this handler returns; loadSettings
            // repeats it just before extracting, so the total always matches the file actually
            // loaded.
            Platform.runLater(() -> {
                computeZipFileSize(file);
            });
        }
    }

    /**
     * Cleaning the temp folder containing the imported settings file
     * @param folder : temp folder to delete with its content
     */
    private static void cleanupTempFolder(File folder) {
        // Depth-first delete: the children of a directory are removed before the directory itself,
        // since deleting a non-empty directory fails. The folder passed in is deleted too;
        // unzipFile recreates it through the mkdirs calls made during extraction.
        if (folder.isDirectory()) {
            // listFiles returns null when the path cannot be listed, which is why the loop is
            // guarded.
            File[] files = folder.listFiles();
            if (files != null) {
                // Delete files and folders within the current folder recursively
                for (File file : files) {
                    cleanupTempFolder(file);
                }
            }
        }
        // A failed delete is only reported on the console and does not stop the import.
        if(!folder.delete()){
            System.out.println("[Import/Export] Unable to delete temp folder");
        }
    }

    /**
     * Whether the folder itself (not a link's target) belongs to the user running the program
     * @param folder : the temp folder
     */
    private static boolean isOwnFolder(File folder) {
        // Finds the current user by creating a throwaway temp file and reading its owner. It
        // compares that owner with the folder's owner, read without following symbolic links, so a
        // link is judged by who created the link rather than by its target. Any I/O failure counts
        // as "not owned", which makes unzipFile abort.
        try {
            File ownFile = File.createTempFile("ProjectSettings", null);
            boolean isOwn = Files.getOwner(ownFile.toPath()).equals(Files.getOwner(folder.toPath(), LinkOption.NOFOLLOW_LINKS));
            ownFile.delete();
            return isOwn;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reading the settings.json file to automatically set the selected settings imported
     * @param sTmpFolder : the path of the temp folder containing the imported files from the prog file
     */
    private String readProjectSettingsFile(String sTmpFolder){
        // Returns the text for the result pop-up instead of throwing. That text is an error
        // message when the folder cannot be listed or holds no Settings.json; otherwise it is a
        // header followed by one line per section that was applied. Runs on the import thread
        // after extraction and writes straight into static fields of the other window controllers.
        File[] files;
        String settingsFile = "";
        files = new File(sTmpFolder).listFiles();
        String popUpMsg = "The project settings are loaded successfully !\nThe imported settings are :\n";
        boolean settingsImported = false;

        if(files == null){
            return "An error occurred while extracting settings.json file !";
        }

        // Extract the Settings.json file
        for(File file : files) {
            // Only a top-level file named exactly Settings.json counts: the match is
            // case-sensitive and subfolders are not searched, which matches where
            // generateSettingsFile writes it.
            if (file.getName().equals("Settings.json")) {
                settingsFile = file.getAbsolutePath();
                break;
            }
        }

        if(settingsFile.isEmpty()){
            System.out.println("An error occurred while extracting settings.json");
            return "An error occurred while extracting settings.json file !";
        }

        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> settingsMap = null;

        // Convert into a map
        try {
            // Jackson turns JSON objects into nested Maps and arrays into Lists, and the unchecked
            // casts below rely on that. A parse failure leaves settingsMap null, so nothing is
            // applied and the "no settings" message is returned.
            settingsMap= objectMapper.readValue(new File(settingsFile), new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(settingsMap != null){
            // Getting the device ID
            String deviceID = (String) settingsMap.get("DeviceId");
            // A different device ID only warns, and only while the config controller reports a
            // connection; the import still proceeds and the imported ID is stored globally.
            // compareTo is used here purely as an equality test.
            if(deviceID.compareTo(configController.getDeviceID()) != 0 && configController.isConnected){
                Platform.runLater(() -> Utility.showWarning("Load project settings","The imported device ID is different from the connected board device"));
            }
            MainWindowController.projectSettingsDeviceID = deviceID;

            // Loading the option bytes settings if selected
            if(importOBCbx.isSelected() && !Programmer.getInstance().isMPU){
                // Option bytes are applied only on non-MPU targets. The stored map is null when
                // the project has no OptionBytes section, and updateOBTab is told whether one was
                // found.
                MainWindowController.optionBytesSetting = (Map<String, String>) settingsMap.get("OptionBytes");
                mainController.updateOBTab(MainWindowController.optionBytesSetting != null);
                if(MainWindowController.optionBytesSetting != null){
                    popUpMsg += "     - Option bytes settings \n";
                    settingsImported = true;
                }
            }

            // Loading the connection settings if selected
            if(importCnxSettingsCbx.isSelected() && settingsMap.get("ConnectionSettings") != null){
                Map<String, Object> connectionSettings = (Map<String, Object>) settingsMap.get("ConnectionSettings");
                // The connection object is wrapped in a one-element list, the shape
                // setConnectionSettings takes.
                configController.setConnectionSettings(Collections.singletonList(connectionSettings));
                popUpMsg += "     - Connection settings \n";
                settingsImported = true;
            }

            // Loading the firmwares to be downloads if selected
            if(importFirmwaresCbx.isSelected() && settingsMap.get("Firmwares") != null){
                Map<String, Object> firmwares = (Map<String, Object>) settingsMap.get("Firmwares");

                // Archive-relative names are rebased onto the temp folder. For example,
                // firmwares/app.bin becomes /tmp/ProjectSettings/firmwares/app.bin on Linux, so
                // the lists point at the extracted copies.
                List<String> firmwareFiles = (List<String>) firmwares.get("Files");
                firmwareFiles = firmwareFiles.stream()
                        .map(firmwareFileName -> sTmpFolder + "/" + firmwareFileName)
                        .collect(Collectors.toList());

                if(!firmwareFiles.isEmpty()){
                    // The paths are appended to the existing static list and also passed to
                    // addFile, so an import adds to the firmwares already chosen instead of
                    // replacing them.
                    ProgrammingWindowController.filesList.addAll(firmwareFiles);
                    ProgrammingWindowController.addFile(firmwareFiles);
                    popUpMsg += "     - Firmwares list \n";
                    settingsImported = true;
                }
            }

            // Loading the RSSe files to program if selected
            if(importRSSe.isSelected()){
                // RSSe files are not taken from Settings.json: every item in the extracted RSSe
                // folder is handed over, so this box only has an effect when the archive contained
                // that folder.
                File directoryRSSe = new File(sTmpFolder + "/RSSe");
                // Check if the folder exists and is a directory
                if (directoryRSSe.exists() && directoryRSSe.isDirectory()) {
                    // List all files and directories in the folder
                    File[] filesRSSe = directoryRSSe.listFiles();
                    // Check if the folder content could be listed
                    if (filesRSSe != null) {
                        SecurityWindowController.setImportedRSSeFiles(Arrays.asList(filesRSSe));
                        popUpMsg += "     - RSSe files \n";
                        settingsImported = true;
                    }
                }
            }

            // Loading external flash loaders files if selected
            if(importExtFLCbx.isSelected() && settingsMap.get("ExternalLoader") != null){
                Map<String, Object> externalLoaders = (Map<String, Object>) settingsMap.get("ExternalLoader");
                if(!externalLoaders.isEmpty()){
                    List<String> externalLoaderFiles= (List<String>) externalLoaders.get("Files");
                    // The externalLoader/ prefix is stripped to leave bare loader names, so
                    // externalLoader/name becomes name. Only these names are merged into
                    // importedExtLoaders, which unzipFile emptied just before this call.
                    List<String> importedExtLoadersList = externalLoaderFiles.stream()
                            .map(item -> item.replace("externalLoader/", ""))
                            .collect(Collectors.toList());
                    if(!importedExtLoadersList.isEmpty()){
                        ExternalWindowController.importedExtLoaders.addAll(importedExtLoadersList);
                        if(configController != null){
                            configController.setExternalLoaderName();
                        }
                        popUpMsg += "     - External flash loaders \n";
                        settingsImported = true;
                    }
                }
            }

            // Loading automatic mode settings if selected
            if(importAutomaticModeCbx.isSelected() && settingsMap.get("AutomaticMode") != null){
                // The automatic-mode map is stored even when it is empty, but setImpExpSettings
                // runs, and the section is reported, only when the map has entries.
                ProgrammingWindowController.autoModeSettings = (Map<String, String>) settingsMap.get("AutomaticMode");
                if(!ProgrammingWindowController.autoModeSettings.isEmpty()){
                    mainController.setImpExpSettings();
                    popUpMsg += "     - Automatic mode \n";
                    settingsImported = true;
                }
            }

            // Loading STM32 WB stack install settings if selected
            if(importWBCbx.isSelected() && (settingsMap.get("wbFiles") != null || settingsMap.get("wb") != null)){
                // The section is entered when either wbFiles or wb exists. The Jackson map for
                // wbFiles is wrapped in an org.json JSONObject so its three file arrays can be
                // read with getJSONArray.
                JSONObject wbFilesObject = new JSONObject((Map<String, String>) settingsMap.get("wbFiles"));

                // The firmware, authenKey and userKey arrays each hold wb/ names written at
                // export; each name is rebased onto the temp folder and appended to
                // WBWindowController's static lists.
                List<String> firmwareList = jsonArrayToList(wbFilesObject.getJSONArray("firmware"));
                firmwareList = firmwareList.stream()
                        .map(firmwareFileName -> sTmpFolder + "/" + firmwareFileName)
                        .collect(Collectors.toList());
                WBWindowController.filesList.addAll(firmwareList);

                List<String> authenKeyList = jsonArrayToList(wbFilesObject.getJSONArray("authenKey"));
                authenKeyList = authenKeyList.stream()
                        .map(firmwareFileName -> sTmpFolder + "/" + firmwareFileName)
                        .collect(Collectors.toList());
                WBWindowController.authKeyFiles.addAll(authenKeyList);

                List<String> userKeyList = jsonArrayToList(wbFilesObject.getJSONArray("userKey"));
                List<String> userKeyFiles = new ArrayList<>(userKeyList);
                userKeyFiles = userKeyFiles.stream()
                        .map(firmwareFileName -> sTmpFolder + "/" + firmwareFileName)
                        .collect(Collectors.toList());
                WBWindowController.userKeyFiles.addAll(userKeyFiles);

                // The wb map replaces the stored WB settings outright rather than merging with
                // them, and updateWBUI then refreshes the WB window from that static state.
                WBWindowController.wbSettings = (Map<String, String>) settingsMap.get("wb");
                mainController.updateWBUI();

                // No trailing newline here, because this is the last section that can be added to
                // the message.
                popUpMsg += "     - STM32 WB stack install settings";
                settingsImported = true;
            }
        }

        // If every selected section was missing or empty, the whole success text is replaced,
        // instead of showing a header with nothing under it.
        if(!settingsImported){
            popUpMsg = "No settings were imported:\nThe selected settings do not exist in the imported project.";
        }

        return popUpMsg;
    }

    /**
     * Copies the array's elements in order as strings; in org.json, getString throws a
     * JSONException for an element that is not a string.
     */
    private static List<String> jsonArrayToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * Locks (true) or unlocks (false) the import controls and shows a wait cursor during
     * extraction. It touches the scene, so it must run on the FX thread, which is why unzipFile
     * always calls it through Platform.runLater. The option-byte box is left alone, and WB
     * availability is recomputed from the device rather than from state.
     */
    private void updateUi(boolean state){
        importCnxSettingsCbx.setDisable(state);
        importExtFLCbx.setDisable(state);
        importFirmwaresCbx.setDisable(state);
        importAutomaticModeCbx.setDisable(state);
        loadSettingsBtn.setDisable(state);
        setWbVisibility();
        importRSSe.setDisable(state);
        Scene scene = loadSettingsBtn.getScene();
        if(state){
            scene.setCursor(Cursor.WAIT);
        } else{
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    /* Variable used to track the total uncompressed size of a zipped file */
    private long totalUncompressedSize = 0;

    /**
     * Computing the total uncompressed size of the zip entries into the tracked total, used for the progress bar
     * @param zipFile : the selected .prog file
     */
    private void computeZipFileSize(File zipFile) {
        // Resets the total and then sums entry sizes from the zip headers. When an entry's size is
        // not recorded (getSize returns -1), the entry is read to its end to count the bytes. For
        // example, entries of 2048 bytes and an unknown one that yields 500 bytes give 2548. On an
        // I/O error the total keeps whatever was summed so far.
        totalUncompressedSize = 0;
        // Runs on the caller's thread; loadSettings calls it on the FX thread just before
        // unzipFile starts its worker, so the total is ready before the worker divides by it.
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                long entrySize = entry.getSize(); // Get the size of the entry
                if (entrySize == -1) { // Handle cases where size is unknown
                    // Read the entry content to calculate its size
                    entrySize = 0;
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                        entrySize += bytesRead;
                    }
                }
                totalUncompressedSize += entrySize; // Add entry size to total
            }
        } catch (IOException e) {
            System.err.println("Failed to calculate total uncompressed size.");
            e.printStackTrace();
        }
    }

    /**
     * Unzip file needed for the projects settings
     * @param zipFile : the selected .prog file to import
     */
    private void unzipFile(File zipFile){
        // Extraction runs on a new thread so the UI stays responsive. Scene changes are posted
        // with Platform.runLater, while addLogMessage and updateProgressBar are called directly
        // from this thread.
        Thread importPrjSettings = new Thread(() -> {
            mainController.addLogMessage("Importing project settings in progress...");
            Platform.runLater(() -> updateUi(true));

            // Temp location: the JVM temp directory with ProjectSettings appended directly to it,
            // or the fixed /tmp/ProjectSettings on macOS and Linux. Every import reuses this same
            // folder.
            String tmpFolderPath = System.getProperty("java.io.tmpdir") + "ProjectSettings";
            if(SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX){
                tmpFolderPath = "/tmp/ProjectSettings";
            }

            File tmpFolderFile = new File(tmpFolderPath);

            // Create the folder to extract the zip-ed files
            if(!tmpFolderFile.isDirectory() || !tmpFolderFile.exists()){
                // A missing folder is created. If creation fails the import aborts and unlocks the
                // UI again, because the FX thread was already told to lock it.
                if(!tmpFolderFile.mkdirs()){
                    mainController.addLogMessage("Unable to create a temp folder: "+ tmpFolderFile, "#AE0158");
                    Platform.runLater(() -> updateUi(false));
                    return;
                }
            } else if(!isOwnFolder(tmpFolderFile)) { // A folder or link another user put there is neither cleaned up nor used
                mainController.addLogMessage("Unable to create a temp folder: "+ tmpFolderFile, "#AE0158");
                Platform.runLater(() -> updateUi(false));
                return;
            } else if(Objects.requireNonNull(tmpFolderFile.list()).length != 0) { // Checking if the temp folder is not empty
                cleanupTempFolder(tmpFolderFile);
            }

            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
                long unzippedBytes = 0;
                byte[] buffer = new byte[1024];
                ZipEntry zipEntry;
                int iProgress = 0;
                // The trailing separator makes the prefix test exact: a sibling such as
                // ProjectSettingsX shares the text prefix but not the separator. Names containing
                // .. segments are resolved by getCanonicalPath before the comparison.
                String tmpFolderCanonicalPath = tmpFolderFile.getCanonicalPath() + File.separator;

                // Listing all the entries inside the zip file
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    File outputFile = new File(tmpFolderFile, zipEntry.getName());
                    // Skip entries that would be extracted outside the temp folder
                    if (!outputFile.getCanonicalPath().startsWith(tmpFolderCanonicalPath)) {
                        mainController.addLogMessage(" Skipping invalid entry: " + zipEntry.getName(), "#AE0158");
                        continue;
                    }
                    // Directory entries only create folders, and a folder that already exists is
                    // accepted. A failure throws, so the catch below logs it, resets the bar and
                    // unlocks the UI.
                    if (zipEntry.isDirectory()) {
                        if (!outputFile.isDirectory() && !outputFile.mkdirs()) { // Create the directory for the output file
                            mainController.addLogMessage(" Unable to create the output file: " + outputFile, "#AE0158");
                            // Stop extracting the remaining entries
                            throw new IOException("Unable to create the output file: " + outputFile);
                        }
                    } else {
                        // Parents of file entries are created first, because an archive need not
                        // list a directory entry before the files inside it.
                        File parentDir = outputFile.getParentFile(); // Get the parent directory for the output file
                        if (!parentDir.exists() && !parentDir.mkdirs()) { // Create the parent directory if it doesn't exist
                            mainController.addLogMessage(" Unable to create the parent directory: " + parentDir, "#AE0158");
                            // Stop extracting the remaining entries
                            throw new IOException("Unable to create the parent directory: " + parentDir);
                        } else {
                            // Each entry is streamed in 1024-byte chunks until read returns -1 at
                            // the end of that entry; FileOutputStream replaces any existing file
                            // of the same name.
                            try (FileOutputStream outputStream = new FileOutputStream(outputFile)){
                                int bytesRead;
                                // Copy the contents of the zip entry to the output file
                                while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                    unzippedBytes += bytesRead;
                                    // Progress is recomputed for every chunk but sent only when
                                    // the whole-percent value changes. For example, with a
                                    // 200000-byte total, 3072 bytes give 1.536%, so 1 is sent
                                    // once, and the next update goes out with the chunk that
                                    // passes 4000 bytes. If the size scan found 0, the ratio is
                                    // infinite and the cap sends 100.
                                    if ((int) Math.min(((double) unzippedBytes / totalUncompressedSize) * 100, 100) != iProgress) {
                                        double progress = ((double) unzippedBytes / totalUncompressedSize) * 100;

                                        // Cap the progress at 100
                                        iProgress = (int) Math.min(progress, 100);

                                        mainController.updateProgressBar(iProgress, false);

                                    }
                                }
                            }
                        }
                    }
                }

                // Success is logged only after every entry has been written; analytics and the
                // window title follow, and the bar is set to 100 on the FX thread.
                mainController.addLogMessage("Importing project settings is done successfully !", "#BACB16");
                AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[false, false, false, false, false, true, false, false]", false);
                MainWindowController.setImportExportWindowName(zipFile.getName(), mainController);
                Platform.runLater(() -> mainController.updateProgressBar(100, false));

                // Clearing imported boards known external loaders
                if(!ExternalWindowController.importedExtLoaders.isEmpty()){ ExternalWindowController.importedExtLoaders.clear();}
                // Settings are read only after extraction has finished and the loader-name list
                // has been emptied, so importedExtLoaders ends up holding just this project's
                // loaders.
                String popUpMsg = readProjectSettingsFile(tmpFolderPath);
                // The message is built on this thread but shown on the FX thread, and the final
                // updateUi(false) is queued after it.
                Platform.runLater(() -> Utility.showMsg("Load project settings", popUpMsg));
                Platform.runLater(() -> updateUi(false));

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first. Both paths reset the bar to 0, passing true, and unlock the UI.
                mainController.addLogMessage("Importing project settings failed: file not found.", "#AE0158");
                Platform.runLater(() -> mainController.updateProgressBar(0, true));
                Platform.runLater(() -> updateUi(false));
                e.printStackTrace();
            } catch (IOException e) {
                mainController.addLogMessage("Importing project settings failed.", "#AE0158");
                Platform.runLater(() -> mainController.updateProgressBar(0, true));
                Platform.runLater(() -> updateUi(false));
                e.printStackTrace();
            }
        });

        // As a daemon thread, an unfinished import does not keep the JVM running on exit.
        importPrjSettings.setDaemon(true);
        importPrjSettings.start();
    }

    @FXML
    private void loadSettings(){
        // Reads the selected combo item, not the editor text, then fills totalUncompressedSize on
        // the FX thread before handing the file to the import thread; the progress math depends on
        // that order.
        File file = new File(settingsFilePath.getSelectionModel().getSelectedItem());
        computeZipFileSize(file);
        unzipFile(file);
    }

    /* Variable used to track the all the added files inside the .prog file to keep only one copy */
    private Set<String> zipEntries = new HashSet<>();

    /**
     * Save all the project settings inside a .prog file
     */
    @FXML
    private void saveSettings(){
        // Asks for a target file, forces the .prog extension and deletes any existing file. It
        // then runs a Task that writes Settings.json first and each chosen group of files after
        // it, with the outcome handled on the FX thread.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Project Settings");

        // Adding .prog extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Project file (*.prog)", "*.prog");
        fileChooser.getExtensionFilters().add(extFilter);
        fileChooser.setInitialFileName("Project_Settings");
        File selectedFile = fileChooser.showSaveDialog(saveSettingsBtn.getScene().getWindow());
        File zipFile;

        if (selectedFile != null) {
            // Ensure the selected file has a .prog extension
            if (!selectedFile.getName().toLowerCase().endsWith(".prog")) {
                // For example, Project_Settings becomes Project_Settings.prog; the extension test
                // ignores case, so NAME.PROG is kept as it is.
                zipFile = new File(selectedFile.getAbsolutePath() + ".prog");
            } else {
                zipFile = selectedFile; // Use the selected file directly if it already has the extension
            }

            // If the file exists, delete it
            if (zipFile.exists()) {
                // A failed delete is only logged; the FileOutputStream opened later truncates the
                // file anyway.
                boolean isDeleted = zipFile.delete();
                if (!isDeleted) {
                    System.err.println("Failed to delete the file: " + zipFile.getAbsolutePath());
                }
            }
            // Entry names from a previous export are forgotten, so checkUniqueFile starts
            // numbering afresh for this archive.
            zipEntries.clear();
            mainController.addLogMessage("Exporting project settings in progress...");

            /* Task zipping the settings and the selected files */
            File finalZipFile = zipFile;
            // The Task returns generateSettingsFile's result. Any Exception thrown inside is
            // printed and turned into false, so the save then ends through onSucceeded with an
            // error message.
            Task<Boolean> zipTask = new Task<Boolean>() {
                @Override
                protected Boolean call() throws Exception {
                    try (FileOutputStream fos = new FileOutputStream(finalZipFile);
                         ZipOutputStream zos = new ZipOutputStream(fos)) {

                        // Settings.json is written before any file entry. A false result (option
                        // bytes unavailable) is held and returned only at the end, and the file
                        // groups are still copied meanwhile.
                        boolean state = generateSettingsFile(zos);
                        long totalFileSize = 0;
                        long progress = 0;

                        List<File> firmwares= new ArrayList<>();
                        // Non-MPU firmware comes from the programming window's list. On MPU the
                        // last opened file is taken, together with the binaries named in the last
                        // tab-separated column of its lines; those are resolved against that
                        // file's folder and kept only if they exist.
                        if(!programmer.isMPU){
                            firmwares = getFirmwareFiles();
                        } else {
                            if(MainWindowController.lastFile != null){
                                firmwares.add(new File(MainWindowController.lastFile));
                                List<String> binaries = getBinaryFiles(MainWindowController.lastFile);

                                for(String binFile : binaries){
                                    File file = new File(Paths.get(MainWindowController.lastFile).getParent() + "/" + binFile);
                                    if(file.exists()){
                                        firmwares.add(file);
                                    }
                                }
                            }
                        }
                        // totalFileSize starts as the firmware byte count and each later group
                        // adds its own, while progress accumulates the bytes already copied; both
                        // are passed to addToZipFile for the progress bar.
                        if (exportFirmwaresCbx.isSelected() && !firmwares.isEmpty()) {
                            totalFileSize = firmwares.stream()
                                    .mapToLong(File::length)
                                    .sum();
                            for(File firmwareFile : firmwares){
                                // Add firmware Files
                                if(firmwareFile.exists()){
                                    // Files go under a firmwares/ folder; checkUniqueFile renames
                                    // clashes, so two app.bin files from different folders become
                                    // app.bin and app(1).bin.
                                    String fileName = "firmwares/" + firmwareFile.getName();
                                    addToZipFile(firmwareFile, fileName, zos, progress, totalFileSize);
                                    progress += firmwareFile.length();
                                }
                            }
                        }

                        // Only loader files found in the install folders are copied, while
                        // generateSettingsFile lists every selected loader name.
                        List<File> externalLoaders = getExternalLoaderFiles();
                        if (exportExtFLCbx.isSelected() && !externalLoaders.isEmpty()) {
                            totalFileSize += externalLoaders.stream()
                                    .mapToLong(File::length)
                                    .sum();

                            // Add External Flash Loader
                            for(File extLoaderFile : externalLoaders){
                                if(extLoaderFile.exists()){
                                    String fileName = "externalLoader/" + extLoaderFile.getName();
                                    addToZipFile(extLoaderFile, fileName, zos, progress, totalFileSize);
                                    progress += extLoaderFile.length();
                                }
                            }

                        }

                        // WB firmware, authentication keys and user keys all share the wb/ folder
                        // in the archive.
                        List<File> wbFiles = getWBFiles();
                        if (exportWBCbx.isSelected() && !wbFiles.isEmpty()) {
                            totalFileSize += wbFiles.stream()
                                    .mapToLong(File::length)
                                    .sum();

                            // Add wb Firmware and Keys Files
                            for(File wbFile : wbFiles){
                                if(wbFile.exists()){
                                    String fileName = "wb/" + wbFile.getName();
                                    addToZipFile(wbFile, fileName, zos, progress, totalFileSize);
                                    progress += wbFile.length();
                                }
                            }
                        }
                        // The RSSe source depends on the target: non-MPU uses the security
                        // window's selected files, while MPU turns its list of path strings into
                        // File objects.
                        List<File> RSSeFiles = new ArrayList<>();
                        if(!programmer.isMPU){
                            RSSeFiles = SecurityWindowController.selectedRSSeFile;
                        } else {
                            for (String filePath : SecurityWindowController.tfaFilesList) {
                                RSSeFiles.add(new File(filePath));
                            }
                        }
                        if(exportRSSe.isSelected() && !RSSeFiles.isEmpty()) {
                            totalFileSize += RSSeFiles.stream()
                                    .mapToLong(File::length)
                                    .sum();

                            // Add RSSe Files
                            for(File RSSeFile : RSSeFiles){
                                if(RSSeFile.exists()){
                                    String fileName = "RSSe/" + RSSeFile.getName();
                                    addToZipFile(RSSeFile, fileName, zos, progress, totalFileSize);
                                    progress += RSSeFile.length();
                                }
                            }
                        }

                        return state;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Reached only after a caught exception; the false result makes onSucceeded
                    // show the error message.
                    return false;
                }
            };

            // onSucceeded runs on the FX thread whenever call returns, including a false return,
            // so both the success message and the error message are decided here.
            zipTask.setOnSucceeded(event -> {
                boolean state = zipTask.getValue();
                if(state){
                    mainController.addLogMessage("Exporting project settings is done successfully !", "#BACB16");
                    mainController.updateProgressBar(100, false);
                    Platform.runLater(() -> {
                        Utility.showMsg("Save project settings", "The project settings are saved successfully !");
                        AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001", "[false, false, false, false, false, false, true, false]", false);
                    });
                } else{
                    Utility.errorMessage("An error occurred while saving the project settings !");
                }
            });

            // Every Exception is caught inside call, so only other Throwables reach this handler;
            // it runs on the FX thread.
            zipTask.setOnFailed(event -> {
                Throwable exception = zipTask.getException();
                exception.printStackTrace();
                mainController.addLogMessage("An error occurred while saving the project settings.", "#AE0158");
                Utility.showMsg("Save project settings", "An error occurred while saving the project settings !");
                mainController.updateProgressBar(0, true);
            });

            // The Service is built around this single Task and started once per save.
            Service<Boolean> zipService = getZipService(zipTask);
            zipService.start();
        }
    }

    /**
     * Reads a tab-separated listing, skips lines that start with #, and returns the last column of
     * every other line. A line without tabs yields the whole line, and an empty line yields an
     * empty string. Read errors are printed, and whatever was collected up to that point is
     * returned.
     */
    public static List<String> getBinaryFiles(String filePath) {
        List<String> binaryFiles = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) continue;
                // Extract the last column (file path)
                String[] columns = line.split("\t");
                if (columns.length > 0) {
                    binaryFiles.add(columns[columns.length - 1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return binaryFiles;
    }

    /**
     * createTask hands back the same Task instance on every call; a JavaFX Task runs only once, so
     * each Service made here is started once.
     */
    private Service<Boolean> getZipService(Task<Boolean> zipTask) {
        // Create a Service to run the zipTask
        Service<Boolean> zipService = new Service<Boolean>() {
            @Override
            protected Task<Boolean> createTask() {
                return zipTask;
            }
        };
        return zipService;
    }

    /**
     * Writes the Settings.json entry into the open archive from the checkboxes and the live
     * settings. It returns false only when option bytes are requested but unavailable, and in that
     * case no JSON is written. Firmwares, connection settings and RSSe are exported for every
     * target; the other sections only for non-MPU targets.
     */
    private boolean generateSettingsFile(ZipOutputStream zos) throws IOException{
        String fileName = "Settings.json";
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);
        OutputStreamWriter osw = new OutputStreamWriter(zos);

        JSONObject jsonObject = new JSONObject();

        // An unknown device ID is written as an empty string, so the DeviceId key is present in
        // every export.
        if(configController != null && !configController.getDeviceID().isEmpty()){
            jsonObject.put("DeviceId", configController.getDeviceID());
        } else {
           jsonObject.put("DeviceId", "");
        }

        // Adding ConnectionSettings if set
        if(exportCnxSettingsCbx.isSelected()){
            JSONObject connectionSettingsObject = getConnectionSettings();
            jsonObject.put("ConnectionSettings", connectionSettingsObject);
        }
        // Adding Firmwares files if set
        if(exportFirmwaresCbx.isSelected()){
            JSONObject firmwaresObject = new JSONObject();
            JSONArray filesArray = new JSONArray();
            // On MPU the firmware list is just the last opened file. Only existing files are
            // listed, each as firmwares/ plus its bare name, the same prefix the archive entries
            // use.
            ArrayList<String> firmwares = !programmer.isMPU ?  ProgrammingWindowController.filesList : new ArrayList<>(Collections.singletonList(MainWindowController.lastFile));

            for (String firmware : firmwares) {
                File firmwareFile = new File(firmware);
                if(firmwareFile.exists()){
                    filesArray.put("firmwares/" + firmwareFile.getName());
                }
            }

            firmwaresObject.put("Files", filesArray);
            jsonObject.put("Firmwares", firmwaresObject);
        }

        if(!programmer.isMPU){
            // Adding ExternalLoader files if set
            if(exportExtFLCbx.isSelected()) {
                JSONObject externalLoaderObject = new JSONObject();
                JSONArray externalLoaderFilesArray = new JSONArray();
                // Loader names are listed as selected, whether or not the file was found in an
                // install folder.
                List<String> externalLoaders = ExternalWindowController.selectedExtLoaders;
                for(String extLoader : externalLoaders){
                    externalLoaderFilesArray.put("externalLoader/" + extLoader);
                }
                externalLoaderObject.put("Files", externalLoaderFilesArray);
                jsonObject.put("ExternalLoader", externalLoaderObject);
            }

            // Adding OptionBytes settings if set
            if(exportOBCbx.isSelected()) {
                JSONObject optionBytesObject = new JSONObject();
                HashMap<String, String> optionBytesSettings = mainController.getOptionBytesSettings();
                // Missing option bytes end the JSON early with an error dialog and a log line, and
                // the caller then reports the save as failed.
                if(optionBytesSettings == null){
                    Utility.errorMessage("Unable to export Options Bytes settings !");
                    mainController.addLogMessage("Unable to export Options Bytes settings", "#AE0158");
                    return false;
                }
                for (HashMap.Entry<String, String> entry : optionBytesSettings.entrySet()) {
                    optionBytesObject.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put("OptionBytes", optionBytesObject);
            }

            // Adding Automatic Mode settings if set
            if(exportAutomaticModeCbx.isSelected()) {
                JSONObject autoModeSettingsObject = getAutomaticModeSettings();
                jsonObject.put("AutomaticMode", autoModeSettingsObject);
            }

            // Adding STM32 WB firmware + keys settings if set
            if(exportWBCbx.isSelected()) {
                JSONObject wbFilesObject = new JSONObject();
                // Adding the firmware files
                List<String> wbFirmwareFiles = WBWindowController.filesList;
                JSONArray firmwareArray = new JSONArray();
                for (String filePath : wbFirmwareFiles) {
                    // Only the bare file name is kept under wb/, so /opt/fw/stack.bin becomes
                    // wb/stack.bin, the same prefix getWBFiles' files receive in the archive.
                    String firmware = Paths.get(filePath).getFileName().toString();
                    if(!firmware.isEmpty()){
                        firmwareArray.put("wb/" + firmware);
                    }
                }
                wbFilesObject.put("firmware", firmwareArray);
                // Adding the Authentication keys files
                List<String> wbAuthFiles = WBWindowController.authKeyFiles;
                JSONArray authArray = new JSONArray();
                for (String filePath : wbAuthFiles) {
                    String authenKey = Paths.get(filePath).getFileName().toString();
                    if(!authenKey.isEmpty()){
                        authArray.put("wb/" + authenKey);
                    }
                }
                wbFilesObject.put("authenKey", authArray);
                // Adding the User keys files
                List<String> wbUserKeyFiles = WBWindowController.userKeyFiles;
                JSONArray userKeyArray = new JSONArray();
                for (String filePath : wbUserKeyFiles) {
                    String userKey = Paths.get(filePath).getFileName().toString();
                    if(!userKey.isEmpty()){
                        userKeyArray.put("wb/" + userKey);
                    }
                }
                wbFilesObject.put("userKey", userKeyArray);
                jsonObject.put("wbFiles", wbFilesObject);

                // Retrieve wb settings
                JSONObject wbSettingsObject = getWBSettings();
                jsonObject.put("wb", wbSettingsObject);
            }

        }


        // Adding RSSe files
        if(exportRSSe.isSelected()){
            JSONArray RSSeFilesArray = new JSONArray();
            // The RSSe key contains a space and is written even when the list is empty; the
            // importer reads the RSSe folder instead of this key.
            List<File> RSSeFiles = !programmer.isMPU ? SecurityWindowController.selectedRSSeFile : SecurityWindowController.tfaFilesList.stream()
                    .map(File::new) // Convert each String to a File
                    .collect(Collectors.toList());

            if(!RSSeFiles.isEmpty()){
                for(File RSSeFile : RSSeFiles){
                    RSSeFilesArray.put("RSSe/" + RSSeFile.getName());
                }
                jsonObject.put("RSSe files", RSSeFilesArray);
            } else {
                jsonObject.put("RSSe files", RSSeFilesArray);
            }
        }

        // Format the JSON string with indentation
        String formattedJson = jsonObject.toString(4);

        // Write the formatted JSON string to the zip stream
        byte[] jsonBytes = formattedJson.getBytes();
        // The JSON is pretty-printed with a four-space indent, encoded with the platform default
        // charset and written straight to the zip stream.
        zos.write(jsonBytes, 0, jsonBytes.length);

        // The entry is closed before returning, so the first file group starts a fresh entry.
        zos.closeEntry();
        osw.flush();
        return true;
    }

    /**
     * Copies a fixed set of keys from the main controller's automatic-mode map. obCommand is
     * included only when obEnable is "true", and serialNbrAddress, size and initData only when
     * serialNumber is "true". A null map gives an empty object, which the importer treats as
     * nothing to apply; org.json's put with a null value leaves the key out.
     */
    private JSONObject getAutomaticModeSettings(){
        JSONObject autoModeSettingsObject = new JSONObject();
        HashMap<String, String> autoModeSettings = mainController.getAutoModeSettings();
        if(autoModeSettings != null){
            autoModeSettingsObject.put("skipFlashErase", autoModeSettings.get("skipFlashErase"));
            autoModeSettingsObject.put("downloadAddress", autoModeSettings.get("downloadAddress"));
            autoModeSettingsObject.put("verifyProgramming", autoModeSettings.get("verifyProgramming"));
            autoModeSettingsObject.put("checksumProgramming", autoModeSettings.get("checksumProgramming"));
            autoModeSettingsObject.put("runAfterProg", autoModeSettings.get("runAfterProg"));
            autoModeSettingsObject.put("fullChipErase", autoModeSettings.get("fullChipErase"));
            autoModeSettingsObject.put("downloadFile", autoModeSettings.get("downloadFile"));
            autoModeSettingsObject.put("obEnable", autoModeSettings.get("obEnable"));
            // The flags are compared as strings, so only the exact text "true" counts.
            if(autoModeSettings.get("obEnable").equals("true")){
                autoModeSettingsObject.put("obCommand", autoModeSettings.get("obCommand"));
            }
            autoModeSettingsObject.put("serialNumber", autoModeSettings.get("serialNumber"));
            if(autoModeSettings.get("serialNumber").equals("true")){
                autoModeSettingsObject.put("serialNbrAddress", autoModeSettings.get("serialNbrAddress"));
                autoModeSettingsObject.put("size", autoModeSettings.get("size"));
                autoModeSettingsObject.put("initData", autoModeSettings.get("initData"));
            }
        }

        return autoModeSettingsObject;
    }

    /**
     * Chooses which connection keys to export from the probe type the config controller reports.
     * ST-LINK and J-LINK share the debug keys, with Shared and LowPowerMode for ST-LINK only,
     * while USB and UART each get their own set. Any other type exports TargetInterface alone.
     */
    private JSONObject getConnectionSettings(){
        JSONObject connectionSettingsObject = new JSONObject();
        HashMap<String, String> connectionSettings = configController.getConnectionSettings();

        if(!connectionSettings.isEmpty()){
            connectionSettingsObject.put("TargetInterface",connectionSettings.get("TargetInterface"));
            if(configController.isStlinkTarget()){
                connectionSettingsObject.put("Port", connectionSettings.get("Port"));
                if(connectionSettings.get("Frequency") != null){
                    // Frequency and AccessPort are stored as JSON numbers and LowPowerMode as a
                    // boolean, while the other keys stay strings. A missing or non-numeric number
                    // throws NumberFormatException, which the export Task catches and reports as a
                    // failed save.
                    connectionSettingsObject.put("Frequency", Integer.parseInt(connectionSettings.get("Frequency")));
                }
                connectionSettingsObject.put("Mode", connectionSettings.get("Mode"));
                connectionSettingsObject.put("AccessPort", Integer.parseInt(connectionSettings.get("AccessPort")));
                connectionSettingsObject.put("ResetMode", connectionSettings.get("ResetMode"));
                connectionSettingsObject.put("Speed", connectionSettings.get("Speed"));
                connectionSettingsObject.put("Shared", connectionSettings.get("Shared"));
                connectionSettingsObject.put("LowPowerMode", Boolean.parseBoolean(connectionSettings.get("LowPowerMode")));
            } else if(configController.isJlinkTarget()){
                connectionSettingsObject.put("Port", connectionSettings.get("Port"));
                if(connectionSettings.get("Frequency") != null){
                    connectionSettingsObject.put("Frequency", Integer.parseInt(connectionSettings.get("Frequency")));
                }
                connectionSettingsObject.put("Mode", connectionSettings.get("Mode"));
                connectionSettingsObject.put("AccessPort", Integer.parseInt(connectionSettings.get("AccessPort")));
                connectionSettingsObject.put("ResetMode", connectionSettings.get("ResetMode"));
                connectionSettingsObject.put("Speed", connectionSettings.get("Speed"));
            } else if(configController.isUSBTarget()){
                connectionSettingsObject.put("Port", connectionSettings.get("Port"));
                connectionSettingsObject.put("PID",connectionSettings.get("PID"));
                connectionSettingsObject.put("VID",connectionSettings.get("VID"));
                connectionSettingsObject.put("ReadUnprotect", connectionSettings.get("ReadUnprotect"));
                connectionSettingsObject.put("TZENRegression", connectionSettings.get("TZENRegression"));
            } else if(configController.isUARTTarget()){
                connectionSettingsObject.put("Port", connectionSettings.get("Port"));
                connectionSettingsObject.put("Baudrate",connectionSettings.get("Baudrate"));
                connectionSettingsObject.put("Parity",connectionSettings.get("Parity"));
                // Data bits, stop bits and flow control are optional and copied only when the map
                // contains them.
                if(connectionSettings.containsKey("DataBits")){
                    connectionSettingsObject.put("DataBits",connectionSettings.get("DataBits"));
                }
                if(connectionSettings.containsKey("StopBits")){
                    connectionSettingsObject.put("StopBits",connectionSettings.get("StopBits"));
                }
                if(connectionSettings.containsKey("FlowControl")){
                    connectionSettingsObject.put("FlowControl",connectionSettings.get("FlowControl"));
                }
                connectionSettingsObject.put("RTS",connectionSettings.get("RTS"));
                connectionSettingsObject.put("DTR",connectionSettings.get("DTR"));
                connectionSettingsObject.put("ReadUnprotect", connectionSettings.get("ReadUnprotect"));
                connectionSettingsObject.put("TZENRegression", connectionSettings.get("TZENRegression"));
            }
        }

        return connectionSettingsObject;
    }

    /**
     * Copies the ten WB install keys from the main controller's map, and an empty map gives an
     * empty object. On import the whole wb object replaces WBWindowController.wbSettings.
     */
    private JSONObject getWBSettings(){
        JSONObject wbSettingsObject = new JSONObject();
        HashMap<String, String> wbSettings = mainController.getWBSettings();

        if(!wbSettings.isEmpty()){
            wbSettingsObject.put("startAddress", wbSettings.get("startAddress"));
            wbSettingsObject.put("firstInstall", wbSettings.get("firstInstall"));
            wbSettingsObject.put("verifyDownload", wbSettings.get("verifyDownload"));
            wbSettingsObject.put("StartStack", wbSettings.get("StartStack"));
            wbSettingsObject.put("fusState", wbSettings.get("fusState"));
            wbSettingsObject.put("fusStatus", wbSettings.get("fusStatus"));
            wbSettingsObject.put("fusVersion", wbSettings.get("fusVersion"));
            wbSettingsObject.put("stackVersion", wbSettings.get("stackVersion"));
            wbSettingsObject.put("fusOperatorVersion", wbSettings.get("fusOperatorVersion"));
            wbSettingsObject.put("userKeyType", wbSettings.get("userKeyType"));
        }

        return wbSettingsObject;
    }

    /**
     * Returns the files from the programming window's list that exist, or an empty list when the
     * export box is clear. Missing paths are dropped without notice, so the archive can hold fewer
     * files than the list.
     */
    private List<File> getFirmwareFiles(){
        if(!exportFirmwaresCbx.isSelected())
            return new ArrayList<>();

        List<String> firmwares = ProgrammingWindowController.filesList;
        List<File> listFirmwaresFiles = new ArrayList<>();

        for(String firmware : firmwares){
            File firmwareFile = new File(firmware);
            if(firmwareFile.exists()){
                listFirmwaresFiles.add(firmwareFile);
            }
        }
        return listFirmwaresFiles;
    }

    private List<File> getExternalLoaderFiles(){
        if(!exportExtFLCbx.isSelected()){
            return new ArrayList<>();
        }

        String cubePrgPath = Utility.cubePrgPath();
        List<String> externalLoaders = ExternalWindowController.selectedExtLoaders;
        List<File> extLoaderFileList = new ArrayList<>();

        // Each selected loader name is looked up under the install path, first in
        // bin/ExternalLoader and then in ExternalLoader, and the first match that exists is kept;
        // a name found in neither is skipped.
        String[] extLoadersPaths = { "/bin/ExternalLoader/", "/ExternalLoader/" };

        for(String extLoader : externalLoaders){
            File extLoaderFile = null;
            for (String path : extLoadersPaths){
                extLoaderFile = new File(cubePrgPath + path + extLoader);
                if(extLoaderFile.exists()){
                    extLoaderFileList.add(extLoaderFile);
                    break;
                }
            }
        }

        return extLoaderFileList;
    }

    /**
     * Gathers the existing WB firmware, authentication key and user key files, in that order. A
     * file that appears in two lists becomes two archive entries, the second renamed by
     * checkUniqueFile.
     */
    private List<File> getWBFiles(){
        if(!exportWBCbx.isSelected()){
            return new ArrayList<>();
        }
        List<File> listWBFiles = new ArrayList<>();

        // Add Firmware files
        List<String> firmwareFiles = WBWindowController.filesList;
        for (String firmware : firmwareFiles) {
            File firmwareFile = new File(firmware);
            if (firmwareFile.exists()) {
                listWBFiles.add(firmwareFile);
            }
        }

        // Add Authentication keys files
        List<String> authenKeyFiles = WBWindowController.authKeyFiles;
        for(String autheKey : authenKeyFiles){
            File authenKeyFile = new File(autheKey);
            if(authenKeyFile.exists()){
                listWBFiles.add(authenKeyFile);
            }
        }

        // Add User keys files
        List<String> userKeyFiles = WBWindowController.userKeyFiles;
        for(String userKey : userKeyFiles){
            File userKeyFile = new File(userKey);
            if(userKeyFile.exists()){
                listWBFiles.add(userKeyFile);
            }
        }
        return listWBFiles;
    }


    /**
     * Copies one file into a new entry whose name is made unique first. progress and
     * totalFileSize, byte counts from the caller, give the starting percentage, and the bytes
     * copied here add to it. For example, with 5000 of 20000 bytes already written, the bar starts
     * from 25 and after 2048 more bytes shows 25 + 10 = 35.
     */
    private void addToZipFile(File inputFile, String outputFileName, ZipOutputStream zos, long progress, long totalFileSize) throws IOException {

        String uniqueOutputFileName = checkUniqueFile(outputFileName);

        // Create zip entry
        ZipEntry zipEntry = new ZipEntry(uniqueOutputFileName);
        // putNextEntry closes any entry still open on the stream before starting this one.
        zos.putNextEntry(zipEntry);

        try (FileInputStream fis = new FileInputStream(inputFile)) {

        // convert the progress to a percentage relative to the total file size
        double iPercent = ((double) progress / totalFileSize) * 100;
        // Round to the nearest integer with Math.round()
        int iiPro = (int) Math.round(iPercent);

        byte[] buffer = new byte[1024];
        int length;
        long unzippedBytes = 0;
        while ((length = fis.read(buffer)) > 0) {
            zos.write(buffer, 0, length);
             unzippedBytes += length;  // Update the progress with the number of bytes read
            // An update is sent only when the bytes copied so far are a whole multiple of 1024,
            // which holds after each full read while every earlier read was full.
            if (unzippedBytes % 1024 == 0) {
                // convert unzippedBytes to progress percent
                double iprogress = ((double) unzippedBytes / totalFileSize)*100;
                int iiProgress = (int) Math.round(iprogress);
                mainController.updateProgressBar((iiPro + iiProgress), false);
            }
        }

        // Close the entry
        zos.closeEntry();
        }
    }

    /**
     * Method returning an entry name not yet used in the zip file, adding a counter to the name if needed
     * @param fileName
     */
    private String checkUniqueFile(String fileName){
        // For example, if firmwares/app.bin is taken, it tries firmwares/app(1).bin, then
        // app(2).bin, always adding the counter to the name passed in rather than to the last try;
        // a name without a dot gets (n) at its end. The chosen name is recorded in zipEntries,
        // which saveSettings clears for each export.
        String  uniqueFileName = fileName;
        int count = 1;

        // Check for file name collisions
        while (zipEntries.contains(uniqueFileName)) {
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex == -1) {  // No extension
                uniqueFileName = fileName + "(" + count + ")";
            } else {  // Has extension
                uniqueFileName = fileName.substring(0, dotIndex) + "(" + count + ")" + fileName.substring(dotIndex);
            }
            count++;
        }
        zipEntries.add(uniqueFileName);
        return uniqueFileName;
    }
    public void setWbVisibility() {
        // WB sections are offered only when the programmer and config controller exist and the WB
        // family check passes; otherwise both boxes are disabled and cleared, so no stale WB
        // choice is exported or imported.
        if(programmer != null && configController != null && configController.isWBfamily(programmer)){
            exportWBCbx.setDisable(false);
            importWBCbx.setDisable(false);
        } else{
            exportWBCbx.setDisable(true);
            importWBCbx.setDisable(true);
            exportWBCbx.setSelected(false);
            importWBCbx.setSelected(false);
        }
    }
}
