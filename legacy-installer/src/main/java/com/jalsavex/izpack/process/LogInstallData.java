/*
 * Copies the install data file into the installer log under a summary banner, then deletes it. By
 * default the file is install.log in LOGDIR_PATH, and the -f and -d arguments can override the
 * name and directory. createInstallResult runs first, before the arguments are read.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class LogInstallData extends ProcessConfigFileHelper {
	
	/**
	 * Start-Einstiegspunkt. Wird durch IzPack gestartet
	 */
	@Override
	public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		
		createInstallResult();
		
		String configFilename = null;
		String configDirname = null;
		
		// Kommandozeilen-Parameter abfragen. Übersteuern die Default-Werte
		int argsLength = args.length;
		// If a flag appears more than once, the last value wins. A flag at the end with no value
		// after it is ignored.
		for (int i = 0; i < argsLength; i++) {
			if (args[i].equals("-f") && i + 1 < argsLength) {
				configFilename = args[i + 1];
			}
			if (args[i].equals("-d") && i + 1 < argsLength) {
				configDirname = args[i + 1];
			}
		}
		
		// Wenn noch keine Vorgaben für Konfigurationsdatei und Verzeichnis existieren, dann die Default-Werte übernehmen
		if (configFilename == null) {
			configFilename = getConfigFilename();
		}
		if (configDirname == null) {
			configDirname = getConfigDir();
		}
		
		// getConfigFilename is never null, so this branch depends on LOGDIR_PATH. If that variable
		// is unset, the exception thrown below names the filename anyway.
		if (configFilename != null && configDirname != null) {
			try {
				Path configFile = Paths.get(configDirname, configFilename);
				
				// Without a log file, the exception is caught and logged, and run still returns
				// true without deleting the file.
				if (logfile != null) {
					logOnlyToLogFile("");
					logOnlyToLogFile("+" + repeat('-', 120));
					logOnlyToLogFile("|   Summary of install data");
					logOnlyToLogFile("+" + repeat('-', 120));
					
					try (Stream<String> lines = Files.lines(configFile)) {
						lines.forEach(s -> logOnlyToLogFile(s));
					}
					
					// Deletion happens only after every line was copied, so if reading fails the
					// file is kept.
					Files.delete(configFile);
				} else {
					throw new Exception("No log file access: " + processPanelLogFile.getAbsolutePath());
				}
			} catch (Exception e) {
				log(e);
			}
		} else {
			throw new IllegalArgumentException("The filename parameter is missing.");
		}
		return true;
	}
	
	/**
	 * entspricht ${LOGDIR_PATH}
	 *
	 * @see com.jalsavex.izpack.process.ProcessConfigFileHelper#getConfigDir()
	 */
	@Override
	protected String getConfigDir() {
		return idata.getVariable("LOGDIR_PATH");
	}
	
	/**
	 * Name der Konfigurations-Datei
	 * 
	 * @return der Dateiname
	 */
	@Override
	public String getConfigFilename() {
		return "install.log";
	}
	
	/**
	 * gibt hier nichts zurück
	 *
	 * @see com.jalsavex.izpack.process.ProcessConfigFileHelper#getConfigSubDir()
	 */
	@Override
	public String getConfigSubDir() {
		return "";
	}
	
	/**
	 * Does nothing, because run handles the file directly.
	 */
	@Override
	public void process(File configFile, File configTmpFile) throws Exception {
	}
}
