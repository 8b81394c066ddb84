/*
 * Collects the JVM options of an existing Jetty installation so that they can be offered again.
 * read() picks the source by platform: on Windows it reads the Procrun service parameters from the
 * registry, and elsewhere it runs jetty.sh with "status" and parses the JAVA_OPTIONS line it
 * prints. The heap and stack sizes go into integer fields, and the other options go into a set,
 * with some path, encoding and timezone system properties left out. The getters return a stored
 * size, or else the digits of the caller's default.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.util.WindowsRegistry;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JettyJavaOptions extends ProcessHelper {
	
	private static final String XMX = "-Xmx";
	
	private static final String XMS = "-Xms";
	
	private static final String XSS = "-Xss";
	
	/**
	 * Holds the options other than the sizes, in no fixed order. setOptions replaces the set
	 * itself, so later reads add to the caller's set.
	 */
	private Set<String> options = new HashSet<String>();
	
	private Integer optionXms = null;
	
	private Integer optionXmx = null;
	
	private Integer optionXss = null;
	
	/**
	 * Returns the stored initial heap as text. If nothing was read, or the value is zero, it
	 * returns only the digits of the default instead, so "512m" gives "512" and null gives "".
	 */
	public String getOptionXms(final String _default) {
		if (optionXms == null || optionXms == 0) {
			if (_default == null) {
				return "";
			} else {
				return _default.replaceAll("\\D", "");
			}
		} else {
			return optionXms.toString();
		}
	}
	
	/**
	 * Uses the same fallback as getOptionXms, here for the maximum heap.
	 */
	public String getOptionXmx(final String _default) {
		if (optionXmx == null || optionXmx == 0) {
			if (_default == null) {
				return "";
			} else {
				return _default.replaceAll("\\D", "");
			}
		} else {
			return optionXmx.toString();
		}
	}
	
	/**
	 * Uses the same fallback as getOptionXms, here for the thread stack size.
	 */
	public String getOptionXss(final String _default) {
		if (optionXss == null || optionXss == 0) {
			if (_default == null) {
				return "";
			} else {
				return _default.replaceAll("\\D", "");
			}
		} else {
			return optionXss.toString();
		}
	}
	
	public Set<String> getOptions() {
		return options;
	}
	
	public void setOptions(Set<String> options) {
		this.options = options;
	}
	
	/**
	 * Joins the options with single spaces, in the set's iteration order rather than their
	 * original order.
	 */
	public String getOptionsString() {
		String opt = "";
		for (String o : options) {
			opt += " " + o;
		}
		return opt.trim();
	}
	
	public void read() {
		AutomatedInstallData idata = AutomatedInstallData.getInstance();
		
		if (OsVersion.IS_WINDOWS) {
			readOptionsOnWindows(idata.getVariable("jettyServiceName"));
		} else {
			readOptionsOnUnix(idata.getInstallPath() + "/jetty/bin/jetty.sh");
		}
	}
	
	private void readOptionsOnUnix(final String startscript) {
		String javaOptions = null;
		// The script runs only if it is executable. A non-zero exit, empty output or an exception
		// leaves javaOptions null, so readJavaOptionsString then adds nothing.
		if (Files.isExecutable(Paths.get(startscript))) {
			ProcessResult pr = new ProcessResult();
			try {
				pr = exec(new String[] { startscript, "status" });
				if (pr.exitValue == 0 && pr.stdout.trim().length() > 0) {
					BufferedReader in = new BufferedReader(new StringReader(pr.stdout.trim()));
					String str = "";
					Pattern p = Pattern.compile("^\\s*JAVA_OPTIONS\\s*=\\s*(.*)$");
					Matcher m = null;
					
					while ((str = in.readLine()) != null) {
						str = str.trim();
						m = p.matcher(str);
						if (m.find()) {
							javaOptions = m.group(1).trim();
						}
						if (javaOptions != null) {
							// Only the first matching JAVA_OPTIONS line is used.
							break;
						}
					}
					try {
						in.close();
					} catch (Exception e1) {
						// empty
					}
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		
		readJavaOptionsString(javaOptions);
	}
	
	private void readOptionsOnWindows(String jettyServiceName) {
		try {
			if (jettyServiceName == null || jettyServiceName.isEmpty()) {
				// With the default name, the keys end in "sos_joc". The 32-bit key is tried before
				// the WOW6432Node key.
				jettyServiceName = "joc";
			}
			WindowsRegistry winReg = new WindowsRegistry();
			
			String key32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\sos_" + jettyServiceName;
			String key64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\sos_"
					+ jettyServiceName;
			String keyOptions = "\\Parameters\\Java";
			String key = null;
			Long dWord = null;
			
			if (winReg.keyExist(key32)) {
				key = key32 + keyOptions;
			} else if (winReg.keyExist(key64)) {
				key = key64 + keyOptions;
			}
			
			if (key != null) {
				// read Java Options
				String[] opts = winReg.readMultiString(key, "Options");
				if (opts != null) {
					for (int i = 0; i < opts.length; i++) {
						// Skips these path, encoding and timezone properties, so only the other
						// options are carried over.
						if (opts[i].matches("^-D(jetty\\.home|jetty\\.base|user\\.dir|java\\.io\\.tmpdir|file\\.encoding|user\\.timezone)=.*$")) {
							continue;
						}
						options.add(opts[i]);
					}
				}
				
				// read Max-Memory
				dWord = winReg.readDWord(key, "JvmMx");
				if (dWord != null) {
					// Only positive values are stored. A zero or missing value leaves the field
					// null, so the getter falls back to the caller's default.
					if (dWord > 0) {
						optionXmx = dWord.intValue();
					}
					dWord = null;
				}
				
				// read Init-Memory
				dWord = winReg.readDWord(key, "JvmMs");
				if (dWord != null) {
					if (dWord > 0) {
						optionXms = dWord.intValue();
					}
					dWord = null;
				}
				
				// read Thread stack size
				dWord = winReg.readDWord(key, "JvmSs");
				if (dWord != null) {
					if (dWord > 0) {
						optionXss = dWord.intValue();
					}
					dWord = null;
				}
			}
		} catch (Exception e2) {
			System.out.println(e2.toString());
		}
	}
	
	public void readJavaOptionsString(String javaOptions) {
		if (javaOptions != null) {
			// A space followed by -D or -X starts a new option, so spaces elsewhere stay inside a
			// value. For example, "-Xmx512m -Dfoo=a b -Xss1m" gives "-Xmx512m", "-Dfoo=a b" and
			// "-Xss1m".
			String[] opts = javaOptions.replaceAll(" (-[DX])", "\n$1").split("\n");
			
			for (int i = 0; i < opts.length; i++) {
				if (opts[i].matches(
						"^-D(jetty\\.logging\\.dir|jetty\\.home|jetty\\.base|user\\.dir|java\\.io\\.tmpdir|file\\.encoding|user\\.timezone)=.*$")) {
					continue;
				}
				// Heap sizes are normalised to megabytes and the stack size to kilobytes, so
				// "-Xss1m" becomes 1024.
				if (opts[i].startsWith(XMX)) {
					optionXmx = getXValue(opts[i], "m");
				} else if (opts[i].startsWith(XMS)) {
					optionXms = getXValue(opts[i], "m");
				} else if (opts[i].startsWith(XSS)) {
					optionXss = getXValue(opts[i], "k");
				} else {
					options.add(opts[i]);
				}
			}
		}
	}
	
	/**
	 * Returns null unless the option is -Xmx, -Xms or -Xss followed by digits and exactly one
	 * final character. The number is converted from that suffix to the wanted unit.
	 */
	private Integer getXValue(final String xOpt, final String unit) {
		Integer optVal = null;
		if (xOpt.matches("^-X(mx|ms|ss)\\d+.$")) {
			// The prefix holds no digits, so stripping all non-digits leaves only the number.
			String xVal = xOpt.replaceAll("\\D", "");
			String xUnit = xOpt.substring(xOpt.length() - 1);
			
			if (!xVal.isEmpty()) {
				optVal = Integer.valueOf(xVal);
				
				switch (xUnit.toLowerCase()) {
				case "k":
					if ("m".equals(unit)) {
						// Integer division truncates, so "-Xmx1536k" in megabytes gives 1.
						optVal /= 1024;
					}
					break;
					
				case "m":
					if ("k".equals(unit)) {
						optVal *= 1024;
					}
					break;
					
				case "g":
					if ("m".equals(unit)) {
						optVal *= 1024;
					} else if ("k".equals(unit)) {
						// For example, "-Xss1g" in kilobytes gives 1 * 1024 * 1024 = 1048576.
						optVal *= 1024 * 1024;
					}
					break;
					
				default:
					// Any other suffix treats the number as bytes.
					if ("m".equals(unit)) {
						optVal /= (1024 * 1024);
					} else if ("k".equals(unit)) {
						optVal /= 1024;
					}
					break;
				}
			}
		}
		return optVal;
	}
	
	@Override
	public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		// Does no installer work and always reports false.
		return false;
	}
	
}
