package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.security.PrivilegedAction;

/**
 * Opens the file through FileUtil.openFile for the privileged path of FileUtils2.openStream; the
 * caller receives the stream and must close it.
 */
final class OpenStreamAction implements PrivilegedAction {

  final File file;

  OpenStreamAction(File file) {
    this.file = file;
  }

  public InputStream openStream() {
    return FileUtil.openFile(file);
  }

  public Object run() {
    return openStream();
  }
}
