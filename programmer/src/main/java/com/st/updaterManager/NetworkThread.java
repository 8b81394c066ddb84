/*
 * Checks in the background whether the update server serves its programmer configuration file,
 * then reports the result to the UI. start() runs run() on a separate named thread. run() passes
 * the outcome to the JavaFX application thread, which updates the main and settings windows when
 * they were given. On success the main window is marked connected, its updates item is enabled,
 * and a database download thread is started.
 */
package com.st.updaterManager;

import com.st.Analytics.AnalyticsManager;
import com.st.controllers.DownloadDBFastROMThread;
import com.st.controllers.MainWindowController;
import com.st.controllers.SecurityWindowController;
import com.st.controllers.SettingsWindowController;

import javafx.application.Platform;

public class NetworkThread extends Thread {
    /**
     * Worker thread that actually executes run(); it is created on the first start() and reused
     * after that.
     */
    private Thread oThread;
    private String sThreadName;
    /**
     * Also receives the proxy settings, so setProxySettings must be called before start() to
     * affect the connection check.
     */
    ServerAccessManage serverAccess = new ServerAccessManage();

    MainWindowController oMainContoller;
    SettingsWindowController oSettingsController;

    public NetworkThread(MainWindowController oMaincontoller, SettingsWindowController oSetting, String name) {
        this.sThreadName = name;
        this.oMainContoller = oMaincontoller;
        this.oSettingsController = oSetting;
    }

    public void run() {
        // Checking the availability of servers
        ConnectionResult connectResult = serverAccess.checkConnection(Utility.getUrlServer() + "Configs/cubeprogConfig.json", 2 );
        // A null result from checkConnection counts as a failed connection.
        boolean bConnStatus = false;
        if(connectResult != null)
            bConnStatus = connectResult.isSuccess();
        // The anonymous Runnable below can only capture an effectively final local, hence this
        // copy.
        final boolean finalBConnStatus = bConnStatus;
        // UI controls must be touched on the JavaFX application thread, so the network result is
        // handed over here instead of being applied from the worker thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if(oMainContoller != null)
                {
                    if(finalBConnStatus == false)
                    {
                        // The error popup appears only when the "ShowAgain" value under "Windows"
                        // is exactly "1"; a missing value suppresses it.
                        String sShowPopup = FileManager.getUpdateIniParameter("Windows","ShowAgain");
                        if((sShowPopup != null) && (sShowPopup.equals("1")))
                        {
                            Utility.showError("Connection Error","The server connection is not established.\nThe network connection is required to download updates.\n" +
                                    "Please check your Proxy Settings.");
                        }
                        oMainContoller.setConnectionStatus(false);
                    }else
                    {
                        oMainContoller.setConnectionStatus(true);
                        oMainContoller.updatesItem.setDisable(false);
                        AnalyticsManager.synchronizeAnalyticsWithUpdater();

                        DownloadDBFastROMThread thread = new DownloadDBFastROMThread(SecurityWindowController.fastRomController);
                        thread.start();
                    }
                }

                if(oSettingsController!=null)
                    oSettingsController.updateUi(finalBConnStatus);

            }
        });

    }

    /**
     * A second call reuses the same Thread object, and Thread.start() throws
     * IllegalThreadStateException on a thread that was already started.
     */
    public void start() {
        if (oThread == null)
            oThread = new Thread(this, sThreadName);

        oThread.start();
    }

    public void setProxySettings(String host, String port, String user, String password)
    {
        serverAccess.setProxySettings(host,port,user,password);
    }
}
