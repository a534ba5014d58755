/*
 * Lists the direct entries of a directory under privilege; File.listFiles returns null, not an
 * empty array, when the path is not a readable directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class ListFilesAction implements PrivilegedAction<File[]> {

  final File file;

  ListFilesAction(File file) {
    this.file = file;
  }

  public File[] listFiles() {
    return file.listFiles();
  }

  @Override
  public File[] run() {
    return listFiles();
  }
}
