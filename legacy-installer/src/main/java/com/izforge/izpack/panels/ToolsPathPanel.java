/*
 * Runs one wizard step for one entry of a tool list kept in the install data: the user installs
 * the tool's pack, skips it when the tool is optional, or gives an existing binary whose version
 * is checked. panelActivate picks the entry by the current panel number offset from TPBeginNumber,
 * copies its fields into this panel, and either skips the panel or builds the radio buttons and
 * path field. isValidated then acts on the chosen button by changing the pack's required and
 * preselected flags, dropping it from selectedPacks, or running the version script and recording
 * the found path. The summary methods read the same fields that panelActivate fills.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.InstallTools;
import com.izforge.izpack.util.MultiLineLabel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class ToolsPathPanel extends PathSearchInputPanel {

	protected void setDetectedVersion(String string) {
		detectedVersion = string;
	}
	
	protected void setMinVersion(String string) {
		minVersion = string;
	}
	
	protected void setToolsName(String toolsName) {
		this.toolsName = toolsName;
	}
	
	protected void setBytes(long bytes) {
		this.bytes = bytes;
	}
	
	private static final long serialVersionUID = 3257006553327810105L;
	private String detectedVersion;
	private String minVersion = null;
	private InstallTools it;
	private String attributName; 
	private String toolsName = null;
	private String defaultPath = null;
	private String versionCheckScript = null;
	private Pack toolPack = null;
	private boolean optional = false;
	private String tmpDirPath = null;
	private long bytes=0;
	/**
	 * Cleared when panelActivate skips the panel for lack of a usable entry; getSummaryBody then
	 * returns null. Invisible and framework entries set it back to true, so they still appear in
	 * the summary.
	 */
	private boolean isValid = true;
	private ArrayList toolsList = new ArrayList();
	private ButtonGroup bg = new ButtonGroup();
	/**
	 * The three buttons are reused across activations, so panelActivate detaches and re-attaches
	 * them to the group and listeners each time.
	 */
	private JRadioButton installRB = new JRadioButton();
	private JRadioButton notInstallRB = new JRadioButton();
	private JRadioButton selectRB = new JRadioButton();
	/**
	 * The Constructor.
	 * 
	 * @param parent
	 *            The parent window.
	 * @param idata
	 *            The installation data.
	 */
	public ToolsPathPanel(InstallerFrame parent, InstallData idata)
	{
		super(parent, idata);
		// Names the install-data attribute that panelActivate reads the InstallTools list from.
		this.setAttributName("InstallingTools");
	}

	/**
	 * Install keeps the pack preselected and, unless the tool is optional, required. Not install
	 * clears both flags and removes the pack from selectedPacks. Only the path choice goes on to
	 * the superclass check and the version script.
	 */
	public boolean isValidated() {
		if(installRB.isSelected()){
			if(!optional){
				toolPack.required = true;
			}
			toolPack.preselected =true;
			return true;
		}
		if(notInstallRB.isSelected()){
			toolPack.required = false;
			toolPack.preselected =false;
			idata.selectedPacks.remove(toolPack);
			return true;
		}
		
		if(super.isValidated()){
			if(toolPack==null){
				System.err.println("No this pack: toolsName");
				System.exit(14);
			}
		
			String path = fileSelectionPanel.getPath();
			String foundVersionNr = "";
			
			//check version
			if(!(foundVersionNr = InstallTools.checkVersion(versionCheckScript, path, minVersion)).equals("-1")){
				// The tool is already present, so its pack leaves the selection and the entry is
				// marked found, which makes panelActivate skip this entry on later visits.
				idata.selectedPacks.remove(toolPack);
				it.setFound(true);
				it.setPath(path);
				it.setVer(foundVersionNr);
				String message = toolsName + " has been found.";
				this.emitNotification(message);
				
				try{
					File file = new File(path);
					String filePath = "";
					// For these tools the recorded directory is two levels above the binary, e.g.
					// /opt/isabelle/bin/isabelle gives /opt/isabelle; for others /usr/bin/tool
					// gives /usr/bin.
					if(toolsName.toUpperCase().matches(".*(ISABELLE|UDRAWGRAPH).*"))
						filePath = file.getParentFile().getParent();
					else 
						filePath = file.getParent();
					// For example, a tool named wish sets WISH_PATH to the full binary path.
					String pathVariable = toolsName.toUpperCase()+"_PATH";
					idata.setVariable(pathVariable, path);

					// Append the tool name, its default path and the found directory to .modify_install
					byte[] modify = (toolsName.toUpperCase()+" "+
							defaultPath+" "+filePath+"\n").getBytes();
					
					// Appends one line per found tool to .modify_install in the working directory;
					// a write error is only printed and the panel still validates.
					FileOutputStream fos = new FileOutputStream(System.getProperty("user.dir")+File.separator+".modify_install",true);
					fos.write(modify);
					fos.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}else{				
				//not correct 'path' or 'version'
				if(!fileFound){
					toolPack.required = true;
					return true;
				}
				
				StringBuffer message = new StringBuffer();
				message.append(toolsName + " or the version of "+toolsName+" is not correct.\n");
				message.append("You must again install the Tools.");
				
				// yes/no question with "no" as default; a "yes" answer requires the pack
				if(askQuestion(parent.langpack.getString("installer.warning"), message.toString(),
			 				   CHOICES_YES_NO, ANSWER_NO)
			 				   == ANSWER_YES){
					toolPack.required = true;
					return true;
				}
			}
		}
		// Reached when the superclass check fails or the user answers no, so the panel stays open.
		return false;
	}
	


	/**
	 * Clears and rebuilds the panel on every visit; each early return skips the panel via the
	 * parent frame.
	 */
	public void panelActivate() {
		/* Remove all elements of older panels. */
		removeAll();
		
		tmpDirPath = idata.getVariable("tmpDir");
		
		toolsList = (ArrayList)idata.getAttribute(attributName);
		String tpBegin = idata.getVariable("TPBeginNumber");
		String tpEnd = idata.getVariable("TPEndNumber");
		if(tpBegin == null || tpEnd == null){
			isValid = false;
			parent.skipPanel();
			return ;
		}
		int tpBeginNum = Integer.parseInt(tpBegin);
		int tpEndNum = Integer.parseInt(tpEnd);
		
		// The entry index is the panel number minus TPBeginNumber, e.g. begin 3 and current panel
		// 5 select index 2; panels outside begin..end, or an empty list, are skipped.
		if(toolsList.size() == 0 || tpBeginNum > idata.curPanelNumber || tpEndNum < idata.curPanelNumber){
			isValid = false;
			parent.skipPanel();
			return ;
		}
		it = (InstallTools)toolsList.get(idata.curPanelNumber - tpBeginNum);
	
		// A tool already found or without a pack needs no panel and is marked invalid for the
		// summary.
		if(it.checkFound() || it.getToolPack() == null){
			isValid = false;
			parent.skipPanel();
			return;
		}
		
		setMinVersion(it.getVer());		
		setToolsName(it.getName());
		setDefaultPath(it.getPath());
		setVersionCheckScript(it.getVerCheckScript());
		setToolPack(it.getToolPack());
		setOptional(it.isOptional());
		setBytes(it.getBytes());
		// The pack size is set before the invisible check, so hidden tools still carry their byte
		// count.
		toolPack.nbytes=bytes;
		if(it.isInvisible()){
			isValid = true;
			parent.skipPanel();
			return ;
		}
		
		// Skip tools whose name ends with ".framework"
		int indexOfDot = it.getName().indexOf(".");
		// Only the text after the first dot is compared: Foo.framework is skipped, but
		// a.b.framework is not, since "b.framework" differs from "framework".
		if(indexOfDot >= 0 && it.getName().substring(indexOfDot+1).equalsIgnoreCase("framework")){
			isValid = true;
			parent.skipPanel();
			return;
		}
		
	    if(toolsName != null && isValid) {
			GridBagConstraints gbConstraint = getDefaultGridBagConstraints();
			gbConstraint.gridwidth=GridBagConstraints.REMAINDER;
			setDefaultGridBagConstraints(gbConstraint);
			String introText = getI18nStringForClass("intro",
			 "PathInputPanel");
			   
			// A null text, or one starting with the lookup key itself, gives an empty intro.
			if (introText == null || introText.startsWith("PathInputPanel.intro")) // Check for null to prevent illegal state.
				introText = "";
			
			gbConstraint = getNextYGridBagConstraints();
			MultiLineLabel introLabel = createMultiLineLabel(introText);
			add(introLabel, gbConstraint);
			
			if(optional){
				notInstallRB.setText("Do not install "+toolsName);
				notInstallRB.removeActionListener(disablePathInput);
				notInstallRB.addActionListener(disablePathInput);
			}
				installRB.setText("Install "+toolsName);
			
			// Install starts selected, and the path field and browse button stay disabled until
			// the select choice is taken.
			installRB.setSelected(true);
			selectRB.setText("Select the "+toolsName+"-binary path:");
			
			// Removing each listener before adding it keeps it registered once however often the
			// panel is activated.
			installRB.removeActionListener(disablePathInput);
			selectRB.removeActionListener(enablePathInput);
			installRB.addActionListener(disablePathInput);
			selectRB.addActionListener(enablePathInput);
			bg.remove(notInstallRB);
			bg.remove(installRB);
			bg.remove(selectRB);
			
			if(optional){
				bg.add(notInstallRB);	
				add(notInstallRB,gbConstraint);
				gbConstraint = getNextYGridBagConstraints();
			}
			bg.add(installRB);
			bg.add(selectRB);
			add(installRB,gbConstraint);
			gbConstraint = getNextYGridBagConstraints();
			add(selectRB,gbConstraint);

			fileSelectionPanel = new FileSelectionPanel(this, idata);
			gbConstraint = getNextYGridBagConstraints();
			gbConstraint.gridwidth = GridBagConstraints.REMAINDER;
			gbConstraint.fill = GridBagConstraints.HORIZONTAL;
			gbConstraint.insets = new Insets(0,0,0,0);
			fileSelectionPanel.getBrowseButton().setEnabled(false);
			fileSelectionPanel.getPathInputField().setEnabled(false);
			add(fileSelectionPanel,gbConstraint);
			
			createLayoutBottom();
			// At the end we tell the layout engine to do his job and
			// to display the panel (yes, thats all to do ;-)
			completeGridBagLayout();
			// The tool's default path, if any, prefills the field; otherwise it starts empty.
			String chosenPath;
			if (defaultPath != null)
				chosenPath = defaultPath;
			else
				chosenPath = "";
			fileSelectionPanel.setPath(chosenPath);				
		} else {
			parent.skipPanel();
		}
	}
	
	
	
	public void setDefaultPath(String path){
		defaultPath = path;
	}
	public void setVersionCheckScript(String script){
		versionCheckScript = script;
	}
	public void setToolPack(Pack pack){
		toolPack = pack;
	}
	public void setOptional(boolean op){
		optional = op;
	}
	
	/**
	 * @return Returns the attribute name
	 */
	public String getAttributName() {
		return attributName;
	}
	/**
	 * @param string the attribute name to set
	 */
	public void setAttributName(String string) {
		attributName = string;
	}
	
	public String getMinVersion() {
		return minVersion;
	}
	
	public String getDetectedVersion() {
		return detectedVersion;
	}
	
	/**
	 * Attached to the install and not-install buttons, so the path is editable only under the
	 * select choice.
	 */
	private ActionListener disablePathInput = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			fileSelectionPanel.getPathInputField().setEnabled(false);
			fileSelectionPanel.getBrowseButton().setEnabled(false);
		}
	};
	
	private ActionListener enablePathInput = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			fileSelectionPanel.getPathInputField().setEnabled(true);
			fileSelectionPanel.getBrowseButton().setEnabled(true);
		}
	};
	/**
	 * The Summary Body.
	 * 
	 * @return The summary.
	 */
	public String getSummaryBody()
	{
		// Shows the tool name with its minimum version, e.g. "wish 8.4", not the version found.
		StringBuffer buf = new StringBuffer();
		if(isValid){
			buf.append(toolsName+" "+minVersion);
			return buf.toString();
		}
		return null;
	}
	
	public String getSummaryCaption()
	{
		// Optional tools, a missing pack or a pack not marked required all count as optional; only
		// a required pack on a valid panel is shown as needed.
		if(optional || toolPack == null || !toolPack.required){
			return "optional tools";
		}
		if(isValid)
			return "needed tools";
		else {
			return null;
		}
		
	}
}
