/*
 * Merges JobScheduler JVM option strings when an installation is updated. Managed properties (file
 * encoding, XSLT factory and the log4j2 config) keep their defaults unless the old options give
 * them a non-empty value, and the current options supply everything else. Each method splits the
 * input at a space that comes before -D or -X, and rejoins the parts with single spaces. Because
 * sets and HashMaps are used, duplicates are removed and the option order is not kept.
 */
package com.jalsavex.izpack.process;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JobSchedulerJavaOptions {
	
	/**
	 * The managed defaults, which readSOSJavaOptionsString copies before changing any value. The
	 * values are emitted as written, including their quotes and the ${SCHEDULER_HOME} placeholder.
	 */
	private static final Map<String, String> sosJavaOptions = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		
		{
			put("-Dfile.encoding", "UTF-8");
			put("-Djavax.xml.transform.TransformerFactory", "\"net.sf.saxon.TransformerFactoryImpl\"");
			put("-Dlog4j.configurationFile", "\"file:///${SCHEDULER_HOME}/lib/log4j2.xml\"");
		}
	});
	
	/**
	 * Returns the same options with duplicates removed and the order lost. Null gives "".
	 */
	public static String readAllJavaOptionsString(final String javaOptions) {
		Set<String> options = new HashSet<String>();
		
		String opt = "";
		
		if (javaOptions != null) {
			String[] opts = javaOptions.trim().replaceAll(" (-[DX])", "\n$1").split("\n");
			for (int i = 0; i < opts.length; i++) {
				options.add(opts[i]);
			}
		}
		
		for (String o : options) {
			opt += " " + o;
		}
		
		return opt.trim();
	}
	
	/**
	 * Drops the managed properties, and also -Dlog4j.configuration, so that
	 * updateJavaOptionsString does not emit them twice.
	 */
	public static String readCustomJavaOptionsString(final String javaOptions) {
		Set<String> options = new HashSet<String>();
		
		String opt = "";
		
		if (javaOptions != null) {
			String[] opts = javaOptions.trim().replaceAll(" (-[DX])", "\n$1").split("\n");
			
			for (int i = 0; i < opts.length; i++) {
				if (opts[i]
						.matches("^-D(log4j\\.configuration|log4j\\.configurationFile|javax\\.xml\\.transform\\.TransformerFactory|file\\.encoding)=.*$")) {
					continue;
				}
				
				options.add(opts[i]);
			}
		}
		
		for (String o : options) {
			opt += " " + o;
		}
		
		return opt.trim();
	}
	
	public static String readSOSJavaOptionsString(final String javaOptions) {
		final Map<String, String> optionsMap = new HashMap<String, String>(sosJavaOptions);
		
		String opt = "";
		
		if (javaOptions != null) {
			String[] opts = javaOptions.trim().replaceAll(" (-[DX])", "\n$1").split("\n");
			
			for (int i = 0; i < opts.length; i++) {
				// Options without "=", such as -Xmx2g, are ignored here, as are properties that
				// are not managed.
				if (opts[i].contains("=")) {
					String[] optsI = opts[i].split("=", 2);
					// A non-empty value in the given string replaces a managed default; an
					// empty value leaves the default in place.
					if (optionsMap.containsKey(optsI[0]) && optsI[1] != null && !optsI[1].isEmpty()) {
						optionsMap.put(optsI[0], optsI[1]);
					}
				}
			}
		}
		
		for (Map.Entry<String, String> o : optionsMap.entrySet()) {
			opt += " " + o.getKey() + "=" + o.getValue();
		}
		
		return opt.trim();
	}
	
	/**
	 * For example, old "-Dfile.encoding=ISO-8859-1" and current "-Xmx2g -Dfile.encoding=UTF-8"
	 * give file.encoding=ISO-8859-1, the other two defaults, and then -Xmx2g.
	 */
	public static String updateJavaOptionsString(final String oldJavaOptions, final String curJavaOptions) {
		String opt = "";
		
		opt = readSOSJavaOptionsString(oldJavaOptions);
		opt += " " + readCustomJavaOptionsString(curJavaOptions);
		
		return opt.trim();
	}
	
}
