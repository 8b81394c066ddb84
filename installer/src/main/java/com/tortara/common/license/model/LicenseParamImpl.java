package com.tortara.common.license.model;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.util.prefs.Preferences;

/**
 * Licence parameters of a product: its subject, keystore and cipher; the installed licence is kept in the
 * user preferences of this package.
 */
public class LicenseParamImpl implements LicenseParam {

	protected final String subject;
	protected final KeyStoreParam keyStoreParam;
	protected final CipherParam cipherParam;

	public LicenseParamImpl(String subject, KeyStoreParam keyStoreParam, CipherParam cipherParam) {
		this.subject = subject;
		this.keyStoreParam = keyStoreParam;
		this.cipherParam = cipherParam;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public Preferences getPreferences() {
		return Preferences.userNodeForPackage(LicenseParamImpl.class);
	}

	@Override
	public KeyStoreParam getKeyStoreParam() {
		return keyStoreParam;
	}

	@Override
	public CipherParam getCipherParam() {
		return cipherParam;
	}
}
