/*
 * Boxes File.mkdir's success into a Boolean so FileUtils2.mkdir can run it under
 * AccessController.doPrivileged.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class MkdirAction implements PrivilegedAction {

  final File file;

  MkdirAction(File file) {
    this.file = file;
  }

  public Boolean mkdir() {
    return file.mkdir() ? Boolean.TRUE : Boolean.FALSE;
  }

  public Object run() {
    return mkdir();
  }
}
