// Stand-in for the Echomine Jabber client library (not served; the Jabber check's service is not reachable here).
// Holds the account a session signs in with.
package com.echomine.jabber;

public class JabberContext {
    private final String username;
    private final String password;
    private final String server;

    public JabberContext(String username, String password, String server) {
        this.username = username;
        this.password = password;
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }
}
