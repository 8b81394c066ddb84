/*
 * Comments out selected `--module=` lines in the Jetty start.ini under APPDATA_PATH; run seeds
 * only "logging". deactivateModules rebuilds the whole text line by line and marks each module
 * whose line it prefixed with "#". It writes the file back only if at least one module was marked.
 * run catches every exception and always returns true.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class DeactivateJettyModules extends ProcessHelper {

    /**
     * Maps a module name to whether a line for it was commented out in this pass.
     */
    private Map<String, Boolean> modules = new HashMap<String, Boolean>();

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        try {
            modules.put("logging", false);
            idata = AutomatedInstallData.getInstance();
            this.handler = handler;
            deactivateModules(Paths.get(idata.getVariable("APPDATA_PATH"), "start.ini"));
        } catch (Exception e) {
            log(e);
        }

        return true;
    }

    public void deactivateModules(Path startIni) throws Exception {

        if (Files.exists(startIni)) {
            log("");
            log(60, "+" + repeat('-', 120));
            log("|   Remove obsolete Jetty modules in ./jetty_base/start.ini");
            log(60, "+" + repeat('-', 120));
            if (Files.isWritable(startIni) && Files.isReadable(startIni)) {
                StringBuilder writer = new StringBuilder();
                Consumer<String> consumer = (line) -> {
                    // The rest of the line must equal the module name exactly, so
                    // "--module=logging,server" is not matched. Lines already starting with "#"
                    // are left as they are, so a rerun adds no second "#".
                    if (line.trim().startsWith("--module=")) {
                        String module = line.trim().replaceFirst("^\\s*--module=", "");
                        if (modules.containsKey(module)) {
                            writer.append("#");
                            modules.put(module, true);
                        }
                    }
                    // Every line is rewritten with `newline`, so the file's original line endings
                    // are replaced.
                    writer.append(line + newline);
                };

                try (Stream<String> lines = Files.lines(startIni)) {
                    lines.forEach(consumer);
                }

                if (modules.containsValue(true)) {
                    // getBytes uses the platform default charset.
                    Files.write(startIni, String.valueOf(writer).getBytes());
                    for (String module : modules.keySet()) {
                        if (modules.get(module)) {
                            log("...module %s is deactivated", module);
                        }
                    }
                } else {
                    log("...nothing to do");
                }
            } else {
                log("%s is not readable or writable", startIni.toString());
                updateInstallResult();
            }
        }
    }
}
