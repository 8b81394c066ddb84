/*
 * Swing panel of the IzPack graphical installer that asks the user to confirm the legal notices
 * before going on. The constructor builds a checkbox row with clickable labels that open the
 * documents in the system browser, then adds a read-only consent text and a notice link. Ticking
 * the box writes per-version analytics entries to the user Preferences and unlocks Next, while
 * unticking locks it. panelActivate clears the box each time the panel is shown. When Next is
 * pressed, isValidated exits if the box is clear, otherwise it records the install's bin directory
 * in a user environment variable via setx or shell profile exports.
 */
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
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class AnalyticsPanel extends IzPanel {

	private static final String TERM_OF_USE = "https://www.vendor.example/legal/terms-of-use.html";
	private static final String PRIVACY_POLICY = "https://www.vendor.example/legal/privacy-policy.html";
	/**
	 * Ends with a space, which showPrivacyPage trims off before building the URI.
	 */
	private static final String DATA_NOTICE = "https://www.vendor.example/legal/data-collection-information-notice.html ";
	private static final String OS_LINUX = "linux";
	private static final String OS_WINDOWS = "windows";
	private static final String OS_MAC = "mac";
	private static final String VARIABLE_ENV_Name = "STM32_PRG_PATH";
	  
	/**
	 * The only state the panel keeps between calls; the listener, panelActivate and isValidated
	 * all read it.
	 */
	private final JCheckBox readCheckbox;

	public AnalyticsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) {
		super(panel, parent, installData, new IzPanelLayout(log), resources);

		Font defaultFont;
		// Text is smaller on Linux (11 against 13 points), and this font is applied to every label
		// and to the consent text.
		if(System.getProperty("os.name").toLowerCase().contains("linux")) {
			defaultFont = new Font("Arial", Font.PLAIN, 11);
		}
		else {
			defaultFont = new Font("Arial", Font.PLAIN, 13);
		}
		
		JLabel DataInfoNoticeLink = new JLabel("<html><font color='blue'>Data collection information notice</font>.</html>");
		DataInfoNoticeLink.setFont(defaultFont);
		DataInfoNoticeLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Each link label opens its document through showPrivacyPage on any click; nothing happens
		// when the desktop does not support browsing.
		DataInfoNoticeLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showPrivacyPage(DATA_NOTICE);
			}
		});


		// Add the prefix label
		JLabel prefixTermLabel = new JLabel("I have read and understood the ");
		prefixTermLabel.setFont(defaultFont);

		JLabel privacyLink = new JLabel("<html><font color='blue'>Acme Privacy Policy</font></html>");
		privacyLink.setFont(defaultFont);
		privacyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		privacyLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showPrivacyPage(PRIVACY_POLICY);
			}
		});

		JLabel andLabel = new JLabel(" and ");
		andLabel.setFont(defaultFont);
		// Add the hyperlink
		JLabel termLink = new JLabel("<html><font color='blue'>Acme Terms of Use</font>.</html>");
		termLink.setFont(defaultFont);
		termLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		termLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showPrivacyPage(TERM_OF_USE);
			}
		});

		// Zero horizontal and vertical gaps let the checkbox and label pieces read as one
		// sentence.
		FlowLayout flowLinkLabel  = new FlowLayout(FlowLayout.LEFT, 0, 0);
		JPanel linkPanel = new JPanel(flowLinkLabel);

		// Checkbox
		readCheckbox = new JCheckBox("", false); 
		// Runs on every toggle. Ticking stores the enabled flag and an empty do-not-ask entry
		// keyed by the APP_VER part before the first hyphen (2.15.0-B01 gives 2.15.0). Unticking
		// only locks Next and leaves any stored entries in place.
		readCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (readCheckbox.isSelected()) {
					Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
					String sVersion = installData.getVariable("APP_VER").split("-")[0];
					preferences.put("isEnableSTM32CUBEPRG"+sVersion, "ENABLED");
					preferences.put("DO_NOT_ASK_ME_AGAINSTM32CUBEPRG"+sVersion, "");
					parent.unlockNextButton(); 
				}
				else {
					/* Lock next button */
					parent.lockNextButton();
				}
			}
		});

		// Add the checkbox and link labels to the link panel
		linkPanel.add(readCheckbox);
		linkPanel.add(prefixTermLabel);
		linkPanel.add(privacyLink);
		linkPanel.add(andLabel);
		linkPanel.add(termLink);

		// Add the link panel to the main panel
		add(linkPanel,"nextLine");

		// Vertical gap in pixels around the consent text, picked per OS; the mac test runs before
		// the linux one, and all other systems share the last value.
		int legalNoticePos;
		if(System.getProperty("os.name").toLowerCase().contains(OS_MAC)) {
			legalNoticePos=165;
		}
		else if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			legalNoticePos=135;
		}
		else {legalNoticePos=250;}
		FlowLayout flow = new FlowLayout(FlowLayout.LEFT, 0, legalNoticePos);
		flow.setAlignOnBaseline(true);
		JPanel privacyContainer = new JPanel(flow);
		String consentText = "Acme Holding N.V (as data controller) collects and uses anonymous features usage statistics (directly or by Acme affiliates) when you use the application for the purpose of continuously improving the application.\n"+
				"You can stop the collection of your features usage statistics when you use the application at any time with effect for the future or update your preferences via the menu\n"+
				"Help > User Preferences";
		
		JTextArea consent;
		if(System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {

			// Columns set the preferred width of the wrapped text: 30 on Linux and 40 elsewhere,
			// with 20 rows in both cases.
			consent = new JTextArea(consentText,20,30);
		}
		else {
			consent = new JTextArea(consentText,20,40);
		}
		consent.setFont(defaultFont);
		consent.setMinimumSize(getMaximumSize());
		// Word wrapping on a transparent, non-editable area makes the consent read like a label
		// while long lines still break at word boundaries.
		consent.setLineWrap(true);
		consent.setWrapStyleWord(true);
		consent.setOpaque(false);
		consent.setEditable(false);  
		privacyContainer.add(consent);
		add(privacyContainer,"nextLine");
		FlowLayout flowDataNoticeLabel = new FlowLayout(FlowLayout.LEFT, 0, 0);
		JPanel DataNoticeContainer = new JPanel(flowDataNoticeLabel);
		DataNoticeContainer.add(DataInfoNoticeLink);
		add(DataNoticeContainer,"nextLine");

		// Has to come after the last add so that every row is included in the final layout.
		getLayoutHelper().completeLayout();

	}

	/**
	 * A clear checkbox ends the whole installer through parent.exit instead of only refusing Next.
	 */
	@Override
	public boolean isValidated() {
		/* Check if the checkbox is checked to enable analytics */
		if(readCheckbox.isSelected() == false) {
			parent.exit();
			return false;
		}

		// Resolve the installation path
		String PathEnv = translatePath("$INSTALL_PATH");

		String Linux_BashFile = "/.bashrc";
		String MACOS_ZshFile = "/.zshrc";
		String MACOS_BashFile = "/.bash_profile";


		// PathEnv holds $INSTALL_PATH expanded by translatePath. Windows is tested first, then
		// linux, then mac, and any other system gets no variable.
		if (System.getProperty("os.name").toLowerCase().contains(OS_WINDOWS)) {
			setSTM32CubePRG_Env_Windows(PathEnv);
		} else if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
			String linuxPath = PathEnv + "/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, linuxPath ,Linux_BashFile);	        
		}
		else if (System.getProperty("os.name").toLowerCase().contains(OS_MAC)) {
			// On macOS the bin folder sits inside the app bundle under the install path, and the
			// export goes into both the zsh and bash profiles so either login shell picks it up.
			String macPath= PathEnv+ "/STM32CubeProgrammer.app/Contents/MacOs/bin";
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, macPath ,MACOS_ZshFile);
			setSTM32CubePRG_Env_OS(VARIABLE_ENV_Name, macPath ,MACOS_BashFile);
		}
		// True at this point, since the cleared case returned above; the environment writes cannot
		// make validation fail.
		return readCheckbox.isSelected();
	}

	@Override
	public void panelActivate() {

		// Clearing on every activation means that going Back and returning needs a fresh tick
		// before Next unlocks.
		readCheckbox.setSelected(false);

		/* Lock next button */
		if(readCheckbox.isSelected() == false) {
			parent.lockNextButton();
		}
	}
	private void setSTM32CubePRG_Env_Windows(String PathEnv) {
		String setEnvCmd = "";
		// C:\Tools becomes C:\Tools\bin; setx makes it visible only to processes started later,
		// not to the running installer.
		String PathEnvW = PathEnv + "\\bin";
		setEnvCmd = "cmd /c setx " + VARIABLE_ENV_Name + " \"" + PathEnvW + "\"";
		// Execute the command to set the environment variable
		executeCommand(setEnvCmd);
	}
	private void setSTM32CubePRG_Env_OS(String variableName, String PathEnv,String shellFile) {
		// Get the user's home directory
		String homeDir = System.getProperty("user.home");
		// Specify the path to the shell configuration file
		String shellProfile = homeDir + shellFile;
		// Create a File object for the shell configuration file
		File profileFile = new File(shellProfile);
		// A missing profile skips the cleanup, and the append below then creates it.
		if (profileFile.exists() && profileFile.isFile()) {
			try {
				// Remove existing exports of the given environment variable
				List<String> lines = Files.readAllLines(profileFile.toPath(), Charset.defaultCharset());
				for (int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					// Only lines starting exactly with "export " plus the name are removed; the
					// i-- rechecks the line that shifted into slot i so adjacent matches are all
					// caught.
					if (line.startsWith("export " + variableName)) {
						lines.remove(i);
						i--; // Adjust index after removing a line
					}
				}
				// Rewrite the shell configuration file without the removed environment variable
				Files.write(profileFile.toPath(), lines, Charset.defaultCharset());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Append the new STM32_PRG_PATH environment variable
		try (FileWriter fw = new FileWriter(shellProfile, true)) {
			// The leading newline keeps the export on its own line even when the file does not end
			// with a line break.
			fw.write("\nexport STM32_PRG_PATH=\"" + PathEnv + "\"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void executeCommand(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			// Blocks until the command ends, so the variable is set before isValidated returns;
			// failures are printed and otherwise ignored.
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the variables in the given location with their corresponding absolute path value.
	 * 
	 * @param destination - the destination in which the replacement should be made.
	 * 
	 * @return a String value corresponding to the input destination in which all the variables where replaced with their value.
	 */
	protected String translatePath(String destination)
	{
		// Variables are expanded before separators are converted, so slashes from variable values
		// are converted too: with INSTALL_PATH set to C:/Tools, $INSTALL_PATH/x becomes C:\Tools\x
		// on Windows.
		destination = installData.getVariables().replace(destination);
		return destination.replace('/', File.separatorChar);
	}

	private void showPrivacyPage(String path) {
		if (Desktop.isDesktopSupported()) {
			try {
				// The trim removes the trailing space of DATA_NOTICE; left in, the URI constructor
				// would throw URISyntaxException.
				Desktop.getDesktop().browse(new URI(path.trim()));
			} catch (IOException | URISyntaxException ex) {
				ex.printStackTrace();
			}
		}
	}
}
