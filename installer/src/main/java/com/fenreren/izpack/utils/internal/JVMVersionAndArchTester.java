package com.fenreren.izpack.utils.internal;

import com.fenreren.izpack.utils.InternalClassRunner;
import com.fenreren.izpack.utils.JVMUtils;

import java.util.Arrays;

/**
 * Run inside the JVM under test: {@code main(minVersion, maxVersion, architecture)} exits with 0 when this
 * JVM matches, 144 when its version is out of range, 2304 when its architecture differs (both: 2448).
 */
public class JVMVersionAndArchTester {

    public static final int OK = 0;
    public static final int WRONG_VERSION = 144;
    public static final int WRONG_ARCHITECTURE = 2304;

    public static void main(String[] args) {
        int code = test(System.getProperty("java.version"), System.getProperty("sun.arch.data.model"),
                args[0], args[1], args[2]);
        System.out.println(InternalClassRunner.EXIT_CODE_PREFIX + code);
        System.exit(code);
    }

    /**
     * @return the exit code for a JVM of the given version and data model ("32"/"64")
     */
    public static int test(String javaVersion, String dataModel, String minVersion, String maxVersion,
            String architecture) {
        int code = OK;
        if (compare(javaVersion, minVersion) < 0 || compare(javaVersion, maxVersion) > 0) {
            code |= WRONG_VERSION;
        }
        if (JVMUtils.stringToJvmArch(dataModel) != JVMUtils.stringToJvmArch(architecture)) {
            code |= WRONG_ARCHITECTURE;
        }
        return code;
    }

    /**
     * Compares a JVM version with a required one on as many parts as the required one names ("1.8" and
     * "8" are the same version).
     */
    public static int compare(String version, String required) {
        int[] v = parts(version);
        int[] r = parts(required);
        for (int i = 0; i < r.length; i++) {
            int a = i < v.length ? v[i] : 0;
            if (a != r[i]) {
                return a < r[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parts(String version) {
        String[] tokens = version.trim().split("[._+-]");
        int start = tokens.length > 1 && tokens[0].equals("1") ? 1 : 0;
        int[] result = new int[tokens.length - start];
        int n = 0;
        for (int i = start; i < tokens.length; i++) {
            String digits = tokens[i].replaceAll("\\D.*$", "");
            if (digits.isEmpty()) {
                break;
            }
            result[n++] = Integer.parseInt(digits);
        }
        return Arrays.copyOf(result, n);
    }
}
