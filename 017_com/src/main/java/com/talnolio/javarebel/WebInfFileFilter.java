package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;

/** File filter excluding "WEB-INF/classes" and "WEB-INF/lib" contents. */
class WebInfFileFilter implements FileFilter {

  private WebInfFileFilter() {}

  /**
   * Backslashes are turned into slashes so Windows paths match too. Any exception rejects the
   * file.
   */
  public boolean accept(File pathname) {
    try {
      String absPath = pathname.getPath().replace('\\', '/');
      if (absPath.indexOf("WEB-INF/classes") > -1 || absPath.indexOf("WEB-INF/lib") > -1) {
        return false;
      } else {
        return true;
      }
    } catch (Exception ex) {
      // ignore
    }
    return false;
  }

  // package-level access to the private constructor
  WebInfFileFilter(AccessToken token) {
    this();
  }
}
