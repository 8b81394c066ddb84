package com.izforge.izpack.panels;

/**
 * Automated mode of MyProcessPanel: IzPack looks for the helper by the panel's own class name, so
 * without this the process jobs of ProcessPanel.Spec.xml would be skipped there. Runs them as the
 * stock ProcessPanel's helper does.
 */
public class MyProcessPanelAutomationHelper extends ProcessPanelAutomationHelper {
}
