/*
 * A source offering its URL, code source URL, bytes and relative path.
 */
package org.zeroturnaround.javarebel.weblogic;

import java.net.URL;

public interface JrSource {
  URL getURL();

  URL getCodeSourceURL();

  byte[] getBytes();

  String jrGetRelativePath();
}
