package com.tortara.common.license.actions;

import com.tortara.common.license.exceptions.LicenseClientConfigurationException;
import com.tortara.common.license.exceptions.LicenseValidationException;

import java.io.File;
import java.util.Properties;

/**
 * What a licence client does with its licence: install a licence file, verify the installed licence and read
 * its extra properties.
 */
public interface LicenceActions {

	void install(File licenseFile) throws LicenseClientConfigurationException, LicenseValidationException;

	void validateLicense() throws LicenseClientConfigurationException, LicenseValidationException;

	Properties getExtraProperties() throws LicenseClientConfigurationException, LicenseValidationException;
}
