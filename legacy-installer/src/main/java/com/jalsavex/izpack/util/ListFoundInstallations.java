/*
 * Publishes the directory names in the foundInstallations attribute as variables subDir.0 to
 * subDir.99. It removes subDir variables past the end of the list. For each of the 100 names it
 * registers a variable-existence condition with the id izpack.input.subDir.N, so rules can test
 * which slots are filled.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.rules.VariableExistenceCondition;
import com.izforge.izpack.util.AbstractUIHandler;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class ListFoundInstallations implements PanelAction {

  public void executeAction(final AutomatedInstallData idata, final AbstractUIHandler ah) {
    @SuppressWarnings("unchecked")
    List<File> foundInstallations = (List<File>) idata.getAttribute("foundInstallations");
    // no earlier step has listed installations: none were found
    if (foundInstallations == null) {
      foundInstallations = new java.util.ArrayList<File>();
    }
    Properties vars = idata.getVariables();
    // Only the first 100 entries are published and later ones are ignored. Slots past the list are
    // removed so names from a longer earlier list do not remain, and a condition is added for
    // every slot whether or not it is filled.
    for (int i = 0; i < 100; i++) {
      if (i < foundInstallations.size()) {
        idata.setVariable("subDir." + i, foundInstallations.get(i).getName());
      } else if (vars.containsKey("subDir." + i)) {
        vars.remove("subDir." + i);
      }
      createBuiltInVariableConditions("subDir." + i, idata);
    }
  }

  public void initialize(final PanelActionConfiguration pac) {
  }

  /**
   * Builds a condition bound to this install data that tests whether the given variable exists,
   * and adds it to the installer's rules under the id izpack.input.<variable>.
   */
  private void createBuiltInVariableConditions(final String variable, final AutomatedInstallData idata) {
    VariableExistenceCondition variableCondition = new VariableExistenceCondition();
    variableCondition.setId("izpack.input." + variable);
    variableCondition.setInstalldata(idata);
    variableCondition.setVariable(variable);
    idata.getRules().addCondition(variableCondition);
  }

}
