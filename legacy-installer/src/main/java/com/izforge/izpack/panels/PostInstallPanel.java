/*
 * Runs the finishing steps of an installation when this results panel becomes displayable, and
 * reports each outcome on a label. addNotify calls doChecks, which first writes a per-user
 * properties file holding a language code and a default projects folder. On Windows it then
 * replaces file-association keys by generating .reg files and importing them with regedit; on
 * Linux and macOS it widens permissions on install subfolders with chmod. Each result picks a
 * language-pack text and an ok or ko icon for one of three labels built in the constructor, while
 * the clean-files label only reflects a variable set earlier in the installation.
 */
package com.izforge.izpack.panels;

import com.quasara.sys.OsUtil;
import com.quasara.sys.SystemOutLogging;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.util.Debug;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileSystemView;

public class PostInstallPanel extends IzPanel {

    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.IzPanel#getSummaryBody()
     */
    @Override
    public String getSummaryBody() {
        return "Action to finalize the instalation of the PEB software";
    }

    /**
     * Result codes of createDefUserPref: WARN means the file already existed and was left
     * untouched, DONE means it was written, FAILED means an IOException occurred.
     */
    private static final short WARN = 0;
    private static final short DONE = 1;
    private static final short FAILED = 2;

    /**
     * Not final: on Linux and macOS, createDefUserPref replaces it with the hidden-folder name
     * before building the path.
     */
    private String pebConfigDirectoryName = "Peb";
    private final String pebConfigFileName = "user_apps.properties";

    private static final long serialVersionUID = 3257848772355905587L;
    private final JLabel resLabelUserConfig;

    private final JLabel resLabelPebRegister;

    private final JLabel resLabelCleanFiles;


    /**
     * The constructor.
     *
     * @param parent The parent window.
     * @param idata  The installation data.
     */
    public PostInstallPanel(InstallerFrame parent, InstallData idata) {
        // Delegates with a new IzPanelLayout; the other constructor replaces any layout that is
        // not a GridBagLayout.
        this(parent, idata, new IzPanelLayout());
    }


    /**
     * The constructor.
     *
     * @param parent The parent window.
     * @param idata  The installation data.
     * @param layout The layout.
     */
    public PostInstallPanel(InstallerFrame parent, InstallData idata, LayoutManager2 layout) {
        super(parent, idata, layout);
        // Stays null, so the heading and result labels start without icons; the update methods set
        // icons later.
        ImageIcon       tmpIcon = null;

        // admits the usage of GridBagConstraints.
        if (!(layout instanceof GridBagLayout)) {
            layout = new GridBagLayout();
            setLayout(layout);
        }

        // Initialize the layout helper
        getLayoutHelper().startLayout(layout);

        // Initializes the constraints.
        getLayoutHelper().setDefaultConstraints(new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 16, 6, 2), 0, 0));

        // We add a dummy label to keep the text away from the top.
        add(new JLabel(" "), getLayoutHelper().getNextYConstraints());

        // Add the heading
        String resultsText = parent.langpack.getString("PostInstallPanel.Results");
        JLabel labelTmp = LabelFactory.create(resultsText, tmpIcon, JLabel.LEADING) ;
        add(labelTmp, getLayoutHelper().getNextYConstraints());

        add(LabelFactory.create("    ", JLabel.LEADING), getLayoutHelper().getNextYConstraints());

        // Initializes the constraints with 30 pixels left indent.
        getLayoutHelper().setDefaultConstraints(new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 30, 6, 2), 0, 0));

        // The three result labels start with blank text that doChecks fills in once the panel is
        // displayable; the 15-pixel gap separates the status icon from its text.
        resLabelUserConfig = LabelFactory.create("    ", tmpIcon, JLabel.LEADING) ;
        resLabelUserConfig.setIconTextGap(15);
        add(resLabelUserConfig, getLayoutHelper().getNextYConstraints());

        add(LabelFactory.create("    ", JLabel.LEADING), getLayoutHelper().getNextYConstraints());

        resLabelCleanFiles = LabelFactory.create("    ", tmpIcon, JLabel.LEADING) ;
        resLabelCleanFiles.setIconTextGap(15);
        add(resLabelCleanFiles, getLayoutHelper().getNextYConstraints());

        add(LabelFactory.create("    ", JLabel.LEADING), getLayoutHelper().getNextYConstraints());

        resLabelPebRegister = LabelFactory.create("    ", tmpIcon, JLabel.LEADING) ;
        resLabelPebRegister.setIconTextGap(15);
        add(resLabelPebRegister, getLayoutHelper().getNextYConstraints());
        // Hidden until updateLabelPebRegister runs, which shows it only on Windows, the one
        // platform where registration is attempted.
        resLabelPebRegister.setVisible(false);
        getLayoutHelper().completeLayout();
    }


    /**
     * Writes the user preferences file unless it already exists, and returns WARN, DONE or FAILED.
     * On Windows the file lives under %APPDATA%\Peb, on Linux and macOS under the home folder's
     * .peb, and elsewhere under the home folder's Peb. For example, on Linux with home /home/u the
     * path is /home/u/.peb/user_apps.properties.
     */
    private short createDefUserPref() {
        BufferedWriter  bw;
        short           lRet = FAILED;

        try {
            String s = System.getProperty("user.home");
            if (OsUtil.isWindows()) {
                s = System.getenv("APPDATA");
            } else if (OsUtil.isLinux() || OsUtil.isMacOS()) {
                pebConfigDirectoryName = ".peb";
            }

            File pebConfigFile = new File(s + File.separator + pebConfigDirectoryName + File.separator + pebConfigFileName);

            Debug.log("Peb Config File=" + pebConfigFile);
            // Checked before anything is created, so an existing file is reported as WARN and
            // never overwritten.
            boolean fileWasExisting = pebConfigFile.exists();

            if (!fileWasExisting) {
                // Creates the missing parent folders; without them the FileWriter below would
                // throw and the result would be FAILED.
                pebConfigFile.getParentFile().mkdirs();
            }

            if (fileWasExisting)
                lRet = WARN;
            else {
                bw = new BufferedWriter(new FileWriter(pebConfigFile));

                // The installer's three-letter language code is reduced to the two-letter form
                // stored as user.lang.
                String lang = idata.getVariable("ISO3_LANG");
                String lg = getISO2LangId(lang);

                bw.write("# installation language = " + lang);
                bw.newLine();

                bw.write("user.lang=");
                Debug.log("Peb language ID=" + lg);
                bw.write(lg);
                bw.newLine();

                // Appends the default projects folder entry before the writer is closed; that
                // method writes nothing if the user's default directory does not exist.
                setDefProjetsFolder(bw);
                bw.close();
                // Opens the new file to every user for reading and writing.
                if (OsUtil.isLinux() || OsUtil.isMacOS()) {
                    chmod(pebConfigFile, "a+rwx");
                }
                lRet = DONE;

            }
        } catch (IOException e) {
            // Any IOException leaves lRet at FAILED, so the label shows the failure text with the
            // ko icon.
            e.printStackTrace();
        }
        return lRet;
    }


    /**
     * WARN and DONE both get the ok icon and differ only in text; any other value, including
     * FAILED, gets the ko icon.
     */
    private void updateLabelUserConfig(int res) {
        ImageIcon   tmpIcon;
        String      text;

        if (res == WARN) {
            tmpIcon = parent.icons.getImageIcon("check_ok");
            text = parent.langpack.getString("PostInstallPanel.UserPrefFileAlredayExist");
        } else if (res == DONE) {
            tmpIcon = parent.icons.getImageIcon("check_ok");
            text = parent.langpack.getString("PostInstallPanel.UserPrefFileCreated");
        } else {
            tmpIcon = parent.icons.getImageIcon("check_ko");
            text = parent.langpack.getString("PostInstallPanel.UserPrefFileFailed");
        }
        resLabelUserConfig.setText(text);
        resLabelUserConfig.setIcon(tmpIcon);
    }


    /**
     * Takes the user's default directory from the Swing FileSystemView and creates a projects
     * subfolder in it, named from the language pack. It then writes that folder's path as
     * save.defaultProjectsDir. If the default directory does not exist, nothing is created or
     * written.
     */
    private void setDefProjetsFolder(BufferedWriter bw) {
        JFileChooser    chooser = new JFileChooser();
        chooser.setFileHidingEnabled(true);
        FileSystemView  fileSystemView = chooser.getFileSystemView();
        File            f;
        String          homePath = fileSystemView.getDefaultDirectory().getPath();

        Debug.log("User's My Documents Path=" + homePath);
        f = new File(homePath);
        if (f.exists()) {
            f = new File(homePath + File.separator + parent.langpack.getString("PostInstallPanel.MyPEBProject"));
            // The result of mkdir is ignored, so an already existing folder is reused and its path
            // is written either way.
            f.mkdir();
            if (OsUtil.isLinux() || OsUtil.isMacOS()) {
                chmod(f, "a+rwx");
            }
            try {
                bw.write("# default Projects Directory");
                bw.newLine();
                bw.write("save.defaultProjectsDir=");

                // backslashes are escape characters in properties files
                String escapedPath = f.getPath().replaceAll("\\\\", "\\\\\\\\");

                bw.write(escapedPath);
                bw.newLine();
            } catch (IOException e) {
                // A write error here is only printed; createDefUserPref still closes the file and
                // reports DONE.
                e.printStackTrace();
            }
        }
    }


    /**
     * Matches three-letter codes by prefix, accepting several spellings per language; for example,
     * ger and deu both give de. Any unmatched code falls back to fr.
     */
    private String getISO2LangId(String lang) {
        Debug.log("ISO2 Language code=" + lang);
        if (lang.startsWith("fra") || lang.startsWith("fre"))
            return "fr";
        if (lang.startsWith("eng"))
            return "en";
        if (lang.startsWith("ned") || lang.startsWith("dut") || lang.startsWith("nla"))
            return "nl";
        if (lang.startsWith("deu") || lang.startsWith("ger"))
            return "de";
        return "fr";
    }


    /**
     * Windows only: deletes the association keys by importing a generated .reg file. Failures are
     * logged and swallowed, so doChecks still goes on to registration.
     */
    private void removeApplicationFromRegistry(final String install_path) {
        if (OsUtil.isWindows()) {
            Debug.log("Remove Application From Registry");
            try {
                File f = File.createTempFile("peb_install_clean_reg", ".reg");
                // The temporary .reg file is deleted when the JVM exits, not right after the
                // import.
                f.deleteOnExit();

                createCleanRegFile(f);

                execRegistryBatch(f);
                Debug.log(" \tDone");
            } catch (Exception e) {
                SystemOutLogging.printError(" \tError:");
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns true only when the .reg file was written and regedit exited with 0. Any exception,
     * or a non-Windows system, gives false, which the label shows as ko.
     */
    private boolean registerApplicationToRegistry(final String install_path) {
        if (OsUtil.isWindows()) {
            try {
                File    f = File.createTempFile("peb_install_add_reg", ".reg");
                f.deleteOnExit();
                // These localized titles become the default values of the pebapp key and of its
                // open verb.
                String  PEB_file_title = parent.langpack.getString("PostInstallPanel.PEBFileTitle");
                String  PEB_open_title = parent.langpack.getString("PostInstallPanel.OpenPEBFileTitle");

                createAddRegFile(f, install_path, PEB_file_title, PEB_open_title);
                execRegistryBatch(f);
                Debug.log(" \tDone");
                return true;
            } catch (Exception e) {
                SystemOutLogging.printError(" \tError: ");
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Imports the given .reg file silently with regedit.
     *
     * @param f the registry file to import
     * @throws IOException
     * @throws InterruptedException
     */
    private void execRegistryBatch(File f) throws IOException, InterruptedException {
        Process proc;
        // /S imports silently, without a confirmation prompt; the array form passes a path
        // containing spaces as a single argument.
        proc = Runtime.getRuntime().exec(new String[] {"regedit", "/S", f.getPath()});
        // Blocks until regedit exits, so the keys are in place before the caller reports success.
        int exival = proc.waitFor();
        proc.destroy();
        // A nonzero exit code becomes an IOException, so both callers handle it like any other
        // failure.
        if (exival != 0) {
            throw new IOException("regedit failed -> Exit value : " + exival);
        }
    }


    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.IzPanel#isValidated()
     */
    @Override
    public boolean isValidated() {
        return true;
    }


    /* (non-Javadoc)
     * @see java.awt.Component#addNotify()
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Runs the post-install work on every addNotify call, that is, whenever the panel is made
        // displayable.
        doChecks();
    }


    private void doChecks() {
        short defUserPref = createDefUserPref();
        updateLabelUserConfig(defUserPref);

        String installPath = idata.getInstallPath();
        // On Windows the old association keys are deleted before the new ones are added, so
        // subkeys left by an earlier install do not remain.
        if (OsUtil.isWindows()) {
            removeApplicationFromRegistry(installPath);
            Debug.log("Installation Path=" + installPath);
            boolean applicationToRegistry = registerApplicationToRegistry(installPath);
            updateLabelPebRegister(applicationToRegistry);
        } else if (OsUtil.isLinux() || OsUtil.isMacOS()) {

            String path = installPath;
            String JREPath = findJreFolderName(new File(path));
            // Adds a trailing slash so the names below are appended as children; for example,
            // /opt/app becomes /opt/app/database.
            if (!path.endsWith("/"))
                path += "/";
            chmod(new File(path + "database"), "a+rwx");
            chmod(new File(path + "examples"), "a+rwx");
            chmod(new File(path + "log"), "a+rwx");
            // Capital X adds execute only to directories and to files already executable by
            // someone, so the runtime stays runnable without making every file executable. If no
            // entry contains jre, the name is empty and this call targets the install directory
            // itself.
            chmod(new File(path + JREPath), "a+rX");
            chmod(new File(path), "a+rX");
        }

        // Boolean.parseBoolean yields true only for the text true, ignoring case, so an unset or
        // other value shows the ko text.
        updateLabelCleanFiles(Boolean.parseBoolean(idata.getVariable("CleanFilesResult")));
    }


    private void updateLabelCleanFiles(boolean cleanFilesResult) {
        if (cleanFilesResult) {
            resLabelCleanFiles.setText(parent.langpack.getString("PostInstallPanel.CleanFilesOk"));
            resLabelCleanFiles.setIcon(parent.icons.getImageIcon("check_ok"));
        } else {
            resLabelCleanFiles.setText(parent.langpack.getString("PostInstallPanel.CleanFilesKo"));
            resLabelCleanFiles.setIcon(parent.icons.getImageIcon("check_ko"));
        }
    }


    private void updateLabelPebRegister(boolean applicationToRegistry) {
        if (applicationToRegistry) {
            resLabelPebRegister.setText(parent.langpack.getString("PostInstallPanel.PEBOpenWithOk"));
            resLabelPebRegister.setIcon(parent.icons.getImageIcon("check_ok"));
        } else {
            resLabelPebRegister.setText(parent.langpack.getString("PostInstallPanel.PEBOpenWithKo"));
            resLabelPebRegister.setIcon(parent.icons.getImageIcon("check_ko"));
        }
        // Visible only on Windows, the only platform where registration is attempted.
        resLabelPebRegister.setVisible(OsUtil.isWindows());
    }


    /**
     * Runs chmod with the given symbolic mode, adding -R for directories, and waits for it to
     * finish. It returns true only on exit code 0. A nonzero code is logged with the full command
     * and an exception is printed, and both return false. Callers in this class ignore the result.
     */
    private static boolean chmod(File f, String pattern) {
        try {
            // isDirectory is false for a missing path, so a missing folder takes the non-recursive
            // branch and chmod itself reports the error.
            if (f.isDirectory()) {
                String[] cmd = new String[4];
                cmd[0] = "chmod";
                cmd[1] = "-R";
                cmd[2] = pattern;
                cmd[3] = f.getPath();
                Process proc = Runtime.getRuntime().exec(cmd);
                int exival = proc.waitFor();
                proc.destroy();
                if (exival != 0) {
                    SystemOutLogging.printError(String.format("chmod failed : %s %s %s %s%n -> Exit value : %d",
                            cmd[0], cmd[1], cmd[2], cmd[3], exival));
                    return false;
                } else
                    return true;
            } else {
                String[] cmd = new String[3];
                cmd[0] = "chmod";
                cmd[1] = pattern;
                cmd[2] = f.getPath();
                Process proc = Runtime.getRuntime().exec(cmd);

                int exival = proc.waitFor();
                proc.destroy();
                if (exival != 0) {
                    SystemOutLogging.printError(String.format("chmod failed : %s %s %s%n -> Exit value : %d", cmd[0],
                            cmd[1], cmd[2], exival));
                    return false;
                } else
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * @param f the installation directory
     * @return the name of the first entry containing "jre", or an empty string
     */
    private static String findJreFolderName(File f) {
        // Returns the first entry in the directory listing whose name contains jre. The listing
        // order is not defined, so with several matches any of them may be chosen. A path that is
        // not a directory gives an empty string.
        if (f.isDirectory()) {
            for (String pathname : f.list()) {
                if (pathname.contains("jre")) {
                    return pathname;
                }
            }
        }
        return "";
    }


    /**
     * @param f
     * @throws IOException
     */
    private static void createCleanRegFile(File f) throws IOException {
        // Each bracketed key prefixed with a minus sign is deleted on import, together with its
        // subkeys. The keys are listed from the deepest subkey up to the class root, under both
        // HKEY_LOCAL_MACHINE\SOFTWARE\Classes and HKEY_CLASSES_ROOT.
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        // regedit needs this header line to accept the file.
        bw.write("Windows Registry Editor Version 5.00");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\shell\\Ouvrir_avec\\command]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\shell\\Ouvrir_avec]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\DefaultIcon]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\shell]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\.peb]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_CLASSES_ROOT\\pebapp\\shell\\Ouvrir_avec\\command]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_CLASSES_ROOT\\pebapp\\shell\\Ouvrir_avec]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_CLASSES_ROOT\\pebapp\\shell]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_CLASSES_ROOT\\pebapp\\DefaultIcon]");
        bw.newLine();
        bw.newLine();
        bw.write("[-HKEY_CLASSES_ROOT\\pebapp]");
        bw.newLine();
        bw.close();
    }


    /**
     * @param f
     * @throws IOException
     */
    private static void createAddRegFile(File f, String install_path, String PEB_file_title, String PEB_open_title) throws IOException {
        // Doubles every backslash because .reg string values use backslash escapes; for example,
        // C:\Program Files\App becomes C:\\Program Files\\App.
        final String PEB_install_path = install_path.replaceAll("\\\\", "\\\\\\\\");
        // Default value of the command key. Once regedit unescapes it, Windows runs cscript.exe
        // without its banner on PEBOpenWith.vbs in the install folder, passing -o and the opened
        // file as %1.
        final String execCmd =
        "@=\"\\\"C:\\\\WINDOWS\\\\system32\\\\cscript.exe\\\" //nologo \\\""+ PEB_install_path +"\\\\PEBOpenWith.vbs\\\" \\\"-o\\\" \\\"%1\\\"\"\n";
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        bw.write("Windows Registry Editor Version 5.00");
        bw.newLine();
        bw.newLine();
        // The same set of keys is written twice: first under HKEY_CLASSES_ROOT, then under
        // HKEY_LOCAL_MACHINE\SOFTWARE\Classes, and only the second set also maps the extension.
        bw.write("[HKEY_CLASSES_ROOT\\pebapp]");
        bw.newLine();
        bw.write("\"EditFlags\"=dword:00000000");
        bw.newLine();
        bw.write("\"BrowserFlags\"=dword:00000008");
        bw.newLine();
        bw.write("@=\"" + PEB_file_title + "\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_CLASSES_ROOT\\pebapp\\DefaultIcon]");
        bw.newLine();
        // Uses icon index 0 of peb.ico in the install folder.
        bw.write("@=\""+ PEB_install_path +"\\\\peb.ico,0\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_CLASSES_ROOT\\pebapp\\shell]");
        bw.newLine();
        // Makes Ouvrir_avec the default verb, so opening a file runs the command written below.
        bw.write("@=\"Ouvrir_avec\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_CLASSES_ROOT\\pebapp\\shell\\Ouvrir_avec]");
        bw.newLine();
        bw.write("@=\"" + PEB_open_title + "\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_CLASSES_ROOT\\pebapp\\shell\\Ouvrir_avec\\command]");
        bw.newLine();
        bw.write(execCmd);
        bw.newLine();
        bw.newLine();
        // Maps the .peb extension to the pebapp class, so such files get its icon and open verb.
        bw.write("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\.peb]");
        bw.newLine();
        bw.write("@=\"pebapp\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp]");
        bw.newLine();
        bw.write("\"EditFlags\"=dword:00000000");
        bw.newLine();
        bw.write("\"BrowserFlags\"=dword:00000008");
        bw.newLine();
        bw.write("@=\"" + PEB_file_title + "\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\DefaultIcon]");
        bw.newLine();
        bw.write("@=\"" + PEB_install_path + "\\\\peb.ico,0\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\shell]");
        bw.newLine();
        bw.write("@=\"Ouvrir_avec\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\shell\\Ouvrir_avec]");
        bw.newLine();
        bw.write("@=\"" + PEB_open_title + "\"");
        bw.newLine();
        bw.newLine();
        bw.write("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\pebapp\\shell\\Ouvrir_avec\\command]");
        bw.newLine();
        bw.write(execCmd);
        bw.newLine();
        bw.close();
    }

}
