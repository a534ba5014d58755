/*
 * Runs File.getCanonicalPath as a PrivilegedExceptionAction, so an IOException reaches
 * FileUtils2.getCanonicalPath wrapped in PrivilegedActionException, which unwraps it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

final class CanonicalPathAction implements PrivilegedExceptionAction {

  final File file;

  CanonicalPathAction(File file) {
    this.file = file;
  }

  public String getCanonicalPath() throws IOException {
    return file.getCanonicalPath();
  }

  public Object run() throws Exception {
    return getCanonicalPath();
  }
}
