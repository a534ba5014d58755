package com.talnolio.jrebelbase.util;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Records the classes of the module patch directory (rebel.module_patch_dir) as boot classes:
 * every .class entry of every jar in it, in slash form without the suffix, prefixed for its
 * module's loader as the bootstrap jar's entries are (see BootstrapJarCheck).
 */
class ModulePatchDirLoader implements PrivilegedAction<Void> {

  private final File dir;

  ModulePatchDirLoader(File dir) {
    this.dir = dir;
  }

  @Override
  public Void run() {
    File[] jars = dir.listFiles();
    if (jars == null) {
      return null;
    }
    for (File jar : jars) {
      if (!jar.isFile() || !jar.getName().endsWith(".jar")) {
        continue;
      }
      // A jar is named after its module; a module that a non-null loader (the platform loader)
      // defines has its classes recorded under the loader-prefixed name that
      // BootstrapPath.isBootClass(loader, name) looks up.
      ClassLoader loader = ModuleLayer.boot().findModule(jar.getName().substring(0, jar.getName().length() - 4))
          .map(Module::getClassLoader).orElse(null);
      try (JarFile jf = new JarFile(jar)) {
        for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
          String entryName = e.nextElement().getName();
          if (entryName.endsWith(".class")) {
            String name = entryName.substring(0, entryName.length() - 6);
            synchronized (BootstrapPath.class) {
              BootstrapPath.getBootClassNames().add(loader == null ? name : BootstrapClasses.getPrefixedName(loader, name));
            }
          }
        }
      } catch (IOException e) {
        // An unreadable jar adds no names.
      }
    }
    return null;
  }
}
