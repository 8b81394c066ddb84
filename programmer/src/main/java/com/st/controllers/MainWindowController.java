/*
 * Runs the main window of a device programming GUI. At start-up it reads saved settings into
 * static fields on several controllers, then wires the Programmer singleton's log, progress and
 * init callbacks to the log area and progress bar. Menu clicks swap feature views into index 0 of
 * splitPane. Most views are loaded from FXML on first use, then linked with the shared
 * ConfigController and this controller. Static is...WinOpen flags record which view is showing and
 * steer the menu highlight. Long device jobs (mass erase, blank check, live compare) run on daemon
 * threads and send UI changes back through Platform.runLater.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.IProgrammer.MSGTYPE;
import com.st.api.Programmer;
import com.st.controllers.PMIC.PmicWindowController;
import com.st.edition.EditionWindow;
import com.st.files.PartitionInfo;
import com.st.ob.FastRomOptionBytes;
import com.st.ob.OptionBytesWindow;
import com.st.registers.SvdAdapter;
import com.st.registers.SvdWindow;
import com.st.updaterManager.CopyUpdaterThread;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.UpdateManager;
import com.st.utility.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Desktop;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import javafx.animation.RotateTransition;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

/**
 * This class is responsible of all the events of the main window.
 */
public class MainWindowController implements Initializable {

    /**
     * Gets its height listener in the first showSideMenuRight call; from then on the right menu's
     * preferred height follows this pane's height.
     */
    public Pane paneRight;
    /**
     * The footer hyperlinks get their tooltip and click handler in initialize. On Linux and macOS
     * each one opens its page through openHyperLinkLinux; on other systems it goes through the
     * static HostServices.
     */
    @FXML
    public Hyperlink LgHypLink;
    @FXML
    public Hyperlink DataNoticeHypLink;
    @FXML
    public Hyperlink FbHypLink;
    @FXML
    public Hyperlink YtHypLink;
    @FXML
    public Hyperlink TwHypLink;
    @FXML
    public Hyperlink CmHypLink;
    /**
     * Hidden at start-up. setConnectionStatus shows it only while connected and when UpdateManager
     * reports a newer version; a click runs startUpdaterWindow.
     */
    @FXML
    public Hyperlink UpdHypLink;

    /**
     * These three separators are made in createMenuButtons, not by FXML. The activate and
     * set...Visibility methods insert and remove them by hand together with their buttons, so a
     * separator is only shown while its button is in a menu.
     */
    private Separator wbSeparator;
    private Separator sigfoxSeparator;
    private Separator svdSeparator;

    @FXML
    private Separator eraseSeparator;
    @FXML
    private Separator helpSeparator;
    @FXML
    private Separator elSeparator;
    @FXML
    private Separator calculatorSeparator;
    @FXML
    private Separator swvSeparator;
    @FXML
    private Separator otpSeparator;
    @FXML
    private Separator pmicSeparator;
    @FXML
    private Separator progSeparator;
    @FXML
    private Separator securitySeparator;
    @FXML
    private Separator obSeparator;
    /**
     * The icon's rotation, 0 or 90 degrees, is the open/closed state that showSideMenu reads.
     * hamburgerOn mirrors it for the scene click filter. The same scheme applies to hamburgerRight
     * and the right menu.
     */
    @FXML
    private Button hamburger;
    @FXML
    private Button hamburgerRight;
    /**
     * Canvas for the connection LED. graph paints a 19-pixel disc on it, in one color when
     * connected and another when not.
     */
    @FXML
    private Canvas color;
    @FXML
    private Label connectionState;
    @FXML
    private Label windowName;
    @FXML
    public StackPane stackPane;
    @FXML
    public SplitPane splitPane;
    @FXML
    public SplitPane configSplitPane;
    @FXML
    public VBox sideMenu;
    @FXML
    private VBox splitPaneVB;

    /**
     * Check item whose state showAddBetaServices copies into isAddServicesSelect before it changes
     * the wb entry.
     */
    @FXML
    private CheckMenuItem betaServices;
    /**
     * Put into one toggle group in initialize. The selected level decides which verbosity messages
     * from the programmer reach the log. It also sets the timestamp format: seconds only for level
     * 1, milliseconds for the other two.
     */
    @FXML
    private RadioButton verbo1;
    @FXML
    private RadioButton verbo2;
    @FXML
    private RadioButton verbo3;

    @FXML
    public HBox mainPane;
    @FXML
    public ProgressBar progressBar;
    @FXML
    public Label percent;
    /**
     * Left side menu. Its max width is animated by showSideMenu between about 50 and 240 pixels.
     * SubMenu is the part whose entries change with the device.
     */
    @FXML
    private VBox newMenu;
    @FXML
    private VBox SubMenu;
    /**
     * Right side menu, animated by showSideMenuRight. Its sub-menu SubRightMenu holds the debug
     * tools and the sigfox entry when shown.
     */
    @FXML
    private VBox rightMenu;
    @FXML
    private VBox SubRightMenu;
    
    @FXML
    public Button memEdit;
    @FXML
    public Button projectMode;
    @FXML
    public Button prog;
    @FXML
    public Button ob;
    @FXML
    public Button core;
    /**
     * Made in createMenuButtons together with sigfox and svd below. It is not in any menu until
     * activateWB or setWbVisibility adds it.
     */
    public Button wb;
    @FXML
    public Button swv;
    @FXML
    public Button otp;
    @FXML
    public Button pmic;
    @FXML
    public Button el;
    @FXML
    public Button faultAnalyzer;
    @FXML
    public Button cal;
    @FXML
    public Button security;
    @FXML
    public Button massErase;  

    public Button sigfox;
    public Button svd;

    /**
     * Daemon thread running the live memory comparison loop started by liveUpdate. It is static,
     * so it can be reached without this instance.
     */
    public static Thread readMemoryThread = null;
    @FXML
    public CheckBox live;
    public static boolean liveCheck = false;

    @FXML
    public Button massEraseRight;
    @FXML
    private MenuButton help;
    @FXML
    private Button cancel;
    @FXML
    private Hyperlink STHypLink;
    @FXML
    public MenuItem settingsItem;
    @FXML
    public MenuItem updatesItem;
    @FXML
    public MenuItem PreferencesItem;

    private GraphicsContext graph;

    /**
     * Views loaded from FXML. Most stay null until their window is first shown and are then
     * reused, so their controllers keep their state between visits.
     */
    private Parent config;
    private Parent program;
    private Parent optionBytesTabPane;
    public Parent Core;
    public  Parent fault;
    public Parent calculator;
    public Parent WB;
    public Parent SWV;
    public Parent OTP;
    public Parent PMIC;
    public Parent SigFOX;
    private Parent extern;
    private Parent settings;
    private Parent updaterCheck;
    private Parent userPreference;
    private Parent impExpSettings;
    /**
     * The copy thread is started in initialize only when the updater is enabled.
     * updaterUpdateChecked decides whether startUpdaterWindow opens the download window (false) or
     * launches the updater tool (true).
     */
    public CopyUpdaterThread copyThread = null;
    public boolean updaterUpdateChecked = false;
    private Parent secure;
    private Parent fillMemParent;
    private Stage fillMemStage;
    private ToggleGroup verbosityGroup;

    private FXMLLoader configLoader;
    private FXMLLoader programmingWindowLoader;
    private FXMLLoader MCUCoreWindowLoader;
    private FXMLLoader FaultAnalyzerWindowLoader;
    private FXMLLoader CalculatorWindowLoader;
    private FXMLLoader WBWindowLoader;
    private FXMLLoader SWVWindowLoader;
    private FXMLLoader OTPWindowLoader;
    private FXMLLoader PMICWindowLoader;
    private FXMLLoader externalWindowLoader;
    private FXMLLoader optionBytesTabPaneLoader;
    private FXMLLoader settingsWindowLoader;
    private FXMLLoader securityWindowLoader;
    private FXMLLoader sigfoxWindowLoader;
    private FXMLLoader fillMemoryLoader;
    private FXMLLoader updaterWindowLoader;
    private FXMLLoader userPrefsLoader;
    private FXMLLoader impExpSettingsWindowLoader;

    /**
     * Connection controller shared by every sub-view. Most display methods hand it to the new
     * controller and restart its connection monitor after loading.
     */
    private ConfigController configController;
    private ProgrammingWindowController progController;
    public MCUCoreWindowController MCUCoreController;
    public FaultAnalyzerWindowController FaultAnalyzerController;
    public CalculatorWindowController CalculatorController;
    public WBWindowController WBController;
    public SWVWindowController SWVController;
    public OtpWindowController OTPController;
    public PmicWindowController PMICController;
    private ExternalWindowController externController;
    private SecurityWindowController securityController;
    private SigFoxWindowController sigfoxController;
    private SettingsWindowController settingsWdController;
    private UpdaterCheckWindowController UpdaterCheckWndController;
    private ImportExportSettingsController importExportSettingsController;
    public OptionBytesTabsController optionBytesTabsController;
    private Programmer programmer;
    public EditionWindow editWindow;

    public IProgrammer.debugConnectParameters dbg = new IProgrammer.debugConnectParameters();
    /**
     * Stays null until set elsewhere. While it is null, displayOptionBytesWindow returns without
     * showing anything, and getOptionBytesSettings and updateOBTab do nothing.
     */
    public OptionBytesWindow optionBytes = null;

    /**
     * Made once by displaySvdWindow from the register files found for the device series at that
     * moment, then reused.
     */
    public SvdWindow svdWindow = null;
    public boolean isOptionBytesCompactView = false;

    /**
     * hamburgerOn and hamburgerRightOn say whether each side menu is open; the scene click filters
     * read them. The eventFiltered flags make sure each filter is installed only once.
     */
    private boolean hamburgerOn = false;
    private boolean hamburgerRightOn=false;
    private boolean eventFiltered = false;
    private boolean eventFilteredRight=false;
    
    /**
     * Static flags naming the view on display. Each show method clears the others and sets its
     * own. highlightCurrentButton tests them in a fixed order and the first true one wins, so two
     * true flags would highlight the earlier one in that order.
     */
    public static boolean isMcuCoreWinOpen = false;
    public static boolean isFaultAnalyzeWinOpen = false;
    public static boolean isCalWinOpen = false;
    public static boolean isWBWinOpen = false;
    public static boolean isSigFoxWinOpen = false;
    public static boolean isOBWinOpen = false;
    public static boolean isSWVWinOpen = false;
    public static boolean isOTPWinOpen = false;
    public static boolean isPMICWinOpen = false;
    public static boolean isSvdWinOpen = false;
    public static boolean isProgWinOpen=false;

    public static boolean isElWinOpen=false;
    public static boolean isSecurityWinOpen=false;
    public static boolean isAddServicesSelect=false;
    public static boolean isImportExportSettings =false;

    /**
     * Return code of the last mass erase. The erase task thread writes it and succeeded() reads it
     * on the JavaFX thread; 0 means success.
     */
    int eraseStatus = 0;
    private int msgCounter = 0;
    /**
     * Absolute path picked in compareMemoryToFile; getSelectedFile returns it.
     */
    private String sSelectedFile;

    /**
     * Last-used folders and files. They are static so file choosers in different windows open
     * where the user last was. Several are restored from config.properties in initialize.
     */
    public static File lastOpenFileDirWB = null;
    public static File lastDir=null;
    public static File lastOpenFileDir=null;
    public static  File lastBinOpenFileDir=null;
    public static String lastFile=null;
    public static String lastWbStack=null;
    public static String lastWbStackLoadAddress=null;
    public static String lastAddress=null;
    public static File lastOpenFileSFIlicense=null;
    public static File lastOpenFileSFI=null;
    public static File lastOpenFileRSSe=null;
    public static File lastOpenFileMcsv=null;
    public static File lastOpenFileOBKey=null;
    public static File lastOpenFileDAKey=null;
    public static File lastOpenFileDACert=null;
    public static File lastOpenFileDAPwd=null;

    public static File lastOpenDirectoryPwd=null;
    public static File lastOpenDirectoryOTP=null;
    public static File lastOpenDirectoryPMIC=null;
    public static File lastOpenFileTFA=null;

    public static ArrayList<String> filesList = new ArrayList<>();
    public static File lastOpenFileSSPlicense=null;
    public static File lastOpenFileSSP=null;

    /**
     * Divider positions kept as strings: logSize for the log split, configSize for the config
     * split. initialize restores them from the LogSize and ConfigSize properties, with 0.65 and
     * 0.83 as defaults.
     */
    public static String logSize="0.65";
    public static String configSize;

    /**
     * Settings read from config.properties in initialize. The field is static, so other
     * controllers can read and set entries through it.
     */
    public static Properties prop;

    /**
     * Width used to turn the config panel's pixel width into a divider fraction in the
     * configSplitPane listener.
     */
    public double normalMainWindowSize = 1160.0;
    static final int MAXfirstGlicherepeat = 100;
    public static int firstGlicherepeat = MAXfirstGlicherepeat;

    public static HostServices services;



    @FXML
    private HBox hboxWeb;

    /**
     * Plain-text copy of every logged line, without color or indent. saveLog writes it out and
     * clearLog empties it.
     */
    private String logMsg="";
    @FXML
    public InlineCssTextArea flow;
    @FXML
    public VirtualizedScrollPane sp;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private Parent ImpExpSettings;
    private FXMLLoader ImpExpSettingsWindowLoader;
    /**
     * Made on the first openUpdaterCheckWindow call and reused. iMenuUpdaterIdx keeps the menu
     * index passed at the last open and is read through getMenuUpdaterIdx.
     */
    Stage updaterStage = null;
    int iMenuUpdaterIdx = -1;

    public static boolean isExternalWindowCreated = false;
    private boolean bConnectStatus = false;
    public static Thread blankCheckThread = null;
    /**
     * Property change hub for updater progress. createUpdaterCheckWindow creates it on first use
     * and subscribes the updater check controller, so events fired on it reach that window.
     */
    public static PropertyChangeSupport progressBarDialogSignal = null;
    public static Process UpdaterProcess = null;

    /**
     * Same kind of hub for the FastROM database window; createFastROMDBWindow keeps exactly one
     * subscription of its controller.
     */
    public static PropertyChangeSupport fastROMProgressBarDialogSignal= null;

    public static Parent FastROMDBCheck;
    public static  FastROMDBWindowController fastROMDBWndController;
    private FXMLLoader fastROMDBWindowLoader = null;

    public  static Map<String, String> optionBytesSetting = null;

    public static String projectSettingsDeviceID = "";

    /**
     * Title for the import/export view. setImportExportWindowName rebuilds it with the current
     * project name.
     */
    public static String importExportWindowName = "Import/Export settings";

    /**
     * Returns null until showSecurityWindow has run once.
     */
    public SecurityWindowController getSecurityController() {
        return securityController;
    }

    /**
     * Loads the FastROM database view only when no loader exists yet, so later calls reuse the
     * loaded view and controller. If loading fails, only a console message is printed.
     */
    public  void createFastROMDBWindow(){
        if (fastROMDBWindowLoader == null ) {
            fastROMDBWindowLoader = new FXMLLoader(getClass().getResource("/fxml/FastROMDBWindow.fxml"));
            try {
                FastROMDBCheck = (Parent) (fastROMDBWindowLoader.load());
                fastROMDBWndController = fastROMDBWindowLoader.getController();
            } catch (IOException e) {
                System.out.println("Unable to load FastROMDBWindow.fxml");
            }
        }

        if (fastROMProgressBarDialogSignal == null)
        {
            fastROMProgressBarDialogSignal = new PropertyChangeSupport(this);
        }
        if ((fastROMProgressBarDialogSignal != null))
        {
            // Removing before adding leaves one subscription of the controller, however often this
            // method runs, so each event reaches the window once.
            fastROMProgressBarDialogSignal.removePropertyChangeListener(fastROMDBWndController);
            fastROMProgressBarDialogSignal.addPropertyChangeListener(fastROMDBWndController);
        }
    }

    /**
     * Passes the import to the programming view. Does nothing if that view has not been opened
     * yet.
     */
    public void setImpExpSettings(){
        if(progController!=null){
            progController.importAutoModeSettings();
        }
    }
    /**
     * Called from initialize. Loads the updater check window, links its controller back to this
     * one and subscribes it to progressBarDialogSignal, creating the signal on first use. Each
     * call reloads the FXML and adds another subscription.
     */
    public void createUpdaterCheckWindow(){
        updaterWindowLoader = new FXMLLoader(getClass().getResource("/fxml/UpdaterCheckWindow.fxml"));
        try {
            updaterCheck = (Parent) (updaterWindowLoader.load());
            UpdaterCheckWndController = (UpdaterCheckWindowController) updaterWindowLoader.getController();
            UpdaterCheckWndController.setMainController(this);
        } catch (IOException e) {
            System.out.println("Unable to load UpdaterCheckWindow.fxml");
        }

        if (progressBarDialogSignal == null)
        {
            progressBarDialogSignal = new PropertyChangeSupport(this);
        }
        if ((progressBarDialogSignal != null))
        {
            progressBarDialogSignal.addPropertyChangeListener(UpdaterCheckWndController);
        }


    }
    /**
     * Returns early when createUpdaterCheckWindow could not load the view. The stage is built once
     * and reused. Each call stores the menu index and has the controller refresh its progress bar
     * before the stage is shown.
     */
    private void openUpdaterCheckWindow(int iMenuIdx){
        if(updaterCheck==null){
            System.out.println("Unable to open Updater Check Window");
            return;
        }

        Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
        if (updaterStage == null){
            updaterStage = new Stage();
            updaterStage.setTitle("Updater download");
            updaterStage.setResizable(false);
            updaterStage.getIcons().add(settingsImage);
            Scene scene = new Scene(updaterCheck);
            updaterStage.setScene(scene);
        }

        if(UpdaterCheckWndController  != null){
            iMenuUpdaterIdx = iMenuIdx;
            UpdaterCheckWndController.updateProgressBar();
        }

        updaterStage.show();

    }
    int getMenuUpdaterIdx()
    {
        return iMenuUpdaterIdx;
    }
    /**
     * Until an update check has finished (updaterUpdateChecked is false), the download window
     * opens with menu index 1. After that, the updater tool starts directly. The copy-thread
     * prints are console diagnostics only.
     */
    public void startUpdaterWindow()
    {
        if(copyThread != null) {
            System.out.println("Start Updater => is Copy thread running : " + (copyThread.isAlive()));
            System.out.println("CopyThread Id => "+ copyThread);
        }

        if(updaterUpdateChecked == false)
        {
            openUpdaterCheckWindow(1);
            if( (copyThread != null) && ((copyThread.isAlive()) == true))
            {
                System.out.println("Copy Thread is running please wait");
            }
        }
        else
            launchUpdaterTool();
    }
    /**
     * Starts the external updater program for the host system and keeps its Process in the static
     * UpdaterProcess. A new process starts only when none was started or the last one has exited,
     * so repeated clicks do not open a second copy.
     */
    public void launchUpdaterTool()
    {
        try {

            // On Linux, bash -c receives FileManager.UPDATER_PATH as $0. The script exports that
            // folder as LD_LIBRARY_PATH so the updater finds its shared libraries next to it, then
            // runs the updater binary from the same folder.
            if (SystemUtils.IS_OS_LINUX) {
                Runtime rt = Runtime.getRuntime();
                String[] cmd = {
                        "/bin/bash",
                        "-c",
                        "export LD_LIBRARY_PATH=\"$0\"; \"$0\"/STM32CubePrgUpd",
                        FileManager.UPDATER_PATH
                };
                try {
                    if( (UpdaterProcess != null) &&
                            UpdaterProcess.isAlive())
                    {

                        System.out.println("Updater tool is already opened");
                    }
                    else
                    {
                        // Each fresh start is reported to analytics; a click while the tool is
                        // already running is only logged to the console.
                        UpdaterProcess = rt.exec(cmd);
                        System.out.println("Updater process start running!");
                        AnalyticsManager.sendGuiRequest("CubePRG_PF_Updater","true",false);

                    }
                }catch (IllegalThreadStateException e2)
                {
                    System.out.println("Updater tool process is still running");
                }


            } else if(SystemUtils.IS_OS_MAC) {
                // macOS uses the same bash scheme with DYLD_LIBRARY_PATH, the library search
                // variable that system's loader reads.
                Runtime rt = Runtime.getRuntime();
                String[] cmd = {
                        "/bin/bash",
                        "-c",
                        "export DYLD_LIBRARY_PATH=\"$0\"; \"$0\"/STM32CubePrgUpd",
                        FileManager.UPDATER_PATH
                };
                try {
                    if( (UpdaterProcess != null) &&
                            UpdaterProcess.isAlive())
                    {
                        System.out.println("Updater tool is already opened");
                    }
                    else
                    {
                        UpdaterProcess = rt.exec(cmd);
                        System.out.println("Updater process start running!");
                        AnalyticsManager.sendGuiRequest("CubePRG_PF_Updater","true",false);

                    }
                }catch (IllegalThreadStateException e2)
                {
                    System.out.println("Updater tool process is still running");
                }

            }
            else
            {
                // On any other system, the executable is expected in an updater folder under the
                // JVM temp directory and is started through cmd.exe /C.
                ProcessBuilder processBuilder = new ProcessBuilder();

                File execFile = new File(SystemUtils.getJavaIoTmpDir() + "/updater/STM32CubePrgUpd.exe");
                String[] commands = { "cmd.exe", "/C", String.valueOf(execFile) };
                processBuilder.command(commands);

                System.out.println(String.valueOf(execFile));
                try {
                    if( (UpdaterProcess != null) &&
                            UpdaterProcess.isAlive())
                    {
                        System.out.println("Updater tool is already opened");
                    }
                    else
                    {
                        UpdaterProcess = processBuilder.start();
                        System.out.println("Updater process start running!");
                        AnalyticsManager.sendGuiRequest("CubePRG_PF_Updater","true",false);
                    }
                }catch (IllegalThreadStateException e2)
                {
                    System.out.println("Updater tool process is still running");
                }
            }

            } catch (IOException e)
            {
                // Only an IOException from exec or start reaches here; it is printed to the
                // console and the UI is not told.
                e.printStackTrace();
                System.out.println(e.getMessage());
            }

    }
    /**
     * Does nothing until the firmware upgrade view has been opened and WBController exists.
     */
    public void mainEnableWbForBootloader(){
        if (WBController != null){
            WBController.enableWbForBootloader();
        }
    }
    /**
     * Opens a link on Linux and macOS instead of HostServices. The browse call runs on a new
     * thread so a slow desktop launcher cannot hold up the UI. A failure comes back to the JavaFX
     * thread as an error alert. If the desktop cannot browse, the click does nothing.
     */
    public void openHyperLinkLinux(final String urlString){

        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URL(urlString).toURI());
                } catch (IOException | URISyntaxException e) {
                    Platform.runLater(() -> {
                        Alert message = new Alert(AlertType.ERROR, "Unable to open link: " + urlString);
                        message.setHeaderText(null);
                        message.showAndWait();
                    });
                }
            }).start();
        }
    }

    /**
     * Adds one colored line to the log area. All work is posted with Platform.runLater, so callers
     * on device or timer threads never touch the text area directly, and lines appear in the order
     * they were posted.
     */
    private void  append_(String msg,String textColor) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String id="id"+Integer.toString(msgCounter++);
                String newId="id"+Integer.toString(msgCounter);
                String style="-fx-fill:"+textColor+"; -fx-font-size: 9pt;";
                // The two leading spaces indent the line on screen only; the copy added to logMsg
                // next has no indent.
                flow.append("  "+msg+"\n",style);
                logMsg=logMsg+msg+"\n";
                // Scrolls so the newest line stays in view.
                flow.requestFollowCaret();

            }
                
        });
    }

    
    
    public void refreshGlitchesMonitor()
    {
    }

    /*
        Description:
        This function is used to create the left and right side menu buttons.
     */
    private void createMenuButtons() {
        // Builds the code-made menu buttons (sigfox, wb, svd, otp, pmic) with a 25x25 icon and the
        // shared transparent white-text style. Each one gets its own separator and a click
        // handler. No button is put into a menu here; the activate and set...Visibility methods
        // insert them later. initialize calls this early, before any method reads these fields.
        String sStyle = "-fx-background-color: transparent; -fx-border-color: transparent;-fx-text-fill: white;-fx-font-size: 15;-fx-cursor:hand;-fx-padding: 5 5;";


        Image sigfoxImage = new Image(getClass().getResourceAsStream("/images/sigfox.png"), 25, 25, false, false);
        sigfox = new Button("", new ImageView(sigfoxImage));
        sigfox.setId("sigfox");
        sigfox.setStyle(sStyle);

        sigfoxSeparator = new Separator();
        sigfoxSeparator.getStylesheets().add("/styles/MainWindow.css");

        sigfox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                showSigFoxWindow(e);
            }
        });

        Image wbImage = new Image(getClass().getResourceAsStream("/images/wb.png"), 25, 25, false, false);
        wb = new Button("", new ImageView(wbImage));
        wb.setId("wb");
        wb.setPrefWidth(300);
        wb.setStyle(sStyle);
        wb.setAlignment(Pos.TOP_LEFT);

        wbSeparator = new Separator();
        wbSeparator.getStylesheets().add("/styles/MainWindow.css");

        wb.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                showWBWindow(e);
            }
        });
        Image svdImage = new Image(getClass().getResourceAsStream("/images/svd.png"), 25, 25, false, false);
        svd = new Button("", new ImageView(svdImage));
        svd.setId("svd");
        svd.setPrefWidth(300);
        svd.setStyle(sStyle);

        svd.setAlignment(Pos.TOP_LEFT);
        svdSeparator = new Separator();
        svdSeparator.getStylesheets().add("/styles/MainWindow.css");

     svd.setOnAction(new EventHandler<ActionEvent>() {
         @Override
         public void handle(ActionEvent e) {
             showSvdWindow(e);
         }
     });
        Image otpImage = new Image(getClass().getResourceAsStream("/images/otp.png"), 25, 25, false, false);
        otp = new Button("", new ImageView(otpImage));
        otp.setId("otp");
        otp.setPrefWidth(300);
        otp.setStyle(sStyle);
        
        otp.setAlignment(Pos.TOP_LEFT);
        otpSeparator = new Separator();
        otpSeparator.getStylesheets().add("/styles/OtpWindow.css");

        otp.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                showOTPWindow(e);
            }
        });

        Image pmicImage = new Image(getClass().getResourceAsStream("/images/nvm.png"), 25, 25, false, false);
        pmic = new Button("", new ImageView(pmicImage));
        pmic.setId("pmic");
        pmic.setPrefWidth(300);
        pmic.setStyle(sStyle);

        pmic.setAlignment(Pos.TOP_LEFT);
        pmicSeparator = new Separator();
        pmicSeparator.getStylesheets().add("/styles/OtpWindow.css");

        pmic.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                showPMICWindow(e);
            }
        });

        // security comes from FXML; only its click handler is attached here.
        security.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                showSecurityWindow(e);
            }
        });

    }

    /*
        Description:
        This function is used to load the config windows.
     */
    private void createConfigLayout() {
        // Loads Config.fxml only if no loader exists yet; later calls return at once.
        if (configLoader != null) {
            return;
        }
        configLoader = new FXMLLoader(getClass().getResource("/fxml/Config.fxml"));
        try {
            System.out.println(configLoader.getLocation());
            config = (Parent) configLoader.load();
        } catch (IOException e) {
            System.out.println("Could not load Config.fxml");
            e.printStackTrace();
        }
    }
    
    /*
    Fonction that will be executed when the main window is open
*/
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs once when the main FXML is loaded. The analytics requests go out on a daemon
        // thread, so network delays cannot hold up window start-up or JVM exit.
        Utility.initializeMapDevicePwdWith();
        AnalyticsManager.initAnalytics();
        Runnable r = new Runnable() {
            @Override
            public void run(){
                AnalyticsManager.sendCliRequest();
                AnalyticsManager.sendBackupRequest();
            }
        };
        Thread t = new Thread (r);
        t.setDaemon(true);
        t.start();
        // The code-made menu buttons must exist before anything below, or a later visibility
        // method, touches them.
        createMenuButtons();
        flow.setEditable(false);
        newMenu.toFront();
        programmer = Programmer.getInstance();
        // Points the Programmer singleton at the loader folder before any connection is made.
        programmer.setLoadersPath(com.st.updaterManager.Utility.cubeProgrammerBinPath);       
        prop = new Properties();
        InputStream input = null;

        try {
            String cubeProg = com.st.updaterManager.Utility.getProgrammerPath();
            // config.properties lives in the programmer directory. An empty file is created on
            // first run, so the load below finds a file and every property starts as missing.
            File configPropertyFile = new File(cubeProg  +"config.properties");
            //If the file does'nt exist, a new file is created
            if (!configPropertyFile.exists()) {
                configPropertyFile.createNewFile();
            }



            input = new FileInputStream(configPropertyFile);

            // load a properties file
            prop.load(input);
            // Every property is optional. A null result leaves the target static field at its
            // default. Comma-separated values are split into lists owned by the other controllers.
            String lastInterface = prop.getProperty("interface");
            if(lastInterface != null) {
                ConfigController.lastInterface = Integer.valueOf(lastInterface);
            }
            String sExternalLoaders = prop.getProperty("SelectedExtLoaders");
            if(sExternalLoaders != null) {
                String[] extLoadersList = sExternalLoaders.split(",");
                for (String extLoader: extLoadersList) {
                    if (!extLoader.isEmpty())
                        ExternalWindowController.selectedExtLoaders.add(extLoader);
                }
            }
            // Imported external loaders are kept only if their file still exists in the
            // project-settings temp folder. On macOS and Linux that folder is the fixed /tmp path,
            // not java.io.tmpdir.
            String iExternalLoaders = prop.getProperty("ImportedExtLoaders");
            if(iExternalLoaders != null) {
                String[] extLoadersList = iExternalLoaders.split(",");
                for (String extLoader: extLoadersList) {
                    if (!extLoader.isEmpty()){
                        String tmpFolderPath = System.getProperty("java.io.tmpdir") + "ProjectSettings/externalLoader/";
                        if(SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX)
                        {
                            tmpFolderPath = "/tmp/ProjectSettings/externalLoader/";
                        }
                        File extLdrFile = new File(tmpFolderPath + extLoader);
                        if(extLdrFile.exists()){
                            ExternalWindowController.importedExtLoaders.add(extLoader);
                        }
                    }
                }
            }
            String savedFilter = prop.getProperty("LoadersFilter");
            if(savedFilter != null) {
                ExternalWindowController.filterSearch = savedFilter;
            }
            String iniAddresses = prop.getProperty("addresses");
            if(iniAddresses != null) {
                // Unlike the loader lists, empty items from split are kept here. For example, ",a"
                // gives an empty string and "a", while trailing empty items are dropped by split.
                String[] addresses = iniAddresses.split(",");
                for (String address: addresses) {
                    EditionController.addresses.add(address);
                }
            }
            String iniDownloadFile = prop.getProperty("downloadFileList");
            if(iniDownloadFile != null) {
                String[] files = iniDownloadFile.split(",");
                for (String file: files) {
                    ProgrammingWindowController.filesList.add(file);
                }
            }

            // A project already in the list is skipped, so a stored "p1,p1" restores a single
            // entry.
            String iniImportedProject = prop.getProperty("ImportedProjects");
            if(iniImportedProject != null) {
                String[] files = iniImportedProject.split(",");
                for (String file: files) {
                    if( !ImportExportSettingsController.importedProjects.contains(file) ){
                        ImportExportSettingsController.importedProjects.add(file);
                    }
                }
            }


            // get the property values
            String iniLastDownloadFile = prop.getProperty("lastDownloadFile");
            // The values below are read first and applied afterwards, each only when its property
            // is present.
            String iniReadPath=prop.getProperty("readFileLastPath");
            String iniBinReadPath=prop.getProperty("readBinDirLastPath");
            String iniLastOpenFile = prop.getProperty("readLastOpenFile");
            String iniLastCOM = prop.getProperty("lastCOM");
            String iniLastWbStack = prop.getProperty("lastWbStack");

            //key provisioning
            String iniLastOBKeyPath = prop.getProperty("lastOBKeyPath");
            String iniOBKey = prop.getProperty("OBKeyProvisioning");

            String iniLastDACertPath = prop.getProperty("lastDACertPath");
            String iniDACert = prop.getProperty("DACertFile");

            String iniLastDAPwdPath = prop.getProperty("lastDAPwdPath");
            String iniDAPwd = prop.getProperty("DAPwdFile");

            String iniLastDAKeyPath = prop.getProperty("lastDAKeyPath");
            String iniDAKey = prop.getProperty("DAKeyFile");

            //SFI
            String iniLastLicensePath = prop.getProperty("lastLicensePath");
            String iniSFILicense = prop.getProperty("SFILicense");

            String iniLastSFIPath = prop.getProperty("lastSFIPath");
            String iniSFIFiles = prop.getProperty("SFIFiles");

            //Proprietary RSSe Provisioning
            String iniLastRSSePath = prop.getProperty("lastRSSePath");
            String iniRSSeFile = prop.getProperty("RSSeFiles");

            //Market Specific Config & Volatile settings Provisioning
            String iniLastMcsvPath = prop.getProperty("lastMcsvPath");
            String iniMcsvFile = prop.getProperty("mcsvFiles");

            // SVD viewer
            String iniLastSvdDevice = prop.getProperty("lastSvdDevice");
            String iniLastSvdPeriph = prop.getProperty("lastSvdPeriph");
            String iniLastDeviceId = prop.getProperty("lastDeviceId");
            //SWV
            String iniSWVFreq = prop.getProperty("SWVFreq");
            String iniSWVPort =prop.getProperty("SWVPort");
            String iniSWVActivateColor =prop.getProperty("SWVActivateColor");
            String iniLastSWVDir = prop.getProperty("lastSWVDir");
            String iniLastSWVLogPath = prop.getProperty("lastSWVLogPath");
            //OTP
            String iniLastOtpDownloadPath = prop.getProperty("lastOtpDownloadPath");
            String iniLastOtpStartWordID = prop.getProperty("lastOtpDownloadStartID");
            String iniLastOtpLockCheck = prop.getProperty("lastOtpLockCheck");

            String iniLastLicensePathSSP = prop.getProperty("sspLastLicensePath");
            String iniSSPLicense = prop.getProperty("SSPLicense");
            String iniLastSSPPath = prop.getProperty("lastSSPPath");
            String iniSSPFiles = prop.getProperty("SSPFiles");
            String iniLastTFAPath = prop.getProperty("lastTFAPath");
            String iniTFAFile = prop.getProperty("TFAFiles");

            if(iniLastDownloadFile != null) {
                ProgrammingWindowController.filePath=prop.getProperty("lastDownloadFile");
            }
            if (iniLastWbStack != null) {
                String[] files = iniLastWbStack.split(",");
                for (String file: files) {
                    WBWindowController.filesList.add(file);
                }
            }
            String iniLastWbStackLoadAddress = prop.getProperty("lastWbStackLoadAddress");
            if(iniLastWbStackLoadAddress != null) {
                WBWindowController.wbStartAddressField=iniLastWbStackLoadAddress;
            }

            // The same stored read path seeds both the general chooser folder and the firmware
            // upgrade chooser folder.
            if(iniReadPath !=null) {
                lastOpenFileDir=new File(iniReadPath);

            }
            if(iniReadPath !=null) {
                lastOpenFileDirWB=new File(iniReadPath);

            }
            if(iniBinReadPath!=null){
                lastBinOpenFileDir= new File(iniBinReadPath);
            }
            if(iniLastOpenFile!=null) {
                lastFile = iniLastOpenFile;
            }
            String iniLastAddress = prop.getProperty("lastAddress");
            if(iniLastAddress != null) {
                ProgrammingWindowController.AddressField=iniLastAddress;
            }
            if(iniLastCOM!= null)
            {
                ConfigController.lastCOM = iniLastCOM;
            }
            if(iniLastWbStack!= null)
            {
                lastWbStack = iniLastWbStack;
            }
            if(iniLastWbStackLoadAddress!= null)
            {
                lastWbStackLoadAddress = iniLastWbStackLoadAddress;
            }
            // Each security file list (SFI license, OB key, debug key, certificate, password,
            // RSSe, mcsv, SSP, TFA) is restored the same way, item by item with no de-duplication.
            // Its last-used folder goes into a matching static path field.
            if(iniSFILicense != null) {
                String[] filesSFILicense = iniSFILicense.split(",");
                for (String file: filesSFILicense) {
                    SecurityWindowController.sfiLicenseFilesList.add(file);
                }
            }
            if(iniOBKey != null) {
                String[] filesOBKey = iniOBKey.split(",");
                for (String file: filesOBKey) {
                    SecurityWindowController.OBKEYFilesList.add(file);
                }
            }
            if(iniDAKey != null) {
                String[] filesDAKey = iniDAKey.split(",");
                for (String file: filesDAKey) {
                    SecurityWindowController.DAKEYFilesList.add(file);
                }
            }
            if(iniDACert != null) {
                String[] filesDACert = iniDACert.split(",");
                for (String file: filesDACert) {
                    SecurityWindowController.DACertFilesList.add(file);
                }
            }
            if(iniDAPwd != null) {
                String[] filesDAPwd = iniDAPwd.split(",");
                for (String file: filesDAPwd) {
                    SecurityWindowController.DAPwdFilesList.add(file);
                }
            }
            if(iniLastLicensePath != null) {
                SecurityWindowController.filePathLicense = prop.getProperty("lastLicensePath");
            }
            if(iniLastOBKeyPath != null) {
                SecurityWindowController.filePathOBKey = prop.getProperty("lastOBKeyPath");
            }
            if(iniLastDAKeyPath != null) {
                SecurityWindowController.filePathDAKey = prop.getProperty("lastDAKeyPath");
            }
            if(iniLastDAPwdPath != null) {
                SecurityWindowController.filePathDAPwd = prop.getProperty("lastDAPwdPath");
            }
            if(iniLastDACertPath != null) {
                SecurityWindowController.filePathDACert = prop.getProperty("lastDACertPath");
            }
            if(iniSFIFiles != null) {
                String[] filesSFI = iniSFIFiles.split(",");
                for (String file: filesSFI) {
                    SecurityWindowController.sfiFilesList.add(file);
                }
            }
            if(iniLastSFIPath != null) {
                SecurityWindowController.filePathLicense = prop.getProperty("lastSFIPath");
            }
            if(iniRSSeFile != null) {
                String[] filesRSSe = iniRSSeFile.split(",");
                for (String file: filesRSSe) {
                    SecurityWindowController.RSSeFilesList.add(file);
                }
            }
            if(iniLastRSSePath != null) {
                SecurityWindowController.filePathRSSe = prop.getProperty("lastRSSePath");
            }
            if(iniMcsvFile != null) {
                String[] filesMcsv = iniMcsvFile.split(",");
                for (String file: filesMcsv) {
                    SecurityWindowController.mcsvFilesList.add(file);
                }
            }
            if(iniLastMcsvPath != null) {
                SecurityWindowController.filePathMcsv = prop.getProperty("lastMcsvPath");
            }
            if(iniSSPLicense != null) {
                String[] filesSSPLicense = iniSSPLicense.split(",");
                for (String file: filesSSPLicense) {
                    SecurityWindowController.sspLicenseFilesList.add(file);
                }
            }
            if(iniLastLicensePathSSP != null) {
                SecurityWindowController.sspFilePathLicense = prop.getProperty("sspLastLicensePath");
            }
            if(iniSSPFiles != null) {
                String[] filesSSP = iniSSPFiles.split(",");
                for (String file: filesSSP) {
                    SecurityWindowController.sspFilesList.add(file);
                }
            }
            if(iniLastSSPPath != null) {
                SecurityWindowController.sspFilePathLicense = prop.getProperty("lastSSPPath");
            }
            if(iniTFAFile != null) {
                String[] filesTFA = iniTFAFile.split(",");
                for (String file: filesTFA) {
                    SecurityWindowController.tfaFilesList.add(file);
                }
            }
            if(iniLastTFAPath != null) {
                SecurityWindowController.sspFilePathLicense = prop.getProperty("lastTFAPath");
            }
            // The register view restores its last device, peripheral and device id. The last two
            // are parsed as short values.
            if (iniLastSvdDevice != null) {
                SvdWindow.lastSvdDevice = iniLastSvdDevice;
            }
            if (iniLastSvdPeriph != null) {
                SvdWindow.lastSelectedPeriph = Short.valueOf(iniLastSvdPeriph);
            }
            if (iniLastDeviceId != null) {
                SvdWindow.lastDeviceId = Short.valueOf(iniLastDeviceId);
            }

            // Serial wire viewer settings: clock frequency as a double, port as text, color switch
            // as a boolean, and the last folder and log path.
            if (iniSWVFreq != null) {
                SWVWindowController.systemClock = Double.valueOf(iniSWVFreq);
            }

            if (iniSWVPort != null) {
                SWVWindowController.portValue = iniSWVPort;
            }
            if (iniSWVActivateColor != null) {
                SWVWindowController.activateColors = Boolean.valueOf(iniSWVActivateColor);
            }

            if (iniLastSWVDir != null) {
                SWVWindowController.lastDir = new File(iniLastSWVDir);
            }
            if (iniLastSWVLogPath != null) {
                SWVWindowController.filePath = iniLastSWVLogPath;
            }
            if(iniLastOtpDownloadPath!= null)
            {
                OtpWindowController.lastOtpDownloadPath = iniLastOtpDownloadPath;
            }
            if(iniLastOtpStartWordID!= null)
            {
                OtpWindowController.lastOtpDownloadStartID = iniLastOtpStartWordID;
            }

            if(iniLastOtpLockCheck!= null)
            {
                OtpWindowController.lastOtpLockChecked = iniLastOtpLockCheck;
            }

            String iniLogPath =  prop.getProperty("logLastPath");
            if(iniLogPath!=null)
            {
                lastDir=new File(iniLogPath);
            }

            // Integer.decode takes decimal or 0x-prefixed hex, so "0x1" and "1" give the same
            // mode. Unparsable text leaves the mode at 0 after a console message. A stored
            // connection mode of 5 is loaded as 4.
            String connectionMode =  prop.getProperty("connectionMode");
            int  cmode = 0;
            int  rmode = 0;
            if(connectionMode!=null)
            {
                try{
                    cmode = Integer.decode(connectionMode);
                    if(cmode==5)
                        cmode=4;
                }catch(NumberFormatException ex){
                    System.out.println("No connection mode");
                }

            }
            String resetMode =  prop.getProperty("resetMode");
            if(resetMode!=null)
            {
                try{
                    rmode=Integer.decode(resetMode);
                }catch(NumberFormatException ex){
                    System.out.println("No reset mode");
                }

            }
            ConfigController.cMode = cmode;
            ConfigController.rMode = rmode;

            String accessPort =  prop.getProperty("accessPort");
            int  aPort = 0;
            if(accessPort!=null)
            {
                try{
                    aPort = Integer.decode(accessPort);
                }catch(NumberFormatException ex){
                    System.out.println("No access port");
                }

            }
            ConfigController.accPort = aPort;

            // The baud rate falls back to 115200 only when the key is missing. A value that is
            // present but unparsable leaves 0.
            int  bRate = 0;
            String baudrate =  prop.getProperty("baudrate");
            if(baudrate!=null)
            {
                try{
                    bRate = Integer.decode(baudrate);
                }catch(NumberFormatException ex){
                    System.out.println("No baudrate");
                }

            }
            else {
                bRate = 115200;
            }


            ConfigController.bRate = bRate;


            // The same three settings are read again under the ...Jlk keys into separate
            // ConfigController fields, with the same 0 fallbacks. No 5-to-4 mapping is done here.
            String connectionModeJlk =  prop.getProperty("connectionModeJlk");
            int  cmodeJlk = 0;
            int  rmodeJlk = 0;
            if(connectionModeJlk!=null)
            {
                try{
                    cmodeJlk = Integer.decode(connectionModeJlk);
                }catch(NumberFormatException ex){
                    System.out.println("No connection mode");
                }

            }
            String resetModeJlk =  prop.getProperty("resetModeJlk");
            if(resetModeJlk!=null)
            {
                try{
                    rmodeJlk=Integer.decode(resetModeJlk);
                }catch(NumberFormatException ex){
                    System.out.println("No reset mode");
                }

            }
            ConfigController.cModejlk = cmodeJlk;
            ConfigController.rModejlk = rmodeJlk;

            String accessPortJlk =  prop.getProperty("accessPortJlk");
            int  aPortJlk = 0;
            if(accessPortJlk!=null)
            {
                try{
                    aPortJlk = Integer.decode(accessPortJlk);
                }catch(NumberFormatException ex){
                    System.out.println("No access port");
                }

            }
            ConfigController.accPortjlk = aPortJlk;


            // Boolean.valueOf returns false for a missing key, so checkboxes with no saved value
            // start unticked.
            ProgrammingWindowController.verifyCheck = Boolean.valueOf(prop.getProperty("verify"));
            ProgrammingWindowController.skipCheck = Boolean.valueOf(prop.getProperty("skip"));
            ProgrammingWindowController.resetCheck = Boolean.valueOf(prop.getProperty("reset"));
            ProgrammingWindowController.fullChipEraseCheck = Boolean.valueOf(prop.getProperty("fullChipErase"));
            ProgrammingWindowController.programmingOptionEnableCheck = Boolean.valueOf(prop.getProperty("downloadOptions"));
            ProgrammingWindowController.obEnableCheck = Boolean.valueOf(prop.getProperty("obEnable"));
            ProgrammingWindowController.obCommand = prop.getProperty("obCommands");
            prop.getProperty("nbLoadersSelected");
            prop.getProperty("loaderIndex");

        } catch (IOException ex) {
            // An IOException stops the reading at the point of failure; fields not yet set keep
            // their defaults. The finally block closes the stream either way.
            System.out.println("No properties file found");
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        

        editWindow = EditionWindow.getInstance();

        // create display callback (to see log on UI)
        programmer.callbacks.initProgressBar = new IProgrammer.displayCallBacks.InitPB() {
            @Override
            public void invoke() {

                // Each display callback may be invoked from outside the JavaFX thread, so it posts
                // its UI work with Platform.runLater. All three are assigned before
                // setDisplayCallbacks below hands them to the programmer.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(0.0);
                    }
                });

            }
        };
        // Receives a message type and text from the programmer and turns them into a timestamped,
        // colored log line plus, for some types, a popup.
        programmer.callbacks.logMessage = new IProgrammer.displayCallBacks.logM() {

            @Override
            public void invoke(int msgType, WString text) {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf;
                        if (verbo1.isSelected()) {
                            sdf = new SimpleDateFormat("HH:mm:ss");
                        } else {
                            sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                        }
                            String msgText =text.toString();
                        // Types other than the three verbosity levels always pass. A verbosity
                        // message passes when its ordinal is at or below the ordinal of the
                        // selected level. For example, with verbo2 selected a Verbosity_2 message
                        // passes the second test. Newlines are stripped, and text left empty is
                        // not logged.
                        if(((msgType != MSGTYPE.Verbosity_1.ordinal()) && (msgType != MSGTYPE.Verbosity_2.ordinal()) && (msgType != MSGTYPE.Verbosity_3.ordinal())) || ((msgType <= MSGTYPE.Verbosity_1.ordinal()) && verbo1.isSelected()) || ((msgType <= MSGTYPE.Verbosity_2.ordinal()) && verbo2.isSelected()) || ((msgType <= MSGTYPE.Verbosity_3.ordinal()) && verbo3.isSelected())) {
                            msgText = text.toString().replace("\n", "");
                            if(!msgText.isEmpty()) {
                                // Errors, green info and warnings have their own colors whether or
                                // not they pop up. Verbosity 2 and 3 and titles get their own
                                // colors too. LogGuiNoDisplay is skipped, and anything else is
                                // logged in blue.
                                if (msgType == MSGTYPE.Error.ordinal() || msgType == MSGTYPE.ErrorNoPopup.ordinal()) {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#AE0158");
                                } else if (msgType == MSGTYPE.GreenInfo.ordinal() || msgType == MSGTYPE.GreenInfoNoPopup.ordinal()) {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#BACB16");
                                } else if (msgType == MSGTYPE.Warning.ordinal() || msgType == MSGTYPE.WarningNoPopup.ordinal()) {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "orange");
                                }else if (msgType == MSGTYPE.Verbosity_3.ordinal()) {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#506987");
                                } else if (msgType == MSGTYPE.Verbosity_2.ordinal()) {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#1E90FF");
                                } else if (msgType == MSGTYPE.Title.ordinal()) {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "#e20dcd");
                                } else if (msgType == MSGTYPE.LogGuiNoDisplay.ordinal()) {
                                    // not displayed in the log panel
                                } else {
                                    append_(sdf.format(cal.getTime()) + " : " + msgText, "blue");
                                }
                            }
                        }

                        // Popups appear only for GreenInfo, Warning and Error; the NoPopup
                        // variants are only logged. The Error popup is skipped once the programmer
                        // reports a cancel, so an abort does not raise an error dialog.
                        // showAndWait holds this posted task until the user closes the dialog.
                        Alert message = null;
                        if (msgType == MSGTYPE.GreenInfo.ordinal()) {
                            message = new Alert(AlertType.INFORMATION, msgText);
                            message.setHeaderText(null);
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            message.showAndWait();
                        }
                        if (msgType == MSGTYPE.Warning.ordinal()) {
                            message = new Alert(AlertType.WARNING, msgText);
                            message.setHeaderText(null);
                            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                            message.showAndWait();
                        }
                        if (msgType == MSGTYPE.Error.ordinal()) {
                            if (programmer.isCanceled()) {
                            } else {
                                message = new Alert(AlertType.ERROR, msgText);
                                message.setHeaderText(null);
                                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                message.showAndWait();
                            }
                        }
                    }
                });

            }
        };

        // Progress as x done out of y. For example, x=3 and y=4 give a bar of 0.75 and "75%". The
        // percent is clamped to 0..100. With y=0, double division gives Infinity or NaN, which the
        // cast and clamp turn into 100% or 0%.
        programmer.callbacks.loadBar = new IProgrammer.displayCallBacks.loadB() {

            @Override
            public void invoke(int x,int y,int z) {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setStyle("-fx-accent: #BACB16");
                        progressBar.setProgress((double) x / y);

                        double percentValue = (double)x/y;
                        percentValue *= 100;
                        int per = (int) (percentValue);
                        if (per > 100) {per = 100;}
                        if (per < 0) {per = 0;}
                        percent.setText(per + "%");

                    }
                });
            }
        };

        programmer.setDisplayCallbacks();
        // sideMenu is taken out of the stack pane, so the FXML's side menu node is not displayed.
        stackPane.getChildren().remove(sideMenu);

        // Draw round button.
        graph = color.getGraphicsContext2D();
        // Starts in the disconnected color; setConnectedLed repaints the same 19-pixel disc later.
        graph.setFill(Color.valueOf("#AE0158"));
        graph.fillOval(0,0,19,19);
        // Adding the edit window and swapping puts it at index 0, ahead of the item the pane
        // already holds. Every later view switch replaces index 0 only and leaves the other item
        // in place.
        splitPane.getItems().add(editWindow);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);

        // Verbosity levels :
        verbosityGroup = new ToggleGroup();
        // The group makes the three levels exclusive; fire() then selects level 1, so the log
        // starts at that level.
        verbo1.setToggleGroup(verbosityGroup);
        verbo2.setToggleGroup(verbosityGroup);
        verbo3.setToggleGroup(verbosityGroup);
        verbo1.fire();
        // Temporary position; the saved LogSize value overrides it further down.
        splitPane.getDividers().get(0).setPosition(1);
        // Config.fxml is loaded here and placed beside splitPane in configSplitPane. Its
        // controller is then linked both ways with this controller and with the edit window. It
        // must be loaded before the divider listeners below read configController.
        configLoader = new FXMLLoader(getClass().getResource("/fxml/Config.fxml"));
        try {
            config = (Parent) configLoader.load();
        } catch (IOException e) {
            System.out.println("Could not load Config.fxml");
            e.printStackTrace();
        }
        configSplitPane.getItems().addAll(splitPane, config);
        configController = configLoader.getController();
        highlightCurrentButton(memEdit);
        configController.setMainController(this);
        editWindow.setConfigController(configController);
        editWindow.setMainController(this);

        // Saved divider fractions come back with defaults 0.83 and 0.65. Double.valueOf throws on
        // text that is not a number.
        configSize = prop.getProperty("ConfigSize", "0.83");
        logSize = prop.getProperty("LogSize", "0.65");
        configSplitPane.setDividerPosition(0, Double.valueOf(configSize));
        splitPane.setDividerPosition(0, Double.valueOf(logSize));

        cancel.setDisable(true);
        // When the log divider moves, its new position is remembered for saving. On Linux any
        // value other than 0.65 is reset to 0.65, both in logSize and in the LogSize property.
        splitPane.getDividers().get(0).positionProperty().addListener((Observable observable) -> {
            logSize = Double.toString(splitPane.getDividerPositions()[0]);
            if ( (logSize.compareTo("0.65") != 0) && SystemUtils.IS_OS_LINUX ){
                logSize = "0.65";
                prop.setProperty("LogSize","0.65");            
            }});
        // configSize comes from the config panel's width, not from the divider. For example, a
        // 197.2-pixel panel gives 1 - 197.2/1160 = 0.83.
        configSplitPane.getDividers().get(0).positionProperty().addListener((Observable observable) ->
                configSize = Double.toString(1-configController.configPanel.getWidth() / normalMainWindowSize));
        // Each footer link opens its page through openHyperLinkLinux on Linux and macOS, and
        // through HostServices elsewhere. On those other systems, services must be set before a
        // click.
        DataNoticeHypLink.setTooltip(new Tooltip("Download data notice"));
        DataNoticeHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://www.st.com/content/st_com/en/common/privacy-portal/privacy-notices/stm32cubeprog-data-collection-information-notice.html");
            }
            else{
                services.showDocument("https://www.st.com/content/st_com/en/common/privacy-portal/privacy-notices/stm32cubeprog-data-collection-information-notice.html");
            }
        });

        STHypLink.setTooltip(new Tooltip("Go to ST home page"));
        STHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://www.st.com");
            }
            else{
                services.showDocument("https://www.st.com");
            }});

        CmHypLink.setTooltip(new Tooltip("Go to ST Community Forum"));
        CmHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://community.st.com");
            }
            else{
                services.showDocument("https://community.st.com");
            }});

        TwHypLink.setTooltip(new Tooltip("Go to ST X (Twitter) profile"));
        TwHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://twitter.com/st_world");
            }
            else{
                services.showDocument("https://twitter.com/st_world");
            }});

        YtHypLink.setTooltip(new Tooltip("Go to ST Youtube channel"));
        YtHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://www.youtube.com/playlist?list=PLnMKNibPkDnGZb0NkLeSRkTY79bvP7vzY");
            }
            else{
                services.showDocument("https://www.youtube.com/playlist?list=PLnMKNibPkDnGZb0NkLeSRkTY79bvP7vzY");
            }});

        FbHypLink.setTooltip(new Tooltip("Go to ST Facebook profile"));
        FbHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://www.facebook.com/STMicroelectronics.NV");
            }
            else{
                services.showDocument("https://www.facebook.com/STMicroelectronics.NV");
            }});

        LgHypLink.setTooltip(new Tooltip("Go to ST Product Longevity Commitment page"));
        LgHypLink.setOnAction(event -> {
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
                openHyperLinkLinux("https://www.st.com/content/st_com/en/support/resources/product-longevity.html");
            }
            else{
                services.showDocument("https://www.st.com/content/st_com/en/support/resources/product-longevity.html");
            }});

        // The updater window is prepared even when updates are disabled. When EnableUpdater is
        // "true" in the updater ini, the update menu items appear and the copy thread starts after
        // a one-second sleep. The sleep runs on the JavaFX thread and delays window start-up by
        // that second.
        createUpdaterCheckWindow();
        com.st.updaterManager.Utility.setIniParameters();
        String enableUpdater = FileManager.getUpdateIniParameter("Programmer","EnableUpdater");
        if( (enableUpdater != null) && (enableUpdater.equals("true") ) )
        {
            updatesItem.setVisible(true);
            settingsItem.setVisible(true);
            copyThread = new CopyUpdaterThread(this, "CopyUpdater");
            try{
                Thread.sleep(1000);}catch(InterruptedException e){e.printStackTrace();}
            copyThread.start();
        }

        // The update link stays hidden and out of focus order until setConnectionStatus shows it.
        UpdHypLink.setFocusTraversable(false);
        UpdHypLink.setVisible(false);
        UpdHypLink.setTooltip(new Tooltip("Install updates"));
        UpdHypLink.setOnAction(event -> startUpdaterWindow());


    }

    /**
     * Lets the programming view register its controller, for example when it is created from
     * elsewhere.
     */
    void setProgrammingController(ProgrammingWindowController prgCtrl) {
        progController = prgCtrl;
    }
/*
    Descrition:
     This function is used to change the color and the message of the led status
     Arguments:
     @isConnected: indicates if ti is connected or not
*/
    void setConnectedLed(boolean isConnected) {
        // Repaints the LED disc in the connected or disconnected color and updates the label. It
        // touches the canvas, so it must run on the JavaFX thread.
        if (isConnected) {
            connectionState.setText("Connected");
            graph.setFill(Color.valueOf("#BACB16"));
            graph.fillOval(0, 0, 19, 19);
        } else {
            connectionState.setText("Not connected");
            graph.setFill(Color.valueOf("#AE0158"));
            graph.fillOval(0, 0, 19, 19);
        }
    }

    /*
        Description:
        This function is responsible of the live update.
     */
    @FXML
    public void liveUpdate(ActionEvent event) {
        // Live compare needs a connection. When disconnected, the checkbox is unticked at once and
        // the stop branch below runs instead.
        if (!configController.isConnected) {
            live.setSelected(false);
        }

        if (live.isSelected()) {
            // Polls once a second. Each round asks the edit window, on the JavaFX thread, to
            // compare data, then takes a permit from the semaphore given to the edit control. The
            // next round waits until a permit is released there. The loop ends when the checkbox
            // is cleared or the connection drops.
            Task<Void> LiveUp = new Task<Void>() {
                @Override
                protected Void call() throws InterruptedException {
                    Semaphore currentSemaphore=new Semaphore(0);
                    editWindow.editControl.setSemaphore(currentSemaphore);

                    while (true) {
                        if (!live.isSelected()) {
                            Thread.currentThread().interrupt();
                            return null;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        if (configController.isConnected) {

                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    editWindow.compareData();
                                }
                            });


                            currentSemaphore.acquire();
                        } else {
                            break;
                        }
                    }
                    return null;
                }
            };

            // Named daemon thread, so a running live loop does not keep the JVM alive at exit.
            readMemoryThread = new Thread(LiveUp, "LIVE UPDATE memory");
            readMemoryThread.setDaemon(true);
            readMemoryThread.start();
            // Compare mode is switched on right after the loop starts.
            editWindow.compareDataOn(true);
        } else {
            //stop thread and set modify to false
            if(readMemoryThread != null)
                readMemoryThread.stop();
            // Stopping switches compare mode off, then runs compareData once more with compare
            // mode off.
            editWindow.compareDataOn(false);
            editWindow.compareData();
        }

    }

    @FXML
    private void clearLog(ActionEvent event) {
        // Clears both the on-screen log and the plain-text copy that saveLog writes.
        logMsg="";
        flow.clear();

    }

    @FXML    
    private void saveLog(ActionEvent event) {
        // Saves the accumulated plain-text log (logMsg), not the styled area. The chooser opens in
        // lastDir when it still exists, and lastDir moves to the saved file's folder. Cancelling
        // the dialog writes nothing.
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter =new FileChooser.ExtensionFilter("Log files (*.log)", "*.log");
        fileChooser.getExtensionFilters().add(extFilter);

        if (lastDir != null && lastDir.exists()) {
            fileChooser.setInitialDirectory(lastDir);
        }

        File file = fileChooser.showSaveDialog(flow.getScene().getWindow());
        if (file == null) {
            return;
        }
        SaveFile(logMsg, file);
        lastDir = file.getParentFile();

    }

 private void SaveFile(String content, File file) {
        FileWriter fileWriter = null;

        try {
            // FileWriter replaces any existing file content. A write failure shows an error alert,
            // and finally closes the writer whether or not the write worked.
            fileWriter = new FileWriter(file);
            fileWriter.write(content);            
        } catch (IOException ex) {
            Alert message = new Alert(AlertType.ERROR, "Could not save log file!");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
        } finally {
            if (fileWriter != null)
                try {
                fileWriter.close();
            } catch (IOException ex) {
                 ex.printStackTrace();
            }
            
        }
    }
    
    
    @FXML
    public void cancelProgress(ActionEvent event) {
        cancelProgress();
    }
    /**
     * Asks the programmer to cancel and logs that. If the programming view exists and its
     * isAutoMode flag is false, the flag is set true and the automatic-mode button gets back its
     * start label and color. The config controls are then re-enabled and the device disconnected.
     */
    public void cancelProgress() {
        programmer.cancel();
        addLogMessage("aborting on going operation...");
        if (progController != null ) {
            if (!progController.isAutoMode) {
                progController.isAutoMode =true;
                progController.startAutomaticMode.setText("Start automatic mode");
                progController.startAutomaticMode.setStyle("-fx-background-color: #3AA8DB;");
                if (configController != null) {
                    configController.disableAllConfigComponents(false);
                    configController.disconnect();
             }   }
              }  

    }
    
    @FXML
    private void massErase(ActionEvent event) {
        // Closes the left menu first if it is open, then asks for an internal-memory full erase
        // without the external loader.
        if(hamburgerOn){
            hamburger.fire();
        }
        massErase(false);
    }

    /*
        Descriptin:
        This function is responsible of displaying the left side menu.
     */
    @FXML
    private void showSideMenu(ActionEvent event) {
        // Toggles the left menu. The icon rotation is the state: 0 opens, 90 closes. Any other
        // angle means a rotation is still running, so the new timer is cancelled and nothing
        // changes. Opening first closes the right menu if it is open.
        displayLogPanel();
        RotateTransition rot = new RotateTransition(Duration.millis(250), hamburger);
        final Timer animTimer = new Timer();
        if (hamburgerRight.getRotate()==90.0){
            showSideMenuRight(event);
        }
        if (hamburger.getRotate() == 0.0) {
            rot.setByAngle(90.0);
            rot.setCycleCount(1);
            rot.play();
            // Every 10 ms the menu grows by 15 px until it is at least 240 px wide; from 50 px
            // that takes about 13 ticks, roughly 130 ms. The labels are set once, on the JavaFX
            // thread, when the width is reached.
            animTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (newMenu.getWidth() < 240) {
                        newMenu.setMaxWidth(newMenu.getWidth() + 15);
                    } else {

                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    memEdit.setText("Memory & file editing");
                                    prog.setText("Erasing & programming");
                                    security.setText("Secure Programming");
                                    ob.setText("Option bytes");
                                    wb.setText("Firmware Upgrade Services");
                                    otp.setText("OTP MPU");
                                    svd.setText("Registers");
                                    pmic.setText("PMIC NVM");
                                    el.setText("External loaders");
                                    massErase.setText("Full chip erase");
                                    help.setText("Help");

                                }
                            });
                            // Ends both the task and its Timer, so the timer thread stops once the
                            // animation is done.
                            cancel();
                            animTimer.cancel();
                    }
                }
            }, 0, 10);

            hamburgerOn = true;
        } else if (hamburger.getRotate() == 90.0) {
            rot.setByAngle(-90.0);
            rot.setCycleCount(1);
            rot.play();
            // Closing clears the labels before the shrink starts. The timer then takes 15 px per
            // tick until the width is 50 or less.
            memEdit.setText(null);
            prog.setText(null);
            ob.setText(null);
            el.setText(null);
            wb.setText(null);
            otp.setText(null);
            pmic.setText(null);
            svd.setText(null);
            security.setText(null);
            massErase.setText(null);
            help.setText(null);
            sigfox.setText(null);
            animTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (newMenu.getWidth() > 50) {
                        newMenu.setMaxWidth(newMenu.getWidth() - 15);
                    } else {
                        cancel();
                        animTimer.cancel();
                    }
                }
            }, 0, 10);

            hamburgerOn = false;

        } else {
            animTimer.cancel();
        }
        // The scene-wide mouse filter is added only once. While the menu is open, a press right of
        // x=245 or above y=50 in scene coordinates fires the hamburger button, which closes the
        // menu.
        if(eventFiltered==false)
        {
            newMenu.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    if(hamburgerOn==true && (mouseEvent.getX()>245||mouseEvent.getY()<50))
                        hamburger.fire();
                }
            });
            eventFiltered =true;
        }

    }

    /*
        Description:
        This function is responsible of displaying the right side menu.
     */
    @FXML
    private void showSideMenuRight(ActionEvent event)
    {
        // Toggles the right menu with the same rotation-as-state scheme as showSideMenu. The size
        // listeners are added only while eventFilteredRight is still false: the menu height
        // follows paneRight, and any menu width change is copied to its buttons.
        rightMenu.setPrefWidth(300);
        rightMenu.setPrefHeight(configSplitPane.getHeight());
        if (!eventFilteredRight) {
        paneRight.heightProperty().addListener((ObservableValue<? extends Number> observableValue, Number oldHeight, Number newHeight) ->
                rightMenu.setPrefHeight(newHeight.doubleValue()));

        rightMenu.widthProperty().addListener((ObservableValue<? extends Number> observableValue, Number oldWidth, Number newWidth) ->
        {
            projectMode.setPrefWidth(newWidth.doubleValue());
            projectMode.setAlignment(Pos.TOP_LEFT);
            projectMode.requestLayout();
            core.setPrefWidth(newWidth.doubleValue());
            swv.setPrefWidth(newWidth.doubleValue());
            faultAnalyzer.setPrefWidth(newWidth.doubleValue());
            cal.setPrefWidth(newWidth.doubleValue());
            sigfox.setPrefWidth(newWidth.doubleValue());
            sigfox.setAlignment(Pos.TOP_LEFT);
            sigfox.requestLayout();
        });
        }
        displayLogPanel();
        RotateTransition rot = new RotateTransition(Duration.millis(250), hamburgerRight);
        Timer animTimer = new Timer();
        // If the left menu is open, it is closed first, and a separator left at the end of
        // SubRightMenu is dropped.
        if (hamburger.getRotate()==90.0){
            showSideMenu(event);

            if(!SubRightMenu.getChildren().isEmpty()) {
                if (SubRightMenu.getChildren().get(SubRightMenu.getChildren().size() - 1) instanceof Separator) {
                    SubRightMenu.getChildren().remove(SubRightMenu.getChildren().size() - 1);
                }
            }
        }
        // Opening makes sure SubRightMenu holds at least one separator. It then grows the width
        // like the left menu, while raising the sub-menu's max height by 1000 px per tick and
        // drawing a right border.
        if (hamburgerRight.getRotate() == 0.0){
            boolean separatorExists = false;
            for (Node node : SubRightMenu.getChildren()) {
                if (node instanceof Separator) {
                    separatorExists = true;
                    break;
                }
            }
            if(!separatorExists) {
                Separator separator = new Separator();
                SubRightMenu.getChildren().add(separator);
            }
            rot.setByAngle(90.0);
            rot.setCycleCount(1);
            rot.play();
            animTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (rightMenu.getWidth() < 240) {
                        rightMenu.setMaxWidth(rightMenu.getWidth() + 15);
                        SubRightMenu.setMaxHeight(SubRightMenu.getHeight()+1000);
                        rightMenu.setStyle("-fx-border-color: white;" +
                                "  -fx-border-width: 0 1 0 0;" +
                                "  -fx-border-style: solid;");

                    } else {

                        // The labels appear only after the width target is reached, posted to the
                        // JavaFX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                projectMode.setText("Import/Export settings");
                                core.setText("MCU core");
                                swv.setText("Serial Wire Viewer");
                                faultAnalyzer.setText("Fault Analyzer");
                                cal.setText("Calculator");
                                sigfox.setText("Sigfox Credentials");

                            }
                        });
                        cancel();
                        animTimer.cancel();
                    }
                }
            }, 0, 10);

            hamburgerRightOn = true;
        } else if (hamburgerRight.getRotate() == 90.0) {
            // Closing clears the labels, then shrinks the width and max height each tick and drops
            // the border until the width is 50 or less.
            rot.setByAngle(-90.0);
            rot.setCycleCount(1);
            rot.play();
            projectMode.setText(null);
            core.setText(null);
            swv.setText(null);
            faultAnalyzer.setText(null);
            cal.setText(null);
            sigfox.setText(null);
            animTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (rightMenu.getWidth() > 50) {
                        rightMenu.setMaxWidth(rightMenu.getWidth() - 15);
                        SubRightMenu.setMaxHeight(SubRightMenu.getHeight()-1000);
                        rightMenu.setStyle("");

                    } else {
                        cancel();
                        animTimer.cancel();
                    }
                }
            }, 0, 10);

            hamburgerRightOn = false;

        } else {
            animTimer.cancel();
        }
        // Installed once. While the right menu is open, a press with scene x above 2450 or y below
        // 50 fires hamburgerRight to close it.
        if(eventFilteredRight==false)
        {
            rightMenu.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    if(hamburgerRightOn==true && (mouseEvent.getX()>2450||mouseEvent.getY()<50))
                        hamburgerRight.fire();
                }
            });
            eventFilteredRight =true;
        }

    }
    
    /*
    Description:
    This function is used to load the memory and file editing window
 */
    @FXML
    public void showMemoryEditionTab(ActionEvent event) {
        // Shows the memory edit view. Every window flag is cleared, so highlightCurrentButton
        // falls through to memEdit.
        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen=false;
        isSecurityWinOpen=false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen= false;
        isPMICWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
        windowName.setText("Memory & File editing");
        // The divider position is saved before the swap and restored after it, because removing
        // and adding an item makes the split pane create a new divider.
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(editWindow);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(memEdit);
    }

    /**
     * Same switch as showMemoryEditionTab for callers with no event, except that the log panel's
     * visibility is left as it is.
     */
    public void goToMemoryEditionTab() {
        if(hamburgerOn){
            hamburger.fire();
        }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen=false;
        isSecurityWinOpen=false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen= false;
        isPMICWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
        windowName.setText("Memory & File editing");
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(editWindow);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(memEdit);
    }

/*
    Description:
    This function is responsible of displaying Erasing&programming window, it only loads it for the first time, else it just displays
 */
    private void displayProgrammingWindow() {
        // Loads the programming view on first use and reuses it afterwards. The connection monitor
        // is stopped during that first FXML load. The controller is re-linked with this
        // controller, the config controller and the edit window on every call, and the monitor is
        // restarted.
        windowName.setText("Erasing & Programming");

        if (program == null) {
            configController.stopConnectionMonitor();

            programmingWindowLoader = new FXMLLoader(getClass().getResource("/fxml/ProgrammingWindow.fxml"));
            try {
                program = (Parent) programmingWindowLoader.load();
            } catch (Exception e) {
                System.out.println("Unable to load ProgrammingWindow.fxml");
                return;
            }

        }
        // programmingWindowLoader is only set on the first load, so later calls get the same
        // controller with its state.
        progController = programmingWindowLoader.getController();
        progController.setMainController(this);
        progController.setConfigController(configController);
        progController.setEditionWindow(editWindow);
        // initExternalSectors(false) runs on every visit, not only the first.
        progController.initExternalSectors(false);
         configController.setProgrammingController(progController);
        configController.startConnectionMonitor();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(program);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(prog);
    }
    /*
    Description:
    This function is responsible of displaying the programming window.
*/
    @FXML
    private void showProgrammingWindow(ActionEvent event) {
        // For non-MPU devices that are connected and whose programming view already exists, the
        // sector table is refilled before the view is shown.
        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen=false;
        isSecurityWinOpen=false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = true;
        isSWVWinOpen = false;
        isOTPWinOpen= false;
        isPMICWinOpen = false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
        if(programmer.isMPU == false)
        {
            if(progController != null)
            {
                if(configController.isConnected == true)
                    progController.fillSectorTable();
            }
        }
        displayProgrammingWindow();

    }
/*
    Description:
    This function is responsible of displaying the ob interface.
*/
    public void displayOptionBytesWindow() {
        // Shows the option-bytes tab container. It is loaded once, and its listeners are wired to
        // configController and this controller at that time. Nothing happens while optionBytes is
        // null.
        windowName.setText("Option bytes");
        if(optionBytes == null) {
            System.out.println("OB null");
            return;
        }

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);

        if (optionBytesTabPane == null) {
            optionBytesTabPaneLoader = new FXMLLoader(getClass().getResource("/fxml/OptionBytes/OptionBytesTabContainer.fxml"));

            try {
                optionBytesTabPane = optionBytesTabPaneLoader.load();
                optionBytesTabsController = optionBytesTabPaneLoader.getController();
                optionBytesTabsController.setupListeners(configController,this);

            } catch (Exception e) {
                System.out.println("Unable to load OptionBytesTabContainer.fxml");
                return;
            }
        }

        splitPane.getItems().add(optionBytesTabPane);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(ob);
    }

    @FXML
    private void showOptionBytesWindow(ActionEvent event) {

        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = true;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;

        // When disconnected, a connection is started and the display waits for a listener on
        // ConfigController.waitForConnection. The listener resets that flag to false and removes
        // itself, so it acts for one connection only. When already connected, the view shows at
        // once.
        if (!configController.isConnected) {
            configController.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    displayOptionBytesWindow();
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);
                }
            });
        } else {
            displayOptionBytesWindow();
        }
    }

    /*
    Description:
    This function does the same as the one above but used by other controllers
*/
    @FXML
    public void showOptionBytesWindowNoEvent() {
        // Same flow as showOptionBytesWindow for callers outside the menu, except that the log
        // panel is not shown again.
        if(hamburgerOn){ hamburger.fire(); }
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = true;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;

        if(!configController.isConnected) {
            configController.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    displayOptionBytesWindow();
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);
                }
            });
        } else {
            displayOptionBytesWindow();
        }
    }
    /*
    Description:
    This function is responsible of displaying the MCU core window.Fo the first time, it loads it, else it just switches between windows.
*/
    public void displayMCUCoreWindow() {
        // Loads the core view once, pausing the connection monitor during the first load. On each
        // call the controller is registered with configController and the monitor restarted before
        // the swap.
        windowName.setText("MCU core");
        if (Core == null) {
                configController.stopConnectionMonitor();
            MCUCoreWindowLoader = new FXMLLoader(getClass().getResource("/fxml/MCUCoreWindow.fxml"));
            try {
                Core = (Parent) MCUCoreWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load MCUCore Window");
                return;
            }
        }
        MCUCoreController = MCUCoreWindowLoader.getController();
        configController.setInstance(MCUCoreController);
        configController.setMainController(this);
        MCUCoreController.setConfigController(configController);
        configController.startConnectionMonitor();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(Core);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(core);

    }
    /*
    Description:
    This function does as above but by events.
*/
   @FXML
    private void showMCUCoreWindow(ActionEvent event) {

        // Throwing inside the try sends a failed probe check to the error alert. The view needs
        // isStlinkTarget, isJlinkTarget or isStlinkPort to be true.
        displayLogPanel();
        try{
            if (!configController.isStlinkTarget() && !configController.isJlinkTarget() &&
                    !configController.isStlinkPort() ) {
                throw new Exception();
            }
        }catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "MCU core window requires ST-LINK connection");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = true;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
       // A running serial-wire reception is stopped before switching away from it, and its flag is
       // cleared.
       if( SWVWindowController.swvRunning == true) {
           SWVController.stopReception(null);
           isSWVWinOpen = false;
       }
        // MPU devices get no core view. When disconnected, the display waits for the connection
        // through a one-shot listener on waitForConnection.
        if( programmer.isMPU == false) {
            if (!configController.isConnected) {
              configController.connect();
            /*Wait for connection to complete*/
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        displayMCUCoreWindow();
                        ConfigController.waitForConnection.set(false);
                        ConfigController.waitForConnection.removeListener(this);
                    }
                });
            } else {
                displayMCUCoreWindow();
            }

            // Applies to a core controller left from an earlier visit. Its controls are
            // re-enabled, registers are read only when connected, and live update is disabled
            // while disconnected.
            if (MCUCoreController != null) {
                if(configController.isConnected == false)
                    live.setDisable(true);

                MCUCoreController.disableAll(false);
                MCUCoreController.disableAllButtons(false);
            if(configController.isConnected)
                MCUCoreController.ReadCoreReg();
            }    }

    }

    /* Description:
       This function is responsible of displaying the Fault Analyzer window, it only loads it for the first time, else it just displays

    */
    public void displayFaultAnalyzerWindow() {
        // Loads the fault view once and re-wires its controller with configController on every
        // call. The CPU manager component is added to its header box on each visit.
        displayLogPanel();
        windowName.setText("Fault Analyzer");
        if (fault == null) {
            configController.stopConnectionMonitor();
            FaultAnalyzerWindowLoader = new FXMLLoader(getClass().getResource("/fxml/FaultAnalyzerWindow.fxml"));
            try {
                fault = (Parent) FaultAnalyzerWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load Fault Analyzer Window");
                return;
            }
        }
        FaultAnalyzerController = FaultAnalyzerWindowLoader.getController();
        configController.setFaultAnalyzerInstance(FaultAnalyzerController);
        configController.setMainController(this);
        FaultAnalyzerController.getInstance(configController);
        FaultAnalyzerController.setConfigController(configController);
        configController.startConnectionMonitor();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(fault);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        FaultAnalyzerController.cpuComponent.addCPUManagerComponent(FaultAnalyzerController.testmHBox, Pos.TOP_RIGHT);
        highlightCurrentButton(faultAnalyzer);

    }
    /*
    Description:
    This function does as above but by events.
*/
    @FXML
    public void showFaultAnalyzerWindow(ActionEvent event) {

        // Same probe check as the core view: isStlinkTarget, isStlinkPort or isJlinkTarget must be
        // true.
        try{
            if (!configController.isStlinkTarget() && !configController.isStlinkPort() &&
                    !configController.isJlinkTarget() ) {
                throw new Exception();
            }
        }catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "Fault Analyzer window requires ST-LINK connection");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = true;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
        if( SWVWindowController.swvRunning == true) {
            SWVController.stopReception(null);
            isSWVWinOpen = false;
        }
        if( programmer.isMPU == false) {
            // Unlike the core view, this one starts a connection without waiting and displays at
            // once.
            if (!configController.isConnected) {
                configController.connect();
            }
            displayFaultAnalyzerWindow();

            String cpu = "";
            if (configController != null) {

                // The device structure is fetched again and stored on configController. With no
                // structure the CPU name stays empty. For any CPU name other than the one
                // compared, the secure box is removed. For that one, the box is removed and added
                // again, so it appears once, at the end of mainVbox.
                configController.deviceStructure = programmer.GetDeviceStructure();
                if (configController.deviceStructure != null) {
                    cpu = Programmer.byteArrayToString(configController.deviceStructure.cpu);
                }
                if (cpu.compareToIgnoreCase("Cortex-M33") != 0) {
                    FaultAnalyzerController.mainVbox.getChildren().remove(FaultAnalyzerController.secureHbox);

                } else {
                    FaultAnalyzerController.mainVbox.getChildren().remove(FaultAnalyzerController.secureHbox);
                    FaultAnalyzerController.mainVbox.getChildren().add(FaultAnalyzerController.secureHbox);
                }
            }
        }


}
/*
    Description:
    This function is responsible of displaying the calculator window.

*/
    public void displayCalculatorWindow() {
        // Loads the calculator view once. On every call its controller is linked with
        // configController and this controller and re-initialised before the swap.
        displayLogPanel();
        windowName.setText("Calculator");
        if (calculator == null) {
            configController.stopConnectionMonitor();
            CalculatorWindowLoader = new FXMLLoader(getClass().getResource("/fxml/CalculatorWindow.fxml"));
            try {
                calculator = (Parent) CalculatorWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load Calculator Window");
                return;
            }
        }
        CalculatorController= CalculatorWindowLoader.getController();
        CalculatorController.setConfigController(configController);
        CalculatorController.setMainController(this);
        CalculatorController.initializeCalculator();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(calculator);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(cal);

    }


    /*
    Description:
    This function does as above but by events.
 */
    @FXML
    public void showCalculatorWindow(ActionEvent event) {
        // The calculator has no probe or connection precondition.
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = true;
        isImportExportSettings = false;

        displayCalculatorWindow();
    }
    /*
Description:
This function is responsible of switching from one window to another.
*/

    public void displayWBWindow() {
        // Loads the firmware upgrade view once, pausing the monitor during that load. Each call
        // re-links its controller with configController before the swap.
        windowName.setText("Firmware Upgrade Services");

        if (WB == null) {
            configController.stopConnectionMonitor();

            WBWindowLoader = new FXMLLoader(getClass().getResource("/fxml/WBWindow.fxml"));
            try {
                WB = (Parent) WBWindowLoader.load();
            } catch (IOException e) {
                System.out.println("Unable to load WB Window");
                return;
            }
        }
        WBController = WBWindowLoader.getController();
        WBController.setMainController(this);
        configController.setInstanceWB(WBController);
        configController.setMainController(this);
        WBController.setConfigController(configController);
        configController.startConnectionMonitor();
        // With isSTLINKInterface set, the WB and user-key controls are disabled. Otherwise the
        // stlink restriction is lifted, while the user key and the bootloader-only controls are
        // disabled.
        if(ConfigController.isSTLINKInterface) {
            WBController.disableWbForStlink();
            WBController.disableUserKey();
        }
        else { WBController.NotdisableWbForStlink();
            WBController.disableUserKey();
            WBController.disableWbForBootloader();
        }
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(WB);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(wb);

    }

    /**
     * Rebuilds the static title from the fixed prefix each time, so project names never pile up.
     * For example, "demo" gives "Import/Export settings - Current project : demo", and an empty
     * name gives the prefix alone. The label change is posted to the JavaFX thread.
     */
    public static void setImportExportWindowName(String projectName, MainWindowController controller) {
        importExportWindowName = "Import/Export settings";
        if( !projectName.isEmpty() ) {
            importExportWindowName += " - Current project : " + projectName;
        }
        Platform.runLater(()->controller.windowName.setText(importExportWindowName));
    }
    /*
        Description:
        This function is responsible of displaying the Imp/Export settings.

     */
    @FXML
    public void showImpExpSettingsWindow(ActionEvent actionEvent) {
        // The project view is refused for Jlink targets and for MPU devices, each with its own
        // alert. Throwing inside each try routes the refusal to its catch.
        try {
            if (configController.isJlinkTarget()) {
                throw new Exception();
            }
        } catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "Project Mode Window is not yet supported for J-LINK interface.");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        try {
            if (programmer.isMPU) {
                throw new Exception(); } }
        catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "The STM32MP are not supported in the Project Mode.");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }

        windowName.setText(importExportWindowName);
        displayLogPanel();
        isMcuCoreWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isCalWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = false;
        isProgWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isAddServicesSelect = false;
        if(hamburgerRightOn){
            hamburgerRight.fire();
        }

        // Loaded once. isImportExportSettings becomes true only after a successful load, or on any
        // later visit; a failed load clears it and shows nothing.
        if( impExpSettingsWindowLoader == null ) {
            impExpSettingsWindowLoader = new FXMLLoader(getClass().getResource("/fxml/ImportExportSettingsWindow.fxml"));
            try {
                impExpSettings = (Parent) impExpSettingsWindowLoader.load();
                isImportExportSettings = true;
            } catch (Exception e) {
                System.out.println("Unable to load ImportExportSettingsWindow.fxml");
                isImportExportSettings = false;
                return;
            }
        } else {
            isImportExportSettings = true;
        }

        // The controller is re-linked and its WB visibility refreshed on every visit.
        importExportSettingsController = impExpSettingsWindowLoader.getController();
        importExportSettingsController.setMainController(this);
        importExportSettingsController.setConfigController(configController);
        importExportSettingsController.setWbVisibility();

        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(impExpSettings);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);

        highlightCurrentButton(projectMode);
    }
    /*
    Description:
    This function is responsible of displaying the sigfox interface.
*/
    public void displaySigFoxWindow()
    {
        // Unlike most views, this one is loaded fresh on every call. An existing view is dropped
        // and the monitor stopped before reloading. If loading fails, isSigFoxWinOpen is cleared
        // and nothing is swapped in.
        if(SigFOX != null)
        { SigFOX = null;
            configController.stopConnectionMonitor();
        }

            sigfoxWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SigFoxWindow.fxml"));
            try {
                SigFOX = (Parent) sigfoxWindowLoader.load();
                windowName.setText("Sigfox Credentials");
                isSigFoxWinOpen = true;
            } catch (IOException e) {
                System.out.println("Unable to load SigFox Window");
                isSigFoxWinOpen = false;
                return;
            }
        // The new controller is registered with configController, and the monitor is restarted
        // before the view replaces index 0.
        sigfoxController = sigfoxWindowLoader.getController();
        sigfoxController.setMainController(this);
        configController.setInstanceSigFox(sigfoxController);
        configController.setMainController(this);
        configController.startConnectionMonitor();
               sigfoxController.setConfigController(configController);
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(SigFOX);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        isMcuCoreWinOpen = false;isWBWinOpen = false;isSigFoxWinOpen = true;
        isOBWinOpen = false;isElWinOpen = false;
        isSecurityWinOpen = false;isFaultAnalyzeWinOpen=false;
        isProgWinOpen = false;isSWVWinOpen = false;
        isOTPWinOpen = false;isSvdWinOpen = false;isCalWinOpen = false;
        isImportExportSettings = false;
        highlightCurrentButton(sigfox);
    }


    /*
    Description:
    This function is responsible of displaying the sigfox interface.

 */
    @FXML
    private void showSigFoxWindow(ActionEvent event){
        // Jlink targets get an error alert. Otherwise the view shows only when already connected;
        // a click while disconnected does nothing.
        if(configController.isJlinkTarget() == true) {
            {
                Alert message=new Alert(AlertType.ERROR,"Sig Fox Window is not yet supported for J-Link interface! ");
                message.setHeaderText(null);
                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                message.showAndWait();
                return;
            } }
        if(configController.isConnected && (configController.isJlinkTarget()==false))
        {
            displayLogPanel();
            if (!configController.isConnected) {
                configController.connect();
            }
            displaySigFoxWindow();
        }
    }

    /*
            Description:
            This function is responsible of displaying the Firmware Upgrade Services interface.
         */
    @FXML
    private void showWBWindow(ActionEvent event) {
        // Acts only when already connected, so the connect branch below is not reached from here.
        // The view is displayed only for non-MPU devices.
        if(configController.isConnected)
        {
            displayLogPanel();
            if(hamburgerOn){
                hamburger.fire();
            }
            isMcuCoreWinOpen = false;isWBWinOpen = true;
            isSigFoxWinOpen = false;isOBWinOpen = false;
            isElWinOpen = false;isSecurityWinOpen = false;
            isFaultAnalyzeWinOpen=false;isProgWinOpen = false;
            isSWVWinOpen = false;isOTPWinOpen = false;
            isSvdWinOpen = false;
            isCalWinOpen = false;
            isImportExportSettings = false;

            if( programmer.isMPU == false) {
                if (!configController.isConnected) {
                    configController.connect();
                    displayWBWindow();
                } else {displayWBWindow();}
            }
        }
    }
    /*
    Description:
    This function is responsible of displaying the Serial Wire Viewer window.
*/
        public void displaySWVWindow() {
             // Loads the serial wire viewer once, pausing the monitor during that load. Each call
             // re-registers its controller with configController.
             windowName.setText("Serial Wire Viewer");
            if (SWV == null) {
                configController.stopConnectionMonitor();
                SWVWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SWVWindow.fxml"));
                try {
                    SWV = (Parent) SWVWindowLoader.load();
                } catch (IOException e) {
                    System.out.println("Unable to load SWV Window");
                    return;
                }
            }
            SWVController= SWVWindowLoader.getController();
            SWVController.setMainController(this);
            configController.setInstanceSWV(SWVController);
            configController.setMainController(this);
            SWVController.getInstance(configController);
            configController.startConnectionMonitor();
            double pos = splitPane.getDividers().get(0).getPosition();
            splitPane.getItems().remove(0);
            splitPane.getItems().add(SWV);
            ObservableList<Node> nodes = splitPane.getItems();
            Collections.swap(nodes, 0, 1);
            splitPane.getDividers().get(0).setPosition(pos);

            highlightCurrentButton(swv);

         }
            /*
            Description:
            This function does as above but by events.
         */
    @FXML
    private void showSWVWindow(ActionEvent event) {

        // Needs isStlinkTarget or isStlinkPort to be true. The view appears only if
        // programmer.swvIsSupported() returns 1; when a connection had to be opened, that check
        // waits for it to complete.
        displayLogPanel();
        try{
            if (!configController.isStlinkTarget() && !configController.isStlinkPort() ) {
                throw new Exception();
            }
        }catch (Exception e) {
            Alert message = new Alert(AlertType.ERROR, "Serial Wire Viewer window requires ST-LINK connection");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        if(hamburgerRightOn){
            hamburgerRight.fire();
        }
           if (!configController.isConnected) {
             configController.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                  @Override
                  public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                      ConfigController.waitForConnection.set(false);
                      ConfigController.waitForConnection.removeListener(this);

                      if(programmer.swvIsSupported() == 1)
                      {
                          displaySWVWindow();
                          isMcuCoreWinOpen = false;
                          isWBWinOpen = false;
                          isSigFoxWinOpen = false;
                          isOBWinOpen = false;
                          isElWinOpen = false;
                          isSecurityWinOpen = false;
                          isFaultAnalyzeWinOpen = false;
                          isProgWinOpen = false;
                          isSWVWinOpen = true;
                          isOTPWinOpen = false;
                          isSvdWinOpen = false;
                          isCalWinOpen = false;
                          isImportExportSettings = false;
                      }
                      else { return;}
                  }
              }); }
            else
            {
                if(programmer.swvIsSupported() == 1) {
                    isMcuCoreWinOpen = false;
                    isWBWinOpen = false;
                    isSigFoxWinOpen = false;
                    isOBWinOpen = false;
                    isElWinOpen = false;
                    isSecurityWinOpen = false;
                    isFaultAnalyzeWinOpen = false;
                    isProgWinOpen = false;
                    isSWVWinOpen = true;
                    isOTPWinOpen = false;
                    isSvdWinOpen = false;
                    isCalWinOpen = false;
                    isImportExportSettings = false;
                    displaySWVWindow();
                }
                else { return;}
            }

    }


    /*
    Description:
    This function is responsible of displaying the registers window.
 */
    public void displaySvdWindow() {

        // Looks up register description files for the device series; with none, the view is
        // refused. Reads configController.deviceStructure, so that structure must already be
        // filled.
        String[] svdFiles = SvdAdapter.getCompatibleSvdFiles(new String(configController.deviceStructure.series));
        if (svdFiles == null || svdFiles.length == 0 ) {
            Alert message=new Alert(AlertType.ERROR,"Register Viewer is not yet supported on this device");
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }
        // Built once with the file list found at that time and reused on later visits, even if the
        // device changes.
        if (svdWindow == null ) {
            svdWindow = new SvdWindow(configController, this, svdFiles);
            if (svdWindow == null) {
                System.out.println("SVD null");
                return;
            }
        }

        windowName.setText("Registers");
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(svdWindow);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        // The CPU manager component is added to the register view's box on each visit.
        svdWindow.cpuComponent.addCPUManagerComponent(svdWindow.hbox, Pos.TOP_RIGHT);
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isSvdWinOpen = true;
        isCalWinOpen = false;
        isImportExportSettings = false;
        highlightCurrentButton(svd);
    }
    /*
Description:
This function does as above but by events.
*/
    @FXML
    private void showSvdWindow(ActionEvent event) {
        // Starts a connection without waiting, closes the left menu if open, then builds or shows
        // the register view.
        displayLogPanel();
        if (!configController.isConnected) {
            configController.connect();
            }

        if(hamburgerOn){
            hamburger.fire();
        }
        displaySvdWindow();
    }
    /*
Description:
This function is responsible of displaying the OTP window.
*/

    public void displayOTPWindow()
    {
        // When the OTP view is already current, it is re-initialised up front. initializeWindow
        // also runs after every swap below, so that visit initialises it twice. The view is loaded
        // once.
        displayLogPanel();
        windowName.setText("OTP MPU");
        if(isOTPWinOpen == true)
        {
            highlightCurrentButton(otp);
            OTPController.initializeWindow();
        }
            if (OTP == null)
        {
            configController.stopConnectionMonitor();
            OTPWindowLoader = new FXMLLoader(getClass().getResource("/fxml/OtpWindow.fxml"));
            try {
                OTP = (Parent) OTPWindowLoader.load();
            } catch (Exception e) {
                System.out.println("Unable to load OTP MPU Window");
                return;
            }
        }
        OTPController= OTPWindowLoader.getController();
        configController.setInstanceOTP(OTPController);
        configController.setMainController(this);
        OTPController.getInstance(configController);
        OTPController.setConfigController(configController);
        OTPController.setMainController(this);

        configController.startConnectionMonitor();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(OTP);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(otp);
        OTPController.initializeWindow();
    }
    /*
            Description:
            This function does as above but by events.
         */
    @FXML
    private void showOTPWindow(ActionEvent event){
        // When disconnected, the display and the flag updates wait for the connection through a
        // one-shot listener; otherwise they run at once.
        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }

    if (!configController.isConnected) {
        configController.connect();
        ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                ConfigController.waitForConnection.set(false);
                ConfigController.waitForConnection.removeListener(this);
                displayOTPWindow();
                isMcuCoreWinOpen = false;
                isWBWinOpen = false;
                isSigFoxWinOpen = false;
                isOBWinOpen = false;
                isElWinOpen = false;
                isSecurityWinOpen = false;
                isFaultAnalyzeWinOpen = false;
                isProgWinOpen = false;
                isSWVWinOpen = false;
                isOTPWinOpen = true;
                isSvdWinOpen = false;
                isCalWinOpen = false;
                isImportExportSettings = false;
            }
        }); }
    else
    {
        displayOTPWindow();
        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = true;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
    }

    }

    /*
    Description:
    This function is responsible of displaying the PMIC NVM window.
*/

    public void displayPMICWindow() {
        // On a USB target the partition list is refreshed and searched for id 0xF4, which the
        // alert below calls the PMIC partition. On other targets the partition is assumed to be
        // there.
        displayLogPanel();
        windowName.setText("PMIC NVM");
        boolean pmicFound = false;

        if(configController.isUSBTarget()) {
            configController.fillAltSettingInfo();

            for (PartitionInfo partition : configController.partitionInfoG) {
                if (partition.partId == 0x00F4) {
                    pmicFound = true;
                    System.out.println("Found partition with partition ID 0xF4: " + partition.partitionName);
                    break;
                }
            }
        }
        else{
            pmicFound = true;
        }

        // Without the partition, an error dialog with a repository link is shown over the main
        // window and nothing is opened.
        if (!pmicFound) {


            String msg = "PMIC partition [ID 0xF4] is not present.\n" +
                    "Please install and launch STM32PRGFW-UTIL to prepare the device and try again.\n";

            Hyperlink link = new Hyperlink("ST GitHub repository: https://github.com/STMicroelectronics/STM32PRGFW-UTIL");

            // This link handler calls the desktop browser directly, without openHyperLinkLinux.
            link.setOnAction(event -> {
                try {
                    Desktop.getDesktop().browse(new URI("https://github.com/STMicroelectronics/STM32PRGFW-UTIL"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            VBox content = new VBox();

            Label messageLabel = new Label(msg);

            content.getChildren().addAll(messageLabel, link);

            Alert message = new Alert(AlertType.ERROR);
            message.getDialogPane().setContent(content);
            message.initOwner(pmic.getScene().getWindow());
            message.setHeaderText(null);
            message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            message.showAndWait();
            return;
        }


        // When the PMIC view is already current, a false return from initializeWindow stops here
        // before any reload or swap.
        if (isPMICWinOpen == true) {
            highlightCurrentButton(pmic);
            if (PMICController != null && !PMICController.initializeWindow()) {
                return;
            }
        }


            // Loaded once. The connection monitor is paused during that first load and restarted
            // after the controller is wired.
            if (PMIC == null)
            {
                configController.stopConnectionMonitor();
                PMICWindowLoader = new FXMLLoader(getClass().getResource("/fxml/PmicWindow.fxml"));
                try {
                    PMIC = (Parent) PMICWindowLoader.load();
                } catch (Exception e) {
                    System.out.println("Unable to load PMIC MPU Window");
                    return;
                }
            }
            PMICController= PMICWindowLoader.getController();
            configController.setInstanceOTP(OTPController);
            configController.setMainController(this);
            PMICController.getInstance(configController);
            PMICController.setConfigController(configController);
            PMICController.setMainController(this);

            configController.startConnectionMonitor();
            double pos = splitPane.getDividers().get(0).getPosition();
            splitPane.getItems().remove(0);
            splitPane.getItems().add(PMIC);
            ObservableList<Node> nodes = splitPane.getItems();
            Collections.swap(nodes, 0, 1);
            splitPane.getDividers().get(0).setPosition(pos);
            highlightCurrentButton(pmic);
            PMICController.initializeWindow();
    }

    /*
    Description:
    This function does as above but by events.
 */
    @FXML
    private void showPMICWindow(ActionEvent event){
        // Same connect-then-display flow as showOTPWindow, with the PMIC flag set.
        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }

        if (!configController.isConnected) {
            configController.connect();
            ConfigController.waitForConnection.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    ConfigController.waitForConnection.set(false);
                    ConfigController.waitForConnection.removeListener(this);
                    displayPMICWindow();
                    isMcuCoreWinOpen = false;
                    isWBWinOpen = false;
                    isSigFoxWinOpen = false;
                    isOBWinOpen = false;
                    isElWinOpen = false;
                    isSecurityWinOpen = false;
                    isFaultAnalyzeWinOpen = false;
                    isProgWinOpen = false;
                    isSWVWinOpen = false;
                    isOTPWinOpen = false;
                    isPMICWinOpen = true;
                    isSvdWinOpen = false;
                    isCalWinOpen = false;
                    isImportExportSettings = false;
                }
            }); }
        else
        {
            displayPMICWindow();
            isMcuCoreWinOpen = false;
            isWBWinOpen = false;
            isSigFoxWinOpen = false;
            isOBWinOpen = false;
            isElWinOpen = false;
            isSecurityWinOpen = false;
            isFaultAnalyzeWinOpen = false;
            isProgWinOpen = false;
            isSWVWinOpen = false;
            isOTPWinOpen = false;
            isPMICWinOpen = true;
            isSvdWinOpen = false;
            isCalWinOpen = false;
            isImportExportSettings = false;
        }

    }

    /**
     * This function updates the progress bar during a programming operation
     * Arguments:
     * @progress: the current progress percentage
     * @isError: is the boolean value true if an error occured during programming
     */
    public void updateProgressBar(int progress, boolean isError) {
        // progress is a percent from 0 to 100. For example, 42 sets the bar to 0.42 and the label
        // to "42%". An error paints a full bar in the error color with "0%".
        Platform.runLater(() -> {
            if (isError) {
                progressBar.setStyle("-fx-accent: #AE0158");
                progressBar.setProgress(1.0);
                percent.setText( "0%");

            } else {

                progressBar.setStyle("-fx-accent: #BACB16");
                progressBar.setProgress(progress / 100.0);
                percent.setText(progress + "%");

            }
        });
    }

    /**
     * This function sets the progress bar value to the parameter value
     * Arguments:
     * @progress: value to set to the progress bar(1.0 = 100%)
     */
    public void setProgress(double progress){
        // Values up to 1 are drawn as given. That includes ProgressBar.INDETERMINATE_PROGRESS
        // (-1), which animates; the label reads "0%" in this branch. Any value above 1, such as
        // the 2 sent after a failed erase, draws a full bar in the error color with "0%".
        Platform.runLater(() -> {
            if (progress <= 1){
                progressBar.setStyle("-fx-accent: #BACB16");
                progressBar.setProgress(progress);

                percent.setText("0%");

            } else {
                progressBar.setProgress(1.0);
                if (programmer.isCanceled()) {
                    progressBar.setStyle("-fx-accent: #AE0158");
                    percent.setText(  "0%");
                } else {
                    progressBar.setStyle("-fx-accent: #AE0158");
                    percent.setText(  "0%");

                }
            }
        });
    }

    /**
     * Logs in blue with a timestamp; the two-argument overload below takes a color.
     */
    public void addLogMessage(String message){

        messageLogContent(message, "blue");

    }

/*
Input: Message to be displayed in the log panel
Output: the string entered will be added after the time on the log panel
 */
    private void messageLogContent(String message, String textColor){
        // The timestamp follows the selected verbosity: HH:mm:ss for level 1, with milliseconds
        // added otherwise. It is prefixed as "time : message".
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf;
        if (verbo1.isSelected()) {
            sdf = new SimpleDateFormat("HH:mm:ss");
        } else {
            sdf = new SimpleDateFormat("HH:mm:ss:SSS");
        }
        append_(sdf.format(cal.getTime()) + " : " +message,textColor);

    }

    public void addLogMessage(String message,String textColor){

        messageLogContent(message, textColor);

    }

    /*
    Description : The exeternalLoaderConsidered if true the external loader is considred
     */
    public void massErase(boolean isExternalLoaderConsiedered)
    {
        // The external variant only changes the confirmation text, warning that the external
        // memory erase may take a few minutes.
        String message;
        if(isExternalLoaderConsiedered)
        {
            message = "Are you sure you want to erase full chip flash memory?\nExternal memory full erase may take few minutes";
        }
        else
        {
            message = "Are you sure you want to erase full chip flash memory?";
        }

        Alert alert = new Alert(AlertType.CONFIRMATION, message);
        alert.setHeaderText(null);
        alert.initOwner(prog.getScene().getWindow());
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        Optional<ButtonType> result = alert.showAndWait();
        // Only an explicit Cancel aborts; any other result goes on to erase.
        if ((result.isPresent()) && (result.get() == ButtonType.CANCEL)) {
            return;
        }
        AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_MassErase", "true", false);

        // -1 makes the bar animate while the erase runs.
        setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        // Connection controls, memory reads and the connection monitor stay locked until
        // succeeded() releases them on the JavaFX thread.
        configController.disableConnection(true);
        editWindow.disableRead(true);
        configController.stopConnectionMonitor();

        Task<Void> massEraseTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The programming view's controls are toggled through runLater, because this code
                // runs on the erase thread.
                if (progController != null) {
                    Platform.runLater(() -> progController.setDisableFunctionalComponents(true));
                }
                // An external erase needs a chosen external loader; without one, only an alert is
                // shown.
                if( isExternalLoaderConsiedered == true)
                {
                    if( ExternalWindowController.externalLoaderPath == null )
                    {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Alert message = new Alert(AlertType.ERROR, "Please select external loader before performing external full chip erase");
                                message.setHeaderText(null);
                                message.initOwner(massErase.getScene().getWindow());
                                message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                                message.showAndWait();
                            }
                        });
                    }
                    else
                        eraseStatus = programmer.MassErase(ExternalWindowController.externalLoaderPath);
                }
                else {
                    // For an internal erase while an external loader is selected, the loader is
                    // detached first. The erase runs, and then the loader is registered again so
                    // it stays selected.
                    if(ExternalWindowController.externalLoaderPath != null) {
                        programmer.removeExternalLoader(ExternalWindowController.externalLoaderPath,0);
                        eraseStatus = programmer.MassErase(ExternalWindowController.externalLoaderPath);
                        programmer.setExternalLoaderPath(ExternalWindowController.externalLoaderPath,new PointerByReference(),0);
                    }
                    else
                    {
                        eraseStatus = programmer.MassErase("");
                    }

                }
                if (progController != null) {
                    Platform.runLater(() -> progController.setDisableFunctionalComponents(false));
                }

                return null;
            }
            @Override
            protected void succeeded() {
                // Runs on the JavaFX thread after call() returns. Status 0 re-reads main memory
                // into the editor; any other status paints the bar as failed through
                // setProgress(2).
                configController.startConnectionMonitor();
                if(eraseStatus == 0) {
                    editWindow.readMainMemory();
                } else {
                    setProgress(2);
                }
                configController.disableConnection(false);
                editWindow.disableRead(false);
            }
            };
        Thread massEraseThread = new Thread(massEraseTask, "Mass erase");
        massEraseThread.setDaemon(true);
        massEraseThread.start();
    }

    /**
     * Shows and enables the secure programming button and its separator, or hides and disables
     * both.
     */
    public void activateSecurity(boolean activate)
    {
        if(activate == true ) {
            security.setDisable(false);
            security.setVisible(true);
            securitySeparator.setVisible (true);
    }
    else {
            security.setDisable(true);
            security.setVisible(false);
            securitySeparator.setVisible (false);
        }
    }
    /**
     * wb and its separator are added to SubMenu only when missing, so repeated calls never
     * duplicate nodes. Disabling removes both.
     */
    public void activateWB(boolean activate)
    {
        if(activate == true ) {
            wb.setDisable(false);
            if(!SubMenu.getChildren().contains(wb)) {
                SubMenu.getChildren().add(wb);
            }
            if(!SubMenu.getChildren().contains(wbSeparator)) {
                SubMenu.getChildren().add(wbSeparator);
            }
    }
    else {
            wb.setDisable(true);
            if(SubMenu.getChildren().contains(wb)) {
                SubMenu.getChildren().remove(wb);
            }
            if(SubMenu.getChildren().contains(wbSeparator)) {
                SubMenu.getChildren().remove(wbSeparator);
            }
        }
    }

    /**
     * Same add-if-missing and remove-if-present pattern for the PMIC entry, together with
     * visibility.
     */
    public void activatePmic(boolean activate)
    {
        if(activate == true ) {
            pmic.setVisible(true);

            if(!SubMenu.getChildren().contains(pmic)) {
                SubMenu.getChildren().add(pmic);
            }
            if(!SubMenu.getChildren().contains(pmicSeparator)) {
                SubMenu.getChildren().add(pmicSeparator);
            }
        }
        else {
            pmic.setVisible(false);

            if(SubMenu.getChildren().contains(pmic)) {
                SubMenu.getChildren().remove(pmic);
            }
            if(SubMenu.getChildren().contains(pmicSeparator)) {
                SubMenu.getChildren().remove(pmicSeparator);
            }
        }
    }
    public void activateSWV(boolean activate)
    {
        if(activate)
            swv.setDisable(false);
        else
            swv.setDisable(true);
    }
    /**
     * This function open an AN2606 link
     * Args:
     *
     * @ActionEvent event: click event
     */
    @FXML
    private void showAN2606(ActionEvent event) {

        // Opens a document link: openHyperLinkLinux on Linux and macOS, HostServices elsewhere.
        // The release note and user manual handlers below work the same way.
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
            openHyperLinkLinux("https://www.st.com/content/ccc/resource/technical/document/application_note/b9/9b/16/3a/12/1e/40/0c/CD00167594.pdf/files/CD00167594.pdf/jcr:content/translations/en.CD00167594.pdf");
        }
        else{
            services.showDocument("https://www.st.com/content/ccc/resource/technical/document/application_note/b9/9b/16/3a/12/1e/40/0c/CD00167594.pdf/files/CD00167594.pdf/jcr:content/translations/en.CD00167594.pdf");
        }
    }

    /**
     * This function opens an Release note link
     * Args:
     *
     * @ActionEvent event: click event
     */
    @FXML
    private void showReleaseNote(ActionEvent event) {
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
            openHyperLinkLinux("https://www.st.com/content/ccc/resource/technical/document/release_note/group0/0e/66/57/b4/f9/ee/4f/73/DM00441049/files/DM00441049.pdf/jcr:content/translations/en.DM00441049.pdf");
        }
        else{
            services.showDocument("https://www.st.com/content/ccc/resource/technical/document/release_note/group0/0e/66/57/b4/f9/ee/4f/73/DM00441049/files/DM00441049.pdf/jcr:content/translations/en.DM00441049.pdf");

        }
    }

    /**
     * This function opens user manual link
     * Args:
     *
     * @ActionEvent event: click event
     */
    @FXML
    private void showUserManual(ActionEvent event) {
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC){
            openHyperLinkLinux("https://www.st.com/content/ccc/resource/technical/document/user_manual/group0/76/3e/bd/0d/cf/4d/45/25/DM00403500/files/DM00403500.pdf/jcr:content/translations/en.DM00403500.pdf");
        }
        else{
            services.showDocument("https://www.st.com/content/ccc/resource/technical/document/user_manual/group0/76/3e/bd/0d/cf/4d/45/25/DM00403500/files/DM00403500.pdf/jcr:content/translations/en.DM00403500.pdf");
        }
    }

    /**
     * This function open the about pop up that contains the Programmer version
     * Args:
     * @ActionEvent event: click event
     */
    @FXML
    private void showAbout(ActionEvent event) throws IOException {
        // Builds a modal About dialog owned by the config view's window, so config must already be
        // loaded and in a scene. The OK button uses CANCEL_CLOSE, so it also closes the dialog.
        Dialog<ButtonType> dialog = new Dialog<>();
        HBox stBox = new HBox();
        stBox.setId("about");

        ImageView stImage = new ImageView(new Image(getClass().getResource("/images/ProgrammerAbout.png").toString()));
        Text stLabel = new Text("STM32CubeProgrammer v2.18.0\n      STMicroelectronics\n");

        stLabel.setId("aboutLabel");
        Label dummy = new Label("     ");
        stBox.getChildren().addAll(stImage, dummy, stLabel);

        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE));
        dialog.initOwner(config.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("About");

        dialog.showAndWait();

    }
    /**
     * This function disable the cancel button
     * Args:
     * @boolean isDisabled
     */
    public void disableCancel(boolean isDisabled) {
        cancel.setDisable(isDisabled);
    }

    /**
     * This function display the external Window where you can handle external loaders during a programming operation.
     * Args:
     *
     * @ActionEvent actionEvent: click event
     */
    @FXML
    private void showExternalWindow(ActionEvent actionEvent) {
        // Unlike most views, this one is reloaded from FXML on every visit. The external loader
        // controller starts fresh each time and is registered again with configController, which
        // then refreshes the loader name.
        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = true;
        isSecurityWinOpen = false;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
        windowName.setText("External loaders");

        externalWindowLoader=new FXMLLoader(getClass().getResource("/fxml/ExternalWindow.fxml"));
    try {
        extern=(Parent) externalWindowLoader.load();
    } catch (IOException e) {
        System.out.println("Unable to load ExternalWindow.fxml");
        
    }
        externController = externalWindowLoader.getController();
        externController.setProgrammingController(progController);
        externController.setConfigController(configController);
        configController.setExternalController(externController);
        configController.setExternalLoaderName();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(extern);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        // Set on the first visit and never cleared here.
        isExternalWindowCreated=true;
        highlightCurrentButton(el);


}

    /**
     * This function displays the secure programming window.
     * Args:
     *
     * @ActionEvent actionEvent: click event
     */
    @FXML
    public void showSecurityWindow(ActionEvent actionEvent) {
        // Prepares the FastROM database window first. The security view is loaded once. On later
        // visits the existing controller's log panel is refreshed, then it is re-wired and its
        // tabs re-initialised.
        createFastROMDBWindow();
        displayLogPanel();
        if(hamburgerOn){
            hamburger.fire();
        }

        isMcuCoreWinOpen = false;
        isWBWinOpen = false;
        isSigFoxWinOpen = false;
        isOBWinOpen = false;
        isElWinOpen = false;
        isSecurityWinOpen = true;
        isFaultAnalyzeWinOpen = false;
        isProgWinOpen = false;
        isSWVWinOpen = false;
        isOTPWinOpen = false;
        isPMICWinOpen= false;
        isSvdWinOpen = false;
        isCalWinOpen = false;
        isImportExportSettings = false;
        windowName.setText("Secure programming");

        if (secure == null) {
            securityWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SecurityWindow.fxml"));

            try {
                
                secure = (Parent) (securityWindowLoader.load());
               
            } catch (IOException e) {
                System.out.println("Unable to load SecurityWindow.fxml");
            }
        }
        else
        {
            securityController.updateLogPanel();
        }

        // securityWindowLoader is only set on the first load, so the same controller is returned
        // on every visit.
        securityController = securityWindowLoader.getController();

        securityController.getInstance(configController);
        securityController.setSelectRSSeFile();
        securityController.setMainWindowController(this);
        securityController.setConfigController(configController);
        initSecurityWindowTabs();
        double pos = splitPane.getDividers().get(0).getPosition();
        splitPane.getItems().remove(0);
        splitPane.getItems().add(secure);
        ObservableList<Node> nodes = splitPane.getItems();
        Collections.swap(nodes, 0, 1);
        splitPane.getDividers().get(0).setPosition(pos);
        highlightCurrentButton(security);
}

 /**
  * Re-initialises the security tabs: password, SFI, SSP and provisioning. It needs
  * securityController to be set.
  */
 public void initSecurityWindowTabs() {
        securityController.initializeRDPRegwithPasssword();
        securityController.initializeSFIinterface();
        securityController.initializeSSPinterface();
        securityController.initializeProvisionningInterface();
}
    
    /**
     * wb is shown only for WB-family devices when state is true; otherwise it and its separator
     * leave SubMenu. When shown, the separator is added before the button.
     */
    public void setWbVisibility(boolean state) {
        boolean isWbFamily = configController.isWBfamily(programmer);
        if (isWbFamily && state)
        {
            wb.setDisable(false);
            if (!SubMenu.getChildren().contains(wbSeparator))
                SubMenu.getChildren().add(wbSeparator);
            if (!SubMenu.getChildren().contains(wb))
                SubMenu.getChildren().add(wb);
        } else {
            wb.setDisable(true);
            if (SubMenu.getChildren().contains(wbSeparator)){
                SubMenu.getChildren().remove(wbSeparator);
            }
            if(SubMenu.getChildren().contains(wb)){
                SubMenu.getChildren().remove(wb);
            }
        }
        wbSeparator.setVisible(isWbFamily && state);
        wb.setVisible(isWbFamily && state);
        // Highlights memEdit unless one of the window flags points to another button.
        highlightCurrentButton(memEdit);
    }

    public void setSigfoxVisibility(boolean bState)
    {
        // Adds sigfox to the right sub-menu only for a Bee device, with bState true and sigfox not
        // already in the left SubMenu. In every other case it is removed from the right sub-menu.
        boolean bIsBeeDevice = configController.isBeeDevice(programmer);
        if(bIsBeeDevice && bState && !SubMenu.getChildren().contains(sigfox))
        {
            if (!SubRightMenu.getChildren().contains(sigfox))
                SubRightMenu.getChildren().add(sigfox);
        }
        else
        {
            if(SubRightMenu.getChildren().contains(sigfox))
            {
                SubRightMenu.getChildren().remove(sigfox);
            }

        }
        highlightCurrentButton(memEdit);
        sigfox.setVisible(bIsBeeDevice && bState);
    }
    public void setSvdVisibility(boolean state){

        // The register entry is offered only when isStlinkTarget or isJlinkTarget is true and
        // state is true. It is added only if svd is not already in SubMenu. The connection monitor
        // is stopped on every call.
        boolean isStlinkInterface = configController.isStlinkTarget();
        boolean isJlinkInterface = configController.isJlinkTarget();
        if((isStlinkInterface || isJlinkInterface) && state && !SubMenu.getChildren().contains(svd))
        {
            if(!SubMenu.getChildren().contains(svdSeparator))
                SubMenu.getChildren().add(svdSeparator);
            if (!SubMenu.getChildren().contains(svd))
                SubMenu.getChildren().add(svd);
        }
        else
        {
            if(SubMenu.getChildren().contains(svdSeparator))
                SubMenu.getChildren().remove(svdSeparator);
            if(SubMenu.getChildren().contains(svd))
                SubMenu.getChildren().remove(svd);
        }
        highlightCurrentButton(memEdit);
        svd.setVisible((isStlinkInterface || isJlinkInterface) && state);
         configController.stopConnectionMonitor();

    }
    public void setObVisibility(boolean state)
    {
        // state is a disable flag: true greys the button out. The next five setters work the same
        // way.
        ob.setDisable(state);
    }
    public  void setProgVisibility(boolean state)
    {
        prog.setDisable(state);
    }


    public void setElVisibility(boolean state)
    {
        el.setDisable(state);
    }

   public void  setFaultAnalyzerisibility(boolean state)
   {
       faultAnalyzer.setDisable(state);
   }
    public void setMassEraseVisibility(boolean state)
    {
        massErase.setDisable(state);
    }

    public void setMCUCoreVisibility(boolean state)
    {
        // With isSTLINKInterface set, the core button is enabled whatever state says.
        if(ConfigController.isSTLINKInterface ==true)
            core.setDisable(false);
        else
            core.setDisable(state);
    }

    public void setSwvVisibility(boolean state )
    {
        // Besides disabling swv, this shows the WB separator when swv is enabled and hides it
        // otherwise.
        swv.setDisable(state);
        wbSeparator.setVisible (!state);
    }
    /**
     * This function toggles the additional beta services
     * Args:
     * @ActionEvent event: click event
     */
    @FXML
    private void showAddBetaServices(ActionEvent event) {
        // Enabling shows and enables wb. Disabling hides it again only for devices outside the WB
        // family, so WB devices keep the entry.
        isAddServicesSelect =betaServices.isSelected();
        boolean isWbFamily = configController.isWBfamily(programmer);
        if(isAddServicesSelect){
            betaServices.setText("Additional Beta services (Enable)");
            wbSeparator.setVisible (true);
            wb.setVisible(true);
            wb.setDisable(false);

            help.getItems().removeAll();

        } else {
            betaServices.setText("Additional Beta services (Disable)");
            if (!isWbFamily) {
                wbSeparator.setVisible(false);
                wb.setVisible(false);
                wb.setDisable(true);
            }
        }
    }

    /**
     * This function display the setting menu panel
     * Args:
     *
     * @ActionEvent actionEvent
     */
    @FXML
    private void showSettingsWindow(ActionEvent actionEvent) {
        openProxySettingsWindow();

    }

    public void openProxySettingsWindow(){
        // Builds a new modal proxy settings stage on every call and blocks until it closes. The
        // controller receives this controller and the current copy thread, which may be null when
        // the updater is disabled.
        settingsWindowLoader = new FXMLLoader(getClass().getResource("/fxml/SettingsWindow.fxml"));
        Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
        try {
            settings = (Parent) (settingsWindowLoader.load());
            settingsWdController = settingsWindowLoader.getController();
            settingsWdController.setMainController(this);
            settingsWdController.setCopyUpdaterThread(copyThread);
            Stage stage = new Stage();
            stage.setTitle("Proxy settings");
            stage.setScene(new Scene(settings));
            stage.setResizable(false);
            stage.getIcons().add(settingsImage);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

        } catch (IOException e) {
            System.out.println("Unable to load SettingsWindow.fxml");
        }

    }

  @FXML
  private void showUpdaterWindow(ActionEvent actionEvent) {
      startUpdaterWindow();

  }

  @FXML
  private void showUserPreferenceWindow(ActionEvent actionEvent) {
      openUserPreference();
  }

  private void openUserPreference(){
      // Same pattern as openProxySettingsWindow: a fresh modal stage on each call, blocking until
      // it closes.
      userPrefsLoader = new FXMLLoader(getClass().getResource("/fxml/UserPreferenceWindow.fxml"));
      Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
      try {
          userPreference = (Parent) (userPrefsLoader.load());
          Stage stage = new Stage();
          stage.setTitle("User preferences");
          stage.setScene(new Scene(userPreference));
          stage.setResizable(false);
          stage.getIcons().add(settingsImage);
          stage.initModality(Modality.APPLICATION_MODAL);
          stage.showAndWait();

      } catch (IOException e) {
          System.out.println("Unable to load UserPreferenceWindow.fxml");
      }
  }

  public void closeFillMemoryWindow(){
    // Stage.close() does not fire onCloseRequest, so the loader reset that marks the window as
    // closed is done here too.
    if(fillMemStage!= null && fillMemStage.isShowing()) {
        System.out.println("Fill Memory Window closed");
        fillMemStage.close();
        fillMemoryLoader = null;
    }
  }
  public void openFillMemoryWindow(){
      // Refused when disconnected. A non-null fillMemoryLoader means the window is open, so a
      // second call returns and only one fill window exists.
      if(configController.isConnected == false) {

          addLogMessage("Fill Memory Window cannot be opened: device is not connected");
          System.out.println("Fill Memory Window cannot be opened: device is not connected");
          fillMemoryLoader = null;

          return;
      }

      if(fillMemoryLoader != null) {
          return;
      }
      fillMemoryLoader = new FXMLLoader(getClass().getResource("/fxml/FillMemoryWindow.fxml"));
      Image imgWindow = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
      try {
          fillMemParent = (Parent) (fillMemoryLoader.load());
          fillMemStage = new Stage();
          fillMemStage.setTitle("Fill memory");
          fillMemStage.setScene(new Scene(fillMemParent));
          fillMemStage.setResizable(false);
          fillMemStage.getIcons().add(imgWindow);
          // Closing the window from its own frame clears the marker so the window can be opened
          // again.
          fillMemStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
              @Override
              public void handle(WindowEvent we) {
                  fillMemoryLoader = null;

              }
          });
          fillMemStage.show();

      } catch (IOException e) {
          System.out.println("Unable to load FillMemoryWindow.fxml");
      }
  }
    public void checkBlank(){
        // Runs the blank check on a daemon thread, with the connection locked and the monitor
        // paused; succeeded() restores both on the JavaFX thread. The task value is the code
        // returned by programmer.checkBlank().
        configController.disableConnection(true);
        configController.stopConnectionMonitor();


        Task<Integer> blankCheckTask = new Task<Integer>() {
            @Override
            protected Integer call() {
                System.out.println("Flash memory blank checking");
                AnalyticsManager.sendGuiRequest("CubePRG_PF_MemoryFileEdition_BlankCheck", "true", false);
                return programmer.checkBlank();
            }

            @Override
            protected void succeeded() {
                configController.startConnectionMonitor();
                configController.disableConnection(false);
            }
        };
        blankCheckThread = new Thread(blankCheckTask, "Blank check Thread");
        blankCheckThread.setDaemon(true);
        blankCheckThread.start();
}

  public void compareMemoryToFile() throws InterruptedException {
        // Starts a connection without waiting if needed. The chooser accepts the firmware file
        // types listed and opens in lastOpenFileDir when it still exists; cancelling it stops
        // here.
        if (configController.isConnected==false)
            configController.connect();
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary", "*.hex", "*.srec", "*.s19", "*.elf", "*.out", "*.axf", "*.stm32"));
        fileChooser.setTitle("Open file");

        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }

        File file = fileChooser.showOpenDialog(mainPane.getScene().getWindow());

        if (file == null)
            return;

        System.out.println("Compare flash memory with file");
        String sTabTitle = String.format("Comparison Device memory Vs %s",file.getName());
        Tab fileTab = new Tab(sTabTitle);
        // Kept so getSelectedFile can hand the path back when the comparison tab asks for the
        // differences.
        sSelectedFile = file.getAbsolutePath();
        editWindow.addCompareDeviceFileTab(fileTab,file.getAbsolutePath(),this,configController);

       AnalyticsManager.sendGuiRequest("CubePRG_PF_MemoryFileEdition_CompareMemFile", "true", false);


    }
  /**
   * Asks for two files in turn with the same chooser; cancelling either dialog stops without
   * opening a tab.
   */
  public void compareTwoFiles() {

        System.out.println("Compare two files");

        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.binary", "*.hex", "*.srec", "*.s19", "*.elf", "*.out", "*.axf", "*.stm32"));
        fileChooser.setTitle("Open file");

        if (MainWindowController.lastOpenFileDir != null && MainWindowController.lastOpenFileDir.exists()) {
            fileChooser.setInitialDirectory(MainWindowController.lastOpenFileDir);
        }

        File firstFile = fileChooser.showOpenDialog(mainPane.getScene().getWindow());

        if (firstFile == null)
            return;


        File secondFile = fileChooser.showOpenDialog(mainPane.getScene().getWindow());

        if (secondFile == null)
            return;

        AnalyticsManager.sendGuiRequest("CubePRG_PF_MemoryFileEdition_CompareFiles", "true", false);

      String sTabTitle = String.format("Comparing %s and %s",firstFile.getName(),secondFile.getName());
      Tab fileTab = new Tab(sTabTitle);
      editWindow.addCompareTwoFilesTab(fileTab,firstFile.getAbsolutePath(),secondFile.getAbsolutePath(),this,configController);

    }
    public IProgrammer.differentDataValues[] computeDifferentDataValues(int iDataWidth, String sSelectedFile)
    {
       // Compares the chosen file with device memory, starting at the address selected in the edit
       // view, in units of iDataWidth.
       return programmer.GetDifferentDataValues(sSelectedFile,getStartAddress(),iDataWidth);
    }
   public IProgrammer.differentDataValues[] computeDifferentFilesData(String sFirstFilePath,String sSecondFilePath,int iDataWidth)
    {
       // Compares two files directly; no device or start address is involved.
       return programmer.GetFileDifferentDataValues(sFirstFilePath,sSecondFilePath,iDataWidth);
    }

    public String getStartAddress()
    {
       return EditionController.selectedAddress;
    }

    public String getSelectedFile()
    {
        return sSelectedFile;
    }

    public int getSelectedDataWidth()
    {
        return EditionController.selectedDataWidth;
    }

    public void setConnectionStatus(boolean bStatus)
    {
        bConnectStatus = bStatus;
        // The update link and menu item are offered only while connected and when a newer version
        // is reported. Every other case hides the link.
        if(bStatus && UpdateManager.checkPrgNewVersion()){
            UpdHypLink.setFocusTraversable(false);
            updatesItem.setDisable(false);
            UpdHypLink.setVisible(true);
        }
        else
        {
            UpdHypLink.setVisible(false);
        }
    }

    public void activateOtpMPU(boolean state )
    {

        // Rearranges the menus for MPU-style devices (state true) or back to the MCU layout
        // (false).
        otp.setVisible(state);
        // Separators are removed first. Then otp, svd and pmic are added back, each after its
        // separator, so they end up in that order at the end of SubMenu. Option bytes, WB, the
        // right-menu debug tools and mass erase are taken out.
        if( state == true )
        {

            SubMenu.getChildren().remove(svdSeparator);
            SubMenu.getChildren().remove(svd);
            SubMenu.getChildren().remove(swvSeparator);
            SubMenu.getChildren().remove(sigfoxSeparator);
            SubMenu.getChildren().remove(wbSeparator);
            SubMenu.getChildren().remove(pmicSeparator);
            SubMenu.getChildren().remove(securitySeparator);
            SubMenu.getChildren().remove(otpSeparator);

            SubMenu.getChildren().add(otpSeparator);
            SubMenu.getChildren().remove(otp);
            SubMenu.getChildren().add(otp);
            if( !SubMenu.getChildren().contains(svdSeparator)) SubMenu.getChildren().add(svdSeparator);
            if( !SubMenu.getChildren().contains(svd)) SubMenu.getChildren().add(svd);


            SubMenu.getChildren().remove(pmicSeparator);
            SubMenu.getChildren().remove(pmic);
            SubMenu.getChildren().add(pmic);

            SubMenu.getChildren().remove(obSeparator);
            SubMenu.getChildren().remove(ob);

            SubMenu.getChildren().remove(wb);
            SubRightMenu.getChildren().remove(swv);
            SubRightMenu.getChildren().remove(sigfox);
            SubRightMenu.getChildren().remove(swvSeparator);
            SubRightMenu.getChildren().remove(faultAnalyzer);
            SubRightMenu.getChildren().remove(calculatorSeparator);
            SubRightMenu.getChildren().remove(securitySeparator);
            SubRightMenu.getChildren().remove(faultAnalyzer);

            // On MPU devices the core entry, the OTP separator and the external loaders entry also
            // go. Flash-less devices also lose the PMIC separator.
            if( programmer.isMPU == true)
            {
                SubMenu.getChildren().remove(core);
                SubMenu.getChildren().remove(otpSeparator);
            if( programmer.isFlashLess  == true) {

                SubMenu.getChildren().remove(pmicSeparator);
            } newMenu.getChildren().remove(el);
                newMenu.getChildren().remove(elSeparator);
            }
            newMenu.getChildren().remove(massErase);
            newMenu.getChildren().remove(eraseSeparator);

        }
        else {
            // Restores the MCU layout. Most adds are guarded by contains, so a repeated call
            // leaves one copy of each node. Help and its separator are removed and added again at
            // the end, so they stay last in the left menu.
            SubMenu.getChildren().remove(otpSeparator);
            SubMenu.getChildren().remove(otp);
            SubMenu.getChildren().remove(pmicSeparator);
            SubMenu.getChildren().remove(pmic);

            // Flash-less devices lose the secure programming entry.
            if( programmer.isFlashLess  == true)
            {
                SubMenu.getChildren().remove(securitySeparator);
                SubMenu.getChildren().remove(security);
            }
            if(!SubRightMenu.getChildren().contains(swv)) SubRightMenu.getChildren().add(swv);
            if(!SubRightMenu.getChildren().contains(swvSeparator)) SubRightMenu.getChildren().add(swvSeparator);
            if(!SubRightMenu.getChildren().contains(faultAnalyzer)) SubRightMenu.getChildren().add(faultAnalyzer);
            faultAnalyzer.setDisable(false);

            if( programmer.isFlashLess  == true)
            {
                SubRightMenu.getChildren().remove(calculatorSeparator);
                SubRightMenu.getChildren().remove(cal);
            }
            if(!SubRightMenu.getChildren().contains(calculatorSeparator)) SubRightMenu.getChildren().add(calculatorSeparator);
            if(!SubRightMenu.getChildren().contains(cal)) SubRightMenu.getChildren().add(cal);
            if(!SubMenu.getChildren().contains(ob)) SubMenu.getChildren().add(ob);
            if(!SubMenu.getChildren().contains(obSeparator)) SubMenu.getChildren().add(obSeparator);
            if( !SubMenu.getChildren().contains(svdSeparator))  SubMenu.getChildren().add(svdSeparator);

            if( !SubMenu.getChildren().contains(securitySeparator))  SubMenu.getChildren().add(securitySeparator);
            if(!SubMenu.getChildren().contains(security)) SubMenu.getChildren().add(security);
            securitySeparator.setVisible (true);
            securitySeparator.setDisable(false);


            newMenu.getChildren().remove(helpSeparator);
            newMenu.getChildren().remove(help);
            // MPU devices get the external loaders entry back in the left menu.
            if( programmer.isMPU == true)
            {
                if(!newMenu.getChildren().contains(elSeparator)) newMenu.getChildren().add(elSeparator);
                if(!newMenu.getChildren().contains(el)) newMenu.getChildren().add(el);
            }
            if(!newMenu.getChildren().contains(eraseSeparator)) newMenu.getChildren().add(eraseSeparator);

            if(!newMenu.getChildren().contains(massErase)) newMenu.getChildren().add(massErase);
            if(!newMenu.getChildren().contains(helpSeparator)) newMenu.getChildren().add(helpSeparator);
            if(!newMenu.getChildren().contains(help)) newMenu.getChildren().add(help);
            if(!SubMenu.getChildren().contains(wb)) SubMenu.getChildren().add(wb);
            if(!SubRightMenu.getChildren().contains(sigfox)) SubRightMenu.getChildren().add(sigfox);
        }


       }

    /**
     * Highlights win in one menu and clears the styles in the other. win is searched first among
     * the sub-menu's children, then among the main menu's. The match gets the gradient style and
     * every other node in that menu loses its style. If win is in neither menu, only the other
     * side is cleared.
     */
    void highlightButton(Button win, boolean isLeftMenu)
    {
        VBox mainMenu;
        VBox subMenu;

        if(isLeftMenu)
        {
            mainMenu = newMenu;
            subMenu =SubMenu;
            // Clears the styles on the other side, both its sub-menu and its main menu, before the
            // search.
            for (int i = 0; i < SubRightMenu.getChildren().size(); i++) {
                SubRightMenu.getChildren().get(i).setStyle(null);
                for (int ii = 0; ii < rightMenu.getChildren().size(); ii++) {
                    rightMenu.getChildren().get(ii).setStyle(null);
                }
            }
        }
        else
        {
            mainMenu = rightMenu;
            subMenu =SubRightMenu;
            for (int i = 0; i < SubMenu.getChildren().size(); i++) {
                SubMenu.getChildren().get(i).setStyle(null);
                for (int ii = 0; ii < newMenu.getChildren().size(); ii++) {
                    newMenu.getChildren().get(ii).setStyle(null);
                }
            }
        }
        boolean isFoundInSubMenu = false;
        boolean isFoundInNewMenu = false;
        int winIndex = 0;
        for (int i = 0; i < subMenu.getChildren().size(); i++)
        {
            if(subMenu.getChildren().get(i).equals(win))
            {
                isFoundInSubMenu = true;
                winIndex = i;
                break;
            }
        }
        if(!isFoundInSubMenu)
        {
            for (int i = 0; i < mainMenu.getChildren().size(); i++)
            {
                if(mainMenu.getChildren().get(i).equals(win))
                {
                    isFoundInNewMenu = true;
                    winIndex = i;
                    break;
                }
            }
        }
        if(isFoundInSubMenu)
        {
            for (int i = 0; i < subMenu.getChildren().size(); i++) {
                if (i==winIndex) {
                    subMenu.getChildren().get(i).setStyle("-fx-background-color: linear-gradient(#03234B, #3CB4E6);");
                } else {
                    subMenu.getChildren().get(i).setStyle(null);
                    for (int ii = 0; ii < mainMenu.getChildren().size(); ii++) {
                        mainMenu.getChildren().get(ii).setStyle(null);
                    }
                }
            }
        }
        if(isFoundInNewMenu)
        {
            for (int i = 0; i < mainMenu.getChildren().size(); i++) {
                if (i==winIndex) {
                    mainMenu.getChildren().get(i).setStyle("-fx-background-color: linear-gradient(#03234B, #3CB4E6);");
                } else {
                    mainMenu.getChildren().get(i).setStyle(null);
                    for (int ii = 0; ii < subMenu.getChildren().size(); ii++) {
                        subMenu.getChildren().get(ii).setStyle(null);
                    }
                }
            }
        }
    }
    /**
     * Picks the button from the window flags in a fixed order, so win matters only when no flag is
     * set. For example, with isOBWinOpen true, ob is highlighted in the left menu whatever win is
     * passed.
     */
    void highlightCurrentButton(Button win){
            if(isMcuCoreWinOpen){
                highlightButton(core,false);

            }else if (isWBWinOpen) {
                highlightButton(wb,true);

            }else if (isOBWinOpen) {
                highlightButton(ob, true);

            }else if( isSWVWinOpen ) {
                highlightButton(swv, false);

            } else if( isOTPWinOpen ) {
                highlightButton(otp, true);

            } else if( isPMICWinOpen ) {
                highlightButton(pmic, true);

            } else if( isSvdWinOpen ) {
                highlightButton(svd, false);

            } else if(isProgWinOpen ) {
                highlightButton(prog, true);

            } else if(isElWinOpen) {
                highlightButton(el, true);

            } else if(isFaultAnalyzeWinOpen) {
                highlightButton(faultAnalyzer, false);

            } else if(isSecurityWinOpen) {
                highlightButton(security, true);

            }else if(isSigFoxWinOpen) {
                highlightButton(sigfox, false);

            }else if(isCalWinOpen) {
                highlightButton(cal, false);

            }else if(isImportExportSettings) {
                highlightButton(projectMode, false);
            } else
            {
                    highlightButton(win, true);

                }
            }

    /**
     * Passes the request to the security view; does nothing before that view exists.
     */
    public void openOptionBytesTab(FastRomOptionBytes optionBytes, boolean bOpenOBTab) {
        if(securityController != null){
            securityController.openOptionBytesTab(optionBytes,bOpenOBTab);
        }
    }

        public void hideLogPanel () {
        // Collapses the log container. Unmanaged nodes take no layout space, and zero min and max
        // heights keep it from claiming any. The parent is asked to lay out again.
        Platform.runLater(() -> {
            splitPaneVB.setVisible(false);
            splitPaneVB.setManaged(false);
            splitPaneVB.setMaxHeight(0);
            splitPaneVB.setMinHeight(0);
            if (splitPaneVB.getParent() != null) {
                splitPaneVB.getParent().requestLayout();
            }
        });
        // The FastROM tab flag is set straight away on the calling thread, before the posted
        // layout change runs.
        SecurityWindowController.isFastROMTabOpen = true;

    }

    /**
     * -1 is USE_COMPUTED_SIZE, so the heights go back to their computed values. Most show methods
     * call this, so the log returns whenever another view is chosen.
     */
    public void displayLogPanel() {
        Platform.runLater(() -> {
            splitPaneVB.setVisible(true);
            splitPaneVB.setManaged(true);
            splitPaneVB.setMinHeight(-1);
            splitPaneVB.setMaxHeight(-1);
            if (splitPaneVB.getParent() != null) {
                splitPaneVB.getParent().requestLayout();
            }
        });
    }

    /**
     * Returns null when no option-bytes window has been set.
     */
    public HashMap<String,String> getOptionBytesSettings()
    {
        if(optionBytes!= null)
        return optionBytes.getOptionBytesSettings();
        else
            return null;
    }

    /**
     * Takes a snapshot of the programming options as strings. Without a programming view, every
     * flag is "false" and the download address is "0x08000000".
     */
    public HashMap<String,String> getAutoModeSettings(){
        HashMap<String, String> autoModeSettings = new HashMap<>();
        autoModeSettings.put("skipFlashErase", String.valueOf(progController != null ? progController.skip.isSelected() : false));
        autoModeSettings.put("downloadAddress", progController != null ? progController.addressField.getText() : "0x08000000");
        autoModeSettings.put("verifyProgramming", String.valueOf(progController != null ? progController.verifyProgramming.isSelected() : false));
        autoModeSettings.put("checksumProgramming", String.valueOf(progController != null ? progController.checksumProgramming.isSelected() : false));
        autoModeSettings.put("runAfterProg", String.valueOf(progController != null ? progController.reset.isSelected() : false));
        autoModeSettings.put("fullChipErase", String.valueOf(progController != null ? progController.fullChipErase.isSelected() : false));
        autoModeSettings.put("downloadFile", String.valueOf(progController != null ? progController.programmingOptionEnable.isSelected() : false));
        autoModeSettings.put("obEnable", String.valueOf(progController != null ? progController.obEnable.isSelected() : false));

        // obCommand is added only when obEnable is ticked, and the serial number fields only when
        // serialCheckbox is ticked. Callers must allow those keys to be missing.
        if (progController != null && progController.obEnable.isSelected()) {
            autoModeSettings.put("obCommand", progController.obField.getText());
        }

        autoModeSettings.put("serialNumber", String.valueOf(progController != null ? progController.serialCheckbox.isSelected() : false));

        if (progController != null && progController.serialCheckbox.isSelected()) {
            autoModeSettings.put("serialNbrAddress", progController.serialAddressTextField.getText());
            autoModeSettings.put("size", progController.serialSizeTextField.getText());
            autoModeSettings.put("initData", progController.serialInitialDataTextField.getText());
        }

        return autoModeSettings;
    }

    /**
     * Does nothing before the external loaders view has been opened.
     */
    public void cleanupAllExtLoadersOBL()
    {
        if(externController != null)
        {
            externController.cleanupAllExtLoaders();
        }
    }

    /**
     * Takes a snapshot of the firmware upgrade fields as strings. Without that view, the texts are
     * empty, the flags "false", and StartStack defaults to "true".
     */
    public HashMap<String,String> getWBSettings(){
        HashMap<String, String> wbSettings = new HashMap<>();
        wbSettings.put("startAddress", WBController != null ? WBController.startAddressField.getText() : "");
        wbSettings.put("firstInstall", WBController != null ? String.valueOf(WBController.FirstInstall.isSelected()) : "false");
        wbSettings.put("verifyDownload", WBController != null ? String.valueOf(WBController.Verify.isSelected()) : "false");
        wbSettings.put("StartStack", WBController != null ? String.valueOf(WBController.StartStack.isSelected()) : "true");
        wbSettings.put("fusState", WBController != null ? WBController.fusStateField.getText() : "");
        wbSettings.put("fusStatus", WBController != null ? WBController.fusStatusField.getText() : "");
        wbSettings.put("fusVersion", WBController != null ? WBController.fusVersionField.getText() : "");
        wbSettings.put("stackVersion", WBController != null ? WBController.stackVersionField.getText() : "");
        wbSettings.put("fusOperatorVersion", WBController != null ? WBController.fusOperatorVersionField.getText() : "");
        wbSettings.put("userKeyType", WBController != null ? WBController.userKeyType.getValue() : "");

        return wbSettings;
    }

    /**
     * Refreshes the firmware upgrade view only if it has been opened.
     */
    public void updateWBUI(){
        if(WBController != null)
        {
            WBController.updateUI();
        }
    }

    /**
     * Passes the load flag to the option-bytes window when one exists.
     */
    public void updateOBTab(boolean enableLoadOB)
    {
        if(optionBytes != null){
            optionBytes.updateOBTab(enableLoadOB);
        }
    }
}
