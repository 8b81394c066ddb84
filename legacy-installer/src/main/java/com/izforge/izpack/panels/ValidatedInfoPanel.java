/*
 * Adds a check on leaving the HTML hello panel. It first compares the app.arch variable with the
 * JVM's os.arch. Only when those match and app.type is "tp" does it check whether excel.exe or
 * treeagepro.exe is running, using a bundled script run by cscript. On any failure it shows a
 * warning with proceed and cancel, and the user may proceed. The errorMessage field carries the
 * failure text from the check to the dialog.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.DataValidator;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

public class ValidatedInfoPanel extends HTMLHelloPanel
{
    private static final long serialVersionUID = -7671648992005935148L;
    /**
     * Set by validateArchitecture or by the process check, and read only when status is not OK.
     */
    private String errorMessage;
    
    public ValidatedInfoPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
    }

    public boolean panelValidated()
    {
        DataValidator.Status status = validateArchitecture(idata);
        if (status == DataValidator.Status.OK)
        {
            if (idata.getVariable("app.type").equals("tp"))
            {
                // The first call extracts process.js to the temp directory and the second reuses
                // that copy, so these two calls must stay in this order.
                boolean launchedExcel = checkProcessLaunched("excel.exe", true);
                boolean launchedOther = checkProcessLaunched("treeagepro.exe", false);
                if (launchedExcel || launchedOther)
                {
                    // errorMessage holds composed text here, but below it is looked up again as a
                    // langpack key. validateArchitecture stores a key instead.
                    errorMessage = idata.langpack.getString("err.initial.title") + "\n\n";
                    if (launchedExcel)
                    {
                        errorMessage += ("  \u2022  " + idata.langpack.getString("err.excel.launched") + "\n");
                    }
                    if (launchedOther)
                    {
                        errorMessage += ("  \u2022  " + idata.langpack.getString("err.treeagepro.launched") + "\n");
                    }
                    status = DataValidator.Status.ERROR;
                }
                else
                {
                    status = DataValidator.Status.OK;
                }
            }
        }
        if (status != DataValidator.Status.OK)
        {
            // Index 0 is proceed. Closing the dialog returns -1, which counts as cancel.
            Object[] options = {idata.langpack.getString("button.text.proceed.anyway"),
                                idata.langpack.getString("button.text.cancel")};
            int n = JOptionPane.showOptionDialog(null,
                    idata.langpack.getString(this.errorMessage),
                    "Warning",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            return n == 0;
        }
        return true;
    }
    
    /**
     * Joins lines with "\n" and adds none at the end, so script output "0\r\n" becomes "0".
     */
    private String getStringContent(InputStream input) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        // Decodes the stream with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        try
        {
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                if (builder.length() > 0)
                {
                    builder.append("\n");
                }
                builder.append(line);
            }
        }
        finally
        {
            reader.close();
        }
        return builder.toString();
    }
    
    // Runs the bundled process.js via cscript; output other than "0" means the process is running
    private boolean checkProcessLaunched(String process, boolean extractScript)
    {
        try
        {
            String scriptName = "process.js";
            String tempDir = System.getProperty("java.io.tmpdir");
            String scriptContent = ResourceManager.getInstance().getTextResource(scriptName);
            String scriptPath = tempDir + scriptName;
            if (extractScript)
            {
                File scriptFile = new File(scriptPath);
                // createNewFile returns false when the file already exists; the writer below
                // overwrites it either way.
                scriptFile.createNewFile();
                FileWriter writer = new FileWriter(scriptPath, false);
                try
                {
                    writer.write(scriptContent);
                }
                finally
                {
                    writer.close();
                }
            }
            // //E:javascript selects the JScript engine and //Nologo hides the banner, so stdout
            // holds only the script's answer for the process name and the "check" argument.
            ProcessBuilder pb = new ProcessBuilder("cscript.exe", "//E:javascript", "//Nologo", scriptPath, process, "check");
            Process proc = pb.start();
            // The exit code is read before stdout, and a nonzero code counts as not running.
            if (proc.waitFor() != 0)
            {
                return false;
            }
            String output = getStringContent(proc.getInputStream());
            // "0" means not running; any other text, including empty output, means running.
            return !output.equals("0");
        }
        catch (Exception e)
        {
            // Any failure, such as a missing cscript or resource, counts as not running, so the
            // check lets the install continue.
            return false;
        }
    }
    
    private DataValidator.Status validateArchitecture(AutomatedInstallData idata) 
    {
        // app.arch must be exactly "64" to count as 64-bit, while any os.arch containing "64",
        // such as "amd64", does. For example, app.arch "32" on "amd64" gives app.arch.unmatch32.
        boolean var64bit = idata.getVariable("app.arch").equals("64");
        boolean sys64bit = System.getProperty("os.arch").contains("64");
        if (var64bit && !sys64bit) 
        {
            this.errorMessage = "app.arch.unmatch64";
            return DataValidator.Status.ERROR;
        }
        if (!var64bit && sys64bit) 
        {
            this.errorMessage = "app.arch.unmatch32";
            return DataValidator.Status.ERROR;
        }
        return DataValidator.Status.OK;
    }
    
}
