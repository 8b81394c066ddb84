/*
 * Stand-in for the usage-statistics library the programmer hands its analytics to.
 * The real library belongs to the device maker and can't be had here: this one sends
 * nothing anywhere, it records each request it is given, in memory and in a local file
 * (one "tool|version|key=value" line each), while enabled.
 */
package com.st.library.analyticscore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnalyticsAPI {

    private static boolean enabled = false;
    private static String toolName = "";
    private static String toolVersion = "";
    private static File recordFile = null;
    private static final List<String> records = new ArrayList<String>();

    private AnalyticsAPI() {
    }

    /** Names the tool and gives the file requests are recorded in (null: memory only). */
    public static synchronized void init(String tool, String version, File file) {
        toolName = tool;
        toolVersion = version;
        recordFile = file;
    }

    public static synchronized void enable() {
        enabled = true;
    }

    public static synchronized void disable() {
        enabled = false;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /** Records one request; false when disabled or when the record file can't be written. */
    public static synchronized boolean send(String key, String value) {
        if (!enabled) {
            return false;
        }
        String line = toolName + "|" + toolVersion + "|" + key + "=" + value;
        if (recordFile != null) {
            File dir = recordFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (FileWriter writer = new FileWriter(recordFile, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                return false;
            }
        }
        records.add(line);
        return true;
    }

    /** What was recorded in this run, oldest first. */
    public static synchronized List<String> getRecords() {
        return Collections.unmodifiableList(new ArrayList<String>(records));
    }
}
