/*
 * Registers, reconfigures and starts a Windows service by running sc.exe and the installed start
 * script as child processes. run picks where sc.exe comes from and which action to take, and
 * derives the service name and script path. getServiceConfig queries the service. If it exists,
 * its binary path is compared with the one the start script reports; it is rewritten when they
 * differ, then the service is started. If the service is missing, the script installs it, the
 * service is started and its start mode is set to auto. The INSTALL action follows the same path
 * as ALL, because startService returns early for it.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.IoHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallWindowsService extends ProcessHelper {

    /**
     * ALL is the default. START only starts the service. INSTALL configures the service without
     * starting it.
     */
    private enum InstallAction {
        ALL, START, INSTALL
    }

    private String        scExe       = null;
    private String        serviceName = null;
    private String        startScript   = null;
    private InstallAction action      = InstallAction.ALL;

    @Override
    public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {

        idata = AutomatedInstallData.getInstance();
        this.handler = handler;

        ok = true;

        // sc.exe is taken from SystemRoot\System32 first, then from the install directory, and
        // finally left as a bare name for the process to resolve.
        final File scExeTmp = new File(idata.getInstallPath() + "\\install\\sc.exe");
        File scExeFile = new File(IoHelper.getenv("SystemRoot") + "\\System32\\sc.exe");
        scExe = scExeFile.getAbsolutePath();

        if (!scExeFile.exists()) {
            scExe = scExeTmp.getAbsolutePath();

            if (!scExeTmp.exists()) {
                scExe = "sc.exe";
            }
        }

        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("start")) {
                action = InstallAction.START;
            }

            if (args[0].equalsIgnoreCase("install")) {
                action = InstallAction.INSTALL;
            }
        }

        String startScriptBaseName = "jobscheduler";
        // Agent installs use the "_agent" start script.
        if (idata.getVariable("installMode") != null && idata.getVariable("installMode").equals("agent")) {
            startScriptBaseName += "_agent";
        }
        startScript = idata.getInstallPath() + "\\bin\\" + startScriptBaseName + ".cmd";
        // The service name is built from schedulerId, with "_backup" added when the cluster
        // options contain "-backup".
        serviceName = "sos_scheduler_" + idata.getVariable("schedulerId");
        String clusterOptions = idata.getVariable("clusterOptions");
        if (clusterOptions != null && clusterOptions.indexOf("-backup") > -1) {
            serviceName += "_backup";
        }

        log("");
        log(60, "+" + repeat('-', 120), new Object[0]);
        switch (action) {
        case START:
            log("|   Start the JobScheduler Windows service \"%1$s\"", new Object[] { serviceName });
            break;
        case INSTALL:
            log("|   Install the JobScheduler Windows service \"%1$s\"", new Object[] { serviceName });
            break;
        case ALL:
            log("|   Install and start the JobScheduler Windows service \"%1$s\"", new Object[] { serviceName });
            break;
        }
        log(60, "+" + repeat('-', 120), new Object[0]);
        try {
            switch (action) {
            case START:
                if (startService()) {
                    log("... done");
                }
                break;
            case INSTALL:
                if (getServiceConfig(0)) {
                    log("... done");
                }
                break;
            case ALL:
                if (getServiceConfig(0)) {
                    log("... done");
                }
                break;
            }
        } catch (Exception e) {
            log("... the windows service installation is incomplete.");
            log(e);
        } finally {
            // The sc.exe copy in the install directory is removed whatever the outcome, and errors
            // while removing it are ignored.
            try {
                if (scExeTmp.canWrite()) {
                    scExeTmp.delete();
                }
            } catch (Exception e) {
            }
        }

        return ok;
    }

    /**
     * A bufferSize of 0 means no size argument. On code 122 the query is retried once with a
     * larger size: the number found by a search from offset 1, or 8192 when none is found or it is
     * not larger. A second 122 at 8192 throws.
     */
    private boolean getServiceConfig(final int bufferSize) throws InterruptedException, IOException, RuntimeException {
        String sBufferSize = bufferSize == 0 ? "" : bufferSize + "";
        ProcessResult pr = exec(new String[] { scExe, "qc", serviceName, sBufferSize });

        // Strips the indentation that follows each line break, so the field regexes below see
        // left-aligned lines.
        pr.stdout = pr.stdout.replaceAll("(?<=\\r*\\n)\\s*", "").trim();
        // Captures the first number after "[SC]" and non-digit text, e.g. "[SC] OpenService FAILED
        // 1060:" gives 1060. When sc exits with 0, that number replaces the exit value.
        Matcher m = Pattern.compile("\\[SC\\][^\\r\\n\\d]+(\\d+)[^\\r\\n\\d]?", Pattern.CASE_INSENSITIVE).matcher(pr.stdout);

        if (pr.exitValue == 0) {
            if (m.find()) {
                pr.exitValue = Integer.parseInt(m.group(1));
            }
        }

        switch (pr.exitValue) {
        case 0:
            // Takes the BINARY_PATH_NAME value up to the end of its line. If the field is missing,
            // replaceFirst leaves the whole output.
            String binPath = Pattern.compile(".*\\s+BINARY_PATH_NAME\\s*:\\s*([^\\r\\n]+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(pr.stdout).replaceFirst("$1");
            log("... service %1$s already exists which invokes %n%2$s", new Object[] { serviceName, binPath });

            LinkedHashMap<String, String> curBinPathOptions = parseBinPath(binPath);

            // writeBinPath removes "-exe" from curBinPathOptions, so only the executable reported
            // by the start script survives the merge.
            binPath = writeBinPath(curBinPathOptions);

            pr = exec(new String[] { startScript, "get_service_bin_path" });
            LinkedHashMap<String, String> newBinPathOptions = updateBinPath(curBinPathOptions, parseBinPath(pr.stdout));
            String newBinPath = writeBinPath(newBinPathOptions);

            if (!binPath.equals(newBinPath)) {
                log("... trying to change the service configuration to invoke %n%1$s", new Object[] { newBinPath });
                // The path is wrapped in quotes and inner quotes are escaped for sc, e.g.
                // "C:\s.exe" -id=a becomes "\"C:\s.exe\" -id=a".
                newBinPath = "\"" + newBinPath.trim().replaceAll("\"", "\\\\\"") + "\"";
                if (changeServiceConfig("binPath=", newBinPath)) {
                    return startService();
                } else {
                    return false;
                }
            }
            log("... the service configuration is correct");
            return startService();

        case 122:
            if (bufferSize == 8192) {
                throw new RuntimeException(String.format("Configuration of the windows service %1$s couldn't be determined: %n%2$s", serviceName, pr.stdout));
            } else {
                int newBuffer = bufferSize;
                if (m.find(1)) {
                    newBuffer = Integer.parseInt(m.group(1));
                }
                if (newBuffer <= bufferSize) {
                    newBuffer = 8192;
                }
                return getServiceConfig(newBuffer);
            }

        case 1060: // ERROR_SERVICE_DOES_NOT_EXIST
            return installService();
        default:
            throw new RuntimeException(String.format("Configuration of the windows service %1$s couldn't be determined: %n%2$s", serviceName, pr.stdout));
        }
    }

    /**
     * Runs "sc config <service>" with the given option/value pairs. The exit value is read the
     * same way as in getServiceConfig, and any positive result throws with sc's output.
     */
    private boolean changeServiceConfig(final String... options) throws InterruptedException, IOException, RuntimeException {
        String[] params = new String[options.length + 3];
        params[0] = scExe;
        params[1] = "config";
        params[2] = serviceName;

        for (int i = 0; i < options.length; i++) {
            params[i + 3] = options[i];
        }

        ProcessResult pr = exec(params);

        pr.stdout = pr.stdout.replaceAll("(?<=\\r*\\n)\\s*", "").trim();
        Matcher m = Pattern.compile("\\[SC\\][^\\r\\n\\d]+(\\d+)[^\\r\\n\\d]?", Pattern.CASE_INSENSITIVE).matcher(pr.stdout);

        if (pr.exitValue == 0) {
            if (m.find()) {
                pr.exitValue = Integer.parseInt(m.group(1));
            }
        }

        if (pr.exitValue > 0) {
            throw new RuntimeException(pr.stdout);
        }
        return true;
    }

    /**
     * Returns true without starting when the action is INSTALL. It refuses to start when
     * dbConnectionError, which InstallDbTables sets on failure, holds a message.
     */
    private boolean startService() throws InterruptedException, IOException, RuntimeException {

        if (action == InstallAction.INSTALL) {
            return true;
        }

        final String prevError = idata.getVariable("dbConnectionError");
        if (prevError != null && prevError.length() > 0) {
            log("... the service %1$s won't be (re)started due to a previuos database connection error.", new Object[] { serviceName });
            return false;
        }

        ProcessResult pr = exec(60, new String[] { scExe, "start", serviceName });

        // Code 1056, whether in the exit value or in the output text, leads to a restart through
        // the start script instead of a failure.
        if (pr.exitValue == 1056 || pr.stdout.indexOf(" 1056") > -1) {
            return restartService();
        } else if (pr.exitValue == 0) {
            return true;
        } else {
            log("... the service %1$s couldn't be started", new Object[] { serviceName });
            log(pr.stderr.replaceAll("(?<=\\r*\\n)\\s*", "").trim());
            log("... for more information look at %1$s", new Object[] { idata.getVariable("APPDATA_PATH") + "\\logs\\scheduler.log" });
            return false;
        }
    }

    private boolean restartService() throws InterruptedException, IOException, RuntimeException {
        // The restart is sent to the running service as an XML command through the start script;
        // it counts as successful only if "<ok/>" appears in the output.
        ProcessResult pr = exec(new String[] { startScript, "command", "\"<modify_spooler cmd='terminate_and_restart'/>\"" });
        if (pr.stdout.indexOf("<ok/>") > -1) {
            log("... the service %1$s is restarted", new Object[] { serviceName });
            return true;
        } else {
            log("... restarting service %1$s failed: %n%2$s", new Object[] { serviceName, pr.stdout });
            return false;
        }
    }

    private boolean installService() throws InterruptedException, IOException, RuntimeException {
        ProcessResult pr = exec(new String[] { startScript, "install" });

        if (pr.stdout.trim().length() > 0) {
            log(pr.stdout);
        }

        if (pr.stderr.length() > 0) { // error 0x431 (service already exists) is tolerated
            if (pr.stderr.indexOf("MSWIN-00000431") == -1) {
                throw new RuntimeException(pr.stderr);
            }
        }

        // The start result is ignored here, so the auto start mode is set even if starting failed.
        startService();

        return changeServiceConfig("start=", "auto");
    }

    /**
     * Prefixes the text with "-exe=" so the leading executable is keyed under -exe alongside the
     * other options; writeBinPath reads that key back.
     */
    private LinkedHashMap<String, String> parseBinPath(final String binPathValue) throws IOException {
        return parseOptions("-exe=" + binPathValue.trim());
    }

    /**
     * Mutates both maps and returns newBinPath. For example, cur {-exe=a, -id=x, -backup=,
     * -port=1} with new {-exe=b, -id=y} gives {-exe=b, -id=y, -port=1}. Keys present in new, and
     * the cluster flags, are dropped from cur. -backup-precedence is kept only if new has -backup.
     */
    private LinkedHashMap<String, String> updateBinPath(final LinkedHashMap<String, String> curBinPath, final LinkedHashMap<String, String> newBinPath) {
        for (String key : newBinPath.keySet()) {
            if (curBinPath.containsKey(key)) {
                curBinPath.remove(key);
            }
        }
        for (String key : Arrays.asList(new String[] { "-exclusive", "-backup", "-distributed-orders" })) {
            if (curBinPath.containsKey(key)) {
                curBinPath.remove(key);
            }
        }
        if (curBinPath.containsKey("-backup-precedence")) {
            if (!newBinPath.containsKey("-backup")) {
                curBinPath.remove("-backup-precedence");
            }
        }
        newBinPath.putAll(curBinPath);
        return newBinPath;
    }

    /**
     * Quotes the executable, then appends the remaining options. It removes "-exe" from the map
     * passed in, which callers rely on.
     */
    private String writeBinPath(final LinkedHashMap<String, String> binPath) {
        String result = "\"" + binPath.get("-exe") + "\" ";
        binPath.remove("-exe");
        return result + writeOptions(binPath);
    }
}
