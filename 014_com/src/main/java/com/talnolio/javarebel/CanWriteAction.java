/*
 * Wraps File.canWrite as a privileged action, boxing the result so FileUtils2.canWrite can run it
 * under AccessController.doPrivileged.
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
    return file.canWrite() ? Boolean.TRUE : Boolean.FALSE;
  }

  public Object run() {
    return canWrite();
  }
}
