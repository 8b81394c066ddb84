/*
 * Drives the security view of a device-programming GUI: one JavaFX controller whose tabs cover
 * password-based RDP regression, SFI and SSP secure programming, HSM queries, debug authentication
 * discovery and unlock, OBKey and OTP provisioning, and a Fast ROM pane that is loaded on demand.
 * Files chosen in FileChooser dialogs are kept both in combo boxes and in static lists and paths,
 * so each init* method can refill a fresh view with earlier choices. Actions turn those paths into
 * JNA WStrings, or write them into native Pointer buffers from the Programmer singleton, and then
 * call its native functions. Most calls run on the FX thread, while the long programming and MPU
 * calls run in javafx Tasks on daemon threads. Progress goes through MainWindowController and
 * device state comes from ConfigController, so setConfigController and setMainWindowController
 * must run before the init* methods and before the tab listener registered in initialize fires.
 */
package com.st.controllers;
import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.ob.FastRomOptionBytes;
import com.st.updaterManager.Utility;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Desktop;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Skin;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

import org.apache.commons.lang3.SystemUtils;

public class SecurityWindowController implements Initializable {

  //----< Fast ROM >--

  // Fast ROM tab variable
  @FXML
  public Tab FastRomOptionBytesTab;

  /**
   * Receives the Fast ROM view that initializeFastROMInterface loads; it stays empty until that
   * load succeeds.
   */
  @FXML
  private ScrollPane FastROMScroll;

  /**
   * Inner tab pane of the Fast ROM area; openOptionBytesTab switches its selection to
   * FastRomOptionBytesTab when asked to.
   */
  @FXML
  private TabPane FastRomTabPane;

  /**
   * Disabled at the start of initializeProvisionningInterface and enabled there only for the
   * device cases it recognises; an MPU connection and initializeSSPinterface disable it again.
   */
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
  /**
   * Shows the three header fields that browseobkfile decodes from an .obk file. clearProv removes
   * its columns, so initializeProvisionningInterface must add a new pair before any row can
   * render.
   */
  @FXML
  private TableView<parsed> obk;

  /**
   * Permission table of the debug authentication flow; its two columns are added once by
   * initializeDebugAuth, and each discovery replaces its rows.
   */
  @FXML
  private TableView<permissions> check;

  /**
   * initializeDebugAuth hides this table every time it resets the flow.
   */
  @FXML
  private TableView<permissions> fake;

  /**
   * Name/value table for discovery results; its columns are created only while it has none, and
   * Disco and initializeDebugAuth fill it with four rows.
   */
  @FXML
  private TableView<parsed> DiscoveryTab;

  /**
   * Raw ComboBox, so its selected item is cast to String wherever it is read; index 0 is the '-
   * Select Device -' entry added by initDevice.
   */
  @FXML
  private ComboBox deviceCbx;
  /**
   * Rows for the obk table, refilled by browseobkfile and emptied by clearProv.
   */
  ObservableList<parsed> parsedData = FXCollections.observableArrayList();
  /**
   * Rows for DiscoveryTab: every fill uses the four labels Locking Mechanism, Soc ID, Life Cycle
   * and Device ID, with '--' until a discovery succeeds.
   */
  ObservableList<parsed> discoveryParams = FXCollections.observableArrayList();
  /**
   * Permission rows shared by the check table and the handlers that build the permission bit
   * string. Handlers that loop over indexes 0 to 7 need at least eight rows when the list is not
   * empty; continueDebugAuth loops over the native permission count instead.
   */
  ObservableList<permissions> permissionData = FXCollections.observableArrayList();

  /**
   * Window owner for the key file chooser opened by keybrowse.
   */
  @FXML
  private Button KB;
  /**
   * Window owner for the certificate chooser opened by certbrowse.
   */
  @FXML
  private Button CB;
  /**
   * Its action is rebound by Discovery and Disco to the password path, and Disco also relabels it
   * according to the discovered device ID.
   */
  @FXML
  private Button BP;
  /**
   * Rebound by Discovery and Disco to the certificate path, continueDiscovery or
   * continueDebugAuth.
   */
  @FXML
  private Button BS;
  /**
   * Disabled while Discovery runs and enabled again when an authentication handler finishes.
   */
  @FXML
  private Button BD;
  /**
   * Disabled by Continue and enabled again by initializeDebugAuth, so the Continue step is taken
   * once per reset.
   */
  @FXML
  private Button BC;

  /**
   * V1/H1 and V2/H2 are shown in the certificate flow, V3/H3 in the password flow, and V4/H4 after
   * Continue; initializeDebugAuth hides all of them.
   */
  @FXML
  private VBox V1;

  @FXML
  private VBox V2;
  @FXML
  private VBox V3;

  @FXML
  private VBox V4;

  /**
   * Mustang, Little and BlueNRG are alternative provisioning panes;
   * initializeProvisionningInterface shows at most one of them, chosen from the interface type and
   * device ID.
   */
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


  /**
   * The s* and e* boxes are swapped in visible/managed pairs as the debug authentication steps
   * advance; initializeDebugAuth hides every one of them.
   */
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
  /**
   * Name/value row model for the obk and DiscoveryTab tables.
   */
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

    /**
     * PropertyValueFactory looks for nameProperty() and valueProperty() first. Neither exists, so
     * it reads getName and getValue when a cell is filled, and a later setName or setValue does
     * not refresh a cell already displayed.
     */
    public SimpleStringProperty name;
    public SimpleStringProperty value;

  }

  /**
   * Permission row. The Select column's PropertyValueFactory returns the RadioButton itself, and
   * the default table cell shows a Node item as its graphic, so each row displays its own button.
   */
  public class permissions {

    public permissions(String name) {
      this.name = new SimpleStringProperty(name);
      // Each row gets a fresh RadioButton with no group; only Disco's certificate branch puts them
      // into the shared group, which makes them mutually exclusive.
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

  /**
   * Declares no members; the observable list field with the same name is a separate member.
   */
  public class discoveryParams {

  }

  /**
   * Root of the Fast ROM view; null means it has not been loaded, which is what
   * initializeFastROMInterface tests.
   */
  Parent fastRom = null;
  /**
   * Static, so the Fast ROM controller loaded by one instance is seen by every instance and by
   * editFastRomOptWindProperty.
   */
  public static FastRomController fastRomController = null;
  private FXMLLoader fastRomWindowLoader;
  /**
   * Set by updateLogPanel when the features tab at index 5 is selected, and read through
   * isFastROMTabOpened.
   */
  public static boolean isFastROMTabOpen = false;

  //Controller Initialize
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // initDevice fills the device combo first, showHideFastROMTab then decides whether FastRomTab
    // stays in FeaturesTabs, and initializeDebugAuth puts the debug authentication panes into
    // their reset state.
    initDevice();
    showHideFastROMTab();
    initializeDebugAuth();

    // getXCubePackage returns a present Optional on every return path, so xCubePath is set here,
    // though the folder it names may not exist, which the Files.exists checks below cover. The
    // argument is true for MCU, the negation of isMPU.
    Path xCubePath = getXCubePackage(!Programmer.getInstance().isMPU).isPresent() ? getXCubePackage(!Programmer.getInstance().isMPU).get() : null;
    // Index 5 is the same position updateLogPanel treats as the Fast ROM tab. The listener calls
    // mainController, which is still null during initialize, so setMainWindowController has to run
    // before the user can change tabs.
    FeaturesTabs.getSelectionModel().selectedIndexProperty().addListener(
        new ChangeListener<Number>() {
          public void changed(ObservableValue ov, Number old_val, Number new_val) {
            if (new_val.intValue() == 5)
            {
              mainController.hideLogPanel();
            } else {
              mainController.displayLogPanel();
            }
          }
        });
    // Both package displays start blank; only the branch matching isMPU fills one of them, and
    // only when the package folder exists.
    rssePackage.clear();
    RSSeVersion.setText("Version: --");
    mpuSspUtil.clear();
    mpuSspUtilVersion.setText("Version: --");

    if (!Programmer.getInstance().isMPU) {
      // The handler captures xCubePath as computed here, so the release note it opens is looked up
      // under this same path later.
      releaseNoteLink.setOnAction(event -> openReleaseNoteLink(xCubePath, event));
      if (xCubePath != null && Files.exists(xCubePath)) {
        rssePackage.setText(xCubePath+"\\RSSe");
        // The version shown is the text the native reader extracts from Release_Notes.html in the
        // package folder.
        RSSeVersion.setText("Version : " + prog.readPersoDataRsseVersion(new WString(xCubePath + "/Release_Notes.html")));
        releaseNoteLink.setDisable(false);
      }
    } else {
      mpuSspUtilReleaseNote.setOnAction(event -> openMpuSspUtilReleaseNote(xCubePath, event));
      if (xCubePath != null && Files.exists(xCubePath)) {
        mpuSspUtil.setText(xCubePath+"\\RSSe");
        mpuSspUtilVersion.setText("Version : " + prog.readPersoDataRsseVersion(new WString(xCubePath + "/Release_Notes.html")));
        mpuSspUtilReleaseNote.setDisable(false);
      }
    }
    // isConnected is static, so every instance that runs initialize adds its own listener, and
    // each connection change re-runs setSelectRSSeFile on each of them.
    isConnected.addListener((observable, oldValue, newValue) -> onConnectionChanged(observable, oldValue, newValue));


    // propRSSeFiles is static too, so setImportedRSSeFiles notifies every initialised instance.
    propRSSeFiles.addPropertyChangeListener(evt -> setSelectRSSeFile());
  }
  // set when RSSe files were imported and are not loaded yet
  private static boolean rsseImported = false;

  // opens the release note of the X-Cube package
  private void openReleaseNote(Path xCubePath) {
    // Linux and macOS go through mainController.openHyperLinkLinux, other systems through
    // Desktop.open. When the folder is missing, only the prompt text of the package field for the
    // current mode is changed.
    if (xCubePath != null && Files.exists(xCubePath)) {
      String releaseNoteFile = xCubePath + "/Release_Notes.html";
      try {
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
          mainController.openHyperLinkLinux(releaseNoteFile);
        } else {
          Desktop.getDesktop().open(new File(releaseNoteFile));
        }
      } catch (IOException ex) {
        // Only IOException is caught; the failure is logged in the main window with the same
        // colour as the other failure messages here.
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
    // isMCU selects the package subfolder. The subfolder text is appended directly to
    // getProgrammerPath, so that path has to end with a separator for the result to name a child
    // folder.
    String subFolder = "STM32MPUSSP-UTIL/";
    if (isMCU) {
      subFolder = "X-CUBE-RSSe/";
    }
    try {
      // The shared utility looks for the newest directory under the subfolder; when none is found,
      // or the lookup throws IOException, the subfolder itself is returned, so callers always
      // receive a present Optional.
      Optional<Path> newestDirectory = com.st.utility.Utility.getNewestXCubeDirectory(Utility.getProgrammerPath() + subFolder);
      if (newestDirectory.isPresent()) {
        String xCubePath = newestDirectory.get().toString();
        return Optional.of(Paths.get(xCubePath));
      }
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

  /**
   * These static paths and histories outlive the controller, which is how each init* method
   * restores earlier selections into a new view.
   */
  public static String filePathMcsv;

  /**
   * History of chosen modules files, capped by browseMcsvFile and replayed by
   * initializeSFIinterface.
   */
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
  /**
   * Shared by the permission RadioButtons in Disco's certificate branch, so only one permission
   * can be selected there.
   */
  final ToggleGroup group = new ToggleGroup();

  //PWD tab//first password
  @FXML
  private TextField PasswordRDP1First, PasswordRDP1Second, PasswordRDP1Third, PasswordRDP1Forth;
  public static boolean test = false;
  /**
   * Static copies of the RDP password words. initializeRDPRegwithPasssword writes them back into
   * the fields and keeps them updated, so typed values survive reopening the view.
   */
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
  /**
   * Same role as the RDP1 copies, for the second password.
   */
  public static String PasswRDP2First = "", PasswRDP2Second = "", PasswRDP2Third = "", PasswRDP2Forth = "";
  @FXML
  private Button LockRDP2, UnlockRDP2;
  @FXML
  private TextField OEM2status;
  /**
   * History of SFI files kept next to selectSfiFile's items; browseSfiFile changes both together
   * so they stay in the same order.
   */
  public static ArrayList<String> sfiFilesList = new ArrayList<String>();

  @FXML
  private Button DisablePswdRDP2, browseobk;

  // Prog SFI
  public static String folderPathPWD, folderPathOTP = "", filePathSFI;

  @FXML
  private TextField AuthID;
  /**
   * Pushed into AuthID by initializeRDPRegwithPasssword; nothing in this class assigns it after
   * its initialiser.
   */
  public static String Authh = "";

  /**
   * Per-kind file histories, each capped at eleven entries by its browse handler and replayed into
   * the matching combo when the view is reinitialised.
   */
  public static ArrayList<String> OBKEYFilesList = new ArrayList<>();
  public static ArrayList<String> DAKEYFilesList = new ArrayList<>();
  public static ArrayList<String> DACertFilesList = new ArrayList<>();
  public static ArrayList<String> DAPwdFilesList = new ArrayList<>();
  public static ArrayList<String> PwdDirectoryList = new ArrayList<>();
  public static ArrayList<String> otpDirectoryList = new ArrayList<>();

  public static ArrayList<String> sfiLicenseFilesList = new ArrayList<>();
  /**
   * Last chosen path for each kind; the init methods reselect it when it is still in the combo,
   * otherwise they select the last entry.
   */
  public static String filePathLicense, filePathOBKey, filePathDAKey, filePathDACert, filePathDAPwd;

  @FXML
  private Button browseSfiLicenseFile, browseSspLicenseFile, browseMcsvFile;
  /**
   * Put into sfiModeGroup by initializeSFIinterface; programSfi reads them to decide whether a
   * license file is required and passed on.
   */
  @FXML
  private RadioButton sfiWithLicense, sfiWithHsm;

  //////// HSM Configuration with cobra stuff /////////
  private ToggleGroup sfiModeGroup;
  /**
   * Eye toggles the OTP password between its masked and plain fields through runDisplayAction.
   */
  @FXML
  public Hyperlink TPCHypLink, Eye;
  @FXML
  private Button certificate;

  ////// HSM Configuration stuff /////
  @FXML
  private Text ProductId;
  /**
   * Slot number limited to 1 to 9 by initializeSFIinterface, and read by refreshHSM, GetLicense
   * and programSfi.
   */
  @FXML
  private Spinner<Integer> hsmSlotID;
  @FXML
  private Button hsmGetInfo, sspHsmGetInfo;
  @FXML
  private TableView<HsmModel> hsmInfo, sspHsmInfo;
  @FXML
  private TableColumn hsmHeader, hsmInfos;
  
  /**
   * Backs hsmInfo once initializeSFIinterface has set it as the table's items, after which
   * clearHSM empties one shared list.
   */
  ObservableList<HsmModel> hsmData = FXCollections.observableArrayList();
  
  /**
   * Label/value row of the HSM tables: header is the label text, info the value read from the HSM.
   */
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

    public void setInfo(String info) {
      this.info.set(info);
    }

  }

  ////// Parsed SFI Info stuff /////
  @FXML
  private TableView<ParsedInfoModel> ParsedSFIInfo;
  /**
   * Rows of the parsed SFI segment table, cleared and rebuilt by each SFIParsedInfo call.
   */
  ObservableList<ParsedInfoModel> ParsedSFIData = FXCollections.observableArrayList();
  
  /**
   * One SFI segment: 1-based index, readable type, size, and address as an uppercase hex string.
   */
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
  /**
   * Grows from browseTfaFile and also from getDataFiles, which adds files listed in the package
   * CSV.
   */
  public static ArrayList<String> tfaFilesList = new ArrayList<>();

  @FXML
  public ComboBox<String> selectRSSeFile;

  /**
   * Files from the package CSV in the MCU case; getDataFiles adds each one once, compared with
   * File.equals, and nothing in this class removes them.
   */
  public static List<File> selectedRSSeFile = new ArrayList<>();

  public static String filePathRSSe;

  public static ArrayList<String> RSSeFilesList = new ArrayList<>();

  //list of imported RSSe files
  private static final ObservableList<File> importedRSSeFiles = FXCollections.observableArrayList();
  /**
   * The list itself is the event source; listeners receive the old and new file lists.
   */
  private static final PropertyChangeSupport propRSSeFiles = new PropertyChangeSupport(importedRSSeFiles);

  /**
   * Replaces the imported list, raises rsseImported and notifies listeners. PropertyChangeSupport
   * fires nothing when old and new values are equal and non-null, and lists compare element by
   * element, so importing the same files twice in a row notifies nobody the second time while
   * rsseImported stays true.
   */
  public static void setImportedRSSeFiles(List<File> newFiles) {
    List<File> oldFiles = new ArrayList<>(importedRSSeFiles);
    importedRSSeFiles.clear();
    importedRSSeFiles.addAll(newFiles);
    rsseImported = true;
    propRSSeFiles.firePropertyChange("importedRSSeFiles", oldFiles, newFiles); // Notify listeners
  }

  /**
   * Moves imported files into the combo for the current mode. The combos are cleared at once but
   * filled in a later FX pulse, and the imported list and flag are reset only then, so a second
   * call before that pulse still sees the same files.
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
          // Each combo selects its first entry only when it has items, so the other mode's combo
          // stays empty with no selection.
          if (!selectRSSeFile.getItems().isEmpty()) {
            selectRSSeFile.getSelectionModel().selectFirst();
          }
          if (!selectTfaFile.getItems().isEmpty()) {
            selectTfaFile.getSelectionModel().selectFirst();
          }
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
   * Runs on connection changes and RSSe imports and does nothing until configController is set.
   * With a pending import it loads those files; otherwise it re-reads the package CSV for the
   * current device ID and sets the TFA browse button.
   */
  public void setSelectRSSeFile() {
    System.out.println("setSelectRSSeFile called");

    if (configController != null) {
      if (rsseImported) {
        loadRSSeFiles();
      } else {
        String deviceID = configController.getDeviceID();
        // getDataFiles rebuilds the file combo for this device from the CSV. The device ID
        // comparison that follows is an exact string match, so '0x500' matches while '0X500' or
        // '0x0500' would not.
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
  /**
   * Programmer singleton whose native calls perform every device operation in this class.
   */
  private Programmer prog = Programmer.getInstance();

  /**
   * Null until getInstance or setConfigController runs; most handlers read it without a null
   * check.
   */
  private ConfigController configController = null;

  private MainWindowController mainController = null;

  /**
   * Stores the controller like setConfigController but does not pass it on to
   * rdpRegWithPwdController.
   */
  public void getInstance(ConfigController controller) {
    configController = controller;
  }

  /**
   * Performs the RDP lock, unlock and disable calls; it receives the config and main controllers
   * through setConfigController and setMainWindowController.
   */
  private RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();

  //init area
  private void initDevice() {

    // The password rows start disabled until a real device is chosen.
    updateRDPRegTab(true);
    // The entries must match keys of Utility.mapDevicePwdWith to get a password word count; the
    // index 0 entry matches none.
    deviceCbx.getItems().addAll("- Select Device -",
        "STM32U5", "STM32WBA",
        "STM32U3", "STM32U0");
    deviceCbx.setOnAction(
        event -> {

          // Both disable buttons are shown again on every selection, before the per-device rule
          // below can hide them.
          DisablePswdRDP1.setVisible(true);
          DisablePswdRDP2.setVisible(true);
          String selectedItem = (String) deviceCbx.getSelectionModel().getSelectedItem();

          // Choosing index 0 disables the rows again; any device entry enables them.
          updateRDPRegTab(deviceCbx.getSelectionModel().getSelectedIndex() == 0);

          // Stays -1 when the device is not in the map, which no case handles, so the fields keep
          // their visibility. A count of 2 hides the third and fourth words and 4 shows them.
          int iPwdNbr = -1;
          if (com.st.utility.Utility.mapDevicePwdWith.containsKey(selectedItem)) {
            iPwdNbr = com.st.utility.Utility.mapDevicePwdWith.get(selectedItem);
          }
          switch (iPwdNbr) {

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
              // For this one device the disable-password buttons are hidden again after being
              // shown above.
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

  /**
   * true disables and false enables all six password and OEM rows together.
   */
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

  /**
   * Last external loader copied from ExternalWindowController.selectedExtLoaders by
   * initializeSFIinterface.
   */
  public static String externaLoader = "";

  @FXML
  private Button startSfiProgramming;

  public static String sspFilePathLicense;

  @FXML
  private Text sspProductId, sspActualPhase;

  @FXML
  private ComboBox<String> sspLicenseFile;

  public static ArrayList<String> sspLicenseFilesList = new ArrayList<String>();

  /**
   * Set by the MPU certificate, license and product ID handlers just before they start their
   * tasks; each task reads this field, not a local copy.
   */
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

  /**
   * Recreated by initializeSSPinterface for the SSP license and HSM radio buttons.
   */
  private ToggleGroup ssptogo;

  /**
   * Backs sspHsmInfo; refreshSspHSM resets it to five empty rows before querying the HSM.
   */
  ObservableList<HsmModel> sspHsmData = FXCollections.observableArrayList();

  @FXML
  private Spinner<Integer> sspHsmSlotID;

  @FXML
  private Button mpuCertificate, mpuGetLicense;

  /**
   * Column nodes of ParsedSFIInfo, restyled on each SFIParsedInfo call.
   */
  @FXML
  private TableColumn Address,Index, Size,Type;

  /**
   * FastRomTab is kept only when a regular file named fastrom exists in the bin folder under
   * cubePrgPath. When the tab is missing it is appended after the existing tabs; removing a tab
   * that is not present changes nothing.
   */
  private void showHideFastROMTab() {
    File fastROMFile = new File(Utility.cubePrgPath() + "/bin/fastrom");
    if (fastROMFile.exists() && fastROMFile.isFile()) {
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
   * Static connection flag shared by every instance; the listeners added in initialize call
   * setSelectRSSeFile on each change.
   */
  public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

	@FXML
	public void initializeFastROMInterface() {

		// The view is loaded once; after an IOException fastRom stays null, so the next call tries
		// the load again.
		if (fastRom == null) {
			try {
				fastRomWindowLoader = new FXMLLoader(getClass().getResource("/fxml/FastRomWindow.fxml")); //$NON-NLS-1$
				fastRom = fastRomWindowLoader.load();
				fastRomController = fastRomWindowLoader.getController();
				// Set MainController to access MainWindow controller link
				fastRomController.setMainController(mainController);

				FastROMScroll.setContent(fastRom);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Runs on every call, so the tab's enabled state follows the current MPU flag even when
		// the view was loaded earlier.
		if (prog.isMPU) {
			FastRomTab.setDisable(true);
		} else {
			FastRomTab.setDisable(false);

		}
	}

	/**
	 * Places optionBytes in a new VBox as the tab content. JavaFX takes a node out of its old
	 * parent when it is added to a new one, so calling this again with the same node leaves it
	 * only in the newest VBox.
	 */
	public void openOptionBytesTab(FastRomOptionBytes optionBytes, boolean bOpenOBTab) {
		if (bOpenOBTab) {
			SingleSelectionModel<Tab> selectionModel = FastRomTabPane.getSelectionModel();
			selectionModel.select(FastRomOptionBytesTab);
		}

		VBox vbox = new VBox();
		vbox.getChildren().add(optionBytes);

		FastRomOptionBytesTab.setContent(vbox);

	}

	/**
	 * Marks the option bytes window as open only when the Fast ROM controller has been loaded.
	 */
	public void editFastRomOptWindProperty() {
		if (fastRomController != null) {
			fastRomController.setFastRomOptWindOpened(true);
		}
	}

	/**
	 * Wires each password field with two listeners: the first strips characters other than hex
	 * digits and x, the second copies the text into the matching static field. The stored value is
	 * written into the field between the two additions, so it gets filtered but does not trigger
	 * the copy. Each call adds another pair to every field, and configController must already be
	 * set.
	 */
	public void initializeRDPRegwithPasssword() {

		PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Typing 12G4 becomes 124. The match test excludes x but the replacement keeps it,
				// so 0x12 stays as typed: setText with text equal to the current value fires no
				// further change event.
				if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
					PasswordRDP1First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		PasswordRDP1First.setText(PasswRDP1First);
		PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP1First = PasswordRDP1First.getText();
			}
		});

		PasswordRDP1Second.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
					PasswordRDP1Second.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		PasswordRDP1Second.setText(PasswRDP1Second);
		PasswordRDP1Second.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP1Second = PasswordRDP1Second.getText();
			}
		});

		// The third and fourth RDP1 password words are only handled for these device IDs
		if (configController.isConnected && (configController.deviceStructure.deviceId == 1161
				|| configController.deviceStructure.deviceId == 1113
				|| configController.deviceStructure.deviceId == 1108)) {
			PasswordRDP1Third.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
						PasswordRDP1Third.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});

			// Outside these device IDs the third and fourth fields keep their text but are neither
			// filtered nor copied into the static fields.
			PasswordRDP1Third.setText(PasswRDP1Third);
			PasswordRDP1Third.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					PasswRDP1Third = PasswordRDP1Third.getText();
				}
			});

			PasswordRDP1Forth.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
						PasswordRDP1Forth.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});

			PasswordRDP1Forth.setText(PasswRDP1Forth);
			PasswordRDP1Forth.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					PasswRDP1Forth = PasswordRDP1Forth.getText();
				}
			});
		}

		PasswordRDP2First.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
					PasswordRDP2First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		PasswordRDP2First.setText(PasswRDP2First);
		PasswordRDP2First.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP2First = PasswordRDP2First.getText();
			}
		});

		PasswordRDP2Second.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
					PasswordRDP2Second.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		PasswordRDP2Second.setText(PasswRDP2Second);
		PasswordRDP2Second.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				PasswRDP2Second = PasswordRDP2Second.getText();
			}
		});

		// The third and fourth RDP2 password words are only handled for these device IDs
		if (configController.isConnected && (configController.deviceStructure.deviceId == 1161
				|| configController.deviceStructure.deviceId == 1113
				|| configController.deviceStructure.deviceId == 1108)) {
			PasswordRDP2Third.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
						PasswordRDP2Third.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});

			PasswordRDP2Third.setText(PasswRDP2Third);
			PasswordRDP2Third.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					PasswRDP2Third = PasswordRDP2Third.getText();
				}
			});

			PasswordRDP2Forth.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
						PasswordRDP2Forth.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});

			PasswordRDP2Forth.setText(PasswRDP2Forth);
			PasswordRDP2Forth.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					PasswRDP2Forth = PasswordRDP2Forth.getText();
				}
			});
		}

		// Shows the stored authentication ID.
		AuthID.setText(Authh);

		// Retrieve the OEM1 and OEM2 status from the device if connected
		if (configController.isConnected) {
			// Fills OEM1status and OEM2status from the device through rdpRegWithPwdController.
			getOEMStatus();
		} else {
			OEM1status.setText(""); //$NON-NLS-1$
			OEM2status.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * Locks with the first password; the third and fourth words come from their fields unless both
	 * fields are hidden.
	 */
	@FXML
	private void lockRDP1(ActionEvent event) {
		if (rdpRegWithPwdController != null) {

			String pwdRDP1Third = PasswordRDP1Third.getText();
			String pwdRDP1Forth = PasswordRDP1Forth.getText();

			// When the third and fourth fields are hidden, pass a fixed filler value instead
			if (!PasswordRDP1Third.isVisible() && !PasswordRDP1Forth.isVisible()) {
				pwdRDP1Third = "0xBADFOOD"; //$NON-NLS-1$
				pwdRDP1Forth = "0xBADFOOD"; //$NON-NLS-1$
			}

			// The words are read from the fields, not from the static copies.
			rdpRegWithPwdController.lockRDP1(LockRDP1, PasswordRDP1First.getText(), PasswordRDP1Second.getText(),
					pwdRDP1Third, pwdRDP1Forth);
		}
	}

	/**
	 * A non-zero return from disablePasswordRDP1 clears the password fields. The emptiness test
	 * uses the static copies, and clearing the fields empties those copies through the sync
	 * listeners.
	 */
	@FXML
	private void disablePasswordRDP1(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			int iSuccessStatus = rdpRegWithPwdController.disablePasswordRDP1(DisablePswdRDP1);
			if (iSuccessStatus != 0) {
				if (!PasswRDP1First.isEmpty() && !PasswRDP1Second.isEmpty()) {
					PasswordRDP1First.setText(""); //$NON-NLS-1$
					PasswordRDP1Second.setText(""); //$NON-NLS-1$

					// The third and fourth words are cleared only for the device IDs that use
					// them.
					if (configController.deviceStructure.deviceId == 1161
							|| configController.deviceStructure.deviceId == 1113
							|| configController.deviceStructure.deviceId == 1108) {
						if (!PasswRDP1Third.isEmpty() && !PasswRDP1Forth.isEmpty()) {
							PasswordRDP1Third.setText(""); //$NON-NLS-1$
							PasswordRDP1Forth.setText(""); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike lockRDP1, all four fields are passed as typed, visible or not.
	 */
	@FXML
	private void unlockRDP1(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.unlockRDP1(UnlockRDP1, PasswordRDP1First.getText(), PasswordRDP1Second.getText(),
					PasswordRDP1Third.getText(), PasswordRDP1Forth.getText());
		}
	}

	/**
	 * Expects at least two entries: OEM1 status first, OEM2 status second.
	 */
	private void getOEMStatus() {
		if (rdpRegWithPwdController != null) {
			String[] status = rdpRegWithPwdController.getOEMStatus();
			OEM1status.setText(status[0]);
			OEM2status.setText(status[1]);
		}
	}

	/**
	 * Passes all four RDP2 fields as typed.
	 */
	@FXML
	private void lockRDP2(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.lockRDP2(LockRDP2, PasswordRDP2First.getText(), PasswordRDP2Second.getText(),
					PasswordRDP2Third.getText(), PasswordRDP2Forth.getText());
		}
	}

	@FXML
	private void unlockRDP2(ActionEvent event) {
		// Defaults to two password words when the selected device is not in the map; the count is
		// passed on to unlockRDP2.
		String selectedDev = (String) deviceCbx.getSelectionModel().getSelectedItem();
		int iPwdNbr = 2;
		if (com.st.utility.Utility.mapDevicePwdWith.containsKey(selectedDev)) {
			iPwdNbr = com.st.utility.Utility.mapDevicePwdWith.get(selectedDev).intValue();
		}

		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.unlockRDP2(UnlockRDP2, PasswordRDP2First.getText(), PasswordRDP2Second.getText(),
					PasswordRDP2Third.getText(), PasswordRDP2Forth.getText(), iPwdNbr);
		}
	}

	/**
	 * Same clearing rule as disablePasswordRDP1, for the second password.
	 */
	@FXML
	private void disablePasswordRDP2(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			int iSuccessStatus = rdpRegWithPwdController.disablePasswordRDP2(DisablePswdRDP2);
			if (iSuccessStatus != 0) {
				if (!PasswRDP2First.isEmpty() && !PasswRDP2Second.isEmpty()) {
					PasswordRDP2First.setText(""); //$NON-NLS-1$
					PasswordRDP2Second.setText(""); //$NON-NLS-1$

					if (configController.deviceStructure.deviceId == 1161
							|| configController.deviceStructure.deviceId == 1113
							|| configController.deviceStructure.deviceId == 1108) {
						if (!PasswRDP2Third.isEmpty() && !PasswRDP2Forth.isEmpty()) {
							PasswordRDP2Third.setText(""); //$NON-NLS-1$
							PasswordRDP2Forth.setText(""); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Lets rdpRegWithPwdController write the current authentication ID into AuthID.
	 */
	@FXML
	private void refreshAuthID(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.refreshAuthID(AuthID);
		}
	}   
	    
	
	// remove blue highlight from the selection in the table
	private class TableNoSelection <S> extends TableView.TableViewSelectionModel<S> {
			/**
			 * Constructor to intercept tableView object for further processing
			 * @param tableView
			 */
			public TableNoSelection(final TableView<S> tableView) {
				super(tableView);
			}
			
			@Override
			public ObservableList<TablePosition> getSelectedCells() {
				// Reporting no selected cells and isSelected false means no cell is drawn as
				// selected; the select and move methods below do nothing, so keyboard navigation
				// cannot select either.
				return FXCollections.emptyObservableList();
			}
			
			@Override
			public boolean isSelected(int row, TableColumn<S, ?> column) {
				return false;
			}
			
			@Override
			public void select(int row, TableColumn<S, ?> column) {}
			
			@Override
			public void clearAndSelect(int row, TableColumn<S, ?> column) {}
			
			@Override
			public void clearSelection(int row, TableColumn<S, ?> column) {}
			
			@Override
			public void selectLeftCell() {}
			
			@Override
			public void selectRightCell() {}
			
			@Override
			public void selectAboveCell() {}
			
			@Override
			public void selectBelowCell() {}
		}
	
	/**
	 * Initialize the security GUI
	 */

	public void initializeSFIinterface() { 
		// Empties the HSM table first; the toggle group is rebuilt on each call so both mode
		// buttons belong to one fresh group.
		clearHSM();
		sfiModeGroup = new  ToggleGroup();
		sfiWithLicense.setToggleGroup(sfiModeGroup);
		sfiWithHsm.setToggleGroup(sfiModeGroup);
		// SFI stays disabled unless a device is connected and its ID is in the list below; a
		// supported device also goes through disableComponents.
		SFI.setDisable(true);
		if (configController.isConnected) {
			// enable the SFI tab only for the supported devices
			if(configController.deviceStructure.deviceId==0x450 ||configController.deviceStructure.deviceId==0x480 ||configController.deviceStructure.deviceId==0x483|| 
			configController.deviceStructure.deviceId==0x415 || configController.deviceStructure.deviceId==0x462 || configController.deviceStructure.deviceId==0x472 ||
			configController.deviceStructure.deviceId==0x492 || configController.deviceStructure.deviceId==0x482 || configController.deviceStructure.deviceId==0x481 ||
			configController.deviceStructure.deviceId==0x497 || configController.deviceStructure.deviceId==0x460 || configController.deviceStructure.deviceId==0x469 ||
			configController.deviceStructure.deviceId==0x468 || configController.deviceStructure.deviceId==0x479 || configController.deviceStructure.deviceId==0x467 ||
			configController.deviceStructure.deviceId==0x455 || configController.deviceStructure.deviceId==0x476 || configController.deviceStructure.deviceId==0x484 ||
			configController.deviceStructure.deviceId==0x485 || configController.deviceStructure.deviceId==0x478 || configController.deviceStructure.deviceId==0x454
			) {
				SFI.setDisable(false);
				disableComponents();
			}
			// Only this device shows the modules file row. programSfi tests MCSV_HBox.isDisabled,
			// not its visibility, when deciding whether to pass the modules file.
			if (configController.deviceStructure.deviceId==0x484) {
				MCSV_HBox.setVisible(true);
			}else {
				MCSV_HBox.setVisible(false);
			}
		}
		/**********      SFI Tab .      ***************/
		//get previous selected image files
		if(!sfiLicenseFilesList.isEmpty()) {
			// Items are appended from the static history; the saved path is reselected when
			// present, otherwise the last item is.
			for (int i = 0; i < sfiLicenseFilesList.size();i++ ) {
				sfiLicenseFile.getItems().add(sfiLicenseFilesList.get(i));
			}
			// set the selection model		
			if (sfiLicenseFile.getItems().contains(filePathLicense)) {
				sfiLicenseFile.getSelectionModel().select(filePathLicense);
			} else {// After browsing select last     added item
				sfiLicenseFile.getSelectionModel().select(sfiLicenseFile.getItems().size()-1);
			}				
		}	
		//Set the filePath when a new image is changed in the combobox manually	
		sfiLicenseFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Stores the combo's selected item, not the editor text, so a typed path that is
				// not in the list is not saved.
				filePathLicense = ((String)sfiLicenseFile.getSelectionModel().getSelectedItem());
			}
		});
	
		//get previous selected image files
		if(!sfiFilesList.isEmpty()) {	
			for (int i = 0; i < sfiFilesList.size();i++ ) {
				selectSfiFile.getItems().add(sfiFilesList.get(i));
			}
			// set the selection model		
			if (selectSfiFile.getItems().contains(filePathSFI)) {
				selectSfiFile.getSelectionModel().select(filePathSFI);
			} else {// After browsing select last     added item
				selectSfiFile.getSelectionModel().select(selectSfiFile.getItems().size()-1);
			}				
		}	
		//Set the filePath when a new image is changed in the combobox manually	
		selectSfiFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Same rule as the license combo: the selected item is saved, not the typed text.
				filePathSFI = ((String)selectSfiFile.getSelectionModel().getSelectedItem());					
			}
		});
		
		 //get previous selected image files
		if(!mcsvFilesList.isEmpty()) {	
			for (int i = 0; i < mcsvFilesList.size();i++ ) {
				selectMcsvFile.getItems().add(mcsvFilesList.get(i));
			}
			// set the selection model		
			if (selectMcsvFile.getItems().contains(filePathMcsv)) {
				selectMcsvFile.getSelectionModel().select(filePathMcsv);
			} else {// After browsing select last     added item
				selectMcsvFile.getSelectionModel().select(selectMcsvFile.getItems().size()-1);
			}				
		}	
		//Set the filePath when a new image is changed in the combobox manually	
		selectMcsvFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Same rule again for the modules file combo.
				filePathMcsv = ((String)selectMcsvFile.getSelectionModel().getSelectedItem());					
			}
		});
		
		/**********   Security & SFI Tab       *******/
		hsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1,9));
        // The slot spinner is limited to 1 to 9 and starts at 1 each time the tab is initialised.
        hsmSlotID.getValueFactory().setValue(1);
        
        // Five rows with empty values give the table its labels before refreshHSM fills them.
        hsmData.addAll(new HsmModel("Firmware ID:", ""), 
        		new HsmModel("Max Counter:", ""),
        		new HsmModel("HSM Status:", ""),
        		new HsmModel("Version:", ""),		
        		new HsmModel("Type:", ""));
        hsmInfo.setItems(hsmData);
        
		hsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>()
		{
			@Override
			public void changed(ObservableValue<? extends Skin<?>> observable,
					Skin<?> oldValue, Skin<?> newValue)
			{
				// The header row node exists only once a skin is installed, so the lookup runs in
				// the skin listener; the header is collapsed to zero height and hidden, leaving a
				// plain two-column label table.
				Pane header = (Pane) hsmInfo.lookup("TableHeaderRow");
				header.setMaxHeight(0);
				header.setMinHeight(0);
				header.setPrefHeight(0);			
				header.setVisible(false);
			}
		});
		
		// Rows cannot be highlighted.
		hsmInfo.setSelectionModel(new TableNoSelection<HsmModel>(hsmInfo));
		
		//fit the table height to its rows
		hsmInfo.setFixedCellSize(30);
		// Max height is 30 px per row plus 2, so five rows give 152 px, and the binding follows
		// later changes in row count.
		hsmInfo.maxHeightProperty().bind(hsmInfo.fixedCellSizeProperty().multiply(Bindings.size(hsmInfo.getItems())).add(2));
        
        hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
        hsmInfos  .setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");
        
        
        //link opening the Trusted Package Creator from the working directory
        
         String currentDirectory = System.getProperty("user.dir");
         // The TPC executable is looked up in the JVM's working directory;
         // openTrustedPackageCreator shows an error if it is not there.
         String PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
         File TPC = new File(PathTPC);
         MainWindowController OpenLink = new MainWindowController();
          
        TPCHypLink.setTooltip(new Tooltip("Open STM32 Trusted Package Creator"));
        TPCHypLink.setOnAction(event -> openTrustedPackageCreator(TPC, OpenLink, PathTPC, event));
        
      //keep the last selected external loader
        for (int iIdx = 0;iIdx<ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
        	// Leaves externaLoader holding the last entry of the list; an empty list keeps
        	// whatever value it had before.
        	externaLoader = ExternalWindowController.selectedExtLoaders.get(iIdx);
        }

        // The field is cleared when no external loader is selected.
        if(ExternalWindowController.selectedExtLoaders.isEmpty()) {        	
        	externalLoader.setText(""); 	        	
        }else {
        	externalLoader.setText(externaLoader);    	
        	
        // The loader is pushed to configController only when the target is neither of the two
        // probe types checked, a device is connected and its ID is not the excluded one.
        if (!configController.isStlinkTarget() && !configController.isJlinkTarget()) {
        	if (configController.isConnected) {
        		if (configController.deviceStructure.deviceId!=0x485) {        	
        			configController.setExtLoaderOBL(externaLoader);
        		}
        	}
        }	
        }
	}
	
	/**
	 * Manage components that are enable or disable depending on the combination on HW and SW selected
	 */
	public void disableComponents() {
		// When connected, the RSSE row is disabled for three device IDs and enabled for the rest;
		// when disconnected it is enabled.
		if (configController.isConnected) {
			if( configController.deviceStructure.deviceId == 0x450 || configController.deviceStructure.deviceId == 0x480 || configController.deviceStructure.deviceId == 0x483) {
				RSSE.setDisable(true);
			}else {
				RSSE.setDisable(false);
			}
		}else {
		    RSSE.setDisable(false);    
		}
		
		 if (configController.isConnected) {

				// For this device the external loader field is emptied and disabled; other
				// connected devices get it enabled.
				if(configController.deviceStructure.deviceId==0x450) {
					externalLoader.setText("");
					externalLoader.setDisable(true);
				}else {
				  externalLoader.setDisable(false);
				}
			}else {
			    RSSE.setDisable(false);    
			}	
	}
	
	@FXML
	/**
	 * Event triggered when Browsing the available sfi file
	 */
	private void browseSfiFile(ActionEvent actionEvent) {
		// Picks an .sfi or .sfix file, starting in the last folder used, then records it in both
		// the combo and sfiFilesList.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open File to program");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SFI/SFIx files",
				"*.sfi","*.sfix"));
		if (MainWindowController.lastOpenFileSFI!=null && MainWindowController.lastOpenFileSFI.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFI);					
		}
		File file = fileChooser.showOpenDialog(browseSfiFile.getScene().getWindow());
		if (file != null) {
			// Sizes 0 to 10 append, so the list reaches 11 entries; at 11 the first entry is
			// removed before the append, keeping 11. A path already listed is only reselected.
			if (! selectSfiFile.getItems().contains(file.getAbsolutePath())) {
				if (selectSfiFile.getItems().size() <= 10) {
					sfiFilesList.add(file.getAbsolutePath());
					selectSfiFile.getItems().add(file.getAbsolutePath());						
				}else {
					sfiFilesList.remove(0);					 
					selectSfiFile.getItems().remove(0);
					sfiFilesList.add(file.getAbsolutePath());
					selectSfiFile.getItems().add(file.getAbsolutePath());	
				}
			}
			MainWindowController.lastOpenFileSFI = file.getParentFile();
			selectSfiFile.getSelectionModel().select(file.getAbsolutePath());
			filePathSFI = file.getAbsolutePath();
		}
		// Runs even when the dialog was cancelled; SFIParsedInfo then parses whatever is selected,
		// or shows its error when nothing is.
		SFIParsedInfo(actionEvent);
	}
	
	
	@FXML
	/**
	 * Event triggered when Browsing the available license binary file
	 */
	private void browseSfiLicenseFile(ActionEvent actionEvent) {
		// Same history rule as browseSfiFile, for .bin license files; no parsing follows.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open License File");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("License files",
				"*.bin"));
		if (MainWindowController.lastOpenFileSFIlicense!=null && MainWindowController.lastOpenFileSFIlicense.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileSFIlicense);					
		}
		File file = fileChooser.showOpenDialog(browseSfiLicenseFile.getScene().getWindow());
		if (file != null) {
			if (! sfiLicenseFile.getItems().contains(file.getAbsolutePath())) {
				if (sfiLicenseFile.getItems().size() <= 10) {
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());						
				}else {
					sfiLicenseFilesList.remove(0);					 
					sfiLicenseFile.getItems().remove(0);
					sfiLicenseFilesList.add(file.getAbsolutePath());
					sfiLicenseFile.getItems().add(file.getAbsolutePath());	
				}
			}
			MainWindowController.lastOpenFileSFIlicense = file.getParentFile();
			sfiLicenseFile.getSelectionModel().select(file.getAbsolutePath());
			filePathLicense = file.getAbsolutePath();
		}
	}
	
	@FXML
	/**
	 * Event triggered when Browsing the available mcsv file
	 */
	private void browseMcsvFile(ActionEvent actionEvent) {
		// Same history rule, for modules files kept in mcsvFilesList.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Modules File");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Modules files",
				"*.mcsv"));
		if (MainWindowController.lastOpenFileMcsv!=null && MainWindowController.lastOpenFileMcsv.exists()) {
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileMcsv);					
		}
		File file = fileChooser.showOpenDialog(browseMcsvFile.getScene().getWindow());
		if (file != null) {
			if (! selectMcsvFile.getItems().contains(file.getAbsolutePath())) {
				if (selectMcsvFile.getItems().size() <= 10) {
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());						
				}else {
					mcsvFilesList.remove(0);					 
					selectMcsvFile.getItems().remove(0);
					mcsvFilesList.add(file.getAbsolutePath());
					selectMcsvFile.getItems().add(file.getAbsolutePath());	
				}
			}
			MainWindowController.lastOpenFileMcsv = file.getParentFile();
			selectMcsvFile.getSelectionModel().select(file.getAbsolutePath());
			filePathMcsv = file.getAbsolutePath();
		}
	}
	
	
	@FXML
	/**
	 * Display the SFI Parsed data
	 */ 									
	private void SFIParsedInfo(ActionEvent actionEvent) {
		// A null selection becomes an empty string, so the check below shows the error and returns
		// before any native call.
		String sfiFile =(String)selectSfiFile.getSelectionModel().getSelectedItem();
			if (sfiFile == null) {
				sfiFile = "";
			}
			WString sfiFilepath = new WString(sfiFile);
			  if(sfiFile.isEmpty()) {
				  Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper sfi file", new ButtonType[0]);
		    	  message.initOwner(browseSfiFile.getScene().getWindow());
		    	  message.setHeaderText(null);
		    	  message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE); 
		          message.showAndWait();
				  return;
			  }
		
			  // The native parse runs on the FX thread, so the indeterminate bar set here is only
			  // drawn after the call returns.
			  mainController.setProgress(0);
			  mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
			  boolean status = prog.SFIParsedInfo(sfiFilepath);
			  if (status) {
				  // Both outcomes update the bar through runLater: 1 and 100% mark success, 2 and
				  // 0% failure, the same values the other handlers use.
				  Platform.runLater(new Runnable() {
					  @Override
					  public void run() {
						  mainController.setProgress(1);
						  mainController.percent.setText("100%");
					  }
				  });
			  }else {
				  Alert message = new Alert(Alert.AlertType.ERROR, "Could not parse the file!", new ButtonType[0]);     	  
				  Platform.runLater(new Runnable() {
					  @Override
					  public void run() {
						  mainController.setProgress(2);
						  mainController.percent.setText("0%");
						  message.showAndWait();
					  }
				  }); 
			  }  		
			  // Parsing panel
			  ParsedSFIData.clear();
			  // Segment info is read even when the parse reported failure; the table shows
			  // whatever the native call returns.
			  IProgrammer.sfiSegmentInformation[] segInfo = prog.getSfiSegmentInfo(sfiFilepath);
				String[] TypeSegment = new String[segInfo.length];
				
				for (int i=0 ; i<segInfo.length;i++)
				{
					// Each segment type is a one-letter code mapped to a label; unknown codes are
					// shown as read. The labels with an embedded line break wrap onto two lines in
					// the 40 px rows.
					String type = Programmer.byteArrayToString(segInfo[i].sfiType);
					switch(type) {
						case "F":
								TypeSegment[i] = "Firmware";
							break;
							case "C":
								TypeSegment[i] = "Option \n Bytes";
							break;
							case "P":
								TypeSegment[i] = "Pause";
							break;
							case "R":
								TypeSegment[i] = "Resume";
							break;
							case "K":
								TypeSegment[i] = "Key";
							break;
							case "E":
								TypeSegment[i] = "External \n Firmware";
							break;
							case "O":
								TypeSegment[i] = "OBKey";
							break;
							case "M":
								TypeSegment[i] = "Module SMI";
							break;
							default :
								TypeSegment[i] = type;
					}
				}
				
				for (int i=0 ; i<segInfo.length;i++){							
					// Index is 1-based. The address is 0x plus uppercase hex without padding, so
					// 134217728 becomes 0x8000000, and a negative int prints all eight digits, -1
					// as 0xFFFFFFFF.
					ParsedInfoModel SFIParsedData = new ParsedInfoModel( i+1,TypeSegment[i],segInfo[i].sfiSize,"0x"+ Integer.toHexString(segInfo[i].sfiAddress).toUpperCase());
					ParsedSFIData.addAll(SFIParsedData);
			        // setItems is repeated with the same list on each pass, which changes nothing
			        // after the first.
			        ParsedSFIInfo.setItems(ParsedSFIData);		    
				}
				// Each call adds another skin listener; the header is only collapsed when the skin
				// changes.
				ParsedSFIInfo.skinProperty().addListener(new ChangeListener<Skin<?>>()
				{
					@Override
					public void changed (ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue)
					{
						Pane header = (Pane) ParsedSFIInfo.lookup("TableHeaderRow");
						header.setMaxHeight(0);
						header.setMinHeight(0);
						header.setPrefHeight(0);			
						header.setVisible(false);
					}
				});
				
		        // disable row highlighting in the parsed SFI table
				ParsedSFIInfo.setSelectionModel(new TableNoSelection<ParsedInfoModel>(ParsedSFIInfo));
				
				//fit the table height to its rows
				ParsedSFIInfo.setFixedCellSize(40);
				// Max height is 40 px per row plus 20, so three segments give 140 px.
				ParsedSFIInfo.maxHeightProperty().bind(ParsedSFIInfo.fixedCellSizeProperty().multiply(Bindings.size(ParsedSFIInfo.getItems())).add(20));
				
				Index.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
				Type.setStyle("-fx-text-fill: #03234B;-fx-font-weight: bold; -fx-font-size: 12;-fx-alignment: CENTER;");
				Size.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
				Address.setStyle("-fx-text-fill: #03234B; -fx-font-size: 12;-fx-alignment: CENTER;");
	}
    
    /**
     * Checks, in order, the connection, the SFI file, the license file in license mode and the
     * RSSe file, stopping with an alert at the first failure; device-specific checks follow before
     * the programming task starts.
     */
    @FXML
    private void programSfi(ActionEvent actionEvent) {
        if (configController.isConnected) {       	
            String sfiFile = selectSfiFile.getSelectionModel().getSelectedItem();
            if (sfiFile == null || sfiFile.isEmpty()) {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper sfi file");
                    message.setHeaderText(null);
                    message.initOwner(startSfiProgramming.getScene().getWindow());
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                }
            WString sfiFilepath = new WString(sfiFile);
            String licenseFile = sfiLicenseFile.getSelectionModel().getSelectedItem();
            // A license file is only required when license mode is selected.
            if((licenseFile == null || licenseFile.isEmpty())&& sfiWithLicense.isSelected()) {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper License file");
                    message.initOwner(browseSfiLicenseFile.getScene().getWindow());
                    message.setHeaderText(null);
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                }
            WString licenseFilePath=null;
            // Every case except license mode with a selected file leaves licenseFilePath null,
            // including HSM mode with a file still selected.
            if(licenseFile != null && sfiWithLicense.isSelected()) {
             licenseFilePath = new WString(licenseFile);
            }
            else if (licenseFile == null && !sfiWithLicense.isSelected() || sfiWithHsm.isSelected())
            {
            	licenseFilePath=null;
            }
            // An RSSe file is required in every mode.
            if (selectRSSeFile.getValue() != null && !selectRSSeFile.getValue().isEmpty()) {
                WString rsseFilepath = new WString(selectRSSeFile.getValue());
         
                WString mcsvFilepath=null;
                // The modules file is passed only when its row is enabled and a file is selected;
                // otherwise it stays null.
                if(!MCSV_HBox.isDisabled())
                {
                    String mcsvFile = selectMcsvFile.getSelectionModel().getSelectedItem();
                    if(mcsvFile!=null) {
                        mcsvFilepath = new WString(mcsvFile);
                    }                 
                }
                int hsmSlot = hsmSlotID.getValue();
                int protocol = 0;
                
                // Interface is the index of the probe port selection, used by the check below.
                int Interface = configController.stlinkPort.getSelectionModel().getSelectedIndex();
                
	    		// For .sfi files on this device over interface index 0 or 1, a 32-bit value is
	    		// read from a fixed address and compared with one value; when they are equal,
	    		// programming is refused with an alert.
	    		if((sfiFile.endsWith(".sfi")||sfiFile.endsWith(".SFI"))&&(configController.deviceStructure.deviceId==0x484)&& configController.isStlinkTarget()&& ((Interface==0) || (Interface==1))){        			
	
	    			int sfspVersion = 0;	     
		            int sfspVersionRegister = 0x0BF960CC;		
		            PointerByReference dataSFSP = new PointerByReference(); 
			         
			        // Read DWORD
			        prog.ReadMemory(sfspVersionRegister, dataSFSP, 4);		            
		            // JNA returns a pointer to the four bytes read, and getInt(0) reads them in
		            // native byte order.
		            sfspVersion = dataSFSP.getValue().getInt(0);			        
		            if ( sfspVersion == 0x00010100)                                       
		            {
		                Alert message = new Alert(Alert.AlertType.ERROR, "[H5]: SFI is not yet supported via JTAG interface!\n Only Bootloader interfaces for current device configuration.");
		                message.setHeaderText(null);
		                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		                message.showAndWait();
		                return;
		            }
	    		}
	    		else if((sfiFile.endsWith(".sfix")||sfiFile.endsWith(".SFIX"))&&(configController.deviceStructure.deviceId==0x455)){        			
	    			// An .sfix file on this device ID is refused.
	    			Alert message = new Alert(Alert.AlertType.ERROR, "SFIx is not supported for STM32U535/STM32U545 products");
	                message.setHeaderText(null);
	                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
	                message.showAndWait();
	                return;        		
	    		}
            // The connection monitor is stopped before the native programming call and restarted
            // only in succeeded().
            mainController.setProgress(0);

            configController.stopConnectionMonitor();
            mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

            // Effectively final copies let the anonymous Task capture the paths.
            WString finalRsseFilepath = rsseFilepath;
            WString finalLicenseFilePath = licenseFilePath;
            WString finalMcsvFilepath = mcsvFilepath;
            final Task<Integer> sfiTask = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                	    // Runs on the worker thread; hsmSlot and protocol 0 were captured on the
                	    // FX thread before it started.
                	    int status = prog.programSfi(sfiFilepath, finalLicenseFilePath, finalRsseFilepath, hsmSlot, protocol,finalMcsvFilepath);
                        return status;
                }
                @Override
                protected void succeeded() {
                	// succeeded() runs on the FX thread, so its progress updates need no runLater;
                	// it runs only when call returns normally.
                	configController.startConnectionMonitor();
                    // A non-zero status marks failure.
                    if (getValue() != 0) {
                        mainController.setProgress(2);
                        mainController.percent.setText("0%");
                    } else {
                  	 mainController.setProgress(1);
                   	 mainController.percent.setText("100%");
                    }
                }
            };
             // The analytics request is sent before the thread starts, whatever the result turns
             // out to be.
             AnalyticsManager.sendGuiRequest("CubePRG_PF_SecureProgramming_SFI_SFIx", "true",false);
            final Thread sfiThread = new Thread(sfiTask, "Program SFI");
            // Daemon thread, so it does not keep the JVM alive at exit.
            sfiThread.setDaemon(true);
            sfiThread.start();

            } else {
                    Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper RSSe file");
                    message.setHeaderText(null);
                    message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                    message.showAndWait();
                    return;
                
            }
        } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "You should connect before trying SFI/SFIx operation");
                message.setHeaderText(null);
                message.initOwner(startSfiProgramming.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }
        
    }

    
	/**
	 * Stores the controller and hands it to rdpRegWithPwdController, which getInstance does not
	 * do.
	 */
	public void setConfigController(ConfigController controller) {
        configController = controller;
	    rdpRegWithPwdController.setConfigController(configController);

    }

	/**
	 * Also passes the main controller on to rdpRegWithPwdController.
	 */
	public void setMainWindowController(MainWindowController mainController) {
        this.mainController = mainController;
	    rdpRegWithPwdController.setMainController(mainController);
	}
	
    /**
     * Asks where to save the chip certificate; cancelling returns before any native call.
     */
    @FXML
    private void getCertificate(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Certificate files (*.bin)", "*.bin"); // Filter to be applied in the viewer
        fileChooser.getExtensionFilters().add(extFilter);
        // Set the initial file directory
        if (mainController.lastOpenFileDir != null && mainController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
        }
        File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
        if (file == null) {
        	return;
        }
        
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        
        // The native call runs on the FX thread, blocking the UI until it returns; 0 means
        // success.
        int status = prog.getChipCertificate(new WString(file.getAbsolutePath()));
        if(status == 0) {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(1);
              	 	mainController.percent.setText("100%");
        		}
		      });
        }
        else {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(2);
	            	mainController.percent.setText("0%");
        		}
		      });
        }
        // The folder is remembered even when the call failed.
        mainController.lastOpenFileDir = file.getParentFile();
    }
    
    @FXML
    private void GetLicense(ActionEvent actionEvent) {
        // Same flow as getCertificate, for the HSM license of the selected slot; the dialog owner
        // is the certificate button's window.
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("License files (*.bin)", "*.bin"); // Filter to be applied in the viewer
        fileChooser.getExtensionFilters().add(extFilter);
        // Set the initial file directory
        if (mainController.lastOpenFileDir != null && mainController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(mainController.lastOpenFileDir);
        }
        File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());
        if (file == null) {
        	return;
        }
        
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        
        // The slot comes from the SFI tab's spinner.
        int status = prog.getHSMLicense(hsmSlotID.getValue(),new WString(file.getAbsolutePath()));
        
        if(status == 0) {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(1);
            	 	mainController.percent.setText("100%");
        		}
      });
        }
        else {
        	Platform.runLater(new Runnable(){
        		public void run() {
        			mainController.setProgress(2);
              	mainController.percent.setText("0%");
              }
        });
        }
        mainController.lastOpenFileDir = file.getParentFile();
    }

    @FXML
    private void getProductID(ActionEvent actionEvent) {
    	
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        
        // -1 and -5 are the failure codes handled here; any other value is decoded as text.
        long getProductID = prog.getProductID();        
        if (getProductID==-1 || getProductID==-5) {
            ProductId.setText("-");
            mainController.setProgress(2);
            mainController.percent.setText("0%");
        } else {
        	// Hex digits are taken in pairs as character codes and the result is reversed:
        	// 0x44434241 gives 44434241, then DCBA, then ABCD. The hex string must have an even
        	// number of digits, since with an odd count the last substring runs past the end.
        	final String temp = Long.toHexString(getProductID);
            final StringBuilder output = new StringBuilder();
            for (int i = 0; i < temp.length(); i += 2) {
                String str = temp.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            final StringBuilder sb = new StringBuilder(output);
            sb.reverse();
            ProductId.setText("" + String.valueOf(sb));
            Platform.runLater(new Runnable(){
				public void run() {
					mainController.setProgress(1);
		        	mainController.percent.setText("100%");
				}
			});
        }
    }
    
    /**
     * sspHsmInfo's items are sspHsmData once initializeSSPinterface has run, so both calls then
     * empty the same list.
     */
    private void clearSSP() {
        sspHsmData.clear();
        sspHsmInfo.getItems().clear();
    }
    
    /**
     * Same shared-list situation for hsmInfo and hsmData after initializeSFIinterface.
     */
    private  void clearHSM() {
        hsmData.clear();
        hsmInfo.getItems().clear();
    }
    
    @FXML
    private void refreshHSM(ActionEvent actionEvent) {
        // The table is emptied first, so any failure below leaves it empty.
        clearHSM();

        String fwID = "", maxCounter = "", hsmState = "", Version = "", Type = "";
        // A null firmware ID skips all the other queries; after that each query stops at its own
        // failure with its own alert.
        String FirmwareId = prog.getHsmFirmwareID(hsmSlotID.getValue());
        if (FirmwareId != null) {
            fwID = FirmwareId;

            int Counter = prog.getHsmCounter(hsmSlotID.getValue());
            // A counter of 0 is treated as failure.
            if (Counter != 0) {
                maxCounter = Integer.toString(Counter);
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get Counter!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            String State = prog.getHsmState(hsmSlotID.getValue());
            if (State != "") {
                hsmState = State;
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get State!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            String HSMVersion = prog.getHsmVersion(hsmSlotID.getValue());
            if (HSMVersion != "") {
                Version = HSMVersion;
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Version!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            String HSMType = prog.getHsmType(hsmSlotID.getValue());
            if (HSMType != "") {
                Type = HSMType;
            } else {
                Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Type!");
                message.setHeaderText(null);
                message.initOwner(hsmGetInfo.getScene().getWindow());
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            }

            hsmData.clear();
            // Rows are rebuilt only after all five values were read.
            hsmData.addAll(
                    new HsmModel("Firmware ID:", fwID),
                    new HsmModel("Max counter:", maxCounter),
                    new HsmModel("HSM Status:", hsmState),
                    new HsmModel("Version:", Version),
                    new HsmModel("Type:", Type)
            );

        } else {
            Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM info!");
            message.setHeaderText(null);
            message.initOwner(hsmGetInfo.getScene().getWindow());
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
        }
        
    }
    
    @FXML
    private void DebugAuth(){
        // These fixed strings are sent when the matching combo is empty; they are not file paths.
        String pwd="aaaaaaa",key="bbbbbbb",certif="cccccc",per="ddddd";
        
        if(DAPwdFile.getItems().size()!=0){
            pwd= DAPwdFile.getSelectionModel().getSelectedItem();
        }
        if(DAKeyFile.getItems().size()!=0){
            key= DAKeyFile.getSelectionModel().getSelectedItem();
        }
        if(DACertFile.getItems().size()!=0){
            certif= DACertFile.getSelectionModel().getSelectedItem();
        }
        int i=0;
        String str="";
        // One character per row for rows 0 to 7, 1 when selected: rows 0 and 7 selected give
        // 10000001. permissionData needs at least eight rows here.
        if(!permissionData.isEmpty())
        {
            int count=0;
            for (i=0;i<8;i++)
            {
                permissions p;
                p= (permissions)permissionData.get(i);

                boolean b;
                b=p.select.isSelected();
                if(b){
                    str=str+"1";
                    count=i;
                    }
                else{
                    str=str+"0";    
                }
            }
            per=str;
        }
        // Each value is written at offset 0 of a buffer returned by the native side, and the
        // discovery value is set to 11; DebugAuth itself is not called here.
        Pointer pwdPtr = prog.getPwdPointer();
        pwdPtr.setString(0, pwd);
        Pointer keyPtr = prog.getKeyPointer();
        keyPtr.setString(0, key);
        Pointer certPtr = prog.getCertPointer();
        certPtr.setString(0, certif);
        Pointer perPtr = prog.getPerPointer();
        perPtr.setString(0, per);
        Pointer discoveryPtr = prog.getDiscoveryPointer();
        discoveryPtr.setInt(0, 11);
        
        
    }






    @FXML

    public void Discovery() throws InterruptedException {
        // The confirmation comes first; only Cancel aborts, and closing the dialog any other way
        // carries on.
        String warning = "Please make sure that you have already connected H5 board with product state: \"provisioned\", \"closed\" or \"TZ closed\". \nOtherwise CubeProgrammer could crash ! \nTo recover you can perform a \"Power off/on\" operation and try again.  " ;

        Alert alert  =new Alert(Alert.AlertType.CONFIRMATION,warning);
        alert.setHeaderText(null);

        alert.initOwner(LockRDP1.getScene().getWindow());
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        //show the message and wait
        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.CANCEL)
        {
            //user has cancelled by pressing "cancel" button.
            return;
        }
        // Discovery requires a disconnected target.
        if(configController.isConnected)
        {
            Alert message = new Alert(Alert.AlertType.ERROR, "please disconnect and retry to discover !");
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        }else {

            // The bar is reset here and set to complete once the thread below has finished.
            mainController.progressBar.setStyle("-fx-accent: white");
            mainController.progressBar.setProgress(0);
            mainController.percent.setText("0%");
            BD.setDisable(true);
            AtomicInteger counter = new AtomicInteger();
            counter.set(1);
            // Resets the panes and permission rows before discovery.
            initializeDebugAuth();




            // The auth thread runs DebugAuth in discovery mode. The loop below spins on the FX
            // thread until it ends, so the UI is frozen meanwhile and any alert the thread posts
            // through runLater only appears afterwards.
            auth t = new auth();
            t.start();

            while(t.isAlive()){
                //waiting for thread to finish
            }



            // The pointers are fetched once and captured by the button handlers bound below, which
            // write into them when clicked.
            Pointer pwdPtr = prog.getPwdPointer();
            Pointer keyPtr = prog.getKeyPointer();
            Pointer certPtr = prog.getCertPointer();
            Pointer perPtr = prog.getPerPointer();
            Pointer countPtr = prog.getCountPointer();
            Pointer discoveryPtr = prog.getDiscoveryPointer();


            // ProgressBar treats values above 1 as complete, so 100 shows a full bar.
            mainController.progressBar.setProgress(100);
            mainController.progressBar.setStyle("-fx-accent: #BACB16");
            mainController.percent.setText("100%");

            int counting = 0;

            discoveryPtr.getInt(0);
            // The value at offset 0 of discoveryPtr selects the layout: 1 shows the V3/H3 panes, 2 shows
            // V1/H1 and V2/H2. Any other value leaves the panes as they were and binds no handler.
            if ( discoveryPtr.getInt(0) == 1) {

                e1.setManaged(true);
                e1.setVisible(true);
                s3b.setManaged(true);
                s3b.setVisible(true);
                permissionData.clear();

                // Eight fixed permission rows; their order is the character order of the bit
                // strings built later.
                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression")
                );

                check.setItems(permissionData);
                // get(1) needs at least two rows; eight are added just above.
                permissions p = (permissions) permissionData.get(1);
                check.setFixedCellSize(40);

                check.setMinWidth(400);

                V1.setVisible(false);
                V1.setManaged(false);
                H1.setVisible(false);
                H1.setManaged(false);
                V2.setVisible(false);
                V2.setManaged(false);
                H2.setVisible(false);
                H2.setManaged(false);
                V3.setVisible(true);
                V3.setManaged(true);
                H3.setVisible(true);
                H3.setManaged(true);
                V4.setVisible(false);
                // V4 and H4 stay managed while hidden, so they keep their layout space.
                V4.setManaged(true);
                H4.setVisible(false);
                H4.setManaged(true);
            }
            if ( discoveryPtr.getInt(0) == 2) {

                e1.setManaged(true);
                e1.setVisible(true);
                s2.setManaged(true);
                s2.setVisible(true);
                s3.setManaged(true);
                s3.setVisible(true);
                permissionData.clear();

                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression")
                );

                check.setItems(permissionData);
                permissions p = (permissions) permissionData.get(1);
                check.setFixedCellSize(40);

                check.setMinWidth(400);

                V1.setVisible(true);
                V1.setManaged(true);
                H1.setVisible(true);
                H1.setManaged(true);
                V2.setVisible(true);
                V2.setManaged(true);
                H2.setVisible(true);
                H2.setManaged(true);
                V3.setVisible(false);
                V3.setManaged(false);
                H3.setVisible(false);
                H3.setManaged(false);
                // V4 and H4 keep whatever managed state they had before.
                V4.setVisible(false);

                H4.setVisible(false);


            }
            if ( discoveryPtr.getInt(0) == 2) {


                // The handler keeps counter and the native pointers, so it reads them when clicked, not
                // now.
                BS.setOnAction(event -> continueDiscovery(counter, keyPtr, certPtr, perPtr, countPtr, discoveryPtr, event));
            }

            if ( discoveryPtr.getInt(0) == 1) {

                // The value 1 is written back before BP is bound; openDebugWithPassword writes 1
                // again and then 11.
                discoveryPtr.setInt(0, 1);

                // Holders with fixed default strings; openDebugWithPassword replaces them with the
                // selected files before writing the native buffers.
                AtomicReference<String> pwd = new AtomicReference<>("aaaaaaa");
                AtomicReference<String> key = new AtomicReference<>("bbbbbbb");
                AtomicReference<String> certif = new AtomicReference<>("cccccc");
                AtomicReference<String> per = new AtomicReference<>("ddddd");

                counter.get();



                BP.setOnAction(event -> openDebugWithPassword(counter, pwd, key, certif, per, pwdPtr, keyPtr, certPtr, perPtr, discoveryPtr, event));

            }
        }

    }

    /**
     * Calls DebugAuth with the fixed default strings and mode 3; modes 1 and 2 are used by the
     * authentication and discovery calls elsewhere in this class.
     */
    @FXML
    void Lock() {
        AtomicReference<String> pwd= new AtomicReference<String>("aaaaaaa");
        AtomicReference<String> key= new AtomicReference<String>("bbbbbbb");
        AtomicReference<String> certif= new AtomicReference<String>("cccccc");
        AtomicReference<String> per= new AtomicReference<String>("ddddd");

        WString pwdWString = new WString(pwd.get());
        WString keyWString = new WString(key.get());
        WString certifWString = new WString(certif.get());
        WString perWString = new WString(per.get());



        prog.DebugAuth(pwdWString,keyWString,certifWString,perWString, 3);



    }

    @FXML
    void LockConfirm(){


        // OK triggers Lock; Cancel or closing the dialog does nothing.
        Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION,"Do you want to close debug ?");
        alert1.setHeaderText(null);


        //Configuring the Alert Box
        alert1.initOwner(UnlockRDP1.getScene().getWindow());
        ((Button)alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
        ((Button)alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Unlock RDP1");
        //show the message of the dialog
        Optional<ButtonType> result1 = alert1.showAndWait();


        if (result1.isPresent() && result1.get() == ButtonType.CANCEL)
        {
            //user has cancelled by pressing "cancel" button.
            return;
        }//if cancel has been pressed

        else if(result1.isPresent() && result1.get() == ButtonType.OK)
        {

            Lock();

        }//if OK has been pressed


    }

    @FXML
    void otpStartProvisionning() {

        // The whole body is posted to the FX thread, so the native call still blocks the UI while
        // it runs.
        Platform.runLater(() -> {

            long otp_start_address = 0;
            try {
                // Long.decode accepts decimal, 0x, 0X or # hex and leading-zero octal: 0x100 gives
                // 256 and 010 gives 8. Any parse error shows one alert and stops.
                otp_start_address = Long.decode(otpAddress.getText().trim());
            } catch (Exception e) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address.");
                message.setHeaderText(null);
                message.initOwner(otpBrowseFolderButton.getScene().getWindow());
                message.showAndWait();
                return;
            }

            // folderPathOTP is set by updateOtpPath; only a path ending in .c, in any letter case,
            // is accepted.
            if (folderPathOTP.isEmpty() || !folderPathOTP.toLowerCase().endsWith(".c")) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid file path, only *.c is accepted.");
                message.setHeaderText(null);
                message.initOwner(otpBrowseFolderButton.getScene().getWindow());
                message.showAndWait();
                return;
            }

            WString folderPathOTPWString = new WString(folderPathOTP);
            // The button is disabled only for the duration of the synchronous native call.
            otpStartProvisionningButton.setDisable(true);
            prog.OtpProvisionnigLock(folderPathOTPWString, otp_start_address, otpLockCheckbox.isSelected());
            otpStartProvisionningButton.setDisable(false);

        });

    }


    @FXML
    void passwordProv() {
        // folderPathPWD is null until BrowseFolder sets it.
        if (folderPathPWD == null) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper folder");
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            return;
        }
        WString folder = new WString(folderPathPWD);
        WString password;
        // Reads whichever of the masked and plain fields Display currently manages.
        if (PasswordProv.isManaged()) {
            password = new WString(PasswordProv.getText());
        } else {
            password = new WString(disp.getText());
        }
        // The length rule counts UTF-8 bytes: abc is 3 and rejected, while a four-character string
        // with one accented letter is 5 and accepted.
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(password.toString());


        int capacity = byteBuffer.remaining();

        System.out.println("Password Size in Bytes: " + byteBuffer.remaining());

        if (capacity < 4 || capacity > 16) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Password Size must be between 4 and 16 Bytes");
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        } else {



            // When provisioning returns true and the device ID is not the excluded one, an option
            // byte command is written afterwards.
            boolean status = prog.ProvisioningOTP(password, folder);
            if (status == true && configController.deviceStructure.deviceId !=0x486){
                prog.WriteOptionBytes("-ob lockbl=0x1");
            }


        }

    }


    @FXML
    void Display() {
        // Swaps the masked and plain fields and copies the text across, so both hold the same
        // value; managed is toggled with visible so only one takes layout space.
        if (PasswordProv.isManaged()) {
            disp.setText(PasswordProv.getText());


            PasswordProv.setVisible(false);
            PasswordProv.setManaged(false);
            disp.setVisible(true);
            disp.setManaged(true);
        } else {
            PasswordProv.setText(disp.getText());
            PasswordProv.setVisible(true);
            PasswordProv.setManaged(true);
            disp.setVisible(false);
            disp.setManaged(false);
        }


    }


    @FXML
    void BrowseFolder()  {
        DirectoryChooser Chooser = new DirectoryChooser();
        Chooser.setTitle("Open chosen directory");

        File file = Chooser.showDialog(BrowsePassword.getScene().getWindow());

        if (file != null) {

            // Same eleven-entry history rule as the file browsers, for folders kept in
            // PwdDirectoryList.
            if (!HashPath.getItems().contains(file.getAbsolutePath())) {
                if (HashPath.getItems().size() <= 10) {
                    PwdDirectoryList.add(file.getAbsolutePath());
                    HashPath.getItems().add(file.getAbsolutePath());
                } else {
                    PwdDirectoryList.remove(0);
                    HashPath.getItems().remove(0);
                    PwdDirectoryList.add(file.getAbsolutePath());
                    HashPath.getItems().add(file.getAbsolutePath());
                }
            }

            // The parent of the chosen folder is remembered, not the folder itself.
            MainWindowController.lastOpenDirectoryPwd = file.getParentFile();

            HashPath.getSelectionModel().select(file.getAbsolutePath());

            folderPathPWD = file.getAbsolutePath();


        }
    }

    @FXML
    void otpBrowseFolder()  {

        // Picks a .c file into the OTP history. folderPathOTP is not set here: selecting the item
        // fires the combo's action, which updates it only where initializeProvisionningInterface
        // installed updateOtpPath.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose .c File");

        //a single filter to display only .c files
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("C files", "*.c"));

        File file = fileChooser.showOpenDialog(otpBrowseFolderButton.getScene().getWindow());

        if (file != null) {
            if (!otpPathCombobox.getItems().contains(file.getAbsolutePath())) {
                if (otpPathCombobox.getItems().size() <= 10) {
                    otpDirectoryList.add(file.getAbsolutePath());
                    otpPathCombobox.getItems().add(file.getAbsolutePath());
                } else {
                    otpDirectoryList.remove(0);
                    otpPathCombobox.getItems().remove(0);
                    otpDirectoryList.add(file.getAbsolutePath());
                    otpPathCombobox.getItems().add(file.getAbsolutePath());
                }
            }
            MainWindowController.lastOpenDirectoryOTP = file.getParentFile();
            otpPathCombobox.getSelectionModel().select(file.getAbsolutePath());
        }



    }
    public Button getBP() {
        return BP;
    }

	/**
	 * Runs discovery: with the target disconnected it restores the key, certificate and password
	 * histories, calls DebugAuth in mode 2, reads permissions, device ID, SoC ID words, life cycle
	 * and crypto scheme from native pointers, and sets up the certificate or password flow to
	 * match.
	 */
	@FXML
	public void Disco() throws InterruptedException {

		if (configController.isConnected) {
			Alert message = new Alert(Alert.AlertType.ERROR, "please disconnect and retry to discover !");
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
		} else {
			// retry is 1 after discovery; the bound handlers clear it after a run, so a second
			// attempt needs a new discovery.
			AtomicInteger retry = new AtomicInteger();
		
			retry.set(1);
			initializeDebugAuth();	
		
	  
			  if(!DAKEYFilesList.isEmpty()){

		        	for (int i=0;i<DAKEYFilesList.size();i++) {
		        		
		        		// Unlike the SFI init, entries already in the combo are skipped, so
		        		// repeated discoveries do not duplicate them.
		        		if(!DAKeyFile.getItems().contains(DAKEYFilesList.get(i))) {
			        		DAKeyFile.getItems().add(DAKEYFilesList.get(i));
		        		}
			        	
		        	}
		        	if(DAKeyFile.getItems().contains(filePathDAKey)) {
		    		DAKeyFile.getSelectionModel().select(filePathDAKey);
		        	}else {
		        		DAKeyFile.getSelectionModel().select(DAKeyFile.getItems().size()-1);
		        	}
		        }
		        // A new editor listener is added each time Disco runs; each one stores the
		        // selected item.
		        DAKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
		            @Override
		            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		                
		            	filePathDAKey = DAKeyFile.getSelectionModel().getSelectedItem();
		            }
		        });
		        
		        if(!DACertFilesList.isEmpty()){
		        	
		        	for (int i=0;i<DACertFilesList.size();i++) {
		        		
		        		if(!DACertFile.getItems().contains(DACertFilesList.get(i))) {
		        			DACertFile.getItems().add(DACertFilesList.get(i));
		        		}
			        	
		        	}
		        	
		    		
		        	 if(DACertFile.getItems().contains(filePathDACert)) {
				    			DACertFile.getSelectionModel().select(filePathDACert);
				        	}else {
				        		DACertFile.getSelectionModel().select(DACertFile.getItems().size()-1);
				        	}
		        }
		        DACertFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
		            @Override
		            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		                
		            	filePathDACert = DACertFile.getSelectionModel().getSelectedItem();
		            }
		        });
		        if(!DAPwdFilesList.isEmpty()){
		        	
		        	for (int i=0;i<DAPwdFilesList.size();i++) {
		        		
		        		if(!DAPwdFile.getItems().contains(DAPwdFilesList.get(i))) {
		        			DAPwdFile.getItems().add(DAPwdFilesList.get(i));
		        		}
		        		
			        	
		        	}
			        	
		        	
		    		if(DAPwdFile.getItems().contains(filePathDAPwd)) {
		    			DAPwdFile.getSelectionModel().select(filePathDAPwd);
		        	}else {
		        		DAPwdFile.getSelectionModel().select(DAPwdFile.getItems().size()-1);
		        	}
		        }
		        DAPwdFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
		            @Override
		            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		            	
		            	filePathDAPwd = DAPwdFile.getSelectionModel().getSelectedItem();
		            }
		        });
			// Fixed default strings for the discovery call; they are not paths.
			AtomicReference<String> pwd =new  AtomicReference<>();
			pwd.set("aaaaaaa");
			
			AtomicReference<String> key =new  AtomicReference<>();
			key.set("bbbbbbb");
			AtomicReference<String>  certif =new  AtomicReference<>();
			certif.set("cccccc");
			AtomicReference<String> per =new  AtomicReference<>();
			per.set("ddddd");
			WString pwdStr =new WString(pwd.get());
			WString keyStr =new WString(key.get());
			WString certStr =new WString(certif.get());
			WString perStr =new WString(per.get());
			// Mode 2 is the discovery call; its results are read from the pointers below.
			prog.DebugAuth(pwdStr,keyStr,certStr,perStr,2);
					
			Pointer Permissions =prog.getPermission();
			Pointer PNumber =prog.getPermissionsNumber();
				
			// Without a permission array nothing else is read and the view stays as
			// initializeDebugAuth left it.
			if (Permissions == null){
				System.out.print("\n No permissions received ! \n ");
				return;
			}
			 // JNA reads pointers from offset 0 until a null one; PNumber sets how many are
			 // printed.
			 String[] PermissionArray = Permissions.getStringArray(0);
			// This loop only prints the permissions; the table rows are built in the branches
			// further down.
			for(int index = 0; index < PNumber.getInt(0); index++) {
				System.out.print("\n" + PermissionArray[index] + "\n");
			}	
			Pointer  PDevice = prog.getDevicePointer();
			Pointer  Pcycle = prog.getcyclePointer();
			Pointer  Pcrypto = prog.getCryptoPointer();
			Pointer PSoc = prog.getSoc1();
			// Device ID 0 resets the discovery table here and is reported as a communication
			// failure further down.
			int device= PDevice.getInt(0);
			if (device == 0) {
				discoveryParams.clear();
				discoveryParams.addAll(new parsed("Locking Mechanism","--"),
						new parsed("Soc ID","--"),
						new parsed("Life Cycle","--"),
						new parsed("Device ID","--")
						);
				DiscoveryTab.setItems(discoveryParams);
				DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));
				DiscoveryTab.setFixedCellSize(45);
			}
			// BP's label depends on the device ID; in Disco its action is bound only in the
			// password branch below.
			if (device == 0x486) {
				
				BP.setText("Open Debug");
			
				
			}else {
				
				BP.setText("Full Regression");
			
				
			}
				
			// Each SoC ID word is padded to eight hex digits
			int Soc1 = PSoc.getInt(0);
         	// The switch pads the hex digits with zeros to eight: 0x1A2B gives 1a2b, four digits,
         	// so four zeros are added and the word shows as 0x00001A2B. Zero becomes 0x00000000,
         	// and a negative value already has eight digits.
         	String val =Integer.toHexString(Soc1) ;
            String rep="";
			int co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                    break;
			 }
			
			// Words 1 to 3 end with a space and word 4 does not, so the four join into one
			// space-separated value.
			String S1 = new String ("0x"+rep+Integer.toHexString(Soc1).toUpperCase()+" "); 
			// The same padding repeats for the second, third and fourth SoC words.
			PSoc = prog.getSoc2();
			int Soc2 = PSoc.getInt(0);
			val =Integer.toHexString(Soc2) ;
            rep="";
			co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                     break;
			 }
			String S2 = new String ("0x"+rep+Integer.toHexString(Soc2).toUpperCase()+" "); 
			PSoc = prog.getSoc3();
			int Soc3 = PSoc.getInt(0);
			val =Integer.toHexString(Soc3) ;
            rep="";
			co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                     break;
			 }
			String S3 = new String ("0x"+rep+Integer.toHexString(Soc3).toUpperCase()+" " ); 
			PSoc = prog.getSoc4();
			int Soc4 = PSoc.getInt(0);
			val =Integer.toHexString(Soc4) ;
            rep="";
			co =val.length() ;
			 switch (co ) {
			 case 1: rep="0000000";
              break;
			 case 2: rep="000000";
	           break;
			 case 3: rep="00000";
	           break;
			 case 4: rep="0000";
	           break;
			 case 5: rep="000";
	           break;
			 case 6: rep="00";
	           break;
			 case 7: rep="0";
	           break;
			 default : rep="";
                     break;
			 }
			String S4 = new String ("0x"+rep+Integer.toHexString(Soc4).toUpperCase() ); 
			if( S4.length() ==1 )rep="0000000";
			
			// A missing life cycle pointer or device ID 0 aborts with an alert and a reset.
			if (Pcycle == null || device ==0){
				Alert message = new Alert(Alert.AlertType.ERROR, "Failed to communicate with target !");
				message.setHeaderText(null);
				message.initOwner(LockRDP1.getScene().getWindow());
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				message.showAndWait();
				initializeDebugAuth();
				return;
			}else {
				
				// getString(0) reads a NUL-terminated string from the native buffer.
				String cycle= Pcycle.getString(0);
				String crypto = Pcrypto.getString(0);
				
				// crp is the label shown in the table: Certificate or Password for the two known
				// schemes, otherwise the raw crypto string.
				String crp=crypto;
				String k=crypto;
				final String Crypto_Key="Ecdsa-P256 SHA256";
				final String Crypto_Password="ST Password";
				final String Cycle_Open="ST_LIFECYCLE_OPEN";
				
				Pointer pwdPointer = prog.getPwdPointer();
				Pointer keyPointer = prog.getKeyPointer();
				Pointer certPointer = prog.getCertPointer();
				Pointer perPointer = prog.getPerPointer();
				Pointer countPointer = prog.getCountPointer();
				
				// The device ID is shown as 0x plus uppercase hex without padding.
				String s = "0x"+Integer.toHexString(device).toUpperCase();
		

				discoveryParams.clear();
				if(crypto.equals(Crypto_Key)){
					crp="Certificate";
				}
				if(crypto.equals(Crypto_Password)){
					crp="Password";
				}
				discoveryParams.clear();
				discoveryParams.addAll(new parsed("Locking Mechanism",crp),
						new parsed("Soc ID",S1+S2+S3+S4),
						new parsed("Life Cycle",cycle),
						new parsed("Device ID",s)
						);
			
			   
				DiscoveryTab.setItems(discoveryParams);
	
				DiscoveryTab.setSelectionModel(new TableNoSelection<>(DiscoveryTab));
				DiscoveryTab.setFixedCellSize(45);
							
				
				// The following depends on what the target supports: certificate or password
			
				 if(crypto.equals(Crypto_Key)) {
					 e1.setManaged(true);
						e1.setVisible(true);
					s2.setManaged(true);
					s2.setVisible(true);
					s3.setManaged(true);
					s3.setVisible(true);
					 permissionData.clear();
					 		
					 // In the certificate flow the permission rows come from the native array, so
					 // their number follows PNumber rather than being eight.
					 for (int Pcounter = 0; Pcounter < PNumber.getInt(0); Pcounter++) {
							System.out.print("\n" + PermissionArray[Pcounter] + "\n");
							permissionData.add(new permissions(PermissionArray[Pcounter]));
						}
					
					 // Except for this device, all rows join the shared group and become mutually
					 // exclusive; for it, any number of rows can be selected.
					 if(!s.equals("0x485")) {
						 for(int ind=0;ind<PNumber.getInt(0);ind++) {

							System.out.print("\n"+PNumber.getInt(0)+"\n");
							 if(permissionData.isEmpty()==true) {
									System.out.print("\n DA permissions are empty \n");
								}
								else {
									permissionData.get(ind).select.setToggleGroup(group);
								}
							 
						 }
					 }
					 
		
					check.setItems(permissionData);
					// get(1) needs at least two permissions from the target.
					permissions p=permissionData.get(1);
					check.setFixedCellSize(40);
					check.setMinWidth(400);
					
					V1.setVisible(true);
					V1.setManaged(true);
					H1.setVisible(true);
					H1.setManaged(true);



					V2.setVisible(true);
					V2.setManaged(true);
					H2.setVisible(true);
					H2.setManaged(true);
					V3.setVisible(false);
					V3.setManaged(false);
					H3.setVisible(false);
					H3.setManaged(false);

					V4.setVisible(false);
				
					H4.setVisible(false);
					// BS goes to continueDebugAuth with the shared retry counter and the pointers
					// fetched above.
					BS.setOnAction( (event)-> continueDebugAuth(retry, cycle, Cycle_Open, pwd, key, certif, PNumber, per,
							keyPointer, certPointer, perPointer, countPointer, event));
				}
				 
				 if(crypto.equals(Crypto_Password)) {
      
				 e1.setManaged(true);
				 e1.setVisible(true);
				 s3b.setManaged(true);
				 s3b.setVisible(true);
					
					 permissionData.clear();
					 // The password flow always uses these eight fixed rows, matching the
					 // eight-character bit string built later.
					 permissionData.addAll( 
								new permissions("Non-Secure Intrusive Debug (Level1)"),
								new permissions("Non-Secure Intrusive Debug (Level2)"),
								new permissions("Non-Secure Intrusive Debug (Level3)"),
								new permissions("Secure Intrusive Debug (Level1)"),
								new permissions("Secure Intrusive Debug (Level2)"),
								new permissions("Secure Intrusive Debug (Level3)"),
								new permissions("Partial Regression"),
								new permissions("Full Regression")); 
					check.setItems(permissionData);
					permissions p=permissionData.get(1);
					check.setFixedCellSize(40);
					check.setMinWidth(400);
					
					V1.setVisible(false);
					V1.setManaged(false);
					H1.setVisible(false);
					H1.setManaged(false);



					V2.setVisible(false);
					V2.setManaged(false);
					H2.setVisible(false);
					H2.setManaged(false);
					V3.setVisible(true);
					V3.setManaged(true);
					H3.setVisible(true);
					H3.setManaged(true);

					V4.setVisible(false);
					V4.setManaged(true);
					H4.setVisible(false);
					H4.setManaged(true);
				 
					// BP goes to runDebugAuthentication with the same retry counter and pointers.
					BP.setOnAction( (event)-> runDebugAuthentication(retry, cycle, Cycle_Open, pwd, key, certif, p, per,
							pwdPointer, keyPointer, certPointer, perPointer, event));
				 
				 
				 }

			}

		}

	}

	// ----------------------------------------------------------------------------------
    // Continue With Selected Options
    // ----------------------------------------------------------------------------------
    
	
	@FXML
    private void Continue() {
		// Both key and certificate must be selected; then the step markers advance and the V4/H4
		// panes appear.
		if((DAKeyFile.getSelectionModel().getSelectedItem()==null) || (DACertFile.getSelectionModel().getSelectedItem()==null) ) 
		{
			Alert message = new Alert(Alert.AlertType.ERROR, "please enter the correct file paths");
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
		}else {
        BC.setDisable(true);
        s1.setVisible(true);
        s1.setManaged(true);
        e1.setVisible(false);
        e1.setManaged(false);
        s2.setVisible(false);
        s2.setManaged(false);
        e2.setVisible(true);
        e2.setManaged(true);
        s3.setVisible(true);
        s3.setManaged(true);
        e3.setVisible(false);
        e3.setManaged(false);
        V4.setVisible(true);
        V4.setManaged(true);
        H4.setVisible(true);
        H4.setManaged(true);

		}
    }

    
    // ----------------------------------------------------------------------------------
    // DA Password
	// ----------------------------------------------------------------------------------
    @FXML
    void PwdBrowse(ActionEvent event) {
    	
    	// Resets the bar before choosing a .bin password file.
    	this.mainController.progressBar.setProgress(0.0);
        this.mainController.progressBar.setStyle("-fx-accent: #BACB16");
        this.mainController.percent.setText("0%");
    	FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Password File");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Password files", "*.bin"));
        if (MainWindowController.lastOpenFileDAPwd != null && MainWindowController.lastOpenFileDAPwd.exists()){
			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDAPwd);
		}
        File file = fileChooser.showOpenDialog(DApwdbrowse.getScene().getWindow());
        if (file != null) {
	        	// The file is stored and the step markers advance only when a file was chosen.
	        	setDAPwdFile(file);
			s1.setVisible(false);
	        s1.setManaged(false);
	        e1.setVisible(true);
	        e1.setManaged(true);
	        s3b.setVisible(true);
	        s3b.setManaged(true);
	        e3b.setVisible(false);
	        e3b.setManaged(false);
		}
    }
    
    /**
     * Public entry that adds a password file to the combo and DAPwdFilesList with the eleven-entry
     * rule, selects it and remembers its folder.
     */
    public void setDAPwdFile(File file) {
    	
    	if(!DAPwdFile.getItems().contains(file.getAbsolutePath())) {
			if(DAPwdFile.getItems().size() <=10){
				DAPwdFilesList.add(file.getAbsolutePath());
				DAPwdFile.getItems().add(file.getAbsolutePath());
				
			}
			else {
				DAPwdFilesList.remove(0);
				DAPwdFile.getItems().remove(0);
				DAPwdFilesList.add(file.getAbsolutePath());
        		DAPwdFile.getItems().add(file.getAbsolutePath());
			}
		}
    	MainWindowController.lastOpenFileDAPwd = file.getParentFile();
		 
    	DAPwdFile.getSelectionModel().select(file.getAbsolutePath());
    	filePathDAPwd=file.getAbsolutePath();
            
            
    }

	// ----------------------------------------------------------------------------------
	// Select DA Private Key Buttons
	// ----------------------------------------------------------------------------------

	    @FXML
		void keybrowse(ActionEvent event) {
	  
	 		// Same history rule for .pem key files.
	 		FileChooser fileChooser = new FileChooser();
	 		fileChooser.setTitle("Open Key File");
	 		 fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Key files", "*.pem"));
	 		if(MainWindowController.lastOpenFileDAKey!= null && MainWindowController.lastOpenFileDAKey.exists()) {
	 			fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDAKey);
	 		}
	 			
	 		File file = fileChooser.showOpenDialog(KB.getScene().getWindow());
            if(file != null) {
				
				if(!DAKeyFile.getItems().contains(file.getAbsolutePath())) {
					if(DAKeyFile.getItems().size() <=10){
						DAKEYFilesList.add(file.getAbsolutePath());
						DAKeyFile.getItems().add(file.getAbsolutePath());
						
					}
					else {
						DAKEYFilesList.remove(0);
						DAKeyFile.getItems().remove(0);
						DAKEYFilesList.add(file.getAbsolutePath());
		        		DAKeyFile.getItems().add(file.getAbsolutePath());
					}
				}
				
				MainWindowController.lastOpenFileDAKey = file.getParentFile();
				 
				 DAKeyFile.getSelectionModel().select(file.getAbsolutePath());
				 filePathDAKey=file.getAbsolutePath();
				
			}
         	

	    }
	
	 /**
	  * Same history rule for certificate files with .b64, .cert or .EcdsaP256 extensions.
	  */
	 @FXML
	 void certbrowse(ActionEvent event) {
	     
		 FileChooser fileChooser = new FileChooser();
	     fileChooser.setTitle("Open Certificate File");
	     fileChooser.getExtensionFilters().add( new FileChooser.ExtensionFilter("Certificate files","*.b64","*.cert","*.EcdsaP256"));
	         if (MainWindowController.lastOpenFileDACert != null) {
	             if(MainWindowController.lastOpenFileDACert.exists() ) {
	                 fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDACert);
	          }
	         }
     
	         File file = fileChooser.showOpenDialog(CB.getScene().getWindow());
	         if (file != null) {
	        	 if (!DACertFile.getItems().contains(file.getAbsolutePath())) {
	        		 if(DACertFile.getItems().size()<=10){
	        			 DACertFilesList.add(file.getAbsolutePath());
	        			 DACertFile.getItems().add(file.getAbsolutePath());}
	        		 else {
	        			 DACertFilesList.remove(0);
	        			 DACertFile.getItems().remove(0);
	        			 DACertFilesList.add(file.getAbsolutePath());
	        			 DACertFile.getItems().add(file.getAbsolutePath());}
	        		 }
	        		 MainWindowController.lastOpenFileDACert = file.getParentFile();
	        		 DACertFile.getSelectionModel().select(file.getAbsolutePath());
	        		 filePathDACert = file.getAbsolutePath();
	         }
	 }
	 
	/**
	 * Returns the debug authentication view to its start: every step box and pane hidden,
	 * permissions cleared, password selection cleared and the discovery table reset to '--'.
	 * Disco, Discovery and the handlers call it after failures and completions.
	 */
	public void initializeDebugAuth() {
		
		desc.setText("Used to lock device once the debug has been\nopened through Debug Authentication process.\nApplicable only when the feature is available.");
		desc.setStyle(String.valueOf(10));
		BD.setStyle("-fx-font-size:16; -fx-font-weight:bold");
		
		fake.setVisible(false);
		BC.setDisable(false);
		
		/*Pwd 1*/
		s1.setManaged(false);
		s1.setVisible(false);
		
		/*Pwd 2*/
		s2.setManaged(false);
		s2.setVisible(false);
		
		/*Pwd 3*/
		s3.setManaged(false);
		s3.setVisible(false);
		s3b.setVisible(false);
		s3b.setManaged(false);
		
		/*Empty gaps*/
		e1.setManaged(false);
		e1.setVisible(false);
		e2.setManaged(false);
		e2.setVisible(false);
		e3.setManaged(false);
		e3.setVisible(false);
		e3b.setVisible(false);
		e3b.setManaged(false);
		
		// Only the password selection is cleared; key and certificate selections are kept.
		DAPwdFile.getSelectionModel().clearSelection();
		
		V1.setVisible(false);
		V1.setManaged(false);
		H1.setVisible(false);
		H1.setManaged(false);
		V2.setVisible(false);
		V2.setManaged(false);
		H2.setVisible(false);
		H2.setManaged(false);
		V3.setVisible(false);
		V3.setManaged(false);
		H3.setVisible(false);
		H3.setManaged(false);
		V4.setVisible(false);
		V4.setManaged(false);
		H4.setVisible(false);
		H4.setManaged(false);
		
		permissionData.clear();
		
		// New column objects are created on every call but added only when the table has none, so
		// after the first call the factory and width lines act on these unattached columns and the
		// table keeps its first ones.
		TableColumn Permission = new TableColumn(" Permission ");//Permissions
		TableColumn Select = new TableColumn("Select");//select options
        if (check.getColumns().isEmpty())
            check.getColumns().addAll(Permission,Select);

        Permission.setCellValueFactory(new PropertyValueFactory<>("name"));
        Select.setCellValueFactory(new PropertyValueFactory<>("select"));
        Permission.setMinWidth(300);
        check.setFixedCellSize(40);
        check.setMinWidth(400);
		
		// DiscoveryTab's columns are created only once.
		if(DiscoveryTab.getColumns().isEmpty()) {
			TableColumn name = new TableColumn("name");
			TableColumn value = new TableColumn("value");
			value.setMinWidth(230);
			name.setMinWidth(60);
			DiscoveryTab.getColumns().addAll(name,value);
			name.setCellValueFactory(new PropertyValueFactory<>("name"));
			value.setCellValueFactory(new PropertyValueFactory<>("value"));
		}
		
			discoveryParams.clear();
			discoveryParams.addAll(new parsed("Locking Mechanism","--"),
					new parsed("Soc ID","--"),
					new parsed("Life Cycle","--"),
					new parsed("Device ID","--"));
			
			DiscoveryTab.setItems(discoveryParams);
			DiscoveryTab.setFixedCellSize(45);
		
	}
	
	/**
	 * Clears both rows and columns; initializeProvisionningInterface adds a new pair of columns
	 * afterwards.
	 */
	private void clearProv(){
	    parsedData.clear();//Clear parsed data
	    obk.getItems().clear();
	    obk.getColumns().clear();
	}
	 /**
	  * Rebuilds the OBKey provisioning tab: picks the pane to show from the interface type and
	  * device ID, restores the OBKey file history, sets the description text and recreates the obk
	  * table with three empty rows.
	  */
	 public void initializeProvisionningInterface() {
		    
			clearProv();//To clear previous data
			
			OBKeyProv.setDisable(true);
			
			if(configController.isConnected) {
			
			BlueNRG.setVisible(false);
			BlueNRG.setManaged(false);			
			
			    // The BlueNRG pane needs an interface other than the two flagged types, a first
			    // port entry other than the no-COM text, and a device ID accepted by
			    // Utility.isBlueNrgSpirit.
			    if(!ConfigController.isSTLINKInterface && !ConfigController.isDFUInterface &&
				   configController.port.getItems().get(0) != "No COM detected" &&
				  (com.st.utility.Utility.isBlueNrgSpirit(configController.deviceStructure.deviceId))) {
				
			     OBKeyProv.setDisable(false);
				
				Mustang.setVisible(false);
				Mustang.setManaged(false);
				Little.setVisible(false);
				Little.setVisible(false);
				Little.setManaged(false);
								
			
				BlueNRG.setVisible(true);
				BlueNRG.setManaged(true);
								
				// Only this branch installs the handler that sets folderPathOTP from the OTP
				// combo.
				otpPathCombobox.setOnAction((event) -> updateOtpPath(event));
			
		   }//End of BlueNRG
		    
            else if (configController.deviceStructure.deviceId == 1140 ||
 			         configController.deviceStructure.deviceId == 1156 || 
            	     configController.deviceStructure.deviceId == 1157 || 
            	     configController.deviceStructure.deviceId == 1144 || 
            	     configController.deviceStructure.deviceId == 1158) {
		    	
		    	OBKeyProv.setDisable(false);		    	
		    	
		    	// Two of the five IDs get the Little pane, the other three the Mustang pane.
		    	if((configController.deviceStructure.deviceId == 1140) || (configController.deviceStructure.deviceId == 1158)) {
					Mustang.setVisible(false);
					Mustang.setManaged(false);
					Little.setVisible(true);
					Little.setManaged(true);}
		    	
		    	else { 
			    	Mustang.setVisible(true);
			        Mustang.setManaged(true);
				    Little.setVisible(false);
				    Little.setManaged(false);
			    }
			}
		
		    // An MPU connection keeps the tab disabled whatever was decided above.
		    if(prog.isMPU) {
		    	OBKeyProv.setDisable(true);
		    }
		}//end of isconected
		
			// Restored even when not connected; items are appended without checking for ones
			// already present.
			if (!OBKEYFilesList.isEmpty()) {
				for(int i=0 ; i<OBKEYFilesList.size();i++)
					OBKeyFile.getItems().add(OBKEYFilesList.get(i));
				if( OBKeyFile.getItems().contains(filePathOBKey))
					OBKeyFile.getSelectionModel().select(filePathOBKey);
				else
					OBKeyFile.getSelectionModel().select(OBKeyFile.getItems().size()-1);
					
			}

			// Stores the selected item, not the editor text.
			OBKeyFile.getEditor().textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					filePathOBKey = OBKeyFile.getSelectionModel().getSelectedItem();
				}
			});
			
			disp.setVisible(false);
			disp.setManaged(false);
		    
		    Button OBKP = new Button();
		    OBKP.setAlignment(Pos.BOTTOM_RIGHT);
		    description.setText("•The OB key file is used to program OBKey content.                                                                                                                                                                                                                                            \n"
		    		+ "\n"
		    		+ "•OBKey files are generated by STM32 Trusted Package Creator based on XML template.\n"
		    		+ "\n"
		    		+ "•OBK file info:\n"
		    		+ "\n"
		    		+ "	1) Destination address: OBKey physical address.\n"
		    		+ "	2) DoEncrypt: whether it’s needed to request OBKey encryption or not.\n"
		    		+ "	3) Size: OBKey size to be programmed. "
		    		);
		    description.setStyle(String.valueOf(10));
		    
		    // Columns are added on every call; clearProv removed the previous pair first.
		    TableColumn name = new TableColumn("name");
	        TableColumn value = new TableColumn("value");
	        obk.getColumns().addAll(name,value);
		    
		    name.setCellValueFactory(new PropertyValueFactory<>("name"));
	        value.setCellValueFactory(new PropertyValueFactory<>("value"));

	        // Three rows with empty values, matching the three fields browseobkfile decodes.
	        parsedData.addAll(new parsed("Destination",""),
	                new parsed("Size",""),
	                new parsed("Do Encrypt",""));
	        obk.setItems(parsedData);
	        obk.setFixedCellSize(80);
	        
	        Eye.setOnAction((event) -> runDisplayAction(event));
	        
        }

	 

	 /**
	  * Sends the selected OBKey path to the native provisioning call on the FX thread; a null
	  * selection shows an alert instead.
	  */
	 @FXML
	 public void startprov(){
		
		String File = OBKeyFile.getSelectionModel().getSelectedItem();
		if (File == null) {
			Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper OBKey file");
			message.setHeaderText(null);
			message.initOwner(browseobk.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		WString obkFilepath = new WString(File);
		
		 mainController.progressBar.setProgress(0.75);
		 mainController.progressBar.setStyle("-fx-accent: #BACB16");
		 mainController.percent.setText("50%");
		 int prov=prog.OBkeyProv(obkFilepath);
		 
	        // Both outcomes show a full bar with 100%; only the accent colour tells success from
	        // failure.
	        if (prov == 0) {
	        	mainController.progressBar.setProgress(1);
	        	mainController.progressBar.setStyle("-fx-accent: #BACB16");
	        	mainController.percent.setText("100%");
	        	
	        } else {
	        	mainController.progressBar.setProgress(1);
	        	mainController.progressBar.setStyle("-fx-accent: #AE0158");
	        	mainController.percent.setText("100%");
	        	
	            }
	}
	 
	
   /**
    * Chooses an .obk file, records it with the eleven-entry rule, decodes its first twelve bytes
    * into the obk table and writes the encrypt flag into a native buffer.
    */
   @FXML
   void browseobkfile(ActionEvent event) {
        	
	    FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open OBKey File");
        fileChooser.getExtensionFilters().add( new FileChooser.ExtensionFilter("OBKey files","*.obk"));
            if (MainWindowController.lastOpenFileOBKey != null) {
                if(MainWindowController.lastOpenFileOBKey.exists() ) {
                    fileChooser.setInitialDirectory(MainWindowController.lastOpenFileOBKey);
             }
            }
        
            File f = fileChooser.showOpenDialog(browseobk.getScene().getWindow());
            if (f != null) {
            	if (!OBKeyFile.getItems().contains(f.getAbsolutePath())) {
            		if(OBKeyFile.getItems().size()<=10) {
            			OBKEYFilesList.add(f.getAbsolutePath());
            			OBKeyFile.getItems().add(f.getAbsolutePath());
            		}
            		else {
            			OBKEYFilesList.remove(0);
            			OBKeyFile.getItems().remove(0);
            			OBKEYFilesList.add(f.getAbsolutePath());
            			OBKeyFile.getItems().add(f.getAbsolutePath());
            		}
            	}
            		MainWindowController.lastOpenFileOBKey = f.getParentFile();
            		OBKeyFile.getSelectionModel().select(f.getAbsolutePath());  
            		filePathOBKey = f.getAbsolutePath();
            	String File = OBKeyFile.getSelectionModel().getSelectedItem();
            	File file = new File(File);
 		        try {
 		          // The encrypt flag goes into the buffer returned by getDiscoveryPointer.
 		          Pointer pointer = prog.getDiscoveryPointer();
 		       	  FileInputStream fis = new FileInputStream(file);
 		          int byteValue=0;
 		          char charValue=0;
 		          String dest="";
 		          String size="";
 		          String encrypt="";
 		          String ch="";
 		          //Each field is 4 bytes, little endian
 		          for (int i = 0; i < 4; i++) {
 		        	  // Each byte is prepended, turning little-endian order into a big-endian hex
 		        	  // string: bytes 00 00 0C 08 give 0x080C0000, and a byte below 16 gets a
 		        	  // leading zero. At end of file read returns -1, which the char cast turns
 		        	  // into 0xFFFF, so a short file shows 0ffff for that byte.
 		        	  byteValue = fis.read();
 		        	  charValue = (char) byteValue;
 		        	  ch = Integer.toHexString(charValue);
 		              if(byteValue < 16)
 		            	  ch="0"+ch;
 		        	  dest = ch+dest;
 		          }
 		          dest="0x"+dest;
 		          for (int i = 0; i < 4; i++) {
 		        	 byteValue = fis.read();
 		        	 charValue = (char) byteValue;
		        	 ch = Integer.toHexString(charValue);
		        	 if(byteValue < 16)
		        		ch="0"+ch;
		        	 size = ch+size;
 		          }
 		          size="0x"+size;
		          for (int i = 0; i < 4; i++) {
		        	 byteValue = fis.read();
		        	 charValue = (char) byteValue;
		        	 ch = Integer.toHexString(charValue);
		        	 if(byteValue < 16)
		        		ch="0"+ch;
		        	 encrypt =ch+encrypt;
		          	}
		          
		         String copy_enc=encrypt;
		          // Two spaces are prepended only for display; copy_enc keeps the bare digits.
		          encrypt = "  "+encrypt;
		          
		          parsedData.clear();
		          parsedData.addAll(new parsed("Destination",dest),
		                  new parsed("Size",size),
		                  new parsed("Do Encrypt",encrypt));
		          obk.setItems(parsedData);
		          obk.setSelectionModel(new TableNoSelection<>(obk));
		          obk.setFixedCellSize(80);
		          fis.close();
		          // The hex digits are parsed as a decimal number: 00000001 gives 1 and 00000010
		          // gives 10, while 0000000a throws NumberFormatException, which is printed and
		          // leaves the buffer unchanged. The table is already filled by then.
		          int enc = Integer.parseInt(copy_enc);
		          pointer.setInt(0,enc);
		          
 		        }catch (Exception ex) {
					ex.printStackTrace();
 		        }
		    }
    }
   
   
	/**
	 * Resets the SSP table to five empty rows, then queries the SSP slot; each failure shows an
	 * alert and leaves the empty rows in place.
	 */
	@FXML
	private void refreshSspHSM(ActionEvent actionEvent) {
		String fwID = "", maxCounter = "", hsmState = "", Version = "", Type = "";
		sspHsmData.clear();
		sspHsmData.addAll(new HsmModel("Firmware ID:", ""), new HsmModel("Max counter:", ""), new HsmModel("HSM Status:", ""), 
				new HsmModel("Version:", ""), new HsmModel("Type:", ""));
		sspHsmInfo.setItems(sspHsmData);
		
		String FirmwareId = prog.getHsmFirmwareID(sspHsmSlotID.getValue());
		if (FirmwareId != null) {
			fwID = FirmwareId;
		} else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM info!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		
		int Counter = prog.getHsmCounter(sspHsmSlotID.getValue());
		// A counter of 0 is treated as failure, as in refreshHSM.
		if (Counter != 0) {
			maxCounter = Integer.toString(Counter);
		} else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get Counter!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}

		String State = prog.getHsmState(sspHsmSlotID.getValue());

		if (State != "")
			hsmState = State;
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get State!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}

		String HSMVersion = prog.getHsmVersion(sspHsmSlotID.getValue());
		if (HSMVersion != "")
			Version = HSMVersion;
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Version!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		String HSMType = prog.getHsmType(sspHsmSlotID.getValue());
		if (HSMType != "")
			Type = HSMType;
		else {
			Alert message = new Alert(Alert.AlertType.ERROR, "Failed to get HSM Type!");
			message.setHeaderText(null);
			message.initOwner(hsmGetInfo.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		sspHsmData.clear();
		sspHsmData.addAll(new HsmModel("Firmware ID:", fwID), new HsmModel("Max counter:", maxCounter),
				new HsmModel("HSM Status:", hsmState), new HsmModel("Version:", Version), new HsmModel("Type:", Type));
	}

    /**
     * Same eleven-entry history rule for SSP license files.
     */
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
            if (!sspLicenseFile.getItems().contains(file.getAbsolutePath())) {
                // Keep only the most recently selected files
                if (sspLicenseFile.getItems().size() <= 10) {
                    sspLicenseFilesList.add(file.getAbsolutePath());
                    sspLicenseFile.getItems().add(file.getAbsolutePath());
                } else {
                    sspLicenseFilesList.remove(0);
                    sspLicenseFile.getItems().remove(0);
                    sspLicenseFilesList.add(file.getAbsolutePath());
                    sspLicenseFile.getItems().add(file.getAbsolutePath());
                }
            }
            MainWindowController.lastOpenFileSSPlicense = file.getParentFile();
            sspLicenseFile.getSelectionModel().select(file.getAbsolutePath());
            sspFilePathLicense = file.getAbsolutePath();
        }
    }

    /**
     * Same history rule for SSP files, .ssp or .bin.
     */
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

    /**
     * Same history rule for TFA files, .stm32 or .bin, sharing tfaFilesList with getDataFiles.
     */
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
     * Configures the SSP tab. Connected, DA is disabled; an MPU enables SSP unless it is
     * flash-less, disables the SFI, RDP and OBKey tabs, restores the SSP, license and TFA
     * histories, prepares the HSM table and shows the current phase. A connected non-MPU device
     * disables SSP, and without a connection DA is enabled.
     */
    public void initializeSSPinterface() {
        clearSSP();
        if (configController.isConnected) {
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

                // A fresh group on each call keeps the two SSP mode buttons exclusive.
                ssptogo = new ToggleGroup();
                sspWithLicense.setToggleGroup(ssptogo);
                sspWithHsm.setToggleGroup(ssptogo);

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
                sspHsmSlotID.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9));
                sspHsmSlotID.getValueFactory().setValue(1);


                sspHsmData.addAll(new HsmModel("Firmware ID:", ""),
                        new HsmModel("Max Counter:", ""),
                        new HsmModel("HSM Status:", ""),
                        new HsmModel("Version:", ""),
                        new HsmModel("Type:", ""));

                sspHsmInfo.setItems(sspHsmData);
                sspHsmInfo.skinProperty().addListener(new ChangeListener<Skin<?>>() {
                    @Override
                    public void changed(ObservableValue<? extends Skin<?>> observable, Skin<?> oldValue, Skin<?> newValue) {
                        Pane header = (Pane) sspHsmInfo.lookup("TableHeaderRow");
                        header.setMaxHeight(0);
                        header.setMinHeight(0);
                        header.setPrefHeight(0);
                        header.setVisible(false);
                    }
                });

                sspHsmInfo.setSelectionModel(new TableNoSelection(sspHsmInfo));
                sspHsmInfo.setFixedCellSize(30);
                // The max height follows this table's fixed cell size times its row count, plus 2 px;
                // 30 px and 5 rows give 152.
                sspHsmInfo.maxHeightProperty().bind(sspHsmInfo.fixedCellSizeProperty().multiply(Bindings.size(sspHsmInfo.getItems())).add(2));
                hsmHeader.setStyle("-fx-font-size: 12;-fx-font-weight: bold; -fx-text-fill: #03234B");
                hsmInfos.setStyle("-fx-font-size: 12 ;-fx-text-fill: #03234B;-fx-alignment: CENTER;");

                int phaseID = -1;
                phaseID = prog.getSspActualPhaseID();
                // The phase ID is shown as uppercase hex without padding, for example 26 as 0x1A.
                sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());

                String currentDirectory;

                String PathTPC = null;

                currentDirectory = System.getProperty("user.dir");
                // Same working-directory lookup as the SFI tab's TPC link.
                PathTPC = currentDirectory.concat("/STM32TrustedPackageCreator.exe");
                File TPC = new File(PathTPC);

                new MainWindowController();
                File finalTPC = TPC;
                String finalPathTPC = PathTPC;
                // launchSspTpc starts the executable with fixed SSP arguments, rather than passing
                // the path to showDocument as the SFI link does.
                sspTPCHypLink.setOnAction(event -> {
                    launchSspTpc(finalTPC, finalPathTPC, event);
                });

            } else {
                SSP.setDisable(true);
            }
        } else {
            if(DA != null)
                DA.setDisable(false);
        }

    }

    /**
     * Checks the SSP file, the license file in license mode and the TFA file, then asks for
     * confirmation before starting the programming task; each missing input shows an alert and
     * returns.
     */
    @FXML
    private void programSsp(ActionEvent actionEvent) {

        /* Select SSP to program */
        String sspFile = selectSspFile.getSelectionModel().getSelectedItem();
        if ((sspFile == null) || (sspFile.isEmpty())) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Please select a proper ssp file", new ButtonType[0]);
            message.setHeaderText(null);
            message.initOwner(startSspProgramming.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
            return;
        }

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

        // As in programSfi, only license mode with a selected file passes a license; every other
        // case leaves it null.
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
        // Only Cancel stops; closing the dialog another way proceeds.
        if (result2.isPresent() && result2.get() == ButtonType.CANCEL)
            return;

        tfaFilepath = new WString(tfaFile);

        // HSM slot
        int hsmSlot = sspHsmSlotID.getValue();

        mainController.setProgress(0);
        // The connection monitor is stopped here and restarted in succeeded().
        configController.stopConnectionMonitor();
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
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
                    // The phase display is reset to '-' after either outcome.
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
        sspThread.setDaemon(true);
        sspThread.start();

    }

    /**
     * Saves the MPU chip certificate through a background task; the TFA path is passed as an empty
     * string when none is selected.
     */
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
        File file = fileChooser.showSaveDialog(certificate.getScene().getWindow());

        if (file == null)
            return;

        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        // tfaFile is the instance field; the task reads it when call runs on the worker thread.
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
                // On completion the connection monitor is restarted and, on success, the phase
                // display is refreshed.
                configController.startConnectionMonitor();
                if (getValue().intValue() != 0) {
                    mainController.setProgress(2.0);
                    mainController.percent.setText("0%");
                } else {
                    mainController.setProgress(1.0);
                    mainController.percent.setText("100%");

                    int phaseID = -1;
                    phaseID = prog.getSspActualPhaseID();
                    sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());

                }
            }
        };
        Thread cerThread = new Thread(cerTask, "Get Certificate");
        cerThread.setDaemon(true);
        cerThread.start();
        // The folder is remembered as soon as the task starts, before its result is known.
        MainWindowController.lastOpenFileDir = file.getParentFile();

    }

    /****End Debug Authentication*****/


    @FXML
    private void getMpuLicense(ActionEvent actionEvent) {
        // Same task pattern for the HSM license of the SSP slot, saved to the chosen file.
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
        if (tfaFile == null)
            tfaFile = "";
        Task<Integer> licenseTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // Uses the SSP tab's slot spinner.
                int status = prog.getHsmMpuLicense(sspHsmSlotID.getValue(), new WString(file.getAbsolutePath()), new WString(tfaFile));
                return status;
            }

            @Override
            protected void succeeded() {
                configController.startConnectionMonitor();

                if (getValue() != 0) {
                    mainController.setProgress(2);
                    mainController.percent.setText("0%");
                } else {
                    mainController.setProgress(1);
                    mainController.percent.setText("100%");
                    int phaseID = -1;
                    phaseID = prog.getSspActualPhaseID();
                    sspActualPhase.setText("0x" + Integer.toHexString(phaseID).toUpperCase());
                }

            }
        };
        Thread licenseThread = new Thread(licenseTask, "Get License");
        licenseThread.setDaemon(true);
        licenseThread.start();

        mainController.lastOpenFileDir = file.getParentFile();
    }


    /**
     * Reads the MPU product ID in a background task and shows it in sspProductId with the current
     * phase.
     */
    @FXML
    private void getMpuProductID(ActionEvent actionEvent) {
        mainController.setProgress(0);
        mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        // Filled by the native call with a pointer to the product ID text.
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
                    // Only the first eight characters are shown, so a non-empty text must have at
                    // least eight; an empty text is shown as 0x0.
                    String tt = getProductID.getValue().getString(0);
                    if (!tt.isEmpty()) {
                        String pid = getProductID.getValue().getString(0).substring(0, 8);
                        sspProductId.setText("" + pid);
                    } else {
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
            // Index 5 hides the log panel and marks the Fast ROM tab open; any other index shows
            // the panel again.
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

    /**
     * Imports a package zip for MCU (true) or MPU (false): deletes the current package folder,
     * extracts the archive through the native unzip, checks for Release_Notes.html, updates
     * version and link, then rebuilds the file combo for the connected device.
     */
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
        // When no versioned folder exists, getXCubePackage returns the subfolder itself, so that
        // whole folder is deleted before extraction.
        if (getXCubePackage(isMCU).isPresent())
            deleteXCubeRSSe(getXCubePackage(isMCU).get());
        getXCubePackage(isMCU).get().toString();
        // The target is recomputed after deletion, so extraction goes to whatever getXCubePackage
        // returns at this point.
        WString extractedZipDir = new WString(getXCubePackage(isMCU).get().toString());
        WString zipFile = new WString(file.getAbsolutePath());
        boolean status = unzipXCube(zipFile, extractedZipDir);
        if (status && (getXCubePackage(isMCU).isPresent())) {
            Path releaseNotePath = Paths.get(getXCubePackage(isMCU).get().toString() + "/Release_Notes.html");
            File relaseNoteFile = new File(releaseNotePath.toString());
            // A package without Release_Notes.html is reported as missing its binaries, yet the
            // file combo and path field below are still updated.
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
            // configController must be set, since its device ID selects the CSV rows.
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

    /**
     * Fills the RSSe combo (MCU) or TFA combo (MPU) from the package CSV rows whose die ID matches
     * selectedDevice, also recording the files in the matching static list.
     */
    private void getDataFiles(String selectedDevice) {
        if (!getXCubePackage(!Programmer.getInstance().isMPU).isPresent()) {
            if (rsseImported) return;
        }
        // MPU reads SSP.csv in the SSP folder, MCU reads RSSe.csv in the RSSe folder; a missing
        // CSV returns with the combos unchanged.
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

        try (BufferedReader br = new BufferedReader(new FileReader(csvFilePath))) {
            String line;
            // The first line is a header and is skipped; the target combo is cleared only once the
            // file has opened.
            br.readLine();
            if (Programmer.getInstance().isMPU) {
                selectTfaFile.getItems().clear();
            } else {
                selectRSSeFile.getItems().clear();
            }
            while ((line = br.readLine()) != null) {
                // Plain comma split with no quoting; rows with fewer than five columns are
                // ignored. Column 0 must equal the device ID ignoring case, column 1 names the
                // device folder and column 3 the file: row 0xABC,devA,x,f.bin,y with device 0xabc
                // gives dataPath plus devA/f.bin.
                String[] columns = line.split(",");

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
                            // tfaFilesList stores the path as built and the combo its absolute
                            // form; both skip duplicates.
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
        // The first entry is selected in a later FX pulse; an empty combo stays unselected.
        Platform.runLater(() -> {
            if (Programmer.getInstance().isMPU) {
                selectTfaFile.getSelectionModel().selectFirst();
            } else {
                selectRSSeFile.getSelectionModel().selectFirst();
            }
        });
    }

    /**
     * Deletes a folder tree deepest paths first, so each directory is already empty when its turn
     * comes; a failed deletion is printed and the walk continues.
     */
    public void deleteXCubeRSSe(Path xCubePath) {
        if (!Files.exists(xCubePath))
            return;
        try (Stream<Path> walk = Files.walk(xCubePath)) {
            walk
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            // Both file combos are cleared after each successful deletion.
                            selectRSSeFile.getItems().clear();
                            selectTfaFile.getItems().clear();

                        } catch (IOException e) {
                            System.err.println("Failed to delete " + path + ": " + e.getMessage());
                        }
                    });

        } catch (IOException e) {
            System.err.println("Failed to delete folder: " + e.getMessage());
        }
    }


    /**
     * Shows an alert when the executable is missing or when starting it throws; otherwise launches
     * it and returns.
     */
    private void launchSspTpc(File tpcFile, String tpcPath, ActionEvent event) {
        if (!tpcFile.exists()) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Cannot launch TPC for the current install package");
            message.initOwner(TPCHypLink.getScene().getWindow());
            message.setHeaderText(null);
            message.showAndWait();
        } else {
            try {
                // The command is passed as separate elements: tpcPath followed by "-tab", "ssp",
                // "0". The started process is not waited on.
                Runtime.getRuntime().exec(new String[] {tpcPath, "-tab", "ssp", "0"});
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

    /**
     * endsWith is tested before trim, so a value with trailing spaces is rejected and
     * folderPathOTP becomes empty, which otpStartProvisionning then refuses.
     */
    private void updateOtpPath(ActionEvent event) {
        SecurityWindowController.folderPathOTP = (otpPathCombobox.getValue().endsWith(".c")) ? otpPathCombobox.getValue().trim() : "";
    }

    /**
     * BP handler of the password flow. With retry 1 and a life cycle that is not open it builds
     * the eight-character permission string, writes the native buffers, calls DebugAuth in mode 1,
     * then waits three seconds, reconnects and resets the view.
     */
    private void runDebugAuthentication(AtomicInteger retry, String cycle, String Cycle_Open, AtomicReference pwd, AtomicReference key, AtomicReference certif, permissions permissionRow, AtomicReference permString, Pointer pwdPointer, Pointer keyPointer, Pointer certifPointer, Pointer permPointer, ActionEvent event) {
        // Without a prior discovery retry is 0 and the user is asked to discover; an open life
        // cycle gets its own alert and a reset.
        if (retry.get() == 1 && !cycle.equals(Cycle_Open)) {
            if (DAPwdFile.getSelectionModel().getSelectedItem() == null) {
                Alert message = new Alert(Alert.AlertType.ERROR, "please enter the correct file path");
                message.setHeaderText(null);
                message.initOwner(LockRDP1.getScene().getWindow());
                message.getDialogPane().setMinHeight((double) Double.NEGATIVE_INFINITY);
                message.showAndWait();
            } else {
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

                        // The three-second sleep runs on the FX thread, so the UI does not repaint
                        // until the reconnect is done.
                        TimeUnit.SECONDS.sleep((long) 3);

                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    configController.disconnect();
                    configController.connect();

                    BD.setDisable(false);
                    // retry 0 requires a new discovery before the next attempt.
                    retry.set(0);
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

	/**
	 * BS handler of the certificate flow: reads the selected files, builds the permission string
	 * over the native permission count, registers each selected permission by its position among
	 * the selected ones, calls DebugAuth in mode 1 and reconnects when it returns 1.
	 */
	private void continueDebugAuth(AtomicInteger retryCounter, String cycle, String Cycle_Open, AtomicReference pwd,
			AtomicReference key, AtomicReference certif, Pointer permissionCountPtr, AtomicReference per,
			Pointer keyPtr, Pointer certPtr, Pointer perPtr, Pointer countPtr, ActionEvent event) {
		// an 'OPEN' target reports the Cycle_Open message and cannot be authenticated
		if ((retryCounter.get() == 1) && (cycle.equals(Cycle_Open) != true)) {
			mainController.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
			if (DAPwdFile.getItems().size() != 0) {
				pwd.set(DAPwdFile.getSelectionModel().getSelectedItem()); // set password selected by user from dropbox

			}
			if (DAKeyFile.getItems().size() != 0) {
				key.set(DAKeyFile.getSelectionModel().getSelectedItem());
			}
			if (DACertFile.getItems().size() != 0) {
				certif.set(DACertFile.getSelectionModel().getSelectedItem());
			}
			int i = 0;
			String str = "";
			int count = -1;
			if (!permissionData.isEmpty()) {
				// With three rows and rows 0 and 2 selected, str is 101, setPermission gets the
				// first name with 0 and the third with 1, and count ends at 1; with none selected
				// count stays -1.
				for (i = 0; i < (permissionCountPtr.getInt(0)); i++) {
					permissions permission = permissionData.get(i);
					boolean bool = permission.select.isSelected();

					if (bool == true) {
						str = str + "1";
						count++;
						prog.setPermission(new WString(permission.getName()), count);
					} else {
						str = str + "0";
					}

				}
				per.set(str);
			}
			// Read after the setPermission calls; the first two entries are printed.
			Pointer permissionPtr = prog.getPermission();
			// The returned array must hold at least two strings, otherwise indexing permissionStatus[1]
			// throws.
			String[] permissionStatus = permissionPtr.getWideStringArray(0);
			System.out.print("\n current status" + permissionStatus[0] + "\n");
			System.out.print("\n current status" + permissionStatus[1] + "\n");
			keyPtr.setString(0, (String) key.get());
			WString PWD = new WString((String) pwd.get());
			WString KEY = new WString((String) key.get());
			WString CERTIF = new WString((String) certif.get());
			WString PER = new WString((String) per.get());
			certPtr.setString(0, (String) certif.get());
			certPtr.getString(0);
			perPtr.setString(0, (String) per.get());
			perPtr.getString(0);
			// count, the position of the last selected permission, is written into the native
			// count buffer before the call.
			countPtr.setInt(0, count);
			int status = prog.DebugAuth(PWD, KEY, CERTIF, PER, 1);

			s2.setVisible(true);
			s2.setManaged(true);
			e2.setVisible(false);
			e2.setManaged(false);
			s3.setVisible(false);
			s3.setManaged(false);
			e3.setVisible(true);
			e3.setManaged(true);
			try {
				// The sleep runs after the call and before the reconnect, on the FX thread.
				TimeUnit.SECONDS.sleep(3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Only a status of 1 triggers the reconnect; the view is reset whatever the status.
			if (status == 1) {
				configController.disconnect();
				configController.connect();
			}
			keyPtr.getInt(0);
			BD.setDisable(false);
			retryCounter.set(0);
			mainController.progressBar.setProgress(100);
			mainController.progressBar.setStyle("-fx-accent: #BACB16");
			mainController.percent.setText("100%");
			initializeDebugAuth();

		} else if (cycle.equals(Cycle_Open) == true) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					"You Can't perform Debug authentication with an 'OPEN' target !", new ButtonType[0]);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait(); // modal dialog
			initializeDebugAuth();
		} else {
			Alert message = new Alert(Alert.AlertType.ERROR, "please click on Discover button",
					new ButtonType[0]);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait(); // modal dialog

		}
	}

	/**
	 * BP handler bound by Discovery when the discovery value was 1: requires a password file,
	 * builds the eight-character permission string, writes the native buffers and discovery value,
	 * then reconnects; it makes no DebugAuth call itself.
	 */
	private void openDebugWithPassword(AtomicInteger counter, AtomicReference pwd, AtomicReference key,
			AtomicReference certif, AtomicReference per, Pointer pwdPtr, Pointer keyPtr, Pointer certPtr,
			Pointer perPtr, Pointer discoveryPtr, ActionEvent event) {
		if (counter.get() == 1) {
			if (DAPwdFile.getSelectionModel().getSelectedItem() == null) {
				Alert message = new Alert(Alert.AlertType.ERROR, "please enter the correct file path",
						new ButtonType[0]);
				message.setHeaderText(null);
				message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
				message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				message.showAndWait(); // modal dialog

				return;
			}
			if (DAPwdFile.getItems().size() != 0) {
				mainController.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
				pwd.set(DAPwdFile.getSelectionModel().getSelectedItem()); // set password selected by user from dropbox
			}

			if (DAKeyFile.getItems().size() != 0) {
				key.set(DAKeyFile.getSelectionModel().getSelectedItem());
			}

			if (DACertFile.getItems().size() != 0) {
				certif.set(DACertFile.getSelectionModel().getSelectedItem());
			}
			int i = 0;
			String str = "";
			if (!permissionData.isEmpty()) {
				for (i = 0; i < 8; i++) {
					permissions p = permissionData.get(i);
					boolean b = p.select.isSelected();
					if (b == true) {
						str = str + "1";
					} else {
						str = str + "0";
					}

				}
				per.set(str);
			}
			if (DAPwdFile.getSelectionModel().getSelectedItem() != null) {
				pwdPtr.setString(0, (String) pwd.get());
				pwdPtr.getString(10);
			}

			keyPtr.setString(0, (String) key.get());
			certPtr.setString(0, (String) certif.get());
			certPtr.getString(0);
			perPtr.setString(0, (String) per.get());
			// Because a null password selection returned above, the branch below runs and the
			// value ends as 11.
			discoveryPtr.setInt(0, 1);
			if (DAPwdFile.getSelectionModel().getSelectedItem() != null) {
				discoveryPtr.setInt(0, 11);
				s1.setVisible(true);
				s1.setManaged(true);
				e1.setVisible(false);
				e1.setManaged(false);
				s3b.setVisible(false);
				s3b.setManaged(false);
				e3b.setVisible(true);
				e3b.setManaged(true);

				configController.disconnect();
				configController.connect();
				BD.setDisable(false);
				discoveryPtr.getInt(0);
				counter.set(0);
				mainController.progressBar.setProgress(100);
				mainController.progressBar.setStyle("-fx-accent: #BACB16");
				mainController.percent.setText("100%");
			}

		} else {

			Alert message = new Alert(Alert.AlertType.ERROR, "please click on Discover button",
					new ButtonType[0]);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait(); // modal dialog

		}
	}

	/**
	 * BS handler bound by Discovery when the discovery value was 2: copies the selected files and
	 * permission string into the native buffers, sets the discovery value to 11 and advances the
	 * steps, without calling DebugAuth.
	 */
	private void continueDiscovery(AtomicInteger counter, Pointer keyPtr, Pointer certPtr, Pointer perPtr,
			Pointer countPtr, Pointer discoveryPtr, ActionEvent event) {
		// counter is the AtomicInteger Discovery set to 1; it is cleared below, so a second click
		// shows the rediscover alert.
		if (counter.get() == 1) {
			mainController.progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
			String pwd = "aaaaaaa";
			String key = "bbbbbbb";
			String certif = "cccccc";
			String per = "ddddd";
			if (DAPwdFile.getItems().size() != 0) {
				pwd = DAPwdFile.getSelectionModel().getSelectedItem(); // set password selected by user from dropbox
			}
			if (DAKeyFile.getItems().size() != 0) {
				key = DAKeyFile.getSelectionModel().getSelectedItem();
			}
			if (DACertFile.getItems().size() != 0) {
				certif = DACertFile.getSelectionModel().getSelectedItem();
			}
			int i = 0;
			String str = "";
			// index of the last selected permission, 20 when none is selected
			int count = 20;
			if (!permissionData.isEmpty()) {
				// Rows 1 and 4 selected give 01001000 and count 4.
				for (i = 0; i < 8; i++) {
					permissions p = permissionData.get(i);
					boolean b = p.select.isSelected();
					if (b == true) {
						str = str + "1";
						count = i;
					} else {
						str = str + "0";
					}

				}
				per = str;
			}
			keyPtr.setString(0, key);
			certPtr.setString(0, certif);
			certPtr.getString(0);
			perPtr.setString(0, per);
			perPtr.getString(0);
			countPtr.setInt(0, count);
			discoveryPtr.setInt(0, 11);
			s2.setVisible(true);
			s2.setManaged(true);
			e2.setVisible(false);
			e2.setManaged(false);
			s3.setVisible(false);
			s3.setManaged(false);
			e3.setVisible(true);
			e3.setManaged(true);
			counter.set(0);
			keyPtr.getInt(0);
			BD.setDisable(false);
			mainController.progressBar.setProgress(100);
			mainController.progressBar.setStyle("-fx-accent: #BACB16");
			mainController.percent.setText("100%");
		} else {
			Alert message = new Alert(Alert.AlertType.ERROR, "please click on Discover button",
					new ButtonType[0]);
			message.setHeaderText(null);
			message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait(); // modal dialog
		}
	}

	/**
	 * Shows an alert when the executable is missing; otherwise passes its path to
	 * MainWindowController.services.showDocument.
	 */
	private void openTrustedPackageCreator(File TPC, MainWindowController OpenLink, String PathTPC,
			ActionEvent event) {
		if (!TPC.exists()) {
			Alert message = new Alert(Alert.AlertType.ERROR, "Cannot launch TPC for the current install package",
					new ButtonType[0]);
			message.initOwner(TPCHypLink.getScene().getWindow()); // owner for the dialog
			message.setHeaderText(null);
			message.showAndWait(); // modal dialog
			return;
		}
		MainWindowController.services.showDocument(PathTPC);
	}

	/**
	 * Every connection change re-reads the RSSe or TFA file list.
	 */
	private void onConnectionChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		setSelectRSSeFile();
	}

	/**
	 * Both link handlers share openReleaseNote; which prompt field it updates depends on isMPU,
	 * not on the link clicked.
	 */
	private void openMpuSspUtilReleaseNote(Path xCubePath, ActionEvent actionEvent) {
		openReleaseNote(xCubePath);
	}

	private void openReleaseNoteLink(Path xCubePath, ActionEvent actionEvent) {
		openReleaseNote(xCubePath);
	}

	/**
	 * Worker started by Discovery: runs DebugAuth in discovery mode off the FX thread and stores
	 * its status in result, which stays 99 when the call throws.
	 */
	class auth extends Thread {
		int result;

		@Override
		public void run() {
			if (Thread.interrupted()) {
				return;
			} else {

				Pointer discoveryPtr = prog.getDiscoveryPointer();
				// When the discovery value is already 1 an alert is posted, but the call below
				// still runs.
				if (discoveryPtr.getInt(0) == 1) {
					Platform.runLater(() -> {
						Alert message = new Alert(Alert.AlertType.ERROR, "You cannot abort authentication ! ",
								new ButtonType[0]);
						message.setHeaderText(null);
						message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
						message.showAndWait(); // modal dialog
					});
				}
				String pwd = "aaaaaaa";
				String key = "bbbbbbb";
				String certif = "cccccc";
				String per = "ddddd";

				WString pwdString = new WString(pwd);
				WString keyString = new WString(key);
				WString certifString = new WString(certif);
				WString perString = new WString(per);

				int result = 99;
				try {
					// The local result shadows the field until the assignment at the end.
					result = prog.DebugAuth(pwdString, keyString, certifString, perString, 2);
				} catch (Exception e) {
					Platform.runLater(() -> {
						Alert message = new Alert(Alert.AlertType.ERROR, "Communication error", new ButtonType[0]);
						message.setHeaderText(null);
						message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
						message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
						message.showAndWait(); // modal dialog
					});
				}
				this.result = result;
			}
		}

	}

	/**
	 * Thread with the same body as the DebugAuth handler: reads the combos and permission rows and
	 * writes them into the native buffers with discovery value 11.
	 */
	class getInput extends Thread {
		@Override
		public void run() {
			String pwd = "aaaaaaa";
			String key = "bbbbbbb";
			String certif = "cccccc";
			String per = "ddddd";
			int i = 0;
			String str = "";
			if (DAPwdFile.getItems().size() != 0) {
				pwd = DAPwdFile.getSelectionModel().getSelectedItem(); // set password selected by user from dropbox
			}
			if (DAKeyFile.getItems().size() != 0) {
				key = DAKeyFile.getSelectionModel().getSelectedItem();
			}

			if (DACertFile.getItems().size() != 0) {
				certif = DACertFile.getSelectionModel().getSelectedItem();
			}

			if (!permissionData.isEmpty()) {
				for (i = 0; i < 8; i++) {
					permissions p = permissionData.get(i);
					boolean b = p.select.isSelected();
					if (b == true) {
						str = str + "1";
					} else {
						str = str + "0";
					}

				}
				per = str;
			}
			Pointer pwdPtr = prog.getPwdPointer();
			pwdPtr.setString(0, pwd);
			Pointer keyPtr = prog.getKeyPointer();
			keyPtr.setString(0, key);
			Pointer certPtr = prog.getCertPointer();
			certPtr.setString(0, certif);
			Pointer perPtr = prog.getPerPointer();
			perPtr.setString(0, per);
			Pointer discoveryPtr = prog.getDiscoveryPointer();
			discoveryPtr.setInt(0, 11);
		}

	}

	/**
	 * Thread that rebuilds the permission table and pane layout from the discovery value, as the
	 * matching branches of Discovery do.
	 */
	class disco extends Thread {

		@Override
		public void run() {

			Pointer discoveryPtr = prog.getDiscoveryPointer();
			if (discoveryPtr.getInt(0) == 1) {
				permissionData.clear();

				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),
						new permissions("Non-Secure Intrusive Debug (Level2)"),
						new permissions("Non-Secure Intrusive Debug (Level3)"),
						new permissions("Secure Intrusive Debug (Level1)"),
						new permissions("Secure Intrusive Debug (Level2)"),
						new permissions("Secure Intrusive Debug (Level3)"), new permissions("Partial Regression"),
						new permissions("Full Regression"));

				// set items to the permission table

				check.setItems(permissionData);

				permissions perm = permissionData.get(1);

				// tune size of tables
				check.setFixedCellSize(40);
				check.setMinWidth(400.00); // tune width of table

				V1.setVisible(false);
				V1.setManaged(false);
				H1.setVisible(false);
				H1.setManaged(false);
				V2.setVisible(false);
				V2.setManaged(false);
				H2.setVisible(false);
				H2.setManaged(false);
				V3.setVisible(true);
				V3.setManaged(true);
				H3.setVisible(true);
				H3.setManaged(true);
				V4.setVisible(false);
				V4.setManaged(true);
				H4.setVisible(false);
				H4.setManaged(true);

			}
			if (discoveryPtr.getInt(0) == 2) {
				permissionData.clear();

				permissionData.addAll(new permissions("Non-Secure Intrusive Debug (Level1)"),
						new permissions("Non-Secure Intrusive Debug (Level2)"),
						new permissions("Non-Secure Intrusive Debug (Level3)"),
						new permissions("Secure Intrusive Debug (Level1)"),
						new permissions("Secure Intrusive Debug (Level2)"),
						new permissions("Secure Intrusive Debug (Level3)"), new permissions("Partial Regression"),
						new permissions("Full Regression"));
				// set items to the permission table

				check.setItems(permissionData);

				permissions perm = permissionData.get(1);

				// tune size of tables
				check.setFixedCellSize(40);
				check.setMinWidth(400.00); // tune width of table

				V1.setVisible(true);
				V1.setManaged(true);
				H1.setVisible(true);
				H1.setManaged(true);
				V2.setVisible(true);
				V2.setManaged(true);
				H2.setVisible(true);
				H2.setManaged(true);

				V3.setVisible(false);
				V3.setManaged(false);
				H3.setVisible(false);
				H3.setManaged(false);
				V4.setVisible(false);
				H4.setVisible(false);

			}

		}

	}

}
