/*
 * Saves the install path when the panel is built and puts it back once, on the first activation,
 * before the base panel runs; later activations keep whatever path is current then.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

/**
 * 用户指定安装路径面板
 */
public class MyTargetPanel extends TargetPanel {

    /**
     * Set on first activation, so a path changed afterwards is not overwritten on return.
     */
    private boolean defaultApplied = false;

    public MyTargetPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata);
        //defaultPath指定默认安装路径
        idata.setVariable("defaultPath", idata.getInstallPath());
    }

    @Override
    public void panelActivate() {
        //默认路径存在则显示对应路径
        String defaultPath = idata.getVariable("defaultPath");
        if (defaultPath != null && !defaultApplied) {
            idata.setInstallPath(defaultPath);
            defaultApplied = true;
        }
        // Called after restoring the path, so the base panel works with that value.
        super.panelActivate();
    }
}
