package com.tortara.common.license.actions;

import com.tortara.common.license.exceptions.LicenseValidationException;
import com.tortara.common.license.model.LicenseParamImpl;

import de.schlichtherle.license.CommonLicenseActionsImpl;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.LicenseManager;

import java.io.File;

/**
 * Licence actions for a full licence: verified with the public key of the keystore resource shipped with this
 * class.
 */
public class LicenseActionsImpl extends CommonLicenseActionsImpl {

	public LicenseActionsImpl(String subject) {
		licenseManager = new LicenseManager(new LicenseParamImpl(subject,
				new DefaultKeyStoreParam(getClass(), KEYSTORE_FILENAME, ALIAS, KEYSTORE_PASSWORD, KEY_PASSWORD),
				new DefaultCipherParam(CIPHER_PASSWORD)));
	}

	@Override
	public String getType() {
		return "Full";
	}

	@Override
	public void install(File licenseFile) throws LicenseValidationException {
		try {
			licenseManager.install(licenseFile);
		} catch (Exception e) {
			throw new LicenseValidationException(e.getMessage());
		}
	}
}
