package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Merges a file in ini format with the values held in ini, keeping the file's comments, order and,
 * when setupVars is given, the values of keys not listed there.
 */
public abstract class ProcessConfigIniFileHelper extends ProcessConfigFileHelper {
    /**
     * updateIni consumes this object: handled keys are removed from their section and handled
     * sections from ini, so whatever is left at the end counts as new and is appended.
     */
    protected Wini ini = new Wini();

    protected enum LineType {
        SECTION, ENTRY, COMMENT, BEGIN, EMPTY, UNKNOWN
    }

    @Override
    protected abstract String getConfigDir();

    @Override
    protected abstract String getConfigSubDir();

    @Override
    protected abstract void process(File configFile, File configTmpFile) throws Exception;

    /**
     * Updating the ini-file from the specified file.
     * 
     * The file is merged with the current ini keeping its comments and
     * parameters.
     * 
     * @param tmpIni File to update
     * @throws IOException
     */
    protected void updateIni(File tmpIni) throws IOException {
        // A null list means every key whose value differs takes the value from ini.
        updateIni(tmpIni, null);
    }

    /**
     * Updating the ini-file from the specified file.
     * 
     * The file is merged with the current ini keeping its comments and
     * parameters.
     * 
     * @param iniFile File to update
     * @param setupVars A list of parameters that should be used from the setup.
     * @throws IOException
     */
    protected void updateIni(File iniFile, List<String> setupVars) throws IOException {
        // Use an own Reader to read the inifile into a string
        BufferedReader in = new BufferedReader(new FileReader(iniFile));
        StringWriter writer = new StringWriter();

        String line = "";
        Profile.Section curSection = null;
        String curSectionName = null;
        LineType curLineType = LineType.UNKNOWN;
        LineType lastLineType = LineType.BEGIN;
        String emptyLines = "";

        try {
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Lines are trimmed, so indentation is not kept in the rewritten file.
            curLineType = getType(line);

            if (curLineType == LineType.UNKNOWN) {
                // Skip unknown lines
                continue;
            }

            // Blank lines are held back until the next comment, entry or section line. Before a
            // section header, the leftover entries of the previous section are written first, so
            // they follow its last entry instead of the gap. Blank lines at the end of the file
            // are dropped.
            if (curLineType == LineType.EMPTY) {
                // If empty lines are postponed, we do not know, if these lines
                // belong to a section or subsequent new sections.
                // Therefore they are written if solved if there are followd
                // by a property line or a subsequent section.
                //
                emptyLines += newline;
                continue;
            }

            if (curLineType == LineType.COMMENT) {
                // Comment write the white text passed
                writer.append(emptyLines);
                emptyLines = "";

                // Convert "# comment" to "; comment"
                line = line.replaceFirst("^#", ";");
            }

            if (curLineType == LineType.SECTION) {
                // If there has been a previous section that must be completed first
                if (lastLineType != LineType.BEGIN && curSection != null) {
                    // Keys of this section that the file lacks are appended at its end;
                    // appendIniSection also removes the section from ini so the final pass does
                    // not add it again.
                    writer.append(appendIniSection(curSection));
                }

                // Continue to work with a new section
                writer.append(emptyLines);
                emptyLines = "";
                // getType guarantees a leading '[' and a trailing ']', so stripping one character
                // on each side gives the name.
                curSectionName = line.substring(1, line.length() - 1);
                if (hasSection(curSectionName)) {
                    curSection = ini.get(curSectionName);
                } else {
                    curSection = null;
                }
            }

            if (curLineType == LineType.ENTRY) {
                // When an entry occurs, the white text can occur
                writer.append(emptyLines);
                emptyLines = "";

                // only interested, if the current ini has the section
                if (curSection != null) {
                    // Entries before the first section or in sections unknown to ini are copied
                    // unchanged.
                    line = updateIniEntry(line, curSection, setupVars);
                }
            }

            // Print out the line of inifile
            writer.append(line + newline);
            lastLineType = curLineType;
        }
        } finally {
            in.close();
        }

        if (lastLineType != LineType.BEGIN && curSection != null) {
            writer.append(appendIniSection(curSection));
        }

        writer.append(newline + newline + newline);

        // Appending new sections, that doesn't exist in the file
        for (String sectionName : ini.keySet()) {
            // Only sections never met in the file remain in ini. With adding=true ini is left
            // untouched, so the key set does not change during this loop.
            writer.append(addIniSection(ini.get(sectionName)));
        }

        BufferedWriter out = new BufferedWriter(new FileWriter(iniFile));
        out.write(writer.toString());
        out.close();
    }

    /**
     * Returnes true, if the section exists in the current ini
     * 
     * @param sectionName The name of the section to test
     * @return true, if the section exists
     */
    protected boolean hasSection(String sectionName) {
        if (sectionName == null)
            return false;
        return ini.keySet().contains(sectionName);
    }

    protected String updateIniEntry(String line, Profile.Section section, List<String> setupVars) {
        String dbms = idata.getVariable("databaseDbms");

        // Group 1 is the key without blanks or '=', group 2 the separator with its own spacing,
        // group 3 the value. A line like "a b=c" does not match and is returned as is.
        Matcher m = Pattern.compile("^([^=\\p{Blank}]+)([\\p{Blank}]*=[\\p{Blank}]*)(.*)")
                .matcher(line);
        if (m.find()) {
            String val = m.group(3);
            String newVal = section.get(m.group(1));

            if (section.getName().equals("java")
            // Special: class_path
                    && m.group(1).equals("class_path") && newVal != null
                    // If no setup vars are given or the parameter is one of them
                    && (setupVars == null || setupVars.contains(section.getName() + "." + m.group(1)))) {

                // path.separator is ':' or ';'. Both are literal in a regular expression, so it is
                // inserted unquoted into the patterns below.
                String cpSeparator = System.getProperty("path.separator");

                // Normalize the current classpath
                String normalizedVal = val.replace(idata.getInstallPath(), "${SCHEDULER_HOME}");
                normalizedVal = normalizedVal.replace(idata.getInstallPath().replace('\\', '/'), "${SCHEDULER_HOME}");
                normalizedVal = normalizedVal.replace("$SCHEDULER_HOME", "${SCHEDULER_HOME}");
                normalizedVal = normalizedVal.replace("%SCHEDULER_HOME%", "${SCHEDULER_HOME}");
                normalizedVal = normalizedVal.replace("%{hibernatePgsql}", "");
                normalizedVal = normalizedVal.replace('\\', '/');

                // Compare the values from the new and the old ini file
                // Both considering a leading and trailing cpSeparator
                String cpWrapped = cpSeparator + normalizedVal.toLowerCase() + cpSeparator;
                // Wrapping both sides in separators matches whole classpath elements only,
                // ignoring case: with ':' the new value b is found in a:b:c but not in a:bc.
                if (cpWrapped.indexOf(cpSeparator + newVal.replace('\\', '/').toLowerCase() + cpSeparator) > -1) {
                    // Keep the normalized current value
                    val = normalizedVal;

                    // Test, if the pgsql jar is included
                    if (dbms != null && dbms.equals("pgsql")
                            && !val.matches(".*/lib/pgsql/[^" + cpSeparator + "]+\\.jar" + cpSeparator + ".*")) {
                        // The pgsql folder is prepended only when the kept value holds no pgsql
                        // jar.
                        val = "${SCHEDULER_HOME}/lib/pgsql/*.jar" + cpSeparator + val;
                        log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), val, section.getName() });
                    } else {
                        logOnlyToLogFile("... %1$s=%2$s [section: %3$s] unchanged", m.group(1), val, section.getName());
                    }
                } else {
                    // Not available, so we append the new value after the current
                    // Removes the hibernatePgsql placeholder and the leading and trailing blanks and separator chars
                    val = normalizedVal.replaceAll("%\\{hibernatePgsql\\}", "").replaceFirst("^[\\p{Blank}]+", "").replaceFirst(
                            "[\\p{Blank}]+$",
                            "");
                    val = val.replaceFirst("^" + cpSeparator + "+", "").replaceFirst(cpSeparator + "+$", "");

                    if (val.length() == 0) {
                        // With an empty current classpath the new value is taken as is.
                        val = newVal;
                    } else {
                        // Remove the standard entries from the current classpath
                        String[] vals = val.split(cpSeparator);
                        List<String> cleanedValList = new ArrayList<String>();
                        boolean loggingAlreadyExists = false;
                        String loggingVal = "";
                        // The pgsql entry and placeholder are removed here; the pgsql jars are
                        // prepended again below when the database is pgsql.
                        String newValWithoutPgSQL = newVal.replaceFirst("\\$\\{SCHEDULER_HOME\\}/lib/pgsql/\\*\\.jar" + cpSeparator, "").replaceAll(
                                "%\\{hibernatePgsql\\}", "");
                        // The new logging entry is removed so that an existing one wins.
                        String newValWithoutLogging = newValWithoutPgSQL.replaceFirst(cpSeparator + "?\\$\\{SCHEDULER_HOME\\}/lib/log/[^/]+/\\*\\.jar", "");
                        // Standard entries are dropped because the new value brings them back.
                        // User entries keep their order, and of the entries under lib/log/ only
                        // the last is kept.
                        for (String v : vals) {
                            if (v.equals("${SCHEDULER_HOME}/lib/*.jar")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/hibernate/*.jar")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/jetty_ext/*.jar")) {
                                continue;
                            }
                            if (v.startsWith("${SCHEDULER_HOME}/lib/pgsql/")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/patches/*.jar")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/sos/*.jar")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/3rd-party/*.jar")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/jdbc/*.jar")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_DATA}/config")) {
                                continue;
                            }
                            if (v.equals("${SCHEDULER_HOME}/lib/user_lib/*.jar")) {
                                continue;
                            }
                            // Ok, so we have something left
                            if (v.startsWith("${SCHEDULER_HOME}/lib/log/")) {
                                loggingAlreadyExists = true;
                                loggingVal = v;
                            } else {
                                cleanedValList.add(v);
                            }
                        }

                        // Create the new lib list
                        String newClasspath = "";

                        // Values in the old lib list
                        for (String newV : cleanedValList) {
                            newClasspath = newClasspath + cpSeparator + newV;
                        }

                        // There is a log part in the old list
                        // Append the logging and rest value
                        if (loggingAlreadyExists) {
                            newClasspath = newClasspath + cpSeparator + newValWithoutLogging + cpSeparator + loggingVal;
                        } else {
                            // No log part in the old list, so append the whole new value without pgsql
                            newClasspath = newClasspath + cpSeparator + newValWithoutPgSQL;
                        }
                        // Remove the leading and trailing separator chars
                        newClasspath = newClasspath.replaceFirst("^" + cpSeparator + "+", "").replaceFirst(cpSeparator + "+$", "").replaceAll(
                                cpSeparator + "{1,}", cpSeparator);

                        // Write the value
                        val = newClasspath;
                    }

                    // Test, if the pgsql jar is included
                    if (dbms != null && dbms.equals("pgsql")
                            && !val.matches(".*/lib/pgsql/[^" + cpSeparator + "]+\\.jar" + cpSeparator + ".*")) {
                        val = "${SCHEDULER_HOME}/lib/pgsql/*.jar" + cpSeparator + val;
                    }

                    log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), val, section.getName() });
                }

                // Parameter handled: remove it
                section.remove("class_path");
            } else if (section.getName().equals("java")
                    // Special: options
                    && m.group(1).equals("options")
                    // If no setup vars are given or the parameter is one of them
                    && (setupVars == null || setupVars.contains(section.getName() + "." + m.group(1)))) {

                // Call special merge function for JobSchedulerJavaOptions.
                String newOptions = JobSchedulerJavaOptions.updateJavaOptionsString(val, idata.getVariable("jsJavaOptions"));
                // If the result differs, the new value is adopted
                if (!newOptions.equals(val)) {
                    // The merged options replace the value only if they differ, so an unchanged
                    // line is not logged.
                    val = newOptions;
                    log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), val, section.getName() });
                }

                // Parameter handled: remove it
                section.remove("options");

            } else if (section.containsKey(m.group(1))) {
                // If there is no new value, use an empty string
                if (newVal == null)
                    newVal = "";

                // The entry of the file differs from the current ini
                if (!newVal.equals(val)) {

                    // If the SetupVars exist but the current parameter is not one of them, the value of the file is assumed
                    if (setupVars != null && !setupVars.contains(section.getName() + "." + m.group(1))) {
                        // Parameter unknown: assume
                        newVal = maskPasswordForLog(m.group(1), val);
                        // With setupVars given, keys not listed keep the value from the file;
                        // newVal is reused here as the masked text for the log.
                        logOnlyToLogFile("... %1$s=%2$s [section: %3$s] assumed", m.group(1), newVal, section.getName());
                    } else {

                        // Update the Value
                        val = newVal;

                        // If the key contains a password, then the passwd will not be logged
                        newVal = maskPasswordForLog(m.group(1), newVal);
                        log("... %1$s=%2$s [section: %3$s] updated", new Object[] { m.group(1), newVal, section.getName() });

                    }
                } else {
                    // If the key contains a password, then the passwd will not be logged
                    newVal = maskPasswordForLog(m.group(1), newVal);
                    logOnlyToLogFile("... %1$s=%2$s [section: %3$s] unchanged", m.group(1), newVal, section.getName());
                }
                // Parameter handled: remove it
                section.remove(m.group(1));
            }
            // Key and separator are written as found; only the value may change.
            return m.group(1) + m.group(2) + val;
        }
        return line;
    }

    protected String addIniSection(Profile.Section section) {
        return appendIniSection(section, true);
    }

    protected String appendIniSection(Profile.Section section) {
        return appendIniSection(section, false);
    }

    /**
     * adding=false writes just the leftover entries of a section already in the file and removes
     * it from ini. adding=true also writes the header and three newlines after the entries, and
     * leaves ini unchanged.
     */
    protected String appendIniSection(Profile.Section section, boolean adding) {
        String text = "";
        String comment = null;
        String val = null;
        boolean firstLoop = true;

        if (adding) {
            text += "[" + section.getName() + "]" + newline;
            log("... new section [%1$s] added", new Object[] { section.getName() });
        }

        // Insert the entries
        for (String key : section.keySet()) {
            val = section.get(key);
            if (val == null) {
                val = "";
            }
            comment = section.getComment(key);
            if (comment != null) {
                // blank line before a comment, except before the first entry of a new section
                if (!adding || !firstLoop) {
                    text += newline;
                }
                // Multi-line comments get ';' on each line: "a\nb\n" becomes ";a\n;b".
                text += ";" + comment.replaceFirst("[\\r\\n]$", "").replaceAll("(\\r*\\n)", "$1;") + newline;
            }
            // Keys shorter than 24 characters are padded so that '=' lands in column 25.
            text += key + repeat(' ', 24 - key.length()) + "= " + val + newline;

            // If the key contains a password, then the passwd will not be logged
            val = maskPasswordForLog(key, val);
            log("... %1$s=%2$s [section: %3$s] added", new Object[] { key, val, section.getName() });

            firstLoop = false;
        }
        if (!adding) {
            ini.remove(section);
        } else {
            text += newline + newline + newline;
        }
        return text;
    }

    /**
     * Order matters: a commented-out entry such as ";a=b" counts as a comment, not an entry. Lines
     * that match nothing, such as "=x" or "[]", are UNKNOWN and updateIni drops them.
     */
    protected LineType getType(String line) {
        if (line.matches("^\\[[^\\]]+\\]$")) {
            return LineType.SECTION;
        }
        if (line.startsWith("#") || line.startsWith(";")) {
            return LineType.COMMENT;
        }
        if (line.matches("^[^=]+\\p{Blank}*=.*$")) {
            return LineType.ENTRY;
        }
        if (line.length() == 0) {
            return LineType.EMPTY;
        }
        return LineType.UNKNOWN;
    }

}
