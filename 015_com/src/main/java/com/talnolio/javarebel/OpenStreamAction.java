/*
 * Opens an InputStream for a file through FileUtil4.getInputStream as a privileged action; this
 * class never closes the stream that run returns.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.security.PrivilegedAction;

final class OpenStreamAction implements PrivilegedAction {

  final File file;

  OpenStreamAction(File file) {
    this.file = file;
  }

  public InputStream openStream() {
    return FileUtil4.getInputStream(file);
  }

  @Override
  public Object run() {
    return openStream();
  }
}
