/*
 * Checks that the main database settings are usable, either by requiring a dbms choice or by
 * reading a Hibernate configuration file through DbConnectionValidator. Outside the "install" and
 * "update" modes, a "yes" for sameDbConnection instead force-copies the reporting settings into
 * the main ones and accepts them. Error ids from the inner validator are passed on through
 * errorMessageId.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

import java.nio.file.Files;
import java.nio.file.Paths;

public class DbNotEmptyValidator implements DataValidator {

    /**
     * Initial id only; failures overwrite it and nothing resets it, so the missing-dbms ERROR
     * reports whichever id is current.
     */
    private String errorMessageId = "database.dbms.valid";

    @Override
    public DataValidator.Status validateData(AutomatedInstallData idata) {
        DbConnectionValidator dbValidator = new DbConnectionValidator();
        // True for "install" or "update"; any other or unset mode counts as false.
        boolean jobSchedulerInstallation = "install".equals(idata.getVariable("installMode")) || "update".equals(idata.getVariable("installMode"));
        String prefix = "";
        if (!jobSchedulerInstallation) {
            if ("yes".equals(idata.getVariable("sameDbConnection"))) {
                // The forced copy overwrites any main settings already entered.
                dbValidator.reportingToJsDb(idata, true);
                return DataValidator.Status.OK;
            }
            return validateHibernateFile(idata, prefix, jobSchedulerInstallation, dbValidator);
        } else {
            return validateHibernateFile(idata, prefix, jobSchedulerInstallation, dbValidator);
        }

    }

    /**
     * Both branches call this with prefix "", so only the main variables are checked.
     */
    private DataValidator.Status validateHibernateFile(AutomatedInstallData idata, String prefix, boolean jobSchedulerInstallation, DbConnectionValidator dbValidator) {
        String method = idata.getVariable(prefix + "databaseConfigurationMethod");

        // The path must be non-empty and exist before parsing; a parse exception is stored in
        // readHibernateError with id "hibernate.read.error".
        if ("withHibernateFile".equals(method)) {
            String hibernateConfFile = idata.getVariable(prefix + "hibernateConfFile");
            if (hibernateConfFile == null) {
                hibernateConfFile = "";
            }
            if (hibernateConfFile.isEmpty()) {
                errorMessageId = "UserInputPanel.file.notfile.message";
                return DataValidator.Status.ERROR;
            }

            try {
                if (Files.notExists(Paths.get(hibernateConfFile))) {
                    errorMessageId = "UserInputPanel.file.notfile.message";
                    return DataValidator.Status.ERROR;
                }
            } catch (Exception e) {
                errorMessageId = "UserInputPanel.file.notfile.message";
                return DataValidator.Status.ERROR;
            }

            try {
                DataValidator.Status status = dbValidator.readHibernateFile(idata, hibernateConfFile, prefix);
                if (status != DataValidator.Status.OK) {
                    // Takes over the inner validator's specific id, e.g.
                    // "hibernate.unsupported.dialect".
                    errorMessageId = dbValidator.getErrorMessageId();
                    return status;
                }
            } catch (Exception e) {
                idata.setVariable("readHibernateError", e.toString());
                errorMessageId = "hibernate.read.error";
                return DataValidator.Status.ERROR;
            }

            // The path is remembered only after a successful read.
            idata.setVariable(prefix + "hibernateConfFileDefault", hibernateConfFile);

        } else {
            String databaseDbms = idata.getVariable(prefix + "databaseDbms");
            // Without a Hibernate file a dbms key must be chosen; no id is set on this path.
            if (databaseDbms == null || databaseDbms.length() == 0) {
                return DataValidator.Status.ERROR;
            }
        }

        return DataValidator.Status.OK;
    }

    @Override
    public String getErrorMessageId() {
        return errorMessageId;
    }

    @Override
    public String getWarningMessageId() {
        return errorMessageId;
    }

    @Override
    public boolean getDefaultAnswer() {
        // Returns false, unlike DbConnectionValidator.
        return false;
    }

}
