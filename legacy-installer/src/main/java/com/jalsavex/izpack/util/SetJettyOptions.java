/*
 * Normalizes the Jetty JVM options before they are used. The options string is read into
 * JettyJavaOptions and written back from it, and the heap and stack size fields are reduced to
 * their digits.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;
import com.jalsavex.izpack.process.JettyJavaOptions;

public class SetJettyOptions implements PanelAction {
    @Override
    public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
        JettyJavaOptions jettyOpts = new JettyJavaOptions();
        jettyOpts.readJavaOptionsString(idata.getVariable("jettyOptions"));
        idata.setVariable("jettyOptions", jettyOpts.getOptionsString());
        // \D removes every non-digit, so "512m" becomes "512" and "1g" becomes "1", which drops
        // the unit.
        idata.setVariable("jettyOptionXms", idata.getVariable("jettyOptionXms").replaceAll("\\D",""));
        idata.setVariable("jettyOptionXmx", idata.getVariable("jettyOptionXmx").replaceAll("\\D",""));
        idata.setVariable("jettyOptionXss", idata.getVariable("jettyOptionXss").replaceAll("\\D",""));
    }

    @Override
    public void initialize(PanelActionConfiguration config) {}
    
    public static void main(String[] args) {

    }
    
}
