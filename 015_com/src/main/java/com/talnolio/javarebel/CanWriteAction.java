/*
 * Wraps File.canWrite in a PrivilegedAction so the check can run under
 * AccessController.doPrivileged, with run returning the boxed Boolean.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class CanWriteAction implements PrivilegedAction {

  final File file;

  CanWriteAction(File file) {
    this.file = file;
  }

  public Boolean canWrite() {
    return Boolean.valueOf(file.canWrite());
  }

  @Override
  public Object run() {
    return canWrite();
  }
}
