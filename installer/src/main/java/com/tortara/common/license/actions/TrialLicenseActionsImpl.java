package com.tortara.common.license.actions;

import com.tortara.common.license.model.trial.LicenseParamTrialImpl;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.ftp.LicenseManager;

/**
 * Licence actions with a free trial period: without an installed licence the library grants a trial licence
 * once, signed with the trial key of the keystore resource.
 */
public class TrialLicenseActionsImpl extends LicenseActionsImpl {

	public TrialLicenseActionsImpl(String subject) {
		super(new LicenseManager(new LicenseParamTrialImpl(subject, keyStoreParam(ALIAS),
				new DefaultCipherParam(CIPHER_PASSWORD), keyStoreParam(TRIAL_ALIAS))));
	}

	@Override
	public String getType() {
		return "Trial";
	}
}
