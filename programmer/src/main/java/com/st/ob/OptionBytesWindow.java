/*
 * Builds a JavaFX panel that reads the option-byte tree of the connected device through
 * OptionBytesAdapter and shows every non-empty category, either as a table or, in compact mode, as
 * a flow of labelled controls. The inner OptionBytesCell controls write each new value into its
 * Bit and append a NAME=value token to the shared writeCmd string, which starts as "-ob " and goes
 * back to that after each reload. Apply passes writeCmd through a chain of device-specific
 * confirmation dialogs in programOptionBytes, then writes it on a daemon thread and rebuilds the
 * panel from fresh device data. Values can also be exported to or imported from a JSON file keyed
 * by bit name, or loaded from project settings. The periph tree, writeCmd, isCompact and isTZEN
 * are the state these paths share, and setupOptionBytesWindow must have built the view before any
 * of them runs.
 */
package com.st.ob;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.st.Analytics.AnalyticsManager;
import com.st.Recovery.FactoryReset;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;
import com.st.updaterManager.Utility;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Contains all widgets to display Option Bytes informations.
 */
public class OptionBytesWindow extends VBox {

	/**
	 * Option-byte tree of banks, categories and bits that the adapter read from the device; null
	 * when that read failed, in which case the panel only shows a message. Empty categories are
	 * deleted from it while the view is built, and the editing cells write new values straight
	 * into its Bit objects.
	 */
	private Peripheral periph = null;
	/**
	 * One table per displayed category, recreated only when the view was last built in table mode;
	 * refreshOptionBytes and the import handler count or refresh this list, so it must match the
	 * current mode.
	 */
	private ArrayList<TableView<OptionBytesModel>> tables;
	/**
	 * Compact-mode counterpart of tables, one FlowPane per displayed category; like tables, it is
	 * only recreated when displayOptionBytes runs in its mode.
	 */
	public ArrayList<FlowPane> flowPanes;
	/**
	 * Cells created by hand in compact mode, where no table owns them; each is filled once through
	 * updateItem and its graphic is placed in a FlowPane.
	 */
	public ArrayList<OptionBytesCell> optionBytesCells;

	/**
	 * Pending write command. It starts as "-ob ", and each edit removes any older token for the
	 * same bit before appending a new "NAME=value " token, e.g. picking "3" in a combo bit named X
	 * gives "-ob  X=3 ". A fresh read sets it back to "-ob ", which programOptionBytes treats as
	 * nothing to write.
	 */
	private String writeCmd = "-ob ";
	public boolean isCompact; // true if compact view is selected
	/**
	 * Recreated by each displayOptionBytes call; setupOptionBytesWindow puts it first among this
	 * panel's children so it takes the spare height.
	 */
	private ScrollPane scroll;
	/**
	 * Column of TitledPanes inside the scroll pane, one per displayed category, in bank then
	 * category order.
	 */
	private VBox vbox;
	/**
	 * Right-aligned bar holding Unlock Chip, the project-settings import, Apply and Read, in that
	 * order.
	 */
	private HBox hbox;
	/**
	 * Row with the info icon and the hint that some rows may be hidden or clipped.
	 */
	private HBox htooltip;
	public Button apply;
	public Button importOB;
	/**
	 * Split button labelled Read: its main action re-reads the device and rebuilds the panel, and
	 * its menu holds JSON import and export plus, on the interface the config controller flags, a
	 * factory reset.
	 */
	public SplitMenuButton reset;

	/**
	 * Menu entries of the Read button; new instances and handlers are made on every
	 * setupOptionBytesWindow call that finds a tree.
	 */
	private MenuItem importCurrentMcuOb = null;
	private MenuItem exportCurrentMcuOb = null;
	private MenuItem resetToFactroySettingsMcuOB = null;
	/**
	 * Shown only when the device ID is 0x497 and the config controller reports a matching target;
	 * its handler runs the unlock confirmation.
	 */
	public Button unlockchip;
	public ImageView imgNoteClipCell;

	/**
	 * Titles of the TitledPanes that are expanded. The constructor swaps in the caller's list and
	 * the expand listeners add and remove titles, so a panel rebuilt with the same list reopens
	 * the same panes.
	 */
	public List<String> openTiltedPaneList = new ArrayList<String>();

	/**
	 * Controllers given by the constructor: the config controller supplies the device structure,
	 * the connection monitor and disconnect, the main controller the progress bar and log.
	 */
	private ConfigController configController = null;
	private MainWindowController mainController = null;
	/**
	 * Taken from the config controller only on the flagged interface and null otherwise; the menu
	 * entry that calls it is only added in the same case.
	 */
	private FactoryReset factoryReset = null;

	/**
	 * Shared programmer instance used for raw register reads, chip unlock, the product-state query
	 * and key provisioning.
	 */
	Programmer programmer = Programmer.getInstance();

	/**
	 * TZEN value found while building the view for device IDs 0x472, 0x482 and 0x481, reset to 0
	 * on each build. programOptionBytes reads it to pick the TZEN-related warnings, so it reflects
	 * the tree as last displayed, not later checkbox edits.
	 */
	int isTZEN = 0;
	/**
	 * Set to true when the user accepts a default DA-Config in a PRODUCT_STATE dialog; the write
	 * task copies it at creation and the Apply handler clears it right after programOptionBytes
	 * returns.
	 */
	public boolean provision_t = false;

	/**
	 * Returns the Option Bytes data tree
	 * @return The Option Bytes peripheral.
	 */
	public Peripheral getPeriph() {
		return periph;
	}

	/**
	 * Returns the command used to write the Option Bytes from their current values
	 * @return String containing arguments for the -ob command
	 */
	public String getWriteCmd() {
		return writeCmd;
	}

	/**
	 * Creates a OptionBytesWindow.
	 *
	 * @param ccontroller The controller of the ConfigWindow
	 * @param mcontroller The controller of the MainWindow
	 */
	public OptionBytesWindow(ConfigController ccontroller, MainWindowController mcontroller, String oldCommand, List<String> openTiltedPaneList) {
		// The caller's list is stored as given, not copied, so expansion changes made by this
		// panel show up in the caller's list too.
		this.openTiltedPaneList = openTiltedPaneList;
		setId("OptionBytesWindow");
		// The stylesheet is loaded from the classpath; getResource must find it, since toString is
		// called on the result directly.
		getStylesheets().add(this.getClass().getResource("/styles/OptionBytes.css").toString());

		configController = ccontroller;
		mainController = mcontroller;

		// The first build always reads the device.
		setupOptionBytesWindow(true);
	}

	/**
	 * Rebuilds the whole panel. With refreshOptionBytesData true the tree is read again and
	 * writeCmd cleared; with false the current tree is redrawn and pending tokens in writeCmd are
	 * kept. Each call makes new buttons, menu items and handlers, so references to earlier
	 * controls go stale.
	 */
	public void setupOptionBytesWindow(boolean refreshOptionBytesData) {
		if (refreshOptionBytesData) {
			// The connection monitor is stopped before the adapter reads the option bytes and
			// started again right after; refreshOptionBytes and the write path keep the same stop
			// and start pairing.
			configController.stopConnectionMonitor();
			// Get data tree describing Option Bytes
			periph = OptionBytesAdapter.initOptionBytes();
			configController.startConnectionMonitor();
			// Progress 1.0 marks the read as finished.
			mainController.setProgress(1.0);

			// Values now come from the device, so tokens queued against the old values are
			// dropped.
			writeCmd = "-ob ";
		}
		// Check if Option Bytes are not available for the connected ST-LINK
		if (periph == null) {
			// Close currently opened connection

			configController.disconnect();
			// Inform user
			getChildren().clear();
			getChildren().add(new Label("Unable to display Option Bytes"));
			setAlignment(Pos.CENTER);
		} else {
			// Display Option Bytes in table view
			displayOptionBytes();

			// Programming button
			hbox = new HBox();
			htooltip = new HBox();

			Text textInfo = new Text("Some of the option bytes might be hidden or clipped,Use the mouse wheel or the touch pad to scroll down ");

			textInfo.setFont(new Font(12));
			textInfo.setWrappingWidth(380); // unwrapped, it widens the window past the Config panel and hides the buttons
			apply = new Button("Apply");
			importOB = new Button("Take OB from project settings");
			// Enabled only when project settings holding option bytes were loaded; updateOBTab
			// switches it later.
			importOB.setDisable(MainWindowController.optionBytesSetting == null);
			reset = new SplitMenuButton();
			reset.setText("Read");
			reset.setId("read");

			unlockchip = new Button("Unlock Chip");

			Image image = new Image("/images/infoBubble.png");
			imgNoteClipCell = new ImageView();
			imgNoteClipCell.setImage(image);

			htooltip.setAlignment(Pos.CENTER_LEFT);
			htooltip.getChildren().clear();
			htooltip.getChildren().addAll(imgNoteClipCell, textInfo);

			hbox.setAlignment(Pos.CENTER_RIGHT);
			hbox.setSpacing(5);

			htooltip.setSpacing(5);

			hbox.getChildren().clear();

			// Import and export are always offered; the factory-reset entry is added below only on
			// the flagged interface.
			importCurrentMcuOb = new MenuItem("Import current MCU OptionBytes");
			exportCurrentMcuOb = new MenuItem("Export current MCU OptionBytes");
			resetToFactroySettingsMcuOB = new MenuItem("Reset  MCU to Factory Settings");

			reset.getItems().addAll(importCurrentMcuOb, exportCurrentMcuOb);

			if (ConfigController.isSTLINKInterface) {
				// The shared FactoryReset gets the controllers it still lacks and this split
				// button, then a third menu entry triggers it.
				factoryReset = configController.getFactoryReset();
				factoryReset.setMainControllerIfNull(mainController);
				factoryReset.setConfigControllerIfNull(configController);
				factoryReset.setSplitButton(reset);
				reset.getItems().add(resetToFactroySettingsMcuOB);
			}
			// Export asks for a file, then calls refreshOptionBytes, which re-reads the device and
			// resets writeCmd to "-ob ", before writing the JSON; a cancelled dialog does nothing.
			exportCurrentMcuOb.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// We got no output path yet so open a dialog box to
					// get one
					FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle("Choose File");

					// Set file name extension filter to only accept .json files
					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Option bytes *.json files.", "*.json"));

					// Open the dialog box ...
					File file = fileChooser.showSaveDialog(reset.getScene().getWindow());

					// and proceeding only if a file was selected
					if (file != null) {
						refreshOptionBytes();
						exportCurrentMcuObHandler(file.getAbsolutePath());
						// The action is reported to the analytics manager after the file is
						// written, with a flag string that differs from the import one only in
						// which slot is true.
						AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001",
								"[false, false, false, true, false, false, false, false]", false);
					}
				}
			});

			// Import asks for a file, re-reads the device through refreshOptionBytes, then applies
			// the file's values; the resulting tokens replace writeCmd and wait for Apply.
			importCurrentMcuOb.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// We got no input path yet so open a dialog box to
					// get one
					FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle("Choose File");

					// Set file name extension filter to only accept .json files
					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Option bytes *.json files.", "*.json"));

					// Open the dialog box ...
					File file = fileChooser.showOpenDialog(reset.getScene().getWindow());

					// and proceeding only if a file was selected
					if (file != null) {
						refreshOptionBytes();
						importCurrentMcuObHandler(file.getAbsolutePath());
						AnalyticsManager.sendGuiRequest("CubePrg_PF_EcoSys_001",
								"[false, false, true, false, false, false, false, false]", false);
					}
				}
			});

			resetToFactroySettingsMcuOB.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent actionEvent) {
					// factoryReset is set whenever this entry exists, since both happen in the
					// same branch above.
					factoryReset.performFactoryReset();
				}
			});

			hbox.getChildren().clear();
			// Button order left to right: Unlock Chip, project-settings import, Apply, Read.
			hbox.getChildren().addAll(unlockchip, importOB, apply, reset);

			getChildren().clear();
			// The scroll pane comes first so it takes the height left over by the hint row and the
			// button bar.
			getChildren().addAll(scroll, htooltip);
			getChildren().add(hbox);
			unlockchip.setVisible(false);
			// Unlock Chip is hidden first and shown only for device ID 0x497 on a target the
			// config controller confirms.
			if (configController.deviceStructure.deviceId == 0x497 && configController.isStlinkTarget() ) {
				unlockchip.setVisible(true);
			}

			// Apply: the progress bar is cleared and set indeterminate, then programOptionBytes
			// runs its confirmation dialogs and may start the background write.
			apply.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// Reset progress component
					mainController.setProgress(0.0);
					mainController.percent.setText("0%");
					mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

					programOptionBytes();
					// The write task has already copied the flag, so clearing it here only affects
					// the next Apply.
					provision_t=false;


					// apply is disabled only when programOptionBytes started the write task; when
					// a dialog was cancelled or nothing was queued the bar jumps to 100% here,
					// while a started task sets progress itself in succeeded().
					if (!apply.isDisabled())
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainController.setProgress(1.0);
							mainController.percent.setText("100%");
						}
					});
				}
			});
			reset.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Reading again drops all pending edits because the refresh path resets
					// writeCmd.
					setupOptionBytesWindow(true);
				}
			});
			unlockchip.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					unlockchip();
				}
			});
			importOB.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Loads values from the project settings into the tree and rebuilds writeCmd
					// from them.
					setOptionBytesSettings ();
				}
			});
		}
	}

	/**
	 * Displays the Option Bytes data tree in table view
	 */
	public void displayOptionBytes() {
		// The mode is read once here; the lists below, refreshOptionBytes and the import handler
		// all rely on it matching the mode used for the last build.
		isCompact = mainController.isOptionBytesCompactView;

		scroll = new ScrollPane();

		// Contains all tables (one for each category)
		vbox = new VBox();

		boolean isEmptyCategory = false;
		// Only the list for the current mode is recreated; the other keeps whatever an earlier
		// build left, possibly null.
		if (isCompact) {
			flowPanes = new ArrayList<FlowPane>();
			optionBytesCells = new ArrayList<OptionBytesCell>();
		}
		else {
			tables = new ArrayList<TableView<OptionBytesModel>>();
			int bankIndex = 0;
		}

		FlowPane flowPane = null;
		// Cleared so a tree without a TZEN bit leaves it at 0.
		isTZEN = 0;
		// For each category, a table is created in the scroll panel
		for (int bankIndex = 0; bankIndex < periph.getBanks().size(); bankIndex++){
			for (int j = 0; j < periph.getBanks().get(bankIndex).getCategories().size(); j++) {
				if (isCompact) {
					flowPane = new FlowPane();
				}

				// Empty categories are deleted and j is stepped back so the category that moved
				// into slot j is still visited, e.g. with [A, empty, B] removing slot 1 moves B
				// there and the next pass reads it.
				isEmptyCategory = periph.getBanks().get(bankIndex).getCategories().get(j).getBits().isEmpty();
				if (isEmptyCategory) {
					periph.getBanks().get(bankIndex).getCategories().remove(j);
					j--;
					continue;
				}

				// For these devices, adjust the values of the first bit according to TZEN
				if (configController.deviceStructure.deviceId == 0x472  || configController.deviceStructure.deviceId == 0x482 || configController.deviceStructure.deviceId == 0x481) {
					for (int k = 0; k < periph.getBanks().get(bankIndex).getCategories().get(j).getBits().size(); k++) {
						if (periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getName()
								.equalsIgnoreCase("TZEN")) {
							isTZEN = periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k)
									.getBitValue();
							break;
						}
					}

					// When TZEN is 0 and the category is named "User Configuration", the value
					// list of the first bit of bank 0, category 0 loses its second entry, but only
					// if it has more than three, so four values become three and a later build
					// leaves three.
					if (isTZEN == 0 && periph.getBanks().get(bankIndex).getCategories().get(j).getName()
							.equalsIgnoreCase("User Configuration")) {
						if (periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().size() > 3) {
							periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().remove(1);
						}
					} else if (isTZEN == 1
							&& periph.getBanks().get(bankIndex).getCategories().get(j).getName()
									.equalsIgnoreCase("User Configuration")
							&& periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().size() < 4) {
						Bit oldValues =periph.getBanks().get(0).getCategories().get(0).getBits().get(0);
						periph.getBanks().get(0).getCategories().get(0).getBits().set(0, oldValues);
					}
				}

				// Set up table according to category data
				int maxCount = 0;
				// A new three-column table is made for every category; in compact mode it is not
				// shown.
				TableView<OptionBytesModel> table = prepareTable();

				ObservableList<OptionBytesModel> data = FXCollections.observableArrayList();
				// The observable list is bound before rows are added, so each add below appears in
				// the table.
				table.setItems(data);

				// Add a custom cell factory emitting specific cells used to modify their value
				@SuppressWarnings("unchecked")
				TableColumn<OptionBytesModel, Bit> val = (TableColumn<OptionBytesModel, Bit>) table.getColumns().get(1);

				val.setCellFactory(new Callback<TableColumn<OptionBytesModel, Bit>, TableCell<OptionBytesModel, Bit>>() {
					public TableCell<OptionBytesModel, Bit> call(TableColumn<OptionBytesModel, Bit> p) {return new OptionBytesCell();}
				});

				OptionBytesModel ob = null;

				// bitDescription is rebuilt per bit and becomes the tooltip in compact mode or the
				// Description column in table mode.
				String bitDescription = "";
				int tableHeight = 0;

				// For each option bytes in this category
				for (int k = 0; k < periph.getBanks().get(bankIndex).getCategories().get(j).getBits().size(); k++) {
					// A non-empty description gets a trailing line break, then each ". " becomes a
					// line break, e.g. "Foo. Bar" turns into "Foo\nBar\n".
					bitDescription = periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getDescription();
					bitDescription = bitDescription.isEmpty() ? bitDescription : bitDescription + "\n";
						bitDescription = bitDescription.replace(". ","\n");
						// Check-box bits get one more blank line followed by a line for each
						// allowed value.
						if (periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getDisplay() == Bit.DisplayNode.CHECKBOX) {
							bitDescription = bitDescription.isEmpty() ? bitDescription : bitDescription + "\n";
							// Reformat the OB description display in case of description greater than 100 char
							for (int l = 0; l < periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().size(); l++) {

								// Value texts over 100 characters get a line break and indent
								// after every '.', e.g. a 120-character text with two periods
								// gains two breaks; shorter texts are copied unchanged.
								String valueDescription = (periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription());
								String newString = new String();
								for (int ii = 0; ii < valueDescription.length(); ii++) {
									newString = newString + (valueDescription.charAt(ii));
									if(valueDescription.charAt(ii) == '.' && valueDescription.length() > 100) {
										newString = newString + "\n                    ";
									}
								}
								valueDescription = newString;
								// Value 0 is labelled Unchecked and value 1 Checked; empty texts
								// and other values are appended with no label.
								if(periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() == 0 && valueDescription.isEmpty() == false) {
									valueDescription = "Unchecked : "+  valueDescription + "\n";
								}
								if(periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() == 1 && valueDescription.isEmpty() == false) {
									valueDescription = "Checked     : "+  valueDescription + "\n";
								}
								bitDescription = bitDescription + valueDescription;
							}
						} else if(periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getDisplay() == Bit.DisplayNode.COMBOBOX) {
							for (int l = 0; l < periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().size(); l++) {
								// Combo bits list each allowed value as uppercase hex and its
								// text, e.g. 204 gives "CC : " followed by the description.
								String valueDescription = Integer.toHexString(periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().get(l).getValue()).toUpperCase()
										+ " : " + periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription() + "\n";

								bitDescription = bitDescription + valueDescription;
							}
						}

					if (isCompact) {
							String labelString = periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getName();
						Label label = new Label(labelString);
						// The cell lives outside any table, so its name is set directly for its
						// listeners, and updateItem is called by hand to build the check box,
						// combo box or text fields that getGraphic then returns.
						OptionBytesCell optionBytesCell = new OptionBytesCell();
						// In the compact mode each element is an HBox holding the Label, a spacer and the cell's editing node
						optionBytesCell.setNodeName(labelString);
						optionBytesCell.updateItem(periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k), false);
						optionBytesCells.add(optionBytesCell);
						Node currentBitNode = optionBytesCell.getGraphic();
						// Fixed 10-pixel gap between label and control.
						Region labelComponentsSpacing = new Region();
						labelComponentsSpacing.setPrefWidth(10);
						HBox container = new HBox();
						container.getChildren().addAll(label, labelComponentsSpacing, currentBitNode);
						container.setAlignment(Pos.TOP_CENTER);
						container.setAlignment(Pos.CENTER);

						// A tooltip is installed to each of the flow panes elements to display the bit value description
						Tooltip tooltip = new Tooltip(bitDescription);
						// The tooltip is installed on the whole element, so hovering the label or
						// the control shows it.
						Tooltip.install(container, tooltip);

						flowPane.getChildren().addAll(container);
						flowPane.setVgap(5);
						flowPane.setHgap(5);
						container.getStyleClass().add("OptionBytesCompactElements");

					} else {// Non compact mode
						// Each table row wraps the bit's name, the Bit itself for the Value
						// column, and the built description.
						ob = new OptionBytesModel(periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k)
								.getName(), periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k), bitDescription);
						data.add(ob);

							// count is the number of line breaks in this description and maxCount
							// the largest so far in this category; each row adds maxCount + 4,
							// e.g. descriptions with 3 and then 1 breaks add 7 and 7 for a total
							// of 14.
							int count = bitDescription.length() - bitDescription.replace("\n", "").length();
							maxCount = count > maxCount ? count : maxCount;

							tableHeight +=  (maxCount+4);
							// Column sizes adjustment
							if (periph.getBanks().get(bankIndex).getCategories().get(j).getBits().get(k).getDisplay() == Bit.DisplayNode.TEXTFIELDS) {
							table.getColumns().get(1).prefWidthProperty().bind(table.widthProperty().multiply(0.42));
							table.getColumns().get(2).minWidthProperty().bind(table.widthProperty().multiply(0.415));
						}
					}
				}

				// Wrap the table inside a titled pane
				TitledPane titledPane;

				if (isCompact) {
					// Compact panes stay open; only table panes can collapse.
					titledPane = new TitledPane(periph.getBanks().get(bankIndex).getCategories().get(j).getName(), flowPane);
					titledPane.setCollapsible(false);
				} else {
					titledPane = new TitledPane(periph.getBanks().get(bankIndex).getCategories().get(j).getName(), table);

					// Expanding or collapsing a table pane adds or removes its title, keeping
					// openTiltedPaneList in step with what is shown.
					titledPane.expandedProperty().addListener((obs, oldVal, newVal) -> {
						if (newVal) {
							openTiltedPaneList.add(titledPane.getText());
						} else {
							openTiltedPaneList.remove(titledPane.getText());
						}
					});

					// Panes whose title is in the list start expanded, others collapsed; two
					// categories sharing a title share this state.
					if (openTiltedPaneList.contains(titledPane.getText())) {
						titledPane.setExpanded(true);
					} else {
						titledPane.setExpanded(false);
					}

				}

				// Each pane follows the panel width minus 2 pixels.
				titledPane.prefWidthProperty().bind(widthProperty().add(-2));

				if (!isCompact) {
					// Compute table height in order to get no scrolling inside tables
					table.prefHeightProperty().bind(table.fixedCellSizeProperty().multiply(Bindings.size(table.getItems())).add(70+(tableHeight*6)));
					tableHeight = 0;
				}
				vbox.getChildren().add(titledPane);

				// Lets the panes share extra vertical space.
				VBox.setVgrow(titledPane,Priority.ALWAYS);

				if (!isEmptyCategory)
				{
					if (isCompact) {
						flowPanes.add(flowPane);
					} else {
						tables.add(table);
					}
				}
			}
		}

		scroll.setContent(vbox);
		VBox.setVgrow(scroll,Priority.ALWAYS);
		// No horizontal scroll bar; the panes follow the panel width instead.
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		// A table view with a single category opens it whatever the saved expansion list says.
		if (vbox.getChildren().size() == 1 && !isCompact) {
			TitledPane container = (TitledPane)vbox.getChildren().get(0);
			container.setExpanded(true);
		}
	}

	/**
	 * Expects the layout exportCurrentMcuObHandler writes: an integer deviceId and an object
	 * bitNameToValue mapping bit names to integers. A parse error, a missing key or a wrong node
	 * type lands in the catch and shows the malformed-file alert. Nothing is written to the device
	 * here; the result only replaces writeCmd for a later Apply.
	 */
	public void importCurrentMcuObHandler(String absolutePath) {

		ObjectMapper objectMapper = new ObjectMapper();
		try {
			ObjectNode rootNode = (ObjectNode) objectMapper.readTree(new File(absolutePath));

			// get the deviceID from the imported file
			int importedDeviceId = rootNode.get("deviceId").asInt();

			// check it matches with the current device ID
			if (configController.deviceStructure.deviceId != importedDeviceId) {
				Alert message = new Alert(javafx.scene.control.Alert.AlertType.ERROR,
						"the imported Option Bytes originated from a different device!",
						new ButtonType[]{});
				message.setHeaderText(null);
				message.initOwner(reset.getScene().getWindow());
				message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				message.showAndWait();
			} else {
				// if the device ID check is successful, extract bitNameToValue data from the remaining nodes
				HashMap<String, Integer> bitNameToValueMap = new HashMap<>();
				ObjectNode bitNameToValue = (ObjectNode) rootNode.get("bitNameToValue");

				// Each field becomes a name-to-integer entry, and the adapter gets the whole map
				// at once.
				Iterator<Map.Entry<String, JsonNode>> fieldsIterator = bitNameToValue.fields();
				while (fieldsIterator.hasNext()) {
					Map.Entry<String, JsonNode> field = fieldsIterator.next();
					bitNameToValueMap.put(field.getKey(), field.getValue().asInt());
				}

				// The adapter writes the file's values into periph and returns the new command
				// text plus the bit names absent from the file and the names the tree lacks, read
				// below under fixed keys.
				HashMap<String, Object> updateOptionBytesFromJsonData = OptionBytesAdapter.updateOptionBytesFromJson(periph, bitNameToValueMap);
				// Compact panes are asked to lay out again and tables to refresh their cells so
				// the new values show.
				if (isCompact) {
					for (int i = 0; i < flowPanes.size(); i++) {
						flowPanes.get(i).requestLayout();
					}
				} else {
					for (int i = 0; i < tables.size(); i++) {
						tables.get(i).refresh();
					}
				}

				// Deferred with runLater, so the command update and the warning run after this
				// handler returns; writeCmd is replaced, not merged.
				Platform.runLater(() -> {
					writeCmd  =((StringBuilder) updateOptionBytesFromJsonData.get("writeCmdStringBuilder")).toString();
					ArrayList<String> missingBitNamesInJson = (ArrayList<String>) updateOptionBytesFromJsonData.get("missingBitNamesInJson");
					ArrayList<String> surplusBitNamesInJson = (ArrayList<String>) updateOptionBytesFromJsonData.get("surplusBitNamesInJson");

					// The warning appears only when some names did not match; each list prints in
					// list form, e.g. "[A, B]".
					if (!missingBitNamesInJson.isEmpty() || !surplusBitNamesInJson.isEmpty()) {
						StringBuilder warningStringBuilder = new StringBuilder("Not all values were imported: ");
						// fill the string stringlist with the missing bit names
						if (!missingBitNamesInJson.isEmpty()) {
							warningStringBuilder.append("\n \u2022 Missing bit names from json:\n   ");
							warningStringBuilder.append(missingBitNamesInJson);
						}

						// fill the string stringlist with the surplus bit names if found
						if (!surplusBitNamesInJson.isEmpty()) {
							warningStringBuilder.append("\n \u2022 Surplus bit names in json:\n   ");
							warningStringBuilder.append(surplusBitNamesInJson);
						}
						// display the message
						Alert message = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
								warningStringBuilder.toString(),
								new ButtonType[]{});
						message.setHeaderText(null);
						message.initOwner(reset.getScene().getWindow());
						message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						message.showAndWait();
					}
				});
			}
		} catch (Exception e) {
			// Parse and format failures end here with an error alert and leave writeCmd unchanged.
			Alert message = new Alert(javafx.scene.control.Alert.AlertType.ERROR,
					"Malformed Option Bytes JSON file, aborting import.",
					new ButtonType[]{});
			message.setHeaderText(null);
			message.initOwner(reset.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
		}

	}

	/**
	 * Writes the current MCU's Option Bytes to a JSON file, using the deviceId
	 * and bit_name:bit_value format (independent from the data representation format
	 * inside the JSON peripheral tree).
	 * @param absolutePath path to the JSON file where to write the data
	 */
	public void exportCurrentMcuObHandler(String absolutePath) {
		// A missing extension is appended, e.g. "ob" becomes "ob.json".
		try {
			if (!absolutePath.endsWith(".json")) {
				absolutePath += ".json";
			}
			ObjectMapper objectMapper = new ObjectMapper();
			ObjectNode rootNode = objectMapper.createObjectNode();

			// put the deviceID to the root of the file
			rootNode.put("deviceId", configController.deviceStructure.deviceId);
			// create a deviceNode with all the names as keys
			ObjectNode bitNameToValue = objectMapper.createObjectNode();
			// Every bit of every bank and category is stored by name with its current value; if
			// two bits share a name, the later one overwrites the earlier entry.
			for (int i = 0; i < periph.getBanks().size(); i++){
				for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
					for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
						Bit currentBit = periph.getBanks().get(i).getCategories().get(j).getBits().get(k);
						bitNameToValue.put(currentBit.getName(), currentBit.getBitValue());
					}
				}
			}
			rootNode.set("bitNameToValue", bitNameToValue);

			// write our new JSON file
			objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(absolutePath), rootNode);
		} catch (JsonProcessingException e) {
			// Write failures are rethrown unchecked, so they reach the menu handler that called
			// this method.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Re-reads the device into a local tree that shadows the field. With the same category count
	 * and no pending TZEN=1, the new values are copied into the displayed tree; otherwise a new
	 * OptionBytesWindow replaces this one. On both paths writeCmd ends as "-ob ".
	 */
	public void refreshOptionBytes() {
		configController.stopConnectionMonitor();
		Peripheral periph = OptionBytesAdapter.initOptionBytes();
		// On a failed read the alert is shown, the monitor restarted, and the view and writeCmd
		// stay as they were.
		if (periph == null) {
			// Inform user
			Alert message = new Alert(javafx.scene.control.Alert.AlertType.ERROR,
					"Unable to read Option bytes",
					new ButtonType[]{});
			message.setHeaderText(null);
			message.initOwner(reset.getScene().getWindow());
			message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			message.showAndWait();
			configController.startConnectionMonitor();
			return;
		}
		int oldCategoriesNb = 0;
		int newCategoriesNb = 0;
		boolean isEmptyCategory = false;
		// Empty categories are dropped the same way displayOptionBytes drops them, so the two
		// counts compare like for like.
		for (int bankIndex = 0; bankIndex < periph.getBanks().size(); bankIndex++) {
			for (int j = 0; j < periph.getBanks().get(bankIndex).getCategories().size(); j++) {
				isEmptyCategory = periph.getBanks().get(bankIndex).getCategories().get(j).getBits().isEmpty();
				if (isEmptyCategory) {
					periph.getBanks().get(bankIndex).getCategories().remove(j);
					j--;
				} else {
					newCategoriesNb++;
				}
			}
		}
		// The old count comes from the list of the mode used for the last build.
		if (isCompact) {
			oldCategoriesNb = flowPanes.size();
		} else {
			oldCategoriesNb = tables.size();
		}
		// A pending TZEN=1 token also takes the rebuild path, which re-runs the TZEN-dependent
		// trimming in displayOptionBytes.
		if (oldCategoriesNb == newCategoriesNb && !writeCmd.contains("TZEN=1")) {
			// Called with the fresh tree first and the displayed tree second; the existing cells
			// keep pointing at the displayed tree's Bit objects.
			OptionBytesAdapter.updateOptionBytes(periph, this.periph);
			// Force tables to re-display values
			if (isCompact) {
				for (int i = 0; i < flowPanes.size(); i++) {
					flowPanes.get(i).requestLayout();
				}
			} else {
				for (int i = 0; i < tables.size(); i++) {
					tables.get(i).refresh();
				}
			}
		} else {
			// If the category number is different generate a new OB window
			mainController.addLogMessage("Option byte refresh");
			// The new window starts with an empty expansion list, so its table panes open
			// collapsed unless only one category exists.
			mainController.optionBytes = new OptionBytesWindow(configController,mainController,"",new ArrayList<String>());
			mainController.displayOptionBytesWindow();
		}

		// The monitor is restarted and writeCmd cleared on both the update and the rebuild path.
		configController.startConnectionMonitor();
		mainController.setProgress(1.0);
		writeCmd = "-ob ";

	}




	/**
	 * Writes Option Bytes using arguments to CLI command
	 */
	private void programOptionBytes() {
		// The checks below match substrings of writeCmd, so they look for the decimal values combo
		// cells queue, e.g. choosing "CC" queues RDP=204. Any return skips the write. Alerts built
		// with no button types get JavaFX's default buttons, OK and Cancel for a confirmation,
		// which is why results are compared with ButtonType.OK and ButtonType.CANCEL.
		AnalyticsManager.sendGuiRequest("CubePRG_PF_OptionBytes", "true", false);
		if (writeCmd.contains("RDP=204") || writeCmd.contains("rdp=204")) {
			Alert alert1;

			// Four device IDs get a message about an OEM2 password, the others a warning that the
			// level cannot be lowered again; the second, cancellable check follows only after OK.
			if(configController.deviceStructure.deviceId == 0x482 || configController.deviceStructure.deviceId == 0x481 || configController.deviceStructure.deviceId == 0x489
					|| configController.deviceStructure.deviceId == 0x459) {
				alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"You can provision an OEM2 password to be able to disable RDP level 2! ",
						new ButtonType[]{});
			}
			else
			{
				alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"When enabling read protection level 2, it's no more possible to go back to level 1 or 0!\nAll debug features will be disabled FOREVER",
						new ButtonType[]{});
			}
			alert1.setHeaderText(null);
			alert1.initOwner(apply.getScene().getWindow());
			alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			Optional<ButtonType> result1 = alert1.showAndWait();
			if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
				// The Cancel button was clicked.
				return;
			} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
				// The Ok button was clicked.
				Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"Are you sure ?\nAll debug features will be disabled FOREVER",
						new ButtonType[]{});
				alert2.setHeaderText(null);
				alert2.initOwner(apply.getScene().getWindow());
				alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				Optional<ButtonType> result2 = alert2.showAndWait();
				if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
					// The Cancel button was clicked.
					return;
				}
			}
		}





		// For device IDs 0x489 and 0x459, an RDP=187 or BOOT_LOCK=1 token first reads a register
		// word and asks twice only when that word matches the tested bits.
		if (configController.deviceStructure.deviceId == 0x489 || configController.deviceStructure.deviceId == 0x459) {
			if (writeCmd.contains("RDP=187")  || writeCmd.contains("rdp=187") ) {
				PointerByReference data = new PointerByReference();
				// ReadMemory fills data with a pointer to the 4 bytes read, and getInt(0) takes
				// them as one int.
				programmer.ReadMemory(0x40022080, data, 4);
				final int dataNeeded = data.getValue().getInt(0);
				// The dialogs appear only when bit 16 of the word is set, e.g. 0x00010000 or
				// 0x000100AA.
				if ((dataNeeded & 0x10000) == 0x10000) {
					Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
							"When enabling read protection level 1 while BOOT_LOCK is set to 1 , it's no more possible to go back to level 0!\n would you like to continue ?",
							new ButtonType[]{});
					alert1.setHeaderText(null);
					alert1.initOwner(apply.getScene().getWindow());
					alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result1 = alert1.showAndWait();
					if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
						Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"Are you sure ?\nit's no more possible to go back to level 0",
								new ButtonType[]{});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						Optional<ButtonType> result2 = alert2.showAndWait();
						if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
							// The Cancel button was clicked.
							return;
						}
					}
				}
			}
			else if	(writeCmd.contains("BOOT_LOCK=1") || writeCmd.contains("boot_lock=1")  || writeCmd.contains("BOOT_lOCK=1")) {
				PointerByReference data = new PointerByReference();
				programmer.ReadMemory(0x40022020, data, 4);
				final int dataNeeded  = data.getValue().getInt(0);
				// Warns unless the word contains every bit of 0xAA and every bit of 0xCC; e.g.
				// 0xEE passes both tests, while 0xAA fails the second since 0xAA & 0xCC is 0x88.
				if (!Long.toHexString(dataNeeded & 0xAA).equals(Long.toHexString(0xAA)) || !Long.toHexString(dataNeeded & 0xCC).equals(Long.toHexString(0XCC))  ) {
					Alert alert1 = new Alert(AlertType.CONFIRMATION,
						"When enabling BOOT_LOCK while read protection is in  level 1 , it's no more possible to go back to level 0!\n would you like to continue ?",
						new ButtonType[]{});
					alert1.setHeaderText(null);
					alert1.initOwner(apply.getScene().getWindow());
					alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result1 = alert1.showAndWait();
					if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					}
					else if (result1.isPresent() && result1.get() == ButtonType.OK) {
						Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"Are you sure ?\nit's no more possible to go back to level 0",
								new ButtonType[]{});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						Optional<ButtonType> result2 = alert2.showAndWait();
						if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
							// The Cancel button was clicked.
							return;
						}
					}
				}
			}
		}

		if (configController.deviceStructure.deviceId == 0x485  ) {
			if (writeCmd.contains("VDDIO_HSLV=1") || writeCmd.contains("vddio_hslv=1")) {
				// A WARNING alert gets only an OK button by default, so confirming it leads to the
				// second, cancellable dialog.
				Alert alert1 = new Alert(AlertType.WARNING,
						"The I/O HSLV configuration bit must not be set if the I/O supply (VDD) is above 2.7 V. \nThere is no hardware protection associated to this feature so it is recommended to use it only as a static configuration for fixed I/O supply.",
						new ButtonType[] { });
				alert1.setHeaderText(null);
				alert1.initOwner(apply.getScene().getWindow());
				alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				Optional<ButtonType> result1 = alert1.showAndWait();
				if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
					// The Cancel button was clicked.
					return;
				} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
					Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
							"Are you sure ?\nSetting it while the voltage is higher than 2.7 V can damage the device.",
							new ButtonType[]{});
					alert2.setHeaderText(null);
					alert2.initOwner(apply.getScene().getWindow());
					alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result2 = alert2.showAndWait();
					if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					}
				}
			} else if (writeCmd.contains("PRODUCT_STATE=114")) {
				// PRODUCT_STATE closed
				Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"Before entering the Closed state, it is recommended to reconfigure the MPU to fit with application security configuration. \nDo you confirm switching to Closed state ?",
						new ButtonType[]{});
				alert1.setHeaderText(null);
				alert1.initOwner(apply.getScene().getWindow());
				alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("No");
				((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Yes");
				Optional<ButtonType> result1 = alert1.showAndWait();
				if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
					return;
				}
			}
		}

		// PRODUCT_STATE change
		if (configController.deviceStructure.deviceId == 1156 && writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=237")) {

			PointerByReference data = new PointerByReference();
			programmer.ReadMemory(0x40022050, data, 4);
			final int dataNeeded = data.getValue().getInt(0);
			// The current state is bits 8 to 15 of the word as lowercase hex, e.g. a word
			// 0x0000ED42 gives "ed00".
			String prodState = Long.toHexString(dataNeeded & 0xFF00);

			if (!writeCmd.contains("PRODUCT_STATE=92")) {
				if (prodState.equals("ed00") ) {
					Optional<ButtonType> result = Optional.empty();
					ButtonType YESb = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// Alert to move to the privilegied state
					if (!writeCmd.contains("PRODUCT_STATE=23")) {
						Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.\n\nDo you confirm to move to provisioning state ?\n",
								new ButtonType[] { YESb, NOb, closeb });

						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						result = alert.showAndWait();
						if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
							return;
						}
					}
					//Offer the possibility to change the prod state only 23 if not already provisionned ff !!!!
					if (!prodState.equals("1700")) {
						// The rewrite needs a space after the value, which every queued token has,
						// so "PRODUCT_STATE=198 " becomes "PRODUCT_STATE=23 "; values outside the
						// list are left as they are.
						writeCmd = writeCmd.replaceFirst("PRODUCT_STATE=((46)|(198)|(114)|(154)|(163)) ","PRODUCT_STATE=23 ");
					}
					Optional<ButtonType> result2 = Optional.empty();
					ButtonType YESb1 = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb1 = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// When the command now targets 23, a default DA-Config is offered: Cancel
					// stops the write, No warns and leaves provision_t false, Yes sets provision_t
					// true.
					if (writeCmd.contains("PRODUCT_STATE=23") && !prodState.equals("1700") && ((result.isPresent() && result.get() == YESb) || writeCmd.contains("PRODUCT_STATE=23"))) {
						Alert alert = new Alert(AlertType.CONFIRMATION,
								"Do you want to provision a Default DA-Config ?",
								new ButtonType[] { YESb1, NOb1, closeb1 });

						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						result2 = alert.showAndWait();
						if (result2.isPresent() && (result2.get() == closeb1)) {
							return;
						}
						else if (result2.isPresent() && (result2.get() == NOb1)) {
							Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
									"To not BLOCk the device, set a DA-Config !",
									new ButtonType[] {  });
							alert1.setHeaderText(null);
							alert1.initOwner(apply.getScene().getWindow());
							alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							alert1.showAndWait();
							provision_t = false;
						}
						else {
							provision_t = true;
							Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
									"Default DA_config: It contains a ST defined DA provisioning. With ST DA key value + full regression permission.\nWARNING: For final product you have to define your own DA provisioning key value + permissions.\n",
									new ButtonType[] {  });
							alert1.setHeaderText(null);
							alert1.initOwner(apply.getScene().getWindow());
							alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							alert1.showAndWait();
						}
					}
				}
			}

			else {
				// In this case we want to regress to locked !!!
				Optional<ButtonType> result = Optional.empty();
				Alert alert = new Alert(AlertType.CONFIRMATION,
						"When switching to PRODUCT_STATE locked, it's no more possible to perform regression.\nAll debug features will be disabled FOREVER !\n\nDo you confirm to move to Locked state ?",
						new ButtonType[] { });

				alert.setHeaderText(null);
				alert.initOwner(apply.getScene().getWindow());
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				alert.getButtonTypes().clear();
				alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

				Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
				Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
				Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);

				noButton.setDefaultButton(true);
				yesButton.setDefaultButton(false);
				cancelButton.setDefaultButton(false);

				result = alert.showAndWait();
				if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
					return;
				}
				else {
					// Final confirmation is needed to avoid user risk
						Alert alert2= new Alert(AlertType.CONFIRMATION,
								"All debug features will be disabled FOREVER !",
								new ButtonType[] {});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result2 = alert2.showAndWait();
					if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
						return;
					}
				}
			}
		}

		// PRODUCT_STATE change
		if (configController.deviceStructure.deviceId == 1144 && writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=237")) {

			PointerByReference data = new PointerByReference();
			programmer.ReadMemory(0x40022050, data, 4);
			final int dataNeeded = data.getValue().getInt(0);
			String prodState = Long.toHexString(dataNeeded & 0xFF00);

			if (!writeCmd.contains("PRODUCT_STATE=92")) {
				if (prodState.equals("ed00") ) {
					Optional<ButtonType> result = Optional.empty();
					ButtonType YESb = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// Alert to move to the privilegied state
					if (!writeCmd.contains("PRODUCT_STATE=23")) {
						Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.\n\nDo you confirm to move to provisioning state ?\n",
								new ButtonType[] { YESb, NOb, closeb });

						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						result = alert.showAndWait();
						if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
							return;
						}
					}
					//Offer the possibility to change the prod state only 23 if not already provisioned ff !!!!
					if ( !prodState.equals("1700")) {
						writeCmd = writeCmd.replaceFirst("PRODUCT_STATE=((46)|(198)|(114)|(154)|(163)) ","PRODUCT_STATE=23 ");
					}
					Optional<ButtonType> result2 = Optional.empty();
					ButtonType YESb1 = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb1 = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					if ( writeCmd.contains("PRODUCT_STATE=23") && !prodState.equals("1700") && ((result.isPresent() && result.get() == YESb) || writeCmd.contains("PRODUCT_STATE=23"))) {
						Alert alert = new Alert(AlertType.CONFIRMATION,
								"Do you want to provision a Default DA-Config ?",
								new ButtonType[] { YESb1, NOb1, closeb1 });

						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						result2 = alert.showAndWait();
						if (result2.isPresent() && (result2.get() == closeb1)) {
							return;
						}
						else if (result2.isPresent() && (result2.get() == NOb1)) {
							Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
									"To not BLOCk the device, set a DA-Config !",
									new ButtonType[] {  });
							alert1.setHeaderText(null);
							alert1.initOwner(apply.getScene().getWindow());
							alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							alert1.showAndWait();
							provision_t = false;
						}
						else {
							provision_t = true;
							Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
									"Default DA_config: It contains a ST defined DA provisioning. With ST DA key value + full regression permission.\nWARNING: For final product you have to define your own DA provisioning key value + permissions.\n",
									new ButtonType[] {  });
							alert1.setHeaderText(null);
							alert1.initOwner(apply.getScene().getWindow());
							alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							alert1.showAndWait();
						}
					}
				}
			}

			else {
				// In this case we want to regress to locked !!!
				Optional<ButtonType> result = Optional.empty();
				Alert alert = new Alert(AlertType.CONFIRMATION,
						"When switching to PRODUCT_STATE locked, it's no more possible to perform regression.\nAll debug features will be disabled FOREVER !\n\nDo you confirm to move to Locked state ?",
						new ButtonType[] { });

				alert.setHeaderText(null);
				alert.initOwner(apply.getScene().getWindow());
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				alert.getButtonTypes().clear();
				alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

				Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
				Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
				Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);

				noButton.setDefaultButton(true);
				yesButton.setDefaultButton(false);
				cancelButton.setDefaultButton(false);

				result = alert.showAndWait();
				if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
					return;
				}
				else {
					// Final confirmation is needed to avoid user risk
						Alert alert2= new Alert(AlertType.CONFIRMATION,
								"All debug features will be disabled FOREVER !",
								new ButtonType[] {});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result2 = alert2.showAndWait();
					if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
						return;
					}
				}
			}
		}

		// PRODUCT_STATE change, with check of the factory DA-Config in OTP
		if (configController.deviceStructure.deviceId == 1140 && writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=237")) {

			PointerByReference data = new PointerByReference();
			programmer.ReadMemory(0x40022050, data, 4);
			final int dataNeeded = data.getValue().getInt(0);
			String prodState = Long.toHexString(dataNeeded & 0xFF00);

			PointerByReference dataOTP = new PointerByReference();
			programmer.ReadMemory(0x08FFF000, dataOTP, 4);
			final int dataNeededOTP = dataOTP.getValue().getInt(0);
			// Long.toHexString of an int extends the sign, so the string equals "ffffffffffffffff"
			// only when the word is 0xFFFFFFFF.
			String OTP = Long.toHexString(dataNeededOTP);
			
			if (!writeCmd.contains("PRODUCT_STATE=92")) {
				if (prodState.equals("ed00") ) {
					Optional<ButtonType> result = Optional.empty();
					ButtonType YESb = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// Alert to move to the privilegied state
					if (!writeCmd.contains("PRODUCT_STATE=23")) {
						// The provisioning prompt appears only when that word is all ones.
						if(OTP.equals("ffffffffffffffff")) {
							Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
									"Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.\n\nDo you confirm to move to provisioning state ?\n",
									new ButtonType[] { YESb, NOb, closeb });

							alert.setHeaderText(null);
							alert.initOwner(apply.getScene().getWindow());
							alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							result = alert.showAndWait();
							if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
								return;
							}
						}
					}

					ButtonType OKb2 = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
					ButtonType closeb2 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// The DA-Config warning has custom OK and Cancel buttons; Cancel stops the
					// write.
					if ((writeCmd.contains("PRODUCT_STATE=23") || (result.isPresent() && result.get() == YESb)) && OTP.equals("ffffffffffffffff")) {
						Alert alert = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
								"To not BLOCk the device, set a DA-Config !",
								new ButtonType[] {OKb2 , closeb2});
						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						Optional<ButtonType> result1 = alert.showAndWait();
						if (result1.isPresent() && (result1.get() == closeb2)) {
							return;
						}
					}
				}
				// From state "1700", moving on while the word is all ones needs a confirmation
				// first.
				if (prodState.equals("1700") ) {

					Optional<ButtonType> result2 = Optional.empty();
					ButtonType YESb1 = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb1 = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					if (!writeCmd.contains("PRODUCT_STATE=92")) {
						if(OTP.equals("ffffffffffffffff")) {
							Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
									"Your DA-Config are not initialized !\n\nDo you confirm to switch the PRODUCT_STATE ?\n",
									new ButtonType[]{YESb1, NOb1, closeb1});

							alert2.setHeaderText(null);
							alert2.initOwner(apply.getScene().getWindow());
							alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							result2 = alert2.showAndWait();
							if (result2.isPresent() && (result2.get() == NOb1 || result2.get() == closeb1)) {
								return;
							}

						}
					}
				}
			}

			else {
				// In this case we want to regress to locked !!!
				Optional<ButtonType> result = Optional.empty();
				// Locked-state flow identical to the one for device ID 1156.
				Alert alert = new Alert(AlertType.CONFIRMATION,
						"When switching to PRODUCT_STATE locked, it's no more possible to perform regression.\nAll debug features will be disabled FOREVER !\n\nDo you confirm to move to Locked state ?",
						new ButtonType[] { });

				alert.setHeaderText(null);
				alert.initOwner(apply.getScene().getWindow());
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				alert.getButtonTypes().clear();
				alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

				Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
				Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
				Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);

				noButton.setDefaultButton(true);
				yesButton.setDefaultButton(false);
				cancelButton.setDefaultButton(false);

				result = alert.showAndWait();
				if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
					return;
				}
				else {
					// Final confirmation is needed to avoid user risk
						Alert alert2= new Alert(AlertType.CONFIRMATION,
								"All debug features will be disabled FOREVER !",
								new ButtonType[] {});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result2 = alert2.showAndWait();
					if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
						return;
					}
				}
			}
		}



		// STM32H7RS PRODUCT_STATE change
		if ((configController.deviceStructure.deviceId == 0x485) && configController.stlinkPort.getSelectionModel().getSelectedIndex() != 2 && writeCmd.contains("PRODUCT_STATE") && !writeCmd.contains("PRODUCT_STATE=57")) {

			// The current state comes from the programmer as a decimal string.
			String prodState = Integer.toString(programmer.getProdStateViper()); //Get ProdState value

			if (!writeCmd.contains("PRODUCT_STATE=92")) {

				// A request for 255 ends programOptionBytes here, so nothing is written.
				if (writeCmd.contains("PRODUCT_STATE=255")) {
					return;
				}

				// Prompts only when the current state is 57.
				if (prodState.equals("57") ) {
					Optional<ButtonType> result = Optional.empty();
					ButtonType YESb = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// Alert to move to the privilegied state
					if (!writeCmd.contains("PRODUCT_STATE=23")) {
						Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"Use Provisioning state to provision the device credentials (DA-config, keys, …) before moving to any other state. Otherwise  any regression are not possible.\n\nDo you confirm to move to provisioning state ?\n",
								new ButtonType[] { YESb, NOb, closeb });

						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						result = alert.showAndWait();
						if (result.isPresent() && (result.get() == NOb || result.get() == closeb)) {
							return;
						}
					}
					if ( !prodState.equals("23")) {
						// Only a queued 114 is rewritten to 23 on this device.
						writeCmd = writeCmd.replaceFirst("PRODUCT_STATE=(114) ","PRODUCT_STATE=23 ");
					}
					Optional<ButtonType> result2 = Optional.empty();
					ButtonType YESb1 = new ButtonType("YES", ButtonBar.ButtonData.YES);
					ButtonType NOb1 = new ButtonType("NO", ButtonBar.ButtonData.NO);
					ButtonType closeb1 = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
					// Same DA-Config offer and provision_t handling as for device ID 1156.
					if ( writeCmd.contains("PRODUCT_STATE=23") && !prodState.equals("23") && ((result.isPresent() && result.get() == YESb) || writeCmd.contains("PRODUCT_STATE=23"))) {
						Alert alert = new Alert(AlertType.CONFIRMATION,
								"Do you want to provision a Default DA-Config ?",
								new ButtonType[] { YESb1, NOb1, closeb1 });

						alert.setHeaderText(null);
						alert.initOwner(apply.getScene().getWindow());
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						result2 = alert.showAndWait();
						if (result2.isPresent() && (result2.get() == closeb1)) {
							return;
						}
						else if (result2.isPresent() && (result2.get() == NOb1)) {
							Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
									"To not BLOCk the device, set a DA-Config !",
									new ButtonType[] {  });
							alert1.setHeaderText(null);
							alert1.initOwner(apply.getScene().getWindow());
							alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							alert1.showAndWait();
							provision_t = false;
						}
						else {
							provision_t = true;
							Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.WARNING,
									"Default DA_config: It contains a ST defined DA provisioning. With ST DA key value + full regression permission.\nWARNING: For final product you have to define your own DA provisioning key value + permissions.\n",
									new ButtonType[] {  });
							alert1.setHeaderText(null);
							alert1.initOwner(apply.getScene().getWindow());
							alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
							alert1.showAndWait();
						}
					}
				}
			}

			else {
				// In this case we want to regress to locked !!!
				Optional<ButtonType> result = Optional.empty();
				// Locked-state flow as above.
				Alert alert = new Alert(AlertType.CONFIRMATION,
						"When switching to PRODUCT_STATE locked, it's no more possible to perform regression.\nAll debug features will be disabled FOREVER !\n\nDo you confirm to move to Locked state ?",
						new ButtonType[] { });

				alert.setHeaderText(null);
				alert.initOwner(apply.getScene().getWindow());
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				alert.getButtonTypes().clear();
				alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);

				Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
				Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
				Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);

				noButton.setDefaultButton(true);
				yesButton.setDefaultButton(false);
				cancelButton.setDefaultButton(false);

				result = alert.showAndWait();
				if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CANCEL)) {
					return;
				}
				else {
					// Final confirmation is needed to avoid user risk
						Alert alert2= new Alert(AlertType.CONFIRMATION,
								"All debug features will be disabled FOREVER !",
								new ButtonType[] {});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result2 = alert2.showAndWait();
					if (result2.isPresent() && (result2.get() == ButtonType.NO || result2.get() == ButtonType.CANCEL)) {
						return;
					}
				}
			}
		}

		// BOOT_LOCK activation
		if (writeCmd.contains("BOOT_LOCK=1") || writeCmd.contains("boot_lock=1")) {
			if ((configController.deviceStructure.deviceId == 0x472 || configController.deviceStructure.deviceId == 0x482 || configController.deviceStructure.deviceId == 0x481)) {
				Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"When enabling BOOT_LOCK, the boot is always forced to base address value programmed in SECBOOTADD0 !\nIt may prevent disabling TrustZone and RDP.",
						new ButtonType[] {});
				alert1.setHeaderText(null);
				alert1.initOwner(apply.getScene().getWindow());
				alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				Optional<ButtonType> result1 = alert1.showAndWait();
				if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
					// The Cancel button was clicked.
					return;
				} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
					// The Ok button was clicked.
					Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
							"Are you sure ?\nYour device may be lost FOREVER",
							new ButtonType[] {});
					alert2.setHeaderText(null);
					alert2.initOwner(apply.getScene().getWindow());
					alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result2 = alert2.showAndWait();
					if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					}
				}
			}
		}
//		Case of RDP when TZeN is enabled
		if (writeCmd.contains("RDP") && !writeCmd.contains("RDP=170") && isTZEN == 1 &&
				(configController.deviceStructure.deviceId == 0x472  || configController.deviceStructure.deviceId == 0x482 || configController.deviceStructure.deviceId == 0x481)) {
			Alert alert1;
			if (configController.deviceStructure.deviceId == 0x472) {
				alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"Enabling RDP when TrustZone is active !\nIf no valid secure code booting and calling non-secure code, it may prevent disabling TrustZone and RDP.\nWe strongly recommend that you keep nSWBOOT0 checked in order to be able to switch manually boot address from FLASH to RSS using external BOOT0 Pin.",
						new ButtonType[] {});
			} else {
				alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"Enabling RDP when TrustZone is active !\nIf no valid secure code booting and calling non-secure code, it may prevent disabling TrustZone and RDP.",
						new ButtonType[] {});
			}
			alert1.setHeaderText(null);
			alert1.initOwner(apply.getScene().getWindow());
			alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			Optional<ButtonType> result1 = alert1.showAndWait();
			if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
				// The Cancel button was clicked.
				return;
			} else if (result1.isPresent() && result1.get() == ButtonType.OK) {
				// The Ok button was clicked.
				Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"Are you sure ?\nYour device may be lost FOREVER ",
						new ButtonType[] {});
				alert2.setHeaderText(null);
				alert2.initOwner(apply.getScene().getWindow());
				alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				Optional<ButtonType> result2 = alert2.showAndWait();
				if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
					// The Cancel button was clicked.
					return;
				}
			}
		}
		// A TZEN token while TZEN was set when displayed shows an information alert, which gets
		// only OK by default, and the flow continues.
		if (writeCmd.contains("TZEN") && isTZEN != 0 && (configController.deviceStructure.deviceId == 0x472 || configController.deviceStructure.deviceId == 0x482 || configController.deviceStructure.deviceId == 0x481)  ) {
			Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.INFORMATION,
					"To disable Trust Zone Option Byte is mandatory to do : \nRDP regression from level 1 to level 0 and uncheck TZEN OB simultaneously.",
					new ButtonType[] {});
			alert1.setHeaderText(null);
			alert1.initOwner(apply.getScene().getWindow());
			alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			Optional<ButtonType> result1 = alert1.showAndWait();
			if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
				// The Cancel button was clicked.
				return;
			}
		}


		// Board name from the device structure bytes, used only by the BOR_LEV check below.
		String boardName =Programmer.byteArrayToString(configController.deviceStructure.board);

		// STM32U599J-DK2 / STM32U5G9J-DK2
		if ( writeCmd.contains("BOR_LEV") && (configController.deviceStructure.deviceId == 0x481 || configController.deviceStructure.deviceId == 0x476)  && ((boardName.matches("STM32U599J-DK")) || boardName.matches("STM32U599J") ||boardName.matches("STM32U5G9J-DK") ||boardName.matches("STM32U5G9J-DK2"))
				) {

				Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"this board is powered by 1.8 volt.\nAny BOR_Lev value different from 0 will make your board unusable.",
						new ButtonType[] { });
				alert1.setHeaderText(null);
				alert1.initOwner(apply.getScene().getWindow());
				alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				Optional<ButtonType> result1 = alert1.showAndWait();
				if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
					// The Cancel button was clicked.
					return;
				}

		}

		// Check if secure area is activated
		// Display Alert warning
		if( (writeCmd.contains("SEC_AREA_START") || writeCmd.contains("SEC_AREA_END"))  &&  (configController.deviceStructure.deviceId == 0x450 || configController.deviceStructure.deviceId == 0x480 || configController.deviceStructure.deviceId == 0x483) ) {
		if (isActivateSecureArea(writeCmd) == 1 || isActivateSecureArea(writeCmd) ==2) {
				if(isActivateSecureArea(writeCmd) == 1) {
					Alert alert1 = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION,
							"The whole bank will be in secure access only",
							new ButtonType[] {});
					alert1.setHeaderText(null);
					alert1.initOwner(apply.getScene().getWindow());
					alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result1 = alert1.showAndWait();
					if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					}
				}
			// Check shark DMES value if activated
			if (!isSharkDMESActivated()) {
				Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
						"You must put a valid secure/non-secure application code.\nIt is highly recommended to select the correct DMES bit values",
						new ButtonType[] {});
					alert1.setHeaderText(null);
					alert1.initOwner(apply.getScene().getWindow());
					alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result1 = alert1.showAndWait();
					if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					}

					else if (result1.isPresent() && result1.get() == ButtonType.OK) {
						Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"You may lose your device if you don't be careful !\nIf you are conscious about that then Go ahead.",
								new ButtonType[] {});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						Optional<ButtonType> result2 = alert2.showAndWait();
						if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
							// The Cancel button was clicked.
							return;
						}
					}
			} else {
				// Display Alert Warning
					Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
							"You must put a valid secure/non-secure application code.\nIt is highly recommended to select the correct DMES bit values",
							new ButtonType[] {});
					alert1.setHeaderText(null);
					alert1.initOwner(apply.getScene().getWindow());
					alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
					Optional<ButtonType> result1 = alert1.showAndWait();
					if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
						// The Cancel button was clicked.
						return;
					}
					else if (result1.isPresent() && result1.get() == ButtonType.OK) {
						Alert alert2 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
								"You may lose your device if you don't be careful !\nif you are conscious about that then Go ahead.",
								new ButtonType[] {});
						alert2.setHeaderText(null);
						alert2.initOwner(apply.getScene().getWindow());
						alert2.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						Optional<ButtonType> result2 = alert2.showAndWait();
						if (result2.isPresent() && result2.get() == ButtonType.CANCEL) {
							// The Cancel button was clicked.
							return;
						}
					}
			}
		} else {
			Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.INFORMATION,
					"It is important to select the correct DMES value\nYou may lose your device if an unwanted remaining code is stored in a secure area !",
					new ButtonType[] {});
			alert1.setHeaderText(null);
			alert1.initOwner(apply.getScene().getWindow());
			alert1.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			Optional<ButtonType> result1 = alert1.showAndWait();
			if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
				// The Cancel button was clicked.
				return;
			}
		}
		}

		// "-ob " alone means no edit is queued, so nothing is written and the Apply handler sets
		// the bar to 100%.
		if (!writeCmd.equals("-ob ")) {
			mainController.addLogMessage("Option byte command : " + writeCmd);
			// Connection controls, Apply and Read are disabled and the monitor stopped until the
			// task finishes.
			configController.disableConnection(true);
			apply.setDisable(true);
			reset.setDisable(true);
			configController.stopConnectionMonitor();

			Task<Integer> obWrite = new Task<Integer>() {
				int writeStatus=0;
				// Copied when the task is created, because the Apply handler clears provision_t as
				// soon as programOptionBytes returns.
				final boolean provision = provision_t;
				@Override
				protected Integer call() throws Exception {
					// writeCmd is read here on the worker thread, at the time the task runs.
					writeStatus = OptionBytesAdapter.writeOptionBytes(writeCmd);
					if (provision) {
						// Default DA-Config provisioning runs after the write on the same worker
						// thread.
						defaultDAConfigProvisionningHandler();
					}
					return writeStatus;
				}

				@Override
				protected void succeeded() {
					// A non-zero status sets the bar to the failure value at once.
					if((Integer)this.getValue() != 0) mainController.setProgress(2.0);

					configController.disableConnection(false);
					apply.setDisable(false);
					reset.setDisable(false);
					// Check if device has been disconnected
					Programmer programmer = Programmer.getInstance();
					// A value of 0 from the connection check disconnects and skips the reload.
					if(programmer.checkDeviceConnection() == 0)
					{
						configController.disconnect();
						mainController.setProgress(1.0);
						return;
					}
					else {
						// Refresh Option Bytes data with current values

						setupOptionBytesWindow(true);

						// Status 0 shows 100%; any other value shows the failure value with 0%.
						if ((writeStatus) == 0) {
							mainController.setProgress(1.0);
							mainController.percent.setText("100%");
						} else {
							mainController.setProgress(2.0);
							mainController.percent.setText("0%");
						}
					}
				}
			};

			Thread obWriteThread = new Thread(obWrite, "Option bytes programming");
			// A daemon thread, so a running write does not keep the JVM alive on exit.
			obWriteThread.setDaemon(true);
			obWriteThread.start();
		}
	}

	/**
	 * Prepares the table inside the TitledPane to receive data from the Option Bytes peripheral tree.
	 *
	 * @return the prepared table that will contain option bytes informations for a category
	 */
	private TableView<OptionBytesModel> prepareTable() {

		// Columns are Name, Value and Description in that order; displayOptionBytes depends on
		// Value being index 1 and Description index 2.
		TableView<OptionBytesModel> table = new TableView<OptionBytesModel>();

		TableColumn<OptionBytesModel, String> nameCol = new TableColumn<OptionBytesModel, String>("Name");
		TableColumn<OptionBytesModel, Bit> valueCol = new TableColumn<OptionBytesModel, Bit>("Value");
		TableColumn<OptionBytesModel, String> descriptionCol = new TableColumn<OptionBytesModel, String>("Description");

		// Setup the cell value factories of the columns
		nameCol.setCellValueFactory(new PropertyValueFactory<OptionBytesModel, String>("name"));
		valueCol.setCellValueFactory(new PropertyValueFactory<OptionBytesModel, Bit>("value"));
		descriptionCol.setCellValueFactory(new PropertyValueFactory<OptionBytesModel, String>("description"));

		// Do not allow sorting
		nameCol.setSortable(false);
		valueCol.setSortable(false);
		descriptionCol.setSortable(false);

		//Prepare the table
		table.getColumns().add(nameCol);
		table.getColumns().add(valueCol);
		table.getColumns().add(descriptionCol);

		//Initial columns layout
		nameCol.prefWidthProperty().bind(table.widthProperty().multiply(0.15));
		valueCol.prefWidthProperty().bind(table.widthProperty().multiply(0.2));
		descriptionCol.minWidthProperty().bind(table.widthProperty().multiply(0.635));
		valueCol.setStyle( "-fx-padding: 8;");

		// Change defaults setting for cell alignment
		nameCol
				.setCellFactory(new Callback<TableColumn<OptionBytesModel, String>, TableCell<OptionBytesModel, String>>() {

					@Override
					public TableCell<OptionBytesModel, String> call(TableColumn<OptionBytesModel, String> p) {
						// Name cells wrap long text and show an empty string for a null item.
						TableCell<OptionBytesModel, String> t = new TableCell<OptionBytesModel, String>() {
							@Override
							public void updateItem(String item, boolean empty) {
								super.updateItem(item, empty);
								setText(empty ? null : getItem() == null ? "" : getItem().toString());
								setWrapText(true);
							}
						};
						t.setAlignment(Pos.BASELINE_CENTER);
						return t;

					}
				});

		descriptionCol
				.setCellFactory(new Callback<TableColumn<OptionBytesModel, String>, TableCell<OptionBytesModel, String>>() {

					@Override
					public TableCell<OptionBytesModel, String> call(TableColumn<OptionBytesModel, String> p) {
						TableCell<OptionBytesModel, String> t = new TableCell<OptionBytesModel, String>() {
							@Override
							public void updateItem(String item, boolean empty) {
								super.updateItem(item, empty);
								setText(empty ? null : getItem() == null ? "" : getItem().toString());
								setWrapText(true);
							}
						};
						t.setAlignment(Pos.CENTER_LEFT);

						return t;
					}
				});

		// Compute row size according to the number of description lines
		table.setRowFactory(tv -> {
			// Row height follows the description line count: "a\nb\nc" splits into 3 lines, so the
			// row gets at least 60 pixels and the table at least 75. split drops trailing empty
			// parts, so "a\nb\n" counts as 2.
			TableRow<OptionBytesModel> row = new TableRow<OptionBytesModel>();

			final ChangeListener<Boolean> highListener = (obs, wasHigh, isNowHigh)
					-> row.getIndex();
			// Additionally, must recompute row height when item changes:
			row.itemProperty().addListener((obs, oldItem, newItem) -> {
				if (newItem == null) {
					// Empty rows shrink to a 1-pixel minimum.
					row.setMinHeight(1);
				} else {
					int descNumberLines = newItem.getDescription().split("\n").length;
					row.setMinHeight(20 * descNumberLines);
					// Each row overwrites the table minimum with its own value, so the row
					// assigned last decides it.
					table.setMinHeight(25 * descNumberLines);
				}
			});

			return row ;
		});

		table.setId("OBTable");
		table.setEditable(true);
		// A null selection model turns row selection off.
		table.setSelectionModel(null);
		nameCol.setSortable(false);
		valueCol.setSortable(false);
		descriptionCol.setSortable(false);

		return table;
	}


	/**
	 * Classifies the secure-area bounds queued in cmd: 1 when start equals end, 2 when start is
	 * below end, 0 when start is above end or no pair matches. A bound missing from cmd is taken
	 * from the tree at fixed positions, bits 0 and 1 for area 1 and 3 and 4 for area 2 of category
	 * 5, or category 6 on device ID 0x450.
	 */
	private int isActivateSecureArea(String cmd){
		int DEVICE = configController.deviceStructure.deviceId;
		int status = 0;
		int startInt = 0, endInt = 0, startInt2 = 0, endInt2 = 0;
		String startStr1 = "", endStr1 = "", startStr2 = "", endStr2 = "";
		String out;

		List<String> arrayList = new ArrayList<String>();
		// Tokens are split on whitespace; only those containing SEC_AREA are kept.
		String [] ops = cmd.split("\\s+");

		for (String s : ops){
			if (s.contains("SEC_AREA")) {
				arrayList.add(s);
			}
		}

		//For shark case
		if (DEVICE == 0x0483) {
			for (int idx = 0; idx < arrayList.size(); idx++) {
				arrayList.set(idx, arrayList.get(idx).replace("=", "1="));
			}
			cmd = arrayList.toString();
		}

		for (Iterator<String> it = arrayList.iterator(); it.hasNext(); ) {
			out = it.next();
			if (out.contains("START1")) {
				// Skips "=" and the two-character "0x" prefix, e.g. "...=0x07f" yields "07f",
				// parsed below as 127.
				startStr1 = out.substring(out.indexOf("=") + 3);

			}
			if (out.contains("END1")) {
				endStr1 = out.substring(out.indexOf("=") + 3);

			}
			if (out.contains("START2")) {
				startStr2 = out.substring(out.indexOf("=") + 3);

			}
			if (out.contains("END2")) {
				endStr2 = out.substring(out.indexOf("=") + 3);
			}

		}
		// Both bounds of area 1 are queued and none of area 2.
		if(cmd.contains("SEC_AREA_START1") && cmd.contains("SEC_AREA_END1") && !cmd.contains("SEC_AREA_START2") && !cmd.contains("SEC_AREA_END2")) {

			startInt = Integer.parseInt(startStr1, 16);
			endInt = Integer.parseInt(endStr1, 16);

			if (startInt == endInt) {
				status = 1;
			} else if (startInt < endInt) {

				status = 2;
			}
			else {
				status = 0;
			}
		}
		else if (cmd.contains("SEC_AREA_START1") && !cmd.contains("SEC_AREA_END1")) {

			// Only the start is queued, so the end comes from the tree.
			startInt = Integer.parseInt(startStr1, 16);
			if(DEVICE != 0x0450) {
				endInt = (periph.getBanks().get(0).getCategories().get(5).getBits().get(1).getBitValue());
			}
			else {
				endInt = (periph.getBanks().get(0).getCategories().get(6).getBits().get(1).getBitValue());
			}
			if (startInt == endInt) {
				status = 1;
			} else if (startInt < endInt) {

				status = 2;
			}
			else {
				status = 0;
			}
		}

		else if (!cmd.contains("SEC_AREA_START1") && cmd.contains("SEC_AREA_END1")) {

			endInt = Integer.parseInt(endStr1, 16);
			if(DEVICE !=0x0450) {
				startInt = (periph.getBanks().get(0).getCategories().get(5).getBits().get(0).getBitValue());
			}
			else {
				startInt = (periph.getBanks().get(0).getCategories().get(6).getBits().get(0).getBitValue());
			}
				if (startInt == endInt) {
					status = 1;
				} else if (startInt < endInt) {

					status = 2;
				}
				else {
					status = 0;
				}
			}
		else if(cmd.contains("SEC_AREA_START2") && cmd.contains("SEC_AREA_END2")&& !cmd.contains("SEC_AREA_START1") && !cmd.contains("SEC_AREA_END1")) {

				startInt = Integer.parseInt(startStr2, 16);
				endInt = Integer.parseInt(endStr2, 16);

				if (startInt == endInt) {
					status = 1;
				} else if (startInt < endInt) {

					status = 2;
				}
				else {
					status = 0;
				}
			}
		else if (cmd.contains("SEC_AREA_START2") && !cmd.contains("SEC_AREA_END2")) {

			startInt = Integer.parseInt(startStr2, 16);
			if(DEVICE != 0x0450) {
				endInt = (periph.getBanks().get(0).getCategories().get(5).getBits().get(4).getBitValue());
			}
			else {
				endInt = (periph.getBanks().get(0).getCategories().get(6).getBits().get(4).getBitValue());
			}

			if (startInt == endInt) {
				status = 1;
			} else if (startInt < endInt) {

				status = 2;
			}
			else {
				status = 0;
			}
		}

		else if (!cmd.contains("SEC_AREA_START2") && cmd.contains("SEC_AREA_END2")) {

			endInt = Integer.parseInt(endStr2, 16);
			if(DEVICE != 0x0450) {
				startInt = (periph.getBanks().get(0).getCategories().get(5).getBits().get(3).getBitValue());
			}
			else {
				startInt = (periph.getBanks().get(0).getCategories().get(6).getBits().get(3).getBitValue());
			}

			if (startInt == endInt) {
				status = 1;
			} else if (startInt < endInt) {

				status = 2;
			}
			else {
				status = 0;
			}
		}
		else if (cmd.contains("SEC_AREA_START2") && cmd.contains("SEC_AREA_END2") && cmd.contains("SEC_AREA_START1") && cmd.contains("SEC_AREA_END1")) {
			startInt = Integer.parseInt(startStr1, 16);
			endInt = Integer.parseInt(endStr1, 16);
			startInt2 = Integer.parseInt(startStr2, 16);
			endInt2 = Integer.parseInt(endStr2, 16);
				if ((startInt == endInt) || (startInt2 == endInt2)) {
					status = 1;
				} else if ((startInt < endInt) || (startInt2 < endInt2)) {

					status = 2;
				}
				else {
					status = 0;
				}
		}
		else {
				status = 0;
			}
		return status;
	}



	/**
	 * Reads DMES bits at fixed tree positions and returns false only when every DMES bit read is
	 * 0; device IDs other than 0x483, 0x480 and 0x450 give true.
	 */
	private boolean isSharkDMESActivated () {

		int bitDMES2 = 0;
		int bitDMES1  = 0;

		if (configController.deviceStructure.deviceId == 0x0483) {
			bitDMES2 = (periph.getBanks().get(0).getCategories().get(5).getBits().get(3).getBitValue());
			if ( bitDMES2 == 0) {

				return false;
			}
			return true;
		} else if (configController.deviceStructure.deviceId == 0x0480) {
			bitDMES1 = (periph.getBanks().get(0).getCategories().get(5).getBits().get(2).getBitValue());
			bitDMES2 = (periph.getBanks().get(0).getCategories().get(5).getBits().get(5).getBitValue());

			if (bitDMES1 == 0 && bitDMES2 == 0) {

				return false;
			}
			return true;
		}
		else if (configController.deviceStructure.deviceId == 0x0450) {
			bitDMES1 = (periph.getBanks().get(0).getCategories().get(6).getBits().get(2).getBitValue());
			// The second DMES bit is read only when the category has more than three bits;
			// otherwise it stays 0.
			if (periph.getBanks().get(0).getCategories().get(6).getBits().size() > 3 ) {
				bitDMES2 = (periph.getBanks().get(0).getCategories().get(6).getBits().get(5).getBitValue());
			}

			if (bitDMES1 == 0 && bitDMES2 == 0) {

				return false;
			}
			return true;
		}
		return true;
	}

	private boolean isSharkSecureAreaActivated () {

		int startValue = 0;
		int endValue = 0;
		if (configController.deviceStructure.deviceId == 0x0483) {
			startValue = (periph.getBanks().get(0).getCategories().get(5).getBits().get(1).getBitValue());
			endValue = (periph.getBanks().get(0).getCategories().get(5).getBits().get(2).getBitValue());

			if ( startValue <= endValue) {

				return true;
			}
			return false;
		} else if (configController.deviceStructure.deviceId == 0x0480) {
			startValue = (periph.getBanks().get(0).getCategories().get(5).getBits().get(0).getBitValue());
			endValue = (periph.getBanks().get(0).getCategories().get(5).getBits().get(1).getBitValue());

			if (startValue <= endValue) {

				return true;
			}

			startValue = (periph.getBanks().get(0).getCategories().get(5).getBits().get(3).getBitValue());
			endValue = (periph.getBanks().get(0).getCategories().get(5).getBits().get(4).getBitValue());

			if (startValue <= endValue) {

				return true;
			}

			return false;
		}
		else if (configController.deviceStructure.deviceId == 0x0450) {
			startValue = (periph.getBanks().get(0).getCategories().get(6).getBits().get(0).getBitValue());
			endValue = (periph.getBanks().get(0).getCategories().get(6).getBits().get(1).getBitValue());

			if (startValue <= endValue) {

				return true;
			}
			if (periph.getBanks().get(0).getCategories().get(6).getBits().size() > 3 ) {
				startValue = (periph.getBanks().get(0).getCategories().get(6).getBits().get(3).getBitValue());
				endValue = (periph.getBanks().get(0).getCategories().get(6).getBits().get(4).getBitValue());

				if (startValue <= endValue) {

					return true;
				}
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Confirms with buttons relabelled "Unlock chip" and "Do Not Apply", then calls the
	 * programmer's unlock on the calling thread. A non-zero result shows 100%; zero shows the same
	 * 2.0 value the write path uses, with 0%.
	 */
	private void unlockchip() {

		if(!unlockchip.isPressed()) {
			Alert alert1 = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION,
					"Are you sure you want to unlock chip",
					new ButtonType[] { });
			alert1.setHeaderText(null);
			alert1.initOwner(unlockchip.getScene().getWindow());
			((Button) alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");

			((Button) alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Unlock chip");
			Optional<ButtonType> result1 = alert1.showAndWait();
			if (result1.isPresent() && result1.get() == ButtonType.CANCEL) {
				return;
			}
			else if (result1.isPresent() && result1.get() == ButtonType.OK) {
				// Reset progress component
				mainController.setProgress(0.0);
				mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
				mainController.addLogMessage("Unlock chip in progress");

				int lockOB=0;

				lockOB = programmer.unlockchip();

				if (lockOB != 0) {

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainController.setProgress(1.0);
							mainController.percent.setText("100%");
						}
					});
				}
				else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainController.setProgress(2.0);
							mainController.percent.setText("0%");
						}
					});
				}
			}
	}
  }
  /**
   * Returns bit name to text: check boxes in decimal, combo boxes in bare hex, others as "0x" hex,
   * e.g. 255 gives "255", "ff" or "0xff". setOptionBytesSettings parses the same forms.
   */
  public HashMap<String, String> getOptionBytesSettings(){
	  HashMap<String, String> optionBytesSettings = new HashMap<String, String>();
	  for (int i = 0; i < periph.getBanks().size(); i++) {
	      for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
	          for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
	              if (Bit.DisplayNode.CHECKBOX == periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay()) {
	                  optionBytesSettings.put(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), String.valueOf(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue()));
	              } else if (Bit.DisplayNode.COMBOBOX == periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay()) {
	                  optionBytesSettings.put(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue()));
	              } else {
	                  optionBytesSettings.put(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), "0x".concat(Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue())));
	              }
	          }
	      }
	  }
	  return optionBytesSettings;

  }

  /**
   * Copies option-byte values from the loaded project settings into the tree when the device IDs
   * match, queues a token only for bits whose value differs, and replaces writeCmd with the
   * result.
   */
  public void setOptionBytesSettings(){

	  Map<String, String> optionBytesSetting = MainWindowController.optionBytesSetting;
	  if (optionBytesSetting == null) {
		  mainController.addLogMessage("Loading option bytes settings from the imported project settings is failed.", "#AE0158");
		  Platform.runLater(() -> Utility.showMsg("Load option bytes settings", "Loading option bytes settings from the imported project settings is failed."));
	  } else {
		  // getDeviceID is compared with equals against the project's stored ID; a mismatch only
		  // logs and shows a message.
		  if (configController.getDeviceID().equals(MainWindowController.projectSettingsDeviceID)) {
			  StringBuilder writeCmdStringBuilder = new StringBuilder("-ob ");
			  try {
				  for (int i = 0; i < periph.getBanks().size(); i++) {
					  for (int j = 0; j < periph.getBanks().get(i).getCategories().size(); j++) {
						  for (int k = 0; k < periph.getBanks().get(i).getCategories().get(j).getBits().size(); k++) {
							  Bit currentBit = periph.getBanks().get(i).getCategories().get(j).getBits().get(k);
							  if (Bit.DisplayNode.CHECKBOX == currentBit.getDisplay()) {
								  // A bit name absent from the settings yields null, which
								  // parseInt rejects, so the catch reports failure; bits already
								  // updated keep their new values while writeCmd keeps its old
								  // text.
								  if (currentBit.getBitValue() != Integer.parseInt(optionBytesSetting.get(currentBit.getName()))) {
									  writeCmdStringBuilder.append(currentBit.getName() + "=" + optionBytesSetting.get(currentBit.getName()) + " ");
									  currentBit.setBitValue(Integer.parseInt(optionBytesSetting.get(currentBit.getName())));
								  }
							  } else if (Bit.DisplayNode.COMBOBOX == currentBit.getDisplay()) {
								  if (currentBit.getBitValue() != Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16)) {
									  // Combo and text-field values are queued in decimal, e.g.
									  // "ff" is queued as 255.
									  writeCmdStringBuilder.append(currentBit.getName() + "=" + Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16) + " ");
									  currentBit.setBitValue(Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16));
								  }
							  } else {
								  // The "0x" prefix is stripped in the shared settings map itself,
								  // so later reads see bare hex digits.
								  if (optionBytesSetting.get(currentBit.getName()).startsWith("0x") && !optionBytesSetting.get(currentBit.getName()).isEmpty()) {
									  optionBytesSetting.put(currentBit.getName(), optionBytesSetting.get(currentBit.getName()).substring(2));
								  }
								  if (currentBit.getBitValue() != Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16)) {
									  writeCmdStringBuilder.append(currentBit.getName() + "=" + Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16) + " ");
									  currentBit.setBitValue(Integer.parseInt(optionBytesSetting.get(currentBit.getName()), 16));
								  }
							  }
						  }
					  }
				  }
				  // writeCmd is replaced only after every bit has been read without error.
				  writeCmd = writeCmdStringBuilder.toString();
			  } catch (Exception e1) {
				  mainController.addLogMessage("Loading option bytes settings from the imported project settings is failed.", "#AE0158");
				  Platform.runLater(() -> Utility.showMsg("Load option bytes settings", "Loading option bytes settings from the imported project settings is failed."));
				  return;
			  }
			  // The tabs controller is asked to refresh so the new values show.
			  mainController.optionBytesTabsController.manualRefreshOptionBytesTab();
			  mainController.addLogMessage("Importing option bytes from project settings is done successfully !", "#BACB16");
			  Platform.runLater(() -> Utility.showMsg("Load project settings", "Loading option bytes from \nproject settings is done successfully !"));
		  } else {
			  mainController.addLogMessage("Unable to load option bytes settings." +
					  "The device ID of the imported project does not match with the connected device.", "#AE0158");
			  Platform.runLater(() -> Utility.showMsg("Load project settings", "Unable to load option bytes settings.\n" +
					  "The device ID of the imported project\n" +
					  "does not match with the connected device."));
		  }
	  }

  }

  /**
   * Picks a default DA-Config .obk file under DA_Default_Config in the working directory by device
   * ID and register bits, then hands its path to the programmer for provisioning. It runs on the
   * write task's thread after the option bytes are written.
   */
  public	void defaultDAConfigProvisionningHandler () {
	  // Provision the default DA-Config file matching the device configuration
	  String FilePath = null;
	  String currentDirectory = System.getProperty("user.dir"); 
	  if  (configController.deviceStructure.deviceId == 1156 || configController.deviceStructure.deviceId  == 1144) {

		  try {
			  // Waits 3 seconds before reading registers; an interrupt only prints the stack trace
			  // and goes on.
			  TimeUnit.SECONDS.sleep(3);
		  } catch (InterruptedException e) {
			  e.printStackTrace();
		  }
		  int cryptoAdress = 0x40022428;
		  PointerByReference cryptoData = new PointerByReference();
		  programmer.ReadMemory(cryptoAdress, cryptoData, 4);
		  int dataCrypto = cryptoData.getValue().getInt(0);
		  // Bit 1 of the word, e.g. 0x00000002 gives 1 and 0x00000001 gives 0.
		  int crypto = (dataCrypto & 0x00000002) >> 0x1;   // Get Crypto Value
		  int cryptoTest = 1;

		  int flashWRP1AR = 0x40022070;
		  PointerByReference dataFlashWRP1AR = new PointerByReference();
		  programmer.ReadMemory(flashWRP1AR, dataFlashWRP1AR, 4);
		  int data = dataFlashWRP1AR.getValue().getInt(0);
		  // The int is sign-extended before masking, so a word whose top byte is 0xC3, e.g.
		  // 0xC3001234, gives "ffffffffc3000000".
		  String TZEN = Long.toHexString(data & 0xFFFFFFFFFF000000L);


		  // Bit 1 set selects the NonCrypto folder and clear selects Crypto; inside each, a top
		  // byte of 0xC3 picks the password file and other values the certificate file.
		  if (crypto == cryptoTest) {
			  if(TZEN.equals("ffffffffc3000000")) {
				  // Windows paths use backslashes, other systems forward slashes.
				  if (SystemUtils.IS_OS_WINDOWS)
				  {
					  FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\NonCrypto\\DA_Config_Password.obk");
				  }
				  else {
					  FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/NonCrypto/DA_Config_Password.obk");
				  }
			  }
			  else {
				  if (SystemUtils.IS_OS_WINDOWS)
					  FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\NonCrypto\\DA_Config_Certificate.obk");
				  else
					  FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/NonCrypto/DA_Config_Certificate.obk");
			  }


		  } else {
			  if(TZEN.equals("ffffffffc3000000")) {
				  if (SystemUtils.IS_OS_WINDOWS)
				  {
					  FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\Crypto\\DA_Config_Password.obk");
				  }
				  else {
					  FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/Crypto/DA_Config_Password.obk");
				  }
			  }
			  else {
				  if (SystemUtils.IS_OS_WINDOWS)
					  FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H5\\Crypto\\DA_Config_Certificate.obk");
				  else
					  FilePath = currentDirectory.concat("/DA_Default_Config/STM32H5/Crypto/DA_Config_Certificate.obk");
			  }

		  }

	  }
	  // Device ID 1157 has a single file, chosen after the same 3-second wait.
	  if  (configController.deviceStructure.deviceId == 1157) {


		  try {
			  TimeUnit.SECONDS.sleep(3);
		  } catch (InterruptedException e) {
			  e.printStackTrace();
		  }
		  if (SystemUtils.IS_OS_WINDOWS) {
			  FilePath = currentDirectory.concat("\\DA_Default_Config\\STM32H7RS\\DA_Config.obk");
		  }
		  else {
			  FilePath = currentDirectory.concat("/DA_Default_Config/STM32H7RS/DA_Config.obk");
		  }
	  }

	  // The path is passed as a wide string to the native call.
	  WString obkFilepath = new WString(FilePath);
	  programmer.OBkeyProv(obkFilepath);

  }

  /**
   * Enables the project-settings import button when settings are available.
   */
  public void updateOBTab(boolean enableLoadOB) {
	  importOB.setDisable(!enableLoadOB);
  }

	/**
	 * Cell displaying the editing node (check box, combo box or text fields) of an Option Bytes bit
	 * and updating the write command when its value changes.
	 */
	private class OptionBytesCell extends TableCell<OptionBytesModel, Bit> {
		/**
		 * Controls are recreated on every updateItem, so these fields point at the last ones
		 * built; hbox here is the cell's own, not the panel's button bar.
		 */
		private CheckBox check;
		private String nodeName;
		private ChangeListener<Boolean> listener;
		private ComboBox<String> combo;
		private ChangeListener<String> handler;
		private TextField text1;
		private TextField text2;
		private HBox hbox;

		/**
		 * Must be called before updateItem in compact mode, where the listeners use this name
		 * instead of the table's Name column.
		 */
		public void setNodeName(String nodeName) {
			this.nodeName = nodeName;
		}

		/**
		 * Kept in fields so each text field can detach the other's listener while it writes the
		 * derived counterpart.
		 */
		private ChangeListener<String> text1Listener = null;
		private ChangeListener<String> text2Listener = null;
		private TextField text;

		/**
		 * A null item leaves the cell as it is; a non-null item on an empty cell clears it;
		 * otherwise a fresh control for the bit's display kind is built and filled without queuing
		 * tokens.
		 */
		@Override
		protected void updateItem(Bit item, boolean empty) {
			super.updateItem(item, empty);
			if (item != null) {
				if (isEmpty()) {
					setText(null);
					setGraphic(null);
					return;
				}
				if (item.getDisplay() == Bit.DisplayNode.CHECKBOX) {
					checkBoxCell();
					// check() sets the box with the listener detached, so showing the stored value
					// adds nothing to writeCmd.
					if (item.getBitValue() == 0) {
						check(false);
					} else {
						check(true);
					}
					setGraphic(check);
				} else if (item.getDisplay() == Bit.DisplayNode.COMBOBOX) {
					comboBoxCell();
					for (int i = 0; i < item.getValues().size(); i++) {
						// Items are uppercase hex, e.g. 204 gives "CC".
						combo.getItems().add(Integer.toHexString(item.getValues().get(i).getValue()).toUpperCase());
					}
					combo.setOnAction(null);
					// Selecting here fires the handler with a null old value, which only stores
					// the bit value; keepComboBox then reselects with the handler detached.
					combo.getSelectionModel().select(Integer.toHexString(item.getBitValue()).toUpperCase());
					setGraphic(combo);
					keepComboBox(combo.getSelectionModel().getSelectedIndex());
				} else if (item.getDisplay() == Bit.DisplayNode.TEXTFIELDS) {
					// Address = value × multiplier + offset, and the two fields below are kept in
					// step by that equation.
					int multiplier = item.getEquation().getMultiplier();
					int offset = item.getEquation().getOffset();
					twoTextFieldsCell(item, multiplier, offset);
					// SEC_AREA values are padded to three hex digits, e.g. 5 gives "0x005" and
					// 0x1f gives "0x01f", and their address field is read-only.
					if (item.getName().contains("SEC_AREA")) {
						// Pad the value on three hex digits
						if (Integer.toHexString(item.getBitValue()).length() == 1) {
							text1.setText("0x00" + Integer.toHexString(item.getBitValue()));
						}
						if (Integer.toHexString(item.getBitValue()).length() == 2) {
							text1.setText("0x0" + Integer.toHexString(item.getBitValue()));
						}
						// Filling text1 and text2 here fires their listeners with an empty old
						// value, so the fields update but no token is queued.
						text2.setText("0x" + Integer.toHexString(item.getBitValue() * multiplier + offset));
						text2.setDisable(true);
					} else {
						text1.setText("0x" + Integer.toHexString(item.getBitValue()));
						text2.setText("0x" + Integer.toHexString(item.getBitValue() * multiplier + offset));
						text2.setDisable(false);
					}
					setGraphic(hbox);
				} else {
					// Any other display kind uses one hex text field.
					textFieldCell();
					text.setText("0x" + Integer.toHexString(item.getBitValue()));
					setGraphic(text);
				}
			}
		}

		/**
		 * Builds the check box; with no device structure it returns before creating a listener,
		 * and check() then leaves the box unselected.
		 */
		private void checkBoxCell() {
			check = new CheckBox();
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setAlignment(Pos.CENTER);
			setEditable(true);
			if (configController.deviceStructure == null) {
				return;
			}
			final int DEVICEid = configController.deviceStructure.deviceId;
			listener = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					String name;
					if (isCompact) {
						name = nodeName;
					} else {
						// In table mode the name is read from the Name column at this cell's row.
						name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
					}
					// The Bit's value is set before the command is updated.
					if (newValue) {
						getItem().setBitValue(1);
					} else {
						getItem().setBitValue(0);
					}

					Image imageIcon = new Image(getClass().getResourceAsStream("/images/RM0444.png"));
					Tooltip checkTooltip = new Tooltip("refer to reference manual RM0444");
					// For device ID 0x460, changing nBOOT1 attaches a tooltip with an image
					// pointing to a reference manual.
					if (name.equalsIgnoreCase("nBOOT1") && DEVICEid == 0x460) {
						check.setTooltip(checkTooltip);
						checkTooltip.setGraphic(new ImageView(imageIcon));
					}

					// RDP check boxes queue one of two fixed hex values; any earlier RDP token
					// with 0, 0xA5 or 0xBB is removed first.
					if (name.equalsIgnoreCase("RDP")) {
						if (writeCmd.contains(name)) {
							writeCmd = writeCmd.replaceFirst(name + "=(0|(0xA5)|(0xBB)) ", "");
						}
						if (newValue) {
							writeCmd = writeCmd + name + "=0xBB ";
						} else {
							writeCmd = writeCmd + name + "=0xA5 ";
						}
					} else {
						// A leading space keeps one name from matching inside a longer one, e.g. "
						// BOOT0=" does not match " nBOOT0=1 ". Toggling nBOOT0 on then off turns
						// "-ob " into "-ob  nBOOT0=1 " and then into "-ob  nBOOT0=0 ".
						name = " " + name;
						if (writeCmd.contains(name)) {
							writeCmd = writeCmd.replaceFirst(name + "=(0|1) ", "");
						}
						if (newValue) {
							writeCmd = writeCmd + name + "=1 ";
						} else {
							writeCmd = writeCmd + name + "=0 ";
						}
					}
				}
			};
			check.selectedProperty().addListener(listener);
		}

		/**
		 * Builds the combo box; its handler queues a decimal token on user changes and stores the
		 * value in the Bit in every case.
		 */
		private void comboBoxCell() {
			combo = new ComboBox<String>();
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setAlignment(Pos.CENTER);
			setEditable(true);
			getItem().getBitValue();
			handler = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
					String name;
					if (isCompact) {
						name = nodeName;
					} else {
						name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
					}
					boolean isRender = false;
					// A null old value means the combo box is being filled, not changed by the user
					if (oldValue == null) {
						isRender = true;
					} else {
						if (writeCmd.contains(" " + name + "=") && !isRender) {
							// An earlier decimal token for this name, e.g. " X=3 ", is removed
							// first.
							writeCmd = writeCmd.replaceFirst(" " + name + "=([0-9]+) ", "");
						}
						// Hex items are queued in decimal, e.g. "1F" becomes 31.
						writeCmd = writeCmd + " " + name + "="
								+ Integer.parseInt(combo.getSelectionModel().getSelectedItem(), 16) + " ";
					}
					// The Bit is updated even during the first fill, from the selected hex text.
					getItem().setBitValue(Integer.parseInt(newValue, 16));
				}
			};
			combo.valueProperty().addListener(handler);
		}

		/**
		 * Builds paired Value and Address fields kept consistent through the equation; each
		 * listener detaches the other's listener while it writes the derived field, so the two do
		 * not trigger each other in a loop.
		 */
		private void twoTextFieldsCell(final Bit item, final int multiplier, final int offset) {
			text1 = new TextField();
			text1.setMaxWidth(70);
			text2 = new TextField();
			text2.setMaxWidth(100);

			HBox hbox1 = new HBox(new Label("Value"), text1);
			hbox1.setSpacing(2);
			hbox1.setAlignment(Pos.CENTER);
			HBox hbox2 = new HBox(new Label("Address"), text2);
			hbox2.setSpacing(2);
			hbox2.setAlignment(Pos.CENTER);

			hbox = new HBox();
			hbox.setSpacing(10);
			hbox.getChildren().addAll(hbox1, hbox2);
			hbox.setAlignment(Pos.CENTER);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setEditable(true);

			// Value field: compute the address from the value
			text1Listener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// Only "0x" followed by at least one more character is acted on; "0x" alone or
					// text without the prefix is ignored.
					if (newValue.startsWith("0x") && newValue.length() > 2) {
						text2.textProperty().removeListener(text2Listener);
						long newInt = 0;
						try {
							newInt = Long.decode(newValue);
						} catch (NumberFormatException e) {
							return;
						}
						// E.g. with multiplier 16 and offset 256, value 0x3 gives 3 × 16 + 256 =
						// 304, shown as "0x00000130".
						final long value = newInt * multiplier + offset;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								String val = Integer.toHexString((int) value);
								// The address is left-padded with zeros to 8 hex digits.
								int diffValSize = 8 - val.length();
								// Pad the address on eight hex digits
								if (val.length() < 8) {
									for (int i = 0; i < diffValSize; i++) {
										val = "0" + val;
									}
								}
								text2.setText("0x" + val);
								text2.textProperty().addListener(text2Listener);
								// The Bit gets the typed value, and text2's listener is attached
								// again only after text2 is set.
								item.setBitValue(Long.decode(newValue).intValue());
							}
						});
						// An empty old value marks the initial fill, so no token is queued then.
						if (!oldValue.isEmpty() && !newValue.equals(oldValue)) {
							String name;
							if (isCompact) {
								name = nodeName;
							} else {
								name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
							}
							if (writeCmd.contains(name)) {
								// An earlier token for this name, in hex of up to eight digits or
								// in decimal, is removed before the new one is added.
								writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");
							}
							// The token carries text1 as typed, e.g. "X=0x03 ".
							writeCmd = writeCmd + name + "=" + text1.getText() + " ";
						}
					}
				}
			};

			// Address field: compute the value from the address
			text2Listener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (newValue.startsWith("0x") && newValue.length() > 2) {
						text1.textProperty().removeListener(text1Listener);
						int newInt = 0;
						int remain = 0;
						try {
							newInt = Integer.decode(newValue);
						} catch (NumberFormatException e) {
							return;
						}
						// The value is rounded up: with multiplier 16 and offset 256, address
						// 0x135 gives 53, and 53 / 16 is 3 remainder 5, so the value is 4.
						remain = (newInt - offset) % multiplier;
						remain = remain > 0 ? 1 : 0;
						final int value = (newInt - offset) / multiplier + remain;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								// An address below the offset gives a negative value, shown as
								// "0x0".
								if (value < 0) {
									text1.setText("0x0");
								} else if (item.getName().contains("SEC_AREA") && Integer.toHexString(value).length() == 1) {
									text1.setText("0x00" + Integer.toHexString(value));
								} else if (item.getName().contains("SEC_AREA") && Integer.toHexString(value).length() == 2) {
									text1.setText("0x0" + Integer.toHexString(value));
								} else {
									text1.setText("0x" + Integer.toHexString(value));
								}
								text1.textProperty().addListener(text1Listener);
								item.setBitValue(value);
								// The token again uses text1, which now holds the derived value.
								if (!oldValue.isEmpty() && !newValue.equals(oldValue)) {
									String name;
									if (isCompact) {
										name = nodeName;
									} else {
										name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
									}
									if (writeCmd.contains(name)) {
										writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");
									}
									writeCmd = writeCmd + name + "=" + text1.getText() + " ";
								}
							}
						});
					}
				}
			};
			text1.textProperty().addListener(text1Listener);
			text2.textProperty().addListener(text2Listener);

			// Only keep hexadecimal characters
			text1.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// Characters other than hex digits and x are removed, e.g. "0x1g" becomes
					// "0x1"; text containing x fails the test but is set back unchanged.
					if (!newValue.matches("[0-9a-fA-F]*")) {
						text1.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
					}
				}
			});
			text2.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) {
						text2.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
					}
				}
			});
		}

		/**
		 * Builds a single hex field; a change to a parseable "0x" value queues a token, except on
		 * the initial fill.
		 */
		private void textFieldCell() {
			text = new TextField();
			text.setMaxWidth(100);
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setAlignment(Pos.CENTER);
			setEditable(true);
			text.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (newValue.startsWith("0x") && newValue.length() > 2) {
						// NumberUtils.isCreatable accepts hex literals such as "0x1F", so only
						// complete numbers are queued.
						if (!NumberUtils.isCreatable(newValue)) {
							return;
						}
						if (!oldValue.isEmpty() && !newValue.equals(oldValue)) {
							String name;
							if (isCompact) {
								name = nodeName;
							} else {
								name = (String) getTableView().getColumns().get(0).getCellData(getIndex());
							}
							if (writeCmd.contains(name)) {
								writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");
							}
							writeCmd = writeCmd + name + "=" + text.getText() + " ";
						}
					}
				}
			});
			// Only keep hexadecimal characters
			text.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) {
						text.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
					}
				}
			});
		}

		/**
		 * Sets the check box state without notifying the listener.
		 */
		private void check(boolean value) {
			// Without a listener the selection is not changed.
			if (listener == null) {
				return;
			}
			check.selectedProperty().removeListener(listener);
			check.setSelected(value);
			check.selectedProperty().addListener(listener);
		}

		/**
		 * Selects the combo box item without notifying the handler.
		 */
		private void keepComboBox(int index) {
			// Reselects with the handler detached, so no token is queued and the Bit is not
			// touched.
			combo.valueProperty().removeListener(handler);
			combo.getSelectionModel().select(index);
			combo.valueProperty().addListener(handler);
		}
	}

}
