/*
 * Privileged wrapper for FileUtils2.findFiles; run calls collectFilesRecursive, passing the
 * recursive flag as its resubdirs argument, which skips subdirectories named with a listed
 * resource extension.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FindFilesAction implements PrivilegedAction<File[]> {

  final File file;
  final PatternFilter filter;
  final boolean recursive;

  FindFilesAction(File file, PatternFilter filter, boolean recursive) {
    this.file = file;
    this.filter = filter;
    this.recursive = recursive;
  }

  public File[] findFiles() {
    return FileUtils2.collectFilesRecursive(file, filter, recursive);
  }

  public File[] run() {
    return findFiles();
  }
}
