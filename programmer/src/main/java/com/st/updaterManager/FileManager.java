/*
 * Reads and writes key/value settings in an ini file in the user's programmer folder, and unpacks
 * zip packages into a folder. Each ini method loads the file afresh, reads or changes one section,
 * and saves the whole file back when writing. The four ini methods are synchronized on the class,
 * so two threads cannot interleave a load and a save. Proxy settings go through a fixed table of
 * keys and defaults, so a missing file or key still yields a complete map.
 */
package com.st.updaterManager;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.SystemUtils;

/*
 * The updater's ini file (proxy settings, versions, window choices) and its folders.
 */
public class FileManager {

    /**
     * Computed once when the class loads. Ini paths are built by appending INI_FILE directly, so
     * this value must end in a separator, as getProgrammerPath's results do.
     */
    public static String PROGRAMMER_PATH = Utility.getProgrammerPath();
    public static final String INI_FILE = "updater.ini";
    /**
     * On Windows the updater folder sits under the Java temp directory, with backslashes turned
     * into forward slashes; on other systems it sits inside the programmer folder.
     */
    public static String UPDATER_PATH = SystemUtils.IS_OS_WINDOWS
            ? Paths.get(SystemUtils.JAVA_IO_TMPDIR, "updater").toString().replace("\\", "/") : PROGRAMMER_PATH + "updater";

    public static final String TEST_CONNECTION_OK = "1";

    private static final String PROXY_SECTION = "Proxy";
    /**
     * Each pair is a proxy key and the value used when the file or the key is missing; the two
     * proxy methods touch only these six keys.
     */
    private static final String[][] PROXY_DEFAULTS = {
        { "Type", "1" }, { "HttpName", "" }, { "HttpPort", "80" }, { "User", "" }, { "Password", "" }, { "Test", "0" } };

    private static File iniFile() {
        return new File(PROGRAMMER_PATH + INI_FILE);
    }

    /**
     * A missing file is not an error: the result is an empty configuration, so a later save
     * creates the file from scratch.
     */
    private static INIConfiguration loadIni() throws ConfigurationException {
        INIConfiguration config = new INIConfiguration();
        File file = iniFile();
        if (file.exists()) {
            new FileHandler(config).load(file);
        }
        return config;
    }

    /**
     * Parent folders are created first so that the first save also works where the programmer
     * folder does not exist yet.
     */
    private static void saveIni(INIConfiguration config) throws ConfigurationException {
        File file = iniFile();
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        new FileHandler(config).save(file);
    }

    public static synchronized String getUpdateIniParameter(String sSection, String sKey) {
        try {
            // A missing key gives the default "", and a load error is printed and also gives "",
            // so callers never get null.
            return loadIni().getSection(sSection).getString(sKey, "");
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
            return "";
        }
    }

    public static synchronized void setUpdateIniParameter(String sSection, String sKey, String sValue) {
        try {
            INIConfiguration config = loadIni();
            // Loading first keeps every other section and key; the whole file is rewritten with
            // only this key changed or added.
            config.getSection(sSection).setProperty(sKey, sValue);
            saveIni(config);
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }

    public static synchronized HashMap<String, String> getProxyParameter() {
        HashMap<String, String> proxyParameter = new HashMap<String, String>();
        SubnodeConfiguration proxySection = null;
        try {
            proxySection = loadIni().getSection(PROXY_SECTION);
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
        for (String[] entry : PROXY_DEFAULTS) {
            // When loading failed, every key gets its default, so the map always holds all six
            // keys.
            proxyParameter.put(entry[0], proxySection == null ? entry[1] : proxySection.getString(entry[0], entry[1]));
        }
        return proxyParameter;
    }

    public static synchronized void saveProxyParameter(HashMap<String, String> proxyParameter) {
        try {
            INIConfiguration config = loadIni();
            SubnodeConfiguration proxySection = config.getSection(PROXY_SECTION);
            for (String[] entry : PROXY_DEFAULTS) {
                // Keys absent from the map keep their value in the file; keys outside the table
                // are ignored.
                if (proxyParameter.containsKey(entry[0])) {
                    proxySection.setProperty(entry[0], proxyParameter.get(entry[0]));
                }
            }
            saveIni(config);
        } catch (ConfigurationException e) {
            System.err.println(e.getMessage());
        }
    }

    /*
     * Extracts a zip into a folder, telling the progress through signalSupport (may be null).
     * bOverwrite: files already in the folder are replaced. Unpacked files are made executable
     * on Linux and Mac, the updater being started from there.
     */
    public static boolean unzipFile(String sZipFile, String sDestDir, PropertyChangeSupport signalSupport, boolean bOverwrite) {
        // Absolute, normalized form so the prefix check below compares paths of the same shape.
        Path destDir = Paths.get(sDestDir).toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(sZipFile)) {
            int total = zip.size();
            int done = 0;
            if (signalSupport != null) {
                signalSupport.firePropertyChange("Dialog_SetText", 0, "Unzip the updater package...");
            }
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Normalizing folds any ".." parts of the entry name, so a name that climbs out of
                // destDir fails startsWith; the unzip then stops and returns false, and entries
                // already written stay in place.
                Path target = destDir.resolve(entry.getName()).normalize();
                if (!target.startsWith(destDir)) {
                    throw new IOException("Entry outside destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else if (bOverwrite || !Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        // REPLACE_EXISTING is needed because bOverwrite may let an existing target
                        // through to this copy.
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (!SystemUtils.IS_OS_WINDOWS) {
                        target.toFile().setExecutable(true);
                    }
                }
                done++;
                if (signalSupport != null) {
                    // Progress is a whole percent of entries handled, e.g. 3 of 8 entries gives
                    // 3*100/8 = 37; total is at least 1 here, since the loop body runs only when
                    // the zip has entries.
                    signalSupport.firePropertyChange("Dialog_SetProgress", 0, done * 100 / total);
                }
            }
            return true;
        } catch (IOException e) {
            System.err.println("Unzip failed: " + e.getMessage());
            return false;
        }
    }
}
