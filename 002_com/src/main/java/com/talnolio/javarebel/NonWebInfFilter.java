/*
 * Rejects any file whose path lies under WEB-INF/classes or WEB-INF/lib, which also keeps
 * directory walks out of those folders.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;

class NonWebInfFilter implements FileFilter {
  public boolean accept(File file) {
    try {
      // Backslashes are turned into forward slashes so Windows paths match the forward-slash
      // patterns below.
      String fileAbsPath = file.getPath().replace('\\', '/');
      return fileAbsPath.indexOf("WEB-INF/classes") == -1 &&
             fileAbsPath.indexOf("WEB-INF/lib") == -1;
    } catch(Exception e) {
      return false;
    }
  }
}
