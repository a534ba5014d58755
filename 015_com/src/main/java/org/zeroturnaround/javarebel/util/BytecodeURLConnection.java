package org.zeroturnaround.javarebel.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Serves a BytecodeResource's bytes as a URL connection; nothing needs opening, so connect does
 * nothing.
 */
class BytecodeURLConnection extends URLConnection {
  final BytecodeResource resource;

  protected BytecodeURLConnection(BytecodeResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  @Override
  public void connect() throws IOException {
  }

  @Override
  public InputStream getInputStream() {
    // A new stream on each call, so bytes replaced through setBytes show up in later reads.
    return new ByteArrayInputStream(resource.getBytes());
  }

  
  @Override
  public int getContentLength() {
    return resource.getBytes().length;
  }

}
