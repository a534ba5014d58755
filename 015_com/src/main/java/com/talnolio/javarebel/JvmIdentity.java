/*
 * Computes, once at class initialization, the values that set this JVM apart: the local IPv4
 * address, its text form, a MAC address looked up from that address, and an ID string. The ID
 * comes from the rebel.jvm_id setting when that is present. Otherwise it is an MD5 hex digest of
 * the serialized system properties, MAC and host address, with path lists reduced to unique
 * entries and rebel.log keys dropped. Any failure in that calculation yields "unknown_jvm".
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Static fields with information that identifies this JVM from others.
 */
public class JvmIdentity {

  private static final Logger LOG = LoggerFactory.getLogger(JvmIdentity.class);

  public static final String LOG_FILE_NAME = "rebel.log";

  /**
   * Local IPv4 address of this host, or null if it could not be determined.
   */
  public static final InetAddress LOCAL_ADDRESS;

  public static final String LOCAL_HOST_ADDRESS;

  public static final String MAC_ADDRESS;

  /**
   * Some string that I am pretty sure identifies this JVM among other in the
   * network.
   */
  public static final String JVM_ID;

  static {
    // Order matters here: calculateJvmId reads MAC_ADDRESS and LOCAL_HOST_ADDRESS, so JVM_ID is
    // assigned last, or those fields would still be null inside the digest.
    LOCAL_ADDRESS = detectLocalAddress();
    LOCAL_HOST_ADDRESS = LOCAL_ADDRESS == null ? null : LOCAL_ADDRESS.getHostAddress();
    MAC_ADDRESS = NetworkUtil.getMacAddress(LOCAL_ADDRESS);
    LOG.debug("MAC: {}", MAC_ADDRESS);

    JVM_ID = resolveJvmId();
  }

  private static String resolveJvmId() {
    String pid = PluginConfig.getSetting("rebel.jvm_id");
    if (pid == null) {
      pid = calculateJvmId();
    }
    return pid;
  }

  private static String calculateJvmId() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      {
        Map<Object, Object> props = collectJvmProperties();
        // The cast holds because HashMap is Serializable, and the serialized form makes the hash
        // depend on every key and value.
        oos.writeObject((Serializable) props);
        oos.writeObject(MAC_ADDRESS);
        oos.writeObject(LOCAL_HOST_ADDRESS);
      }
      oos.flush();
      byte[] content = baos.toByteArray();
      MessageDigest digest = MessageDigest.getInstance("MD5", ProviderHolder.getProvider());
      byte[] md5 = digest.digest(content);
      String jvmId = HexUtil.toHex(md5);
      LOG.debug("Calculated JVM ID: {}", jvmId);
      return jvmId;
    } catch (Exception e) {
      LOG.warn("Could not calculate JVM ID:", e);
      return "unknown_jvm";
    }
  }

  private static Map<Object, Object> collectJvmProperties() {
    Map<Object, Object> props = new HashMap<Object, Object>();
    for (Map.Entry entry : System.getProperties().entrySet()) {
      props.put(entry.getKey(), entry.getValue());
    }
    normalizePathProperty(props, "java.class.path");
    normalizePathProperty(props, "java.library.path");
    normalizePathProperty(props, "sun.boot.class.path");

    // Keys starting with rebel.log are removed, so a different log file setting does not change
    // the ID. A non-String key would throw here and end in the unknown_jvm fallback.
    for (Iterator<Object> it = props.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      if (key.startsWith(LOG_FILE_NAME)) {
        it.remove();
      }
    }
    return props;
  }

  private static void normalizePathProperty(Map<Object, Object> props, String propName) {
    String path = (String) props.get(propName);
    if (path != null) {
      path = deduplicatePath(path);
      props.put(propName, path);
    }
  }

  private static String deduplicatePath(String path) {
    if (path == null) {
      return null;
    }

    // Entries pass through a HashSet. On a system using ':' as separator, "a:b:a" therefore
    // becomes a and b once each, joined in set order rather than the original order.
    String[] dirs = TextUtil.split(path, File.pathSeparatorChar);
    Set dirsHash = new HashSet(Arrays.asList(dirs));
    path = TextUtil.join(dirsHash, File.pathSeparatorChar);
    return path;
  }

  /**
   * Returns null instead of failing, which then leaves LOCAL_HOST_ADDRESS null as well.
   */
  private static InetAddress detectLocalAddress() {
    try {
      Inet4Address ip = NetworkUtil.getLocalAddress();
      LOG.debug("Local IP: {}", ip);
      return ip;
    } catch (Exception e) {
      LOG.debug("Unable to get host address:", e);
      return null;
    }
  }
}
