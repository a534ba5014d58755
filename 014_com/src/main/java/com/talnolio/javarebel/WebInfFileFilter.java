/*
 * Rejects any file whose slash-normalized path contains WEB-INF/classes or WEB-INF/lib, so those
 * subtrees are never listed or descended into. Any exception also rejects the file.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;

/**
 * Excludes:
 * WEB-INF/lib/*
 * WEB-INF/classes/*
 */
class WebInfFileFilter implements FileFilter {

  public boolean accept(File file) {
    try {
      String path = file.getPath().replace('\\', '/');
      if (path.indexOf("WEB-INF/classes") > -1) {
        return false;
      }
      if (path.indexOf("WEB-INF/lib") > -1) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

}
