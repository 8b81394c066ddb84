// Stand-in for the JVR Dialogic voice board library (not served; it drives a board that is not
// here). dx.open of a board named like a Dialogic voice channel (dxxxB<board>C<channel>) gives a
// handle; any other name throws JVRException, as opening a missing board does.
package net.threebit.jvr;

import java.util.HashMap;
import java.util.Map;

public class dx {
    private static final Map<Integer, String> OPEN = new HashMap<>();
    private static int nextHandle = 1;

    public static synchronized int open(String name, int flags) throws JVRException {
        if (name == null || !name.matches("dxxxB[1-9]\\d*C[1-9]\\d*")) {
            throw new JVRException("dx_open failed: no such device " + name);
        }
        int handle = nextHandle++;
        OPEN.put(handle, name);
        return handle;
    }

    public static synchronized void close(int handle) throws JVRException {
        if (OPEN.remove(handle) == null) {
            throw new JVRException("dx_close failed: bad handle " + handle);
        }
    }
}
