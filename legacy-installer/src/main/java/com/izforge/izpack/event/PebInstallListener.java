/*
 * After all packs are installed, adds Windows firewall allow rules for the bundled Java launchers
 * by running netsh four times: inbound and outbound for java.exe, then for javaw.exe. All four
 * rules share one name built from APP_NAME and APP_VER. Any failure is only printed, so the
 * installation carries on.
 */
package com.izforge.izpack.event;

import com.quasara.sys.SystemOutLogging;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.File;

public class PebInstallListener extends SimpleInstallerListener
{
	@Override
	public void afterPacks(AutomatedInstallData idata, AbstractUIProgressHandler handler)
	{
		String path = idata.getInstallPath();
		String name = idata.getVariable("APP_NAME") + " " + idata.getVariable("APP_VER"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// For install path C:\App, JavaRuntime jre and the Windows separator, this gives
		// C:\App\jre\bin\java.exe; the bin part uses backslashes on every platform.
		String javapath = path + File.separator + idata.getVariable("JavaRuntime") + "\\bin" + "\\java.exe"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String javawpath = path + File.separator + idata.getVariable("JavaRuntime") + "\\bin" + "\\javaw.exe"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SystemOutLogging.printf("Adding firewall rule for path %s and %s\n", javapath, javawpath);
		try
		{
			String cmd = "netsh advfirewall firewall add rule name=\"" + name  //$NON-NLS-1$
					+ "\" dir=in action=allow program=\"" + javapath + "\" enable=yes"; //$NON-NLS-1$ //$NON-NLS-2$
			// Each command is awaited before the next starts, and its exit code is not read, so a
			// rejected rule does not stop the later ones.
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc.destroy();
			cmd = "netsh advfirewall firewall add rule name=\"" + name  //$NON-NLS-1$
					+ "\" dir=out action=allow program=\"" + javapath + "\" enable=yes"; //$NON-NLS-1$ //$NON-NLS-2$
			proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc.destroy();
			cmd = "netsh advfirewall firewall add rule name=\"" + name  //$NON-NLS-1$
					+ "\" dir=in action=allow program=\"" + javawpath + "\" enable=yes"; //$NON-NLS-1$ //$NON-NLS-2$
			proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc.destroy();
			cmd = "netsh advfirewall firewall add rule name=\"" + name  //$NON-NLS-1$
					+ "\" dir=out action=allow program=\"" + javawpath + "\" enable=yes"; //$NON-NLS-1$ //$NON-NLS-2$
			proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc.destroy();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
