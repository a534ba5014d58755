/*
 * Lists files under a root through FileUtils.listFilesRecursive as a privileged action, passing
 * the filter and recursion flag through unchanged; because it is typed PrivilegedAction<File[]>,
 * run needs no cast.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FilesFilterAction implements PrivilegedAction<File[]> {

  final File file;
  final PathFilter2 filter;
  final boolean recursive;

  FilesFilterAction(File file, PathFilter2 filter, boolean recursive) {
    this.file = file;
    this.filter = filter;
    this.recursive = recursive;
  }

  public File[] listFiles() {
    return FileUtils.listFilesRecursive(file, filter, recursive);
  }

  @Override
  public File[] run() {
    return listFiles();
  }
}
