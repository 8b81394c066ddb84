/*
 * Runs the installer's process jobs against files written under a JUnit temporary folder. The jobs
 * covered are option parsing, Java option merging, ini and PHP config merges, log handling, file
 * copies, symlinks and database table setup. The tests share the AutomatedInstallData singleton:
 * idata resets it before each test, and since jobs are started with run(null, new String[0]), they
 * read their paths from its variables and install path. The database test is skipped unless
 * something accepts connections on loopback port 5432.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessJobsTest {
    @TempDir
    Path dir;

    /**
     * Reuses the instance from getInstance when one exists, and clears what earlier tests left in
     * it, so each test starts with no variables, no selected packs and installSuccess true.
     */
    static AutomatedInstallData idata() {
        AutomatedInstallData idata = AutomatedInstallData.getInstance();
        if (idata == null) {
            idata = new AutomatedInstallData();
        }
        idata.getVariables().clear();
        idata.selectedPacks.clear();
        idata.installSuccess = true;
        return idata;
    }

    /**
     * Resolves path under the temporary folder, creates missing parent folders and writes each
     * line followed by the system line separator.
     */
    private Path write(String path, String... lines) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, Arrays.asList(lines));
    }

    /**
     * Decodes with the platform default charset.
     */
    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file));
    }

    @Test
    void optionParsingKeepsQuotedValuesAndNamesEachEnvVariable() throws Exception {
        // Keys are the text before the first '=', and values keep that '=' (-id gives "=sched").
        // Each -env key gets its variable name appended, so two -env options do not overwrite each
        // other. Quotes are removed and inner spaces kept, and -exe is stored without its '='.
        LinkedHashMap<String, String> options = new LastProcess().parseOptions("-id=sched -env=\"JAVA_HOME=/opt/my java\" -env=LANG=C -exe=\"bin/run me\"");
        assertEquals("=sched", options.get("-id"));
        assertEquals("=JAVA_HOME=/opt/my java", options.get("-envJAVA_HOME"));
        assertEquals("=LANG=C", options.get("-envLANG"));
        assertEquals("bin/run me", options.get("-exe"));
        options.remove("-exe");
        // writeOptions rebuilds the line in the map's insertion order, quotes values again where
        // they were quoted and ends each option with a space.
        assertEquals("-id=sched -env=\"JAVA_HOME=/opt/my java\" -env=LANG=C ", new LastProcess().writeOptions(options));
    }

    @Test
    void javaOptionsKeepTheManagedOnesAndTakeTheCustomOnes() {
        // The first string holds the managed options and the second the user's: the result keeps
        // the managed -Dfile.encoding but takes -Xmx and any other option from the second string.
        String merged = JobSchedulerJavaOptions.updateJavaOptionsString("-Dfile.encoding=UTF-8 -Xmx256m", "-Dfile.encoding=latin1 -Xmx1g -Duser.x=y");
        assertTrue(merged.contains("-Dfile.encoding=UTF-8"));
        assertTrue(merged.contains("-Xmx1g") && merged.contains("-Duser.x=y"));
        assertFalse(merged.contains("latin1") || merged.contains("-Xmx256m"));

        // With an empty second string, the managed encoding is still in the result.
        assertTrue(JobSchedulerJavaOptions.updateJavaOptionsString("-Dfile.encoding=ISO-8859-1", "").contains("-Dfile.encoding=ISO-8859-1"));

        JettyJavaOptions jetty = new JettyJavaOptions();
        // Sizes come back as strings: 2g gives 2048 and 512m gives 512 for the heap, while -Xss1m
        // gives 1024. -Djetty.home is dropped from the remaining options and -Dmy.option=1 is
        // kept.
        jetty.readJavaOptionsString("-Xmx2g -Xms512m -Xss1m -Djetty.home=/opt/jetty -Dmy.option=1");
        assertEquals("2048", jetty.getOptionXmx(""));
        assertEquals("512", jetty.getOptionXms(""));
        assertEquals("1024", jetty.getOptionXss(""));
        assertEquals("-Dmy.option=1", jetty.getOptionsString().trim());
    }

    @Test
    void iniMergeUpdatesListedKeysKeepsOthersAndAppendsNewOnes() throws Exception {
        idata();
        // The [spooler] section has a comment line, two keys and a blank line before [other], so a
        // merge has to keep the comment and put new keys inside their own section.
        Path ini = write("factory.ini", "[spooler]", "; the log folder", "log_dir = /old/logs", "mail_on_error = yes", "", "[other]", "x=1");
        // The overridden hooks return null or do nothing; only updateIni and the helper's ini and
        // idata are used here.
        ProcessConfigIniFileHelper helper = new ProcessConfigIniFileHelper() {
            protected String getConfigDir() { return null; }
            protected String getConfigSubDir() { return null; }
            protected String getConfigFilename() { return null; }
            protected void process(File configFile, File configTmpFile) { }
        };
        helper.idata = AutomatedInstallData.getInstance();
        helper.ini.put("spooler", "log_dir", "/new/logs");
        helper.ini.put("spooler", "mail_on_error", "no");
        helper.ini.put("spooler", "db", "jdbc");
        helper.ini.put("added", "key", "value");
        // Only spooler.log_dir is listed, so log_dir takes the new value while mail_on_error keeps
        // "yes". db, absent from the file, is appended inside [spooler] before [other] with its
        // name padded to a fixed width, and the [added] section is created.
        helper.updateIni(ini.toFile(), List.of("spooler.log_dir"));
        String merged = read(ini);
        assertTrue(merged.contains("; the log folder"));
        assertTrue(merged.contains("log_dir = /new/logs"));
        assertTrue(merged.contains("mail_on_error = yes"));
        assertTrue(merged.contains("db                      = jdbc"));
        assertTrue(merged.contains("[added]"));
        assertTrue(merged.indexOf("db ") < merged.indexOf("[other]"));
    }

    @Test
    void customIncPhpTakesTheSetupConstantsAndKeepsTheOldOthers() throws Exception {
        AutomatedInstallData idata = idata();
        idata.setInstallPath(dir.toString());
        // custom.inc.php holds the user's values; tmp_custom.inc.php holds the new ones from the
        // setup.
        write("web/custom/custom.inc.php", "<?php", "define('APP_SCHEDULER_HOST', 'oldhost'); // old", "define('APP_MAIL', 'me@example.com');");
        write("web/custom/tmp_custom.inc.php", "<?php", "define('APP_SCHEDULER_HOST', 'newhost');", "define('APP_MAIL', 'default');",
                "define('APP_NEW', 1);");
        // APP_SCHEDULER_HOST takes the new value, APP_MAIL keeps the user's value, APP_NEW is
        // added and the temporary file is deleted.
        new ConfigureCustomIncPhp().run(null, new String[0]);
        String php = read(dir.resolve("web/custom/custom.inc.php"));
        assertTrue(php.contains("define('APP_SCHEDULER_HOST', 'newhost');"));
        assertTrue(php.contains("define('APP_MAIL', 'me@example.com');"));
        assertTrue(php.contains("define('APP_NEW', 1);"));
        assertFalse(Files.exists(dir.resolve("web/custom/tmp_custom.inc.php")));
    }

    @Test
    void logInstallDataMovesTheSummaryIntoTheInstallLogAndLastProcessMarksAFailure() throws Exception {
        AutomatedInstallData idata = idata();
        idata.setVariable("LOGDIR_PATH", dir.toString());
        idata.setVariable("logPath", dir.toString());
        write("install.log", "databaseDbms=pgsql");
        // install.log is moved out of LOGDIR_PATH into ProcessHelper.processPanelLogFile, and
        // install_result.log in logPath gets return_code 0 while installSuccess is true.
        assertTrue(new LogInstallData().run(null, new String[0]));
        assertFalse(Files.exists(dir.resolve("install.log")));
        assertTrue(read(ProcessHelper.processPanelLogFile.toPath()).contains("databaseDbms=pgsql"));
        assertTrue(read(dir.resolve("install_result.log")).contains("return_code = 0"));

        // A non-empty installError makes LastProcess return false, rewrite install_result.log with
        // return_code 1 and clear installSuccess.
        idata.setVariable("installError", "SQLException: denied");
        assertFalse(new LastProcess().run(null, new String[0]));
        assertTrue(read(dir.resolve("install_result.log")).contains("return_code = 1"));
        assertFalse(idata.installSuccess);
    }

    @Test
    void appendFactoryIniAppendsTheMysqlFactorySettings() throws Exception {
        idata().setVariable("APPDATA_PATH", dir.toString());
        write("config/tmp_factory.ini", "[spooler]");
        write("config/factory_mysql.ini", "[spooler]", "db_class = SOSMySQLConnection");
        new AppendFactoryIni().run(null, new String[0]);
        // The factory_mysql.ini content is appended after the existing line; the expected text
        // assumes "\n" line endings.
        assertEquals("[spooler]\n[spooler]\ndb_class = SOSMySQLConnection\n", read(dir.resolve("config/tmp_factory.ini")));
    }

    @Test
    void reportingHibernateFileIsCopiedWithTheC3p0Pool() throws Exception {
        AutomatedInstallData idata = idata();
        idata.setVariable("APPDATA_PATH", dir.toString());
        idata.setVariable("reporting.databaseConfigurationMethod", "withHibernateFile");
        Path chosen = write("chosen.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<hibernate-configuration><session-factory>",
                "<property name=\"hibernate.dialect\">org.hibernate.dialect.PostgreSQLDialect</property>", "</session-factory></hibernate-configuration>");
        idata.setVariable("reporting.hibernateConfFile", chosen.toString());
        // The chosen file is copied to config/reporting.hibernate.cfg.xml under APPDATA_PATH with
        // a c3p0 maxPoolSize of 3 added, and its dialect property is kept.
        new CopyReportingHibernateConfFile().run(null, new String[0]);
        String xml = read(dir.resolve("config/reporting.hibernate.cfg.xml"));
        assertTrue(xml.contains("<property name=\"hibernate.c3p0.maxPoolSize\">3</property>"));
        assertTrue(xml.contains("PostgreSQLDialect"));
    }

    @Test
    void copyJdbcConnectorCopiesTheChosenDriver() throws Exception {
        AutomatedInstallData idata = idata();
        idata.setInstallPath(dir.resolve("home").toString());
        idata.setVariable("connector", write("drivers/my-driver.jar", "jar").toString());
        // The driver lands in lib/user_lib under the install path with its file name kept.
        new CopyJDBCConnector().run(null, new String[0]);
        assertTrue(Files.exists(dir.resolve("home/lib/user_lib/my-driver.jar")));
    }

    @Test
    void deactivateJettyModulesCommentsOutTheLoggingModule() throws Exception {
        idata().setVariable("APPDATA_PATH", dir.toString());
        write("start.ini", "--module=http", "--module=logging");
        // Only the logging module line is commented out with '#'; the http line stays as it was.
        new DeactivateJettyModules().run(null, new String[0]);
        assertEquals("--module=http\n#--module=logging\n", read(dir.resolve("start.ini")));
    }

    @Test
    void insertSosLiveMovesTheTemplatesIntoTheSosFolder() throws Exception {
        idata().setVariable("APPDATA_PATH", dir.toString());
        write("config/live/.sos-templates/notification/a.job.xml", "<job/>");
        // Templates move from config/live/.sos-templates to config/live/sos with the same relative
        // paths, and the template folder is removed.
        new InsertSOSLive().run(null, new String[0]);
        assertTrue(Files.exists(dir.resolve("config/live/sos/notification/a.job.xml")));
        assertFalse(Files.exists(dir.resolve("config/live/.sos-templates")));
    }

    @Test
    void createSymlinksLinksTheHomeAndDataFolders() throws Exception {
        AutomatedInstallData idata = idata();
        Path home = Files.createDirectories(dir.resolve("home"));
        Path data = Files.createDirectories(dir.resolve("data"));
        idata.setInstallPath(home.toString());
        idata.setVariable("APPDATA_PATH", data.toString());
        idata.setVariable("LOGDIR_PATH", data.resolve("logs").toString());
        // Two links are expected: scheduler_home in the data folder pointing at home, and
        // scheduler_data in home pointing at the data folder. toRealPath follows the links, so the
        // targets are what is compared.
        new CreateSymlinks().run(null, new String[0]);
        assertEquals(home.toRealPath(), data.resolve("scheduler_home").toRealPath());
        assertEquals(data.toRealPath(), home.resolve("scheduler_data").toRealPath());
    }

    @Test
    void createSymlinksLinksADataFolderNamedAfterTheHomeFolder() throws Exception {
        AutomatedInstallData idata = idata();
        // The data folder itself is named scheduler_data, the same name as the link placed in
        // home, and both links must still resolve as in the previous test.
        Path home = Files.createDirectories(dir.resolve("scheduler"));
        Path data = Files.createDirectories(dir.resolve("scheduler_data"));
        idata.setInstallPath(home.toString());
        idata.setVariable("APPDATA_PATH", data.toString());
        idata.setVariable("LOGDIR_PATH", data.resolve("logs").toString());
        new CreateSymlinks().run(null, new String[0]);
        assertEquals(home.toRealPath(), data.resolve("scheduler_home").toRealPath());
        assertEquals(data.toRealPath(), home.resolve("scheduler_data").toRealPath());
    }

    @Test
    void installDbTablesRunsTheSqlScriptsAgainstTheDatabase() throws Exception {
        // A connect probe with a one-second timeout; when it fails, assumeTrue(false) marks the
        // test as skipped instead of failed.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 5432), 1000);
        } catch (Exception e) {
            Assumptions.assumeTrue(false, "no PostgreSQL (legacy-installer/services.sh starts it)");
        }
        AutomatedInstallData idata = idata();
        idata.setInstallPath(dir.resolve("home").toString());
        idata.setVariable("APPDATA_PATH", dir.resolve("data").toString());
        idata.setVariable("JAVA_HOME", System.getProperty("java.home"));
        idata.setVariable("installMode", "install");
        write("data/config/hibernate.cfg.xml", "<hibernate-configuration><session-factory>",
                "<property name=\"hibernate.connection.driver_class\">org.postgresql.Driver</property>",
                "<property name=\"hibernate.connection.url\">jdbc:postgresql://127.0.0.1:5432/scheduler</property>",
                "<property name=\"hibernate.connection.username\">installer</property>",
                "<property name=\"hibernate.connection.password\">installer</property>",
                "<property name=\"hibernate.dialect\">org.hibernate.dialect.PostgreSQLDialect</property>", "</session-factory></hibernate-configuration>");
        write("home/db/pgsql/scheduler_tables.sql", "DROP TABLE IF EXISTS install_test_variables;", "CREATE TABLE install_test_variables (name VARCHAR(100));");
        write("home/db/pgsql/scheduler_insert.sql", "INSERT INTO install_test_variables VALUES ('version');");
        write("home/db/pgsql/reporting/reporting_tables.sql", "CREATE TABLE IF NOT EXISTS install_test_reporting (id INT);");
        // the product's lib folder: the stand-in database tools and the JDBC driver
        Files.createDirectories(dir.resolve("home/lib/jdbc"));
        // Finds the folder the sos classes were loaded from and packs every regular file under sos
        // and com/jalsavex/jitl into home/lib/sos-tools.jar, with entry names relative to that
        // folder.
        Path classes = Paths.get(sos.connection.SOSConnectionFileProcessor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("home/lib/sos-tools.jar")));
                Stream<Path> files = Stream.concat(Files.walk(classes.resolve("sos")), Files.walk(classes.resolve("com/jalsavex/jitl")))) {
            // The cast turns the filtered stream into an Iterable, so a for-each loop can call
            // readAllBytes with its checked exception.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(f).toString()));
                jar.write(Files.readAllBytes(f));
            }
        }
        // Copies the PostgreSQL driver jar from where the test loaded it.
        Files.copy(Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                dir.resolve("home/lib/jdbc/postgresql.jar"));

        // The job reads the connection from data/config/hibernate.cfg.xml and runs the pgsql
        // scripts under the install path; on success dbConnectionError stays unset.
        assertTrue(new InstallDbTables().run(null, new String[0]));
        assertEquals(null, idata.getVariable("dbConnectionError"));
        // The inserted row shows the table and insert scripts ran, and the second query throws if
        // the reporting script did not create its table.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1/scheduler", "installer", "installer")) {
            assertTrue(c.createStatement().executeQuery("SELECT * FROM install_test_variables WHERE name = 'version'").next());
            c.createStatement().executeQuery("SELECT * FROM install_test_reporting");
        }
    }
}
