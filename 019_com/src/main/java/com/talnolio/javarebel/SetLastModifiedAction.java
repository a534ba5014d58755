package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Works as a PrivilegedAction. This action has no result.
 */
final class SetLastModifiedAction implements PrivilegedAction<Object> {
  final File file;
  final long lastModified;

  SetLastModifiedAction(File file, long lastModified) {
    this.file = file;
    this.lastModified = lastModified;
  }

  /**
   * Always returns null. Whether the timestamp actually changed is not reported.
   */
  public Object run() {
    file.setLastModified(lastModified);
    return null;
  }
}
