package com.fenreren.izpack.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a class of the installer (its main method) in another JVM and returns the exit code.
 */
public class InternalClassRunner {

    /** Location of the java executable relative to a JRE home. */
    public static final String RELATIVE_JAVA_EXECUTABLE_LOCATION = "bin" + File.separator
            + (File.separatorChar == '\\' ? "java.exe" : "java");

    /** Line prefix by which a run class reports its exit code on its output. */
    public static final String EXIT_CODE_PREFIX = "exit.code=";

    /**
     * Runs {@code mainClass} with the given java executable, from the jar or directory the class was loaded
     * from. Exit codes above 255 do not survive a process exit on Unix, so a code the class printed as
     * {@link #EXIT_CODE_PREFIX}{@code <code>} wins over the process exit status.
     */
    public static int run(String javaExecutable, Class<?> mainClass, String... args) throws Exception {
        String classPath = new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<String>();
        command.add(javaExecutable);
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass.getName());
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Integer printed = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(EXIT_CODE_PREFIX)) {
                    printed = Integer.valueOf(line.substring(EXIT_CODE_PREFIX.length()).trim());
                }
            }
        } finally {
            reader.close();
        }
        int exitCode = process.waitFor();
        return printed != null ? printed : exitCode;
    }
}
