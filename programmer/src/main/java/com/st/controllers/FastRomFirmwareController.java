/*
 * Dialog controller that asks for a start address for a binary firmware file. Listeners filter
 * what is typed and keep OK disabled while the field is blank, and validateBinFirmware closes the
 * window only when the text parses as a number. The addFile flag records whether the dialog ended
 * by validation or by cancel.
 */
package com.st.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FastRomFirmwareController implements Initializable {
    public Button cancelBtn;
    public Button okBtn;
    public TextField startAddress;
    public Label fileName;
    public Label addressInfo;
    public boolean addFile;
    private FastRomController fastRomController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        addressInfo.setVisible(false);
        // Strips characters other than hex digits and x, and cuts the text to 10 characters,
        // enough for 0x plus eight digits.
        startAddress.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("[0-9a-fA-F]*")) {
                startAddress.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
            }
            if (newValue.length() > 10)
                startAddress.setText(newValue.substring(0,10));
        });

        startAddress.textProperty().addListener((observable, oldValue, newValue) -> {
            addressInfo.setVisible(false);
            if(newValue.trim().isEmpty())
                okBtn.setDisable(true);
            else
                okBtn.setDisable(false);
        });

    }

    public void setFastRomController(FastRomController fastRomController) {
        this.fastRomController = fastRomController;
    }

    public void cancelBinFirmware(ActionEvent actionEvent) {
        addFile = false;
        Stage popup = (Stage) cancelBtn.getScene().getWindow();
        popup.close();
    }

    public String validateBinFirmware(ActionEvent actionEvent) {
        try{
            // Long.decode accepts a 0x prefix for hex, so "0x08000000" passes. "x1" or "0x"
            // throws, which only shows the address hint, leaves the window open and returns an
            // empty string.
            Long.decode(startAddress.getText());
        }
        catch (NumberFormatException e){
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    addressInfo.setVisible(true);
                }
            });
            return "";
        }
        addFile = true;
        Stage popup = (Stage) okBtn.getScene().getWindow();
        popup.close();
        String destination = startAddress.getText();
        return destination;

    }
}
