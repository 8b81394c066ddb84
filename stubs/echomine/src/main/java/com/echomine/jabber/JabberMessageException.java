// Stand-in for the Echomine Jabber library's exception (see JabberContext).
package com.echomine.jabber;

public class JabberMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public JabberMessageException(String message) {
        super(message);
    }
}
