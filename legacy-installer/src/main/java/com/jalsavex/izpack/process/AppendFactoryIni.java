/*
 * Supplies the location APPDATA_PATH/config/factory_mysql.ini to ProcessConfigFileHelper and, when
 * process is called, copies that file next to itself as tmp_factory.ini. A failed copy is not
 * rethrown: it is logged together with a hint to append the file to factory.ini by hand.
 */
package com.jalsavex.izpack.process;

import java.io.File;

/**
 * Append SOS MySQL factory configuration
 */
public class AppendFactoryIni extends ProcessConfigFileHelper {

	/* (non-Javadoc)
	 * @see com.jalsavex.izpack.process.ProcessConfigFileHelper#getConfigDir()
	 */
	@Override
	protected String getConfigDir() {
		return idata.getVariable("APPDATA_PATH");
	}

	/* (non-Javadoc)
	 * @see com.jalsavex.izpack.process.ProcessConfigFileHelper#getConfigFilename()
	 */
	@Override
	protected String getConfigFilename() {
		return "factory_mysql.ini";
	}

	/* (non-Javadoc)
	 * @see com.jalsavex.izpack.process.ProcessConfigFileHelper#getConfigSubDir()
	 */
	@Override
	protected String getConfigSubDir() {
		return "config";
	}

	/* (non-Javadoc)
	 * @see com.jalsavex.izpack.process.ProcessConfigFileHelper#process(java.io.File, java.io.File)
	 */
	@Override
	protected void process(File configFile, File configTmpFile) throws Exception {		
		// The copy is placed in the same directory as the configuration file, so configFile must
		// have a parent directory.
		File factoryIni = new File(configFile.getParentFile(), "tmp_factory.ini");		
	
		try {	
			SOSFile.copyFile(configFile, factoryIni, true);
		} catch (Exception e) {
			 log("... error occurred:");
			 log(e);
			 log("... configuration failed");
			 log("... please append %1$s to ./config/factory.ini manually", configFile.getName());
		}
	}
}
