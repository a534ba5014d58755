/*
 * Checks, as a privileged action, whether a file is a jar with a jrebel-bootstrap.properties
 * entry, and if so records it in BootstrapPath's shared static fields. Once a bootstrap file is
 * recorded, later checks only compare against it.
 */
package com.talnolio.jrebelbase.util;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class BootstrapJarCheck implements PrivilegedAction {

  final File file;

  BootstrapJarCheck(File file) {
    this.file = file;
  }

  public Boolean tryLoadBootstrapJar() {
    if (file.isFile() && file.getName().endsWith(".jar")) {
      try {
        // With a bootstrap jar already recorded, the answer is whether this file equals it, and no
        // jar is opened.
        if (BootstrapPath.bootstrapFile != null) {
          return BootstrapPath.bootstrapFile.equals(file);
        }
        boolean needClose = true;
        JarFile jar = new JarFile(file);
        try {
          if (jar.getEntry("jrebel-bootstrap.properties") != null) {
            // A matching jar stays open because it is handed to BootstrapPath; the finally block
            // closes it on every other exit.
            needClose = false;
            BootstrapPath.bootstrapFile = file.getAbsoluteFile();
            BootstrapPath.bootstrapJar = jar;
            // Collect bootstrap class names
            for (Enumeration e = jar.entries(); e.hasMoreElements();) {
              String name = ((JarEntry) e.nextElement()).getName();
              if (name.endsWith(".class")) {
                synchronized (BootstrapPath.class) {
                  // Drops the six-character .class suffix, e.g. com/x/Foo.class becomes com/x/Foo,
                  // under the same lock that isBootClass reads with.
                  BootstrapPath.getBootClassNames().add(name.substring(0, name.length() - 6));
                }
              }
            }

            return true;
          }
        } finally {
          if (needClose) {
            jar.close();
          }
        }
      } catch (IOException e) {
        // Ignore
      }
    }
    return false;
  }

  public Object run() {
    return tryLoadBootstrapJar();
  }
}
