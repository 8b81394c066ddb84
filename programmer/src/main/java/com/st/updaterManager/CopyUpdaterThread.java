package com.st.updaterManager;

import com.st.controllers.MainWindowController;

import java.io.IOException;

/*
 * Background start of the updater: checks the server connection (the main window learns the
 * result), then brings the updater package into its local folder.
 */
public class CopyUpdaterThread extends Thread {
    private final MainWindowController oMainController;

    public CopyUpdaterThread(MainWindowController oMainController, String name) {
        super(name);
        this.oMainController = oMainController;
        setDaemon(true);
    }

    @Override
    public void run() {
        // NetworkThread.start() runs the check in a thread of its own: run it here, so the copy waits for it
        new NetworkThread(oMainController, null, "CheckConnection").run();
        try {
            boolean bCopied = UpdateManager.copyUpdater(oMainController);
            if (oMainController != null) {
                oMainController.updaterUpdateChecked = bCopied;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Utility.writeLog("Copy updater failed: " + e.getMessage());
        }
    }
}
