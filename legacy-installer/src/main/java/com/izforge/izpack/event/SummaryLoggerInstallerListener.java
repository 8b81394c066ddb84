package com.izforge.izpack.event;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.SummaryProcessor;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SummaryLoggerInstallerListener extends SimpleInstallerListener
{

	public SummaryLoggerInstallerListener()
	{
		super(false);
	}

	@Override
	public void afterPacks(AutomatedInstallData data, AbstractUIProgressHandler handler) throws Exception
	{
		if(!super.getInstalldata().installSuccess){
			return;
		}

		if ((super.getInstalldata().panels == null) || (super.getInstalldata().panels.size() < 1))
        {
            return;
        }
		
        /*
         * Writes the Summary to Disk if
         * a summary log file path has been configured
         */
		String summaryLogFilePath = super.getInstalldata().info.getSummaryLogFilePath();
		if(summaryLogFilePath == null){
			return;
		}
		
		summaryLogFilePath = IoHelper.translatePath(summaryLogFilePath, new VariableSubstitutor(super.getInstalldata().getVariables()));
		
		// The file to write the Summary to
        File summaryLogFile = new File(summaryLogFilePath);
		
		// Ensure that the logging directory exists
        File logDir = summaryLogFile.getParentFile();
        
        if (!logDir.exists())
        {
            logDir.mkdirs();
        }
		
        //Read the Summary Infos and transform it to a String
        String installationSummary = SummaryProcessor.getSummary(super.getInstalldata());
        
        // Writing the file to the disk
        OutputStream output = new FileOutputStream(summaryLogFilePath);
        try
        {
            output.write(installationSummary.getBytes("utf-8"));
        }
        finally
        {
            output.close();
        }
	}
}
