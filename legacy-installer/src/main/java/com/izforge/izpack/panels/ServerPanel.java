package com.izforge.izpack.panels;

import com.izforge.izpack.gui.HighlightJButton;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.n3.nanoxml.XMLElement;

/**
 *  The server panel class.
 */
public class ServerPanel extends IzPanel {
    private String defaultDir;
    private JLabel fLblHost;
    private JLabel fLblPort;
    private JTextField fTfHost;
    private JTextField fTfPort;
    private HighlightJButton browseButton;

    /**
     * The layout.
     */
    private GridBagLayout layout;

    /**
     * The layout constraints.
     */
    private GridBagConstraints gbConstraints;

    /**
     * The constructor.
     *
     * @param parent The parent.
     * @param idata  The installation data.
     */
    public ServerPanel( InstallerFrame parent, InstallData idata )
    {
        super( parent, idata );
		setLayout( null );

		JLabel fldInfo1 = new JLabel( parent.langpack.getString( "ServerPanel.info1" ),
    	        SwingConstants.TRAILING );
		fldInfo1.setHorizontalAlignment( SwingConstants.LEFT );
		fldInfo1.setBounds( 10, 10, 600, 20 );
		add( fldInfo1 );

		JLabel fldInfo2 = new JLabel( parent.langpack.getString( "ServerPanel.info2" ),
		        SwingConstants.TRAILING );
		fldInfo2.setHorizontalAlignment( SwingConstants.LEFT );
		fldInfo2.setBounds( 10, 30, 600, 20 );
		add( fldInfo2 );
		
        fLblHost = new JLabel( parent.langpack.getString( "ServerPanel.host" ),
                SwingConstants.TRAILING );
        fLblHost.setBounds( 10, 80, 75, 20 );
        add( fLblHost );

        fTfHost = new JTextField( 40 );
        fTfHost.setBounds( 95, 80, 150, 20 );
		add( fTfHost );

        fLblPort = new JLabel( parent.langpack.getString( "ServerPanel.port" ),
                SwingConstants.TRAILING );
        fLblPort.setBounds( 10, 110, 75, 20 );
        add( fLblPort );
        
        fTfPort = new JTextField( 40 );
        fTfPort.setBounds( 95, 110, 150, 20 );
		add( fTfPort );
        
        fTfHost.setText( "localhost" );
        fTfPort.setText( "4711" );
    }

    /**
     * Stores the entered host and port in the HOST and PORT variables.
     *
     * @return Always true.
     */
    public boolean isValidated()
    {
        String dir = fTfHost.getText();
        idata.setVariable( "HOST", dir );
        dir = fTfPort.getText();
        idata.setVariable( "PORT", dir );
        
        // Nothing to check until now.
        return true;
    }

    /**
     * Writes the panel data for automated installation; does nothing here.
     *
     * @param panelRoot The XML data. Not used here.
     */
    public void makeXMLData( XMLElement panelRoot )
    {}

    /**
     * Runs the panel in automated mode; does nothing here.
     *
     * @param panelRoot The XML data.
     */
    public void runAutomated( XMLElement panelRoot )
    {}


}
