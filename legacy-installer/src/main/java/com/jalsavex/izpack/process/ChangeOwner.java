/*
 * Hands ownership of the installed and application data directories to the configured user on
 * POSIX systems during installation. It first makes web, web/custom and custom.inc.php writable
 * for everyone. Unless the user is root or already the JVM user, it looks up the user's group with
 * the groups command and sets that group on the install tree when the tree lies outside the home
 * directory. It then runs a chain of chown calls chosen by install mode and path location. The
 * first nonzero exit code stops the chain and is reported as an error; every error is logged
 * rather than thrown.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Change owner of a directory tree
 */
public class ChangeOwner extends ProcessHelper {

    /**
     * Returns the inherited ok flag after the run; exceptions from the ownership steps are caught
     * and logged, so they do not stop the installer.
     */
    @Override
    public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        String home = idata.getVariable("USER_HOME");
        String user = idata.getVariable("USER_NAME");

        // This is the account the JVM runs as; when it equals USER_NAME, files created by the
        // installer already belong to that user and chown is skipped.
        String system_user = System.getProperty("user.name");

        String appDataPath = idata.getVariable("APPDATA_PATH");
        String installPath = idata.getInstallPath();

        // These parents are the starting points of the upward chown loops that run when a path
        // lies under the home directory.
        File appDataPathParent = new File(appDataPath).getParentFile();
        File installPathParent = new File(installPath).getParentFile();

        File webPath = new File(idata.getInstallPath(), "web");
        File webCustomPath = new File(webPath, "custom");
        File webCustomFile = new File(webCustomPath, "custom.inc.php");

        File configDir = new File(appDataPath, "config");
        File logDir = new File(appDataPath, "logs");
        File sslDir = new File(appDataPath, "ssl");
        // LOGDIR_PATH need not lie under APPDATA_PATH, yet it is handled together with the appData
        // subdirectories below.
        File varLogDir = new File(idata.getVariable("LOGDIR_PATH"));
        File mailDir = new File(appDataPath, "mail");
        File schedulerHomeDir = new File(appDataPath, "scheduler_home");
        File jobsDir = new File(appDataPath, "jobs");
        File filesDir = new File(appDataPath, "files");
        File jadeWarDir = new File(appDataPath, "jade_history_viewer");
        // A missing or non-Boolean attribute leaves the flag false, because the failed cast is
        // swallowed.
        Object noUserPathPanelObj = idata.getAttribute("NoUserPathPanelVariable");
        boolean noUserPathPanelVar = false;
        File[] appDataSubDirs = new File[] { configDir, logDir, mailDir, jobsDir, sslDir, schedulerHomeDir, varLogDir, filesDir, jadeWarDir };

        // Either attribute may be null; each is replaced by the home directory before its upward
        // loop.
        String firstExistParentOfInstallPath = (String) idata.getAttribute("firstExistParentOfInstallPath");
        String firstExistParentOfAppDataPath = (String) idata.getAttribute("firstExistParentOfAppDataPath");

        if (noUserPathPanelObj != null) {
            try {
                noUserPathPanelVar = (Boolean) noUserPathPanelObj;
            } catch (Exception noUserEx) {

            }
        }

        // The conditions short-circuit, and setWritable is part of the test, so custom.inc.php is
        // only opened up when both directories exist and both permission changes succeed.
        if (webPath.exists() && webPath.setWritable(true, false) && webCustomPath.exists() && webCustomPath.setWritable(true, false)) {
            if (webCustomFile.exists()) {
                webCustomFile.setWritable(true, false);
            }
        }

        log("");
        log(60, "+" + repeat('-', 120), new Object[0]);
        log("|   Change owner in %1$s to %2$s", appDataPath, user);
        log(60, "+" + repeat('-', 120), new Object[0]);

        // With root as the target user, or the installer already running as that user, there is no
        // owner to change.
        if (user.equals("root") || system_user.equals(user)) {
            log("... nothing to do");
        } else {
            try {
                ProcessResult result = new ProcessResult();
                String group = null;

                try {
                    result = exec(new String[] { "groups", user });

                    if (result.exitValue == 0 && result.stdout.trim().length() > 0) {
                        // Takes the first group after "user :". For example, "alice : staff wheel"
                        // gives "staff". If the output has no such prefix, the first listed group
                        // is taken.
                        group = result.stdout.trim().replaceFirst("^(" + user + "\\s*:\\s*)?([^ ]+).*$", "$2");
                        log("... the user group of \"%1$s\" is \"%2$s\".", user, group);
                        // From here on chown receives "user:group", for example "alice:staff", so
                        // each later chown sets both owner and group.
                        user = user + ":" + group;
                    } else {
                        throw new Exception(result.stderr);
                    }
                } catch (Exception groupEx) {
                    // The group stays null, which skips the group walk below; chown then runs with
                    // the bare user name.
                    log("... the primary user group of \"%1$s\" couldn't find out.", user);
                    log(groupEx);
                }

                try {
                    // A path under home is handled by the recursive chown further down; outside
                    // home only the group is changed, and only when one was found.
                    if (!installPath.startsWith(home) && group != null) {
                        final GroupPrincipal groupPrincipal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByGroupName(group);
                        Path installP = Paths.get(installPath);

                        // Symbolic links are not followed when setting the group. A directory
                        // whose group cannot be set is skipped with its whole subtree, a failing
                        // file is only logged, and entries that cannot be read are passed over.
                        Files.walkFileTree(installP, new FileVisitor<Path>() {

                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                                try {
                                    Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
                                } catch (Exception e1) {
                                    log(e1);
                                    return FileVisitResult.SKIP_SUBTREE;
                                }

                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                                try {
                                    Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
                                } catch (Exception e2) {
                                    log(e2);
                                }

                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                                return FileVisitResult.CONTINUE;
                            }

                        });

                        // Every ancestor up to the root gets read and execute for others, so the
                        // tree can be reached by users who are not its owner.
                        Path installParent = installP.getParent();

                        while (installParent != null) {
                            setOthersReadExecutePermission(installParent);
                            installParent = installParent.getParent();
                        }
                    }
                } catch (Exception installEx) {
                    log("... the user group \"%1$s\" isn't successfully set in \"%2$s\"", group, installPath);
                    log(installEx);
                }

                // Each later chown runs only while this is still 0. The first failure therefore
                // stops the rest, and result keeps that command's stderr for the exception below.
                int exitValue = 0;

                // In JOC mode with Jetty, the whole appData tree is changed recursively, then the
                // log directory, then /etc/default/joc without recursion.
                if ("joc".equals(idata.getVariable("installMode")) && "yes".equals(idata.getVariable("withJettyInstall"))) {
                    result = exec(120L, new String[] { "chown", "-R", user, appDataPath });
                    exitValue = result.exitValue;

                    if (varLogDir.exists() && exitValue == 0) {
                        result = exec(120L, new String[] { "chown", "-R", user, varLogDir.getAbsolutePath() });
                        exitValue = result.exitValue;
                    }

                    File etcDefaultJoc = new File("/etc/default/joc");

                    if (etcDefaultJoc.exists() && exitValue == 0) {
                        result = exec(new String[] { "chown", user, etcDefaultJoc.getAbsolutePath() });
                        exitValue = result.exitValue;
                    }
                } else if (noUserPathPanelVar) {
                    if (logDir.exists()) {
                        logDir.setWritable(true, false);
                    }

                    if (varLogDir.exists()) {
                        varLogDir.setWritable(true, false);
                    }
                } else {
                    // In other modes only the listed subdirectories that exist are changed
                    // recursively; the appData root itself is not changed here.
                    for (File subDir : appDataSubDirs) {
                        if (subDir.exists() && exitValue == 0) {
                            result = exec(120L, new String[] { "chown", "-R", user, subDir.getAbsolutePath() });
                            exitValue = result.exitValue;
                        }
                    }
                }

                // Under home, the appData directory itself and then each parent are changed
                // without recursion. For example, with appData /home/alice/a/b/data and first
                // existing parent /home/alice, chown runs on data, /home/alice/a/b and
                // /home/alice/a, then stops at /home/alice.
                if (appDataPath.startsWith(home)) {
                    if (exitValue == 0) {
                        result = exec(new String[] { "chown", user, appDataPath });
                        exitValue = result.exitValue;
                    }

                    if (firstExistParentOfAppDataPath == null) {
                        firstExistParentOfAppDataPath = home;
                    }

                    // The loop ends at the first existing parent, when a parent no longer has it
                    // as a prefix, or after a failed chown.
                    while (exitValue == 0 && !appDataPathParent.getAbsolutePath().equals(firstExistParentOfAppDataPath)
                            && appDataPathParent.getAbsolutePath().startsWith(firstExistParentOfAppDataPath)) {
                        result = exec(new String[] { "chown", user, appDataPathParent.getAbsolutePath() });

                        exitValue = result.exitValue;
                        appDataPathParent = appDataPathParent.getParentFile();
                    }
                }

                // This is the same scheme as for appData, except that the install path itself is
                // changed recursively.
                if (installPath.startsWith(home)) {
                    if (exitValue == 0) {
                        result = exec(120L, new String[] { "chown", "-R", user, installPath });
                        exitValue = result.exitValue;
                    }

                    if (firstExistParentOfInstallPath == null) {
                        firstExistParentOfInstallPath = home;
                    }

                    while (exitValue == 0 && !installPathParent.getAbsolutePath().equals(firstExistParentOfInstallPath)
                            && installPathParent.getAbsolutePath().startsWith(firstExistParentOfInstallPath)) {
                        result = exec(new String[] { "chown", user, installPathParent.getAbsolutePath() });
                        exitValue = result.exitValue;
                        installPathParent = installPathParent.getParentFile();
                    }
                }

                // result holds the command that failed, so its stderr describes this exit code.
                if (exitValue != 0) {
                    throw new Exception("chown command returns exit code " + exitValue + ": " + result.stderr);
                }

                log("... done");
            } catch (Exception ex) {
                log("... error occurred:");
                log(ex);
            }
        }

        return ok;
    }

    /**
     * Adds read and execute for others to the path's current permission set and keeps all other
     * bits. It writes the permissions only when at least one of the two was missing.
     */
    private void setOthersReadExecutePermission(Path path) throws IOException {
        Set<PosixFilePermission> perms = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).permissions();
        boolean hasExecutePermission = perms.contains(PosixFilePermission.OTHERS_EXECUTE);
        boolean hasReadPermission = perms.contains(PosixFilePermission.OTHERS_READ);

        if (!hasExecutePermission) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        if (!hasReadPermission) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }

        if (!hasReadPermission || !hasExecutePermission) {
            Files.setPosixFilePermissions(path, perms);
        }
    }
}
