/*
 * Holds the single recorded bootstrap jar, its file and the names of its classes, all of which
 * BootstrapJarCheck writes. Every path check goes through tryRegisterBootstrap, so asking whether
 * a file is the bootstrap jar can also register it when none is recorded yet. Class name lookups
 * synchronize on this class, the same lock BootstrapJarCheck takes when it adds names.
 */
package com.talnolio.jrebelbase.util;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class BootstrapRegistry {

  static volatile File bootstrapFile;

  static volatile JarFile bootstrapJar;

  static final Set<String> bootClassNames = new HashSet<>();

  static {
    // Look for the bootstrap jar on the boot class path.
    String bootClassPath = System.getProperty("sun.boot.class.path");
    // When sun.boot.class.path is unset, nothing is registered at class initialization; otherwise
    // entries are tried in order, and the scan stops at the first one that registers or matches.
    if (bootClassPath != null) {
      String[] files = bootClassPath.split(Pattern.quote(File.pathSeparator));
      int len = files.length;
      for (int i = 0; i < len; i++) {
        if (isRebelBootstrap(files[i])) {
          break;
        }
      }
    }
  }

  public static void setBootstrapPath(String path) {
    File file = new File(path);
    try {
      file = file.getCanonicalFile();
    } catch (IOException ignored) {}
    tryRegisterBootstrap(file);
  }

  public static File[] removeRebelBootstrap(File[] files) {

    // Copies into an ArrayList because the list from Arrays.asList is fixed-size and its iterator
    // cannot remove; only the first matching file is dropped.
    List<File> filtered = new ArrayList<>(Arrays.asList(files));

    // Hide rebel-bootstrap.
    Iterator<File> fi = filtered.iterator();
    while (fi.hasNext()) {
      if (isBootstrapFile(fi.next())) {
        fi.remove();
        break;
      }
    }
    return filtered.toArray(new File[0]);
  }

  public static boolean isRebelBootstrap(String path) {
    return tryRegisterBootstrap(new File(path));
  }

  private static boolean isBootstrapFile(File path) {
    return tryRegisterBootstrap(path);
  }

  private static boolean tryRegisterBootstrap(File path) {
    return ((Boolean) AccessController.doPrivileged(new BootstrapJarCheck(path))).booleanValue();
  }

  /**
   * Get handle for bootstrap file
   */
  public static File getBootstrapFile() {
    return bootstrapFile;
  }

  public static JarFile getBootstrapJar() {
    return bootstrapJar;
  }

  public static boolean isBootClass(ClassLoader loader, String name) {
    // We do not support this classloader, so should not even check.
    if (loader != null && !BootstrapClasses.isHandled(loader)) {
      return false;
    }
    return isBootClass(loader == null ? name : BootstrapClasses.getPrefixedName(loader, name));
  }

  public static boolean isBootClass(String name) {
    synchronized (BootstrapRegistry.class) {
      return bootClassNames.contains(name);
    }
  }

}
