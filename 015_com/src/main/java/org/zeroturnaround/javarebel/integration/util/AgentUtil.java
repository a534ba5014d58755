/*
 * Finds the jar file a class was loaded from and picks a native library file name for the current
 * platform. getJarFileForClass turns a class into its ".class" resource path and resolves it
 * through the class's loader. It then hands the URL to ResourceUtils, which reduces it to the
 * enclosing jar and converts that to a File. getNativeLibName chooses the name from the OS and
 * architecture checks in EnvironmentUtil.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class AgentUtil {
  public static File getRebelJarPath() {
    return getJarFileForClass(AgentUtil.class);
  }

  public static File getJarFileForClass(Class<?> clazz) {
    ClassLoader cl = clazz.getClassLoader();
    // A null loader means the class came from the bootstrap loader, so the lookup falls back to
    // the system class loader.
    if (cl == null) {
      cl = MiscUtil.getSystemClassLoader();
    }
    // For example, a.b.C becomes "a/b/C.class", the path form that getResource expects.
    String resourceName = clazz.getName().replace('.', '/') + ".class";
    if (cl == null) {
      return getJarFileForURL(ClassLoader.getSystemResource(resourceName));
    }
    else {
      return getJarFileForURL(cl.getResource(resourceName));
    }
  }

  private static File getJarFileForURL(URL url) {
    return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
  }

  public static String getNativeLibName(boolean is64bit) {
    String libName = null;
    if (EnvironmentUtil.isLinux()) {
      libName = is64bit ? "libjrebel64.so" : "libjrebel32.so";
    }
    else if (EnvironmentUtil.isWindows()) {
      libName = is64bit ? "jrebel64.dll" : "jrebel32.dll";
    }
    else if (EnvironmentUtil.isMac()) {
      libName = is64bit ? "libjrebel64.dylib" : "libjrebel32.dylib";
    }
    // Null when the OS is none of Linux, Windows or Mac.
    return libName;
  }

  public static String getNativeLibName() {
    if (EnvironmentUtil.isAmd64()) {
      return getNativeLibName(true);
    }
    else if (EnvironmentUtil.isX86()) {
      return getNativeLibName(false);
    }
    // Null for any other architecture, for example aarch64.
    return null;
  }
}
