package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
* Checks whether a file exists as a PrivilegedAction.
*/
final class FileExistsAction implements PrivilegedAction {
  final File file;

  FileExistsAction(File file) {
    this.file = file;
  }

  public Boolean checkExists() {
    return Boolean.valueOf(file.exists());
  }

  /**
   * Returns a Boolean as Object; FileUtil.exists casts it and unboxes it.
   */
  public Object run() {
    return checkExists();
  }
}
