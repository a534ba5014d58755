package com.talnolio.jrebel.remoting.util;

import java.io.File;

/** Path helpers of the remoting client. */
public final class PathUtil {

  private PathUtil() {
  }

  /**
   * The "/"-separated path of file relative to base, or the absolute path of file when it does not
   * lie under base.
   */
  public static String getRelativePath(File base, File file) {
    String root = base.getAbsolutePath();
    String path = file.getAbsolutePath();
    if (path.equals(root)) {
      return "";
    }
    if (path.startsWith(root) && path.charAt(root.length()) == File.separatorChar) {
      return path.substring(root.length() + 1).replace(File.separatorChar, '/');
    }
    return path.replace(File.separatorChar, '/');
  }
}
