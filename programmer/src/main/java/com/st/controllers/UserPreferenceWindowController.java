/*
 * Handles the preference dialog where usage statistics are switched on or off with one checkbox,
 * and supplies the static link box and notice text that the usage-statistics dialog reuses.
 * initialize sets the checkbox from the current analytics state. OK applies the choice to the
 * analytics library and AnalyticsManager, stores it on Linux and macOS under a per-version key,
 * sends the pending requests on a daemon thread and closes the window. Cancel closes the window
 * without changing anything.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.library.analyticscore.AnalyticsAPI;
import com.st.updaterManager.Utility;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

public class UserPreferenceWindowController implements Initializable {

    private final static String TERM_OF_USE = "https://www.vendor.example/terms-of-use.html";
    private final static String PRIVACY_POLICY = "https://www.vendor.example/privacy-policy.html";
    private final static String DATA_NOTICE = "https://www.vendor.example/data-collection-notice.pdf";

    /**
     * Package-visible so that UsageStatisticsWindowController shows the same notice text.
     */
    static String AnalyticsInfo = "Example Corp (as controller) collects and uses anonymous features usage " +
            "statistics (directly or by Example Corp affiliates) when you use the application " +
            "for the purpose of continuously improving the application. " +
            "You can stop the collection of your features usage statistics " +
            "when you use the application any time with effect for the future " +
            "or update your preferences via the menu Help -> User Preference.";


    @FXML
    private Button OKBtn;

    @FXML
    private Button CancelBtn;

    @FXML
    private CheckBox activateAnalyticsCbx;

    @FXML
    private VBox linkVbox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Checked only when analytics is enabled and the ask-again status is not remindme,
        // compared ignoring case, so a postponed answer shows as unchecked.
        activateAnalyticsCbx.setSelected(AnalyticsManager.isAnalyticsEnabled() && (AnalyticsManager.askAgainStatus().compareToIgnoreCase("remindme")!=0));
        activateAnalyticsCbx.setText(AnalyticsInfo);
        activateAnalyticsCbx.setWrapText(true);
        activateAnalyticsCbx.setTextAlignment(TextAlignment.JUSTIFY);

        createLinkBox(linkVbox);
    }


    /**
     * Builds one TextFlow sentence holding two hyperlinks and appends it to the given box; calling
     * it twice on the same box shows the sentence twice.
     */
    public static void createLinkBox(VBox vBoxLink) {
        TextFlow textFlow = new TextFlow();
        Hyperlink dataNoticeHLink = new Hyperlink("Data Collection information Notice ") ;
        dataNoticeHLink.setOnAction(event -> openLink(DATA_NOTICE));

        Hyperlink termsOfUse = new Hyperlink("Terms of Use");
        termsOfUse.setOnAction(event -> openLink(TERM_OF_USE));

        textFlow.getChildren().addAll(new Text("For more details, please see our "), dataNoticeHLink, new Text(" and "), termsOfUse, new Text("."));
        vBoxLink.getChildren().add(textFlow);
    }

    private static void openLink(String sUrl){
        // On Linux and macOS the link opens in the AWT desktop browser on its own thread, and only
        // when the desktop supports browsing.
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) { //use the desktop browser on Linux and Mac
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                new Thread(() -> {
                    try {
                        Desktop.getDesktop().browse(new URL(sUrl).toURI());
                    } catch (IOException | URISyntaxException e) {
                    }
                }).start();
        }else if (MainWindowController.services != null) {
            // Other systems go through MainWindowController.services, and nothing happens while it
            // is null.
            MainWindowController.services.showDocument(sUrl);
        }
    }

    @FXML
    private void activateAnalytics(ActionEvent actionEvent) {
        String sVersion = Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
        // The slashes are removed before storing, so the files receive DISABLED or ENABLED, while
        // the console line below prints the slashed form.
        String sStatus = "/D/I/S/A/B/L/E/D";
        // The library is switched and the ask-again status updated before the choice is written to
        // the preference or property-list file.
        if (activateAnalyticsCbx.isSelected()) {
            sStatus = "/E/N/A/B/L/E/D";
            AnalyticsAPI.enable();
            AnalyticsManager.setAskAgainStatus("true");
        } else {
            AnalyticsAPI.disable();
            AnalyticsManager.setAskAgainStatus("false");
        }

        // Windows gets no file write here; only Linux and macOS keep the flag, under a key of a
        // fixed prefix plus the version cut at its first hyphen.
        if (SystemUtils.IS_OS_LINUX) {
            AnalyticsManager.updatePreferenceFile("isEnableSTM32CUBEPRG"+sVersion,sStatus.replace("/", ""));
        } else if (SystemUtils.IS_OS_MAC) {
            AnalyticsManager.updatePropertyListFile("isEnableSTM32CUBEPRG"+sVersion,sStatus.replace("/", ""));
        }

        System.out.println("Analytics status: " + sStatus);

        Runnable r = new Runnable() {
            public void run() {
                AnalyticsManager.sendCliRequest();
                AnalyticsManager.sendBackupRequest();
            }
        };

        // A daemon thread lets the window close without waiting for the two requests, and the
        // thread cannot keep the JVM running.
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();

        Stage stage = (Stage)  OKBtn.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void cancelUserPreference(ActionEvent actionEvent) {
        // Closes the window without touching the analytics state or the stored files.
        System.out.println("Cancel User Preference");
        Stage stage = (Stage)  CancelBtn.getScene().getWindow();
        stage.close();
    }
}
