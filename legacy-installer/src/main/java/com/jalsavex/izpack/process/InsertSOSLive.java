/*
 * Moves template configuration files from config/live/<source> under APPDATA_PATH into
 * config/live/sos, keeping each file's relative subpath. The source is args[0] or ".sos-templates"
 * by default. A file missing in the target is moved. An existing target is left alone, except
 * .job.xml and .job_chain.xml files in a "notification" folder, which are overwritten by a copy.
 * run sets targetSOSConfFilesDir and srcNameCount, which update needs to map paths, and folders
 * emptied by the moves are deleted.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

public class InsertSOSLive extends ProcessHelper {

    private Path targetSOSConfFilesDir = null;
    /**
     * Number of path names in the source root. Example: root /d/config/live/.sos-templates has 4,
     * so file .../.sos-templates/notification/a.job.xml maps through subpath(4, 6) to
     * .../sos/notification/a.job.xml.
     */
    private int srcNameCount = 0;

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        String srcDirName = ".sos-templates";

        if (args.length > 0) {
            srcDirName = args[0];
        }

        Path srcSOSConfFilesDir = Paths.get(idata.getVariable("APPDATA_PATH"), "config", "live", srcDirName);
        targetSOSConfFilesDir = Paths.get(idata.getVariable("APPDATA_PATH"), "config", "live", "sos");
        srcNameCount = srcSOSConfFilesDir.getNameCount();

        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Add configuration files to ./config/live/sos");
        log(60, "+" + repeat('-', 120));

        // An exception stops the walk where it happened; it is logged and `ok` stays true.
        try {
            update(srcSOSConfFilesDir.toFile());
            log("... done");
        } catch (Exception e) {
            log("... error occurred:");
            log(e.getClass().getSimpleName());
            log(e);
        }

        return ok;
    }

    private void update(File srcDir) throws IOException {

        // A missing source folder makes the whole step a no-op.
        if (srcDir.isDirectory()) {

            File[] files = srcDir.listFiles();

            // Folders sort before files, so subfolders are processed first.
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory()) {
                        if (!f2.isDirectory()) {
                            return -1;
                        }
                    } else {
                        if (f2.isDirectory()) {
                            return 1;
                        }
                    }
                    return 0;
                }

            });

            for (File file : files) {
                if (file.isDirectory()) {
                    update(file);
                } else {

                    Path src = file.toPath();

                    Path target = Paths.get(targetSOSConfFilesDir.toString(), src.subpath(srcNameCount, src.getNameCount()).toString());

                    if (!Files.exists(target)) {
                        Path targetParent = target.getParent();
                        if (!Files.exists(targetParent)) {
                            Files.createDirectories(targetParent);
                        }
                        Files.move(src, target);
                    } else if ("notification".equals(src.getParent().getFileName().toString())) {
                        if (src.getFileName().toString().endsWith(".job.xml") || src.getFileName().toString().endsWith(".job_chain.xml")) {
                            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            // Runs after the children were handled, so a parent emptied by removing its subfolders
            // is deleted too; delete failures are ignored.
            if (srcDir.list().length == 0) {
                try {
                    Files.delete(srcDir.toPath());
                } catch (Exception iox) {

                }
            }
        }
    }

    /**
     * Runs the step outside the installer with APPDATA_PATH set on a new AutomatedInstallData and
     * the arguments passed through as the source folder name.
     */
    public static void main(String[] args) throws Exception {
        AutomatedInstallData idata = new AutomatedInstallData();
        idata.setVariable("APPDATA_PATH", "C:/Temp/testInstall");
        new InsertSOSLive().run(null, args);
    }

}
