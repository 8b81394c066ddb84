/*
 * Base for license actions that check the license held by licenseManager, which subclasses
 * provide. Each public query calls the private verify. verify runs the manager's check and turns a
 * missing license into LicenseClientConfigurationException and any other failure into
 * LicenseValidationException. validateLicense, getLicenseHolder, getLicenseExpiry and
 * getExtraProperties each verify again rather than caching content. Subclasses supply getType and
 * the shared key store constants.
 */
package de.schlichtherle.license;

import com.tortara.common.license.actions.LicenceActions;
import com.tortara.common.license.exceptions.LicenseClientConfigurationException;
import com.tortara.common.license.exceptions.LicenseValidationException;
import com.tortara.common.license.type.LicenseType;

import de.schlichtherle.util.ObfuscatedString;
import de.schlichtherle.xml.GenericCertificateNotLockedException;

import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CommonLicenseActionsImpl implements LicenceActions,LicenseType{
	
	protected static final String 
		KEYSTORE_FILENAME = 
			new ObfuscatedString(
					new long[] { 9030602646768563813L, -211977691040349375L, -6610901262329621213L }).toString();

	protected static final  String ALIAS = new ObfuscatedString(
			new long[] { 4843413449398739220L, 6671229306823892181L, 186793056974199810L }).toString();
	
	protected static final  String KEYSTORE_PASSWORD = new ObfuscatedString(
			new long[] { -912838103170372394L, 6619513505721232790L }).toString();

	protected static final  String CIPHER_PASSWORD = new ObfuscatedString(
			new long[] { -912838103170372394L, 6619513505721232790L }).toString();
	
	protected static final  String TRIAL_ALIAS = new ObfuscatedString(
			new long[] { -935535375218920031L, -9075546464349352279L }).toString();

	protected static final  String KEY_PASSWORD = new ObfuscatedString(
			new long[] { -912838103170372394L, 6619513505721232790L }).toString();
	
	/**
	 * Must be set by a subclass; if it is still null, the resulting NullPointerException reaches
	 * verify's catch-all and becomes LicenseValidationException.
	 */
	protected LicenseManager licenseManager;
	
	private final static Logger logger = LogManager.getLogger(CommonLicenseActionsImpl.class);
	
	@Override
	public void validateLicense() throws LicenseClientConfigurationException, LicenseValidationException {

		logger.debug("Validating installed license...");

		LicenseContent licenseContent = verify();

		logger.debug("License verified successfully");

		// Success is signalled only by returning without an exception; this message is just
		// logged. For example, type Full with 5 consumers of type user gives "Full version of X
		// licensed for use for up to 5 user".
		String message = getType() + " version of " + licenseContent.getSubject() + " licensed for use for up to "
				+ licenseContent.getConsumerAmount() + " " + licenseContent.getConsumerType();

		// The expiry suffix is added only when the license has an end date.
		message += (licenseContent.getNotAfter() != null ? " expiring on " + licenseContent.getNotAfter() : "");

		logger.debug(message);
	}

	public String getLicenseHolder() throws LicenseClientConfigurationException, LicenseValidationException {
		LicenseContent licenseContent = verify();

		logger.debug("License Holder=" + licenseContent.getHolder().toString());

		// The holder is returned in its string form, not as the holder object.
		return licenseContent.getHolder().toString();

	}

	public Date getLicenseExpiry() throws LicenseClientConfigurationException, LicenseValidationException {
		LicenseContent licenseContent = verify();

		logger.debug("License Exipry=" + licenseContent.getNotAfter());

		// Null for a license with no end date, as validateLicense's check allows.
		return licenseContent.getNotAfter();

	}

	/**
	 * Only the message text is passed on; the original exception is logged but not attached as
	 * cause. Every LicenseContentException is logged as expiry.
	 */
	private LicenseContent verify() throws LicenseClientConfigurationException, LicenseValidationException {
		LicenseContent licenseContent;

		try {

			licenseContent = licenseManager.verify();

		} catch (NoLicenseInstalledException e) {

			logger.error("No license has been previously installed");

			throw new LicenseClientConfigurationException(e.getMessage());

		} catch (LicenseContentException e) {

			logger.error("License Certificate has expired", e);

			throw new LicenseValidationException(e.getMessage());

		} catch (Exception e) {

			logger.error("Failed to verify license", e);

			throw new LicenseValidationException(e.getMessage());

		}
		return licenseContent;
	}
	
	@Override
	public Properties getExtraProperties() throws LicenseClientConfigurationException, LicenseValidationException {

		LicenseContent licenseContent;

		try {
			licenseContent = verify();

			Object object = licenseContent.getExtra();
			// An extra of any other type, or none, falls through to an empty Properties, so
			// callers never get null.
			if (object != null && Properties.class.isAssignableFrom(object.getClass())) {
				return (Properties) object;
			}

		} catch (GenericCertificateNotLockedException e) {
			logger.error("Failed to getch license extra properties " + licenseManager.getLicenseParam().getSubject(),
					e);
			throw new LicenseClientConfigurationException(e.getMessage());
		}

		return new Properties();

	}	

	

}
