/*
 * Builds a Properties snapshot of selected JVM, runtime and OS system properties under their own
 * names, leaving out any that are unset.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

/**
 * Returns a properties object related to the in-use version of java.
 */
class JavaVersionProperties {
  /**
   * Read like the others and simply absent from the result when the property is not set.
   */
  public static final String FULL_VERSION_KEY = "java.fullversion";
  public static final String RUNTIME_VERSION_KEY = "java.runtime.version";
  public static final String VERSION_KEY = "java.version";

  public static final String VM_NAME_KEY = "java.vm.name";
  public static final String VM_INFO_KEY = "java.vm.info";
  public static final String VM_VERSION_KEY = "java.vm.version";
  public static final String VM_VENDOR_KEY = "java.vm.vendor";

  public static final String OS_ARCH_KEY = "os.arch";

  public static Properties getVersionProperties() {
    Properties props = new Properties();

    putIfNotNull(props, VERSION_KEY, System.getProperty(VERSION_KEY));
    putIfNotNull(props, RUNTIME_VERSION_KEY,System.getProperty(RUNTIME_VERSION_KEY));
    putIfNotNull(props, FULL_VERSION_KEY, System.getProperty(FULL_VERSION_KEY));

    putIfNotNull(props, VM_NAME_KEY, System.getProperty(VM_NAME_KEY));
    putIfNotNull(props, VM_INFO_KEY, System.getProperty(VM_INFO_KEY));
    putIfNotNull(props, VM_VERSION_KEY, System.getProperty(VM_VERSION_KEY));
    putIfNotNull(props, VM_VENDOR_KEY, System.getProperty(VM_VENDOR_KEY));

    putIfNotNull(props, OS_ARCH_KEY, System.getProperty(OS_ARCH_KEY));
    return props;
  }

  /**
   * Properties extends Hashtable, which throws NullPointerException on a null value, so unset
   * system properties must be filtered out before putting.
   */
  private static void putIfNotNull(Map props, String key, String val) {
    if (val != null) {
      props.put(key, val);
    }
  }

}
