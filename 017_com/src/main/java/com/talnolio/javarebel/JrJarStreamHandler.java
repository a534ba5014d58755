/*
 * Stream handler bound to one JrJarResource. Every URL it opens gets a JrJarUrlConnection serving
 * that resource.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class JrJarStreamHandler extends URLStreamHandler {
  final JrJarResource resource;

  JrJarStreamHandler(JrJarResource parent) {
    resource = parent;
  }

  protected URLConnection openConnection(URL u) {
    return new JrJarUrlConnection(resource, u);
  }
}
