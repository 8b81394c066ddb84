/*
 * Serializes a Firefox native messaging host manifest to JSON with Gson, which reads the private
 * fields by reflection; hence the unused markers, and the field names are the JSON keys and must
 * keep their spelling. Only the executable path varies, while the name and the one allowed
 * extension are fixed.
 */
package be.lannera.eid.chrome.installer;

import com.google.gson.Gson;

public class FirefoxManifestGenerator {

	private final Manifest manifest;

	public FirefoxManifestGenerator(String path) {
		this.manifest = new Manifest(path);
	}

	public String generate() {
		Gson gson = new Gson();
		return gson.toJson(this.manifest);
	}

	private static class Manifest {

		@SuppressWarnings("unused")
		private final String name = "be.econtract.eid";

		@SuppressWarnings("unused")
		private final String description = "eID Chrome Middleware";

		@SuppressWarnings("unused")
		private final String path;

		@SuppressWarnings("unused")
		private final String type = "stdio";

		@SuppressWarnings("unused")
		private final String[] allowed_extensions = { "eid-chrome-extension@e-contract.be" };

		public Manifest(String path) {
			this.path = path;
		}
	}
}
