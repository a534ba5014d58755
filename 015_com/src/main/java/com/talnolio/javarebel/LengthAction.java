/*
 * Reads File.length under privilege as a boxed Long; the JDK reports 0 for a missing file and
 * leaves directory sizes unspecified.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class LengthAction implements PrivilegedAction {

  final File file;

  LengthAction(File file) {
    this.file = file;
  }

  public Long length() {
    return Long.valueOf(file.length());
  }

  @Override
  public Object run() {
    return length();
  }
}
