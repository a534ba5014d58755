package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Runs FileUtil.readFile under doPrivileged. It is typed, so callers need no cast.
 */
final class ReadBytesAction implements PrivilegedAction<byte[]> {

  final File file;

  ReadBytesAction(File file) {
    this.file = file;
  }

  public byte[] readBytes() {
    return FileUtil.readFile(file);
  }

  public byte[] run() {
    return readBytes();
  }
}
