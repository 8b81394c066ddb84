/*
 * Installer job that puts a hibernate configuration under APPDATA_PATH/config. When the prefixed
 * databaseConfigurationMethod variable is withHibernateFile, the file named by the prefixed
 * hibernateConfFile variable is copied there first. If a target exists, it is parsed and handed to
 * addC3p0, and written back only when that returns false. Exceptions are logged, not thrown.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.jalsavex.izpack.util.XmlInfo;

import java.io.File;

/**
 * Puts the hibernate configuration in place as ./config/&lt;prefix&gt;hibernate.cfg.xml: a file
 * the user chose on the database panel is copied there; then the c3p0 pool properties are added.
 */
public class CopyHibernateConfFile extends ProcessHelper {

    /**
     * Prefixes the two variable names and the file name; e.g. prefix "x_" reads
     * x_hibernateConfFile and writes x_hibernate.cfg.xml. Empty uses them unprefixed.
     */
    private String prefix = "";

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        // The inherited idata, handler and ok are refreshed on every run, since the inherited
        // helpers use them.
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        File target = new File(new File(idata.getVariable("APPDATA_PATH"), "config"), prefix + "hibernate.cfg.xml");
        String source = null;
        // Any other method, or none, leaves source null: nothing is copied and an existing target
        // is used as it is.
        if ("withHibernateFile".equals(idata.getVariable(prefix + "databaseConfigurationMethod"))) {
            source = idata.getVariable(prefix + "hibernateConfFile");
        }

        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Configuration of ./config/%1$s", target.getName());
        log(60, "+" + repeat('-', 120));

        try {
            // Canonical paths catch a source that already is the target under another spelling, so
            // a file is never copied onto itself.
            if (source != null && !source.isEmpty() && !new File(source).getCanonicalFile().equals(target.getCanonicalFile())) {
                mkdir(target.getParentFile());
                SOSFile.copyFile(new File(source), target);
                log("... %1$s copied", source);
            }
            // Reached also when nothing was copied; without a target addC3p0 has nothing to edit.
            if (!target.exists()) {
                log("... %1$s not found: nothing to do", target.getName());
                return ok;
            }
            XmlInfo hibernateDom = new XmlInfo(target);
            if (!addC3p0(hibernateDom, prefix, "joc".equals(idata.getVariable("installMode")))) {
                writeXML(target, hibernateDom.getDocument());
            }
            log("... done");
        } catch (Exception e) {
            log("... error occurred:");
            log(e);
        }
        return ok;
    }
}
