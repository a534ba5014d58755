/*
 * Typed privileged wrapper for FileUtils2.setLastModified; run applies the stored time, ignores
 * File.setLastModified's success flag and returns null.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class SetLastModifiedAction implements PrivilegedAction<Object> {

  final File file;
  final long lastModified;

  SetLastModifiedAction(File file, long lastModified) {
    this.file = file;
    this.lastModified = lastModified;
  }

  public Object run() {
    file.setLastModified(lastModified);
    return null;
  }
}
