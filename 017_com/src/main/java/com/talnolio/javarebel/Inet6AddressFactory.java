/*
 * Turns a hostname plus an optional textual IP into an InetAddress or InetSocketAddress. A literal
 * without a '%' suffix is parsed to bytes by IpAddressFormatter. With a suffix, the scope is tried
 * first as a number and then as an interface name, through Inet6Address.getByAddress overloads
 * found by reflection; an unscoped address is the last fallback. With no literal, the hostname is
 * resolved by name. UnknownHostException from any path is rethrown wrapped in RuntimeException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Inet6AddressFactory {

	/**
	 * Reflective handle for Inet6Address.getByAddress(String, byte[], int). Each argument Class is
	 * loaded once and cached in the static fields below. Those fields have no initializers, so
	 * values stored here during class initialization are not reset afterwards.
	 */
	private static final Method getByAddressWithScope = ReflectionUtils2.findMethod(Inet6AddressFactory.inet6AddressClass == null ? (Inet6AddressFactory.inet6AddressClass = Inet6AddressFactory.loadClass("java.net.Inet6Address")) : Inet6AddressFactory.inet6AddressClass, "getByAddress", new Class[] {
			Inet6AddressFactory.stringClass == null ? (Inet6AddressFactory.stringClass = Inet6AddressFactory.loadClass("java.lang.String")) : Inet6AddressFactory.stringClass,
			Inet6AddressFactory.byteArrayClass == null ? (Inet6AddressFactory.byteArrayClass = Inet6AddressFactory.loadClass("[B")) : Inet6AddressFactory.byteArrayClass, Integer.TYPE});

	/**
	 * Same lookup for the overload that takes a NetworkInterface instead of a numeric scope; it
	 * reuses any Class already cached by the previous initializer.
	 */
	private static final Method getByAddressWithInterface = ReflectionUtils2.findMethod(Inet6AddressFactory.inet6AddressClass == null ? (Inet6AddressFactory.inet6AddressClass = Inet6AddressFactory.loadClass("java.net.Inet6Address")) : Inet6AddressFactory.inet6AddressClass, "getByAddress", new Class[] {
			Inet6AddressFactory.stringClass == null ? (Inet6AddressFactory.stringClass = Inet6AddressFactory.loadClass("java.lang.String")) : Inet6AddressFactory.stringClass,
			Inet6AddressFactory.byteArrayClass == null ? (Inet6AddressFactory.byteArrayClass = Inet6AddressFactory.loadClass("[B")) : Inet6AddressFactory.byteArrayClass,
			Inet6AddressFactory.networkInterfaceClass == null ? (Inet6AddressFactory.networkInterfaceClass = Inet6AddressFactory.loadClass("java.net.NetworkInterface")) : Inet6AddressFactory.networkInterfaceClass});

	/**
	 * Class caches filled on first use by the two initializers above; they are null until then.
	 */
	static Class inet6AddressClass;

	static Class stringClass;

	static Class byteArrayClass;

	static Class networkInterfaceClass;

	public static InetSocketAddress toSocketAddress(String hostname, String address, int port) {
		return new InetSocketAddress(Inet6AddressFactory.resolveAddress(hostname, address), port);
	}

	public static InetAddress resolveAddress(String hostname, String address) {
		try {
			if(address != null) {
				// We need to use a different method for InetAddress when it has a scope appended
				String scopeId = Inet6AddressFactory.getScopeId(address);
				if(scopeId != null) {
					return Inet6AddressFactory.resolveScopedAddress(hostname, address, scopeId);
				} else {
					// The hostname is only attached to the given bytes here; no name lookup takes
					// place.
					return InetAddress.getByAddress(hostname, IpAddressFormatter.parseAddress(address));
				}
			} else {
				// With no literal, the name service resolves the hostname; a null hostname yields
				// the loopback address.
				return InetAddress.getByName(hostname);
			}
		} catch(UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	private static InetAddress resolveScopedAddress(String hostname, String address, String scopeId) throws UnknownHostException {
		// Cuts the '%' and the scope off the end. For 'fe80:0:0:0:0:0:0:1%5' with scope '5', 20
		// minus 1 minus 1 leaves the 18 characters before '%'.
		byte[] addressBytes = IpAddressFormatter.parseAddress(address.substring(0, address.length() - "%".length() - scopeId.length()));
		InetAddress inetAddress = null;
		try {
			// Numeric scope: use Inet6Address.getByAddress(String, byte[], int)
			int scope = Integer.parseInt(scopeId);
			inetAddress = (InetAddress)ReflectionUtils2.invokeMethod(Inet6AddressFactory.getByAddressWithScope, null, new Object[] {hostname, addressBytes, new Integer(scope)});
		} catch(NumberFormatException e) {
			// Allow fallback
		}
		// Reached when the scope is not a number or when the numeric attempt produced null.
		if(inetAddress == null) {
			try {
				// Named scope: use Inet6Address.getByAddress(String, byte[], NetworkInterface)
				NetworkInterface iface = NetworkInterface.getByName(scopeId);
				// NetworkInterface.getByName returns null for an unknown name, and that null is
				// passed on unchanged as the interface argument.
				inetAddress = (InetAddress)ReflectionUtils2.invokeMethod(Inet6AddressFactory.getByAddressWithInterface, null, new Object[] {hostname, addressBytes, iface});
			} catch(SocketException e) {
				// Allow fallback
			}
		}
		if(inetAddress == null) {
			// Otherwise accept unscoped IP
			inetAddress = Inet6Address.getByAddress(hostname, addressBytes);
		}
		return inetAddress;
	}

	/**
	 * Returns possible scope appended to IPv6 address.
	 * 
	 */
	public static String getScopeId(String address) {
		// Only the first '%' counts, and everything after it is the scope. A literal ending in a
		// bare '%' gives null because no scope text follows.
		int scopeIndex = address.indexOf("%");
		if(scopeIndex > -1) {
			String scopeString = address.substring(scopeIndex);
			// drop the '%' character when there is the scope itself attached.
			return scopeString.length() > 1 ? scopeString.substring(1) : null;
		}
		return null;
	}

	/**
	 * Converts ClassNotFoundException into NoClassDefFoundError with the original as its cause,
	 * then rethrows it unchecked, so static field initializers can call this without a try block.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError().initCause(ex);
			}
		} catch(Throwable ex) {
			throw Inet6AddressFactory.sneakyThrow(ex);
		}
	}

	/**
	 * The cast targets an erased type parameter, so any Throwable escapes without being declared.
	 * The RuntimeException return type lets callers write 'throw sneakyThrow(...)'.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

}
