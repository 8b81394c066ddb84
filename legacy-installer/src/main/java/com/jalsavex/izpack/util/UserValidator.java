/*
 * Validates the account the service will run as. validateUser reads serviceAccount on Windows and
 * USER_NAME elsewhere, and accepts a missing or blank name without lookup. Otherwise the account
 * is looked up, and an IOException means ERROR. During the check userValidationError holds the
 * account name; only a successful lookup clears it to empty.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.ProcessHelper;

import java.io.IOException;
import java.nio.file.FileSystems;

/**
 * Checks the account the web service runs as: on Windows the service account (empty means the
 * local system account), elsewhere the user the installation belongs to.
 */
public class UserValidator {
    /**
     * The same id serves for error and warning messages.
     */
    private String errorMessageId = "user.validation.error";

    public DataValidator.Status validateUser(AutomatedInstallData idata) {
        String account = idata.getVariable(OsVersion.IS_WINDOWS ? "serviceAccount" : "USER_NAME");
        if (account == null || account.trim().isEmpty()) {
            return DataValidator.Status.OK;
        }
        idata.setVariable("userValidationError", account);
        try {
            if (OsVersion.IS_WINDOWS) {
                ProcessHelper.getWindowsAccount(account);
            } else {
                // An unknown name makes lookupPrincipalByName throw
                // UserPrincipalNotFoundException, an IOException, which gives ERROR below.
                FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(account.trim());
            }
        } catch (IOException e) {
            // userValidationError keeps the failing account name here.
            return DataValidator.Status.ERROR;
        }
        idata.setVariable("userValidationError", "");
        return DataValidator.Status.OK;
    }

    public String getErrorMessageId() {
        return errorMessageId;
    }

    public String getWarningMessageId() {
        return errorMessageId;
    }

    public boolean getDefaultAnswer() {
        return false;
    }
}
