/*
 * JavaFX entry point that works out the install directory, may show a usage-statistics dialog,
 * then opens the main programmer window and saves settings when that window closes. main reads an
 * optional debug flag and launches JavaFX, which calls start. start records the binary directory
 * in Utility and decides from AnalyticsManager state whether the dialog comes first; when it does,
 * hiding the dialog opens the main window. The main window's close handler can refuse to close
 * while an updater process runs. Otherwise it reads static fields of many controllers into a
 * config.properties file, sends analytics values and ends the JVM.
 */
package com.st.app;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.ConfigController;
import com.st.controllers.EditionController;
import com.st.controllers.ExternalWindowController;
import com.st.controllers.ImportExportSettingsController;
import com.st.controllers.MainWindowController;
import com.st.controllers.OtpWindowController;
import com.st.controllers.ProgrammingWindowController;
import com.st.controllers.SWVWindowController;
import com.st.controllers.SecurityWindowController;
import com.st.controllers.UsageStatisticsWindowController;
import com.st.controllers.WBWindowController;
import com.st.edition.EditionWindow;
import com.st.registers.SvdWindow;
import com.st.updaterManager.Utility;

import java.awt.SplashScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * This is the main class primarily responsible for creating the application windows
 * and saving the settings when the main window is closed
 */
public class Main extends Application {

	/**
	 * Static so that main can set it before launch, and start, which runs later on the JavaFX
	 * thread, can read it.
	 */
	static boolean isDebug = false; // set by the "DEBUG" command line argument
	// Main GUI Objects
	private FXMLLoader usageStatisticsLoader;
	/**
	 * Root node from the usage-statistics FXML; set by openUsageStatisticsWindow and used only
	 * there as the dialog's scene content.
	 */
	private Parent usageStatistics;
	
	/**
	 * Runs on the JavaFX application thread after launch. It first sets the binary path. It then
	 * either shows the usage-statistics dialog, which opens the main window once it hides, or
	 * opens the main window on the primary stage at once.
	 */
	@Override
	public void start(Stage stage) throws Exception {
		//Detect the CubeProgrammer Path
		try {
			if(!isDebug) {
				// The directory that holds the code source of this class. For example, classes
				// loaded from <dir>/bin/app.jar give <dir>/bin. toURI().getPath() decodes URL
				// escapes such as %20 before the File is built.
				String cubeProgrammerPath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile().getAbsolutePath();
				Utility.cubeProgrammerBinPath = cubeProgrammerPath;
				Utility.setIniParameters(); // store CubeProgrammer bin path in the configuration file
			}
			else {
				// In debug runs the working directory of the JVM is used in place of the code
				// location.
				Utility.cubeProgrammerBinPath= System.getProperty("user.dir");
				Utility.setIniParameters(); // store CubeProgrammer bin path in the configuration file
			}
		}
		catch(Exception e) {
			throw e;
		}

		// On macOS the preferences plist under ~/Library/Preferences is created, and analytics set
		// up, before the analytics keys are read. This branch has no ask-again check, unlike the
		// other one.
		if(SystemUtils.IS_OS_MAC) {
			
			String sPropertyListFile = SystemUtils.USER_HOME+"/Library/Preferences/com.st.library.plist";
			File tempFile = new File(sPropertyListFile); 
			 if (!tempFile.exists()) 
			 {
				 try {
					AnalyticsManager.createPropertylistFile();
					AnalyticsManager.initAnalytics();
				} catch (IOException e) {
					throw new RuntimeException(e);
				} 
			 }
			  // The host services are shared through a static field so that MainWindowController
			  // can use them; openCubeProgrammmerWindow sets the same value again.
			  MainWindowController.services=this.getHostServices();
			  // When the key check reports no key, analytics is set to "ENABLED" first, then the
			  // dialog is opened and the ask-again status becomes "true". So a second start takes
			  // the else branch.
			  if(!AnalyticsManager.isAnalyticsEnabledKeyExists()) {
					AnalyticsManager.setAnalyticsStatus("ENABLED");
				    openUsageStatisticsWindow(stage);		
				    AnalyticsManager.setAskAgainStatus("true");	
			  }else {
				  openCubeProgrammmerWindow(stage);
			  }
			
		}
		else {
			MainWindowController.services=this.getHostServices();
			  // Read before any setAskAgainStatus call below, so it reflects the state left by the
			  // previous run.
			  String sAskAgainStatus = AnalyticsManager.askAgainStatus();
			  if(!AnalyticsManager.isAnalyticsEnabledKeyExists()) {
					AnalyticsManager.setAnalyticsStatus("ENABLED");
				    openUsageStatisticsWindow(stage);		
				    AnalyticsManager.setAskAgainStatus("true");	 
			  }else if(AnalyticsManager.isAnalyticsEnabledKeyExists() && sAskAgainStatus.isEmpty()) {
					AnalyticsManager.setAnalyticsStatus("ENABLED");
				    openUsageStatisticsWindow(stage);			  
				    AnalyticsManager.setAskAgainStatus("true");	
			  }else {
				  openCubeProgrammmerWindow(stage);
			  }
		}
	}
	
	/**
	 * Loads the usage-statistics dialog and shows it only when the controller reports an empty or
	 * "remindme" status. Otherwise the main window is opened directly on mainStage. If loading
	 * fails with an IOException, only a message is printed, and neither the dialog nor the main
	 * window is opened here.
	 */
	private void openUsageStatisticsWindow(Stage mainStage) {

		usageStatisticsLoader = new FXMLLoader(getClass().getResource("/fxml/UsageStatisticsWindow.fxml")); 
		Image settingsImage = new Image(getClass().getResourceAsStream("/images/Icon24.png"));
	    try {
	    		    	
	        usageStatistics = (Parent) usageStatisticsLoader.load(); 
	        UsageStatisticsWindowController usageStatisticsController = (UsageStatisticsWindowController) usageStatisticsLoader.getController();
			
			if(SystemUtils.IS_OS_MAC) {
				// Same plist check as in start, repeated here for callers that reach this method
				// before the file exists.
				String sPropertyListFile = SystemUtils.USER_HOME+"/Library/Preferences/com.st.library.plist";
				File tempFile = new File(sPropertyListFile); 
				if (!tempFile.exists()) 
				{
					try {
						AnalyticsManager.createPropertylistFile();
						AnalyticsManager.initAnalytics();
					} catch (IOException e) {
						throw new RuntimeException(e);
					} 
				}
			} 			

			// Taken from the controller right after load, so it reflects what the controller read
			// while initialising.
			String sNotAskAgain = usageStatisticsController.notAskAgainStatus();			
		    Stage stage = new Stage();
			stage.setTitle("Usage statistics");
			// Application-modal and always on top, so the user answers the dialog before using any
			// other window of the application.
			stage.initModality(Modality.APPLICATION_MODAL); 
			stage.setAlwaysOnTop(true);
			stage.setScene(new Scene(usageStatistics));
			stage.setResizable(false);
			stage.getIcons().add(settingsImage);
				// The check is case-insensitive, so "RemindMe" compares to 0 and shows the dialog.
				// A null status, or any other text, skips the dialog.
				if(sNotAskAgain !=null && (sNotAskAgain.compareToIgnoreCase("remindme") ==0|| sNotAskAgain.isEmpty()))
				{
							
					if(SystemUtils.IS_OS_MAC) {
						// On macOS analytics is set up again here when it is not enabled, before
						// the dialog is shown.
						if(!AnalyticsManager.isAnalyticsEnabled())	 
							AnalyticsManager.initAnalytics();							
					}
					
					stage.show();
					// The main window opens when the dialog hides, however it was closed.
					// Exceptions from building it are printed, not thrown.
					stage.getScene().getWindow().setOnHiding( event -> {
						try { 
							openCubeProgrammmerWindow(mainStage);
				
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
				else
				{
					
					openCubeProgrammmerWindow(mainStage);
				}
				
	    } catch (IOException e) {
	        System.out.println("Unable to load UsageStatisticsWindow.fxml");
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
	}
	/**
	 * Builds the main window on the given stage and installs the close handler that saves settings
	 * and exits. The stage is never the dialog's stage, so it must be the primary stage passed to
	 * start. It throws if MainWindow.fxml cannot be loaded.
	 */
	public void openCubeProgrammmerWindow(Stage stage) throws Exception {
		Parent root = FXMLLoader.load(getClass().getResource("/fxml/MainWindow.fxml"));
		// The scene starts at 1200x665, while the stage minimum below is 1024x700. The minimum
		// height counts the window decorations as well as the scene.
		Scene scene = new Scene(root,1200, 665);
		scene.getStylesheets().add(getClass().getResource("/styles/root.css").toExternalForm());		
		stage.getIcons().addAll(new Image("/images/Icon16.png"),new Image("/images/Icon24.png"), new Image("/images/Icon32.png"),
				new Image("/images/Icon48.png"), new Image("/images/Icon64.png"), new Image("/images/Icon128.png"), new Image("/images/Icon256.png"));
		stage.setScene(scene);
		stage.setTitle("STM32CubeProgrammer");
		stage.setMinHeight(700);
		stage.setMinWidth(1024);
		MainWindowController.services=this.getHostServices();
		EditionWindow editionWindow = EditionWindow.getInstance();
		
		// The binding targets the key handler of whichever tab content is selected at this moment.
		// Later changes of the selected tab do not rebind it.
		scene.onKeyPressedProperty().bind((editionWindow.tabs.getSelectionModel().getSelectedItem()).getContent().onKeyPressedProperty());
		
		// Order matters here. The updater check can veto the close, then the programmer operation
		// is cancelled, settings are saved, analytics values are sent, and the JVM exits.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override 
			public void handle(WindowEvent we) {

				try {
					if(MainWindowController.UpdaterProcess != null) {
						// Process.exitValue throws IllegalThreadStateException while the process
						// is still running. Consuming the event then keeps the window open and
						// skips all saving.
						MainWindowController.UpdaterProcess.exitValue();						
					}
				} catch( IllegalThreadStateException e ) {
					// Process is still running
					System.out.println("Updater tool process is still running");
					Utility.showMsg("Exit STM32CubePRG","'Updater Tool' window is open.\nPlease close it (or cancel current operation)\nbefore exiting STM32CubePRG.");
					we.consume();
					return;
				}
			
				// A fresh Properties object and a truncating stream rewrite the file. Any key not
				// set during this call, such as an empty SWV port, is absent from the file
				// afterwards.
				Properties prop = new Properties();
				OutputStream output = null;
				Programmer.getInstance().cancel();

				try
				{
					if(SystemUtils.IS_OS_WINDOWS)
					{
						(new File(System.getProperty("user.home")+"/STMicroelectronics/STM32CubeProgrammer")).mkdirs();
						// On Windows the folder is created under the user's home and its result is
						// not checked. On other systems the hidden folder must exist or be created
						// before output is opened, otherwise output stays null.
						output = new FileOutputStream(System.getProperty("user.home")+"/STMicroelectronics/STM32CubeProgrammer/config.properties");
					}
					else
					{
						File dir = new File(System.getProperty("user.home")+"/.STM32CubeProgrammer");
						if (dir.exists() || dir.mkdirs()) 
						{
							output = new FileOutputStream(System.getProperty("user.home")+"/.STM32CubeProgrammer/config.properties");
						}
					}

					// Properties holds only strings, so ints and booleans are stored in their
					// decimal or "true"/"false" text forms.
					prop.setProperty("interface", Integer.toString(ConfigController.lastInterface));
					String iniAddresses = "";
					for(int i =0; i<EditionController.addresses.size(); i++)
					{
						// Joins entries with commas and puts no separator before the first. For
						// example, ["a.hex","b.bin"] gives "a.hex,b.bin", and an empty list gives
						// "". Every list below is saved with the same pattern.
						iniAddresses += (iniAddresses.isEmpty() ? "" : ",") + EditionController.addresses.get(i);
					}
					prop.setProperty("addresses", iniAddresses);
					String iniDownloadFile = "", iniWBDownloadFile="";
					for(int i =0; i<ProgrammingWindowController.filesList.size(); i++)
					{
						iniDownloadFile += (iniDownloadFile.isEmpty() ? "" : ",") + ProgrammingWindowController.filesList.get(i);
					}
					prop.setProperty("downloadFileList", iniDownloadFile);
					// The WB file list is joined twice, once here and again for lastWbStack below,
					// and both keys get the same text.
					for(int i =0; i<WBWindowController.filesList.size(); i++)
					{
						iniWBDownloadFile += (iniWBDownloadFile.isEmpty() ? "" : ",") + WBWindowController.filesList.get(i);
					}
					
					if(ProgrammingWindowController.filePath != null) {
						prop.setProperty("lastDownloadFile", ProgrammingWindowController.filePath);
					}
					prop.setProperty("downloadFileWB", iniWBDownloadFile);
					String iniLastWbStack = "";
					
					if(WBWindowController.filesList !=null) {
						for(int i =0; i<WBWindowController.filesList.size(); i++)
						{
							iniLastWbStack += (iniLastWbStack.isEmpty() ? "" : ",") + WBWindowController.filesList.get(i);				
						}
						prop.setProperty("lastWbStack", iniLastWbStack);
					}
					// The start address is saved only when it is non-empty, so an empty field
					// leaves the key out of the file.
					if(WBWindowController.wbStartAddressField != null && !WBWindowController.wbStartAddressField.isEmpty()) {
						prop.setProperty("lastWbStackLoadAddress", WBWindowController.wbStartAddressField);
					}
					if(MainWindowController.lastOpenFileDir !=null) {
						prop.setProperty("readFileLastPath", MainWindowController.lastOpenFileDir.getAbsolutePath());
					}
					if(MainWindowController.lastOpenFileDirWB !=null) {
						prop.setProperty("readFileLastPathWB", MainWindowController.lastOpenFileDirWB.getAbsolutePath());
					}

					String iniOBKeyFiles = "";
					for(int i =0; i<SecurityWindowController.OBKEYFilesList.size(); i++)
					{
						iniOBKeyFiles += (iniOBKeyFiles.isEmpty() ? "" : ",") + SecurityWindowController.OBKEYFilesList.get(i);
					}
					prop.setProperty("OBKeyProvisioning", iniOBKeyFiles);
					if(SecurityWindowController.filePathOBKey != null) {
						prop.setProperty("lastOBKeyPath", SecurityWindowController.filePathOBKey);
					}
					String iniDAKeyFiles = "";
					for(int i =0; i<SecurityWindowController.DAKEYFilesList.size(); i++)
					{
						iniDAKeyFiles += (iniDAKeyFiles.isEmpty() ? "" : ",") + SecurityWindowController.DAKEYFilesList.get(i);
					}
					prop.setProperty("DAKeyFile", iniDAKeyFiles);
					if(SecurityWindowController.filePathDAKey != null) {
						prop.setProperty("lastDAKeyPath", SecurityWindowController.filePathDAKey);
					}
					
					String iniCertFiles = "";
					for(int i =0; i<SecurityWindowController.DACertFilesList.size(); i++)
					{
						iniCertFiles += (iniCertFiles.isEmpty() ? "" : ",") + SecurityWindowController.DACertFilesList.get(i);
					}
					prop.setProperty("DACertFile", iniCertFiles);
					if(SecurityWindowController.filePathDACert != null) {
						prop.setProperty("lastDACertPath", SecurityWindowController.filePathDACert);
					}
					
					String iniPwdFiles = "";
					for(int i =0; i<SecurityWindowController.DAPwdFilesList.size(); i++)
					{
						iniPwdFiles += (iniPwdFiles.isEmpty() ? "" : ",") + SecurityWindowController.DAPwdFilesList.get(i);
					}
					prop.setProperty("DAPwdFile", iniPwdFiles);
					if(SecurityWindowController.filePathDAPwd != null) {
						prop.setProperty("lastDAPwdPath", SecurityWindowController.filePathDAPwd);
					}
					
					String iniSFILicense = "";
					String iniSFIFiles = "";
					String iniRSSeFile = "";
					String iniMcsvFile = "";
					
					for(int i =0; i<SecurityWindowController.sfiLicenseFilesList.size(); i++)
					{
						iniSFILicense += (iniSFILicense.isEmpty() ? "" : ",") + SecurityWindowController.sfiLicenseFilesList.get(i);
					}
					prop.setProperty("SFILicense", iniSFILicense);
					if(SecurityWindowController.filePathLicense != null) {
						prop.setProperty("lastLicensePath", SecurityWindowController.filePathLicense);
					}
					
					for(int i =0; i<SecurityWindowController.sfiFilesList.size(); i++)
					{
						iniSFIFiles += (iniSFIFiles.isEmpty() ? "" : ",") + SecurityWindowController.sfiFilesList.get(i);
					}
					prop.setProperty("SFIFiles", iniSFIFiles);
					if(SecurityWindowController.filePathSFI != null) {
						prop.setProperty("lastSFIPath", SecurityWindowController.filePathSFI);
					}
					
					for(int i =0; i<SecurityWindowController.RSSeFilesList.size(); i++)
					{
						iniRSSeFile += (iniRSSeFile.isEmpty() ? "" : ",") + SecurityWindowController.RSSeFilesList.get(i);
					}
					prop.setProperty("RSSeFiles", iniRSSeFile);
					if(SecurityWindowController.filePathRSSe != null) {
						prop.setProperty("lastRSSePath", SecurityWindowController.filePathRSSe);
					}
					
					for(int i =0; i<SecurityWindowController.mcsvFilesList.size(); i++)
					{
						iniMcsvFile += (iniMcsvFile.isEmpty() ? "" : ",") + SecurityWindowController.mcsvFilesList.get(i);
					}
					prop.setProperty("mcsvFiles", iniMcsvFile);
					if(SecurityWindowController.filePathMcsv != null) {
						prop.setProperty("lastMcsvPath", SecurityWindowController.filePathMcsv);
					}
					
					String iniSSPLicense = "";
					String iniSSPFiles = "";
					String iniTFAFile = "";

					
					for(int i =0; i<SecurityWindowController.sspLicenseFilesList.size(); i++)
					{
						iniSSPLicense += (iniSSPLicense.isEmpty() ? "" : ",") + SecurityWindowController.sspLicenseFilesList.get(i);
					}
					
					prop.setProperty("SSPLicense", iniSSPLicense);
					if(SecurityWindowController.sspFilePathLicense != null) {
						prop.setProperty("sspLastLicensePath", SecurityWindowController.sspFilePathLicense);
					}
					
					for(int i =0; i<SecurityWindowController.sspFilesList.size(); i++)
					{
						iniSSPFiles += (iniSSPFiles.isEmpty() ? "" : ",") + SecurityWindowController.sspFilesList.get(i);
					}
					
					
					prop.setProperty("SSPFiles", iniSSPFiles);
					if(SecurityWindowController.filePathSSP != null) {
						prop.setProperty("lastSSPPath", SecurityWindowController.filePathSSP);
					}
					
					for(int i =0; i<SecurityWindowController.tfaFilesList.size(); i++)
					{
						iniTFAFile += (iniTFAFile.isEmpty() ? "" : ",") + SecurityWindowController.tfaFilesList.get(i);
					}
					
					prop.setProperty("TFAFiles", iniTFAFile);
					if(SecurityWindowController.filePathTFA != null) {
						prop.setProperty("lastTFAPath", SecurityWindowController.filePathTFA);
					}

							
					// toString on the stored directory object is used here, while the other
					// directory fields are saved with getAbsolutePath.
					if(MainWindowController.lastBinOpenFileDir != null) {
						prop.setProperty("readBinDirLastPath", MainWindowController.lastBinOpenFileDir.toString());
					}
					if(MainWindowController.lastFile != null) {
						prop.setProperty("readLastOpenFile", MainWindowController.lastFile);
					}					
					if(ProgrammingWindowController.AddressField != null && !ProgrammingWindowController.AddressField.isEmpty()) {
						prop.setProperty("lastAddress", ProgrammingWindowController.AddressField);
					}
					if(ConfigController.lastCOM != null) {
						prop.setProperty("lastCOM", ConfigController.lastCOM);
					}

					String sExtLoaders = "";
					for(int iIdx =0; iIdx<ExternalWindowController.selectedExtLoaders.size(); iIdx++)
					{
						sExtLoaders += (sExtLoaders.isEmpty() ? "" : ",") + ExternalWindowController.selectedExtLoaders.get(iIdx);
					}
					prop.setProperty("SelectedExtLoaders", sExtLoaders);
					String iExtLoaders = "";
					for(int iIdx = 0; iIdx<ExternalWindowController.importedExtLoaders.size(); iIdx++)
					{
						iExtLoaders+= (iExtLoaders.isEmpty() ? "" : ",") + ExternalWindowController.importedExtLoaders.get(iIdx);
					}
					prop.setProperty("ImportedExtLoaders", iExtLoaders);
					
					String iniImportedProject = "";
					for(int i =0; i<ImportExportSettingsController.importedProjects.size(); i++)
					{
						iniImportedProject += (iniImportedProject.isEmpty() ? "" : ",") + ImportExportSettingsController.importedProjects.get(i);
					}
					prop.setProperty("ImportedProjects", iniImportedProject);

					if(MainWindowController.lastDir != null)
					{
						prop.setProperty("logLastPath", MainWindowController.lastDir.getAbsolutePath());
					}
					prop.setProperty("connectionMode", Integer.toString(ConfigController.cMode));
					prop.setProperty("resetMode", Integer.toString(ConfigController.rMode));
					prop.setProperty("speed", Integer.toString(ConfigController.speedFlashing));
					prop.setProperty("accessPort", Integer.toString(ConfigController.accPort));
					prop.setProperty("baudrate", Integer.toString(ConfigController.bRate));
					
					prop.setProperty("connectionModeJLK", Integer.toString(ConfigController.cModejlk));
					prop.setProperty("resetModeJlk", Integer.toString(ConfigController.rModejlk));
					prop.setProperty("accessPortJlk", Integer.toString(ConfigController.accPortjlk));
	
					prop.setProperty("verify",Boolean.toString(ProgrammingWindowController.verifyCheck));
					prop.setProperty("skip",Boolean.toString(ProgrammingWindowController.skipCheck));
					prop.setProperty("reset",Boolean.toString(ProgrammingWindowController.resetCheck));
					prop.setProperty("fullChipErase",Boolean.toString(ProgrammingWindowController.fullChipEraseCheck));
					prop.setProperty("downloadOptions",Boolean.toString(ProgrammingWindowController.programmingOptionEnableCheck));
					
					prop.setProperty("obEnable",Boolean.toString(ProgrammingWindowController.obEnableCheck));
					
					if(ProgrammingWindowController.obCommand !=null) {
						prop.setProperty("obCommands", ProgrammingWindowController.obCommand);
					}
					
					// The sizes are stored as the string fields hold them, with no conversion.
					prop.setProperty("ConfigSize", (MainWindowController.configSize));
					prop.setProperty("LogSize", (MainWindowController.logSize));
					
					// The loaders filter is written only if the external-loaders window was
					// created during this session.
					if(MainWindowController.isExternalWindowCreated) {
						if(ExternalWindowController.filterSearch !=null) {
							prop.setProperty("LoadersFilter", ExternalWindowController.filterSearch);
						}
					}
					
					prop.setProperty("lastDeviceId",String.valueOf(SvdWindow.lastDeviceId));
					prop.setProperty("lastSvdDevice",SvdWindow.lastSvdDevice);
					prop.setProperty("lastSvdPeriph",String.valueOf(SvdWindow.lastSelectedPeriph));

					prop.setProperty("SWVFreq",Double.toString(SWVWindowController.systemClock));
					// An empty port leaves SWVPort out of the file.
					if(!SWVWindowController.portValue.equals("")) {
						prop.setProperty("SWVPort",SWVWindowController.portValue);
					}
					
					prop.setProperty("SWVActivateColor",Boolean.toString(SWVWindowController.activateColors));
					if(SWVWindowController.lastDir != null) {
						prop.setProperty("lastSWVDir",SWVWindowController.lastDir.getAbsolutePath());
					}
					// The literal "default" is never saved as the SWV log path.
					if(!SWVWindowController.filePath.equals("default")) {
						prop.setProperty("lastSWVLogPath",SWVWindowController.filePath);
					}
					// Each OTP value is written only when it is non-empty.
					if (!OtpWindowController.lastOtpDownloadPath.equals("")) {
						prop.setProperty("lastOtpDownloadPath",OtpWindowController.lastOtpDownloadPath);
					}
					if (!OtpWindowController.lastOtpDownloadStartID.equals("")) {
						prop.setProperty("lastOtpDownloadStartID",OtpWindowController.lastOtpDownloadStartID);
					}
					if (!OtpWindowController.lastOtpLockChecked.equals("")) {
						prop.setProperty("lastOtpLockCheck",OtpWindowController.lastOtpLockChecked);
					}
					// Writes every key set above in java.util.Properties text format, with no
					// comment argument. An IOException here is caught below, only printed, and the
					// exit continues.
					prop.store(output, null);

				} catch (IOException io) {
					System.out.println("Unable to save properties file");
					io.printStackTrace();
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				
				//To match stats version with tool version 
				if(!(Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-RC"))) {
					// A version containing "-RC" is sent whole. Otherwise a version such as "X-Y"
					// sends "X" as the tool version and "X-Y" as the release number, and a version
					// without "-" is sent unchanged.
					if(Utility.getProgrammerVersion(Utility.cubePrgPath()).contains("-")) {
						AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()).split("-")[0], false);
						AnalyticsManager.sendGuiRequest("ReleaseNumber",Utility.getProgrammerVersion(Utility.cubePrgPath()), false);
					}else
					{
						AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()), false);
					}
				}
				else {
					AnalyticsManager.sendGuiRequest("tool version", Utility.getProgrammerVersion(Utility.cubePrgPath()), false);
				}
				
				
				AnalyticsManager.sendGuiRequest("CubePRG_GI_PRGMode", "GUI", false);
				// The OS and architecture values are sent only when non-empty. The last send is
				// the synchronous one, per its existing comment.
				if(!Utility.getOs().isEmpty()) {
					AnalyticsManager.sendGuiRequest("os", Utility.getOs(), false);
				}
				
				String sArch  = Utility.getMachineArch();
				if(!sArch.isEmpty()) {				
					AnalyticsManager.sendGuiRequest("CubePRG_GI_OSArchitecture", sArch, true);//true for creating json file ,sending synchronously	
				}
				try {
					// Main.super reaches Application.stop of the enclosing instance from inside
					// this anonymous handler. A failure there is rethrown unchecked and stops the
					// rest of the handler.
					Main.super.stop();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// The J-Link disconnect happens only when that interface is active and the
				// wait-for-connection property is true.
				if(ConfigController.isJLINKInterface && ConfigController.waitForConnection.getValue()) {
					Programmer.getInstance().cubeProgrammer.disconnect();
				}
				// Ends the JVM directly, so no code after this handler runs for the close event.
				System.exit(0);
			
			}
		});
	
		stage.show();
		
		//close splash screen
		if(SystemUtils.IS_OS_WINDOWS)
		{
			// getSplashScreen returns null when the JVM was started without a splash image, so the
			// null check covers launches that have none.
			SplashScreen splash = SplashScreen.getSplashScreen();
			if(splash!=null)
			{
				splash.close();
			}
		}

	}
	public static void main(String[] args) {		
		// Only the first argument is checked, case-insensitively, so "debug" or "Debug" also turn
		// on debug mode. Other arguments are passed on to launch unchanged.
		if (args.length !=0) {
			String argDBG = args[0].toString();
			if(argDBG.toUpperCase().equals("DEBUG")) {
				isDebug = true;
			}
		}
		
		// Starts the JavaFX runtime, which creates a Main instance and calls start with the
		// primary stage.
		launch(args);
	}

}
