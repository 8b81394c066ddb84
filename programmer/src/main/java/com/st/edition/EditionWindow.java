/*
 * Builds and manages the tabbed editing pane as a lazily created singleton VBox. It holds a fixed
 * device memory tab, file tabs, comparison tabs and a trailing "+" tab whose menu opens more tabs.
 * Each tab loads Edition.fxml, gets an EditionController and a Grid32, and is given Read/Download
 * menu items, a context menu and Ctrl key shortcuts that lead to the handlers below. Comparison
 * tabs pair two grids and keep their cell selection and scroll bars in step through listeners held
 * in shared fields, which are rebound when tabs are selected or closed. Device work goes through
 * the Programmer singleton, and download and verify run on background threads that report back
 * through Platform.runLater.
 */
package com.st.edition;

import com.st.api.IProgrammer;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.ExternalWindowController;
import com.st.controllers.MainWindowController;
import com.st.files.FileData;
import com.st.files.FileManager;
import com.st.files.FileTsvData;
import com.st.files.FileType;
import com.st.files.ProgUtility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.SystemUtils;

/**
 * Edition window class displayed in the "Edition" tab of the main window
 */
public class EditionWindow extends VBox {

	/**
	 * Every insertion removes addTab, appends the new tab and then appends addTab again, so the
	 * "+" tab always stays last.
	 */
	public TabPane tabs;
	public boolean isTSV = false;
	/**
	 * First device tab, which cannot be closed. prepareTab stores its controller in editControl,
	 * and closeTab is disabled for it in its context menu.
	 */
	public Tab mainMemoryTab;
	/**
	 * Disabled tab whose only content is openFileButton. It is removed once a file is opened
	 * through that button, the "+" menu or openLastTsvDirectly.
	 */
	private Tab openFileTab = null;
	private Tab addTab;
	public Button browseFile;
	private Label conf;
	private HBox hboxBrowseFile;
	/**
	 * Static, and recreated each time a TSV file tab is prepared, so it always refers to the
	 * binaries path field of the most recent TSV tab. downloadFile reads it for MPU TSV downloads.
	 */
	public static TextField TFselectFile;

	/**
	 * Controller of the main memory tab, or of any tab prepared before both controllers were set.
	 * readAll, saveMemToFile and the delegating public methods act on it. clearMainMemory,
	 * disableRead and disableForEdition use it without a null check.
	 */
	public EditionController editControl = null;
	private ConfigController confController = null;
	public MainWindowController mainwindowcontroller;
	private MenuButton plus = null; // The "+" button to add tabs
	public Button openFileButton = null; // The openFileButton to open a file in the editing window
				// (available if no file is already opened)
	private long address = 0;
	/**
	 * Set by displayFileInfo to the sum of the segment sizes of the last non-TSV file read. For
	 * example, segments of 0x4000 and 0x200 give 0x4200 (16896).
	 */
	public static int opnedFileSize = 0; // to get opened file size

	private static EditionWindow window = null; // singleton
	private Programmer programmer = Programmer.getInstance();

	/**
	 * Cross-selection listeners for the comparison pair that is currently active. Only one pair is
	 * attached at a time, and computeSelectionModel and synchronizeGridView detach them before
	 * replacing them.
	 */
	ListChangeListener<TablePosition> memListner = null;
	ListChangeListener<TablePosition> fileListner = null;
	/**
	 * syncMemGrid, syncFileGrid and syncFilter remember which grids carry the scroll/click filter,
	 * so that filter can be removed before another pair is synchronized.
	 */
	private Grid32 syncMemGrid = null;
	private Grid32 syncFileGrid = null;
	private EventHandler<Event> syncFilter = null;

	// keyboard shortcuts
	private final KeyCombination ctrlS = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
	/**
	 * ctrlD and ctrlV are handled only on file tabs. On every tab, Ctrl+C closes the tab rather
	 * than copying.
	 */
	private final KeyCombination ctrlD = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlO = new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlB = new KeyCodeCombination(KeyCode.B, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlP = new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlL = new KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlT = new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN);
	private final KeyCombination ctrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

	/**
	 * Selected-cell lists watched by memListner and fileListner. computeSelectionModel points them
	 * at the grids of the active comparison.
	 */
	ObservableList<TablePosition> selectedCellsMemGrid = null;
	ObservableList<TablePosition> selectedCellsFileGrid = null;

	/**
	 * One-shot guard, so openLastTsvDirectly acts at most once per window.
	 */
	private boolean openLastTsvDirectlyAlreadyDone = false;

	/**
	 * The order of construction gives the starting layout [Device memory, open-file tab, "+"].
	 * addTab is placed first, and each later insertion goes just before it. openLastTsvDirectly
	 * relies on this count of three tabs.
	 */
	private EditionWindow() {
		tabs = new TabPane();
		setVgrow(tabs, Priority.ALWAYS); // force the editing window to take all space

		// Add the "+" button
		addTab = new Tab();
		// Disabled and not closable, so this tab only holds the "+" MenuButton as its graphic.
		addTab.setDisable(true);
		addTab.setClosable(false);
		makeAddTabButton();
		makeDragNDrop();
		tabs.getTabs().add(addTab);

		// memory tab
		mainMemoryTab = new Tab("Device memory");
		mainMemoryTab.setClosable(false);
		// confController is still null here, so prepareTab makes this tab's controller editControl
		// instead of starting a read.
		addDeviceTab(mainMemoryTab);
		makeOpenFileButton();
		getChildren().add(tabs);

		// Load the css
		this.getStylesheets().add(getClass().getResource("/styles/EditionTabs.css").toString());
	}

	/**
	 * The first call creates the window and later calls return the same one. There is no locking,
	 * so callers share a single thread.
	 */
	public static EditionWindow getInstance() {
		if (window == null) {
			window = new EditionWindow();
		}
		return window;
	}

	/**
	 * Builds the "+" menu with four actions. Open file mirrors openFileButton but does not record
	 * lastFile. Open memory adds another device tab. The two compare items delegate to the main
	 * window controller.
	 */
	private void makeAddTabButton() {
		plus = new MenuButton();
		plus.setText("+"); // add the "+" button to the addTab
		MenuItem file = new MenuItem("Open file");
		MenuItem mem = new MenuItem("Open memory tab");
		MenuItem compMemFile = new MenuItem("Compare memory with file");
		MenuItem compTwoFiles = new MenuItem("Compare two files");
		plus.getItems().addAll(file, mem, compMemFile, compTwoFiles);
		plus.setId("Plus");
		addTab.setGraphic(plus);

		// Open file event
		file.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");

				// The remembered directory is reused only while it still exists on disk. Otherwise
				// the chooser keeps its default folder.
				if (mainwindowcontroller.lastOpenFileDir != null && mainwindowcontroller.lastOpenFileDir.exists()) {
					fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
				}

				File file = fileChooser.showOpenDialog(tabs.getScene().getWindow());
				// A cancelled dialog returns null, and nothing changes.
				if (null == file) { return; }
				mainwindowcontroller.lastOpenFileDir = file.getParentFile();
				Tab fileTab = new Tab(file.getName());
				addFileTab(fileTab, file.getPath());
				// Removing openFileTab after it is already gone leaves the list unchanged.
				tabs.getTabs().remove(openFileTab);
			}
		});

		// Open memory event
		mem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				Tab memTab = new Tab("Device memory");
				addDeviceTab(memTab);
			}
		});

		// Compare memory with file event
		compMemFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					// An interruption during the comparison is only printed, and the menu action
					// simply ends.
					mainwindowcontroller.compareMemoryToFile();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Compare two files event
		compTwoFiles.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				mainwindowcontroller.compareTwoFiles();
			}
		});
	}

	// Add an openFileButton to the + button, to allow open a file when the addTab button is
	// disabled
	private void makeOpenFileButton() {
		// Add the tab
		openFileTab = new Tab();
		openFileTab.setClosable(false);
		openFileTab.setDisable(true);
		tabs.getTabs().remove(addTab);
		tabs.getTabs().add(openFileTab);
		tabs.getTabs().add(addTab);

		// Add the button
		openFileButton = new Button("Open file");
		openFileButton.setId("Open");
		openFileTab.setGraphic(openFileButton);

		openFileButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {

				FileChooser fileChooser = new FileChooser();

				fileChooser.setTitle("Open file");

				if (mainwindowcontroller.lastOpenFileDir != null && mainwindowcontroller.lastOpenFileDir.exists()) {
					fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
				}

				File file = fileChooser.showOpenDialog(tabs.getScene().getWindow());

				if (file == null) { return; }
				mainwindowcontroller.lastOpenFileDir = file.getParentFile();
				// Recording lastFile lets openLastTsvDirectly reopen this file in a later session
				// if its name ends in tsv.
				mainwindowcontroller.lastFile = file.getAbsolutePath();
				Tab fileTab = new Tab(file.getName());

				addFileTab(fileTab, file.getPath());
				tabs.getTabs().remove(openFileTab);

				// TFselectFile exists only if a TSV tab has been prepared, possibly by the
				// addFileTab call just above. Its text becomes the chosen file's folder, and the
				// red border is cleared by the listener the next time the text changes to
				// non-empty. Each click adds another such listener.
				if (TFselectFile != null) {
					TFselectFile.setText(mainwindowcontroller.lastOpenFileDir.getPath());
					TFselectFile.setStyle("-fx-border-color: red;");
					TFselectFile.textProperty().addListener((observable, oldValue, newValue) -> {

						if (!"".equals(TFselectFile.getText())) {
							TFselectFile.setStyle("-fx-border-color: none;");
						}
					});
				}
			}
		});
	}

	/**
	 * Same file opening as openFileButton, used by Ctrl+O and the context menu. Unlike the button,
	 * it leaves the open-file tab in place.
	 */
	private void OpenFileForShortcut() {
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle("Open file");

		if (mainwindowcontroller.lastOpenFileDir != null && mainwindowcontroller.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
		}

		File file = fileChooser.showOpenDialog(tabs.getScene().getWindow());

		if (file == null) { return; }
		mainwindowcontroller.lastOpenFileDir = file.getParentFile();
		mainwindowcontroller.lastFile = file.getAbsolutePath();
		Tab fileTab = new Tab(file.getName());

		addFileTab(fileTab, file.getPath());
	}

	private void CloseTabForShortcut(Tab tab) {
		// Index 0 is the device memory tab by construction, so it is refused with a warning
		// instead of being closed.
		if (tab == tabs.getTabs().get(0)) {
			Alert message = new Alert(Alert.AlertType.WARNING,
					"Closing the main tab is not possible as it is a required component of the program.");
			message.setHeaderText(null);
			message.initOwner(plus.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}
		// CLOSED_EVENT is fired by hand before removal, so the tab's onClosed cleanup and the
		// focus-listener removal from prepareContextMenu both run.
		Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
		tabs.getTabs().remove(tab);
	}

	private void openOptionBytesWindowShorcut() {
		mainwindowcontroller.showOptionBytesWindowNoEvent();
	}

	private void openFillMemoryWindowShortcut() {
		mainwindowcontroller.openFillMemoryWindow();
	}

	private void checkBlank() {
		mainwindowcontroller.checkBlank();
	}

	private void compareMemoryToFile() throws InterruptedException {
		mainwindowcontroller.compareMemoryToFile();
	}

	private void compareTwoFiles() {
		mainwindowcontroller.compareTwoFiles();
	}

	public void openLastTsvDirectly() {
		// This acts only in the initial three-tab layout and only once. A lastFile that does not
		// end in "tsv" is cleared from the main controller. For example, "fw.bin" becomes null and
		// the file chooser opens through openFileButton, while ".../layout.tsv" is opened straight
		// into a new tab.
		if ((tabs.getTabs().size() == 3) && (openLastTsvDirectlyAlreadyDone == false)) {
			openLastTsvDirectlyAlreadyDone = true;
			if (mainwindowcontroller.lastFile != null) {
				if (!mainwindowcontroller.lastFile.endsWith("tsv")) {
					mainwindowcontroller.lastFile = null;
				}
			}
			if (mainwindowcontroller.lastFile == null) {
				openFileButton.fire();
			} else {
				File lastTsv = new File(mainwindowcontroller.lastFile);
				Tab fileTab = new Tab(lastTsv.getName());
				addFileTab(fileTab, lastTsv.getPath());
				tabs.getTabs().remove(openFileTab);
			}
		}
	}

	/**
	 * Dragging files over the tab pane accepts copy or move. A drop opens each file in its own tab
	 * through addFileTab. The drop is reported as completed even when some files fail to open,
	 * since addFileTab then returns silently.
	 */
	private void makeDragNDrop() {
		tabs.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getDragboard().hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
			}
		});

		tabs.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;

				if (db.hasFiles()) {
					for (int i = 0; i < db.getFiles().size(); i++) {
						Tab fileTab = new Tab(db.getFiles().get(i).getName());
						addFileTab(fileTab, db.getFiles().get(i).getPath());
					}
					success = true;
				}
				event.setDropCompleted(success);
			}
		});
	}

	public boolean isComparisonTab() {
		// Decides by title alone: any selected tab whose text contains "Comparison" or "Comparing"
		// counts.
		String sName = tabs.getSelectionModel().getSelectedItem().getText();
		if (!sName.contains("Comparison") && !sName.contains("Comparing")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the current comparison grid title
	 * @param bIsFileTitle
	 * 			True if it is a file grid otherwise it is the memory grid
	 */
	public String getCompareGridTitle(MainWindowController mController, FileType fileType, String sFilePath,
			boolean bIsFileTitle) {
		// Builds the title from the first segment only. For BIN files the start comes from the
		// main controller's start address, so "0x08000000" with size 0x4000 gives the range
		// [0x08000000 0x8004000]. The other types use the segment's own address. The memory title
		// always shows the same range as the file.
		int iStartAddressFile = 0;
		int iEndAddressFile = 0;
		String sFileGridTitle = null;
		String sMemoryGridTitle = null;

		// TSV files and a missing path have no comparison title.
		if (sFilePath == null || fileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal())
			return null;

		int iSize = (int) ((FileData) fileType).getSegments().get(0).getSize();
		Path path = Paths.get(sFilePath);
		String sStartRangAdd, sEndRangAdd;

		if (fileType.fileType == ProgUtility.fType.FTYPE_BIN.ordinal()) {
			sStartRangAdd = mController.getStartAddress();
			iEndAddressFile = (int) (Long.decode(sStartRangAdd) + iSize);
			sEndRangAdd = "0x" + Integer.toHexString(iEndAddressFile);

			sFileGridTitle = String.format("File : %s , Size: %d Bytes", path.getFileName().toString(), iSize);
		} else {
			iStartAddressFile = ((FileData) fileType).getSegments().get(0).getAddress();
			sStartRangAdd = "0x" + Integer.toHexString(iStartAddressFile);
			iEndAddressFile = iStartAddressFile + iSize;
			sEndRangAdd = "0x" + Integer.toHexString(iEndAddressFile);

			sFileGridTitle = String.format("File : %s , Address range: [%s %s]", path.getFileName().toString(),
					sStartRangAdd, sEndRangAdd);
		}
		sMemoryGridTitle = String.format("Memory device, Address range: [%s %s]", sStartRangAdd, sEndRangAdd);

		if (bIsFileTitle) {
			return sFileGridTitle;
		}
		return sMemoryGridTitle;
	}

	/**
	 * Builds a file-versus-file comparison tab. Both files are opened and TSV files are refused.
	 * The difference array is computed once by the programmer and given to both grids. The tab is
	 * then inserted before "+", selected and wired for selection sync. The grids are held in
	 * AtomicReferences so the selection and close handlers can swap in the grids of another
	 * comparison tab.
	 */
	public void addCompareTwoFilesTab(Tab newTab, String sFirstFilePath, String sSecondFilePath,
			MainWindowController mController, ConfigController cController) {

		FXMLLoader editLoader = new FXMLLoader(getClass().getResource("/fxml/Edition.fxml"));
		VBox tabContent = null;

		try {
			// If loading fails, the error is printed and tabContent stays null.
			tabContent = editLoader.load();
		} catch (IOException e) {
			System.out.println("Could not load Edition.fxml");
			e.printStackTrace();
		}

		EditionController editController = editLoader.getController(); // get the controller

		// sets main & config controllers
		editController.setConfigController(cController);
		editController.setMainWindowController(mController);

		newTab.setContent(tabContent); // set edition window as the new tab

		FileManager fileManager = new FileManager();
		FileType firstFileType = displayFileInfo(sFirstFilePath, fileManager);
		// A file that cannot be opened ends the method before any tab is added.
		if (firstFileType == null)
			return;
		if (firstFileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal()) {
			mainwindowcontroller.addLogMessage("TSV Files are not supported in the comparison operation");
			return;
		}
		String sFirstFileTabTitle = getCompareGridTitle(mController, firstFileType, sFirstFilePath, true);
		AtomicReference<Grid32> firstFileGrid = new AtomicReference<Grid32>(
				new Grid32(firstFileType, false, sFirstFileTabTitle));
		firstFileGrid.get().setFilePath(sFirstFilePath);
		firstFileGrid.get().setFileData((FileData) firstFileType);

		FileType secondFileType = displayFileInfo(sSecondFilePath, fileManager);
		if (secondFileType == null)
			return;
		if (secondFileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal()) {
			mainwindowcontroller.addLogMessage("TSV Files are not supported in the comparison operation");
			return;
		}
		String sSecondFileTabTitle = getCompareGridTitle(mController, secondFileType, sSecondFilePath, true);
		AtomicReference<Grid32> secondFileGrid = new AtomicReference<Grid32>(
				new Grid32(secondFileType, false, sSecondFileTabTitle));
		secondFileGrid.get().setFilePath(sSecondFilePath);
		secondFileGrid.get().setFileData((FileData) secondFileType);

		// Compute different data values between two files
		IProgrammer.differentDataValues[] diffValues = programmer.GetFileDifferentDataValues(sFirstFilePath,
				sSecondFilePath, mController.getSelectedDataWidth());

		// Sets new tab up
		// Set files grids and retrieve the comparison HBox
		firstFileGrid.get().setDifferentData(diffValues);
		secondFileGrid.get().setDifferentData(diffValues);
		HBox compMainBox = editController.setFilesCompareGrid(firstFileGrid.get(), secondFileGrid.get());
		VBox.setVgrow(compMainBox, javafx.scene.layout.Priority.ALWAYS);
		tabContent.getChildren().add(compMainBox); // add the HBox which contains the grids to the main GUI
		newTab.setContent(tabContent);

		// Add & select the new tab
		tabs.getTabs().remove(addTab);
		tabs.getTabs().add(newTab);
		tabs.getTabs().add(addTab);
		tabs.getSelectionModel().select(newTab);

		// Runs on every tab change anywhere in the pane. onChangeTabSelection rebinds only when
		// this comparison tab is the selected one.
		InvalidationListener selectionListener = (change) -> {
			onChangeTabSelection(compMainBox, firstFileGrid, secondFileGrid);
		};
		Tab t = newTab;
		// On close, the tab content is dropped and this tab stops listening to selection. The
		// grids are then freed, and the sync moves to the newly selected tab if it is a
		// comparison.
		newTab.setOnClosed(new EventHandler<javafx.event.Event>() {
			@Override
			public void handle(Event arg0) {

				t.setContent(null);
				tabs.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
				onCloseTabEvent(firstFileGrid, secondFileGrid);
			}
		});

		// Bind scrollBars & selection models
		computeSelectionModel(firstFileGrid.get(), secondFileGrid.get());
		tabs.getSelectionModel().selectedItemProperty().addListener(selectionListener);
		// This must follow computeSelectionModel, because the listeners built here iterate
		// selectedCellsMemGrid and selectedCellsFileGrid, which that call has just pointed at
		// these grids.
		synchronizeGridView(firstFileGrid.get(), secondFileGrid.get());
	}

	/**
	 * Builds a device-versus-file comparison tab. The file grid is made with its flag set to true,
	 * and the memory grid starts with no file data. For non-BIN files on a connected target with
	 * external loaders, the device is read at a loader address matching the file. If the
	 * difference check reports -1, nothing is added.
	 */
	public void addCompareDeviceFileTab(Tab newTab, String sFilePath,
			MainWindowController mController, ConfigController cController) throws InterruptedException {

		FXMLLoader editLoader = new FXMLLoader(getClass().getResource("/fxml/Edition.fxml"));
		VBox tabContent = null;
		try {
			tabContent = editLoader.load();
		} catch (IOException e) {
			System.out.println("Could not load Edition.fxml");
			e.printStackTrace();
		}
		EditionController editController = editLoader.getController(); // get the controller

		editController.setConfigController(cController);
		editController.setMainWindowController(mController);

		// Prepare grid, for file grid
		FileManager fileManager = new FileManager();
		FileType fileType = displayFileInfo(sFilePath, fileManager);
		if (fileType == null)
			return;
		if (fileType.fileType == ProgUtility.fType.FTYPE_TSV.ordinal()) {
			mainwindowcontroller.addLogMessage("TSV Files are not supported in the comparison operation");
			return;
		}

		String sFileTabTitle = getCompareGridTitle(mController, fileType, sFilePath, true);
		AtomicReference<Grid32> fileGrid = new AtomicReference<Grid32>(
				new Grid32(fileType, true, sFileTabTitle));
		fileGrid.get().setFilePath(sFilePath);
		fileGrid.get().setFileData((FileData) fileType);

		String sMemTabTitle = getCompareGridTitle(mController, fileType, sFilePath, false);
		AtomicReference<Grid32> memGrid = new AtomicReference<Grid32>(
				new Grid32(null, false, sMemTabTitle));
		memGrid.get().setFilePath("");
		memGrid.get().setFileData(null);

		// Walks the selected external loaders by index into startAddressList. BIN files never
		// trigger a read here because their address is not stored in the file. Only the first
		// loader whose address equals the file's first segment address is read, with a size of
		// 1024.
		if (!ExternalWindowController.startAddressList.isEmpty() && confController.isConnected) {
			// In the case of multiple external loaders
			for (int iIdx = 0; iIdx < ExternalWindowController.selectedExtLoaders.size(); iIdx++) {
				int iStartAddressFile = 0;
				String sExtLoaderAddress = ExternalWindowController.startAddressList.get(iIdx);

				// Check if the external located address must be read
				if (fileType.fileType != ProgUtility.fType.FTYPE_BIN.ordinal()) {
					iStartAddressFile = ((FileData) fileType).getSegments().get(0).getAddress();
					if (iStartAddressFile == Long.decode(sExtLoaderAddress)) {
						// Read device memory content at provided address
						memGrid.get().readDeviceMemory(Math.toIntExact(Long.decode(sExtLoaderAddress)),
								1024, cController, editController, mController);
						// Blocks the calling thread for one second before the differences are
						// computed.
						Thread.sleep(1000); // ensure complete grid filling
						break;
					}
				}
			}

		}

		// Uses the main controller's selected file and a width of 32, not sFilePath or the
		// selected data width.
		IProgrammer.differentDataValues[] diffDataValues = mController.computeDifferentDataValues(32,
				mController.getSelectedFile());

		// When the status is -1, the method returns after building the grids but before any tab is
		// added or wired.
		int iStatus = programmer.getDifferenceCheckStatus();
		if (iStatus == -1) {
			return;
		}

		// Sets new tab up
		// Set files grids and retrieves the comparison HBox
		fileGrid.get().setDifferentData(diffDataValues);
		memGrid.get().setDifferentData(diffDataValues);
		// The memory grid is passed first. The listeners and onChangeTabSelection assume this
		// [memory, file] order of the HBox children.
		HBox compMainBox = editController.setCompareGrid(memGrid.get(), fileGrid.get() , false);
		VBox.setVgrow(compMainBox, javafx.scene.layout.Priority.ALWAYS);
		tabContent.getChildren().add(compMainBox); // add the HBox which contains the grids to the main GUI
		newTab.setContent(tabContent);

		// Add & select the new tab
		tabs.getTabs().remove(addTab);
		tabs.getTabs().add(newTab);
		tabs.getTabs().add(addTab);
		tabs.getSelectionModel().select(newTab);

		InvalidationListener selectionListener = (change) -> {
			onChangeTabSelection(compMainBox, memGrid, fileGrid);
		};
		// On close event
		Tab t = newTab;
		newTab.setOnClosed(new EventHandler<javafx.event.Event>() {
			@Override
			public void handle(Event arg0) {

				t.setContent(null);
				tabs.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
				onCloseTabEvent(memGrid, fileGrid);
			}
		});

		// Bind scrollBars & selection models
		computeSelectionModel(memGrid.get(), fileGrid.get());
		tabs.getSelectionModel().selectedItemProperty().addListener(selectionListener);
		synchronizeGridView(memGrid.get(), fileGrid.get());
	}

	/**
	 * Detaches the current listeners from the old selected-cell lists, then points the fields at
	 * the given grids. It does not reattach anything; synchronizeGridView installs new listeners
	 * afterwards. A null grid leaves its field on the previous list.
	 */
	public void computeSelectionModel(Grid32 memGrid, Grid32 fileGrid) {
		if (selectedCellsMemGrid != null && memListner != null)
			selectedCellsMemGrid.removeListener(memListner);
		if (selectedCellsFileGrid != null && fileListner != null)
			selectedCellsFileGrid.removeListener(fileListner);

		if (memGrid != null)
			selectedCellsMemGrid = memGrid.getSelectionModel().getSelectedCells();
		if (fileGrid != null)
			selectedCellsFileGrid = fileGrid.getSelectionModel().getSelectedCells();
	}

	/**
	 * Frees the closed tab's grids, file grid first. Each has its differences and path cleared,
	 * its listener detached, and is then destroyed. If the tab that is now selected is another
	 * comparison, its grids are loaded into the same references, their selections are cleared, and
	 * selection and scroll sync are rebound to them.
	 */
	private void onCloseTabEvent(AtomicReference<Grid32> grid1, AtomicReference<Grid32> grid2) {

		// Free resources for grid2
		if (grid2.get() != null) {
			grid2.get().setDifferentData(null);
			grid2.get().setFilePath("");
			if (fileListner != null)
				selectedCellsFileGrid.removeListener(fileListner);
			grid2.get().destroyGrid(confController);
		}

		// Free resources for grid1
		if (grid1.get() != null) {
			grid1.get().setDifferentData(null);
			grid1.get().setFilePath("");
			if (memListner != null)
				selectedCellsMemGrid.removeListener(memListner);
			grid1.get().destroyGrid(confController);
		}

		// get the next Tab
		Tab nextTab = tabs.getTabs().get(tabs.getSelectionModel().getSelectedIndex());

		if (nextTab.getText().contains("Comparison") || nextTab.getText().contains("Comparing")) {
			// Expects the comparison HBox at child index 2 of the tab's VBox.
			HBox compHBox = (HBox) ((VBox) nextTab.getContent()).getChildren().get(2);
			// Check if there is still grids
			if (compHBox.getChildren().size() >= 2) {
				// Retrieve remaining memory grid
				Grid32 currentMemGrid = (Grid32) compHBox.getChildren().get(compHBox.getChildren().size() - 2);
				grid1.set(currentMemGrid);
			}
			if(compHBox.getChildren().size() >= 1) {
				Grid32 currentFileGrid = (Grid32) compHBox.getChildren().get(compHBox.getChildren().size() - 1);
				grid2.set(currentFileGrid);
			}

			grid1.get().getSelectionModel().clearSelection();
			grid2.get().getSelectionModel().clearSelection();

			// rebind scroll bars
			EditionWindow.getInstance().computeSelectionModel(grid1.get(), grid2.get());
			EditionWindow.getInstance().synchronizeGridView(grid1.get(), grid2.get());
		}
	}

	/**
	 * Each comparison tab registers this handler, so it runs for every tab change, but only the
	 * handler that owns the selected tab acts. A box with fewer than two children is ignored.
	 */
	private void onChangeTabSelection(HBox compareBox, AtomicReference<Grid32> grid1, AtomicReference<Grid32> grid2) {
		if (compareBox.getChildren().size() <= 1)
			return;

		Grid32 currentMemGrid = (Grid32) compareBox.getChildren().get(0);
		Grid32 currentFileGrid = (Grid32) compareBox.getChildren().get(1);
		int iCurrentTabIdx = tabs.getSelectionModel().getSelectedIndex();

		int iCurrentIdx = 0;

		// Check if the current compareTab is selected
		for (int iIdx = 0; iIdx < tabs.getTabs().size(); iIdx++) {
			VBox vbox = (VBox) tabs.getTabs().get(iIdx).getContent();
			if (vbox != null && vbox.getChildren().contains(compareBox)) {
				iCurrentIdx = iIdx;
				break;
			}
		}

		String sFileName = Paths.get(currentFileGrid.getFilePath()).getFileName().toString();
		String sTabTitle = tabs.getSelectionModel().getSelectedItem().getText();
		// Rebind the grids of the selected comparison tab
		if (sTabTitle.contains(sFileName) && iCurrentTabIdx == iCurrentIdx) {
			grid2.set(currentFileGrid);
			grid1.set(currentMemGrid);

			grid1.get().getSelectionModel().clearSelection();
			grid2.get().getSelectionModel().clearSelection();

			// rebind scroll bars and selection models
			EditionWindow.getInstance().computeSelectionModel(grid1.get(), grid2.get());
			EditionWindow.getInstance().synchronizeGridView(grid1.get(), grid2.get());
		}
	}

	/**
	 * Installs two-way cell selection mirroring and scroll sync between the given pair, replacing
	 * whatever pair was synchronized before. A null grid leaves everything as it was.
	 */
	public void synchronizeGridView(Grid32 memGrid, Grid32 fileGrid) {

		if (memGrid == null || fileGrid == null)
			return;

		// Replace current listners
		if (!fileGrid.mainCol.getColumns().isEmpty()) {
			if (memListner != null && selectedCellsMemGrid != null)
				selectedCellsMemGrid.removeListener(memListner);
			memListner = (change) -> {
				// The other grid's listener is detached while its cells are selected and
				// reattached afterwards, so the selection does not bounce back into this grid.
				for (TablePosition pos : selectedCellsMemGrid) {
					if (fileListner != null)
						selectedCellsFileGrid.removeListener(fileListner);

					@SuppressWarnings("unchecked")
					TableColumn<GridModel32, ?> selectedCol;
					// With equal column counts the index is copied as it is. Otherwise the memory
					// grid is taken to have one extra leading column: memory column 3 selects file
					// column 2, and below file column 2 selects memory column 3.
					if (fileGrid.mainCol.getColumns().size() == memGrid.mainCol.getColumns().size())
						selectedCol = (TableColumn<GridModel32, ?>) fileGrid.mainCol.getColumns()
								.get(pos.getColumn());
					else
						selectedCol = (TableColumn<GridModel32, ?>) fileGrid.mainCol.getColumns()
								.get(pos.getColumn() -1);
					if (selectedCol != null)
						fileGrid.getSelectionModel().select(pos.getRow(), selectedCol);

					if (fileListner != null)
						selectedCellsFileGrid.addListener(fileListner);
				}
			};
			if (memListner != null && selectedCellsMemGrid != null)
				selectedCellsMemGrid.addListener(memListner);
		}

		if (!memGrid.mainCol.getColumns().isEmpty()) {
			if (fileListner != null && selectedCellsFileGrid != null)
				selectedCellsFileGrid.removeListener(fileListner);
			fileListner = (change) -> {
				for (TablePosition pos : selectedCellsFileGrid) {
					if (memListner != null)
						selectedCellsMemGrid.removeListener(memListner);

					@SuppressWarnings("unchecked")
					TableColumn<GridModel32, ?> selectedCol;
					if (fileGrid.mainCol.getColumns().size() == memGrid.mainCol.getColumns().size())
						selectedCol = (TableColumn<GridModel32, ?>) memGrid.mainCol.getColumns()
								.get(pos.getColumn());
					else
						selectedCol = (TableColumn<GridModel32, ?>) memGrid.mainCol.getColumns()
								.get(pos.getColumn() + 1);
					if (selectedCol != null)
						memGrid.getSelectionModel().select(pos.getRow(), selectedCol);

					if (memListner != null)
						selectedCellsMemGrid.addListener(memListner);
				}
			};
			if (fileListner != null && selectedCellsFileGrid != null)
				selectedCellsFileGrid.addListener(fileListner);
		}


		// Removes the filter from the previously synchronized pair first, so scrolling an older
		// comparison no longer binds bars.
		if (syncFilter != null) {
			syncMemGrid.removeEventFilter(ScrollEvent.ANY, syncFilter);
			syncFileGrid.removeEventFilter(ScrollEvent.ANY, syncFilter);
			syncMemGrid.removeEventFilter(MouseEvent.MOUSE_CLICKED, syncFilter);
			syncFileGrid.removeEventFilter(MouseEvent.MOUSE_CLICKED, syncFilter);
		}
		syncMemGrid = memGrid;
		syncFileGrid = fileGrid;
		// Each scroll or mouse click on either grid runs synchronizeScrollBar, so the binding is
		// made the first time the grids are used, when their scroll bars exist.
		syncFilter = (event) -> {
			synchronizeScrollBar(memGrid, fileGrid);
		};
		memGrid.addEventFilter(ScrollEvent.ANY, syncFilter);
		fileGrid.addEventFilter(ScrollEvent.ANY, syncFilter);
		memGrid.addEventFilter(MouseEvent.MOUSE_CLICKED, syncFilter);
		fileGrid.addEventFilter(MouseEvent.MOUSE_CLICKED, syncFilter);
	}

	private void synchronizeScrollBar(Grid32 memGrid, Grid32 fileGrid) {
		// When the first grid carries file data, as in a two-file comparison, bars are bound only
		// if both files' first segments share the same address and size. A device grid with no
		// file data always binds.
		if (memGrid.getFileData() != null) {
			if(memGrid.getFileData().getSegments().get(0).getAddress() != fileGrid.getFileData().getSegments().get(0).getAddress()
					|| memGrid.getFileData().getSegments().get(0).getSize() != fileGrid.getFileData().getSegments().get(0).getSize())
				return;
		}

		// Takes the first node matching .scroll-bar in each grid. Nothing is bound if either grid
		// has none yet.
		ScrollBar fileBar = (ScrollBar)fileGrid.lookup(".scroll-bar");
		ScrollBar memBar = (ScrollBar)memGrid.lookup(".scroll-bar");
		if (fileBar != null && memBar != null) {
			fileBar.valueProperty().bindBidirectional(memBar.valueProperty());
			memBar.valueProperty().bindBidirectional(fileBar.valueProperty());
		}
	}

	/**
	 * A device tab has a grid with no file data. prepareTab, given a null path, builds the memory
	 * Read menu, and closing the tab destroys the grid.
	 */
	public void addDeviceTab(Tab tab) {
		Grid32 grid = new Grid32(null, false, null);
		prepareTab(tab, grid, null, null);
		Tab t = tab;
		tab.setOnClosed(new EventHandler<javafx.event.Event>() {
			@Override
			public void handle(Event arg0) {

				t.setContent(null);
				grid.destroyGrid(confController);
			}
		});
		prepareContextMenu(tab, null, null, grid);
		grid.setGridType(0 /* GRIDTYPE_MEMORY */);
	}

	public FileType displayFileInfo(String filePath, FileManager fileManager) {
		// The path is passed to FileManager as a JNA wide string. A null result means the file
		// could not be opened, and callers stop there.
		FileType fileType = fileManager.openFile(new WString(filePath));
		if (fileType == null)
			return null;
		if (fileManager.isTsv()) {
			FileTsvData tsvData = (FileTsvData) fileType;
			mainwindowcontroller.addLogMessage("Read TSV File: " + filePath); // log
			mainwindowcontroller.addLogMessage("Number of partitions: " + tsvData.partitions.size()); // log
		} else {
			FileData fileData = (FileData) fileType;
			mainwindowcontroller.addLogMessage("Read File: " + filePath); // log
			mainwindowcontroller.addLogMessage("Number of segments: " + fileData.getSegments().size()); // log
			opnedFileSize = 0;
			// Each segment is logged in hex. A segment at 0x08000000 of size 0x4000 logs
			// "segment[0]: address= 0x8000000, size= 0x4000", because %X drops leading zeros.
			for (int i = 0; i < fileData.getSegments().size(); i++) {
				opnedFileSize += fileData.getSegments().get(i).getSize();
				mainwindowcontroller.addLogMessage(
						"segment[" + i + "]: " + "address= "
								+ new String("0x").concat(String.format("%X", fileData.getSegments().get(i).getAddress()))
								+ ", size= "
								+ new String("0x").concat(String.format("%X", fileData.getSegments().get(i).getSize())));
			}
		}
		return fileType;
	}

	/**
	 * Opens the file and builds a file tab around a grid of its data. If the file cannot be
	 * opened, no tab is added. The FileManager belongs to this tab, and its data is freed when the
	 * tab closes.
	 */
	public void addFileTab(Tab tab, String filePath) {
		FileManager fileManager = new FileManager();
		FileType fileType = displayFileInfo(filePath, fileManager);
		if (fileType == null) {
			tab = null;
			return;
		}
		final Tab t = tab;
		final Grid32 grid = new Grid32(fileType, false, null);
		prepareTab(tab, grid, filePath, fileManager);
		tab.setOnClosed(new EventHandler<javafx.event.Event>() {
			@Override
			public void handle(Event arg0) {

				t.setContent(null);
				grid.destroyGrid(confController);
				fileManager.freeFileData();
			}
		});

		prepareContextMenu(tab, filePath, fileManager, grid);
		grid.setGridType(0 /*GRIDTYPE_MEMORY*/);
	}

	/**
	 * Loads a fresh Edition.fxml for the tab, gives the controller the grid and fills its Read
	 * menu: memory actions for device tabs, or a Download button with read, save, verify and
	 * address items for file tabs. It then inserts and selects the tab and either keeps the
	 * controller as editControl or reads straight away.
	 */
	private void prepareTab(Tab tab, Grid32 grid, String filePath, FileManager fileManager) {
		VBox tabContent = null;
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Edition.fxml"));
		try {
			tabContent = loader.load(); // load the Edition.fxml
		} catch (IOException e) {
			System.out.println("Could not load Edition.fxml");
			e.printStackTrace();
		}

		EditionController controller = loader.getController(); // get the controller
		controller.setGrid(grid); // set the grid

		// reset the find functionality in case of a file is opened
		Grid32.patternFind = "";
		Grid32.isGridFind = false;

		tab.setContent(tabContent); // set edition window as the new tab

		// CompTwoFiles items
		MenuItem CompMemToFileItem = new MenuItem("_Compare memory with file");
		CompMemToFileItem.setOnAction(e -> {
			try {
				compareMemoryToFile();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		});

		MenuItem CompTwoFilesItem = new MenuItem("_Compare two files");
		CompTwoFilesItem.setOnAction(e -> {
			compareTwoFiles();
		});

		// Read MenuButton placement is different for a memory tab and a file tab
		if (filePath == null) {
			// tab is a memory tab
			MenuItem saveItem = new MenuItem("_Save As ....");
			saveItem.setOnAction(e -> {
				saveMemToFile();
			});
			controller.getRead().getItems().add(saveItem);

			MenuItem readAllItem = new MenuItem("_Read all");
			readAllItem.setOnAction(e -> {
				readAll();
			});
			controller.getRead().getItems().add(readAllItem);

			MenuItem fillMemItem = new MenuItem("_Fill memory");
			fillMemItem.setOnAction(e -> {
				fillMemory();
			});
			controller.getRead().getItems().add(fillMemItem);

			MenuItem blankCheckItem = new MenuItem("_Blank check");
			blankCheckItem.setOnAction(e -> {
				blankCheck();
			});
			controller.getRead().getItems().add(blankCheckItem);

			controller.getRead().getItems().add(CompMemToFileItem);
			controller.getRead().getItems().add(CompTwoFilesItem);
		} else {
			// tab is a file tab
			MenuItem readItem = new MenuItem("_Read");
			MenuItem saveItem = new MenuItem("_Save As ...");
			MenuItem verifyItem = new MenuItem("_Verify");
			CustomMenuItem addressSelection = new CustomMenuItem();
			Label addrLabel = new Label("Address");
			TextField addr = new TextField("0x08000000");
			// TSV tabs hide the address field and add a row with the binaries path field and a
			// Browse button. The button calls editControl, the main tab's controller, not this
			// tab's controller.
			if (fileManager.isTsv()) {
				addr.setVisible(false);
				HBox binHbox = new HBox();
				binHbox.setAlignment(Pos.CENTER_LEFT);
				binHbox.setSpacing(25.0);
				conf = new Label();
				conf.setContentDisplay(ContentDisplay.CENTER);
				conf.setMaxWidth(Double.MAX_VALUE);
				conf.setMinWidth(79.0);
				conf.setPrefHeight(24.0);
				conf.setText("Binaries path"); // Tab title
				conf.setTextAlignment(TextAlignment.CENTER);
				conf.setId("binDirPath");

				TFselectFile = new TextField();
				TFselectFile.setMinWidth(150.0);
				TFselectFile.setPrefHeight(25.0);
				TFselectFile.setEditable(true);
				// The field starts with the last binaries folder, or is empty with a red border.
				// The listener clears the border as soon as the text is non-empty.
				if (mainwindowcontroller.lastBinOpenFileDir != null) {
					TFselectFile.setText(mainwindowcontroller.lastBinOpenFileDir.toString());
				}else {
					TFselectFile.setStyle("-fx-border-color: red;");
				}

				TFselectFile.textProperty().addListener((observable, oldValue, newValue) -> {
					if(!"".equals(TFselectFile.getText())) {
						TFselectFile.setStyle("-fx-border-color: none;");
					}
				});

				hboxBrowseFile = new HBox();
				hboxBrowseFile.setAlignment(Pos.CENTER_RIGHT);
				hboxBrowseFile.setSpacing(5.0);
				browseFile = new Button();
				browseFile.setText("Browse");
				browseFile.setTextAlignment(TextAlignment.RIGHT);
				browseFile.setMinWidth(100.0);
				browseFile.setId("tsvBrowse");
				browseFile.setOnAction((e) -> {
					editControl.browseFilePATH();
				});

				hboxBrowseFile.getChildren().add(browseFile);

				binHbox.getChildren().addAll(conf, TFselectFile, hboxBrowseFile);
				binHbox.setPadding(new Insets(0.0, 20.0, 5.0, 0.0));
				HBox.setHgrow(TFselectFile, Priority.ALWAYS);
				tabContent.getChildren().add(binHbox);

			} else {
				// For a non-zero file type, the address is fixed to the file's own start address
				// and the field is disabled. The shared EditionController.size is set from the
				// file's width.
				if (fileManager.getData().fileType != 0)
				{
					EditionController.size = fileManager.getHexLikeWidth();
					addr.setDisable(true);
					addr.setText("0x"+Integer.toHexString(fileManager.getHexLikeStartAddress()));
				}
			}
			addr.setMaxWidth(100);
			// EventHandler to read/write when the ENTER key is pressed on the textField
			addr.setOnAction(e -> {
				downloadFile(filePath, addr, fileManager, grid.data);
			});

			addrLabel.setMinHeight(25);
			addrLabel.setAlignment(Pos.CENTER);
			HBox hbox = new HBox(addrLabel, addr);
			hbox.setSpacing(5.0);
			addressSelection.setContent(hbox); // Custom MenuItem which has TextField

			saveItem.setOnAction(e -> {
				saveFileToFile(fileManager);
			});
			readItem.setOnAction(e -> {
				controller.readFromFile(confController, mainwindowcontroller, grid);
			});
			verifyItem.setOnAction(e -> {
				verify(fileManager, addr);
			});
			controller.getRead().getItems().addAll(readItem, saveItem, verifyItem, addressSelection,
					CompMemToFileItem, CompTwoFilesItem);

			// The Read control's main action becomes a download of this file, and it is relabelled
			// "Download".
			controller.getRead().setOnAction((EventHandler<ActionEvent>) e -> {
				downloadFile(filePath, addr, fileManager, grid.data);
			});
			controller.getRead().setText("Download");

			// For TSV files only Download remains usable, and the controller disables its own
			// TSV-irrelevant parts.
			if (fileManager.isTsv()) {
				saveItem.setDisable(true);
				readItem.setDisable(true);
				verifyItem.setDisable(true);
				addressSelection.setDisable(true);
				controller.disableForTsv();
			}

		}

		tabs.getTabs().remove(addTab);
		tabs.getTabs().add(tab);
		tabs.getTabs().add(addTab);
		tabs.getSelectionModel().select(tab);

		// The main tab, or any tab prepared before both controllers are set, becomes editControl.
		// Other tabs get the controllers directly and read at once, which for a device tab opened
		// from "+" means an immediate device read.
		if (tab == mainMemoryTab || confController == null || mainwindowcontroller == null) {
			editControl = controller; // to enable read and compare after controller updates
		} else {
			controller.setMainWindowController(mainwindowcontroller);
			controller.setConfigController(confController);
			controller.fireRead(grid, false); // read file
		}

	}

	/**
	 * Builds the right-click menu and Ctrl shortcuts for a tab. File tabs also get Verify,
	 * Download and their own address field. A selection listener routes scene key presses to the
	 * selected tab's handler, and it is removed when this tab fires CLOSED_EVENT.
	 */
	private void prepareContextMenu(Tab tab, String file, FileManager fileManager, Grid32 grid) {
		// On MPU targets a device tab is renamed "Partitions".
		if (programmer.isMPU && grid.isDevice()) {
			tab.setText("Partitions");
		}

		MenuItem closeTab = new MenuItem("_Close tab");
		MenuItem closeAllBut = new MenuItem("_Close other tabs ");
		MenuItem saveToFile = new MenuItem("_Save As ...                            Ctrl+S");
		MenuItem openFile = new MenuItem("_Open file                             Ctrl+O");
		MenuItem closeFile = new MenuItem("_Close tab                             Ctrl+C");
		MenuItem openOptionBytesWindow = new MenuItem("_Option bytes                       Ctrl+B");
		MenuItem openFillMemoryWindow = new MenuItem("_Fill memory                         Ctrl+P");
		MenuItem blankCheckItem = new MenuItem("_Blank check                         Ctrl+L");
		MenuItem compMemToFileItem = new MenuItem("_Compare memory with file Ctrl+T");
		MenuItem compTwoFilesItem = new MenuItem("_Compare two files               Ctrl+F");

		SeparatorMenuItem sepMenu = new SeparatorMenuItem();

		ContextMenu context = new ContextMenu();
		if (tab == mainMemoryTab) {
			closeTab.setDisable(true);
		} else {
			closeTab.setOnAction(e -> {
				Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
				tabs.getTabs().remove(tab);
			});
		}

		// Other tabs are collected and removed after the loop, because removing them while
		// iterating tabs.getTabs() would change the list under the loop. CLOSED_EVENT is fired on
		// each one first so its cleanup runs.
		closeAllBut.setOnAction(e -> {
			List<Tab> tabList = new ArrayList<Tab>();
			for (Tab aTab : tabs.getTabs()) {
				if (aTab == tab || aTab == mainMemoryTab || aTab == addTab) {
					continue;
				}
				Event.fireEvent(aTab, new Event(Tab.CLOSED_EVENT));
				tabList.add(aTab);
			}
			tabs.getTabs().removeAll(tabList);
		});

		if (file != null) {

			// This address field is separate from the one in the Read menu. Both start with the
			// same value, but an edit in one is not seen by the other, and the context Verify and
			// Download use this one.
			CustomMenuItem addressSelection = new CustomMenuItem();
			Label addrLabel = new Label("Address");
			TextField addr = new TextField("0x08000000");
			if(fileManager.isTsv()) {
				addr.setVisible(false);
			}else {
				if (fileManager.getData().fileType != 0)
				{
					EditionController.size = fileManager.getHexLikeWidth();
					addr.setDisable(true);
					addr.setText("0x"+Integer.toHexString(fileManager.getHexLikeStartAddress()));
				}
			}
			addr.setMaxWidth(100);
			addr.setOnAction(e -> {
				downloadFile(file, addr, fileManager, grid.data);
			});

			addrLabel.setMinHeight(25);
			addrLabel.setAlignment(Pos.CENTER);
			HBox hbox = new HBox(addrLabel, addr);
			hbox.setSpacing(5.0);
			addressSelection.setContent(hbox); // Custom MenuItem which has TextField

			MenuItem verify = new MenuItem("_Verify\t\t                    Ctrl+V");
			MenuItem download = new MenuItem("_Download\t                    Ctrl+D");

			verify.setOnAction(e -> {
				verify(fileManager, addr);
			});

			download.setOnAction(e -> {
				downloadFile(file, addr, fileManager, grid.data);
			});

			saveToFile.setOnAction(e -> {
				saveFileToFile(fileManager);
			});

			openFile.setOnAction(e -> {
				OpenFileForShortcut();
			});

			closeFile.setOnAction(e -> {
				CloseTabForShortcut(tab);
			});

			openOptionBytesWindow.setOnAction(e -> {
				openOptionBytesWindowShorcut();
			});

			openFillMemoryWindow.setOnAction(e -> {
				openFillMemoryWindowShortcut();
			});

			blankCheckItem.setOnAction(e -> {
				checkBlank();
			});

			compMemToFileItem.setOnAction(e -> {
				try {
					compareMemoryToFile();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			});

			compTwoFilesItem.setOnAction(e -> {
				compareTwoFiles();
			});

			context.getItems().addAll(saveToFile, verify, download, openFile, closeFile, addressSelection, sepMenu,
					closeTab, closeAllBut, openOptionBytesWindow, openFillMemoryWindow, blankCheckItem,
					compMemToFileItem, compTwoFilesItem);

			// The handler is set on the tab's content, and only the first matching combination
			// acts. The keyFocusListener below binds the scene's key handler to it whenever this
			// tab becomes selected.
			tab.getContent().setOnKeyPressed((KeyEvent event) -> {
				if (ctrlS.match(event)) {
					saveToFile.fire();
				} else if (ctrlD.match(event)) {
					download.fire();
				} else if (ctrlV.match(event)) {
					verify.fire();
				} else if (ctrlO.match(event)) {
					OpenFileForShortcut();
				} else if (ctrlC.match(event)) {
					CloseTabForShortcut(tab);
				} else if (ctrlB.match(event)) {
					openOptionBytesWindowShorcut();
				} else if (ctrlP.match(event)) {
					openFillMemoryWindowShortcut();
				} else if (ctrlL.match(event)) {
					checkBlank();
				}else if (ctrlT.match(event)) {
					try {
						compareMemoryToFile();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (ctrlF.match(event)) {
					compareTwoFiles();
				}
			});

		} else {
			saveToFile.setOnAction(e -> {
				saveMemToFile();
			});

			openFile.setOnAction(e -> {
				OpenFileForShortcut();
			});

			closeFile.setOnAction(e -> {
				CloseTabForShortcut(tab);
			});

			openOptionBytesWindow.setOnAction(e -> {
				openOptionBytesWindowShorcut();
			});

			openFillMemoryWindow.setOnAction(e -> {
				openFillMemoryWindowShortcut();
			});

			blankCheckItem.setOnAction(e -> {
				checkBlank();
			});

			compMemToFileItem.setOnAction(e -> {
				try {
					compareMemoryToFile();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			});

			compTwoFilesItem.setOnAction(e -> {
				compareTwoFiles();
			});

			context.getItems().addAll(saveToFile, openFile, closeFile, sepMenu, closeTab, closeAllBut,
					openOptionBytesWindow, openFillMemoryWindow, blankCheckItem, compMemToFileItem, compTwoFilesItem);

			tab.getContent().setOnKeyPressed((KeyEvent event) -> {
				if (ctrlS.match(event)) {
					saveToFile.fire();
				} else if (ctrlO.match(event)) {
					OpenFileForShortcut();
				} else if (ctrlC.match(event)) {
					CloseTabForShortcut(tab);
				} else if (ctrlB.match(event)) {
					openOptionBytesWindowShorcut();
				} else if (ctrlP.match(event)) {
					openFillMemoryWindowShortcut();
				} else if (ctrlL.match(event)) {
					checkBlank();
				}else if (ctrlT.match(event)) {
					try {
						compareMemoryToFile();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (ctrlF.match(event)) {
					compareTwoFiles();
				}
			});
		}
		tab.setContextMenu(context);

		// To handle the KeyListener focus
		ChangeListener<Tab> keyFocusListener = (obs, oldTab, newTab) -> {
					if (getScene() != null) {
						getScene().onKeyPressedProperty().unbind();
						getScene().onKeyPressedProperty().bind(newTab.getContent().onKeyPressedProperty());
					}
				};
		tabs.getSelectionModel().selectedItemProperty().addListener(keyFocusListener);
		// Without this removal, a closed tab's listener would keep running on every selection
		// change.
		tab.addEventHandler(Tab.CLOSED_EVENT, e -> {
			tabs.getSelectionModel().selectedItemProperty().removeListener(keyFocusListener);
		});
	}

	/**
	 * The delegators below do nothing while editControl is null, so they are safe to call before
	 * the main tab's controller exists.
	 */
	public void compareDataOn(boolean value) {
		if (editControl != null) {
			editControl.fireCompareOn(value);
		}
	}

	public void compareData() {
		if (editControl != null) {
			editControl.fireCompare();
		}
	}

	public void readMainMemory() {
		if (editControl != null) {
			editControl.fireRead(editControl.getGrid(), false);
		}
	}

	public void changeWidth(int position) { // action to take when the width is changed
		if (editControl != null) {
			editControl.dataWidth.getSelectionModel().select(position);
		}
	}

	public void disableReadButtonItemsForMPU() {
		if (editControl != null) {
			editControl.getRead().getItems().get(0).setDisable(true); // disable read button
		}
	}

	public void clearMainMemory() {
		editControl.clearTab();
		// The find state is the same static Grid32 state that prepareTab resets.
		editControl.getGrid().isGridFind = false;
		editControl.getGrid().patternFind = "";
	}

	public void clearComparisonTab() {
		// Removes at most one tab, the first whose title contains "Comparison". It removes the tab
		// directly without firing CLOSED_EVENT.
		for (int iIdx = 0; iIdx < tabs.getTabs().size(); iIdx++) {
			String sTabName = tabs.getTabs().get(iIdx).getText();
			if (sTabName != null && sTabName.contains("Comparison")) {
				tabs.getTabs().remove(tabs.getTabs().get(iIdx));
				break;
			}
		}
	}

	/**
	 * Also pushes the controller into editControl if it already exists. Tabs prepared later
	 * receive it in prepareTab.
	 */
	public void setConfigController(ConfigController controller) {
		this.confController = controller;
		if (editControl != null) {
			editControl.setConfigController(confController);
		}
	}

	public void setMainController(MainWindowController controller) {
		this.mainwindowcontroller = controller;
		if (editControl != null) {
			editControl.setMainWindowController(mainwindowcontroller);
		}
	}

	public void disableRead(boolean isDisabled) {
		editControl.disableRead(isDisabled);
	}

	/**
	 * Disables both the connection controls and the Read control of the main tab's controller.
	 */
	public void disableForEdition(boolean dis) {
		editControl.disableConnectionForEdition(dis);
		this.disableRead(dis);
	}

	/**
	 * Disables or enables both ways of opening new tabs.
	 */
	public void disableTabs(boolean disabled) {
		if (plus != null) {
			plus.setDisable(disabled);
		}
		if (openFileButton != null) {
			openFileButton.setDisable(disabled);
		}
	}

	/**
	 * TSV files cannot be saved. For a .hex target, a start address is asked for, for example
	 * "0x08000000", which decodes to 134217728. The open file's segment address and size are
	 * overwritten with that address and editControl.size before saving. Cancelling the dialog or
	 * entering an invalid address saves nothing. Other extensions are saved as they are.
	 */
	private void saveFileToFile(FileManager fileManager) {
		if (fileManager.isTsv()) {
			Alert message = new Alert(Alert.AlertType.ERROR, "TSV files saving not supported");
			message.setHeaderText(null);
			message.initOwner(plus.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}

		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.hex",
				"*.srec");
		fileChooser.getExtensionFilters().add(extFilter);

		if (mainwindowcontroller.lastOpenFileDir != null && mainwindowcontroller.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
		}

		File selectedFile = fileChooser.showSaveDialog(tabs.getScene().getWindow());
		if (selectedFile != null) {
			if (selectedFile.getName().endsWith(".hex")) {
				// ask for the start address of the hex file
				Label HEXaddrLabel = new Label("");
				TextField HEXaddr = new TextField("0x08000000");
				HEXaddr.setMaxWidth(100);
				HEXaddrLabel.setMinHeight(25);
				HEXaddrLabel.setAlignment(Pos.CENTER);
				HBox hbox = new HBox(HEXaddrLabel, HEXaddr);
				hbox.setSpacing(10.0);

				Alert message = new Alert(Alert.AlertType.CONFIRMATION, "");
				message.setHeaderText("Please specify the start address:");
				message.setGraphic(hbox);
				message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				if (message.showAndWait().get() == ButtonType.OK) {
					String text = HEXaddr.getText();
					try {
						editControl.address = Long.decode(text);
					} catch (NumberFormatException e) {
						Alert error = new Alert(Alert.AlertType.ERROR, "Invalid address");
						error.setHeaderText(null);
						error.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						error.showAndWait();
						return;
					}
					fileManager.getData().segments.address = (int)editControl.address;
					fileManager.getData().segments.size = editControl.size;
					programmer.saveFileToFile(fileManager.getData(), new WString(selectedFile.getAbsolutePath()));
				} else {
					return;
				}
			} else {
				programmer.saveFileToFile(fileManager.getData(), new WString(selectedFile.getAbsolutePath()));
			}
		}
	}

	/**
	 * Saves the device memory content that was last read into a file
	 */
	private void saveMemToFile() {
		// Saves editControl's address and size range, taken from the main tab's controller
		// whichever tab is used. It requires that some grid has read data into
		// Grid32.lastDataRead.
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Firmware files", "*.bin", "*.hex",
				"*.srec");
		fileChooser.getExtensionFilters().add(extFilter);

		if (mainwindowcontroller.lastOpenFileDir != null && mainwindowcontroller.lastOpenFileDir.exists()) {
			fileChooser.setInitialDirectory(mainwindowcontroller.lastOpenFileDir);
		}

		File selectedFile = fileChooser.showSaveDialog(tabs.getScene().getWindow());
		if (selectedFile != null) {
			if (Grid32.lastDataRead == null) {
				Alert message = new Alert(Alert.AlertType.ERROR, "Nothing to save");
				message.setHeaderText(null);
				message.initOwner(plus.getScene().getWindow());
				message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				message.showAndWait();
				return;
			}
			programmer.saveMemoryToFile((int)editControl.address, editControl.size, new WString(selectedFile.getAbsolutePath()));
		}
	}

	public void readAll() {
		// Only runs when isDfuIap() returns 0. Otherwise an error dialog is shown.
		if (programmer.isDfuIap() == 0) {
			int Interface = confController.stlinkPort.getSelectionModel().getSelectedIndex();
			// For the listed device IDs on ST-LINK interface index 0 or 1, bit 31 of the value
			// read at flashOPTR picks the start address. 0x80000000 & data is 0 when the bit is
			// clear, giving "0" and 0x08000000. When the bit is set, the negative int widens to a
			// 64-bit binary string starting with '1', giving 0x0C000000.
			if ((confController.isStlinkTarget() && (Interface == 0 || Interface == 1))
					&& (confController.deviceStructure.deviceId == 0x481 || confController.deviceStructure.deviceId == 0x482
							|| confController.deviceStructure.deviceId == 0x472 || confController.deviceStructure.deviceId == 0x455
							|| confController.deviceStructure.deviceId == 0x476 || confController.deviceStructure.deviceId == 0x492)) {
				int flashOPTR = 0x40022040;
				PointerByReference dataFlashOPTR = new PointerByReference();
				programmer.ReadMemory(flashOPTR, dataFlashOPTR, 4);
				int data = dataFlashOPTR.getValue().getInt(0);
				String dataBin = Long.toBinaryString(0x80000000 & data);
				char TZEN = dataBin.charAt(0);
				if (TZEN == '0') {
					editControl.address = 0x08000000;
					editControl.setStartAddress(0x08000000L);
				} else if (TZEN == '1') {
					editControl.address = 0x0C000000;
					editControl.setStartAddress(0x0C000000L);
				}
			} else if ((confController.isStlinkTarget() && (Interface == 0 || Interface == 1))
				&& (confController.deviceStructure.deviceId == 0x484 || confController.deviceStructure.deviceId == 0x478)) {
				int flashWRP1AR = 0x40022070;
				PointerByReference dataFlashWRP1AR = new PointerByReference();
				programmer.ReadMemory(flashWRP1AR, dataFlashWRP1AR, 4);
				int data = dataFlashWRP1AR.getValue().getInt(0);
				// The top byte is masked and widened with sign extension, so a top byte of 0xC3
				// gives "ffffffffc3000000" and selects 0x08000000, and 0xB4 selects 0x0C000000.
				// Any other value leaves the address unchanged.
				String TZEN = Long.toHexString(data & 0xFF000000);
				if (TZEN.equals("ffffffffc3000000")) {
					editControl.address = 0x08000000;
					editControl.setStartAddress(0x08000000L);
				} else if (TZEN.equals("ffffffffb4000000")) {
					editControl.address = 0x0C000000;
					editControl.setStartAddress(0x0C000000L);
				}
			} else {
				editControl.address = 0x08000000;
				editControl.setStartAddress(0x08000000L);
			}
			// Most devices read flashSize KB: a flashSize of 512 gives 524288, shown as "0x80000".
			// The three listed IDs instead take the low byte of a register read times 4096, so
			// 0x20 gives 131072 ("0x20000").
			if (confController.deviceStructure.deviceId != 0x495 && confController.deviceStructure.deviceId != 0x496
					&& confController.deviceStructure.deviceId != 0x494) {
				editControl.size = confController.deviceStructure.flashSize * 1024;
				editControl.sizeField
						.setText(new String("0x").concat(Integer.toHexString(editControl.size)));
			} else {
				int FLASH_SFR = 0;
				// The register address depends on the interface. It stays 0 for an ST-LINK target
				// on an interface index outside 0 to 4.
				if (confController.isStlinkTarget() && (Interface == 0 || Interface == 1))
					FLASH_SFR = 0x58004080;
				else if (!confController.isStlinkTarget() || Interface == 2 || Interface == 3 || Interface == 4)
					FLASH_SFR = 0x1FFF8070;
				PointerByReference dataFLASH_SFR = new PointerByReference();
				programmer.ReadMemory(FLASH_SFR, dataFLASH_SFR, 4);
				int dataWB = dataFLASH_SFR.getValue().getInt(0);
				int valueSFSA = dataWB & 0xFF;
				editControl.size = valueSFSA * 4096;
				editControl.sizeField
						.setText(new String("0x").concat(Integer.toHexString(editControl.size)));
			}

			// Long.toHexString drops leading zeros, so 0x08000000 selects "0x8000000" in the
			// address list.
			String newItem = new String("0x").concat(Long.toHexString(editControl.address));
			editControl.addressField.getSelectionModel().select(newItem);
			Grid32 grid = editControl.getGrid();
			grid.readDeviceMemory((int)editControl.address, editControl.size, confController, editControl,
					mainwindowcontroller);
		} else {
			// Display an error message as this feature is not supported via USB-DFU-IAP mode
			Alert message = new Alert(Alert.AlertType.ERROR, "This feature is not supported via USB-DFU-IAP mode!");
			message.setHeaderText(null);
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
		}
	}

	private void fillMemory() {
		mainwindowcontroller.openFillMemoryWindow();
	}

	public void blankCheck() {
		mainwindowcontroller.checkBlank();
	}

	/**
	 * TSV files cannot be verified. An empty address field reuses the last parsed address. The
	 * check runs on a "Verification" thread, and progress is set to 1 on success or 2 on failure
	 * on the FX thread.
	 */
	private void verify(FileManager fileManager, TextField addressFiled) {
		if (fileManager.isTsv()) {
			Alert message = new Alert(Alert.AlertType.ERROR, "TSV files verification is not available");
			message.setHeaderText(null);
			message.initOwner(plus.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return;
		}

		if (!addressFiled.getText().isEmpty()) {
			try {
				// For example, "0x08000000" decodes to 134217728. A non-numeric entry shows an
				// error and stops before the thread starts.
				address = Long.decode(addressFiled.getText());
			} catch (NumberFormatException e) {
				Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address");
				message.setHeaderText(null);
				message.initOwner(addressFiled.getScene().getWindow());
				message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				message.showAndWait();
				return;
			}
		}

		Thread verif = new Thread() {
			public void run() {
				boolean status = programmer.verify(fileManager.getData(), (int)address);
				if (status) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainwindowcontroller.setProgress(1);
						}
					});
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainwindowcontroller.setProgress(2);
						}
					});

				}
			}
		};
		verif.setName("Verification");
		verif.start();
	}

	/**
	 * Locks or unlocks connection, mass erase and tab opening around a download. The option-bytes
	 * buttons are touched only for non-MPU targets with non-TSV files.
	 */
	void setDisableFunctionalComponents(boolean val, FileManager fileManager) {
		confController.disableConnection(val);
		mainwindowcontroller.massErase.setDisable(val);
		disableTabs(val);
		if (!programmer.isMPU && !fileManager.isTsv()) {
			mainwindowcontroller.optionBytes.apply.setDisable(val);
			mainwindowcontroller.optionBytes.reset.setDisable(val);
		}
	}

	/**
	 * this function is to check if all partitions are selected or not
	 * @param data
	 * The partition table data (List of partitions)
	 * @return allPartitionsSelected
	 * The result is true if all partitions are selected else, the result is false
	 */
	private Boolean isAllPartitionsSelected(ObservableList<GridModel32> data) {
		// An empty list counts as all selected, so downloadFile then passes the TSV file as it is.
		Boolean allPartitionsSelected = true;
		for (int iter = 0; iter < data.size(); iter++) {
			if (data.get(iter).getSel() == false) {
				allPartitionsSelected = false;
				break;
			}
		}
		return allPartitionsSelected;
	}

	/**
	 * this function is to create a new tsv file that contains only the selected partitions
	 * @param file the path of the new tsv file
	 * @param data The partition table data (List of partitions)
	 */
	private void createNewTsvWithSelectedPartitions(Path file, ObservableList<GridModel32> data) {
		// Writes one tab-separated line per selected row in the order opt, id, name, type, ip,
		// offset, binary. For example, a selected row gives
		// "P\t1\tfsbl\tBinary\tnone\t0x0\tfsbl.bin\n". Any existing file is overwritten, and a
		// write error is only printed.
		String tsv = "";
		for (int iter=0; iter<data.size(); iter++) {
			if (data.get(iter).getSel()) {
				tsv+= data.get(iter).getOpt() + "\t"
					+ data.get(iter).getId() + "\t"
					+ data.get(iter).getName() + "\t"
					+ data.get(iter).getType() + "\t"
					+ data.get(iter).getIp() + "\t"
					+ data.get(iter).getOffset() + "\t"
					+ data.get(iter).getBinary() + "\n";
			}
		}
		// getBytes without a charset uses the platform default encoding.
		byte[] bytes = tsv.getBytes();

	    try (OutputStream out = new BufferedOutputStream(
	      Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
	      out.write(bytes, 0, bytes.length);
	    } catch (IOException x) {
	      System.err.println(x);
	    }
	}
	/**
	 * Downloads the file to the device
	 *
	 * @param file          to be download
	 * @param addressFiled  the address of the file to be download
	 * @param fileManager   the manger of the file to be download
	 * @param data          the content of the file to be download
	 */
	private void downloadFile(String file, TextField addressFiled, FileManager fileManager,
			ObservableList<GridModel32> data) {

		// An empty address field reuses the last parsed address. An invalid one shows an error
		// before any thread starts.
		if (!addressFiled.getText().isEmpty()) {
			try {
				address = Long.decode(addressFiled.getText());
			} catch (NumberFormatException e) {
				Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address");
				message.setHeaderText(null);
				message.initOwner(addressFiled.getScene().getWindow());
				message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				message.showAndWait();
				return;
			}
		}

		// The progress bar is set to indeterminate before the worker thread starts.
		mainwindowcontroller.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
		Thread one = new Thread() {
			public void run() {
				if (!confController.isConnected) {
					confController.connect();
				}
				int counter = 0;
				// Waits up to 10 seconds for the connection, polling once a second, and carries on
				// with the download even if it is still not connected.
				while (!confController.isConnected && counter < 10) {
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					counter++;
				}

				// UI changes from this worker thread are posted with Platform.runLater, since
				// JavaFX controls must be changed on the FX thread.
				Platform.runLater(() -> setDisableFunctionalComponents(true, fileManager));
				Platform.runLater(() -> mainwindowcontroller.disableCancel(false));

				// download binary or hex or srec
				int writeStatus = 0xDEAD;

				// Non-MPU targets and MPU non-TSV files download the file directly at the parsed
				// address. Each branch below overwrites the initial writeStatus.
				if (!programmer.isMPU) {
					writeStatus = programmer.DownloadFile(new WString(file), (int)address, 0, 0, new WString(""));
				} else if (!fileManager.isTsv()) {
					writeStatus = programmer.DownloadFile(new WString(file), (int)address, 0, 0, new WString(""));
				} else {
					confController.stopConnectionMonitor();//stop the connection monitor (important for TSV)
					// check if there is no binary path in binary path field to run
					// only the selected elf or binary
					if ("".equals(TFselectFile.getText())) {
						// download without changing the original binary file path
						writeStatus = programmer.DownloadFile(new WString(file), (int)address, 0, 0,
								new WString(""));
					}else {
						if (isAllPartitionsSelected(data)){
							//download all partitions
							writeStatus = programmer.DownloadFile(new WString(file), (int)address, 0, 0,
									new WString(TFselectFile.getText()));
						}else {
							//download only the selected partitions, through a new TSV file
							Path file1;
							if (SystemUtils.IS_OS_WINDOWS) {
								file1 = Paths.get(System.getProperty("user.home") +
										"/STMicroelectronics/STM32CubeProgrammer/activePartitions.tsv");
							}else {
								file1 = Paths.get("./activePartitions.tsv");
							}
							createNewTsvWithSelectedPartitions(file1, data);
							writeStatus = programmer.DownloadFile(new WString(file1.toString()), (int)address,
									0, 0, new WString(TFselectFile.getText()));
						}
					}
					// The connection monitor stopped above is restarted only after a successful
					// TSV download. A failure disconnects and refreshes all interfaces instead.
					if (writeStatus != 0)
						confController.disconnectAndRefreshAllInterfaces();
					else
						confController.startConnectionMonitor();//restart the connection monitor
				}

				// A failure sets progress to 2 for any target. Success sets progress to 1 only on
				// MPU, and non-MPU success leaves the progress bar as it is here.
				if (writeStatus != 0) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainwindowcontroller.setProgress(2);
						}
					});
				}
				if (writeStatus == 0) {
					if (programmer.isMPU) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								mainwindowcontroller.setProgress(1);
							}
						});
					}
				}
				// The components disabled at the start are always re-enabled, whether the download
				// succeeded or failed.
				Platform.runLater(() -> mainwindowcontroller.disableCancel(true));
				Platform.runLater(() -> setDisableFunctionalComponents(false, fileManager));
			}
		};
		one.setName("Program file in EditWindow");
		one.start();
	}
}
