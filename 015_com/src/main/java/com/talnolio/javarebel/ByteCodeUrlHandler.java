/*
 * Stream handler tied to one ByteCodeResource; every URL it opens yields a connection over that
 * resource's bytes, whatever the URL text.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class ByteCodeUrlHandler extends URLStreamHandler {

  final ByteCodeResource resource;

  ByteCodeUrlHandler(ByteCodeResource resource) {
    this.resource = resource;
  }

  protected URLConnection openConnection(URL u) {
    return new ByteCodeUrlConnection(resource, u);
  }
}
