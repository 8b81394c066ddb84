/*
 * Validates the internal database connection through DbConnectionValidator and keeps its message
 * id for both getters. In install and update modes it passes false and then calls setUsingSameDB.
 * In other modes it checks only when sameDbConnection is not "yes", passing true.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;

public class InternalJDBCConnectionValidator implements DataValidator {

  private String errorMessageId = "dbconnection.validation.error";

  public DataValidator.Status validateData(final AutomatedInstallData idata) {
    DbConnectionValidator dbValidator = new DbConnectionValidator();
    DataValidator.Status status = DataValidator.Status.OK;
    boolean jobSchedulerInstallation = "install".equals(idata.getVariable("installMode"));
    // The two modes are combined with |=, so either "install" or "update" selects the first
    // branch.
    jobSchedulerInstallation |= "update".equals(idata.getVariable("installMode"));
    if (jobSchedulerInstallation) {
      status = dbValidator.validateData(idata, false);
      errorMessageId = dbValidator.getErrorMessageId();
      dbValidator.setUsingSameDB(idata);
    } else if (!"yes".equals(idata.getVariable("sameDbConnection"))) {
      // internalConnector is set to "yes" before the delegated check and stays set after it
      // returns.
      idata.setVariable("internalConnector", "yes");
      status = dbValidator.validateData(idata, true);
      errorMessageId = dbValidator.getErrorMessageId();
    }
    return status;
  }

  public String getErrorMessageId() {
    return errorMessageId;
  }

  public String getWarningMessageId() {
    return errorMessageId;
  }

  public boolean getDefaultAnswer() {
    return true;
  }

}
