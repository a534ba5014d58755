/*
 * Accepts names ending in .jar in any letter case; ignores the directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

final class JarFileFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(".jar");
  }
}
