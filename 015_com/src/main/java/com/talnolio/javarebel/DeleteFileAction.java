/*
 * Deletes one file as a privileged action, boxing the success flag from File.delete so run can
 * return it as an Object.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class DeleteFileAction implements PrivilegedAction {

  final File file;

  DeleteFileAction(File file) {
    this.file = file;
  }

  public Boolean delete() {
    return Boolean.valueOf(file.delete());
  }

  @Override
  public Object run() {
    return delete();
  }
}
