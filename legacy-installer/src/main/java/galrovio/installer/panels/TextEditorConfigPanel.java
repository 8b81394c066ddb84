/*
 * Builds a Swing panel for the text editor settings: which crypter classes the editor service
 * uses, the Remembrance Agent integration with its update interval and entry count, and the GPG
 * encode and decode command lines. parseConfig runs the base parse and then fills each widget from
 * its property. The text fields pass their current text as the default, so a missing key keeps
 * what jbInit or an earlier load put there. saveConfig writes every setting back through
 * modifyConfig, each scalar wrapped in double quotes and the crypters as a brace list.
 */
package galrovio.installer.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TextEditorConfigPanel extends BaseConfigPanel
{
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout5 = new BorderLayout();
	JLabel jLabel6 = new JLabel();
	JCheckBox CheckBox_useRA = new JCheckBox();
	JPanel GPGPanel = new JPanel();
	JTextField jTextField_GPG_decode = new JTextField();
	JTextField jTextField_RA_numentries = new JTextField();
	JPanel jPanel_GPG_decode = new JPanel();
	JPanel jPanel1 = new JPanel();
	JCheckBox CheckBox_useGPG = new JCheckBox();
	JPanel jPanel_RA_num = new JPanel();
	JPanel jPanel_RA_update = new JPanel();
	Box GPGbox;
	JPanel jPanel_GPG_encode = new JPanel();
	JPanel CryptixPanel = new JPanel();
	JCheckBox CheckBox_useCryptix = new JCheckBox();
	JTextField jTextField_RA_intervall = new JTextField();
	Box RAbox;
	JPanel RAPanel = new JPanel();
	JTextField jTextField_GPG_encode = new JTextField();
	JLabel jLabel5 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel1 = new JLabel();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	/**Construct the panel*/
	public TextEditorConfigPanel() {
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	protected void saveConfig() throws Exception {
		// Builds the crypter list from the two boxes: both checked gives
		// {"galrovio.texteditor.CmdlnCrypter","galrovio.texteditor.CryptixCrypter"}, only GPG
		// gives {"galrovio.texteditor.CmdlnCrypter"}, neither gives {}; the comma is added only
		// when both are checked.
		super.modifyConfig("galrovio.texteditor.TextEditorService.crypters",
												new StringBuffer("{")
												.append(CheckBox_useGPG.isSelected() ? "\"galrovio.texteditor.CmdlnCrypter\"" : "")
												.append((CheckBox_useCryptix.isSelected() && CheckBox_useGPG.isSelected()) ? "," : "")
												.append(CheckBox_useCryptix.isSelected() ? "\"galrovio.texteditor.CryptixCrypter\"" : "")
												.append("}").toString());
		// The key stores the inverse of the checkbox: a checked "use ... RememberanceAgent" box
		// writes "false".
		super.modifyConfig ("galrovio.texteditor.TextEditorSwingRepresentation.disableRAIntegration",
			CheckBox_useRA.isSelected() ? "\"false\"" : "\"true\"");
		// The field text is written as typed between quotes, e.g. 5000 becomes "5000"; the field's
		// content is not checked for being a number.
		super.modifyConfig ("galrovio.texteditor.TextEditorSwingRepresentation.raupdateIntervall",
			new StringBuffer("\"").append(jTextField_RA_intervall.getText()).append("\"").toString());
		super.modifyConfig ("galrovio.texteditor.TextEditorSwingRepresentation.ranumentries",
			new StringBuffer("\"").append(jTextField_RA_numentries.getText()).append("\"").toString());
		// Command lines are stored whole as one quoted string.
		super.modifyConfig ("galrovio.texteditor.CmdlnCrypter.pgpdecryptcmdln",
			new StringBuffer("\"").append(jTextField_GPG_decode.getText()).append("\"").toString());
		super.modifyConfig ("galrovio.texteditor.CmdlnCrypter.pgpencryptcmdln",
			new StringBuffer("\"").append(jTextField_GPG_encode.getText()).append("\"").toString());
	}
	public void parseConfig() {
		// The base parse runs first so getProperty below sees the values just read.
		super.parseConfig();
		// Passing the current field text as the default leaves the jbInit command line in place
		// when the key is absent.
		jTextField_GPG_decode.setText(
			getProperty("galrovio.texteditor.CmdlnCrypter.pgpdecryptcmdln",
																									jTextField_GPG_decode.getText()).toString());
		jTextField_GPG_encode.setText(
			getProperty("galrovio.texteditor.CmdlnCrypter.pgpencryptcmdln",
																									jTextField_GPG_encode.getText()).toString());
		// The fallback list holds only the command-line crypter, so with no crypters key GPG ends
		// up checked and Cryptix cleared.
		LinkedList ll = new LinkedList();
		ll.add("galrovio.texteditor.CmdlnCrypter");
		try {
			// The property is expected to be a list; a plain string value raises
			// ClassCastException, which is printed and leaves ll as the fallback list.
			ll = (LinkedList) getProperty("galrovio.texteditor.TextEditorService.crypters",
																										ll);
		} catch(ClassCastException x) {
			System.err.println("crypters="+getProperty("galrovio.texteditor.TextEditorService.crypters",
																										ll).toString());
			x.printStackTrace();
		}
		CheckBox_useGPG.setSelected(ll.contains("galrovio.texteditor.CmdlnCrypter"));
		CheckBox_useCryptix.setSelected(ll.contains("galrovio.texteditor.CryptixCrypter"));
		// Only the exact value "false" checks the box; a missing key falls back to "true" and
		// clears it, and the comparison is case sensitive.
		CheckBox_useRA.setSelected(
			getProperty("galrovio.texteditor.TextEditorSwingRepresentation.disableRAIntegration",
					"true").equals("false"));
		// As with the command lines, an absent key keeps the field's "5000" or "2".
		jTextField_RA_intervall.setText(
			getProperty("galrovio.texteditor.TextEditorSwingRepresentation.raupdateIntervall",
																									jTextField_RA_intervall.getText()).toString());
		jTextField_RA_numentries.setText(
			getProperty("galrovio.texteditor.TextEditorSwingRepresentation.ranumentries",
																									jTextField_RA_numentries.getText()).toString());
	}
	/**Component initialization*/
	private void jbInit() throws Exception	{
	    GPGbox = Box.createVerticalBox();
		RAbox = Box.createVerticalBox();
		jPanel2.setLayout(borderLayout5);
		jLabel6.setBackground(SystemColor.menu);
		jLabel6.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 20));
		jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel6.setText("Text-Editor Configuration");
		CheckBox_useRA.setText("use MIT RememberanceAgent");
		GPGPanel.setLayout(borderLayout2);
		GPGPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		// Minimum and preferred sizes keep the command-line fields at least 80 and about 200
		// pixels wide and 17 high.
		jTextField_GPG_decode.setMinimumSize(new Dimension(80, 17));
		jTextField_GPG_decode.setPreferredSize(new Dimension(200, 17));
		jTextField_GPG_decode.setText("gpg -q --batch -d --no-tty --passphrase-fd 0");
		jTextField_RA_numentries.setMinimumSize(new Dimension(20, 17));
		jTextField_RA_numentries.setPreferredSize(new Dimension(20, 17));
		// These texts are the defaults that survive when the config lacks the matching keys.
		jTextField_RA_numentries.setText("2");
		jPanel1.setLayout(borderLayout4);
		CheckBox_useGPG.setText("use command-line GPG/PGP");
		CryptixPanel.setLayout(borderLayout3);
		CryptixPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		CheckBox_useCryptix.setText("use Cryptix for GPG/PGP-files");
		jTextField_RA_intervall.setText("5000");
		RAPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		RAPanel.setLayout(borderLayout1);
		jTextField_GPG_encode.setMinimumSize(new Dimension(80, 17));
		jTextField_GPG_encode.setPreferredSize(new Dimension(200, 17));
		jTextField_GPG_encode.setText("gpg -q --batch -c --no-tty --passphrase-fd 0");
		jLabel5.setText("(this is a good fallback but experimental)");
		jLabel4.setText("decode using:");
		jLabel3.setText("encode using:");
		jLabel2.setText("update-intervall [ms]");
		jLabel1.setText("how many entries to show");
		// Everything sits in jPanel2: the title in its north, jPanel1 with the three bordered
		// groups in its center.
		this.add(jPanel2, null);
		jPanel2.add(jLabel6, BorderLayout.NORTH);
		jPanel2.add(jPanel1, BorderLayout.CENTER);
		// Each group puts its checkbox at the top and its input fields in the center of its
		// BorderLayout.
		RAPanel.add(CheckBox_useRA, BorderLayout.NORTH);
		RAPanel.add(RAbox, java.awt.BorderLayout.CENTER);
		jPanel_RA_update.add(jLabel2, null);
		jPanel_RA_update.add(jTextField_RA_intervall, null);
		// The entry-count row is added above the update-interval row.
		RAbox.add(jPanel_RA_num, null);
		RAbox.add(jPanel_RA_update, null);
		jPanel_RA_num.add(jLabel1, null);
		jPanel_RA_num.add(jTextField_RA_numentries, null);
		// jPanel1 stacks the groups as RA on top, Cryptix in the middle and command-line GPG at
		// the bottom.
		jPanel1.add(GPGPanel, BorderLayout.SOUTH);
		jPanel1.add(RAPanel, BorderLayout.NORTH);
		GPGPanel.add(CheckBox_useGPG, BorderLayout.NORTH);
		GPGPanel.add(GPGbox, BorderLayout.CENTER);
		jPanel_GPG_decode.add(jLabel4, null);
		jPanel_GPG_decode.add(jTextField_GPG_decode, null);
		// The encode row is added above the decode row.
		GPGbox.add(jPanel_GPG_encode, null);
		GPGbox.add(jPanel_GPG_decode, null);
		jPanel_GPG_encode.add(jLabel3, null);
		jPanel_GPG_encode.add(jTextField_GPG_encode, null);
		jPanel1.add(CryptixPanel, BorderLayout.CENTER);
		CryptixPanel.add(CheckBox_useCryptix, BorderLayout.NORTH);
		CryptixPanel.add(jLabel5, BorderLayout.CENTER);
	}
}
