package com.izforge.izpack.panels;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.Pack;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.util.InstallTools;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.StringTool;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.n3.nanoxml.NonValidator;
import net.n3.nanoxml.StdXMLBuilder;
import net.n3.nanoxml.StdXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;

/**
 * The Configure panel class. 
 *
 * configure tools for installation and display result.
 *
 */
public class ConfigurePanel extends IzPanel
{
    private static final long serialVersionUID = 123456789009876543L;

    /** 
     * Specification file name
     */    
    private static final String SPEC_FILE_NAME = "configureSpec.xml";
   
    /** 
     * Language files name
     */    
    private static final String LANG_FILE_NAME = "configureLang.xml";
    
    /** 
     * tool ID
     */    
    private final static String TOOL_ID = "tool";    
    
    /** 
     * variable ID
     */    
    private final static String VARIABLE_ID = "variable";
    
    /**
     * name of tool
     */
    private final static String NAME = "name";
    
    /**
     * version of tool
     */
    private final static String VERSION = "version";
    
    /**
     * Invisible
     */
    private final static String INVISIBLE = "invisible";
    
    /**
     * search script
     */
    private final static String SEARCHSCRIPT = "search-script";
    
    /** 
     * version check script
     */    
    private final static String VERCHECKSCRIIPT = "version-check-script";
    
    /** 
     * default install path of tool
     */    
    private final static String DEFAULTPATH = "defaultPath";
    
    /** 
     * optional
     */    
    private final static String OPTIONAL = "optional";
    
    /** 
     * size in lower units (bytes)
     */
    private final static String Bytes = "bytes";
    
    /** 
     * needToDownload
     */
    private final static String NEEDTODOWNLOAD = "needToDownload";
    
    /** 
     * os: the tool is which operation system
     */
    private final static String OS = "os";
    
    /** 
     * the tool is suited to which Architecture
     */
    private final static String  Arch = "arch"; 
    
    /** 
     * name of variable
     */
    private final static String valueString = "valueString";
    
    /**
     * name of array list of InstallTools 
     */
    public static final String InstallingToolsID = "InstallingTools";

    /**
     * name of the variable which is the end tool name
     */
    public static final String ToolsPanelEndNumberID = "TPEndNumber";
    
    /**
     * name of the variable which is the begin tool name
     */
    public static final String ToolsPanelBeginNumberID = "TPBeginNumber";
       
    /**
     * XML document that holds the specification.
     */
    private XMLElement spec;
    
    /**
     * definitive value if we successfully parsed the spec already
     */
    private boolean haveSpec = true;
      
    /**
     * contains tips for controls
     */
    private LocaleDatabase langpack = null;
        
    /**
     * the active state of configure panel
     */
    private boolean activPanel = false;
    
    /**
     * mark of tools which's status
     * false .tool does not exist in needed.
     * true  .tool exist in needed.
     */
    private boolean []markOfTools;
    
    /**
     * XMLElement array of tool
     */
    private XMLElement [] tools;
    
    /**
     * Name of tool
     */
    private String [] toolName;
    
    /**
     * Version number of tool
     */
    private String [] versionNr;
    
    /**
     * Invisible or visible
     */
    private boolean [] invisible;
    
    /**
     * Default path of tool
     */
    private String [] defaultPath;
    
    /**
     * Search script of tool
     */
    private String [] searchScript;
    
    /**
     * Version check script of tool
     */
    private String [] versionCheckScript;
    
    /**
     * Pack of tool
     */
    private Pack [] toolPack;

    /**
     * size in lower units (bytes) String type
     */    
    private String [] bytesString;

    /**
     * size in lower units (bytes)
     */    
    private long [] bytes;
     
    /**
     * needToDownload
     */
    private boolean [] needToDownload;
    
    /**
     * Optional, which can be reject to be installed. true is not necessary, false is necessary.
     */    
    private boolean []optional; 
    
    /**
     * operating system
     */
    private String  opSystem;
    
    /**
     * operating system's architecture
     */
    private String  opArch;
    
    /**
     * the names of variables
     */
    private String [] variableName; 
    
    /**
     * the value's  String of variables.
     */    
    private String [] valueOfVariable;
    
    /**
     * temp directory's path.
     * to save the scripts, which are used to check tool and threads
     */
    private File tmpDirPath;
    
    /**
     * tool's count which need to check.
     * it is total of tools, which need to install.
     */
    private int toolsCount = 0;

    protected PathSelectionPanel pathSelectionPanel;
    
    /**
     * Constructor.
     *
     * @param parent    The parent.
     * @param idata     The installation data.
     *
     */     
    public ConfigurePanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);

        // try to read the language file
        try
        {
            String resource = "configureLang.xml_" + idata.localeISO3;
            langpack = new LocaleDatabase(ResourceManager.getInstance().getInputStream(resource));
        }
        catch (Throwable ex)
        {
            // just skip reading the langpack if not present --
            // don't display an error either, its not that important
            // at least not right now...
        }
    	        
        //read the specification xml data file
        try
        {
            readSpec();
        }
        catch (Throwable exception)
        {
            exception.printStackTrace();
        }
        
        if (spec == null)
        {
            System.out.println("Error: specification fault.");
            haveSpec = false;
            return;
        }
        
        // get the operation system that installer run.
        String osName = System.getProperty("os.name").toUpperCase(); 
        String archName = System.getProperty("os.arch").toUpperCase();
        if ( archName.endsWith("86") ) {
            archName = "IX86";
        } 
        String [] splitOsName = osName.split(" ");
        
        // get the argument OS, which are specified by user when creating installer
        String argumentOS = idata.getVariable("HETS_OS").toUpperCase();
        String [] osInfo = argumentOS.split("/");
        String targetOs = osInfo[1];
        String targetArch = osInfo[0];

        if (!targetOs.contains(splitOsName[0]) || !targetArch.contains(archName)) {
            StringBuffer message = new StringBuffer();
            message.append("You try to run the Installer for "+targetArch+"/"+targetOs+" on the "+archName+"/"+osName);
            message.append("\nWant you continue?");
            if ( askQuestion(parent.langpack.getString("installer.warning"), message.toString(), CHOICES_YES_NO, ANSWER_NO) == ANSWER_NO ) {
                System.exit(1);
            }
        }
        
        // get all tools which's name or os or arch match the os or arch of installer running on
        Vector softwares = spec.getChildrenNamed(TOOL_ID);
        for (int l=0; l<softwares.size(); l++) {
            XMLElement tool = (XMLElement) softwares.get(l);
            if (tool.getAttribute(OS).equalsIgnoreCase("all") || (StringTool.startsWithIgnoreCase(tool.getAttribute(OS), splitOsName[0]) && (tool.getAttribute(Arch).equalsIgnoreCase("all") || StringTool.startsWithIgnoreCase(tool.getAttribute(Arch), archName)))) {
                toolsCount = toolsCount +1;
            } 
        }
        if (toolsCount == 0) {
            haveSpec = false;
            return;
        }
                
        // init the record data of tools
        markOfTools = new boolean[toolsCount];
        tools = new XMLElement[toolsCount];
        toolName = new String[toolsCount];
        versionNr = new String[toolsCount];
        invisible = new boolean[toolsCount];
        defaultPath = new String[toolsCount];
        searchScript = new String[toolsCount];
        versionCheckScript = new String[toolsCount];
        toolPack = new Pack[toolsCount];
        needToDownload = new boolean[toolsCount];
        optional = new boolean[toolsCount];
        bytes = new long[toolsCount];
        bytesString = new String[toolsCount];
        for (int j=0; j<toolsCount; j++) {
            markOfTools[j] = false;
        }    
        
        // init all variables which are defined in the spec file
        Vector variables = spec.getChildrenNamed(VARIABLE_ID);
        variableName = new String [variables.size()];
        valueOfVariable = new String [variables.size()];
        for (int m=0; m<variables.size(); m++) {
            XMLElement entry = (XMLElement) variables.get(m);
            variableName[m] = entry.getAttribute(NAME); 
            valueOfVariable[m] = entry.getAttribute(valueString);
        }
        
        // store the data, which are needed by installing, to record data arrays of tools.
        // at the same time, get the operation system and architecture information of the tools.
        for (int h=0, k=0;h<toolsCount && k<softwares.size();k++) {
            XMLElement tool = (XMLElement) softwares.get(k);
            if ((!tool.getAttribute(OS).equalsIgnoreCase("all") && (!StringTool.startsWithIgnoreCase(tool.getAttribute(OS), splitOsName[0]) || 
                    (!tool.getAttribute(Arch).equalsIgnoreCase("all") && !StringTool.startsWithIgnoreCase(tool.getAttribute(Arch), archName))))) {
                continue;
            }

            tools[h] = (XMLElement)softwares.elementAt(k);
            toolName[h] = tools[h].getAttribute(NAME);
            versionNr[h] = tools[h].getAttribute(VERSION);
            String inv = tools[h].getAttribute(INVISIBLE);
            invisible[h] = ((inv!=null && inv.equalsIgnoreCase("true")) ? true : false );
            defaultPath[h] = tools[h].getAttribute(DEFAULTPATH);
            if (defaultPath[h] == null)
                defaultPath[h] = "";
            bytesString[h] = tools[h].getAttribute(Bytes);
            needToDownload[h] = ("yes".equalsIgnoreCase(tools[h].getAttribute(NEEDTODOWNLOAD)) ? true : false);
            String op = tools[h].getAttribute(OPTIONAL);
            optional[h] = ((op!=null && op.equalsIgnoreCase("true")) ? true : false );
            opSystem = tools[h].getAttribute(OS);
            opArch = tools[h].getAttribute(Arch);
            
            // read the search script and rewrite this script to local directory
            String relativePathOfSS = tools[h].getAttribute(SEARCHSCRIPT);
            if (relativePathOfSS == null)
                relativePathOfSS = "";                 
            try
            {
                // create a temporary directory
                if ( 0 == h ) {
                    // get the last directory from configureSpec.xml. the script stored in this directory.
                    int firstIndexOfSeparator = relativePathOfSS.indexOf(File.separator)+1;
                    int lastIndexOfseparator = relativePathOfSS.lastIndexOf(File.separator);
                    String parentPath = (firstIndexOfSeparator>=lastIndexOfseparator ? "" : relativePathOfSS.substring(firstIndexOfSeparator, lastIndexOfseparator));
                    tmpDirPath = InstallTools.createTempDir(parentPath);
                }
            }
            catch (Exception ex)
            { 
                System.err.println("temp directory created error.");
                ex.printStackTrace();
                System.exit(19);
            }            
            searchScript[h] = ( "".equals(relativePathOfSS) ? "" : new StringBuffer().append(tmpDirPath.getAbsolutePath()).append(InstallTools.fixFileName(relativePathOfSS)).toString() );
            
            // read the check script of version and rewrite this script to local directory for running
            String relativePathOfCS = tools[h].getAttribute(VERCHECKSCRIIPT);
            if (relativePathOfCS == null)
                relativePathOfCS = "";                 
            versionCheckScript[h] = ( "".equals(relativePathOfCS) ? "" : new StringBuffer().append(tmpDirPath.getAbsolutePath()).append(InstallTools.fixFileName(relativePathOfCS)).toString());
            
            // check the scripts are exist, and copy them to the temp dir from package
            try {
                byte buffer[] = new byte[2048];
                int writeBytes = 0;
                
                // handle search script
                if (!"".equals(relativePathOfSS)) {
                	InputStream searchIS = Class.forName("com.izforge.izpack.panels.ConfigurePanel").getResourceAsStream(relativePathOfSS);         
                	File ss = new File( searchScript[h] );
                	FileOutputStream searchOS = new FileOutputStream( ss );
	                for (int bytesRead = searchIS.read(buffer, 0, buffer.length); bytesRead != -1; bytesRead = searchIS.read(buffer, 0, buffer.length)) {
	                    searchOS.write(buffer, 0, bytesRead);
	                    writeBytes += bytesRead;
	                }
	                searchIS.close();
	                searchOS.close();
                }
                
                // handle version check script
                if (!"".equals(relativePathOfCS)) {
                	InputStream checkIS = Class.forName("com.izforge.izpack.panels.ConfigurePanel").getResourceAsStream(relativePathOfCS);              	          
	                FileOutputStream checkOS = new FileOutputStream( new File(versionCheckScript[h]) );
	                writeBytes = 0;
	                for (int bytesRead = checkIS.read(buffer, 0, buffer.length); bytesRead != -1; bytesRead = checkIS.read(buffer, 0, buffer.length)) {
	                    checkOS.write(buffer, 0, bytesRead);
	                    writeBytes += bytesRead;
	                }
	                checkIS.close();
	                checkOS.close();
                }
            } catch (Exception ee) {
                System.err.println("scripts copy error!");
                ee.printStackTrace();
                System.exit(19);
            }           
            
            h++;
        }

        // remove the modify marker file from the working directory
        File modifyFile = new File( new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append(".modify_install").toString() );
        if (modifyFile.exists()) {
            modifyFile.delete();
        }        
    }    

    /**
     * Indicates wether the panel has been validated or not.
     *
     * @return Always true.
     */
    public boolean isValidated()
    {
        return true;
    }

    /**
     * Called when the panel becomes active.
     */
    public void panelActivate()
    {
        // if there's no configuration spec available, don't even
        // tell the user about this panel
        if (!haveSpec)
        {
            parent.skipPanel();
            return;
        }
        
        // remove old layout
        removeAll();
        
        // each time we start we create a new instance of the layout helperup
        GridBagLayout superLayout = new GridBagLayout();
        setLayout(superLayout);

        // we filter our layouting
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.insets = new Insets(5, 5, 5, 5);
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.anchor = GridBagConstraints.SOUTHWEST;

        // ---------------------------------------------------
        // Intro Label
        // ---------------------------------------------------
        JPanel centerPanel = new JPanel();
        BoxLayout layout = new BoxLayout(centerPanel, BoxLayout. Y_AXIS);
        centerPanel.setLayout( layout );
        superLayout.addLayoutComponent( centerPanel, gbConstraints);
        add( centerPanel );
        
        // ---------------------------------------------------
        // intro line for tools
        // ---------------------------------------------------
        String str = new StringBuffer().append("\tin order to run ").append(idata.info.getAppName()).append(" ").append(idata.info.getAppVersion()).append(" the following tools are needed:").toString();
        JLabel introLabel = LabelFactory.create( str, parent.icons.getImageIcon("host"), JLabel.LEFT );
        introLabel.setFont(new Font(null, Font.BOLD, 13));
        centerPanel.add(introLabel);
        centerPanel.add(Box.createVerticalStrut(10));

        // ---------------------------------------------------
        // show add tools and status
        // ---------------------------------------------------
        if ( null != idata.getAttribute(InstallingToolsID) ) {
            // user push the Back button, get the data stored in InstallingTools. 
            Iterator aIter = ((ArrayList)idata.getAttribute(InstallingToolsID)).iterator();
            while (aIter.hasNext()) {
                InstallTools it = (InstallTools)aIter.next();
                centerPanel.add(Box.createVerticalStrut(10));
                JLabel toolsLabel;
                str = new StringBuffer().append("   ").append(it.getName()).append(" ").append(it.getVer()).toString();
                if (it.checkFound() && !it.isInvisible()) {
                    toolsLabel = LabelFactory.create( str, parent.icons.getImageIcon("check"), JLabel.CENTER );
                    centerPanel.add( toolsLabel );
                } else if (!it.isInvisible()) {
                    toolsLabel = LabelFactory.create( str, parent.icons.getImageIcon("errorIcon"), JLabel.CENTER );
                    centerPanel.add(toolsLabel);
                }
            }
            return;
        }
        
        // init all variables
        for (int h=0; h<variableName.length; h++) { 
            idata.setVariable(variableName[h], valueOfVariable[h]);
        }  
        
        // get and stored the data of the tools that selected to install.
        ArrayList toolsList = new ArrayList();
                    
        int indexInAvailPacks = 0;
        boolean foundPack = false;
        for (int i = 0; i< toolsCount; i++) {
            
            // find the pack of this tool among the available packs
            foundPack = false;
            indexInAvailPacks = 0;
            for (int j=0; j<idata.availablePacks.size(); j++) {
                toolPack[i] = idata.availablePacks.get(j);
                if (toolPack[i].name.equalsIgnoreCase(toolName[i]) ) {
                    foundPack = true;
                    indexInAvailPacks = j;
                    break;    
                }
            }
            if (toolPack[i]==null || !foundPack || indexInAvailPacks==idata.availablePacks.size()) {
                toolPack[i] = null;
                str = new StringBuffer().append("pack of tool: ").append(toolName[i]).append(" not found. \nWould you like to recompile?").toString();                                                           
                if ( askQuestion(parent.langpack.getString("compiler.warning"), str, CHOICES_YES_NO, ANSWER_NO ) == ANSWER_YES )
                    System.exit(10);
            }
          
            // replace variables in default installing path, versionNr, bytesString    
            versionNr[i] = replaceVariables(versionNr[i]);
                    
            bytes[i] = Long.parseLong(replaceVariables(bytesString[i]));
            defaultPath[i] = replaceVariables(defaultPath[i]);
            
            // replace variables in search Script  
            searchScript[i] = replaceVariables(searchScript[i]);
            versionCheckScript[i] = replaceVariables(versionCheckScript[i]);
            
            // check the tool by searching or version
            if (!(toolName[i]==null || versionNr[i]==null) && 
                  searchTool(toolName[i], searchScript[i])) {
                    String newVerNumber = "";
                    if ( !(newVerNumber = InstallTools.checkVersion(versionCheckScript[i], defaultPath[i], versionNr[i])).equals("-1") ) {
                        if ( newVerNumber.length() != 0 )
                            versionNr[i] = newVerNumber;
                        markOfTools[i] = true;
                    } 
                }
            
            // check whether the system variable $HETS_ISABELLE is set or not
            if (toolName[i].equalsIgnoreCase("isabelle")) {
                if ( !markOfTools[i] ) {
                    try {
                        String [] cmd = {"/bin/sh", "-c", "echo $HETS_ISABELLE"};
                        Process pidProc = Runtime.getRuntime().exec(cmd);
                        BufferedReader stdout1 = new BufferedReader(new InputStreamReader(pidProc.getInputStream()));
                        
                        String out = stdout1.readLine();
                        if (!"".equals(out)) { 
                            str = new StringBuffer().append("$HETS_ISABELLE has been set with ").append(out).append(". \nif you like to reinstall ISABELLE, the path of ISABELLE").append(", which will be new installed, \nmaybe not be found by").append(" excuting the hets").toString();
                            emitNotification(str);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }        
            
            // exit installer system when Tcl/TK did not be installed in Not-MAC system.
            if ( !StringTool.startsWithIgnoreCase(System.getProperty("os.name"), "mac") ) {            
                if ( "TK".compareToIgnoreCase(toolName[i])==0 && !markOfTools[i] ) {
                    str = "Tcl/TK must be installed.";
                    emitError(parent.langpack.getString("installer.error"), str);                            
                    System.exit(10);
                } 
            }

            // show the status of tool
            centerPanel.add(Box.createVerticalStrut(10));
            JLabel toolsLabel;
            str = new StringBuffer().append("   ").append(toolName[i]).append(" ").append(versionNr[i]).toString();        
            if (invisible[i]) {
                toolsList.add(new InstallTools(toolName[i], bytes[i], false, needToDownload[i], optional[i], versionNr[i], invisible[i], searchScript[i], versionCheckScript[i], defaultPath[i], toolPack[i]));
            } else {
                if (!markOfTools[i]) {
                    toolsList.add(new InstallTools(toolName[i], bytes[i], false, needToDownload[i], optional[i], versionNr[i], invisible[i], searchScript[i], versionCheckScript[i], defaultPath[i], toolPack[i]));
                    toolsLabel = LabelFactory.create( str, parent.icons.getImageIcon("errorIcon"), JLabel.CENTER );
                    centerPanel.add( toolsLabel );
                } else {                    
                    idata.selectedPacks.remove(toolPack[i]);                    
                    toolsList.add(new InstallTools(toolName[i], bytes[i], true, needToDownload[i], optional[i], versionNr[i], invisible[i], searchScript[i], versionCheckScript[i], defaultPath[i], toolPack[i]));
                    toolsLabel = LabelFactory.create( str, parent.icons.getImageIcon("check"), JLabel.CENTER );
                    centerPanel.add(toolsLabel);
                }
            }        
        } 
                        
        // save the information of tools which are selected to install.
        idata.setAttribute(InstallingToolsID, toolsList);
        idata.setVariable(ToolsPanelBeginNumberID, Integer.toString(idata.curPanelNumber+1));
        idata.setVariable(ToolsPanelEndNumberID, Integer.toString(idata.curPanelNumber+toolsCount));
        idata.setVariable("tmpDir", tmpDirPath.toString());        
    }

    /**
     * This method will be called from the parent to allow the panel to build a
     * panel specific xml tree
     *
     * @param panelRoot The tree to put the data in.
     * 
     */
    public void makeXMLData(XMLElement panelRoot)
    {
    	// do nothing
    }

    /**
     * read spec file and get information of tools.
     */
    private void readSpec() throws Exception
    {
        // read the xml file
        InputStream input = null;
        try
        {
        		input = parent.getResource(SPEC_FILE_NAME);
        }
        catch(Exception e)
        {
        		System.err.println("input spec error: no resource "+SPEC_FILE_NAME);
        		e.printStackTrace();
        		haveSpec = false;
        		return;
        }

        if (input == null){
        		System.err.println("input spec error: no input.");
        		haveSpec = false;
        		return;
        	}
        
        // prepare the parser
        StdXMLParser parser = new StdXMLParser();
        parser.setBuilder(new StdXMLBuilder());
        parser.setValidator(new NonValidator());
        parser.setReader(new StdXMLReader(input));

        // get specification tree
        XMLElement data;
        try
        {
            data = (XMLElement) parser.parse();
        }
        finally
        {
            input.close();
        }
        if (! data.hasChildren())
        {
        		haveSpec = false;
        		return;
        }
        spec = data;
        
        input.close();
        
        haveSpec = true;
    }

    /**
     * to search tool.
     */
    private boolean searchTool(String toolName, String script) {
        if ( "".equals(script) ) 
            return false;
        
        script = InstallTools.fixFileName(script);
        File scriptFile = new File(script).getAbsoluteFile();
        
        if ( !scriptFile.exists() ) {
            System.out.println("file not found: "+script);
            return false;
        }
        
        try {
            ProcessBuilder builder = new ProcessBuilder(new String[] {"sh", script});
            builder.redirectErrorStream(true);
            Process child = builder.start();
            InputStream childOut = child.getInputStream();
            byte[] buffer = new byte[2048];
            while (childOut.read(buffer) != -1) {
                // discard the script's output
            }
            childOut.close();
            child.waitFor();
            int exitCode = child.exitValue();
            if (exitCode == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ee) {
            System.err.println("search script error: "+ee.toString());
            return false;
        }                                
    }
    
    /**
     * replace variables, install variables and environment variables in the given string.
     */ 
    private String replaceVariables(String origInput)
    {
        if (origInput == null || !origInput.matches("^.*\\$.*$"))
            return origInput;
        String replace = new String(origInput);
        String sub;
        while (replace.matches("^.*\\$VAR\\{\\[.*\\]\\}.*$")) {
            int firstBrace1 = replace.indexOf("$VAR{[")+4;
            int firstBrace2 = replace.indexOf("]}", firstBrace1);
            sub = replace.substring(firstBrace1+2, firstBrace2);
            replace = replace.replaceAll(new StringBuffer().append("\\$VAR\\{\\[").append(Pattern.quote(sub)).append("\\]\\}").toString(), quoteValue(idata.getVariable(sub)));
        }
        replace = replace.replaceAll("\\$INSTALL_PATH", quoteValue(idata.getVariable("INSTALL_PATH")));
        replace = replace.replaceAll("\\$JAVA_HOME", quoteValue(idata.getVariable("JAVA_HOME")));
        replace = replace.replaceAll("\\$USER_HOME", quoteValue(idata.getVariable("USER_HOME")));
        replace = replace.replaceAll("\\$APP_NAME", quoteValue(idata.getVariable("APP_NAME")));
        replace = replace.replaceAll("\\$APP_URL", quoteValue(idata.getVariable("APP_URL")));
        replace = replace.replaceAll("\\$APP_VER", quoteValue(idata.getVariable("APP_VER")));
        replace = replace.replaceAll("\\$ISO3_LANG", quoteValue(idata.getVariable("ISO3_LANG")));
        replace = replace.replaceAll("\\$FILE_SEPARATOR", quoteValue(idata.getVariable("FILE_SEPARATOR")));
        while (replace.matches("^.*\\$ENV\\{\\[.*\\]\\}.*$")) {
            int firstBrace1 = replace.indexOf("{[");
            int firstBrace2 = replace.indexOf("]}");
            sub = replace.substring(firstBrace1+2, firstBrace2);
            replace = replace.replaceAll(new StringBuffer().append("\\$ENV\\{\\[").append(Pattern.quote(sub)).append("\\]\\}").toString(), quoteValue(IoHelper.getenv(sub)));
        }
        return replace;
    }

    /**
     * literal replacement text for a value, empty when the value is undefined.
     */
    private static String quoteValue(String value)
    {
        return (value == null) ? "" : Matcher.quoteReplacement(value);
    }
}
