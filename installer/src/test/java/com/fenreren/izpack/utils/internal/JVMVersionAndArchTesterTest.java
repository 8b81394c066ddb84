/*
 * Checks the codes of JVMVersionAndArchTester.test for fixed inputs, then runs the tester through
 * InternalClassRunner in a child JVM started from the current java.home.
 */
package com.fenreren.izpack.utils.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenreren.izpack.utils.InternalClassRunner;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The JRE check of the JRE path panel: the tester's exit codes, and the tester run in a JVM. */
class JVMVersionAndArchTesterTest {

    @Test
    void exitCodes() {
        assertEquals(0, JVMVersionAndArchTester.test("17.0.15", "64", "17", "21", "64"));
        // Both sides drop the leading "1": [8,0,131] against [8], equal, so the version is in
        // range.
        assertEquals(0, JVMVersionAndArchTester.test("1.8.0_131", "64", "1.8", "1.8", "64"));
        // 25 is above the maximum of 21, so only WRONG_VERSION (144) is set.
        assertEquals(144, JVMVersionAndArchTester.test("25.0.3", "64", "17", "21", "64"));
        assertEquals(144, JVMVersionAndArchTester.test("11.0.2", "64", "17", "21", "64"));
        assertEquals(2304, JVMVersionAndArchTester.test("17.0.15", "32", "17", "21", "64"));
        // Both bits are set: 8 is below 17 gives 144, and 32 bits against 64 gives 2304, so 144 |
        // 2304 = 2448.
        assertEquals(2448, JVMVersionAndArchTester.test("1.8.0_131", "32", "17", "21", "64"));
    }

    @Test
    void runsInTheGivenJvm() throws Exception {
        String java = System.getProperty("java.home") + File.separator + InternalClassRunner.RELATIVE_JAVA_EXECUTABLE_LOCATION;
        String arch = System.getProperty("sun.arch.data.model");
        // Any current JVM falls between 1.8 and 99, and its own data model is the required one, so
        // the result is 0.
        assertEquals(0, InternalClassRunner.run(java, JVMVersionAndArchTester.class, "1.8", "99", arch));
        // A minimum of 99 is above the running version.
        assertEquals(144, InternalClassRunner.run(java, JVMVersionAndArchTester.class, "99", "99", arch));
        // above 255: survives the process exit through the printed code
        assertEquals(2304, InternalClassRunner.run(java, JVMVersionAndArchTester.class, "1.8", "99",
                "64".equals(arch) ? "32" : "64"));
    }
}
