package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.net.NetworkInterface;

/**
 * Reads network adapter hardware addresses.
 */
class MacAddressResolver {
  private static final Logger log = LoggerFactory.getLogger(MacAddressResolver.class);

  public static final String MAC_JAVA6_PROPERTY = "rebel.mac_java6";

  private static final boolean ENABLED = true;

  /**
   * Chosen once at class load; the lookup result takes precedence over the OS-based default.
   */
  private static final HardwareAddressProvider provider = createProvider();

  /**
   * Get the network adapter address using MAC.
   * 
   * @param ni A network interface to be used.
   * 
   * @return The hardware address, or null if it could not be determined.
   */
  public static String getMacAddress(NetworkInterface ni) {
    try {
      return provider.getHardwareAddress(ni);
    } catch (Exception e) {
      log.debug("Failed to get hardware address:", e);
    }
    return null;
  }

  private static HardwareAddressProvider createProvider() {
    HardwareAddressProvider result = null;
    if (ENABLED) {
      result = ProviderLookup.findProvider();
      if (result == null) {
        // Any OS name not starting with "Windows" gets the Unix implementation.
        if (System.getProperty("os.name").startsWith("Windows")) {
          result = new WindowsAddressProvider();
        } else {
          result = new UnixAddressProvider();
        }
      }
      log.debug("Using hardware address implementation: {}", result);
    }
    return result;
  }

  /**
   * Format a byte set as colon hex.
   */
  static String formatAddress(byte[] mac) {
    return toColonHex(mac);
  }

  private static String toColonHex(byte[] mac) {
    // Null or empty input gives null, not an empty string.
    if (mac == null || mac.length == 0) {
      return null;
    }
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < mac.length; i++) {
      // Masks each byte to 0–255 and pads to two digits, e.g. {0x0A, -1} becomes "0a:ff".
      int unsigned = (mac[i] & 0xFF);
      if (unsigned < 16) { // fill leading zero
        hex.append("0");
      }
      hex.append(Integer.toHexString(unsigned));
      if (i < mac.length - 1) {
        hex.append(":");
      }
    }
    return hex.toString();
  }

  static Logger getLogger() {
    return log;
  }
}
