/*
 * Shows and edits the one-time-programmable (OTP) partition of the connected device in a JavaFX
 * tree table. A read through Programmer fills a native buffer (otpData). That buffer is copied
 * into the int array tab, and a native descriptor is converted into a Peripheral model
 * (otpPeriph). fillOtpTable joins both into one row per word, with child rows for decoded fields.
 * Value-cell edits and lock choices collect in cmdWrite and setWriteOtpLockWords until
 * OtpWriteApply sends them on a background thread and re-reads the partition. The controllers must
 * be injected before initializeWindow, and initOtpStructure must run before fillOtpTable, which
 * reads otpPeriph.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.models.OtpRegister;
import com.st.models.OtpRegister.ACCESS_TYPE;
import com.st.ob.Bank;
import com.st.ob.Bit;
import com.st.ob.BitCoefficient;
import com.st.ob.BitValue;
import com.st.ob.Category;
import com.st.ob.Peripheral;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Cell;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * The class extends TreeTableView, but all table work goes through the injected otpPartitionTable
 * field, and every cell factory looks up its row's TreeItem in that table by index.
 */
public class OtpWindowController extends TreeTableView<OtpRegister> implements Initializable{
	/**
	 * These three statics outlive the controller, so the file path, start word ID and
	 * download-lock choice come back when the window is rebuilt. The lock choice is kept as the
	 * text "true" or "false".
	 */
	public static String				lastOtpDownloadPath = "";
	public static String				lastOtpDownloadStartID = "";
	public static String 				lastOtpLockChecked = "";
	@FXML TreeTableView<OtpRegister>	otpPartitionTable = new TreeTableView<OtpRegister>();
	
	@FXML private TreeTableColumn<OtpRegister, String> nameCol;
	@FXML private TreeTableColumn<OtpRegister, String> wordCol;
	@FXML private TreeTableColumn<OtpRegister, String> valueCol;
	@FXML private TreeTableColumn<OtpRegister, String> statusCol;
	@FXML private TreeTableColumn<OtpRegister, String> lockCol;
	@FXML private TreeTableColumn<OtpRegister, String> decodeCol;
	
	@FXML private Label oVersion;
	@FXML private Label oGlobalState;
	@FXML private Label oState;
	
	@FXML private Button oFileBrowse;
	@FXML private Button oDownloadButton;
	@FXML private Button apply;
	@FXML private Button read;
	@FXML private TextField oFileField;
	@FXML private Button savePartitionButton;
	@FXML private Button savePartitionTextButton;
	@FXML private Button getHashButton;
	@FXML private TextField oStartWordID;
	@FXML private CheckBox oLockCheckBox;
	@FXML private CheckBox allLockCheckBox;
	
	/**
	 * Filled by each prog.ReadOtpPartition call; its pointed-to memory is copied into tab after a
	 * successful read.
	 */
	PointerByReference otpData = new PointerByReference();
	/**
	 * Layout used by the getters below: tab[0] is the structure version, tab[1] the global state,
	 * then word i has its value at 2+2i and its status at 3+2i. The copy takes 256 ints, or 1024
	 * for device ID 0x505 or a flash-less target.
	 */
	int [] 			   tab  = new int [1024];	
	/**
	 * The initial prefix "-otp write " is 11 characters, so a length above 11 means at least one
	 * edited word has been queued, and truncating to 11 discards the queue.
	 */
	StringBuilder	   cmdWrite = new StringBuilder("-otp write ");
	/**
	 * Entries are word names; the lock command takes everything after their first three
	 * characters, so "OTP7" becomes word=7.
	 */
	HashSet<String> setWriteOtpLockWords = new HashSet<String>();
	
	String		cellNameOriginalStyle = "-fx-font-weight: bold ; -fx-text-fill: #03234B;";
	String		cellNameOriginalStyleDisable = "-fx-font-weight: bold ; -fx-text-fill: #677179;";
	public MainWindowController mainController;
	private Programmer prog = Programmer.getInstance();
	private ConfigController	configController;
	boolean isDownloadLockSelected = false;
	boolean isAllLock 			= false;
	Peripheral otpPeriph = null;
	/**
	 * Word limit for the table and the all-lock set. It is static, so a value set for one device
	 * stays until initializeWindow changes it. With 368 words the highest index read is 3+2*367 =
	 * 737, inside the 1024-int copy; with 96 it is 193, inside the 256-int copy.
	 */
	public static int MAX_OTP_NUMBER = 96;
	/**
	 * True after the first device read. Later initializeWindow calls reuse otpData without
	 * touching the device, until disableComponentsWhenDisconnecting clears it.
	 */
	public static boolean isWindowsAlreadyInitilized = false;
	
	void setMainController(MainWindowController controller) {
		mainController = controller;
	}
	
	/**
	 * Sets the same field as setConfigController.
	 */
	public void getInstance(ConfigController controller)
	{
		configController  = controller;
	}
	
	/**
	 * Restores the last-used path, start word ID and lock checkbox from the static fields. Only
	 * "true", in any letter case, selects the checkbox.
	 */
	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		System.out.println("OTP Window");
		oFileField.setText(lastOtpDownloadPath);
		oStartWordID.setText(lastOtpDownloadStartID);
		if(lastOtpLockChecked.toLowerCase().equals("true")) {
			oLockCheckBox.setSelected(true);
		}
		else
		{
			oLockCheckBox.setSelected(false);
		}
	}
	
	/**
	 * On the first call, reads the partition on a daemon thread and builds the UI when the read
	 * completes. Later calls rebuild the table from the data already held.
	 */
	public void initializeWindow() {
		if(isWindowsAlreadyInitilized == false) 
		{
			// If no condition here matches, MAX_OTP_NUMBER keeps whatever value it held before.
			if((configController.deviceStructure.deviceId == 0x505) || prog.isFlashLess)
			{
				MAX_OTP_NUMBER=368;
				nameCol.setPrefWidth(200);
			}
			if((configController.deviceStructure.deviceId == 0x500) || (configController.deviceStructure.deviceId == 0x501))
				MAX_OTP_NUMBER=96;
			mainController.setProgress(0.0);
			//Indeterminate ProgressIndicator
			mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
			// The connection monitor is paused while the read runs and restarted in succeeded,
			// which JavaFX runs on the application thread.
			configController.stopConnectionMonitor();
			
			Task<Void> massEraseTask = new Task<Void>() {
				@Override protected Void call() throws Exception {
					prog.ReadOtpPartition(otpData);
					return null;
				}
				@Override protected void succeeded() {
					configController.startConnectionMonitor();
					// Pointer.getIntArray returns a new array, so a successful copy replaces the
					// marker-filled tab. If the pointer cannot be read, the method stops with the
					// progress bar cleared and the table left unbuilt.
					try {
						//This means read data was corrupted
						Arrays.fill(tab, 0xDEADDEAD);
						//----------------------------------
						if((configController.deviceStructure.deviceId != 0x505) && !prog.isFlashLess)
							tab = otpData.getValue().getIntArray(0,256);
						else
							tab = otpData.getValue().getIntArray(0,1024);
					}catch(Exception e) {
						System.out.println("Cannot Load OTP Data !");
						mainController.setProgress(0.0);
						return;
					}
					// Structures older than version 2 get an error dialog, and the rest of the UI
					// is not built.
					if(getStructureVersion() < 2) 
					{
						Alert message = new Alert(Alert.AlertType.ERROR, "OTP UI is not supported for this OTP structure version !");
						message.setHeaderText(null);
						message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						message.showAndWait();
						return;
					}
					System.out.println("OTP Partition is ready for use !");
					oVersion.setText(Integer.toString(getStructureVersion()));
					// Formatted as eight upper-case hex digits; a state of 1 shows as 0x00000001.
					oGlobalState.setText("0x" + String.format("%08x", getGlobaleState()).toUpperCase());
					oState.setText(getOtpState());
					if(getStructureVersion() >= 3) {
						getHashButton.setVisible(true);
					}
					else
					{
						getHashButton.setVisible(false);
					}
					// Cell factories are installed first, then otpPeriph is built, and only then
					// is the table filled, because fillOtpTable reads otpPeriph's categories.
					tableColumnsInit();
					tableValueColumnInit();
					tableLockColumnInit();
					otpPeriph = initOtpStructure();
					fillOtpTable();
					// Queued edits and lock selections refer to the previous table contents, so
					// they are dropped after a rebuild.
					if(cmdWrite.length() > 11) cmdWrite.delete(11, cmdWrite.length());
					setWriteOtpLockWords.clear();
					System.out.println("OTP UI is ready !");
				}
			};
			Thread massEraseThread = new Thread(massEraseTask, "Mass REad");
			massEraseThread.setDaemon(true); 
			massEraseThread.start();
			// Set as soon as the thread starts, not when the read finishes, so a second call
			// during the read takes the rebuild path.
			isWindowsAlreadyInitilized = true;
		}
		else //The window is already instatiated
		{
			// Reuses otpData from the earlier read. tab and otpPeriph are rebuilt only while the
			// main window reports the OTP window open; otherwise fillOtpTable uses the existing
			// ones.
			tableColumnsInit();
			tableValueColumnInit();
			tableLockColumnInit();
			if(mainController.isOTPWinOpen) {
				otpPeriph = initOtpStructure();
				try {
					//This means read data was corrupted
					Arrays.fill(tab, 0xDEADDEAD);
					//----------------------------------
					if((configController.deviceStructure.deviceId != 0x505) && !prog.isFlashLess)
						tab = otpData.getValue().getIntArray(0,256);
					else
						tab = otpData.getValue().getIntArray(0,1024);
				} 
				catch(Exception e) {
					System.out.println("Cannot Load OTP Data !");
					return;
				}			
			}
			fillOtpTable();
			if(cmdWrite.length() > 11) cmdWrite.delete(11, cmdWrite.length());
			setWriteOtpLockWords.clear();
		}
	}

	/**
	 * Rebuilds the whole tree from otpPeriph's first bank and from tab. Each call replaces the
	 * root, so all rows, edits shown in the table and lock markings are reset.
	 */
	public void fillOtpTable()
	{
		otpPartitionTable.setEditable(true);
		FXCollections.observableArrayList();
		// Each string names an OtpRegister property that TreeItemPropertyValueFactory resolves by
		// reflection for its column.
		nameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpName"));
		wordCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpWord"));
		valueCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpValue"));
		statusCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpStatus"));
		lockCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpLock"));
		decodeCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("otpDecode"));
		// The root only carries header labels and is hidden by setShowRoot(false), so word rows
		// appear at the top level.
		TreeItem<OtpRegister> root = new TreeItem<OtpRegister>(new OtpRegister("Name", 
																			"Word", 
																			"Value", 
																			"Status", 
																			"Lock", 
																			"Description", 
																			2)
																		);
		root.setExpanded(true);
		otpPartitionTable.setRoot(root);
		otpPartitionTable.setShowRoot(false);	
		
		// Requires a non-null otpPeriph with at least one bank; initOtpStructure returns null on
		// any failure.
		ArrayList<Category> localCategory = otpPeriph.getBanks().get(0).getCategories(); 
		
		int sz = localCategory.size();
		// Category i+2 describes word i, so the first two categories get no row. With 100
		// categories and MAX_OTP_NUMBER 96, i runs 0 to 95, which uses categories 2 to 97.
		for (int i=0;i + 2 < sz  && i < MAX_OTP_NUMBER; i++ ) {
			String fname = prog.GetOtpCategoryFieldName(i+2);
			// The row name comes from the programmer, the word column from the category name, and
			// value and status from tab. Access type comes from the category's first bit, so each
			// listed category needs at least one bit.
			TreeItem<OtpRegister> otpReg = new TreeItem<OtpRegister>(new OtpRegister(fname, 
																	localCategory.get(i+2).getName(), 
																	"0x" + String.format("%08x", getWordValue(i)).toUpperCase(), 
																	"0x" + String.format("%08x", getWordStatus(i)).toUpperCase(), 
																	checkProgrammingLockStatus(i),
																	getOtpDecode(i),
																	localCategory.get(i+2).getBits().get(0).getBitAccess()
																	
																	)
															);
			// Child rows are built with an empty name, status and lock. The cell factories rely on
			// this to treat them as fields of their parent word.
			ArrayList<Bit> localBits = otpPeriph.getBanks().get(0).getCategories().get(i+2).getBits(); 
			for (int ii = 0; ii < localBits.size(); ii++) {
				// Bits whose names start with "status" or "data", in any case, get no child row.
				if( !localBits.get(ii).getName().toLowerCase().startsWith("status") && !localBits.get(ii).getName().toLowerCase().startsWith("data"))
				{
					// The digit count is the width divided by 4, rounded up, with at most 8
					// digits. A 6-bit field with value 5 prints as "05"; any width above 28 uses 8
					// digits.
					int localWidth = localBits.get(ii).getBitWidth();
					String bitValString;
					
					if (localWidth <= 4)
					{
						bitValString = String.format("%01x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else if ((localWidth >= 5) && (localWidth  <= 8))
					{
						bitValString = String.format("%02x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else if ((localWidth >= 9) && (localWidth  <= 12))
					{
						bitValString = String.format("%03x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else if ((localWidth >= 13) && (localWidth  <= 16))
					{
						bitValString = String.format("%04x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else if ((localWidth >= 17) && (localWidth  <= 20))
					{
						bitValString = String.format("%05x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else if ((localWidth >= 21) && (localWidth  <= 24))
					{
						bitValString = String.format("%06x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else if ((localWidth >= 25) && (localWidth  <= 28))
					{
						bitValString = String.format("%07x", localBits.get(ii).getBitValue()).toUpperCase();
					}
					else
						bitValString = String.format("%08x", localBits.get(ii).getBitValue()).toUpperCase();
					// With enumerated values, a child row is added only if the current value
					// matches one, and that value's description is used. A value with no match
					// gets no row.
					if(!localBits.get(ii).getValues().isEmpty())
					{
						for(int iii = 0; iii < localBits.get(ii).getValues().size(); iii++)
						{
							if(localBits.get(ii).getBitValue() == localBits.get(ii).getValues().get(iii).getValue()) 
							{
								TreeItem<OtpRegister> field = new TreeItem<OtpRegister>(new OtpRegister("",
										localBits.get(ii).getName(), 
										"0x" + bitValString, 
										"", 
										"", 
										localBits.get(ii).getValues().get(iii).getDescription().toString(),
										localCategory.get(i+2).getBits().get(0).getBitAccess())); 
								otpReg.getChildren().add(field);
								break;
							}
						}
					}
					else
					{
						TreeItem<OtpRegister> field = new TreeItem<OtpRegister>(new OtpRegister("",
																				localBits.get(ii).getName(), 
																				"0x" + bitValString, 
																				"", 
																				"", 
																				localBits.get(ii).getDescription(),
																				localCategory.get(i+2).getBits().get(0).getBitAccess())); 
						otpReg.getChildren().add(field);
					}
				}
			}
			root.getChildren().add(otpReg);
		}
	}
	
	/**
	 * Synchronous version of the read: it runs on the calling thread, normally the JavaFX thread.
	 * The edit and apply paths use it to redraw the table from the device.
	 */
	@FXML
	public void ReadOtpPartitionData()
	{
		int status = prog.ReadOtpPartition(otpData);
		// A failed read leaves tab, otpPeriph and the table unchanged, and sets progress to 2.0
		// with "0%".
		if(status != 0)
		{
			mainController.setProgress(2.00);
			mainController.percent.setText("0%");
		}
		else
		{
			mainController.setProgress(1.00);
			mainController.percent.setText("100%");
			
			if((configController.deviceStructure.deviceId != 0x505) && !prog.isFlashLess)
				tab = otpData.getValue().getIntArray(0, 256);
			else
				tab = otpData.getValue().getIntArray(0, 1024);
			otpPeriph = initOtpStructure();
			// Keep the scroll position across the table refill
			ScrollBar oldVerticalBar = (ScrollBar)otpPartitionTable.lookup(".scroll-bar:vertical");
			// The scroll value is saved before fillOtpTable replaces the root and restored
			// afterwards.
			double oldVerticalBarLine = oldVerticalBar.getValue();
			fillOtpTable();
			oldVerticalBar.setValue(oldVerticalBarLine);
			
			// A successful read drops pending writes and locks, so anything queued but not applied
			// is lost.
			if(cmdWrite.length() > 11) cmdWrite.delete(11, cmdWrite.length());
			setWriteOtpLockWords.clear();
		}
	}
	
	/**
	 * Same work as ReadOtpPartitionData, but the device read runs on a daemon thread, and only the
	 * UI update runs in succeeded on the JavaFX thread.
	 */
	@FXML
	private void ReadOtpPartitionDataAction(ActionEvent actionEvent) {
		Task<Integer> readOTPTask = new Task<Integer>() {
			@Override protected Integer call() throws Exception {
				int status = prog.ReadOtpPartition(otpData);
				return status;
			}
			@Override protected void succeeded() {
				configController.startConnectionMonitor();
				if(getValue() != 0)
				{
					mainController.setProgress(2.00);
					mainController.percent.setText("0%");
				}
				else
				{
					mainController.setProgress(1.00);
					mainController.percent.setText("100%");
					
					if((configController.deviceStructure.deviceId != 0x505) && !prog.isFlashLess)
						tab = otpData.getValue().getIntArray(0, 256);
					else
						tab = otpData.getValue().getIntArray(0, 1024);
					otpPeriph = initOtpStructure();
					ScrollBar oldVerticalBar = (ScrollBar)otpPartitionTable.lookup(".scroll-bar:vertical");
					double oldVerticalBarLine = oldVerticalBar.getValue();
					fillOtpTable();
					oldVerticalBar.setValue(oldVerticalBarLine);
					
					if(cmdWrite.length() > 11) cmdWrite.delete(11, cmdWrite.length());
					setWriteOtpLockWords.clear();
				}
			}
		};
		// Analytics is sent when the read is requested, before the thread starts and whatever the
		// read's outcome.
		AnalyticsManager.sendGuiRequest("CubePRG_PF_MPU_OTP", "true", false);
		Thread otpThread = new Thread(readOTPTask, "Read OTP Partition");
		otpThread.setDaemon(true); 
		otpThread.start();
	}
	
	/**
	 * Keeps the typed start word ID in the static field so it survives the window being rebuilt.
	 */
	@FXML
	public void UpdateOtpStartWordID()
	{
		lastOtpDownloadStartID = oStartWordID.getText();
	}
	
	/**
	 * Sends queued word writes, then lock requests, as two programmer commands on a background
	 * thread, then re-reads the partition.
	 */
	@FXML
	public void OtpWriteApply()
	{
		Alert alert2 = new Alert(AlertType.CONFIRMATION, "This operation cannot be reverted and may damage your device\nDo you confirm ?");
		alert2.setHeaderText(null);
		alert2.initOwner(apply.getScene().getWindow());
		alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		Optional<ButtonType> result2 = alert2.showAndWait();
		// Only an explicit CANCEL result stops the operation; any other result goes ahead.
		if(result2.isPresent() ) 
		{
			if(result2.get() == ButtonType.CANCEL)
				return;
		}

		if(isAllLock)
		{
			Alert alert = new Alert(AlertType.CONFIRMATION, "Lock all OTP words is checked\nAre you sure ?");
			alert.setHeaderText(null);
			alert.initOwner(apply.getScene().getWindow());
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			Optional<ButtonType> result = alert.showAndWait();
			if(result.isPresent() ) 
			{
				if(result.get() == ButtonType.CANCEL)
					return;
			}		
			// Lock-all replaces any individual selections with OTP0 to OTP(MAX_OTP_NUMBER-1), e.g.
			// 96 entries, OTP0 to OTP95.
			setWriteOtpLockWords.clear();
			for(int i = 0; i < MAX_OTP_NUMBER; i++)  
				setWriteOtpLockWords.add("OTP" + Integer.toString(i));
		}		
		Task<Integer> applyOTPTask = new Task<Integer>() {
			@Override protected Integer call() throws Exception {
				// The write runs only when something beyond the 11-character prefix is queued, and
				// it runs before the lock command.
				if(cmdWrite.length() > 11) {
					prog.ExecuteOtpWriteCmd(cmdWrite.toString());
				}
				if(setWriteOtpLockWords.size() != 0)
				{
					// cmdWrite is reused for the lock command. Entries "OTP3" and "OTP7" give
					// "-otp lock word=3 word=7 ", in HashSet iteration order.
					cmdWrite.delete(0, cmdWrite.length());
					cmdWrite.append("-otp lock ");
					Iterator it = setWriteOtpLockWords.iterator();
					while(it.hasNext()) {
						String wdNumber = it.next().toString();
						cmdWrite.append("word=").append(wdNumber.substring(3,wdNumber.length())).append(" ");
					}
					prog.ExecuteOtpLockCmd(cmdWrite.toString());	
				}
				AnalyticsManager.sendGuiRequest("CubePRG_PF_MPU_OTP", "true", false);
				return 0;
			}
			// ReadOtpPartitionData only truncates cmdWrite to 11 characters, so the full delete
			// afterwards leaves it empty. The next edit then restarts it with its own prefix.
			@Override protected void succeeded() {
				configController.startConnectionMonitor();
				mainController.setProgress(1.00);
				mainController.percent.setText("100%");
				ReadOtpPartitionData();
				cmdWrite.delete(0, cmdWrite.length());
			}
			@Override protected void failed() {
				mainController.setProgress(2.00);
				mainController.percent.setText("0%");
			}
		};

		Thread applyThread = new Thread(applyOTPTask, "Apply OTP Partition");
		applyThread.setDaemon(true); 
		applyThread.start();
	}
	
	/**
	 * A chosen .bin or .binary path goes into the text field and the static field; cancelling the
	 * chooser changes neither.
	 */
	@FXML private void browseFilePATH(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open File to program");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin","*.binary"));
		File file = fileChooser.showOpenDialog(oFileBrowse.getScene().getWindow());

		if (file != null) 
		{
			oFileField.setText(file.getAbsolutePath());
			lastOtpDownloadPath = file.getAbsolutePath();
		}
	}
	
	@FXML private void savePartitionFilePATH(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.bin","*.binary"));
		File file = fileChooser.showSaveDialog(savePartitionButton.getScene().getWindow());

		if (file != null) 
		{
			
			// The path is passed as a WString, a wide string for the native call. A nonzero return
			// ends the method with no message.
			int ret = 0;
			//Save PMIC NVM data
			ret = prog.SaveOtpPartition(new WString(file.getAbsolutePath()));
			if (ret != 0)
			{
				return;
			}
			Alert message = new Alert(AlertType.INFORMATION, "Save PMIC NVM data is done successfully");
			message.setHeaderText(null);
			message.initOwner(oFileField.getScene().getWindow());
			message.showAndWait(); 
		}

	}
	
	/**
	 * Writes the table's top-level rows to a chosen .txt file through exportOtpToText; cancelling
	 * the chooser writes nothing.
	 */
	@FXML
	private void savePartitionFileTextPATH(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware files", "*.txt"));
		File file = fileChooser.showSaveDialog(savePartitionButton.getScene().getWindow());
		
		if (file != null) 
		{
			int ret = 0;	
			exportOtpToText(file.getAbsolutePath());

		}

	}
	
	/**
	 * Only delegates to the programmer; its result is not shown in this window.
	 */
	@FXML private void getHashValue(ActionEvent event) {
		prog.PrintOtpHashValue();	
	}
	
	/**
	 * Word 3's value is tab[2+3*2] = tab[8]; its status, below, is tab[9].
	 */
	int getWordValue(int position) {
		int offset = 2 + position*2;
		return tab[offset];
	}
	
	int getWordStatus(int position) {
		int offset = 2 + position*2 + 1;
		return tab[offset];
	}
	
	/**
	 * Bit 30 of the status (0x40000000) is read as the permanent write lock, shown as "Yes" or
	 * "No".
	 */
	String checkProgrammingLockStatus(int position) {
		int prog_lock = 0;
		if((getWordStatus(position) & 0x40000000) == 0x40000000) {
			prog_lock =1;
		}
		if (prog_lock != 0) {
			return "Yes";
		}
		return "No";
	}
	
	/**
	 * Works on the status text of a row. Long.decode accepts "0x" hex, a leading-zero octal or
	 * decimal. Empty or unparseable text counts as locked (1), which is why field rows, whose
	 * status is empty, are checked through their parent. "0x40000000" gives 1; "0x00000001" gives
	 * 0.
	 */
	int checkProgrammingLockStatus(String word) {
		if (word.equals("") || word.isEmpty() ) {
			return 1;
		}
		long val = 0;
		try {
			val = Long.decode(word);
		}catch(Exception e) {
			return 1;
		}
		if((val & 0x40000000) == 0x40000000) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Bit 0 marks an invalid word. Unlike the lock check, empty or unparseable text counts as
	 * valid (0).
	 */
	int checkProgrammingInvalidStatus(String word) {
		if (word.equals("") || word.isEmpty() ) {
			return 0;
		}
		long val = 0;
		try {
			val = Long.decode(word);
		}catch(Exception e) {
			return 0;
		}
		if((val & 0x00000001) == 0x00000001) {
			return 1;
		}
		return 0;
	}
	
	int getStructureVersion() {
		return (tab[0]);
	}
	
	int getGlobaleState() {
		return tab[1];
	}
	
	/**
	 * Only the low two bits are used: 0 is Provisioning, 1 is Secured, 2 or 3 is Invalid. A state
	 * of 0x6 masks to 0x2 and shows Invalid.
	 */
	String getOtpState() {
		if((tab[1] & 0x3) == 0)
			return "Provisioning";
		else if((tab[1] & 0x3) == 0x1)
			return "Secured";
		else
			return "Invalid";
	}

	/**
	 * Lists the status flags as names joined by " | ", or "-" when none is set.
	 */
	String getOtpDecode(int position) {
		StringBuilder dec = new StringBuilder();
		int stat = getWordStatus(position); 
		if ((stat & 0x00000001) == 0x00000001)
			dec.append("Invalid | ");
		if ((stat & 0x04000000) == 0x04000000)
			dec.append("Lock error | ");
		if ((stat & 0x08000000) == 0x08000000)
			dec.append("Sticky programming lock | ");
		if ((stat & 0x10000000) == 0x10000000)
			dec.append("Shadow write sticky lock | ");
		if ((stat & 0x20000000) == 0x20000000)
			dec.append("Shadow read sticky lock | ");
		if ((stat & 0x40000000) == 0x40000000)
			dec.append("Permanent write lock | ");
		if ((stat & 0x80000000) == 0x80000000)
			dec.append("Prog requested an update | ");
		if (dec.length() == 0)
			dec.append("-");
		// The delete removes only the final '|' and keeps the spaces around it, so status
		// 0x40000001 gives "Invalid | Permanent write lock  ".
		if(dec.toString().endsWith("| "))
			dec.delete(dec.length()-2, dec.length()-1);
		return dec.toString();
		
		}
	
	/**
	 * Programs a binary file into OTP starting at a given word, on the JavaFX thread, then
	 * re-reads the partition.
	 */
	@FXML
	void ExecuteFileDownload(ActionEvent event) {
		StringBuilder cmd = new StringBuilder();
		cmd.append("-otp fwrite ");
		if(oFileField.getText().equals("")) {
			Alert message = new Alert(AlertType.ERROR, "Binary file for OTP programming is empty");
			message.initOwner(oFileField.getScene().getWindow());
			message.setHeaderText(null);
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		String filePath = oFileField.getText();
		// The start ID must parse as a base-10 int, so "5" and "-1" pass and "0x5" is rejected.
		if(oStartWordID.getText().equals("")) {
			Alert message = new Alert(AlertType.ERROR, "Start word ID for OTP programming is empty");
			message.initOwner(oStartWordID.getScene().getWindow());
			message.setHeaderText(null);
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		String startWord = oStartWordID.getText();
		try {
			Integer.parseInt(startWord, 10);
		}catch(NumberFormatException ex) {
			Alert message = new Alert(AlertType.ERROR, "Invalid start word ID\nPlease insert a decimal value");
			message.initOwner(oStartWordID.getScene().getWindow());
			message.setHeaderText(null);
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		lastOtpDownloadStartID = oStartWordID.getText();
		if(isDownloadLockSelected) {
			cmd.append("lock ");
		}
		// The path is quoted to keep spaces inside one argument. Start word 5 with lock selected
		// gives -otp fwrite lock "<path>" word=5.
		cmd.append("\"");
		cmd.append(filePath);
		cmd.append("\"");
		cmd.append(" word=").append(startWord);
		Alert message = new Alert(AlertType.CONFIRMATION, "This operation cannot be reverted and may damage your device\nDo you confirm ?");
		message.initOwner(oStartWordID.getScene().getWindow());
		message.setHeaderText(null);
		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		Optional<ButtonType> result1 = message.showAndWait();
		if(result1.isPresent() ) 
		{
			if(result1.get() == ButtonType.CANCEL)
				return;
		}
		// The command's return value is not checked; the partition is re-read whatever it
		// returned.
		prog.ExecuteOtpFileDownloadCmd(cmd.toString());
		ReadOtpPartitionData();
		AnalyticsManager.sendGuiRequest("CubePRG_PF_MPU_OTP", "true", false);
	}
	
	/**
	 * Keeps the download-lock flag and its static text copy in step with the checkbox.
	 */
	@FXML
	void startWordCheck(ActionEvent event) {
		if(oLockCheckBox.isSelected()) {
			isDownloadLockSelected = true;
			lastOtpLockChecked = "true";
		}
		else {
			isDownloadLockSelected = false;
			lastOtpLockChecked = "false";
		}
	}
	
	/**
	 * Checking the box only marks every visible row's lock column "Yes", including expanded field
	 * rows. The actual lock words are set in OtpWriteApply.
	 */
	@FXML
	void allLockCheck(ActionEvent event) {
		if(allLockCheckBox.selectedProperty().getValue()) {
			isAllLock= true;
			int sz = otpPartitionTable.getExpandedItemCount();
			for(int i = 0; i < sz; i++) {
				TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(i);
				currentlyEditingReg.getValue().setOtpLock("Yes");
			}
			otpPartitionTable.refresh();
		}
		else {
			isAllLock= false;
			// Unchecking re-reads from the device to restore the real lock column. That re-read
			// also discards any queued writes.
			ReadOtpPartitionData();
			return;
		}
	}
	
	/**
	 * Installs the cell factories for the decode, name, word and status columns. Each cell reads
	 * its whole OtpRegister through otpPartitionTable.getTreeItem(getIndex()).
	 */
	void tableColumnsInit() {
		decodeCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister, String>, TreeTableCell<OtpRegister, String>>() {
			 @Override
			public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {
				// One Text node per cell, with its wrapping width bound to the column width, so
				// long descriptions wrap instead of being cut.
				final Text text = new Text();
	             return new TreeTableCell<OtpRegister, String>() {   
	                 {
	                     text.wrappingWidthProperty().bind(param.widthProperty());
	                     setGraphic(text);
	                 }
	                 @Override
	                 protected void updateItem(String item, boolean empty) {
	                     super.updateItem(item, empty);
	                     if (empty || item == null) {
	                         text.setText(null);
	                         setDisable(true);
	   
	                     } else {
	                         text.setText(item);
	                         setDisable(false);
	                         TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(getIndex());
	                         boolean toDisable = false;
	                         // Rows named "reserved", in any case, or with read-only access are
	                         // drawn grey and disabled.
	                         if((currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved"))
 	                                 || (currentlyEditingReg.getValue().getOtpAccessType() == ACCESS_TYPE.R_ONLY_ACCESS))
 	                                 	{toDisable = true;} 
	                         if(toDisable)
	                         {
	                        	 text.setStyle("-fx-fill: #677179;");
	                         }
	                         else if(!toDisable)
	                         {
	                        	 text.setStyle("-fx-fill: black;");
	                         }
	                         setDisable(toDisable);
	                     }
	                 }
	             };
	         }
		 });
		//otpPartitionTable columns initialisation:
				nameCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister, String>, TreeTableCell<OtpRegister, String>>() {
	                 // Child rows have an empty name and are disabled. Reserved, read-only,
	                 // invalid or locked words are drawn grey, but their cells stay enabled, with
	                 // a tooltip giving the reason.
	                 @Override
	                 public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {
	                     TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {
	                         @Override
	                         public void updateItem(String item, boolean empty) {
	                             super.updateItem(item, empty);
	                             if (isEmpty()) { setText(null); setStyle(""); setTooltip(null); }
	                             if (!isEmpty()) {
	                                 setText(item);
	                                 if((item.equals(""))) {
	                                	 setDisable(true);
	                                 }
	                                 else
	                                 {
	                                	 TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(getIndex());
	                                	 boolean isLocked = false;
	                                	 if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) 
	                                		 isLocked = true;
	                                	 if((currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved")) 
	                                			 || (currentlyEditingReg.getValue().getOtpAccessType()== ACCESS_TYPE.R_ONLY_ACCESS)
	                                			 || checkProgrammingInvalidStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1
	                                			 || isLocked)
	                                	 {
	                                		 setDisable(false);
                                			 setStyle(cellNameOriginalStyleDisable);
                                			 if(isLocked)
                                				 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpName() + " | " + currentlyEditingReg.getValue().getOtpWord() + " : is locked"));
                                			 else
                                				 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpName() + " | " + currentlyEditingReg.getValue().getOtpWord() + " : is Reserved or Read Only register"));
	                                	 }
	                                	 else
                                		 {
                                				 setDisable(false);
		                                		 setStyle(cellNameOriginalStyle);
		                                		 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpName() + " | " + currentlyEditingReg.getValue().getOtpWord()));
                                		 }
                                	 
	                                 }
	                             }
	
	                             
	                         }
	                     };
	                     return cell;
	                 }
	             });
				wordCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister, String>, TreeTableCell<OtpRegister, String>>() {
	                 @Override
	                 public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {
	                     TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {
	                         @Override
	                         public void updateItem(String item, boolean empty) {
	                             super.updateItem(item, empty);
	                             if (isEmpty()) { setText(null); setStyle(""); setTooltip(null); }
	                             if (!isEmpty()) {
	                                 setText(item);
	                                 if((item.equals(""))) {
	                                	 setDisable(true);
	                                 }
	                                 else
                                	 {
                                		 setDisable(false);
                                	 }
	                                 TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(getIndex());
	                                 boolean isLocked = false;
							    	 // A field row carries an empty status, so its lock state
							    	 // comes from the parent word's status.
							    	 if(!currentlyEditingReg.getValue().isField() && (checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1)) 
							    		 isLocked = true;
							    	 if(currentlyEditingReg.getValue().isField() && (checkProgrammingLockStatus(currentlyEditingReg.getParent().getValue().getOtpStatus()) == 1)) 
							    		 isLocked = true;
	                                 boolean toDisable = false;
	                                 if((currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved")) 
	                                		 || (currentlyEditingReg.getValue().getOtpAccessType()== ACCESS_TYPE.R_ONLY_ACCESS)
	                                		 || isLocked) 
	                                 	{toDisable = true;}
	                                 if(toDisable)
	                                 {
	                                	 setStyle("-fx-text-fill: #677179;");
	                                	 setEditable(false);
	                                	 if(isLocked)
	                                		 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " is locked"));
	                                	 else
	                                		 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " is Reserved or Read Only register"));

	                                 }
	                                 else
	                                 {
	                                	 setStyle("-fx-text-fill: black;");
	                                	 setEditable(true);
	                                	 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord()));

	                                 }
	                             }
	
	                         }
	                     };
	                     return cell;
	                 }
	             });
				statusCol.setCellFactory(new Callback<TreeTableColumn<OtpRegister, String>, TreeTableCell<OtpRegister, String>>() {
	                 @Override
	                 public TreeTableCell<OtpRegister, String> call(TreeTableColumn<OtpRegister, String> param) {
	                     TreeTableCell<OtpRegister, String> cell = new TreeTableCell<OtpRegister, String>() {
	                         @Override
	                         public void updateItem(String item, boolean empty) {
	                             super.updateItem(item, empty);
	                             if (isEmpty()) { setText(null); setStyle(""); setTooltip(null); }
	                             if (!isEmpty()) {
	                                 setText(item);
	                                 TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(getIndex());
	                                 boolean isLocked = false;
						    	     // Status cells are never editable. They turn grey for
						    	     // reserved, read-only, invalid or locked words.
						    	     if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) 
						    		   isLocked = true;
	                                 boolean toDisable = false;
	                                 if((currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved")) 
	                                		 || (currentlyEditingReg.getValue().getOtpAccessType()== ACCESS_TYPE.R_ONLY_ACCESS)
	                                		 || (checkProgrammingInvalidStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1)
	                                		 || isLocked) {toDisable = true;}
	                                 if(toDisable)
	                                 {
	                                	 setStyle("-fx-text-fill: #677179;");
                                		 if(isLocked)
                                			 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " Status : " + currentlyEditingReg.getValue().getOtpStatus() + ", word is locked"));
                                		 else
                                			 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " :  is Reserved or Read Only register"));

	                                 }
	                                 else
	                                 {
	                                	 setStyle("-fx-text-fill: black;");
		                                 setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " Status : " + currentlyEditingReg.getValue().getOtpStatus()));
	                                 }
	                                 setEditable(false);
	                             }
	
	                         }
	                     };
	                     return cell;
	                 }
	             });
				
	}

	
	/**
	 * Makes the value column editable. Its cells decide per row whether editing is allowed, and on
	 * Enter they check the new value and queue a "word=N value=X" entry in cmdWrite.
	 */
	void tableValueColumnInit() {
		valueCol.setEditable(true);
		valueCol.setCellFactory(param -> new TreeTableCell<OtpRegister, String>() {

            // Created on the first edit of this cell and reused afterwards; cancelEdit reads its
            // text back.
            private TextField text;

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (isEditing()) {
                        setText(item);
                        setGraphic(null);
                    } else {
                        setText(item);
                        setGraphic(null);
                        TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(getIndex());
                        boolean toDisable = false;
                        boolean isInvalidWord = false;
                        boolean isLocked = false;
                        // Word rows are judged by their own status. Field rows are judged by their
                        // parent word's name and status.
                        if(!currentlyEditingReg.getValue().isField())
                        {
	                        if(currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("global"))
	                        	toDisable = true;
	                        if((currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved")) 
	                        		|| (currentlyEditingReg.getValue().getOtpAccessType()== ACCESS_TYPE.R_ONLY_ACCESS)) 
	                        	{toDisable = true;}
	                        if(checkProgrammingInvalidStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1)
	                        	isInvalidWord = true;
	                        if(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1) 
	                        {
	                        	isLocked = true;
	                        	toDisable = true;
	                        }
                        }
                        else
                        {
                        	if((currentlyEditingReg.getParent().getValue().getOtpName().toLowerCase().equals("global")))
	                        	toDisable = true;
                        	if(checkProgrammingLockStatus(currentlyEditingReg.getParent().getValue().getOtpStatus()) == 1) {
                        		isLocked = true;
                        		toDisable = true;}
                        	if(checkProgrammingInvalidStatus(currentlyEditingReg.getParent().getValue().getOtpStatus()) == 1)
	                        	isInvalidWord = true;
                        }
                        // This combined test replaces the value computed above. A row ends up
                        // disabled exactly when it is reserved, read-only, invalid or locked.
                        if((currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("reserved")) 
                                || (currentlyEditingReg.getValue().getOtpAccessType()== ACCESS_TYPE.R_ONLY_ACCESS) 
                                || isInvalidWord || isLocked) 
                        	{toDisable = true;}
                        else
                        	{toDisable = false;}
                        
                        if(toDisable)
                        {
                        	// Locked values are shown in crimson. Other disabled rows, invalid
                        	// ones included, are grey with the reserved/read-only tooltip.
                        	if(isLocked) {
                        		setStyle("-fx-text-fill: #DC143C;");
                        		setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " : " + currentlyEditingReg.getValue().getOtpValue() + " is locked"));
                        		}
                        	else {
                        		setStyle("-fx-text-fill: #677179;");
                        		setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " is Reserved or Read Only register"));
                        		}
                        	setEditable(false);
                        }
                        else
                        {
                        	setStyle("-fx-text-fill: black;");
                        	setEditable(true);
                        	setTooltip(new Tooltip(currentlyEditingReg.getValue().getOtpWord() + " : " + currentlyEditingReg.getValue().getOtpValue()));  
                        }
                        //Invalid register
                        if(isInvalidWord && !"N.a.".equals(currentlyEditingReg.getValue().getOtpValue())) {
                    		// The equality check above stops this from looping: refresh calls
                    		// updateItem again, and on that pass the value is already "N.a.".
                    		currentlyEditingReg.getValue().setOtpValue("N.a.");
                    		otpPartitionTable.refresh();
                    	}
                    }
                }
            }

            @Override
            public void startEdit() {
                // Editing needs the cell, table and column all editable, and a non-empty item, so
                // blank values cannot be edited.
                if (isEditable()
                        && getTreeTableView().isEditable()
                        && getTableColumn().isEditable()) {
                	if(getItem().isEmpty()) {
                		return;
                	}
                    if (text == null) {
                        text = createTextBox(this);
                    }
                    super.startEdit();
                    text.setText(getItem());
                    setText(getItem());
                    setGraphic(text);
                }
            }
            
            // All checks and the command update run when Enter is pressed. Each rejection shows an
            // error and re-reads the partition, which drops the typed value and everything already
            // queued.
            TextField createTextBox(Cell<String> cell) {
                TextField text = new TextField();
                text.setText(getItem());
                text.setOnKeyPressed(event -> {
                    if (event.getCode() == KeyCode.ENTER) {
                    	// Ends the edit first, so the cell shows the typed text while the checks
                    	// run.
                    	cancelEdit();
                    	TreeItem<OtpRegister> currentlyEditingReg = otpPartitionTable.getTreeItem(getIndex());
                    	int aFiledLocked = 0;
                    	if(currentlyEditingReg.getChildren().size() == 0){
                    		if(currentlyEditingReg.getValue().isField()) 
                    			aFiledLocked = checkProgrammingLockStatus(currentlyEditingReg.getParent().getValue().getOtpStatus());
                    	}
                    	// Grouped as (status non-empty and locked) or name "global". A global row
                    	// is refused whatever its status.
                    	if(((!currentlyEditingReg.getValue().getOtpStatus().isEmpty())) &&
                    	(checkProgrammingLockStatus(currentlyEditingReg.getValue().getOtpStatus()) == 1)
                    	|| (currentlyEditingReg.getValue().getOtpName().toLowerCase().equals("global")))  {
                    		Alert message = new Alert(AlertType.ERROR, currentlyEditingReg.getValue().getOtpName() + " register is locked !\nEdition is not permitted for this word !");
                    		message.setHeaderText(null);
                    		message.initOwner(oLockCheckBox.getScene().getWindow());
                    		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    		message.showAndWait();   
                    		ReadOtpPartitionData();
                    		return;
                    	}    
                    	else if(aFiledLocked == 1) {
                    		Alert message = new Alert(AlertType.ERROR, currentlyEditingReg.getParent().getValue().getOtpName() + " : [" + currentlyEditingReg.getValue().getOtpName() + "] register is locked !\nEdition is not permitted for this word !");
                    		message.setHeaderText(null);
                    		message.initOwner(oLockCheckBox.getScene().getWindow());
                    		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    		message.showAndWait();   
                    		ReadOtpPartitionData();
                    		return;
                    	}
                    	// Long.decode accepts "0x1F" as 31 and "10" as decimal 10. A leading 0
                    	// makes the text octal, and values outside long raise the caught
                    	// exception.
                    	long newRegValue = 0;
                    	try {
                    		newRegValue = Long.decode(text.getText());
                    	}catch(NumberFormatException e) {
                    		Alert message = new Alert(AlertType.ERROR, "Invalid hexadecimal value");
                    		message.setHeaderText(null);
                    		message.initOwner(oLockCheckBox.getScene().getWindow());
                    		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    		message.showAndWait();
                    		ReadOtpPartitionData();
                    		return;
                    	}
                    	// A whole word allows at most 10 characters, enough for "0x" plus 8 hex
                    	// digits.
                    	if(!currentlyEditingReg.getValue().isField() && (text.getText().length() > 10))
                    	{
                    		Alert message = new Alert(AlertType.ERROR, "Invalid OTP width value\nExpected " + currentlyEditingReg.getValue().getOtpWord() + " width [" + 32 + " bits]");
                    		message.setHeaderText(null);
                    		message.initOwner(oLockCheckBox.getScene().getWindow());
                    		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                    		message.showAndWait();
                    		ReadOtpPartitionData();
                    		return;
                    	}
                    	if(currentlyEditingReg.getValue().isField())
                    	{
                    		// Width and offset come from the bit with this row's name, inside the
                    		// category whose name matches the parent word. If none matches, the
                    		// width stays 0 and only the value 0 passes the next check.
                    		int fieldWidth = 0;
                    		int fieldOffset = 0;
                    		for(int i = 0; i < otpPeriph.getBanks().get(0).getCategories().size();i++) {
                    			if(currentlyEditingReg.getParent().getValue().getOtpWord().equals(otpPeriph.getBanks().get(0).getCategories().get(i).getName()))
                    			{
                    				for(int ii = 0; ii < otpPeriph.getBanks().get(0).getCategories().get(i).getBits().size();ii++) {
                    					if(otpPeriph.getBanks().get(0).getCategories().get(i).getBits().get(ii).getName().equals(currentlyEditingReg.getValue().getOtpWord()))
                    					{
                    						fieldWidth = otpPeriph.getBanks().get(0).getCategories().get(i).getBits().get(ii).getBitWidth();
                    						fieldOffset = otpPeriph.getBanks().get(0).getCategories().get(i).getBits().get(ii).getBitOffset();
                    						break;
                    					}
                    				}
                    			}
                    			if(fieldWidth != 0)
                    				break;
                    		}
                    		// Rejects values wider than the field: with width 4, 0x1F shifts to 1
                    		// and is refused, while 0xF shifts to 0 and is accepted. Negative
                    		// values never shift to 0.
                    		if((newRegValue >>> fieldWidth) != 0) {
                        		Alert message = new Alert(AlertType.ERROR, "Invalid OTP value field width\nExpected " + currentlyEditingReg.getValue().getOtpWord() + " width [" + fieldWidth + " bits]");
                        		message.setHeaderText(null);
                        		message.initOwner(oLockCheckBox.getScene().getWindow());
                        		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
                        		message.showAndWait();
                        		ReadOtpPartitionData();
                        		return;
                    		}
                    		long parentWord = Long.decode(currentlyEditingReg.getParent().getValue().getOtpValue());
                    		// Merges the field into its parent word. Parent 0x12345678 with width
                    		// 4, offset 8 and new value 0xA gives mask 0xF00, cleared word
                    		// 0x12345078, result 0x12345A78.
                    		long mask = ((1L << fieldWidth) - 1) << fieldOffset;
                    		long newVal = parentWord;
                    		newVal &= ~mask;
                    		newVal |= (newRegValue << fieldOffset);
                    		currentlyEditingReg.getParent().getValue().setOtpValue("0x" + String.format("%08x", newVal).toUpperCase());
                    		otpPartitionTable.refresh();
                    	}
                    	//TO DO: To check word status to be able to apply this command
                    	if(cmdWrite.length() == 0)
                    		cmdWrite.append("-otp write");
                    	// After an apply, cmdWrite is empty and is restarted with "-otp write",
                    	// without a trailing space; the space is added next.
                    	String wordNumber;
                    	if(!currentlyEditingReg.getValue().isField())
                    		wordNumber = currentlyEditingReg.getValue().getOtpWord();
                    	else
                    		wordNumber = currentlyEditingReg.getParent().getValue().getOtpWord();
                    	String ss = cmdWrite.toString();
                    	// Removes any earlier entry for the same word, so the last edit wins. A
                    	// word named OTP12 is queued as word=12.
                    	if(ss.contains("word=" + wordNumber.substring(3,wordNumber.length())))
                    	{
                			ss = ss.replaceFirst("word=" + wordNumber.substring(3,wordNumber.length()) + " value=\\S+", "");
                			cmdWrite.delete(0, cmdWrite.length());
                			cmdWrite.append(ss);
                    	}
                    	cmdWrite.append(" ");
                    	cmdWrite.append("word=");                	
                    	cmdWrite.append(wordNumber.substring(3,wordNumber.length()));
                    	// A field edit queues the whole merged parent word, not just the field.
                    	if(!currentlyEditingReg.getValue().isField())
                    		cmdWrite.append(" value=").append(text.getText());
                    	else
                    		cmdWrite.append(" value=").append(currentlyEditingReg.getParent().getValue().getOtpValue());
                    	cmdWrite.append(" ");
                         // The cell text flashes blue and back, three cycles with auto-reverse, to
                         // show the value was queued.
                         Platform.runLater(new Runnable(){
                             @Override
                             public void run() {
                                 Timeline timeline = new Timeline(
                                     new KeyFrame(Duration.ZERO, event -> setStyle("-fx-text-fill: #1907ba;")),
                                     new KeyFrame(Duration.millis(200), event -> setStyle(""))
                                 );
                                 timeline.setCycleCount(3);
                                 timeline.setAutoReverse(true);
                                 timeline.play();
                             }
                         });
                    }
                });
                return text;
            }			

            // Puts back the text box's contents rather than the stored item, so a value typed
            // before Enter stays visible.
            @Override
            public void cancelEdit() {
                super.cancelEdit();
                setText(text.getText());
                setGraphic(null);
            }
        });			
	}
	
	/**
	 * Converts the native OTP descriptor returned by the programmer into Peripheral, Bank,
	 * Category and Bit objects. Any exception, or a null descriptor or bank list, gives null.
	 */
	Peripheral initOtpStructure () {
		IProgrammer.peripheral_C otpPeriph = null;
		try {
			otpPeriph = prog.InitOtpInterface();
		}
		catch(Exception e) {
			System.out.println("Failed to init OTP interface !");
			return null;
		}
		if(otpPeriph == null)
			return null;
		
		if (otpPeriph != null && otpPeriph.banks != null)
		{
			// JNA's getPointerArray reads pointers until it finds a NULL entry, so each native
			// list must end with one.
			Pointer[] banksP = otpPeriph.banks.getPointerArray(0);
			IProgrammer.bank_C banks[] = new IProgrammer.bank_C[banksP.length];
			ArrayList<Bank> aBanks = new ArrayList<Bank>();
			
			for (int i = 0; i < banksP.length; i++) {
				banks[i] = new IProgrammer.bank_C(banksP[i]);
				// Banks with an access code other than 0 or 2 are skipped. fillOtpTable uses the
				// first bank left after this filter.
				if(!((banks[i].access == 0) || (banks[i].access == 2))) continue;
				//categories
				Pointer[] categoriesP = banks[i].categories.getPointerArray(0);
				IProgrammer.category_C categories[] = new IProgrammer.category_C[categoriesP.length];
				ArrayList<Category> aCategories = new ArrayList<Category>();
				
				for (int j = 0; j < categoriesP.length; j++) {
					categories[j] = new IProgrammer.category_C(categoriesP[j]);
					//bits
					Pointer[] bitsP = categories[j].bits.getPointerArray(0);
					IProgrammer.bit_C bits[] = new IProgrammer.bit_C[bitsP.length];
					ArrayList<Bit> aBits = new ArrayList<Bit>();
					
					for (int l = 0; l < bitsP.length; l++) {
						bits[l] = new IProgrammer.bit_C(bitsP[l]);
						// Bits are kept only for access codes 0, 2 or 3. A skipped bit changes
						// which bit is first in its category, the one fillOtpTable reads the
						// access type from.
						if((bits[l].access == 0) || (bits[l].access == 2) || (bits[l].access == 3))
						{
							ArrayList<BitValue> aBitValues = new ArrayList<BitValue>();
							BitCoefficient coefficient = null;
							
							// Enumerated values are used when there are any; the linear equation
							// is read only when there are none.
							if(bits[l].valuesNbr != 0) {
								//bit value
								Pointer[] valuesP = bits[l].values.getPointerArray(0);
								IProgrammer.bitValue_C values[] = new IProgrammer.bitValue_C[valuesP.length];
							
								for (int m = 0; m < valuesP.length; m++) {
									values[m] = new IProgrammer.bitValue_C(valuesP[m]);
									BitValue value = new BitValue(values[m].value, values[m].description);
									aBitValues.add(value);
								}
							} 
							else if(bits[l].equation != null) {
								//bit linear equation
								coefficient = new BitCoefficient(
										bits[l].equation.multiplier,
										bits[l].equation.offset);
							}

							Bit bit = new Bit(bits[l].name, bits[l].description, bits[l].bitWidth, aBitValues, coefficient, bits[l].bitValue, bits[l].bitOffset, bits[l].access);
							aBits.add(bit);
						}
					}
					Category category = new Category(categories[j].name, aBits);
					aCategories.add(category);
				}
				Bank bank= new Bank(aCategories);
				aBanks.add(bank);
			}
			return new Peripheral(otpPeriph.name, otpPeriph.description, aBanks); 
		}
		return null;
	}

	public void setConfigController(ConfigController controller) {
		configController = controller;
	}
	
	void tableLockColumnInit() {
		lockCol.setEditable(true);
		// Each lock cell gets this controller, so it can reach the controller's state.
		lockCol.setCellFactory(col -> new OtpLockCell(this));
	}

	/**
	 * Enables or disables the action controls for a connection change, and makes the next
	 * initializeWindow read from the device again.
	 */
	void disableComponentsWhenDisconnecting(boolean state) {
		isWindowsAlreadyInitilized = false;
		// Each control is null-checked because this can run before the FXML fields are injected.
		if (savePartitionButton!=null)
		{
			savePartitionButton.setDisable(state);
		}
		if (savePartitionTextButton!=null)
		{
			savePartitionTextButton.setDisable(state);
		}
		if (getHashButton!=null)
		{
			getHashButton.setDisable(state);
			// The hash button's visibility changes only when the stored version is 3 or more.
			// Before any read, tab holds zeros, so it is left as it is.
			if(getStructureVersion() >= 3)
				getHashButton.setVisible(!state);
		}	
		if (apply!=null)
		{
			apply.setDisable(state);
		}
		if (read!=null)
		{
			read.setDisable(state);
		}
		if (oDownloadButton!=null)
		{
			oDownloadButton.setDisable(state);
		}
		if (oFileBrowse!=null)
		{
			oFileBrowse.setDisable(state);
		}
		if (allLockCheckBox!=null)
		{
			allLockCheckBox.setDisable(state);
		}
		if (oLockCheckBox!=null)
		{
			oLockCheckBox.setDisable(state);
		}
	} 
	
	/**
	 * Exports only top-level word rows, not their field children, as fixed-width columns: 50
	 * characters for the name, 15 for each other column.
	 */
	private void exportOtpToText(String fileName) {
	    List<String> lines = new ArrayList<>();
	    TreeItem<OtpRegister> root = otpPartitionTable.getRoot();
	    if (root != null) {
	        for (TreeItem<OtpRegister> child : root.getChildren()) {
	            if (child.getValue() != null) {
	                OtpRegister otpRegister = child.getValue();
	                // Longer values are not cut by %-50s or %-15s, so they push the following
	                // columns right.
	                String line = String.format("%-50s | %-15s | %-15s | %-15s | %-15s",
	                		otpRegister.getOtpName(),
	                		otpRegister.getOtpWord(),
	                		otpRegister.getOtpValue(),
	                		otpRegister.getOtpStatus(),
	                		otpRegister.getOtpLock()
	                		);
	                lines.add(line);
	            }
	        }
	    }
	    try (FileWriter writer = new FileWriter(fileName)) {
	        writer.write(String.format("%-50s | %-15s | %-15s | %-15s | %-15s\n", "Name", "Word", "Value", "Status", "Lock"));
	        // Each new String(new char[n]) is n NUL characters, which replace turns into n dashes,
	        // matching the column widths.
	        writer.write(new String(new char[50]).replace("\0", "-") + "-+-"
	                + new String(new char[15]).replace("\0", "-") + "-+-"
	                + new String(new char[15]).replace("\0", "-") + "-+-"
	                + new String(new char[15]).replace("\0", "-") + "-+-"
	                + new String(new char[15]).replace("\0", "-") + "\n");
	        for (String line : lines) {
	            writer.write(line + "\n");
	        }
	    } catch (IOException e) {
	        // On a write error, the stack trace is printed and an error dialog shown; the success
	        // dialog is skipped.
	        e.printStackTrace();

			Alert message = new Alert(AlertType.ERROR, "Failed to export OTP data to text file.");
    		message.initOwner(oFileField.getScene().getWindow());
    		message.setHeaderText(null);
    		message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
    		message.showAndWait();
    		return;
	    }
		Alert message = new Alert(AlertType.INFORMATION, "Export OTP table is done successfully");
		message.setHeaderText(null);
		message.initOwner(oFileField.getScene().getWindow());
		message.showAndWait(); 
	}

}
