/*
 * Runs a platform-specific command when the class loads and reports Chrome as installed if any
 * output line names it. The result is kept in a static field.
 */
import java.util.Locale;
import java.util.Scanner;

/**
 * Checks at class load time whether Google Chrome is installed.
 */
public class TestChrome {
	/**
	 * Computed once during class initialization, so the command runs on first use of the class.
	 */
	public static boolean myStaticField = checkChrome();

	public static boolean checkChrome() {
		String OS = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
		String cmd = "";
		boolean chromeFound = false;
		String LINUX_CHECK_COMMAND_1 = "google-chrome -version";
		String LINUX_CHECK_COMMAND_2 = "google-chrome --version";
		if (OS.contains("win")) {
			cmd = "reg query \"HKEY_CURRENT_USER\\Software\\Google\\Chrome\\BLBeacon\" /v version";
		} else if (OS.contains("nux")) {
			cmd = LINUX_CHECK_COMMAND_2;
		} else {
			cmd = LINUX_CHECK_COMMAND_2;
		}
		try {
			Process pr = Runtime.getRuntime().exec(cmd);
			Scanner sc = new Scanner(pr.getInputStream());
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				// Matches either the version text or the registry key path that reg query echoes.
				if (line.contains("Google Chrome") || line.contains("Google\\Chrome")) {
					chromeFound = true;
					break;
				}
			}
			sc.close();
		} catch (Exception e) {
			// command unavailable or failed: treat Chrome as not found
		}
		return chromeFound;
	}
}
