/*
 * Resolves a file's canonical path as a PrivilegedExceptionAction, so the IOException from
 * File.getCanonicalPath can leave run; doPrivileged hands it back wrapped in a
 * PrivilegedActionException.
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

  @Override
  public Object run() throws Exception {
    return getCanonicalPath();
  }
}
