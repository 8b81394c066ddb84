package com.st.controllers;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class SecurityWindowController implements Initializable {

	public static boolean test = false;

	@FXML
	private Button LockRDP1;

	@FXML
	public Hyperlink TPCHypLink;

	@FXML
	private ComboBox<String> DAKeyFile;

	@FXML
	private ComboBox<String> DACertFile;

	@FXML
	private ComboBox<String> DAPwdFile;

	@FXML
	private TableColumn Index;

	@FXML
	private TableColumn Type;

	@FXML
	private TableColumn Size;

	@FXML
	private TableColumn Address;

	@FXML
	private Button BD;

	@FXML
	private VBox V1;

	@FXML
	private VBox V2;

	@FXML
	private VBox V3;

	@FXML
	private VBox V4;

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

	ObservableList<SecurityWindowController.parsed> discoveryParams = FXCollections.observableArrayList();
	ObservableList<SecurityWindowController.permissions> permissionData = FXCollections.observableArrayList();

	@FXML
	private TableView<permissions> check;

	private Programmer prog = Programmer.getInstance();

	private ConfigController configController = null;

	private MainWindowController mainController = null;

	/**
	 * Debug-authentication handler. It runs only when retryCounter is 1 and the cycle text differs
	 * from Cycle_Open. On the success path it resets retryCounter to 0, so a second click falls
	 * through to the "please click on Discover button" alert until the counter is set to 1 again.
	 */
	private void _lambda$Disco$10(AtomicInteger retryCounter, String cycle, String Cycle_Open, AtomicReference pwd,
			AtomicReference key, AtomicReference certif, Pointer permissionCountPtr, AtomicReference per,
			Pointer keyPtr, Pointer certPtr, Pointer perPtr, Pointer countPtr, ActionEvent event) {
		// an 'OPEN' target reports the Cycle_Open message and cannot be authenticated
		if ((retryCounter.get() == 1) && (cycle.equals(Cycle_Open) != true)) {
			mainController.progressBar.setProgress(-1);
			if (DAPwdFile.getItems().size() != 0) {
				pwd.set(DAPwdFile.getSelectionModel().getSelectedItem()); // set password selected by user from dropbox

			}
			if (DAKeyFile.getItems().size() != 0) {
				key.set(DAKeyFile.getSelectionModel().getSelectedItem());
			}
			if (DACertFile.getItems().size() != 0) {
				certif.set(DACertFile.getSelectionModel().getSelectedItem());
			}
			// count starts at -1 so the first selected permission is stored at slot 0. It ends as
			// the number of selected rows minus one, or -1 when nothing is selected. Example: rows
			// selected 1,0,1 give str "101", calls setPermission at slots 0 and 1, and leave count
			// at 1.
			int i = 0;
			String str = "";
			int count = -1;
			if (!permissionData.isEmpty()) {
				// The loop bound comes from the native count, not from permissionData.size(), so
				// the list must hold at least that many rows.
				for (i = 0; i < (permissionCountPtr.getInt(0)); i++) {
					permissions poo = permissionData.get(i);
					boolean bool = poo.select.isSelected();

					if (bool == true) {
						str = str + "1";
						count++;
						prog.setPermission(new WString(poo.getName()), count);
					} else {
						str = str + "0";
					}

				}
				per.set(str);
			}
			Pointer aux = prog.getPermission();
			// The returned array must hold at least two strings, otherwise indexing test[1]
			// throws.
			String[] test = aux.getWideStringArray(0);
			System.out.print("\n current status" + test[0] + "\n");
			System.out.print("\n current status" + test[1] + "\n");
			keyPtr.setString(0, (String) key.get());
			WString PWD = new WString((String) pwd.get());
			WString KEY = new WString((String) key.get());
			WString CERTIF = new WString((String) certif.get());
			WString PER = new WString((String) per.get());
			certPtr.setString(0, (String) certif.get());
			certPtr.getString(0);
			perPtr.setString(0, (String) per.get());
			perPtr.getString(0);
			countPtr.setInt(0, count);
			// The 1 passed here selects the mode; only a returned status of 1 triggers the
			// disconnect and reconnect below.
			int status = prog.DebugAuth(PWD, KEY, CERTIF, PER, 1);

			s2.setVisible(true);
			s2.setManaged(true);
			e2.setVisible(false);
			e2.setManaged(false);
			s3.setVisible(false);
			s3.setManaged(false);
			e3.setVisible(true);
			e3.setManaged(true);
			// The three-second pause runs on the calling thread, before the optional reconnect.
			try {
				TimeUnit.SECONDS.sleep(3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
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
	 * Discovery handler that requires a password file. With no password selected it alerts and
	 * returns, and counter stays unchanged so the user can retry.
	 */
	private void _lambda$Discovery$8(AtomicInteger counter, AtomicReference pwd, AtomicReference key,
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
				mainController.progressBar.setProgress(-1);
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
				// The permission string always takes the first eight rows, so permissionData must
				// hold at least eight entries. The disco thread fills exactly eight.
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

				// The link is always dropped and reopened on this path, unlike the
				// status-dependent reconnect in the authentication handler.
				configController.disconnect();
				configController.connect();
				BD.setDisable(false);
				discoveryPtr.getInt(0);
				// Resetting counter to 0 makes a further click show the Discover alert.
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
	 * Discovery handler without the password check. Each combo box value replaces its default only
	 * when that box has items.
	 */
	private void _lambda$Discovery$7(AtomicInteger counter, Pointer keyPtr, Pointer certPtr, Pointer perPtr,
			Pointer countPtr, Pointer discoveryPtr, ActionEvent event) {
		if (counter.get() == 1) {
			mainController.progressBar.setProgress(-1);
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
				// Bit i of per is row i, and count keeps the last selected index. Example: rows 2
				// and 5 selected give per "00100100" and count 5.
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
	 * Opens the TPC path through the host services only when the file exists. Otherwise it shows
	 * an alert owned by the hyperlink's window.
	 */
	private void _lambda$initializeSFIinterface$6(File TPC, MainWindowController OpenLink, String PathTPC,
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
	 * Any change of the observed boolean, in either direction, refreshes the RSSe file selection.
	 */
	private void _lambda$initialize$2(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		setSelectRSSeFile();
	}

	private void _lambda$initialize$1(Path xCubePath, ActionEvent actionEvent) {
		openReleaseNote(xCubePath);
	}

	private void _lambda$initialize$0(Path xCubePath, ActionEvent actionEvent) {
		openReleaseNote(xCubePath);
	}

	/**
	 * Worker that runs DebugAuth in mode 2 with fixed default strings. The outcome is kept in the
	 * result field.
	 */
	class auth extends Thread {
		int result;

		@Override
		public void run() {
			// Thread.interrupted() clears the interrupt flag, so an interrupted thread exits once
			// without calling DebugAuth.
			if (Thread.interrupted()) {
				return;
			} else {

				Pointer discoveryPtr = prog.getDiscoveryPointer();
				if (discoveryPtr.getInt(0) == 1) {
					Alert message = new Alert(Alert.AlertType.ERROR, "You cannot abort authentication ! ",
							new ButtonType[0]);
					message.setHeaderText(null);
					message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
					message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					message.showAndWait(); // modal dialog
				}
				String pwd = "aaaaaaa";
				String key = "bbbbbbb";
				String certif = "cccccc";
				String per = "ddddd";

				WString pwdString = new WString(pwd);
				WString keyString = new WString(key);
				WString certifString = new WString(certif);
				WString perString = new WString(per);

				// 99 stays as the result when DebugAuth throws, which separates a failed call from
				// any status it returns.
				int result = 99;
				try {
					result = prog.DebugAuth(pwdString, keyString, certifString, perString, 2);
				} catch (Exception e) {
					Alert message = new Alert(Alert.AlertType.ERROR, "Communication error", new ButtonType[0]);
					message.setHeaderText(null);
					message.initOwner(LockRDP1.getScene().getWindow()); // owner for the dialog
					message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					message.showAndWait(); // modal dialog
				}
				this.result = result;
			}
		}

	}

	/**
	 * Copies the current inputs into the native pointers. Each default string is kept when its
	 * combo box has no items.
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
			// The discovery value is written only after every input pointer has been filled.
			Pointer discoveryPtr = prog.getDiscoveryPointer();
			discoveryPtr.setInt(0, 11);
		}

	}

	/**
	 * Rebuilds the permission table from the discovery value. Value 1 shows only V3/H3, value 2
	 * shows V1/H1 and V2/H2, and any other value leaves the view unchanged.
	 */
	class disco extends Thread {

		@Override
		public void run() {

			Pointer discoveryPtr = prog.getDiscoveryPointer();
			if (discoveryPtr.getInt(0) == 1) {
				// Clearing first keeps a repeated discovery from duplicating rows.
				permissionData.clear();

				// Row order defines the bit positions of the permission strings. Position 0 is
				// Non-Secure Level1 and position 7 is Full Regression, so "01000001" means
				// Non-Secure Level2 plus Full Regression.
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
				// V4 and H4 are hidden but still managed, so they keep their layout space.
				V4.setVisible(false);
				V4.setManaged(true);
				H4.setVisible(false);
				H4.setManaged(true);

			}
			if (discoveryPtr.getInt(0) == 2) {
				permissionData.clear();

				// Same eight rows in the same order as the value-1 branch; the handlers rely on
				// this order for bit positions.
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
				// Only visibility is changed here; the managed state of V4 and H4 stays as it was.
				V4.setVisible(false);
				H4.setVisible(false);

			}

		}

	}

	/**
	 * Table row model holding a header and an info string as JavaFX properties.
	 */
	public class HsmModel {

		private SimpleStringProperty header;
		private SimpleStringProperty info;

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

	/**
	 * Table row model with index, type, size and address properties.
	 */
	public class ParsedInfoModel {

		private SimpleIntegerProperty Index;
		private SimpleStringProperty Type;
		private SimpleIntegerProperty Size;
		private SimpleStringProperty Address;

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

	/**
	 * Permission table row: a label plus the RadioButton whose isSelected state is read when the
	 * permission strings are built.
	 */
	public class permissions {

		public SimpleStringProperty name;
		public RadioButton select;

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

		/**
		 * Replacing the button means later string builds read the new button's state.
		 */
		public void setSelect(RadioButton select) {
			this.select = select;
		}

	}

	public class discoveryParams {

	}

	/**
	 * Name/value row stored in discoveryParams.
	 */
	public class parsed {

		public SimpleStringProperty name;
		public SimpleStringProperty value;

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

	}

	/**
	 * Selection model that reports no selected cells and ignores every select and move call, so
	 * clicking a row never marks it. Choices are held only by the radio buttons.
	 */
	private class TableNoSelection<S> extends TableView.TableViewSelectionModel<S> {

		public TableNoSelection(TableView<S> tableView) {
			super(tableView);
		}

		@Override
		public ObservableList<TablePosition> getSelectedCells() {

			return FXCollections.emptyObservableList();
		}

		@Override
		public boolean isSelected(int row, TableColumn<S, ?> column) {

			return false;
		}

		@Override
		public void select(int row, TableColumn<S, ?> column) {
		}

		@Override
		public void clearAndSelect(int row, TableColumn<S, ?> column) {
		}

		@Override
		public void clearSelection(int row, TableColumn<S, ?> column) {
		}

		@Override
		public void selectLeftCell() {
		}

		@Override
		public void selectRightCell() {
		}

		@Override
		public void selectAboveCell() {
		}

		@Override
		public void selectBelowCell() {
		}

	}
}
