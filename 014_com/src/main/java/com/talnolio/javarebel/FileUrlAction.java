package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Privileged action converting a file to its URL.
 */
final class FileUrlAction implements PrivilegedAction {
  final File file;

  FileUrlAction(File file) {
    this.file = file;
  }

  public URL toUrl() {
    return RebelFileUtil.toUrl(file);
  }

  /**
   * Entry point for AccessController.doPrivileged; returns the file's URL as an Object.
   */
  public Object run() {
    return toUrl();
  }
}
