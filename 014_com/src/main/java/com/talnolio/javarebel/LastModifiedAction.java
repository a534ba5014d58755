package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Boxes File.lastModified, which is 0 when the file is missing.
 */
final class LastModifiedAction implements PrivilegedAction {

  final File file;

  LastModifiedAction(File file) {
    this.file = file;
  }

  public Long lastModified() {
    return Long.valueOf(file.lastModified());
  }

  public Object run() {
    return lastModified();
  }
}
