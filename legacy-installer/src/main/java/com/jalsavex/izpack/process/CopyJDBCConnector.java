/*
 * Copies the user-chosen JDBC driver jars for the main and the reporting database, plus a license
 * file, into a library folder. In JOC mode it then keeps the bundled driver for each selected DBMS
 * and deletes every other bundled driver jar. The shared `drivers` set starts with all current
 * bundled jar names. copyJDBC and installInternalDriverForJOC remove each name they use, and every
 * name still left is deleted at the end of run, so both must run before that loop. Copy errors go
 * into the dbConnectionError variable.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CopyJDBCConnector extends ProcessHelper {

    /**
     * Maps a DBMS key to the bundled jar name. mssql and sybase share one jar, so the map has four
     * distinct values.
     */
    private final static Map<String, String> CURRENT_INTERNAL_DRIVERS = Collections.unmodifiableMap(new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;

        {
            put("mysql", "mariadb-java-client-2.2.6.jar");
            put("oracle", "ojdbc6-11.1.0.7.0-Production.jar");
            put("pgsql", "postgresql-42.4.3.jar");
            put("mssql", "jtds-1.3.1.jar");
            put("sybase", "jtds-1.3.1.jar");
        }

    });

    /**
     * Holds the jar names not yet claimed by a copy or by a selected internal driver; whatever
     * remains here is deleted in JOC mode.
     */
    private Set<String> drivers = CopyJDBCConnector.CURRENT_INTERNAL_DRIVERS.values().stream().collect(Collectors.toSet());
    /**
     * Earlier bundled jar names. They are added to `drivers` after all removals, so each one found
     * in the target folder is deleted.
     */
    private final static List<String> OLD_INTERNAL_DRIVERS = Arrays.asList("postgresql-9.4.1209.jar", "postgresql-42.2.25.jar", "postgresql-42.3.3.jar",
            "postgresql-42.4.1.jar");

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        String jdbcDriver = idata.getVariable("connector");
        String jdbcDriverLicense = idata.getVariable("connectorLicense");
        String jdbcReportingDriver = idata.getVariable("reporting.connector");

        // The default target is <install>/lib/user_lib; JOC mode replaces it with
        // <APPDATA_PATH>/lib/ext/joc.
        File target = new File(idata.getInstallPath(), "lib" + File.separator + "user_lib");
        if ("joc".equals(idata.getVariable("installMode"))) {
            target = new File(idata.getVariable("APPDATA_PATH"), "lib" + File.separator + "ext" + File.separator + "joc");
        }

        if (jdbcDriver != null && !jdbcDriver.isEmpty()) {
            // The license file is copied only when the driver copy returned true; an empty license
            // variable still returns true without copying.
            if (copyJDBC(jdbcDriver, target, "external JDBC driver", "JobScheduler")) {
                copyJDBC(jdbcDriverLicense, target, "JDBC license file", "JobScheduler");
            }
        }
        // When the reporting driver is the same path as the main driver, it is skipped so the same
        // file is not handled twice.
        if (jdbcReportingDriver != null && !jdbcReportingDriver.isEmpty() && !jdbcReportingDriver.equals(jdbcDriver)) {
            copyJDBC(jdbcReportingDriver, target, "external JDBC driver", "Reporting");
        }

        if ("joc".equals(idata.getVariable("installMode"))) {
            if ("yes".equals(idata.getVariable("reporting.internalConnector"))) {
                installInternalDriverForJOC(idata.getVariable("reporting.databaseDbms"), target, "Reporting");
            }
            if ("yes".equals(idata.getVariable("internalConnector"))) {
                installInternalDriverForJOC(idata.getVariable("databaseDbms"), target, "JobScheduler");
            }
            // delete all internal drivers that are not in use, including outdated ones
            drivers.addAll(OLD_INTERNAL_DRIVERS);
            // Example: with databaseDbms=pgsql and the internal connector on,
            // postgresql-42.4.3.jar was removed from the set, so the mariadb, ojdbc6 and jtds jars
            // and the four older postgresql jars are deleted if present.
            for (String driver : drivers) {
                File driverFile = new File(target, driver);
                if (driverFile.exists()) {
                    driverFile.delete();
                }
            }
        }

        return ok;
    }

    /**
     * Does not copy anything: a bundled jar counts as in use only if it already sits in the target
     * folder. An unknown DBMS key is ignored. Because remove returns false the second time, a
     * shared jar such as jtds is logged once.
     */
    private void installInternalDriverForJOC(String dbms, File target, String context) {
        if (CURRENT_INTERNAL_DRIVERS.containsKey(dbms)) {
            String driverName = CURRENT_INTERNAL_DRIVERS.get(dbms);
            File driverFile = new File(target, driverName);
            if (driverFile.exists()) {
                if (drivers.remove(driverName)) {
                    log("");
                    log(60, "+" + repeat('-', 120));
                    log("|   Copy internal JDBC driver %1$s for %2$s", driverFile.getName(), context);
                    log(60, "+" + repeat('-', 120));
                    log("-> %1$s", driverFile.getAbsolutePath());
                }
            }

        }
    }

    /**
     * msg[0] names the kind of file and msg[1] the context, so at least two messages are required.
     * Returns true when the path is null or empty, when the copy succeeds, or when the target
     * already exists. Returns false after any exception, which leaves `ok` unchanged.
     */
    private boolean copyJDBC(String driver, File target, String... msg) {
        try {
            if (driver != null && !driver.isEmpty()) {
                File driverFile = new File(driver);
                File targetFile = new File(target, driverFile.getName());
                log("");
                log(60, "+" + repeat('-', 120));
                log("|   Copy %1$s %2$s for %3$s", msg[0], driverFile.getAbsolutePath().replace('\\', '/'), msg[1]);
                log(60, "+" + repeat('-', 120));
                log("-> %1$s", targetFile.getAbsolutePath());
                // An existing target file is never overwritten and the source is not checked in
                // that case.
                if (!targetFile.exists()) {
                    if (!target.exists()) {
                        // The folder is created before the writability check so that a missing
                        // folder does not fail that check.
                        target.mkdirs();
                    }
                    if (!driverFile.exists()) {
                        throw new Exception(String.format("%1$s doesn't exist", driverFile.getAbsolutePath()));
                    } else if (driverFile.isDirectory()) {
                        throw new Exception(String.format("%1$s is not a file", driverFile.getAbsolutePath()));
                    } else if (!target.canWrite()) {
                        throw new Exception(String.format("%1$s isn't writable", target.getAbsolutePath()));
                    }
                    SOSFile.copyFile(driverFile, targetFile);
                    log("...done");
                } else {
                    log("... %1$s already exists.", targetFile.getAbsolutePath());
                }
                // Removing the name keeps a copied jar from being deleted later when it has the
                // same name as a bundled driver.
                drivers.remove(driverFile.getName());
            }
            return true;
        } catch (Exception e) {
            idata.setVariable("dbConnectionError", e.getClass().getSimpleName() + ": " + e.getMessage());
            log("... error occurred:");
            log(e);
            return false;
        }
    }
}
