/*
 * Before the target panel, checks whether the default install path is writable. If it is not, the
 * install path is moved to a per-user directory on Windows or macOS. Other systems keep the
 * default, and nothing is returned: the new path is written into the shared install data.
 */
package be.lannera.eid.chrome.installer;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.panels.path.PathInputBase;

import java.util.logging.Logger;

public class TargetPanelAction implements PanelAction {

	private static Logger logger = Logger.getLogger(TargetPanelAction.class
			.getName());

	public TargetPanelAction(Panel panel, InstallData installData) {
	}

	public void executeAction(InstallData installData, AbstractUIHandler handler) {
		String path = installData.getDefaultInstallPath();
		// With no default path there is nothing to check, so the current install path is left
		// unchanged.
		if (null == path) {
			return;
		}
		PathInputBase.setInstallData(installData);
		if (PathInputBase.isWritable(path)) {
			return;
		}

		String oSName = System.getProperty("os.name").toLowerCase();

		// fall back to a per-user location when the default path is not writable
		if (oSName.startsWith("windows")) {
			String newPath = System.getProperty("user.home")
					+ "\\AppData\\Local\\eid-chrome-middleware";
			logger.info("new install path: " + newPath);
			installData.setInstallPath(newPath);
		} else if (oSName.startsWith("mac os x")) {
			String newPath = System.getProperty("user.home")
					+ "/Applications/eid-chrome-middleware";
			logger.info("new install path: " + newPath);
			installData.setInstallPath(newPath);
		}

	}

	public void initialize(PanelActionConfiguration configuration) {
	}

}
