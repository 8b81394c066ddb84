/*
 * Merges the existing web/custom/custom.inc.php under the install path with a freshly generated
 * copy. The generated file is read line by line. For each uncommented PHP define, the value from
 * the old file, with '#' comments stripped, replaces the new one, unless setup sets that constant
 * in this run or its name is excluded. The merged text then overwrites the old file.
 */
package com.jalsavex.izpack.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copy old PHP configuration to the new PHP configuration
 *
 */
public class ConfigureCustomIncPhp extends ProcessConfigFileHelper {

    @Override
    protected String getConfigDir() {
        return idata.getInstallPath();
    }

    @Override
    protected String getConfigFilename() {
        return "custom.inc.php";
    }

    @Override
    protected String getConfigSubDir() {
        return "web" + File.separator + "custom";
    }

    @Override
    protected void process(File customIncPhp, File customTmpIncPhp) throws Exception {		
		ArrayList<String> setupConstants = new ArrayList<String>();

		// Outside update mode these constants keep their newly generated values; in update mode
		// the list stays empty, so every old value is restored.
		if (!installMode.equals("update")) {
			setupConstants.add("SOS_LANG");
			setupConstants.add("APP_SCHEDULER_HOST");
			setupConstants.add("APP_SCHEDULER_PORT");
			setupConstants.add("APP_SCHEDULER_ID");
            
            if (isSelectedPack("package.database")) {
                setupConstants.add("APP_CONNECTION_CLASS");
                setupConstants.add("APP_CONNECTION_AUTH");
            }
		}

		String oldContent = removeComments(new BufferedReader(new FileReader(customIncPhp)), '#');
		BufferedReader in = new BufferedReader(new FileReader(customTmpIncPhp));
		StringWriter writer = new StringWriter();
		String line = "";
		Pattern pattern = this.getEntryPattern("(.*?)");
		Matcher matcher = null;
		Matcher oldMatcher = null;

		try {
		while ((line = in.readLine()) != null) {
			matcher = pattern.matcher(line);

			if (matcher.find() && !line.trim().startsWith("#") && !line.trim().startsWith("//")) {
				if (matcher.group(1).equals("APP_CONNECTION_AUTH") && setupConstants.contains("APP_CONNECTION_AUTH")
						&& idata.getVariable("databaseDbms").equals("sybase")) {
					// For Sybase the port is dropped from -host, e.g. "-host=db1:5000 -user=x"
					// becomes "-host=db1 -user=x". The line is then matched again because the
					// group offsets have changed.
					line = line.replaceFirst("(.*-host=[^:]+):\\d+(.*)", "$1$2");
					matcher = pattern.matcher(line);
					matcher.find();
				}

				// These APP_ constants always keep the generated value and are never taken from
				// the old file.
				if (!matcher.group(1).matches("^APP_(PATH_SEPARATOR|NAME|TITLE|HOME|AUTH)$")) {
					oldMatcher = this.getEntryPattern(matcher.group(1)).matcher(oldContent);

					if (oldMatcher.find()) {
						if (!normalizeValue(matcher.group(2)).equals(normalizeValue(oldMatcher.group(1)))) {
							if (setupConstants.contains(matcher.group(1))) {
								log("... %1$s=%2$s updated", matcher.group(1), maskPasswordForLog(matcher.group(1), matcher.group(2)));
							} else {
								// The old value is spliced into the value's position, e.g.
								// generated define('X', 'a'); with old value 'b' becomes
								// define('X', 'b');.
								line = line.substring(0, matcher.start(2)) + oldMatcher.group(1) + line.substring(matcher.end(2));
							}
						} else {
							logOnlyToLogFile("... %1$s=%2$s unchanged", matcher.group(1),
									maskPasswordForLog(matcher.group(1), oldMatcher.group(1)));
						}
					} else {
						// The constant is missing from the old file, so the generated line is kept
						// as it is.
						log("... %1$s=%2$s added", matcher.group(1), maskPasswordForLog(matcher.group(1), matcher.group(2)));
					}
				}
			}

			writer.append(line + newline);
		}

		} finally {
			in.close();
		}
		// The target is only rewritten after the whole generated file has been read, so a read
		// error leaves it untouched.
		BufferedWriter out = new BufferedWriter(new FileWriter(customIncPhp));

		out.write(writer.toString());
		out.close();
	}

	/**
	 * @param key
	 * @return Pattern for a define entry
	 */
	private Pattern getEntryPattern(String key) {
		// key is inserted into the regex unquoted. With "(.*?)" as key, group 1 is the constant
		// name and group 2 its value; with a literal name, group 1 is the value. DOTALL lets a
		// value span several lines.
		return Pattern.compile("\\bdefine\\s*\\(\\s*['\"]" + key + "['\"]\\s*,\\s*(.*?)\\s*\\)\\s*;", Pattern.MULTILINE + Pattern.DOTALL);
	}
}
