/*
 * Serves a BytecodeResource's bytes through the URLConnection API.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BytecodeURLConnection extends URLConnection {

  final BytecodeResource resource;

  protected BytecodeURLConnection(BytecodeResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  /**
   * Nothing to open, since the bytes are already in memory.
   */
  public void connect() throws IOException {}

  public InputStream getInputStream() {
    // Reads the resource's bytes at each call, so a new stream reflects the latest setBytes.
    return new ByteArrayInputStream(resource.getBytes());
  }

  public int getContentLength() {
    return resource.getBytes().length;
  }

}
