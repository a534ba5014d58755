/*
 * Calls five NetworkInterface queries reflectively by method name. Each wrapper casts the
 * reflective result to its own return type.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkInterfaces {

  public static byte[] getHardwareAddress(NetworkInterface iface) throws SocketException {
    // The standard method returns null when the interface has no hardware address, which
    // getActiveInterfaces treats as disqualifying.
    return (byte[])invokeNoArg("getHardwareAddress", iface);
  }

  public static boolean isUp(NetworkInterface iface) throws SocketException {
    return ((Boolean)invokeNoArg("isUp", iface)).booleanValue();
  }

  public static boolean isVirtual(NetworkInterface iface) throws SocketException {
    return ((Boolean)invokeNoArg("isVirtual", iface)).booleanValue();
  }

  public static boolean supportsMulticast(NetworkInterface iface) throws SocketException {
    return ((Boolean)invokeNoArg("supportsMulticast", iface)).booleanValue();
  }

  public static boolean isLoopback(NetworkInterface iface) throws SocketException {
    return ((Boolean)invokeNoArg("isLoopback", iface)).booleanValue();
  }

  /**
   * A missing method, an access or argument error, or an exception thrown by the target itself is
   * rethrown as an unchecked RuntimeException. The wrappers' declared SocketException therefore
   * never comes from this path.
   */
  private static Object invokeNoArg(String methodName, Object instance) {
    try {
      Method method = instance.getClass().getMethod(methodName);
      try {
        return method.invoke(instance);
      } catch (IllegalArgumentException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

}
