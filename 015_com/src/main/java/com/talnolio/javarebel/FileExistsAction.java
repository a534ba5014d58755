/*
 * Checks File.exists as a privileged action; run returns the boxed Boolean typed as Object, so
 * callers must cast it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileExistsAction implements PrivilegedAction {

  final File file;

  FileExistsAction(File file) {
    this.file = file;
  }

  public Boolean exists() {
    return Boolean.valueOf(file.exists());
  }

  @Override
  public Object run() {
    return exists();
  }
}
