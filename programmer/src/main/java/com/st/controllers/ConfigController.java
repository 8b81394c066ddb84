/*
 * Drives a JavaFX connection settings panel: it fills the option lists for four target interfaces
 * and for the sub-ports of the first one, lists probes, serial ports and USB devices through the
 * Programmer singleton, and copies the chosen options into the Programmer's parameter structures
 * just before connecting. A connect click starts a DeviceConnection task on a daemon thread. Its
 * call() picks the interface by the selected index and returns a status code, and its succeeded()
 * turns that code into prompts, a retry or the connected state of the UI. Once connected, a
 * ConnectionMonitor thread polls the device every second and, on loss, posts disconnect() and a
 * full refresh to the FX thread. Static fields keep the last interface, modes, ports and interface
 * flags across controller instances, while deviceStructure caches the device description until
 * resetDeviceInfo clears it. setMainController must be called before connect() or disconnect(), as
 * both use the main controller without a null check.
 */
package com.st.controllers;

import static com.st.controllers.ExternalWindowController.importedExtLoaders;
import static com.st.controllers.ExternalWindowController.selectedExtLoaders;

import com.st.Analytics.AnalyticsManager;
import com.st.Recovery.FactoryReset;
import com.st.api.IProgrammer;
import com.st.api.IProgrammer.altSettingStructure;
import com.st.api.IProgrammer.debugConnectParameters;
import com.st.api.IProgrammer.dfuDeviceInfo;
import com.st.api.IProgrammer.jlinkConnectParameters;
import com.st.api.IProgrammer.partitionInfo;
import com.st.api.IProgrammer.usartConnectParameters;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.files.PartitionInfo;
import com.st.models.CpuManagerComponent;
import com.st.ob.OptionBytesWindow;
import com.st.utility.Utility;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ConfigController implements Initializable {

	// ###########################################################################""
	// Fxml variables
	@FXML
	public VBox configPanel;
	@FXML
	private Label selectedLoader;

	@FXML
	private ImageView infoBubble;

	@FXML
	private Button connection;

	/**
	 * The four items give indexes 0 to 3, which selectInterface, DeviceConnection, CreateTarget
	 * and the is...Target helpers switch on.
	 */
	@FXML
	public ComboBox<String> targetInterface;

	@FXML
	private VBox stlinkConfig;
	@FXML
	private VBox jlinkConfig;
	@FXML
	private VBox uartConfig;
	@FXML
	private VBox usbConfig;

	@FXML
	private VBox debugConfig;
	@FXML
	private VBox spiConfig;
	@FXML
	private VBox i2cConfig;
	@FXML
	private VBox canConfig;

	@FXML
	private HBox TzenRegressionMcu;

	@FXML
	private HBox ReadUnprotectMcu;
	@FXML
	private HBox boardHbox;
	@FXML
	private HBox devNameHbox;
	@FXML
	private HBox typeHbox;
	@FXML
	private HBox devIdHbox;
	@FXML
	private HBox revIdHbox;
	@FXML
	private HBox flashSizeHbox;
	@FXML
	private HBox cpuHbox;
	@FXML
	private HBox bootloaderVersionHbox;

	@FXML
	private HBox DebugInSleepMode;

	@FXML
	private VBox targetInfo;

	/**
	 * Holds two entries (JTAG, SWD), or five when the probe's bridges flag is nonzero (adding SPI,
	 * I2C, CAN). selectPort and DeviceConnection treat index 2, 3 and 4 as the bridge ports and
	 * any other index as the debug port.
	 */
	@FXML
	public ComboBox<String> stlinkPort;
	@FXML
	private Button stlinkRefresh;

	@FXML
	private Button jlinkRefresh;

	@FXML
	private Button uartRefresh;

	@FXML
	private Button usbRefresh;
	@FXML
	private Button updaterOta;

	@FXML
	private ComboBox<String> serialNumber;
	/**
	 * Refilled by selectPort from the selected probe's SWD or JTAG frequency row; after a
	 * connection it is set to the value the programmer reports back.
	 */
	@FXML
	private ComboBox<Integer> frequency;
	@FXML
	private ComboBox<String> mode;
	/**
	 * Lists 0 to n-1 for the selected probe's access port count n, or a single 0 when the count is
	 * zero.
	 */
	@FXML
	public ComboBox<Integer> accessPort;
	@FXML
	private ComboBox<String> shared;
	@FXML
	private ComboBox<String> resetMode;
	@FXML
	private ComboBox<String> speed;
	/**
	 * Checked by default in initialize; synchronizeStlinkConfig sends it as DBG_Sleep 1 or 0.
	 */
	@FXML
	private CheckBox DebugInSleep;

	@FXML
	private Label firmwareVersion;
	@FXML
	private Label targetVoltage;

	@FXML
	private ComboBox<Integer> spiBaudrate;
	@FXML
	private ComboBox<String> nss;
	@FXML
	private ComboBox<String> nsspulse;
	@FXML
	private ComboBox<String> delay;
	@FXML
	private ComboBox<String> spiDirection;

	/**
	 * Read with Integer.decode, so the text needs a 0x prefix to be taken as hex; the listener in
	 * initialize only strips characters other than hex digits and x.
	 */
	@FXML
	private TextField i2cAddress;
	@FXML
	private ComboBox<Integer> i2cBaudrate;

	@FXML
	private ComboBox<String> speedMode;
	/**
	 * The value factories of both spinners are replaced by selectSpeed whenever the speed mode
	 * changes; the editor listeners in initialize cast them to IntegerSpinnerValueFactory.
	 */
	@FXML
	private Spinner<Integer> riseTime;
	@FXML
	private Spinner<Integer> fallTime;

	@FXML
	private ComboBox<Integer> canBaudrate;
	@FXML
	private ComboBox<String> canFifo;
	@FXML
	private ComboBox<String> filterMode;
	@FXML
	private ComboBox<String> filterScale;
	@FXML
	private Spinner<Integer> filterBank;

	@FXML
	private ComboBox<String> serialNumberJlink;
	@FXML
	private ComboBox<String> jlinkPort;
	@FXML
	private ComboBox<String> jlinkFreq;
	@FXML
	private ComboBox<String> jlinkMode;
	@FXML
	private ComboBox<Integer> jlinkAccessPort;
	@FXML
	private ComboBox<String> jlinkResetMode;
	@FXML
	private ComboBox<String> jlinkSpeed;
	/**
	 * Mirrors selectedLoader; setLoaderName writes the same text and tooltip to both labels.
	 */
	@FXML
	private Label jlinkSelectedLoader;

	/**
	 * Filled by refreshUart with port names, or with the single placeholder No COM detected;
	 * DeviceConnection and CreateTarget test item 0 for that placeholder before a UART or OTA
	 * attempt.
	 */
	@FXML
	public ComboBox<String> port;
	@FXML
	private ComboBox<Integer> baudrate;
	@FXML
	private ComboBox<String> parity;
	@FXML
	private ComboBox<Byte> dataBits;
	@FXML
	private ComboBox<Float> stopBits;
	@FXML
	private ComboBox<String> flowControl;
	@FXML
	private ComboBox<String> RTS;
	@FXML
	private ComboBox<String> DTR;
	

	@FXML
	private CheckBox c;
	/**
	 * These two checkboxes exclude each other through their action handlers, as do the two DFU
	 * ones below.
	 */
	@FXML
	private CheckBox readUnprotect;
	@FXML
	private CheckBox tzenRegression;
	@FXML
	private CheckBox dfuReadUnprotect;
	@FXML
	private CheckBox dfuTzenRegression;

	/**
	 * Its items are parallel by position to usbSerialNumbers, both rebuilt by refreshUsb.
	 */
	@FXML
	private ComboBox<String> usbPort;
	@FXML
	private Label usbSN, boardRpn, deviceName, deviceType;

	@FXML
	private Label deviceId;

	public Label getDeviceId() {
		return deviceId;
	}

	/**
	 * Static copies of the PID and VID text, updated only when the action of those fields fires;
	 * refreshUsb reads the text fields themselves.
	 */
	public static String inPID = "";

	public static String inVID = "";

	@FXML
	private Label configTitle;

	@FXML
	private void enterPID(ActionEvent event) {
		inPID = usbPID.getText();
	}

	@FXML
	private void enterVID(ActionEvent event) {
		inVID = usbVID.getText();
	}

	@FXML
	private Label revisionId, cpuType, flashSize;
	/**
	 * Tooltip set by setDeviceInfo to the flash size in bytes as hex.
	 */
	@FXML
	private Tooltip hexFlashSize;
	@FXML
	private Label bootloaderVersion;

	@FXML
	private Button upgrade;
	
	@FXML
	private TextField usbPID;
	
	@FXML
	private TextField usbVID;
	// ###########################################################################""
	// other attributes
	private FactoryReset factoryReset = new FactoryReset();
	/**
	 * Used by connect(), disconnect() and the task callbacks without a null check; set through
	 * setMainController.
	 */
	private MainWindowController mainController;
	/**
	 * May stay null; connect, disconnect and DeviceConnection.succeeded check it before use.
	 */
	private ProgrammingWindowController programmingController;
	private ExternalWindowController externalController;

	private MCUCoreWindowController MCUCoreWindow;
	private FaultAnalyzerWindowController faultAnalyzerWindow;
	private WBWindowController WBWindow;
	private SWVWindowController SWVWindow;
	private OtpWindowController OTPWindow;
	public DeviceConnection Device;
	public SigFoxWindowController SigFoxWindow;
	public SecurityWindowController securityWindow;

	public FactoryReset getFactoryReset() {
		return factoryReset;
	}

	// ###########################################################################""
	// static variables
	private static ConfigController config = null;
	/**
	 * Last values sent to the programmer, kept static so a new controller instance restores them
	 * in initialize: cMode, rMode and accPort come from synchronizeStlinkConfig, bRate (115200 by
	 * default) from the UART or OTA sync, and speedFlashing is restored as the shared-mode index.
	 */
	public static int cMode = 0, rMode = 0, accPort = 0, speedFlashing = 0,
			bRate = 115200;
	/**
	 * Describe the interface of the current or last connection attempt; DeviceConnection.call sets
	 * them before connecting, and refresh, setDeviceInfo, isWBfamily and setExtLoaderOBL branch on
	 * them. isHotPlugMode becomes true when the connection mode index is 1.
	 */
	public static boolean isSTLINKInterface = true, isJLINKInterface = false, isDFUInterface = false, isHotPlugMode = false;

	public CpuManagerComponent cpuComponent = CpuManagerComponent
			.getInstance();

	// ###########################################################################""
	// Connected flag attribute
	public volatile boolean isConnected = false;

	// ###########################################################################""
	// Wait for end of connection flag attribute
	public volatile boolean connectionFinished = false;

	// ###########################################################################""
	// stlink attributes
	private String[] firmwareVersions; // / Devices stlink firmware versions.
	/**
	 * firmwareVersions, targetsVoltage, accessPortNumber and the arrays below are parallel,
	 * indexed by a probe's position in the serialNumber list and rebuilt together by refresh. With
	 * no probe found the first three hold one placeholder entry, while the frequency, firmware and
	 * bridge arrays are null.
	 */
	private String[] targetsVoltage; // ///< Devices stlink target voltages.
	private int[] accessPortNumber;
	private int[][] swdFrequencies; // ///< swd frequencies.
	private int[][] jtagFrequencies; // ///< jtag frequencies.
	/**
	 * Row of swdFrequencies or jtagFrequencies used by selectPort; set by selectProbe from the
	 * selected probe position.
	 */
	private int selectedIndex = 0;
	private int[] oldFirmwares;
	private int[] bridges;

	// ###########################################################################""
	// jlink attributes
	private int[] accessPortNumberJlk;
	/**
	 * -1 when nothing is selected in serialNumberJlink; selectProbeJlink then empties the access
	 * port list.
	 */
	private int jlinkselectedIndex = 0;
	/**
	 * Restored in initialize and written by synchronizeJLinkConfig; selectProbeJlink reuses
	 * accPortjlk only when it is below the new probe's access port count.
	 */
	public static int accPortjlk = 0, cModejlk = 0, rModejlk = 0;

	// ###########################################################################""
	// usb attributes
	private String[] usbSerialNumbers;

	// ###########################################################################""
	// Thread for Connection monitoring
	private static Thread checkThread = null;

	// ###########################################################################""
	// Programmer attributes
	private Programmer programmer = Programmer.getInstance();
	/**
	 * Probe position saved by refresh before the list is cleared; restored only when it is above 0
	 * and still inside the new list, otherwise reset to 0.
	 */
	private int lastIndex = 0;
	/**
	 * Limits the automatic retry on status -13 in DeviceConnection.succeeded to one attempt.
	 */
	private boolean retriedAfterRefresh = false;
	public String connectInterface = null;
	/**
	 * Also makes isWBfamily and isBeeDevice answer false when it is 3.
	 */
	public static int lastInterface = 0;
	/**
	 * Observable flag set true by DeviceConnection.succeeded after a full connection and false by
	 * disconnect, so other code can listen for it.
	 */
	public static SimpleBooleanProperty waitForConnection = new SimpleBooleanProperty(
			false);
	/**
	 * Saved selections are restored after a list is rebuilt when the same entry text still exists;
	 * lastCOM and lastjlink are static so they outlive the controller.
	 */
	private String lastPort = null;
	public static String lastCOM = null;
	public static String lastjlink = null;
	private String lastUSB = null;
	/**
	 * Filled by fillAltSettingInfo for DFU-connected MPU devices, cleared first on each fill.
	 */
	public ArrayList<PartitionInfo> partitionInfoG = new ArrayList<PartitionInfo>();

	/**
	 * Initialize route: fills the configuration settings lists and defaults.
	 */
	// ########################################################################
	// initialize route
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// add target interfaces
		targetInterface.getItems().addAll("ST-LINK", "J-Link / Flasher ", "UART", "USB");

		// select default interface
		targetInterface.getSelectionModel().select(lastInterface);
		// Firing an ActionEvent runs the combo box's onAction handler as a user choice would, so
		// the panel for the restored lastInterface is shown. The remaining lists are filled next,
		// and refreshAllInterfaces runs last because each refresh restores selections into lists
		// that must already exist.
		Event.fireEvent(targetInterface, new ActionEvent());

		// initialize stlink lists
		stlinkPort.getItems().clear();
		// Selecting on the still-empty list has no effect; selectProbe refills the port list later
		// and then picks lastPort or index 1.
		stlinkPort.getSelectionModel().select(1);

		accessPort.getItems().add(0);

		// Order matters: synchronizeStlinkConfig sends the index as connectionMode, except
		// hwRstPulse (index 4) which is sent as 5, and selectResetMode treats index 2 as the
		// under-reset mode.
		mode.getItems()
				.addAll("Normal", "Hot plug", "Under reset", "Power down", "hwRstPulse");
		resetMode.getItems().addAll("Software reset", "Hardware reset",
				"Core reset");
		speed.getItems().addAll("Reliable", "Fast");
		shared.getItems().addAll("Disabled", "Enabled");
		DebugInSleep.setSelected(true);

		// Index 6, selected further down, is 375.
		spiBaudrate.getItems().addAll(24000, 12000, 6000, 3000, 1500, 750, 375, 187
			);
		nss.getItems().addAll("Soft", "Hard");
		nsspulse.getItems().addAll("No Pulse", "Pulse");
		delay.getItems().addAll("No delay", "Few microsecs");
		spiDirection.getItems().addAll("Full duplex", "RX only", "1 line RX",
				"1 line TX");

		// Fast is selected and its action fired further down, so selectSpeed installs the I2C baud
		// list and the integer value factories before the spinner listeners below cast them.
		speedMode.getItems().addAll("Standard", "Fast");
		speedMode.getSelectionModel().select(1);
		riseTime.setEditable(true);
		fallTime.setEditable(true);
		//usb PID VID
		
		usbPID.setDisable(false);
		// These defaults match the fallbacks refreshUsb uses when a field is left empty.
		usbPID.setText("0xdf11");
		
		usbVID.setDisable(false);		
		usbVID.setText("0x0483");
		
		Event.fireEvent(speedMode, new ActionEvent());

		// Clamping runs in Platform.runLater, after the current text change finishes, and each
		// setText fires the listener again on the corrected text. For example, in fast mode (range
		// 0 to 300) typing 450 sets 300, and clearing the field sets 0.
		riseTime.getEditor().textProperty()
				.addListener(new ChangeListener<String>() {
					@Override
					public void changed(
							ObservableValue<? extends String> observable,
							String oldValue, final String newValue) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								int minValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) riseTime
										.getValueFactory()).getMin();
								int maxValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) riseTime
										.getValueFactory()).getMax();
								if (!newValue.matches("[0-9]*")) {
									riseTime.getEditor()
											.setText(newValue.replaceAll(
													"[^0-9]", ""));
								}
								if (newValue.isEmpty()) {
									riseTime.getEditor().setText(
											Integer.toString(minValue));
								} else if (Integer.valueOf(newValue) < minValue) {
									riseTime.getEditor().setText(
											Integer.toString(minValue));
								} else if (Integer.valueOf(newValue) > maxValue) {
									riseTime.getEditor().setText(
											Integer.toString(maxValue));
								}
							}
						});
					}
				});

		// Same filtering as riseTime; the fall-time range is 0 to 300 in both speed modes.
		fallTime.getEditor().textProperty()
				.addListener(new ChangeListener<String>() {
					@Override
					public void changed(
							ObservableValue<? extends String> observable,
							String oldValue, final String newValue) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {

								int minValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) fallTime
										.getValueFactory()).getMin();
								int maxValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) fallTime
										.getValueFactory()).getMax();
								if (!newValue.matches("[0-9]*")) {
									fallTime.getEditor().setText(
											newValue.replaceAll("[^0-9]", ""));
								}
								if (newValue.isEmpty()) {
									fallTime.getEditor().setText(
											Integer.toString(minValue));
								} else if (Integer.valueOf(newValue) < minValue) {
									fallTime.getEditor().setText(
											Integer.toString(minValue));
								} else if (Integer.valueOf(newValue) > maxValue) {
									fallTime.getEditor().setText(
											Integer.toString(maxValue));
								}
							}
						});
					}
				});

		// Runs synchronously and only removes characters: 0x3A fails the pattern because of the x
		// but is rewritten unchanged, while 0x3G becomes 0x3. Integer.decode in
		// synchronizeI2cConfig does the real check.
		i2cAddress.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable,
					String oldValue, final String newValue) {
				if (!newValue.matches("[0-9a-fA-F]*")) {
					i2cAddress.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			}
		});

		// Values are in thousands; synchronizeCANConfig multiplies by 1000, so the default index 3
		// (125) is sent as 125000.
		canBaudrate.getItems().addAll(1000, 500, 250, 125);
		canFifo.getItems().addAll("FIFO 0", "FIFO 1");
		filterMode.getItems().addAll("Mask", "List");
		filterScale.getItems().addAll("16 bits", "32 bits");
		filterBank.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 13));
		filterBank.getValueFactory().setValue(0);
		filterBank.setEditable(true);

		canBaudrate.getSelectionModel().select(3);
		canFifo.getSelectionModel().select(0);
		filterMode.getSelectionModel().select(0);
		filterScale.getSelectionModel().select(1);

		// Same digit filtering and clamping as the I2C spinners, against the 0 to 13 range: typing
		// 20 becomes 13.
		filterBank.getEditor().textProperty()
				.addListener(new ChangeListener<String>() {
					@Override
					public void changed(
							ObservableValue<? extends String> observable,
							String oldValue, final String newValue) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {

								int minValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) filterBank
										.getValueFactory()).getMin();
								int maxValue = ((SpinnerValueFactory.IntegerSpinnerValueFactory) filterBank
										.getValueFactory()).getMax();
								if (!newValue.matches("[0-9]*")) {
									filterBank.getEditor().setText(
											newValue.replaceAll("[^0-9]", ""));
								}
								if (newValue.isEmpty()) {
									filterBank.getEditor().setText(
											Integer.toString(minValue));
								} else if (Integer.valueOf(newValue) < minValue) {
									filterBank.getEditor().setText(
											Integer.toString(minValue));
								} else if (Integer.valueOf(newValue) > maxValue) {
									filterBank.getEditor().setText(
											Integer.toString(maxValue));
								}
							}
						});
					}
				});

		// Restores the selections remembered in the static fields so a reopened panel shows the
		// last used values.
		accessPort.getSelectionModel().select(accPort);

		mode.getSelectionModel().select(cMode);
		resetMode.getSelectionModel().select(rMode);
		shared.getSelectionModel().select(speedFlashing);
		speed.getSelectionModel().select(0);
		spiBaudrate.getSelectionModel().select(6);
		nss.getSelectionModel().select(0);
		nsspulse.getSelectionModel().select(0);
		delay.getSelectionModel().select(0);
		spiDirection.getSelectionModel().select(0);
		// synchronizeSPIConfig always sends direction 0, so this box only displays its first
		// entry.
		spiDirection.setDisable(true);

		// initialize jlink
		jlinkPort.getItems().add("SWD");
		jlinkPort.getSelectionModel().select(0);
		jlinkFreq.getItems().add("4000");
		jlinkFreq.getSelectionModel().select(0);
		jlinkAccessPort.getItems().add(0);

		jlinkMode.getItems().addAll("Normal", "Hot plug", "Under reset");
		jlinkResetMode.getItems().addAll("Software reset",
				"Hardware reset", "Core reset");
		jlinkSpeed.getItems().addAll("Reliable", "Fast");

		jlinkAccessPort.getSelectionModel().select(accPortjlk);
		jlinkMode.getSelectionModel().select(cModejlk);
		jlinkResetMode.getSelectionModel().select(rModejlk);
		jlinkSpeed.getSelectionModel().select(0);

		// initialize uart lists
		baudrate.getItems().addAll(1200, 2400, 4800, 9600, 14400, 19200, 38400,
				56000, 57600, 115200, 230400, 460800, 921600);
		parity.getItems().addAll("Even", "Odd", "None");
		dataBits.getItems().addAll((byte) 6, (byte) 7, (byte) 8);
		stopBits.getItems().addAll((float) 1, (float) 1.5, (float) 2);
		flowControl.getItems().addAll("Off");

		RTS.getItems().addAll("Negative pulse", "Low", "High", "Positive pulse");
		DTR.getItems().addAll("Negative pulse", "Low", "High", "Positive pulse");

		// lastCOM is selected before refreshUart has filled the port list; refreshUart restores it
		// once the list exists.
		port.getSelectionModel().select(lastCOM);

		// Boxing to Integer calls select(T), which picks the item equal to bRate (115200 by
		// default); a plain int would be taken by select(int) as an index.
		baudrate.getSelectionModel().select(new Integer(bRate));
		parity.getSelectionModel().select(0);
		// Index 2 is 8 data bits and index 0 is 1 stop bit; these boxes and flow control are
		// disabled so the values stay fixed, and getConnectionSettings leaves disabled ones out.
		dataBits.getSelectionModel().select(2);
		stopBits.getSelectionModel().select(0);
		flowControl.getSelectionModel().select(0);
		// Index 1 is Low for both lines; synchronizeUartConfig sends the indexes as statusRTS and
		// statusDTR.
		RTS.getSelectionModel().select(1);
		DTR.getSelectionModel().select(1);
		dataBits.setDisable(true);
		stopBits.setDisable(true);
		flowControl.setDisable(true);

		// add tool tips
		Tooltip tooltip = new Tooltip();
		tooltip.setText("Enable shared mode allowing connection of two or more instances of STM32CubeProgrammer or other debugger to the same ST-LINK probe\nNote: This operation is less performant");
		Tooltip.install(infoBubble, tooltip);

		// refresh all config input
		refreshAllInterfaces();
	}

	/**
	 * Main controller setter.
	 * 
	 * @param controller
	 *            Main controller.
	 * 
	 */
	// ########################################################################
	// Main controller setter
	public void setMainController(MainWindowController controller) {
		mainController = controller;
	}

	/**
	 * Select target interface (connection's medium)
	 * 
	 * @param event
	 *            The event which triggered the call.
	 * 
	 */
	// ########################################################################
	// Target interface onAction (select target interface)
	@FXML
	private void selectInterface(ActionEvent event) {
		// A live connection is dropped first: firing the connect button runs fireConnect, which
		// calls disconnect() while isConnected is true.
		if (isConnected) {
			connection.fire();
		}

		// lastInterface records the chosen index so a later initialize restores it.
		switch (targetInterface.getSelectionModel().getSelectedIndex()) {
		case 0: {
			showStlinkConfig();
			lastInterface = 0;
			// STlink config menu
			break;
		}

		case 1: {
			// Jlink config menu
			showJlinkConfig();
			lastInterface = 1;
			break;
		}
		
		case 2: {
			// UART config menu
			showUartConfig();
			lastInterface = 2;
			break;
		}

		case 3: {
			// USB DFU config menu
			showUsbConfig();
			lastInterface = 3;
			break;
		}		

		default: {
			break;
		}
		}
	}

	/**
	 * Fire connection.
	 * 
	 * 
	 * @param event
	 *            The event which triggered the call.
	 * 
	 */
	// ########################################################################
	// Connection onAction (start connection)
	@FXML
	private void fireConnect(ActionEvent event) {
		// Toggles on isConnected; the button text is switched between Connect and Disconnect by
		// DeviceConnection.succeeded and disconnect().
		if (!isConnected) {
			connect();
		} else {
			disconnect();
		}
	}

	/**
	 * Connect with current configuration.
	 */
	// ########################################################################
	// Fire connect with current settings

	public void connect() {

		// Starts the DeviceConnection task and returns at once; the steps after start() run on the
		// FX thread while the task works, and the outcome is handled in the task's succeeded() or
		// failed(). Controls are disabled first so no second attempt can start and the settings do
		// not change meanwhile.
		Utility.ccontroller = this;
		EditionWindow editWindow = EditionWindow.getInstance();

		if (programmingController != null && programmingController.isAutoMode) {

			// Shows a busy bar in auto mode; the task callbacks later set a final progress value.
			mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
		}

		disableConnection(true);
		editWindow.disableRead(true);

		Thread deviceConnection = new Thread(new DeviceConnection(),
				"Device connection");
		// Daemon so that a hanging connection attempt does not keep the JVM alive at exit.
		deviceConnection.setDaemon(true);
		deviceConnection.start();

		updateDeviceInfoLabelsStatus(false);
		
		if (targetInterface.getSelectionModel().getSelectedItem() == "OTA") {
			updateDeviceInfoLabelsStatus(true);
			isConnected = false;
		}

		// Under reset connection mode forces the hardware reset mode
		selectResetMode();
		mainController
				.addLogMessage("UR connection mode is defined with the HWrst reset mode");
		// Analytics reports the protocol: the selected port name for index 0, UART for index 2 or
		// when the interface text starts with a serial device prefix, and USB for index 3.
		if (isStlinkTarget()) {
			AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface",
					stlinkPort.getValue(), false);
		} else if (isUARTTarget() || targetInterface.getValue().startsWith("COM") // for windows
				|| targetInterface.getValue().startsWith("/dev/tty") // for linux
				|| targetInterface.getValue().startsWith("tty") // for linux
				|| targetInterface.getValue().startsWith("cu.") // for macos
				|| targetInterface.getValue().startsWith("/DEV/CU")) { // for
																		// macos
			AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface",
					"UART", false);
			AnalyticsManager.sendGuiRequest("CubePRG_SI_STLinkVersionID",
					"Bootloader-NoSTLink", false);
		} else if (isUSBTarget()) {
			AnalyticsManager.sendGuiRequest("CubePRG_SI_ProtocolInterface",
					"USB", false);
			AnalyticsManager.sendGuiRequest("CubePRG_SI_STLinkVersionID",
					"Bootloader-NoSTLink", false);
		}
		// The probe version id is reported only when the programmer returns a non-empty string.
		String stlinkVersionId = programmer.getStLinkVersionId();
		if (!(stlinkVersionId.isEmpty()))
			AnalyticsManager.sendGuiRequest("CubePRG_SI_STLinkVersionID",
					stlinkVersionId, false);

		getConnectionSettings();

		// An open OTP window is shown again so it follows the new connection attempt.
		if (mainController.isOTPWinOpen) {
			mainController.displayOTPWindow();
		}
	}

	/**
	 * Creates the target interface for the selected options on a daemon thread without connecting;
	 * CreateTarget maps the interface index to the name passed to the programmer.
	 */
	public void createTargetInterfaceNoConnection() {

		Thread TargetCreation = new Thread(new CreateTarget(),
				"Target Creation");
		TargetCreation.setDaemon(true);
		TargetCreation.start();
	}

	/**
	 * disconnect.
	 */
	// ########################################################################
	// Disconnect
	public void disconnect() {
		// Runs on the FX thread: it releases the connection in the programmer, restores every
		// control the connected state disabled, and ends with refresh() to list the probes again.
		EditionWindow editWindow = EditionWindow.getInstance();
		if (programmingController != null) {
			programmingController.internalSectors.getItems().clear();
		}

		// This check must run before resetDeviceInfo() below, which sets deviceStructure to null.
		if(!isStlinkTarget() && !isJlinkTarget() && deviceStructure != null && deviceStructure.deviceId == 0x485) {
                  mainController.cleanupAllExtLoadersOBL();
              }

		// The monitor is interrupted before the interface is deleted, so it stops polling a
		// connection that is being released.
		stopConnectionMonitor();
		this.mainController.closeFillMemoryWindow();
		resetDeviceInfo();

		// Re-enables the main window buttons that the OTA branch of DeviceConnection.succeeded
		// disables.
		mainController.massErase.setDisable(false);
		mainController.prog.setDisable(false);
		mainController.ob.setDisable(false);
		mainController.memEdit.setDisable(false);
		mainController.el.setDisable(false);
		mainController.core.setDisable(false);
		mainController.wb.setDisable(false);
		mainController.sigfox.setDisable(false);
		mainController.swv.setDisable(false);
		updaterOta.setVisible(false);
		updateDeviceInfoLabelsStatus(false);

		// Interface and loaders are released in the programmer before isConnected goes false.
		programmer.DeleteInterface();
		programmer.DeleteLoaders();

		editWindow.disableRead(false);

		if (targetInterface.getSelectionModel().getSelectedItem() == "OTA") {
			updateDeviceInfoLabelsStatus(true);
		}
		// Cleared here so later steps and refresh() below see the disconnected state; refresh then
		// reattaches loaders only in its isSTLINKInterface branch, since its bootloader branch
		// needs isConnected.
		isConnected = false;

		if (mainController.isSecurityWinOpen) {
			mainController.initSecurityWindowTabs();
		}

		editWindow.clearMainMemory();
		connection.setText("Connect");
		mainController.setConnectedLed(isConnected);

		if (MCUCoreWindow != null) {

			MCUCoreWindow.disableAll(true);
		}
		// Re-enables the four interface panels and refresh buttons that the connected state
		// locked.
		stlinkConfig.setDisable(false);
		jlinkConfig.setDisable(false);
		uartConfig.setDisable(false);
		usbConfig.setDisable(false);

		stlinkRefresh.setDisable(false);
		jlinkRefresh.setDisable(false);
		uartRefresh.setDisable(false);
		usbRefresh.setDisable(false);
		waitForConnection.set(false);

		if (mainController.isMcuCoreWinOpen) {
			MCUCoreWindow.disableAll(true);
			MCUCoreWindow.disableAllButtons(true);
			isHotPlugMode = false;
		}

		mainController.setWbVisibility(isConnected);

		if (mainController.isWBWinOpen)
			mainController.goToMemoryEditionTab();

		// Disable sigFoxWindow
		mainController.setSigfoxVisibility(isConnected);

		if (mainController.isSigFoxWinOpen)
			mainController.goToMemoryEditionTab();

		if (mainController.isSWVWinOpen)
			mainController.goToMemoryEditionTab();

		mainController.setSvdVisibility(isConnected);

		if (mainController.isSvdWinOpen)
			mainController.goToMemoryEditionTab();

		// Drops the SVD window reference and its device and peripheral so a later connection
		// builds a new one.
		if (mainController.svdWindow != null) {
			mainController.svdWindow.device = null;
			mainController.svdWindow.peripheral = null;
			mainController.svdWindow = null;
		}

		// The SWV window is reset and paused and the programmer's SWV info cleared, so a new
		// connection starts with capture unconfigured.
		if (SWVWindow != null) {
			SWVWindow.swvConfigured = false;
			SWVWindow.resetAll();
			SWVWindow.pauseSWV();
		}

		programmer.swvResetInfo();

		mainController.activateSWV(true);

		if (mainController.isFaultAnalyzeWinOpen) {

			if (isConnected) {
				cpuComponent.disableCPUComponents(false);
			} else
				cpuComponent.disableCPUComponents(true);
		}

		// The OTP menu is deactivated only for MPU or flash-less devices, the same cases in which
		// DeviceConnection.succeeded activated it.
		if (programmer.isMPU || programmer.isFlashLess) {
			mainController.activateOtpMPU(false);
			if (OTPWindow != null)
				OTPWindow.disableComponentsWhenDisconnecting(true);
		}

		if (mainController.live != null) {
			mainController.live.setSelected(false);
		}
		// Shared observable flags tell the settings and security windows about the disconnection.
		ImportExportSettingsController.isConnected.setValue(false);
		SecurityWindowController.isConnected.setValue(false);
		refresh();
	}

	/*
	 * Select reset mode
	 */
	// ########################################################################
	// Stlink reset mode onAction (under reset connection mode uses the
	// hardware reset)
	@FXML
	private void selectResetMode() {
		// Index 2 is the under-reset mode, which forces the reset mode to index 1, hardware reset;
		// connect() also calls this.
		int actualMode = mode.getSelectionModel().getSelectedIndex();

		if (actualMode == 2) {
			resetMode.getSelectionModel().clearAndSelect(1);
		}
	}

	/**
	 * Select speed for flashing.
	 * 
	 * @param event
	 *            The event which triggered the call.
	 * 
	 */
	// ########################################################################
	// Stlink speed mode for flashing, shared mode onAction
	@FXML
	private void selectSpeedFlashing(ActionEvent event) {
		// Clears the frequency list; it is filled again only when selectPort runs, for example
		// from selectProbe after a refresh.
		frequency.getItems().clear();
	}

	/**
	 * Select target communication port.
	 * 
	 * @param event
	 *            The event which triggered the call.
	 *
	 *            Select the communication port when connecting through the
	 *            debug port. Fill the related configurations fields depending on
	 *            the debug port type.
	 */
	// ########################################################################
	// STlink select debug port onAction (JTAG / SWD / other)
	@FXML
	private void selectPort(ActionEvent event) {
		// Rebuilds the frequency list for the probe at selectedIndex; with no probe found the
		// frequency arrays are null and the list stays empty.
		frequency.getItems().clear();
		if (stlinkPort.getItems().isEmpty()) {
			showDebugConfig();
		} else {
			switch (stlinkPort.getSelectionModel().getSelectedIndex()) {
			// JTAG port
			case 0: {
				// JTAG: lists the probe's JTAG frequencies and selects the first.
				showDebugConfig();
				if (jtagFrequencies != null) {
					for (int i = 0; i < jtagFrequencies[selectedIndex].length; i++) {
						frequency.getItems().add(
								jtagFrequencies[selectedIndex][i]);
					}
					frequency.getSelectionModel().select(0);
				}
				break;
			}

			// SPI port
			case 2: {
				showSPIConfig();
				break;
			}

			// I2C port
			case 3: {
				showI2CConfig();
				break;
			}

			// CAN port
			case 4: {
				showCANConfig();
				break;
			}

			// SWD port
			default: {
				// Covers SWD (index 1) and no selection (-1). When the first SWD frequency is
				// 24000 the second entry is preselected, so a row 24000, 8000, 3300 selects 8000;
				// otherwise the first entry is used.
				showDebugConfig();
				if (swdFrequencies != null) {
					for (int i = 0; i < swdFrequencies[selectedIndex].length; i++) {
						frequency.getItems().add(
								swdFrequencies[selectedIndex][i]);
					}
					if (swdFrequencies[selectedIndex][0] == 24000) {
						frequency.getSelectionModel().select(1);
					} else
						frequency.getSelectionModel().select(0);
				}
				break;
			}
			}
		}
	}

	/**
	 * Select StLink probe.
	 * 
	 * @param event
	 *            The event which triggered the call.
	 * 
	 *            Select the StLink probe when connecting through the
	 *            debug port. Fill the related configurations fields depending on
	 *            the selected probe attributes.
	 */
	// ########################################################################
	// STlink probe selection (using serial number) onAction (serial number,
	// ...)
	@FXML
	private void selectProbe(ActionEvent event) {
		// Copies the chosen probe's firmware version and voltage to the labels and rebuilds the
		// access port and port lists from the arrays filled by refresh; the placeholder entry
		// reads the one-element placeholder arrays.
		if (serialNumber.getItems().size() == 0) {
			firmwareVersion.setText("");
			targetVoltage.setText("");
			frequency.getItems().clear();
		} else {
			firmwareVersion.setText(firmwareVersions[serialNumber
					.getSelectionModel().getSelectedIndex()]);
			targetVoltage.setText(targetsVoltage[serialNumber
					.getSelectionModel().getSelectedIndex()]);

			selectedIndex = serialNumber.getSelectionModel()
					.getSelectedIndex();

			// accPort is reset to 0 so the access port of a previous probe is not carried over; a
			// count of 3 lists 0, 1 and 2 and selects 0.
			accessPort.getItems().clear();
			accessPort.setValue(0);
			accPort = 0;

			if (accessPortNumber[serialNumber.getSelectionModel()
					.getSelectedIndex()] == 0) {
				accessPort.getItems().add(0);
				accessPort.getSelectionModel().select(0);
			} else {

				for (int i = 0; i < accessPortNumber[serialNumber
						.getSelectionModel().getSelectedIndex()]; i++) {
					accessPort.getItems().add(i);
				}
			}

			accessPort.getSelectionModel().select(accPort);

			// Stlink port.
			stlinkPort.getItems().clear();
			// A nonzero bridges entry adds the SPI, I2C and CAN ports; with no probe found
			// (bridges null) only JTAG and SWD are offered.
			if (bridges != null) {
				if (bridges[serialNumber.getSelectionModel()
						.getSelectedIndex()] == 0) {
					stlinkPort.getItems().addAll("JTAG", "SWD");
				} else {
					stlinkPort.getItems().addAll("JTAG", "SWD", "SPI", "I2C",
							"CAN");
				}
			} else {
				stlinkPort.getItems().addAll("JTAG", "SWD");
			}

			// Keeps the port chosen before refresh if the new list has it, otherwise selects index
			// 1, SWD.
			if (stlinkPort.getItems().contains(lastPort))
				stlinkPort.getSelectionModel().select(lastPort);
			else
				stlinkPort.getSelectionModel().select(1);
		}

		// Placeholders such as _ and versions containing - or _ are not reported.
		if (!(firmwareVersion.getText().isEmpty())
				&& !firmwareVersion.getText().contains("-")
				&& !firmwareVersion.getText().contains("_"))
			AnalyticsManager.sendGuiRequest("CubePRG_SI_FirmwareVersion",
					firmwareVersion.getText(), false);

		// Firing the port box runs its action handler so selectPort refills the frequency list for
		// the new probe.
		Event.fireEvent(stlinkPort, new ActionEvent());

	}

	// ########################################################################
	// JLINK probe selection (using serial number) onAction (serial number, ...)
	@FXML
	private void selectProbeJlink(ActionEvent event) {

		// Rebuilds the access port list for the chosen probe of the second interface; index -1
		// (nothing selected) just empties it.
		jlinkselectedIndex = serialNumberJlink.getSelectionModel()
				.getSelectedIndex();

		if (jlinkselectedIndex >= 0) {

			int accessPortNumber = accessPortNumberJlk[jlinkselectedIndex];

			jlinkAccessPort.getItems().clear();
			if (accessPortNumber == 0) {
				jlinkAccessPort.getItems().add(0);
				jlinkAccessPort.getSelectionModel().select(0);
			} else {

				for (int i = 0; i < accessPortNumber; i++) {
					jlinkAccessPort.getItems().add(i);
				}
			}

			// The remembered accPortjlk is kept only when below the probe's count: with 4 ports
			// and accPortjlk 2, 2 is selected; with a count of 0 the list is just 0 and 0 is
			// selected.
			int selectedAccessPort = (accPortjlk >= 0 && accPortjlk < accessPortNumber) ? accPortjlk
					: 0;
			jlinkAccessPort.getSelectionModel().select(selectedAccessPort);
		} else {
			jlinkAccessPort.getItems().clear();
		}
	}

	/*
	 * Select jlink reset mode
	 */
	// ########################################################################
	// Jlink reset mode onAction (under reset connection mode uses the
	// hardware reset)
	@FXML
	private void selectjlinkResetMode() {
		// Same rule as selectResetMode for the second interface: index 2 forces reset mode index
		// 1.
		int actualMode = jlinkMode.getSelectionModel().getSelectedIndex();

		if (actualMode == 2) {
			jlinkResetMode.getSelectionModel().clearAndSelect(1);
		}
	}

	// ########################################################################
	// DFU usb port onAction (serial number, ...)
	@FXML
	private void selectDfu(ActionEvent event) {
		// Shows the serial number at the same position as the selected USB entry, or _ when the
		// list is empty.
		if (usbPort.getItems().size() == 0) {
			usbSN.setText("_");
		} else {
			usbSN.setText(usbSerialNumbers[usbPort.getSelectionModel()
					.getSelectedIndex()]);
		}
	}

	/**
	 * Maps the selection to statusRTS: indexes 0, 2 and 3 map to themselves and any other index,
	 * including 1 (Low) and -1, maps to 1. synchronizeUartConfig overwrites it with the raw index
	 * at connect time.
	 */
	@FXML
	private void selectorRTS(ActionEvent event) {
		if (RTS.getSelectionModel().getSelectedIndex() == 0) {
			programmer.usartparams.statusRTS = 0;
		} else if (RTS.getSelectionModel().getSelectedIndex() == 2) {
			programmer.usartparams.statusRTS = 2;
		} else if (RTS.getSelectionModel().getSelectedIndex() == 3) {
			programmer.usartparams.statusRTS = 3;
		} else {
			programmer.usartparams.statusRTS = 1;
		}

	}

	/**
	 * Same mapping for statusDTR.
	 */
	@FXML
	private void selectorDTR(ActionEvent event) {
		if (DTR.getSelectionModel().getSelectedIndex() == 0) {
			programmer.usartparams.statusDTR = 0;
		} else if (DTR.getSelectionModel().getSelectedIndex() == 2) {
			programmer.usartparams.statusDTR = 2;
		} else if (DTR.getSelectionModel().getSelectedIndex() == 3) {
			programmer.usartparams.statusDTR = 3;
		} else {
			programmer.usartparams.statusDTR = 1;
		}
	}

	/*
	 * Refresh all input fields for StLink
	 */
	// ########################################################################
	// STlink refresh : check stlink probes and fill corresponding fields
	private void refresh() {
		// Lists the probes again, rebuilds the parallel arrays and the serialNumber list, restores
		// the previous probe selection and then reattaches external loaders. It runs at startup,
		// from the refresh button, at the end of disconnect and before the -13 retry.
		lastPort = stlinkPort.getSelectionModel().getSelectedItem();
		debugConnectParameters[] dbg = null;

		// Index 1 of the shared box asks for the probe list in shared mode.
		if (shared.getSelectionModel().getSelectedIndex() == 1) {
			dbg = programmer.GetStLinkList(1);
		} else
			dbg = programmer.GetStLinkList(0);

		// The index is saved before clear() so the same probe position can be selected again
		// below.
		if (!(serialNumber.getItems().isEmpty())) {
			lastIndex = serialNumber.getSelectionModel().getSelectedIndex();
		}
		serialNumber.getItems().clear();

		// No probe: one placeholder entry and one-element arrays, so selectProbe can still read
		// position 0; the frequency, firmware and bridge arrays become null, which selectPort and
		// selectProbe check.
		if (dbg == null) {
			firmwareVersions = new String[1];
			firmwareVersions[0] = "_";

			targetsVoltage = new String[1];
			targetsVoltage[0] = "_";

			swdFrequencies = null;

			jtagFrequencies = null;

			oldFirmwares = null;

			bridges = null;

			serialNumber.getItems().add("No ST-LINK detected");
			firmwareVersion.setText(firmwareVersions[0]);
			targetVoltage.setText(targetsVoltage[0]);

			accessPortNumber = new int[1];
			accessPortNumber[0] = 0;
		} else {
			firmwareVersions = new String[dbg.length];
			targetsVoltage = new String[dbg.length];
			swdFrequencies = new int[dbg.length][];
			jtagFrequencies = new int[dbg.length][];
			oldFirmwares = new int[dbg.length];
			bridges = new int[dbg.length];
			accessPortNumber = new int[dbg.length];

			for (int i = 0; i < dbg.length; i++) {
				String sn = Programmer.byteArrayToString(dbg[i].serialNumber);
				String board = Programmer.byteArrayToString(dbg[i].board);
				// The board name, when present, is appended as serial | board;
				// synchronizeStlinkConfig later keeps only the first 24 characters of the label.
				if (!board.isEmpty()) {
					sn += " | " + board;
				}
				String fv = Programmer.byteArrayToString(dbg[i].firmwareVersion);
				String tv = Programmer.byteArrayToString(dbg[i].targetVoltage);

				serialNumber.getItems().add(sn);

				firmwareVersions[i] = new String(fv);

				targetsVoltage[i] = new String(tv + " V");

				// Only swdFreqNumber and jtagFreqNumber entries are copied, so each row has
				// exactly the probe's frequency count.
				swdFrequencies[i] = new int[dbg[i].freq.swdFreqNumber];
				System.arraycopy(dbg[i].freq.swdFreq, 0, swdFrequencies[i], 0,
						swdFrequencies[i].length);

				jtagFrequencies[i] = new int[dbg[i].freq.jtagFreqNumber];
				System.arraycopy(dbg[i].freq.jtagFreq, 0,
						jtagFrequencies[i], 0, jtagFrequencies[i].length);

				oldFirmwares[i] = dbg[i].isOldFirmware;

				bridges[i] = dbg[i].isBridge;
				accessPortNumber[i] = dbg[i].accessPortNumber;

			}
			firmwareVersion.setText(firmwareVersions[0]);
			targetVoltage.setText(targetsVoltage[0]);

			// Works on a copy of the items; if any label appears more than once, the probe list is
			// fetched again by a recursive refresh.
			ArrayList<String> list = new ArrayList(serialNumber.getItems());
			for (String str : list) {
				if ((str != "Old ST-LINK firmware version")
						&& (serialNumber.getItems().indexOf(str) != serialNumber
								.getItems().lastIndexOf(str))) {
					refresh();
				}
			}
		}

		// Position 0 is selected when the saved index is 0 or past the end of the new list; a
		// saved 2 with only two probes selects 0.
		if (lastIndex < serialNumber.getItems().size() && lastIndex > 0)
			serialNumber.getSelectionModel().select(lastIndex);
		else {
			serialNumber.getSelectionModel().select(0);
			lastIndex = 0;
		}
		// Runs selectProbe through the action handler so labels, access ports and ports match the
		// selected probe.
		Event.fireEvent(serialNumber, new ActionEvent());
		/**** To reatach external loader when refresh ******/
		if (isSTLINKInterface) {
			/**** Set external Loaders for ST-LINK **************/
			for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
				// Each selected loader is removed and added again with kind 0, and imported
				// loaders below with kind 1; setExternalLoader appends to the shared loader info
				// list and updates the loader label.
				String sExtLoader = selectedExtLoaders.get(iIdx);
				if (sExtLoader != null) {
					programmer.removeExternalLoader(sExtLoader, 0);
					setExternalLoader(sExtLoader, false);
				}
			}
			for (int iIdx = 0; iIdx < importedExtLoaders.size(); iIdx++) {
				String sExtLoader = importedExtLoaders.get(iIdx);
				if (sExtLoader != null) {
					programmer.removeExternalLoader(sExtLoader, 1);
					setExternalLoader(sExtLoader, true);
				}
			}
		} else if (!isSTLINKInterface && !isJLINKInterface && isConnected) {
			// For bootloader interfaces loaders are reattached only while connected, and only from
			// the selected list.
			for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
				String sExtLoader = selectedExtLoaders.get(iIdx);
				if (sExtLoader != null) {
					programmer.removeExternalLoader(sExtLoader, 0);
					setExternalLoader(sExtLoader, false);
				}
			}
		}
	}

	/*
	 * Refresh StLink items
	 * 
	 * @param event The event which triggered the call.
	 */
	// ########################################################################
	// STlink refresh onAction
	@FXML
	private void refreshSTLink(ActionEvent event) {
		// Action of the refresh button; refreshAllInterfaces reaches it by firing that button.
		refresh();
	}

	/**
	 * Refresh JLink items.
	 * 
	 * @param event
	 *            The event which triggered the call.
	 * 
	 *            Action to call when the refresh button is pushed for the
	 *            JLink type.
	 */
	// ########################################################################
	// JLINK refresh : check jlink probes and fill corresponding fields
	@FXML
	private void refreshJlink(ActionEvent event) {
		// Same rebuild pattern as refresh for the second interface: serial numbers are shown as
		// decimal text, access port counts kept in accessPortNumberJlk, and the previous selection
		// restored through the static lastjlink.
		String lastjlinklocal = "";

		lastjlinklocal = serialNumberJlink.getSelectionModel()
				.getSelectedItem();
		jlinkConnectParameters[] jlk = programmer.getJLinkList();

		serialNumberJlink.getItems().clear();
		lastjlink = lastjlinklocal;
		if (jlk == null) {
			serialNumberJlink.getItems().add("No J-Link detected");
			accessPortNumberJlk = new int[1];
			accessPortNumberJlk[0] = 0;
		} else {
			accessPortNumberJlk = new int[jlk.length];

			for (int i = 0; i < jlk.length; i++) {

				serialNumberJlink.getItems().add(
						Integer.toString(jlk[i].serialNumberJlk));
				accessPortNumberJlk[i] = jlk[i].accessPortNumberJlk;

			}
		}

		// Falls back to position 0, which is the placeholder when no probe was found, then fires
		// the action so selectProbeJlink rebuilds the access ports.
		if (serialNumberJlink.getItems().contains(lastjlink))
			serialNumberJlink.getSelectionModel().select(lastjlink);
		else
			serialNumberJlink.getSelectionModel().select(0);

		Event.fireEvent(serialNumberJlink, new ActionEvent());
	}
	
	/**
	 * Keeps lastCOM in step with the user's choice so refreshUart and a later initialize restore
	 * it.
	 */
	@FXML
	private void updateUartport(){
		
		lastCOM = port.getSelectionModel().getSelectedItem();		
	}
	
	/**
	 * Refresh UART items.
	 * 
	 * @param event
	 *            The event which triggered the call.
	 * 
	 *            Action to call when the refresh button is pushed for the UART
	 *            type.
	 */
	// ########################################################################
	// UART refresh : check uart ports and fill corresponding fields
	@FXML
	private void refreshUart(ActionEvent event) {

		// The selection is read before clear() empties the list.
		String lastCOMlocal = port.getSelectionModel().getSelectedItem();
		usartConnectParameters[] usart = programmer.GetUsartList();

		port.getItems().clear();
		lastCOM = lastCOMlocal;
		if (usart == null) {
			port.getItems().add("No COM detected");
		} else {

			for (int i = 0; i < usart.length; i++) {
				port.getItems().add(
						Programmer.byteArrayToString(usart[i].portName));
			}
		}
		// Restores the previous port when its name is still listed; otherwise index 0, which may
		// be the placeholder.
		if (port.getItems().contains(lastCOM))
			port.getSelectionModel().select(lastCOM);
		else
			port.getSelectionModel().select(0);
	}

	/*
	 * Refresh DFU items
	 * 
	 * @param event The event which triggered the call.
	 */
	// ########################################################################
	// DFU refresh onAction : check dfu ports and fill corresponding fields
	@FXML
	private void refreshUsb(ActionEvent event) {
		// Parses PID and VID, stores them in the programmer, then lists DFU devices with those
		// ids. Integer.decode accepts 0x or # hex, leading-zero octal and decimal, so the default
		// 0xdf11 gives 57105; an empty field falls back to the default value.
		int pid;
	    int vid;
		if(usbPID.getText().isEmpty()){
			 pid = 0xDF11;
			programmer.setPID(pid);
		}else{
			try {
			 pid = Integer.decode(usbPID.getText());
			programmer.setPID(pid);
		}catch (NumberFormatException e) {
			// On a parse error an alert is shown and the method returns before listing, leaving
			// the USB list as it was.
			final Alert message = new Alert(AlertType.ERROR, "Invalid PID value");
			message.setHeaderText(null);
			message.setTitle("PID ERROR");
			message.initOwner(usbPID.getScene().getWindow());
			message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			message.showAndWait();
			return;
		}
		}
		
		if(usbVID.getText().isEmpty()){
			 vid = 0x0483;
			programmer.setVID(vid);
		}else{
		try {
		 vid = Integer.decode(usbVID.getText());
		programmer.setVID(vid);
	   }catch (NumberFormatException e) {
		// Same handling for the VID; the PID has already been stored in the programmer at this
		// point.
		final Alert message = new Alert(AlertType.ERROR, "Invalid VID value");
		message.setHeaderText(null);
		message.setTitle("VID ERROR");
		message.initOwner(usbVID.getScene().getWindow());
		message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		message.showAndWait();
		return;
	     }
		}
		// Kept so the same entry can be selected after the list is rebuilt.
		lastUSB = usbPort.getSelectionModel().getSelectedItem();		
		dfuDeviceInfo[] dfu = programmer.GetDfuDeviceList(pid,vid);
		usbPort.getItems().clear();
		// No device: one placeholder entry with a _ serial, keeping usbSerialNumbers the same
		// length as the list.
		if (dfu == null) {
			usbPort.getItems().addAll("No DFU detected");
			usbSerialNumbers = new String[1];
			usbSerialNumbers[0] = "_";
		} else {
			usbSerialNumbers = new String[dfu.length];
			for (int i = 0; i < dfu.length; i++) {
				String usbIndex = Programmer.byteArrayToString(dfu[i].usbIndex);
				usbPort.getItems().add(usbIndex);
				usbSerialNumbers[i] = Programmer
						.byteArrayToString(dfu[i].serialNumber);
			}
		}
		
		
		if (usbPort.getItems().contains(lastUSB))
			usbPort.getSelectionModel().select(lastUSB);
		else
			usbPort.getSelectionModel().select(0);
		
		// Fires the box action so selectDfu shows the serial of the selected entry.
		Event.fireEvent(usbPort, new ActionEvent());

	}

	/*
	 * Upgrade stlink firmware
	 * 
	 * @param event The event which triggered the call.
	 */
	// ########################################################################
	// Upgrade firmware onAction : launches the STLinkUpgrade tool
	@FXML
	private void upgradeFirmware(ActionEvent event) {

		// Launches the upgrade jar in a separate Java process without waiting for it; the jar is
		// looked up relative to the working directory, and the java binary is taken relative to
		// user.dir on macOS and as a relative path otherwise.
		File file = new File("../Drivers/FirmwareUpgrade/STLinkUpgrade.jar");
		String path = null;
		if (!file.exists()) {
			Alert message = new Alert(Alert.AlertType.ERROR,
					"STLinkUpgrade.jar not found");

			message.setHeaderText(null);
			message.initOwner(connection.getScene().getWindow());
			message.showAndWait();
		}

		try {
			path = file.getCanonicalPath();

		} catch (IOException e) {
			System.out.println("Executable not found");
		}

		// get the program start directory
		String OS = System.getProperty("os.name");
		String currentDirectory = System.getProperty("user.dir");

		String command = null;

		if ((OS.indexOf("mac") >= 0) || (OS.indexOf("Mac") >= 0)) {

			command = currentDirectory + "/../../../jre/bin/java";

		} else {

			command = "jre/bin/java";
		}

		try {
			mainController.addLogMessage("Start STLinkUpgrade...");
			// ProcessBuilder.start throws IOException when the command cannot be started, which is
			// logged as Java not found.
			new ProcessBuilder(command, "-jar", path).start();
			AnalyticsManager.sendGuiRequest(
					"CubePRG_PF_FirmwareUpgrade", "true",
					false);
		} catch (IOException e) {
			mainController.addLogMessage("Java not found");
			
		}
	}

	/*
	 * Refresh all input fields (stlink, jlink, uart, dfu)
	 */
	// ########################################################################
	// Refresh of all input fields
	private void refreshAllInterfaces() {
		// Button.fire() does nothing while a button is disabled, so during a connection these
		// calls skip their handlers; disconnect() re-enables the buttons first, which lets
		// disconnectAndRefreshAllInterfaces refresh.
		stlinkRefresh.fire();
		jlinkRefresh.fire();
		uartRefresh.fire();
		usbRefresh.fire();
	}

	/*
	 * I2C speed mode (fast/std) select, different bauds are proposed depending
	 * on the selected mode
	 * 
	 * @param event The event which triggered the call.
	 */
	// ########################################################################
	// I2C speed mode onAction (fast mode / std mode)
	@FXML
	private void selectSpeed(ActionEvent event) {
		// Index 0 is standard mode: only 100 is offered and rise time may go up to 1000. Fast mode
		// offers 100 and 400 with 400 selected and caps both times at 300. The new value factories
		// reset both spinners to 0.
		if (speedMode.getSelectionModel().getSelectedIndex() == 0) {
			i2cBaudrate.getItems().clear();
			i2cBaudrate.getItems().add(100);

			i2cBaudrate.getSelectionModel().select(0);
			riseTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
					0, 1000));
			riseTime.getValueFactory().setValue(0);

			fallTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
					0, 300));
			fallTime.getValueFactory().setValue(0);
		} else {
			i2cBaudrate.getItems().clear();
			i2cBaudrate.getItems().addAll(100, 400);

			i2cBaudrate.getSelectionModel().select(1);
			riseTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
					0, 300));
			riseTime.getValueFactory().setValue(0);

			fallTime.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
					0, 300));
			fallTime.getValueFactory().setValue(0);
		}
	}

	/**
	 * Sets the mode by its text; synchronizeStlinkConfig reads the selected index, which stays -1
	 * when the text is not one of the five list entries.
	 */
	public void setMode(String mod) {
		mode.setValue(mod);
	}

	// ########################################################################
	// ota updater onAction : reads the current selected uart port
	@FXML
	public void otaUpdater(ActionEvent event) {
		String comport;
		comport = port.getSelectionModel().getSelectedItem();

	}

	/*
	 * Display stlink config fields
	 */
	// ########################################################################
	// Display categories
	public void showStlinkConfig() {
		// Only one of the four interface panels is visible at a time; showing this one enables the
		// device info labels again.
		stlinkConfig.setVisible(true);
		jlinkConfig.setVisible(false);
		uartConfig.setVisible(false);
		usbConfig.setVisible(false);
		updateDeviceInfoLabelsStatus(false);
	}

	public void showJlinkConfig() {
		stlinkConfig.setVisible(false);
		jlinkConfig.setVisible(true);
		uartConfig.setVisible(false);
		usbConfig.setVisible(false);
		updateDeviceInfoLabelsStatus(false);		
	}

	/**
	 * Undoes what showOtaConfig changes on the shared UART panel: parity, RTS and DTR are enabled
	 * again and the title reset; the device info labels are left as they are.
	 */
	public void showUartConfig() {
		stlinkConfig.setVisible(false);
		jlinkConfig.setVisible(false);
		uartConfig.setVisible(true);
		usbConfig.setVisible(false);
		parity.setDisable(false);
		RTS.setDisable(false);
		DTR.setDisable(false);
		configTitle.setText("UART configuration");
		updaterOta.setVisible(false);
	}

	/*
	 * Show OTA config
	 */
	// ########################################################################
	// Display categories for OTA
	public void showOtaConfig() {
		// Reuses the UART panel for OTA: all panels are hidden first, then UART is shown with the
		// read-unprotect, TZEN and sleep rows hidden and parity fixed at index 2 (None). Device
		// info labels are greyed, as the OTA branch of succeeded reads no device details.
		stlinkConfig.setVisible(false);
		jlinkConfig.setVisible(false);
		uartConfig.setVisible(false);
		usbConfig.setVisible(false);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(false);
		canConfig.setVisible(false);

		uartConfig.setVisible(true);
		ReadUnprotectMcu.setVisible(false);
		TzenRegressionMcu.setVisible(false);
		DebugInSleepMode.setVisible(false);
		configTitle.setText("OTA-UART configuration");
		parity.getSelectionModel().select(2);
		parity.setDisable(true);

		updateDeviceInfoLabelsStatus(true);
	}

	public void showUsbConfig() {
		stlinkConfig.setVisible(false);
		jlinkConfig.setVisible(false);
		uartConfig.setVisible(false);
		usbConfig.setVisible(true);
		updateDeviceInfoLabelsStatus(false);
	}

	/**
	 * One of the debug, SPI, I2C or CAN boxes is shown at a time, chosen by selectPort from the
	 * port index.
	 */
	private void showDebugConfig() {
		debugConfig.setVisible(true);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(false);
		canConfig.setVisible(false);
		updateDeviceInfoLabelsStatus(false);
	}

	private void showSPIConfig() {
		debugConfig.setVisible(false);
		spiConfig.setVisible(true);
		i2cConfig.setVisible(false);
		canConfig.setVisible(false);
		updateDeviceInfoLabelsStatus(false);

	}

	private void showI2CConfig() {
		debugConfig.setVisible(false);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(true);
		canConfig.setVisible(false);
		updateDeviceInfoLabelsStatus(false);

	}

	private void showCANConfig() {
		debugConfig.setVisible(false);
		spiConfig.setVisible(false);
		i2cConfig.setVisible(false);
		canConfig.setVisible(true);
		updateDeviceInfoLabelsStatus(false);

	}

	/**
	 * Send stlink parameters to the programmer.
	 */
	// ########################################################################
	// Send parameters to the bootloader
	// Send stlink selected parameters
	public void synchronizeStlinkConfig() {
		// Copies the panel options into programmer.dbgparams and remembers the modes in the static
		// fields. The serial label is cut to its first 24 characters unless it starts with N, as
		// the placeholder does, then written byte by byte into the zeroed serialNumber buffer.
		String SN = serialNumber.getSelectionModel().getSelectedItem();
		if (SN.charAt(0) != 'N')
			SN = SN.substring(0, 24);

		for (int i = 0; i < programmer.dbgparams.serialNumber.length; i++) {
			programmer.dbgparams.serialNumber[i] = 0;
		}

		for (int i = 0; i < SN.getBytes().length; i++) {
			programmer.dbgparams.serialNumber[i] = (byte) (SN.charAt(i) & 0xFF);
		}

		if (!frequency.getItems().isEmpty()) {
			programmer.dbgparams.frequency = frequency.getSelectionModel()
					.getSelectedItem();
		} else
			programmer.dbgparams.frequency = 0;
		programmer.dbgparams.index = serialNumber.getSelectionModel()
				.getSelectedIndex();
		programmer.dbgparams.accessPort = accessPort.getSelectionModel()
				.getSelectedIndex();
		// hwRstPulse is the fifth entry (index 4) but is sent as connection mode 5; other modes
		// send their index, so Under reset sends 2.
		if (mode.getValue().equals("hwRstPulse")) {
			programmer.dbgparams.connectionMode = 5;
		} else
			programmer.dbgparams.connectionMode = mode.getSelectionModel()
					.getSelectedIndex();

		programmer.dbgparams.resetMode = resetMode.getSelectionModel()
				.getSelectedIndex();
		programmer.dbgparams.shared = shared.getSelectionModel()
				.getSelectedIndex();
		programmer.dbgparams.speed = speed.getSelectionModel()
				.getSelectedIndex();

		cMode = programmer.dbgparams.connectionMode;
		rMode = programmer.dbgparams.resetMode;
		accPort = programmer.dbgparams.accessPort;
		isHotPlugMode = (cMode == 1) ? true : false;

		// oldFirmwares is null when no probe was found, so 0 is sent then.
		if (oldFirmwares != null) {
			programmer.dbgparams.isOldFirmware = oldFirmwares[programmer.dbgparams.index];
		} else
			programmer.dbgparams.isOldFirmware = 0;

		if (DebugInSleep.isSelected()) {
			programmer.dbgparams.DBG_Sleep = 1;

		} else
			programmer.dbgparams.DBG_Sleep = 0;

		// DeviceConnection and CreateTarget call this only when the port index is not 2, 3 or 4,
		// so this is the JTAG or SWD index, or -1.
		programmer.dbgparams.dbgPort = stlinkPort.getSelectionModel()
				.getSelectedIndex();
	}

	/**
	 * Send JLink parameters to the programmer.
	 */
	// ########################################################################
	// Send jlink selected parameters
	public void synchronizeJLinkConfig() {
		// The serial text is parsed as a decimal int; with the placeholder selected
		// Integer.valueOf throws NumberFormatException, which makes DeviceConnection.call fail so
		// its failed() unlocks the panel.
		programmer.jlinkparams.serialNumberJlk = Integer
				.valueOf(serialNumberJlink.getSelectionModel()
						.getSelectedItem());
		programmer.jlinkparams.connectionModeJlk = jlinkMode
				.getSelectionModel().getSelectedIndex();
		programmer.jlinkparams.accessPortJlk = jlinkAccessPort
				.getSelectionModel().getSelectedIndex();
		programmer.jlinkparams.resetModeJlk = jlinkResetMode
				.getSelectionModel().getSelectedIndex();
		programmer.jlinkparams.speed = jlinkSpeed.getSelectionModel()
				.getSelectedIndex();

		cModejlk = programmer.jlinkparams.connectionModeJlk;
		rModejlk = programmer.jlinkparams.resetModeJlk;
		accPortjlk = programmer.jlinkparams.accessPortJlk;
	}

	/**
	 * Send Uart parameters to the programmer.
	 */
	// ########################################################################
	// Send uart selected parameters
	public void synchronizeUartConfig() {
		// Copies the UART options into programmer.usartparams; the port name buffer is zeroed,
		// then at most 100 characters are copied, one byte per char.
		String portCOM = port.getSelectionModel().getSelectedItem();

		for (int i = 0; i < programmer.usartparams.portName.length; i++) {
			programmer.usartparams.portName[i] = 0;
		}

		for (int i = 0; i < portCOM.getBytes().length && i < 100; i++) {
			programmer.usartparams.portName[i] = (byte) (portCOM.charAt(i) & 0xFF);
		}
		programmer.usartparams.baudrate = baudrate.getSelectionModel()
				.getSelectedItem();
		programmer.usartparams.parity = parity.getSelectionModel()
				.getSelectedIndex();
		programmer.usartparams.dataBits = dataBits.getSelectionModel()
				.getSelectedItem();
		programmer.usartparams.stopBits = stopBits.getSelectionModel()
				.getSelectedItem();
		programmer.usartparams.flowControl = flowControl.getSelectionModel()
				.getSelectedIndex();
		// RTS and DTR are sent as raw indexes here, replacing what selectorRTS and selectorDTR
		// stored.
		programmer.usartparams.statusRTS = RTS.getSelectionModel()
				.getSelectedIndex();
		programmer.usartparams.statusDTR = DTR.getSelectionModel()
				.getSelectedIndex();
		programmer.usartparams.noinitBits = 0;
		// The checkboxes become the rdu and tzenreg flags; DeviceConnection reads rdu when
		// deciding how to handle a failed UART connection.
		if (readUnprotect.isSelected()) {
			programmer.usartparams.rdu = 1;
		} else
			programmer.usartparams.rdu = 0;

		if (tzenRegression.isSelected()) {
			programmer.usartparams.tzenreg = 1;
		} else
			programmer.usartparams.tzenreg = 0;
		
		bRate = programmer.usartparams.baudrate;

		mainController.mainEnableWbForBootloader();
	}
	
	/**
	 * While one of the two UART options is checked the other is disabled, so both cannot be sent
	 * at once.
	 */
	@FXML
	public void readUnprotect(ActionEvent event) {
		if (readUnprotect.isSelected()) {
			tzenRegression.setDisable(true);
		} else 
			tzenRegression.setDisable(false);
	
	}
	@FXML
	public void tzenRegression(ActionEvent event) {
		if (tzenRegression.isSelected()) {
			readUnprotect.setDisable(true);
		} else
			readUnprotect.setDisable(false);
	}
	
	
	/**
	 * Send Ota parameters to the programmer.
	 */
	// ########################################################################
	// Send ota selected parameters
	public void synchronizeOtaConfig() {
		// Same port and framing copy as synchronizeUartConfig, but into otaparams and without RTS,
		// DTR or protection flags.
		String portCOM = port.getSelectionModel().getSelectedItem();

		for (int i = 0; i < programmer.otaparams.portName.length; i++) {
			programmer.otaparams.portName[i] = 0;
		}

		for (int i = 0; i < portCOM.getBytes().length && i < 100; i++) {
			programmer.otaparams.portName[i] = (byte) (portCOM.charAt(i) & 0xFF);
		}
		programmer.otaparams.baudrate = baudrate.getSelectionModel()
				.getSelectedItem();
		programmer.otaparams.parity = parity.getSelectionModel()
				.getSelectedIndex();
		programmer.otaparams.dataBits = dataBits.getSelectionModel()
				.getSelectedItem();
		programmer.otaparams.stopBits = stopBits.getSelectionModel()
				.getSelectedItem();
		programmer.otaparams.flowControl = flowControl.getSelectionModel()
				.getSelectedIndex();
		programmer.otaparams.noinitBits = 0;
		bRate = programmer.otaparams.baudrate;
	}

	/**
	 * Send USB DFU parameters to the programmer.
	 */
	// ########################################################################
	// Send parameters to the bootloader
	// Send dfu selected parameters
	public void synchronizeDfuConfig() {
		// Builds a fresh 10-byte native buffer from the selected USB entry: up to 10 characters,
		// then zero padding, so USB1 gives U, S, B, 1 and six zeros. The buffer is kept in
		// programmer.usbIndex and dfuParams.usb_index, and JNA frees a Memory block only once
		// nothing references it.
		programmer.usbIndex = new Memory(10);

		int i;
		for (i = 0; i < usbPort.getSelectionModel()
				.getSelectedItem().getBytes().length
				&& i < 10; i++) {
			programmer.usbIndex
					.setByte(i, (byte) (usbPort.getSelectionModel()
							.getSelectedItem().charAt(i) & 0xFF));
		}
		for (; i < 10; i++) {
			programmer.usbIndex.setByte(i, (byte) 0);
		}
		
		// Same protection flags as the UART path; the -16 handling in DeviceConnection reads
		// dfuParams.rdu.
		if (dfuReadUnprotect.isSelected()) {
			programmer.dfuParams.rdu = 1;
		} else
			programmer.dfuParams.rdu = 0;

		if (dfuTzenRegression.isSelected()) {
			programmer.dfuParams.tzenreg = 1;
		} else
			programmer.dfuParams.tzenreg = 0;
		
		programmer.dfuParams.usb_index = programmer.usbIndex;

		mainController.mainEnableWbForBootloader();
	}
	/**
	 * The DFU read-unprotect and TZEN options exclude each other the same way as the UART pair.
	 */
	@FXML
	public void dfuReadUnprotect(ActionEvent event) {
		if (dfuReadUnprotect.isSelected()) {
			dfuTzenRegression.setDisable(true);
		} else 
			dfuTzenRegression.setDisable(false);
	
	}
	@FXML
	public void dfuTzenRegression(ActionEvent event) {
		if (dfuTzenRegression.isSelected()) {
			dfuReadUnprotect.setDisable(true);
		} else
			dfuReadUnprotect.setDisable(false);
	}

	/**
	 * Send SPI parameters to the programmer.
	 */
	// ########################################################################
	// Send spi selected parameters to the bootloader
	public void synchronizeSPIConfig() {
		// Only baud rate, NSS, NSS pulse and delay come from the panel; direction, mode, data
		// size, clock polarity and phase, bit order, frame format and CRC get fixed values.
		programmer.spiparams.baudrate = spiBaudrate.getSelectionModel()
				.getSelectedItem();
		programmer.spiparams.nss = nss.getSelectionModel().getSelectedIndex();
		programmer.spiparams.nssPulse = nsspulse.getSelectionModel()
				.getSelectedIndex();
		programmer.spiparams.delay = delay.getSelectionModel()
				.getSelectedIndex();
		programmer.spiparams.direction = 0;
		programmer.spiparams.mode = 1;
		programmer.spiparams.dataSize = 1;
		programmer.spiparams.cpol = 0;
		programmer.spiparams.cpha = 0;
		programmer.spiparams.firstBit = 1;
		programmer.spiparams.frameFormat = 0;
		programmer.spiparams.crc = 0;
		programmer.spiparams.crcPol = 0;

	}

	/**
	 * Send I2C parameters to the programmer.
	 */
	// ########################################################################
	// Send i2c selected parameters to the bootloader
	public boolean synchronizeI2cConfig() {
		// Returns false when the address text does not parse: the alert is posted with
		// Platform.runLater because this runs on the connection thread, and DeviceConnection then
		// returns -1. Integer.decode needs the 0x prefix for hex, so 0x3A gives 58 while 3A or an
		// empty field fail.
		int address = 0;
		try {
			address = Integer.decode(i2cAddress.getText());
		} catch (NumberFormatException e) {

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					final Alert message = new Alert(
							AlertType.ERROR,
							"Invalid address:\nBL support only 7BIT address in hex format (<0x7F)");
					message.setHeaderText(null);
					message.initOwner(i2cAddress.getScene().getWindow());
					message.showAndWait();
				}
			});
			return false;
		}

		// The parsed address, the selected baud, the speed mode index and both spinner values are
		// copied; the other fields get constants.
		programmer.i2cparams.add = address;
		programmer.i2cparams.br = i2cBaudrate.getSelectionModel()
				.getSelectedItem();
		programmer.i2cparams.sm = speedMode.getSelectionModel()
				.getSelectedIndex();
		programmer.i2cparams.am = 0;
		programmer.i2cparams.af = 1;
		programmer.i2cparams.df = 0;
		programmer.i2cparams.dnf = 0;
		programmer.i2cparams.rt = riseTime.getValue();
		programmer.i2cparams.ft = fallTime.getValue();

		return true;
	}

	/**
	 * Send CAN parameters to the programmer
	 */
	// ########################################################################
	// Send can selected parameters to the bootloadr
	public void synchronizeCANConfig() {
		// The panel value is multiplied by 1000 before being stored, so 125 becomes 125000; FIFO,
		// filter mode and filter scale are sent as indexes and the filter bank spinner value as a
		// byte.
		programmer.canparams.br = canBaudrate.getSelectionModel()
				.getSelectedItem() * 1000;
		programmer.canparams.mode = 0;
		programmer.canparams.ide = 0;
		programmer.canparams.rtr = 0;
		programmer.canparams.fe = 1;

		programmer.canparams.fifo = canFifo.getSelectionModel()
				.getSelectedIndex();
		programmer.canparams.fm = filterMode.getSelectionModel()
				.getSelectedIndex();
		programmer.canparams.fs = filterScale.getSelectionModel()
				.getSelectedIndex();
		programmer.canparams.fbn = filterBank.getValue().byteValue();
	}

	/**
	 * Cached device description: set by DeviceConnection.call on success, read lazily by
	 * setDeviceInfo, isWBfamily, isBeeDevice and getDeviceID when null, and cleared by
	 * resetDeviceInfo.
	 */
	public IProgrammer.generalInf deviceStructure;

	/**
	 * Set deviceInfos label display: device name, type, general info.
	 * 
	 * @return true after the labels setting.
	 */
	// ########################################################################
	// Set device info in dedicated fields
	public boolean setDeviceInfo() {
		// Classifies the device, switches the related menus, fills the device labels and sends
		// each shown value to analytics; it ends by returning true.
		if (deviceStructure == null)
			deviceStructure = programmer.GetDeviceStructure();

		// Three device ids mark an MPU; one id marks a flash-less device, which also counts as MPU
		// unless isSTLINKInterface is true.
		if (deviceStructure.deviceId == 0x500 || deviceStructure.deviceId == 0x501
				|| deviceStructure.deviceId == 0x505) {
			programmer.isMPU = true;
		} else {
			/* to detect flash less series */
			if (deviceStructure.deviceId == 0x486) {
				programmer.isFlashLess = true;
			} else
				programmer.isFlashLess = false;

			if (programmer.isFlashLess && !isSTLINKInterface)
				programmer.isMPU = true;
			else
				programmer.isMPU = false;
		}
			
		// TZEN handling runs only for this device id, on the DFU interface, with the DFU TZEN
		// regression box checked.
		if(deviceStructure.deviceId == 0x472 && dfuTzenRegression.isSelected() && isDFUInterface){
			tzenRegFromL0();
		}

		// WB checks run only when additional services are selected; the WB tab is activated for
		// DFU, or for any other connection where isSTLINKInterface is false while the UART list
		// holds a real port.
		if (mainController.isAddServicesSelect) {
			programmer.isWB = isWBfamily(programmer);
			if (programmer.isWB
					&& (isDFUInterface || !isSTLINKInterface
							&& !isDFUInterface && port.getItems().get(0) != "No COM detected")) {
				mainController.activateWB(true);
			} else {
				mainController.activateWB(false);
			}
		}

		// Pmic is activated only for MPU devices that are not flash-less.
		if (programmer.isMPU && !programmer.isFlashLess)
			mainController.activatePmic(true);
		else
			mainController.activatePmic(false);

		// SWV is activated only when isSTLINKInterface is true.
		if (!isSTLINKInterface)
			mainController.activateSWV(false);
		else
			mainController.activateSWV(true);

		if (mainController.isAddServicesSelect)
			mainController.activateWB(programmer.isWB);

		String name = programmer.byteArrayToString(deviceStructure.name);
		String type = programmer.byteArrayToString(deviceStructure.type);
		String cpu = programmer.byteArrayToString(deviceStructure.cpu);

		boardRpn.setText("--");
		deviceName.setText(name);
		deviceName.setTooltip(new Tooltip(name));
		deviceType.setText(type);
		cpuType.setText(cpu);
		deviceId.setText("0x" + Integer.toHexString(deviceStructure.deviceId)
				.toUpperCase());
		flashSize.setText(Integer.toString(deviceStructure.flashSize));

		// check if the flash size is default one or not
		int isDefaultFlashSizeRetuned = programmer.isDefaultFlashSize();

		// Flash size is in KB: 0 shows --, sizes below 1024 or not a multiple of 1024 show KB, and
		// others MB. So 512 gives 512 KB and hex 0x80000, 1536 gives 1536 KB, and 2048 gives 2 MB
		// and hex 0x200000; a nonzero isDefaultFlashSize result adds - Default to both texts.
		if (deviceStructure.flashSize == 0) {
			flashSize.setText("--");
			hexFlashSize.setText("Hex format: - ");
		} else if (deviceStructure.flashSize < 1024 || deviceStructure.flashSize % 1024 != 0) {
			if (isDefaultFlashSizeRetuned == 0) {
				flashSize.setText(Integer.toString(deviceStructure.flashSize)
						.concat(" KB"));
				hexFlashSize.setText("Hex format: 0x".concat(Integer
						.toHexString(deviceStructure.flashSize * 1024)));
			} else {
				flashSize.setText(Integer.toString(deviceStructure.flashSize)
						.concat(" KB").concat(" - Default"));
				hexFlashSize.setText("Hex format: 0x".concat(Integer
						.toHexString(deviceStructure.flashSize * 1024)).concat(
						" - Default"));
			}
		} else {
			if (isDefaultFlashSizeRetuned == 0) {
				flashSize.setText(Integer.toString(deviceStructure.flashSize / 1024)
						.concat(" MB"));
				hexFlashSize.setText("Hex format: 0x".concat(Integer
						.toHexString(deviceStructure.flashSize * 1024)));
			} else {
				flashSize.setText(Integer.toString(deviceStructure.flashSize / 1024)
						.concat(" MB").concat(" - Default"));
				hexFlashSize.setText("Hex format: 0x".concat(Integer
						.toHexString(deviceStructure.flashSize * 1024)).concat(
						" - Default"));
			}
		}

		// NUL padding is removed; -- is shown when isSTLINKInterface is false or the text is
		// empty. Otherwise the text is cut to start at Rev, or at -- when Rev is absent, so abc
		// Rev Z shows Rev Z.
		String revId = new String(deviceStructure.revisionId);
		revId = revId.replace("\0", "");
		if (!isSTLINKInterface || revId.isEmpty() ) {
			revisionId.setText("--");
			AnalyticsManager.sendGuiRequest("CubePRG_SI_RevisionID",
					"Bootloader-No-RevisionID", false);
		} else {
			int iIdx = revId.indexOf("Rev");
                        if(iIdx == -1)
                          iIdx = revId.indexOf("--");
                        if(iIdx != -1)
                          revId = revId.substring(iIdx);
			revisionId.setText(revId);
			// Values containing - are not sent to analytics, which also filters out the --
			// placeholder.
			if (!(revisionId.getText().isEmpty())
					&& !revisionId.getText().contains("-"))
				AnalyticsManager.sendGuiRequest("CubePRG_SI_RevisionID",
						deviceId.getText() + " " + revisionId.getText(),
						false);
		}

		// Same NUL stripping for the board name; analytics receives the name, or a generic label
		// when it contains -.
		String board = new String(deviceStructure.board);
		board = board.replace("\0", "");
		if (!isSTLINKInterface || board.isEmpty() ) {
			boardRpn.setText("--");
			AnalyticsManager.sendGuiRequest("board", "Bootloader",
					false);
		} else {
			boardRpn.setText(board);
			if (!(boardRpn.getText().isEmpty())
					&& !boardRpn.getText().contains("-"))
				AnalyticsManager.sendGuiRequest("board", boardRpn.getText(),
						false);
			else
				AnalyticsManager
						.sendGuiRequest("board", "ST-LINK", false);
		}

		// The bootloader version is shown in upper-case hex only when isSTLINKInterface is true,
		// so 49 shows 0x31; a value of 0 shows --.
		if (isSTLINKInterface) {
			if (deviceStructure.bootloaderVersion != 0) {
				String temp = Integer.toHexString(deviceStructure.bootloaderVersion);
				temp = temp.toUpperCase();
				temp = "0x" + temp;
				bootloaderVersion.setText(temp);
			} else {
				bootloaderVersion.setText("--");
			}
			if (!(bootloaderVersion.getText().isEmpty())
					&& !bootloaderVersion.getText().contains("-"))
				AnalyticsManager.sendGuiRequest(
						"CubePRG_SI_BootloaderVersion",
						deviceId.getText() + " " + bootloaderVersion.getText(),
						false);
		} else {
			bootloaderVersion.setText("--");
			AnalyticsManager.sendGuiRequest("CubePRG_SI_BootloaderVersion",
					"Bootloader-No-Version", false);
		}

		// The device id text is looked up for a readable name; the series sent is that name for
		// MPU devices and the programmer's series otherwise, with NULs removed and only when not
		// empty.
		if (!(deviceId.getText().isEmpty()) || !(deviceId.getText().contains("-"))) {
			String sDeviceName = programmer.getDeviceName(deviceId.getText());
			if (sDeviceName != null && !sDeviceName.isEmpty())
				AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID",
						deviceId.getText() + " - " + sDeviceName, false);
			else
				AnalyticsManager.sendGuiRequest("CubePRG_SI_DeviceID",
						deviceId.getText(), false);

			String series = "";

			if (programmer.isMPU) {
				series = sDeviceName;
			} else
				series = Programmer.getInstance().getSeries();

			if (!(series.isEmpty())) {
				series = series.replace("\0", "");
				AnalyticsManager.sendGuiRequest("series", series, false);
			}
		}

		if (!(flashSize.getText().isEmpty())
				&& !flashSize.getText().contains("-")) {
			String sFlashSize = flashSize.getText();
			if (sFlashSize.contains("- Default"))
				sFlashSize = sFlashSize.replace(" - Default", "");
			AnalyticsManager.sendGuiRequest(
					"CubePRG_GI_FlashMemorySize", sFlashSize, false);
		}

		return true;
	}

	/**
	 * Reads a 32-bit word at a fixed address and tests its low byte and bit 31. Masking with
	 * 0x80000000 leaves 0, whose binary string is 0, or bit 31 alone, whose string starts with 1,
	 * so TZEN is 1 exactly when bit 31 is set. It runs on the FX thread, reached from
	 * setDeviceInfo in DeviceConnection.succeeded, which showAndWait needs.
	 */
	public void tzenRegFromL0() {
		int getRDP = 0;
		int flashOPTR = 0x40022040;
		PointerByReference dataFlashOPTR = new PointerByReference();
		// The programmer stores a pointer to the bytes read in dataFlashOPTR; getInt(0) reads four
		// of them as one int.
		programmer.ReadMemory(flashOPTR, dataFlashOPTR, 4);
		getRDP = dataFlashOPTR.getValue().getInt(0) & 0xff;

		int data = dataFlashOPTR.getValue().getInt(0);
		String dataBin = Integer.toBinaryString(data & 0x80000000);
		char TZEN = dataBin.charAt(0);

		// Only when the low byte is 0xAA and bit 31 is set is the user asked to confirm; Cancel or
		// closing the dialog leaves the device as it is.
		if (getRDP == 0xAA && TZEN == '1') {
			Alert tzenAlert = new Alert(AlertType.CONFIRMATION,
					"RDP is under Level0; Do you want to disable TZEN ?\nNote: Tool will affect a mass-erase!");
			tzenAlert.setHeaderText(null);
			tzenAlert.initOwner(dfuTzenRegression.getScene().getWindow());

			((Button) tzenAlert.getDialogPane().lookupButton(
					ButtonType.CANCEL)).setText("Do Not Apply");
			((Button) tzenAlert.getDialogPane().lookupButton(ButtonType.OK))
					.setText("Apply TZEN regression");
			Optional<ButtonType> tzenResult = tzenAlert.showAndWait();

			if (tzenResult.isPresent()
					&& tzenResult.get() == ButtonType.CANCEL) {
				return;
			}
			if (tzenResult.isPresent() && tzenResult.get() == ButtonType.OK) {
				int sendOptionBytesCmdFlag = programmer
						.WriteOptionBytes("-ob rdp=0xbb");

				// A 0 result counts as success: the connection is dropped and connect() starts a
				// new DeviceConnection before the confirmation is shown; any other result shows an
				// error alert.
				if (sendOptionBytesCmdFlag == 0) {
					disconnect();
					connect();
					Alert tzenSuccessAlert = new Alert(
							AlertType.INFORMATION,
							"Disabling TrustZone successfully Done");
					tzenSuccessAlert.setHeaderText(null);
					tzenSuccessAlert.initOwner(dfuTzenRegression.getScene()
							.getWindow());

					tzenSuccessAlert.showAndWait();
				} else {
					Alert tzenErrorAlert = new Alert(AlertType.ERROR,
							"Fail to set RDP to 1");

					tzenErrorAlert.setHeaderText(null);
					tzenErrorAlert.initOwner(dfuTzenRegression.getScene()
							.getWindow());

					tzenErrorAlert.showAndWait();
				}
			}
		}

	}

	/**
	 * Set deviceInfos label display as invalid: device name, type, general
	 * info.
	 */
	// ########################################################################
	// Reset devices infos
	public void resetDeviceInfo() {
		// Puts _ placeholders in every device label and drops deviceStructure so the next lazy
		// read fetches it again.
		boardRpn.setText("_");
		deviceName.setText("_");
		deviceType.setText("_");
		deviceId.setText("_");
		revisionId.setText("_");
		cpuType.setText("_");
		flashSize.setText("_");
		hexFlashSize.setText("Hex format: -");
		bootloaderVersion.setText("_");
		deviceStructure = null;
	}

	/**
	 * Update device label display status.
	 * 
	 * @param bState
	 *            the update state to set.
	 */
	public void updateDeviceInfoLabelsStatus(boolean bState) {
		// true greys out the device info rows and the target info box, false enables them.
		cpuHbox.setDisable(bState);
		flashSizeHbox.setDisable(bState);
		bootloaderVersionHbox.setDisable(bState);
		revIdHbox.setDisable(bState);
		devIdHbox.setDisable(bState);
		typeHbox.setDisable(bState);
		devNameHbox.setDisable(bState);
		boardHbox.setDisable(bState);
		targetInfo.setDisable(bState);
	}

	/**
	 * connection disable set.
	 * 
	 * @param isDisabled
	 *            is true when Connection entities disabling is asked.
	 * 
	 *            Disable connection
	 */
	// ########################################################################
	// Disable connection while connection is in progress
	// Disable connection fields
	public void disableConnection(boolean isDisabled) {
		// Covers only the connect button, the interface box and the four refresh buttons;
		// disableAllConfigComponents covers the option controls as well.
		connection.setDisable(isDisabled);
		targetInterface.setDisable(isDisabled);

		stlinkRefresh.setDisable(isDisabled);
		jlinkRefresh.setDisable(isDisabled);
		uartRefresh.setDisable(isDisabled);
		usbRefresh.setDisable(isDisabled);
	}

	/**
	 * All Configuration panel components disable set.
	 * 
	 * @param isDisabled
	 *            is true when Configuration panel entities disabling is asked.
	 * 
	 *            Disable all fields
	 */
	// ########################################################################
	// disable all config panel fields
	public void disableAllConfigComponents(boolean isDisabled) {
		// Enables or disables every option control of all interfaces; DeviceConnection.failed
		// calls it with false to unlock the panel after an exception.
		disableConnection(isDisabled);

		stlinkPort.setDisable(isDisabled);
		serialNumber.setDisable(isDisabled);
		frequency.setDisable(isDisabled);
		mode.setDisable(isDisabled);
		accessPort.setDisable(isDisabled);
		shared.setDisable(isDisabled);
		resetMode.setDisable(isDisabled);
		speed.setDisable(isDisabled);
		DebugInSleep.setDisable(isDisabled);

		firmwareVersion.setDisable(isDisabled);
		targetVoltage.setDisable(isDisabled);

		spiBaudrate.setDisable(isDisabled);
		nss.setDisable(isDisabled);
		nsspulse.setDisable(isDisabled);
		delay.setDisable(isDisabled);
		spiDirection.setDisable(isDisabled);

		i2cAddress.setDisable(isDisabled);
		i2cBaudrate.setDisable(isDisabled);
		speedMode.setDisable(isDisabled);
		riseTime.setDisable(isDisabled);
		fallTime.setDisable(isDisabled);

		canBaudrate.setDisable(isDisabled);
		canFifo.setDisable(isDisabled);
		filterMode.setDisable(isDisabled);
		filterScale.setDisable(isDisabled);
		filterBank.setDisable(isDisabled);

		jlinkPort.setDisable(isDisabled);
		serialNumberJlink.setDisable(isDisabled);
		jlinkFreq.setDisable(isDisabled);
		jlinkMode.setDisable(isDisabled);
		jlinkAccessPort.setDisable(isDisabled);
		jlinkResetMode.setDisable(isDisabled);
		jlinkSpeed.setDisable(isDisabled);

		port.setDisable(isDisabled);
		baudrate.setDisable(isDisabled);
		parity.setDisable(isDisabled);
		dataBits.setDisable(isDisabled);
		stopBits.setDisable(isDisabled);
		flowControl.setDisable(isDisabled);
		RTS.setDisable(isDisabled);
		DTR.setDisable(isDisabled);

		usbPort.setDisable(isDisabled);

		upgrade.setDisable(isDisabled);

		// might be the only interactive parts in the configPanel when
		// connection
		// is on going
		connection.setDisable(isDisabled);
		targetInterface.setDisable(isDisabled);

		stlinkRefresh.setDisable(isDisabled);
		jlinkRefresh.setDisable(isDisabled);
		uartRefresh.setDisable(isDisabled);
		usbRefresh.setDisable(isDisabled);
	}

	/**
	 * Set a reference to programming controller
	 */
	// ########################################################################
	// Programmer controller reference set
	// Set programmer controller for modifications between config and programing
	// tab
	public void setProgrammingController(
			ProgrammingWindowController progController) {
		programmingController = progController;
	}

	public void setExternalController(
			ExternalWindowController extController) {
		externalController = extController;
	}

	/**
	 * Both the first-interface panel and the second-interface panel show the same loader label and
	 * tooltip.
	 */
	public void setLoaderName(String name, String sTooltip) {

		selectedLoader.setText(name);
		selectedLoader.setTooltip(new Tooltip(sTooltip));
		jlinkSelectedLoader.setText(name);
		jlinkSelectedLoader.setTooltip(new Tooltip(sTooltip));
	}

	/**
	 * start connection monitor; Thread allowing to check the connection status
	 * with the target.
	 * 
	 */
	// ########################################################################
	// ########################################################################
	// Connection runnable. Allow to detect disconnection
	// Check when connection is deactivated for launching disconnect
	public void startConnectionMonitor() {
		// A single static monitor thread is kept: a new one starts only when none exists or the
		// previous one has ended, so repeated calls do not stack monitors.
		mainController.refreshGlitchesMonitor();
		if (checkThread == null || !checkThread.isAlive()) {
			checkThread = new Thread(new ConnectionMonitor(),
					"Connection monitor");
			checkThread.setDaemon(true);
			checkThread.start();
		}
	}

	/**
	 * stop connection monitor; stop the Thread allowing to check the connection
	 * status with the target.
	 * 
	 */
	public void stopConnectionMonitor() {
		// Interruption ends the monitor loop at its next check, or at once when it is sleeping.
		mainController.refreshGlitchesMonitor();
		if (checkThread != null)
			checkThread.interrupt();
	}

	/**
	 * MCU Core tab controller setter.
	 * 
	 * @param MCUCoreController
	 *            MCUCore controller.
	 */
	// ########################################################################
	// Set the MCUCore controller reference
	// Receive the reference for doing graphical updates on other tabs
	public void setInstance(MCUCoreWindowController MCUCoreController) {
		MCUCoreWindow = MCUCoreController;
	}

	public MCUCoreWindowController getMCUInstance() {
		return MCUCoreWindow;
	}

	public void setFaultAnalyzerInstance(
			FaultAnalyzerWindowController faultAnalyzerInstance) {
		faultAnalyzerWindow = faultAnalyzerInstance;
	}

	/**
	 * WB tab controller setter.
	 * 
	 * @param WBController
	 *            WBWindow controller.
	 * 
	 */
	// ########################################################################
	// Set Instance WB: Get references for redrawing from othr process
	public void setInstanceWB(WBWindowController WBController) {
		WBWindow = WBController;
	}

	/**
	 * Serial Wire Viewer tab controller setter.
	 * 
	 * @param SWVController
	 *            SWV controller.
	 * 
	 */
	// ########################################################################
	// Set Instance SWV: Get references for redrawing from othr process
	public void setInstanceSWV(SWVWindowController SWVController) {
		SWVWindow = SWVController;
	}

	/**
	 * OTP tab controller setter.
	 * 
	 * @param otpController
	 *            OTPWindow controller.
	 */
	// ########################################################################
	// Set Instance OTP: Get references for redrawing from othr process
	public void setInstanceOTP(OtpWindowController otpController) {
		OTPWindow = otpController;
	}

	/**
	 * Sigfox tab controller setter.
	 * 
	 * @param sigfoxController
	 *            SigFoxWindow controller.
	 */
	// ########################################################################
	// Set Instance Sigfox: Get references for redrawing from other process
	public void setInstanceSigFox(SigFoxWindowController sigfoxController) {
		SigFoxWindow = sigfoxController;
	}

	/**
	 * The monitor thread calls this, so the UI work is posted to the FX thread; disconnect()
	 * re-enables the refresh buttons, which refreshAllInterfaces needs for its fire() calls to
	 * run.
	 */
	public void disconnectAndRefreshAllInterfaces() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				disconnect();
				refreshAllInterfaces();
			}
		});
	}

	// ########################################################################
	private class ConnectionMonitor extends Task<Void> {
		/**
		 * Polls the device once a second; a 0 from checkDeviceConnection counts as lost, so a
		 * disconnect is posted and the loop ends, and startConnectionMonitor creates a new thread
		 * after the next connection.
		 */
		@Override
		protected Void call() throws Exception {
			while (!Thread.interrupted()) {
				if (programmer.checkDeviceConnection() == 0) {
					disconnectAndRefreshAllInterfaces();
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException exception) {
					// Restores the interrupt flag cleared by the exception before leaving the
					// loop.
					Thread.currentThread().interrupt();
					break;
				}
			}
			return null;
		}
	}

	// ########################################################################
	// Read unprotect runnable.
	private class DeviceRdu extends Task<Void> {
		/**
		 * Runs read-unprotect and then TZEN regression on its own thread; the device must then be
		 * connected again, as succeeded() releases the interface.
		 */
		private EditionWindow editWindow = EditionWindow.getInstance();

		@Override
		protected Void call() throws Exception {
			programmer.ReadUnprotect();

			programmer.TzenRegression();

			return null;
		}

		@Override
		protected void succeeded() {
			// succeeded() runs on the FX thread, so it can unlock the controls and set the
			// progress to 1.0.
			disableConnection(false);
			editWindow.disableRead(false);
			mainController.setProgress(1.0);
			programmer.DeleteInterface();
			programmer.DeleteLoaders();
		}
	}

	// ########################################################################
	// Connection runnable. This runnable is designed for starting connection
	// Manage each connection depending on the connection type
	public class DeviceConnection extends Task<Integer> {

		/**
		 * Sentinel returned when the port list holds only the placeholder; succeeded() checks it
		 * first and shows its own alert.
		 */
		private static final int NO_COM_PORT = -20;

		private EditionWindow editWindow = EditionWindow.getInstance();

		/**
		 * Runs on the connection thread: sets the static interface flags, copies the panel options
		 * into the matching programmer structure and connects. succeeded() acts on the code:
		 * NO_COM_PORT and other negatives end the attempt, -13 once with a retry, -15 selects the
		 * reported frequency and goes on, 1 shows a read-out protection prompt unless
		 * isJLINKInterface, 2 sets up OTA, and 0 or any other code sets up the connection.
		 */
		@Override
		protected Integer call() throws Exception {
			int connectionStatus = 0;

			switch (targetInterface.getSelectionModel().getSelectedIndex()) {
			case 0: {
				int debugPort = stlinkPort.getSelectionModel()
						.getSelectedIndex();
				switch (debugPort) {
				// SPI port
				case 2: {
					// Port indexes 2, 3 and 4 connect through the probe's SPI, I2C or CAN bridge,
					// so all three interface flags are false.
					isSTLINKInterface = false;
					isJLINKInterface = false;
					isDFUInterface = false;
					synchronizeSPIConfig();
					connectionStatus = programmer.ConnectSPIBootloader();
					break;
				}

				// I2C port
				case 3: {
					isSTLINKInterface = false;
					isJLINKInterface = false;
					isDFUInterface = false;
					// A bad I2C address ends the attempt with -1; the alert has already been
					// posted.
					if (!synchronizeI2cConfig())
						return -1;
					connectionStatus = programmer.ConnectI2CBootloader();
					break;
				}

				// CAN port
				case 4: {
					isSTLINKInterface = false;
					isJLINKInterface = false;
					isDFUInterface = false;
					synchronizeCANConfig();
					connectionStatus = programmer.ConnectCANBootloader();
					break;
				}

				default: {
					// JTAG, SWD or no selection use the debug connection, the only path here that
					// sets isSTLINKInterface true.
					isSTLINKInterface = true;
					isJLINKInterface = false;
					isDFUInterface = false;

					synchronizeStlinkConfig();
					connectionStatus = programmer.ConnectStLink();
					break;
				}
				}
				break;

			}

			case 1: {
				// Index 1: options are copied before the flags are set, so a placeholder serial
				// makes the task fail here (see synchronizeJLinkConfig).
				synchronizeJLinkConfig();
				isSTLINKInterface = false;
				isDFUInterface = false;
				isJLINKInterface = true;
				connectionStatus = programmer.ConnectJLink();
				break;
			}
			
			case 2: {

				isSTLINKInterface = false;
				isJLINKInterface = false;
				isDFUInterface = false;
				// Index 2 is UART; the attempt stops with NO_COM_PORT when only the placeholder is
				// listed.
				if (port.getItems().get(0) == "No COM detected") {
					return NO_COM_PORT;
				}
				synchronizeUartConfig();
				connectionStatus = programmer.ConnectUsartBootloader();
				
				// A -16 result with read-unprotect off: disconnect is posted to the FX thread and
				// a warning asking to reconnect with read-unprotect is shown. The extra thread
				// only posts the alert with runLater, so this thread does not wait for it.
				if( connectionStatus==-16 && programmer.usartparams.rdu==0){
					Platform.runLater(() -> disconnect());
					Task<Void> rduBox;
					rduBox = new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									final Alert alert = new Alert(
											AlertType.WARNING,
											"Device is under Read Out Protection or Target is held under reset !\nIf you want to disable RDP please reconnect with Read Unprotect enabled");
									alert.setHeaderText(null);
									alert.initOwner(connection.getScene()
											.getWindow());
									alert.getDialogPane()
											.setMinHeight(
													Region.USE_PREF_SIZE);
									alert.showAndWait();
								}
							});
							return null;
						}
					};

					Thread rduBoxThread = new Thread(rduBox, "RDU Box");
					rduBoxThread.setDaemon(true);
					rduBoxThread.start();
				}

				// With read-unprotect on, any failure leads to one more attempt after a
				// disconnect, and that second result is the one returned.
				if (connectionStatus!=0 && programmer.usartparams.rdu==1) {
					disconnect();
					connectionStatus = programmer.ConnectUsartBootloader();
				}
				break;
			}

			case 3: {

				isSTLINKInterface = false;
				isJLINKInterface = false;
				isDFUInterface = true;
				synchronizeDfuConfig();
				// DFU connects through connectDfuBootloader2 first; on failure with read-unprotect
				// on it falls back to ConnectDfuBootloader after disconnecting.
				connectionStatus = programmer.connectDfuBootloader2();

				// Same -16 warning as UART when read-unprotect is off.
				if( connectionStatus==-16 && programmer.dfuParams.rdu==0){
					disconnect();
				Task<Void> dfuRduBox;
				dfuRduBox = new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								final Alert alert = new Alert(
										AlertType.WARNING,
										"Device is under Read Out Protection or Target is held under reset !\nIf you want to disable RDP please reconnect with Read Unprotect enabled");
								alert.setHeaderText(null);
								alert.initOwner(connection.getScene()
										.getWindow());
								alert.getDialogPane().setMinHeight(
										Region.USE_PREF_SIZE);
								alert.showAndWait();
							}
						});
						return null;
					}
				};

				Thread rduBoxThread = new Thread(dfuRduBox,
						"dfu RDU Box");
				rduBoxThread.setDaemon(true);
				rduBoxThread.start();
				}
				
                              // With read-unprotect on, -16 instead posts a message asking for a
                              // power cycle, and the retry below still runs.
                              if (connectionStatus == -16 && programmer.dfuParams.rdu == 1) {
                                Task<Void> dfuRduBox;
                                dfuRduBox = new Task<Void>() {
                                  @Override
                                  protected Void call() throws Exception {
                                    Platform.runLater(new Runnable() {
                                      @Override
                                      public void run() {
                                        final Alert alert = new Alert(
                                          AlertType.INFORMATION,
                                          "Please Power off Power on your device.");
                                        alert.setHeaderText(null);
                                        alert.initOwner(connection.getScene().getWindow());
                                        alert.getDialogPane().setMinHeight(
                                          Region.USE_PREF_SIZE);
                                        alert.showAndWait();
                                      }
                                    });
                                    return null;
                                  }
                                };

                                Thread rduBoxThread = new Thread(dfuRduBox,
                                  "dfu RDU Box");
                                rduBoxThread.setDaemon(true);
                                rduBoxThread.start();
                                }

				if(connectionStatus!=0 && programmer.dfuParams.rdu==1){
					disconnect();
					connectionStatus = programmer.ConnectDfuBootloader();
				}
				break;
			}
			case 4: {
				// Call function that opens the port and changes mode for OTA
				// update
				isSTLINKInterface = false;
				isJLINKInterface = false;
				isDFUInterface = false;

				if (port.getItems().get(0) == "No COM detected") {
					return NO_COM_PORT;
				}
				synchronizeOtaConfig();
				updaterOta.setVisible(false);

				// Index 4: an isTransparentMode result of 1 becomes status 2, the OTA success code
				// in succeeded(); any other result becomes -3, a failure.
				connectionStatus = programmer.isTransparentMode();
				if (connectionStatus == 1) {
					updaterOta.setVisible(true);
					updaterOta.setDisable(false);
					connectionStatus = 2;// to arrive in isConnected in
											// onSucceeded()
				} else
					connectionStatus = -3;

				break;
			}
			default: {
				// only dfu at the moment
				isSTLINKInterface = false;
				// Any other index connects as DFU through ConnectDfuBootloader.
				isJLINKInterface = false;
				isDFUInterface = true;

				synchronizeDfuConfig();
				connectionStatus = programmer.ConnectDfuBootloader();

				break;
			}
			}
			// On success, unless isDfuIap() is nonzero, the device structure is read on this
			// thread and the MPU and flash-less flags set before succeeded() runs.
			if (connectionStatus == 0 && programmer.isDfuIap() == 0) {
				deviceStructure = programmer.GetDeviceStructure();

				if (deviceStructure.deviceId == 0x500 || deviceStructure.deviceId == 0x501
						|| deviceStructure.deviceId == 0x505) {
					programmer.isMPU = true;
				} else {
					programmer.isMPU = false;

					if (deviceStructure.deviceId == 0x486) {
						programmer.isFlashLess = true;
					}
					if (programmer.isFlashLess && !isSTLINKInterface)
						programmer.isMPU = true;
					else
						programmer.isMPU = false;
				}
			}
			return connectionStatus;
		}

		/**
		 * Runs on the FX thread when call() throws, such as for an unparsable serial; unlocks all
		 * options and disables the CPU components.
		 */
		@Override
		protected void failed() {
			disableAllConfigComponents(false);
			if (cpuComponent != null)
				cpuComponent.disableCPUComponents(true);
		}

		/**
		 * Runs on the FX thread with the code from call(); the checks come in a fixed order, and
		 * codes not returned from early continue to the connected setup below.
		 */
		@Override
		protected void succeeded() {
			editWindow.disableRead(false);

			// Progress is set to 2.0 on each failure path here and to 1.0 after a cancelled
			// prompt.
			if (getValue() == NO_COM_PORT) {
				disableConnection(false);
				editWindow.disableRead(false);
				mainController.setProgress(2.0);
				final Alert message = new Alert(AlertType.ERROR,
						"No COM detected");
				message.setHeaderText(null);
				message.initOwner(connection.getScene().getWindow());
				message.showAndWait();

				return;
			}
			// -15 selects the frequency the programmer reports and then continues to the connected
			// setup.
			if (getValue() == -15) {
				frequency.getSelectionModel().select(
						Integer.valueOf(programmer.getStlinkFrequency()));
			}

			else if (getValue() < 0) {
				disableConnection(false);
				editWindow.disableRead(false);
				mainController.setProgress(2.0);

				// -13 gets one retry: the probe list is refreshed and connect() starts a new task;
				// retriedAfterRefresh blocks a second retry and is cleared on any other failure or
				// on success.
				if (getValue() == -13 && !retriedAfterRefresh) {
					// retry the connection after refreshing the probe list
					retriedAfterRefresh = true;
					refresh();
					connect();
				} else {
					retriedAfterRefresh = false;
				}

				return;
			}

			else if (getValue() == 1 && !isJLINKInterface) {

				// Code 1 without isJLINKInterface asks whether to remove read protection: OK runs
				// DeviceRdu on a new thread, anything else releases the interface and unlocks the
				// panel.
				Alert alert = new Alert(AlertType.CONFIRMATION,
						"Device is under Read Out Protection\nDo you want to disable it ?");
				alert.setHeaderText(null);
				alert.initOwner(connection.getScene().getWindow());
				alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
				Optional<ButtonType> result = alert.showAndWait();

				if (result.isPresent() && result.get() == ButtonType.OK) {
					Thread rdu = new Thread(new DeviceRdu(), "Read unprotect");
					rdu.setDaemon(true);
					rdu.start();
				} else {
					programmer.DeleteInterface();
					programmer.DeleteLoaders();
					mainController.setProgress(1.0);
					disableConnection(false);
					editWindow.disableRead(false);
				}
					return;
				
			} else if (getValue() == 2) {
				// OTA mode connection

				connection.setText("Disconnect");
				// OTA connected state: only the UART panel, its refresh button, the connect
				// button, the interface box and the OTA updater stay usable, and the main window
				// buttons are disabled because no device information is read.
				isConnected = true;
				mainController.setConnectedLed(isConnected);
				stlinkConfig.setDisable(true);
				jlinkConfig.setDisable(true);
				usbConfig.setDisable(true);
				stlinkRefresh.setDisable(true);
				jlinkRefresh.setDisable(true);
				usbRefresh.setDisable(true);

				connection.setDisable(false);
				targetInterface.setDisable(false);

				uartRefresh.setDisable(false);
				updaterOta.setDisable(false);

				uartConfig.setDisable(false);

				mainController.massErase.setDisable(true);
				mainController.prog.setDisable(true);
				mainController.ob.setDisable(true);
				mainController.memEdit.setDisable(true);
				mainController.el.setDisable(true);
				mainController.core.setDisable(true);
				mainController.wb.setDisable(true);
				mainController.swv.setDisable(true);
				editWindow.disableRead(true);
				mainController.progressBar.setProgress(1);

				String comport = port.getSelectionModel().getSelectedItem();
				return;
			}

			// Device labels are filled unless isDfuIap() is nonzero; a false result releases the
			// interface after an error alert.
			if (programmer.isDfuIap() == 0 && !setDeviceInfo()) {
				disableConnection(false);
				editWindow.disableRead(false);
				mainController.setProgress(2.0);
				Alert alert = new Alert(AlertType.ERROR, "Corrupted Data base");
				alert.setHeaderText(null);
				alert.initOwner(connection.getScene().getWindow());
				alert.showAndWait();

				programmer.DeleteInterface();
				programmer.DeleteLoaders();
				return;
			}

			// From here the connection counts as established.
			isConnected = true;
			retriedAfterRefresh = false;

			// When isSTLINKInterface is true, the frequency and access port actually used are read
			// back into the boxes, and the selected loaders are attached again to the new
			// interface.
			if (isSTLINKInterface) {
				frequency.getSelectionModel().select(
						Integer.valueOf(programmer.getStlinkFrequency()));
				accessPort.getSelectionModel().select(
						Integer.valueOf(programmer.getStlinkAp()));
				/**** To reatach external loader when refresh ******/
				for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
					String sExtLoader = selectedExtLoaders.get(iIdx);
					if (sExtLoader != null) {
						programmer.removeExternalLoader(sExtLoader, 0);
						/**** To unselect all external loader when disconnect ******/
						ExternalWindowController.deselectNonExistingLoaders();
						setExternalLoader(sExtLoader, false);
					}
				}
			} else if (!isSTLINKInterface && !isJLINKInterface && isConnected) {
				/**** To reatach external loader when refresh for bootloader interfaces ******/
				frequency.getSelectionModel().select(
						Integer.valueOf(programmer.getStlinkFrequency()));
				accessPort.getSelectionModel().select(
						Integer.valueOf(programmer.getStlinkAp()));
				// Bootloader interfaces reattach only the selected loaders, without deselecting
				// missing ones.
				for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++) {
					String sExtLoader = selectedExtLoaders.get(iIdx);
					if (sExtLoader != null) {
						programmer.removeExternalLoader(sExtLoader, 0);
						setExternalLoader(sExtLoader, false);
					}
				}
			}
			if (mainController.isSecurityWinOpen) {
				mainController.initSecurityWindowTabs();
			}

			// The programming tab's sector table is rebuilt for the new device, except for MPU
			// devices.
			if (programmingController != null && !programmer.isMPU) {
				programmingController.isSelected.clear();
				programmingController.nbrsectorSelected = 0;
				programmingController.fillSectorTable();
			}
			OptionBytesWindow ob = null;

			// Visibility setup: flash devices get a new option bytes window and one set of
			// visibility settings, MPU or flash-less devices another, and a nonzero isDfuIap() a
			// third; flash-less devices then get the overrides below.
			if (programmer.isDfuIap() == 0) {
				if (!programmer.isMPU && !programmer.isFlashLess) {

					if (ob == null)
						ob = new OptionBytesWindow(ConfigController.this,
								mainController, "", new ArrayList<>());
					mainController.optionBytes = ob;
					if (mainController.optionBytesTabsController != null)
						mainController.optionBytesTabsController
								.manualRefreshOptionBytesTab();

					if (mainController.isOBWinOpen)
						mainController.displayOptionBytesWindow();

					mainController.setWbVisibility(isConnected);
					mainController.setObVisibility(false);
					mainController.setProgVisibility(false);
					mainController.setElVisibility(false);
					mainController.setMassEraseVisibility(false);
					mainController.setMCUCoreVisibility(false);
					mainController.setFaultAnalyzerisibility(false);

				} else {

					mainController.setObVisibility(true);
					mainController.setFaultAnalyzerisibility(true);
					mainController.setProgVisibility(true);
					mainController.setElVisibility(true);
					mainController.setMassEraseVisibility(true);
					mainController.setWbVisibility(isConnected);

					mainController.setMCUCoreVisibility(true);
				}
			} else {
				mainController.setObVisibility(true);
				mainController.setProgVisibility(false);
				mainController.setElVisibility(false);
				mainController.setMassEraseVisibility(false);
				mainController.setMCUCoreVisibility(true);
				mainController.setFaultAnalyzerisibility(true);
			}

			if (programmer.isFlashLess) {
				mainController.setObVisibility(false);
				mainController.setFaultAnalyzerisibility(false);
				mainController.setProgVisibility(false);
				mainController.setElVisibility(false);
				mainController.setMassEraseVisibility(true);
				mainController.setWbVisibility(true);
				mainController.setMCUCoreVisibility(true);
			}

			/*
			 * wait for connection flag, used by other processes to avoid a
			 * disconnection at the same time.
			 */
			waitForConnection.set(true);

			// refresh core
			if (!programmer.isMPU) {
				// Non-MPU: main memory is read when no programming controller is set or in auto
				// mode, and an open core window is unlocked, with core registers read only for the
				// first two interfaces.
				if (programmingController == null) {
					if (isConnected) {
						editWindow.readMainMemory();
					}
				} else if (programmingController.isAutoMode) {
					editWindow.readMainMemory();
				}
				if (mainController.isMcuCoreWinOpen) {
					MCUCoreWindow.disableAll(false);
					MCUCoreWindow.disableAllButtons(false);

					if (isConnected && (isSTLINKInterface || isJLINKInterface)) {
						MCUCoreWindow.ReadCoreReg();
					}
				}
			} else {
				// MPU: read buttons are limited and the editor widened; over DFU the partition
				// table is read before memory, otherwise the last TSV file opens, and the
				// connection controls are unlocked here.
				editWindow.disableReadButtonItemsForMPU();
				editWindow.changeWidth(2);
				if (isDFUInterface) {
					fillAltSettingInfo();
					editWindow.readMainMemory();
				}
				else
					EditionWindow.getInstance().openLastTsvDirectly();

				disableConnection(false);
				mainController.setProgress(1.0);
			}

			// Connected state: Disconnect label, LED and tab access, the interface panels and
			// refresh buttons locked, and the connection monitor started.
			if (isConnected) {
				connection.setText("Disconnect");
				mainController.setConnectedLed(isConnected);
				mainController.setSigfoxVisibility(isConnected);
				mainController.setWbVisibility(isConnected);

				// Activate access to SVD Window
				mainController.setSvdVisibility(isConnected);

				if (cpuComponent != null)
					cpuComponent.disableCPUComponents(false);

				if (mainController.isSigFoxWinOpen)
					mainController.goToMemoryEditionTab();

				// refresh svd and core registers
				if (MCUCoreWindow != null) {
					MCUCoreWindow.disableAll(false);
				}
				if (mainController.isFaultAnalyzeWinOpen) {
					mainController.fault = null;
					mainController.showFaultAnalyzerWindow(null);
				}

				stlinkConfig.setDisable(true);
				jlinkConfig.setDisable(true);
				uartConfig.setDisable(true);
				usbConfig.setDisable(true);

				stlinkRefresh.setDisable(true);
				jlinkRefresh.setDisable(true);
				uartRefresh.setDisable(true);
				usbRefresh.setDisable(true);

				// start thread for connection monitoring
				startConnectionMonitor();

				// otp activation
				if (!programmer.isMPU && !programmer.isFlashLess)
					mainController.activateOtpMPU(false);
				else {
					// The OTP menu is activated only for MPU or flash-less devices; disconnect()
					// deactivates it for the same cases.
					mainController.activateOtpMPU(true);
					if (OTPWindow != null)
						OTPWindow.disableComponentsWhenDisconnecting(false);
				}
				// An open core window with isSTLINKInterface false shows an error and returns
				// here, before the cleanup and the shared flag updates at the end.
				if (mainController.isMcuCoreWinOpen && !isSTLINKInterface) {
					final Alert message = new Alert(AlertType.ERROR,
							"Data read failed !");
					message.setHeaderText(null);
					message.showAndWait();
					return;
				}
			} else {

				disableAllConfigComponents(false);
			}
			// Same device-id check as in disconnect(), run for interface indexes other than 0 and
			// 1.
			if(!isStlinkTarget() && !isJlinkTarget() && deviceStructure != null && deviceStructure.deviceId == 0x485) {
                          mainController.cleanupAllExtLoadersOBL();
                      }

			// Shared observable flags let the settings and security windows follow the connection
			// state.
			ImportExportSettingsController.isConnected.setValue(isConnected);
			SecurityWindowController.isConnected.setValue(isConnected);
		}
	}

	// ########################################################################
	// Target creation runnable. Creates the target interface without
	// connecting, depending on the connection type
	public class CreateTarget extends Task<Integer> {
		/**
		 * This field shadows the static isSTLINKInterface, so CreateTarget changes only its own
		 * copy of that flag, while its isDFUInterface assignments go to the shared static.
		 */
		boolean isSTLINKInterface = true;

		private static final int NO_COM_PORT = -20;

		@Override
		protected Integer call() throws Exception {
			int createStatus = 0;

			// Maps the selection to a name for CreateTargetInterfaceWithoutConnection: ports 2, 3,
			// 4 give SPI, I2C, CAN and other ports STLINK; indexes 1 and 2 both use UART; 3 and
			// the default use USB; 4 checks transparent mode as DeviceConnection does.
			switch (targetInterface.getSelectionModel().getSelectedIndex()) {
			case 0: {
				int debugPort = stlinkPort.getSelectionModel()
						.getSelectedIndex();
				switch (debugPort) {
				// SPI port
				case 2: {
					isSTLINKInterface = false;
					isDFUInterface = false;
					synchronizeSPIConfig();
					createStatus = programmer
							.CreateTargetInterfaceWithoutConnection("SPI");
					break;
				}

				// I2C port
				case 3: {
					isSTLINKInterface = false;
					isDFUInterface = false;
					if (!synchronizeI2cConfig())
						return -1;
					createStatus = programmer
							.CreateTargetInterfaceWithoutConnection("I2C");
					break;
				}

				// CAN port
				case 4: {
					isSTLINKInterface = false;
					isDFUInterface = false;
					synchronizeCANConfig();
					createStatus = programmer
							.CreateTargetInterfaceWithoutConnection("CAN");
					break;
				}

				default: {
					isSTLINKInterface = true;
					isDFUInterface = false;

					synchronizeStlinkConfig();
					createStatus = programmer
							.CreateTargetInterfaceWithoutConnection("STLINK");
					break;
				}
				}
				break;

			}

			case 1:
			case 2: {
				isSTLINKInterface = false;
				isDFUInterface = false;

				if (port.getItems().get(0) == "No COM detected") {
					return NO_COM_PORT;

				}

				synchronizeUartConfig();
				createStatus = programmer
						.CreateTargetInterfaceWithoutConnection("UART");
				break;
			}

			case 3: {

				isSTLINKInterface = false;
				isDFUInterface = true;

				synchronizeDfuConfig();
				createStatus = programmer
						.CreateTargetInterfaceWithoutConnection("USB");
				break;
			}
			case 4: {
				// Call function that opens the port and changes mode for OTA
				// update
				isSTLINKInterface = false;
				isDFUInterface = false;

				if (port.getItems().get(0) == "No COM detected") {
					return NO_COM_PORT;
				}
				synchronizeOtaConfig();
				updaterOta.setVisible(false);

				createStatus = programmer.isTransparentMode();
				if (createStatus == 1) {
					updaterOta.setVisible(true);
					updaterOta.setDisable(false);
					createStatus = 2;
				} else
					createStatus = -3;

				break;
			}
			default: {
				// only dfu at the moment
				isSTLINKInterface = false;
				isDFUInterface = true;

				synchronizeDfuConfig();
				createStatus = programmer
						.CreateTargetInterfaceWithoutConnection("USB");

				break;
			}
			}

			return createStatus;
		}

	}

	/**
	 * Returns true for three device ids and, for those ids, also disables mass erase unless
	 * isSTLINKInterface is true. Answers false without reading the device when lastInterface is 3,
	 * and false when no structure can be read.
	 */
	public boolean isWBfamily(Programmer prog) {
		/*
		 * WB family is detected from the device structure; never reported
		 * when lastInterface is 3
		 */
		if (lastInterface == 3)
			return false;

		if (deviceStructure == null) {
			deviceStructure = prog.GetDeviceStructure();

			if (deviceStructure == null)
				return false;
		}

		/*
		 * disable Mass erase for WB devices when not connected through
		 * ST-LINK
		 */
		if (deviceStructure.deviceId == 0x495 || deviceStructure.deviceId == 0x496
				|| deviceStructure.deviceId == 0x494) {
			if (!isSTLINKInterface)
				mainController.massErase.setDisable(true);
			else
				mainController.massErase.setDisable(false);
		}

		if (deviceStructure.deviceId == 0x495 || deviceStructure.deviceId == 0x496
				|| deviceStructure.deviceId == 0x494)
			return true;

		return false;
	}

	/**
	 * Same lazy read as isWBfamily; true for a single device id.
	 */
	public boolean isBeeDevice(Programmer prog) {
              if(lastInterface == 3)
		  return false;
		if (deviceStructure == null) {
			deviceStructure = prog.GetDeviceStructure();

			if (deviceStructure == null)
				return false;
		}
		if (deviceStructure.deviceId == 0x497) {
			return true;
		}
		return false;
	}

	/**
	 * The programmer returns a pointer to a native structure; read() copies it into Java fields
	 * and toArray maps partitionsNumber consecutive entries. Each entry's native strings are
	 * copied into a new PartitionInfo, replacing the previous contents of partitionInfoG.
	 */
	void fillAltSettingInfo() {
		PointerByReference alt = new PointerByReference();
		programmer.GetAltSetting(alt, programmer.usbIndex);
		Pointer ptr = alt.getValue();
		altSettingStructure altSetting = new altSettingStructure(ptr);
		altSetting.read();
		partitionInfo[] partInfo = (partitionInfo[]) altSetting.partInfo
				.toArray(altSetting.partitionsNumber);
		partitionInfoG.clear();
		for (int i = 0; i < altSetting.partitionsNumber; i++) {
			PartitionInfo pData = new PartitionInfo();
			pData.partId = partInfo[i].partId;
			pData.partSize = partInfo[i].partSize;
			pData.partitionName = partInfo[i].partitionName.getString(0);
			pData.partSizeUnit = partInfo[i].partSizeUnit.getString(0);
			pData.accessRights = partInfo[i].accessRights.getString(0);
			partitionInfoG.add(pData);
		}
	}

	/**
	 * The is...Target helpers compare the interface index with 0, 1, 3 and 2; -1 (nothing
	 * selected) matches none of them.
	 */
	public boolean isStlinkTarget() {
		if (targetInterface.getSelectionModel().getSelectedIndex() == 0)
			return true;

		return false;
	}

	public boolean isJlinkTarget() {
		if (targetInterface.getSelectionModel().getSelectedIndex() == 1)
			return true;

		return false;
	}

	public boolean isUSBTarget() {
		if (targetInterface.getSelectionModel().getSelectedIndex() == 3)
			return true;

		return false;
	}
	
	public boolean isUARTTarget() {
		if (targetInterface.getSelectionModel().getSelectedIndex() == 2)
			return true;

		return false;
	}

	/**
	 * True only when the port index is none of 0 to 4; since the port list holds two or five
	 * items, that means nothing is selected (-1).
	 */
	public boolean isStlinkPort() {
		// JTAG port , SWD port
		if (stlinkPort.getSelectionModel().getSelectedIndex() != 0
				&& stlinkPort.getSelectionModel().getSelectedIndex() != 1
				// SPI port // I2C port // CAN port
				&& stlinkPort.getSelectionModel().getSelectedIndex() != 2
				&& stlinkPort.getSelectionModel().getSelectedIndex() != 3
				&& stlinkPort.getSelectionModel().getSelectedIndex() != 4)
			return true;
		else
			return false;
	}

	/**
	 * Label text is - when no loader is set, the count when there are several, or the single name.
	 * The tooltip lists the distinct names: selected [A] and imported [A, B] give label 2 and
	 * tooltip A, then B on the next line with a leading space, since only the comma is replaced.
	 */
	public void setExternalLoaderName() {
		String sLoaderName, sToolTip = null;
		if (selectedExtLoaders.isEmpty() && importedExtLoaders.isEmpty())
			sLoaderName = "-";
		else if (selectedExtLoaders.size() + importedExtLoaders.size() > 1) {
			List<String> tExtLoaders = new ArrayList();
			for (int iIdx = 0; iIdx < selectedExtLoaders.size(); iIdx++)
				tExtLoaders.add(selectedExtLoaders.get(iIdx));
			for (int iIdx = 0; iIdx < importedExtLoaders.size(); iIdx++)
				if (!selectedExtLoaders.contains(importedExtLoaders.get(iIdx)))
					tExtLoaders.add(importedExtLoaders.get(iIdx));
			sToolTip = tExtLoaders.toString();
			sToolTip = sToolTip.replace("[", "");
			sToolTip = sToolTip.replace("]", "");
			sToolTip = sToolTip.replace(",", "\n");
			sLoaderName = Integer.toString(tExtLoaders.size());
		} else {
			if (importedExtLoaders.isEmpty())
				sLoaderName = selectedExtLoaders.get(0);
			else if (selectedExtLoaders.isEmpty())
				sLoaderName = importedExtLoaders.get(0);
			else
				sLoaderName = "-";
			sToolTip = sLoaderName;
		}

		String finalSToolTip = sToolTip;
		// The label update is posted to the FX thread so callers on other threads can use this
		// method.
		Platform.runLater(() -> setLoaderName(sLoaderName, finalSToolTip));
	}

	/**
	 * Registers a loader path with the programmer (kind 1 for imported, 0 otherwise). A null path
	 * or a null result pointer returns false without touching the lists; otherwise the returned
	 * native structure is read, appended to the shared loader info list, and the label updated.
	 */
	public boolean setExternalLoader(String loader, boolean isImported) {
		System.out.println("set loader :" + loader);
		if (loader == null)
			return false;

		PointerByReference loaderRef = new PointerByReference();
		programmer.setExternalLoaderPath(loader, loaderRef,
				(isImported == true) ? 1 : 0);
		Pointer loaderPtr = loaderRef.getValue();
		if (loaderPtr == null) {
			return false;
		}
		IProgrammer.externalLoader external_loader_info = new IProgrammer.externalLoader(
				loaderPtr);
		external_loader_info.read();
		ExternalWindowController.external_loader_info_List
				.add(external_loader_info);
		setExternalLoaderName();

		return true;
	}

	/**
	 * Collects the current options as strings keyed by name for the selected interface; optional
	 * entries are left out, such as Frequency when none is selected and disabled UART fields.
	 */
	public HashMap<String, String> getConnectionSettings() {
		HashMap<String, String> connectionSettings = new HashMap<>();
		connectionSettings.put("TargetInterface", targetInterface
				.getSelectionModel().getSelectedItem());
		if (isStlinkTarget()) {
			connectionSettings.put("Port", stlinkPort.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("AccessPort",
					Integer.toString(accessPort.getSelectionModel()
							.getSelectedItem()));
			connectionSettings.put("Mode", mode.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("LowPowerMode",
					DebugInSleep.isSelected() ? "true" : "false");
			connectionSettings.put("ResetMode", resetMode.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("Speed", speed.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("Shared", shared.getSelectionModel()
					.getSelectedItem());
			if (frequency.getSelectionModel().getSelectedItem() != null) {
				connectionSettings.put("Frequency", Integer.toString(frequency
						.getSelectionModel().getSelectedItem()));
			}
		} else if (isJlinkTarget()) {
			connectionSettings.put("Port", jlinkPort.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("AccessPort",
					Integer.toString(jlinkAccessPort.getSelectionModel()
							.getSelectedItem()));
			connectionSettings.put("Mode", jlinkMode.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("ResetMode", jlinkResetMode.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("Speed", jlinkSpeed.getSelectionModel()
					.getSelectedItem());
			if (frequency.getSelectionModel().getSelectedItem() != null) {
				connectionSettings.put("Frequency", Integer.toString(frequency
						.getSelectionModel().getSelectedItem()));
			}
		} else if (isUSBTarget()) {
			connectionSettings.put("Port", usbPort.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("PID", usbPID.getText());
			connectionSettings.put("VID", usbVID.getText());
			connectionSettings.put("ReadUnprotect",
					dfuReadUnprotect.isSelected() ? "true" : "false");
			connectionSettings.put("TZENRegression",
					dfuTzenRegression.isSelected() ? "true" : "false");
		} else if (isUARTTarget()) {
			connectionSettings.put("Port", port.getSelectionModel()
					.getSelectedItem());
			connectionSettings.put("Baudrate", baudrate.getSelectionModel()
					.getSelectedItem() + "");
			connectionSettings.put("Parity", parity.getSelectionModel()
					.getSelectedItem() + "");
			if (!dataBits.isDisable()) {
				connectionSettings.put("DataBits", dataBits.getSelectionModel()
						.getSelectedItem() + "");
			}
			if (!stopBits.isDisable()) {
				connectionSettings.put("StopBits", stopBits.getSelectionModel()
						.getSelectedItem() + "");
			}
			if (!flowControl.isDisable()) {
				connectionSettings.put("FlowControl",
						flowControl.getSelectionModel().getSelectedItem() + "");
			}
			connectionSettings.put("RTS", RTS.getSelectionModel()
					.getSelectedItem() + "");
			connectionSettings.put("DTR", DTR.getSelectionModel()
					.getSelectedItem() + "");
			connectionSettings.put("ReadUnprotect",
					readUnprotect.isSelected() ? "true" : "false");
			connectionSettings.put("TZENRegression",
					tzenRegression.isSelected() ? "true" : "false");
		}
		return connectionSettings;
	}

	/**
	 * Get device ID of a connected device.
	 * 
	 * @return String:DeviceID of a connected device.
	 */
	public String getDeviceID() {
		// Lower-case hex of the low 16 bits, so 0x12AB gives 0x12ab, unlike the upper-case label;
		// an empty string when no structure can be read.
		if (deviceStructure == null)
			deviceStructure = programmer.GetDeviceStructure();

		if (deviceStructure == null)
			return "";

		return "0x".concat(Integer.toHexString(deviceStructure.deviceId & 0xFFFF));
	}

	/**
	 * Get device name of a connected device.
	 * 
	 * @return String:DeviceName of a connected device.
	 */
	public String getDeviceName() {
		// Returns the label text, which is _ after resetDeviceInfo.
		return deviceName.getText();
	}

	/**
	 * Applies the first map of the list on the FX thread. The interface is selected first, which
	 * fires the interface box action and may disconnect; most field setters are posted again with
	 * runLater so they run after that change is handled. AccessPort must be an Integer,
	 * LowPowerMode a Boolean and Frequency an Integer.
	 */
	public void setConnectionSettings(
			List<Map<String, Object>> connectionSettings) {
		Platform.runLater(() -> {
			switch (connectionSettings.get(0).get("TargetInterface").toString()) {
			case "ST-LINK":
				targetInterface.getSelectionModel().select(0);
				break;
			// Two spellings are accepted for index 1.
			case "JLink":
			case "J-Link / Flasher ":
				targetInterface.getSelectionModel().select(1);
				break;
			case "UART":
				targetInterface.getSelectionModel().select(2);
				break;
			case "USB":
				targetInterface.getSelectionModel().select(3);
				break;

			default:
				break;
			}

			if (isStlinkTarget()) {
				String port = (String) connectionSettings.get(0).get("Port");
				Platform.runLater(() -> {
					stlinkPort.setValue(port);
				});

				String modeImp = (String) connectionSettings.get(0).get("Mode");
				Platform.runLater(() -> {
					mode.setValue(modeImp);
				});

				int accPort = (int) connectionSettings.get(0).get(
						"AccessPort");
				Platform.runLater(() -> {
					accessPort.setValue(accPort);
				});

				String resetModeValue = (String) connectionSettings.get(0)
						.get("ResetMode");
				Platform.runLater(() -> {
					resetMode.setValue(resetModeValue);
				});

				String speedValue = (String) connectionSettings.get(0).get(
						"Speed");
				Platform.runLater(() -> {
					speed.setValue(speedValue);
				});

				String sharedValue = (String) connectionSettings.get(0).get(
						"Shared");
				Platform.runLater(() -> {
					shared.setValue(sharedValue);
				});

				boolean lowPowerMode = (Boolean) connectionSettings.get(0)
						.get("LowPowerMode");
				Platform.runLater(() -> {
					DebugInSleep.setSelected(lowPowerMode);
				});

				if (connectionSettings.get(0).get("Frequency") != null) {
					Integer freq = (Integer) connectionSettings.get(0).get(
							"Frequency");
					Platform.runLater(() -> {
						frequency.setValue(freq);
					});
				}

			} else if (isJlinkTarget()) {
				String port = (String) connectionSettings.get(0).get("Port");
				Platform.runLater(() -> {
					jlinkPort.setValue(port);
				});

				int accPort = (int) connectionSettings.get(0).get(
						"AccessPort");
				Platform.runLater(() -> {
					jlinkAccessPort.setValue(accPort);
				});

				String mode = (String) connectionSettings.get(0).get("Mode");
				Platform.runLater(() -> {
					jlinkMode.setValue(mode);
				});

				String resetModeValue = (String) connectionSettings.get(0)
						.get("ResetMode");
				Platform.runLater(() -> {
					jlinkResetMode.setValue(resetModeValue);
				});

				String speedValue = (String) connectionSettings.get(0).get(
						"Speed");
				Platform.runLater(() -> {
					jlinkSpeed.setValue(speedValue);
				});
			} else if (isUSBTarget()) {
				String port = (String) connectionSettings.get(0).get("Port");
				Platform.runLater(() -> {
					usbPort.setValue(port);
				});

				String pid = (String) connectionSettings.get(0).get("PID");
				Platform.runLater(() -> {
					usbPID.setText(pid);
				});

				String vid = (String) connectionSettings.get(0).get("VID");
				Platform.runLater(() -> {
					usbVID.setText(vid);
				});

				// ReadUnprotect and TZENRegression accept a Boolean or a string equal to true
				// ignoring case; anything else, including a missing key, gives false.
				Object readUnprotectObject = connectionSettings.get(0).get(
						"ReadUnprotect");
				boolean readUnprotectState = false;
				if (readUnprotectObject instanceof Boolean) {
					readUnprotectState = (boolean) readUnprotectObject;
				} else if (readUnprotectObject instanceof String) {
					String readUnprotectString = (String) readUnprotectObject;
					if (readUnprotectString.equalsIgnoreCase("true")) {
						readUnprotectState = true;
					} else {
						readUnprotectState = false;
					}
				} else {
					readUnprotectState = false;
				}

				boolean readUnprotectStateStatus = readUnprotectState;
				Platform.runLater(() -> {
					dfuReadUnprotect.setSelected(readUnprotectStateStatus);
				});

				Object tzenRegressionStateObject = connectionSettings.get(0)
						.get("TZENRegression");
				boolean tzenRegressionState = false;
				if (tzenRegressionStateObject instanceof Boolean) {
					tzenRegressionState = (boolean) tzenRegressionStateObject;
				} else if (tzenRegressionStateObject instanceof String) {
					String tzenRegressionStateString = (String) tzenRegressionStateObject;
					if (tzenRegressionStateString.equalsIgnoreCase("true")) {
						tzenRegressionState = true;
					} else {
						tzenRegressionState = false;
					}
				} else {
					tzenRegressionState = false;
				}

				boolean tzenRegressionStateStatus = tzenRegressionState;
				Platform.runLater(() -> {
					dfuTzenRegression.setSelected(tzenRegressionStateStatus);
				});
			}else if (isUARTTarget()) {
				// UART port and baud rate are set directly rather than posted; Baudrate accepts an
				// Integer or a numeric string, and data bits and stop bits are parsed from strings
				// and applied only while their boxes are enabled.
				String portValue = (String) connectionSettings.get(0).get("Port");
				port.setValue(portValue);

				Object baudrateObject = connectionSettings.get(0).get(
						"Baudrate");
				Integer baudrateValue = null;
				if (baudrateObject instanceof Integer) {
					baudrateValue = (Integer) baudrateObject;
				} else if (baudrateObject instanceof String) {
					baudrateValue = Integer.parseInt((String) baudrateObject);
				}

				baudrate.setValue(baudrateValue);

				String parityValue = (String) connectionSettings.get(0).get("Parity");
				Platform.runLater(() -> {
					parity.setValue(parityValue);
				});
				
				if (!dataBits.isDisable()) {
					String dataBitsValue =(String) connectionSettings.get(0).get("DataBits");
					Platform.runLater(() -> {
						dataBits.setValue(Byte.valueOf(dataBitsValue));
					});
				}
				if (!stopBits.isDisable()) {
					String stopBitsValue = (String) connectionSettings.get(0).get("StopBits");
					Platform.runLater(() -> {
						stopBits.setValue(Float.valueOf(stopBitsValue));
					});
				}
				if (!flowControl.isDisable()) {
					String flowControlValue = (String) connectionSettings.get(0).get("FlowControl");
					Platform.runLater(() -> {
						flowControl.setValue(flowControlValue);
					});
				}
				String rts = (String) connectionSettings.get(0).get("RTS");
				Platform.runLater(() -> {
					RTS.setValue(rts);
				});
				String dtr = (String) connectionSettings.get(0).get("DTR");
				Platform.runLater(() -> {
					DTR.setValue(dtr);
				});
				Object readUnprotectObject = connectionSettings.get(0).get(
						"ReadUnprotect");
				boolean readUnprotectState = false;
				if (readUnprotectObject instanceof Boolean) {
					readUnprotectState = (boolean) readUnprotectObject;
				} else if (readUnprotectObject instanceof String) {
					String readUnprotectString = (String) readUnprotectObject;
					if (readUnprotectString.equalsIgnoreCase("true")) {
						readUnprotectState = true;
					} else {
						readUnprotectState = false;
					}
				} else {
					readUnprotectState = false;
				}

				boolean readUnprotectStateStatus = readUnprotectState;
				Platform.runLater(() -> {
					readUnprotect.setSelected(readUnprotectStateStatus);
				});

				Object tzenRegressionStateObject = connectionSettings.get(0)
						.get("TZENRegression");
				boolean tzenRegressionState = false;
				if (tzenRegressionStateObject instanceof Boolean) {
					tzenRegressionState = (boolean) tzenRegressionStateObject;
				} else if (tzenRegressionStateObject instanceof String) {
					String tzenRegressionStateString = (String) tzenRegressionStateObject;
					if (tzenRegressionStateString.equalsIgnoreCase("true")) {
						tzenRegressionState = true;
					} else {
						tzenRegressionState = false;
					}
				} else {
					tzenRegressionState = false;
				}

				boolean tzenRegressionStateStatus = tzenRegressionState;
				Platform.runLater(() -> {
					tzenRegression.setSelected(tzenRegressionStateStatus);
				});
			}
		});
	}

	/**
	 * Sets the external loader used for option byte loading.
	 * 
	 * @param loader Path to external loader binary
	 */ 
	public boolean setExtLoaderOBL(String loader) {
		// The loader is registered only on a connected bootloader interface; in any other state
		// loaderRef stays empty and the method returns false. Unlike setExternalLoader, it does
		// not update the loader label.
		System.out.println("set loader :" + loader);
		if (loader == null)
			return false;

		PointerByReference loaderRef = new PointerByReference();
		if (!isSTLINKInterface && !isJLINKInterface && isConnected) {
			programmer.setExternalLoaderOBL(loader, loaderRef);
		}
		Pointer loaderPtr = loaderRef.getValue();
		if (loaderPtr == null) {
			return false;
		}
		IProgrammer.externalLoader external_loader_info = new IProgrammer.externalLoader(
				loaderPtr);
		external_loader_info.read();
		ExternalWindowController.external_loader_info_List
				.add(external_loader_info);
		return true;
	}
}
