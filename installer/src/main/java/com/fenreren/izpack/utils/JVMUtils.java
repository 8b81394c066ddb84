package com.fenreren.izpack.utils;

/**
 * JVM architecture helpers shared by the JRE panels and the JVM tester.
 */
public class JVMUtils {

    /** Data model of a JVM: 32 bits (x86) or 64 bits (x64). */
    public enum JvmArch {
        X86, X64
    }

    /**
     * Turns an architecture setting ("32", "64", "x86", "x64", "amd64", ...) into a {@link JvmArch}.
     *
     * @return the architecture, or null when the text names none
     */
    public static JvmArch stringToJvmArch(String arch) {
        if (arch == null) {
            return null;
        }
        String a = arch.trim().toLowerCase();
        if (a.equals("32") || a.equals("x86") || a.equals("i386") || a.equals("i686")) {
            return JvmArch.X86;
        }
        if (a.equals("64") || a.equals("x64") || a.equals("amd64") || a.equals("x86_64")) {
            return JvmArch.X64;
        }
        return null;
    }
}
