/*
 * URL connection that serves a JarResource's bytes from memory. connect does nothing because
 * nothing external is opened, and getSourceUrl exposes the backing zip's URL for
 * JarResource.unwrapUrl.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class JarResourceConnection extends URLConnection {
  final JarResource resource;

  protected JarResourceConnection(JarResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  public void connect() throws IOException {
  }

  public InputStream getInputStream() {
    // Each call returns a fresh stream over the stored array.
    return new ByteArrayInputStream(resource.getBytes());
  }
  
  @Override
  public int getContentLength() {
    return resource.getBytes().length;
  }
  
  public URL getSourceUrl() {
    return resource.source.getUrl();
  }
}
