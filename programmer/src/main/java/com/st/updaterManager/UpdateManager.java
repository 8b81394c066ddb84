/*
 * Decides whether a newer updater package must be fetched, downloads and verifies it, and compares
 * the installed programmer version with the server's. checkForUpdate reads the server's updater
 * configuration into the shared JsonManager and compares versions from the server, updater.ini and
 * a local version file. copyUpdater calls checkForUpdate first, then relies on the checksum,
 * package name and available version it left in static state. It unzips a cached package whose
 * checksum matches, or else downloads, verifies and unzips a fresh copy. Progress and errors go to
 * the main window's progress dialog signal.
 */
package com.st.updaterManager;

import com.st.controllers.MainWindowController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.Notifications;

public class UpdateManager {

    /**
     * Return codes of checkForUpdate; copyUpdater branches on all three.
     */
    public static int UPDATES_DONE = 0;
    public static int UPDATES_AVAILABLE = 1;
    public static int UPDATES_NOK = 2;

    /**
     * First word of the os.name property, e.g. "Windows 10" gives "Windows".
     */
    private static String OS_NAME = SystemUtils.OS_NAME.split(" ")[0];

    private static String currentUpdaterVersion = "";
    /**
     * Set by checkForUpdate and written to updater.ini by copyUpdater once a package is accepted,
     * so checkForUpdate must run first.
     */
    private static String availableUpdaterVersion = "";

    private static int iavailableUpdaterVersion = 0;
    private static int icurrentUpdaterVersion = 0;

    /**
     * Shared across calls: after checkForUpdate it holds the updater configuration whose package
     * name and checksum copyUpdater reads.
     */
    private static JsonManager jsonManager = new JsonManager();

    /**
     * Returns UPDATES_NOK when the server configuration or any version string cannot be read or
     * converts to 0. It returns UPDATES_AVAILABLE when updater.ini has no updater version or no
     * version file exists. Otherwise it uses the downloaded package in UPDATER_PATH to choose
     * between UPDATES_DONE and UPDATES_AVAILABLE.
     */
    public static int checkForUpdate(MainWindowController oMainController)
    {
        Utility.writeLog("checking for updater");

        // Getting Updater version from server
        String sServer = Utility.getUrlServer();
        Utility.writeLog("URL server: " + sServer);
        String sUpdaterJsonFile = sServer  + "Configs/updaterConfig.json";
        boolean bReadStatus = jsonManager.readUpdaterConfigFile(sUpdaterJsonFile);
        if(!bReadStatus)
        {
            Utility.writeLog("Can't read updaterConfig from URL:\n" + sUpdaterJsonFile);
            return UPDATES_NOK;
        }
        availableUpdaterVersion = jsonManager.getUpdaterVersion();
        Utility.writeLog("Available updater version: " +  availableUpdaterVersion);
        if((availableUpdaterVersion == null) || availableUpdaterVersion.isEmpty())
        {
            return UPDATES_NOK;
        }
        // Converting version to digits
        iavailableUpdaterVersion = Utility.convertVersionToInt(availableUpdaterVersion);
        if(iavailableUpdaterVersion == 0)
        {
            return UPDATES_NOK;
        }
        // Read current Updater Version
        currentUpdaterVersion = FileManager.getUpdateIniParameter("Updater", "UpdaterVersion");
        Utility.writeLog("Current updater version: " +  currentUpdaterVersion);
        // With no recorded version, an update is reported without checking the local package.
        if((currentUpdaterVersion == null) || currentUpdaterVersion.isEmpty())
        {
            return UPDATES_AVAILABLE;
        }
        icurrentUpdaterVersion = Utility.convertVersionToInt(currentUpdaterVersion);
        if(icurrentUpdaterVersion == 0)
        {
            return UPDATES_NOK;
        }
        // Checking the version file of the new package
        String versionTmpUpdater = FileManager.UPDATER_PATH + "/version";

        File versionFile = new File(versionTmpUpdater);
        String sTmpVersion = null;
        int iTmpUpdaterVersion = 0;
        long localFileSize = 0;
        long remoteFileSize = 0;
        // The version file belongs to a previously fetched package; its presence triggers the size
        // and version comparison below.
        if(versionFile.exists())
        {
            try {
                try (BufferedReader fileBuffer = new BufferedReader(new FileReader(versionFile))) {
                    // Only the first line is read as the package version.
                    sTmpVersion = fileBuffer.readLine();
                }

                String osName = "";
                if(SystemUtils.IS_OS_WINDOWS)
                {
                    osName = "Windows";
                }

                if(SystemUtils.IS_OS_LINUX)
                {
                    osName = "Linux";
                }
                else if(SystemUtils.IS_OS_MAC)
                {
                    osName = "MacOS";
                }

                // URL Updater file
                String updaterFile = (String) jsonManager.getUpdaterInfo(osName).get("Zip");
                // Windows packages sit in an extra "Win-Updater" folder; other systems use the OS
                // folder directly.
                String sRemoteUpdaterFile = Utility.getUrlServer() + osName;
                String sTmpUpdater = FileManager.UPDATER_PATH + "/";
                if(SystemUtils.IS_OS_WINDOWS)
                {
                    sRemoteUpdaterFile += "/Win-Updater/" + updaterFile;
                }
                else
                {
                    sRemoteUpdaterFile += "/" + updaterFile;
                }
                System.out.println("Remote Updater File URL: " + sRemoteUpdaterFile);
                Utility.writeLog("Remote Updater File URL: " + sRemoteUpdaterFile);
                Utility.writeLog("Temp Updater File path: " + sTmpUpdater);

                ServerAccessManage serverAccessManage = new ServerAccessManage();
                // Downloading the package
                if (!Files.exists(Paths.get(sTmpUpdater + updaterFile)))
                {
                    serverAccessManage.readHttpFile(sRemoteUpdaterFile, sTmpUpdater, MainWindowController.progressBarDialogSignal);
                }
                // Getting the sizes
                localFileSize = Files.size(Paths.get(sTmpUpdater + updaterFile));
                HttpURLConnection urlConnection = serverAccessManage.openHttpConnexion(sRemoteUpdaterFile, ServerAccessManage.USE_GET_REQUEST_METHOD, 0);
                if (urlConnection != null) {
                    // getContentLength returns -1 when the server does not send a length, which
                    // then never equals a real local size.
                    remoteFileSize = urlConnection.getContentLength();
                    urlConnection.disconnect();
                }
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The version found in the local package is recorded in updater.ini even if it is not
            // the server's version.
            if((sTmpVersion != null) && (!sTmpVersion.isEmpty()))
            {
                FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", sTmpVersion);
                iTmpUpdaterVersion = Utility.convertVersionToInt(sTmpVersion);

            }

            // All must hold: equal non-zero sizes and the local package version equal to the
            // server version, e.g. sizes 5000 and 5000 and converted versions 7 and 7 give
            // UPDATES_DONE.
            if ((remoteFileSize == localFileSize)  && (remoteFileSize != 0) && (localFileSize != 0) && (iavailableUpdaterVersion == iTmpUpdaterVersion))
            {
                System.out.println("Updater: New package already downloaded");
                Utility.writeLog("Updater: New package already downloaded");
                System.out.println("set UpdaterVersion in updater.ini: " + availableUpdaterVersion);
                FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", availableUpdaterVersion);
                Utility.writeLog("set UpdaterVersion in updater.ini: " + availableUpdaterVersion);
                return UPDATES_DONE;
            }
            else
            {
                // If sizes differ, a higher server version still asks for an update, e.g. 8
                // against 7. An empty version file leaves the local value at 0, so any valid
                // server version wins.
                if(iavailableUpdaterVersion > iTmpUpdaterVersion)
                {
                    System.out.println("Updater: New version available: " +  availableUpdaterVersion);
                    Utility.writeLog("Updater: New version available: " + availableUpdaterVersion);
                    return UPDATES_AVAILABLE;
                }
                else
                {
                    System.out.println("Updater: Already up-to-date");
                    Utility.writeLog("Updater: Already up-to-date");
                    return UPDATES_DONE;
                }
            }
        }

        System.out.println("Updater: New version available: " +  availableUpdaterVersion);
        Utility.writeLog("Updater: New version available: " + availableUpdaterVersion);
        return UPDATES_AVAILABLE;
    }

    /**
     * Returns true only after a package whose checksum matches the server value is unzipped into
     * UPDATER_PATH. A cached package is reused when checkForUpdate reports UPDATES_DONE. A package
     * that is cached but does not match is downloaded again. UPDATES_NOK stops with a connection
     * error on the progress dialog.
     */
    public static boolean copyUpdater(MainWindowController oMainContoller) throws IOException {

        String sTmpUpdater = FileManager.UPDATER_PATH;
        int iCheckStatus = UpdateManager.checkForUpdate(oMainContoller);
        String updaterFileName = null;
        String sOsName = OS_NAME;
        // os.name on macOS starts with "Mac", but the configuration key is "MacOS".
        if(SystemUtils.IS_OS_MAC)
            sOsName = "MacOS";
        if((jsonManager != null) && (jsonManager.getUpdaterInfo(sOsName)!= null))
        {
            updaterFileName = (String) jsonManager.getUpdaterInfo(sOsName).get("Zip");
        }
        // The package name is required for every path except the connection error one.
        if((iCheckStatus != UPDATES_NOK) && ((updaterFileName == null) || (updaterFileName.isEmpty())))
        {
            System.out.println("Remote Updater file name is empty");
            Utility.writeLog("Remote Updater file name is empty");
            return false;
        }
        if(iCheckStatus == UPDATES_DONE)
        {
            String existingChecksum = Utility.computeChecksum(sTmpUpdater + "/" + updaterFileName);
            String expectedChecksum = jsonManager.updaterPackageChecksum;
            Utility.writeLog("Existing package checksum: " + existingChecksum);
            // The checksums are compared ignoring case; a mismatch falls through to a fresh
            // download instead of returning.
            if((existingChecksum != null) && (expectedChecksum != null) && (expectedChecksum.compareToIgnoreCase(existingChecksum) == 0))
            {
                // unzip the updater zip file
               boolean bStatus = FileManager.unzipFile(sTmpUpdater + "/" + updaterFileName, sTmpUpdater, MainWindowController.progressBarDialogSignal, true);
               if(!bStatus)
               {
                   System.out.println("Can't Unzip the existing zip file");
                   Utility.writeLog("Can't Unzip the existing zip file");
                   return false;
               }
               return true;
            }
            System.out.println("Existing updater package checksum does not match the server checksum");
            Utility.writeLog("Existing updater package checksum does not match the server checksum");
        }else if(iCheckStatus == UPDATES_NOK)
        {
            System.out.println("Connection error !");
            if (MainWindowController.progressBarDialogSignal != null)
            {
                // The progress bar is reset to 0 before the error text is shown.
                MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetProgress", 0, 0);
                MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetProgressText", 0, "Connection error !");
            }
            return false;
        }

        System.out.println("start download new version of updater...");
        Utility.writeLog("start download new version of updater...");
        int iErrorCode;
        ServerAccessManage serverAccessMng = new ServerAccessManage();

        String remoteUpdaterPath = Utility.getUrlServer();
        String osName = "";
        // Remote layout matches checkForUpdate: OS folder, plus "Win-Updater" on Windows.
        if(SystemUtils.IS_OS_MAC)
        {
            remoteUpdaterPath += "MacOS/" + updaterFileName;
        }
        else if (SystemUtils.IS_OS_LINUX)
        {
            remoteUpdaterPath += "Linux/" + updaterFileName;
        }
        else
        {
            remoteUpdaterPath += "Windows/Win-Updater/" + updaterFileName;
        }

        Utility.writeLog("Remote Updater Path: " + remoteUpdaterPath);
        Utility.writeLog("Local Updater Path: " + sTmpUpdater + "/" + updaterFileName);

        iErrorCode = serverAccessMng.readHttpFile(remoteUpdaterPath, sTmpUpdater, MainWindowController.progressBarDialogSignal);
        System.out.println("readHttpFile code: " + iErrorCode);

        // check checksum
        String localChecksum = Utility.computeChecksum(sTmpUpdater + "/" + updaterFileName);
        System.out.println("Local checksum: " + localChecksum);
        Utility.writeLog("Local checksum: " + localChecksum);
        String serverChecksum;
        serverChecksum = jsonManager.updaterPackageChecksum;
        Utility.writeLog("server checksum: " + serverChecksum);
        System.out.println("server checksum: " + serverChecksum);

        // The download counts as good only if readHttpFile returned 10 and the server checksum
        // equals the local one, ignoring case.
        if( (iErrorCode == 10) && (serverChecksum != null) && (serverChecksum.compareToIgnoreCase(localChecksum)== 0))
        {
            Utility.writeLog("Correct Checksum, the updater package is not corrupted");
            // unzip the downloaded updater zip file
            boolean bStatus = FileManager.unzipFile(sTmpUpdater + "/" + updaterFileName, sTmpUpdater, MainWindowController.progressBarDialogSignal, true);
            if(!bStatus)
            {
                if (MainWindowController.progressBarDialogSignal != null)
                    MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetText", 0, "Unable to unzip the downloaded package.");
                return false;
            }
                System.out.println("unzip updater file done");
                Utility.writeLog("unzip updater file done");
                System.out.println("set UpdaterVersion in updater.ini: " + availableUpdaterVersion);
                // The version goes into updater.ini only after a successful unzip, so a failed
                // attempt leaves the old version recorded.
                FileManager.setUpdateIniParameter("Updater", "UpdaterVersion", availableUpdaterVersion);
            return true;
        }else
        {
            if (MainWindowController.progressBarDialogSignal != null)
                MainWindowController.progressBarDialogSignal.firePropertyChange("Dialog_SetText", 0, "The updater package on server is corrupted.\n Unable to download this package.");
            return false;
        }
    }

    /**
     * Shows a ControlsFX information popup in the bottom-right corner that closes after 10
     * seconds; clicking it does nothing.
     */
    public static void displayNotification(String sContent)
    {
        Notifications notificationBuilder = Notifications.create()
                .title("STM32CubeProgrammer Updates")
                .text(sContent)
                .graphic(null)
                .hideAfter(Duration.seconds(10))
                .position(Pos.BOTTOM_RIGHT)
                .onAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                    }
                });
        notificationBuilder.showInformation();
    }

    /**
     * Returns true only when the programmer version on the server converts to a larger number than
     * the installed one. A failed configuration read also gives false.
     */
    public static boolean  checkPrgNewVersion()
    {
        String urlFile = Utility.getUrlServer() + "Configs/cubeprogConfig.json";
        if(jsonManager != null)
        {
            if(!jsonManager.readProgConfigFile(urlFile))
            {
                return false;
            }

            Utility.writeLog("Prg version available on server :" + jsonManager.prgServerVersion);

            String softwarePath = null;
            try {
                softwarePath = new File(".").getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println(softwarePath);
            // The install root is taken as the working directory minus a trailing "bin", with
            // slashes normalized. For example, "C:\Tools\Prog\bin" becomes "C:/Tools/Prog/".
            softwarePath = softwarePath.replaceAll("bin$","");
            softwarePath = softwarePath.replace("\\","/");
            String softVersion = Utility.getProgrammerVersion(softwarePath);
            int iRemoteVer = Utility.convertPrgVersionToInt(jsonManager.prgServerVersion);
            int iLocalVer = Utility.convertPrgVersionToInt(softVersion);

            if(iRemoteVer > iLocalVer)
            {
                return true;
            }else
            {
                return false;
            }
        }else
        {
            return false;
        }
    }
}
