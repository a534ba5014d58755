/*
 * Gathers the JVM, runtime and OS architecture system properties into a fresh Properties object.
 * Only the keys the running VM defines are copied, so callers get a snapshot that omits unset keys
 * rather than holding nulls.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

class JavaVersionInfo {

  public static final String JAVA_VERSION = "java.version";

  public static final String JAVA_RUNTIME_VERSION = "java.runtime.version";

  public static final String JAVA_FULL_VERSION = "java.fullversion";

  public static final String JAVA_VM_NAME = "java.vm.name";

  public static final String JAVA_VM_INFO = "java.vm.info";

  public static final String JAVA_VM_VERSION = "java.vm.version";

  public static final String JAVA_VM_VENDOR = "java.vm.vendor";

  public static final String OS_ARCH = "os.arch";


  /**
   * Collects the Java version related system properties that are set.
   */
  public static Properties getVersionProperties() {
    // A new object is built on each call, so callers may change it without touching the system
    // properties.
    Properties properties = new Properties();

    putIfNotNull(properties, JAVA_VERSION, System.getProperty(JAVA_VERSION));
    putIfNotNull(properties, JAVA_RUNTIME_VERSION, System.getProperty(JAVA_RUNTIME_VERSION));
    putIfNotNull(properties, JAVA_FULL_VERSION, System.getProperty(JAVA_FULL_VERSION));

    putIfNotNull(properties, JAVA_VM_NAME, System.getProperty(JAVA_VM_NAME));
    putIfNotNull(properties, JAVA_VM_INFO, System.getProperty(JAVA_VM_INFO));
    putIfNotNull(properties, JAVA_VM_VERSION, System.getProperty(JAVA_VM_VERSION));
    putIfNotNull(properties, JAVA_VM_VENDOR, System.getProperty(JAVA_VM_VENDOR));

    putIfNotNull(properties, OS_ARCH, System.getProperty(OS_ARCH));
    return properties;
  }

  /**
   * Properties is a Hashtable and throws NullPointerException on null values, so unset properties
   * are skipped here instead of stored.
   */
  private static void putIfNotNull(Map<Object, Object> propertiesMap, String key, String value) {
    if (value != null) {
      propertiesMap.put(key, value);
    }
  }
}
