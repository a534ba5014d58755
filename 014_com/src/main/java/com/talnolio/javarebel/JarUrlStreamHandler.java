/*
 * A stream handler tied to one JarEntryResource. Every connection it opens serves that entry,
 * whatever path the URL carries.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class JarUrlStreamHandler extends URLStreamHandler {

  final JarEntryResource resource;

  JarUrlStreamHandler(JarEntryResource resource) {
    this.resource = resource;
  }

  @Override
  protected URLConnection openConnection(URL url) {
    return new JarUrlConnection(resource, url);
  }

}
