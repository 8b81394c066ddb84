/*
 * Runs the database panels against local PostgreSQL and MySQL servers, skipping a test through
 * assumeServer when the port does not answer. The first test, once per server, expects the
 * validator panel to refuse the password "wrong", then accept "installer" on the same panel. The
 * second runs the initialization panel on PostgreSQL with settings written to reliable.properties
 * under the install folder, then reads back the admin row.
 */
package com.izforge.izpack.panels;

import static com.izforge.izpack.panels.ServiceCheck.DB_USER;
import static com.izforge.izpack.panels.ServiceCheck.assumeServer;
import static com.izforge.izpack.panels.ServiceCheck.data;
import static com.izforge.izpack.panels.ServiceCheck.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.installer.InstallData;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DatabasePanelsTest {

    /**
     * Fills the shared install data with the connection variables; the password starts as "wrong"
     * so the first check must fail.
     */
    private static InstallData database(String selection) {
        InstallData data = data();
        data.setVariable("databaseSelection", selection);
        data.setVariable("database.hostname", "127.0.0.1");
        data.setVariable("database.database", "notification");
        data.setVariable("database.username", DB_USER);
        data.setVariable("database.password", "wrong");
        return data;
    }

    @ParameterizedTest
    @CsvSource({ "postgresql, 5432", "mysql, 3306" })
    void databaseCheckConnectsAndRefusesAWrongPassword(String selection, int port) {
        assumeServer(port);
        InstallData data = database(selection);
        DatabaseValidatorPanel panel = new DatabaseValidatorPanel(frame(), data);
        // panelActivate runs the connection check; getError carries the message for both failure
        // and success.
        panel.panelActivate();
        assertEquals("Could not make a connection.\nPlease check your settings", panel.getError());
        assertFalse(panel.isValidated());

        // Only the password changes; the same panel is activated again and must pick up the new
        // value.
        data.setVariable("database.password", "installer");
        panel.panelActivate();
        assertEquals("Your connection to the database succeeded", panel.getError());
        assertTrue(panel.isValidated());
    }

    @Test
    void initializationCreatesTheTablesAndStoresTheAdminPassword(@TempDir Path install) throws Exception {
        assumeServer(5432);
        // Creates the webapps conf folder under the install path and writes reliable.properties
        // with the PostgreSQL broker and connection settings.
        Path conf = Files.createDirectories(install.resolve("jakarta-tomcat-5.0.28/webapps/notification/conf"));
        try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(conf.resolve("reliable.properties")))) {
            pw.println("broker.impl=postgresql");
            pw.println("database.postgresql.hostname=127.0.0.1");
            pw.println("database.postgresql.database=notification");
            pw.println("database.postgresql.username=installer");
            pw.println("database.postgresql.password=installer");
        }
        InstallData data = database("postgresql");
        data.setInstallPath(install.toString());
        // "on" asks the panel to run the database initialization.
        data.setVariable("database.runinit", "on");
        data.setVariable("admin.password", "admin-secret");
        new DatabaseInitializePanel(frame(), data).panelActivate();

        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1/notification", DB_USER, "installer");
                ResultSet rs = c.createStatement().executeQuery("SELECT password FROM users WHERE name = 'admin'")) {
            assertTrue(rs.next());
            // 64 characters, while "admin-secret" has 12, so the stored value is not the password
            // as typed.
            assertEquals(64, rs.getString(1).length());
        }
    }
}
