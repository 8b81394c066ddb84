/*
 * Handles the dialog that asks whether usage statistics may be collected. Each of the three
 * buttons records a do-not-ask value under a key built from a fixed prefix and the programmer
 * version. Each also sets the static remind flag and closes the window, and enabling also starts
 * analytics and sends its pending requests. notAskAgainStatus reads the same key back, using Java
 * Preferences on Windows and AnalyticsManager's preference or property-list files on Linux and
 * macOS.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.updaterManager.Utility;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

public class UsageStatisticsWindowController implements Initializable {

    @FXML
    private Button OKBtn;

    @FXML
    private Button NoBtn;

    @FXML
    private Button RemindBtn;

    @FXML
    private Label info;

    @FXML
    private VBox linkVbox;

    /**
     * Static so that other code can ask through isRemindMe whether the last choice was to be
     * reminded later; only the remind button sets it true.
     */
    public static boolean bRemindMe = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Reuses the notice text of the preference dialog, so both windows show the same wording.
        info.setText("Help Example Corp improve its products.\n\n" + UserPreferenceWindowController.AnalyticsInfo);
        info.setWrapText(true);
        info.setTextAlignment(TextAlignment.JUSTIFY);
        info.setMinHeight(Double.NEGATIVE_INFINITY);
        UserPreferenceWindowController.createLinkBox(linkVbox);
    }

    @FXML
    private void useStatistics(ActionEvent actionEvent) {
        bRemindMe = false;
        AnalyticsManager.setAnalyticsStatus("ENABLED");
        // Enabling stores false under the do-not-ask key, disabling stores true and reminding
        // stores remindme; notAskAgainStatus returns whichever value was stored.
        setRegisterKey("false");
        System.out.println("Analytics enabled");
        AnalyticsManager.initAnalytics();
        Runnable r = new Runnable() {
            public void run() {
                AnalyticsManager.sendBackupRequest();
                AnalyticsManager.sendCliRequest();
            }
        };

        // The two requests run on a daemon thread, so the dialog closes without waiting for them
        // and the thread cannot keep the JVM alive at exit.
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();

        Stage stage = (Stage)  OKBtn.getScene().getWindow();
        stage.close();

    }

    @FXML
    private void disableStatistics(ActionEvent actionEvent) {
        bRemindMe = false;
        // Analytics is switched off in the library before the new status is recorded.
        AnalyticsAPI.disable();
        AnalyticsManager.setAnalyticsStatus("DISABLED");
        setRegisterKey("true");
        System.out.println("Analytics disabled");
        Stage stage = (Stage)  NoBtn.getScene().getWindow();
        stage.close();
  
    }

    @FXML
    private void remindMeLater(ActionEvent actionEvent) {
        bRemindMe = true;
        setRegisterKey("remindme");
        System.out.println("Analytics: remind me later");
        Stage stage = (Stage)  RemindBtn.getScene().getWindow();
        stage.close();
    }

    private void setRegisterKey(String sStatus) {
        // The version is cut at its first hyphen, so a version such as 2.15.0-B05 gives a key
        // ending in 2.15.0, and all builds of one release share the answer.
        String sKey = "DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];

        if (SystemUtils.IS_OS_WINDOWS) {
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                // On Windows the value is written only when the preferences node reports that it
                // exists; if that check throws BackingStoreException, the trace is printed and
                // nothing is stored.
                if (prefs.nodeExists("/com/st/library/analyticscore"))
                    prefs.put(sKey, sStatus); //register key for Windows
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            AnalyticsManager.updatePreferenceFile(sKey, sStatus);
        } else if (SystemUtils.IS_OS_MAC) {
            AnalyticsManager.updatePropertyListFile(sKey, sStatus);
        }
    }

    public String notAskAgainStatus() {
        // Stays false on other systems or when the Windows node check fails, while a missing
        // Windows key yields an empty string instead.
        String sNotAskAgain = "false";
        if (SystemUtils.IS_OS_WINDOWS) {
            Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
            try {
                if (prefs.nodeExists("/com/st/library/analyticscore"))
                    sNotAskAgain = prefs.get("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0], "");;
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else if (SystemUtils.IS_OS_LINUX) {
            sNotAskAgain = AnalyticsManager.parsePreferenceFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0]);
        } else if (SystemUtils.IS_OS_MAC) {
            sNotAskAgain = AnalyticsManager.parsePropertyListFile("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0]);
        }
        return sNotAskAgain;
    }

    public static boolean isRemindMe() {
        return bRemindMe;
    }
}
