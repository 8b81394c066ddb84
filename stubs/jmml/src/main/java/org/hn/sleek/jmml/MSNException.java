// Stand-in for the JMML library's exception (see MessengerServerManager).
package org.hn.sleek.jmml;

public class MSNException extends Exception {
    private static final long serialVersionUID = 1L;

    public MSNException(String message) {
        super(message);
    }
}
