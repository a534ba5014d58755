/*
 * Returns an interface's MAC by looking its system name up in the table parsed from ifconfig
 * output.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

class IfConfigMacReader implements HardwareAddressProvider {

	public String getHardwareAddress(NetworkInterface iface) {
		return zD.lookupMac(iface.getName());
	}

	public String toString() {
		return "IfConfig";
	}

}
