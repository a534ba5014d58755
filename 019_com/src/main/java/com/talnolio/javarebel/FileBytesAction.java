package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Reads the contents of a file as a PrivilegedAction.
 */
final class FileBytesAction implements PrivilegedAction<byte[]> {
  final File file;

  FileBytesAction(File file) {
    this.file = file;
  }

  public byte[] readBytes() {
    return RebelFileUtil.readFileBytes(file);
  }

  /**
   * Typed as byte[], so FileUtil.readBytes needs no cast, unlike the other actions.
   */
  public byte[] run() {
    return readBytes();
  }
}
