/*
 * Checks an installer field that names a gzipped tar archive. validate unpacks the two expected
 * entries, a license file and an API key, into the working directory under their fixed names. It
 * then hands the license to installLicense, which installs and validates it. The field passes only
 * if the archive reads without an IOException, both entries were found and installation succeeds.
 * Extracted files are then marked for deletion when the JVM exits.
 */
package com.tortara.myst.install;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.tortara.common.license.LicenseController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class TARLicenseValidator implements Validator {

	public static final Logger LOG = Logger.getLogger(TARLicenseValidator.class.getName());



	/**
	 * Returns false instead of throwing when install or validation fails, after logging the
	 * exception.
	 */
	private boolean installLicense(File license) {
		LicenseController controller = new LicenseController("MyST", false);
		LOG.info("Installing license");

		LOG.info(license.getAbsolutePath());

		try {
			controller.install(license);
			controller.validateLicense();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		LOG.info("License is valid");
		return true;
	}

	public boolean validate(ProcessingClient client) {

		LOG.info("File passed is located at: " + client.getText());

		// Entry names are compared with these file names exactly, so only a top-level entry with
		// that name is extracted; the same name inside a folder counts as unexpected.
		File licenseFile = new File("MyST.lic");
		File apiKey = new File("api.key");

		boolean foundLicense = false, foundApiKey = false;

		// Extract the licence file and API key from the gzipped tarball into the working directory
		try (TarArchiveInputStream in = new TarArchiveInputStream(
				new GzipCompressorInputStream(new FileInputStream(client.getText()
						)))) {

			TarArchiveEntry entry = in.getNextTarEntry();

			File curfile = null;
			while (entry != null) {
				String name = entry.getName();

				if (entry.isDirectory()) {
					LOG.log(Level.WARNING, "Unexpected directory " + name);
				} else if (name.equals(licenseFile.getName())) {
					curfile = new File(name);
					foundLicense = true;
				} else if (name.equals(apiKey.getName())) {
					curfile = new File(name);
					foundApiKey = true;
				} else {
					LOG.log(Level.WARNING, "Unexpected file " + name);
				}

				if (curfile != null) {
					// The archive stream yields only the current entry's bytes; an existing file
					// of the same name is overwritten.
					try (OutputStream out = new FileOutputStream(curfile)) {
						IOUtils.copy(in, out);
					}
				}

				entry = in.getNextEntry();
				// Reset so the next entry is written only if it matches one of the two names.
				curfile = null;

			}
		} catch (IOException io) {
			LOG.log(Level.WARNING, "Issue occurred during licence validation", io);
			return false;
		}

		// Both entries are required; a duplicate entry just overwrites the earlier extracted copy.
		if (foundLicense && foundApiKey) {
			licenseFile.deleteOnExit();
			apiKey.deleteOnExit();
			return installLicense(licenseFile);
		} else {
			return false;
		}
	}
}
