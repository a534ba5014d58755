/*
 * Creates one directory under privilege; File.mkdir creates no missing parents and returns false
 * if the directory already exists.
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
    return Boolean.valueOf(file.mkdir());
  }

  @Override
  public Object run() {
    return mkdir();
  }
}
