/*
 * Runs on a daemon thread to fetch the FastROM database from the update server into a download
 * subfolder of DB_FOLDER, compare it byte for byte with the copy kept in DB_FOLDER and move it
 * over that copy only when the two differ or no copy exists yet. Each step is reported as a
 * property change on MainWindowController.fastROMProgressBarDialogSignal, the same support object
 * handed to the HTTP reader for its own progress. After a replacement, the FastRomController that
 * started the thread reloads its device list on the JavaFX application thread.
 */
package com.st.controllers;

import com.st.updaterManager.GuiConstants;
import com.st.updaterManager.ServerAccessManage;
import com.st.updaterManager.Utility;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javafx.application.Platform;

/*
 * Downloads the FastROM database from the update server into the programmer's folder when it
 * differs from the one there, telling the progress to the database window, then reloads the
 * FastROM tab's device list.
 */
public class DownloadDBFastROMThread extends Thread {
    private final FastRomController fastRomController;

    public DownloadDBFastROMThread(FastRomController fastRomController) {
        super("DownloadDBFastROM");
        this.fastRomController = fastRomController;
        // A daemon thread does not keep the JVM alive, so the application can exit while a
        // download is still running.
        setDaemon(true);
    }

    @Override
    public void run() {
        // The signal may be null; every report goes through fire, which then does nothing.
        PropertyChangeSupport signal = MainWindowController.fastROMProgressBarDialogSignal;
        fire(signal, "Dialog_SetText", GuiConstants.Info_ServerCheckDBFastROMCte);

        File dbFile = new File(FastRomController.DB_FOLDER, FastRomController.DB_FILE);
        File downloadDir = new File(FastRomController.DB_FOLDER, "download");
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        downloadDir.mkdirs();
        ServerAccessManage serverAccess = new ServerAccessManage();
        int iErrorCode = serverAccess.readHttpFile(Utility.getUrlServer() + "FastROM/" + FastRomController.DB_FILE,
                downloadDir.getAbsolutePath(), signal);
        File downloaded = new File(downloadDir, FastRomController.DB_FILE);
        boolean bUpdated = false;
        // Only error code 10 with the file present counts as a usable download; any other outcome
        // is reported as a server connection error, with a different message depending on whether
        // a local database already exists.
        if (iErrorCode == 10 && downloaded.exists()) {
            try {
                // Both files are read whole into memory; when they are equal only the text changes
                // and bUpdated stays false, so no reload follows.
                if (dbFile.exists() && Arrays.equals(Files.readAllBytes(dbFile.toPath()), Files.readAllBytes(downloaded.toPath()))) {
                    fire(signal, "Dialog_SetText", GuiConstants.Info_CheckDBFastROMCte);
                } else {
                    // REPLACE_EXISTING overwrites the old database in one step.
                    Files.move(downloaded.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    bUpdated = true;
                    fire(signal, "Dialog_SetProgress", Integer.valueOf(100));
                    fire(signal, "Dialog_SetText", GuiConstants.Info_ProcessFinished);
                }
            } catch (IOException e) {
                // An IOException from reading or moving leaves bUpdated false, so the device list
                // is not reloaded.
                fire(signal, "Dialog_SetErrorText", GuiConstants.Error_FilesLoadSaveFailCte);
            }
        } else if (dbFile.exists()) {
            fire(signal, "Dialog_SetErrorText", GuiConstants.Error_FilesLoadServerConnexionCte1);
        } else {
            fire(signal, "Dialog_SetErrorText", GuiConstants.Error_FilesLoadServerConnexionCte);
        }
        // After a successful move the downloaded file no longer exists, so this delete only
        // removes an unused or identical download.
        downloaded.delete();

        if (bUpdated && fastRomController != null) {
            // loadDatabase changes JavaFX controls, so it is queued on the application thread
            // instead of being called from this worker thread.
            Platform.runLater(() -> fastRomController.loadDatabase());
        }
    }

    /**
     * Passing null as the old value makes each event fire, even when the same text is sent twice
     * in a row.
     */
    private static void fire(PropertyChangeSupport signal, String sProperty, Object value) {
        if (signal != null) {
            signal.firePropertyChange(sProperty, null, value);
        }
    }
}
