/*
 * Checks an installer input field whose text is a license file path. The file is installed and
 * then validated, and the field passes only if both steps finish without an exception. Any
 * exception is logged and turned into false.
 */
package com.tortara.myst.install;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.tortara.common.license.LicenseController;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseKeyValidator implements Validator {

	 public static final Logger LOG = Logger.getLogger(LicenseKeyValidator.class.getName());	
		
	@Override
	public boolean validate(ProcessingClient client) {
		
	    // A new controller is built on each call, so nothing carries over between validations.
	    LicenseController controller = new LicenseController("MyST", false);		
		LOG.info("Installing license");
		
		LOG.info(client.getText());
	
		File licenseFile = new File(client.getText());
		
		try {
			controller.install(licenseFile);
			controller.validateLicense();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		LOG.info("License is valid");
		return true;
	}	
	
	
	
}
