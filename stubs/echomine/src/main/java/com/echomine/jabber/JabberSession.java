// Stand-in for the Echomine Jabber client session (see JabberContext): connect needs a server
// name, the sign-in refuses an empty account or password with the library's exception.
package com.echomine.jabber;

public class JabberSession {
    private final JabberContext context;
    private String host;

    JabberSession(JabberContext context) {
        this.context = context;
    }

    public void connect(String host, int port) throws JabberMessageException {
        if (host == null || host.isEmpty() || port <= 0) {
            throw new JabberMessageException("Cannot connect to " + host + ":" + port);
        }
        this.host = host;
    }

    public void disconnect() {
        host = null;
    }

    public JabberUserService getUserService() {
        return new JabberUserService();
    }

    public class JabberUserService {
        public void login() throws JabberMessageException {
            if (host == null) {
                throw new JabberMessageException("Not connected");
            }
            String user = context.getUsername();
            String password = context.getPassword();
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                throw new JabberMessageException("Not authorized: " + user + "@" + host);
            }
        }
    }
}
