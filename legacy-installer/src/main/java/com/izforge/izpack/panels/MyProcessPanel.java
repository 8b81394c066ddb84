package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MyProcessPanel extends ProcessPanel {

	public MyProcessPanel(InstallerFrame parent, InstallData idata) throws IOException {
		super(parent, idata);
	}
	
	/**
     * Stores the job name as MANUAL_NAME in the temporary config file.
     */
    public void startProcess(String jobName)
    {
        super.startProcess(jobName);
        setTempVar("MANUAL_NAME", jobName);
    }
    
    /**
     * Set temp var and store it in tempFile.config
     * inside the install path.
     */
    private void setTempVar(String var_name, String var_value)
    {
    	String configFolder = idata.getInstallPath();
    	Properties propList = new Properties();
        FileInputStream is = null;
        FileOutputStream os = null;
        //Read properties
        try
        {
        	File tempConfigFile = new File(configFolder+File.separator+"tempFile.config");
        	if(!tempConfigFile.exists())
        		tempConfigFile.createNewFile();
   			is = new FileInputStream(tempConfigFile);
	        try {
	        	propList.load(is);
	        } finally {
	        	is.close();
	        }
	        propList.setProperty(var_name, var_value);

	        os = new FileOutputStream(tempConfigFile);
	        propList.store(os, null);
	        os.close();
        }
        catch(IOException e)
        {
        	logOutput("Can't read tempFile.config.", true);
        }
    }

    public void panelActivate()
    {
    	//Test if FOCT install path exists (if FOCT already installed)
    	String FOCTpath = idata.getVariable("SYSTEM_INSTALL_PATH");
    	boolean foctInstalled = false;
    	String error_message = null;
    	if(FOCTpath != null)
    	{
    		foctInstalled = true;
    		setTempVar("INSTALL_PATH", FOCTpath);
    	}
    	//Search the packs for the FOCT pack
    	boolean selectedFOCTPack = false;
    	Pack foctPack = null;
    	List packs = super.idata.allPacks;
    	Iterator iter = packs.iterator();
        while(iter.hasNext() && !selectedFOCTPack)
        {
            foctPack = (Pack) iter.next();
            if (foctPack.name.equalsIgnoreCase("FOCT"))
                selectedFOCTPack = true;
        }
        //Inform user to deinstall FOCT if FOCT is installed and is to be installed
        if(selectedFOCTPack && foctInstalled && super.idata.selectedPacks.contains(foctPack))
        	error_message = "FOCT deinstall needed";
        //Inform user manual install is not possible without FOCT
        if(!selectedFOCTPack && !foctInstalled)
        	error_message = "Manual installation not possible";
    	//End install
    	if(error_message != null)
    	{
    		logOutput(error_message, true);
    		try
    		{
    			deleteDirectory(new File(idata.getInstallPath()));
    		}
    		catch(IOException e)
    		{
    			logOutput("Error when deleting temporary folder: "+e.getMessage(), true);
    		}
    	}
    	//Go on
    	else
    	{
    		super.panelActivate();
    	}
    }
    
    private void deleteDirectory(File srcDir) throws IOException
    {
    	File[] contents = srcDir.listFiles();
    	if (contents != null)
    	{
    		for (int i = 0; i < contents.length; i++)
    		{
    			if (contents[i].isDirectory())
    			{
    				this.deleteDirectory(contents[i]);
    				contents[i].delete();
    			}
    			else
    			{
    				contents[i].delete();
    			}
    		}
    	}
    	else
    		throw new IOException("Failed to list contents of " + srcDir);
    }
}
