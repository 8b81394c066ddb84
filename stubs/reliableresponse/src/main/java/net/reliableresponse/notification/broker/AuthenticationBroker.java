// Stand-in for the notification server's authentication broker (see BrokerFactory): stores a
// user's password (SHA-256 hex) in the users table of the configured database.
package net.reliableresponse.notification.broker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AuthenticationBroker {
    public boolean changePassword(String user, String password) {
        try (Connection c = BrokerFactory.getConfigurationBroker().getConnection()) {
            String hash = hash(password);
            try (PreparedStatement update = c.prepareStatement("UPDATE users SET password = ? WHERE name = ?")) {
                update.setString(1, hash);
                update.setString(2, user);
                if (update.executeUpdate() > 0) {
                    return true;
                }
            }
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO users (name, password) VALUES (?, ?)")) {
                insert.setString(1, user);
                insert.setString(2, hash);
                return insert.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not change the password of " + user, e);
        }
    }

    static String hash(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
