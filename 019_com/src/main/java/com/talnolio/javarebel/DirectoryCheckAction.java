package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Checks whether a file is a directory as a PrivilegedAction.
 */
final class DirectoryCheckAction implements PrivilegedAction {
  final File file;

  DirectoryCheckAction(File file) {
    this.file = file;
  }

  public Boolean checkIsDirectory() {
    return Boolean.valueOf(file.isDirectory());
  }

  /**
   * Raw PrivilegedAction, so the result is an Object; FileUtil.isDirectory casts it back to
   * Boolean.
   */
  public Object run() {
    return checkIsDirectory();
  }
}
