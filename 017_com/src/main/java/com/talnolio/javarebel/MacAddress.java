package com.talnolio.javarebel;

import java.net.NetworkInterface;

/**
 * Utility class that allows to find a hardware address (Media Access Control)
 * of a given network interface card.
 * 
 */
/*default*/class MacAddress {

  private final static com.talnolio.bundled.org.slf4j.Logger log = com.talnolio.bundled.org.slf4j.LoggerFactory.getLogger(MacAddress.class);
  
  /**
   * The Java 6 lookup is used unless rebel.mac_java6 is set to a value other than "true".
   */
  private static final boolean useJava6Lookup = Configuration2.getBooleanPropertyOrDefault("rebel.mac_java6", true);

  private static final HardwareAddressProvider provider = createProvider();

  /**
   * Returns a colon-separated representation of the hardware address bytes.
   * Returns <code>null</code> if the hardware address cannot be retrieved for any reason.
   */
  public static String getHardwareAddress(NetworkInterface ni) {
    // Catches Throwable, so any provider failure, including an Error, becomes null.
    try {
      return provider.getHardwareAddress(ni);
    } catch (Throwable e) {
      log.debug("Failed to get hardware address:", e);
      return null;
    }
  }

  /**
   * Falls back to parsing command output, with ipconfig on Windows and ifconfig elsewhere, when
   * the Java 6 reader is disabled or create returns null.
   */
  private static HardwareAddressProvider createProvider() {
    HardwareAddressProvider p = null;

    if (useJava6Lookup) {
      p = Java6MacReader.create();
    }

    if (p == null) {
      if (System.getProperty("os.name").startsWith("Windows")) {
        p = new IpConfigMacReader();
      } else {
        p = new IfConfigMacReader();
      }
    }

    log.info("Using hardware address implementation: {}", p);

    return p;
  }

  /**
   * Each byte becomes two lowercase hex digits, joined by colons. For example, {0x0A, 0xFF, 0x01}
   * gives "0a:ff:01". Null or empty input gives null.
   */
  private static String formatBytes(byte mac[]) {
    if (mac == null || mac.length == 0) {
      return null;
    }
    
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < mac.length; i++) {
      // Masking maps negative bytes into 0..255, so -1 prints "ff", not a sign-extended value.
      int t = (mac[i] & 0xff);
      if (t < 16) {
        buf.append("0");
      }
      buf.append(Integer.toHexString(t));

      if (i < mac.length - 1) {
        buf.append(":");
      }
    }

    return buf.toString();
  }
  
  static com.talnolio.bundled.org.slf4j.Logger getLog() {
    return log;
  }
  
  static String formatAddress(byte[] raw) {
    return formatBytes(raw);
  }
  
}
