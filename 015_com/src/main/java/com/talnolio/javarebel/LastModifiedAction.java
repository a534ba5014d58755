/*
 * Reads File.lastModified under privilege and boxes it as a Long; the JDK gives 0 when the file is
 * missing or cannot be read.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class LastModifiedAction implements PrivilegedAction {

  final File file;

  LastModifiedAction(File file) {
    this.file = file;
  }

  public Long lastModified() {
    return Long.valueOf(file.lastModified());
  }

  @Override
  public Object run() {
    return lastModified();
  }
}
