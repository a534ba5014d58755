/*
 * Runs as a privileged action to test whether a file is the bootstrap jar and, on the first match,
 * records it in BootstrapRegistry. A jar counts as the bootstrap jar when it contains
 * jrebel-bootstrap.properties; it is then kept open, and each .class entry name, minus its suffix,
 * is added to the registry's set. Once one jar is recorded, later checks only compare the file
 * with it.
 */
package com.talnolio.jrebelbase.util;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class BootstrapJarCheck implements PrivilegedAction {

  final File file;

  BootstrapJarCheck(File path) {
    this.file = path;
  }

  public Boolean tryOpenBootstrapJar() {
    File path = this.file;
    if (!path.isFile() || !path.getName().endsWith(".jar")) {
      return Boolean.FALSE;
    }

    try {
      if (BootstrapRegistry.bootstrapFile != null) {
        return BootstrapRegistry.bootstrapFile.equals(path);
      }

      // Stays true unless the jar is recorded, so a non-bootstrap jar is closed in the finally
      // block while the recorded one stays open for later reads.
      boolean close = true;

      JarFile jf = new JarFile(path);
      try {
        ZipEntry ze = jf.getEntry("jrebel-bootstrap.properties");

        if (ze != null) {
          close = false;
          BootstrapRegistry.bootstrapFile = path.getAbsoluteFile();
          BootstrapRegistry.bootstrapJar = jf;

          // Scan bootstrap class names
          for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
            String entryName = e.nextElement().getName();
            if (entryName.endsWith(".class")) {
              synchronized (BootstrapRegistry.class) {
                // Drops the six characters of .class, so @x/com/foo/Bar.class becomes
                // @x/com/foo/Bar; this is done under the same lock that isBootClass uses.
                BootstrapRegistry.bootClassNames.add(entryName.substring(0, entryName.length() - 6));
              }
            }
          }

          return Boolean.TRUE;
        }
      } finally {
        if (close) {
          jf.close();
        }
      }
    } catch (IOException e) {
      // Ignore bad bootstrap.
    }
    return Boolean.FALSE;
  }

  @Override
  public Object run() {
    return tryOpenBootstrapJar();
  }
}
