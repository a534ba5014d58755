/*
 * Parses ipconfig /all text into a map from interface display name to MAC string, keeping only the
 * names the JVM's NetworkInterface list reports. A header line ending in ':' starts a section. A
 * 'label : value' line whose value is a known display name sets the current name, and the first
 * MAC in the section is stored under it. getDisplayNameSet supplies the filter, and lookupMac
 * reads the table IpconfigMacLookup builds from it.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ipconfig parser
 */
public class zH {

	private static final com.talnolio.bundled.org.slf4j.Logger log = com.talnolio.bundled.org.slf4j.LoggerFactory.getLogger(zH.selfClass == null ? (zH.selfClass = zH.loadClass("com.talnolio.javarebel.zH")) : zH.selfClass);

	static Class selfClass;

	public static String lookupMac(String displayName) {
		return IpconfigMacLookup.getMac(displayName);
	}

	/**
	 * Parses ipconfig output, filtering for the given display names.
	 * 
	 */
	public static Map parseIpconfigOutput(String output, Set displayNames) throws Exception {
		log.debug(new StringBuffer().append("Display names: ").append(displayNames).toString());
		Map map = new HashMap();
		BufferedReader r = new BufferedReader(new StringReader(output));
		String line;
		// A header starts with a capital letter and ends with ':'. It resets both the current name
		// and the found flag for the new section.
		Pattern ethernet = Pattern.compile("([A-Z].*)\\:$");
		// Six dash-separated hex pairs at the end of a line, such as '00-1A-2B-3C-4D-5E'.
		Pattern mac = Pattern.compile("((\\p{XDigit}\\p{XDigit}-){5}\\p{XDigit}\\p{XDigit})$");
		String currentDisplayName = null;
		boolean currentMacFound = false;
		while((line = r.readLine()) != null) {
			if(ethernet.matcher(line).matches()) {
				currentDisplayName = null;
				currentMacFound = false;
				continue;
			}
			Matcher m = mac.matcher(line);
			// Only the first MAC of a section is taken. If it comes before the display-name line,
			// it is stored under the null key, and later MACs in that section are ignored.
			if(m.find() && !currentMacFound) {
				String fmac = m.group(0);
				map.put(currentDisplayName, fmac);
				currentMacFound = true;
				continue;
			}
			int p = line.indexOf(":");
			if(p != -1) {
				// The text after the first ':' is trimmed, so 'Description . . . : Wired 1' gives
				// 'Wired 1'. It becomes the current name only if it is one of the known display
				// names.
				String name = line.substring(p + 1).trim();
				if(displayNames.contains(name)) {
					currentDisplayName = name;
				}
			}
		}
		return map;
	}

	private static Set getDisplayNames() throws SocketException {
		Set interfaceNames = new HashSet();
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		// A null enumeration is treated as no interfaces and gives an empty set.
		if(interfaces != null) {
			while(interfaces.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface)interfaces.nextElement();
				interfaceNames.add(iface.getDisplayName());
			}
		}
		return interfaceNames;
	}

	static Set getDisplayNameSet() throws SocketException {
		return zH.getDisplayNames();
	}

	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError().initCause(ex);
			}
		} catch(Throwable ex) {
			throw zH.sneakyThrow(ex);
		}
	}

	static com.talnolio.bundled.org.slf4j.Logger getLog() {
		return zH.log;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

}
