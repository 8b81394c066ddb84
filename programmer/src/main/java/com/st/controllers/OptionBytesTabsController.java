/*
 * Hosts the single option bytes view from the main window in one of two tabs, compact or detailed.
 * A JavaFX node can have only one parent, so the view is moved by clearing the target VBox and
 * adding it there, which takes it out of the other one. setupListeners must be called before
 * manualRefreshOptionBytesTab, because it sets the main window controller that both use. The
 * isOptionBytesCompactView flag on that controller records which tab holds the view.
 */
package com.st.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

public class OptionBytesTabsController implements Initializable {

    @FXML
    private TabPane OptionBytesTabPane;

    @FXML
    public Tab CompactOptionBytesTab;

    @FXML
    public Tab DetailedOptionBytesTab;

    @FXML
    public VBox compactOptionBytesVBox;

    @FXML
    public VBox detailedOptionBytesVBox;

    ConfigController configController;

    MainWindowController mainWindowController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Rebuilds the view and puts it back into the VBox of whichever tab the flag marks as active.
     */
    public void manualRefreshOptionBytesTab() {
        if (mainWindowController.isOptionBytesCompactView) {
            mainWindowController.optionBytes.setupOptionBytesWindow(false);
            compactOptionBytesVBox.getChildren().clear();
            compactOptionBytesVBox.getChildren().add(mainWindowController.optionBytes);
        } else {
            mainWindowController.optionBytes.setupOptionBytesWindow(false);
            detailedOptionBytesVBox.getChildren().clear();
            detailedOptionBytesVBox.getChildren().add(mainWindowController.optionBytes);
        }
    }

    public void setupListeners(ConfigController configController,MainWindowController mainWindowController){

        this.mainWindowController = mainWindowController;
        this.configController = configController;

        // Set default view

        SingleSelectionModel<Tab> selectionModel = OptionBytesTabPane.getSelectionModel();
        // The detailed tab is selected before the listener is added, so this first placement does
        // not run the listener.
        selectionModel.select(DetailedOptionBytesTab);
        detailedOptionBytesVBox.getChildren().add(mainWindowController.optionBytes);

        // Add change listener to track tab changes

        OptionBytesTabPane.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) -> {
                    // Any tab other than the compact one, including no selection, is treated as
                    // the detailed view.
                    if (newTab == CompactOptionBytesTab) {
                        mainWindowController.isOptionBytesCompactView = true;
                        mainWindowController.optionBytes.setupOptionBytesWindow(false);
                        compactOptionBytesVBox.getChildren().clear();
                        compactOptionBytesVBox.getChildren().add(mainWindowController.optionBytes);
                    } else {
                        mainWindowController.isOptionBytesCompactView = false;
                        mainWindowController.optionBytes.setupOptionBytesWindow(false);
                        detailedOptionBytesVBox.getChildren().clear();
                        detailedOptionBytesVBox.getChildren().add(mainWindowController.optionBytes);
                    }
                }
        );
    }
}
