/*
 * Boxes File.exists into a Boolean so FileUtils2.exists can run the check through
 * AccessController.doPrivileged.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class ExistsAction implements PrivilegedAction {

  final File file;

  ExistsAction(File file) {
    this.file = file;
  }

  public Boolean exists() {
    return file.exists() ? Boolean.TRUE : Boolean.FALSE;
  }

  public Object run() {
    return exists();
  }
}
