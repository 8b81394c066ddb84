/*
 * Fill Memory dialog: it presets the start address, size and data pattern and limits each field to
 * hex text. On request it passes the three texts and the chosen data width (8, 16 or 32) to
 * Programmer.fillMemory. When that call returns 1, the event is reported to analytics and the main
 * memory view is read again.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.edition.EditionWindow;
import com.st.utility.Utility;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

public class FillMemoryWindowController implements Initializable {

    @FXML
    private TextField startAddressField;

    @FXML
    private TextField sizeField;

    @FXML
    private TextField dataField;

    @FXML
    private RadioButton fillingDataSize1;

    @FXML
    private RadioButton fillingDataSize2;

    @FXML
    private RadioButton fillingDataSize3;

    @FXML
    private Button fillMemoryBtn;

    private Programmer prog = Programmer.getInstance();

    /**
     * Initialize method automatically called after the fxml file has been
     * loaded.
     */
    @Override

    public void initialize(URL location, ResourceBundle resources) {


        //Set default field fillMemoryWindow
        if (Utility.isBlueNrgSpirit(Utility
                .ccontroller
                .deviceStructure
                .deviceId)) {
            // The default start address depends on whether the connected device id belongs to the
            // BlueNRG family.
            startAddressField.setText(Utility.BLUENRG_FLASH_START);
        } else {
            startAddressField.setText(Utility.STM32_FLASH_START);
        }

        // Each filter is attached after its default text is set, so the defaults are not passed
        // through it.
        checkParameters(startAddressField);


        sizeField.setText("0x00000000");

        checkParameters(sizeField);

        dataField.setText("0x00");

        checkParameters(dataField);

        fillingDataSize1.setSelected(true);
        fillingDataSize2.setSelected(false);
        fillingDataSize3.setSelected(false);

        // The fill button stays disabled while any of the three fields is empty.
        fillMemoryBtn.disableProperty().bind(
                startAddressField.textProperty().isEmpty().or(sizeField.textProperty()
                        .isEmpty()).or(dataField.textProperty().isEmpty()));


    }

    /**
     * The radio buttons share no toggle group, so each handler clears the other two to keep a
     * single width selected.
     */
    @FXML
    private void chooseFormat1()    {

        fillingDataSize2.setSelected(false);
        fillingDataSize3.setSelected(false);

    }

    @FXML
    private void chooseFormat2()    {

        fillingDataSize1.setSelected(false);
        fillingDataSize3.setSelected(false);

    }

    @FXML
    private void chooseFormat3()    {

        fillingDataSize1.setSelected(false);
        fillingDataSize2.setSelected(false);
    }

    @FXML
    private void fillMemory()   {


        if (prog == null)
            return;

        String sStartAddress = startAddressField.getText();
        String sSize = sizeField.getText();
        String sPattern = dataField.getText();
        // Width defaults to 8 bits and changes only if the 16-bit or 32-bit button is selected.
        String sFormat = "8";

        if (fillingDataSize2.isSelected())  {
            sFormat = "16";
        } else if (fillingDataSize3.isSelected()) {
            sFormat = "32";
        }

        int iRet = prog.fillMemory(sStartAddress, sSize, sPattern, sFormat);

        if (iRet == 1)  {
            AnalyticsManager.sendGuiRequest("CubePRG_PF_Programming_FillMemory", "true", false);
            EditionWindow.getInstance().readMainMemory();
        }

    }

    private void checkParameters(TextField textField) {
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            String value = newValue;
            // Keeps hex digits and x and limits the text to 10 characters; for example, "0x1G2"
            // becomes "0x12". The text is set only when it changed, so the listener's second pass
            // sees no change and stops there.
            if (!value.matches("[0-9a-fA-F]*")) {
                value = value.replaceAll("[^0-9a-fA-Fx]", "");
            }
            if (value.length() > 10) {
                value = value.substring(0, 10);
            }
            if (!value.equals(newValue)) {
                textField.setText(value);
            }
        });
    }

}
