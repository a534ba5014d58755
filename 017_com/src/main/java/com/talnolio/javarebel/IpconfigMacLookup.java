package com.talnolio.javarebel;

import java.util.Map;

/**
 * This class stores the initialized MAC address lookup table for display names to MAC addresses.
 */
class IpconfigMacLookup {

	private IpconfigMacLookup() {
	}

	/** Lookup table for display names to MAC addresses */
	private static final Map macByDisplayName = IpconfigMacLookup.buildMacTable();

	private static String runIpconfig() {
		try {
			return CommandExecutor.execute("ipconfig /all");
		} catch(Throwable err) {
			zH.getLog().debug("Error occurred:", err);
			return null;
		}
	}

	/**
	 * Builds the initial device name -> MAC lookup table.
	 */
	public static Map buildMacTable() {
		String result = IpconfigMacLookup.runIpconfig();
		if(result == null) {
			return null;
		}
		try {
			// Only adapters whose description equals a JVM display name are kept, so keys match
			// NetworkInterface.getDisplayName.
			return zH.parseIpconfigOutput(result, zH.getDisplayNameSet());
		} catch(Exception e) {
			zH.getLog().debug("Error occurred:", e);
			return null;
		}
	}

	public static String getMac(String displayName) {
		return macByDisplayName == null ? null : (String)macByDisplayName.get(displayName);
	}

}
