/*
 * Runs File.isDirectory as a privileged action and returns the boxed result from run; a path that
 * does not exist also gives false.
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
    return Boolean.valueOf(file.isDirectory());
  }

  @Override
  public Object run() {
    return isDirectory();
  }
}
