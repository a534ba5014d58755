/*
 * Reads an interface's MAC by calling NetworkInterface.getHardwareAddress through reflection and
 * formats the bytes with MacAddress. create() returns null when that method is absent or cannot be
 * looked up, so callers can skip this provider.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

class Java6MacReader implements HardwareAddressProvider {
	
	/**
	 * Factory method for this provider.
	 * 
	 */
	public static HardwareAddressProvider create() {
		try {
			Class clazz = NetworkInterface.class;
			Method met = clazz.getDeclaredMethod("getHardwareAddress");
			return new Java6MacReader(met);
		} catch(NoSuchMethodException e) {
			// do nothing
			return null;
		} catch(Throwable e) {
			MacAddress.getLog().error("Failed to get method:", e);
			return null;
		}
	}

	public Java6MacReader(Method m) {
		this.hardwareAddressMethod = m;
	}

	private final Method hardwareAddressMethod;

	public String getHardwareAddress(NetworkInterface iface) throws Exception {
		// Checked exceptions from invoke, such as InvocationTargetException, propagate to the
		// caller.
		byte[] bytes = (byte[])hardwareAddressMethod.invoke(iface);
		return MacAddress.formatAddress(bytes);
	}

	public String toString() {
		return "Java6";
	}

}
