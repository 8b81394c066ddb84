/*
 * Works out the install, data and log directories for the current install mode, writes them back
 * into the installer's variables and attributes, and removes files and folders left by older
 * installations. executeAction runs in a fixed order. It reads the input variables, derives the
 * mode flags, extends the install path and APPDATA_PATH, and normalizes both. Only then does it
 * resolve every cleanup target against those final paths. The private delete helpers catch the
 * exceptions of their delete calls, so a missing or locked item does not stop the action.
 * LOGDIR_PATH and the slash-converted variables are set after the cleanup, once APPDATA_PATH is
 * final.
 */
package com.jalsavex.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.PanelAction;
import com.izforge.izpack.installer.PanelActionConfiguration;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.process.ProcessHelper;
import com.jalsavex.izpack.process.SOSFile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

public class SetInstallPath implements PanelAction {

	@Override
	public void executeAction(AutomatedInstallData idata, AbstractUIHandler ah) {
		boolean updateMode = false;
		boolean installMode = false;
		boolean agentMode = false;
		boolean webAppMode = false;
		boolean jocAppMode = false;
		String runningUser = idata.getVariable("runningUser");
		String runningUserHome = idata.getVariable("runningUserHome");

		String subDir = idata.getVariable("subDir");
		String numOfPrevInstallations = idata.getVariable("numOfPrevInstallations");
		String appDataPath = (String) idata.getAttribute("APPDATA_PATH");
		String userPath = idata.getVariable("UserPathPanelVariable");
		String schedulerId = idata.getVariable("schedulerId");

		String logDir = idata.getVariable("logDir");
		String logPath = idata.getVariable("logPath");

		String clusterOptions = idata.getVariable("clusterOptions");
		// A substring test, so "-backup" anywhere in the options counts; for example "-exclusive
		// -backup" is true and "-exclusive" is false.
		boolean isBackupCluster = (clusterOptions != null && clusterOptions.indexOf("-backup") > -1);

		String extInstallPath = "";

		// The default zone id is wrapped in braces, so "Europe/Berlin" is stored as
		// "{Europe/Berlin}".
		idata.setVariable("timeZone", "{" + TimeZone.getDefault().getID() + "}");

		if (OsVersion.IS_UNIX && (runningUser != null && !runningUser.isEmpty())) {
			idata.setVariable("USER_NAME", runningUser);
			if (runningUserHome != null && !runningUserHome.isEmpty()) {
				idata.setVariable("USER_HOME", runningUserHome);
			}
		}
		
		// On Unix without root permissions the daemon option is forced off, whatever the user
		// chose.
		if(OsVersion.IS_UNIX && "no".equals(idata.getVariable("withRootPermissions"))) {
		    idata.setVariable("schedulerInstallAsDaemon", "no");
		}

		idata.setAttribute("NoUserPathPanelVariable", false);
		// An empty user path falls back to the install path, and the attribute records that this
		// fallback was taken.
		if (userPath == null || userPath.length() == 0) {
			idata.setAttribute("NoUserPathPanelVariable", true);
			idata.setVariable("UserPathPanelVariable", idata.getInstallPath());
			userPath = idata.getInstallPath();
		}

		if (numOfPrevInstallations == null) {
			numOfPrevInstallations = "0";
		}

		// update, install and agent need an exact match, while webapp and joc are substring tests,
		// so one mode value can set both of those flags.
		if (idata.getVariable("installMode") != null) {
			updateMode = idata.getVariable("installMode").equals("update");
			installMode = idata.getVariable("installMode").equals("install");
			agentMode = idata.getVariable("installMode").equals("agent");
			webAppMode = idata.getVariable("installMode").contains("webapp");
			jocAppMode = idata.getVariable("installMode").contains("joc");
		}

		// APPDATA_PATH is read from an attribute, not a variable. When it names the same folder as
		// the user path (ignoring case, after canonicalizing), the user path moves up to the
		// parent folder.
		if ((installMode || agentMode) && appDataPath != null) {
			String appDataDir = normalizePath(appDataPath);
			String userDir = normalizePath(userPath);
			if (appDataDir != null && userDir != null) {
				if (appDataDir.equalsIgnoreCase(userDir)) {
					userPath = new File(userDir).getParent();
					idata.setVariable("UserPathPanelVariable", userPath);
				}
			}
		}

		// Builds a separator-prefixed suffix from the lower-cased scheduler id. For example, id
		// "Sched.1" with a backup cluster gives "/sched.1-backup" on Unix; with no id the suffix
		// stays "".
		if ((schedulerId != null && schedulerId.length() > 0)) {
			extInstallPath = extInstallPath + File.separator + schedulerId.toLowerCase();
			if (isBackupCluster == true) {
				extInstallPath = extInstallPath + "-backup";
			}
		}

		if (subDir != null && subDir.length() > 0) {
			subDir = File.separator + subDir;
		} else {
			subDir = "";
		}

		// Stores the path before any subDir or id suffix is appended. An update with exactly one
		// previous installation overwrites it with the extended path.
		idata.setAttribute("originalInstallPath", idata.getInstallPath());
		// Update mode appends subDir and not the id suffix. The joc branch without a Jetty install
		// uses the real path of jetty_base, and toRealPath throws when that folder is missing, so
		// the install path is used instead. All other cases, including update or webapp without an
		// APPDATA_PATH attribute, append the id suffix to both paths.
		if (updateMode && appDataPath != null) {
			idata.setVariable("APPDATA_PATH", appDataPath);
			idata.setInstallPath(idata.getInstallPath() + subDir);
			if (numOfPrevInstallations.equals("1")) {
				idata.setAttribute("originalInstallPath", idata.getInstallPath());
			}
		} else if (webAppMode && appDataPath != null) {
			idata.setVariable("APPDATA_PATH", appDataPath);
		} else if (jocAppMode && "no".equals(idata.getVariable("withJettyInstall"))) {
			Path jettyBase = Paths.get(idata.getInstallPath(),"jetty_base");
			try {
				idata.setVariable("APPDATA_PATH", jettyBase.toRealPath().toString());
			} catch(Exception e) {
				idata.setVariable("APPDATA_PATH", idata.getInstallPath());
			}
		} else {
			idata.setInstallPath(idata.getInstallPath() + extInstallPath);
			idata.setVariable("APPDATA_PATH", userPath + extInstallPath);
		}

		// The install path is normalized before mkdirs creates its directory tree. Unless mkdirs
		// fails, the first-existing-parent lookup below returns the install path itself.
		idata.setInstallPath(normalizePath(idata.getInstallPath()));
		new File(idata.getInstallPath()).mkdirs();

		idata.setVariable("APPDATA_PATH", normalizePath(idata.getVariable("APPDATA_PATH")));
		idata.setVariable("UserPathPanelVariable", normalizePath(idata.getVariable("UserPathPanelVariable")));

		if (updateMode || installMode) {
			idata.setVariable("hotFolder", idata.getVariable("APPDATA_PATH") + File.separator + "config" + File.separator + "live");
		}

		idata.setAttribute("firstExistParentOfInstallPath", getFirstExistParentDir(idata.getInstallPath()));
		idata.setAttribute("firstExistParentOfAppDataPath", getFirstExistParentDir(idata.getVariable("APPDATA_PATH")));

		// A port of 4444 becomes the text port="4444"; a null or empty port gives an empty
		// attribute.
		if (idata.getVariable("schedulerPort") != null && !idata.getVariable("schedulerPort").isEmpty()) {
			idata.setVariable("schedulerPortAttribute", "port=\"" + idata.getVariable("schedulerPort") + "\"");
		} else {
			idata.setVariable("schedulerPortAttribute", "");
		}

		setUrlEncodedSchedulerHomeWithFileProtocol(idata);

		setUrlEncodedSchedulerHome(idata);

		// Every cleanup target below resolves under these final, normalized paths.
		Path install_path = Paths.get(idata.getInstallPath());
		Path appdata_path = Paths.get(idata.getVariable("APPDATA_PATH"));
		
        deleteUpdateService(appdata_path.resolve("config/live/sos/update"));
        deleteOldSqlScripts(install_path.resolve("db"));
        deleteOldDocu(install_path.resolve("doc"));
        deleteSOSTemplates(appdata_path.resolve("config/live/.sos-templates"));
        deleteCustomDocumentation(appdata_path.resolve("config"));
        deleteOldYADEXsd(idata.getVariable("APPDATA_PATH") + File.separator + "config");
        deleteDailySchedule(appdata_path.resolve("config/live/sos/dailyschedule"));
        deleteSendMail(appdata_path.resolve("config/live/sos/sendMail"));
        deleteYadeBackgroundService(appdata_path.resolve("config/live/sos/jade"), appdata_path.resolve("jade_history"));
        deleteReporting(appdata_path.resolve("config/live/sos/reporting"));
        deleteEventsFiles(appdata_path.resolve("config/live/sos/events"), appdata_path.resolve("remote/_all/sos/events"));
        deleteNotificationFiles(appdata_path.resolve("config/live/sos/notification"));
        deleteClassicJoc(appdata_path.resolve("config/operations_gui"), install_path.resolve("operations_gui"));

		// For joc, the patches and archive folders under the data path are removed; otherwise
		// lib/patches under the install path is removed.
		if (jocAppMode) {
		    deletePatches(appdata_path.resolve("patches"));
		    deletePatches(appdata_path.resolve("archive"));
		} else {
		    deletePatches(install_path.resolve("lib/patches"));
        }

		if (jocAppMode) {
			try {
				Path oldHibernate = Paths.get(idata.getVariable("APPDATA_PATH"),"resources","joc","hibernate.cfg.xml");
				Files.deleteIfExists(oldHibernate);
			}catch (Exception e) {}
			
			if("yes".equals(idata.getVariable("withJettyInstall"))) {
			    deleteJocsJetty(install_path.resolve("jetty"));
			}
		}

		if (updateMode || installMode) {
            try {
                if (OsVersion.IS_UNIX) {
                    Files.deleteIfExists(install_path.resolve("bin/jobeditor.sh"));
                } else {
                    Files.deleteIfExists(install_path.resolve("bin/jobeditor.cmd"));
                }
            } catch(IOException e) {}
		}

        // The reporting config is copied from hibernate.cfg.xml only when it is absent and the
        // source exists, so an existing reporting file is never overwritten.
        if (updateMode) {
            try {
                Path reportingHibernate = Paths.get(idata.getVariable("APPDATA_PATH"), "config", "reporting.hibernate.cfg.xml");
                Path jobSchedulerHibernate = reportingHibernate.getParent().resolve("hibernate.cfg.xml");
                if (Files.notExists(reportingHibernate) && Files.exists(jobSchedulerHibernate)) {
                    Files.copy(jobSchedulerHibernate, reportingHibernate);
                }
            } catch (Exception e) {
            }
        }

		if (agentMode) {
			try {
				ProcessHelper.deleteFolder(appdata_path.resolve("tmp"),true);
			}catch (Exception e) {}
		}

		// Both ini deletes share one try, so a failure on the first skips the second.
		try {
		    Path settings_ini = Paths.get(idata.getVariable("APPDATA_PATH"), "config", "sos_settings.ini");
		    Files.deleteIfExists(settings_ini);
            settings_ini = Paths.get(idata.getVariable("APPDATA_PATH"), "config", "sos_reporting_settings.ini");
            Files.deleteIfExists(settings_ini);
		} catch (Exception e) {}

		File objVarLogDir = new File("/var/log/");
		Path objLogDir = Paths.get(idata.getVariable("APPDATA_PATH"), "logs");

		// user.name is the JVM's user, not the runningUser variable. A non-root user always gets
		// data-path/logs. Root gets the link target of logs when logs is a symlink, otherwise the
		// /var/log path it was given.
		if (OsVersion.IS_UNIX && logDir != null && logDir.startsWith("/var/log/") && objVarLogDir.isDirectory()) {
			if (!System.getProperty("user.name").equals("root")) {
				idata.setVariable("LOGDIR_PATH", objLogDir.toString());
			} else {
				if (Files.isSymbolicLink(objLogDir)) {
				    try {
						// A relative link target is resolved against the folder holding the link.
						Path pointsTo = Files.readSymbolicLink(objLogDir);
						idata.setVariable("LOGDIR_PATH", objLogDir.resolveSibling(pointsTo).toString());
					} catch (IOException e) {
						idata.setVariable("LOGDIR_PATH", objLogDir.toString());
					}
				} else {
				    idata.setVariable("LOGDIR_PATH", logDir);
				}
			}
		} else {
		    // Outside the /var/log case, data-path/logs is the default, replaced by its target
		    // when logs is a symbolic link.
		    idata.setVariable("LOGDIR_PATH", objLogDir.toString());

			if (Files.isSymbolicLink(objLogDir)) {
			    try {
					Path pointsTo = Files.readSymbolicLink(objLogDir);
					idata.setVariable("LOGDIR_PATH", objLogDir.resolveSibling(pointsTo).toString());
				} catch (IOException e) {
					idata.setVariable("LOGDIR_PATH", objLogDir.toString());
				}
			}
		}

		// A non-empty logPath overrides every value chosen above.
		if (logPath != null && logPath.length() > 0) {
			idata.setVariable("LOGDIR_PATH", logPath);
		}

		// Backslashes become forward slashes, so "C:\data\logs" becomes "C:/data/logs".
		idata.setVariable("LOGDIR_PATH_WITH_SLASHES", idata.getVariable("LOGDIR_PATH").replace('\\', '/'));
		idata.setVariable("APPDATA_PATH_WITH_SLASHES", idata.getVariable("APPDATA_PATH").replace('\\', '/'));
		
        try {
            // Passes a case-insensitive pattern for shiro*.ini in the config folder and deletes
            // each File returned.
            java.util.Vector<File> shiroConfFiles = SOSFile.getFilelist(idata.getVariable("APPDATA_PATH") + File.separator + "config", "^shiro.*\\.ini$", Pattern.CASE_INSENSITIVE);
            for (File shiroConfFile : shiroConfFiles) {
                shiroConfFile.delete();
            }
        } catch (Exception e) {}

        try {
            // The same listing is used for user_bin entries whose names start with
            // dashboard_environment_variables, and for bin entries starting with dashboard.
            Vector<File> jidUserBinFiles = SOSFile.getFilelist(idata.getInstallPath() + File.separator + "user_bin", "^dashboard_environment_variables",
                    Pattern.CASE_INSENSITIVE);
            for (File jidUserBinFile : jidUserBinFiles) {
                jidUserBinFile.delete();
            }
        } catch (Exception e) {}

        try {
            Vector<File> jidBinFiles = SOSFile.getFilelist(idata.getInstallPath() + File.separator + "bin", "^dashboard", Pattern.CASE_INSENSITIVE);
            for (File jidBinFile : jidBinFiles) {
                jidBinFile.delete();
            }
        } catch (Exception e) {}


	}

	private void deletePatches(Path patchFolder) {
        try {
            ProcessHelper.deleteFolder(patchFolder,true);
        } catch (Exception e) {}
	}

	private void deleteClassicJoc(Path jocConfig, Path jocImpl) {
        try {
            ProcessHelper.deleteFolder(jocConfig);
            ProcessHelper.deleteFolder(jocImpl);
        } catch (Exception e) {}

	}

	/**
	 * After the folder itself is removed, the listed files are deleted one by one from the sibling
	 * dailyplan folder, each in its own try so one failure does not skip the rest.
	 */
	private void deleteDailySchedule(Path dailyScheduleFolder) {
        try {
            ProcessHelper.deleteFolder(dailyScheduleFolder);
        } catch (Exception e) {}
        
        Path dailyPlanDir = dailyScheduleFolder.getParent().resolve("dailyplan");
        String[] files = { "CheckDailyPlan,checkDailyPlan.order.xml", "CheckDailyPlan.job.xml", "CheckDailyPlan.job_chain.xml", "JID.lock.xml",
                "StartDailyPlanOnce.job.xml" };
        for (int i = 0; i < files.length; i++) {
            try {
                Path p = dailyPlanDir.resolve(files[i]);
                Files.deleteIfExists(p);
            } catch (IOException e) {}
        }

	}

	private void deleteCustomDocumentation(Path configFolder) {
        String[] files = { "scheduler_configuration_documentation.xsl", "scheduler_custom_documentation.xml", "scheduler_custom_documentation.xsl",
                "scheduler_doc_help.html", "scheduler_documentation.html", "scheduler_documentation.xsl", "scheduler_ini_configuration_documentation.xsl",
                "scheduler_job_chain_documentation.xsl", "scheduler_job_documentation_v1.0.xsd", "scheduler_job_documentation_v1.1.xsl",
                "scheduler_order_documentation.xsl" };
        for (int i = 0; i < files.length; i++) {
            try {
                Files.deleteIfExists(configFolder.resolve(files[i]));
            } catch (IOException e) {}
        }

	}

	private void deleteOldYADEXsd(String folder) {
        try {
            // Passes 0, meaning no regex flags, where the other listings pass CASE_INSENSITIVE.
            // [^_]+ allows no underscore after the prefix, so "YADE_configuration_v1.12.xsd" fits
            // the pattern and "YADE_configuration_v1_12.xsd" does not.
            for (File f : SOSFile.getFilelist(folder, "YADE_configuration_[^_]+\\.xsd", 0)) {
                f.delete();
            }
        } catch (Exception e) {}

	}

	private void deleteSendMail(Path sendMailFolder) {
        try {
            ProcessHelper.deleteFolder(sendMailFolder);
        } catch (Exception e) {}

	}

	private void deleteYadeBackgroundService(Path sendJadeFolder, Path jadeHistoryFolder) {
        try {
            ProcessHelper.deleteFolder(sendJadeFolder);
            ProcessHelper.deleteFolder(jadeHistoryFolder);
        } catch (Exception e) {}

	}

	private void deleteJocsJetty(Path jettyFolder) {
	    try {
            Path binFolder = jettyFolder.resolve("bin");
            // every subdirectory of the Jetty folder except "bin"
            DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {

                @Override
                public boolean accept(Path file) throws IOException {
                    return Files.isDirectory(file) && !file.equals(binFolder);
                }
                
            };

            // Each matching subdirectory is deleted in its own try, so one failed folder does not
            // stop the rest. Plain files directly in the Jetty folder are not touched.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(jettyFolder,filter)) {
                stream.forEach(path -> {
                    try {
                        ProcessHelper.deleteFolder(path);
                    } catch(Exception e) {}
                });
            }
        } catch (Exception e) {}

	}

	private void deleteReporting(Path reportingFolder) {
        try {
            ProcessHelper.deleteFolder(reportingFolder);
        } catch (Exception e) {}

	}

	private void deleteNotificationFiles(Path notificationFolder) {
        String[] files = { "CheckHistory,Check.order.xml", "CheckHistory.job.xml", "CheckHistory.job_chain.xml" };
        for (int i = 0; i < files.length; i++) {
            try {
                Files.deleteIfExists(notificationFolder.resolve(files[i]));
            } catch (IOException e) {}
        }

	}

	/**
	 * Each name is deleted from the live folder and from the remote folder in separate tries.
	 */
	private void deleteEventsFiles(Path eventsLiveFolder, Path eventsRemoteFolder) {
        String[] files = { "scheduler_dequeue_events.job.xml" };
        for (int i = 0; i < files.length; i++) {
            try {
                Files.deleteIfExists(eventsLiveFolder.resolve(files[i]));
            } catch (IOException e) {}

            try {
                Files.deleteIfExists(eventsRemoteFolder.resolve(files[i]));
            } catch (IOException e) {}
        }
	}

	private void deleteSOSTemplates(Path sosTemplatesFolder) {
        try {
            ProcessHelper.deleteFolder(sosTemplatesFolder);
        } catch (Exception e) {}
	}

	private void deleteOldSqlScripts(Path dbFolder) {
        try {
            ProcessHelper.deleteFolder(dbFolder);
        } catch (Exception e) {}

	}

	private void deleteOldDocu(Path docuFolder) {
        try {
            ProcessHelper.deleteFolder(docuFolder);
        } catch (Exception e) {}

	}

	private void deleteUpdateService(Path updateDir) {
		try {
		    ProcessHelper.deleteFolder(updateDir);
		} catch (Exception e) {
			// if the folder cannot be deleted, hide it by renaming it to a dot folder
			if (Files.exists(updateDir)) {
				// For example, ".../sos/update" is renamed to ".../sos/.update". This is skipped
				// when that name already exists, and a failed atomic move is ignored.
				Path updateDotDir = updateDir.getParent().resolve("."+ updateDir.getFileName().toString());
				if (!Files.exists(updateDotDir)) {
					try {
						Files.move(updateDir, updateDotDir,StandardCopyOption.ATOMIC_MOVE);
					}catch (IOException e1) {}
				}
			}
		}
	}

	private void setUrlEncodedSchedulerHomeWithFileProtocol(AutomatedInstallData idata) {
		String installPath = idata.getInstallPath();
		installPath = installPath.replace('\\', '/').replaceFirst("^/", "");
		try {
			String encoded = URLEncoder.encode(installPath, "UTF-8").replaceAll("%2F", "/").replaceAll("\\+", "%20").replaceFirst("^([a-zA-Z])%3A", "$1:");
			encoded = "file:///" + encoded;
			idata.setVariable("schedulerHomeWithFileProtocol", encoded);
		} catch (UnsupportedEncodingException e) {
			installPath = "file:///" + installPath;
			idata.setVariable("schedulerHomeWithFileProtocol", installPath);
		}
	}

	/**
	 * Returns the canonical path. If that throws, the drive letter of a path like "c:\x" is
	 * upper-cased and the absolute path is returned. A null input returns null.
	 */
	private String normalizePath(String path) {
		if (path == null) {
			return null;
		}
		try {
			return new File(path).getCanonicalPath();
		} catch (Exception ex) {
			if (path.substring(1, 2).equals(":")) {
				path = path.substring(0, 1).toUpperCase() + path.substring(1);
			}
			return new File(path).getAbsolutePath();
		}
	}

	private String getFirstExistParentDir(String dir) {
		return getFirstExistParentDir(new File(dir));
	}

	/**
	 * Walks up until a folder exists or there is no parent, and returns the absolute path of that
	 * folder.
	 */
	private String getFirstExistParentDir(File dir) {
		while (!dir.exists() && dir.getParentFile() != null) {
			dir = dir.getParentFile();
		}
		return dir.getAbsolutePath();
	}

	private void setUrlEncodedSchedulerHome(AutomatedInstallData idata) {
		// Stores the literal placeholder text; no path is encoded here.
		String encodedInstallPath = "${SCHEDULER_HOME}";
		idata.setVariable("urlencodedSchedulerHome", encodedInstallPath);
	}

	@Override
	public void initialize(PanelActionConfiguration pac) {
	}

	/**
	 * Runs the action on hand-filled Windows update values. The install path gains
	 * "\scheduler.1.12.oh", and because there is one previous installation, originalInstallPath
	 * takes the extended path.
	 */
	public static void main(String[] args) throws Exception {

		AutomatedInstallData idata = new AutomatedInstallData();
		idata.setInstallPath("C:\\Program Files\\vendor.example\\jobscheduler");
		idata.setVariable("installMode", "update");
		idata.setVariable("subDir", "scheduler.1.12.oh");
		idata.setVariable("numOfPrevInstallations", "1");
		idata.setAttribute("APPDATA_PATH", "C:\\ProgramData\\vendor.example\\jobscheduler\\scheduler.1.12.oh");
		idata.setVariable("UserPathPanelVariable", "C:\\ProgramData\\vendor.example\\jobscheduler");
		idata.setVariable("schedulerId", "scheduler.1.12.oh");
		idata.setVariable("schedulerPort", "");
		idata.setVariable("logDir", "/var/log/vendor.example/jobscheduler/scheduler.1.12.oh");
		idata.setVariable("clusterOptions", "-exclusive");

		SetInstallPath s = new SetInstallPath();
		s.executeAction(idata, null);

	}

}
