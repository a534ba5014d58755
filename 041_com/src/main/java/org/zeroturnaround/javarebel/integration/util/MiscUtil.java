/*
 * Reads platform facts from system properties once, when the class initializes, and serves them
 * through static getters, so later property changes are not seen. It also formats objects, classes
 * and arrays for log messages by identity rather than by their own toString, appends to Class
 * arrays without touching the input, and reads or swaps class loaders inside privileged blocks.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Locale;

public abstract class MiscUtil {
  
  /**
   * The version is compared as a string, not as a number: "1.6" and "10" both sort after "1.5"
   * because '6' > '5' and '0' > '.', so later versions also count.
   */
  private static final boolean isJava5 = 
    System.getProperty("java.specification.version").compareTo("1.5") >= 0;
  
  private static final boolean isJava6 = 
    System.getProperty("java.specification.version").compareTo("1.6") >= 0;
  
  /**
   * Locale.ENGLISH keeps upper-casing independent of the default locale; under a Turkish locale
   * "Linux" would become "LİNUX" and miss the match below.
   */
  private static final boolean isWindows = 
    System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS") != -1;
  
  private static final boolean isWindows9x = 
    System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS 9") != -1 ||
    System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("NDOWS ME") != -1;
  
  /**
   * An absent sun.arch.data.model counts as 32-bit, so is64bit reports false on a JVM that does
   * not set the property.
   */
  private static final boolean is32bit = System.getProperty("sun.arch.data.model") == null || 
          System.getProperty("sun.arch.data.model").equals("32");
  
  private static final boolean isMac = 
    System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("MAC") != -1;
  
  private static final boolean isLinux = 
    System.getProperty("os.name").toUpperCase(Locale.ENGLISH).indexOf("LINUX") != -1;
  
  private static final boolean isAmd64 =
    "amd64".equals(System.getProperty("os.arch"));
  
  
  public static boolean isJava5() {
    return isJava5;
  }
  
  public static boolean isJava6() {
    return isJava6;
  }
  
  public static boolean isWindows() {
    return isWindows;
  }

  public static boolean isWindows9x() {
    return isWindows9x;
  }
  
  public static boolean is32bit() {
    return is32bit;
  }
  
  public static boolean is64bit() {
    return !is32bit;
  }
  
  public static boolean isMac() {
    return isMac;
  }
  
  public static boolean isLinux() {
    return isLinux;
  }
  
  public static boolean isAmd64() {
    return isAmd64;
  }

  /**
   * Uses the identity hash instead of hashCode and never calls the object's own toString; an
   * identity hash of 255 gives "java.lang.Object@ff".
   */
  public static String identityToString(Object o) {
    if (o == null) return "null";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
  
  public static String identityToString(Class<?> c) {
    if (c == null) return "null";
    // The loader is formatted through the Object overload; bootstrap classes have a null loader
    // and print as "java.lang.String@null".
    return (c.getName() + "@" + identityToString(c.getClassLoader()));
  }
  
  public static String identityToString(Class<?>[] ca) {
    if (ca == null) return "null";
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    for (int i = 0; i < ca.length; i++) {
      sb.append(identityToString(ca[i]));
      if (i < ca.length - 1) sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }
  
  public static String dumpToString(Object o) {
    if (o == null) return "null";
    
    // Only classes under this package prefix get their own toString; any other object is shown by
    // identity.
    if (o.getClass().getName().startsWith("org.zeroturnaround.javarebel")) return o.toString();
    return identityToString(o);
  }
  
  /**
   * Returns the Collection's elements in a String, separated by ", "
   * and enclosed in brackets.
   * 
   * @param collection - a <code>Collection</code> having items.
   * @return if collection is null's returns 'null', else the string contents
   *         of <code>Collection</code>.
   * 
   */
  public static String toString(Collection<Object> collection) {
    return (collection == null) ? "null" : toString(collection.toArray());
  }

  public static String toString(Object[] o) {
    if (o == null) return "null";
    final int iMax = o.length - 1;
    if (iMax == -1) return "[]";
    StringBuffer b = new StringBuffer();
    b.append('[');
    // The loop has no end test and returns after the last element, so {1, null} becomes "[1,
    // null]"; an empty array was already answered with "[]".
    for (int i = 0; ; i++) {
        b.append(String.valueOf(o[i]));
        if (i == iMax)
            return b.append(']').toString();
        b.append(", ");
    }
  }

  public static Class<?>[] add(Class<?>[] array, Class<?> c) {
    // A null class returns the same array unchanged, even when that array is null; otherwise a new
    // array one longer is built and the input is never modified.
    if(c == null) return array;
    if(array == null || array.length == 0) return new Class[]{c};
    Class<?>[] tmp = new Class[array.length + 1];
    System.arraycopy(array, 0, tmp, 0, array.length);
    tmp[array.length] = c;
    return tmp;
  }
  
  public static ClassLoader getSystemClassLoader() {
    PrivilegedAction<ClassLoader> action = new PrivilegedAction<ClassLoader>() {
      public ClassLoader run() {
        return ClassLoader.getSystemClassLoader();
      }
    };
    // doPrivileged lets the call succeed under a security manager with this class's permissions,
    // even if callers further up the stack lack them.
    return AccessController.doPrivileged(action);
  }
  
  public static final ClassLoader getContextClassLoader() {
    PrivilegedAction<ClassLoader> action = new PrivilegedAction<ClassLoader>() {
      public ClassLoader run() {
        return Thread.currentThread().getContextClassLoader();
      }
    };
    return AccessController.doPrivileged(action);
  }
  
  /**
   * Returns the previous loader so the caller can put it back, usually in a finally block, once
   * its work under the new loader is done.
   */
  public static final ClassLoader setContextClassLoader(final ClassLoader loader) {
    PrivilegedAction<ClassLoader> action = new PrivilegedAction<ClassLoader>() {
      public ClassLoader run() {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(loader);
        return old;
      }
    };
    return AccessController.doPrivileged(action);
  }
  
}
