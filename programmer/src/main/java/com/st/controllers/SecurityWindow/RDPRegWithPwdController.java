/*
 * Runs password-based read-protection regression actions on a target from JavaFX buttons and text
 * fields: locking, unlocking and disabling the level 1 and level 2 passwords, and reading the lock
 * status and an authentication ID. Each key action checks the key fields against the current
 * device ID, decodes them to numbers, asks for confirmation in a modal dialog, and then calls the
 * shared Programmer singleton. Progress is shown through the main window controller. The bar is
 * reset and made indeterminate before the device call, then set to complete or failed through
 * Platform.runLater. Both controllers must be injected through the setters before the action
 * methods run, because those methods dereference them directly.
 */
package com.st.controllers.SecurityWindow;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.MainWindowController;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Keeps no state beyond the two injected controllers and the programmer handle. Each public method
 * is one complete UI action that runs on the calling thread and blocks on its dialogs through
 * showAndWait.
 */
public class RDPRegWithPwdController {

	/**
	 * Supplies the connection flag, the device structure and its ID, the access port selector, and
	 * connect/disconnect. It is null until setConfigController is called.
	 */
	private ConfigController configController = null;
	/**
	 * Receives the progress bar and percent label updates. It is null until setMainController is
	 * called.
	 */
	private MainWindowController mainController = null;
	/**
	 * Process-wide Programmer instance through which every device operation and status read in
	 * this class goes.
	 */
	private final Programmer prog = Programmer.getInstance();

	public RDPRegWithPwdController() {
	}

	public void setConfigController(ConfigController configCtrl) {
		this.configController = configCtrl;
	}

	public void setMainController(MainWindowController mainCtrl) {
		this.mainController = mainCtrl;
	}

	/**
	 * Maps the programmer's lock status code onto two display strings, element 0 and element 1.
	 * Each is "active" or "not active" and keeps its three leading spaces. Code 1 marks only
	 * element 0 active, code 2 only element 1, and code 3 both. Any other code, including 0 or a
	 * negative value, marks both not active. Example: status 2 returns {"   not active", "
	 * active"}.
	 */
	public String[] getOEMStatus() {
		int OEMLockStatus = prog.getOEMLockstatus();
		String[] statusTexts = new String[2];

		switch(OEMLockStatus) {
		case 1:
			statusTexts[0] = "   active";
			statusTexts[1] = "   not active";
			break;
		case 2:
			statusTexts[0] = "   not active";
			statusTexts[1] = "   active";
			break;
		case 3:
			statusTexts[0] = "   active";
			statusTexts[1] = "   active";
			break;
		default:
			statusTexts[0] = "   not active";
			statusTexts[1] = "   not active";
			break;
		}

		return statusTexts;
	}

	/**
	 * Checks, decodes and applies a level 1 lock key. Device IDs 1161, 1113 and 1108 use all four
	 * fields, and any other ID uses only the first two, so its last two parts stay zero. A decode
	 * failure shows an error alert and sends nothing. After confirmation the four parts go to
	 * prog.LockRDP1. A nonzero status is handled as success, and the connection is then reset by
	 * disconnect followed by connect.
	 */
	public void lockRDP1(Button LockRDP1, String pwdRDP1First,String pwdRDP1Second,String pwdRDP1Third,String pwdRDP1Forth) {
		// Parts that are not decoded stay zero, and those zeros are what two-part devices pass as
		// the third and fourth arguments.
		long firstQuarterPassword = 0, secondQuarterPassword = 0,thirdQuarterPassword  = 0,forthQuarterPassword  = 0;
		
		// Devices 1161, 1113 and 1108 take a four-part key, the others a two-part key
		if ((configController.deviceStructure.deviceId == 1161 || configController.deviceStructure.deviceId == 1113 || configController.deviceStructure.deviceId == 1108)
				&& (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty() || pwdRDP1Third.isEmpty() || pwdRDP1Forth.isEmpty()) ||
       (configController.deviceStructure.deviceId != 1161 && configController.deviceStructure.deviceId != 1113 && configController.deviceStructure.deviceId != 1108)
				&& (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty())) {
			// After this alert the else block is skipped, so no decoding, dialog or device call
			// happens.
			showAlert(LockRDP1.getScene().getWindow(), "Your OEM1 key should not be empty");
		}	
		else {
			// Long.decode accepts "0x" and "#" hex, leading-zero octal and plain decimal. For
			// example, "0x1A2B3C4D" becomes 439041101. An "0x" prefix with 8 hex digits always
			// fits a long as a nonnegative value up to 4294967295.
			if (configController.deviceStructure.deviceId == 1161 || configController.deviceStructure.deviceId == 1113 || configController.deviceStructure.deviceId == 1108) {	
			if (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() && !pwdRDP1Third.isEmpty() && !pwdRDP1Forth.isEmpty()) {
						try {
							firstQuarterPassword = Long.decode(pwdRDP1First);
							secondQuarterPassword = Long.decode(pwdRDP1Second);
							thirdQuarterPassword = Long.decode(pwdRDP1Third);
							forthQuarterPassword = Long.decode(pwdRDP1Forth);
						}catch(NumberFormatException ex)
						{
							showAlert(LockRDP1.getScene().getWindow(), "Invalid address");
							return;
						}
		
					}
			} else if (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty()) {
				try {
					firstQuarterPassword = Long.decode(pwdRDP1First);
					secondQuarterPassword = Long.decode(pwdRDP1Second);
				}catch(NumberFormatException ex)
				{
					showAlert(LockRDP1.getScene().getWindow(), "Invalid address");
					return;
				}
			}
			
			// Each key part must be written as a 32-bit hex value ("0x" + 8 digits)
			if ((configController.deviceStructure.deviceId != 1161 && configController.deviceStructure.deviceId != 1113 && configController.deviceStructure.deviceId != 1108
					|| (pwdRDP1First.length()==10 && pwdRDP1Second.length()==10 && pwdRDP1Third.length()==10 && pwdRDP1Forth.length()==10))
			 && (configController.deviceStructure.deviceId != 1154 && configController.deviceStructure.deviceId != 1153 && configController.deviceStructure.deviceId != 1109 && configController.deviceStructure.deviceId != 1170
					|| (pwdRDP1First.length()==10 && pwdRDP1Second.length()==10))) {
			
				 // This is reached only when the length gate passes. IDs 1161, 1113 and 1108 need
				 // all four fields to be exactly 10 characters. IDs 1154, 1153, 1109 and 1170 need
				 // the first two to be 10 characters. Any other ID passes whatever the lengths.
				 // Only the length is compared, so a 10-digit decimal such as "4294967295" also
				 // passes. The dialog is built only when the button does not report itself as
				 // pressed.
				 if (!LockRDP1.isPressed()) {
						Alert alert;
					// Chooses only the dialog wording. If every relevant part is "0xFFFFFFFF" in
					// all-upper or all-lower hex, the removal message is shown; otherwise the
					// locking message is shown. Both lead to the same LockRDP1 call with the
					// decoded values.
					if( ((configController.deviceStructure.deviceId == 1161 || configController.deviceStructure.deviceId == 1113 || configController.deviceStructure.deviceId == 1108)
						    && (pwdRDP1First.equals("0xFFFFFFFF") || pwdRDP1First.equals("0xffffffff"))
						    && (pwdRDP1Second.equals("0xFFFFFFFF") || pwdRDP1Second.equals("0xffffffff"))
						    && (pwdRDP1Third.equals("0xFFFFFFFF") || pwdRDP1Third.equals("0xffffffff"))
						    && (pwdRDP1Forth.equals("0xFFFFFFFF") || pwdRDP1Forth.equals("0xffffffff"))
						    )
						   ||((configController.deviceStructure.deviceId == 1154 || configController.deviceStructure.deviceId == 1153 || configController.deviceStructure.deviceId == 1109 || configController.deviceStructure.deviceId == 1170)
						    && (pwdRDP1First.equals("0xFFFFFFFF") || pwdRDP1First.equals("0xffffffff"))
						    && (pwdRDP1Second.equals("0xFFFFFFFF") || pwdRDP1Second.equals("0xffffffff"))
						    )) {
								
					    	alert = new Alert(AlertType.CONFIRMATION, "Remove the RDP regression with password from level 1", ButtonType.CANCEL, ButtonType.OK);
						}else {
							 alert = new Alert(AlertType.CONFIRMATION, "Locking the RDP regression from level 1 with a password.", ButtonType.CANCEL, ButtonType.OK);
						    
						}
					// A null header leaves only the content message in the dialog.
					alert.setHeaderText(null);
					// Setting the button's window as owner ties the confirmation dialog to that
					// window.
					alert.initOwner(LockRDP1.getScene().getWindow());
					// Change the text of CANCEL and OK buttons
					((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Lock RDP1");
					
					 // showAndWait blocks until the dialog closes. If it is closed without a
					 // button, the result is empty, both branches are skipped, and nothing is
					 // sent.
					 Optional<ButtonType> result = alert.showAndWait();
					if(result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}else if(result.isPresent() && result.get() == ButtonType.OK) {
						// The analytics event is sent before the device call, so it is recorded
						// whether or not the lock succeeds.
						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
						// The bar is reset to 0.0 and then switched to the indeterminate state for
						// the length of the blocking device call.
						mainController.setProgress(0.0);
						mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
						int lockrdp1Status = 0;
								// This device call blocks the current thread. Two-part devices
								// pass zero for the third and fourth parts.
								lockrdp1Status = prog.LockRDP1(firstQuarterPassword, secondQuarterPassword ,thirdQuarterPassword,forthQuarterPassword);
				
								if (lockrdp1Status != 0) {
									// The progress update and the reconnect are queued with
									// runLater, so they run on the FX thread after the current
									// event has been processed.
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											mainController.setProgress(1.0);
											mainController.percent.setText("100%");
											configController.disconnect();
											configController.connect();
										}
									});
								} else {
									// A zero status sets the bar to 2.0 and the label to "0%".
									// This is the failure display used across this class, and no
									// reconnect follows.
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
				}else {

					// The length gate failed. The message depends only on the device group, not on
					// which field had the wrong length.
					if ((configController.deviceStructure.deviceId == 1154 || configController.deviceStructure.deviceId == 1153 || configController.deviceStructure.deviceId == 1109 || configController.deviceStructure.deviceId == 1170)) {
						showAlert(LockRDP1.getScene().getWindow(), "For U5 and WBA : Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits ");
					}
					else {
						showAlert(LockRDP1.getScene().getWindow(), "For U0 and U3 : Your OEM1 key must be composed of 128 bits: first , Second ,Third & forth Size must be 32 bits");
					}
				}
		 }
		
	}

	/**
	 * Follows the same flow as lockRDP1 for the level 1 unlock, with some differences. It returns
	 * silently when not connected, always shows the unlock wording, and does not reconnect after
	 * success. The empty-field check leaves ID 1170 out of the two-part group, so empty fields on
	 * 1170 pass that check and are stopped by the length gate instead.
	 */
	public void unlockRDP1(Button UnlockRDP1, String pwdRDP1First,String pwdRDP1Second,String pwdRDP1Third,String pwdRDP1Forth) {
		if (!configController.isConnected) {
			return;
		}
		
		// All four parts default to zero, so two-part devices send zeros as the last two.
		long firstQuarterPassword = 0L, secondQuarterPassword = 0L,thirdQuarterPassword  = 0L,forthQuarterPassword  = 0L;
		if ((configController.deviceStructure.deviceId == 1161 || configController.deviceStructure.deviceId == 1113 || configController.deviceStructure.deviceId == 1108) 
				&& (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty() || pwdRDP1Third.isEmpty() || pwdRDP1Forth.isEmpty())||
       (configController.deviceStructure.deviceId != 1161 && configController.deviceStructure.deviceId != 1113 && configController.deviceStructure.deviceId != 1108 && configController.deviceStructure.deviceId != 1170)
				&& (pwdRDP1First.isEmpty() || pwdRDP1Second.isEmpty())) {
			showAlert(UnlockRDP1.getScene().getWindow(), "Your OEM1 key should not be empty");
		}	
		else {
			// Four-part devices decode all four fields, and a bad number in any of them shows an
			// alert and returns before the dialog.
			if (configController.deviceStructure.deviceId == 1161 || configController.deviceStructure.deviceId == 1113 || configController.deviceStructure.deviceId == 1108) {	
			if (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty() && !pwdRDP1Third.isEmpty() && !pwdRDP1Forth.isEmpty()) {
						try {
							firstQuarterPassword = Long.decode(pwdRDP1First);
							secondQuarterPassword = Long.decode(pwdRDP1Second);
							thirdQuarterPassword = Long.decode(pwdRDP1Third);
							forthQuarterPassword = Long.decode(pwdRDP1Forth);
						}catch(NumberFormatException ex)
						{
							showAlert(UnlockRDP1.getScene().getWindow(), "Invalid address");
							return;
						}
		
					}
			} else if (!pwdRDP1First.isEmpty() && !pwdRDP1Second.isEmpty()) {
				try {
					firstQuarterPassword = Long.decode(pwdRDP1First);
					secondQuarterPassword = Long.decode(pwdRDP1Second);
				}catch(NumberFormatException ex)
				{
					showAlert(UnlockRDP1.getScene().getWindow(), "Invalid address");
					return;
				}
			}		


			// Applies the same length gate as lockRDP1, with the same three device groups and the
			// same 10-character rule.
			if ((configController.deviceStructure.deviceId != 1161 && configController.deviceStructure.deviceId != 1113 && configController.deviceStructure.deviceId != 1108
					|| (pwdRDP1First.length()==10 && pwdRDP1Second.length()==10 && pwdRDP1Third.length()==10 && pwdRDP1Forth.length()==10))
			 && (configController.deviceStructure.deviceId != 1154 && configController.deviceStructure.deviceId != 1153 && configController.deviceStructure.deviceId != 1109 && configController.deviceStructure.deviceId != 1170
					|| (pwdRDP1First.length()==10 && pwdRDP1Second.length()==10))) {
			
				 if (!UnlockRDP1.isPressed()) {
					// Only one wording is used here; the all-ones key gets no separate message for
					// unlocking.
					Alert alert = new Alert(AlertType.CONFIRMATION, "Unlocking the RDP regression from level 1 with a password.", ButtonType.CANCEL, ButtonType.OK);
					alert.setHeaderText(null);
					alert.initOwner(UnlockRDP1.getScene().getWindow());
					// Change the text of CANCEL and OK buttons
					((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Unlock RDP1");
					
					Optional<ButtonType> result = alert.showAndWait();
					if(result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}else if(result.isPresent() && result.get() == ButtonType.OK) {
						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
						mainController.setProgress(0.0);
						mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
						int unlockrdp1Status = 0;	
						// A nonzero status completes the bar. Unlike the lock and disable actions,
						// no reconnect follows.
						unlockrdp1Status = prog.UnLockRDP1(firstQuarterPassword, secondQuarterPassword ,thirdQuarterPassword,forthQuarterPassword);		
					
								if(unlockrdp1Status != 0) {
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											mainController.setProgress(1.0);
											mainController.percent.setText("100%");
										}
									});
				
								}else {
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
				}else {

					// The gate failed, so the message is chosen by device group only.
					if ((configController.deviceStructure.deviceId == 1154 || configController.deviceStructure.deviceId == 1153 || configController.deviceStructure.deviceId == 1109 || configController.deviceStructure.deviceId == 1170)) {
						showAlert(UnlockRDP1.getScene().getWindow(), "For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits ");
					}
					else {
						showAlert(UnlockRDP1.getScene().getWindow(), "For U0 and U3 : Your OEM1 key must be composed of 128 bits: first, Second, Third & Forth Size must be  32 bits ");
					}
				}
		 }			

	}

	/**
	 * Asks for confirmation, calls prog.DisablePswdRDP1 and returns its status. It needs no key
	 * fields and does no device ID check. It returns 0 when the button reports pressed, when the
	 * user cancels, or when the dialog closes without a choice, and the same value comes back for
	 * a zero status from the device.
	 */
	public int disablePasswordRDP1(Button DisablePswdRDP1) {
		int disablePasswordRDP1 = 0;

		if (!DisablePswdRDP1.isPressed()) {
			Alert alert = new Alert(AlertType.CONFIRMATION, "Disable the RDP regression with a password.", ButtonType.CANCEL, ButtonType.OK);
			alert.setHeaderText(null);
			alert.initOwner(DisablePswdRDP1.getScene().getWindow());
			// Change the text of CANCEL and OK buttons
			((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
			((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");
			
			Optional<ButtonType> result = alert.showAndWait();
			if(result.isPresent() && result.get() == ButtonType.CANCEL) {
				return 0;
			}else if(result.isPresent() && result.get() == ButtonType.OK) {

				mainController.setProgress(0.0);
				mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
				// On a nonzero status the queued update completes the bar and resets the
				// connection by disconnect and then connect, as after a lock.
				disablePasswordRDP1 = prog.DisablePswdRDP1();

				if (disablePasswordRDP1 != 0) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							mainController.setProgress(1.0);
							mainController.percent.setText("100%");
							configController.disconnect();
							configController.connect();
						}
					});
					
				} else {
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
		
		return disablePasswordRDP1;	
	}
	/**
	 * Handles the level 2 lock. It returns silently when not connected and requires the first two
	 * fields to be nonempty for every device. For IDs other than 1161, 1113 and 1108, only the
	 * first two fields are decoded. For those three IDs, all four fields are decoded only when all
	 * are filled. Otherwise the parts stay zero and the length gate rejects the key.
	 */
	public void lockRDP2(Button LockRDP2, String pwdRDP2First,String pwdRDP2Second,String pwdRDP2Third,String pwdRDP2Forth) {
		long firstQuarterPassword = 0L, secondQuarterPassword = 0L,thirdQuarterPassword  = 0L,forthQuarterPassword  = 0L;
		if (!configController.isConnected) {
			return;
		}
		if (pwdRDP2First.isEmpty() || pwdRDP2Second.isEmpty()) {
			showAlert(LockRDP2.getScene().getWindow(), "Your OEM2 key should not be empty");
		}
		else {
			// Two-part devices decode only the first two fields, and an invalid number in either
			// one shows an alert and returns.
			if (configController.deviceStructure.deviceId != 1161 && configController.deviceStructure.deviceId != 1113 && configController.deviceStructure.deviceId != 1108) {
				if (!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty()) {
				try {
					firstQuarterPassword = Long.decode(pwdRDP2First);
					secondQuarterPassword = Long.decode(pwdRDP2Second);
				}catch(NumberFormatException ex)
				{
					showAlert(LockRDP2.getScene().getWindow(), "Invalid address");
					return;
				}
				}
			} else if (!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() && !pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty()) {
					try {
						firstQuarterPassword = Long.decode(pwdRDP2First);
						secondQuarterPassword = Long.decode(pwdRDP2Second);
					    thirdQuarterPassword = Long.decode(pwdRDP2Third);
						forthQuarterPassword = Long.decode(pwdRDP2Forth);
					}catch(NumberFormatException ex)
					{
						showAlert(LockRDP2.getScene().getWindow(), "Invalid address");
						return;
					}
			}
			
			// Applies the same length gate as the level 1 actions: all four fields at 10
			// characters for 1161, 1113 and 1108, and the first two at 10 characters for 1154,
			// 1153, 1109 and 1170.
			if ((configController.deviceStructure.deviceId != 1161 && configController.deviceStructure.deviceId != 1113 && configController.deviceStructure.deviceId != 1108
					|| (pwdRDP2First.length()==10 && pwdRDP2Second.length()==10 && pwdRDP2Third.length()==10 && pwdRDP2Forth.length()==10))
			 && (configController.deviceStructure.deviceId != 1154 && configController.deviceStructure.deviceId != 1153 && configController.deviceStructure.deviceId != 1109 && configController.deviceStructure.deviceId != 1170
					|| (pwdRDP2First.length()==10 && pwdRDP2Second.length()==10))) {
			
				 if (!LockRDP2.isPressed()) {		
					  Alert alert;
						 // compareToIgnoreCase accepts any mix of letter case, so "0xFfFfFfFf"
						 // also counts as the all-ones key here. As at level 1, this changes only
						 // the dialog text.
						 if(((configController.deviceStructure.deviceId == 1161 || configController.deviceStructure.deviceId == 1113 || configController.deviceStructure.deviceId == 1108)
							    && pwdRDP2First.compareToIgnoreCase("0xFFFFFFFF") == 0
							    && pwdRDP2Second.compareToIgnoreCase("0xFFFFFFFF") == 0
							    && pwdRDP2Third.compareToIgnoreCase("0xFFFFFFFF") == 0 
							    && pwdRDP2Forth.compareToIgnoreCase("0xFFFFFFFF") == 0
							   )
							   ||((configController.deviceStructure.deviceId == 1154 || configController.deviceStructure.deviceId == 1153 || configController.deviceStructure.deviceId == 1109 || configController.deviceStructure.deviceId == 1170)
							    && pwdRDP2First.compareToIgnoreCase("0xFFFFFFFF") == 0
							    && pwdRDP2Second.compareToIgnoreCase("0xFFFFFFFF") == 0
							    )) {
									
						    	 alert = new Alert(AlertType.CONFIRMATION, "Remove the RDP regression with password from level 2", ButtonType.CANCEL, ButtonType.OK);
							}else {
								 alert = new Alert(AlertType.CONFIRMATION, "Locking the RDP regression from level 2 with a password.", ButtonType.CANCEL, ButtonType.OK);
							    
							}
						alert.setHeaderText(null);
						alert.initOwner(LockRDP2.getScene().getWindow());
						// Change the text of CANCEL and OK buttons
						((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
						((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Lock RDP2");
						
						 Optional<ButtonType> result = alert.showAndWait();
					if(result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}else if(result.isPresent() && result.get() == ButtonType.OK) {
						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
						mainController.setProgress(0.0);
						mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
						int lockrdp2Status = 0;
						// The decoded parts go to prog.LockRDP2, with zeros in the last two for
						// two-part devices.
						lockrdp2Status = prog.LockRDP2(firstQuarterPassword, secondQuarterPassword ,thirdQuarterPassword,forthQuarterPassword);
						// A nonzero status is handled as success, and the queued update resets the
						// connection by disconnect and then connect.
						if (lockrdp2Status != 0) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									mainController.setProgress(1.0);
									mainController.percent.setText("100%");
									configController.disconnect();							
									configController.connect();
								}
							});
							
						} else {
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
				}else {

				 // The gate failed, so the message is chosen only by whether the ID is in the
				 // two-part group.
				 if ((configController.deviceStructure.deviceId == 1154 || configController.deviceStructure.deviceId == 1153 || configController.deviceStructure.deviceId == 1109 || configController.deviceStructure.deviceId == 1170)) {
					showAlert(LockRDP2.getScene().getWindow(), " For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits"); 
				}else {
					showAlert(LockRDP2.getScene().getWindow(), "For U0 and U3 : Your OEM2 key must be composed of 128 bits: first, Second, Third & Forth Size must be 32 bits"); 
				}
			
			}
		}
	}

	/**
	 * Handles the level 2 unlock, which can also run without an established connection. iPwdNbr
	 * selects a four-part key when it is 4, and a two-part key for any other value. With a
	 * two-part key the last two parts are filled with a fixed constant. A fully empty key is
	 * rejected only when connected. The call then goes through a J-Link path or an ST-LINK path,
	 * depending on the configured target.
	 */
	public void unlockRDP2(Button UnlockRDP2, String pwdRDP2First,String pwdRDP2Second, String pwdRDP2Third,String pwdRDP2Forth, int iPwdNbr) {
	    // Selecting the last entry before reading the index makes AP the index of the final access
	    // port in the list. As a side effect, the selector's visible choice changes.
	    configController.accessPort.getSelectionModel().selectLast();
	    int AP = configController.accessPort.getSelectionModel().getSelectedIndex() ;
		long DKeyFirstPartSecondPart = 0L;
		long DKeyThirdPartForthPart = 0L;
		long AKeyDKeyFirstPartSecondPart = 0L;
		long AKeyDKeyThirdPartForthPart = 0L;
		
		if (configController.isConnected) {
			// Rejection happens only when every relevant field is empty; a partly filled key
			// passes here and is caught by the length checks. Example: iPwdNbr 2 with the first
			// field "0x12345678" and the second empty is not rejected here, skips decoding, and
			// fails the 10-character check.
			if ((iPwdNbr == 2 && pwdRDP2First.isEmpty() && pwdRDP2Second.isEmpty())||
				(iPwdNbr == 4 && pwdRDP2First.isEmpty() && pwdRDP2Second.isEmpty() && pwdRDP2Third.isEmpty() && pwdRDP2Forth.isEmpty())) {
				showAlert(UnlockRDP2.getScene().getWindow(), "Your OEM2 key should not be empty");
				return;
			}
			// When connected, four-part keys are decoded here. The next block requires a
			// disconnected state, so no key is decoded twice.
			if (!pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() && !pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty() && iPwdNbr == 4) {
				try {
					DKeyFirstPartSecondPart = Long.decode(pwdRDP2First);
					DKeyThirdPartForthPart = Long.decode(pwdRDP2Second);
					AKeyDKeyFirstPartSecondPart = Long.decode(pwdRDP2Third);
			        AKeyDKeyThirdPartForthPart = Long.decode(pwdRDP2Forth);
				}catch(NumberFormatException ex)
				{
					showAlert(UnlockRDP2.getScene().getWindow(), "Invalid address");
					return;
				}
			}
		}
		// When disconnected, four-part keys are decoded here with no empty-key check beforehand.
		// Empty fields skip decoding and are then rejected by the length check.
		if (!configController.isConnected && !pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() && !pwdRDP2Third.isEmpty() && !pwdRDP2Forth.isEmpty() && iPwdNbr == 4) {
					try {
				
					DKeyFirstPartSecondPart = Long.decode(pwdRDP2First);
					DKeyThirdPartForthPart = Long.decode(pwdRDP2Second);
					AKeyDKeyFirstPartSecondPart = Long.decode(pwdRDP2Third);
			        AKeyDKeyThirdPartForthPart = Long.decode(pwdRDP2Forth);
				}catch(NumberFormatException ex)
				{
					showAlert(UnlockRDP2.getScene().getWindow(), "Invalid address");
					return;
				}	

			}
			else if(iPwdNbr != 4 && !pwdRDP2First.isEmpty() && !pwdRDP2Second.isEmpty() ){
				// Two-part key: the remaining parts are filled with a fixed pattern
				try {
					DKeyFirstPartSecondPart = Long.decode(pwdRDP2First);
					DKeyThirdPartForthPart = Long.decode(pwdRDP2Second);
					// Decoding the constant cannot throw, so only the two user fields can reach
					// the catch block.
					AKeyDKeyFirstPartSecondPart = Long.decode("0xBADDBADD");
			        AKeyDKeyThirdPartForthPart = Long.decode("0xBADDBADD");
				}catch(NumberFormatException ex)
				{
					showAlert(UnlockRDP2.getScene().getWindow(), "Invalid address");
					return;
				}
			}
			// The length checks run after decoding, so a field that is not a number shows "Invalid
			// address" before any length message. Example: iPwdNbr 4 with a 9-character fourth
			// field shows the 128-bit message and sends nothing.
			if (iPwdNbr == 4 && (pwdRDP2First.length()!=10 || pwdRDP2Second.length()!=10 || pwdRDP2Third.length()!=10 || pwdRDP2Forth.length()!=10)) {
				showAlert(UnlockRDP2.getScene().getWindow(), "For U0 and U3 : Your OEM2 key must be composed of 128 bits: first , Second, third & forth Size must be 32 bits ");
			}else if(iPwdNbr == 2 && (pwdRDP2First.length()!=10 || pwdRDP2Second.length()!=10)) {
				showAlert(UnlockRDP2.getScene().getWindow(), "For U5 and WBA: Your OEM1 key must be composed of 64 bits: first & Second Size must be 32 bits ");
			}else {

				// The dialog appears only when the button does not report itself as pressed.
				// Cancel or an empty result ends the action without a device call.
				if (!UnlockRDP2.isPressed()) {
					Alert alert = new Alert(AlertType.CONFIRMATION, "Unlocking the RDP regression from level 2 with a password.", ButtonType.CANCEL, ButtonType.OK);
					alert.setHeaderText(null);
					alert.initOwner(UnlockRDP2.getScene().getWindow());
					// Change the text of CANCEL and OK buttons
					((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
					((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Unlock RDP2");
					
					Optional<ButtonType> result = alert.showAndWait();
					if(result.isPresent() && result.get() == ButtonType.CANCEL) {
						return;
					}else if(result.isPresent() && result.get() == ButtonType.OK) {
									
						// The analytics event and the bar reset come before the device call, as in
						// the other actions.
						AnalyticsManager.sendGuiRequest("CubePRG_PF_RDP_RegressionWithPassword", "true", false);
						mainController.setProgress(0.0);
						mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
						int unlockrdp2Status = 0;
						// On the J-Link path the J-Link settings are synchronized first. The
						// dedicated call then receives the four parts and the access port index.
						if(configController.isJlinkTarget()) {
							configController.synchronizeJLinkConfig();
							unlockrdp2Status = prog.UnLockRDP2Jlink(DKeyFirstPartSecondPart,DKeyThirdPartForthPart, AKeyDKeyFirstPartSecondPart,AKeyDKeyThirdPartForthPart,AP);
						}
						else {
							// On the ST-LINK path the settings are synchronized and a target
							// interface is created without connecting, before the unlock call is
							// made.
							configController.synchronizeStlinkConfig();
							prog.CreateTargetInterfaceWithoutConnection("STLINK");
							unlockrdp2Status = prog.UnLockRDP2(DKeyFirstPartSecondPart,DKeyThirdPartForthPart, AKeyDKeyFirstPartSecondPart,AKeyDKeyThirdPartForthPart,AP);
						}
						// A nonzero status is handled as success. No reconnect follows for the
						// level 2 unlock.
						if(unlockrdp2Status != 0) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									mainController.setProgress(1.0);
									mainController.percent.setText("100%");
								}
							});
							// For J-Link targets, a second blocking information alert asks the
							// user to power cycle the device. Its minimum height follows the
							// preferred size so the text is not clipped.
							if(configController.isJlinkTarget()) {
								Alert message = new Alert(AlertType.INFORMATION,
										"Please perform a power cycle by powering off then on your device.", ButtonType.OK);
								message.setHeaderText("JLink - External Power");
								message.initOwner(UnlockRDP2.getScene().getWindow());
								message.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
								message.showAndWait();
							}
				
						}else {
							// A zero status shows the failed display, and no power-cycle prompt is
							// given.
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
	}

	/**
	 * Works like disablePasswordRDP1 but calls prog.DisablePswdRDP2. It returns 0 for a cancel, a
	 * dialog closed without a choice, a pressed button or a zero device status.
	 */
	public int disablePasswordRDP2(Button DisablePswdRDP2) {
		int DisablePasswordRDP2 = 0;
		if (!DisablePswdRDP2.isPressed()) {
			Alert alert = new Alert(AlertType.CONFIRMATION, "Disable the RDP regression with a password.", ButtonType.CANCEL, ButtonType.OK);
			alert.setHeaderText(null);
			alert.initOwner(DisablePswdRDP2.getScene().getWindow());
			// Change the text of CANCEL and OK buttons
			((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
			((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply");
			
			Optional<ButtonType> result = alert.showAndWait();
			if(result.isPresent() && result.get() == ButtonType.CANCEL) {
						return 0;
			}else if(result.isPresent() && result.get() == ButtonType.OK) {
										
					mainController.setProgress(0.0);
					mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
					// A nonzero result completes the bar and resets the connection through the
					// queued update.
					DisablePasswordRDP2 = prog.DisablePswdRDP2();

					if (DisablePasswordRDP2 != 0) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								mainController.setProgress(1.0);
								mainController.percent.setText("100%");
								configController.disconnect();
								configController.connect();
							}
						});
					} else {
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
		return DisablePasswordRDP2;
	}
	/**
	 * Reads the authentication ID and shows it as uppercase hex with a "0x" prefix. Both 0 and 255
	 * show "0x---" with the failed progress display. Example: 26 becomes "0x1A" and the bar
	 * completes. The text field is set at once, while the progress changes are queued with
	 * runLater.
	 */
	public void refreshAuthID(TextField AuthID) {
		// The ID is read before the bar is reset, so the indeterminate state does not cover the
		// device read itself.
		int getAuthID = prog.getAuthID();
	
		mainController.setProgress(0.0);
		mainController.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
		if(getAuthID != 0) {
			if(getAuthID == 255) {
				AuthID.setText("0x---");
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						mainController.setProgress(2.0);
						mainController.percent.setText("0%");
					}
				});
			}else {
				// Integer.toHexString treats negative values as unsigned 32-bit, so -1 would show
				// as "0xFFFFFFFF".
				String temp = Integer.toHexString(getAuthID);
				temp = temp.toUpperCase();
				temp = "0x" + temp;
				AuthID.setText(temp);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						mainController.setProgress(1.0);
						mainController.percent.setText("100%");
					}
				});
			}
		}else {
			AuthID.setText("0x---");
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					mainController.setProgress(2.0);
					mainController.percent.setText("0%");
				}
			});
		}
	}
	/**
	 * Shows a blocking error alert with a single OK button, owned by the given window. The minimum
	 * height follows the preferred size so long messages are not clipped. Every check failure in
	 * this class goes through here, and the action then stops.
	 */
	private void showAlert(Window win, String message) {
		Alert alert = new Alert(AlertType.ERROR, message, ButtonType.OK);
		alert.setHeaderText(null);
		alert.initOwner(win);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.showAndWait();
	}
	
	private int getUint32tValue(String qsValue) {
		int result = 0;
		if (qsValue.startsWith("0x")) {
			result = Integer.parseUnsignedInt(qsValue.substring(2), 16);
		} else {
			result = Integer.parseInt(qsValue);
		}
		return result;
	}
}
