/*
 * URL stream handler that opens connections reading one fixed BytecodeResource, whatever the URL
 * says.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class BytecodeStreamHandler extends URLStreamHandler
{
  final BytecodeResource resource;

  private BytecodeStreamHandler(BytecodeResource resource)
  {
    this.resource = resource;
  }

  protected URLConnection openConnection(URL url)
  {
    return new BytecodeUrlConnection(resource, url);
  }

  /**
   * The action argument is not used; this constructor only forwards to the private one.
   */
  BytecodeStreamHandler(BytecodeResource resource, ToUrlAction action)
  {
    this(resource);
  }
}
