/*
 * Builds a Swing panel for the SwingUI font size, display rotation and X/Y mirroring settings,
 * fills it from the config files and writes the edited values back. parseConfig runs the base
 * parse twice: first with parseConfig_save false, so parseConfig2 registers only plain "config"
 * lines, then with it true, so "#config" lines are read as well. The font size and rotate
 * positions are taken from positions between the two passes, so they hold what the first pass
 * recorded. saveConfig writes active entries through modifyConfig, or rewrites the recorded entry
 * as a "#config" line when a checkbox is cleared.
 */
package galrovio.installer.panels;

import galrovio.helpers.config.CommentParser;
import galrovio.helpers.config.ConfigFileReader;
import galrovio.helpers.config.IncludeParser;
import galrovio.helpers.config.LinkedListValueParser;
import galrovio.helpers.config.StringValueParser;
import galrovio.helpers.config.SystemPropertyConfigFileSeeker;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PushbackInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SwingUIConfigPanel extends BaseConfigPanel
{
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel jLabel1 = new JLabel();
	Box box1 = Box.createVerticalBox();
	Box box2 = Box.createVerticalBox();
	Box box3;
	JLabel jLabel2 = new JLabel();
	GridLayout gridLayout1 = new GridLayout();
	JPanel jPanel_font = new JPanel();
	JCheckBox jCheckBox_force_fontsize = new JCheckBox();
	JTextField jTextField_fontssize = new JTextField();
	GridLayout gridLayout2 = new GridLayout();
	JPanel jPanel_screen = new JPanel();
	JCheckBox jCheckBox_rotate_display = new JCheckBox();
	JCheckBox jCheckBox_mirror_x = new JCheckBox();
	JTextField jTextField_rotate = new JTextField();
	JCheckBox jCheckBox_mirror_y = new JCheckBox();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JLabel jLabel3 = new JLabel();
	/**
	 * Set in parseConfig from positions after the first parse pass; each stays null when no
	 * position was recorded for its key, and saveConfig then skips rewriting that entry.
	 */
	private SystemPropertyConfigFileSeeker.Position pos_comment_fontsize, pos_comment_rotate;

	protected void saveConfig() throws Exception
	{
		// Unchecked "force Fontsize" turns the entry into a commented "#config" line at its
		// recorded place; checked writes the active key with the field text in quotes, e.g. 18
		// becomes "18".
		if(!jCheckBox_force_fontsize.isSelected()) {
			if(pos_comment_fontsize!=null)
				BaseConfigPanel.modifyConfig(pos_comment_fontsize, new StringBuffer("#config config galrovio.UI.swingUI.SwingUIMainFrame.fontsize=\"").append(jTextField_fontssize.getText()).append("\"").toString());
		} else super.modifyConfig("galrovio.UI.swingUI.SwingUIMainFrame.fontsize",  new StringBuffer("\"").append(jTextField_fontssize.getText()).append("\"").toString());
		// Same pattern as the font size: unchecked comments the recorded rotate entry out, checked
		// writes the field text quoted.
		if(!jCheckBox_rotate_display.isSelected()) {
			if(pos_comment_rotate!=null)
				BaseConfigPanel.modifyConfig(pos_comment_rotate,"#config config galrovio.UI.swingUI.SwingUIMainFrame.rotate=\"10\"");
					} else super.modifyConfig("galrovio.UI.swingUI.SwingUIMainFrame.rotate", new StringBuffer("\"").append(jTextField_rotate.getText()).append("\"").toString());
		// Both mirror flags are written on every save as the quoted literal "true" or "false".
		super.modifyConfig("galrovio.UI.swingUI.SwingUIMainFrame.mirrorX",jCheckBox_mirror_x.isSelected() ? "\"true\"" : "\"false\"");
		super.modifyConfig("galrovio.UI.swingUI.SwingUIMainFrame.mirrorY",jCheckBox_mirror_y.isSelected() ? "\"true\"" : "\"false\"");
	}
	public void parseConfig() {
		// The first pass runs without the "#config" parser, so only active settings reach
		// getProperty for the widgets below.
		parseConfig_save = false;
		super.parseConfig();
		// getProperty with a null default yields null only when the key is absent, so the box is
		// checked exactly when an active font size is set.
		jCheckBox_force_fontsize.setSelected(getProperty("galrovio.UI.swingUI.SwingUIMainFrame.fontsize",null)!=null);
		pos_comment_fontsize = (SystemPropertyConfigFileSeeker.Position) positions.get("galrovio.UI.swingUI.SwingUIMainFrame.fontsize");
		// The default "10" replaces the "24" that jbInit puts in the field.
		jTextField_fontssize.setText(getProperty("galrovio.UI.swingUI.SwingUIMainFrame.fontsize","10").toString());
		// equalsIgnoreCase lets "TRUE" or "True" check the box; any other text or a missing key
		// leaves it cleared.
		jCheckBox_mirror_x.setSelected(getProperty("galrovio.UI.swingUI.SwingUIMainFrame.mirrorX","false").toString().equalsIgnoreCase("true"));
		jCheckBox_mirror_y.setSelected(getProperty("galrovio.UI.swingUI.SwingUIMainFrame.mirrorY","false").toString().equalsIgnoreCase("true"));
		// The rotate box is checked when the stored text is anything but "0": "1.57" checks it,
		// and a missing key yields "0" and clears it.
		jCheckBox_rotate_display.setSelected(!getProperty("galrovio.UI.swingUI.SwingUIMainFrame.rotate","0").toString().equalsIgnoreCase("0"));
		jTextField_rotate.setText(getProperty("galrovio.UI.swingUI.SwingUIMainFrame.rotate","0").toString());
		pos_comment_rotate = (SystemPropertyConfigFileSeeker.Position) positions.get("galrovio.UI.swingUI.SwingUIMainFrame.rotate");
		// The second pass also reads "#config" lines; it runs after the widgets and positions are
		// set, so their values come from the first pass only.
		parseConfig_save = true;
		super.parseConfig();
	}
	/**Construct the panel*/
	public SwingUIConfigPanel()
	{
		// Failures while laying out are printed and swallowed, so the panel is still constructed.
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**Component initialization*/
	private void jbInit() throws Exception	{
		box3 = Box.createVerticalBox();
		this.setLayout(borderLayout1);
		jLabel1.setFont(new Font("Dialog", Font.BOLD, 20));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("SwingUI - Configuration");
		jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel2.setText("you can probably ignore these options");
		// Two columns put the font size checkbox and its text field side by side.
		gridLayout1.setColumns(2);
		jPanel_font.setLayout(gridLayout1);
		jPanel_font.setBorder(BorderFactory.createEtchedBorder());
		jCheckBox_force_fontsize.setText("force Fontsize");
		// Placeholder only; parseConfig overwrites it.
		jTextField_fontssize.setText("24");
		// Three rows of two cells take the rotate checkbox and field, the two mirror checkboxes,
		// then jPanel1 carrying the radians label and the empty jPanel2.
		gridLayout2.setColumns(2);
		gridLayout2.setRows(3);
		jPanel_screen.setBorder(BorderFactory.createEtchedBorder());
		jPanel_screen.setLayout(gridLayout2);
		jCheckBox_rotate_display.setText("rotate display");
		jCheckBox_mirror_x.setText("mirror display X");
		jTextField_rotate.setText("0");
		jCheckBox_mirror_y.setText("mirror display Y");
		jLabel3.setText("(number is in radiants)");
		this.add(jLabel1, BorderLayout.NORTH);
		jPanel_screen.add(jCheckBox_rotate_display, null);
		jPanel_screen.add(jTextField_rotate, null);
		jPanel_screen.add(jCheckBox_mirror_x, null);
		jPanel_screen.add(jCheckBox_mirror_y, null);
		box3.add(jLabel2, null);
		box3.add(jPanel_font, null);
		box3.add(jPanel_screen, null);
		jPanel_font.add(jCheckBox_force_fontsize, null);
		jPanel_font.add(jTextField_fontssize, null);
		this.add(box3, BorderLayout.CENTER);
		jPanel_screen.add(jPanel1, null);
		jPanel_screen.add(jPanel2, null);
		jPanel1.add(jLabel3, null);
	}
	/**
	 * Read only by parseConfig2; when true it also registers the "#config" prefix, so
	 * commented-out settings are parsed too.
	 */
	private boolean parseConfig_save = false;
	public void parseConfig2(String filename) {
			try {
				// Opens the file itself, so a missing file surfaces as FileNotFoundException in
				// the handler below.
				File f = new File(filename);
				FileInputStream fis = new FileInputStream(f);
				PushbackInputStream pis = new PushbackInputStream(fis);
				ConfigFileReader cfr = new ConfigFileReader();
				LinkedListValueParser llvp = new LinkedListValueParser();
				// The seeker gets the shared positions map and handles the "config" lines, and
				// "#config" lines when the flag is set.
				SystemPropertyConfigFileSeeker sys = new SystemPropertyConfigFileSeeker(positions);
				sys.addValueParser(new StringValueParser());
				sys.addValueParser(llvp);
				llvp.addValueParser(new StringValueParser());
				// The list parser registers itself beside the string parser, so list elements go
				// to both parsers.
				llvp.addValueParser(llvp);
				cfr.addConfigFileParser(sys,"config");
				// Registered before the plain "#" comment parser, which handles the other lines
				// starting with "#".
				if(parseConfig_save) cfr.addConfigFileParser(sys,"#config");
				// The include parser is handed this panel.
				cfr.addConfigFileParser(new IncludeParser(this),"include");
				cfr.addConfigFileParser(new CommentParser(),"#");
				cfr.addConfigFileParser(new CommentParser(),"//");
				// Lines with the "startup:bean" prefix go to a CommentParser as well.
				cfr.addConfigFileParser(new CommentParser(),"startup:bean");
				try {
					cfr.parse(pis,filename);
				} finally {
					// Both streams are closed even when parse throws, pushback stream first.
					pis.close();
					fis.close();
				}
			} catch(FileNotFoundException e) {
				// a missing config file in the home directory is ignored
				if(filename.equalsIgnoreCase(new StringBuffer().append(System.getProperty("user.home")).append(System.getProperty("file.separator")).append("galrovio.conf").toString())) return;
				// Any other missing file is reported with its name; nothing is rethrown, so the
				// caller continues.
				System.err.println("filename="+filename);
				e.printStackTrace();
			} catch(Exception e) {
				// Other parse errors are likewise printed and swallowed.
				System.err.println("filename="+filename);
				e.printStackTrace();
			}
	}
}
