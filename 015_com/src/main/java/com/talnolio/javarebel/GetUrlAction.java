/*
 * Builds a URL for one file through FileUtil4.getURL inside a privileged action; run returns it
 * typed as Object.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedAction;

final class GetUrlAction implements PrivilegedAction {

  final File file;

  GetUrlAction(File file) {
    this.file = file;
  }

  public URL getUrl() {
    return FileUtil4.getURL(file);
  }

  @Override
  public Object run() {
    return getUrl();
  }
}
