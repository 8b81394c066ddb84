// Stand-in for the JMML MSN Messenger client library (not served; its sign-in service is gone).
// Only the members the MSN check calls: the sign-in refuses an empty account or password, or an
// unknown status, with the library's exception; the sign-out.
package org.hn.sleek.jmml;

import java.util.Arrays;

public class MessengerServerManager {
    private static final MessengerServerManager INSTANCE = new MessengerServerManager();
    private String signedIn;

    public static MessengerServerManager getInstance() {
        return INSTANCE;
    }

    public void signIn(String user, String password, String initialStatus) throws MSNException {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            throw new MSNException("Authentication failed for " + user);
        }
        if (!Arrays.asList("NLN", "BSY", "IDL", "BRB", "AWY", "PHN", "LUN", "HDN").contains(initialStatus)) {
            throw new MSNException("Unknown status " + initialStatus);
        }
        signedIn = user;
    }

    public void signOut() {
        signedIn = null;
    }
}
