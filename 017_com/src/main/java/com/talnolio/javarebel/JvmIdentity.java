package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is responsible for identifying JVM instance in a persistent way.
 */
public class JvmIdentity {

  private static final Logger log = LoggerFactory.getLogger(JvmIdentity.class);
  /*
   * Local host address.
   */
  public static final InetAddress localAddress;
  /**
   * Local address in string representation.
   */
  public static final String localHostAddress;
  /**
   * Local NIC's MAC.
   */
  public static final String macAddress;
  /**
   * JVM identifier. It's taken from the <code>rebel.jvm_id</code> property or computed by hashing the JVM
   * properties collected by {@link #collectJvmProperties()}, the MAC and the local host address.
   * If it cannot be computed, <code>"unknown_jvm"</code> is used instead.
   */
  public static final String jvmId;

  static {
    // Order matters: jvmId hashes macAddress and localHostAddress, so both must be set before it.
    localAddress = findLocalAddress();
    // Null when no IPv4 address was found.
    localHostAddress = (localAddress == null) ? null : localAddress.getHostAddress();
    macAddress = NetworkAddressUtil.getMacAddress(localAddress);
    log.debug("MAC: {}", macAddress);
    jvmId = resolveJvmId();
  }

  private static String resolveJvmId() {
    // Get JVM id from property or auto-calculate it.
    String id = PropertyReader.getProperty("rebel.jvm_id");
    // An explicit rebel.jvm_id takes precedence and skips hashing entirely.
    if (id == null) {
      id = calculateJvmId();
    }
    return id;
  }


  /**
   * Calculates identifier of a JVM by hashing as much properties of JVM as possible.
   * @return id
   */
  private static String calculateJvmId() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(buffer);
      os.writeObject((Serializable) collectJvmProperties());
      os.writeObject(macAddress);
      os.writeObject(localHostAddress);
      os.flush();
      String id = HashUtil.hashBytes(buffer.toByteArray());
      log.debug("Calculated JVM ID: {}", id);
      return id;
    } catch (Exception e) {
      log.warn("Could not calculate JVM ID:", e);
      return "unknown_jvm";
    }
  }

  /**
   * This method collects JVM properties that would mostly be the same when
   * JVM is restarted on the local host.
   *
   * @return a map of properties
   */
  private static Map collectJvmProperties() {
    // Works on a copy, so normalizing and removing entries never alters the live system
    // properties.
    Map map = new HashMap();
    map.putAll(System.getProperties());

    // Deal with OS-specific path strings
    normalizePathProperty(map, "java.class.path");
    normalizePathProperty(map, "java.library.path");
    normalizePathProperty(map, "sun.boot.class.path");

    // remove our own properties
    Iterator iter = map.keySet().iterator();
    while (iter.hasNext()) {
      String prop = (String) iter.next();
      // Dropping rebel.log* settings keeps the id unchanged when only logging options change.
      if (prop.startsWith("rebel.log")) {
        iter.remove();
      }
    }

    return map;
  }

  private static void normalizePathProperty(Map props, String propName) {
    String path = (String)props.get(propName);
    if (path != null) {
        props.put(propName, normalizePath(path));
    }
  }

  /**
   * Splits on the platform path separator and rejoins through a HashSet. This drops duplicates and
   * the original order: "a:b:a" keeps only a and b, in set order.
   */
  private static String normalizePath(String pathString) {
    if (pathString == null) return null;
    String[] parts = StringUtils.split(pathString, File.pathSeparatorChar);
    return StringUtils.join(new HashSet(Arrays.asList(parts)), File.pathSeparatorChar);
  }

  /**
   * Any lookup failure is logged at debug level and yields null.
   */
  private static InetAddress findLocalAddress() {
    try {
      Inet4Address inetAddress = NetworkAddressUtil.getLocalIpv4Address();
      log.debug("Local IP: {}", inetAddress);
      return inetAddress;
    } catch (Exception e) {
      log.debug("Unable to get host address:", e);
    }
    return null;
  }

}
