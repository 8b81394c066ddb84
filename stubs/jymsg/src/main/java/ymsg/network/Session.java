// Stand-in for the jYMSG Yahoo Messenger client library (not served; its sign-in service is gone).
// Only the members the Yahoo check calls: the sign-in refuses an empty account or password with the
// library's exception; the logout.
package ymsg.network;

import java.io.IOException;

public class Session {
    private String loginId;

    public void login(String username, String password) throws IOException, LoginRefusedException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new LoginRefusedException("Login refused for " + username);
        }
        loginId = username;
    }

    public void logout() throws IOException {
        loginId = null;
    }
}
