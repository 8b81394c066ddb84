package com.tortara.common.license.actions;

import com.tortara.common.license.exceptions.LicenseValidationException;
import com.tortara.common.license.model.LicenseParamImpl;

import de.schlichtherle.license.CommonLicenseActionsImpl;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseManager;

import java.io.File;

/**
 * Licence actions for a full licence: verified with the public key of the keystore resource shipped with this
 * class.
 */
public class LicenseActionsImpl extends CommonLicenseActionsImpl {

	public LicenseActionsImpl(String subject) {
		this(new LicenseManager(new LicenseParamImpl(subject, keyStoreParam(ALIAS),
				new DefaultCipherParam(CIPHER_PASSWORD))));
	}

	protected LicenseActionsImpl(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	/** The key of the given alias in the keystore resource shipped with this class. */
	protected static KeyStoreParam keyStoreParam(String alias) {
		return new DefaultKeyStoreParam(LicenseActionsImpl.class, KEYSTORE_FILENAME, alias, KEYSTORE_PASSWORD,
				KEY_PASSWORD);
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
