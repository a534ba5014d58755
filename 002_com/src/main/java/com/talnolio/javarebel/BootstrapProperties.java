/*
 * Builds a fresh Properties holding JVM and operating-system identification values copied from
 * System properties: the Java version strings, the VM name, info, version and vendor, and the OS
 * architecture. Each entry is stored under the same key as the system property it was read from.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

class BootstrapProperties {
	
	public static final String JAVA_FULL_VERSION = "java.fullversion";
	public static final String JAVA_RUNTIME_VERSION = "java.runtime.version";
	public static final String JAVA_VERSION = "java.version";
	public static final String VM_NAME = "java.vm.name";
	public static final String VM_INFO = "java.vm.info";
	public static final String VM_VERSION = "java.vm.version";
	public static final String VM_VENDOR = "java.vm.vendor";
	public static final String OS_ARCH = "os.arch";
	
	
	public static Properties create() {
		Properties props = new Properties();
		
		putIfNotNull(props, JAVA_VERSION, System.getProperty(JAVA_VERSION));
		putIfNotNull(props, JAVA_RUNTIME_VERSION, System.getProperty(JAVA_RUNTIME_VERSION));
		putIfNotNull(props, JAVA_FULL_VERSION, System.getProperty(JAVA_FULL_VERSION));
		putIfNotNull(props, VM_NAME, System.getProperty(VM_NAME));
		putIfNotNull(props, VM_INFO, System.getProperty(VM_INFO));
		putIfNotNull(props, VM_VERSION, System.getProperty(VM_VERSION));
		putIfNotNull(props, VM_VENDOR, System.getProperty(VM_VENDOR));
		
		putIfNotNull(props, OS_ARCH, System.getProperty(OS_ARCH));
		
		return props;
	}
	
	/**
	 * Properties is a Hashtable and rejects null values, so a property the running VM does not
	 * define is left out rather than causing an exception.
	 */
	private static void putIfNotNull(Map m, String key, String value) {
		if (value != null)
			m.put(key, value);
	}
}
