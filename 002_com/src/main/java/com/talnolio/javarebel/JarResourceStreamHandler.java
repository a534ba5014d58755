/*
 * Stream handler bound to one JarResource; every URL it opens connects to that same resource,
 * whatever the URL text.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class JarResourceStreamHandler extends URLStreamHandler {
  final JarResource resource;

  JarResourceStreamHandler(JarResource resource) {
    this.resource = resource;
  }

  protected URLConnection openConnection(URL u) {
    return new JarResourceConnection(resource, u);
  }
}
