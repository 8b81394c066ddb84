/*
 * Grants a fixed modify-like set of ACL rights on Windows directories during installation. In
 * universalagent mode it creates APPDATA_PATH, logPath and pidFilePath if they are absent. On each
 * of them it grants the serviceAccount, or failing that the LocalSystem account, the rights on
 * that directory only. In other modes it grants the account named by getSid the rights on the
 * APPDATA_PATH tree recursively, unless the tree is under C:\Users\. Account names come from SIDs
 * resolved through wmic, and an ALLOW entry is prepended only when no existing entry already
 * covers it.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Create a MOD_ACLs list for an directory tree for a user
 */
public class ChangeWindowsACL extends ProcessHelper {

	private static final String SID_USERS = "S-1-5-32-545";
	private static final String SID_LOCAL_SYSTEM = "S-1-5-18";
	/**
	 * While this is null, getSid falls back to the built-in Users group SID.
	 */
	private String sid = null;
	/**
	 * The eleven read, write, append, delete, execute and synchronize rights; changing the ACL or
	 * the owner is not included.
	 */
	private final Set<AclEntryPermission> modAccess = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
			AclEntryPermission.READ_ACL, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_ATTRIBUTES,
			AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE, AclEntryPermission.SYNCHRONIZE,
			AclEntryPermission.EXECUTE);
	/**
	 * Entries set on directories with these flags are inherited by subdirectories and files.
	 */
	private final Set<AclEntryFlag> inheritflags = EnumSet.of(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);

	/**
	 * @return the sid
	 */
	public String getSid() {
		if (sid == null) {
			return SID_USERS;
		}

		return sid;
	}

	/**
	 * @param sid the sid to set
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	@Override
	public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		String appDataPath = idata.getVariable("APPDATA_PATH");
		String installMode = idata.getVariable("installMode");

		if (installMode.equals("universalagent")) {
			setACLsForUniversalAgent(idata.getVariable("APPDATA_PATH"));
			setACLsForUniversalAgent(idata.getVariable("logPath"));
			setACLsForUniversalAgent(idata.getVariable("pidFilePath"));
		} else {
			if (appDataPath.toLowerCase().startsWith("c:\\users\\")) {
				// no ACL change below the "users" directory
				return true;
			}

			// updateInstallResult is called only when at least one entry was added somewhere in
			// the tree.
			if (setModACLsForUser(appDataPath)) {
				updateInstallResult();
			}
		}

		// run returns true whether or not any ACL call succeeded.
		return true;
	}

	/**
	 * Returns true when there is nothing to do (empty or missing path). Returns false when the
	 * account cannot be resolved, the path is not a directory, nothing was added or an exception
	 * occurred; exceptions go only to the log file.
	 */
	private boolean setModACLsForUser(String dir) {
		try {
			if (dir == null || dir.length() == 0) {
				return true;
			}

			Path path = Paths.get(dir);
			File folder = new File(dir);

			if (!folder.exists()) {
				return true;
			}

			UserPrincipal principal = ProcessHelper.getWindowsAccount(getUsersFromSID());

			if (principal == null) {
				return false;
			}

			logHeader(folder.getAbsolutePath());

			if (!folder.isDirectory()) {
				log("... %1$s is not a directory.", folder.getAbsolutePath());
				return false;
			}

			return setModAccessRecursive(path, principal);
		} catch (Exception e) {
			logOnlyToLogFile(e.toString());
		}
		return false;
	}

	/**
	 * Unlike setModACLsForUser, this creates a missing directory, grants the rights on the
	 * directory alone and calls updateInstallResult on an IOException.
	 */
	private boolean setACLsForUniversalAgent(String dir) {
		try {
			if (dir == null || dir.length() == 0) {
				return true;
			}

			Path path = Paths.get(dir);
			File folder = new File(dir);

			if (!folder.exists()) {
		        folder.mkdirs();
            }

            UserPrincipal principal = ProcessHelper.getWindowsAccount(idata.getVariable("serviceAccount"));

            if (principal == null) {
                principal = ProcessHelper.getWindowsAccount(getLocalSystemFromSID());
            }

            if (principal == null) {
                return false;
            }

            logHeader(folder.getAbsolutePath());

            if (!folder.isDirectory()) {
                log("... %1$s is not a directory.", folder.getAbsolutePath());
                return false;
            }

            return setModAccess(path, principal);
		} catch (IOException e) {
            updateInstallResult();
            logOnlyToLogFile(e.toString());
		}

		return false;
	}

	private void logHeader(String dir) {
		log("");
		log(60, "+" + repeat('-', 120), new Object[0]);
		log("|   Set ACLs in %1$s", dir);
		log(60, "+" + repeat('-', 120), new Object[0]);
	}

	/**
	 * An entry counts as already present only when principal and type match and its flags and
	 * permissions are supersets. For example, an entry with all rights and both inherit flags
	 * matches, while one lacking DELETE does not.
	 */
	private boolean hasAccess(AclEntry aclEntry, List<AclEntry> aclEntries) {
		boolean aclExists = false;
		System.out.println(aclEntry);

		loop: for (AclEntry entry : aclEntries) {
			System.out.println(entry);
			if (entry.principal().equals(aclEntry.principal())) {
				if (entry.type().equals(aclEntry.type())) {
					if (entry.flags().containsAll(aclEntry.flags())) {
						if (entry.permissions().containsAll(aclEntry.permissions())) {
							aclExists = true;
							break loop;
						}
					}
				}
			}
		}

		return aclExists;
	}

	/**
	 * Builds an ALLOW entry and inserts it at the head of the ACL. Returns true only when it was
	 * added; a null flags argument leaves the entry without inheritance flags, which suits plain
	 * files.
	 */
	private boolean setAccess(final Path path, final UserPrincipal account, final Set<AclEntryPermission> permissions, final Set<AclEntryFlag> flags)
			throws IOException {
		final AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
		final AclEntry.Builder builder = AclEntry.newBuilder();

		builder.setPrincipal(account);
		builder.setType(AclEntryType.ALLOW);
		builder.setPermissions(permissions);

		if (flags != null) {
			builder.setFlags(flags);
		}

		final AclEntry newEntry = builder.build();
		final List<AclEntry> aclEntries = aclView.getAcl();

		if (!hasAccess(newEntry, aclEntries)) {
			try {
				aclEntries.add(0, newEntry);
				aclView.setAcl(aclEntries);

				return true;
			} catch (IOException e) {
				logOnlyToLogFile("error with adding ACL %1$s%nfor %2$s", newEntry.toString(), path.toString());
				throw e;
			}
		}

		return false;
	}

	private boolean setAccess(final Path path, final UserPrincipal account, final Set<AclEntryPermission> permissions) throws IOException {
		return setAccess(path, account, permissions, inheritflags);
	}

	/**
	 * If the directory itself already has the entry, false is returned and its children are not
	 * visited at all. Otherwise subdirectories recurse, files get the entry without flags and
	 * symbolic links are skipped.
	 */
	private boolean setAccessRecursive(final Path path, final UserPrincipal account, final Set<AclEntryPermission> permissions) throws IOException {
		boolean accessProcessed = setAccess(path, account, permissions);

		if (!accessProcessed) {
			return false;
		}

		final File[] files = path.toFile().listFiles();

		if (files == null) {
			return accessProcessed;
		}

		for (final File file : files) {
			if (Files.isSymbolicLink(file.toPath())) {
				continue;
			} else if (file.isDirectory()) {
				if (setAccessRecursive(file.toPath(), account, permissions)) {
					accessProcessed = true;
				}
			} else {
				if (setAccess(file.toPath(), account, permissions, null)) {
					accessProcessed = true;
				}
			}
		}

		return accessProcessed;
	}

	private boolean setModAccess(Path path, UserPrincipal account) throws IOException {
	    if (setAccess(path, account, modAccess)) {
            log("... set read/write access for '%1$s' in %n'%2$s'", account.getName(), path.toString());
            return true;
        } else {
            log("... nothing to do");
        }

		return false;
	}

	private boolean setModAccessRecursive(Path path, UserPrincipal account) throws IOException {
	    if (setAccessRecursive(path, account, modAccess)) {
            log("... set read/write access for '%1$s' in %n'%2$s'", account.getName(), path.toString());
            return true;
        } else {
            log("... nothing to do");
        }

		return false;
	}

	/**
	 * Queries wmic for the SID first among groups, then among system accounts; the first run with
	 * exit code 0 and empty stderr wins. The regex keeps the text after the first '=' up to the
	 * line end, so "Name=Users" becomes "Users"; null is returned when neither query succeeds.
	 */
	private String getPrincipalNameFromSID(String sid) {
		final String[] dbs = new String[] { "group", "sysaccount" };
		
		try {
			for (String db : dbs) {
				ProcessResult result = exec(new String[] { "wmic", db, "where", "sid='" + sid + "'", "get", "name", "/format:value" });

				if (result.exitValue == 0 && result.stderr.trim().length() == 0) {
					System.out.println(result.stdout.trim());

					return result.stdout.trim().replaceFirst("[^=]+=([^\r\n]*)", "$1");
				}
			}
		} catch (Exception e) {
			logOnlyToLogFile(e.toString());
		}
		return null;
	}

	private String getLocalSystemFromSID() {
		return getPrincipalNameFromSID(SID_LOCAL_SYSTEM);
	}

	private String getUsersFromSID() {
		return getPrincipalNameFromSID(getSid());
	}

	/**
	 * ignore this method
	 */
	public static void main(String[] args) throws Exception {
	}
}
