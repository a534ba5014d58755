/*
 * Collects selected JVM and OS system properties into a Properties object that BootstrapManager
 * stores in the bootstrap jar. Properties rejects null values, so putIfNotNull leaves out any
 * property this JVM does not define. The result is a new object on each call, so the caller can
 * add its own keys.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

public class SystemInfo {

    public static final String JAVA_FULL_VERSION_KEY = "java.fullversion";
    public static final String JAVA_RUNTIME_VERSION_KEY = "java.runtime.version";
    public static final String JAVA_VERSION_KEY = "java.version";
    public static final String JAVA_VM_NAME_KEY = "java.vm.name";
    public static final String JAVA_VM_INFO_KEY = "java.vm.info";
    public static final String JAVA_VM_VERSION_KEY = "java.vm.version";
    public static final String JAVA_VM_VENDOR_KEY = "java.vm.vendor";
    public static final String OS_ARCH_KEY = "os.arch";

    /**
     * The keys all come from System.getProperty, so the content reflects the running JVM when the
     * jar is written.
     */
    public static Properties collectVersionProperties() {
        final Properties properties = new Properties();

        putIfNotNull(properties, JAVA_VERSION_KEY, System.getProperty(JAVA_VERSION_KEY));
        putIfNotNull(properties, JAVA_RUNTIME_VERSION_KEY, System.getProperty(JAVA_RUNTIME_VERSION_KEY));
        putIfNotNull(properties, JAVA_FULL_VERSION_KEY, System.getProperty(JAVA_FULL_VERSION_KEY));

        putIfNotNull(properties, JAVA_VM_NAME_KEY, System.getProperty(JAVA_VM_NAME_KEY));
        putIfNotNull(properties, JAVA_VM_INFO_KEY, System.getProperty(JAVA_VM_INFO_KEY));
        putIfNotNull(properties, JAVA_VM_VERSION_KEY, System.getProperty(JAVA_VM_VERSION_KEY));
        putIfNotNull(properties, JAVA_VM_VENDOR_KEY, System.getProperty(JAVA_VM_VENDOR_KEY));
        putIfNotNull(properties, OS_ARCH_KEY, System.getProperty(OS_ARCH_KEY));

        return properties;
    }

    private static void putIfNotNull(Map map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

}
