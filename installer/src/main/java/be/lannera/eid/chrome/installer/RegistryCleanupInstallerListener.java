/*
 * After the packs are installed, deletes each subkey of the machine-wide Windows uninstall list
 * whose name starts with the product prefix. Registry errors are logged as a warning rather than
 * thrown, so a cleanup problem does not fail the installation.
 */
package be.lannera.eid.chrome.installer;

import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.event.AbstractInstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;

import java.util.List;
import java.util.logging.Logger;

public class RegistryCleanupInstallerListener extends AbstractInstallerListener {

	private static final Logger logger = Logger
			.getLogger(RegistryCleanupInstallerListener.class.getName());

	private final RegistryDefaultHandler handler;

	public RegistryCleanupInstallerListener(RegistryDefaultHandler handler) {
		this.handler = handler;
	}

	@Override
	public void afterPacks(List<Pack> packs, ProgressListener listener) {
		RegistryHandler registryHandler = this.handler.getInstance();
		try {
			registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
			String[] uninstallSubKeys = registryHandler
					.getSubkeys("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			for (String uninstallSubKey : uninstallSubKeys) {
				logger.info("uninstall sub key: " + uninstallSubKey);
				// This is a prefix match, so a key such as "eID Chrome Middleware 1.0" is also
				// deleted.
				if (uninstallSubKey.startsWith("eID Chrome Middleware")) {
					registryHandler.deleteKey(
							"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
									+ uninstallSubKey);
				}
			}
		} catch (NativeLibException ex) {
			// The first error ends the loop, so any matching keys after the failing one are left
			// in place.
			logger.warning("registry error: " + ex.getMessage());
		}
	}

}
