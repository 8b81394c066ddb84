/*
 * Builds a read-only report of the machine, one row per check with an ok, warning or failure icon:
 * processor, operating system, service pack for Windows XP and 2000, JVM memory and free disk
 * space, followed by red notes for 64-bit installs and macOS 10.14. Every check runs once, in the
 * constructor. Only an unrecognised operating system or free space below the minimum makes
 * isValidated fail; every other result changes only an icon or text.
 */
package com.izforge.izpack.panels;

import com.quasara.sys.OsUtil;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.apache.commons.io.FileSystemUtils;

public class ConfigCheckPanel extends IzPanel
{
	private String cpu_isalist = System.getProperty("sun.cpu.isalist");
	private String os_patch = System.getProperty("sun.os.patch.level");
	/**
	 * The JVM's current heap size in whole MiB, truncated; 268,435,456 bytes gives 256.
	 */
	private long java_total_memory_mb = Runtime.getRuntime().totalMemory() / (1024*1024);
	
	private static final long serialVersionUID = 3257848774955905587L;
	
	private boolean hasInvalidConfiguration = false;
	
	/**
	 * Disk thresholds in units of 100 MiB, compared against kilobytes: 1 gives 102,400 KB as the
	 * blocking minimum, and 10 gives 1,024,000 KB as the level needed for an ok icon.
	 */
	private int minHundredsMB = 1;
	private int adviceHundredsMB = 10;
	/**
	 * Root whose free space is measured; the OS check sets it to / or C:, or to null when the OS
	 * is unknown.
	 */
	private String mainPartitionId = "C:";

    // Icons given by parent 
    private static final String ICON_WARNING = "check_warn";
    private static final String ICON_OK = "check_ok";
    private static final String ICON_NOT_OK = "check_ko";

    public ConfigCheckPanel(InstallerFrame parent, InstallData idata)
    {
        this(parent, idata, new IzPanelLayout());
    }
    
    public ConfigCheckPanel(InstallerFrame parent, InstallData idata, LayoutManager2 layout)
    {
        super(parent, idata, layout);
        // Any other layout is replaced so the GridBag constraints below apply; each later
        // component is added at the next y position, one row per component.
        if (!(layout instanceof GridBagLayout))
        {
            layout = new GridBagLayout();
            setLayout(layout);
        }
        getLayoutHelper().startLayout(layout);
        getLayoutHelper().setDefaultConstraints(new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
               GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
               
        JLabel tmpLabel = LabelFactory.create(parent.langpack.getString("CheckComputerConfig.Desc"), LEADING);
        add(tmpLabel, getLayoutHelper().getNextYConstraints());
        
        add(new JLabel(" "), getLayoutHelper().getNextYConstraints());
        
        // Warning is the default, so a missing processor list shows the unknown text with a
        // warning icon.
        ImageIcon tmpIcon = parent.icons.getImageIcon(ICON_WARNING);

        if (cpu_isalist != null)
        {
	        if (cpu_isalist.contains("amd64"))
	        {
	        	tmpIcon = parent.icons.getImageIcon(ICON_OK);
	        	cpu_isalist = "AMD/Intel 64 bits";
	        }
	        else if (cpu_isalist.contains("pentium") || cpu_isalist.contains("i486"))
	        {
	        	tmpIcon = parent.icons.getImageIcon(ICON_OK);
	        }
	        else
	        {
	        	tmpIcon = parent.icons.getImageIcon(ICON_WARNING);
	        	
	        	cpu_isalist = parent.langpack.getString("CheckComputerConfig.Unknow");
	        }
        }
        else
        {
        	cpu_isalist = parent.langpack.getString("CheckComputerConfig.Unknow");
        }
        addFormattedCheckLine(parent.langpack.getString("CheckComputerConfig.CPU"), cpu_isalist, tmpIcon);
        
        tmpIcon = parent.icons.getImageIcon(ICON_WARNING);
        // An unrecognised name gives a failure icon and marks the configuration invalid; no later
        // check clears that flag.
        if (OsUtil.getOS() == null)
        {
        	mainPartitionId = null;
        	tmpIcon = parent.icons.getImageIcon(ICON_NOT_OK);
	      	hasInvalidConfiguration = true;
        }
        else if (OsUtil.isLinux() || OsUtil.isMacOS())
        {
        	mainPartitionId = "/";
        	tmpIcon = parent.icons.getImageIcon(ICON_OK);
        }
        else if (OsUtil.isWindows()) 
        {
        	mainPartitionId = "C:";
        	tmpIcon = parent.icons.getImageIcon(ICON_OK);
        }
		addFormattedCheckLine(parent.langpack.getString("CheckComputerConfig.OS"), OsUtil.getOsName(), tmpIcon);
		
		if (OsUtil.getOsName().contains("Windows XP"))
		{
			tmpIcon = parent.icons.getImageIcon(ICON_WARNING);
			// Only the exact strings Service Pack 2 or Service Pack 3 earn an ok icon; any other
			// value is shown with a warning.
			if (os_patch.compareTo("Service Pack 2") == 0 || os_patch.compareTo("Service Pack 3") == 0)
			{
				tmpIcon = parent.icons.getImageIcon(ICON_OK);
			}
			
			addFormattedCheckLine(parent.langpack.getString("CheckComputerConfig.OsPatch"), os_patch, tmpIcon);
		}
		else if (OsUtil.getOsName().contains("Windows 2000"))
		{
			tmpIcon = parent.icons.getImageIcon(ICON_WARNING);
			if (os_patch == null || os_patch.isEmpty() || os_patch.trim().compareTo("") == 0)
			{
				os_patch = parent.langpack.getString("None");
			}
			else
			{
				if (os_patch.compareTo("Service Pack 3") == 0 || os_patch.compareTo("Service Pack 4") == 0 )
				{
					tmpIcon = parent.icons.getImageIcon(ICON_OK);					
				}
			}
			
			addFormattedCheckLine(parent.langpack.getString("CheckComputerConfig.OsPatch"), os_patch, tmpIcon);
		}
		
		String memoryText =  parent.langpack.getString("CheckComputerConfig.SufisantMemory");;
		tmpIcon = parent.icons.getImageIcon(ICON_WARNING);
		// With 256 MiB the icon is ok; exactly 1 MiB keeps the sufficient text but shows a warning
		// icon, and only 0 switches to the not-sufficient text.
		if (java_total_memory_mb >= 2)
		{
			tmpIcon = parent.icons.getImageIcon(ICON_OK);
		}
		else if (java_total_memory_mb < 1)
		{
			 memoryText = parent.langpack.getString("CheckComputerConfig.NotSufisantMemory");
		}
		
		addFormattedCheckLine(parent.langpack.getString("CheckComputerConfig.Memory"), memoryText, tmpIcon);
		
		long freeDiskSpace;
		try
		{
			// The result is in kilobytes; if the query throws, the stack trace is printed and no
			// disk row appears, leaving the validity flag as the OS check set it.
			freeDiskSpace = FileSystemUtils.freeSpaceKb(mainPartitionId);	
			
			// Integer division truncates, so 5,000,000 KB is shown as 4 GB.
			String freeGB = (freeDiskSpace / (1024*1024) ) + " GB";
			tmpIcon = parent.icons.getImageIcon(ICON_WARNING);
			// Below the minimum, the row keeps a warning icon but the panel can no longer be
			// validated; between the two thresholds it shows only a warning.
			if (freeDiskSpace < 1024*100*minHundredsMB)
			{
				hasInvalidConfiguration = true;
			} 
			else if (freeDiskSpace > 1024*100*adviceHundredsMB)
			{
				tmpIcon = parent.icons.getImageIcon(ICON_OK);
			} 
			
			addFormattedCheckLine(parent.langpack.getString("CheckComputerConfig.FreeDiskSpace"), freeGB, tmpIcon);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		boolean Is64bits = Boolean.valueOf(idata.getVariable("Is64bits"));
		if (Is64bits)
		{
			 // Uses the description label's font and background with red wrapped text; the note
			 // adds no blocking condition.
			 JTextArea textArea =  new JTextArea(parent.langpack.getString("CheckComputerConfig.Warning64bits"));
			 textArea.setFont(tmpLabel.getFont());
			 textArea.setBackground(tmpLabel.getBackground());
			 textArea.setLineWrap(true);
			 textArea.setWrapStyleWord(true);
			 textArea.setForeground(Color.RED);
	         add(textArea, getLayoutHelper().getNextYConstraints());
		}
		
		if (OsUtil.isMacOS() && System.getProperty("os.version").startsWith("10.14"))
		{
			 JTextArea textArea =  new JTextArea(parent.langpack.getString("CheckComputerConfig.WarningAuthorisation"));
			 textArea.setFont(tmpLabel.getFont());
			 textArea.setBackground(tmpLabel.getBackground());
			 textArea.setLineWrap(true);
			 textArea.setWrapStyleWord(true);
			 textArea.setForeground(Color.RED);
	         add(textArea, getLayoutHelper().getNextYConstraints());
		}
        // Complete the layout
        getLayoutHelper().completeLayout();
    }

	/**
	 * For label CPU and result AMD/Intel 64 bits, the row text is <html><b>CPU :</b> AMD/Intel 64
	 * bits</html>.
	 */
	private void addFormattedCheckLine(String checkPerformed, String result, ImageIcon icon)
    {
        addCheckLine("<html><b>" + checkPerformed + " :</b> " + result + "</html>", icon);     
    }
    
    private void addCheckLine(String text, ImageIcon tmpIcon)
    {
        JLabel tmpLabel = LabelFactory.create(text, tmpIcon, LEADING);
        add(tmpLabel, getLayoutHelper().getNextYConstraints());
		add(new JLabel(" "), getLayoutHelper().getNextYConstraints());
    }
    	
    
    public boolean isValidated()
    {
    	return !hasInvalidConfiguration;
    }
}
