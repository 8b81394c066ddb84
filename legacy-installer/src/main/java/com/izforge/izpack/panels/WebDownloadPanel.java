/*
 * Shows an installer panel that, when an install variable asks for it, downloads a
 * semicolon-separated list of remote files into a folder under the install path while a progress
 * bar tracks them. panelActivate reads the variables, creates the folder, builds a SwingWorker
 * through downloadFiles and listens for its named property events. The worker fetches the files
 * one at a time on a background thread and reports the current file, percent progress, completion
 * or an exception. The listener updates the bar and moves the wizard forward or back.
 * panelDeactivate cancels a running worker and sets the shared canceled flag, which the worker
 * checks before each file.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.Frame;
import java.awt.LayoutManager2;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

public class WebDownloadPanel extends IzPanel {

    public static final String OS_MAC = "mac";

    public static final String OS_WINDOWS = "windows";

    public static final String OS_LINUX = "linux";

    private static final long serialVersionUID = 3257848774955903587L;

    private JLabel pluginsAACLabel;

    private JProgressBar pb;

    /**
     * Worker for the latest activation that downloads; panelDeactivate checks it to cancel a run
     * that has not finished.
     */
    private SwingWorker downloadTask;

    // set when the panel is left while a download is still running
    private boolean canceled = false;

    public WebDownloadPanel(InstallerFrame parent, InstallData idata) {
        this(parent, idata, new IzPanelLayout());
    }

    /**
     * Lays out a title, a paragraph gap and a 0..100 progress bar; the bar paints its string so
     * the listener can show which file is loading.
     */
    public WebDownloadPanel(InstallerFrame parent, InstallData idata, LayoutManager2 layout) {
        super(parent, idata, layout);

        // Title
        JLabel welcomeLabel = LabelFactory.create(idata.langpack.getString("webdownload.title"));
        add(welcomeLabel, NEXT_LINE);
        add(IzPanelLayout.createParagraphGap());

        pb = new JProgressBar(0, 100);
        pb.setStringPainted(true);
        this.add(pb, NEXT_LINE);

        // Runs after every component is added, since it finishes the layout of what has been added
        // so far.
        getLayoutHelper().completeLayout();
    }

    @Override
    public boolean isValidated() {
        // Always true; the panel holds the user back by locking the Next button instead of failing
        // validation.
        return true;
    }

    @Override
    public void panelActivate() {
        boolean installAacPlugins;
        try {
            // Boolean.valueOf yields true only for the text "true" in any case; null or any other
            // text yields false, and the panel is then skipped.
            installAacPlugins = Boolean.valueOf(idata.getVariable("ultramixer.plugins.aac.install"));
        } catch (Exception e) {
            e.printStackTrace();
            this.showUnspecifiedErrorMessage();
            return;
        }
        if (installAacPlugins) {
            // The bar stays indeterminate until the first progress event, because the file length
            // may be unknown.
            pb.setIndeterminate(true);
            // Next stays locked until a TASK_DONE event or a non-network exception unlocks it.
            parent.lockNextButton();
            String[] remoteFiles = getRemoteFiles();
            // For example, install path /opt/app and plugin dir plugins give /opt/app/plugins on a
            // system whose separator is a slash.
            final String localDir = idata.getInstallPath().concat(File.separator)
            .concat(idata.getVariable("ultramixer.plugins.dir"));
            File localDirF = new File(localDir);
            if (!localDirF.exists()) {
                // mkdir creates only the last directory level; when it fails, a dialog names the
                // path and no download starts.
                boolean succ = localDirF.mkdir();
                if (!succ) {
                    final Frame rootFrame = JFrame.getFrames()[0];
                    String msg = idata.langpack.getString("webdownload.failed_creating_install_dir.msg");
                    msg = msg.replace("$1", localDir);
                    final String title = idata.langpack.getString("webdownload.failed_creating_install_dir.title");
                    JOptionPane.showMessageDialog(rootFrame, msg, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // Reset so that a cancel from an earlier visit to this panel does not stop the new
            // run.
            this.canceled = false;
            downloadTask = downloadFiles(remoteFiles, localDir);
            downloadTask.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // SwingWorker delivers these events on the event dispatch thread, so the
                    // listener can touch Swing components directly.
                    if (evt.getPropertyName().equals("TASK_CURRENT_FILE")) {
                        String currentFile = (String) evt.getNewValue();
                        // Each new file restarts the bar at 0 and puts the file name in place of
                        // $1 in the localized message.
                        WebDownloadPanel.this.pb.setValue(0);
                        String msg = idata.langpack.getString("webdownload.progressbar.msg");
                        msg = msg.replace("$1", currentFile);
                        WebDownloadPanel.this.pb.setString(msg);
                    } else if (evt.getPropertyName().equals("TASK_PROGRESS")) {
                        // Carries a whole percent from 0 to 100; the first one switches the bar
                        // from indeterminate to a real value.
                        int progress = ((Integer) evt.getNewValue()).intValue();
                        WebDownloadPanel.this.pb.setIndeterminate(false);
                        WebDownloadPanel.this.pb.setValue(progress);
                    } else if (evt.getPropertyName().equals("TASK_DONE")) {
                        // Success moves on to the next panel; failure shows the generic error and
                        // then still moves on.
                        WebDownloadPanel.this.parent.unlockNextButton();
                        Boolean succ = (Boolean) evt.getNewValue();
                        if (succ.booleanValue()) {
                            WebDownloadPanel.this.parent.navigateNext();
                        } else {
                            WebDownloadPanel.this.showUnspecifiedErrorMessage();
                            WebDownloadPanel.this.parent.navigateNext();
                        }
                    } else if (evt.getPropertyName().equals("TASK_EXCEPTION")) {
                        // TODO we have to distinguish between different errors, for example errors due to missing files or
                        // lack of free hd space
                        Exception ex = (Exception) evt.getNewValue();
                        // An unknown host is treated as having no internet connection, and the
                        // wizard goes back a panel; any other exception shows the generic error
                        // and unlocks Next so the user can continue.
                        if (ex instanceof UnknownHostException) {
                            WebDownloadPanel.this.showNoInternetConnectionMessage();
                            WebDownloadPanel.this.parent.navigatePrevious();
                        } else {
                            WebDownloadPanel.this.showUnspecifiedErrorMessage();
                            WebDownloadPanel.this.parent.unlockNextButton();
                        }
                    }
                }

            });
            downloadTask.execute();
        } else {
            parent.skipPanel();
        }
    }

    @Override
    public void panelDeactivate() {
        // cancel(true) interrupts the background thread, and the flag is also set because the
        // worker checks both before each file.
        if (downloadTask != null && !downloadTask.isDone()) {
            downloadTask.cancel(true);
            this.canceled = true;
        }
    }

    private String[] getRemoteFiles() {
        String aacFiles = idata.getVariable("ultramixer.plugins.aac.files");
        // For example, "u1;u2" gives two URLs; trailing empty entries are dropped by split.
        return aacFiles.split(";");
    }

    public SwingWorker downloadFiles(final String[] remoteFiles, final String localDir) {
        SwingWorker sw = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                for (String remoteFile : remoteFiles) {
                    // Checked only between files; a file already streaming keeps going until its
                    // read ends or an interrupt breaks it.
                    if (isCancelled() || canceled) {
                        firePropertyChange("TASK_DONE", false, false);
                        return false;
                    }
                    // Keeps the text after the last slash, so ".../plugins/codec.dll" becomes
                    // "codec.dll"; a URL with no slash is used whole.
                    String localFileName = remoteFile.substring(remoteFile.lastIndexOf("/") + 1);
                    String localFile = localDir.concat(File.separator).concat(localFileName);
                    firePropertyChange("TASK_CURRENT_FILE", null, localFileName);

                    OutputStream out = null;
                    URLConnection conn = null;
                    InputStream in = null;

                    try {
                        URL url = new URL(remoteFile);
                        // The local file is created or truncated before the connection is opened.
                        out = new BufferedOutputStream(new FileOutputStream(localFile));
                        conn = url.openConnection();
                        conn.setConnectTimeout(5000);
                        HttpURLConnection httpConn = (HttpURLConnection)conn;
                        // Returns -1 when the server sends no length; then no progress events fire
                        // and the bar stays indeterminate.
                        int length = httpConn.getContentLength();
                        httpConn.setConnectTimeout(5000);
                        in = httpConn.getInputStream();

                        byte[] buffer = new byte[1024];
                        long numWritten = 0;
                        int numRead;
                        // The buffer is 1 KB, so a large file produces one progress event per
                        // chunk read.
                        while ((numRead = in.read(buffer)) != -1) { // will block until at least one byte has been read
                            out.write(buffer, 0, numRead);
                            numWritten += numRead;
                            if (length > 0) {
                                // For example, 512 bytes written of 2048 gives 25; the old value
                                // -1 never equals a percent, so each event is delivered.
                                double percent = ((double) numWritten * 100.0 / length);
                                firePropertyChange("TASK_PROGRESS", -1, (int)percent);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure ends the whole run after reporting the exception; no
                        // TASK_DONE follows, so the exception branch of the listener decides the
                        // navigation.
                        firePropertyChange("TASK_EXCEPTION", null, e);
                        return false;
                    } finally {
                        // Closes the input before the output; a failure to close is reported the
                        // same way as a download error.
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            firePropertyChange("TASK_EXCEPTION", null, e);
                            return false;
                        }
                    }
                }

                // if here, download was successful
                firePropertyChange("TASK_DONE", false, true);
                return true;
            }

        };
        return sw;
    }

    private void showNoInternetConnectionMessage() {
        // The dialog is parented to the first frame that JFrame.getFrames returns.
        final Frame rootFrame = JFrame.getFrames()[0];
        String msg = idata.langpack.getString("webdownload.no_internetconnection_error.msg");
        // Wrapping the text in an HTML div 300 pixels wide makes long messages wrap inside the
        // dialog.
        msg = "<html><div style=\"width: 300px;\">" + msg + "</div></html>";
        final String title = idata.langpack.getString("webdownload.no_internetconnection_error.title");
        JOptionPane.showMessageDialog(rootFrame, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    private void showUnspecifiedErrorMessage() {
        final Frame rootFrame = JFrame.getFrames()[0];
        String msg = idata.langpack.getString("webdownload.unspecified_error.msg");
        // Uses the same HTML width wrapping as the no-connection message.
        msg = "<html><div style=\"width: 300px;\">" + msg + "</div></html>";
        final String title = idata.langpack.getString("webdownload.unspecified_error.title");
        JOptionPane.showMessageDialog(rootFrame, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void main(String[] args) {
        String file = "http://downloads.example/_releases/plugins/aac/codec_aac.dll";
        String local = "F:/";
        String localFile = local.concat(File.separator).concat("codec_aac_downloaded.dll");
    }

}
