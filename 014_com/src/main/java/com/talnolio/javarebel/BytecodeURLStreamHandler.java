/*
 * Ties URLs to one BytecodeResource: every connection it opens reads that resource, whatever the
 * URL.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class BytecodeURLStreamHandler extends URLStreamHandler {

  final BytecodeResource resource;

  BytecodeURLStreamHandler(BytecodeResource resource) {
    this.resource = resource;
  }

  protected URLConnection openConnection(URL url) {
    return new BytecodeURLConnection(resource, url);
  }

}
