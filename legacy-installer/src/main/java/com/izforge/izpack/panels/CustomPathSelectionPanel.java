/*
 * An IzPack installer panel that lets the user pick the target directory and checks that choice
 * before the installer moves on. The constructor builds the layout: intro text, the path field,
 * and a note shown only on Windows 6.x. panelActivate loads the install path into the field.
 * isValidated expands a leading "~", makes the path absolute, and tests writability. For an
 * existing directory it then looks for files that cannot be opened, a running app on macOS, and
 * the version of an existing install; otherwise it confirms directory creation. Only when every
 * check passes is the path written back to the install data.
 */
package com.izforge.izpack.panels;

import com.quasara.sys.OsUtil;
import com.quasara.sys.SystemOutLogging;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.OsVersion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Eine angepasste Kopie von IzPacks Standardfenster zur Auswahl des Zielordners
 * <ul>
 * <li>Hinweis fuer Windows Vista und hoeher</li>
 * <li>Interpretation von "~/" im Zielpfad</li>
 * </ul>
 */
public class CustomPathSelectionPanel extends IzPanel implements ActionListener
{

    private static final long serialVersionUID = 3257566217698292531L;

    /** Dialog fuer die Auswahl des Zielpfads */
    protected PathSelectionPanel pathSelectionPanel;

    /** I18N - nicht leerer Zielpfad erforderlich */
    protected String emptyTargetMsg = getI18nStringForClass("empty_target", "TargetPanel");

    /** I18N - Warnung */
    protected String warnMsg = getI18nStringForClass("warn", "TargetPanel");

    /**
     * Components are added in display order, and completeLayout must run after the last add.
     */
    public CustomPathSelectionPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata, new IzPanelLayout());

        // Einleitender Text gross
        String introText = getI18nStringForClass("extendedIntro", "PathInputPanel");
        // A lookup counts as missing when it is null, ends with its key name, or contains '$'. In
        // that case the shorter "intro" text from PathInputPanel is used.
        if (introText == null || introText.endsWith("extendedIntro") || introText.indexOf('$') > -1)
        {
            introText = getI18nStringForClass("intro", "PathInputPanel");
            if (introText == null || introText.endsWith("intro"))
            {
                // If neither text is found, an empty label is added so the layout keeps the same
                // rows.
                introText = "";
            }
        }
        add(createMultiLineLabel(introText));

        // Auswahl Zielpfad klein
        add(IzPanelLayout.createParagraphGap());
        add(createLabel("info", "TargetPanel", "open", 2, true), "nextLine");
        pathSelectionPanel = new PathSelectionPanel(this, idata);
        add(pathSelectionPanel, "nextLine");

        createLayoutBottom();

        getLayoutHelper().completeLayout();
    }

    public void createLayoutBottom()
    {
        String vers = System.getProperty("os.version");
        SystemOutLogging.printError("Check for Windows Vista and higer");
        // Text anzeigen fuer Windows Vista oder hoeher
        if (OsUtil.isWindows() && vers.startsWith("6."))
        {
            SystemOutLogging.printError("Showing warning for Windows Vista and higer");
            JTextArea lblWarningVista = new JTextArea(
                    getI18nStringForClass("warningVista", "CustomTargetPanel")
                            + "\n" + getI18nStringForClass("warningVista2", "CustomTargetPanel")
                            + "\n" + getI18nStringForClass("warningVista3", "CustomTargetPanel"));
            // The read-only text area gets the label background, label font and no border, so it
            // looks like a multi-line label.
            lblWarningVista.setBackground(UIManager.getColor("Label.background"));
            lblWarningVista.setBorder(BorderFactory.createEmptyBorder());
            lblWarningVista.setFont(UIManager.getFont("Label.font"));
            lblWarningVista.setEditable(false);
            add(lblWarningVista, "nextLine");
        }
    }


    /**
     * Called when the panel becomes active.
     */
    public void panelActivate()
    {
        super.panelActivate();
        // The field is refreshed from the install data each time the panel is shown, so it
        // reflects changes made elsewhere.
        pathSelectionPanel.setPath(idata.getInstallPath());
    }

    /**
     * Indicates wether the panel has been validated or not.
     * 
     * @return <code>true</code> if the data is valid, otherwise <code>false</code>
     */
    public boolean isValidated()
    {
        boolean ok = true;
        String chosenPath = pathSelectionPanel.getPath();
        if (chosenPath.isEmpty())
        {
            // ok takes the result of the empty-path warning, and a false result ends validation at
            // once.
            ok = emitWarning(parent.langpack.getString("installer.warning"), emptyTargetMsg);
        }
        if (!ok)
        {
            return false;
        }
        // Support einer Angabe "~/" am Beginn fuer das Home-Verzeichnis
        if (chosenPath.startsWith("~"))
        {
            String home = System.getProperty("user.home");
            chosenPath = home + chosenPath.substring(1);
        }
        // A relative path is resolved against the working directory before any check uses it.
        File path = new File(chosenPath).getAbsoluteFile();
        chosenPath = path.toString();
        // This has to happen before isWriteable, which reads the path from the panel rather than
        // from chosenPath.
        pathSelectionPanel.setPath(chosenPath); // Aufgeraeumten Pfad anzeigen
        if (!isWriteable())
        {
            emitError(parent.langpack.getString("installer.error"),
                    getI18nStringForClass("notwritable", "TargetPanel"));
            return false;
        }
        if (path.exists())
        {
            // The check for unopenable files comes first, and the version file is read only when
            // it passes.
            if (areFilesInUse(path.toPath())) {
                emitFileInUseError();
                ok = false;
            } else {
                // The existing install's version is read as a properties file under the key
                // "Version" and compared with the APP_VER variable.
                File versionFile = new File(path, "version");
                if (versionFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(versionFile)) {
                        Properties properties = new Properties();
                        properties.load(fis);
                        String existingVersion = properties.getProperty("Version");
                        String currentVersion = idata.getVariable("APP_VER");

                        if (isAppInUse(existingVersion)) {
                            emitFileInUseError();
                            ok = false;
                        } else if (existingVersion != null && currentVersion != null) {
                            // ok stays true when either version is missing, so no question is
                            // asked. Otherwise only a Yes answer lets validation pass.
                            ok = getAskedQuestionResult(existingVersion, currentVersion) == ANSWER_YES;
                        }
                    } catch (IOException e) {
                        // If the version file cannot be read, the error is printed and ok keeps
                        // its current value.
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (idata.getVariable("ShowCreateDirectoryMessage") == null
                || (Boolean.parseBoolean(idata.getVariable("ShowCreateDirectoryMessage"))))
        {
            ok = emitNotificationFeedback(getI18nStringForClass("createdir", "TargetPanel") + "\n"
                    + chosenPath);
        }
        if (ok)
        {
            // The path stored is the one the panel now shows, already expanded and made absolute.
            idata.setInstallPath(pathSelectionPanel.getPath());
            return true;
        }
        else
        {
            return false;
        }
    }

    private void emitFileInUseError() {
        emitError(parent.langpack.getString("CustomPathSelectionPanel.files.in.use.title"),
                parent.langpack.getString("CustomPathSelectionPanel.files.in.use.message"));
    }

    /**
     * This only runs on macOS and only with a known version. It scans "ps aux" output for
     * "app/main-<version>.jar"; for version "2.3.1" the search term is "app/main-2.3.1.jar".
     */
    private boolean isAppInUse(String version) {
        if (version == null || !OsUtil.isMacOS()) {
            return false;
        }

        try {
            ProcessBuilder psBuilder = new ProcessBuilder("ps", "aux");
            // Merging stderr into stdout means one reader drains all the process output.
            psBuilder.redirectErrorStream(true);
            Process psProcess = psBuilder.start();
            try(BufferedReader psReader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()))) {
                String line;
                String searchTerm = "app/main-" + version + ".jar";
                while((line = psReader.readLine())!= null) {
                    if(line.contains(searchTerm)){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure to run or read ps is printed and treated as "not in use".
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the part before the first "-" is compared, so "2.3.1-beta" becomes "2.3.1". An older or
     * equal existing install leads to a Yes/No question. A newer one shows an error and returns
     * ANSWER_CANCEL, which fails validation.
     */
    private int getAskedQuestionResult(String existingVersion, String currentVersion) {
        String existingVersionPrefix = getVersionPrefix(existingVersion);
        String currentVersionPrefix = getVersionPrefix(currentVersion);
        int comparison = compareVersions(existingVersionPrefix, currentVersionPrefix);
        switch (comparison) {
            case -1:
                return askQuestion(parent.langpack.getString("CustomPathSelectionPanel.version.detection.title"),
                        parent.langpack.getString("CustomPathSelectionPanel.older.version.detected"),
                        CHOICES_YES_NO, ANSWER_YES);
            case 0:
                return askQuestion(parent.langpack.getString("CustomPathSelectionPanel.version.detection.title"),
                        parent.langpack.getString("CustomPathSelectionPanel.same.version.detected"),
                        CHOICES_YES_NO, ANSWER_YES);
            case 1:
                emitError(parent.langpack.getString("CustomPathSelectionPanel.version.detection.title"),
                        parent.langpack.getString("CustomPathSelectionPanel.future.version.detected"));
                return ANSWER_CANCEL;
        }
        return ANSWER_CANCEL;
    }

    @Override
    public String getSummaryBody()
    {
        return idata.getInstallPath();
    }

    /**
     * Reacts to an action event in the path input field by navigating to the next panel.
     * 
     * @param e
     *            ActionEvent
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        // Pressing Enter in the path field moves straight to the next panel, with the same
        // validation as the Next button.
        if (source == pathSelectionPanel.getPathInputField())
        {
            parent.navigateNext();
        }
    }

    /**
     * Checks whether the nearest existing parent of the chosen path is writable. On Windows
     * this is tested by creating a temporary file in it.
     * 
     * @return true if the target is writable
     */
    public boolean isWriteable()
    {
        // The target may not exist yet, so writability is tested on its nearest existing ancestor.
        // If there is none, the answer is false.
        File existentParent = IoHelper.existingParent(new File(pathSelectionPanel.getPath()));
        if (existentParent == null)
        {
            return false;
        }
        if (OsVersion.IS_WINDOWS)
        {
            try
            {
                // On Windows a real temporary file is created in the ancestor. It is only
                // scheduled for deletion at JVM exit, so it stays there until the installer ends.
                File f = File.createTempFile("izWrTe", ".tmp", existentParent);
                f.deleteOnExit();
                return true;
            }
            catch (IOException e)
            {
                Debug.trace(e.toString());
                return false;
            }
        }
        else
        {
            return existentParent.canWrite();
        }
    }

    private String getVersionPrefix(String version) {
        String[] parts = version.split("-");
        // If there is no "-", split returns the whole string as the only element.
        return parts[0];
    }

    private int compareVersions(String version1, String version2) {
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        for(int i = 0; i < 3; i++) {
            int v1Part = versionPart(v1Parts, i);
            int v2Part = versionPart(v2Parts, i);

            if(v1Part < v2Part) return -1;
            if(v1Part > v2Part) return 1;
        }
        return 0;
    }

    private int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            // A part that is not a number, such as "rc1", counts as 0 rather than stopping the
            // comparison.
            return Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean areFilesInUse(Path directory) {
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    try {
                        // Each file is opened read-write if it is writable, otherwise read-only.
                        // Any file that fails to open counts as in use and ends the walk.
                        RandomAccessFile raf = new RandomAccessFile(file.toFile(), Files.isWritable(file) ? "rw" : "r");
                        raf.close();  // Datei ist nicht in Benutzung
                    } catch (IOException e) {
                        throw new FileInUseException(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (FileInUseException e) {
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Being unchecked, it can leave visitFile and stop the walk. It is caught separately from the
     * walk's own IOExceptions.
     */
    private static class FileInUseException extends RuntimeException {
        private final Path file;

        public FileInUseException(Path file) {
            this.file = file;
        }

        public Path getFile() {
            return file;
        }
    }
}
