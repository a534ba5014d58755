/*
 * Reads MACs through NetworkInterface.getHardwareAddress, which is found by reflection so the
 * class still works on runtimes that lack that method.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

class Java6MacAddressStrategy implements MacAddressStrategy {

  public static MacAddressStrategy create() {
    Method getHardwareAddressMethod = null;
    try {
        // The NetworkInterface class is cached in a field shared through MacAddressUtil. A missing
        // method quietly gives a null strategy, and any other failure is logged as an error and
        // also gives null, so callers must check the result.
        getHardwareAddressMethod = (MacAddressUtil.networkInterfaceClass == null ? (MacAddressUtil.networkInterfaceClass = MacAddressUtil.loadClass("java.net.NetworkInterface")) : MacAddressUtil.networkInterfaceClass)
            .getDeclaredMethod("getHardwareAddress");
    } catch (NoSuchMethodException e) {
      // method "getHardwareAddress" not available - ignore
    }
    catch (Exception e) {
      MacAddressUtil.getLogger().error("Failed to get method:", e);
    }
    return getHardwareAddressMethod == null ? null : new Java6MacAddressStrategy(getHardwareAddressMethod);
  }

  private final Method getHardwareAddressMethod;

  public Java6MacAddressStrategy(Method getHardwareAddressMethod) {
    this.getHardwareAddressMethod = getHardwareAddressMethod;
  }

  public String getMacAddress(NetworkInterface i) throws Exception {
    return MacAddressUtil.formatMac((byte[]) getHardwareAddressMethod.invoke(i));

  }

  public String toString() {
    return "Java6";
  }
}
