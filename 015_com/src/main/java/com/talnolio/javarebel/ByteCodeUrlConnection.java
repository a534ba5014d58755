/*
 * Connection for an in-memory resource URL: connect does nothing, and each getInputStream or
 * getContentLength call reads the resource's bytes at that moment, so each sees the latest update.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ByteCodeUrlConnection extends URLConnection {

  final ByteCodeResource resource;

  protected ByteCodeUrlConnection(ByteCodeResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  public void connect() throws IOException {
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(resource.getBytes());
  }

  public int getContentLength() {
    return resource.getBytes().length;
  }

}
