/*
 * Creates the installation's symbolic links. It links the install folder and the data folder to
 * each other when the data folder lies outside the install folder, and links data/logs to a log
 * folder under /var/log. It also adds JOC subfolder links, link/target pairs passed as arguments,
 * and agent log and pid folders. On Linux it links libsosperlscript.so to the library build
 * matching the installed perl. Every link goes through the Path-based createSymlink, which logs
 * and swallows its own errors and clears nothingToDo. The version helpers turn N.N.N into
 * fixed-width strings so that plain string comparison orders versions.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class CreateSymlinks extends ProcessHelper {

    /**
     * Cleared by every createSymlink attempt, including failed ones; if it stays true, run logs
     * "nothing to do".
     */
    private boolean nothingToDo = true;

    /**
     * Sorts newest first, since v2 is compared with v1. Names without a N.N.N.so suffix rank as
     * 0.0.0 and sort last.
     */
    Comparator<File> versionComparator = new Comparator<File>() {

        @Override
        public int compare(File f1, File f2) {
            String v1 = getComparableVersion(f1);
            String v2 = getComparableVersion(f2);
            return v2.compareTo(v1);
        }
    };

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        File symlink = null;
        File target = null;
        File installDir = new File(idata.getInstallPath());
        File appDataDir = new File(idata.getVariable("APPDATA_PATH"));
        File logDir = new File(idata.getVariable("LOGDIR_PATH"));
        File libPath = new File(installDir, "lib");
        File jocPath = new File(installDir, "operations_gui");
        String installDirSymName = "scheduler_home";
        String appDataDirSymName = "scheduler_data";
        // This is a string prefix test, so both /var/log/x and /var/logs count as under /var/log.
        boolean flgVarLog = logDir.getAbsolutePath().startsWith("/var/log");

        HashMap<File, File> paths = new HashMap<File, File>();
        int argsLength = args.length;
        // Arguments are read as (link, target) pairs. Names not starting with "/" are resolved
        // against <install>/lib, and a trailing unpaired argument is ignored. A pair is dropped
        // when its target does not exist, and a repeated link replaces the earlier pair.
        for (int i = 0; i < argsLength; i += 2) {
            if (i + 1 < argsLength) {
                if (args[i].startsWith("/")) {
                    symlink = new File(args[i]);
                } else {
                    symlink = new File(libPath, args[i]);
                }
                if (args[i + 1].startsWith("/")) {
                    target = new File(args[i + 1]);
                } else {
                    target = new File(libPath, args[i + 1]);
                }
                if (target.exists()) {
                    paths.put(symlink, target);
                }
            }
        }

        boolean flgSetupHasTwoPaths = setupHasTwoPaths(installDir, appDataDir);

        boolean withSymlinkOfLibSOSPerlScript = false;
        if (idata.getVariable("installMode") != null) {
            // The perl library link is made only in the install and agent modes.
            withSymlinkOfLibSOSPerlScript = idata.getVariable("installMode").equals("install") || idata.getVariable("installMode").equals("agent");
            if (idata.getVariable("installMode").contains("jade")) {
                installDirSymName = "yade_home";
                appDataDirSymName = "yade_data";
            }
            // The tests run in order, so a mode containing both "jade" and "joc" ends with the JOC
            // names.
            if (idata.getVariable("installMode").contains("joc")) {
                installDirSymName = "joc_home";
                appDataDirSymName = "jetty_base";
            }
            if (idata.getVariable("installMode").equals("universalagent")) {
                installDirSymName = "agent_home";
                // The data link name depends on the port, e.g. schedulerPort 4445 gives var_4445.
                appDataDirSymName = "var_" + idata.getVariable("schedulerPort");
                String logPath = idata.getVariable("logPath");
                if (logPath != null && logPath.length() > 0) {
                    File logPathObj = new File(logPath);
                    // A custom log folder is linked as <data>/logs only when it exists and its
                    // path does not start with APPDATA_PATH.
                    if (!logPathObj.getAbsolutePath().startsWith(idata.getVariable("APPDATA_PATH"))) {
                        if (logPathObj.exists()) {
                            paths.put(new File(appDataDir, "logs"), logPathObj);
                        }
                    }
                }
                String pidFilesDir = idata.getVariable("pidFilePath");
                if (pidFilesDir != null && pidFilesDir.length() > 0) {
                    File pidFiles = new File(pidFilesDir);
                    // Unlike the log path, this compares the raw variable string, not its absolute
                    // form.
                    if (!pidFilesDir.startsWith(idata.getVariable("APPDATA_PATH"))) {
                        if (pidFiles.exists()) {
                            paths.put(new File(appDataDir, "pidfiles"), pidFiles);
                        }
                    }
                }
            }
        }

        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Create few symlinks");
        log(60, "+" + repeat('-', 120));

        // Both cross links exist only when the data folder is outside the install folder, so
        // neither tree links into itself.
        if (flgSetupHasTwoPaths) {
            createSymlink(new File(appDataDir, installDirSymName), installDir);
            createSymlink(new File(installDir, appDataDirSymName), appDataDir);
        }

        if (flgVarLog) {

            File appDataLogDir = new File(appDataDir, "logs");

            if (!appDataLogDir.exists()) {
                // Skipped when <data>/logs already exists, because createSymlink would not replace
                // a real folder.
                createSymlink(appDataLogDir, logDir, false);
            }
        }

        if (jocPath.exists()) {
            log("... create symlinks for JOC");

            File linkToConfig = new File(jocPath, "scheduler_data/config");
            if (linkToConfig.exists()) {
                // An existing config entry is removed. File.delete only succeeds for a file, a
                // symlink or an empty folder.
                if (linkToConfig.delete()) {
                }
            }

            File subFolderJOC = new File(jocPath, "scheduler_data");
            if (!subFolderJOC.exists()) {
                subFolderJOC.mkdir();
            }

            if (subFolderJOC.exists()) {

                // Targets are relative when the data folder lies inside the install folder.
                createSymlink(new File(subFolderJOC, "jobs"), new File(appDataDir, "jobs"), !flgSetupHasTwoPaths);
                createSymlink(new File(subFolderJOC, "logs"), new File(appDataDir, "logs"), !flgSetupHasTwoPaths);

            } else {
                log(subFolderJOC.getAbsolutePath() + " does not exist");
            }
        }

        // Argument and agent links are made after the fixed ones; HashMap gives no fixed order
        // among them.
        for (File key : paths.keySet()) {
            createSymlink(key, paths.get(key));
        }

        if (OsVersion.IS_LINUX && withSymlinkOfLibSOSPerlScript) {
            String perlVersion = "";
            try {
                // `printf "%vd", $^V` prints perl's version as dotted numbers, e.g. 5.26.1.
                ProcessResult pr = this.exec(new String[] { "sh", "-c", "perl -e '{printf \"%vd\",$^V}'" });
                if (pr.exitValue == 0) {
                    perlVersion = pr.stdout.trim();
                }
            } catch (RuntimeException re) {
                log(re);
            } catch (Exception ex) {

            }
            if (perlVersion.length() == 0) {
                log("... the version of a perl installation couldn't find out.");
            } else {
                log(String.format("... the perl version is %1$s", perlVersion));
            }
            if (perlVersion.length() > 0) {
                perlVersion = getComparableVersion(perlVersion);
                // Only names of the form libsosperlscript.N.N.N.so in the lib folder are matched,
                // ignoring case.
                Vector<File> libsosperlscripts = SOSFile.getFilelist(libPath.getAbsolutePath(), "^libsosperlscript(\\.\\d+){3}\\.so$", Pattern.CASE_INSENSITIVE);
                if (libsosperlscripts.size() > 0) {
                    // Walking newest to oldest, the loop keeps the last build whose version is not
                    // below perl's. Example: with builds 5.30.0, 5.26.1 and 5.16.3 and perl
                    // 5.26.1, it picks 5.26.1. With perl 5.26.3 it picks 5.30.0. If every build is
                    // older than perl, it keeps the first, newest build.
                    Collections.sort(libsosperlscripts, versionComparator);
                    File curScript = libsosperlscripts.firstElement();
                    int compare;
                    for (File libsosperlscript : libsosperlscripts) {
                        compare = getComparableVersion(libsosperlscript).compareTo(perlVersion);
                        if (compare < 0) {
                            break;
                        }
                        curScript = libsosperlscript;
                    }
                    createSymlink(new File(libPath, "libsosperlscript.so"), curScript);
                }
            }
        }

        if (nothingToDo) {
            log("... nothing to do");
        }

        return ok;
    }

    /**
     * Absolute targets unless both paths share a parent.
     */
    private boolean createSymlink(File symlink, File target) {
        return createSymlink(symlink, target, false);
    }

    private boolean createSymlink(File symlink, File target, boolean useRelativePath) {
        return createSymlink(Paths.get(symlink.getAbsolutePath()), Paths.get(target.getAbsolutePath()), useRelativePath);
    }

    /**
     * Always returns true; failures are only logged. A missing target is reported as
     * NoSuchFileException. A symlink pointing elsewhere is deleted and recreated, while a real
     * file or folder at the link path is left alone. Example: link /a/lib/x with target /a/lib/y
     * shares a parent, so the link is written as "y".
     */
    private boolean createSymlink(Path link, Path dest, boolean useRelativePath) {
        try {
            nothingToDo = false;
            if (!Files.exists(dest)) {
                log("... trying to create symlink %n%1$s%n    -> %2$s", link.toString(), dest.toString());
                throw new NoSuchFileException(String.format("The symlink target %1$s doesn't exist.", dest.toString()));
            }
            if (!useRelativePath && (link.getParent().equals(dest.getParent()))) {
                useRelativePath = true;
            }
            if (useRelativePath) {
                try {
                    dest = link.getParent().relativize(dest);
                } catch (Exception e) {
                    // ignore Error and use absolute path
                }
            }
            log("... trying to create symlink %n%1$s%n    -> %2$s", link.toString(), dest.toString());
            // The stored target is compared as a string, so an absolute and a relative form of the
            // same place count as different and the link is replaced.
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(link)) {
                Path linkPointsTo = Files.readSymbolicLink(link);
                if (linkPointsTo.toString().equals(dest.toString())) {
                    log("... already exists.");
                    return true;
                }
                try {
                    Files.delete(link);
                } catch (NoSuchFileException ee) {
                    log("%1$s is a broken symlink (-> %2$s).%nPlease delete it manually and restart the installation.", link.toString(),
                            dest.toString());
                    throw ee;
                }
            }
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                log("A %1$s '%2$s' already exists.%nSymlink cannot be created.", (Files.isDirectory(link, LinkOption.NOFOLLOW_LINKS) ? "folder" : "file"),
                        link.toString());
            } else {
                try {
                    Files.createSymbolicLink(link, dest);
                    log("... done.");
                } catch (FileAlreadyExistsException e) {
                    log("... already exists.");
                }
            }
        } catch (Exception e) {
            log(e.getClass().getSimpleName() + ":");
            log(e);
        }
        return true;
    }

    /**
     * Returns false if either path is not a folder, if the data folder's canonical path is inside
     * the install folder's, or on any exception. Paths.startsWith compares whole names, so
     * /opt/sched_data is not inside /opt/sched.
     */
    private boolean setupHasTwoPaths(File installDir, File appDataDir) {
        try {
            if (!installDir.isDirectory() || !appDataDir.isDirectory()) {
                return false;
            }
            String schedulerHome = installDir.getCanonicalPath();
            String schedulerData = appDataDir.getCanonicalPath();
            if (Paths.get(schedulerData).startsWith(Paths.get(schedulerHome))) {
                return false;
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes N.N.N from a name ending in .N.N.N.so; any other name gets the value of version 0.0.0.
     */
    private String getComparableVersion(File f) {

        if (f.getName().matches(".*\\.\\d+\\.\\d+\\.\\d+\\.so")) {
            return getComparableVersion(f.getName().replaceFirst(".*\\.(\\d+\\.\\d+\\.\\d+)\\.so$", "$1"));
        }
        return "100010001000";
    }

    private String getComparableVersion(String version) {
        // to find the biggest version, we must compare for every part of the version tree the max.
        // make it simple: every part tree of a version contains only 3 diggits

        // each part is shifted by 1000 so that all parts have the same length

        int v1 = 0;
        int v2 = 0;
        int v3 = 0;

        // Example: "5.26.1" gives "1005"+"1026"+"1001" = "100510261001". Parts must stay below
        // 9000 for every piece to have four digits, and input that is not N.N.N yields
        // "100010001000".
        if (version.matches("\\d+\\.\\d+\\.\\d+")) {
            String[] versions = version.split("\\.");
            v1 = Integer.parseInt(versions[0]);
            v2 = Integer.parseInt(versions[1]);
            v3 = Integer.parseInt(versions[2]);
        }

        return 1000 + v1 + "" + (1000 + v2) + "" + (1000 + v3);
    }

}
