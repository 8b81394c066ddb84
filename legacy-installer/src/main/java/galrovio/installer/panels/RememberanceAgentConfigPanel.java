/*
 * Swing installer panel that keeps a list of index directory paths under the key
 * galrovio.RememberanceAgent.RememberanceAgentService.indexes. parseConfig reads that key into the
 * list model, skipping paths already present. The add button lets the user pick a directory and
 * appends its absolute path, and remove deletes the selected entry. saveConfig writes the model
 * back under the same key as a brace list of quoted strings.
 */
package galrovio.installer.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class RememberanceAgentConfigPanel extends BaseConfigPanel {
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	/**
	 * List model shared by the JList, parseConfig and saveConfig. It is created with the panel, so
	 * entries from repeated parseConfig calls accumulate here.
	 */
	DefaultListModel dlm = new DefaultListModel();
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JList jList_indice = new JList();
	JButton jButton2 = new JButton();
	JButton jButton1 = new JButton();
	JTextArea jTextArea1 = new JTextArea();
	Box box1;
	JLabel jLabel1 = new JLabel();
	/* -----------------
	// export Method for BaseConfigPanel */
	protected void saveConfig() throws Exception {
		// Example: two entries /a and /b become {"/a","/b"}, and an empty model gives {}.
		StringBuffer data = new StringBuffer("{");
		for(int i=0;i<dlm.getSize();i++) {
			data.append(i==0 ? "\"" : ",\"");
			data.append(dlm.getElementAt(i).toString());
			data.append("\"");
		}
		data.append("}");
		super.modifyConfig("galrovio.RememberanceAgent.RememberanceAgentService.indexes",data);
	}
	public void parseConfig() {
		super.parseConfig();
		// The empty list is the default for a missing key. If the stored value is not a
		// LinkedList, the cast fails, the raw value is printed, and ll stays the empty default.
		LinkedList ll = new LinkedList();
		try {
			ll = (LinkedList) getProperty("galrovio.RememberanceAgent.RememberanceAgentService.indexes",
														ll);
		} catch(ClassCastException x) {
			System.err.println("indexes="+getProperty("galrovio.RememberanceAgent.RememberanceAgentService.indexes",
														ll).toString());
			x.printStackTrace();
		}
		// Only values not already in the model are added, so parsing twice does not duplicate
		// entries.
		if(ll!=null) {
			for(int i=0;i<ll.size();i++) {
				if(!dlm.contains(ll.get(i)))
					dlm.addElement(ll.get(i));
			}
		}
	}
	/**Construct the panel*/
	public RememberanceAgentConfigPanel() {
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**Component initialization*/
	private void jbInit() throws Exception {
		box1 = Box.createVerticalBox();
		this.setLayout(borderLayout1);
		jPanel1.setLayout(borderLayout3);
		jList_indice.setModel(dlm);
		// Minimum, maximum and preferred sizes are all fixed, so the vertical Box does not stretch
		// the remove button.
		jButton2.setMaximumSize(new Dimension(117, 23));
		jButton2.setMinimumSize(new Dimension(117, 23));
		jButton2.setPreferredSize(new Dimension(117, 23));
		jButton2.setText("remove");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton2_actionPerformed(e);
			}
		});
		jButton1.setText("add index...");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton1_actionPerformed(e);
			}
		});
		jTextArea1.setBackground(SystemColor.info);
		jTextArea1.setText("please select the\ndirectories of all\nindice.\nConsult the documentation\nof rememberanced-agent\non how to create them.");
		jTextArea1.setLineWrap(true);
		jLabel1.setFont(new Font("Dialog", Font.BOLD, 20));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("Rememberance Agent Configuration");
		this.add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jList_indice,  BorderLayout.CENTER);
		jPanel1.add(box1, BorderLayout.EAST);
		box1.add(jTextArea1, null);
		box1.add(jButton1, null);
		box1.add(jButton2, null);
		this.add(jLabel1, BorderLayout.NORTH);
	}
	void jButton2_actionPerformed(ActionEvent e) {
		// Removes only the lowest selected row; nothing happens when no row is selected.
		int i = jList_indice.getSelectedIndex();
		if(i!=-1) dlm.remove(i);
	}
	void jButton1_actionPerformed(ActionEvent e) {
		try {
			JFileChooser jfc = new JFileChooser();
			// Only directories can be chosen, and the added filter also shows directories only.
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			jfc.addChoosableFileFilter(new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory();
				}
				public String getDescription() {
					return "Index-Directory";
				}
			});
			// The path is added only when the dialog is approved with a selection; duplicates are
			// not checked here.
			int res = jfc.showOpenDialog(this);
			File f = jfc.getSelectedFile();
			if(res==JFileChooser.APPROVE_OPTION && f!=null) {
				dlm.addElement(f.getAbsolutePath());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
