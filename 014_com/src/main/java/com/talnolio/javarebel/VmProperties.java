/*
 * Collects the JVM's identifying system properties into a Properties object, which is both stored
 * in the bootstrap jar and compared with it later; properties the JVM does not define are left
 * out.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

public class VmProperties {
  public static final String FULL_VERSION_PROPERTY = "java.fullversion";
  public static final String RUNTIME_VERSION_PROPERTY = "java.runtime.version";
  public static final String VERSION_PROPERTY = "java.version";
  public static final String VM_NAME_PROPERTY = "java.vm.name";
  public static final String VM_INFO_PROPERTY = "java.vm.info";
  public static final String VM_VERSION_PROPERTY = "java.vm.version";
  public static final String VM_VENDOR_PROPERTY = "java.vm.vendor";
  public static final String OS_ARCH_PROPERTY = "os.arch";

  public static Properties collectVmProperties() {
    Properties props = new Properties();
    putIfNotNull(props, VERSION_PROPERTY, System.getProperty(VERSION_PROPERTY));
    putIfNotNull(props, RUNTIME_VERSION_PROPERTY, System.getProperty(RUNTIME_VERSION_PROPERTY));
    putIfNotNull(props, FULL_VERSION_PROPERTY, System.getProperty(FULL_VERSION_PROPERTY));
    putIfNotNull(props, VM_NAME_PROPERTY, System.getProperty(VM_NAME_PROPERTY));
    putIfNotNull(props, VM_INFO_PROPERTY, System.getProperty(VM_INFO_PROPERTY));
    putIfNotNull(props, VM_VERSION_PROPERTY, System.getProperty(VM_VERSION_PROPERTY));
    putIfNotNull(props, VM_VENDOR_PROPERTY, System.getProperty(VM_VENDOR_PROPERTY));
    putIfNotNull(props, OS_ARCH_PROPERTY, System.getProperty(OS_ARCH_PROPERTY));
    return props;
  }

  /**
   * Properties is a Hashtable, which rejects null values, so absent system properties must be
   * skipped here.
   */
  private static void putIfNotNull(Map map, String name, String value) {
    if (value != null) {
      map.put(name, value);
    }
  }
}
