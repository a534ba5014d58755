/*
 * Connection that serves a JrJarResource from memory. connect does nothing, and getInputStream and
 * getContentLength each fetch the bytes anew. getJarUrl returns the URL of the resource's source.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class JrJarUrlConnection extends URLConnection {
  final JrJarResource resource;

  protected JrJarUrlConnection(JrJarResource parent, URL url) {
    super(url);
    resource = parent;
  }

  public void connect() throws IOException {
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(resource.getBytes());
  }

  public int getContentLength() {
    return resource.getBytes().length;
  }

  public URL getJarUrl() {
    return JrJarResource.getContents(resource).getUrl();
  }

}
