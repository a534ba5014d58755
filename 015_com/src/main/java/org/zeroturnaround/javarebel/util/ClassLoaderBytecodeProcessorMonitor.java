package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Tracks through MonitorUtil whether processing is under way for a class loader and type pair,
 * using a string key so matching enter, exit and isActive calls meet.
 */
public class ClassLoaderBytecodeProcessorMonitor {
  
  private static final String KEY = ClassLoaderBytecodeProcessorMonitor.class.getName();

  public static void enter(ClassLoader x, String typeName) {
    MonitorUtil.enter(key(x, typeName));
  }

  public static void exit(ClassLoader x, String typeName) {
    MonitorUtil.exit(key(x, typeName));
  }

  public static boolean isActive(ClassLoader x, String typeName) {
    return MonitorUtil.isActive(key(x, typeName));
  }

  private static String key(ClassLoader x, String typeName) {
    // Key is KEY, the slashed type name and the loader's identity hash, so "a.B" and "a/B" on one
    // loader share a key.
    return KEY + slashName(typeName) + System.identityHashCode(x);
  }

  private static String slashName(String typeName) {
    return typeName.replace('.', '/');
  }
}
