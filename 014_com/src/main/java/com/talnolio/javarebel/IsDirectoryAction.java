/*
 * Boxes File.isDirectory into a Boolean so FileUtils2.isDirectory can run the check through
 * AccessController.doPrivileged.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class IsDirectoryAction implements PrivilegedAction {

  final File file;

  IsDirectoryAction(File file) {
    this.file = file;
  }

  public Boolean isDirectory() {
    return file.isDirectory() ? Boolean.TRUE : Boolean.FALSE;
  }

  public Object run() {
    return isDirectory();
  }
}
