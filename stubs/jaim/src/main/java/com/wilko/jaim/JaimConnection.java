// Stand-in for the JAIM AOL instant messenger client library (not served; its sign-in service is gone).
// Only the members the installer's AIM check calls: connect, then a sign-in that refuses an empty
// account or password with the library's exception, and disconnect.
package com.wilko.jaim;

import java.io.IOException;

public class JaimConnection {
    private boolean debug;
    private boolean connected;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void connect() throws IOException {
        connected = true;
        if (debug) {
            System.out.println("JAIM: connected");
        }
    }

    public void logIn(String screenName, String password, int waitTime) throws JaimException {
        if (!connected) {
            throw new JaimException("Not connected");
        }
        if (screenName == null || screenName.isEmpty() || password == null || password.isEmpty()) {
            throw new JaimException("Login failed for " + screenName);
        }
        if (debug) {
            System.out.println("JAIM: signed on as " + screenName);
        }
    }

    public void disconnect() throws IOException {
        connected = false;
    }
}
