package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.security.PrivilegedAction;

/**
 * Opens a stream to a file as a PrivilegedAction.
 */
final class FileStreamAction implements PrivilegedAction {
  final File file;

  FileStreamAction(File file) {
    this.file = file;
  }

  public InputStream openStream() {
    return RebelFileUtil.openInputStream(file);
  }

  /**
   * The opened stream belongs to the caller, who must close it.
   */
  public Object run() {
    return openStream();
  }
}
