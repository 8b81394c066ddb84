/*
 * Runs one manual's installation through a background worker and shows its progress and log
 * output. On activation it reads the current manual name from tempFile.config in the tempPath
 * directory, resets the error list and success flag, and starts the worker. The worker then calls
 * back through startProcessing, startProcess, logOutput and finishProcessing or stopAction. Those
 * calls move the progress bar, unlock Next and delete the manual's temporary directory.
 * isValidated then records the outcome under keys suffixed with the manual name and moves
 * MANUAL_NAME on to the next pack in allPacks, so the next activation handles that pack.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.MyManualInstallPanelWorker;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.n3.nanoxml.XMLElement;

public class MyManualInstallPanel extends IzPanel implements
        AbstractUIProcessHandler {

	private static final long serialVersionUID = 3258417209583155251L;

	protected JLabel processLabel;

    protected JProgressBar overallProgressBar;

    /**
     * Set true only by finishProcessing or stopAction, so isValidated keeps the user on this panel
     * until the worker has ended.
     */
    private boolean validated = false;

    private MyManualInstallPanelWorker worker;

    private int noOfJobs;

    /**
     * Incremented by each startProcess call and shown against noOfJobs on the progress bar.
     */
    private int currentJob;

    private JTextArea outputPane;

    private JLabel heading;

    public MyManualInstallPanel(InstallerFrame parent, InstallData idata)
            throws IOException {

        super(parent, idata);
        // The worker gets this panel as its process handler, so its progress and log callbacks
        // arrive at the methods below.
        this.worker = new MyManualInstallPanelWorker(idata, this);
        this.heading = new JLabel();
        Font font = heading.getFont();
        // Bold at twice the label's default size, e.g. a 12pt font becomes 24pt.
        font = font.deriveFont(Font.BOLD, font.getSize() * 2.0f);
        heading.setFont(font);
        heading.setHorizontalAlignment(SwingConstants.CENTER);
        heading.setText(parent.langpack.getString("ProcessPanel.heading"));
        heading.setVerticalAlignment(SwingConstants.TOP);

        // We layout the dialog
        setLayout(new BorderLayout());
        add(heading, BorderLayout.NORTH);
        JPanel subpanel = new JPanel();
        subpanel.setAlignmentX(0.5f);
        subpanel.setLayout(new BoxLayout(subpanel, BoxLayout.Y_AXIS));

        // text label above progress bar
        processLabel = new JLabel();
        processLabel.setAlignmentX(0.5f);
        // A single space rather than empty text keeps the label's height, so the layout does not
        // shift when a job name is set.
        processLabel.setText(" ");
        subpanel.add(processLabel);

        // the progress bar
        overallProgressBar = new JProgressBar();
        overallProgressBar.setAlignmentX(0.5f);
        // Without string painting the "3 / 5" text set through setString would not be drawn.
        overallProgressBar.setStringPainted(true);
        subpanel.add(overallProgressBar);

        outputPane = new JTextArea();
        outputPane.setEditable(false);
        JScrollPane outputScrollPane = new JScrollPane(outputPane);
        subpanel.add(outputScrollPane);

        add(subpanel, BorderLayout.CENTER);
    }

    public boolean isValidated() {
    	
    	String manualName = getTempVar("MANUAL_NAME");
    	// If tempFile.config cannot be read or has no MANUAL_NAME, nothing is recorded and the
    	// panel's state alone decides.
    	if(manualName == null) return this.validated;
    	
    	// panelActivate stores an ArrayList here, so setTempVar joins its entries with the path
    	// separator, e.g. ["a","b"] becomes "a:b" on Unix. An empty list leaves the key unset.
    	setTempVar("ERROR_" + manualName, idata.getAttribute("error"));
    	setTempVar("RESULT_" + manualName, Boolean.toString(this.idata.installSuccess));
    	// The uninstall flag is true whenever an uninstaller jar was produced during this run.
    	if (this.idata.uninstallOutJar != null) {
    		setTempVar("UNINSTALL_" + manualName, Boolean.toString(true));
        } else {
        	setTempVar("UNINSTALL_" + manualName, Boolean.toString(false));
        }
    	setNext(manualName);
    	
        return this.validated;
    }

	/**
	 * The loop stops with the iterator just past the first case-insensitive name match, so the
	 * following pack becomes MANUAL_NAME. For packs A, B, C and name "b", C is chosen. If the
	 * match is last or nothing matches, the iterator is exhausted and MANUAL_NAME stays as it was.
	 */
	private void setNext(String packActualName) {
		List packs = this.idata.allPacks;
    	boolean found = false;
    	Iterator i = packs.iterator();
    	while(i.hasNext() && !found) {
    		Pack pack = (Pack)i.next();
    		if(pack.name.equalsIgnoreCase(packActualName)) {
    			found = true;
    		}
    	}
    	if(i.hasNext()) {
    		Pack pack = (Pack)i.next();
    		setTempVar("MANUAL_NAME", pack.name);
    	}
	}

	/**
	 * The whole file is reloaded on each call. A read failure, such as a missing file, is logged
	 * and returns null, the same result as a missing key.
	 */
	private String getTempVar(String name) {

		String path = this.idata.getVariable("tempPath");
		Properties temp = new Properties();
		try {
			File tempFile = new File(path + File.separator + "tempFile.config");
			FileInputStream in = new FileInputStream(tempFile);
			try {
				temp.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
            logOutput("Can't read tempFile.config.", true);
            return null;
		}
		return temp.getProperty(name);
    }

	private void setTempVar(String varName, Object value) {

		String path = this.idata.getVariable("tempPath");
		Properties temp = new Properties();
		try {
			File tempFile = new File(path + File.separator + "tempFile.config");
			// Creating the empty file first lets the load below succeed on the first write.
			if(!tempFile.exists()) tempFile.createNewFile();
			FileInputStream in = new FileInputStream(tempFile);
			try {
				temp.load(in);
			} finally {
				in.close();
			}
			
			// Values that are neither String nor List set no key, but the file is still rewritten.
			if(value instanceof String) {
				temp.setProperty(varName, (String)value);
			} else if (value instanceof List) {
				Iterator i = ((List) value).iterator();
				String finalVar = null;
				while(i.hasNext()) {
					if(finalVar != null) {
						finalVar += File.pathSeparator + (String)i.next();
					} else {
						finalVar = (String)i.next(); 
					}
				}
				if(finalVar != null) {
					temp.setProperty(varName, finalVar);
				}
			}
			
			// Store writes every key loaded above plus the new one, so earlier entries survive
			// each update.
			FileOutputStream out = new FileOutputStream(tempFile);
			temp.store(out, null);
			out.close();
			
		} catch (IOException e1) {
            logOutput("Can't read tempFile.config.", true);
            return;
		}
    }
    public void startProcessing(int no_of_jobs) {
        this.noOfJobs = no_of_jobs;
        this.overallProgressBar.setMaximum(noOfJobs);
        // Previous stays locked while the worker runs and is not unlocked by finishProcessing or
        // stopAction.
        parent.lockPrevButton();
    }

    public void finishProcessing(boolean unlockPrev, boolean unlockNext) {

        // The bar is filled to the job count whatever currentJob reached.
        this.overallProgressBar.setValue(this.noOfJobs);
        String no_of_jobs = Integer.toString(this.noOfJobs);
        this.overallProgressBar.setString(no_of_jobs + " / " + no_of_jobs);
        this.overallProgressBar.setEnabled(false);
        this.processLabel.setText(" ");
        this.processLabel.setEnabled(false);

        this.validated = true;
        // isValidated reads this flag as the RESULT_ value.
        this.idata.installSuccess = true;
        clean();
        logOutput("Manual installed.", false);
        parent.unlockNextButton();
        // The installer may close only when this panel is second to last, e.g. index 3 of 5
        // panels.
        if(idata.panels.indexOf(this) == idata.panels.size()-2) idata.canClose = true;
    }
    
    /**
     * Ends like finishProcessing but also releases the GUI, logs nothing and leaves installSuccess
     * at the false value set on activation.
     */
    public void stopAction() {
    	this.parent.releaseGUI();
    	this.parent.lockPrevButton();
    	
    	this.overallProgressBar.setValue(this.noOfJobs);
        String no_of_jobs = Integer.toString(this.noOfJobs);
        this.overallProgressBar.setString(no_of_jobs + " / " + no_of_jobs);
        this.overallProgressBar.setEnabled(false);
        this.processLabel.setText(" ");
        this.processLabel.setEnabled(false);
        
        this.validated = true;
        clean();
        
        if(idata.panels.indexOf(this) == idata.panels.size()-2) idata.canClose = true;
        
        parent.unlockNextButton();
        
    }
    public void clean() {

        String tmpDir = idata.getVariable("tempPath");
        // The directory name comes from the MANUAL_NAME attribute of the install data, not from
        // tempFile.config. The target is tempPath/Manuals/<name>.
        String manualName = (String) idata.getAttribute("MANUAL_NAME");

        try {
            deleteDirectory(new File(tmpDir + File.separator+ "Manuals"  + File.separator + manualName));
        } catch (IOException err) {
            logOutput("Error when deleting manual: "+err.getMessage(), true);
        }
    }
    /**
     * The stderr flag is not used, so errors and normal output go to the same pane.
     */
    public void logOutput(String message, boolean stderr) {

        outputPane.append(message + '\n');
        // The caret move is queued on the event thread after the append, so the view scrolls to
        // the newest line.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                outputPane.setCaretPosition(outputPane.getText().length());
            }
        });
    }

    public void startProcess(String jobName) {

        this.processLabel.setText(jobName);
        // The counter is incremented before it is shown, so the first job displays "1 / n".
        this.currentJob++;
        this.overallProgressBar.setValue(this.currentJob);
        this.overallProgressBar.setString(Integer.toString(this.currentJob)
                + " / " + Integer.toString(this.noOfJobs));
    }

    /**
     * Does nothing, since we don't have a per job progressbar.
     */
    public void finishProcess() {
        // Does nothing, since we don't have a per job progressbar
    }

    public void panelActivate() {
    	String manualName = getTempVar("MANUAL_NAME");
    	if(manualName != null) {
    		// E.g. a manual named Docs shows the heading "Docs Installation".
    		heading.setText(manualName + " Installation");
    	}

    	Dimension dim = this.parent.getPanelsContainerSize();
        // The width shrinks by a quarter, e.g. 800 becomes 600, and the height is fixed at 150.
        dim.width -= dim.width / 4;
        dim.height = 150;
        setMinimumSize(dim);
        setMaximumSize(dim);
        setPreferredSize(dim);
        
        this.parent.lockNextButton();
        
        // Each activation starts with an empty error list and a false success flag until
        // finishProcessing sets it.
        idata.setAttribute("error", new ArrayList());
        this.idata.installSuccess = false;
        
        // The worker starts last, after Next is locked, so Next cannot be pressed before the job
        // runs.
        worker.startThread();
    }

    /**
     * Unused method requried by implementation contract.
     */
    public void makeXMLData(XMLElement panelRoot) {
        // Unused

    }

    /**
     * Unused method requried by AbstractUIProcessHandler's implementation
     * contract.
     */
    public int askQuestion(String title, String question, int choices) {
        // Unused
        throw new UnsupportedOperationException();
    }

    /**
     * Unused method requried by AbstractUIProcessHandler's implementation
     * contract.
     */
    public int askQuestion(String title, String question, int choices,
            int default_choice) {
        // Unused
        throw new UnsupportedOperationException();
    }

    /**
     * Unused method requried by AbstractUIProcessHandler's implementation
     * contract.
     */
    public void emitError(String title, String message) {
        // Unused
        throw new UnsupportedOperationException();
    }

    /**
     * Unused method requried by AbstractUIProcessHandler's implementation
     * contract.
     */
    public void emitNotification(String message) {
        // Unused
        throw new UnsupportedOperationException();
    }

    /**
     * Unused method requried by AbstractUIProcessHandler's implementation
     * contract.
     */
    public boolean emitWarning(String title, String message) {
        // Unused
        throw new UnsupportedOperationException();
    }
    
    /**
    *
    * Recursively deletes a directory
    *
    * @param srcDir
    *
    * @throws IOException
    */
   private void deleteDirectory(File srcDir) throws IOException {
       if (srcDir.exists()) {
           // A missing directory is skipped. A null listing means the contents could not be read
           // and is reported as an IOException.
           File[] files = srcDir.listFiles();
           if (files == null) {
               throw new IOException("Failed to list contents of " + srcDir);
           }
           for (int i = 0; i < files.length; i++) {
               if (files[i].isDirectory()) {
                   deleteDirectory(files[i]);
               } else {
                   files[i].delete();
               }
           }
           // Children are removed first because a directory must be empty before File.delete can
           // remove it.
           srcDir.delete();
       }
   }

}
