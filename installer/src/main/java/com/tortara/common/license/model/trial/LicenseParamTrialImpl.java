/*
 * Supplies the free-trial settings a license manager reads: the trial key store, the trial length
 * in days, and the content of a new trial license. Eligibility is a boolean kept in the
 * preferences node returned by getPreferences(). ftpGranted and removeFTPEligibility both write
 * false under one key, so later isFTPEligible calls on that node return false. Subject, key store
 * and cipher settings are passed to the superclass.
 */
package com.tortara.common.license.model.trial;

import com.tortara.common.license.model.LicenseParamImpl;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public  class LicenseParamTrialImpl extends LicenseParamImpl implements LicenseParam{

	/**
	 * Preference key for the eligibility flag; reading and clearing must use this same key for
	 * clearing to take effect.
	 */
	private static final String TRIAL_PREFERENCE_KEY = new ObfuscatedString(
			new long[] { 828318179929709501L, 4003279056018389251L }).toString();
	/**
	 * Fixed info text set on every trial license content created here.
	 */
	private static final String LICENSE_CONTENT_INFO = new ObfuscatedString(
			new long[] { -424736424171993817L, 4494953139046749461L, -6453917743575168091L, 3699239836430733827L,
					2367994452373831613L, -606668566956335025L, -7681088203044626643L, 5237110735407218698L })
					.toString();

	private final static Logger logger = LogManager.getLogger(LicenseParamTrialImpl.class);
	private KeyStoreParam trialKeyStoreParam;
	private Properties extraProperties;
	private int trialNumberOfDays;
	
	/**
	 * Trial length used by the four-argument constructor.
	 */
	public static final int NUMBER_FREE_TRIAL_PERIOD_DAYS =30;
	
	public LicenseParamTrialImpl(
			final String subject,
			final KeyStoreParam keyStoreParam,
			final CipherParam cipherParam,
			KeyStoreParam trialKeyStoreParam){
		
		// Delegates with 30 days and a new empty Properties, so trial content built this way gets
		// an empty extra.
		this(subject, keyStoreParam, cipherParam,trialKeyStoreParam,NUMBER_FREE_TRIAL_PERIOD_DAYS,new Properties());
		
	}
	
	public LicenseParamTrialImpl(
			final String subject,
			final KeyStoreParam keyStoreParam,
			final CipherParam cipherParam,
			KeyStoreParam trialKeyStoreParam,
			int trialNumberOfDays,
			Properties extraInfo) {
		super(subject,keyStoreParam,cipherParam);
		this.trialKeyStoreParam = trialKeyStoreParam;
		
		
		// Stored without checks; each trial content created later gets this same object as its
		// extra.
		this.extraProperties = extraInfo;
		
		this.trialNumberOfDays = trialNumberOfDays;
	
		logger.debug("LicenseParamTrialImpl created with subject=" + subject + ", keyStoreParam=" + keyStoreParam
				+ ", cipherParam=" + cipherParam );
	
	}

	@Override
	public KeyStoreParam getFTPKeyStoreParam() {
		return trialKeyStoreParam;
	}

	@Override
	public int getFTPDays() {
		return this.trialNumberOfDays;
	}

	// The trial is available until the preference flag has been cleared
	@Override
	public  boolean isFTPEligible() {
		Preferences prefs = getPreferences();
		// An absent key, or a stored value that is neither true nor false, reads as the default
		// true.
		return prefs.getBoolean(TRIAL_PREFERENCE_KEY, true);
		
	}

	@Override
	public  LicenseContent createFTPLicenseContent() {
		
		// Only info and extra are set on the new content; every other field keeps its default.
		LicenseContent content = new LicenseContent();
		content.setInfo(LICENSE_CONTENT_INFO);
		content.setExtra(this.extraProperties);
		
	    logger.info("Created trial license with content=" + LICENSE_CONTENT_INFO);
	    return content;
	}

	@Override
	public  void removeFTPEligibility() {
		Preferences prefs = getPreferences();
		prefs.putBoolean(TRIAL_PREFERENCE_KEY, false);
	}

	@Override
	public  void ftpGranted(LicenseContent content) {
		// The passed content is ignored; granting only clears eligibility.
		removeFTPEligibility();
	}

	@Override
	public String toString() {
		// Trial days and extra properties are left out of the text.
		return "LicenseParamTrialImpl [trialKeyStoreParam=" + trialKeyStoreParam + ", subject=" + subject
				+ ", keyStoreParam=" + keyStoreParam + ", cipherParam=" + cipherParam + "]";
	}

}
