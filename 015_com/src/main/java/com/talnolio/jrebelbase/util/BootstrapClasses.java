/*
 * Serves replacement class bytes and resources from the registered bootstrap jar. A class is
 * replaced only when its loader's class name is in the isHandled list and BootstrapRegistry holds
 * the class's loader-prefixed name; otherwise callers get back the bytes or buffer they passed in.
 * A missing jar, a missing entry or an IOException makes the entry reader return null.
 */
package com.talnolio.jrebelbase.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class BootstrapClasses {

  /**
   * Do we support this classloader.
   */
  public static boolean isHandled(ClassLoader loader) {
    String name = loader.getClass().getName();
    return "sun.misc.Launcher$ExtClassLoader".equals(name)
        || "sun.misc.Launcher$AppClassLoader".equals(name)
        || "jdk.internal.loader.ClassLoaders$PlatformClassLoader".equals(name)
        || "jdk.internal.loader.ClassLoaders$AppClassLoader".equals(name)
        || "com.oracle.classloader.weblogic.LaunchClassLoader".equals(name);
  }

  public static String getPrefixedName(ClassLoader loader, String className) {
    return '@' + loader.getClass().getName() + "/" + className;
  }

  /**
   * Get bootstrapped replacements from the bootstrap jar entry of the given name.
   */
  private static byte[] readBootstrapEntry(String className) {
    JarFile bootstrap = BootstrapRegistry.getBootstrapJar();
    try {
      ZipEntry e = bootstrap == null ? null : bootstrap.getEntry(className);
      if (e == null) {
        return null;
      }
      InputStream is = bootstrap.getInputStream(e);
      try {
        return readFully(is, (int) e.getSize());
      } finally {
        is.close();
      }
    } catch (IOException e) {}
    return null;
  }

  private static byte[] readBootstrapClass(ClassLoader loader, String className) {

    // Check loader works.
    if (!isHandled(loader)) {
      return null;
    }

    // Dots become slashes so that com.foo.Bar matches the entry-path form com/foo/Bar, which is
    // the form stored in bootClassNames.
    className = getPrefixedName(loader, className.replace('.', '/'));

    // Check if this class was bootstrapped.
    if (!BootstrapRegistry.isBootClass(className)) {
      return null;
    }

    // The registry stores names without the .class suffix, so the suffix is added back to find the
    // jar entry.
    return readBootstrapEntry(className + ".class");

  }

  public static byte[] findBootstrappedClass(ClassLoader loader, String className, byte[] bytes) {
    byte[] boot = readBootstrapClass(loader, className);
    if (boot != null) {
      return boot;
    }
    return bytes;
  }

  public static InputStream findBootstrappedResource(String name) {
    byte[] data = readBootstrapEntry(name);
    if (data != null) {
      return new ByteArrayInputStream(data);
    }
    return null;
  }

  public static ByteBuffer findBootstrappedClass(ClassLoader loader, String className, ByteBuffer original) {
    byte[] boot = readBootstrapClass(loader, className);
    if (boot != null) {
      return ByteBuffer.wrap(boot);
    }
    return original;
  }

  private static byte[] readFully(InputStream content, int size) throws IOException {
    byte[] buffer = new byte[size];
    int len;
    int offs = 0;
    // Loops because a single read may return fewer bytes than requested; each pass continues
    // filling from offs onward.
    do {
      len = content.read(buffer, offs, size - offs);
      offs += len;
    } while (len > 0);
    return buffer;
  }

}
