/*
 * Holds the location, open JarFile and class names of the rebel bootstrap jar, and answers whether
 * a class name belongs to it. Class initialization scans sun.boot.class.path for the first jar
 * that BootstrapJarCheck accepts. When rebel.module_patch_dir is set, it also hands that directory
 * to ModulePatchDirLoader. The file and jar fields are written by BootstrapJarCheck, and the name
 * set is read and written under the BootstrapPath class lock.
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

public class BootstrapPath {

  volatile static File bootstrapFile;

  volatile static JarFile bootstrapJar;

  private static final Set<String> bootClassNames = new HashSet<String>();

  static {
    // Check if the bootstrap path already contains the rebel bootstrap
    String bootstrapPath = System.getProperty("sun.boot.class.path");
    if (bootstrapPath != null) {
      String[] paths = bootstrapPath.split(Pattern.quote(File.pathSeparator));
      for (String path : paths) {
        if (isRebelBootstrap(path)) {
          // Stops at the first accepted path; once one is recorded, further checks would only
          // compare against it.
          break;
        }
      }
    }

    // Initialize list of bootstrap classes from module patch directory
    String bootstrapPatchDir = System.getProperty("rebel.module_patch_dir");
    if (bootstrapPatchDir != null) {
      loadModulePatchDir(new File(bootstrapPatchDir));
    }
  }

  public static void setBootstrapPath(String bootstrapPathFile) {
    File bsFile = new File(bootstrapPathFile);
    try {
      // Uses the canonical form when it can be resolved; on IOException the path is kept as given.
      bsFile = bsFile.getCanonicalFile();
    } catch (IOException e) {
      // Ignore
    }

    checkBootstrapJar(bsFile);
  }

  /**
   * Returns a copy of buf without the first entry that checkBootstrapJar accepts, keeping the
   * order of the rest. If none was recorded yet, the check can itself record a bootstrap jar.
   */
  public static File[] removeRebelBootstrap(File[] buf) {
    List<File> locs = new ArrayList<File>(Arrays.asList(buf));
    for (Iterator<File> i = locs.iterator(); i.hasNext();) {
      File f = i.next();
      if (isBootstrapFile(f)) {
        i.remove();
        break;
      }
    }

    return locs.toArray(new File[0]);
  }

  /**
   * Checks whether the path is the rebel bootstrap jar and loads it if it is.
   */

  public static boolean isRebelBootstrap(String path) {

    File file = new File(path);
    return checkBootstrapJar(file);
  }

  private static boolean isBootstrapFile(File file) {
    return checkBootstrapJar(file);
  }

  private static boolean checkBootstrapJar(final File file) {
    // doPrivileged runs BootstrapJarCheck.run, and the Boolean it returns is unboxed here.
    return ((Boolean) AccessController.doPrivileged(new BootstrapJarCheck(file))).booleanValue();
  }

  private static void loadModulePatchDir(final File file) {
    AccessController.doPrivileged(new ModulePatchDirLoader(file));
  }

  public static File getBootstrapFile() {
    return bootstrapFile;
  }

  public static JarFile getBootstrapJar() {
    return bootstrapJar;
  }

  /**
   * A non-null parent that BootstrapClasses does not handle never yields a boot class. For a
   * handled parent the name is prefixed before the set lookup, and a null parent uses the name as
   * given.
   */
  public static boolean isBootClass(ClassLoader parent, String name) {
    if ((parent != null) && !BootstrapClasses.isHandled(parent)) {
      return false;
    }

    name = parent == null ? name : BootstrapClasses.getPrefixedName(parent, name);
    return isBootClass(name);
  }

  public static boolean isBootClass(String name) {
    synchronized (BootstrapPath.class) {
      return bootClassNames.contains(name);
    }
  }

  /**
   * Raw view of the shared set; BootstrapJarCheck locks on BootstrapPath.class around its
   * additions.
   */
  static Set getBootClassNames() {
    return bootClassNames;
  }
}
