package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Map;

/**
 * This class stores the initialized MAC address lookup table for interface names to MAC addresses.
 */
class IfconfigMacLookup {

	private IfconfigMacLookup() {
	}

	/** Lookup table for interface names to MAC addresses */
	private static final Map macByInterface = zD.parseIfconfig(runIfconfig());

	private static String runIfconfig() {
		try {
			try {
				// Retries with the absolute path when the bare command throws IOException, such as
				// when /sbin is not on the PATH.
				return CommandExecutor.execute("ifconfig");
			} catch(IOException e) {
				// Try with full path as well
				return CommandExecutor.execute("/sbin/ifconfig");
			}
		} catch(Throwable err) {
			zD.getLog().debug("Error occurred:", err);
			return null;
		}
	}

	public static String getMac(String interfaceName) {
		return macByInterface == null ? null : (String)macByInterface.get(interfaceName);
	}

}
