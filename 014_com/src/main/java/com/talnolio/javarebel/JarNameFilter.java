/*
 * Accepts file names ending in .jar in any letter case; the directory argument is ignored.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

final class JarNameFilter implements FilenameFilter {

  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(".jar");
  }
}
