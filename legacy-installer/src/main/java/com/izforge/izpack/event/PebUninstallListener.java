/*
 * After uninstall deletion, finds java.exe and javaw.exe among the deleted files and asks netsh to
 * delete every firewall rule bound to each program path, whatever the rule's name. Errors are only
 * printed.
 */
package com.izforge.izpack.event;

import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.File;
import java.util.List;

public class PebUninstallListener extends SimpleUninstallerListener
{
	@Override
	public void afterDeletion(List files, AbstractUIProgressHandler handler) throws Exception
	{
		String javapath = ""; //$NON-NLS-1$
		String javawpath = ""; //$NON-NLS-1$
		for (Object file : files)
		{
			if (file instanceof File)
			{
				File f = (File) file;
				// When several entries share a name, the last one wins; if none matches, the path
				// stays empty and is still passed to netsh.
				if (f.getName().equals("java.exe")) //$NON-NLS-1$
				{
					javapath = f.getCanonicalPath();
				}
				else if (f.getName().equals("javaw.exe")) //$NON-NLS-1$
				{
					javawpath = f.getCanonicalPath();
				}
			}
		}
		System.out.printf("Removing firewall rules for path %s and %s\n", javapath, javawpath);
		try
		{
			String cmd = "netsh advfirewall firewall delete rule name=all program=\"" + javapath + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.waitFor();
			proc.destroy();
			cmd = "netsh advfirewall firewall delete rule name=all program=\"" + javawpath + "\""; //$NON-NLS-1$ //$NON-NLS-2$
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
