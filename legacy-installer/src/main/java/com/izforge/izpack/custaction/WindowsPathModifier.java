/*
 * Before any pack is installed, stores the install path, normalized with "/" as the separator, in
 * the installer variable javaInstallPath.
 */
package com.izforge.izpack.custaction;

import com.izforge.izpack.event.SimpleInstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.izforge.izpack.util.StringTool;

public class WindowsPathModifier extends SimpleInstallerListener
{
    public WindowsPathModifier()
    {
        super(false);
    }

    @Override
    public void beforePacks(AutomatedInstallData idata, Integer npacks, AbstractUIProgressHandler handler) throws Exception
    {
        String installPath = idata.getInstallPath();
        // A null or empty install path is skipped, so javaInstallPath stays unset rather than
        // holding an empty value.
        if (installPath != null && !"".equals(installPath))
        {
            String normalizedInstallPath = StringTool.normalizePath(installPath, "/");
            idata.setVariable("javaInstallPath", normalizedInstallPath);
        }
    }
}
