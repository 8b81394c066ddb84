/*
 * Tests the installer's data validators and panel actions through the shared AutomatedInstallData
 * singleton, which idata clears and database fills with connection settings. Each validator is
 * called through validateData and answers with a Status. On ERROR or WARNING the test reads
 * getErrorMessageId or a variable the validator wrote, such as dbConnectionError. Connection tests
 * are skipped when nothing listens on the database port, and the port test binds real sockets on
 * fixed ports 18444 to 18447.
 */
package com.jalsavex.izpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.izforge.izpack.Info;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator.Status;
import com.izforge.izpack.rules.RulesEngine;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ValidatorsTest {

    static AutomatedInstallData idata() {
        AutomatedInstallData idata = AutomatedInstallData.getInstance();
        if (idata == null) {
            idata = new AutomatedInstallData();
        }
        idata.getVariables().clear();
        return idata;
    }

    /**
     * Sets an internal-connector install with loopback host, schema "scheduler", user "installer"
     * and the given DBMS, port and password.
     */
    static AutomatedInstallData database(String dbms, String port, String password) {
        AutomatedInstallData idata = idata();
        idata.setVariable("installMode", "install");
        idata.setVariable("databaseDbms", dbms);
        idata.setVariable("internalConnector", "yes");
        idata.setVariable("databaseHost", "127.0.0.1");
        idata.setVariable("databasePort", port);
        idata.setVariable("databaseSchema", "scheduler");
        idata.setVariable("databaseUser", "installer");
        idata.setVariable("databasePassword", password);
        return idata;
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = { "mysql|3306|jdbc:mysql://127.0.0.1:3306/scheduler|org.mariadb.jdbc.Driver",
            "pgsql|5432|jdbc:postgresql://127.0.0.1:5432/scheduler|org.postgresql.Driver",
            "oracle|1521|jdbc:oracle:thin:@//127.0.0.1:1521/scheduler|oracle.jdbc.OracleDriver",
            "mssql|1433|jdbc:jtds:sqlserver://127.0.0.1:1433;sendStringParametersAsUnicode=false;selectMethod=cursor;databaseName=scheduler|net.sourceforge.jtds.jdbc.Driver" })
    void jdbcUrlAndDriverPerDbms(String dbms, String port, String url, String driver) {
        AutomatedInstallData idata = database(dbms, port, "x");
        idata.setVariable("databaseCreate", "off");
        assertEquals(Status.OK, new InternalJDBCConnectionValidator().validateData(idata));
        assertEquals(url, idata.getVariable("jdbcConnectionUrl"));
        assertEquals(driver, idata.getVariable("jdbcConnectionDriver"));
    }

    @ParameterizedTest
    @CsvSource({ "pgsql, 5432", "mysql, 3306" })
    void databaseConnectionWarnsOnAWrongPassword(String dbms, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
        } catch (Exception e) {
            assumeTrue(false, "no database server on port " + port + " (legacy-installer/services.sh starts one)");
        }
        AutomatedInstallData idata = database(dbms, String.valueOf(port), "wrong");
        idata.setVariable("databaseCreate", "on");
        // A rejected login gives WARNING, not ERROR, and dbConnectionError holds a message that
        // names the user.
        assertEquals(Status.WARNING, new InternalJDBCConnectionValidator().validateData(idata));
        assertTrue(idata.getVariable("dbConnectionError").contains("installer"));

        idata.setVariable("databasePassword", "installer");
        assertEquals(Status.OK, new InternalJDBCConnectionValidator().validateData(idata));
        // After a successful connection dbConnectionError is set to the empty string, not removed.
        assertEquals("", idata.getVariable("dbConnectionError"));
    }

    @Test
    void databaseConnectionNamesAMissingConnectorFile() {
        AutomatedInstallData idata = database("mysql", "3306", "x");
        // With internalConnector "no" and no connector file named, the validator fails with the
        // file-not-found message id.
        idata.setVariable("internalConnector", "no");
        InternalJDBCConnectionValidator validator = new InternalJDBCConnectionValidator();
        assertEquals(Status.ERROR, validator.validateData(idata));
        assertEquals("UserInputPanel.file.notfile.message", validator.getErrorMessageId());
    }

    @Test
    void hibernateFileGivesTheDbmsAndConnection(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("hibernate.cfg.xml"), "<hibernate-configuration><session-factory>"
                + "<property name=\"hibernate.connection.driver_class\">org.postgresql.Driver</property>"
                + "<property name=\"hibernate.connection.url\">jdbc:postgresql://127.0.0.1:5432/scheduler</property>"
                + "<property name=\"hibernate.connection.username\">installer</property>"
                + "<property name=\"hibernate.dialect\">org.hibernate.dialect.PostgreSQL94Dialect</property></session-factory></hibernate-configuration>");
        AutomatedInstallData idata = idata();
        idata.setVariable("installMode", "install");
        idata.setVariable("databaseConfigurationMethod", "withHibernateFile");
        idata.setVariable("hibernateConfFile", file.toString());
        // The DBMS comes from the file (the PostgreSQL94Dialect file gives pgsql), and
        // jdbcFactoryUrl joins driver, URL and user; -password= stays empty because the file has
        // no password property.
        assertEquals(Status.OK, new DbNotEmptyValidator().validateData(idata));
        assertEquals("pgsql", idata.getVariable("databaseDbms"));
        assertEquals("jdbc -class=org.postgresql.Driver jdbc:postgresql://127.0.0.1:5432/scheduler -user=installer -password=",
                idata.getVariable("jdbcFactoryUrl"));

        // A path that does not exist fails with the same message id used for a missing connector
        // file.
        idata.setVariable("hibernateConfFile", dir.resolve("missing.xml").toString());
        DbNotEmptyValidator validator = new DbNotEmptyValidator();
        assertEquals(Status.ERROR, validator.validateData(idata));
        assertEquals("UserInputPanel.file.notfile.message", validator.getErrorMessageId());
    }

    @Test
    void hostPortRefusesABusyPortAndTellsTheRunningScheduler() throws Exception {
        AutomatedInstallData idata = idata();
        idata.setVariable("schedulerId", "scheduler_4444");
        idata.setVariable("schedulerHTTPPort", "127.0.0.1:18444");
        idata.setVariable("schedulerPort", "18445");
        HostPortValidator validator = new HostPortValidator();
        // Both ports are free at first; then a ServerSocket holds 18444, the HTTP port, and the
        // same validator reports httpport.validation.error.
        assertEquals(Status.OK, validator.validateData(idata));

        try (ServerSocket busy = new ServerSocket(18444, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertEquals(Status.ERROR, validator.validateData(idata));
            assertEquals("httpport.validation.error", validator.getErrorMessageId());
        }

        // Runs a scheduler main method in-process on a daemon thread with id scheduler_4444 and
        // ports 18446 and 18447; the half-second sleep gives it time to start listening.
        Thread scheduler = new Thread(() -> {
            try {
                sos.scheduler.SchedulerStandIn.main(new String[] { "scheduler_4444", "18446", "18447" });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        scheduler.setDaemon(true);
        scheduler.start();
        Thread.sleep(500);
        idata.setVariable("schedulerHTTPPort", "127.0.0.1:18447");
        // With the HTTP port pointed at that process's 18447, the status is still ERROR but the
        // message id becomes httpport.validation.warning2.
        assertEquals(Status.ERROR, validator.validateData(idata));
        assertEquals("httpport.validation.warning2", validator.getErrorMessageId());
    }

    @Test
    void javaOptionsMustBeSystemPropertiesOrVmOptions() {
        AutomatedInstallData idata = idata();
        idata.info = new Info();
        idata.info.setJavaVersion("1.8");
        idata.setVariable("installMode", "install");
        // -X and -D options pass, including a quoted value that contains a space.
        idata.setVariable("jsJavaOptions", "-Xmx1g -Dpath=\"a b\"");
        idata.setVariable("javaHome", System.getProperty("java.home"));
        assertEquals(Status.OK, new JavaValidator().validateData(idata));

        idata.setVariable("jsJavaOptions", "-Xmx1g server");
        JavaValidator validator = new JavaValidator();
        assertEquals(Status.ERROR, validator.validateData(idata));
        assertEquals("java.options.validation.error", validator.getErrorMessageId());
        // A bare word fails, and that word is stored in javaOptionsValidationError.
        assertEquals("server", idata.getVariable("javaOptionsValidationError"));
    }

    @Test
    void jettySettingsAreNormalised(@TempDir Path dir) {
        AutomatedInstallData idata = idata();
        idata.setInstallPath(dir.toString());
        idata.setVariable("withJettyInstall", "yes");
        idata.setVariable("jettyBaseDir", dir.resolve("jetty_base").toString());
        idata.setVariable("jettyOptions", "-Xmx1g -Djetty.home=/x -Dcustom=1");
        idata.setVariable("jettyOptionXms", "128m");
        idata.setVariable("jettyOptionXmx", "512 MB");
        idata.setVariable("jettyOptionXss", "4m");
        // -Xmx and -Djetty.home are taken out of jettyOptions, leaving -Dcustom=1, and "512 MB"
        // becomes "512" in jettyOptXmx.
        assertEquals(Status.OK, new JettyInstallValidator().validateData(idata));
        assertEquals("-Dcustom=1", idata.getVariable("jettyOptions").trim());
        assertEquals("512", idata.getVariable("jettyOptXmx"));

        idata.setVariable("jettyBaseDir", dir.resolve("jetty").toString());
        // A base folder named jetty under the install path is refused, where jetty_base was
        // accepted.
        assertEquals(Status.ERROR, new JettyInstallValidator().validateData(idata));
    }

    @Test
    void panelActionsSetThePathsAndTheFoundInstallations(@TempDir Path dir) {
        AutomatedInstallData idata = idata();
        idata.setInstallPath(dir.resolve("opt").toString());
        idata.setVariable("installMode", "install");
        idata.setVariable("schedulerId", "Main");
        idata.setVariable("UserPathPanelVariable", dir.resolve("data").toString());
        idata.setVariable("logPath", dir.resolve("logs").toString());
        idata.setVariable("schedulerPort", "4444");
        // The install path gains the lower-cased schedulerId ("Main" gives opt/main). APPDATA_PATH
        // is the user path plus the same folder, and schedulerPortAttribute wraps the port as
        // port="4444".
        new SetInstallPath().executeAction(idata, null);
        assertEquals(dir.resolve("opt/main").toString(), idata.getInstallPath());
        assertEquals(dir.resolve("data/main").toString(), idata.getVariable("APPDATA_PATH"));
        assertEquals("port=\"4444\"", idata.getVariable("schedulerPortAttribute"));

        idata.setVariable("withJettyInstall", "yes");
        idata.setVariable("jettyBaseDir", "");
        idata.setVariable("jettyBaseDirDefault", "$INSTALL_PATH/jetty_base");
        idata.setVariable("INSTALL_PATH", "/opt/joc");
        // With jettyBaseDir empty, $INSTALL_PATH in the default is replaced by the INSTALL_PATH
        // variable, and the result goes into UserPathPanelVariable.
        new SetJettyBaseDirectory().executeAction(idata, null);
        assertEquals("/opt/joc/jetty_base", idata.getVariable("UserPathPanelVariable"));

        idata.setRules(new RulesEngine(new HashMap<>(), idata));
        idata.setAttribute("foundInstallations", List.of(new File("/opt/sos/scheduler.1"), new File("/opt/sos/scheduler.2")));
        // subDir.1 gets the second file's name, so entries are numbered from 0, and a condition
        // izpack.input.subDir.1 is registered that evaluates true.
        new ListFoundInstallations().executeAction(idata, null);
        assertEquals("scheduler.2", idata.getVariable("subDir.1"));
        assertTrue(RulesEngine.getCondition("izpack.input.subDir.1").isTrue());
    }
}
