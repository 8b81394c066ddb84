/*
 * Builds a JavaFX panel that loads an SVD register description for the connected target, lists its
 * peripherals and shows the chosen peripheral's registers and bit fields in an editable tree
 * table. Loading the SVD and reading, writing or saving registers go through SvdAdapter. Most slow
 * work runs on background threads, UI changes are posted back with Platform.runLater, and the
 * connection monitor is paused around these steps. Cell edits update the in-memory register and
 * field values and queue changes in SvdAdapter.modifiedRegisters. Apply writes that queue and then
 * rereads; Read rebuilds the tree and clears the queue. Static fields remember the last SVD,
 * device id, peripheral and save folder across windows.
 */
package com.st.registers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.models.CpuManagerComponent;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.lang3.ArrayUtils;

public class SvdWindow extends VBox{
	/**
	 * Parsed SVD for the selected file, set by loadDevice from SvdAdapter.initSvd; it stays null
	 * until a load succeeds, and readSvdRegisters reports an error while it is null.
	 */
	public Device_SVD device = null;
	/**
	 * Register data of the peripheral currently shown; loadRegisters replaces it, and every edit
	 * helper indexes into its register and field lists.
	 */
	public Peripheral_SVD peripheral = null;

	private ScrollPane scroll;
	private VBox vbox;
	public HBox hbox;
	private HBox hotplugFieldBox;
	private HBox HCombo;
	private HBox selectDeviceHBox;
	private Label periphName;
	private Label selectHotPlugLabel;
	private Label selectDeviceLabel;
	private Label searchLabel;
	private TextField searchField;
	private ComboBox periphs;
	private ComboBox deviceListCombo;
	private TreeTableView<SvdModel> tree;
	private Button apply;
	private Button reset;
	private MenuButton saveToFile;
	private MenuButton searchOptions;
	/**
	 * SVD file names passed in by the caller; generateEmptySvdWindow renames one entry in place,
	 * so later checks in the constructor see the renamed list.
	 */
	private String[] deviceList;
	/**
	 * Kept static so a newly built window can reopen the same SVD and peripheral, but only when
	 * the connected device id still equals lastDeviceId.
	 */
	public static String lastSvdDevice = "";
	public static short lastDeviceId = 0;
	public static short lastSelectedPeriph = 0;
	/**
	 * Peripheral index to select after loadPeripheralsList fills the combo; loadPeripheralsList
	 * resets it to 0 when it is past the end of the list.
	 */
	private int periphIndex = 0;
	/**
	 * Kept so loadPeripheralsList can detach the previous listener before adding a new one;
	 * otherwise each device load would stack another listener that reloads registers.
	 */
	private ChangeListener<Object> periphsListener;
	/**
	 * Text of the last search, used to skip a repeated search; it is cleared whenever the
	 * peripheral or a search option changes, so the same text can be searched again.
	 */
	private String searchedString = "";
	private ConfigController configController;
	private MainWindowController mainController;
	private Programmer programmer;
	/**
	 * Static folder of the last saved log, reused as the start folder of both save dialogs while
	 * it still exists.
	 */
	public static File lastDir = null;
	public CpuManagerComponent cpuComponent = CpuManagerComponent.getInstance();

	/**
	 * Builds the empty layout first and then either reloads the remembered SVD, loads the only SVD
	 * offered, or asks the user to pick one.
	 */
	public SvdWindow(ConfigController ccontroller, MainWindowController mcontroller, String[] deviceList){

		//Load css file
		setId("SvdWindow");
		getStylesheets().add(getClass().getResource("/styles/SvdWindow.css").toString());

		configController = ccontroller;
		mainController = mcontroller;
		this.deviceList = deviceList;

		// The device field is initialised to null, so a new window builds the empty layout and
		// then loads an SVD.
		if (device == null){
			mainController.setProgress(0.0);
			generateEmptySvdWindow();

			// Reopen the remembered SVD only if the same device id is connected and that file is
			// still offered; the name is compared with the ".svd" extension added back.
			if (!lastSvdDevice.equals("") && 
					configController.deviceStructure.deviceId == lastDeviceId && 
					ArrayUtils.contains(deviceList, lastSvdDevice + ".svd")){
				loadDevice();
				// generateEmptySvdWindow already selected this item before adding its value
				// listener, so selecting it again does not change the value and does not start a
				// second load.
				deviceListCombo.getSelectionModel().select(lastSvdDevice);
			}
			else{
				//LOAD THE FIRST DEVICE ONLY
				if (deviceList.length == 1){
					// In the single-file case the SVD name comes from the connected device's name,
					// not from the list entry.
					lastSvdDevice = Programmer.byteArrayToString(configController.deviceStructure.name); //loadDevice() needs to know which device to load
					loadDevice();
					deviceListCombo.getSelectionModel().select(0);
				}
				else{
					tree.setPlaceholder(new Label("Select your device from the list above."));
					deviceListCombo.setPromptText("Select your device");
					//OPEN COMBO AUTOMATICALLY AFTER A DELAY
					Thread t = new Thread(() -> {
						try {Thread.sleep(100);} catch (InterruptedException ex) {}
						Platform.runLater(() -> {
							deviceListCombo.show();
						});
					});
					t.start();
				}
			}
		}

		else{
			//RELOAD OF SVD PERIPHS WINDOW
			loadPeripheralsList();
			SvdAdapter.modifiedRegisters = new ArrayList<ModifiedRegisters>();
			Platform.runLater(() -> mainController.setProgress(1.0));
		}
	}

	/**
	 * Creates every control with its sizing and handlers; most controls start disabled and only
	 * the device selector is enabled until an SVD is loaded.
	 */
	public void generateEmptySvdWindow(){
		scroll = new ScrollPane();
		vbox = new VBox();

		HCombo = new HBox();
		HCombo.setSpacing(8.0);
		HCombo.setPadding(new Insets(10, 10, 10, 0));

		selectDeviceHBox = new HBox();
		selectDeviceHBox.setSpacing(10);
		selectDeviceHBox.setAlignment(Pos.CENTER_LEFT);
		selectDeviceHBox.setPadding(new Insets(-5, 0, -5, 0));
		selectDeviceLabel = new Label("Device :");
		selectDeviceLabel.setMinWidth(USE_PREF_SIZE);
		HBox.setMargin(selectDeviceLabel, new Insets(0, -7, 0, 10));
		deviceListCombo = new ComboBox();
		deviceListCombo.setPadding(new Insets(0,5, 0, 0));
		deviceListCombo.setMinWidth(140);
		// Widths are bound to fractions of this panel's width so the toolbar scales when the
		// window is resized; the minimum widths keep the controls readable when it is narrow.
		deviceListCombo.prefWidthProperty().bind(widthProperty().divide(6));
		deviceListCombo.setMaxWidth(Double.MAX_VALUE);

		//REPLACE STM32WB07 BY STM32WB07_06
		for (int i = 0; i < deviceList.length; i++){
			if (deviceList[i].equals("STM32WB07.svd"))
				deviceList[i] = "STM32WB07_06.svd";
		}
		//REMOVE SVD EXTENSION
		for (int i = 0; i < deviceList.length; i++){
			// Items carry no extension, which is why loadDevice appends ".svd" to lastSvdDevice
			// before calling initSvd.
			deviceListCombo.getItems().add(deviceList[i].replace(".svd", ""));
		}

		// Preselects the remembered SVD before the listener below is attached, so this selection
		// does not trigger loadDevice by itself.
		if (!lastSvdDevice.equals("") && 
				lastDeviceId == configController.deviceStructure.deviceId && 
				ArrayUtils.contains(deviceList, lastSvdDevice + ".svd")){
			periphIndex = lastSelectedPeriph;
			deviceListCombo.getSelectionModel().select(lastSvdDevice);
		}

		//LOAD THE FIRST DEVICE ONLY
		else if (deviceList.length == 1){
			periphIndex = 0;
			deviceListCombo.getSelectionModel().select(0);
		}

		// Fires for user picks made after construction; it records the chosen SVD and device id,
		// starts again at the first peripheral and loads the file on a background thread.
		deviceListCombo.valueProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
			if (!newValue.equals(oldValue)){
				lastSvdDevice = deviceListCombo.getSelectionModel().getSelectedItem().toString();
				lastDeviceId = configController.deviceStructure.deviceId;
				periphIndex = 0;
				loadDevice();
			}
		});

		selectDeviceHBox.getChildren().addAll(selectDeviceLabel, deviceListCombo);

		searchLabel = new Label("Search :");
		searchLabel.setMinWidth(USE_PREF_SIZE);
		searchField = new TextField();
		searchField.setId("searchField");
		searchField.setMinHeight(22);
		searchField.setMinWidth(120);
		searchField.prefWidthProperty().bind(widthProperty().divide(7));
		searchField.setMaxWidth(Double.MAX_VALUE);
		HBox.setMargin(searchField,new Insets(0, 0, 0, -5));

		//SEARCH ADVANCED OPTIONS

		CheckBox matchWholeWord = new CheckBox("Match whole word");
		CustomMenuItem matchWordMenuItem = new CustomMenuItem(matchWholeWord);
		matchWordMenuItem.setHideOnClick(false);
		// Clearing the last search text lets the same query run again with the changed option.
		matchWholeWord.selectedProperty().addListener((javafx.beans.value.ChangeListener<Object>) (observable, oldValue, newValue) -> {
			searchedString = "";
		});

		CheckBox peripheralNameOnly = new CheckBox("Peripheral names only");
		CustomMenuItem peripheralOnlyMenuItem = new CustomMenuItem(peripheralNameOnly);
		peripheralOnlyMenuItem.setHideOnClick(false);
		peripheralNameOnly.selectedProperty().addListener((javafx.beans.value.ChangeListener<Object>) (observable, oldValue, newValue) -> {
			searchedString = "";
		});

		Image searchOptionsImage = new Image(getClass().getResourceAsStream("/images/searchOptions.png"));
		searchOptions = new MenuButton("", new ImageView(searchOptionsImage));
		searchOptions.setId("searchOptions");

		searchOptions.getItems().addAll(matchWordMenuItem, peripheralOnlyMenuItem);
		HBox.setMargin(searchOptions,new Insets(0, 0, 0, -13));

		// Pressing Enter runs the search with the options checked at that moment.
		searchField.setOnAction(event -> searchForString(matchWholeWord.isSelected(), peripheralNameOnly.isSelected()));

		periphName = new Label("Peripheral :");
		periphName.setMinWidth(60);
		periphs = new ComboBox();
		periphs.setPadding(new Insets(0,5, 0, 0));
		periphs.setMinWidth(160);
		periphs.prefWidthProperty().bind(widthProperty().divide(3));
		periphs.setMaxWidth(Double.MAX_VALUE);
		saveToFile = new MenuButton("Save to file");
		saveToFile.setId("saveToFile");
		saveToFile.setMinWidth(110);
		saveToFile.prefWidthProperty().bind(widthProperty().divide(6));
		saveToFile.setMaxWidth(Double.MAX_VALUE);
		MenuItem saveCurrent = new MenuItem("Currently displayed peripheral");
		MenuItem saveAll = new MenuItem("All peripherals");
		HBox.setMargin(saveToFile,new Insets(0, 0, 0, 5));
		saveToFile.getItems().addAll(saveCurrent, saveAll);
		HCombo.getChildren().addAll(selectDeviceHBox, searchLabel, searchField,
				searchOptions, periphName, periphs, saveToFile);


		HCombo.setAlignment(Pos.CENTER);

		//If device is connected in another mode than Hot plug, display a note
		if (!ConfigController.isHotPlugMode){
			hotplugFieldBox = new HBox();
			selectHotPlugLabel = new Label("Note : The suggested connect mode while using the Registers Window is Hotplug.");
			selectHotPlugLabel.setUnderline(true);
			selectHotPlugLabel.setMinWidth(USE_PREF_SIZE);
			HBox.setMargin(selectHotPlugLabel,new Insets(0, 0, 0, 10));
			hotplugFieldBox.getChildren().add(selectHotPlugLabel);
			vbox.getChildren().add(hotplugFieldBox);
		}

		vbox.getChildren().add(HCombo);

		vbox.setPadding(new Insets(10,10,10,10));
		scroll.setContent(vbox);
		VBox.setVgrow(scroll, Priority.ALWAYS);
		scroll.setHbarPolicy(ScrollBarPolicy.NEVER);
		scroll.setFitToWidth(true);
		scroll.setFitToHeight(true);

		saveCurrent.setOnAction(event -> saveCurrentToFile());
		saveAll.setOnAction(event -> saveAllToFile());

		//TREE
		tree = new TreeTableView();
		tree.prefWidthProperty().bind(widthProperty().add(-5));
		TreeTableColumn<SvdModel, SvdFieldInfo> nameColumn = new TreeTableColumn("Name");
		TreeTableColumn<SvdModel, String> valueColumn = new TreeTableColumn("Value");
		TreeTableColumn<SvdModel, String> accessColumn = new TreeTableColumn("Access");
		TreeTableColumn<SvdModel, String> addressColumn = new TreeTableColumn("Address");
		tree.getColumns().addAll(nameColumn, valueColumn, accessColumn, addressColumn);
		// The four width fractions add up to 0.98 of the tree width, which leaves a little room so
		// the columns fit next to the vertical scroll bar.
		tree.getColumns().get(0).prefWidthProperty().bind(tree.widthProperty().multiply(0.25));
		tree.getColumns().get(1).prefWidthProperty().bind(tree.widthProperty().multiply(0.25));
		tree.getColumns().get(2).prefWidthProperty().bind(tree.widthProperty().multiply(0.24));
		tree.getColumns().get(3).prefWidthProperty().bind(tree.widthProperty().multiply(0.24));

		vbox.getChildren().add(tree);

		//HBOX WITH READ AND APPLY BUTTONS
		hbox = new HBox();
		apply = new Button("Apply");
		reset = new Button("Read");
		apply.setPrefWidth(100);
		reset.setPrefWidth(100);
		hbox.setAlignment(Pos.CENTER_RIGHT);
		hbox.setSpacing(5);
		hbox.getChildren().addAll(apply, reset);

		setPadding(new Insets(0, 0, 3, 0));
		setSpacing(3);
		getChildren().addAll(scroll, hbox);

		apply.setOnAction(event -> writeSvdRegisters());
		reset.setOnAction(event -> readSvdRegisters());
		// Everything except the device selector stays disabled until loadPeripheralsList enables
		// it.
		disableAll(true);
		selectDeviceHBox.setDisable(false);
	}

	/**
	 * Parses the SVD named by lastSvdDevice on a background thread; lastSvdDevice must be set
	 * before this is called.
	 */
	private void loadDevice(){
		tree.setPlaceholder(new Label("Loading Registers"));

		Thread one = new Thread(() -> {
			//INIT SVD AND LOAD PERIPHERALS
			device = SvdAdapter.initSvd(lastSvdDevice + ".svd");
			disableAll(true);
			configController.stopConnectionMonitor();
			// On success the peripheral list is filled on the FX thread, which selects periphIndex
			// and builds its register tree, and the pending write queue is replaced with an empty
			// one.
			if (device != null){
				Platform.runLater(() -> {
					configController.stopConnectionMonitor();
					loadPeripheralsList();
					mainController.setProgress(1.0);
					SvdAdapter.modifiedRegisters = new ArrayList<ModifiedRegisters>();
					disableAll(false);
					configController.startConnectionMonitor();
				});
			}

			else{
				// On failure the progress is set to 2.0 and only the device selector is enabled
				// again, so another SVD can be chosen.
				Platform.runLater(() -> {
					tree.setPlaceholder(new Label("No data to display"));
					mainController.setProgress(2.0);
					selectDeviceHBox.setDisable(false);
					configController.startConnectionMonitor();
				});
			}
		});
		one.setName("Load registers window");
		one.start();

	}

	/**
	 * Refills the peripheral combo from the device, attaches a fresh selection listener and
	 * selects periphIndex; selecting it fires the listener, which builds the register tree.
	 */
	public void loadPeripheralsList(){
		periphs.getItems().clear();
		for (int i = 0; i < device.getPeripheralNames().length; i++){
			periphs.getItems().add(device.getPeripheralNames()[i]);
		}

		// Scrolls the popup so the selected peripheral appears about three rows below the top; for
		// example, with index 10 selected the list scrolls to row 7.
		periphs.setOnShowing(e -> {
			ListView list = (ListView) ((ComboBoxListViewSkin) periphs.getSkin()).getPopupContent();
			list.scrollTo(Math.max(0, periphs.getSelectionModel().getSelectedIndex()) - 3);
		});
		if (periphsListener != null)
			periphs.valueProperty().removeListener(periphsListener);
		periphsListener = (observable, oldValue, newValue) -> {
			if (newValue != null && !newValue.equals(oldValue)){
				// lastSelectedPeriph is stored as a short so a later window can restore this
				// peripheral.
				loadRegisters(periphs.getSelectionModel().getSelectedIndex());
				lastSelectedPeriph = (short) periphs.getSelectionModel().getSelectedIndex();
				searchedString = "";
			}

		};
		periphs.valueProperty().addListener(periphsListener);

		// Keeps a remembered index valid when the newly loaded SVD has fewer peripherals.
		if (periphIndex >= device.getPeripheralNames().length)
			periphIndex = 0;
		periphs.getSelectionModel().select(periphIndex);
		disableAll(false);
	}

	/**
	 * Fetches the peripheral at index from SvdAdapter and builds a new tree: one hidden root, one
	 * row per register and one child row per bit field. Each row stores its register index and
	 * field index so the edit handler can map a row back to the peripheral data. The new tree
	 * replaces the previous one in vbox.
	 */
	private void loadRegisters(int index){
		tree = null;
		System.gc();
		peripheral = SvdAdapter.getSvdPeriphInfo(index);
		tree = new TreeTableView();
		tree.prefWidthProperty().bind(widthProperty().add(-5));
		TreeTableColumn<SvdModel, SvdFieldInfo> nameColumn = new TreeTableColumn("Name");
		TreeTableColumn<SvdModel, String> valueColumn = new TreeTableColumn("Value");
		TreeTableColumn<SvdModel, String> accessColumn = new TreeTableColumn("Access");
		TreeTableColumn<SvdModel, String> addressColumn = new TreeTableColumn("Address");
		nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory("info"));
		valueColumn.setCellValueFactory(new TreeItemPropertyValueFactory("value"));
		accessColumn.setCellValueFactory(new TreeItemPropertyValueFactory("access"));
		addressColumn.setCellValueFactory(new TreeItemPropertyValueFactory("address"));

		nameColumn.setSortable(false);
		valueColumn.setSortable(false);
		accessColumn.setSortable(false);
		addressColumn.setSortable(false);

		tree.getColumns().addAll(nameColumn, valueColumn, accessColumn, addressColumn);

		// The root only holds the register rows and is hidden, so its header-like text never
		// appears.
		TreeItem<SvdModel> root = new TreeItem<SvdModel>(new SvdModel(new SvdFieldInfo("Name", "Description"), "Value", "Access", "Address", false, 0));
		tree.setRoot(root);
		tree.setShowRoot(false);


		for (int i = 0; i < peripheral.getRegisters().size(); i++){
			String regValue;
			String regAccess;
			String fieldValue;

			// Inaccessible registers show "--" everywhere, and write-only registers show
			// "WriteOnly" with "W" for their fields. In both cases the field value chosen here is
			// reused for every field because the per-field formatting below is skipped.
			if (peripheral.getRegisters().get(i).isInaccessible()){
				regValue = "--";
				regAccess = "--";
				fieldValue = "--";
			}

			else if (peripheral.getRegisters().get(i).getAccess().equals("write-only")){
				regValue = "WriteOnly";
				regAccess = "WriteOnly";
				fieldValue = "W";
			}

			else{
				// Register values are always shown as eight hex digits, for example 255 becomes
				// 0x000000FF.
				regValue = "0x" + String.format("%08X", peripheral.getRegisters().get(i).getRegisterValue());

				if (peripheral.getRegisters().get(i).getAccess().equals("read-only"))
					regAccess = "ReadOnly";
				else
					regAccess = "ReadWrite";

				fieldValue = "";
			}

			// The shown address is base plus offset; for example, base 0x40000000 and offset 0x1C
			// gives "@ 0x4000001C".
			String regAddress = "@ 0x" + String.format("%08X", peripheral.getBaseAddress() + peripheral.getRegisters().get(i).getAddressOffset());

			//TO BE ABLE TO SET THE TOOLTIP
			nameColumn.setCellFactory((Callback<TreeTableColumn<SvdModel, SvdFieldInfo>, TreeTableCell<SvdModel, SvdFieldInfo>>) column -> new NameCell());


			TreeItem<SvdModel> register = new TreeItem<SvdModel>(new SvdModel(peripheral.getRegisters().get(i).getInfo(), regValue, regAccess, regAddress, false, i));

			// Refreshing on expand and collapse makes the reused cells redraw for the rows that
			// are now visible.
			register.expandedProperty().addListener((javafx.beans.value.ChangeListener<Object>) (observable, oldValue, newValue) -> {
				tree.refresh();
			});


			for (int j = 0; j < peripheral.getRegisters().get(i).getFields().size(); j++){

				if (!peripheral.getRegisters().get(i).isInaccessible() && !(peripheral.getRegisters().get(i).getAccess().equals("write-only"))){
					int fieldWidth = peripheral.getRegisters().get(i).getFields().get(j).getBitWidth();

					// One-bit fields show as decimal 0 or 1. Wider fields show as hex padded to
					// (width+3)/4 digits, so width 5 with value 19 gives "0x13" and width 12 gives
					// three digits.
					if (fieldWidth == 1)
						fieldValue = String.valueOf(peripheral.getRegisters().get(i).getFields().get(j).getFieldValue());
					else
						fieldValue = "0x" + String.format("%0" + ((fieldWidth + 3) / 4) + "X", peripheral.getRegisters().get(i).getFields().get(j).getFieldValue());
				}

				SvdFieldInfo info = getFieldNameAndPosition(peripheral.getRegisters().get(i).getFields().get(j));



				// A field inherits its register's access text, except that a read-only field
				// inside a ReadWrite register is shown as ReadOnly so edits to it are rejected.
				String fieldAccess = regAccess;
				if (regAccess.equals("ReadWrite") && peripheral.getRegisters().get(i).getFields().get(j).getAccess().equals("read-only"))
					fieldAccess = "ReadOnly";

				TreeItem<SvdModel> field = new TreeItem<SvdModel>(new SvdModel(info, fieldValue, fieldAccess, "", true, i, j));
				register.getChildren().add(field);
			}

			root.getChildren().add(register);
		}

		tree.getColumns().get(0).prefWidthProperty().bind(tree.widthProperty().multiply(0.25));
		tree.getColumns().get(1).prefWidthProperty().bind(tree.widthProperty().multiply(0.25));
		tree.getColumns().get(2).prefWidthProperty().bind(tree.widthProperty().multiply(0.24));
		tree.getColumns().get(3).prefWidthProperty().bind(tree.widthProperty().multiply(0.24));

		valueColumn.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());

		// Handles a committed cell edit. Read-only and inaccessible rows are refused and their old
		// text is restored. Field rows update the field, then the parent register and its pending
		// write. Register rows update the register, then every child field. Invalid or unchanged
		// input restores the old text.
		valueColumn.setOnEditCommit(event -> {

			TreeItem<SvdModel> currentlyEditingReg = tree.getTreeItem(event.getTreeTablePosition().getRow());

			// An edit that leaves the text unchanged does nothing, so no write is queued.
			if (!event.getNewValue().equals(event.getOldValue())){

				if (currentlyEditingReg.getValue().getAccess().equals("ReadOnly")){
					Alert message = new Alert(AlertType.WARNING, "This field is read only");
					message.setHeaderText(null);
					message.initOwner(apply.getScene().getWindow());
					message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					message.showAndWait();
					currentlyEditingReg.getValue().setValue(event.getOldValue());

					Platform.runLater(() -> tree.refresh());

					return;
				}
				if (currentlyEditingReg.getValue().getAccess().equals("--")){
					Alert message = new Alert(AlertType.WARNING, "This field is inaccessible");
					message.setHeaderText(null);
					message.initOwner(apply.getScene().getWindow());
					message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					message.showAndWait();

					currentlyEditingReg.getValue().setValue(event.getOldValue());
					Platform.runLater(() -> tree.refresh());

					return;
				}
				// Field rows and register rows are told apart by the isField flag on the row
				// model, set when the tree was built.
				if (currentlyEditingReg.getValue().isField()){

					if (editField(currentlyEditingReg.getValue().getRegisterIndex(), currentlyEditingReg.getValue().getFieldIndex(), event.getNewValue())){
						long newRegValue = updateRegisterAfterFieldEdit(currentlyEditingReg.getValue().getRegisterIndex(), currentlyEditingReg.getValue().getFieldIndex());

						// A write-only row goes back to its old text because the written value
						// cannot be read back; the edit still stays in the write queue.
						if (currentlyEditingReg.getValue().getAccess().equals("WriteOnly")){
							currentlyEditingReg.getValue().setValue(event.getOldValue());
						}

						else{
							int width = peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().get(currentlyEditingReg.getValue().getFieldIndex()).getBitWidth();

							if (width == 1)
								currentlyEditingReg.getValue().setValue(String.valueOf(Long.decode(event.getNewValue())));
							else
								currentlyEditingReg.getValue().setValue("0x" + String.format("%0" + ((width + 3) / 4) + "X", Long.decode(event.getNewValue())));
							// The parent register row is updated at the same time, so it shows the
							// register value with the field's new bits.
							currentlyEditingReg.getParent().getValue().setValue("0x" + String.format("%08X", newRegValue));
						}
					}
					else
						currentlyEditingReg.getValue().setValue(event.getOldValue());
				}

				if (!currentlyEditingReg.getValue().isField()){
					if (editRegister(currentlyEditingReg.getValue().getRegisterIndex(), event.getNewValue())){

						if (currentlyEditingReg.getValue().getAccess().equals("WriteOnly")){
							// The field models of a write-only register are recomputed from the
							// stored register value, but their cells keep their text and the
							// register row keeps its old text.
							for (int i = 0; i < peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().size(); i++){
								updateFieldsAfterRegisterEdit(currentlyEditingReg.getValue().getRegisterIndex(), i);
							}
							currentlyEditingReg.getValue().setValue(event.getOldValue());
						}

						else{
							// Child rows were added in the same order as the register's field
							// list, so child i matches field i.
							for (int i = 0; i < peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().size(); i++){
								int width = peripheral.getRegisters().get(currentlyEditingReg.getValue().getRegisterIndex()).getFields().get(i).getBitWidth();
								long newFieldValue = updateFieldsAfterRegisterEdit(currentlyEditingReg.getValue().getRegisterIndex(), i);

								if (width == 1)
									currentlyEditingReg.getChildren().get(i).getValue().setValue(String.valueOf(newFieldValue));
								else
									currentlyEditingReg.getChildren().get(i).getValue().setValue("0x" + String.format("%0" + ((width + 3) / 4) + "X", newFieldValue));
							}
							currentlyEditingReg.getValue().setValue("0x" + String.format("%08X", Long.decode(event.getNewValue())));
						}
					}
					else
						currentlyEditingReg.getValue().setValue(event.getOldValue());
				}

				Platform.runLater(() -> tree.refresh());
			}
		});
		tree.setEditable(true);

		// vboxSize is the index the tree occupies in vbox: 1 after the toolbar, or 2 when the
		// hot-plug note comes first. The old tree at that index is removed before the new one is
		// added.
		int vboxSize = 1;
		if (!ConfigController.isHotPlugMode)
			vboxSize += 1;
		if (vbox.getChildren().size() > vboxSize)
			vbox.getChildren().remove(vboxSize);

		vbox.getChildren().add(tree);
		vbox.setVgrow(tree, Priority.ALWAYS);
	}

	/**
	 * Adds the bit position to the field name. Offset 0 and width 1 gives "NAME : bit [0]"; offset
	 * 4 and width 3 gives "NAME : bits [4:6]". The description is kept as it is.
	 */
	private SvdFieldInfo getFieldNameAndPosition(Field_SVD field){
		String fieldName = field.getInfo().getName();

		if (field.getBitWidth() == 1)
			fieldName += " : bit [" + field.getBitOffset() + "]";
		else
			fieldName += " : bits [" + field.getBitOffset() + ":" + (field.getBitOffset() + field.getBitWidth() - 1) + "]";

		SvdFieldInfo newInfo = new SvdFieldInfo(fieldName, field.getInfo().getDescription());
		return newInfo;
	}

	/**
	 * Parses the typed value and stores it in the field model; the register value and the write
	 * queue are left to updateRegisterAfterFieldEdit. It returns false, after an error alert where
	 * needed, when the text does not parse, when the value of a readable register is unchanged, or
	 * when the value does not fit the field width.
	 */
	private boolean editField(int regIndex, int fieldIndex, String newValueString){
		long newFieldValue;

		// Long.decode accepts decimal, "0x" or "#" hex, and octal with a leading 0, so "010" means
		// 8.
		try {newFieldValue = Long.decode(newValueString);}
		catch (NumberFormatException e) {
			Alert message = new Alert(AlertType.ERROR, "Invalid value");
			message.setHeaderText(null);
			message.initOwner(apply.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return false;
		}

		long oldFieldValue = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getFieldValue();

		// Write-only fields skip the unchanged check because their shown value is not the written
		// one, so the same value can be queued again.
		if (!(peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")) && newFieldValue == oldFieldValue){
			return false;
		}

		int fieldWidth = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitWidth();

		// Allowed range is 0 to 2^width - 1; for a 4-bit field 15 is accepted and 16 is rejected.
		if (newFieldValue < 0 || Math.pow(2, fieldWidth) -1 < newFieldValue){
			Alert message = new Alert(AlertType.ERROR, "Invalid value: Check field bit width");
			message.setHeaderText(null);
			message.initOwner(apply.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return false;
		}

		peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).setFieldValue(newFieldValue);
		return true;
	}

	/**
	 * Merges the field's stored value into its register value and records the register in the
	 * write queue. It returns the merged register value for display.
	 */
	private long updateRegisterAfterFieldEdit(int regIndex, int fieldIndex){
		long oldRegValue = peripheral.getRegisters().get(regIndex).getRegisterValue();

		int fieldWidth = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitWidth();
		int fieldOffset = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitOffset();

		long fieldValue = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getFieldValue();



		// Builds a mask of fieldWidth one-bits. For width 3 at offset 4 the mask shifted into
		// place is 0x70; old value 0xFF becomes 0x8F, and a field value of 5 then gives 0xDF.
		int mask = 0;
		for (int i = 0; i < fieldWidth; i++){
			mask = (mask << 1) | 1;
		}

		long newRegValue = oldRegValue & ~(mask << fieldOffset);
		newRegValue |= (fieldValue << fieldOffset);

		peripheral.getRegisters().get(regIndex).setRegisterValue(newRegValue);

		// Save reg address and old reg value
		long regAddress = peripheral.getBaseAddress() + peripheral.getRegisters().get(regIndex).getAddressOffset();

		//CHECK IF REGISTER ISN'T ALREADY SAVED FOR WRITING
		ModifiedRegisters regId = new ModifiedRegisters(regAddress);
		if (!SvdAdapter.modifiedRegisters.contains(regId)){

			//IF ITS A WRITE ONLY REGISTER
			if (peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")){
				regId.setWriteOnly(true);
				peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).setFieldValue(0);
				peripheral.getRegisters().get(regIndex).setRegisterValue(0);
			}
			else
				regId.setOldRegValue(oldRegValue);

			regId.setNewRegValue(newRegValue);
			SvdAdapter.modifiedRegisters.add(regId);
		}

		//REGISTER ALREADY SAVED
		else{

			boolean isWriteOnly = SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).isWriteOnly();

			//CASE WHERE REGISTER RETURNED TO ITS INITIAL VALUE
			if (!isWriteOnly && SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getOldRegValue() == newRegValue){
				SvdAdapter.modifiedRegisters.remove(SvdAdapter.modifiedRegisters.indexOf(regId));
			}

			else{
				//UPDATE NEW REG VALUE
				if (SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getNewRegValue() != newRegValue)
					SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).setNewRegValue(newRegValue);
			}

		}

		return newRegValue;
	}

	/**
	 * Same flow as editField and updateRegisterAfterFieldEdit combined, for a whole 32-bit
	 * register: parse, reject unchanged readable values, check the range, store the value and
	 * update the write queue.
	 */
	private boolean editRegister(int regIndex, String newValueString){
		long newRegValue;

		try {newRegValue = Long.decode(newValueString);}
		catch (NumberFormatException e) {
			Alert message = new Alert(AlertType.ERROR, "Invalid value");
			message.setHeaderText(null);
			message.initOwner(apply.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return false;
		}

		long oldRegValue = peripheral.getRegisters().get(regIndex).getRegisterValue();

		if (!(peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")) && newRegValue == oldRegValue){
			return false;
		}

		// Register values must fit in 32 unsigned bits; for example, "0x100000000" is rejected.
		if (newRegValue < 0 || Math.pow(2, 32) -1 < newRegValue){
			Alert message = new Alert(AlertType.ERROR, "Invalid value: Check register size");
			message.setHeaderText(null);
			message.initOwner(apply.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			return false;
		}

		peripheral.getRegisters().get(regIndex).setRegisterValue(newRegValue);

		// Save reg address and old reg value
		long regAddress = peripheral.getBaseAddress() + peripheral.getRegisters().get(regIndex).getAddressOffset();

		//CHECK IF REGISTER ISN'T ALREADY SAVED FOR WRITING
		ModifiedRegisters regId = new ModifiedRegisters(regAddress);
		if (!SvdAdapter.modifiedRegisters.contains(regId)){

			//IF ITS A WRITE ONLY REGISTER
			if (peripheral.getRegisters().get(regIndex).getAccess().equals("write-only")){
				regId.setWriteOnly(true);
				// Only the register is zeroed here; its field models are refreshed by
				// updateFieldsAfterRegisterEdit afterwards, from this zero on a first edit.
				peripheral.getRegisters().get(regIndex).setRegisterValue(0);
			}
			else
				regId.setOldRegValue(oldRegValue);

			regId.setNewRegValue(newRegValue);
			SvdAdapter.modifiedRegisters.add(regId);
		}

		//REGISTER ALREADY SAVED
		else{
			boolean isWriteOnly = SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).isWriteOnly();

			//CASE WHERE REGISTER RETURNED TO ITS INITIAL VALUE
			if ((!isWriteOnly) && (SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getOldRegValue() == newRegValue)){
				SvdAdapter.modifiedRegisters.remove(SvdAdapter.modifiedRegisters.indexOf(regId));
			}

			else{
				//UPDATE NEW REG VALUE
				if (SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).getNewRegValue() != newRegValue)
					SvdAdapter.modifiedRegisters.get(SvdAdapter.modifiedRegisters.indexOf(regId)).setNewRegValue(newRegValue);
			}
		}

		return true;
	}

	/**
	 * Extracts one field from the stored register value and stores it in the field model. For
	 * register value 0xDF with offset 4 and width 3, (0xDF >> 4) & 0b111 gives 5.
	 */
	private long updateFieldsAfterRegisterEdit(int regIndex, int fieldIndex){

		long regValue = peripheral.getRegisters().get(regIndex).getRegisterValue();
		int fieldWidth = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitWidth();
		int fieldOffset = peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).getBitOffset();

		int mask = 0;
		for (int i = 0; i < fieldWidth; i++){
			mask = (mask << 1) | 1;
		}

		long fieldValue = (regValue >> fieldOffset) & mask;
		peripheral.getRegisters().get(regIndex).getFields().get(fieldIndex).setFieldValue(fieldValue);

		return fieldValue;
	}

	/**
	 * Rebuilds the shown peripheral's tree on the FX thread and keeps its expanded rows and scroll
	 * position. Afterwards it clears the pending writes, since the displayed values are now the
	 * ones just loaded.
	 */
	private void readSvdRegisters(){
		mainController.setProgress(0.0);

		Thread one = new Thread(() -> {
			configController.stopConnectionMonitor();
			Platform.runLater(() -> disableAll(true));

			if (device != null){
				Platform.runLater(() -> {
					// The scroll bar and expanded rows are captured before the old tree is
					// removed, because loadRegisters replaces the tree field.
					ScrollBar oldVerticalBar = (ScrollBar) tree.lookup(".scroll-bar:vertical");
					ArrayList<Integer> expandedPositions = getExpandedState();

					vbox.getChildren().remove(tree);
					loadRegisters(periphs.getSelectionModel().getSelectedIndex());
					mainController.setProgress(1.0);
					// Expanded state is restored by register position, which works because the
					// same peripheral is rebuilt with its registers in the same order.
					setExpandedState(expandedPositions);
					// The old scroll value is treated as a fraction of the expanded row count; for
					// example, 0.5 with 200 visible rows scrolls to row 100.
					tree.scrollTo((int)Math.round(tree.getExpandedItemCount()*oldVerticalBar.getValue()));
				});
			}

			else{
				Platform.runLater(() -> {
					Alert message = new Alert(AlertType.ERROR, "Unable to read Registers");
					message.setHeaderText(null);
					message.initOwner(reset.getScene().getWindow());
					message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					message.showAndWait();
					mainController.setProgress(2.0);
				});
			}

			// Posted after the other runLater blocks, so controls are re-enabled and the queue
			// cleared only after the tree has been rebuilt or the error shown.
			Platform.runLater(() -> {
				disableAll(false);
				configController.startConnectionMonitor();
				SvdAdapter.modifiedRegisters.clear();
			});
		});

		AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);
		one.setName("Read registers");
		one.start();

	}

	/**
	 * Does nothing when no edits are pending. Otherwise it writes the queue through SvdAdapter and
	 * then schedules a read, which refreshes the tree and clears the queue.
	 */
	private void writeSvdRegisters(){

		if (!SvdAdapter.modifiedRegisters.isEmpty()){
			SvdAdapter.writeSvdRegisters();
			Platform.runLater(() -> readSvdRegisters());
			AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);
		}
	}

	/**
	 * Runs on the FX thread; it proposes "<peripheral>.log" and saves the selected peripheral by
	 * its combo index.
	 */
	private void saveCurrentToFile(){
		FileChooser fileChooser = new FileChooser();

		//FILE EXTENSION FILTER

		fileChooser.setInitialFileName(peripheral.getName()+".log");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Log files (*.log)", "*.log");
		fileChooser.getExtensionFilters().add(extFilter);

		//BY DEFAULT, THE PATH IS THE USER'S HOME DIRECTORY
		if (lastDir != null && lastDir.exists())
			fileChooser.setInitialDirectory(lastDir);
		else
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

		File file = fileChooser.showSaveDialog(saveToFile.getScene().getWindow());
		if (file != null){
			String filePath = file.getAbsolutePath(); 
			SvdAdapter.savePeripheralToFile(periphs.getSelectionModel().getSelectedIndex(), filePath);
			lastDir = file.getParentFile();
			AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);
		}

	}

	/**
	 * The dialog is shown on the FX thread, while the file writing runs on a background thread
	 * with the controls disabled; if the dialog is cancelled, the thread ends without doing
	 * anything.
	 */
	private void saveAllToFile(){
		FileChooser fileChooser = new FileChooser();

		//FILE EXTENSION FILTER

		fileChooser.setInitialFileName(lastSvdDevice);
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Log files (*.log)", "*.log");
		fileChooser.getExtensionFilters().add(extFilter);

		//BY DEFAULT, THE PATH IS THE USER'S HOME DIRECTORY
		if (lastDir != null && lastDir.exists())
			fileChooser.setInitialDirectory(lastDir);
		else
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

		File file = fileChooser.showSaveDialog(saveToFile.getScene().getWindow());
		Thread one = new Thread(() -> {
			if (file != null){
				configController.stopConnectionMonitor();
				Platform.runLater(() -> {
					disableAll(true);
					selectDeviceHBox.setDisable(true);
				});

				//SAVE INTO FILE
				String filePath = file.getAbsolutePath();
				lastDir = file.getParentFile();
				SvdAdapter.saveDeviceToFile(filePath);
				AnalyticsManager.sendGuiRequest("CubePRG_PF_RegisterViewer", "true", false);

				Platform.runLater(() -> {
					disableAll(false);
					selectDeviceHBox.setDisable(false);
				});
				configController.startConnectionMonitor();
			}
		});
		one.setName("Save device to file");

		one.start();
	}

	/**
	 * Searches only when the text differs from the previous search. The native search writes the
	 * index of the matching peripheral into a 4-byte buffer, and a match in another peripheral
	 * loads it and selects it in the combo.
	 */
	private void searchForString(boolean matchWord, boolean peripheralOnly){
		if (!searchedString.equals(searchField.getText())){

			searchedString = searchField.getText();
			Pointer periphIndexPointer = new Memory(4);
			if (SvdAdapter.searchForString(searchedString, periphIndexPointer, matchWord, peripheralOnly)){
				int periphIndex = periphIndexPointer.getInt(0);
				if (periphs.getSelectionModel().getSelectedIndex() != periphIndex){
					loadRegisters(periphIndex);
					periphs.getSelectionModel().select(periphIndex);
				}
			}
		}
	}

	/**
	 * Returns the positions of expanded register rows among the root's children; field rows are
	 * leaves and are not tracked.
	 */
	public ArrayList<Integer> getExpandedState(){
		ArrayList<Integer> positions = new ArrayList<Integer>();

		for (int i = 0; i < tree.getRoot().getChildren().size(); i++){
			if (tree.getRoot().getChildren().get(i).expandedProperty().get())
				positions.add(i);
		}

		return positions;
	}

	/**
	 * Positions must come from a tree with at least as many register rows, otherwise get throws an
	 * index error.
	 */
	public void setExpandedState(ArrayList<Integer> positions){
		for (int i = 0; i < positions.size(); i++)
			tree.getRoot().getChildren().get(positions.get(i)).setExpanded(true);
	}

	/**
	 * Enables or disables the whole toolbar together with the Apply and Read buttons.
	 */
	private void disableAll(boolean val){
		selectDeviceHBox.setDisable(val);
		searchLabel.setDisable(val);
		searchField.setDisable(val);
		searchOptions.setDisable(val);
		periphName.setDisable(val);
		periphs.setDisable(val);
		saveToFile.setDisable(val);
		disableButtons(val);
	}

	public void disableButtons(boolean val){
		apply.setDisable(val);
		reset.setDisable(val);
	}

	/**
	 * Cells are reused for different rows, so text and tooltip are cleared on every update before
	 * the new item's name and description are set; an empty description gives no tooltip.
	 */
	private class NameCell extends TreeTableCell<SvdModel, SvdFieldInfo> {

		private Tooltip tooltip;

		@Override
		protected void updateItem(SvdFieldInfo item, boolean empty){
			super.updateItem(item, empty);
			setText(null);
			setTooltip(null);
			if (!empty && item != null){

				if (item.getName() != null)
					setText(item.getName());

				if (item.getDescription() != null && !item.getDescription().equals("")){
					tooltip = new Tooltip(item.getDescription());
					setTooltip(tooltip);
				}
			}
		}
	}
}
