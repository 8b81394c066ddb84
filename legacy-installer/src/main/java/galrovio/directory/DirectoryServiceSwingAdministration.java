/*
 * Builds a Swing panel for administering a directory service through a
 * DirectoryServiceAdministratorIF proxy: it lists the proxy's contexts, lets the user build a
 * name/value environment in a table, pick a level, and add or remove contexts. Clicking a listed
 * context loads that context's environment from the proxy into a fresh table model that replaces
 * currentEnv, so a later "add context" sends that environment. The static getUIDescriptor packs a
 * serializable Factory into a MarshalledObject so a Jini client can build the panel around the
 * role object it supplies. Remote failures are logged and swallowed, and the context list is
 * re-read after adds and removes.
 */
package galrovio.directory;

import galrovio.helpers.Logger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.jini.lookup.entry.UIDescriptor;
import net.jini.lookup.ui.attribute.RequiredPackages;
import net.jini.lookup.ui.attribute.UIFactoryTypes;
import net.jini.lookup.ui.factory.JComponentFactory;

public class DirectoryServiceSwingAdministration extends JPanel {
	/**
	 * Target of every remote call in this panel; set once by the constructor and never checked for
	 * null.
	 */
	protected DirectoryServiceAdministratorIF proxy;

	Box	jPanel_buttons		= Box.createVerticalBox();
	BorderLayout	borderLayout1		= new BorderLayout();
	JButton	jButton_addCtx	= new JButton();
	JPanel	jPanel_newCtx		= new JPanel();
	JPanel	jPanel_contexts		= new JPanel();
	JPanel	jPanel_env		= new JPanel();
	JLabel	jLabel1			= new JLabel();
	JPanel	jPanel_envbuttons	= new JPanel();

	JScrollPane	jScrollPane1		= new JScrollPane();
	JButton	jButton_env_insert	= new JButton();
	JTextField	jTextField_env_val	= new JTextField();
	JTable	jTable_env		= new JTable();
	BorderLayout	borderLayout2		= new BorderLayout();
	BorderLayout	borderLayout3		= new BorderLayout();
	JTextField	jTextField_env_name	= new JTextField();
	JButton	jButton_env_remove	= new JButton();
	JPanel	jPanel2			= new JPanel();
	JLabel	jLabel_ctx_name		= new JLabel();
	JComboBox	jComboBox_ctx_level	= new JComboBox();

	/**
	 * Rows of this model become the Hashtable passed to addContext; it is replaced wholesale when
	 * a context is clicked, so rows typed before the click are dropped.
	 */
	private envTableModel currentEnv;

	/**
	 * Builds a new DefaultListModel from the proxy's names each time; a null result leaves the
	 * previous list shown, and exceptions are only logged.
	 */
	private void updateContextsList () {
		try {
			String[]	ctxnames = proxy.listContexts();
			if (ctxnames!=null) {
				DefaultListModel m = new DefaultListModel();
				for (int i=0;i<ctxnames.length;i++)
					m.addElement(ctxnames[i]);
				jList_contexts.setModel(m);
			}
		} catch (Exception e) {
			Logger.err.println("ERROR: [DirectoryServiceSwingAdministration] Exception in ::updateContextsList() has the Message: " + e.getMessage());
			e.printStackTrace(Logger.err);
		}
	}

	/**
	 * Exceptions from layout or the first list load are logged rather than thrown, so the caller
	 * still gets a panel, possibly without its context list.
	 */
	public DirectoryServiceSwingAdministration (DirectoryServiceAdministratorIF proxy) {
		this.proxy = proxy;
		try {
			jbInit();
			updateContextsList();
		} catch (Exception e) {
			Logger.err.println("ERROR: [DirectoryServiceSwingAdministration] Exception in ::DirectoryServiceSwingAdministration() has the Message: " + e.getMessage());
			e.printStackTrace(Logger.err);
		}
	}

	/**
	 * Describes the panel as the main UI of the Swing toolkit with the attributes from
	 * getServiceUIProperties; returns null if marshalling the factory fails.
	 */
	public static UIDescriptor getUIDescriptor () {
		try {
			return new UIDescriptor("net.jini.lookup.ui.MainUI", "javax.swing", getServiceUIProperties(), new MarshalledObject(new Factory()));
		} catch (java.io.IOException e) {
			Logger.err.print( e.getLocalizedMessage());
			e.printStackTrace(Logger.err);
			return null;
		}
	}


	/**
	 * Combo-box item pairing the numeric level sent to addContext with the label shown, which
	 * toString supplies.
	 */
	private class Level {
		public int	level;
		public String	name;

		public Level (int level, String name) {
			this.level = level;
			this.name = name;
		}

		public String toString () {
			return name;
		}
	}

	/**
	 * Table backed by two parallel lists kept the same length, so row i is names[i] with
	 * values[i]; add and remove fire a whole-table event to every registered listener.
	 */
	private static class envTableModel implements TableModel {

		private LinkedList	names		= new LinkedList();
		private LinkedList	values	= new LinkedList();
		private LinkedList	listeners	= new LinkedList();

		/**
		 * Filled lazily on first getColumnClass call and shared by all instances.
		 */
		static Class	stringClass = null;

		public int getRowCount () {
			return names.size();
		}

		/**
		 * Duplicate names collapse, last row winning: names [a, a] with values [1, 2] give {a=2}.
		 */
		public Hashtable get () {
			Hashtable retval = new Hashtable();
			for (int i=0;i<names.size();i++)
				retval.put(names.get(i), values.get(i));
			return retval;
		}
				
		public void add (String name, String val) {
			names.add(name);
			values.add(val);
			for (int i=0;i<listeners.size();i++)
				((TableModelListener)listeners.get(i)).tableChanged(new TableModelEvent(this));
		}

		public void remove (int pos) {
			names.remove(pos);
			values.remove(pos);
			for (int i=0;i<listeners.size();i++)
				((TableModelListener)listeners.get(i)).tableChanged(new TableModelEvent(this));
		}

		public int getColumnCount () {
			return 2;
		}

		public String getColumnName (int column) {
			return (column==0 ? "name" : "value");
		}

		/**
		 * Both columns report String regardless of the column index.
		 */
		public Class getColumnClass (int column) {
			return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
		}

		public boolean isCellEditable (int row, int column) {
			return true;
		}

		/**
		 * Returns toString of whatever object setValueAt stored, not necessarily the original
		 * string.
		 */
		public Object getValueAt (int row, int column) {
			if (column==0)
				return names.get(row).toString();
			else
				return values.get(row).toString();
		}

		/**
		 * Stores the edited object as given and, unlike add and remove, notifies no listeners.
		 */
		public void setValueAt (Object value, int row, int column) {
			if (column==0)
				names.set(row, value);
			else
				values.set(row, value);
		}

		public void addTableModelListener (TableModelListener listener) {
			listeners.add(listener);
		}

		public void removeTableModelListener (TableModelListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Turns the checked ClassNotFoundException into an Error so getColumnClass needs no throws
		 * clause.
		 */
		static Class classForName (String className) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}

	
	JLabel	jLabel_ctx_level		= new JLabel();
	JTextField	jTextField_name	= new JTextField();
	JScrollPane	jScrollPane2	= new JScrollPane();
	JList	jList_contexts	= new JList();
	JButton	jButton_remove	= new JButton();

	/**
	 * Remove starts disabled until a context is clicked or the typed name matches one; the levels
	 * offered carry the values 1, 16 and 255.
	 */
	private void jbInit () throws Exception {
		
		jButton_remove.setEnabled(false);
		jComboBox_ctx_level.addItem(new Level(1, "local"));
		jComboBox_ctx_level.addItem(new Level(16, "local network"));		
		jComboBox_ctx_level.addItem(new Level(255, "Internet"));
		
		currentEnv = new envTableModel();
		jTable_env.setModel(currentEnv);

		setLayout(borderLayout1);
		jButton_addCtx.setText("add context");
		jButton_addCtx.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed (ActionEvent e) {
				jButton_addCtx_actionPerformed(e);
			}
		});
		jLabel1.setToolTipText("");
		jLabel1.setText("Environment for Context");
		jButton_env_insert.setText("insert");
		jButton_env_insert.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed (ActionEvent e) {
				jButton_env_insert_actionPerformed(e);
			}
		});
		jTextField_env_val.setText("value");
		jPanel_newCtx.setLayout(borderLayout2);
		jPanel_env.setLayout(borderLayout3);
		jTextField_env_name.setText("name");
		jButton_env_remove.setText("remove");
		jButton_env_remove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed (ActionEvent e) {
				jButton_env_remove_actionPerformed(e);
			}
		});
		jLabel_ctx_name.setText("name");
		jLabel_ctx_level.setText("level");
		// Spaces give the field a visible width in its flow-laid-out panel; getText still returns
		// them until the user replaces them.
		jTextField_name.setText("                ");
		jTextField_name.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed (ActionEvent e) {
				jTextField_name_actionPerformed(e);
			}
		});
		jScrollPane2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane2.setPreferredSize(new Dimension(260, 30));
		jList_contexts.addMouseListener(new MouseAdapter() {
			public void mouseClicked (MouseEvent e) {
				jList_contexts_mouseClicked(e);
			}
		});
		jButton_remove.setText("remove context");
		jButton_remove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed (ActionEvent e) {
				jButton_remove_actionPerformed(e);
			}
		});
		// Buttons sit at the west; the centre holds the context list on top, the environment table
		// in the middle and the name/level row at the bottom.
		add(jPanel_buttons, BorderLayout.WEST);
		jPanel_buttons.add(jButton_addCtx, null);
		jPanel_buttons.add(jButton_remove, null);
		add(jPanel_newCtx, BorderLayout.CENTER);
		jPanel_newCtx.add(jPanel_env, BorderLayout.CENTER);
		jPanel_env.add(jScrollPane1, BorderLayout.CENTER);
		jPanel_env.add(jLabel1, BorderLayout.NORTH);
		jPanel_env.add(jPanel_envbuttons, BorderLayout.SOUTH);
		jPanel_envbuttons.add(jTextField_env_name, null);
		jPanel_envbuttons.add(jTextField_env_val, null);
		jPanel_envbuttons.add(jButton_env_insert, null);
		jPanel_envbuttons.add(jButton_env_remove, null);
		jScrollPane1.getViewport().add(jTable_env, null);
		jPanel_newCtx.add(jPanel_contexts, BorderLayout.NORTH);
		jPanel_contexts.add(jScrollPane2, null);
		jScrollPane2.getViewport().add(jList_contexts, null);
		jPanel_newCtx.add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(jLabel_ctx_name, null);
		jPanel2.add(jTextField_name, null);
		jPanel2.add(jLabel_ctx_level, null);
		jPanel2.add(jComboBox_ctx_level, null);
	}

	/**
	 * Declares the component types the factory produces and requires javax.swing at the
	 * specification version of the running VM's package.
	 */
	static Set getServiceUIProperties () {
		HashSet	set = new HashSet();
		set.add("javax.swing.JComponent");
		set.add("javax.swing.JPanel");
		set.add("java.awt.Component");
		HashSet	retval = new HashSet();
		retval.add(new UIFactoryTypes(set));
		HashMap	map = new HashMap();
		map.put("javax.swing", Package.getPackage("javax.swing").getSpecificationVersion());
		RequiredPackages	req = new RequiredPackages(map);
		retval.add(req);
		return retval;
	}

	/**
	 * Serializable so it can travel inside the MarshalledObject; the role object must implement
	 * DirectoryServiceAdministratorIF or the cast throws ClassCastException.
	 */
	public static class Factory implements JComponentFactory, Serializable {
		public JComponent getJComponent(Object roleObject) {
			Logger.debug.println("DEBUG: [DirectoryServiceSwingAdministration.factory] getJComponent called");
			try {
				DirectoryServiceSwingAdministration	rep = new DirectoryServiceSwingAdministration((DirectoryServiceAdministratorIF)roleObject);
				return rep.getPanel();
			} catch (RemoteException ex) {
				ex.printStackTrace(Logger.err);
				return null;
			}
		}
	}

	public JPanel getPanel () throws java.rmi.RemoteException {
		return this;
	}

	/**
	 * Appends the two text fields as a new row with no check for an existing name.
	 */
	void jButton_env_insert_actionPerformed (ActionEvent e) {
		if (currentEnv!=null) {
			currentEnv.add(jTextField_env_name.getText(), jTextField_env_val.getText());
		}
	}

	/**
	 * getSelectedRow gives -1 when nothing is selected, in which case nothing is removed.
	 */
	void jButton_env_remove_actionPerformed (ActionEvent e) {
		int pos = jTable_env.getSelectedRow();
		if (pos!=-1)
			currentEnv.remove(pos);
	}

	/**
	 * Sends the current environment, the selected level's number and the typed name; if addContext
	 * throws, the catch skips the list refresh.
	 */
	void jButton_addCtx_actionPerformed (ActionEvent e) {
		try {
			if (currentEnv!=null) {
				proxy.addContext(currentEnv.get(), ((Level)jComboBox_ctx_level.getSelectedItem()).level, jTextField_name.getText());
			}
			updateContextsList();
		} catch (Exception ex) {
			ex.printStackTrace(Logger.err);
		}
	}

	/**
	 * The new model is installed only after every entry loads, so a failed fetch leaves the old
	 * table; rows follow Hashtable key order, not any stored order.
	 */
	void jList_contexts_mouseClicked (MouseEvent evt) {
		Object	selected = jList_contexts.getSelectedValue();
		if (selected==null)
			return;
		String	name = selected.toString();
		jTextField_name.setText(name);
		jButton_remove.setEnabled(true);
		try {
			envTableModel newEnv = new envTableModel();
			Hashtable env = proxy.getContextEnv(name);
			if (env!=null) {
				for (Enumeration enumeration = env.keys(); enumeration.hasMoreElements(); ) {
					String key = enumeration.nextElement().toString();
					String value = env.get(key).toString();
					newEnv.add(key, value);
				}
			}
			currentEnv = newEnv;
			jTable_env.setModel(currentEnv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes by the text in the name field, not the list selection; the list is re-read even when
	 * removal fails.
	 */
	void jButton_remove_actionPerformed (ActionEvent evt) {
		try {
			proxy.removeContext(jTextField_name.getText());
			jButton_remove.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateContextsList();
	}

	/**
	 * Enables exactly one of add or remove by exact match against the listed names: with list [a,
	 * b] and text "b", remove turns on and add off; on an exception both stay enabled.
	 */
	void jTextField_name_actionPerformed (ActionEvent evt) {
		try {
			ListModel 	lm = jList_contexts.getModel();
			for (int i=0;i<lm.getSize();i++) {
				if (lm.getElementAt(i).toString().equals(jTextField_name.getText())) {
					jButton_remove.setEnabled(true);
					jButton_addCtx.setEnabled(false);
					return;
				}
			}
			jButton_addCtx.setEnabled(true);
			jButton_remove.setEnabled(false);
			return;
		} catch (Exception e) {
			jButton_addCtx.setEnabled(true);
			jButton_remove.setEnabled(true);
			e.printStackTrace();
		}
	}

}
