/*
 * Builds the last installer screen, which reports for each pack whether it installed, lists any
 * recorded errors and the uninstaller location, then deletes the temporary folder. On activation
 * it locks navigation and reads per-pack results from a properties file in the folder named by the
 * tempPath variable. It adds the results as labels to a scrolling panel and removes that folder
 * only at the end, because every lookup reopens the file inside it. When the copyToTempFailed
 * attribute is set, a single failure message replaces the per-pack report.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.LayoutHelper;
import com.izforge.izpack.util.VariableSubstitutor;

import java.awt.BorderLayout;
import java.awt.LayoutManager2;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A MySimpleFinishPanel that give informations about
 * the installation (success or failue).
 */
public class MySimpleFinishPanel extends IzPanel {

    private static final long serialVersionUID = 3689911781942572085L;

    /** The variable substitutor.*/
    private VariableSubstitutor vs;
    
    /**
     * The constructor.
     * @param parent The parent window.
     * @param idata The installation data.
     */
    public MySimpleFinishPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
        // Built once from the install variables so that translatePath can expand variable
        // references in paths.
        vs = new VariableSubstitutor(idata.getVariables());
    }

    /**
     * Removes the folder named by tempPath, if that variable is set and the folder exists. It must
     * run after all getTempVar calls, since those read tempFile.config from this folder.
     */
    private void clean() {
    	String path = idata.getVariable("tempPath");
    	if (path != null) {
    		File tempFolder = new File(path);
    		if (tempFolder.exists()) {
    			try {
    				deleteDirectory(tempFolder);
    			} catch (IOException e) {
    				super.emitWarning("Warning", "Couldn't delete temporary folder");
    			}
    		}
    	}
    }
    
    /**
     * Recursion is depth-first: children are removed before their parent, because File.delete only
     * removes a directory that is already empty.
     */
    private void deleteDirectory(File srcDir) throws IOException {
        if (srcDir.exists()) {
	        File[] files = srcDir.listFiles();
	        // listFiles returns null when the path is not a readable directory, so the failure is
	        // reported as an IOException, which clean turns into a warning.
	        if (files == null)
	        {
	            throw new IOException("Failed to list contents of " + srcDir);
	        }
	        
	        for (int i = 0; i < files.length; i++) {
	        	if (files[i].isDirectory()) {
	        		deleteDirectory(files[i]);
	        	} else {
	        		files[i].delete();
	        	}
	        }
	        
	        srcDir.delete();
        }
    }
    
    /**
     * Reloads tempFile.config from the tempPath folder on every call and returns the value for the
     * key. It returns null both when the key is absent and when the file cannot be read, so
     * callers cannot tell the two apart.
     */
    private String getTempVar(String var) {
    	String path = idata.getVariable("tempPath");
    	Properties temp = new Properties();
    	try {
			File tempFile = new File(path + File.separator + "tempFile.config");
			FileInputStream in = new FileInputStream(tempFile);
			try {
				temp.load(in);
			} finally {
				// Runs in finally so the stream is closed even when load throws.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return temp.getProperty(var);
    }

    /**
     * This class are a little helper for organize the scrollable panel
     *
     */
    private class ScrollPanel extends JPanel
    {
        /**
         * Places each added component; it is created before any layout is started.
         */
        protected LayoutHelper layoutHelper;

        /**
         * The helper is created first because startLayout is reached through getLayoutHelper. A
         * null manager leaves the layout unstarted.
         */
        public ScrollPanel(LayoutManager2 lm)
        {
            initLayoutHelper();
            if (lm != null)
            {
                getLayoutHelper().startLayout(lm);
            }
        }

        public LayoutHelper getLayoutHelper()
        {
            return layoutHelper;
        }

        protected void initLayoutHelper()
        {
            layoutHelper = new LayoutHelper(this);
        }

    }

    // We activate all that we have

    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.IzPanel#panelActivate()
     */
    public void panelActivate()
    {
        // This is the final screen, so only the quit button stays active.
        parent.lockNextButton();
        parent.lockPrevButton();

        // We set the quit button
        parent.setQuitButtonText(parent.langpack.getString("FinishPanel.done"));
        parent.setQuitButtonIcon("done");

        ScrollPanel scroll = new ScrollPanel(new IzPanelLayout());
        //Success
        if (idata.getAttribute("copyToTempFailed") == null) {
	        //For each module
	        List packs = super.idata.allPacks;
	        // Keys are built from the pack name. For example, a pack named FOCT is looked up as
	        // RESULT_FOCT, ERROR_FOCT and UNINSTALL_FOCT.
	        Iterator i = packs.iterator();
	        while (i.hasNext()) {
	        	String name = ((Pack) i.next()).name;
	        	String result = getTempVar("RESULT_" + name);
	        	
	        	//i.next() can be success or fail
	        	if (result != null) {
	        		//For FOCT module, set the variable for use in auto-launcher
	        		if (name.equalsIgnoreCase("FOCT")) {
	        			// Copies this pack's result into the install variables so later steps can
	        			// read it after the temporary file is gone.
	        			idata.setVariable("RESULT_FOCT", result);
	        		}
	        		// Only the value "true", in any letter case, counts as success. Any other
	        		// non-null value, such as "false" or "1", shows the failure labels.
	        		if (result.equalsIgnoreCase("true")) {
	        			//Nom du module         Nom du module
	        			//OK                          Pŕle
	        			scroll.add(LabelFactory.create(name, parent.icons.getImageIcon("check"), LEADING), LayoutHelper.NEXT_LINE);
	        			scroll.add(IzPanelLayout.createParagraphGap());
	        			scroll.add(LabelFactory.create(parent.langpack.getString("FinishPanel.success"), parent.icons.getImageIcon("information"),
	        					LEADING), LayoutHelper.NEXT_LINE);
	        		} else {
	        			//Nom du module         Nom du module
	        			//KO                          Pŕle
	        			scroll.add(LabelFactory.create(name, parent.icons.getImageIcon("stop"), LEADING), LayoutHelper.NEXT_LINE);
	        			scroll.add(IzPanelLayout.createParagraphGap());
	        			scroll.add(LabelFactory.create(parent.langpack.getString("FinishPanel.fail"), parent.icons.getImageIcon("information"), 
	        					LEADING), LayoutHelper.NEXT_LINE);
	        		}
	        		//If an error or more occurs, display 
	        		String errors = getTempVar("ERROR_" + name);
	        		if (errors != null) {
	        			//          Erreurs 
	        			scroll.add(LabelFactory.create("Error(s) occured during installation:", LEADING), LayoutHelper.NEXT_LINE);
	        			// Errors are joined with the platform path separator. For example,
	        			// "disk;perm" on Windows gives two lines, and empty tokens between
	        			// separators are skipped.
	        			StringTokenizer tok = new StringTokenizer(errors, File.pathSeparator);
	        			while(tok.hasMoreTokens()) {
	        				String error = tok.nextToken();
	        				scroll.add(LabelFactory.create(error, LEADING), LayoutHelper.NEXT_LINE);
	        			}
	        		}
	        		//If an uninstall exist
	        		String uninst = getTempVar("UNINSTALL_" + name);
	        		// Calling equalsIgnoreCase on the literal also handles a null result from
	        		// getTempVar.
	        		if ("true".equalsIgnoreCase(uninst)) {
	        			//          The Uninstall is located at this address:
	        			String path = translatePath(super.idata.getVariable("installatedPath")) + File.separator + "Uninstaller";
	        			scroll.add(LabelFactory.create(parent.langpack.getString("FinishPanel.uninst.info"), 
	        					parent.icons.getImageIcon("information"), LEADING), 
	        					LayoutHelper.NEXT_LINE);
	        			//    path
	        			scroll.add(LabelFactory.create(path, LEADING), LayoutHelper.NEXT_LINE);
	        		}
	        		scroll.add(IzPanelLayout.createParagraphGap());
	        	} else {
	        		//Nom du module         Nom du module
		        	//KO                          Pŕle
		        	scroll.add(LabelFactory.create(name, parent.icons.getImageIcon("stop"), LEADING), LayoutHelper.NEXT_LINE);
		        	// A pack with no RESULT entry is shown as failed, with no error or uninstall
		        	// lines.
		        	scroll.add(IzPanelLayout.createParagraphGap());
		        	scroll.add(LabelFactory.create(parent.langpack.getString("FinishPanel.fail"), parent.icons.getImageIcon("information"), 
					LEADING), LayoutHelper.NEXT_LINE);
		        	scroll.add(IzPanelLayout.createParagraphGap());
	        	}
	        }
        } else {
        	// Added without a line constraint, unlike the per-pack labels.
        	scroll.add(LabelFactory.create(parent.langpack.getString("FinishPanel.fail"), parent.icons.getImageIcon("information"),
        			LEADING));
        }
        
        //Complete scrollbar
        scroll.getLayoutHelper().completeLayout();
        setLayout(new BorderLayout());
        // The label panel is wrapped in a scroll pane so that a long list of packs and errors
        // stays reachable.
        add(new JScrollPane(scroll), 0);
        scroll.setVisible(true);
        // The temporary folder is deleted last, after every value has been read from it.
        clean();
    }
    
    
    /**
     * Expands variables first, then turns each '/' into the platform separator. For example, "a/b"
     * becomes "a\b" on Windows and stays unchanged elsewhere.
     */
    private String translatePath(String destination)
    {
        // Substitute the variables with their values
        destination = vs.substitute(destination, null);
        // Convert the file separators to the correct for this platform
        return destination.replace('/', File.separatorChar);
    }

}
