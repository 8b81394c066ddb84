// Stand-in for the notification server's database initializer (not part of this project): creates
// the tables the stand-in brokers use in the database the configuration broker names.
package net.reliableresponse.notification.util;

import net.reliableresponse.notification.broker.BrokerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class InitializeDB {
    public void doInitialize() {
        try (Connection c = BrokerFactory.getConfigurationBroker().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS users (name VARCHAR(64) PRIMARY KEY, password VARCHAR(64))");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS notifications (id VARCHAR(64) PRIMARY KEY, recipient VARCHAR(64), "
                    + "subject VARCHAR(255), status VARCHAR(16))");
        } catch (SQLException e) {
            throw new IllegalStateException("Could not initialize the database", e);
        }
    }
}
