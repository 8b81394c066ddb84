/*
 * Serializes a Chrome-style native messaging host manifest to JSON with Gson, which reads the
 * private fields by reflection. The field names, including allowed_origins, therefore become the
 * JSON keys and must not be renamed.
 */
package be.lannera.eid.chrome.installer;

import com.google.gson.Gson;

public class ManifestGenerator {
	
	private final Manifest manifest;

	public ManifestGenerator(String path, String extensionIdentifier) {
		this.manifest = new Manifest(path, extensionIdentifier);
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
		private final String[] allowed_origins;
		
		public Manifest(String path, String extensionIdentifier) {
			this.path = path;
			this.allowed_origins = new String[] { "chrome-extension://" + extensionIdentifier + "/" };
		}
	}
}
