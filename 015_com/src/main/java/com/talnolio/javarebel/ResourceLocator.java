/*
 * Looks a resource up through Object.class first. On runtimes that have java.lang.Module, it falls
 * back to the module lookups of Jdk9ResourceLocator when the first lookup finds nothing.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * A wrapper around the {@code Class#getResource(String)} and
 * {@code Class#getResourceAsStream(String)} that also supports the
 * JDK 9 modularity system.
 */
public class ResourceLocator {

  /**
   * Decided once in the static block. Jdk9ResourceLocator is touched only when this is true, so
   * that class initializes only on module-aware runtimes.
   */
  static final boolean hasModuleSystem;

  static {
    boolean mS = true;
    try {
      Class.forName("java.lang.Module");
    } catch (Exception e) {
      mS = false;
    }
    hasModuleSystem = mS;
  }

  public static InputStream getResourceAsStream(String name) {
    // The leading slash makes Object.class resolve the name from the root rather than relative to
    // its own package.
    if (!name.startsWith("/")) {
      name = "/" + name;
    }
    InputStream is = Object.class.getResourceAsStream(name);

    if (is == null && hasModuleSystem) {
      is = Jdk9ResourceLocator.getResourceStream(name);
    }
    return is;
  }

  public static URL getResource(String name) {
    if (!name.startsWith("/")) {
      name = "/" + name;
    }
    URL result = Object.class.getResource(name);

    if (result == null && hasModuleSystem) {
      result = Jdk9ResourceLocator.getResourceUrl(name);
    }
    return result;
  }

  /**
   * Maps the class name to a resource path, for example java.util.List to /java/util/List.class.
   * Returns null when no resource is found.
   */
  public static byte[] getClassBytes(Class<?> type) {
    InputStream inputStream = ResourceLocator.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class");

    if (inputStream == null) {
      return null;
    }
    return FileUtil4.getBytesAndClose(new BufferedInputStream(inputStream));
  }
}
