/*
 * Parses ifconfig text into a map from adapter name to MAC string, and lookupMac reads the table
 * IfconfigMacLookup builds from it. parseIfconfig turns null output, or any exception raised while
 * parsing, into null, logging the exception at debug level. The logger is shared with
 * IfconfigMacLookup through getLog.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ifconfig parser
 */
public class zD {

	private static final com.talnolio.bundled.org.slf4j.Logger log = com.talnolio.bundled.org.slf4j.LoggerFactory.getLogger(zD.selfClass == null ? (zD.selfClass = zD.loadClass("com.talnolio.javarebel.zD")) : zD.selfClass);

	static Class selfClass;

	public static String lookupMac(String interfaceName) {
		return IfconfigMacLookup.getMac(interfaceName);
	}

	public static Map parseIfconfig(String output) {
		if(output == null) {
			return null;
		}
		try {
			return zD.parseIfconfigOutput(output);
		} catch(Exception e) {
			log.debug("Error occurred:", e);
			return null;
		}
	}

	private static Map parseIfconfigOutput(String output) throws Exception {
		Map map = new HashMap();
		BufferedReader r = new BufferedReader(new StringReader(output));
		// A header is any line that starts with a letter or digit, so lines that start with
		// whitespace are not headers. Only the leading alphanumeric run is kept, so 'eth0:
		// flags=...' gives 'eth0'.
		Pattern adapter = Pattern.compile("(\\p{Alnum}+).*");
		// Finds six colon-separated hex pairs anywhere in a line, such as 'ether
		// 00:1a:2b:3c:4d:5e'.
		Pattern mac = Pattern.compile("((\\p{XDigit}\\p{XDigit}\\:){5}\\p{XDigit}\\p{XDigit})");
		String line;
		String adapterName = null;
		while((line = r.readLine()) != null) {
			Matcher m = adapter.matcher(line);
			if(m.matches()) {
				adapterName = m.group(1);
				log.debug("New adaptor: {}", adapterName);
			}
			// The header check runs first, so a header line that also holds a MAC stores it under
			// that header's own name.
			m = mac.matcher(line);
			if(m.find()) {
				String fmac = m.group(0);
				log.debug("MAC {}", fmac);
				// Stored under the latest header. A later MAC in the same block overwrites an
				// earlier one, and a MAC seen before any header goes under the null key.
				map.put(adapterName, fmac);
			}
		}
		return map;
	}

	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError().initCause(ex);
			}
		} catch(Throwable ex) {
			throw zD.sneakyThrow(ex);
		}
	}

	static com.talnolio.bundled.org.slf4j.Logger getLog() {
		return zD.log;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

}
