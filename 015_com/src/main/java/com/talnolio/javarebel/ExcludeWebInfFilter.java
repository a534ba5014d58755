/*
 * Accepts a file only when its path, with backslashes turned into slashes, contains neither
 * WEB-INF/classes nor WEB-INF/lib; any exception rejects the file.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;

class ExcludeWebInfFilter implements FileFilter {
  @Override
  public boolean accept(File pathname) {
    try {
      String path = pathname.getPath().replace('\\', '/');
      return path.indexOf("WEB-INF/classes") == -1 &&
              path.indexOf("WEB-INF/lib") == -1;
    } catch (Exception e) {
      return false;
    }
  }
}
