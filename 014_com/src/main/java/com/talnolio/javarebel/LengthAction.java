/*
 * Boxes File.length into a Long for FileUtils2.length, which casts and unboxes it after
 * doPrivileged.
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
    return  Long.valueOf(file.length());
  }

  public Object run() {
    return length();
  }
}
