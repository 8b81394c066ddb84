/*
 * Before any pack is installed, empties the chosen install folder if it already holds an earlier
 * installation's information file. The walk deletes every regular file except the top-level
 * app.properties, and every directory except the log folder and the install root; those two are
 * kept but emptied of files. The result goes into the install variable CleanFilesResult for later
 * steps: "true" when nothing needed cleaning or the walk finished, and "false" when an IOException
 * stopped it.
 */
package com.izforge.izpack.event;

import com.quasara.sys.SystemOutLogging;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class CleanInstallListener extends SimpleInstallerListener
{
	public void beforePacks(final AutomatedInstallData automatedInstallData, final Integer packCount,
			final AbstractUIProgressHandler handler) throws Exception
	{

		super.beforePacks(automatedInstallData, packCount, handler);
		SystemOutLogging.println("beforePacks triggered");
		cleanInstallationFolder(automatedInstallData);
	}
	
	private void cleanInstallationFolder(AutomatedInstallData idata)
	{
		final Path installPath = Paths.get(idata.getInstallPath());
		// Both kept paths are resolved against the root so the visitor can compare them with
		// equals; for root C:\App, only C:\App\log and C:\App\app.properties match.
		final Path logPath = installPath.resolve("log");
		final Path appPropertiesPath = installPath.resolve("app.properties");
		
		SystemOutLogging.println("installpath = " + installPath);
		
		// only a folder that holds an earlier installation is cleaned, never one with other data
		if (Files.notExists(installPath) || Files.notExists(installPath.resolve(AutomatedInstallData.INSTALLATION_INFORMATION)))
		{
			idata.setVariable("CleanFilesResult", "true");
			return;
		}
		
		try
		{
			//Clean folder
			Files.walkFileTree(installPath, new SimpleFileVisitor<Path>() {
	            @Override
	            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	            	// Only the root's app.properties matches; a file with that name in a subfolder
	            	// is deleted.
	            	if (!file.equals(appPropertiesPath))
	            	{
	            		Files.delete(file);
	            		SystemOutLogging.println("File deleted: " + file);
	            	}
	                
	                return FileVisitResult.CONTINUE;
	            }

	            @Override
	            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException 
	            {
	            	// The log folder survives but holds no files afterwards, because visitFile has
	            	// already deleted them.
	            	if (!dir.equals(logPath) && !dir.equals(installPath))
	            	{
	            		Files.delete(dir);
	            		SystemOutLogging.println("Directory deleted: " + dir);
	            	}
	                
	                return FileVisitResult.CONTINUE;
	            }

	        });
		}
		catch (IOException e)
		{ 
			// Any delete failure propagates out of the walk and stops it, so entries visited
			// before the failure stay deleted and the rest remain.
			SystemOutLogging.printError("Error during cleaning installation folder: " + e.getMessage());
			idata.setVariable("CleanFilesResult", "false");
			return;
		}
		
		idata.setVariable("CleanFilesResult", "true");
	}
}
