/*
 * Shows the progress of a database update check in a small window. Other code reports progress
 * through property change events, and these are applied on the JavaFX thread to the percent label,
 * the status label and an inner task. Once updateProgressBar binds the bar to that task, the bar
 * follows the task's progress. The OK button starts disabled and is enabled when a finishing event
 * or a known final message arrives. closeWindow only closes the stage in those same end states,
 * and the current percent and message are fields shared by the event handler, the close handler
 * and the task.
 */
package com.st.controllers;

import com.st.updaterManager.GuiConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

public class FastROMDBWindowController implements Initializable, GuiConstants, PropertyChangeListener {

    @FXML
    private Label statusLb;

    @FXML
    private Label percentLb;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Button OKBtn;

    /**
     * Percent and message shown at start; propertyChange later rewrites them, and closeWindow
     * reads them to decide whether the window may close.
     */
    private int iCurrentPercent = 0;
    private String sCurrentMsg = "Check for new version of Database...";
    private ProgressTask workerTask;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progressBar.setProgress(iCurrentPercent);
        percentLb.setText(iCurrentPercent + "%");
        statusLb.setText(sCurrentMsg);

        // The task starts at 0 percent. It runs on its own thread only through updateProgressBar,
        // and propertyChange also calls it directly.
        workerTask = new ProgressTask(iCurrentPercent);

        OKBtn.setDisable(true);
    }

    @FXML
    private void closeWindow(ActionEvent actionEvent) {
        Stage stage = (Stage) OKBtn.getScene().getWindow();
        // Closing is ignored until the check is over: either the percent reached 100 or the
        // message equals one of the two end texts, ignoring case.
        if (iCurrentPercent == 100 || sCurrentMsg.compareToIgnoreCase("Process finish") == 0 ||
                sCurrentMsg.compareToIgnoreCase("The database file is up-to-date") == 0)
            stage.close();
    }

    public void updateProgressBar() {
        // Binds the bar to the task progress, so from here on the bar cannot be set directly and
        // changes only through the task's updateProgress.
        progressBar.progressProperty().bind(workerTask.progressProperty());
        Thread threadToToogleAdvProtection = new Thread(workerTask);
        threadToToogleAdvProtection.start();

    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Events may come from any thread, so every label, button and field change is posted to
        // the JavaFX application thread.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                String sentence = "";
                switch (event.getPropertyName()) {

                    case "Dialog_SetProgress":
                        if (event.getNewValue() instanceof Integer) {
                            iCurrentPercent = (int) event.getNewValue();
                            percentLb.setText(iCurrentPercent + "%");
                            if (workerTask != null) {
                                // Running call() here on the FX thread pushes the new percent into
                                // the task progress; for example, 45 gives 0.45 on the bound bar.
                                workerTask.setPercent(iCurrentPercent);
                                workerTask.call();
                            }
                        }
                        break;

                    // Ends an indeterminate phase: progress goes back to 0, but the message
                    // becomes "Process finish", which on its own lets closeWindow close the stage.
                    case "Dialog_SetInde":
                        if (workerTask != null) {
                            workerTask.setPercent(0);
                            workerTask.call();
                        }
                        percentLb.setText("0%");
                        iCurrentPercent = 0;
                        sCurrentMsg = "Process finish";
                        OKBtn.setDisable(false);
                        break;

                    case "Dialog_SetErrorDialog":
                    case "Dialog_SetInfoDialog":
                    case "Dialog_SetProgressText":
                        // Values that are not Strings are ignored, so the previous message stays
                        // in place.
                        if (event.getNewValue() instanceof String) {
                            sentence = (String) event.getNewValue();
                            sCurrentMsg = sentence;
                            statusLb.setText(sentence);
                        }
                        break;

                    case "Dialog_SetErrorText":
                        if (event.getNewValue() instanceof String) {
                            sentence = (String) event.getNewValue();
                            sCurrentMsg = sentence;
                            statusLb.setText(sentence);
                            // Only these three exact texts count as final. They enable OK and set
                            // the percent to 100 so closing is allowed, though the percent label
                            // itself is not changed.
                            if (sCurrentMsg.compareToIgnoreCase("The database file is up-to-date") == 0 ||
                                    sCurrentMsg.compareToIgnoreCase("Problem during Server Connection.\nPlease verify your network connection or proxy settings..") == 0 ||
                                    sCurrentMsg.compareToIgnoreCase("The database is not up-to-date.\nPlease verify your network connection or proxy settings\nto download the latest version...") == 0) {
                                OKBtn.setDisable(false);
                                iCurrentPercent = 100;
                            }
                        }
                        break;

                    case "Dialog_SetText":
                        if (event.getNewValue() instanceof String) {
                            sCurrentMsg = (String) event.getNewValue();
                            statusLb.setText((String) event.getNewValue());
                            if (sCurrentMsg.compareToIgnoreCase("The database file is up-to-date") == 0 ||
                                    sCurrentMsg.compareToIgnoreCase("Problem during Server Connection.\nPlease verify your network connection or proxy settings..") == 0 ||
                                    sCurrentMsg.compareToIgnoreCase("The database is not up-to-date.\nPlease verify your network connection or proxy settings\nto download the latest version...") == 0) {
                                OKBtn.setDisable(false);
                                iCurrentPercent = 100;
                            }
                        }
                        break;


                }


            }
        });
    }

    /**
     * Inner, non-static task, so that call() can reach OKBtn of the enclosing controller.
     */
    public class ProgressTask extends Task<Integer> {

        private int iPercent;

        public ProgressTask(int iPercent) {
            this.iPercent = iPercent;
        }

        public void setPercent(int iPercent) {
            this.iPercent = iPercent;
        }

        @Override
        public Integer call() {

            updateMessage("Starting");
            // Reports progress as iPercent out of 100; the value is not clamped.
            updateProgress(iPercent, 100);

            if (iPercent == 100)
                OKBtn.setDisable(false);

            return iPercent;
        }

    }
}
