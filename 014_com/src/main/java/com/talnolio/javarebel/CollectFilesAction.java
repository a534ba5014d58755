/*
 * Privileged wrapper for FileUtils2.collectFiles: run calls collectFilesFlat with the stored
 * directory and filter, returning the accepted non-directory files.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class CollectFilesAction implements PrivilegedAction<File[]> {

  final File file;
  final PatternFilter filter;

  CollectFilesAction(File file, PatternFilter filter) {
    this.file = file;
    this.filter = filter;
  }

  public File[] collectFiles() {
    return FileUtils2.collectFilesFlat(file, filter);
  }

  public File[] run() {
    return collectFiles();
  }
}
