// Stand-in for the notification server's own broker code (not part of this project). Gives the
// configuration broker (the server's reliable.properties) and the authentication broker that
// stores user passwords in the configured database.
package net.reliableresponse.notification.broker;

public class BrokerFactory {
    private static final ConfigurationBroker CONFIGURATION = new ConfigurationBroker();
    private static final AuthenticationBroker AUTHENTICATION = new AuthenticationBroker();

    public static ConfigurationBroker getConfigurationBroker() {
        return CONFIGURATION;
    }

    public static AuthenticationBroker getAuthenticationBroker() {
        return AUTHENTICATION;
    }
}
