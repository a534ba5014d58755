package com.talnolio.javarebel;

import java.net.NetworkInterface;

/**
 * Fallback MAC address reader using the lookup table.
 */
class IpConfigMacReader implements HardwareAddressProvider {

	/**
	 * Looks up by display name, as the ipconfig table is keyed; null when absent.
	 */
	public String getHardwareAddress(NetworkInterface iface) {
		return zH.lookupMac(iface.getDisplayName());
	}

	public String toString() {
		return "IpConfig";
	}

}
