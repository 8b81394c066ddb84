/*
 * Stores the user's consent for usage statistics, per tool version, and hands usage records to
 * AnalyticsAPI. Every key is a fixed name with TOOL_NAME and the version prefix appended. getKey
 * and setKey pick where it lives: a property list on Mac, the Java preferences node on other
 * systems. initAnalytics must run before records are sent, so that the library knows the tool and
 * its record file. A record the library rejects is appended as a "key=value" line to the backup
 * file. sendPendingFile later resends such lines from the backup, CLI or updater file, keeping
 * only the lines that fail again.
 */
package com.st.Analytics;

import com.st.library.analyticscore.AnalyticsAPI;
import com.st.updaterManager.FileManager;
import com.st.updaterManager.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Usage statistics: the user's consent, kept per OS where the analytics library keeps it
 * (Windows: the preferences node, Linux: the preference file of that node, Mac: the property
 * list), and the requests handed on to the analytics library.
 */
public class AnalyticsManager {

    /**
     * Path of the node under the user preferences root where the consent keys are read and
     * written.
     */
    public static final String PREFERENCES_NODE = "/com/st/library/analyticscore";
    public static final String TOOL_NAME = "STM32CUBEPRG";
    /**
     * The stored key is this plus toolVersion(), so consent given for one release is not found
     * under another.
     */
    private static final String ENABLE_KEY = "isEnable" + TOOL_NAME;
    private static final String ASK_AGAIN_KEY = "DO_NOT_ASK_ME_AGAIN" + TOOL_NAME;

    /** Requests the library could not take are kept here and sent again by sendBackupRequest. */
    static final String BACKUP_FILE = "Analytics/backup.txt";
    /** Requests the command-line tool left to be sent. */
    static final String CLI_FILE = "Analytics/cli.txt";
    /** Requests the updater left to be sent. */
    static final String UPDATER_FILE = "analytics.txt";
    /**
     * Relative to the programmer path; passed to AnalyticsAPI.init as the library's record file.
     */
    static final String RECORD_FILE = "Analytics/records.txt";

    private static String toolVersion() {
        // Keeps the text before the first dash: a version "a-b" gives "a", and a version without a
        // dash is kept whole.
        return Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0];
    }

    public static String propertyListFile() {
        return SystemUtils.USER_HOME + "/Library/Preferences/com.st.library.plist";
    }

    private static String getKey(String sKey) {
        if (SystemUtils.IS_OS_MAC) {
            return parsePropertyListFile(sKey);
        }
        return parsePreferenceFile(sKey);
    }

    private static void setKey(String sKey, String sValue) {
        if (SystemUtils.IS_OS_MAC) {
            updatePropertyListFile(sKey, sValue);
        } else {
            updatePreferenceFile(sKey, sValue);
        }
    }

    public static boolean isAnalyticsEnabledKeyExists() {
        // Both readers return "" for a missing key and after a read error, so an empty value is
        // taken to mean consent was never recorded.
        return !getKey(ENABLE_KEY + toolVersion()).isEmpty();
    }

    public static boolean isAnalyticsEnabled() {
        // Only "ENABLED" in any letter case counts; an empty, missing or unknown value means
        // disabled.
        return getKey(ENABLE_KEY + toolVersion()).equalsIgnoreCase("ENABLED");
    }

    public static String askAgainStatus() {
        return getKey(ASK_AGAIN_KEY + toolVersion());
    }

    public static void setAnalyticsStatus(String sStatus) {
        // The choice is stored before the library is switched, so the stored value holds even if
        // the library call fails.
        setKey(ENABLE_KEY + toolVersion(), sStatus);
        if (sStatus.equalsIgnoreCase("ENABLED")) {
            AnalyticsAPI.enable();
        } else {
            AnalyticsAPI.disable();
        }
    }

    public static void setAskAgainStatus(String sStatus) {
        setKey(ASK_AGAIN_KEY + toolVersion(), sStatus);
    }

    public static void initAnalytics() {
        // After init, the library is switched to match the stored consent, so a user who never
        // answered starts disabled.
        AnalyticsAPI.init(TOOL_NAME, toolVersion(), new File(Utility.getProgrammerPath(), RECORD_FILE));
        if (isAnalyticsEnabled()) {
            AnalyticsAPI.enable();
        } else {
            AnalyticsAPI.disable();
        }
    }

    /* Windows and Linux: the library's node in the Java preferences (on Linux, the user preference file). */
    public static String parsePreferenceFile(String sKey) {
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
        try {
            // sync pulls in what other processes wrote to the backing store; on failure the trace
            // is printed and the cached value is still returned.
            prefs.sync();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        // Returns "" when the key is absent.
        return prefs.get(sKey, "");
    }

    public static void updatePreferenceFile(String sKey, String sValue) {
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
        prefs.put(sKey, sValue);
        try {
            // flush writes the change through at once instead of waiting for the preferences
            // system to do it later.
            prefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /* Mac: a property list holding one dict of key/string pairs. */
    public static void createPropertylistFile() throws IOException {
        File file = new File(propertyListFile());
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Writes a plist with one empty dict, replacing any file already at that path; the only
        // caller calls it when the file is missing.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plist version=\"1.0\">\n<dict>\n</dict>\n</plist>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Document readPropertyList() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Keeps the parser from loading the external DTD that a plist DOCTYPE names, so parsing
        // needs no network access.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new File(propertyListFile()));
    }

    private static Element dictOf(Document doc) {
        // getElementsByTagName searches in document order, so the first dict found is used; if
        // there is none, a new one is appended to the root element.
        NodeList dicts = doc.getElementsByTagName("dict");
        if (dicts.getLength() > 0) {
            return (Element) dicts.item(0);
        }
        Element dict = doc.createElement("dict");
        doc.getDocumentElement().appendChild(dict);
        return dict;
    }

    private static Element nextElement(Node node) {
        Node next = node.getNextSibling();
        // Skips whitespace text and comments between a key and its value element; returns null
        // when the key is the last element.
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    public static String parsePropertyListFile(String sKey) {
        if (!new File(propertyListFile()).exists()) {
            return "";
        }
        try {
            // getElementsByTagName returns keys from nested dicts as well, and the first key whose
            // text matches wins.
            NodeList keys = dictOf(readPropertyList()).getElementsByTagName("key");
            for (int i = 0; i < keys.getLength(); i++) {
                if (keys.item(i).getTextContent().equals(sKey)) {
                    Element value = nextElement(keys.item(i));
                    // A key with no value element after it reads as "".
                    return value == null ? "" : value.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void updatePropertyListFile(String sKey, String sValue) {
        try {
            if (!new File(propertyListFile()).exists()) {
                createPropertylistFile();
            }
            Document doc = readPropertyList();
            Element dict = dictOf(doc);
            Element value = null;
            NodeList keys = dict.getElementsByTagName("key");
            // The loop stops at the first matching key that has a value element.
            for (int i = 0; i < keys.getLength() && value == null; i++) {
                if (keys.item(i).getTextContent().equals(sKey)) {
                    // If a matching key has no following element, value stays null and the search
                    // goes on; without any other match, a new key/string pair is appended.
                    value = nextElement(keys.item(i));
                }
            }
            if (value == null) {
                Element key = doc.createElement("key");
                key.setTextContent(sKey);
                // New values are always stored as string elements; an existing value element keeps
                // its tag and only has its text replaced.
                value = doc.createElement("string");
                dict.appendChild(key);
                dict.appendChild(value);
            }
            value.setTextContent(sValue);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The whole document is written back, indented, to the same path it was read from.
            transformer.transform(new DOMSource(doc), new StreamResult(new File(propertyListFile())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Sends one usage record of the GUI. bSynchronous: sent before returning, else on a
     * background thread. A record the library can't take is kept for sendBackupRequest.
     */
    public static void sendGuiRequest(String sKey, String sValue, boolean bSynchronous) {
        // Consent is checked on the caller's thread, so nothing is sent or backed up while
        // analytics is disabled.
        if (!isAnalyticsEnabled()) {
            return;
        }
        Runnable r = () -> {
            if (!AnalyticsAPI.send(sKey, sValue)) {
                // sendPendingFile splits each line at its first '=', so a key must not contain '='
                // and neither part may hold a line break, or the line is resent wrongly.
                appendLine(new File(Utility.getProgrammerPath(), BACKUP_FILE), sKey + "=" + sValue);
            }
        };
        if (bSynchronous) {
            r.run();
        } else {
            Thread t = new Thread(r);
            // A daemon thread does not keep the JVM alive, so a record still being sent when the
            // program exits is neither sent nor backed up.
            t.setDaemon(true);
            t.start();
        }
    }

    public static void sendBackupRequest() {
        sendPendingFile(new File(Utility.getProgrammerPath(), BACKUP_FILE));
    }

    public static void sendCliRequest() {
        sendPendingFile(new File(Utility.getProgrammerPath(), CLI_FILE));
    }

    public static void synchronizeAnalyticsWithUpdater() {
        sendPendingFile(new File(FileManager.UPDATER_PATH, UPDATER_FILE));
    }

    /* Sends the "key=value" lines of a file; those the library can't take stay in it. */
    static synchronized void sendPendingFile(File file) {
        // Both this method and appendLine are static synchronized, so they share the class lock:
        // no backup line can be appended while the file is being rewritten.
        if (!isAnalyticsEnabled() || !file.exists()) {
            return;
        }
        try {
            List<String> kept = new ArrayList<String>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int sep = line.indexOf('=');
                // Lines with no '=' or with '=' first are dropped, not kept. For example, "=x" is
                // lost, while "a=b=c" is sent with key "a" and value "b=c".
                if (sep <= 0) {
                    continue;
                }
                if (!AnalyticsAPI.send(line.substring(0, sep), line.substring(sep + 1))) {
                    kept.add(line);
                }
            }
            if (kept.isEmpty()) {
                // Deleting the file once every line has been sent makes the next call return early
                // at the exists check.
                Files.delete(file.toPath());
            } else {
                // Only the lines that failed are written back, in their original order.
                Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static synchronized void appendLine(File file, String line) {
        if (file.getParentFile() != null) {
            // Creates the Analytics folder when it does not exist yet, so the first backup line
            // can be written.
            file.getParentFile().mkdirs();
        }
        // The true argument opens the file in append mode, so earlier pending lines are kept.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
