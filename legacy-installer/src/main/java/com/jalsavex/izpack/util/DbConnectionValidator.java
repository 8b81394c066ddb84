/*
 * Builds and checks JDBC connection settings for an IzPack installer and keeps them as install
 * variables: unprefixed for the main database, or under "reporting." for the reporting database.
 * validateData reads the chosen dbms, host, port, schema and driver jar, and derives the JDBC URL,
 * driver class, connection class and Hibernate dialect. It writes these back and then, unless
 * skipped, tries a live connection on a worker thread with a 60 second limit. readHibernateFile
 * fills the same variables from a Hibernate configuration file instead. The prefix, skip flag and
 * message id are instance fields that persist between calls, so a later plain validateData call
 * reuses whatever the last overload set.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DbConnectionValidator implements DataValidator {
    /**
     * Variable names copied one to one between the unprefixed set and the "reporting." set by
     * reportingToJsDb and jsToReportingDb, so a name added here is copied in both directions.
     */
    private static final String[] keys = new String[] { "databaseCreate", "databaseDbms", "internalConnector", "databaseUser", "databasePassword",
            "databaseHost", "databasePort", "databaseSchema", "connector", "connectorLicense", "jdbcConnectionUrl", "jdbcConnectionDriver",
            "databaseConnectionClass", "hibernateDialect", "databaseConfigurationMethod", "hibernateConfFile", "hibernateConfFileDefault",
            "connectorDefault", "connectorLicenseDefault" };
    /**
     * Script suffix put into the hint text so the named table script matches the platform, "cmd"
     * on Windows and "sh" elsewhere.
     */
    private final String fileExt = OsVersion.IS_WINDOWS ? "cmd" : "sh";
    /**
     * Format strings whose %1$s takes the failure message or, in hint, the script suffix; both are
     * only printed to standard output.
     */
    private final String errmsg = "\nA database connection error occurs:\n %1$s";
    private final String hint = "\nThe setup will omit all database transactions and the JobScheduler will not be started, \nbut the database connection data will be configured. \nYou can create the database later and after this call the script \n./install/scheduler_install_tables.%1$s to create the tables etc..\n";
    // Boolean to skip the database check config
    private boolean skipTestConnection = false;
    /**
     * Variable name prefix used by validateData: "" addresses the main database variables,
     * "reporting." the reporting ones.
     */
    private String prefix = "";
    /**
     * Shared by getErrorMessageId and getWarningMessageId; failing paths overwrite it and nothing
     * resets it, so it keeps the last id set.
     */
    private String errorMessageId = "dbconnection.validation.error";

    
    /**
     * Returns ":" plus the port, or "" for an empty port so the URL has no dangling colon; "3306"
     * gives ":3306".
     */
    protected String getPortWithColon(String port) {
        String portWithColon = "";
        if (!port.isEmpty()) {
            portWithColon = ":" + port;
        }
        return portWithColon;
    }

    /**
     * Same rule for the schema: "js" gives "/js", "" gives "".
     */
    protected String getSchemaWithSlash(String schema) {
        String schemaWithSlash = "";
        if (!schema.isEmpty()) {
            schemaWithSlash = "/" + schema;
        }
        return schemaWithSlash;
    }

    /**
     * Maps a dbms key to the class name written to databaseConnectionClass; an unlisted key gives
     * null.
     */
    private String getConnectionClass(String dbms) {
        switch (dbms) {
        case "mysql":
            return "SOSMySQLConnection";
        case "oracle":
            return "SOSOracleConnection";
        case "pgsql":
            return "SOSPgSQLConnection";
        case "db2":
            return "SOSDB2Connection";
        case "mssql":
            return "SOSMSSQLConnection";
        case "sybase":
            return "SOSSybaseConnection";
        case "fbsql":
            return "SOSFbSQLConnection";
        }
        return null;
    }

    /**
     * Maps a dbms key to the Hibernate dialect class stored in hibernateDialect; an unlisted key
     * gives null.
     */
    private String getHibernateDialect(String dbms) {

        switch (dbms) {
        case "mysql":
            return "org.hibernate.dialect.MySQLInnoDBDialect";
        case "oracle":
            return "org.hibernate.dialect.Oracle10gDialect";
        case "pgsql":
            return "org.hibernate.dialect.PostgreSQLDialect";
        case "db2":
            return "org.hibernate.dialect.DB2Dialect";
        case "mssql":
            return "org.hibernate.dialect.SQLServer2005Dialect";
        case "sybase":
            return "org.hibernate.dialect.SybaseDialect";
        case "fbsql":
            return "org.hibernate.dialect.FirebirdDialect";
        }
        return null;
    }

    /**
     * Builds the JDBC URL for a dbms key. withInternalClass selects the MariaDB or jTDS URL form
     * where the driver family differs, and url is the previous URL, consulted only for "mssql".
     * Returns null for an unlisted key.
     */
    private String getUrl(String dbms, String host, String port, String schema, String url, boolean withInternalClass) {
        String portWithColon = getPortWithColon(port);
        String schemaWithSlash = getSchemaWithSlash(schema);

        switch (dbms) {
        case "mysql":
            String str = "jdbc:mysql://" + host + portWithColon + schemaWithSlash;
            if (!withInternalClass) {
                String querySeparator = "?";
                if (str.contains("?")) {
                    querySeparator = "&";
                }
                return str + querySeparator + "disableMariaDbDriver=true";
            } else {
                return str;
            }
        case "oracle":
            // A host containing "(" is taken as a complete connect descriptor and used as is, so
            // port and schema are ignored for it.
            if (host.contains("(")) {
                return "jdbc:oracle:thin:@" + host;
            } else {
                return "jdbc:oracle:thin:@//" + host + portWithColon + schemaWithSlash;
            }
        case "pgsql":
            return "jdbc:postgresql://" + host + portWithColon + schemaWithSlash;
        case "db2":
            return "jdbc:db2://" + host + portWithColon + schemaWithSlash + ":driverType=2;retrieveMessagesFromServerOnGetMessage=true;";
        case "mssql":

            String sendStringParametersAsUnicode = ";sendStringParametersAsUnicode=false";
            // If the previous URL is a sqlserver URL without this parameter, it is left out again;
            // otherwise, including for a null or empty previous URL, it is added.
            if (url != null && !url.isEmpty() && (url.contains(":sqlserver:") && !url.contains(sendStringParametersAsUnicode))) {
                sendStringParametersAsUnicode = "";
            }

            if (withInternalClass) {
                // Here the schema is passed raw as databaseName, not with a slash; an empty schema
                // gives "databaseName=".
                return "jdbc:jtds:sqlserver://" + host + portWithColon + sendStringParametersAsUnicode + ";selectMethod=cursor;databaseName=" + schema;
            } else {
                return "jdbc:sqlserver://" + host + portWithColon + sendStringParametersAsUnicode + ";selectMethod=cursor;databaseName=" + schema;
            }
        case "sybase":
            if (withInternalClass) {
                return "jdbc:jtds:sybase://" + host + portWithColon + schemaWithSlash;
            } else {
                return "jdbc:sybase:Tds:" + host + portWithColon + schemaWithSlash;
            }
        case "fbsql":
            return "jdbc:firebirdsql://" + host + portWithColon + schemaWithSlash;
        }
        return null;
    }

    /**
     * Picks the driver class for the dbms key to match the driver family getUrl chose; for "mysql"
     * without the internal class it looks inside the supplied jar to choose between the two class
     * names.
     */
    private String getClassname(String dbms, boolean withInternalClass, String jdbcFile) {

        switch (dbms) {
        case "mysql":
            if (withInternalClass) {
                return "org.mariadb.jdbc.Driver";
            } else {
                // If the jar lacks com.mysql.cj.jdbc.Driver or cannot be read, the other class
                // name is returned without checking that it exists.
                if (checkJDBC("com.mysql.cj.jdbc.Driver", jdbcFile)) {
                    return "com.mysql.cj.jdbc.Driver";
                } else {
                    return "com.mysql.jdbc.Driver";
                }
            }
        case "oracle":
            return "oracle.jdbc.OracleDriver";
        case "pgsql":
            return "org.postgresql.Driver";
        case "db2":
            return "com.ibm.db2.jcc.DB2Driver";
        case "fbsql":
            return "org.firebirdsql.jdbc.FBDriver";
        case "mssql":
            if (withInternalClass) {
                return "net.sourceforge.jtds.jdbc.Driver";
            } else {
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            }
        case "sybase":
            if (withInternalClass) {
                return "net.sourceforge.jtds.jdbc.Driver";
            } else {
                return "com.sybase.jdbc3.jdbc.SybDriver";
            }
        }
        return null;
    }

    /**
     * Reports whether the jar at jdbcFile holds the class, by looking up its entry path, e.g.
     * "org/mariadb/jdbc/Driver.class".
     */
    private boolean checkJDBC(String className, String jdbcFile) {
        JarFile jar = null;
        try {
            jar = new JarFile(jdbcFile);
            JarEntry entry = jar.getJarEntry(className.replace('.', '/') + ".class");
            return (entry != null);
        } catch (Exception e) {
            return false;
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Decides the withInternalClass flag. It is true when the internal connector is chosen or the
     * dbms is not "mysql", "mssql" or "sybase". For those three with a user jar, it is true only
     * if that jar holds the MariaDB or jTDS driver class.
     */
    private boolean checkJDBC(String dbms, boolean withInternalConnector, String jdbcFile) {

        if (!withInternalConnector) {
            if ("mysql".equals(dbms)) {
                return checkJDBC("org.mariadb.jdbc.Driver", jdbcFile);
            }

            if ("mssql".equals(dbms) || "sybase".equals(dbms)) {
                return checkJDBC("net.sourceforge.jtds.jdbc.Driver", jdbcFile);
            }
        }
        return true;
    }

    public void reportingToJsDb(AutomatedInstallData idata) {
        reportingToJsDb(idata, false);
    }

    /**
     * Copies every key from the "reporting." variables to the main ones, with missing values as
     * "". This happens only when forced or when no main dbms is set yet, so an unforced call keeps
     * existing main settings. jdbcFactoryUrl is then rebuilt from the copied values.
     */
    public void reportingToJsDb(AutomatedInstallData idata, boolean force) {

        String dbms = idata.getVariable("databaseDbms");
        if (force || dbms == null || dbms.isEmpty()) {

            for (int i = 0; i < keys.length; i++) {
                String val = idata.getVariable("reporting." + keys[i]);
                if (val == null) {
                    val = "";
                }
                idata.setVariable(keys[i], val);
            }
            // jdbcFactoryUrl joins driver, URL, user and password in one string; readHibernateFile
            // and validateData build the same format for the main prefix.
            String jdbcFactoryUrl = String.format("jdbc -class=%1$s %2$s -user=%3$s -password=%4$s",
                    idata.getVariable("jdbcConnectionDriver"), idata.getVariable("jdbcConnectionUrl"),
                    idata.getVariable("databaseUser"), idata.getVariable("databasePassword"));
            idata.setVariable("jdbcFactoryUrl", jdbcFactoryUrl);
        }
    }

    public void jsToReportingDb(AutomatedInstallData idata) {
        jsToReportingDb(idata, false);
    }

    /**
     * Reverse copy into the "reporting." variables, with the same force and empty-dbms rules. When
     * the main dbms is "sybase" or "db2" it sets errorMessageId and returns false without copying,
     * even when forced. The one-argument overload discards this result.
     */
    public boolean jsToReportingDb(AutomatedInstallData idata, boolean force) {

        String reportingDbms = idata.getVariable("reporting.databaseDbms");
        String dbms = idata.getVariable("databaseDbms");

        if ("sybase".equals(dbms) || "db2".equals(dbms)) {
            errorMessageId = "hibernate.unsupported.reporting.dbms";
            return false;
        }
        if (force || reportingDbms == null || reportingDbms.isEmpty()) {

            for (int i = 0; i < keys.length; i++) {
                String val = idata.getVariable(keys[i]);
                if (val == null) {
                    val = "";
                }
                idata.setVariable("reporting." + keys[i], val);
            }
        }

        return true;
    }

    public DataValidator.Status readHibernateFile(AutomatedInstallData idata, String hibernateFile, String prefix)
            throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        XmlInfo hibernateDom = new XmlInfo(hibernateFile);
        return readHibernateFile(idata, hibernateDom, prefix);
    }

    public DataValidator.Status readHibernateFile(AutomatedInstallData idata, File hibernateFile, String prefix)
            throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        XmlInfo hibernateDom = new XmlInfo(hibernateFile);
        return readHibernateFile(idata, hibernateDom, prefix);
    }

    /**
     * The path and File overloads parse into XmlInfo and delegate here. The driver class, dialect
     * and URL elements are required, user and password default to "", all variables go under
     * prefix, and the dbms key is derived from the dialect.
     */
    public DataValidator.Status readHibernateFile(AutomatedInstallData idata, XmlInfo hibernateDom, String prefix) throws ParserConfigurationException,
            SAXException, IOException, XPathExpressionException {

        Element classNameElem = hibernateDom.getDBDriverClass();
        if (classNameElem == null) {
            errorMessageId = "hibernate.property.missing";
            return DataValidator.Status.ERROR;
        }

        Element dialectElem = hibernateDom.getDBDialect();
        if (dialectElem == null) {
            errorMessageId = "hibernate.property.missing";
            return DataValidator.Status.ERROR;
        }

        Element urlElem = hibernateDom.getDBUrl();
        if (urlElem == null) {
            errorMessageId = "hibernate.property.missing";
            return DataValidator.Status.ERROR;
        }

        String dialect = dialectElem.getTextContent();

        // The dialect is stored before it is checked, so it stays set even when it turns out to be
        // unsupported.
        idata.setVariable(prefix + "hibernateDialect", dialect);

        String dbms = hibernateDom.getDbmsFromDBDialect();
        if (dbms.isEmpty()) {
            errorMessageId = "hibernate.unsupported.dialect";
            return DataValidator.Status.ERROR;
        }

        // The reporting database rejects the dbms keys in this list text, in line with the refusal
        // in jsToReportingDb.
        if ("reporting.".equals(prefix) && "sybase,db2".contains(dbms)) {
            errorMessageId = "hibernate.unsupported.reporting.dbms";
            return DataValidator.Status.ERROR;
        }

        String classname = classNameElem.getTextContent();
        String url = urlElem.getTextContent();

        String user = "";
        String pwd = "";
        Element userElem = hibernateDom.getDBUser();
        if (userElem != null) {
            user = userElem.getTextContent();
        }

        Element pwdElem = hibernateDom.getDBPassword();
        if (pwdElem != null) {
            pwd = pwdElem.getTextContent();
        }

        idata.setVariable(prefix + "databaseDbms", dbms);

        // Driver classes naming these vendors, and "db2", set internalConnector to "no"; other
        // drivers leave that variable as it was.
        if (classname.contains("microsoft") || classname.contains("mysql") || classname.contains("sybase") || "db2".equals(dbms)) {
            idata.setVariable(prefix + "internalConnector", "no");
        }

        idata.setVariable(prefix + "databaseUser", user);
        idata.setVariable(prefix + "databasePassword", pwd);
        idata.setVariable(prefix + "jdbcConnectionUrl", url);
        idata.setVariable(prefix + "jdbcConnectionDriver", classname);
        idata.setVariable(prefix + "databaseConnectionClass", getConnectionClass(dbms));

        // Only the main database gets a jdbcFactoryUrl.
        if (prefix.isEmpty()) {
            String jdbcFactoryUrl = String.format("jdbc -class=%1$s %2$s -user=%3$s -password=%4$s", classname, url, user, pwd);
            idata.setVariable("jdbcFactoryUrl", jdbcFactoryUrl);
        }

        return DataValidator.Status.OK;
    }

    /**
     * Sets sameDbConnection to "no" when the main dbms is one the reporting database refuses.
     */
    public void setUsingSameDB(AutomatedInstallData idata) {
        String dbms = idata.getVariable("databaseDbms");
        if (dbms != null && ("db2".equals(dbms) || "sybase".equals(dbms))) {
            idata.setVariable("sameDbConnection", "no");
        }
    }

    public DataValidator.Status validateReportingData(AutomatedInstallData idata, boolean skipTestConnection) {
        return validateData(idata, "reporting.", skipTestConnection);
    }

    public DataValidator.Status validateReportingData(AutomatedInstallData idata) {
        return validateData(idata, "reporting.", false);
    }

    /**
     * Stores prefix and skip flag in fields before delegating, so they also apply to later calls
     * of the other overloads until set again.
     */
    public DataValidator.Status validateData(AutomatedInstallData idata, String prefix, boolean skipTestConnection) {
        this.skipTestConnection = skipTestConnection;
        this.prefix = prefix;
        return validateData(idata);
    }

    public DataValidator.Status validateData(AutomatedInstallData idata, boolean skipTestConnection) {
        return validateData(idata, "", skipTestConnection);
    }

    /**
     * Changes only the prefix; skipTestConnection keeps its last value.
     */
    public DataValidator.Status validateData(AutomatedInstallData idata, String prefix) {
        this.prefix = prefix;
        return validateData(idata);
    }

    /**
     * Checks the driver jar, reads the connection inputs, and rebuilds URL and class unless a
     * Hibernate file supplied them. It then tests the connection. ERROR comes only from a missing
     * or unusable jar path; connection problems give WARNING, with details in dbConnectionError.
     */
    @Override
    public DataValidator.Status validateData(AutomatedInstallData idata) {

        String method = idata.getVariable(prefix + "databaseConfigurationMethod");
        // databaseCreate is read without the prefix, so the reporting check follows the main
        // setting.
        String dbcreate = idata.getVariable("databaseCreate");
        String dbms = idata.getVariable(prefix + "databaseDbms");
        String internalConnector = idata.getVariable(prefix + "internalConnector");
        boolean withInternalConnector = "yes".equals(internalConnector);
        // A live test runs only when databaseCreate is set to a value other than "off" and
        // skipTestConnection is false.
        boolean skipCheck = dbcreate == null || dbcreate.equals("off");

        if (skipTestConnection) {
            skipCheck = true;
        }

        ClearWorkingDir.exec(prefix + "connector", idata);
        String jdbc = idata.getVariable(prefix + "connector");
        // The internal connector and "db2" need no user jar, so jdbc becomes null and the later
        // jar lookups return early.
        if (withInternalConnector || "db2".equals(dbms)) {
            jdbc = null;
        } else {
            if (jdbc == null || jdbc.isEmpty()) {
                errorMessageId = "UserInputPanel.file.notfile.message";
                return DataValidator.Status.ERROR;
            }

            try {
                if (Files.notExists(Paths.get(jdbc))) {
                    errorMessageId = "UserInputPanel.file.notfile.message";
                    return DataValidator.Status.ERROR;
                }
            } catch (Exception e) {
                errorMessageId = "UserInputPanel.file.notfile.message";
                return DataValidator.Status.ERROR;
            }

            // The accepted jar path is stored as connectorDefault.
            idata.setVariable(prefix + "connectorDefault", jdbc);

            if ("db2".equals(dbms)) {
                ClearWorkingDir.exec(prefix + "connectorLicense", idata);
                String jdbcLicense = idata.getVariable(prefix + "connectorLicense");
                if (jdbcLicense == null || jdbcLicense.isEmpty()) {
                    errorMessageId = "UserInputPanel.file.notfile.message";
                    return DataValidator.Status.ERROR;
                }

                try {
                    if (Files.notExists(Paths.get(jdbcLicense))) {
                        errorMessageId = "UserInputPanel.file.notfile.message";
                        return DataValidator.Status.ERROR;
                    }
                } catch (Exception e) {
                    errorMessageId = "UserInputPanel.file.notfile.message";
                    return DataValidator.Status.ERROR;
                }

                idata.setVariable(prefix + "connectorLicenseDefault", jdbcLicense);
            }
        }

        String user = idata.getVariable(prefix + "databaseUser");
        String pwd = idata.getVariable(prefix + "databasePassword");
        String host = idata.getVariable(prefix + "databaseHost");
        // Port and schema are trimmed; host is used as entered.
        String port = idata.getVariable(prefix + "databasePort").trim();
        String schema = idata.getVariable(prefix + "databaseSchema").trim();
        String url = idata.getVariable(prefix + "jdbcConnectionUrl");
        String classname = idata.getVariable(prefix + "jdbcConnectionDriver");

        if (!"withHibernateFile".equals(method) && dbms != null) {

            boolean withInternalClass = checkJDBC(dbms, withInternalConnector, jdbc);
            url = getUrl(dbms, host, port, schema, url, withInternalClass);
            classname = getClassname(dbms, withInternalClass, jdbc);

            try {
                idata.setVariable(prefix + "jdbcConnectionUrl", url);
                idata.setVariable(prefix + "jdbcConnectionDriver", classname);
                idata.setVariable(prefix + "databaseConnectionClass", getConnectionClass(dbms));
                idata.setVariable(prefix + "hibernateDialect", getHibernateDialect(dbms));

                if (prefix.isEmpty()) {
                    String jdbcFactoryUrl = String.format("jdbc -class=%1$s %2$s -user=%3$s -password=%4$s", classname, url, user, pwd);
                    idata.setVariable("jdbcFactoryUrl", jdbcFactoryUrl);
                }

            } catch (Exception e) {
                // A failure while storing the derived values gives WARNING with its text in
                // dbConnectionError, and no connection test runs.
                idata.setVariable("dbConnectionError", e.toString());
                return DataValidator.Status.WARNING;
            }
        }

        // "fbsql" and an unset dbms never get a live connection test.
        if (dbms == null || dbms.equalsIgnoreCase("fbsql")) {
            return DataValidator.Status.OK;
        }

        if (skipCheck) {
            return DataValidator.Status.OK;
        }

        // A single worker thread lets the test be abandoned after 60 seconds; shutdown in finally
        // does not stop a task that is still running.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        @SuppressWarnings("unchecked")
        List<URLClassLoader> ucls = (ArrayList<URLClassLoader>) idata.getAttribute("classLoader");
        if (ucls == null) {
            ucls = new ArrayList<URLClassLoader>();
        }
        try {

            // Temporary jar path handed to DBConnectionCallable and deleted when the JVM exits.
            Path tmpFile = java.nio.file.Files.createTempFile("sosjdbc", ".jar");
            tmpFile.toFile().deleteOnExit();

            Future<URLClassLoader> result = executorService.submit(new DBConnectionCallable(classname, url, user, pwd, jdbc, tmpFile));

            // Blocks up to 60 seconds for the connection attempt; the returned loader is saved in
            // the list.
            URLClassLoader urlClassLoader = result.get(60, TimeUnit.SECONDS);
            ucls.add(urlClassLoader);

        } catch (ExecutionException | InterruptedException e) {
            // A failure inside the task arrives as the cause: its class name and message go to
            // dbConnectionError and the hint is printed. An exception without a cause is only
            // printed, and the method goes on to return OK.
            if (e.getCause() != null) {
                idata.setVariable("dbConnectionError", e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
                System.out.println(String.format(errmsg, e.getCause().getMessage()));
                System.out.println(String.format(hint, fileExt));
                return DataValidator.Status.WARNING;
            } else {
                System.out.println(e.getMessage());
            }

        } catch (TimeoutException e) {
            // A timeout gives WARNING with a fixed message.
            idata.setVariable("dbConnectionError", "Timeout reached! No response after 60s");
            System.out.println(String.format(errmsg, e.getMessage()));
            System.out.println(String.format(hint, fileExt));
            return DataValidator.Status.WARNING;
        } catch (IOException e) {
            // An IOException here, such as failing to create the temporary file, is printed and
            // the method still returns OK.
            System.out.println(e.toString());
        } finally {
            try {
                // The loader list is stored back on every exit from the try block.
                idata.setAttribute("classLoader", ucls);
                executorService.shutdown();
            } catch (Exception e) {
            }
        }
        // Clears any earlier error text once the test finished without a warning.
        idata.setVariable("dbConnectionError", "");
        return DataValidator.Status.OK;
    }

    @Override
    public String getErrorMessageId() {
        return errorMessageId;
    }

    @Override
    public String getWarningMessageId() {
        return errorMessageId;
    }

    @Override
    public boolean getDefaultAnswer() {
        return true;
    }

}
