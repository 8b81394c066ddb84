package com.st.controllers;
import com.st.api.Programmer;
import com.st.controllers.SecurityWindow.RDPRegWithPwdController;
import com.st.ob.FastRomOptionBytes;
import com.st.updaterManager.Utility;
import java.io.IOException;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Controller for the security window: the FastROM tab, and the password-protected RDP1/RDP2 lock,
 * unlock and disable actions.
 */
public class SecurityWindowController implements Initializable {
	@FXML
	public Tab FastRomOptionBytesTab;

	@FXML
	private ScrollPane FastROMScroll;

	@FXML
	private TabPane FastRomTabPane;

	@FXML
	private Tab FastRomTab;

	private FXMLLoader fastRomWindowLoader;
	/**
	 * Static, so the most recently loaded FastROM controller is shared by every instance of this
	 * class and stays null until the FastROM view has loaded.
	 */
	public static FastRomController fastRomController = null;

	@FXML
	private TextField PasswordRDP1First, PasswordRDP1Second, PasswordRDP1Third, PasswordRDP1Forth;
	/**
	 * These static copies keep the typed password words after the window's fields are gone; each
	 * field is refilled from them when the listeners are set up.
	 */
	@FXML
	public static String PasswRDP1First = "", PasswRDP1Second = "", PasswRDP1Third = "", PasswRDP1Forth = "";
	@FXML
	private Button LockRDP1;

	@FXML
	private Button UnlockRDP1;
	@FXML
	private TextField OEM1status;

	@FXML
	private Button DisablePswdRDP1;

	@FXML
	private TextField PasswordRDP2First, PasswordRDP2Second, PasswordRDP2Third, PasswordRDP2Forth;
	public static String PasswRDP2First = "", PasswRDP2Second = "", PasswRDP2Third = "", PasswRDP2Forth = "";
	@FXML
	private Button LockRDP2;
	@FXML
	private Button UnlockRDP2;
	@FXML
	private TextField OEM2status;
	@FXML
	private Button DisablePswdRDP2;

	@FXML
	private TextField AuthID;
	public static String Authh = "";

	@FXML
	private ComboBox deviceCbx;

	Parent fastRom = null;
	private Programmer prog = Programmer.getInstance();
	private ConfigController configController = null;
	private MainWindowController mainController = null;
	private RDPRegWithPwdController rdpRegWithPwdController = new RDPRegWithPwdController();
	public static BooleanProperty isConnected = new SimpleBooleanProperty(false);

	/**
	 * Loads the FastROM view only once; if loading throws, fastRom stays null and the next call
	 * tries again.
	 */
	@FXML
	public void initializeFastROMInterface() {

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

		// The FastROM tab is turned off on MPU targets and turned back on otherwise, on every
		// call.
		if (prog.isMPU) {
			FastRomTab.setDisable(true);
		} else {
			FastRomTab.setDisable(false);

		}
	}

	/**
	 * Each call puts the given option bytes into a new VBox, replacing whatever the tab held
	 * before. The tab is selected only when asked.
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

	public void editFastRomOptWindProperty() {
		// Does nothing until the FastROM view has loaded and set fastRomController.
		if (fastRomController != null) {
			fastRomController.setFastRomOptWindOpened(true);
		}
	}

	/**
	 * Needs configController to be set. Each call adds another set of listeners to the same
	 * fields.
	 */
	public void initializeRDPRegwithPasssword() {

		PasswordRDP1First.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// An 'x' survives the replacement even though this check rejects it, so text like
				// "0x1F" stays in the field. Setting an equal value fires no further change, so
				// the listener does not loop.
				if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
					PasswordRDP1First.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});

		// The filter listener is added before the stored value is put back, so restored text is
		// filtered too. The sync listener is added afterwards, so restoring does not write back.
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
		if (configController.isConnected && (configController.b.deviceId == 1161
				|| configController.b.deviceId == 1113
				|| configController.b.deviceId == 1108)) {
			PasswordRDP1Third.textProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					if (!newValue.matches("[0-9a-fA-F]*")) { //$NON-NLS-1$
						PasswordRDP1Third.setText(newValue.replaceAll("[^0-9a-fA-Fx]", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});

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
		if (configController.isConnected && (configController.b.deviceId == 1161
				|| configController.b.deviceId == 1113
				|| configController.b.deviceId == 1108)) {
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

		// The AuthID field is only filled from the stored copy here. No listener writes edits back
		// to Authh.
		AuthID.setText(Authh);

		// Retrieve the OEM1 and OEM2 status from the device if connected
		if (configController.isConnected) {
			getOEMStatus();
		} else {
			OEM1status.setText(""); //$NON-NLS-1$
			OEM2status.setText(""); //$NON-NLS-1$
		}
	}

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

			rdpRegWithPwdController.lockRDP1(LockRDP1, PasswordRDP1First.getText(), PasswordRDP1Second.getText(),
					pwdRDP1Third, pwdRDP1Forth);
		}
	}

	@FXML
	private void disablePasswordRDP1(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			int iSuccessStatus = rdpRegWithPwdController.disablePasswordRDP1(DisablePswdRDP1);
			// A non-zero status is treated as success and clears the fields. The clear also
			// empties the static copies, but only for fields whose sync listener was added.
			if (iSuccessStatus != 0) {
				// Clearing happens only when both stored words are non-empty, so a half-filled
				// pair is left as it is.
				if (!PasswRDP1First.isEmpty() && !PasswRDP1Second.isEmpty()) {
					PasswordRDP1First.setText(""); //$NON-NLS-1$
					PasswordRDP1Second.setText(""); //$NON-NLS-1$

					if (configController.b.deviceId == 1161
							|| configController.b.deviceId == 1113
							|| configController.b.deviceId == 1108) {
						if (!PasswRDP1Third.isEmpty() && !PasswRDP1Forth.isEmpty()) {
							PasswordRDP1Third.setText(""); //$NON-NLS-1$
							PasswordRDP1Forth.setText(""); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	@FXML
	private void unlockRDP1(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.unlockRDP1(UnlockRDP1, PasswordRDP1First.getText(), PasswordRDP1Second.getText(),
					PasswordRDP1Third.getText(), PasswordRDP1Forth.getText());
		}
	}

	private void getOEMStatus() {
		if (rdpRegWithPwdController != null) {
			// The first two entries are used as the OEM1 and OEM2 status, so the returned array
			// needs at least two.
			String[] status = rdpRegWithPwdController.getOEMStatus();
			OEM1status.setText(status[0]);
			OEM2status.setText(status[1]);
		}
	}

	@FXML
	private void lockRDP2(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.lockRDP2(LockRDP2, PasswordRDP2First.getText(), PasswordRDP2Second.getText(),
					PasswordRDP2Third.getText(), PasswordRDP2Forth.getText());
		}
	}

	@FXML
	private void unlockRDP2(ActionEvent event) {
		String selectedDev = (String) deviceCbx.getSelectionModel().getSelectedItem();
		// Defaults to 2 words unless the selected device has its own entry in mapDevicePwdWith.
		int iPwdNbr = 2;
		if (com.st.utility.Utility.mapDevicePwdWith.containsKey(selectedDev)) {
			iPwdNbr = com.st.utility.Utility.mapDevicePwdWith.get(selectedDev).intValue();
		}

		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.unlockRDP2(UnlockRDP2, PasswordRDP2First.getText(), PasswordRDP2Second.getText(),
					PasswordRDP2Third.getText(), PasswordRDP2Forth.getText(), iPwdNbr);
		}
	}

	@FXML
	private void disablePasswordRDP2(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			int iSuccessStatus = rdpRegWithPwdController.disablePasswordRDP2(DisablePswdRDP2);
			// Same rule as RDP1: clears the fields only on a non-zero status, and only when both
			// stored words are set.
			if (iSuccessStatus != 0) {
				if (!PasswRDP2First.isEmpty() && !PasswRDP2Second.isEmpty()) {
					PasswordRDP2First.setText(""); //$NON-NLS-1$
					PasswordRDP2Second.setText(""); //$NON-NLS-1$

					if (configController.b.deviceId == 1161
							|| configController.b.deviceId == 1113
							|| configController.b.deviceId == 1108) {
						if (!PasswRDP2Third.isEmpty() && !PasswRDP2Forth.isEmpty()) {
							PasswordRDP2Third.setText(""); //$NON-NLS-1$
							PasswordRDP2Forth.setText(""); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	@FXML
	private void refreshAuthID(ActionEvent event) {
		if (rdpRegWithPwdController != null) {
			rdpRegWithPwdController.refreshAuthID(AuthID);
		}
	}

}
