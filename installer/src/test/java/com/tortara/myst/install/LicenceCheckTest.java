/*
 * Feeds the licence panel's validators and LicenseController inputs that cannot pass: text that is
 * no licence, a missing file, no installed licence, a bundle without the API key and a file that
 * is not gzip. Each must be refused with false or with the expected exception. Field stands in for
 * the panel input and holds a single path.
 */
package com.tortara.myst.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.izforge.izpack.api.handler.DefaultConfigurationHandler;
import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.tortara.common.license.LicenseController;
import com.tortara.common.license.exceptions.LicenseClientConfigurationException;
import com.tortara.common.license.exceptions.LicenseValidationException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence check of the installer's licence panel: nothing passes it without the product's key. */
class LicenceCheckTest {

	@TempDir
	Path dir;

	/**
	 * Minimal one-field client: every getter returns the same text, here a file path.
	 */
	static class Field extends DefaultConfigurationHandler implements ProcessingClient {
		private final String text;

		Field(String text) {
			this.text = text;
		}

		public int getNumFields() {
			return 1;
		}

		public String getFieldContents(int index) {
			return text;
		}

		public String[] getValues() {
			return new String[] { text };
		}

		public String getText() {
			return text;
		}
	}

	@Test
	void licenceFileThatIsNoLicenceIsRefused() throws Exception {
		Path lic = Files.write(dir.resolve("MyST.lic"), "not a licence".getBytes(StandardCharsets.UTF_8));
		assertFalse(new LicenseKeyValidator().validate(new Field(lic.toString())));
	}

	@Test
	void unreadableLicenceFileIsRefused() {
		File missing = dir.resolve("missing.lic").toFile();
		// With trial off the controller uses LicenseActionsImpl, whose install turns any failure
		// of the licence manager into LicenseValidationException.
		assertThrows(LicenseValidationException.class, () -> new LicenseController("MyST", false).install(missing));
		// The validator must return false rather than let the exception escape.
		assertFalse(new LicenseKeyValidator().validate(new Field(missing.getPath())));
	}

	@Test
	void noInstalledLicenceFailsValidation() {
		// Expects that no MyST licence is stored in the user preferences node that
		// LicenseParamImpl uses.
		assertThrows(LicenseClientConfigurationException.class,
				() -> new LicenseController("MyST", false).validateLicense());
	}

	@Test
	void bundleWithoutApiKeyIsRefused() throws Exception {
		// A well-formed tar.gz holding only a licence entry and no API key.
		File bundle = dir.resolve("licence.tar.gz").toFile();
		byte[] lic = "licence".getBytes(StandardCharsets.UTF_8);
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new GzipCompressorOutputStream(new FileOutputStream(bundle)))) {
			TarArchiveEntry entry = new TarArchiveEntry("MyST.lic");
			// The size must be set before putArchiveEntry, because commons-compress checks the
			// bytes written against it.
			entry.setSize(lic.length);
			tar.putArchiveEntry(entry);
			tar.write(lic);
			tar.closeArchiveEntry();
		}
		try {
			assertFalse(new TARLicenseValidator().validate(new Field(bundle.getPath())));
		} finally {
			new File("MyST.lic").delete(); // the validator unpacks into the working directory
		}
	}

	@Test
	void fileThatIsNoBundleIsRefused() throws Exception {
		// Only the name says gzip; the validator must refuse the plain bytes with false.
		Path notGzip = Files.write(dir.resolve("licence.tar.gz"), "plain".getBytes(StandardCharsets.UTF_8));
		assertFalse(new TARLicenseValidator().validate(new Field(notGzip.toString())));
	}
}
