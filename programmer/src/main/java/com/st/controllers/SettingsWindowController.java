/*
 * Backs the proxy settings dialog. initialize loads the stored proxy map from FileManager into the
 * host, port, user and password fields, selects a radio button from the stored "Type" and sets the
 * status image from the stored "Test" value. The three radio handlers enable or disable the manual
 * and authentication panes. The connection check reads the form through getConfig, applies the
 * values to ProxyManager, saves them and starts a NetworkThread that is given this controller;
 * updateUi and setStatus then record the result in bConnectionStatus and the image. OK saves
 * everything, including the test result, applies it, starts a CopyUpdaterThread if none is alive
 * and closes the window.
 */
package com.st.controllers;

import com.st.Analytics.AnalyticsManager;
import com.st.updaterManager.CopyUpdaterThread;
import com.st.updaterManager.FieldCrypt;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.NetworkThread;
import com.st.updaterManager.ProxyManager;
import com.st.updaterManager.ServerAccessManage;
import com.st.updaterManager.Utility;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

public class SettingsWindowController implements Initializable
{
    /**
     * Form values captured by getConfig. When No proxy is selected, host, port and user keep
     * whatever they last held.
     */
    private String proxyType = "";
    private String host = "";
    private String port = "";
    private String user = "";
    /**
     * Holds the output of FieldCrypt.encryptData rather than the typed text, so it must be
     * decrypted before it is handed to ProxyManager or NetworkThread.
     */
    private String password = "";
    /**
     * Result of the last connection check, or true at load when the stored "Test" equals
     * TEST_CONNECTION_OK. The text listeners show the valid image only while this is true.
     */
    private boolean bConnectionStatus = false;
    /**
     * Loaded from FileManager in initialize, where the listeners compare against its values.
     * setStatus writes "Test" into it before saving, and validProxyConfiguration replaces it with
     * a fresh load.
     */
    private HashMap<String, String> proxyParameter;

    /**
     * Created in initialize and used in this class only to read the proxy type constants.
     */
    private ProxyManager proxyManager = null;

    /**
     * Passed to each CopyUpdaterThread started from the OK handler.
     */
    MainWindowController oMainContoller;
    public void setMainController(MainWindowController oMainWndController)
    {
        oMainContoller = oMainWndController;
    }

    /**
     * Thread supplied by the caller. The OK handler reuses it while it is alive and replaces it
     * otherwise.
     */
    CopyUpdaterThread copyThread = null;

    public void setCopyUpdaterThread(CopyUpdaterThread copyUpdaterThread)
    {
        copyThread = copyUpdaterThread;
    }

    @FXML
    private Button btnOK;
    @FXML
    private Button btnCheckConnection;
    @FXML
    private Button btnCancel;

    @FXML
    private ImageView imgCheckConnection;

    @FXML
    private RadioButton rbNoProxy;
    @FXML
    private RadioButton rbSystemProxy;
    @FXML
    private RadioButton rbManualProxy;
    @FXML
    private TextField tfProxyHTTP;
    @FXML
    private TextField tfPort;
    @FXML
    private TextField tfUserLogin;
    @FXML
    private PasswordField pfPassword;

    @FXML
    private TitledPane tlPaneManualConfigProxy;
    @FXML
    private TitledPane tlPaneAuthentication;

    private Image validImage;
    private Image invalidImage;

    /**
     * Copies the dialog state into the fields. The password is encrypted for every proxy type; if
     * any crypto exception occurs, the trace is printed and password keeps its previous value. If
     * no radio button is selected, proxyType is left unchanged.
     */
    private void getConfig()
    {
        // Get the encrypted password only
        try
        {
            password = FieldCrypt.encryptData(pfPassword.getText());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Only the type is set for No proxy, so the host, port and user saved afterwards are the
        // values from an earlier call.
        if (rbNoProxy.isSelected())
        {
            proxyType = proxyManager.NO_PROXY;
        }
        else if (rbSystemProxy.isSelected())
        {
            proxyType = proxyManager.SYSTEM_PROXY;
            host = tfProxyHTTP.getText();
            port = tfPort.getText();
            user = tfUserLogin.getText();
        }
        else if (rbManualProxy.isSelected())
        {
            proxyType = proxyManager.MANUAL_PROXY;
            host = tfProxyHTTP.getText();
            port = tfPort.getText();
            user = tfUserLogin.getText();
        }
    }

    /**
     * OK handler. Writes the form values into a freshly loaded map, so keys not set here are kept
     * as stored, then saves, applies the values and closes the dialog.
     */
    @FXML
    private void validProxyConfiguration(ActionEvent actionEvent)
    {
        getConfig();
        proxyParameter = FileManager.getProxyParameter();
        proxyParameter.put("HttpName", host);
        proxyParameter.put("HttpPort", port);
        proxyParameter.put("User", user);
        proxyParameter.put("Password", password);
        proxyParameter.put("Type", proxyType);
        // The saved test status reflects bConnectionStatus, which comes from the last check or
        // from the stored value at load; otherwise "0" is written.
        if (bConnectionStatus)
        {
            proxyParameter.put("Test", FileManager.TEST_CONNECTION_OK);
        }
        else
        {
            proxyParameter.put("Test", "0");
        }
        // save the proxy configuration
        FileManager.saveProxyParameter(proxyParameter);

        try
        {
            // The field holds the encrypted password, so it is decrypted back for ProxyManager. If
            // decryption throws, setProxyParameters is skipped, but the thread start and the
            // window close still run.
            ProxyManager.setProxyParameters(host, port, user, FieldCrypt.decryptData(password), proxyType);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        System.out.println("Proxy parameters are successfully set");

        // Keeps to one copy thread at a time: a new one is created when none was supplied or the
        // previous one has finished; otherwise the running thread is left alone.
        if (copyThread == null || (copyThread != null && !copyThread.isAlive()))
        {
            copyThread = new CopyUpdaterThread(oMainContoller, "CopyUpdater");
            copyThread.start();
        }
        else
        {
            System.out.println("Copy Thread is running please wait");
        }

        // The stage is reached through the OK button's scene, so this closes the dialog that holds
        // it.
        Stage stage = (Stage) btnOK.getScene().getWindow();
        stage.close();

    }

    /**
     * The thread is built before the form is read. It only starts after both it and ProxyManager
     * have received the selected settings, and the map has been saved.
     */
    @FXML
    private void checkConnection(ActionEvent actionEvent)
    {
        NetworkThread checkNetThread = new NetworkThread(null, this, "CheckConnection");
        // Launch Check Connection to the internet
        getConfig();

        // Stays empty when the type is No proxy or when decryption fails, so empty credentials are
        // passed on.
        String sDecPassword = "";
        // Decrypt password before ckeck connection with proxy parameters
        if (proxyType != ProxyManager.NO_PROXY)
        {
            try
            {
                sDecPassword = FieldCrypt.decryptData(password);
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchPaddingException e)
            {
                e.printStackTrace();
            }
            catch (InvalidKeyException e)
            {
                e.printStackTrace();
            }
            catch (IllegalBlockSizeException e)
            {
                e.printStackTrace();
            }
            catch (BadPaddingException e)
            {
                e.printStackTrace();
            }
        }

        // Each branch gives the same values to ProxyManager and the check thread. System proxy
        // passes an empty host and port, so only the credentials are supplied.
        if (rbNoProxy.isSelected())
        {
            ProxyManager.setProxyParameters("", "", "", "", ProxyManager.NO_PROXY);
            checkNetThread.setProxySettings("", "", "", "");
        }
        else if (rbSystemProxy.isSelected())
        {
            ProxyManager.setProxyParameters("", "", user, sDecPassword, proxyManager.SYSTEM_PROXY);
            checkNetThread.setProxySettings("", "", user, sDecPassword);
        }
        else if (rbManualProxy.isSelected())
        {
            checkNetThread.setProxySettings(host, port, user, sDecPassword);
            ProxyManager.setProxyParameters(host, port, user, sDecPassword, proxyManager.MANUAL_PROXY);
        }

        // Save Proxy settings
        HashMap<String, String> proxyParameter = new HashMap<String, String>();
        // This is a new local map with five keys and no "Test" entry. It is not the field map, so
        // setStatus later saves the field map loaded at initialize.
        proxyParameter.put("Type", proxyType);
        proxyParameter.put("HttpName", host);
        proxyParameter.put("HttpPort", port);
        proxyParameter.put("User", user);
        proxyParameter.put("Password", password);
        FileManager.saveProxyParameter(proxyParameter);

        // Launch Check Connection
        checkNetThread.start();

        // set new cursor
        Scene scene = btnCheckConnection.getScene();
        // The wait cursor stays until updateUi, the method here that restores the default cursor.
        scene.setCursor(Cursor.WAIT);
        // Send Analytics when tap on checkConnection Button

        AnalyticsManager.synchronizeAnalyticsWithUpdater();
    }

    /**
     * Closes without saving the form. Settings already saved by a connection check stay saved.
     */
    @FXML
    private void cancelProxyConfiguration(ActionEvent actionEvent)
    {
        System.out.println("Cancel Proxy Configuration");

        Stage stage = (Stage) btnCancel.getScene().getWindow();
        stage.close();
    }

    /**
     * Any change of proxy type shows the invalid image, because the previous test applied to
     * another setup. bConnectionStatus itself is not reset here.
     */
    @FXML
    private void noProxySelected(ActionEvent actionEvent)
    {
        if (rbNoProxy.isSelected())
        {
            disableProxySetting(true);
            imgCheckConnection.setImage(invalidImage);
        }
    }

    /**
     * System proxy needs only credentials, so the manual host and port pane is disabled and the
     * authentication pane enabled.
     */
    @FXML
    private void systemProxySelected(ActionEvent actionEvent)
    {
        if (rbSystemProxy.isSelected())
        {
            tlPaneManualConfigProxy.setDisable(true);
            tlPaneAuthentication.setDisable(false);
            imgCheckConnection.setImage(invalidImage);
        }
    }

    @FXML
    private void manualProxySelected(ActionEvent actionEvent)
    {
        if (rbManualProxy.isSelected())
        {
            disableProxySetting(false);
            imgCheckConnection.setImage(invalidImage);
        }
    }

    /**
     * Passing true disables both panes; passing false enables both.
     */
    private void disableProxySetting(Boolean enable)
    {
        tlPaneAuthentication.setDisable(enable);
        tlPaneManualConfigProxy.setDisable(enable);
    }

    /**
     * Expects the stored map to hold non-null "HttpName", "HttpPort", "User", "Password", "Type"
     * and "Test" values; calling toString or equals on a missing one throws NullPointerException.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        String sEncryptedPassword = null;
        boolean isEncryptedPassword;
        proxyManager = new ProxyManager();
        proxyParameter = FileManager.getProxyParameter();

        // Both status images are loaded from the classpath once and swapped on imgCheckConnection
        // from then on.
        validImage =
                        new Image(getClass().getResourceAsStream("/images/valid.png"));

        invalidImage =
                        new Image(getClass().getResourceAsStream("/images/invalid.png"));

        tfProxyHTTP.setText(proxyParameter.get("HttpName").toString());

        // Shows the valid image only when the new text equals the stored value, ignoring case, and
        // the last check passed; any other edit shows invalid. For example, with "proxy.local"
        // stored and a passed check, typing "PROXY.LOCAL" shows valid.
        tfProxyHTTP.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (proxyParameter.get("HttpName").toString().compareToIgnoreCase(newValue) == 0 && bConnectionStatus)
            {
                imgCheckConnection.setImage(validImage);
            }
            else
            {
                imgCheckConnection.setImage(invalidImage);
            }
        });
        tfPort.setText(proxyParameter.get("HttpPort").toString());
        tfPort.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (proxyParameter.get("HttpPort").toString().compareToIgnoreCase(newValue) == 0 && bConnectionStatus)
            {
                imgCheckConnection.setImage(validImage);
            }
            else
            {
                imgCheckConnection.setImage(invalidImage);
            }
        });
        tfUserLogin.setText(proxyParameter.get("User").toString());
        tfUserLogin.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (proxyParameter.get("User").toString().compareToIgnoreCase(newValue) == 0 && bConnectionStatus)
            {
                imgCheckConnection.setImage(validImage);
            }
            else
            {
                imgCheckConnection.setImage(invalidImage);
            }
        });

        // Double quotes are stripped from the stored password before the Base64 test, so a quoted
        // value is not judged by its quotes.
        proxyParameter.put("Password", proxyParameter.get("Password").replace("\"", ""));
        proxyParameter.put("Password", proxyParameter.get("Password").replace("\"", ""));
        // A password made of Base64 characters is treated as encrypted and decrypted for display;
        // any other is shown as stored. If decryption throws, the raw stored text is shown.
        isEncryptedPassword = Base64.isArrayByteBase64(proxyParameter.get("Password").toString().getBytes());
        if (!isEncryptedPassword)
        {
            // Not Encrypted password
            sEncryptedPassword = proxyParameter.get("Password").toString();
        }
        else
        {
            sEncryptedPassword = proxyParameter.get("Password").toString();
            try
            {
                sEncryptedPassword = FieldCrypt.decryptData(proxyParameter.get("Password").toString());
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchPaddingException e)
            {
                e.printStackTrace();
            }
            catch (InvalidKeyException e)
            {
                e.printStackTrace();
            }
            catch (IllegalBlockSizeException e)
            {
                e.printStackTrace();
            }
            catch (BadPaddingException e)
            {
                e.printStackTrace();
            }
        }
        pfPassword.setText(sEncryptedPassword);
        // An effectively final copy is needed for the lambda. The listener compares against the
        // password shown at load.
        String finalSEncryptedPassword = sEncryptedPassword;
        pfPassword.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (finalSEncryptedPassword.compareToIgnoreCase(newValue) == 0 && bConnectionStatus)
            {
                imgCheckConnection.setImage(validImage);
            }
            else
            {
                imgCheckConnection.setImage(invalidImage);
            }
        });

        // The type is stored as a numeric string: "0" selects no proxy, "1" system and "2" manual.
        // Other numbers, and an empty value, clear all three buttons, while non-numeric text makes
        // parseInt throw NumberFormatException.
        if (proxyParameter.get("Type").isEmpty() == false)
        {
            switch (Integer.parseInt(proxyParameter.get("Type")))
            {
                case 0:
                    rbNoProxy.setSelected(true);
                    break;
                case 1:
                    rbSystemProxy.setSelected(true);
                    break;
                case 2:
                    rbManualProxy.setSelected(true);
                    break;
                default:
                    rbNoProxy.setSelected(false);
                    rbSystemProxy.setSelected(false);
                    rbManualProxy.setSelected(false);
                    break;
            }
        }
        else
        {
            rbNoProxy.setSelected(false);
            rbSystemProxy.setSelected(false);
            rbManualProxy.setSelected(false);
        }

        // Pane enablement mirrors the radio handlers. When no button is selected, the panes keep
        // their FXML state.
        if (rbNoProxy.isSelected())
        {
            disableProxySetting(true);
        }
        else if (rbSystemProxy.isSelected())
        {
            tlPaneManualConfigProxy.setDisable(true);
            tlPaneAuthentication.setDisable(false);
        }
        else if (rbManualProxy.isSelected())
        {
            tlPaneManualConfigProxy.setDisable(false);
            tlPaneAuthentication.setDisable(false);
        }
        // Get proxy status in config file
        // Update the Image View
        if (proxyParameter.get("Test").equals(FileManager.TEST_CONNECTION_OK))
        {
            // At load, this is the only place bConnectionStatus becomes true, so the text
            // listeners can show valid only after a saved successful test.
            imgCheckConnection.setImage(validImage);
            bConnectionStatus = true;
        }
        else
        {
            imgCheckConnection.setImage(invalidImage);
        }
    }

    /**
     * Records a check result. The flag and image follow bConnStatus: false gives the invalid
     * image, true gives the valid one.
     */
    public void updateUi(boolean bConnStatus)
    {
        bConnectionStatus = bConnStatus;

        ServerAccessManage serverAccess = new ServerAccessManage();
        // Asks ServerAccessManage for the proxy type used for the updater configuration URL built
        // from Utility.getUrlServer.
        Proxy.Type proxyType = serverAccess.getProxyType(Utility.getUrlServer() + "Configs/configUpdater.json");

        if (!bConnStatus)
        {
            System.out.println("checkConnection = false");
            imgCheckConnection.setImage(invalidImage);
            bConnectionStatus = false;
        }
        else if (bConnStatus || (proxyType == Proxy.Type.DIRECT && bConnStatus && rbNoProxy.isSelected()))
        {
            System.out.println("checkConnection = true");
            imgCheckConnection.setImage(validImage);
            bConnectionStatus = true;
        }

        // Guards against a button that FXML has not injected. It resets the wait cursor set by
        // checkConnection.
        if (btnCheckConnection != null)
        {
            // Set default Cursor
            Scene scene = btnCheckConnection.getScene();
            scene.setCursor(Cursor.DEFAULT);
        }

    }

    /**
     * Like updateUi, but also stores the result as "Test" in the field map and saves it, so the
     * next initialize restores the same image; it leaves the cursor unchanged.
     */
    public void setStatus(boolean bStatus)
    {
        if (!bStatus)
        {
            System.out.println("checkConnection = false");
            imgCheckConnection.setImage(invalidImage);
            bConnectionStatus = false;
            proxyParameter.put("Test", "0");
        }
        else
        {
            System.out.println("checkConnection = true");
            imgCheckConnection.setImage(validImage);
            bConnectionStatus = true;
            // TEST_CONNECTION_OK and "0" are the two values initialize and validProxyConfiguration
            // read and write for "Test".
            proxyParameter.put("Test", FileManager.TEST_CONNECTION_OK);
        }
        FileManager.saveProxyParameter(proxyParameter);
    }
}
