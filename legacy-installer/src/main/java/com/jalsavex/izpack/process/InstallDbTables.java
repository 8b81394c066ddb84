/*
 * Creates or updates database objects during an IzPack installation. It reads the DBMS name from
 * the connection settings file, then starts one child Java process per SQL script found in a
 * per-DBMS directory, in a fixed order by file-name suffix. run chooses the mode and skips all
 * work when an earlier connection error is recorded. execSqls fills two shared argument arrays
 * that every execSql call reuses, changing only the script-name slot per script. A reporting pass
 * follows, and then a calendar update process; any failure is stored in the dbConnectionError
 * variable.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.util.XmlInfo;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.ini4j.InvalidFileFormatException;

public class InstallDbTables extends ProcessHelper {

    /**
     * Argument vector for the script-runner process: slot 5 is the settings file, slot 6 the
     * script directory, slot 7 the script name. execSqls must fill it before any execSql call
     * reaches the single-script branch.
     */
    private final String              sqlCommand[];
    /**
     * Argument vector for the calendar update process; it shares the java binary, log4j option,
     * classpath and settings file with sqlCommand.
     */
    private final String              calendarCommand[];
    /**
     * Lower-cased DBMS name, used as the subdirectory under db and in the pgsql check. The
     * reporting pass may overwrite it with the reporting DBMS.
     */
    private String                    dbms        = null;
    /**
     * Environment handed to every child process; execSqls puts APPDATA_PATH into it.
     */
    private final Map<String, String> environment = new HashMap<>();

    public InstallDbTables() {
        sqlCommand = new String[10];
        calendarCommand = new String[7];
    }

    /**
     * The mode comes from installMode being set ("install"), but args[0] overrides it. For
     * example, installMode null with args {"update"} logs "Update database objects" and calls
     * execSqls("update"). With neither set, nothing is done.
     */
    @Override
    public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {

        idata = AutomatedInstallData.getInstance();
        this.handler = handler;

        ok = true;
        String param = null;
        String installMode = idata.getVariable("installMode");
        String dbError = idata.getVariable("dbConnectionError");

        if (installMode != null) {
            param = "install";
        }

        if (args.length > 0) {
            param = args[0];
        }

        if (param != null) {
            log("");
            log(60, "+" + repeat('-', 120), new Object[0]);
            if (param.equals("install")) {
                log("|   Create/Update database objects");
            } else {
                log("|   Update database objects");
            }
            log(60, "+" + repeat('-', 120), new Object[0]);

            // A connection error recorded by an earlier step blocks every SQL run. The user is
            // pointed to a script under the install path, and the message is copied to
            // installError.
            if (dbError != null && dbError.length() > 0) {

                String installDbScript = OsVersion.IS_WINDOWS ? "\\install\\scheduler_install_tables.cmd" : "/install/scheduler_install_tables.sh";

                log("... no database transaction proceeds because of the previous database connection error:");
                log(dbError);
                log("... you can call the script %1$s for later database processing.", new Object[] { idata.getInstallPath() + installDbScript });

                idata.setVariable("installError", dbError);
                updateInstallResult();
            } else {
                execSqls(param);
            }
        }

        return ok;
    }

    /**
     * Any parse exception is turned into a null dbms, so the caller always gets the same "couldn't
     * be found" IOException. The name is logged before lower-casing; the lower-cased form is what
     * picks the directory.
     */
    private void readDbmsSettings(final File settingsFile, final String context) throws InvalidFileFormatException, IOException {

        try {
            XmlInfo hibernateDom = new XmlInfo(settingsFile);
            dbms = hibernateDom.getDbmsFromDBDialect();
        } catch (Exception e) {
            dbms = null;
        }

        if (dbms == null) {
            throw new IOException("... the " + context + " database management system couldn't be found");
        }

        if (dbms.equalsIgnoreCase("fbsql")) {
            throw new IOException("... firebird is not longer supported by the JobScheduler installer");
        }

        log("... the " + context + " database management system is %1$s", new Object[] { dbms });
        dbms = dbms.toLowerCase();
    }

    /**
     * Runs the main pass and then the reporting pass. It returns true on success. On any exception
     * it stores the message in dbConnectionError, logs it and returns false, which is what makes
     * later steps see the prior error.
     */
    private boolean execSqls(final String param) {
        environment.put("APPDATA_PATH", idata.getVariable("APPDATA_PATH"));
        File configDir = new File(idata.getVariable("APPDATA_PATH"), "config");
        File settingsFile = new File(configDir, "hibernate.cfg.xml");
        File reportingSettingsFile = new File(configDir, "reporting.hibernate.cfg.xml");
        File dbDir = new File(idata.getInstallPath() + File.separator + "db");

        try {

            if (!settingsFile.canRead()) {
                throw new IOException(String.format("... the database connection settings file '%1$s' doesn't exist", settingsFile.getAbsolutePath()));
            }

            readDbmsSettings(settingsFile, "JobScheduler");

            // Scripts are looked up in db/<dbms>, so the DBMS name read from the settings must
            // match a directory name.
            File dbSubDir = new File(dbDir, dbms);
            if (!dbSubDir.canRead()) {
                throw new IOException(String.format("... the directory %1$s doesn't exist", dbSubDir.getAbsolutePath()));
            }

            String cp = buildClassPath();
            if (cp.isEmpty()) {
                throw new IOException("... the java classpath is incomplete.");
            }

            String javaBin = idata.getVariable("JAVA_HOME") + File.separator + "bin" + File.separator + "java";
            
            if (OsVersion.IS_WINDOWS) {
                javaBin += ".exe";
            }

            sqlCommand[0] = javaBin;
            // The log4j configuration is passed as a file URL, so backslashes in the install path
            // are turned into forward slashes.
            sqlCommand[1] = "-Dlog4j.configurationFile=file:///" + idata.getInstallPath().replace('\\', '/') + "/lib/cleanup-log4j2.xml";
            sqlCommand[2] = "-classpath";
            sqlCommand[3] = cp;
            sqlCommand[4] = "sos.connection.SOSConnectionFileProcessor";
            sqlCommand[5] = settingsFile.getAbsolutePath();
            sqlCommand[6] = dbSubDir.getAbsolutePath();
            // Left empty here; the single-script branch of execSql writes the script name into
            // this slot before each run.
            sqlCommand[7] = "";
            sqlCommand[8] = "0";
            sqlCommand[9] = "-execute-from-setup";

            // The calendar command copies slots 0–3 and 5, and ends with the same setup flag as
            // the script runner.
            calendarCommand[0] = sqlCommand[0];
            calendarCommand[1] = sqlCommand[1];
            calendarCommand[2] = sqlCommand[2];
            calendarCommand[3] = sqlCommand[3];
            calendarCommand[4] = "com.jalsavex.jitl.inventory.db.InventoryCalendarUpdate";
            calendarCommand[5] = sqlCommand[5];
            calendarCommand[6] = sqlCommand[9];

            // Main pass, with the scripts taken from db/<dbms>.
            execSql(param, dbSubDir);

            //JobScheduler settings used, if reporting settings file doesn't exist 
            if (!reportingSettingsFile.canRead()) {
                log("... the JobScheduler database connection settings are used for the Reporting tables");
                // In this case sqlCommand[5] still points at the main settings file, so the
                // reporting scripts run against the main database.
                dbSubDir = new File(dbDir, dbms + File.separator + "reporting");
                sqlCommand[6] = dbSubDir.getAbsolutePath();
                execSql("reporting", dbSubDir);
            } else {
                // Re-reading overwrites dbms, so the reporting directory and the pgsql check
                // follow the reporting DBMS. Slot 5 of both commands is switched to the reporting
                // settings.
                readDbmsSettings(reportingSettingsFile, "Reporting");
                dbSubDir = new File(dbDir, dbms + File.separator + "reporting");

                if (!dbSubDir.canRead()) {
                    throw new IOException(String.format("... the directory %1$s doesn't exist", dbSubDir.getAbsolutePath()));
                }

                sqlCommand[5] = reportingSettingsFile.getAbsolutePath();
                sqlCommand[6] = dbSubDir.getAbsolutePath();
                calendarCommand[5] = sqlCommand[5];
                execSql("reporting", dbSubDir);
            }

            log("... done");
            return true;

        } catch (Exception e) {
            idata.setVariable("dbConnectionError", "SQLException: " + e.getMessage());
            log("... error occurred while executing %1$s:", new Object[] { param });
            log(e);
        }
        return false;
    }

    private String buildClassPath() throws Exception {
        String libDir = idata.getInstallPath().replace('\\', '/') + "/lib/";
        String cpSeparator = System.getProperty("path.separator");
        String cp = libDir + "user_lib/*" + cpSeparator;
        cp += libDir + "sos/*" + cpSeparator;
        cp += libDir + "3rd-party/*" + cpSeparator;
        cp += libDir + "jdbc/*" + cpSeparator;
        cp += libDir + "log/log4j/*" + cpSeparator;
        cp += libDir + "*";
        return cp;
    }

    /**
     * Uses the inherited default timeout and does not suppress errors.
     */
    private void execSql(final String param, final File dbDir) throws Exception {
        execSql(param, dbDir, false, timeout);
    }

    private void execSql(final String param, final File dbDir, final boolean suppressError) throws Exception {
        execSql(param, dbDir, suppressError, timeout);
    }

    /**
     * Dispatches on param: "install", "update" or "" run the main phases, "reporting" runs the
     * reporting phases, and a name ending in .sql runs one script. Each phase lists matching files
     * in dbDir and passes each file name back in as param, so it lands in the .sql branch. That
     * branch runs against sqlCommand[6], not dbDir, so the two must name the same directory.
     */
    private void execSql(String param, final File dbDir, final boolean suppressError, final long timeout) throws Exception {
        Vector<File> sqls = null;
        String dbDirName = dbDir.getAbsolutePath();

        if (param == null) {
            param = "";
        }

        if (param.equals("install") || param.equals("") || param.equals("update")) {
            if (param.equals("update")) {
                log("... update JobScheduler database tables");
            } else {
                log("... create JobScheduler database tables");
            }
            // Table scripts come first. The lookbehind excludes names whose text before ".sql"
            // ends in one of the listed suffixes, or has "update" within 50 characters of it. For
            // example, "tables.sql" is taken, while "x_insert.sql" and "update_jobs.sql" are not.
            sqls = SOSFile.getFilelist(dbDirName, "(?<!_insert|_rename|_alter|update.{0,50}|_procedure|_sequence|_trigger|\\.trigger|_manually)\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }

            // Sequence scripts run with errors suppressed, so a failing one does not stop the
            // installation.
            sqls = SOSFile.getFilelist(dbDirName, "_sequence\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir, true);
            }

            // Alter scripts get longer timeouts: 180 for the two named scripts and 120 for the
            // rest. In this pass their errors are not suppressed.
            sqls = SOSFile.getFilelist(dbDirName, "_alter\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                if (sql.getName().equals("reporting_trigger_history_id_alter.sql")) {
                    log("... reporting_trigger_history_id_alter.sql started: wait a few more seconds");
                    execSql(sql.getName(), dbDir, false, 180L);
                } else if (sql.getName().equals("reporting_alter.sql")) {
                    log("... reporting_alter.sql started: wait a few more seconds");
                    execSql(sql.getName(), dbDir, false, 180L);
                } else {
                    execSql(sql.getName(), dbDir, false, 120L);
                }
            }

            sqls = SOSFile.getFilelist(dbDirName, "_procedure\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }

            // The message is skipped for update, but the insert scripts below still run in that
            // mode.
            if (!param.equals("update")) {
                log("... insert initial rows into database tables");
            }

            // Inserts run in two rounds: the negative lookbehind holds back
            // "..settings_insert.sql" so that settings inserts run after all the others.
            sqls = SOSFile.getFilelist(dbDirName, "(?<!settings)_insert\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }

            sqls = SOSFile.getFilelist(dbDirName, "(settings)_insert\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }

            // Triggers run last and match both "_trigger.sql" and ".trigger.sql".
            sqls = SOSFile.getFilelist(dbDirName, "(_|\\.)trigger\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }
        } else if (param.equals("reporting")) {
            log("... create Reporting database tables");
            sqls = SOSFile.getFilelist(dbDirName, "(?<!_insert|_rename|_alter|update.{0,50}|_procedure|_sequence|_trigger|\\.trigger|_manually)\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }

            sqls = SOSFile.getFilelist(dbDirName, "_sequence\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir, true);
            }

            sqls = SOSFile.getFilelist(dbDirName, "_alter\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                if (sql.getName().equals("reporting_taskinsert_alter.sql")) {
                    log("... reporting_taskinsert_alter.sql started: wait a few more seconds");
                    execSql(sql.getName(), dbDir, true, 240L);
                } else if (sql.getName().equals("reporting_alter.sql")) {
                    log("... reporting_alter.sql started: wait a few more seconds");
                    execSql(sql.getName(), dbDir, true, 180L);
                } else if (sql.getName().equals("reporting_trigger_history_id_alter.sql")) {
                    log("... reporting_trigger_history_id_alter.sql started: wait a few more seconds");
                    execSql(sql.getName(), dbDir, true, 180L);
                } else {
                    execSql(sql.getName(), dbDir, true, 120L);
                }
            }

            sqls = SOSFile.getFilelist(dbDirName, "_procedure\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir, "pgsql".equals(dbms));
            }

            sqls = SOSFile.getFilelist(dbDirName, "_insert\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }

            execUpdateCalendar();
        } else if (param.toLowerCase().endsWith(".sql")) {
            sqlCommand[7] = param;
            ProcessResult pr = exec(timeout, environment, sqlCommand);
            if (pr.exitValue == 0) {
                log("... " + pr.stderr.trim());
            } else {
                if (!suppressError) {
                    throw new SQLException(pr.stderr);
                }
            }
        }
    }

    /**
     * Passes 0 as the timeout. Any non-zero exit throws; no suppress flag applies here.
     */
    private void execUpdateCalendar() throws Exception {
        ProcessResult pr = exec(0, environment, calendarCommand);
        if (pr.exitValue == 0) {
            log(pr.stderr.trim());
        } else {
            throw new SQLException(pr.stderr);
        }
    }

    /**
     * Sets the three variables that execSqls reads, then calls it directly, which skips the mode
     * choice and the prior-error check in run.
     */
    public static void main(final String[] args) throws Exception {
        AutomatedInstallData idata = new AutomatedInstallData();
        idata.setInstallPath("C:/Program Files/vendor.example/jobscheduler/scheduler.1.12.oh");
        idata.setVariable("APPDATA_PATH", "C:/ProgramData/vendor.example/jobscheduler/scheduler.1.12.oh");
        idata.setVariable("JAVA_HOME", "C:\\Program Files\\Java\\jre1.8.0_162");
        InstallDbTables installDBObj = new InstallDbTables();
        installDBObj.idata = idata;
        installDBObj.execSqls("install");
    }
}
