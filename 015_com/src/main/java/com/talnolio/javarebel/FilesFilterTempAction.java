/*
 * Works like the filtered listing action but carries an extra skipTemp flag; all four values go
 * unchanged to FileUtils.listFilesFiltered when run executes under privilege, and the result comes
 * back typed as File[].
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FilesFilterTempAction implements PrivilegedAction<File[]> {

  final File file;
  final PathFilter2 filter;
  final boolean recursive;
  final boolean skipTemp;

  FilesFilterTempAction(File file, PathFilter2 filter, boolean recursive, boolean skipTemp) {
    this.file = file;
    this.filter = filter;
    this.recursive = recursive;
    this.skipTemp = skipTemp;
  }

  public File[] listFiles() {
    return FileUtils.listFilesFiltered(file, filter, recursive, skipTemp);
  }

  @Override
  public File[] run() {
    return listFiles();
  }
}
