/*
 * Holds the fixed pixel sizes, user-facing texts and event tag strings that the updater GUI
 * shares, as constants of an interface so that an implementing class can use them without
 * qualification. Every field in an interface is implicitly public, static and final, so the mixed
 * modifiers below all mean the same thing. Each value is a compile-time constant, which Java
 * inlines into every class that reads it; changing a value therefore takes effect in a using class
 * only after that class is recompiled. Several texts are fragments that are meant to be joined,
 * which is why some begin or end with a space or a newline.
 */
package com.st.updaterManager;

/**
 * Layout sizes, user messages and event tags used by the updater GUI.
 */
public interface GuiConstants {

	/**
	 * Default width of the updater settings window
	 */
	public static final int UpdaterSettings_Width = 600;

	/**
	 * Default height of the updater settings window
	 */
	final static int UpdaterSettings_Height = 420;

	/**
	 * Default width of the licence agreement window
	 */
	final static int LICENSEAGREEMENT_WIDTH = 600;

	/**
	 * Default height of the licence agreement window
	 */
	final static int LICENSEAGREEMENT_HEIGHT = 420;

	/**
	 * Panels margins and borders size in pixels
	 */
	final static int Border_WindowsWidthCte = 4;
	/**
	 * Worked example of how these sizes combine: taking both side borders and both horizontal
	 * margins off UpdaterSettings_Width leaves 600 - 2*4 - 2*10 = 572 pixels.
	 */
	final static int Border_WindowsTopCte = 30;
	final static int Border_HMarginCte = 10;
	final static int Border_VMarginCte = 10;

	/**
	 * Button size
	 */
	final static int Button_WidthCte = 100;
	/**
	 * The height is fixed at 25 pixels, the same as RadioButton_HeightCte, so a button and a radio
	 * button placed side by side line up.
	 */
	final static int Button_HeightCte = 25;
	/**
	 * Worked example: three buttons with a separator between each pair span 3*100 + 2*20 = 340
	 * pixels.
	 */
	final static int Button_SeparatorCte = 20;
	final static int RadioButton_HeightCte = 25;

	/**
	 * Field size in pixels
	 */
	final static int Field_VerySmallWidthCte = 30;
	/**
	 * The widths grow from 30 through 60 and 90 to 150, and the three gap values run from 5
	 * through 10 to 20.
	 */
	final static int Field_SmallWidthCte = 60;
	final static int Field_MiddleWidthCte = 90;
	final static int Field_LargeWidthCte = 150;
	final static int Field_HeightCte = 20;
	final static int Field_SeparatorCte = 5;
	final static int Field_SmallGapCte = 5;
	final static int Field_MediumGapCte = 10;
	final static int Field_BigGapCte = 20;

	/**
	 * ComboBox size in pixels
	 */
	final static int Combo_WidthCte = 300;
	final static int Combo_HeightCte = 40;

	/**
	 * Check Box size in pixels
	 */
	final static int CheckBox_WidthCte = 250;
	final static int CheckBox_HeightCte = 25;

	/**
	 * Icon size in pixels
	 */
	final static int Icon_WidthCte = 14;
	/**
	 * Square icon of 14 by 14 pixels; Icon_OffsetCte is a small shift in pixels, separate from the
	 * gap that Icon_SeparatorCte gives.
	 */
	final static int Icon_HeigthCte = 14;
	final static int Icon_SeparatorCte = 10;
	final static int Icon_OffsetCte = 3;

	/**
	 * UpdaterFrame Title
	 */
	final static String Title_CheckForUpdateCte = "Check Firmware & Software";
	/**
	 * Variant of Title_CheckForUpdateCte that leaves out the firmware wording.
	 */
	final static String Title_CheckForUpdateNoFWCte = "Check Software";
	final static String Title_DownloadUpdateCte = "Downloading selected software packages";
	final static String Title_RemoveUpdateCte = "Remove selected Firmware";
	final static String Title_LoadLocalFileCte = "Load selected File";
	final static String Title_MxInstallCte = "STM32CubeMX Update";
	final static String Title_UpInstallCte = "STM32CubeUpdater Update";
	final static String Title_MbInstallCte = "mcuFinder Update";
	final static String Title_ScInstallCte = "STM8CubeMX Update";
	final static String Title_DbInstallCte = "STM32CubeMX First Launch : Checking Files";
	final static String Title_SelectLocalFileCte = "Select a STM32Cube Package File";
	final static String Title_UrlFileDownloadCte = "Download selected Files";

	/**
	 * UpdaterFrame Label
	 */
	final static String Label_StartCheckingUpdateCte = "Checking for Update ...";
	/**
	 * Progress labels end with an ellipsis to show that the step is still running.
	 */
	final static String Label_StartFileUpdateCte = "Checking for Updated Files ...";
	final static String Label_StartRemoveUpdateCte = "Removing Files ...";
	final static String Label_StartLocalLoadCte = "Load selected File ...";
	final static String Label_StartFileCopyCte = "Copy Files for Update ...";
	final static String Label_TechnicalDescriptionCte = "Details";
	final static String Label_StartFilesCountCte = "Checking Files for upgrade ...";
	final static String Label_StartFilesDeleteCte = "Deleting old Files ...";
	final static String Label_StartFilesCopyCte = "Copying new Files ...";

	/**
	 * TabName
	 */
	final static String TabName_UpdaterSettingCte = "Updater Settings";
	final static String TabName_ConnectionParametersCte = "Connection Parameters";

	/**
	 * UpdaterSettingDialog Label
	 */
	final static String Label_SettingRepositoryCte = "Firmware Repository";
	/**
	 * Label_SettingRepositoryCte names the group, and this label names the folder field inside it.
	 */
	final static String Label_SettingRepoFolderCte = "Repository Folder";
	final static String Label_CheckUpdateCte = "Check and Update Settings";
	final static String Label_ManualCheckCte = "Manual Check";
	final static String Label_AutomaticCheckCte = "Automatic Check";
	/**
	 * Both intervals are counted in whole days, so a field that feeds them expects a day count.
	 */
	final static String Label_IntervalCheckCte = "Interval between two Checks (days)";
	final static String Label_DataRefreshCheckCte = "Interval between two data-refreshs (days)";
	final static String Label_PatchUpdateCte = "Automaticaly Update for a Patch";
	final static String Label_StartupPanelCte = "Startup Settings";
	final static String Label_StartupCheckCte = "Automatically start STM32CubeUpdater at session logon.";
	/**
	 * Extends Label_StartupCheckCte with the extra behaviour of exiting when no update is found.
	 */
	final static String Label_KeepAliveCte = "Automatically start STM32CubeUpdater at session logon, and exit if no update available.";
	final static String Label_DataRefreshTypeCte = "Data Auto-Refresh";
	/**
	 * Each of these three auto-refresh labels has a tooltip below whose field name shares the same
	 * middle part, such as NoDataRefresh.
	 */
	final static String Label_NoDataRefreshCte = "No Auto-Refresh at Application start";
	final static String Label_DataOnlyDataRefreshCte = "Auto-Refresh Data-only at Application start";
	final static String Label_DataDocDataRefreshCte = "Auto-Refresh Data and Docs at Application start";

	/**
	 * ToolTip
	 */
	final static String ToolTip_NoDataRefreshCte = "No refresh data at application start";
	/**
	 * Refreshes data only; the tooltip after it also covers the technical documentation.
	 */
	final static String ToolTip_DataOnlyDataRefreshCte = "Automatically refresh data at application start";
	final static String ToolTip_DataDocDataRefreshCte = "Automatically refresh data and technical documentation at application start";

	/**
	 * UpdaterConnectionParametersDialog Label
	 */
	final static String Label_ProxyServerTypeCte = "Proxy Server Type";
	/**
	 * Three proxy choices: none, the system settings, or manual entry through the HTTP, FTP and
	 * port labels that follow.
	 */
	final static String Label_NoProxyCte = "No Proxy";
	final static String Label_SystemProxyCte = "Use System Proxy Parameters";
	final static String Label_ManualConfigProxyCte = "Manual Configuration of Proxy Server";
	final static String Label_ProxyHttpCte = "Proxy HTTP";
	final static String Label_OneProxySelectCte = "Use this Proxy Server for all Protocols";
	final static String Label_ProxyFtpCte = "Proxy FTP";
	final static String Label_ProxyPortCte = "Port";
	final static String Label_ProxyAuthCte = "Authentication";
	final static String Label_AuthRequiredCte = "Require Authentication";
	final static String Label_RememberAuthCte = "Remember my Credentials";
	/**
	 * Login, password and confirmation labels are used only under the authentication heading,
	 * which Label_ProxyAuthCte names.
	 */
	final static String Label_AuthLogginCte = "User Login";
	final static String Label_AuthPasswordCte = "Password";
	final static String Label_ConfirmPasswordCte = "Confirm Password";

	/**
	 * New Library File manager
	 */
	final static String Title_LibManagerCte = "Embedded Software Packages Manager";
	/**
	 * Generic pack description; the more specific descriptions below cover individual software and
	 * package types.
	 */
	final static String Comment_PackTypeDefaultCte = "Software";
	final static String Comment_PackTypeMicroXplorerCte = "Software to configure and manage STM32 MCUs";
	final static String Comment_PackTypeMicroBrowsergCte = "Software to browse ST MCUs";
	final static String Comment_PackTypeSTM8ConfigCte = "Software to configure and manage STM8 MCUs";
	final static String Comment_PackTypeUpdaterCte = "Software to load and update Firmware Packages";
	final static String Comment_PackTypeFwPackageCte = "Firmware Package for Family STM32";
	final static String Comment_PackTypeFwPackageLeadingCte = "STM32Cube MCU Package for STM32";
	/**
	 * Starts with a space because Comment_PackTypeFwPackageLeadingCte ends without one, so joining
	 * the leading text, a series suffix and this text gives, for example, "STM32Cube MCU Package
	 * for STM32F4 Series".
	 */
	final static String Comment_PackTypeFwPackageTrailingCte = " Series";
	final static String Comment_PackTypeSnippetPackCte = "Snippets Package for Family STM32";

	final static String Button_AddThirdpPartyCte = "Add a Third Party";
	final static String Button_RemoveThirdpPartyCte = "Remove selected Third Parties";

	// Updater info
	final static String UpdaterAlreadyUsingCte = "Updater is already in use.\n" + "Check if an Updater window is already open and close it.\n"
			+ "Then, please retry launching the Updater after few seconds.";

	// Updater info
	final static String UpdaterAlreadyCheckCte = "Updater is already in use and checking Server.\n"
			+ "Then, please retry launching the Updater after few seconds.";

	/**
	 * Same first two lines as UpdaterAlreadyUsingCte without the retry sentence; the final newline
	 * lets another sentence be appended on its own line.
	 */
	final static String UpdaterAlreadyUsing2Cte = "Updater is already in use.\n"
			+ "Check if an Updater window is already open and close it.\n";

	/**
	 * Either subject text is followed by UpdaterAndMx_UsingCte, whose leading space gives "A
	 * 'STM32CubeMX' software is downloading to the Repository folder."
	 */
	final static String UpdaterAndMx_MxSoftCte = "A 'STM32CubeMX'";
	final static String UpdaterAndMx_UpSoftCte = "A 'STM32Cube Updater' (or another 'STM32CubeMX')";
	final static String UpdaterAndMx_UsingCte = " software is downloading to the Repository folder.\n"
			+ "Please wait for the download to complete and retry\n";

	// Updater info
	final static String UpdaterInstallCorrupted = "Cannot load database file: updaters.xml.\n"
			+ "CubeMX database is corrupted. Please re-install CubeMX.\n";

	/**
	 * Each busy reason ends with a newline so that a request such as UpdaterBusy_CloseCancelCte
	 * can follow on the next line.
	 */
	final static String UpdaterBusy_NewLibCte = "'New Library Manager' window is open.\n";
	final static String UpdaterBusy_CheckLibCte = "'Check Update Manager' window is open.\n";
	final static String UpdaterBusy_SettingCte = "'Updater Setting' window is open.\n";
	final static String UpdaterBusy_DirectLoadCte = "STM32Cube Firmware package download is ongoing.\n";
	final static String UpdaterBusy_LoadUrlFilesCte = "STM32Cube Files download is ongoing.\n";
	final static String UpdaterBusy_UnexpectedCte = "Unexpected busy status.\n";
	/**
	 * Has no trailing space or newline because UpdaterBusy_BeforeExitCte begins with a space:
	 * together they read "Please close it (or cancel current operation) before exiting
	 * STM32CubeMX."
	 */
	final static String UpdaterBusy_CloseCancelCte = "Please close it (or cancel current operation)";
	final static String UpdaterBusy_CancelCte = "Please cancel download";
	final static String UpdaterBusy_BeforeExitCte = " before exiting STM32CubeMX.\n";
	final static String UpdaterBusy_WaitCte = "Please wait a few moment";

	/**
	 * Button
	 */
	final static String Button_BrowseCte = "Browse";
	final static String Button_CancelCte = "Cancel";
	final static String Button_ExitCte = "Exit";
	final static String Button_CloseCte = "Close";
	final static String Button_OkCte = "OK";

	/**
	 * Install and remove buttons each have a tooltip constant just below them; the remove tooltip
	 * refers to the local repository, not the server.
	 */
	final static String Button_InstallCte = "Install Now";
	final static String Button_RemoveCte = "Remove Now";
	final static String ToolTips_InstallCte = "Download and Install Firmware Package from ST Server";
	final static String ToolTips_RemoveCte = "Remove pack from local repository";
	final static String Button_CheckCte = "Check";
	final static String Button_RefreshCte = "Refresh";
	final static String ToolTips_RefreshCte = "Refresh list with latest available versions";
	final static String Button_CheckConnectionCte = "Check Connection";
	/**
	 * The trailing ellipsis on these two button texts marks buttons that open a further dialog or
	 * chooser.
	 */
	final static String Button_LocalFileCte = "From Local ...";
	final static String ToolTips_LocalFileCte = "Install software package from local folder";
	final static String Button_AddThirdParty = "From Url ...";
	final static String ToolTips_AddThirdParty = "Manage user defined software package urls";
	final static String USERTP_DLG_TITLE = "User Defined Packs Manager";

	/**
	 * LABEL_NEWLIB_FILTERS is the heading over the filter check boxes defined below.
	 */
	final static String LABEL_NEWLIB_FILTERS = "Filters";
	final static String LIC_AGREE_DLG_TITLE = "Licensing Agreement";

	// Filters on Packs
	final static String CHECKBOX_FILTER_MADE4STM32 = "FilterMade4STM32";
	/**
	 * These two values look like identifiers rather than display text; the visible captions are
	 * the CheckBox_ and Button_ strings that follow.
	 */
	final static String CHECKBOX_FILTER_DENIED = "FilterDenied";
	final static String CheckBox_TPShowMade4STM32 = "Show Only Packs with Label";
	final static String Button_TPShowMade4STM32 = "Show Packs with Label";
	final static String ToolTips_FilterThirdParty = "Enable/Disable Labelled Packs filtering";
	final static String CheckBox_TPShowDenied = "Show unsupported packs";
	final static String ToolTips_FilterDenied = "Show/Hide unsupported packs.";
	final static String Button_RemoveSelected = "Remove";
	final static String ToolTips_RemoveSelected = "Remove selected ThirdParties definitions";
	final static String Button_AddTPIndexes = "New";
	final static String ToolTips_AddTPIndexes = "Create a new ThirdParties definition";

	/**
	 * Shown for a pack that is filtered out as unsupported; CheckBox_TPShowDenied controls whether
	 * such packs are listed.
	 */
	final static String PACK_NOT_SUPPORTED = "This pack is not supported.";

	final static String ADD_USER_THIRDPARTY = "Add new Url";

	/**
	 * Tag Used in event
	 */
	// =====>ProgressDialog
	final static String ProgressDialog_setText = "Dialog_SetText";
	/**
	 * From here on the values are tags, not display text, so renaming a field and changing its
	 * value are separate choices; a change of value moves the tag for every class recompiled
	 * against it.
	 */
	final static String ProgressDialog_setErrorText = "Dialog_SetErrorText";
	final static String ProgressDialog_setInfoDialog = "Dialog_SetInfoDialog";
	final static String ProgressDialog_setErrorDialog = "Dialog_SetErrorDialog";
	/**
	 * The tag value is shorter than the field name, so code matching this event should use the
	 * constant rather than spell the text out.
	 */
	final static String ProgressDialog_setIndeterminate = "Dialog_SetInde";
	final static String ProgressDialog_setProgress = "Dialog_SetProgress";
	final static String ProgressDialog_setProgressText = "Dialog_SetProgressText";
	final static String ProgressDialog_setProgressVisible = "Dialog_SetProgressVisible";
	final static String ProgressDialog_setOkButton = "Dialog_SetOkButton";
	final static String ProgressDialog_pressOkButton = "Dialog_PressOkButton";
	final static String ProgressDialog_setCancelButton = "Dialog_SetCancelButton";
	/**
	 * Differs from ProgressDialog_setOkButton and ProgressDialog_pressOkButton; these three OK
	 * tags have distinct values and are separate events.
	 */
	final static String ProgressDialog_OkButton = "Dialog_OkButton";
	final static String ProgressDialog_CancelButton = "Dialog_CancelButton";
	final static String ProgressDialog_setVisible = "Dialog_SetVisible";
	final static String PROGRESSDIALOG_SETFOCUS = "Dialog_SetFocus";
	final static String ProgressDialog_setModal = "Dialog_SetModal";

	// =====>UpdaterDialog
	final static String UpdaterDialog_CheckUpdateForced = "Updater_CheckUpdateForced";
	final static String UpdaterDialog_CheckUpdateFull = "Updater_CheckUpdateFull";
	final static String UpdaterDialog_CheckUpdateDesc = "Updater_CheckUpdateDesc";

	// =====>UpdaterDialog
	final static String UpdaterDialog_CheckConnection = "Updater_CheckConnection";
	/**
	 * Button tags of the updater dialog share the "Updater_" prefix in their values.
	 */
	final static String UpdaterDialog_InstallButton = "Updater_InstallButton";
	final static String UpdaterDialog_RemoveButton = "Updater_RemoveButton";
	final static String UpdaterDialog_CloseButton = "Updater_CloseButton";
	final static String UpdaterDialog_OkButton = "Updater_OkButton";
	final static String UpdaterDialog_CancelButton = "Updater_CancelButton";
	final static String UpdaterDialog_LocalFileButton = "Updater_LocalFileButton";
	final static String UpdaterDialog_Activated = "Updater_GetFocus";

	// =====>User Third Parties Dialog
	final static String UserTpDialog_CheckThirdPartyUrl = "Updater_CheckThirdPartyUrl";
	final static String UserTpDialog_CloseButton = "UserTpDialog_CloseButton";

	// =====> CheckBox for New Object manager
	final static String NewObjectManager_AtLeastOneSelected = "NewObject_AtLeastOneSelected";
	final static String NewObjectManager_AtLeastOneRemoveSelected = "NewObject_AtLeastOneRemoveSelected";

	// =====> CheckBox for Update Object manager
	final static String UpdateManager_AtLeastOneSelected = "Update_AtLeastOneSelected";

	// =====> CheckBox for UserTp Object manager Install
	final static String UserTp_AtLeastOneRemoveSelected = "UserTp_AtLeastOneRemoveSelected";
	final static String UserTp_AtLeastOneModification = "UserTp_AtLeastOneModification";

	// =====> Info and error messages
	final static String Info_UpdaterLoadOnGoingCte = "Download Updater File";
	final static String Info_CheckConnectionCte = "Check Connection";
	final static String Info_CheckOnGoingCte = "Check Server for updates on going ...";
	final static String Info_CheckPacksOnGoingCte = "Check Server for Packs updates on going ...";
	final static String Info_ConnectionCheckOnGoingCte = "Connection Check on going ...";
	final static String Info_DownLoadPackCtrlCte = "Download Updater Control File";
	final static String Info_UpdaterLoadOkCte = "Download Updater Description File OK";
	final static String Info_ConnectionCheckOkCte = "Connection Check Ok.";
	final static String Info_FilesLoadServerConnectionCte = "Connection to HTTPS Server ...";
	final static String Info_ServerConnectionCte = "Connection error !";
	final static String Info_ServerCheckVersionCte = "Check for new version of Updater...";
	final static String Info_ServerCheckDBFastROMCte = "Check for new version of Database...";
	final static String Info_CheckDBFastROMCte = "The database file is up-to-date";

	final static String Info_ProcessFinished = "Process finish";

	final static String Info_CheckSelectedFilesCte = "Checking selected Files for update...";
	final static String Info_PrepareSelectedDeleteCte = "Preparing to delete selected Files...";
	final static String Info_PrepareSelectedFWPackDeleteCte = "Preparing to delete selected Firmware Packs...";
	final static String Info_FilesLoadOnGoingCte = "Download and Unzip selected Files";
	/**
	 * Ends with a space so that a file name can be appended directly.
	 */
	final static String Info_FileLoadOnGoing2Cte = "Download File ";
	/**
	 * Cte1 ends with a space and Cte2 starts with one, so placing a count between them gives, for
	 * example, "Deleting 3 items..".
	 */
	final static String Info_FileDeleteOnGoingCte1 = "Deleting ";
	final static String Info_FileDeleteOnGoingCte2 = " items..";
	final static String Info_FileDeletePacksOnGoingCte = "Deleting Firmware Packs.. ";
	final static String Info_FileDeletePackOnGoingCte = "Deleting Firmware ";
	final static String Info_FilesLoadOkCte = "Download and Unzip selected Files OK";
	/**
	 * Ends with a colon, a space and a newline so that the failing file names can be listed on the
	 * lines that follow.
	 */
	final static String Error_FilesLoadFail1Cte = "Error downloading the following files: \n";
	final static String Error_FilesLoadFail2Cte = "Problem during Download and/or Unzip of selected Files";
	final static String Error_FilesdeleteFail2Cte = "Problem during Delete selected Files";
	final static String Error_FilesDeleteFail1Cte = "These packages have problem during Delete : \n";
	final static String Error_ChecksumCheckFailCte = "The updater package on server is corrupted.\n "
			+ "Unable to download this package.";
	final static String Error_UnzipFailCte = "Unable to unzip the downloaded package.";

	/**
	 * Download, save and user cancel are three separate failure texts, so each cause can be
	 * reported apart from the others.
	 */
	final static String Error_FilesLoadDownloadFailCte = "Problem during Download of File";
	final static String Error_FilesLoadSaveFailCte = "Cannot save downloaded File";
	final static String Error_FilesLoadUserCancelCte = "User Cancel Download";
	/**
	 * Unlike Error_FilesLoadServerConnexionCte below, this text states that the database is out of
	 * date because the server could not be reached.
	 */
	final static String Error_FilesLoadServerConnexionCte1 = "The database is not up-to-date.\nPlease verify your network connection or proxy settings\nto download the latest version...";
	final static String Error_FilesLoadServerConnexionCte = "Problem during Server Connection.\nPlease verify your network connection or proxy settings..";
	final static String Error_FileHttpNotFoundCte = "Problem, file not found on Server";
	final static String Error_FileHttpTimeOutCte = "Problem, Http timeout";
	final static String Error_FileHttpForbiddenCte = "Problem, Http access forbiden";
	final static String Error_HttpProxyAuthenticationCte = "Proxy authentication required ";
	/**
	 * Ends with a colon and a space so that a warning detail can be appended on the same line.
	 */
	final static String Warning_FilesLoadServerConnexionCte = "Warning during Server Connexion : ";

	/**
	 * The three joined literals are still a single compile-time constant; the quoted part is the
	 * menu path where the proxy settings are found.
	 */
	final static String Error_FilesLoadServerAccessCte = "Error during Access to HTTPS Server.\n"
			+ "Please check Proxy settings under " + "'Help > Updater Settings > Connection Parameters'.";

	/**
	 * Same first sentence as Error_FilesLoadServerAccessCte without the pointer to the proxy
	 * settings.
	 */
	final static String Error_HttpConnectionCte = "Error during Access to HTTPS Server.";
	final static String Error_HttpServiceUnavailableCte = "Error HTTP Service temporary unavailable.";
	final static String Error_HttpInvalidURLCte = "HTTP Problem, invalid URL.";

	/**
	 * Unknown host, service and protocol are kept as separate texts so that each can be reported
	 * on its own.
	 */
	final static String Error_HttpUnknownHostCte = "Unknown host server name.";
	final static String Error_HttpUnknownServiceCte = "Unknown or unsuppoorted service.";
	final static String Error_HttpUnknownProtocolCte = "Unknown or unsuppoorted protocol.";

	/**
	 * Long and short vendor names; Vendor_STShortCte is a two-letter abbreviation.
	 */
	final static String Vendor_STCubeCte = "STM32Cube MCU Packages";
	final static String Vendor_STShortCte = "ST";
	/**
	 * A dotted property key rather than display text.
	 */
	final static String PropertyName_FilePathNameCte = "Updater.LocalFilePathName";

	// =====>User Third Parties Dialog
	final static String USERTP_INVALID_URL_ENTRY = "The specified URL is invalid.";
	final static String USERTP_COPY = "Copy";
	final static String USERTP_PASTE = "Paste";
	/**
	 * Distinct integer codes for the pack filter, with 0 meaning that no filter is applied.
	 */
	final static int NEWOBJMGR_FILTER_NONE = 0;
	final static int NEWOBJMGR_FILTER_MADE4STM32 = 1;
	final static int NEWOBJMGR_FILTER_DENIED = 2;

	/**
	 * Tags for checking an entered URL, reporting the result and marking the list as modified;
	 * like the tags above, they carry no display text.
	 */
	final static String USERTP_CHECK_ENTRY = "UserTp_Check";
	final static String USERTP_CHECK_RESULT = "UserTp_Result";
	final static String USERTP_MODIFIED = "UserTp_Modified";

	/**
	 * Both extensions keep the leading dot, so appending one to a base name gives, for example,
	 * "notes.txt".
	 */
	final static String FILE_EXT_TXT = ".txt";
	final static String FILE_EXT_RTF = ".rtf";

	/*** Mouse Utility */
	public static final int Mouse_LeftButtonCte = 1;
	/**
	 * The numbers 1, 2 and 3 match BUTTON1, BUTTON2 and BUTTON3 of java.awt.event.MouseEvent for
	 * the left, middle and right buttons.
	 */
	public static final int Mouse_MiddleButtonCte = 2;
	public static final int Mouse_RightButtonCte = 3;

	// Error when updater tool is open
	final static String Updater_Window_Check_Opened = "'Updater Tool' window is open.\n"
			+ "Please close it (or cancel current operation)\n" + "before exiting STM32CubePRG.";
}
