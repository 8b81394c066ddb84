// Stand-in for the jYMSG library's exception (see Session).
package ymsg.network;

public class LoginRefusedException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoginRefusedException(String message) {
        super(message);
    }
}
