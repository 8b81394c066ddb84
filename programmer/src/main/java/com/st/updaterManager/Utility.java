/*
 * Helpers for the updater: the server address, JavaFX message dialogs, reading and comparing
 * versions, the programmer and updater folders, a log file, the ini file's start-up contents,
 * platform detection and MD5 checksums. The methods are static and mostly independent. They share
 * the static cubeProgrammerBinPath, which must be set before cubePrgPath, getProgrammerVersion and
 * setIniParameters can give real paths. They also share FileManager's ini file, which
 * setIniParameters fills, getUrlServer reads and showError writes. The dialog methods block in
 * showAndWait, so they must run on the JavaFX application thread.
 */
package com.st.updaterManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.SystemUtils;

public class Utility {

    /**
     * Path of the programmer's bin folder, set from outside; while it is empty, cubePrgPath
     * returns "".
     */
    public static String cubeProgrammerBinPath = "";

    // system property "update.server" (e.g. http://127.0.0.1:8099) replaces the server's address
    public static String SERVER_URL = System.getProperty("update.server", "https://downloads.example") + "/packs/cubeprog_test/Updater/";
    /**
     * Both addresses share one base, which the update.server system property can replace, and
     * differ only in the path after it.
     */
    public static String PROD_SERVER_URL = System.getProperty("update.server", "https://downloads.example") + "/packs/cubeprg_ValidationServer/Updater/";

    /**
     * Reads Server/Prod from the ini file. Any non-empty value other than "0" selects
     * PROD_SERVER_URL; an empty or missing value, or "0", selects SERVER_URL.
     */
    public static String getUrlServer()
    {
        String serverType = "";
        serverType = FileManager.getUpdateIniParameter("Server", "Prod");
        if (!serverType.isEmpty() && (serverType == null || !serverType.equals("0")))
        {
            return PROD_SERVER_URL;
        }else
        {
            return SERVER_URL;
        }
    }
    public static void showWarning(String title, String msgContent)
    {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msgContent);
        // The dialog pane's scene window is the alert's Stage, reached this way so its icon can be
        // set before it is shown.
        Stage alertStage =(Stage) alert.getDialogPane().getScene().getWindow();
        alertStage.getIcons().add(new Image(Utility.class.getResource("/images/Icon32.png").toString()));

        alert.showAndWait();
    }

    /**
     * Modal error dialog with OK, Cancel and a checkbox. Only OK records the checkbox in the ini
     * file as Windows/ShowAgain: "0" when ticked and "1" otherwise. Cancel or closing the window
     * leaves the setting unchanged.
     */
    public static void showError(String title, String text)
    {
        Dialog<ButtonType> dialog = new Dialog<ButtonType>();

        VBox vBox = new VBox();
        HBox stBox = new HBox();
        stBox.setId("error");
        vBox.setId("vError");

        ImageView stImage = new ImageView(new Image(Utility.class.getResource("/images/ProgrammerAbout.png").toString()));
        Text stLabel = new Text(text);
        stLabel.setId("Error");
        Label dummy = new Label("     ");
        CheckBox checkBox = new CheckBox("Do not show this message again");
        vBox.getChildren().addAll(dummy, stLabel, checkBox);
        VBox.setMargin(checkBox, new Insets(10,0,10,0));
        stBox.getChildren().addAll(stImage,vBox);
        HBox.setMargin(stImage, new Insets(0,10,0,0));

        ButtonType buttonOK = new ButtonType("OK");
        ButtonType buttonCancel = new ButtonType("Cancel");

        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(buttonOK);
        dialog.getDialogPane().getButtonTypes().add(buttonCancel);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);
        final Window window = dialog.getDialogPane().getScene().getWindow();
        // A close request hides the window, which ends showAndWait; the result is then not
        // buttonOK, so nothing is written.
        window.setOnCloseRequest(event -> window.hide());
        Stage stage =(Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(Objects.requireNonNull(Utility.class.getResource("/images/Icon32.png")).toString()));
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == buttonOK) {
            if (checkBox.isSelected())
            {
                FileManager.setUpdateIniParameter("Windows", "ShowAgain", "0");
            }else{
                FileManager.setUpdateIniParameter("Windows", "ShowAgain", "1");
            }
        }
    }

    /**
     * Blocking error alert with no header line and only an OK button.
     */
    public static void errorMessage(String message) {
        final Alert alert = new Alert(Alert.AlertType.ERROR, message);
        alert.setHeaderText(null);
        alert.getDialogPane().getButtonTypes().remove(ButtonType.CANCEL);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText("OK");
        alert.showAndWait();
    }

    /**
     * Same layout as showError, but with no checkbox and only OK, so it records nothing and
     * returns once the user closes it.
     */
    public static void showMsg(String title, String text)
    {
        boolean ret = false;
        Dialog<ButtonType> dialog = new Dialog<ButtonType>();

        VBox vBox = new VBox();
        HBox stBox = new HBox();
        stBox.setId("Msg");
        vBox.setId("vMsg");

        ImageView stImage = new ImageView(new Image(Utility.class.getResource("/images/ProgrammerAbout.png").toString()));
        Text stLabel = new Text(text);
        stLabel.setId("Msg");
        Label dummy = new Label("     ");
        vBox.getChildren().addAll(dummy, stLabel);
        stBox.getChildren().addAll(stImage,vBox);
        HBox.setMargin(stImage, new Insets(0,10,0,0));

        ButtonType buttonOK = new ButtonType("OK");

        dialog.getDialogPane().setContent(stBox);
        dialog.getDialogPane().getButtonTypes().add(buttonOK);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(title);
        Stage stage =(Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(Utility.class.getResource("/images/Icon32.png").toString()));
        dialog.showAndWait();
    }


    /**
     * Removes a bin folder name at the very end, with or without a final separator, then turns
     * backslashes into slashes. For example, /opt/prog/bin becomes /opt/prog/, and C:\Prog\bin
     * becomes C:/Prog/.
     */
    public static String cubePrgPath() {
        String softwarePath = cubeProgrammerBinPath;
        softwarePath = softwarePath.replaceAll("bin(?=[\\\\/]?$)", "");
        softwarePath = softwarePath.replace("\\", "/");
        return softwarePath;
    }


    public static String getProgrammerVersion(String softwarePath) {
        String currentVersion = "";
        // softwarePath is taken from cubePrgPath() here, so the version always comes from the
        // folder held in cubeProgrammerBinPath.
        softwarePath = cubePrgPath();
        try {
            File myObj = new File(softwarePath + "/bin/version");
            Scanner myReader = new Scanner(myObj);
            // Each line overwrites the previous one, so the last line of the version file is
            // returned; a missing file is caught and gives "".
            while (myReader.hasNextLine()) {
                currentVersion = myReader.nextLine();
            }
            myReader.close();
        } catch (FileNotFoundException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
        return currentVersion;
    }


    /**
     * Returns the last line of the version file in the updater folder, or "" when that file is
     * absent.
     */
    public static String getUpdaterVersion() {

        String updaterVersion = "";
        String versionFile = FileManager.UPDATER_PATH + "/version";
        try {
            File file = new File(versionFile);
            if (file.exists()) {
                Scanner myReader = new Scanner(file);
                while (myReader.hasNextLine()) {
                    updaterVersion = myReader.nextLine();
                    System.out.println("Updater version: " + updaterVersion);
                }
                myReader.close();
            }
        } catch (FileNotFoundException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
        return updaterVersion;
    }


    /**
     * Per-user programmer folder, always ending in a slash so callers can append file names
     * directly; Linux and Mac use a hidden folder in the home directory, and other systems a
     * nested folder.
     */
    public static String getProgrammerPath()
    {
        String userProfile = SystemUtils.USER_HOME;
        String programmerPath = "";
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC)
        {
            programmerPath =  userProfile + "/.STM32CubeProgrammer/";
        }
        else{
            programmerPath = userProfile + "/STMicroelectronics/STM32CubeProgrammer/";
        }
        return programmerPath;
    }


    /**
     * Returns true when the path is already a directory or could be created with any missing
     * parents; an I/O error gives false, for example when a regular file stands at that path.
     */
    public static boolean createDirectory(String directoryPath) {

        try {
            Path path = Paths.get(directoryPath);
            boolean isDir = Files.isDirectory(path);
            if (isDir) {
                System.out.println("File is a Directory");
                return true;
            } else {
                System.out.println("Directory doesn't exist!!");
                Files.createDirectories(path);
                System.out.println("Directory is created!");
                return true;
            }
        } catch (IOException e) {
            System.err.println("Failed to create directory!" + e.getMessage());
            return false;
        }
    }


    /**
     * Appends one line, stamped with month/day/year and 12-hour time, to a log file in the
     * programmer folder. FileWriter creates the file but not its folder, so a missing programmer
     * folder makes this return false.
     */
    public static boolean writeLog(String log)
    {
        String programmerPath = Utility.getProgrammerPath();
        String logFile = programmerPath + "/Updater_Gui_Log.txt";
        try {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
            String formattedDate = sdf.format(date);
            try (FileWriter myWriter = new FileWriter(logFile, true)) {
                myWriter.write(formattedDate + " " + log + "\n");
            }
            return true;
        } catch (IOException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Brings the ini file up to date at start-up. It loads the existing file if there is one and
     * overwrites the paths, versions and runtime facts. It keeps the user's proxy, window and
     * last-update values, turning bad numbers into defaults, and resets Server/Prod to 0 before
     * saving. Keys it does not touch survive, because the loaded configuration is changed in
     * place.
     */
    public static void setIniParameters(){
        String softwarePath = null;
        try {
            softwarePath = new File(".").getCanonicalPath();
            softwarePath = cubeProgrammerBinPath;

        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println(softwarePath);
        // SoftwarePath is written in the form cubePrgPath() returns, without the trailing bin
        // folder.
        softwarePath = cubePrgPath();


        String softVersion = getProgrammerVersion(softwarePath);
        String jreVersion = System.getProperty("java.version");
        String jreArchitecture = System.getProperty("sun.arch.data.model");
        String updaterVersion = getUpdaterVersion();

        File iniFile = new File(FileManager.PROGRAMMER_PATH + FileManager.INI_FILE);

        INIConfiguration config = new INIConfiguration();
        FileHandler handler;

        try {
            if (iniFile.exists()) {
                handler = new FileHandler(config);
                handler.load(iniFile);
            }

            SubnodeConfiguration pathSection = config.getSection("Path");
            pathSection.setProperty("SoftwarePath", softwarePath);
            // Written absolute with forward slashes, in the same form as SoftwarePath.
            pathSection.setProperty("UpdaterPath", (Paths.get(FileManager.UPDATER_PATH).toAbsolutePath().toString().replace("\\", "/")));


            SubnodeConfiguration programmerSection = config.getSection("Programmer");
            programmerSection.setProperty("SoftVersion", softVersion);
            programmerSection.setProperty("JreVersion", jreVersion);
            programmerSection.setProperty("JreArchitecture", jreArchitecture);
            programmerSection.setProperty("EnableUpdater", "true");

            SubnodeConfiguration updaterSection = config.getSection("Updater");
            updaterSection.setProperty("UpdaterVersion", updaterVersion);

            SubnodeConfiguration proxySection = config.getSection("Proxy");
            // Each proxy key is rewritten with its current value, or with the same default
            // FileManager's table uses, so all six keys exist in the file after this call.
            proxySection.setProperty("Type", proxySection.getString("Type", "1"));
            proxySection.setProperty("HttpName", proxySection.getString("HttpName", ""));
            int testValue;
            try {
                // Non-numeric Test, HttpPort or ShowAgain values fall back to 0, 80 and 1, so
                // these keys always hold integers after saving; e.g. HttpPort "abc" is written as
                // 80.
                testValue = Integer.parseInt(proxySection.getString("Test", "0"));
            } catch (NumberFormatException e) {
                testValue = 0;
            }
            proxySection.setProperty("Test", testValue);
            int port;
            try {
                port = Integer.parseInt(proxySection.getString("HttpPort", "80"));
            } catch (NumberFormatException e) {
                port = 80;
            }
            proxySection.setProperty("HttpPort", port);
            proxySection.setProperty("User", proxySection.getString("User", ""));
            proxySection.setProperty("Password", proxySection.getString("Password", ""));

            SubnodeConfiguration serverSection = config.getSection("Server");
            // Reset to 0 on every call, so getUrlServer picks SERVER_URL until this key is changed
            // again.
            serverSection.setProperty("Prod", 0);

            SubnodeConfiguration windowsSection = config.getSection("Windows");
            int showAgain;
            try {
                showAgain = Integer.parseInt(windowsSection.getString("ShowAgain", "1"));
            } catch (NumberFormatException e) {
                showAgain = 1;
            }
            windowsSection.setProperty("ShowAgain", showAgain);

            SubnodeConfiguration timeDateSection = config.getSection("TimeDate");
            // Kept as found, or created empty, so the key exists without losing the last recorded
            // update.
            timeDateSection.setProperty("LastUpdate", timeDateSection.getString("LastUpdate", ""));

            // A new handler is made here because the one above exists only when the file was
            // loaded.
            handler = new FileHandler(config);
            handler.save(iniFile);
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Packs the first major.minor.micro found in the string as major*10000 + minor*100 + micro.
     * Both 2.15.0 and 2.15.0.B01 give 21500, because the qualifier is dropped. Empty input gives
     * 0, and text without such a triple throws IllegalArgumentException. Ordering holds only while
     * minor and micro stay below 100: 1.100.0 gives 20000, the same as 2.0.0.
     */
    public static int convertPrgVersionToInt(String version) {
        if (version.isEmpty())
        {
            return 0;
        }
        int iVersion = 0;
        int digit = 0;
        Pattern versionPattern = Pattern.compile("(\\d+)\\.{1}(\\d+)\\.{1}(\\d+)(?:\\.{1}(\\w+))?");
        Matcher m = versionPattern.matcher(version);
        if (! m.find()) throw new IllegalArgumentException("Version must be in form <major>.<minor>.<micro>.<qualifier>");
        int groups = m.groupCount(); // fourth is optional
        if (groups != 4) throw new IllegalArgumentException("Version must be in form <major>.<minor>.<micro>.<qualifier>");

        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int micro = Integer.parseInt(m.group(3));
        String qualifier = m.group(4);

        iVersion = major*10000 + minor*100 + micro;
        return iVersion;
    }

    public static int convertVersionToInt(String version) {
        int iVersion = 0;
        if (version != null && !version.isEmpty())
        {
            int part = 0;
            for (char element : version.toCharArray()) {
                if (Character.isDigit(element)) {
                    part = part * 10 + (element - '0');
                } else {
                    iVersion = iVersion * 100 + part;
                    part = 0;
                }
            }
            iVersion = iVersion * 100 + part;
        }
        return iVersion;
    }

    /**
     * On Windows returns Win32 or Win64 from the JVM's data model, so a 32-bit JVM on 64-bit
     * Windows reports Win32; other systems, or any other data model, give "".
     */
    public static String getOsArch(){
        String sOsArch= "";
        String jreArchitecture = System.getProperty("sun.arch.data.model");
        if (SystemUtils.IS_OS_WINDOWS)
        {
            if (jreArchitecture.equals("32"))
            {
                sOsArch = "Win32";
            }else if (jreArchitecture.equals("64"))
            {
                sOsArch = "Win64";
            }
        }
        return sOsArch;
    }

    /**
     * Returns the full os.name on Windows, the fixed words Linux or Mac on those systems, and ""
     * on any other system.
     */
    public static String getOs(){
        String sOs= "";
        if (SystemUtils.IS_OS_WINDOWS)
        {
            Properties sysProps = System.getProperties();
            if (sysProps != null)
            {
                if (sysProps.get("os.name") != null)
                {
                    sOs = sysProps.get("os.name").toString();
                }
            }
        }else if (SystemUtils.IS_OS_LINUX)
        {
            sOs = "Linux";
        }else if (SystemUtils.IS_OS_MAC)
        {
            sOs = "Mac";
        }

        return sOs;
    }

    /**
     * Asks the operating system rather than the JVM, unlike getOsArch. On Windows it runs wmic
     * through cmd and reports Win64 when the output contains 64, else Win32. Linux and Mac get
     * fixed names, and other systems "". It blocks until the command's output ends.
     */
    public static String getMachineArch(){
        String sMachineOs= "";
        if (SystemUtils.IS_OS_WINDOWS)
        {
            ProcessBuilder builder =
                    new ProcessBuilder("cmd.exe", "/c", "wmic OS get OSArchitecture");
            builder.redirectErrorStream(true);
            Process proc = null;
            try {
                proc = builder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String result = getStringFromInputStream(proc.getInputStream());

            if(result.contains("64"))
            {
                sMachineOs = "Win64";
            }else{
                sMachineOs = "Win32";
            }
        }else if (SystemUtils.IS_OS_LINUX)
        {
            sMachineOs = "Linux";
        }else if (SystemUtils.IS_OS_MAC)
        {
            sMachineOs = "Mac";
        }
        return sMachineOs;
    }

    /**
     * Joins all lines with no separator, so multi-line command output becomes one string; a read
     * error is printed and whatever was read so far is returned.
     */
    private static String getStringFromInputStream(InputStream is) {

        BufferedReader bReader = null;
        StringBuilder sBuilder = new StringBuilder();

        try {
            bReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bReader.readLine()) != null) {
                sBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sBuilder.toString();
    }

    /**
     * Streams the resource at fileUrl through MD5 in 1 KB chunks without keeping it, and returns
     * the lowercase hex digest. Any failure, such as a malformed URL or a network error, is
     * printed and gives null.
     */
    public static String computeRemoteChecksum(String fileUrl) {
        try {
            URL url = new URL(fileUrl);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream is = url.openStream()) {
                byte[] byteArray = new byte[1024];
                int bytesCount = 0;
                while ((bytesCount = is.read(byteArray)) != -1) {
                    digest.update(byteArray, 0, bytesCount);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02x keeps leading zeros, so each byte becomes two hex digits and the 16-byte
                // digest becomes 32 characters; e.g. byte 0x0a gives "0a", not "a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            System.err.println("Algorithm MD5 is not available.");
        } catch (Exception e) {
            System.err.println("An error occurred: " + e.getMessage());
        }
        return null;
    }

    /**
     * Gives the same hex MD5 digest as computeRemoteChecksum, but for a local file. On Mac it
     * first runs the md5 command and keeps the last 32 characters of its output. On other systems,
     * or when that gives nothing, it hashes the whole file in memory. Read and algorithm errors
     * are rethrown unchecked, whereas the remote version returns null.
     */
    public static String computeChecksum(String filePath) {
        String checksum = null;
        if (SystemUtils.IS_OS_MAC)
        {
            // Create the ProcessBuilder
            ProcessBuilder builder = new ProcessBuilder("md5", filePath);
            builder.redirectErrorStream(true);
            Process proc = null;

            // Start the process
            try {
                proc = builder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String result = getStringFromInputStream(proc.getInputStream());
            // The md5 command ends its output with the digest, so on success the last 32
            // characters are the hex digest.
            String md5Checksum = result.substring(result.length() - 32);
            if (!md5Checksum.isEmpty()) {
                checksum = md5Checksum;
            }
        }

        // If we didn't get a checksum, or if we're not on macOS, calculate the checksum using MessageDigest and file bytes
        if (checksum == null) {
            byte[] data = new byte[0];
            try {
                // The whole file is read into memory at once, so a large file costs its full size
                // in heap.
                data = Files.readAllBytes(Paths.get(filePath));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            byte[] hash = new byte[0];
            try {
                hash = MessageDigest.getInstance("MD5").digest(data);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            checksum = sb.toString();
        }
        return checksum;
    }
}
