// Stand-in for the JVR library's exception (see dx).
package net.threebit.jvr;

public class JVRException extends Exception {
    private static final long serialVersionUID = 1L;

    public JVRException(String message) {
        super(message);
    }
}
