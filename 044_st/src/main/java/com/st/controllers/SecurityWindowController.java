package com.st.controllers;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;

import java.awt.Desktop;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.SystemUtils;

public class SecurityWindowController implements Initializable {

  //----< Fast ROM >--

  // Fast ROM tab variable
  @FXML
  public Tab FastRomOptionBytesTab;

  @FXML
  private ScrollPane FastROMScroll;

  @FXML
  private TabPane FastRomTabPane;

  @FXML
  private Tab OBKeyProv;
  @FXML
  ScrollPane sp;
  @FXML
  public Label description;
  @FXML
  public Label desc;
  @FXML
  public Button DApwdbrowse;
  @FXML
  private TableView<parsed> obk;

  @FXML
  private TableView<permissions> check;

  @FXML
  private TableView<permissions> fake;

  @FXML
  private TableView<parsed> DiscoveryTab;

  @FXML
  private ComboBox deviceCbx;
  ObservableList<parsed> parsedData = FXCollections.observableArrayList();
  ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
  ObservableList<permissions> permissionData = FXCollections.observableArrayList();

  @FXML
  private Button KB;
  @FXML
  private Button CB;
  @FXML
  private Button BP;
  @FXML
  private Button BS;
  @FXML
  private Button BD;
  @FXML
  private Button BC;

  @FXML
  private VBox V1;

  @FXML
  private VBox V2;
  @FXML
  private VBox V3;

  @FXML
  private VBox V4;

  @FXML
  private VBox Mustang;
  @FXML
  private VBox Little;
  @FXML
  private VBox BlueNRG;
  @FXML
  private HBox H1;

  @FXML
  private HBox H2;
  @FXML
  private HBox H3;
  @FXML
  private HBox H4;


  @FXML
  private HBox s1;

  @FXML
  private HBox s2;
  @FXML
  private HBox s3;

  @FXML
  private HBox s3b;

  @FXML
  private HBox e3b;

  @FXML
  private HBox e1;

  @FXML
  private HBox e2;
  @FXML
  private HBox e3;
  public class parsed {

    public parsed(String name, String value) {
      this.name = new SimpleStringProperty(name);
      this.value = new SimpleStringProperty(value);
    }

    public String getName() {
      return name.get();
    }

    public void setName(String name) {
      this.name.set(name);
    }

    public String getValue() {
      return value.get();
    }

    public void setValue(String value) {
      this.value.set(value);
    }

    public SimpleStringProperty name;
    public SimpleStringProperty value;

  }

  public class permissions {

    public permissions(String name) {
      this.name = new SimpleStringProperty(name);
      this.select = new RadioButton();

    }

    public String getName() {
      return name.get();
    }

    public void setName(String name) {
      this.name.set(name);
    }

    public RadioButton getSelect() {
      return select;
    }

    public void setSelect(RadioButton select) {
      this.select = select;
    }

    public SimpleStringProperty name;
    public RadioButton select;
  }

  public class discoveryParams {

  }

  Parent fastRom = null;
  public static FastRomController fastRomController = null;
  private FXMLLoader fastRomWindowLoader;
  public static boolean isFastROMTabOpen = false;

  //Controller Initialize
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    initDevice();
    showHideFastROMTab();
    initializeDebugAuth();

    // The argument means "is MCU", so the MPU flag is negated here. The path is resolved once and
    // captured by the release-note handlers below, so a package installed later is not picked up
    // until the controller is initialized again.
    Path xCubePath = getXCubePackage(!Programmer.getInstance().isMPU).isPresent() ? getXCubePackage(!Programmer.getInstance().isMPU).get() : null;
    FeaturesTabs.getSelectionModel().selectedIndexProperty().addListener(
        new ChangeListener<Number>() {
          public void changed(ObservableValue ov, Number old_val, Number new_val) {
            // The tab is matched by position, not by Tab object. Adding or removing a tab ahead of
            // position 5 changes which tab hides the log panel.
            if (new_val.intValue() == 5)
            {
              mainController.hideLogPanel();
            } else {
              mainController.displayLogPanel();
            }
          }
        });
    // Both the MCU and MPU fields are reset first, because only the branch for the current mode
    // fills its own fields in.
    rssePackage.clear();
    RSSeVersion.setText("Version: --");
    mpuSspUtil.clear();
    mpuSspUtilVersion.setText("Version: --");

    if (!Programmer.getInstance().isMPU) {
      releaseNoteLink.setOnAction(event -> _lambda$initialize$0(xCubePath, event));
      // getXCubePackage falls back to the base folder when no package is found, so only this
      // existence check decides whether version and link are enabled.
      if (xCubePath != null && Files.exists(xCubePath)) {
        rssePackage.setText(xCubePath+"\\RSSe");
        // The version is read from the package's Release_Notes.html through the native programmer
        // call, which takes a JNA wide string.
        RSSeVersion.setText("Version : " + prog.readPersoDataRsseVersion(new WString(xCubePath + "/Release_Notes.html")));
        releaseNoteLink.setDisable(false);
      }
    } else {
      mpuSspUtilReleaseNote.setOnAction(event -> _lambda$initialize$1(xCubePath, event));
      if (xCubePath != null && Files.exists(xCubePath)) {
        mpuSspUtil.setText(xCubePath+"\\RSSe");
        mpuSspUtilVersion.setText("Version : " + prog.readPersoDataRsseVersion(new WString(xCubePath + "/Release_Notes.html")));
        mpuSspUtilReleaseNote.setDisable(false);
      }
    }
    // isConnected is static, so the listener fires for connection changes made from any
    // controller.
    isConnected.addListener((observable, oldValue, newValue) -> _lambda$initialize$2(observable, oldValue, newValue));


    // propRSSeFiles is static, so each initialized controller adds its own listener, and every
    // such controller is notified on each import.
    propRSSeFiles.addPropertyChangeListener(evt -> setSelectRSSeFile());
  }
  // set when RSSe files were imported and are not loaded yet
  private static boolean rsseImported = false;

  // opens the release note of the X-Cube package
  private void openReleaseNote(Path xCubePath) {
    // When no package folder exists, only the prompt text changes. Nothing is logged.
    if (xCubePath != null && Files.exists(xCubePath)) {
      String releaseNoteFile = xCubePath + "/Release_Notes.html";
      try {
        // On Linux and macOS the main controller's helper opens the file instead of
        // java.awt.Desktop.
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
          mainController.openHyperLinkLinux(releaseNoteFile);
        } else {
          Desktop.getDesktop().open(new File(releaseNoteFile));
        }
      } catch (IOException ex) {
        mainController.addLogMessage("Unable to open the release note file", "#AE0158");
      }
    } else {
      if (Programmer.getInstance().isMPU) {
        mpuSspUtil.setPromptText("No X-Cube-RSSe selected for MPU");
      } else {
        rssePackage.setPromptText("No X-Cube-RSSe selected for MCU");
      }
    }
  }

  // newest X-Cube package folder, or the base folder when none is found
  public Optional<Path> getXCubePackage(boolean isMCU) {
    // Subfolder names end with "/" because they are appended directly to the programmer path.
    String subFolder = "STM32MPUSSP-UTIL/";
    if (isMCU) {
      subFolder = "X-CUBE-RSSe/";
    }
    try {
      // This Utility is a different class from the imported updater Utility, hence the full name.
      Optional<Path> newestDirectory = com.st.utility.Utility.getNewestXCubeDirectory(Utility.getProgrammerPath() + subFolder);
      if (newestDirectory.isPresent()) {
        String xCubePath = newestDirectory.get().toString();
        return Optional.of(Paths.get(xCubePath));
      }
      // Every path returns a present Optional, so callers must check existence themselves. A
      // failed directory scan is treated like "no package found".
      return Optional.of(Paths.get(Utility.getProgrammerPath() + subFolder));
    } catch (IOException e) {
      return Optional.of(Paths.get(Utility.getProgrammerPath() + subFolder));
    }
  }

  //Display the selected files to import
  @FXML
  private ComboBox<String> sfiLicenseFile, OBKeyFile, DAKeyFile, DACertFile, DAPwdFile, HashPath, otpPathCombobox;

  //otp file
  @FXML
  private CheckBox otpLockCheckbox;

  //MCSV file
  @FXML
  private ComboBox<String> selectMcsvFile;

  @FXML
  private Label mcsvLabel;

  public static String filePathMcsv;

  public static ArrayList<String> mcsvFilesList = new ArrayList<>();

  @FXML
  private PasswordField PasswordProv;

  @FXML
  private TextField disp;

  @FXML
  private Button BrowsePassword, otpBrowseFolderButton, otpStartProvisionningButton, browseSfiFile, browseSspFile;

  @FXML
  private ComboBox<String> selectSfiFile;

  @FXML
  public HBox Pwd1Hbx, Pwd2Hbx, OEM1Hbx, OEM2Hbx, disPwdHBx1, disPwdHBx2;
  final ToggleGroup group = new ToggleGroup();

  //PWD tab//first password
  @FXML
  private TextField PasswordRDP1First, PasswordRDP1Second, PasswordRDP1Third, PasswordRDP1Forth;
  public static boolean test = false;
  @FXML
  public static String PasswRDP1First = "";
  public static String PasswRDP1Second = "", PasswRDP1Third = "", PasswRDP1Forth = "";
  @FXML
  private Button LockRDP1, UnlockRDP1;
  @FXML
  private TextField OEM1status, otpAddress;
  @FXML
  private Button DisablePswdRDP1;

  //second password
  @FXML
  private TextField PasswordRDP2First, PasswordRDP2Second, PasswordRDP2Third, PasswordRDP2Forth;
  public static String PasswRDP2First = "", PasswRDP2Second = "", PasswRDP2Third = "", PasswRDP2Forth = "";
  @FXML
  private Button LockRDP2, UnlockRDP2;
  @FXML
  private TextField OEM2status;
  public static ArrayList<String> sfiFilesList = new ArrayList<String>();

  @FXML
  private Button DisablePswdRDP2, browseobk;

  // Prog SFI
  public static String folderPathPWD, folderPathOTP = "", filePathSFI;

  @FXML
  private TextField AuthID;
  public static String Authh = "";

  public static ArrayList<String> OBKEYFilesList = new ArrayList<>();
  public static ArrayList<String> DAKEYFilesList = new ArrayList<>();
  public static ArrayList<String> DACertFilesList = new ArrayList<>();
  public static ArrayList<String> DAPwdFilesList = new ArrayList<>();
  public static ArrayList<String> PwdDirectoryList = new ArrayList<>();
  public static ArrayList<String> otpDirectoryList = new ArrayList<>();

  public static ArrayList<String> sfiLicenseFilesList = new ArrayList<>();
  public static String filePathLicense, filePathOBKey, filePathDAKey, filePathDACert, filePathDAPwd;

  @FXML
  private Button browseSfiLicenseFile, browseSspLicenseFile, browseMcsvFile;
  @FXML
  private RadioButton sfiWithLicense, sfiWithHsm;

  //////// HSM Configuration with cobra stuff /////////
  private ToggleGroup togo;
  @FXML
  public Hyperlink TPCHypLink, Eye;
  @FXML
  private Button certificate;

  ////// HSM Configuration stuff /////
  @FXML
  private Text ProductId;
  @FXML
  private Spinner<Integer> hsmSlotID;
  @FXML
  private Button hsmGetInfo, sspHsmGetInfo;
  @FXML
  private TableView<HsmModel> hsmInfo, sspHsmInfo;
  @FXML
  private TableColumn hsmHeader, hsmInfos;
  
  ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();
  
  public class HsmModel {

    private SimpleStringProperty header, info;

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

    public void setInfo(String header) {
      this.info.set(header);
    }

  }

  ////// Parsed SFI Info stuff /////
  @FXML
  private TableView<ParsedInfoModel> ParsedSFIInfo;
  ObservableList<ParsedInfoModel> ParsedSFIData = FXCollections.observableArrayList();
  
  public class ParsedInfoModel {
  
    private SimpleIntegerProperty Index, Size;
    private SimpleStringProperty Type, Address;
    
    
    
    public ParsedInfoModel(int Index, String Type, int Size, String Address) {
      this.Index = new SimpleIntegerProperty(Index);
      this.Type = new SimpleStringProperty(Type);
      this.Size = new SimpleIntegerProperty(Size);
      this.Address = new SimpleStringProperty(Address);
    }
    
    public int getIndex() {
      return Index.get();
    }

    public void setIndex(int Index) {
      this.Index.set(Index);
    }
    
    public String getType() {
      return Type.get();
    }

    public void setType(String Type) {
      this.Type.set(Type);
    }
    
    public int getSize() {
      return Size.get();
    }

    public void setSize(int Size) {
      this.Size.set(Size);
    }
    
    public String getAddress() {
      return Address.get();
    }

    public void setAddress(String Address) {
      this.Address.set(Address);
    }
    
  } 

  /////Specific SSP stuff /////
  @FXML
  public Tab SSP;
  @FXML
  private ComboBox<String> selectSspFile;
  @FXML
  private TabPane FeaturesTabs;

  public static ArrayList<String> sspFilesList = new ArrayList<>();
  public static String filePathSSP;

  //TF-A file in MPU use case
  @FXML
  private ComboBox<String> selectTfaFile;
  public static String filePathTFA;
  @FXML
  private Button browseTfaFile;
  public static ArrayList<String> tfaFilesList = new ArrayList<>();

  @FXML
  public ComboBox<String> selectRSSeFile;

  public static List<File> selectedRSSeFile = new ArrayList<>();

  public static String filePathRSSe;

  public static ArrayList<String> RSSeFilesList = new ArrayList<>();

  //list of imported RSSe files
  private static final ObservableList<File> importedRSSeFiles = FXCollections.observableArrayList();
  private static final PropertyChangeSupport propRSSeFiles = new PropertyChangeSupport(importedRSSeFiles);

  /**
   * Replaces the shared import list and notifies listeners. PropertyChangeSupport skips the event
   * when the old and new lists are equal, so importing the same files again sends no notification.
   */
  public static void setImportedRSSeFiles(List<File> newFiles) {
    // The old contents are copied first because importedRSSeFiles is cleared in place on the next
    // line.
    List<File> oldFiles = new ArrayList<>(importedRSSeFiles);
    importedRSSeFiles.clear();
    importedRSSeFiles.addAll(newFiles);
    propRSSeFiles.firePropertyChange("importedRSSeFiles", oldFiles, newFiles); // Notify listeners
    rsseImported = true;
  }

  /**
   * Fills the MCU RSSe combo or, in MPU mode, the TF-A combo from the pending imports. Both combos
   * are emptied at once, but filling happens later on the FX thread, so the unused one stays
   * empty.
   */
  private void loadRSSeFiles() {
    selectRSSeFile.getItems().clear();
    selectTfaFile.getItems().clear();
    Platform.runLater(
        () -> {
          for (File file : importedRSSeFiles) {
            if (!Programmer.getInstance().isMPU) {
              selectRSSeFile.getItems().add(file.getAbsolutePath());
            } else {
              selectTfaFile.getItems().add(file.getAbsolutePath());
            }
          }
          // The first entry is selected only when the list has items, leaving an empty combo with
          // no selection.
          if (!selectRSSeFile.getItems().isEmpty()) {
            selectRSSeFile.getSelectionModel().selectFirst();
          }
          if (!selectTfaFile.getItems().isEmpty()) {
            selectTfaFile.getSelectionModel().selectFirst();
          }
          // Imports are consumed once. Resetting the flag makes the next notification reload the
          // device data files instead.
          importedRSSeFiles.clear(); // Clear the list after processing files.
          rsseImported = false;
        });
  }

  public TabPane getFeaturesTabs() {
    return FeaturesTabs;
  }

  @FXML
  public Tab RDPRegPswd;
  
  @FXML
  HBox CobraPicture;

  @FXML
  public Tab SFI;

  @FXML
  public Tab DA;

  /**
   * Does nothing until getInstance has supplied a ConfigController.
   */
  public void setSelectRSSeFile() {
    System.out.println("setSelectRSSeFile called");

    if (configController != null) {
      if (rsseImported) {
        loadRSSeFiles();
      } else {
        String deviceID = configController.getDeviceID();
        getDataFiles(deviceID);

        // Check if ConfigController is connected before enabling/disabling browseTfaFile.
        // Enable browse button if disconnected.
        if (configController.isConnected) {
          // Enable only if deviceID is 0x500 or 0x501.
          browseTfaFile.setDisable(deviceID.compareTo("0x500") != 0 && deviceID.compareTo("0x501") != 0);
        } else {
          // Enable if disconnected.
          browseTfaFile.setDisable(false);
        }
      }
    }
  }
  private Programmer prog = Programmer.getInstance();

  private ConfigController configController = null;

  private MainWindowController mainController = null;

  /**
   * Despite its name, this only stores the ConfigController used by setSelectRSSeFile.
   */
  public void getInstance(ConfigController controller) {
    configController = controller;
  }

  private RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();

  //init area
  private void initDevice() {

    // Starts disabled because the placeholder entry is the only meaningful state before a device
    // is chosen.
    updateRDPRegTab(true);
    // Index 0 is the placeholder. Selecting it disables the password rows again.
    deviceCbx.getItems().addAll("- Select Device -",
        "STM32U5", "STM32WBA",
        "STM32U3", "STM32U0");
    deviceCbx.setOnAction(
        event -> {

          // These are shown again on every selection because a four-password STM32U3 hides them
          // below.
          DisablePswdRDP1.setVisible(true);
          DisablePswdRDP2.setVisible(true);
          String selectedItem = (String) deviceCbx.getSelectionModel().getSelectedItem();

          updateRDPRegTab(deviceCbx.getSelectionModel().getSelectedIndex() == 0);

          int iPwdNbr = -1;
          // A device missing from the map keeps -1 and matches no case, so the field visibility
          // from the previous selection stays as it was.
          if (com.st.utility.Utility.mapDevicePwdWith.containsKey(selectedItem)) {
            iPwdNbr = com.st.utility.Utility.mapDevicePwdWith.get(selectedItem);
          }
          switch (iPwdNbr) {

            // Two-password devices use only the first and second fields of each password.
            case 2:
              PasswordRDP1Third.setVisible(false);
              PasswordRDP1Forth.setVisible(false);
              PasswordRDP2Third.setVisible(false);
              PasswordRDP2Forth.setVisible(false);
              break;
            case 4:
              PasswordRDP1Third.setVisible(true);
              PasswordRDP1Forth.setVisible(true);
              PasswordRDP2Third.setVisible(true);
              PasswordRDP2Forth.setVisible(true);
              if (selectedItem.compareToIgnoreCase("STM32U3") == 0) {
                DisablePswdRDP1.setVisible(false);
                DisablePswdRDP2.setVisible(false);
              }
              break;
          }
        });

  }

  private void updateRDPRegUi(boolean state) {

  }

  private void updateRDPRegTab(boolean status) {
    Pwd1Hbx.setDisable(status);
    Pwd2Hbx.setDisable(status);
    OEM1Hbx.setDisable(status);
    OEM2Hbx.setDisable(status);
    disPwdHBx1.setDisable(status);
    disPwdHBx2.setDisable(status);
  }

  @FXML
  public HBox RSSE, MCSV_HBox;

  @FXML
  private TextField externalLoader;

  public static String externaLoader = "";

  @FXML
  private Button startSfiProgramming;

  public static String sspFilePathLicense;

  @FXML
  private Text sspProductId, sspActualPhase;

  @FXML
  private ComboBox<String> sspLicenseFile;

  public static ArrayList<String> sspLicenseFilesList = new ArrayList<String>();

  public String tfaFile = "";

  @FXML
  public Hyperlink sspTPCHypLink;

  @FXML
  public TextField mpuSspUtil;

  @FXML
  public Button importRSSePBtn, importMpuSspBtn;

  @FXML
  public Label RSSeInfo, RSSeVersion, mpuSspUtilVersion, RSSeInfoSSP;

  @FXML
  public Hyperlink releaseNoteLink, mpuSspUtilReleaseNote;

  @FXML
  public TextField rssePackage;

  @FXML
  private Button startSspProgramming;

  @FXML
  private RadioButton sspWithLicense, sspWithHsm;

  private ToggleGroup ssptogo;

  ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();

  @FXML
  private Spinner<Integer> sspHsmSlotID;

  @FXML
  private Button mpuCertificate, mpuGetLicense;

  @FXML
  private TableColumn Address,Index, Size,Type;

  private void showHideFastROMTab() {
    // Whether the Fast ROM tab appears depends only on this file existing when the controller
    // initializes.
    File fastROMFile = new File(Utility.cubePrgPath() + "/bin/fastrom");
    if (fastROMFile.exists() && fastROMFile.isFile()) {
      // The contains check keeps the tab from being added twice. When added, it goes to the end of
      // the tab list.
      if (!FeaturesTabs.getTabs().contains(FastRomTab)) {
        FeaturesTabs.getTabs().add(FastRomTab);
      }
    } else {
      FeaturesTabs.getTabs().remove(FastRomTab);
    }
  }

  @FXML
  private Tab FastRomTab;

  /**
   * This connection flag is shared by every instance of this controller.
   */
  public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

}
