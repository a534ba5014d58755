/*
 * Deletes one file when run, for example through AccessController.doPrivileged, returning whether
 * File.delete succeeded as a Boolean.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
* Deletes a file as a PrivilegedAction.
*/
final class FileDeleteAction implements PrivilegedAction {
  final File file;

  FileDeleteAction(File file) {
    this.file = file;
  }

  public Boolean deleteFile() {
    return Boolean.valueOf(file.delete());
  }

  public Object run() {
    return deleteFile();
  }
}
