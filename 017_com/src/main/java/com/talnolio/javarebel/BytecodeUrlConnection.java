/*
 * URL connection that serves the in-memory bytes of a BytecodeResource with no real connecting
 * step.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BytecodeUrlConnection extends URLConnection
{
  final BytecodeResource resource;

  protected BytecodeUrlConnection(BytecodeResource resource, URL url)
  {
    super(url);
    this.resource = resource;
  }

  public void connect() throws IOException {}

  public InputStream getInputStream()
  {
    // Reads the resource's bytes at call time, so a stream opened after updateBytes sees the new
    // content.
    return new ByteArrayInputStream(resource.getBytes());
  }

  public int getContentLength()
  {
    // Fetches the bytes again, so the length can differ from an earlier stream if the bytes were
    // updated between calls.
    return resource.getBytes().length;
  }
}
