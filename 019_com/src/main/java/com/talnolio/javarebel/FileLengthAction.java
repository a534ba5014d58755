package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Reads the length of a file as a PrivilegedAction.
 */
final class FileLengthAction implements PrivilegedAction {
  final File file;

  FileLengthAction(File file) {
    this.file = file;
  }

  public Long getLength() {
    return Long.valueOf(file.length());
  }

  /**
   * Returns a Long that is 0 for a missing file, as File.length gives.
   */
  public Object run() {
    return getLength();
  }
}
