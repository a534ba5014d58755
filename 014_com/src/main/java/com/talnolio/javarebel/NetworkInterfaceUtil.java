package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkInterfaceUtil {
	public static byte[] getHardwareAddress(NetworkInterface nif) throws SocketException {
		return (byte[]) callNoArgMethod("getHardwareAddress", nif);
	}

	public static boolean isUp(NetworkInterface nif) throws SocketException {
		return (Boolean) callNoArgMethod("isUp", nif);
	}

	public static boolean isVirtual(NetworkInterface nif) throws SocketException {
		return (Boolean) callNoArgMethod("isVirtual", nif);
	}

	public static boolean supportsMulticast(NetworkInterface nif) throws SocketException {
		return (Boolean) callNoArgMethod("supportsMulticast", nif);
	}

	public static boolean isLoopback(NetworkInterface nif) throws SocketException {
		return (Boolean) callNoArgMethod("isLoopback", nif);
	}

	private static Object callNoArgMethod(String methodName, Object object) {
		Method method = null;
		try {
			method = object.getClass().getMethod(methodName);
			try {
				return method.invoke(object);
			}
			catch (IllegalArgumentException ex) {
				throw new RuntimeException(ex);
			}
			catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
			catch (InvocationTargetException ex) {
				throw new RuntimeException(ex);
			}
		}
		catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
	}
}
