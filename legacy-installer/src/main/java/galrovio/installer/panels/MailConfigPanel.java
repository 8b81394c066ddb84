/*
 * Swing installer panel for mail settings: a list of incoming accounts, an editor for the selected
 * account, and three SMTP fields. parseConfig first gathers accounts and SMTP values from
 * /etc/rc.config and from prefs.js files under a mozilla or .mozilla directory in the home folder.
 * It then reads the stored configuration, whose SMTP values override those fields and whose
 * accounts are merged into the list model without duplicates. The list clicks and the add, apply
 * and remove buttons share current_acc, the account being edited. saveConfig writes the SMTP
 * fields and the whole account list back through the positions recorded by parseConfig.
 */
package galrovio.installer.panels;

import galrovio.helpers.config.SystemPropertyConfigFileSeeker;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MailConfigPanel extends BaseConfigPanel {
	
	/**
	 * Gates only some of the debug messages on System.err; the others print regardless of this
	 * flag.
	 */
	private static final boolean debug = true;
	
	JPanel jPanel_main = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel jLabel_header = new JLabel();
    BorderLayout borderLayout4 = new BorderLayout();
    JPanel accounts_panel = new JPanel();
    JPanel jPanel_accounts_buttons = new JPanel();
    protected JList jList_accounts = new JList();
    JButton jButton_add_account = new JButton();
    BorderLayout borderLayout3 = new BorderLayout();
    JButton jButton_remove_account = new JButton();
    JPanel jPanel1 = new JPanel();
    JButton jbutton_apply = new JButton();
    JTextField jTextField_account_url = new JTextField();
    JPasswordField jPasswordField1 = new JPasswordField();
    JPanel jpanel_account_data = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    JComboBox jComboBox_account_type = new JComboBox();
    JLabel jLabel4 = new JLabel();
    JLabel jLabel3 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JTextField jTextField_username = new JTextField();
    JLabel jLabel1 = new JLabel();
    BorderLayout borderLayout5 = new BorderLayout();
    JPanel jPanel_smtp = new JPanel();
    GridLayout gridLayout2 = new GridLayout();
    JLabel jLabel5 = new JLabel();
    JTextField jTextField_smtp_from = new JTextField();
    JLabel jLabel6 = new JLabel();
    JTextArea jTextArea_smtp_user = new JTextArea();
    JLabel jLabel7 = new JLabel();
    JTextArea jTextArea_smtp_server = new JTextArea();
    
    /**
     * Model of Account objects behind jList_accounts. It is created by parseConfig or by main, not
     * by the constructor, so the parse methods and saveConfig need one of those to have run first.
     */
    protected DefaultListModel dlm;
    
	/**
	 * Locations of the four settings in the configuration, looked up from positions in
	 * parseConfig. saveConfig hands each one to modifyConfig together with a rebuilt config line.
	 */
	private SystemPropertyConfigFileSeeker.Position from0pos;
    private SystemPropertyConfigFileSeeker.Position smtphostpos; 
    private SystemPropertyConfigFileSeeker.Position smtpuserpos;    
    private SystemPropertyConfigFileSeeker.Position accountspos;
    
  /**Create a MailConfigPanel.*/
  public MailConfigPanel() {
    // An error while building the components is printed, and the panel may be left partly built.
    try {
      jbInit();
    }
	catch(Exception e) {
      e.printStackTrace();
    }
  }
  
	/**
	 * Standalone run: fills the model from the two local sources only, shows the panel, and polls
	 * every 100 ms until the frame stops showing. It then saves.
	 */
	public static void main(String[] args) {
		MailConfigPanel panel = new MailConfigPanel();
		panel.dlm = new DefaultListModel();
		panel.parseSuSEConfig();
		panel.parseMozillaConfig();
		panel.jList_accounts.setModel(panel.dlm);
		JFrame f = new JFrame();
		f.getContentPane().add(panel);
		f.setSize(200,200);
		f.show();
		try {
			while(f.isShowing())
				Thread.currentThread().sleep(100);
		} catch(InterruptedException e) { }
		try {
			panel.saveConfig();
		} catch(Exception x) {
			x.printStackTrace();
		}
	}

	/**Represents an account inside this panel. Accounts are something
	like (host, user, pwd, protoll).*/
	private static class Account {
		/**
		 * The fields are mutable and equals compares all four, so editing an account while it sits
		 * in dlm changes which entries it matches.
		 */
		private String uhost;
		private String uname;
		private String upwd;
		private String prot;
		public boolean equals(Object e) {
			if(!(e instanceof Account)) {
				return false;
			}
			Account acc = (Account)e;
			return uhost.equals(acc.uhost) && uname.equals(acc.uname) && upwd.equals(acc.upwd) && prot.equals(acc.prot);
		}
		/**
		 * Builds an account from one parsed config entry, a LinkedList of host, user, password and
		 * an optional protocol; a three-element list gets protocol POP3.
		 */
		public Account(Object in) {
			LinkedList account = (LinkedList) in;
			uhost = account.get(0).toString();
			uname = account.get(1).toString();
			upwd = account.get(2).toString();
			prot = (account.size() < 4) ? "POP3" : account.get(3).toString();
		}
		public Account(String uhost, String uname, String upwd, String prot) {
			this.uhost = uhost;
			this.uname = uname;
			this.upwd = upwd;
			this.prot = prot;
		}
		public String getURL() {
			return uhost;
		}
		public void setURL(String url) {
			this.uhost = url;
		}
		public String getUserName() {
			return uname;
		}
		public void setUserName(String userName) {
			this.uname = userName;
		}
		public String getPassword() {
			return upwd;
		}
		public void setPassword(String password) {
			this.upwd = password;
		}
		public String getProtocoll() {
			return prot;
		}
		public void setProtocoll(String protocol) {
			this.prot = protocol;
		}
		public String toString() {
			return uname + "@" + uhost;
		}
	}
  
    /**Saves the entered values to the config.*/
    protected void saveConfig() throws Exception {
    	// Each SMTP setting becomes a quoted config line, for example config
    	// mail.smtp.host="smtp.provider.org", with the field text inserted as it stands.
    	modifyConfig(from0pos, new StringBuffer("config galrovio.mail.JavaMailService.from0=\"").append(jTextField_smtp_from.getText()).append("\"").toString());
		modifyConfig(smtpuserpos, new StringBuffer("config mail.smtp.user=\"").append(jTextArea_smtp_user.getText()).append("\"").toString());
		modifyConfig(smtphostpos, new StringBuffer("config mail.smtp.host=\"").append(jTextArea_smtp_server.getText()).append("\"").toString());
		// The accounts become one nested list. Each account is written as
		// {"host","user","password","protocol"}, and the groups follow one another inside the
		// outer braces with no separator, e.g. {{"h","u","p","imap"}{"n","u","","nntp"}}. An empty
		// model yields {}.
		StringBuffer conf = new StringBuffer("config galrovio.mail.JavaMailSwingRepresentation.accounts={");
		for(Enumeration enumeration = dlm.elements(); enumeration.hasMoreElements(); ) {
			Account acc = (Account)enumeration.nextElement();
			conf.append('{');
			conf.append('"'); conf.append(acc.getURL()); conf.append('"'); conf.append(','); 
			conf.append('"'); conf.append(acc.getUserName()); conf.append('"'); conf.append(',');
			conf.append('"'); conf.append(acc.getPassword()); conf.append('"'); conf.append(',');
			conf.append('"'); conf.append(acc.getProtocoll()); conf.append('"');
			conf.append('}');
		}
		conf.append('}');
		galrovio.installer.panels.BaseConfigPanel.modifyConfig(accountspos, conf.toString());
    }
    
    /**Parses the galrovio config to fill in values.*/
    public void parseConfig() {
    	// The rc.config and prefs.js values are loaded before super.parseConfig(), so any SMTP
    	// values found in the stored configuration below overwrite them.
    	if(dlm == null) {
    		dlm = new DefaultListModel();
    	}
    	parseSuSEConfig(); 
    	parseMozillaConfig();
    	super.parseConfig();
    	// A missing key leaves its field with whatever the earlier sources or the jbInit defaults
    	// put there.
    	from0pos = (SystemPropertyConfigFileSeeker.Position)positions.get("galrovio.mail.JavaMailService.from0");
        if(from0pos != null) {
			jTextField_smtp_from.setText(from0pos.getValue().toString());
        } 
        smtphostpos = (SystemPropertyConfigFileSeeker.Position)positions.get("mail.smtp.host");
        if(smtphostpos != null) {
			jTextArea_smtp_server.setText(smtphostpos.getValue().toString());
        } 
		smtpuserpos = (SystemPropertyConfigFileSeeker.Position)positions.get("mail.smtp.user");
        if(smtpuserpos != null) {
			jTextArea_smtp_user.setText(smtpuserpos.getValue().toString());
        }     
        accountspos = (SystemPropertyConfigFileSeeker.Position)positions.get("galrovio.mail.JavaMailSwingRepresentation.accounts");
        if(accountspos != null) {
			if(dlm == null)
	  			dlm = new DefaultListModel();
	  		// A stored account is added only if no equal account (same four fields) is already
	  		// listed, for example one from prefs.js with the same host, user, empty password and
	  		// protocol.
	  		LinkedList l = (LinkedList)accountspos.getValue();
			for(Iterator iter = l.iterator(); iter.hasNext(); ) {
				Account saved = new Account(iter.next());
				if(!dlm.contains(saved))
					dlm.addElement(saved);
			}
        }     
    	// The model is attached last, after every source has filled it.
    	jList_accounts.setModel(dlm);
    }
	
	/**
	 * Reads /etc/rc.config line by line; the path is built from the file separator. A missing file
	 * ends the method quietly, and any other error is printed and stops the read.
	 */
	private void parseSuSEConfig() {
		BufferedReader in = null;
		try {
			File f = new File(System.getProperty("file.separator")
				+ "etc" + System.getProperty("file.separator")
				+ "rc.config");
			if(!f.exists()) {
				return;
			}
			in = new BufferedReader(new FileReader(f));
			System.err.println("DEBUG[MailConfigPanel] parseSuSEConfig() - parsing " + f.getAbsolutePath());
			String line = null;
			while((line = in.readLine()) != null) {
				if(line.startsWith("SMTP=\"")) {
					if(line.equals("SMTP=\"yes\"")) {
						jTextArea_smtp_server.setText("127.0.0.1");
						jTextArea_smtp_user.setText(System.getProperty("user.name"));
						System.err.println("DEBUG[MailConfigPanel] parseSuSEConfig() - should have a local SMTP-server");
					}
				}
				// NNTPSERVER="h" yields an account with URL nntp:h, the current user, an empty
				// password and protocol nntp. It is added unless an equal one is already listed.
				if(line.startsWith("NNTPSERVER=\"")) {
					int endpos = line.lastIndexOf('"');
					if(endpos == -1)
						continue;
					String nntpserver = line.substring("NNTPSERVER=\"".length(), endpos);
					if(nntpserver == null)
						continue;
					nntpserver = nntpserver.trim();
					if(nntpserver.length() < 1)
						continue;
					Account news_acc = new Account("nntp:" + nntpserver, System.getProperty("user.name"), "", "nntp");
					if(!dlm.contains(news_acc))
						dlm.addElement(news_acc);
					System.err.println("DEBUG[MailConfigPanel] parseSuSEConfig() - added news-account at" + nntpserver);
				}
				// Sets the SMTP from field from the text between a fixed prefix length and the
				// last quote. A trimmed result that is empty or equals YAST_ASK leaves the field
				// unchanged.
				if(line.startsWith("FROMHEADER=\"")) {
					int endpos = line.lastIndexOf('"');
					if(endpos == -1)
						continue;
					String fromline = line.substring("NNTPSERVER=\"".length(), endpos);
					if(fromline == null)
						continue;
					fromline = fromline.trim();
					if(fromline.length() < 1 || fromline.equals("YAST_ASK"))
						continue;
					jTextField_smtp_from.setText(fromline);
					System.err.println("DEBUG[MailConfigPanel] parseSuSEConfig() -set from-header to" + fromline);
				}
			};
		} catch(EOFException e) { 
		} catch(Exception e) { 
			e.printStackTrace();
		}
		// The reader is closed both after a normal end and after a caught error; failures while
		// closing are ignored.
		if(in != null) 
			try { 
				in.close(); 
			} catch(Exception e) {}
	}
  
  /**
   * Component initialization: place components on panel.
   * @throws Exception, if some error occures.
   */
  private void jbInit() throws Exception {
  	// Type choices; clicking an account later selects its protocol string here.
  	jComboBox_account_type.addItem("imap");
  	jComboBox_account_type.addItem("pop3");
  	jComboBox_account_type.addItem("nntp");
  	// Remove stays disabled until an account is clicked or added, and the apply button starts in
  	// add mode.
  	jButton_remove_account.setEnabled(false);
  	jbutton_apply.setText("add");
  	jbutton_apply.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
      	jbutton_apply_actionPerformed(e);
      }
    });
    setLayout(borderLayout1);
    jLabel_header.setFont(new Font("Dialog", Font.BOLD, 20));
    jLabel_header.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel_header.setText("Mail-configuration");
    jPanel_main.setLayout(borderLayout4);
    accounts_panel.setLayout(borderLayout3);
    jButton_add_account.setText("add");
    jButton_add_account.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
      	jButton_add_account_actionPerformed(e);
      }
    });
    jButton_remove_account.setText("remove");
    jButton_remove_account.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
      	jButton_remove_account_actionPerformed(e);
      }
    });
    jTextField_account_url.setText("mail.provider.net");
    jPasswordField1.setText("xyz");
    jpanel_account_data.setLayout(gridLayout1);
    // Five rows of two cells: four label/field pairs, then an empty panel so that the apply button
    // lands in the right-hand column.
    gridLayout1.setRows(5);
    gridLayout1.setColumns(2);
    jLabel4.setText("URL");
    jLabel3.setText("password");
    jLabel2.setText("user-name");
    jTextField_username.setText("USER");
    jLabel1.setText("type");
    jPanel1.setLayout(borderLayout5);
    jPanel_smtp.setLayout(gridLayout2);
    jLabel5.setText("SMTP-from");
    jTextField_smtp_from.setText("me@here.org");
    jLabel6.setText("SMTP-user");
    jTextArea_smtp_user.setText("SMTPusername");
    jLabel7.setText("SMTP-server");
    jTextArea_smtp_server.setText("smtp.provider.org");
    gridLayout2.setRows(3);
    gridLayout2.setColumns(2);
    // Any click on the list, not only one that changes the selection, first commits the editor
    // into the edited account and then loads the selected one.
    jList_accounts.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        jList_accounts_mouseClicked(e);
      }
    });
    // The account list with its add and remove buttons sits on the west, the editor with the SMTP
    // grid below it fills the center, and the header goes north.
    add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(accounts_panel, BorderLayout.WEST);
    accounts_panel.add(jList_accounts,  BorderLayout.CENTER);
    accounts_panel.add(jPanel_accounts_buttons,  BorderLayout.SOUTH);
    jPanel_accounts_buttons.add(jButton_add_account, null);
    jPanel_accounts_buttons.add(jButton_remove_account, null);
    jPanel_main.add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jpanel_account_data, BorderLayout.NORTH);
    jpanel_account_data.add(jLabel1, null);
    jpanel_account_data.add(jComboBox_account_type, null);
    jpanel_account_data.add(jLabel2, null);
    jpanel_account_data.add(jTextField_username, null);
    jpanel_account_data.add(jLabel3, null);
    jpanel_account_data.add(jPasswordField1, null);
    jpanel_account_data.add(jLabel4, null);
    jpanel_account_data.add(jTextField_account_url, null);
    jpanel_account_data.add(new JPanel(), null);
    jpanel_account_data.add(jbutton_apply, null);
    jPanel1.add(jPanel_smtp, BorderLayout.SOUTH);
    add(jLabel_header, BorderLayout.NORTH);
    jPanel_smtp.add(jLabel5, null);
    jPanel_smtp.add(jTextField_smtp_from, null);
    jPanel_smtp.add(jLabel6, null);
    jPanel_smtp.add(jTextArea_smtp_user, null);
    jPanel_smtp.add(jLabel7, null);
    jPanel_smtp.add(jTextArea_smtp_server, null);
  }
  
  /**
   * Account currently shown in the editor, held by reference inside dlm; null means the next apply
   * adds a new account.
   */
  Account current_acc;
  
  void jList_accounts_mouseClicked(MouseEvent e) {
  	// Commits the editor fields into the edited account, then removes and re-adds it so that the
  	// list shows the new values. The entry moves to the end of the list.
  	if(current_acc != null) {
  		current_acc.setURL(jTextField_account_url.getText());
  		current_acc.setUserName(jTextField_username.getText());
  		current_acc.setProtocoll(jComboBox_account_type.getSelectedItem().toString());
  		current_acc.setPassword(new String(jPasswordField1.getPassword()));
  		dlm.removeElement(current_acc);
  		dlm.addElement(current_acc);
  	}
  	// Remove is enabled even when the click selected nothing. In that case the editor keeps its
  	// contents and current_acc keeps the committed account.
  	jButton_remove_account.setEnabled(true);
  	Account acc = (Account)jList_accounts.getSelectedValue();
  	if(acc == null)
  		return;
  	jTextField_account_url.setText(acc.getURL());
  	jTextField_username.setText(acc.getUserName());
  	jPasswordField1.setText(acc.getPassword());
  	jComboBox_account_type.setSelectedItem(acc.getProtocoll());
  	current_acc = acc;
  	jbutton_apply.setText("apply");
  }
  
  /**
   * In add mode, creates an account from the editor fields, makes it current and switches to apply
   * mode. Otherwise it commits the edits through the list-click handler, passing null as the
   * event, which that handler does not read.
   */
  void jbutton_apply_actionPerformed(ActionEvent e) {
  	if(current_acc == null) {
  		current_acc = new Account(jTextField_account_url.getText(), jTextField_username.getText(), 
  		  new String(jPasswordField1.getPassword()), jComboBox_account_type.getSelectedItem().toString());
  		dlm.addElement(current_acc);
  		jbutton_apply.setText("apply");
  		jButton_remove_account.setEnabled(true);
  	}
  	else {
  		jList_accounts_mouseClicked(null);
  	}
  }
  
  /**
   * Returns to add mode, so the next apply creates a new account instead of changing the current
   * one.
   */
  void jButton_add_account_actionPerformed(ActionEvent e) {
  	current_acc = null;
  	jbutton_apply.setText("add");
  }
  
  /**
   * Removes the edited account (the first equal element) and returns to add mode; does nothing
   * when no account is being edited.
   */
  void jButton_remove_account_actionPerformed(ActionEvent e) {
  	if(current_acc == null)
  		return;
  	dlm.removeElement(current_acc);
  	jButton_add_account_actionPerformed(null);
  }
  
  /**
   * Given an entry of the home directory, returns the name of its first child directory called
   * mozilla or .mozilla in any letter case, in listing order, or null. A plain file lists no
   * children and also gives null.
   */
  private static String hasMozillaDir(File f) {
	if(f == null) {
		return null;
	}
	File[] f2 = f.listFiles();
	if(f2 != null) {
		for(int i = 0; i < f2.length; i++) {
			if(f2[i].isDirectory()) {
				if(f2[i].getName().toLowerCase().equals("mozilla")) {
					return f2[i].getName();
				}
				if(f2[i].getName().toLowerCase().equals(".mozilla")) {
					return f2[i].getName();
				}
			}
		}
	}
	return null;
  }
  
  /** Searches up to abort directory levels deep for a prefs.js. */
  private static File hasPrefsjs(File f, int abort) {
	if(f == null) {
		return null;
	}
	// abort counts levels: with 4 the method checks f and up to three directory levels below it,
	// because a call with 0 returns null at once.
	if(abort == 0)
		return null;
	if(!f.isDirectory()) {
		return null;
	}
	File[] f2 = f.listFiles();
	if(f2 == null) {
		return null;
	}
	// A prefs.js directly in f takes priority over any in its subdirectories. Otherwise the
	// children are searched depth first in listing order, and the first hit is returned.
	File retval = new File(f, "prefs.js");
	if(retval.exists())
		return retval;
	for(int i = 0; i < f2.length; i++) {
		retval = hasPrefsjs(f2[i], abort - 1);
		if(retval != null) {
			return retval;
		}
	}
	return null;
  }
  
  /**
   * Uses ~/.mozilla if it exists; if not, it takes the first entry of the home directory that has
   * a mozilla or .mozilla child. If none is found, f stays the home directory itself, which
   * exists, so the scan below runs over the home directory.
   */
  private void parseMozillaConfig() {
    try {
      File f = new File(System.getProperty("user.home")
        + System.getProperty("file.separator")
        + ".mozilla");
      if(!f.exists()) {
      	f = new File(System.getProperty("user.home"));
      	if(!f.exists()) {
      		return;
      	}
      	try {
      		File[] f2 = f.listFiles();
      		for(int i = 0; i < f2.length; i++) {
      			String name = hasMozillaDir(f2[i]);
      			if(name != null) {
      				f = new File(f2[i], name);
      				break;
      			}
      		}
      	} catch(Exception e) { e.printStackTrace(); return; }
      	if(!f.exists()) {
      		if(debug)
      			System.err.println(new StringBuffer("DEBUG[MailConfigPanel] parseMozillaConfig() - mozilla-dir").append(f.getAbsolutePath()).append(" does not exist"));
      		return;
      	}
      }
      // Each subdirectory of the chosen directory is treated as a group of profiles, and each
      // entry inside it is searched up to four levels deep for prefs.js. Every failure is printed,
      // and the scan moves on to the next entry.
      File[] profiles = f.listFiles();
      if(profiles != null) {
        for(int i = 0; i < profiles.length; i++) {
          try {
            if(profiles[i].isDirectory()) {
              File[] profiles2 = profiles[i].listFiles();
              if(profiles2 != null) {
                for(int j = 0; j < profiles2.length; j++) {
                  try {
					File prefs_js = hasPrefsjs(profiles2[j], 4);
                    if(prefs_js == null || !prefs_js.exists()) {
                    	if(debug)
                      		System.err.println(new StringBuffer("DEBUG[MailConfigPanel] parseMozillaConfig() - account").append(profiles2[j].getAbsolutePath()).append(" has no prefs.js"));
                    } else {
                    	// parse things
                    	BufferedReader reader = new BufferedReader(new FileReader(prefs_js));
                    	// Collects every quoted name/value pair: for
                    	// user_pref("mail.server.server1.type", "imap"); the name is
                    	// mail.server.server1.type and the value is imap. Lines with an unquoted
                    	// value, such as a number or true, have no second quoted string and are
                    	// skipped.
                    	HashMap entries = new HashMap();
                    	while(reader.ready()) {
                    		String line = reader.readLine();
                    		try {
                    			// A line without any quote keeps its full text here, since indexOf
                    			// gives -1 and the start becomes 0; the check below then skips it.
                    			line = line.substring(line.indexOf('"') + 1);
	                    		int pos = line.indexOf('"');
	                    		if(pos == -1)
	                    			continue;
	                    		String name = line.substring(0, line.indexOf('"'));
	                    		line = line.substring(name.length() + 1);
	                    		line = line.substring(line.indexOf('"') + 1);
	                    		pos = line.indexOf('"');
	                    		if(pos == -1)
	                    			continue;
	                    		String value = line.substring(0, pos);
	                    		entries.put(name, value);
                    		} catch(Exception e) { e.printStackTrace(); }
                    	}
                    	reader.close();
                    	
                    	// now add stuff to ListModel
                    	int num = 1;
                    	// Accounts are read as server1, server2 and so on until the first missing
                    	// type key, so server1, server2 and server4 yield only the first two.
                    	while(entries.containsKey(new StringBuffer("mail.server.server").append(num).append(".type").toString())) {
                    		try {
                    			System.err.println("DEBUG[MailConfigPanel] parseMozillaConfig() - has account " + num);
                    			String type = entries.get(new StringBuffer("mail.server.server").append(num).append(".type").toString()).toString().toLowerCase();
                    			// Type none is skipped. A missing hostname or userName makes
                    			// entries.get return null, so toString throws and the error is
                    			// printed. num still advances because the increment sits outside
                    			// the try.
                    			if(type == null || type.equals("none")) {
                    			} else {
                    				String url = entries.get(new StringBuffer("mail.server.server").append(num).append(".hostname").toString()).toString();
                    				String user = entries.get(new StringBuffer("mail.server.server").append(num).append(".userName").toString()).toString();
                    				// The password is never taken from prefs.js, so these accounts
                    				// carry an empty one.
                    				String pwd = "";
									if(url != null && user != null && pwd != null) {
										System.err.println("DEBUG[MailConfigPanel] parseMozillaConfig() - adding account " + num);
										Account acc = new Account(url, user, pwd, type);
										if(!dlm.contains(acc))
											dlm.addElement(acc);
									}
                    			}                    			
                    		} catch(Exception e) { e.printStackTrace(); }
							num++;
                    	}
                    	// The SMTP fields come from the first SMTP server and the first identity;
                    	// with several profiles, the last one read wins.
                    	if(entries.containsKey("mail.smtpserver.smtp1.hostname"))
                    		jTextArea_smtp_server.setText(entries.get("mail.smtpserver.smtp1.hostname").toString());
                    	if(entries.containsKey("mail.smtpserver.smtp1.username"))
                    		jTextArea_smtp_user.setText(entries.get("mail.smtpserver.smtp1.username").toString());
                    	if(entries.containsKey("mail.identity.id1.useremail"))
                    		jTextField_smtp_from.setText(entries.get("mail.identity.id1.useremail").toString());
                    }
                  } catch(Exception e) { e.printStackTrace(); }
                }
              }
            }
          } catch(Exception e) { e.printStackTrace(); }
        }
      }
    } catch(Exception e) { e.printStackTrace(); }
  }
}
