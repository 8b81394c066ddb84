// Stand-in for the notification server's configuration broker (see BrokerFactory): holds the
// properties loaded from reliable.properties and opens the database they name
// (broker.impl and database.<impl>.hostname/database/username/password, as the installer writes them).
package net.reliableresponse.notification.broker;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConfigurationBroker {
    private final Properties configuration = new Properties();

    public void setConfiguration(InputStream in) throws IOException {
        try (InputStream stream = in) {
            configuration.clear();
            configuration.load(stream);
        }
    }

    public String getStringValue(String key) {
        return configuration.getProperty(key);
    }

    public Connection getConnection() throws SQLException {
        String impl = getStringValue("broker.impl");
        String host = getStringValue("database." + impl + ".hostname");
        String database = getStringValue("database." + impl + ".database");
        String driver;
        String url;
        if ("postgresql".equals(impl)) {
            driver = "org.postgresql.Driver";
            url = "jdbc:postgresql://" + host + "/" + database;
        } else if ("mysql".equals(impl)) {
            driver = "com.mysql.jdbc.Driver";
            url = "jdbc:mysql://" + host + "/" + database;
        } else if ("oracle".equals(impl)) {
            driver = "oracle.jdbc.driver.OracleDriver";
            url = "jdbc:oracle:thin:@" + host + ":1521:" + database;
        } else {
            throw new SQLException("Unsupported broker.impl " + impl);
        }
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + driver, e);
        }
        return DriverManager.getConnection(url, getStringValue("database." + impl + ".username"),
                getStringValue("database." + impl + ".password"));
    }
}
