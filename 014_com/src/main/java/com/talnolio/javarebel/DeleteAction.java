/*
 * Runs File.delete under doPrivileged for FileUtils2.deleteFile, boxing success into a Boolean
 * that the caller unboxes.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class DeleteAction implements PrivilegedAction {

  final File file;

  DeleteAction(File file) {
    this.file = file;
  }

  public Boolean delete() {
    return file.delete() ? Boolean.TRUE : Boolean.FALSE;
  }

  public Object run() {
    return delete();
  }
}
