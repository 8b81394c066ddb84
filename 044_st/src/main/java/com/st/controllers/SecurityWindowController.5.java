package com.st.controllers;
import com.st.api.Programmer;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class SecurityWindowController implements Initializable {
    @FXML
    private Button LockRDP1;

    @FXML
    private Button UnlockRDP1;

    @FXML
    private ComboBox<String> otpPathCombobox;

    @FXML
    private TextField otpAddress;

    /**
     * Static, so these path histories are shared by every instance of this controller.
     */
    public static ArrayList<String> PwdDirectoryList = new ArrayList<String>();
    public static ArrayList<String> otpDirectoryList = new ArrayList<String>();


    @FXML
    private CheckBox otpLockCheckbox;


    @FXML
    private PasswordField PasswordProv;


    @FXML
    private TextField disp;

    @FXML
    private Button BrowsePassword;
    @FXML
    private Button otpBrowseFolderButton;

    @FXML
    private Button otpStartProvisionningButton;

    @FXML
    private ComboBox<String> HashPath;


    @FXML
    private Button BP;

    @FXML
    private Button BS;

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
    private HBox s2;

    @FXML
    private HBox s3;

    @FXML
    private HBox s3b;

    @FXML
    private HBox e1;

@FXML
    private TableView<permissions> check;

   ObservableList<permissions> permissionData = FXCollections.observableArrayList();

    public static String folderPathPWD;
    public static String folderPathOTP = "";
    private Programmer prog = Programmer.getInstance();


    private ConfigController configController = null;
    private MainWindowController mainController = null;


    /**
     * One table row: a name and its own RadioButton. No ToggleGroup is set here, so rows toggle on
     * their own.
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

        public void setSelect(RadioButton select) {
            this.select = select;
        }
    }






    /**
     * Confirms the board state, runs debug authentication on a separate thread and waits for it,
     * then sets up the panes and button handlers from the discovery result.
     */
    @FXML

    public void Discovery() throws InterruptedException {
        String warning = "Please make sure that you have already connected H5 board with product state: \"provisioned\", \"closed\" or \"TZ closed\". \nOtherwise CubeProgrammer could crash ! \nTo recover you can perform a \"Power off/on\" operation and try again.  " ;

        Alert alert  =new Alert(Alert.AlertType.CONFIRMATION,warning);
        alert.setHeaderText(null);

        // Owner windows come from LockRDP1's scene, so this view must already be shown.
        alert.initOwner(LockRDP1.getScene().getWindow());
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        //show the message and wait
        Optional<ButtonType> result = alert.showAndWait();

        // Only CANCEL stops here. Any other result, including an empty one, goes on to the
        // connection check.
        if (result.isPresent() && result.get() == ButtonType.CANCEL)
        {
            //user has cancelled by pressing "cancel" button.
            return;
        }
        // Discovery runs only while disconnected. When connected it shows the error and changes
        // nothing else.
        if(configController.isConnected)
        {
            Alert message = new Alert(Alert.AlertType.ERROR, "please disconnect and retry to discover !");
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        }else {

            // The progress bar is reset before the run and set to full after it.
            mainController.progressBar.setStyle("-fx-accent: white");
            mainController.progressBar.setProgress(0);
            mainController.percent.setText("0%");
            BD.setDisable(true);
            AtomicInteger c = new AtomicInteger();
            c.set(1);
            initializeDebugAuth();




            auth t = new auth();
            t.start();

            // Blocks here until thread t has ended, so the pointer reads below only happen after
            // it finishes.
            while(t.isAlive()){
                //waiting for thread to finish
            }



            Pointer p1 = prog.getPwdPointer();
            Pointer p2 = prog.getKeyPointer();
            Pointer p3 = prog.getCertPointer();
            Pointer p4 = prog.getPerPointer();
            Pointer p5 = prog.getCountPointer();
            Pointer po = prog.getDiscoveryPointer();


            mainController.progressBar.setProgress(100);
            mainController.progressBar.setStyle("-fx-accent: #BACB16");
            mainController.percent.setText("100%");

            int counting = 0;

            po.getInt(0);
            // The value at offset 0 of po selects the layout: 1 shows the V3/H3 panes, 2 shows
            // V1/H1 and V2/H2. Any other value leaves the panes as they were and binds no handler.
            if ( po.getInt(0) == 1) {

                e1.setManaged(true);
                e1.setVisible(true);
                s3b.setManaged(true);
                s3b.setVisible(true);
                permissionData.clear();

                // The list is cleared first so that running discovery again does not add the eight
                // rows twice.
                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression")
                );

                check.setItems(permissionData);
                permissions p = (permissions) permissionData.get(1);
                check.setFixedCellSize(40);

                check.setMinWidth(400);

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
                V4.setVisible(false);
                // V4 and H4 are hidden but stay managed, so they still take their space in the
                // layout.
                V4.setManaged(true);
                H4.setVisible(false);
                H4.setManaged(true);
            }
            if ( po.getInt(0) == 2) {

                e1.setManaged(true);
                e1.setVisible(true);
                s2.setManaged(true);
                s2.setVisible(true);
                s3.setManaged(true);
                s3.setVisible(true);
                permissionData.clear();

                permissionData.addAll(
                        new permissions("Non-Secure Intrusive Debug (Level1)"),
                        new permissions("Non-Secure Intrusive Debug (Level2)"),
                        new permissions("Non-Secure Intrusive Debug (Level3)"),
                        new permissions("Secure Intrusive Debug (Level1)"),
                        new permissions("Secure Intrusive Debug (Level2)"),
                        new permissions("Secure Intrusive Debug (Level3)"),
                        new permissions("Partial Regression"),
                        new permissions("Full Regression")
                );

                check.setItems(permissionData);
                permissions p = (permissions) permissionData.get(1);
                check.setFixedCellSize(40);

                check.setMinWidth(400);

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
                V4.setVisible(false);

                H4.setVisible(false);


            }
            // BS gets a handler only in mode 2. setOnAction replaces any handler bound by an
            // earlier discovery.
            if ( po.getInt(0) == 2) {


                // The handler keeps c and the native pointers, so it reads them when clicked, not
                // now.
                BS.setOnAction(event -> _lambda$Discovery$7(c, p2, p3, p4, p5, po, event));
            }

            if ( po.getInt(0) == 1) {

                // Writes back the same value 1 that was just read at offset 0.
                po.setInt(0, 1);

                AtomicReference<String> pwd = new AtomicReference<>("aaaaaaa");
                AtomicReference<String> key = new AtomicReference<>("bbbbbbb");
                AtomicReference<String> certif = new AtomicReference<>("cccccc");
                AtomicReference<String> per = new AtomicReference<>("ddddd");

                c.get();



                // BP gets a handler only in mode 1, holding the four fixed strings and the native
                // pointers.
                BP.setOnAction(event -> _lambda$Discovery$8(c, pwd, key, certif, per, p1, p2, p3, p4, po, event));

            }
        }

    }

    @FXML
    void Lock() {
        // Lock always sends these fixed strings with mode 3, never user input.
        AtomicReference<String> pwd= new AtomicReference<String>("aaaaaaa");
        AtomicReference<String> key= new AtomicReference<String>("bbbbbbb");
        AtomicReference<String> certif= new AtomicReference<String>("cccccc");
        AtomicReference<String> per= new AtomicReference<String>("ddddd");

        WString pwdWString = new WString(pwd.get());
        WString keyWString = new WString(key.get());
        WString certifWString = new WString(certif.get());
        WString perWString = new WString(per.get());



        prog.DebugAuth(pwdWString,keyWString,certifWString,perWString, 3);



    }

    @FXML
    void LockConfirm(){


        Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION,"Do you want to close debug ?");
        alert1.setHeaderText(null);


        //Configuring the Alert Box
        alert1.initOwner(UnlockRDP1.getScene().getWindow());
        ((Button)alert1.getDialogPane().lookupButton(ButtonType.CANCEL)).setText("Do Not Apply");
        ((Button)alert1.getDialogPane().lookupButton(ButtonType.OK)).setText("Apply Unlock RDP1");
        //show the message of the dialog
        Optional<ButtonType> result1 = alert1.showAndWait();


        // Only OK, relabelled "Apply Unlock RDP1", calls Lock. Cancel or closing the dialog does
        // nothing.
        if (result1.isPresent() && result1.get() == ButtonType.CANCEL)
        {
            //user has cancelled by pressing "cancel" button.
            return;
        }//if cancel has been pressed

        else if(result1.isPresent() && result1.get() == ButtonType.OK)
        {

            Lock();

        }//if OK has been pressed


    }

    @FXML
    void otpStartProvisionning() {

        // Runs later on the FX thread, so both error dialogs and the native call happen there.
        Platform.runLater(() -> {

            long otp_start_address = 0;
            try {
                // Long.decode takes decimal, "0x"/"#" hex and a leading-0 octal, so "0x1000" gives
                // 4096 while "010" gives 8. Blank or malformed text shows the error and returns.
                otp_start_address = Long.decode(otpAddress.getText().trim());
            } catch (Exception e) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid address.");
                message.setHeaderText(null);
                message.initOwner(otpBrowseFolderButton.getScene().getWindow());
                message.showAndWait();
                return;
            }

            // The check reads the static folderPathOTP, not the combo box selection. It must be
            // non-empty and end in ".c" in any case, e.g. "a.C".
            if (folderPathOTP.isEmpty() || !folderPathOTP.toLowerCase().endsWith(".c")) {
                Alert message = new Alert(Alert.AlertType.ERROR, "Invalid file path, only *.c is accepted.");
                message.setHeaderText(null);
                message.initOwner(otpBrowseFolderButton.getScene().getWindow());
                message.showAndWait();
                return;
            }

            WString folderPathOTPWString = new WString(folderPathOTP);
            // The button stays disabled only while the native provisioning call runs.
            otpStartProvisionningButton.setDisable(true);
            prog.OtpProvisionnigLock(folderPathOTPWString, otp_start_address, otpLockCheckbox.isSelected());
            otpStartProvisionningButton.setDisable(false);

        });

    }


    @FXML
    void passwordProv() {
        WString folder = new WString(folderPathPWD);
        WString password;
        // Whichever of the two fields is managed holds the current text; Display swaps them.
        if (PasswordProv.isManaged()) {
            password = new WString(PasswordProv.getText());
        } else {
            password = new WString(disp.getText());
        }
        // The length is counted in UTF-8 bytes, not characters: "päss" is 5 bytes because "ä"
        // takes 2.
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(password.toString());


        int capacity = byteBuffer.remaining();

        System.out.println("Password Size in Bytes: " + byteBuffer.remaining());

        // 4 to 16 bytes inclusive are accepted. "abc" (3) is rejected, and nothing is sent to the
        // programmer.
        if (capacity < 4 || capacity > 16) {
            Alert message = new Alert(Alert.AlertType.ERROR, "Password Size must be between 4 and 16 Bytes");
            message.setHeaderText(null);
            message.initOwner(LockRDP1.getScene().getWindow());
            message.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
            message.showAndWait();
        } else {



            boolean status = prog.ProvisioningOTP(password, folder);
            // The option byte write follows only a successful provisioning, and never for device
            // id 0x486.
            if (status == true && configController.b.deviceId !=0x486){
                prog.WriteOptionBytes("-ob lockbl=0x1");
            }


        }

    }


    /**
     * Toggles between the masked and plain fields, copying the text across first so both agree.
     */
    @FXML
    void Display() {
        if (PasswordProv.isManaged()) {
            disp.setText(PasswordProv.getText());


            PasswordProv.setVisible(false);
            PasswordProv.setManaged(false);
            disp.setVisible(true);
            disp.setManaged(true);
        } else {
            PasswordProv.setText(disp.getText());
            PasswordProv.setVisible(true);
            PasswordProv.setManaged(true);
            disp.setVisible(false);
            disp.setManaged(false);
        }


    }


    @FXML
    void BrowseFolder()  {
        DirectoryChooser Chooser = new DirectoryChooser();
        Chooser.setTitle("Open chosen directory");

        File file = Chooser.showDialog(BrowsePassword.getScene().getWindow());

        if (file != null) {

            // A path already in the list is not added again; it is only selected below.
            if (!HashPath.getItems().contains(file.getAbsolutePath())) {
                // "<= 10" lets the list reach 11 entries. After that the oldest (index 0) is
                // dropped for each new path, so the list stays at 11.
                if (HashPath.getItems().size() <= 10) {
                    PwdDirectoryList.add(file.getAbsolutePath());
                    HashPath.getItems().add(file.getAbsolutePath());
                } else {
                    // PwdDirectoryList is changed in the same order as the combo items, so both
                    // stay index-aligned.
                    PwdDirectoryList.remove(0);
                    HashPath.getItems().remove(0);
                    PwdDirectoryList.add(file.getAbsolutePath());
                    HashPath.getItems().add(file.getAbsolutePath());
                }
            }

            // Stores the parent of the chosen directory, not the directory itself.
            MainWindowController.lastOpenDirectoryPwd = file.getParentFile();

            HashPath.getSelectionModel().select(file.getAbsolutePath());

            // Only a chosen directory sets folderPathPWD, which stays null until one is picked.
            folderPathPWD = file.getAbsolutePath();


        }
    }

    @FXML
    void otpBrowseFolder()  {

        // Lets the user pick a .c file and records it in the combo box history, capped at 11
        // entries like BrowseFolder.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose .c File");

        //a single filter to display only .c files
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("C files", "*.c"));

        File file = fileChooser.showOpenDialog(otpBrowseFolderButton.getScene().getWindow());

        if (file != null) {
            if (!otpPathCombobox.getItems().contains(file.getAbsolutePath())) {
                // The static otpDirectoryList mirrors the combo items, oldest at index 0.
                if (otpPathCombobox.getItems().size() <= 10) {
                    otpDirectoryList.add(file.getAbsolutePath());
                    otpPathCombobox.getItems().add(file.getAbsolutePath());
                } else {
                    otpDirectoryList.remove(0);
                    otpPathCombobox.getItems().remove(0);
                    otpDirectoryList.add(file.getAbsolutePath());
                    otpPathCombobox.getItems().add(file.getAbsolutePath());
                }
            }
            MainWindowController.lastOpenDirectoryOTP = file.getParentFile();
            otpPathCombobox.getSelectionModel().select(file.getAbsolutePath());
        }



    }
    public Button getBP() {
        return BP;
    }




}
