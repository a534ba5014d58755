/*
 * Reads the bytes of a file through FileUtil4.readFileBytes under privilege; because it is typed
 * PrivilegedAction<byte[]>, run returns the array without a cast.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class ReadBytesAction implements PrivilegedAction<byte[]> {

  final File file;

  ReadBytesAction(File file) {
    this.file = file;
  }

  public byte[] readBytes() {
    return FileUtil4.readFileBytes(file);
  }

  @Override
  public byte[] run() {
    return readBytes();
  }
}
