/*
 * Picks a local IPv4 address whose interface also reports a MAC, and looks up MACs through
 * MacAddress for an interface or for an address. Interfaces whose names start with 'eth' or 'en'
 * are scanned first, then the rest, each group in enumeration order. The first interface with both
 * an IPv4 address and a MAC supplies the result; otherwise the result is null.
 */
package com.talnolio.javarebel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Class to extract local host info (IPv4, MAC) in a platform-indenpendent way.
 * 
 * 
 */
public class zJ {

	private static final com.talnolio.bundled.org.slf4j.Logger log = com.talnolio.bundled.org.slf4j.LoggerFactory.getLogger(zJ.selfClass == null ? (zJ.selfClass = zJ.loadClass("com.talnolio.javarebel.zJ")) : zJ.selfClass);

	static Class selfClass;

	/**
	 * Cached Class for Inet4Address, loaded on first use in findIpv4Address.
	 */
	static Class inet4AddressClass;

	public static Inet4Address getLocalIpv4Address() throws SocketException {
		Iterator it = zJ.getSortedInterfaces().iterator();
		while(it.hasNext()) {
			NetworkInterface iface = (NetworkInterface)it.next();
			Inet4Address address = zJ.findIpv4Address(iface);
			if(address != null) {
				return address;
			}
		}
		return null;
	}

	/**
	 * Extracts all interfaces, but puts the ones that look like ethernet to the begin of the list.
	 */
	private static List getSortedInterfaces() throws SocketException {
		final List prefixList = new ArrayList();
		final List suffixList = new ArrayList();
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
		if(interfaces != null) {
			while(interfaces.hasMoreElements()) {
				NetworkInterface interface1 = (NetworkInterface)interfaces.nextElement();
				if(zJ.isEthernetName(interface1.getName())) {
					prefixList.add(interface1);
				} else {
					suffixList.add(interface1);
				}
			}
		}
		// Appending keeps each group in the order NetworkInterface enumerated them, with the
		// ethernet-like names ahead.
		prefixList.addAll(suffixList);
		return prefixList;
	}

	private static boolean isEthernetName(String name) {
		// The match ignores case, so 'ETH0' and 'en0' both count.
		name = name.toLowerCase();
		return name.startsWith("eth") || name.startsWith("en");
	}

	private static Inet4Address findIpv4Address(NetworkInterface interface1) {
		Enumeration addressEnumeration = interface1.getInetAddresses();
		while(addressEnumeration.hasMoreElements()) {
			InetAddress address = (InetAddress)addressEnumeration.nextElement();
			// A subclass check against Inet4Address skips the interface's IPv6 addresses.
			if((zJ.inet4AddressClass == null ? (zJ.inet4AddressClass = zJ.loadClass("java.net.Inet4Address")) : zJ.inet4AddressClass).isAssignableFrom(address.getClass())) {
				// return only if the MAC address is available
				if(zJ.getMac(interface1) != null) {
					return (Inet4Address)address;
				}
			}
		}
		return null;
	}

	public static String getMac(NetworkInterface iface) {
		// A null interface, such as one findInterface failed to find, gives null without calling
		// MacAddress.
		return iface == null ? null : MacAddress.getHardwareAddress(iface);
	}

	public static String getMacForAddress(InetAddress address) {
		return zJ.getMac(zJ.findInterface(address));
	}

	private static NetworkInterface findInterface(InetAddress address) {
		if(address != null) {
			try {
				// getByInetAddress returns null when no interface holds the address, so
				// getMacForAddress then returns null.
				return NetworkInterface.getByInetAddress(address);
			} catch(SocketException err) {
				zJ.log.debug("Error occurred:", err);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError and rethrows it unchecked, so the
	 * logger field and the Inet4Address check can load classes inline.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError().initCause(ex);
			}
		} catch(Throwable ex) {
			throw zJ.sneakyThrow(ex);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

}
