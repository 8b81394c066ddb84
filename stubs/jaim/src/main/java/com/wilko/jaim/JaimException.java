// Stand-in for the JAIM library's exception (see JaimConnection).
package com.wilko.jaim;

public class JaimException extends Exception {
    private static final long serialVersionUID = 1L;

    public JaimException(String message) {
        super(message);
    }
}
