package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Creates the URL of a file as a PrivilegedAction.
 */
final class FileUrlAction implements PrivilegedAction {
  final File file;

  FileUrlAction(File file) {
    this.file = file;
  }

  public URL getUrl() {
    return RebelFileUtil.toUrl(file);
  }

  /**
   * Returns the URL as Object; FileUtil.toUrl casts it back.
   */
  public Object run() {
    return getUrl();
  }
}
