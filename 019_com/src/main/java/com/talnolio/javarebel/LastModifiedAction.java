package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Reads the last modified time of a file as a PrivilegedAction.
 */
final class LastModifiedAction implements PrivilegedAction {
  final File file;

  LastModifiedAction(File file) {
    this.file = file;
  }

  public Long getLastModified() {
    return Long.valueOf(file.lastModified());
  }

  /**
   * Returns a Long that is 0 for a missing file, as File.lastModified gives.
   */
  public Object run() {
    return getLastModified();
  }
}
