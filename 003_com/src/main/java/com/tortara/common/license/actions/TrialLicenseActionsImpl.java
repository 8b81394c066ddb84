package com.tortara.common.license.actions;

import com.tortara.common.license.model.trial.LicenseParamTrialImpl;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.ftp.LicenseManager;

/**
 * Licence actions with a free trial period: without an installed licence the library grants a trial licence
 * once, signed with the trial key of the keystore resource.
 */
public class TrialLicenseActionsImpl extends LicenseActionsImpl {

	public TrialLicenseActionsImpl(String subject) {
		super(subject);
		licenseManager = new LicenseManager(new LicenseParamTrialImpl(subject,
				new DefaultKeyStoreParam(getClass(), KEYSTORE_FILENAME, ALIAS, KEYSTORE_PASSWORD, KEY_PASSWORD),
				new DefaultCipherParam(CIPHER_PASSWORD),
				new DefaultKeyStoreParam(getClass(), KEYSTORE_FILENAME, TRIAL_ALIAS, KEYSTORE_PASSWORD, KEY_PASSWORD)));
	}

	@Override
	public String getType() {
		return "Trial";
	}
}
