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

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * Id helper for the current JVM.
 */
public class JvmId {

  /** Logger. */
  private static final Logger log = LoggerFactory.getLogger(JvmId.class);

  /** Name of the JVM ID property. */
  private static final String jvmIdPropertyName = "rebel.jvm_id";
  
  /** Prefix for the log system properties. */
  public static final String logPropertyPrefix = "rebel.log";
  
  /** Local address. */
  public static final InetAddress localAddress = findLocalAddress();
  /** Local host address. */
  public static final String hostAddress = localAddress == null ? null : localAddress.getHostAddress();
  /** Local MAC address. */
  public static final String macAddress = Ei.getMacAddress(localAddress);
  /** JVM ID. */
  public static final String jvmId;

  static {
    // Runs after hostAddress and macAddress are set, since static fields initialize in source
    // order; resolveJvmId must see their values, not nulls.
    log.debug("MAC: {}", macAddress);
    jvmId = resolveJvmId();
  }

  /**
   * Get JVM ID.
   *
   * @return the configured JVM ID, else a computed one;
   *   might return "unknown_jvm" if cannot compute
   */
  private static String resolveJvmId() {
    // A configured rebel.jvm_id always wins; the id is computed only when the property is absent.
    String id = ConfigProperties.getString(jvmIdPropertyName);
    if (id == null) {
      id = computeJvmId();
    }
    return id;
  }

  /**
   * Computes the JVM ID by combining the local address and MAC address
   * with the properties of current JVM.
   *
   * @return Computed JVM ID.
   */
  private static String computeJvmId() {
    String val;
    try {
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      ObjectOutputStream o = new ObjectOutputStream(s);
      // The id is a hash of the serialized properties, MAC and host address; a null MAC or host
      // address is still written and hashed.
      o.writeObject((Serializable) collectJvmProperties());
      o.writeObject(macAddress);
      o.writeObject(hostAddress);
      o.flush();
      val = HexDigestUtil.md5Hex(s.toByteArray());
      log.debug("Calculated JVM ID: {}", val);
    } catch (Exception e) {
      log.warn("Could not calculate JVM ID:", e);
      // Every failure gives this same fixed id, so JVMs that fail to compute one all share it.
      val = "unknown_jvm";
    }
    return val;
  }

  private static Map collectJvmProperties() {
    final Map props = new HashMap();
    // Works on a copy, so deduping and removing keys never changes the live system properties.
    props.putAll(System.getProperties());
    // remove duplicate elements of the path properties
    dedupePathProperty(props, "java.class.path");
    dedupePathProperty(props, "java.library.path");
    dedupePathProperty(props, "sun.boot.class.path");
    // remove log properties
    for (Iterator it = props.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      if (key.startsWith(logPropertyPrefix)) {
        it.remove();
      }
    }
    return props;
  }

  /**
   * Removes duplicate path (class path and system path) elements from the specified system property.
   *
   * @param props the property map
   * @param path the path (class path or system path) key in the props map
   */
  private static void dedupePathProperty(Map props, String path) {
    String pathVal = (String) props.get(path);
    if (pathVal != null) {
      props.put(path, dedupePath(pathVal));
    }
  }

  /**
   * Removes duplicate elements of the specified path (class path and system path).
   * @param path path to process
   * @return path without duplicate elements
   */
  private static String dedupePath(String path) {
    // The HashSet drops repeats and also the input order: "a:b:a" and "b:a" give the same
    // elements, joined in HashSet iteration order.
    return path == null ? null : StringUtils.join(new HashSet(Arrays.asList(StringUtils.split(path, File.pathSeparatorChar))), File.pathSeparatorChar);
  }

  /**
   * Find local host address
   *
   * @return Local host address or null if cannot find it
   */
  private static InetAddress findLocalAddress() {
    try {
      // Only an IPv4 address is looked up; any failure gives null, which makes hostAddress null
      // too.
      Inet4Address result = Ei.getLocalIpv4Address();
      log.debug("Local IP: {}", result);
      return result;
    } catch (Exception e) {
      log.debug("Unable to get host address:", e);
      return null;
    }
  }
}
