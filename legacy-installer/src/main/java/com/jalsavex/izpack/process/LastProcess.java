/*
 * Final installer step that reports whether the installation succeeded. If the installError
 * variable is set, run updates the install result and returns false. Separately, a trimmed line
 * "return_code = 1" in install_result.log under logPath sets installSuccess to false.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class LastProcess extends ProcessHelper {
	
	@Override
	public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		
		String installError = idata.getVariable("installError");
		if (installError != null && installError.length() > 0) {
			updateInstallResult();
			ok = false;
		}
		
		try {
			// mark the installation as failed if the result file reports return code 1
			Path installResultFile = Paths.get(idata.getVariable("logPath"), "install_result.log");
			// A missing file, or an IOException while reading it, leaves installSuccess unchanged.
			if (Files.exists(installResultFile)) {
				try (Stream<String> lines = Files.lines(installResultFile)) {
					if (lines.filter(str -> "return_code = 1".equals(str.trim()))
							.mapToInt(line -> 1).sum() > 0) {
						idata.installSuccess = false;
					}
				}
			}
		} catch (IOException e) {
			// empty
		}
		
		return ok;
	}
	
}
