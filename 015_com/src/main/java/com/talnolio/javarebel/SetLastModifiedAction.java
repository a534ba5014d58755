/*
 * Sets the modification time of a file under privilege; run returns null, so the result of
 * File.setLastModified does not reach the caller.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class SetLastModifiedAction implements PrivilegedAction<Object> {

  final File file;
  final long time;

  SetLastModifiedAction(File file, long time) {
    this.file = file;
    this.time = time;
  }

  @Override
  public Object run() {
    file.setLastModified(time);
    return null;
  }
}
