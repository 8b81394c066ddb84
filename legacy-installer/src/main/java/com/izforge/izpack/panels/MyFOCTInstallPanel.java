package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.MyFOCTInstallPanelWorker;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.AbstractUIProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.XMLElement;

public class MyFOCTInstallPanel 
    extends IzPanel implements AbstractUIProcessHandler, AbstractUIProgressHandler
{
	private static final long serialVersionUID = 3258417209583155251L;
    protected JLabel processLabel;
    protected JProgressBar overallProgressBar;
    
    private boolean validated = false;

    private MyFOCTInstallPanelWorker worker;
    private int noOfJobs;
    private int currentJob;
    private JTextArea outputPane;

    /**
     *  The constructor.
     *
     * @param parent The parent.
     * @param idata  The installation data.
     * @throws IOException
     *
     */
    public MyFOCTInstallPanel(InstallerFrame parent, InstallData idata) 
        throws IOException
    {
        super(parent, idata);
        worker = new MyFOCTInstallPanelWorker(idata, this);

        // We initialize our heading label
        JLabel heading = new JLabel();
        Font font = heading.getFont();
        font = font.deriveFont(Font.BOLD, (float)font.getSize() * 2);
        heading.setFont(font);
        heading.setHorizontalAlignment(JLabel.CENTER);
        heading.setText("FOCT Installation");
        heading.setVerticalAlignment(JLabel.TOP);

        // We initialize the layout of our panel.
        setLayout(new BorderLayout());
        add(heading, BorderLayout.NORTH);
        
        JPanel subpanel = new JPanel();
        subpanel.setAlignmentX(0.5f);

        subpanel.setLayout(new BoxLayout(subpanel, BoxLayout.Y_AXIS));

        processLabel = new JLabel();
        processLabel.setAlignmentX(0.5f);
        processLabel.setText(" ");
        subpanel.add(processLabel);
        
        // the overall progress bar
        this.overallProgressBar = new JProgressBar();
        this.overallProgressBar.setAlignmentX(0.5f);
        this.overallProgressBar.setStringPainted(true);
        subpanel.add(overallProgressBar);
        this.outputPane = new JTextArea();
        this.outputPane.setEditable(false);
        final JScrollPane outputScrollPane = new JScrollPane(this.outputPane);
        subpanel.add(outputScrollPane);
        add(subpanel, BorderLayout.CENTER);
    }

    /**
     * Handler must call this method if the process has ended.
     */
	public void stopAction()
	{
		this.parent.releaseGUI();

		// We prevent the user to return to previous panel.
		this.parent.lockPrevButton();

		// We fill the overall progress bar
		this.overallProgressBar.setValue(this.noOfJobs);
		String no_of_jobs = Integer.toString(this.noOfJobs);
		this.overallProgressBar.setString(no_of_jobs + " / " + no_of_jobs);
		this.overallProgressBar.setEnabled(false);
		
		// We write the installation process
		this.processLabel.setText(" ");
		this.processLabel.setEnabled(false);

		// We tell that we are done
		this.validated = true;
		
		idata.setVariable("toSkip", "on");

		clean();
		
		if(idata.panels.indexOf(this) == idata.panels.size()-3){
			idata.canClose=true;
		}
		// And finally we allow the user to continue.
		this.parent.unlockNextButton();
		
	}

    /**
     * @return Value of validated attribute
     * @see com.izforge.izpack.installer.IzPanel#isValidated()
     */
    @Override
    public boolean isValidated()
    {
    	setTempVar("ERROR_FOCT", idata.getAttribute("error"));

		setTempVar("RESULT_FOCT", Boolean.toString(idata.installSuccess));

		if(idata.uninstallOutJar != null)
			setTempVar("UNINSTALL_FOCT", Boolean.toString(true));
		else
			setTempVar("UNINSTALL_FOCT", Boolean.toString(false));
		
		if(!idata.installSuccess){
			idata.setVariable("toSkip", "on");
		}
		setNext("FOCT");
		
        return validated;
    }

	private void setNext(String packActualName) {
		List packs = idata.allPacks;

		boolean found = false;
		Iterator i = packs.iterator();
		for (; i.hasNext() && !found;) {
			Pack pack = (Pack) i.next();
			if(pack.name.equalsIgnoreCase(packActualName))
				found = true;
			
		}
		// The pack following the current one is the next to install
		if (i.hasNext())
		{
			Pack pack = (Pack) i.next();
			setTempVar("MANUAL_NAME", pack.name);
		}
		
	}
	
	/* ProcessHandler implementation */
	
    /**
     * Called before the processes are get started.
     *
     * @param no_of_processes The count of the processes which are to call.
     */
    public void startProcessing(int no_of_processes)
    {
        this.noOfJobs = no_of_processes;
        this.overallProgressBar.setMaximum(this.noOfJobs);
        this.parent.lockPrevButton();
    }
    
    /**
     * Handler must call this method if the process has ended.
     */
    public void finishProcessing(boolean unlockPrev, boolean unlockNext)
    {
        // We fill the overall progress bar
        this.overallProgressBar.setValue(this.noOfJobs);
        String no_of_jobs = Integer.toString(this.noOfJobs);
        this.overallProgressBar.setString(no_of_jobs + " / " + no_of_jobs);
        this.overallProgressBar.setEnabled(false);
        
        // We write the installation process
        this.processLabel.setText(" ");
        this.processLabel.setEnabled(false);

        // We tell that we are done and that we can not go back
        this.validated = true;
		this.idata.installSuccess = true;
		if(idata.panels.indexOf(this) == idata.panels.size()-3){
			idata.canClose=true;
		}

		clean();
		
		idata.setVariable("toSkip", "off");

		logOutput("FOCT installed.", false);

		idata.setVariable("installatedPath", idata.getInstallPath());

        // And finally we allow the user to continue.
        this.parent.unlockNextButton();
    }

	private void setTempVar(String var_name, Object var_value) {
		String path = idata.getVariable("tempPath");
		Properties temp = new Properties();
		try {
			File temp_file = new File(path + File.separator + "tempFile.config");
			if(!temp_file.exists())
				temp_file.createNewFile();
			//First read properties
			FileInputStream in = new FileInputStream(temp_file);
			
			try {
				temp.load(in);
			} finally {
				in.close();
			}


			if(var_value instanceof String)
				temp.setProperty(var_name, (String)var_value);
			else if (var_value instanceof List)
			{
				Iterator i = ((List)var_value).iterator();
				String final_var = null;
				while(i.hasNext())
				{
					if(final_var!=null)
						final_var+=File.pathSeparator+(String)i.next();
					else
						final_var=(String)i.next();
				}
				
				if(final_var != null)
					temp.setProperty(var_name, final_var);
			}
			//Write in file
			FileOutputStream out = new FileOutputStream(temp_file);
			temp.store(out, null);
			out.close();
		} catch (IOException e) {
			logOutput("Can't read tempFile.config.", true);
		}
	}
	
	public void clean()
	{
		String tmpDir = idata.getVariable("tempPath");
		try
		{
	        Properties conf = new Properties();
	        try
	        {
	            InputStream in = ResourceManager.getInstance().getInputStream("izpack.config");
	            conf.load(in);
	            in.close();
	        }
	        catch (IOException e)
	        {
	            throw new RuntimeException(e);
	        }
	        catch (ResourceNotFoundException e)
	        {
	           throw new RuntimeException(e);
	        }
	        deleteDirectory(new File(tmpDir + File.separator + conf.getProperty("BASE_FOLDER_PATH")));
			
        }
    	catch (IOException e)
        {
    		logOutput("Error while deleting tmporary files from FOCT: "+e.getMessage(), true);
        }
	}
	
	// --- message event sources ----------------------------------------------
    
    /**
     * shows a message within process panel
     *
     * @param message message to show
     * @param stderr  true if it is an error message, false otherwise.
     */
    public void logOutput(final String message, final boolean stderr)
    {
        this.outputPane.append(message + '\n');
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                outputPane.setCaretPosition(outputPane.getText().length());
            }
        });
    }    
    
    /**
     * Handler must call this method when procesing on one item start.
     *
     * @param processName The name of the process which starts.
     */
    public void startProcess(String processName)
    {
        this.processLabel.setText(processName);
        
        this.currentJob++;
        this.overallProgressBar.setValue(this.currentJob);
        this.overallProgressBar.setString(Integer.toString(this.currentJob) + " / " + Integer.toString(this.noOfJobs));
    }

    /**
     * Handler must call this method when procesing on one item stop.
     */
    public void finishProcess()
    {
    }
    
    
     /**
      * Lets the panel stand out when activated.
      * Sets the size of the panel.
      */    
    public void panelActivate()
    {
        Dimension dim = parent.getPanelsContainerSize();
        dim.width -= dim.width / 4;
        dim.height = 150;
        setMinimumSize(dim);
        setMaximumSize(dim);
        setPreferredSize(dim);
    	
        // We prevent the user to fire the "Next" button.
        // This button will be unlocked when the installation process has ended.
        this.parent.lockNextButton();
        idata.setAttribute("error", new ArrayList());
        this.idata.installSuccess = false;
        this.worker.startThread();
    }


    /**
     * Asks to generate the install data.
     *
     * @param panelRoot The tree to put the data in.
     */
    public void makeXMLData(XMLElement panelRoot)
    {
    }

    public int askQuestion(String title, String question, int choices)
    {
    	throw new UnsupportedOperationException();
    }

    public int askQuestion(String title, String question, int choices, int default_choice)
    {
    	throw new UnsupportedOperationException();
    }

    public void emitError(String error_title, String error_message)
    {
		throw new UnsupportedOperationException();
    }

    public void emitNotification(String message)
    {
		throw new UnsupportedOperationException();
    }

    public boolean emitWarning(String title, String message)
    {
		throw new UnsupportedOperationException();
    }
    
    private void deleteDirectory(File srcDir) throws IOException
    {
        if (srcDir.exists()) 
        {
            File[] files = srcDir.listFiles();
            if (files == null)
            {
                throw new IOException("Failed to list contents of " + srcDir);
            }
            for (int i = 0, c = files.length ; i < c ; i++)
            {
                if (files[i].isDirectory()) 
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
            srcDir.delete();
        }
    }

	@Override
	public void nextStep(String step_name, int step_no, int no_of_substeps) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void progress(int substep_no, String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSubStepNo(int no_of_substeps) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startAction(String name, int no_of_steps) {
		throw new UnsupportedOperationException();
	}
}
