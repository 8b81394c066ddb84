package com.tortara.common.license;

import com.tortara.common.license.actions.LicenceActions;
import com.tortara.common.license.actions.LicenseActionsImpl;
import com.tortara.common.license.actions.TrialLicenseActionsImpl;
import com.tortara.common.license.exceptions.LicenseClientConfigurationException;
import com.tortara.common.license.exceptions.LicenseValidationException;

import java.io.File;

/**
 * Entry point of a product's licence client: installs and verifies the product's licence.
 */
public class LicenseController {

	private final LicenceActions actions;

	/**
	 * @param product the licensed product (the licence subject)
	 * @param trial   whether a free trial period is granted while no licence is installed
	 */
	public LicenseController(String product, boolean trial) {
		actions = trial ? new TrialLicenseActionsImpl(product) : new LicenseActionsImpl(product);
	}

	public void install(File licenseFile) throws LicenseClientConfigurationException, LicenseValidationException {
		actions.install(licenseFile);
	}

	public void validateLicense() throws LicenseClientConfigurationException, LicenseValidationException {
		actions.validateLicense();
	}
}
