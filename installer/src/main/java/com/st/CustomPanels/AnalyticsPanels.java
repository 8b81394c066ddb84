package com.st.CustomPanels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class AnalyticsPanels extends IzPanel {

	//URL to privacy, consent... information
	private final static String TERM_OF_USE = "https://www.vendor.example/terms-of-use.html";
	private final static String PRIVACY_POLICY = "https://www.vendor.example/privacy-policy.html";
	private final static String DATA_NOTICE = "https://www.vendor.example/data-collection-information-notice.html";

	//OS list
	private final static String OS_LINUX="linux";
	private final static String  OS_MAC="mac";
	
	//Generation panel element's
	private final JCheckBox readCheckbox;

	/**
	 * Constructs an AnalyticsPanels.
	 * 
	 * @param panel
	 *            The panel.
	 * @param parent
	 *            The parent window.
	 * @param installData
	 *            The installation data.
	 * @param resources
	 *            The resources.
	 * @param log
	 *            The log.
	 */
	public AnalyticsPanels(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,Log log) {
		super(panel, parent, installData,new IzPanelLayout(log), resources);

		//choose font use by all 
		Font defaultFont;
		if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) 
		{
			defaultFont=new Font("Arial",Font.PLAIN,11);
		}
		else
		{
			defaultFont=new Font("Arial",Font.PLAIN,13);
		}
		
		/**&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&****************DATA_NOTICE**************************************/
		/**************************************************************************************************/
		//creating the data info notice & activate it as hyperlink to web page ref
		JLabel DataInfoNoticeLink =  new JLabel("<html><font color='blue'>Data collection information notice</font></html>");
		DataInfoNoticeLink.setFont(defaultFont);
		DataInfoNoticeLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		DataInfoNoticeLink.addMouseListener(new MouseAdapter() 
		{
			 @Override
			 public void mouseClicked(MouseEvent e) 
			 {
				 showPrivacyPage(DATA_NOTICE);
			 }
		});
		/**&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&****************CONSENT LABEL**************************************/
		/**************************************************************************************************/

		//creating the consent notice & activate it as hyperlink to web page ref.
		JLabel prefixTermLabel = new JLabel("I have read and understood the ");
		prefixTermLabel.setFont(defaultFont);
		
		JLabel privacyLink = new JLabel("<html><font color='blue'>Example Corp Privacy Policy</font></html>");
		privacyLink.setFont(defaultFont);
		privacyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		privacyLink.addMouseListener(new MouseAdapter() 
		{
			 @Override
			 public void mouseClicked(MouseEvent e) 
			 {
				 showPrivacyPage(PRIVACY_POLICY);
			 }
		});
		
		JLabel andLabel = new JLabel(" and ");
		andLabel.setFont(defaultFont);
		
		JLabel termLink = new JLabel("<html><font color='blue'>Example Corp Terms of Use</font>.</html>");
		termLink.setFont(defaultFont);
		termLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		termLink.addMouseListener(new MouseAdapter() 
		{
			 @Override
			 public void mouseClicked(MouseEvent e) 
			 {
				 showPrivacyPage(TERM_OF_USE);
			 }
		});
		
		// Create a FlowLayout instance
		FlowLayout flowLinkLabel = new FlowLayout(FlowLayout.LEFT, 0, 0);  

		// Create a JPanel and set its layout to FlowLayout
		JPanel linkPanel = new JPanel(flowLinkLabel);

		// Add readCheckbox, prefixTermLabel, privacyLink, andLabel, termLink in that order to the JPanel
		readCheckbox = new JCheckBox("", false);
		readCheckbox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (readCheckbox.isSelected()) {
					Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");

					String sVersion = installData.getVariable("APP_VER").split("-")[0];

					preferences.put("isEnableSTM32CUBEPRG"+sVersion, "ENABLED");
					preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, "");
					parent.unlockNextButton();
				} else {
					parent.lockNextButton();
				}
			}
		});
		linkPanel.add(readCheckbox);
		linkPanel.add(prefixTermLabel);
		linkPanel.add(privacyLink);
		linkPanel.add(andLabel);
		linkPanel.add(termLink);

		add(linkPanel, "nextLine");
		

		int legalNoticePos;
		
		if(System.getProperty("os.name").toLowerCase().contains(OS_MAC))
		{
			legalNoticePos=165;
		}
		else if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX))
		{
			legalNoticePos=135;
		}
		else
		{
			legalNoticePos=250;
		}
		FlowLayout flow = new FlowLayout(FlowLayout.LEFT, 0, legalNoticePos);
		flow.setAlignOnBaseline(true);
		JPanel privacyContainer =new JPanel(flow);

		String consentText = "Example Corp (as data controller) collects and uses anonymous features usage statistics (directly or by Example Corp affiliates) when you use the application for the purpose of continuously improving the application.\n"
				+ "You can stop the collection of your features usage statistics when you use the application at any time with effect for the future or update your preferences via the menu\n"
				+ "Help > User Preferences";

		JTextArea consent;
		
		if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) 
		{
			consent = new JTextArea(consentText, 20,30);
		}
		else
		{
			consent = new JTextArea(consentText, 20,40);
		}
		
		consent.setFont(defaultFont);
		
		consent.setMinimumSize(getMaximumSize());
		consent.setLineWrap(true);
		consent.setWrapStyleWord(true);
		consent.setOpaque(false);
		consent.setEditable(false);
		privacyContainer.add(consent);
		add(privacyContainer , "nextLine") ;		
		
		FlowLayout flowDataNoticeLabel = new FlowLayout(FlowLayout.LEFT, 0, 0);  

		// Create a JPanel and set its layout to FlowLayout
		JPanel DataNoticeContainer = new JPanel(flowDataNoticeLabel);
		DataNoticeContainer.add(DataInfoNoticeLink);
		add(DataNoticeContainer , "nextLine");
		
		getLayoutHelper().completeLayout();
	}

	/**
	 * Opens the given web page in the default browser, if supported.
	 * 
	 * @param path
	 *            The URL to open.
	 */
	private void showPrivacyPage(String path) {
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(new URI(path));
			} catch (IOException | URISyntaxException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Exits the installer when the terms have not been accepted.
	 * 
	 * @return true if the terms checkbox is selected
	 */
	@Override
	public boolean isValidated() {
		if (!readCheckbox.isSelected()) {
			parent.exit();
			return false;
		}
		return readCheckbox.isSelected();
	}

	/**
	 * Clears the terms checkbox and locks the next button.
	 */
	@Override
	public void panelActivate() {
		readCheckbox.setSelected(false);
		if (!readCheckbox.isSelected()) {
			parent.lockNextButton();
		}
	}


}
